/*
 * Checks that killing a Core's Heart ends the colony. Phase 5 is set and 20 ticks pass so that
 * core.heart() returns a hatched Heart. The hit is a mob attack credited to the player, so the
 * test can also check that the player got HEART_HURT.
 */
package dev.obriro.entity;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.obriro.TestServer;
import dev.obriro.block.entity.CoreBlockEntity;
import dev.obriro.colony.ColonyAdvancements;
import org.junit.jupiter.api.Test;

class CoreHeartEntityTest {
    @Test
    void killingTheHatchedHeartEndsTheColony() {
        try (TestServer game = new TestServer()) {
            CoreBlockEntity core = Units.core(game);
            game.run("coreco setphase 5");
            game.tick(20);
            CoreHeartEntity heart = core.heart();
            assertFalse(core.colonyOver());
            // 10,000 damage is meant to kill the Heart in one hit, and the 20 ticks that follow
            // let the colony react.
            heart.hurt(heart.damageSources().mobAttack(game.player()), 10_000);
            game.tick(20);
            assertFalse(heart.isAlive());
            assertTrue(ColonyAdvancements.has(game.player(), ColonyAdvancements.HEART_HURT));
            assertTrue(core.colonyOver());
        }
    }
}
