/*
 * Checks the MiasmaShift payload sent to a player and the nausea that comes from staying in the
 * miasma. With only a Core placed, no shift is sent. After the treestage command, the last shift
 * carries 1.0, and nausea shows once NAUSEA_AFTER has passed. Moving the player out to x 60 sends
 * a shift of 0.0.
 */
package dev.obriro.colony;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.obriro.TestServer;
import dev.obriro.network.ColonyNetwork.MiasmaShift;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffects;
import org.junit.jupiter.api.Test;

class ColonyMiasmaWarningsTest {
    @Test
    void playersInTheMiasmaAreToldSoAndGrowSick() {
        try (TestServer game = new TestServer()) {
            ServerPlayer dev = game.player();
            Colony.core(game);
            game.tick(10);
            assertEquals(null, Colony.lastSent(dev, MiasmaShift.class), "a shift sent outside the miasma");
            game.run("execute as Dev run coreco treestage");
            game.tick(10);
            assertEquals(new MiasmaShift(1.0F), Colony.lastSent(dev, MiasmaShift.class));
            assertFalse(dev.hasEffect(MobEffects.CONFUSION));
            // NAUSEA_AFTER is treated as seconds here, so it is multiplied by 20 ticks; the extra
            // 20 ticks give one second of slack past it.
            game.tick(20 * ColonyMiasmaWarnings.NAUSEA_AFTER + 20);
            assertTrue(dev.hasEffect(MobEffects.CONFUSION), "no nausea after breathing it");

            dev.teleportTo(60, 64, 0);
            game.tick(10);
            assertEquals(new MiasmaShift(0.0F), Colony.lastSent(dev, MiasmaShift.class));
        }
    }
}
