/*
 * Checks that a Core's saved tag loaded into a second Core block elsewhere is rebuilt as a new
 * colony. The original is set to phase 2 and its tag copied, then loaded into a Core at 45 64 5.
 * After 20 ticks the pasted Core must report the move, hold a new coreId, show INCUBATION and own
 * brutes of its own.
 */
package dev.obriro.colony;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.obriro.TestServer;
import dev.obriro.block.entity.CoreBlockEntity;
import dev.obriro.registry.ModEntities;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import org.junit.jupiter.api.Test;

class ColonyPasteRecoveryTest {
    @Test
    void aCorePastedElsewhereRebuildsAsANewColony() {
        try (TestServer game = new TestServer()) {
            CoreBlockEntity original = Colony.core(game);
            game.run("execute as Dev run coreco setphase 2");
            CompoundTag copy = original.saveWithoutMetadata();
            BlockPos there = new BlockPos(45, 64, 5);
            game.run("setblock 45 64 5 core_colony:core");
            CoreBlockEntity pasted = (CoreBlockEntity) game.level().getBlockEntity(there);
            pasted.load(copy);
            game.tick(20);
            // The expected text names 5, 64, 5, the spot the copied tag came from.
            assertEquals("moved from 5, 64, 5", pasted.rebuiltAfterPaste());
            assertNotEquals(original.coreId(), pasted.coreId());
            assertEquals(ColonyPhase.INCUBATION, pasted.phase());
            // units() counts brutes still growing in pods as well as loose ones, so a pod alone is
            // enough to pass.
            assertTrue(ColonyPopulationTest.units(game, pasted, ModEntities.BRUTE) > 0, "no units rebuilt for the pasted Core");
        }
    }
}
