// Stand-in for Minecraft's net.minecraft.world.level.CollisionGetter: only what the mod calls.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.List;
import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

public interface CollisionGetter extends BlockGetter {
    /** The block shapes, moved to their positions, that touch box. */
    default Iterable<VoxelShape> getBlockCollisions(@Nullable Entity entity, AABB box) {
        CollisionContext ctx = entity == null ? CollisionContext.empty() : CollisionContext.of(entity);
        List<VoxelShape> out = new ArrayList<>();
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int x = (int) Math.floor(box.minX); x < Math.ceil(box.maxX); x++)
            for (int y = (int) Math.floor(box.minY) - 1; y < Math.ceil(box.maxY); y++)
                for (int z = (int) Math.floor(box.minZ); z < Math.ceil(box.maxZ); z++) {
                    VoxelShape shape = getBlockState(pos.set(x, y, z)).getCollisionShape(this, pos, ctx);
                    if (shape.isEmpty()) continue;
                    VoxelShape moved = shape.move(x, y, z);
                    for (AABB part : moved.toAabbs())
                        if (part.intersects(box)) { out.add(moved); break; }
                }
        return out;
    }

    default boolean noCollision(@Nullable Entity entity, AABB box) {
        // Only block shapes count here, while Minecraft also counts collidable entities and the
        // world border.
        return !getBlockCollisions(entity, box).iterator().hasNext();
    }

    default boolean noCollision(AABB box) { return noCollision(null, box); }

    default boolean noCollision(Entity entity) { return noCollision(entity, entity.getBoundingBox()); }
}
