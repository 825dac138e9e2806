// Stand-in for Minecraft's net.minecraft.world.level.biome.Biome: only what the mod calls.
package net.minecraft.world.level.biome;

import net.minecraft.core.BlockPos;

/** A biome: what falls from its sky, its colours and the creatures it spawns. */
public class Biome {
    private final Precipitation precipitation;
    private final BiomeSpecialEffects specialEffects;
    private final MobSpawnSettings mobSettings;

    public Biome(Precipitation precipitation, BiomeSpecialEffects specialEffects, MobSpawnSettings mobSettings) {
        this.precipitation = precipitation;
        this.specialEffects = specialEffects;
        this.mobSettings = mobSettings;
    }

    /**
     * Ignores pos, unlike Minecraft, which picks rain or snow from the temperature at that
     * position.
     */
    public Precipitation getPrecipitationAt(BlockPos pos) { return precipitation; }

    public BiomeSpecialEffects getSpecialEffects() { return specialEffects; }

    public int getSkyColor() { return specialEffects.getSkyColor(); }

    public int getFogColor() { return specialEffects.getFogColor(); }

    public MobSpawnSettings getMobSettings() { return mobSettings; }

    public enum Precipitation { NONE, RAIN, SNOW }
}
