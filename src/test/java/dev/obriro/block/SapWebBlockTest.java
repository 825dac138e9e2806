/*
 * Walks the player into a sap web and checks that it grants the seen-guardian advancement, then
 * that the web slows the next move.
 */
package dev.obriro.block;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.obriro.TestServer;
import dev.obriro.colony.ColonyAdvancements;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

class SapWebBlockTest {
    @Test
    void aPlayerWalkingIntoAWebIsCaughtAndHeld() {
        try (TestServer game = new TestServer()) {
            game.run("setblock 1 64 0 core_colony:sap_web");
            var player = game.player();
            player.setPos(0.5, 64, 0.5);
            player.move(MoverType.SELF, new Vec3(0.6, 0, 0));
            assertTrue(ColonyAdvancements.has(player, ColonyAdvancements.SEEN_GUARDIAN));
            double x = player.getX();
            player.move(MoverType.SELF, new Vec3(0.4, 0, 0));
            // 0.4 asked for, 0.1 moved: the web cuts sideways movement to a quarter, within 1e-6.
            assertEquals(0.1, player.getX() - x, 1e-6, "the web did not hold");
        }
    }
}
