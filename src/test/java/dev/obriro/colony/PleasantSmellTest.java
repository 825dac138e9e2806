/*
 * Checks that from Phase 8 an Ascended Tree gives nearby players a pleasant smell effect that
 * feeds them without marking them with the growth, and that the effect ends once the player is far
 * away. A Phase 7 check before this proves the phase gate.
 */
package dev.obriro.colony;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.obriro.TestServer;
import dev.obriro.block.entity.CoreBlockEntity;
import dev.obriro.config.ColonyConfig;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import org.junit.jupiter.api.Test;

class PleasantSmellTest {
    @Test
    void fromPhase8TheAscendedTreesSmellSweetAndFeedThoseNear() {
        try (TestServer game = new TestServer()) {
            ServerPlayer dev = game.player();
            CoreBlockEntity core = Colony.core(game);
            // The colony's thralls are full: a pig dying of the growth 9 blocks east of the seat becomes an Ascended Tree.
            ColonyConfig.THRALL_MAX_ALIVE.set(0);
            Colony.thrall(game, core, EntityType.PIG, 14, 5);
            assertEquals(1, core.carcasses().count());
            game.run("execute as Dev run coreco setphase 7");
            // Food is set to 10 so that feeding can be seen: after 40 ticks in Phase 8 the level
            // must read 11, one point higher.
            dev.getFoodData().setFoodLevel(10);
            game.tick(40);
            assertFalse(PleasantSmell.has(dev), "smelled before Phase 8");

            game.run("execute as Dev run coreco setphase 8");
            game.tick(40);
            assertTrue(PleasantSmell.has(dev), "Dev, 15 blocks from the tree, smells nothing");
            assertFalse(CoreMustGrow.has(dev));
            assertEquals(11, dev.getFoodData().getFoodLevel());

            // After moving to 100 64 0, far from the tree, the player must lose the smell within
            // 60 ticks.
            dev.teleportTo(100, 64, 0);
            game.tick(60);
            assertFalse(PleasantSmell.has(dev), "the smell outlasted leaving it");
        }
    }
}
