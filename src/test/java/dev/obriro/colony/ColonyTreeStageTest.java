/*
 * Checks that a phase-7 colony enters the tree stage only once it has enough biomass, and that its
 * heart's maximum health then grows by TREE_STAGE_HEART_FACTOR. The carcass requirement is set to
 * zero so biomass is the only gate. 100 ticks below the threshold leave the stage unreached.
 * Biomass 150 then makes it active and puts a point eight blocks east of the seat in the mist.
 */
package dev.obriro.colony;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.obriro.TestServer;
import dev.obriro.block.entity.CoreBlockEntity;
import dev.obriro.config.ColonyConfig;
import dev.obriro.entity.CoreHeartEntity;
import org.junit.jupiter.api.Test;

class ColonyTreeStageTest {
    @Test
    void aSeedingColonyWithItsTreesAndBiomassEntersTheTreeStageAndItsHeartGrows() {
        try (TestServer game = new TestServer()) {
            ColonyConfig.TREE_STAGE_CARCASSES.set(0);
            ColonyConfig.TREE_STAGE_HEART_FACTOR.set(3.0);
            CoreBlockEntity core = Colony.core(game);
            game.run("execute as Dev run coreco setphase 7");
            CoreHeartEntity heart = core.heart();
            float health = heart.getMaxHealth();
            game.tick(100);
            assertFalse(core.treeStage().reached(), "entered below tree_stage_biomass");

            game.run("execute as Dev run coreco biomass set 150");
            game.tick(100);
            assertTrue(core.treeStage().active(core));
            // health was read before the stage began, so the factor of 3.0 is applied once: 20
            // would become 60, within 0.01.
            assertEquals(3 * health, heart.getMaxHealth(), 0.01);
            assertTrue(core.treeStage().inMist(core, Colony.SEAT.east(8)));
        }
    }
}
