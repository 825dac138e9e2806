/*
 * Checks that a vine placed by the creative egg reveals itself to a survival player and then
 * grapples and squeezes them. The test forces every strike to grapple through the vine's test
 * hook. It then checks the advancement after 2 ticks and the player's health after the grace
 * period.
 */
package dev.obriro.entity;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.obriro.TestServer;
import dev.obriro.colony.ColonyAdvancements;
import dev.obriro.colony.ColonyCreativeEggs;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.GameType;
import org.junit.jupiter.api.Test;

class CoreVineEntityTest {
    @Test
    void aVineGrapplesAPlayerInReachAndSqueezesIt() {
        try (TestServer game = new TestServer()) {
            game.player().setGameMode(GameType.SURVIVAL);
            ColonyCreativeEggs.vine(game.level(), new BlockPos(2, 64, 0), Direction.NORTH, game.player());
            // The vine's own seam: every strike in reach grapples instead of whipping.
            Units.all(game, CoreVineEntity.class).get(0).grappleChanceForTests(1.0);
            assertFalse(ColonyAdvancements.has(game.player(), ColonyAdvancements.SEEN_VINE));
            game.tick(2);
            // Two ticks are enough for the vine to notice the player and grant the SEEN_VINE
            // advancement.
            assertTrue(ColonyAdvancements.has(game.player(), ColonyAdvancements.SEEN_VINE));
            float health = game.player().getHealth();
            // The squeeze starts after the configured grace (5 s), then a hit every second.
            game.tick(130);
            assertTrue(game.player().getHealth() < health);
        }
    }
}
