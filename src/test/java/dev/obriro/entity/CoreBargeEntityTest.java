/*
 * Checks that a Barge hits a husk that comes near its Core. The test places a Core, calls
 * Units.alone, summons the Barge eight blocks south of the husk, and watches the husk's last
 * attacker.
 */
package dev.obriro.entity;

import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.obriro.TestServer;
import net.minecraft.world.entity.monster.Husk;
import net.minecraft.world.level.GameType;
import org.junit.jupiter.api.Test;

class CoreBargeEntityTest {
    @Test
    void aBargeShootsAHostileNearItsCore() {
        try (TestServer game = new TestServer()) {
            game.player().setGameMode(GameType.CREATIVE);
            Units.core(game);
            Units.alone(game);
            game.run("summon core_colony:barge 5 64 -2", "summon minecraft:husk 5 64 -10");
            Husk husk = Units.all(game, Husk.class).get(0);
            boolean shot = false;
            // The loop waits at most 120 single ticks, and stops early once the Barge is recorded
            // as the attacker or the husk is dead.
            for (int i = 0; i < 120 && !shot && husk.isAlive(); i++) {
                game.tick(1);
                shot = husk.getLastHurtByMob() instanceof CoreBargeEntity;
            }
            assertTrue(shot);
        }
    }
}
