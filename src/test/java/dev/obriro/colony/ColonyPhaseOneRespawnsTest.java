/*
 * Checks that a unit lost in phase one is born again only once ColonyPhaseOneRespawns.DELAY ticks
 * have passed. A fresh Core's brute is killed with out-of-world damage. The brute count must still
 * be zero 20 ticks before DELAY and back to one 20 ticks after it.
 */
package dev.obriro.colony;

import static org.junit.jupiter.api.Assertions.assertEquals;

import dev.obriro.TestServer;
import dev.obriro.block.entity.CoreBlockEntity;
import dev.obriro.entity.CoreBruteEntity;
import dev.obriro.registry.ModEntities;
import org.junit.jupiter.api.Test;

class ColonyPhaseOneRespawnsTest {
    @Test
    void aPhaseOneUnitComesBackTwoMinutesAfterItDied() {
        try (TestServer game = new TestServer()) {
            game.run("setblock 5 64 5 core_colony:core");
            game.tick(20);
            CoreBlockEntity core = (CoreBlockEntity) game.level().getBlockEntity(Colony.SEAT);
            CoreBruteEntity brute = Colony.all(game, CoreBruteEntity.class).get(0);
            brute.hurt(game.level().damageSources().fellOutOfWorld(), 10_000);
            assertEquals(0, ColonyPopulationTest.units(game, core, ModEntities.BRUTE));
            // DELAY minus 20, then 40 more, puts the respawn inside a 40-tick window round DELAY.
            game.tick((int) ColonyPhaseOneRespawns.DELAY - 20);
            assertEquals(0, ColonyPopulationTest.units(game, core, ModEntities.BRUTE), "back too early");
            game.tick(40);
            assertEquals(1, ColonyPopulationTest.units(game, core, ModEntities.BRUTE));
        }
    }
}
