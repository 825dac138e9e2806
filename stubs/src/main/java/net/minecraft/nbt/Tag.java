// Stand-in for Minecraft's net.minecraft.nbt.Tag: only what the mod calls.
package net.minecraft.nbt;

public class Tag {
}
