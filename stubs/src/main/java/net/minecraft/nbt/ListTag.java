// Stand-in for Minecraft's net.minecraft.nbt.ListTag: only what the mod calls.
package net.minecraft.nbt;

public class ListTag {
}
