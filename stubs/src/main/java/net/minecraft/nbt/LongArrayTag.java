// Stand-in for Minecraft's net.minecraft.nbt.LongArrayTag: only what the mod calls.
package net.minecraft.nbt;

public class LongArrayTag {
}
