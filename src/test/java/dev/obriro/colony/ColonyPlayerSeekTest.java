/*
 * Checks that thralls roll to seek a player only when one is in range, and that the roll can go
 * either way. Thrall sight is zero, so a thrall finds the player only by seeking, and the alive
 * cap is raised to 100 so twenty thralls can stand. With the player at x 200 none rolls. Once the
 * player is at 0 64 20, some thrall must hunt them and another must have lost its roll.
 */
package dev.obriro.colony;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import dev.obriro.TestServer;
import dev.obriro.block.entity.CoreBlockEntity;
import dev.obriro.config.ColonyConfig;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;
import org.junit.jupiter.api.Test;

class ColonyPlayerSeekTest {
    @Test
    void thrallsRollToSeekASurvivalPlayerInRange() {
        try (TestServer game = new TestServer()) {
            // Blind thralls: they find Dev only by seeking.
            ColonyConfig.THRALL_SIGHT.set(0.0);
            ColonyConfig.THRALL_MAX_ALIVE.set(100);
            ServerPlayer dev = game.player();
            dev.teleportTo(200, 64, 0);
            CoreBlockEntity core = Colony.core(game);
            List<Zombie> thralls = new ArrayList<>();
            // x runs -20, -18, ... 18 at z 30, one thrall every two blocks.
            for (int i = 0; i < 20; i++) thralls.add(Colony.thrall(game, core, EntityType.ZOMBIE, -20 + 2 * i, 30));
            game.tick(40);
            // A thrall that never rolled has no hunted player and zero ignoring ticks; a positive
            // ignoring count marks a lost roll.
            assertTrue(thralls.stream().allMatch(t -> ColonyPlayerSeek.hunted(t) == null && ColonyPlayerSeek.ignoringTicks(t) == 0),
                    "a thrall rolled for a player out of range");

            dev.teleportTo(0, 64, 20);
            game.tick(40);
            assertTrue(thralls.stream().anyMatch(t -> ColonyPlayerSeek.hunted(t) == dev), "no thrall seeks Dev");
            assertTrue(thralls.stream().anyMatch(t -> ColonyPlayerSeek.hunted(t) == null && ColonyPlayerSeek.ignoringTicks(t) > 0),
                    "no thrall lost its roll");
        }
    }
}
