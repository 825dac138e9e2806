/*
 * Checks that a Mite, made from a Core and sent out far from it, infects a pig and is used up in
 * doing so.
 */
package dev.obriro.entity;

import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.obriro.TestServer;
import dev.obriro.block.entity.CoreBlockEntity;
import dev.obriro.colony.CoreInfection;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.animal.Pig;
import net.minecraft.world.level.GameType;
import org.junit.jupiter.api.Test;

class CoreMiteEntityTest {
    @Test
    void aMiteInfectsACreatureAwayFromItsCore() {
        try (TestServer game = new TestServer()) {
            game.player().setGameMode(GameType.CREATIVE);
            CoreBlockEntity core = Units.core(game);
            // Past the range a Mite leaves alone, and out of the early chunk square the colony's units guard.
            game.run("summon minecraft:pig 5 64 90");
            Pig pig = Units.all(game, Pig.class).get(0);
            // fromCore only builds the Mite; addFreshEntity is what puts it into the level.
            CoreMiteEntity mite = CoreMiteEntity.fromCore(game.level(), core, new BlockPos(5, 66, 83));
            game.level().addFreshEntity(mite);
            // The loop waits up to 100 rounds of 2 ticks and stops once the Mite is gone;
            // isRemoved is then asserted, so the Mite must have left the level, not just died.
            for (int i = 0; i < 100 && mite.isAlive(); i++) game.tick(2);
            assertTrue(mite.isRemoved());
            assertTrue(CoreInfection.infected(pig));
        }
    }
}
