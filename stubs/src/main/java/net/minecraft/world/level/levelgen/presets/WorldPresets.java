// Stand-in for Minecraft's net.minecraft.world.level.levelgen.presets.WorldPresets: only what the mod calls.
package net.minecraft.world.level.levelgen.presets;

public class WorldPresets {
}
