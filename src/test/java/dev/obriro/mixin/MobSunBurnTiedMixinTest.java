/*
 * Spawns two idle zombies 16 blocks apart and tags one with the colony's tied tag. It ticks the
 * server until the untagged zombie catches fire, or for at most 300 ticks, and checks after each
 * step that the tied zombie never burned.
 */
package dev.obriro.mixin;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.obriro.TestServer;
import dev.obriro.colony.ColonyCarry;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;
import org.junit.jupiter.api.Test;

class MobSunBurnTiedMixinTest {
    private static Zombie zombie(TestServer game, double x) {
        Zombie zombie = EntityType.ZOMBIE.create(game.level());
        zombie.moveTo(x, 64, 8, 0.0F, 0.0F);
        // With no AI the zombies cannot walk into shade or water, so only daylight and the tag
        // decide whether they burn.
        zombie.setNoAi(true);
        game.level().addFreshEntity(zombie);
        return zombie;
    }

    /** In daylight an ordinary zombie catches fire; one the colony has tied up does not. */
    @Test
    void aTiedMobDoesNotBurnInDaylight() {
        try (TestServer game = new TestServer()) {
            Zombie free = zombie(game, 8);
            Zombie tied = zombie(game, -8);
            tied.addTag(ColonyCarry.TIED_TAG);
            boolean tiedBurnt = false;
            // The loop runs up to 30 rounds of 10 ticks and stops as soon as the free zombie is
            // alight.
            for (int i = 0; i < 30 && free.getRemainingFireTicks() <= 0; i++) {
                game.tick(10);
                // The tied zombie is sampled every round and the results are ORed. A fire that
                // started and burned out before the end still fails the test.
                tiedBurnt |= tied.getRemainingFireTicks() > 0;
            }
            assertTrue(free.getRemainingFireTicks() > 0, "the ordinary zombie never caught fire");
            assertFalse(tiedBurnt, "the tied zombie caught fire");
        }
    }
}
