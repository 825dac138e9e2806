// Stand-in for Minecraft's net.minecraft.world.entity.projectile.ProjectileUtil: only what the mod calls.
package net.minecraft.world.entity.projectile;

import java.util.function.Predicate;
import javax.annotation.Nullable;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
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
        double best = maxDistanceSqr;
        EntityHitResult result = null;
        for (Entity entity : shooter.level().getEntities(shooter, box, filter)) {
            AABB bounds = entity.getBoundingBox();
            var clip = bounds.clip(start, end);
            if (bounds.contains(start)) {
                if (best >= 0) {
                    result = new EntityHitResult(entity, clip.orElse(start));
                    best = 0;
                }
            } else if (clip.isPresent()) {
                double d = start.distanceToSqr(clip.get());
                if (d < best) {
                    result = new EntityHitResult(entity, clip.get());
                    best = d;
                }
            }
        }
        return result;
    }
}
