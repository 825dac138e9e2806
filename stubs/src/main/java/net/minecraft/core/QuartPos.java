// Stand-in for Minecraft's net.minecraft.core.QuartPos: only what the mod calls.
package net.minecraft.core;

public class QuartPos {
}
