/*
 * Checks that a colony worker's pathing treats an area effect cloud as an obstacle only once the
 * cloud carries a harmful effect. The same path request is made twice: before and after blindness
 * is added to a cloud standing between the worker and the goal.
 */
package dev.obriro.mixin;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.obriro.TestServer;
import dev.obriro.entity.CoreWorkerEntity;
import dev.obriro.registry.ModEntities;
import net.minecraft.core.BlockPos;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.AreaEffectCloud;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.pathfinder.Path;
import org.junit.jupiter.api.Test;

class AreaEffectCloudPotionAccessorTest {
    /** Whether the path passes within the cloud's radius. */
    private static boolean crosses(Path path, AreaEffectCloud cloud) {
        for (int i = 0; i < path.getNodeCount(); i++) {
            BlockPos at = path.getNodePos(i);
            // Node centres sit at the block coordinates plus 0.5, and height is ignored. Squared
            // distances are compared, so no square root is needed. For example, node (26, 64, 0)
            // against the cloud at x 26.5, z 0.5 gives 0.25 + 0.25 = 0.5, which is inside any
            // radius above about 0.71.
            double dx = at.getX() + 0.5 - cloud.getX(), dz = at.getZ() + 0.5 - cloud.getZ();
            if (dx * dx + dz * dz <= cloud.getRadius() * cloud.getRadius()) return true;
        }
        return false;
    }

    /** A unit walks straight through a cloud of a harmless effect, and around it once the cloud carries a harmful one. */
    @Test
    void aUnitsPathGoesAroundAHarmfulCloud() {
        try (TestServer game = new TestServer()) {
            CoreWorkerEntity worker = ModEntities.WORKER.create(game.level());
            worker.moveTo(20.5, 64, 0.5, 0.0F, 0.0F);
            game.level().addFreshEntity(worker);
            AreaEffectCloud cloud = EntityType.AREA_EFFECT_CLOUD.create(game.level());
            // The cloud sits 6 blocks east of the worker, on its straight line to the goal at x
            // 32, so a direct path passes through it.
            cloud.moveTo(26.5, 64, 0.5, 0.0F, 0.0F);
            cloud.addEffect(new MobEffectInstance(MobEffects.NIGHT_VISION, 600));
            game.level().addFreshEntity(cloud);
            game.tick(1);
            BlockPos past = new BlockPos(32, 64, 0);
            // Accuracy 0 asks for a path ending on the goal block itself.
            Path harmless = worker.getNavigation().createPath(past, 0);
            assertTrue(harmless.canReach() && crosses(harmless, cloud), "harmless cloud path " + harmless);
            // The night vision stays, so the cloud now carries one harmless and one harmful
            // effect. The test requires that one harmful effect is enough to send the path around
            // the cloud.
            cloud.addEffect(new MobEffectInstance(MobEffects.BLINDNESS, 600));
            Path harmful = worker.getNavigation().createPath(past, 0);
            assertTrue(harmful.canReach(), "harmful cloud path " + harmful);
            assertFalse(crosses(harmful, cloud), "the path crosses the harmful cloud");
        }
    }
}
