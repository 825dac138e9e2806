// Stand-in for Minecraft's net.minecraft.world.entity.projectile.ProjectileUtil: only what the mod calls.
package net.minecraft.world.entity.projectile;

import java.util.Optional;
import java.util.function.Predicate;
import javax.annotation.Nullable;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;

public final class ProjectileUtil {
    private ProjectileUtil() {
    }

    public static InteractionHand getWeaponHoldingHand(LivingEntity entity, Item item) {
        return entity.getMainHandItem().is(item) ? InteractionHand.MAIN_HAND : InteractionHand.OFF_HAND;
    }

    // The nearest entity whose box the segment from start to end crosses, within maxDistanceSqr.
    @Nullable
    public static EntityHitResult getEntityHitResult(Entity shooter, Vec3 start, Vec3 end, AABB box, Predicate<Entity> filter,
                                                     double maxDistanceSqr) {
        // Boxes are not grown by each entity's pick radius here, as Minecraft does for this call.
        return nearest(shooter.level(), shooter, start, end, box, filter, 0.0, maxDistanceSqr);
    }

    // A flying projectile's hit: boxes count 0.3 bigger.
    @Nullable
    public static EntityHitResult getEntityHitResult(Level level, Entity projectile, Vec3 start, Vec3 end, AABB box,
                                                     Predicate<Entity> filter) {
        return nearest(level, projectile, start, end, box, filter, 0.3, Double.MAX_VALUE);
    }

    @Nullable
    private static EntityHitResult nearest(Level level, Entity self, Vec3 start, Vec3 end, AABB box, Predicate<Entity> filter,
                                           double margin, double maxDistanceSqr) {
        double best = maxDistanceSqr;
        EntityHitResult result = null;
        for (Entity entity : level.getEntities(self, box, filter)) {
            AABB bounds = entity.getBoundingBox().inflate(margin);
            Optional<Vec3> clip = bounds.clip(start, end);
            double d = bounds.contains(start) ? 0.0 : clip.map(start::distanceToSqr).orElse(Double.MAX_VALUE);
            if (d < best || d == 0.0 && best > 0.0) {
                result = new EntityHitResult(entity, clip.orElse(start));
                best = d;
            }
        }
        return result;
    }
}
