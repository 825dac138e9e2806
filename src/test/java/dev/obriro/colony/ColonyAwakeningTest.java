/*
 * Checks that a blooming Core, after its silence, begins the awakening and shakes nearby players.
 * Shrinking the bloom's steps, heights and silence means the awakening arrives within the 500-tick
 * limit.
 */
package dev.obriro.colony;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.obriro.TestServer;
import dev.obriro.block.entity.CoreBlockEntity;
import dev.obriro.network.ColonyNetwork;
import org.junit.jupiter.api.Test;

class ColonyAwakeningTest {
    @Test
    void afterTheSilenceTheAwakeningShakesNearbyPlayers() {
        try (TestServer game = new TestServer()) {
            CoreBlockEntity core = Colony.core(game);
            ColonyBloom bloom = core.bloom();
            bloom.stepTicksForTests(1);
            bloom.heightsForTests(2, 2);
            bloom.silenceTicksForTests(1);
            game.run("execute as Dev run coreco setphase 9");
            // Hung up in its bulb, the Core moves to another block and must go on ticking there.
            bloom.suspendNowForTests(core, game.level());
            // Polls in five-tick steps, up to 500 ticks, and stops as soon as the awakening
            // begins.
            for (int t = 0; t < 100 && !bloom.awakening().begun(); t++) game.tick(5);
            assertTrue(bloom.awakening().begun(), "the awakening never began");
            // Two more ticks let the first tremor go out to the player.
            game.tick(2);
            ColonyNetwork.ScreenShake shake = Colony.lastSent(game.player(), ColonyNetwork.ScreenShake.class);
            assertNotNull(shake, "no tremor reached the player");
            assertEquals(core.seat(), shake.origin());
            // The lower bound is inclusive and the upper bound is exclusive.
            assertTrue(shake.strength() >= ColonyAwakening.TREMOR_FROM && shake.strength() < ColonyAwakening.TREMOR_TO);
            assertEquals(1, bloom.awakening().hums());
        }
    }
}
