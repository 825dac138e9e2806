/*
 * Checks that a player killed by the growth effect survives insane instead. The player must end at
 * full health, with the growth removed and the madness advancement given. A MadnessSense packet
 * must carry the distance to the Core and be resent each second.
 */
package dev.obriro.colony;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.obriro.TestServer;
import dev.obriro.block.entity.CoreBlockEntity;
import dev.obriro.network.ColonyNetwork.MadnessSense;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;

class ColonyInsanityTest {
    @Test
    void aPlayerDyingOfTheGrowthGoesInsaneAndSensesTheCore() {
        try (TestServer game = new TestServer()) {
            CoreBlockEntity core = Colony.core(game);
            ServerPlayer dev = game.player();
            // Gives the full growthTicks of growth, so the player carries it when the damage
            // lands.
            CoreMustGrow.give(dev, core, CoreMustGrow.growthTicks());
            // 1000 damage from the growth source would kill outright, yet the next assertion
            // requires the player to live.
            dev.hurt(CoreMustGrow.source(game.level()), 1000);
            assertTrue(dev.isAlive() && ColonyInsanity.has(dev), "Dev died instead of going insane");
            assertFalse(CoreMustGrow.has(dev));
            assertEquals(dev.getMaxHealth(), dev.getHealth());
            assertTrue(ColonyAdvancements.has(dev, ColonyAdvancements.MADNESS));
            // The expected value is the square root of the squared distance from the seat's
            // centre; the last MadnessSense sent must match it within 0.01.
            assertEquals(Math.sqrt(core.seat().distToCenterSqr(dev.position())),
                    Colony.lastSent(dev, MadnessSense.class).coreDistance(), 0.01);

            // After a move to 35.5 64 5.5 and 20 ticks, the sent distance must match the new
            // position.
            dev.teleportTo(35.5, 64, 5.5);
            game.tick(20);
            assertEquals(Math.sqrt(core.seat().distToCenterSqr(dev.position())),
                    Colony.lastSent(dev, MadnessSense.class).coreDistance(), 0.01, "the sense is not renewed each second");
        }
    }
}
