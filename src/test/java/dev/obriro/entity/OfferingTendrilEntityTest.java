/*
 * Checks the timing of an offering: a worker's bread is handed over through a tendril, and the
 * Core's undigested feed rises only once the tendril reaches EATEN_AT. The tendril then removes
 * itself. The test reads undigestedFed two ticks either side of EATEN_AT.
 */
package dev.obriro.entity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.obriro.TestServer;
import dev.obriro.block.entity.CoreBlockEntity;
import dev.obriro.colony.ColonyOffering;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.Test;

class OfferingTendrilEntityTest {
    @Test
    void aTendrilTakesAUnitsOfferingToTheCore() {
        try (TestServer game = new TestServer()) {
            CoreBlockEntity core = Units.core(game);
            CoreWorkerEntity worker = Units.all(game, CoreWorkerEntity.class).get(0);
            // This baseline is read before the offer, so any later rise comes from the offered
            // bread.
            long before = core.biomass().undigestedFed();
            // The offer must succeed and spawn the tendril that the next line picks up.
            assertTrue(ColonyOffering.offer(core, worker, new ItemStack(Items.BREAD, 3)));
            OfferingTendrilEntity tendril = Units.all(game, OfferingTendrilEntity.class).get(0);
            // Two ticks short of EATEN_AT, the feed must still equal the baseline.
            game.tick(OfferingTendrilEntity.EATEN_AT - 2);
            assertEquals(before, core.biomass().undigestedFed(), "eaten before the tendril got back");
            // Four more ticks pass EATEN_AT by two, so the bread has been eaten by now.
            game.tick(4);
            assertTrue(core.biomass().undigestedFed() > before);
            // 20 further ticks give the tendril time to remove itself after delivering.
            game.tick(20);
            assertTrue(tendril.isRemoved());
        }
    }
}
