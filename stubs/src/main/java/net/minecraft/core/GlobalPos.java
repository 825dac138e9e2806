// Stand-in for Minecraft's net.minecraft.core.GlobalPos: only what the mod calls.
package net.minecraft.core;

public class GlobalPos {
}
