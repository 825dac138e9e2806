/*
 * Checks that a colony saves its stockpile for death only after the hatch command. A phase-4
 * colony with 500 biomass runs for 200 ticks and must not have saved. After hatch, the test polls
 * every 100 ticks, up to 40 times, and shows the jobs listing if saving never happens.
 */
package dev.obriro.colony;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.obriro.TestServer;
import dev.obriro.block.entity.CoreBlockEntity;
import org.junit.jupiter.api.Test;

class ColonyStockpileTest {
    @Test
    void aHatchedColonySavesItsStockpileForDeathFromBiomass() {
        try (TestServer game = new TestServer()) {
            CoreBlockEntity core = Colony.core(game);
            game.run("execute as Dev run coreco setphase 4", "execute as Dev run coreco biomass set 500");
            game.tick(200);
            assertFalse(core.stockpile().saved(), "saved before the hatch");
            game.run("execute as Dev run coreco hatch");
            for (int i = 0; i < 40 && !core.stockpile().saved(); i++) game.tick(100);
            assertTrue(core.stockpile().saved(), String.join("\n", game.run("execute as Dev run coreco jobs")));
        }
    }
}
