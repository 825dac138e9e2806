/*
 * Checks that reaching a phase awards players near the Core at 10 64 10. The player at the start
 * gets the phase 3 award, but the phase 4 award is withheld once the player is 250 blocks away,
 * which is past the 200-block range.
 */
package dev.obriro.colony;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.obriro.TestServer;
import org.junit.jupiter.api.Test;

class ColonyAdvancementsTest {
    @Test
    void aPhaseReachedAwardsPlayersWithin200Blocks() {
        try (TestServer game = new TestServer()) {
            game.run("setblock 10 64 10 core_colony:core");
            game.tick(2);
            game.run("coreco setphase 3");
            assertTrue(ColonyAdvancements.has(game.player(), ColonyAdvancements.PHASE_AWAKENING));
            // The player moves from x 10 to x 260, which is 250 blocks along x.
            game.player().teleportTo(260, 64, 10);
            game.run("coreco setphase 4");
            assertFalse(ColonyAdvancements.has(game.player(), ColonyAdvancements.PHASE_REVELATION), "250 blocks off");
        }
    }
}
