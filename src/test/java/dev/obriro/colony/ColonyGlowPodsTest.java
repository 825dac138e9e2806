/*
 * Checks that once the Dome stands, its pods light up. It then checks that a pod picked from the
 * top stays gone for a while and grows back after ColonyGlowPods.REGROW_TICKS.
 */
package dev.obriro.colony;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.obriro.TestServer;
import dev.obriro.block.entity.CoreBlockEntity;
import dev.obriro.registry.ModBlocks;
import net.minecraft.core.BlockPos;
import org.junit.jupiter.api.Test;

class ColonyGlowPodsTest {
    @Test
    void aStandingDomeLightsItsPodsAndAPickedPodGrowsBackAfterItsWait() {
        try (TestServer game = new TestServer()) {
            CoreBlockEntity core = Colony.core(game);
            game.run("execute as Dev run coreco biomass set 5000", "execute as Dev run coreco setphase 3");
            // Up to 20 waits of 500 ticks for the Dome to stand at phase 3.
            for (int i = 0; i < 20 && !core.domeStands(); i++) game.tick(500);
            assertTrue(core.domeStands(), core.dome().status(core));
            // One second per pod plus two spare seconds; for example, eight pods gives 200 ticks.
            game.tick(20 * (ColonyGlowPods.DOME_PODS + 2));
            long lit = ColonyGlowPods.domeSpots(Colony.SEAT).keySet().stream()
                    .filter(pos -> game.level().getBlockState(pos).is(ModBlocks.LIGHT_POD)).count();
            assertEquals(ColonyGlowPods.DOME_PODS, lit, core.glowPods().status(core, game.level()));
            // The pod picked is the one seven blocks above the seat.
            BlockPos top = Colony.SEAT.offset(0, 7, 0);
            game.level().removeBlock(top, false);
            // 100 ticks after picking, the spot must still be air, showing that regrowth waits.
            game.tick(100);
            assertTrue(game.level().getBlockState(top).isAir(), "the pod grew back before its wait");
            // Adding REGROW_TICKS on top of the first 100 ticks puts the total past the wait.
            game.tick((int) ColonyGlowPods.REGROW_TICKS);
            assertTrue(game.level().getBlockState(top).is(ModBlocks.LIGHT_POD), "the pod never grew back");
            assertEquals(1, core.glowPods().regrownCount());
        }
    }
}
