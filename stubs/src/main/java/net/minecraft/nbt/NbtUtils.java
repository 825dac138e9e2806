// Stand-in for Minecraft's net.minecraft.nbt.NbtUtils: only what the mod calls.
package net.minecraft.nbt;

public class NbtUtils {
}
