// Stand-in for Minecraft's net.minecraft.nbt.StringTag: only what the mod calls.
package net.minecraft.nbt;

public class StringTag {
}
