// Stand-in for Minecraft's net.minecraft.world.level.BlockGetter: only what the mod calls.
package net.minecraft.world.level;

import java.util.function.BiFunction;
import java.util.function.Function;
import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

public interface BlockGetter extends LevelHeightAccessor {
    @Nullable
    BlockEntity getBlockEntity(BlockPos pos);

    BlockState getBlockState(BlockPos pos);

    FluidState getFluidState(BlockPos pos);

    default BlockHitResult clip(ClipContext ctx) {
        return traverseBlocks(ctx.from, ctx.to, ctx, (c, cell) -> {
            BlockPos pos = cell.immutable();
            BlockState state = getBlockState(pos);
            // Block and fluid are tested together per cell, and the fluid only on a block miss,
            // whereas Minecraft clips both and keeps whichever hit is nearer the start.
            BlockHitResult hit = state.getCollisionShape(this, pos, c.collision).clip(c.from, c.to, pos);
            if (hit == null && c.fluid == ClipContext.Fluid.ANY) hit = getFluidState(pos).getShape(this, pos).clip(c.from, c.to, pos);
            return hit;
        }, c -> BlockHitResult.miss(c.to, Direction.UP, BlockPos.containing(c.to)));
    }

    /** Height of the floor to stand on at pos: its own collision top, else the top of the block below minus one. */
    default double getBlockFloorHeight(BlockPos pos) {
        VoxelShape shape = getBlockState(pos).getCollisionShape(this, pos);
        if (!shape.isEmpty()) return shape.bounds().maxY;
        BlockPos below = pos.below();
        VoxelShape under = getBlockState(below).getCollisionShape(this, below);
        // Any non-empty shape below counts here, so a half-height slab below gives -0.5; Minecraft
        // gives negative infinity unless the block below reaches a full block's height.
        return under.isEmpty() ? Double.NEGATIVE_INFINITY : under.bounds().maxY - 1.0;
    }

    /** Walks the blocks the segment from..to passes through; the first non-null tester result wins. */
    static <T, C> T traverseBlocks(Vec3 from, Vec3 to, C context, BiFunction<C, BlockPos, T> tester, Function<C, T> onFail) {
        if (from.equals(to)) return onFail.apply(context);
        double dx = to.x - from.x, dy = to.y - from.y, dz = to.z - from.z;
        int x = (int) Math.floor(from.x), y = (int) Math.floor(from.y), z = (int) Math.floor(from.z);
        int sx = (int) Math.signum(dx), sy = (int) Math.signum(dy), sz = (int) Math.signum(dz);
        double tx = sx == 0 ? Double.MAX_VALUE : sx / dx, ty = sy == 0 ? Double.MAX_VALUE : sy / dy, tz = sz == 0 ? Double.MAX_VALUE : sz / dz;
        double nx = tx * (sx > 0 ? x + 1 - from.x : from.x - x);
        double ny = ty * (sy > 0 ? y + 1 - from.y : from.y - y);
        double nz = tz * (sz > 0 ? z + 1 - from.z : from.z - z);
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos(x, y, z);
        T result = tester.apply(context, pos);
        while (result == null && (nx <= 1.0 || ny <= 1.0 || nz <= 1.0)) {
            if (nx < ny && nx < nz) { x += sx; nx += tx; }
            else if (ny < nz) { y += sy; ny += ty; }
            else { z += sz; nz += tz; }
            result = tester.apply(context, pos.set(x, y, z));
        }
        return result != null ? result : onFail.apply(context);
    }
}
