/*
 * Checks two effects of setting ColonyConfig.PLAYERS_SCALE_BASE to 3.0. The full status report
 * shows the scale, and a single broken vein is enough to anger a brute. A hatched heart's maximum
 * health is also three times CoreHeartEntity.health().
 */
package dev.obriro.colony;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import dev.obriro.TestServer;
import dev.obriro.config.ColonyConfig;
import dev.obriro.entity.CoreBruteEntity;
import dev.obriro.entity.CoreHeartEntity;
import org.junit.jupiter.api.Test;

class ColonyDifficultyTest {
    @Test
    void aLargerPlayerScaleLowersTheVeinAngerThreshold() {
        try (TestServer game = new TestServer()) {
            // Set before the colony is built, so every later read in this test sees 3.0.
            ColonyConfig.PLAYERS_SCALE_BASE.set(3.0);
            ColonyVeinAngerTest.awakening(game);
            List<String> said = game.run("execute as Dev run coreco status full");
            assertTrue(said.toString().contains("for 1 player (x3.0)"), said.toString());
            CoreBruteEntity brute = Colony.all(game, CoreBruteEntity.class).get(0);
            // The brute has no target before the break, so any target set afterwards comes from
            // that one vein alone.
            assertNull(brute.getTarget());
            ColonyVeinAngerTest.breakVein(game, ColonyVeinAngerTest.veins(game, 1).get(0));
            assertSame(game.player(), brute.getTarget(), "one vein at three times the scale did not anger");
        }
    }

    @Test
    void aHatchedHeartsHealthFollowsThePlayerScale() {
        try (TestServer game = new TestServer()) {
            ColonyConfig.PLAYERS_SCALE_BASE.set(3.0);
            Colony.core(game);
            // The heart is read right after setphase 5 with no ticks in between, so its hatching
            // and scaled health must come from the command itself.
            game.run("coreco setphase 5");
            CoreHeartEntity heart = Colony.all(game, CoreHeartEntity.class).get(0);
            // A tolerance of 0.01 allows for floating-point rounding of the scaled maximum health.
            assertEquals(3.0 * CoreHeartEntity.health(), heart.getMaxHealth(), 0.01);
        }
    }
}
