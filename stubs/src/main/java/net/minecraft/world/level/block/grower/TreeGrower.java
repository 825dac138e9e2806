// Stand-in for Minecraft's net.minecraft.world.level.block.grower.TreeGrower: only what the mod calls.
package net.minecraft.world.level.block.grower;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;

/** What a sapling grows into, by name; the stand-in generates no trees, so growing always fails. */
public class TreeGrower {
    private final String name;

    public TreeGrower(String name) { this.name = name; }

    public boolean growTree(ServerLevel level, ChunkGenerator generator, BlockPos pos, BlockState state, RandomSource random) { return false; }

    @Override
    public String toString() { return name; }
}
