/*
 * Checks that a pod placed with the creative egg grows for GROW_TICKS, bursts, and leaves a
 * worker. The pod already holds the UUID of the unit it will release, so the test can tell that
 * the worker which appears is that same unit.
 */
package dev.obriro.entity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.UUID;

import dev.obriro.TestServer;
import dev.obriro.colony.ColonyCreativeEggs;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import org.junit.jupiter.api.Test;

class CoreGrowthEntityTest {
    @Test
    void aRipePodBurstsAndReleasesItsUnit() {
        try (TestServer game = new TestServer()) {
            ColonyCreativeEggs.growth(game.level(), new BlockPos(3, 64, 3), Direction.NORTH, game.player());
            CoreGrowthEntity pod = Units.all(game, CoreGrowthEntity.class).get(0);
            UUID unborn = pod.unbornId();
            assertEquals(0, Units.all(game, CoreWorkerEntity.class).size());
            // The 20 extra ticks give the burst and the worker's spawn time to happen after the
            // growth ends.
            game.tick(CoreGrowthEntity.GROW_TICKS + 20);
            assertFalse(pod.isAlive());
            assertEquals(unborn, Units.all(game, CoreWorkerEntity.class).get(0).getUUID());
        }
    }
}
