// Stand-in for Minecraft's net.minecraft.world.level.levelgen.presets.WorldPreset: only what the mod calls.
package net.minecraft.world.level.levelgen.presets;

import net.minecraft.world.level.levelgen.WorldDimensions;

public class WorldPreset {
    public WorldDimensions createWorldDimensions() { return new WorldDimensions(); }
}
