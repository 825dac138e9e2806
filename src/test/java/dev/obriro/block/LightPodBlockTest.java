/*
 * Walks the player from the centre of the block next to a light pod into the pod. It checks that
 * this move, and not anything before it, grants the pod-found advancement.
 */
package dev.obriro.block;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.obriro.TestServer;
import dev.obriro.colony.ColonyAdvancements;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

class LightPodBlockTest {
    @Test
    void walkingIntoAPodFindsIt() {
        try (TestServer game = new TestServer()) {
            game.run("setblock 1 64 0 core_colony:light_pod");
            var player = game.player();
            player.setPos(0.5, 64, 0.5);
            assertFalse(ColonyAdvancements.has(player, ColonyAdvancements.POD_FOUND));
            // From x 0.5, the player's side, 0.3 out, ends past 1.0 and inside the pod's block.
            player.move(MoverType.SELF, new Vec3(0.6, 0, 0));
            assertTrue(ColonyAdvancements.has(player, ColonyAdvancements.POD_FOUND));
        }
    }
}
