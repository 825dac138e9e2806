/*
 * Checks that a recorded temporary way nobody walks is taken down by a unit once it is old enough.
 * A cobblestone block at 10 64 14 is recorded in phase 2 and must still stand halfway through
 * WAY_RELEASE_TICKS. The test then polls every 100 ticks, up to 40 times, until the way leaves the
 * records, and the spot must then be air.
 */
package dev.obriro.colony;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.obriro.TestServer;
import dev.obriro.block.entity.CoreBlockEntity;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;

class ColonyTemporaryWaysTest {
    @Test
    void aWayNobodyWalksIsTakenDownByAUnit() {
        try (TestServer game = new TestServer()) {
            game.run("setblock 5 64 5 core_colony:core");
            game.tick(20);
            CoreBlockEntity core = (CoreBlockEntity) game.level().getBlockEntity(Colony.SEAT);
            BlockPos step = new BlockPos(10, 64, 14);
            game.run("execute as Dev run coreco setphase 2", "setblock 10 64 14 minecraft:cobblestone");
            core.temporaryWays().record(core, step, Blocks.COBBLESTONE);
            // Half the release time is a moment when the way is still fresh, so any removal by
            // then would come too early.
            game.tick((int) ColonyTemporaryWays.WAY_RELEASE_TICKS / 2);
            assertTrue(game.level().getBlockState(step).is(Blocks.COBBLESTONE), "taken down while still fresh");
            for (int i = 0; i < 40 && core.temporaryWays().contains(step); i++) game.tick(100);
            assertFalse(core.temporaryWays().contains(step), String.join("\n", game.run("execute as Dev run coreco jobs")));
            assertTrue(game.level().getBlockState(step).isAir(), "the way still stands");
        }
    }
}
