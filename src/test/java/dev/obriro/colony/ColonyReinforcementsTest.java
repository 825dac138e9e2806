/*
 * Checks that a brute lost in phase 3 becomes a debt the colony repays only after it gains XP.
 * With 500 biomass, the brute count is taken as a baseline and one brute is killed. The debt stays
 * at one through 100 ticks. After add_xp 5 and another 100 ticks, nothing is owed and the count
 * matches the baseline.
 */
package dev.obriro.colony;

import static org.junit.jupiter.api.Assertions.assertEquals;

import dev.obriro.TestServer;
import dev.obriro.block.entity.CoreBlockEntity;
import dev.obriro.entity.CoreBruteEntity;
import dev.obriro.registry.ModEntities;
import org.junit.jupiter.api.Test;

class ColonyReinforcementsTest {
    @Test
    void aLostBruteIsRebuiltOnceTheColonyHasAnXpPoint() {
        try (TestServer game = new TestServer()) {
            game.run("setblock 5 64 5 core_colony:core");
            game.tick(20);
            game.run("execute as Dev run coreco setphase 3", "execute as Dev run coreco biomass set 500");
            CoreBlockEntity core = (CoreBlockEntity) game.level().getBlockEntity(Colony.SEAT);
            game.tick(40);
            // Taken after 40 ticks of phase 3, so it is the number the rebuild has to restore, not
            // the starting count.
            long brutes = ColonyPopulationTest.units(game, core, ModEntities.BRUTE);
            CoreBruteEntity brute = Colony.all(game, CoreBruteEntity.class).get(0);
            brute.hurt(game.level().damageSources().fellOutOfWorld(), 10_000);
            // hurt runs at once, so the debt is already on the books before any tick.
            assertEquals(1, core.reinforcements().owed(ColonyReinforcements.Kind.BRUTE));
            game.tick(100);
            assertEquals(1, core.reinforcements().owed(ColonyReinforcements.Kind.BRUTE), "rebuilt without its XP point");
            game.run("execute as Dev run coreco add_xp 5");
            game.tick(100);
            assertEquals(0, core.reinforcements().owed(ColonyReinforcements.Kind.BRUTE));
            assertEquals(brutes, ColonyPopulationTest.units(game, core, ModEntities.BRUTE));
        }
    }
}
