/*
 * Checks that a pig killed by the Core's infection leaves exactly one InfectedCarcassEntity where
 * it died, and that the Core records it. The pig is summoned at z 90, infected directly through
 * CoreInfection.infect, and ticked until it dies. Then both the carcass entity and the Core's
 * carcass views are counted.
 */
package dev.obriro.entity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import dev.obriro.TestServer;
import dev.obriro.block.entity.CoreBlockEntity;
import dev.obriro.colony.CoreInfection;
import net.minecraft.world.entity.animal.Pig;
import net.minecraft.world.level.GameType;
import org.junit.jupiter.api.Test;

class InfectedCarcassEntityTest {
    @Test
    void aCreatureDeadOfTheInfectionBecomesItsColonysAscendedTree() {
        try (TestServer game = new TestServer()) {
            game.player().setGameMode(GameType.CREATIVE);
            CoreBlockEntity core = Units.core(game);
            // Out of the early chunk square, where the colony's own units would shoot it.
            game.run("summon minecraft:pig 5 64 90");
            Pig pig = Units.all(game, Pig.class).get(0);
            // infect reports whether the pig accepted the infection; the rest of the test depends
            // on it.
            assertTrue(CoreInfection.infect(pig, core));
            // Polls in 10-tick steps for at most 300 ticks, stopping as soon as the pig has died.
            for (int i = 0; i < 30 && pig.isAlive(); i++) game.tick(10);
            assertFalse(pig.isAlive());
            List<InfectedCarcassEntity> trees = Units.all(game, InfectedCarcassEntity.class);
            assertEquals(1, trees.size());
            assertEquals(1, core.carcasses().views().size());
            // The carcass must stand within 2 blocks of the pig's last position.
            assertTrue(trees.get(0).blockPosition().closerThan(pig.blockPosition(), 2));
        }
    }
}
