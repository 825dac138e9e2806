/*
 * Checks that a Core's chunk residency record claims the Core while the Core stands and releases
 * it once the Core is gone. It reads the record for the test level and checks the claim against
 * the Core's id. While the Core stands the record must also force ticks, which the assertion
 * message ties to colony_runs_unwatched being on by default.
 */
package dev.obriro.colony;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.obriro.TestServer;
import dev.obriro.block.entity.CoreBlockEntity;
import org.junit.jupiter.api.Test;

class CoreChunkResidencyTest {
    @Test
    void aCoresGroundsAreKeptLoadedUntilItIsGone() {
        try (TestServer game = new TestServer()) {
            CoreBlockEntity core = Colony.core(game);
            CoreChunkResidency residency = CoreChunkResidency.get(game.level());
            assertTrue(residency.owns(core.coreId()));
            assertTrue(residency.forcesTicks(core.coreId()), "colony_runs_unwatched is on by default");
            // Air over 5 64 5 removes the Core, and the 100 ticks (5 s) give the residency time to
            // drop its claim before it is checked.
            game.run("setblock 5 64 5 minecraft:air");
            game.tick(100);
            assertFalse(residency.owns(core.coreId()), "the broken Core's chunks are still held");
        }
    }
}
