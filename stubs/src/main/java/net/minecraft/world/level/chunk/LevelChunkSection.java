// Stand-in for Minecraft's net.minecraft.world.level.chunk.LevelChunkSection: only what the mod calls.
package net.minecraft.world.level.chunk;

import java.util.Map;
import java.util.function.Predicate;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeResolver;
import net.minecraft.world.level.biome.Climate;
import net.minecraft.world.level.block.state.BlockState;

/** 16 blocks high: states written here (null where the ground profile shows) and 4x4x4 painted biomes. */
public class LevelChunkSection {
    private final Level level;
    private final int bottomY;
    private BlockState[] states;
    private Holder<Biome>[] biomes;

    public LevelChunkSection(Level level, int bottomY) {
        this.level = level;
        this.bottomY = bottomY;
    }

    public BlockState getBlockState(int x, int y, int z) {
        BlockState state = states == null ? null : states[(y << 8) | (z << 4) | x];
        return state != null ? state : Level.profile(bottomY + y);
    }

    /**
     * This setter is package-private, unlike Minecraft's public one, and it keeps no block counts,
     * so hasOnlyAir rescans instead.
     */
    BlockState setBlockState(int x, int y, int z, BlockState state) {
        if (states == null) states = new BlockState[4096];
        BlockState old = getBlockState(x, y, z);
        states[(y << 8) | (z << 4) | x] = state;
        return old;
    }

    /** Adds the states written here that differ from the ground profile, by position, to {@code into}. */
    void changedStates(int minX, int minZ, Map<BlockPos, BlockState> into) {
        if (states == null) return;
        for (int i = 0; i < states.length; i++) {
            int y = bottomY + (i >> 8);
            if (states[i] != null && states[i] != Level.profile(y)) {
                into.put(new BlockPos(minX + (i & 15), y, minZ + ((i >> 4) & 15)), states[i]);
            }
        }
    }

    public boolean hasOnlyAir() { return !maybeHas(state -> !state.isAir()); }

    /** Whether any block of the section may match; exact here. */
    public boolean maybeHas(Predicate<BlockState> test) {
        for (int y = 0; y < 16; y++) {
            if (test.test(Level.profile(bottomY + y)) && (states == null || !layerCovered(y))) return true;
        }
        if (states != null) for (BlockState state : states) if (state != null && test.test(state)) return true;
        return false;
    }

    private boolean layerCovered(int y) {
        for (int i = y << 8; i < (y + 1) << 8; i++) if (states[i] == null) return false;
        return true;
    }

    public Holder<Biome> getNoiseBiome(int x, int y, int z) {
        Holder<Biome> biome = biomes == null ? null : biomes[(y << 4) | (z << 2) | x];
        return biome != null ? biome : level.defaultBiome();
    }

    public PalettedContainerRO<Holder<Biome>> getBiomes() {
        // Tests each of the 64 cells, so the answer is exact, while Minecraft's container checks
        // its palette, which may hold biomes that no cell still uses.
        return test -> {
            for (int i = 0; i < 64; i++) if (test.test(getNoiseBiome(i & 3, i >> 4, (i >> 2) & 3))) return true;
            return false;
        };
    }

    /** Repaints the 64 biome cells from the resolver, which takes absolute quart coordinates. */
    @SuppressWarnings("unchecked")
    public void fillBiomesFromNoise(BiomeResolver resolver, Climate.Sampler sampler, int quartX, int quartY, int quartZ) {
        if (biomes == null) biomes = (Holder<Biome>[]) new Holder[64];
        for (int y = 0; y < 4; y++)
            for (int z = 0; z < 4; z++)
                for (int x = 0; x < 4; x++)
                    biomes[(y << 4) | (z << 2) | x] = resolver.getNoiseBiome(quartX + x, quartY + y, quartZ + z, sampler);
    }
}
