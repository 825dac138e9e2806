// Stand-in for Minecraft's net.minecraft.world.level.Explosion: only what the mod calls.
package net.minecraft.world.level;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public class Explosion {
    /** The share of sample points through the entity's box that see the source past blocks. */
    public static float getSeenPercent(Vec3 source, Entity entity) {
        AABB box = entity.getBoundingBox();
        int seen = 0, total = 0;
        // A fixed grid of 27 points, whereas Minecraft spaces its sample points by the box's size.
        for (double fx = 0; fx <= 1; fx += 0.5)
            for (double fy = 0; fy <= 1; fy += 0.5)
                for (double fz = 0; fz <= 1; fz += 0.5) {
                    Vec3 point = new Vec3(box.minX + (box.maxX - box.minX) * fx, box.minY + (box.maxY - box.minY) * fy,
                        box.minZ + (box.maxZ - box.minZ) * fz);
                    ClipContext ray = new ClipContext(point, source, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, entity);
                    if (entity.level().clip(ray).getType() == HitResult.Type.MISS) seen++;
                    total++;
                }
        return (float) seen / total;
    }
}
