// Stand-in for Minecraft's net.minecraft.core.NonNullList: only what the mod calls.
package net.minecraft.core;

public class NonNullList<T> {
}
