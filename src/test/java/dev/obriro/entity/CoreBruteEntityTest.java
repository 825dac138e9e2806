/*
 * Checks that a Brute strikes a husk near its Core, with the Brute summoned four blocks from the
 * husk, by watching who last hurt the husk.
 */
package dev.obriro.entity;

import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.obriro.TestServer;
import net.minecraft.world.entity.monster.Husk;
import net.minecraft.world.level.GameType;
import org.junit.jupiter.api.Test;

class CoreBruteEntityTest {
    @Test
    void aBruteStrikesAHostileNearItsCore() {
        try (TestServer game = new TestServer()) {
            game.player().setGameMode(GameType.CREATIVE);
            Units.core(game);
            Units.alone(game);
            game.run("summon core_colony:brute 5 64 -4", "summon minecraft:husk 5 64 -8");
            Husk husk = Units.all(game, Husk.class).get(0);
            boolean struck = false;
            // The loop runs at most 60 rounds of 2 ticks, 120 ticks in all, and ends as soon as
            // the Brute is recorded as the husk's attacker.
            for (int i = 0; i < 60 && !struck; i++) {
                game.tick(2);
                struck = husk.getLastHurtByMob() instanceof CoreBruteEntity;
            }
            assertTrue(struck);
        }
    }
}
