// Stand-in for Minecraft's net.minecraft.world.level.chunk.ChunkGenerator: only what the mod calls.
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.RandomState;

/** Generates the flat ground profile, everywhere one biome. */
public class ChunkGenerator {
    private final BiomeSource biomeSource;

    public ChunkGenerator(Level level) { this.biomeSource = (x, y, z, sampler) -> level.defaultBiome(); }

    public BiomeSource getBiomeSource() { return biomeSource; }

    public int getBaseHeight(int x, int z, Heightmap.Types type, LevelHeightAccessor heights, RandomState random) {
        // Gives the same height for every column and heightmap type, while Minecraft computes it
        // from the generator's terrain.
        return Level.GROUND_TOP + 1;
    }
}
