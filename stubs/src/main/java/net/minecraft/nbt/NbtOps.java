// Stand-in for Minecraft's net.minecraft.nbt.NbtOps: only what the mod calls.
package net.minecraft.nbt;

public class NbtOps {
}
