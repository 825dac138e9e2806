// Stand-in for Minecraft's net.minecraft.world.level.PathNavigationRegion: only what the mod calls.
package net.minecraft.world.level;

import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;

/** The part of a level a path search may read; the stand-in reads the level itself. */
public class PathNavigationRegion implements CollisionGetter {
    private final Level level;

    /**
     * Ignores from and to and reads the whole level, where Minecraft's region sees only the chunks
     * cached around that span.
     */
    public PathNavigationRegion(Level level, BlockPos from, BlockPos to) { this.level = level; }

    @Override
    @Nullable
    public BlockEntity getBlockEntity(BlockPos pos) { return level.getBlockEntity(pos); }

    @Override
    public BlockState getBlockState(BlockPos pos) { return level.getBlockState(pos); }

    @Override
    public FluidState getFluidState(BlockPos pos) { return level.getFluidState(pos); }

    @Override
    public int getMinBuildHeight() { return level.getMinBuildHeight(); }

    @Override
    public int getMaxBuildHeight() { return level.getMaxBuildHeight(); }
}
