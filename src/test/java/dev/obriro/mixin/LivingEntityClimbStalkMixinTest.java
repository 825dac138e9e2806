/*
 * Builds a column of stalk bark from y 64 to 80. A player dropped beside it must climb down slowly
 * and land without losing health. A zombie pressed against the same bark counts as pressed but is
 * not treated as climbing.
 */
package dev.obriro.mixin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.obriro.TestServer;
import dev.obriro.block.StalkBarkBlock;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;
import org.junit.jupiter.api.Test;

class LivingEntityClimbStalkMixinTest {
    /** A player dropping down beside a stalk's bark climbs down it: slowly, and without fall damage. Other mobs can't. */
    @Test
    void aPlayerAgainstStalkBarkClimbsDownItUnhurt() {
        try (TestServer game = new TestServer()) {
            for (int y = 64; y <= 80; y++) game.run("setblock 1 " + y + " 0 core_colony:stalk_bark");
            ServerPlayer dev = game.player();
            // With a player's half width of 0.3, x 0.7 puts its side right against the bark's face
            // at x 1.
            dev.moveTo(0.7, 76, 0.5, 0.0F, 0.0F);
            game.tick(20);
            // Staying above 72 after 20 ticks, at most 4 blocks below the start, shows a slow
            // descent rather than a fall.
            assertTrue(dev.getY() > 72, "fell at " + dev.getY());
            game.tick(80);
            assertTrue(dev.onGround());
            // Full health on landing means the descent from 76 dealt no fall damage.
            assertEquals(dev.getMaxHealth(), dev.getHealth());
            Zombie zombie = EntityType.ZOMBIE.create(game.level());
            // With the zombie's half width of 0.3, x 2.3 puts its side on the bark's east face at
            // x 2.
            zombie.moveTo(2.3, 70, 0.5, 0.0F, 0.0F);
            assertTrue(StalkBarkBlock.pressedAgainst(zombie));
            // pressedAgainst holds for the zombie as well, so only the climbing check keeps
            // non-players off the bark.
            assertFalse(zombie.onClimbable());
        }
    }
}
