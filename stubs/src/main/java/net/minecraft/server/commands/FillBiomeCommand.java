// Stand-in for Minecraft's net.minecraft.server.commands.FillBiomeCommand: only what the mod calls.
package net.minecraft.server.commands;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.QuartPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.chunk.LevelChunkSection;

public final class FillBiomeCommand {
    private FillBiomeCommand() {}

    // Paints every 4x4x4 biome cell inside the box (corners included) with the biome; returns the cells painted.
    public static int fill(ServerLevel level, BlockPos from, BlockPos to, Holder<Biome> biome) {
        // Unlike Minecraft, there is no volume limit and no biome filter, the result is a bare
        // count, and changed chunks are not resent to players.
        int qx0 = QuartPos.fromBlock(Math.min(from.getX(), to.getX())), qx1 = QuartPos.fromBlock(Math.max(from.getX(), to.getX()));
        int qy0 = QuartPos.fromBlock(Math.min(from.getY(), to.getY())), qy1 = QuartPos.fromBlock(Math.max(from.getY(), to.getY()));
        int qz0 = QuartPos.fromBlock(Math.min(from.getZ(), to.getZ())), qz1 = QuartPos.fromBlock(Math.max(from.getZ(), to.getZ()));
        int[] painted = {0};
        int sy0 = Math.max(level.getMinSection(), qy0 >> 2), sy1 = Math.min(level.getMaxSection() - 1, qy1 >> 2);
        for (int sx = qx0 >> 2; sx <= qx1 >> 2; sx++) {
            for (int sz = qz0 >> 2; sz <= qz1 >> 2; sz++) {
                for (int sy = sy0; sy <= sy1; sy++) {
                    LevelChunkSection section = level.getChunk(sx, sz).getSection(level.getSectionIndexFromSectionY(sy));
                    section.fillBiomesFromNoise((x, y, z, sampler) -> {
                        if (x < qx0 || x > qx1 || y < qy0 || y > qy1 || z < qz0 || z > qz1) {
                            return section.getNoiseBiome(x & 3, y & 3, z & 3);
                        }
                        painted[0]++;
                        return biome;
                    }, null, QuartPos.fromSection(sx), QuartPos.fromSection(sy), QuartPos.fromSection(sz));
                }
            }
        }
        return painted[0];
    }
}
