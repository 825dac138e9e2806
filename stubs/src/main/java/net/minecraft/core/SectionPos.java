// Stand-in for Minecraft's net.minecraft.core.SectionPos: only what the mod calls.
package net.minecraft.core;

public class SectionPos {
}
