// Stand-in for Minecraft's net.minecraft.world.level.pathfinder.PathfindingContext: only what the mod calls.
package net.minecraft.world.level.pathfinder;

import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.CollisionGetter;
import net.minecraft.world.level.block.state.BlockState;

/** The world a search reads, with the path type each cell's own block gives. */
public class PathfindingContext {
    private final CollisionGetter level;
    private final BlockPos.MutableBlockPos mutablePos = new BlockPos.MutableBlockPos();

    /**
     * The mob is ignored here; Minecraft's context keeps the mob's position and the level's
     * path-type cache.
     */
    public PathfindingContext(CollisionGetter level, @Nullable Mob mob) { this.level = level; }

    public CollisionGetter level() { return level; }

    public BlockState getBlockState(BlockPos pos) { return level.getBlockState(pos); }

    /** The type of the cell from its block alone; leaves mutablePos at (x, y, z). */
    public PathType getPathTypeFromState(int x, int y, int z) {
        return WalkNodeEvaluator.getPathTypeFromState(level, mutablePos.set(x, y, z));
    }
}
