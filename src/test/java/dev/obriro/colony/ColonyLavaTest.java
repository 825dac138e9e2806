/*
 * Checks that a worker covers a lava block placed nine blocks south of the Core and one below it,
 * replacing the lava with a non-air block and counting one cover.
 */
package dev.obriro.colony;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import dev.obriro.TestServer;
import dev.obriro.block.entity.CoreBlockEntity;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;

class ColonyLavaTest {
    @Test
    void aWorkerCoversLavaNearTheColony() {
        try (TestServer game = new TestServer()) {
            game.run("setblock 5 64 5 core_colony:core", "setblock 5 63 14 minecraft:lava");
            game.tick(20);
            // prepare_storage runs only after the first 20 ticks, once the Core exists.
            game.run("execute as Dev run coreco prepare_storage");
            BlockPos lava = new BlockPos(5, 63, 14);
            // Polls up to 40 times, 100 ticks apart, while the block is still lava.
            for (int i = 0; i < 40 && ColonyLava.lava(game.level().getBlockState(lava)); i++) game.tick(100);
            CoreBlockEntity core = (CoreBlockEntity) game.level().getBlockEntity(Colony.SEAT);
            assertFalse(ColonyLava.lava(game.level().getBlockState(lava)), "lava left open: " + core.lava().status());
            // The block must not be air either: the lava was covered, not simply removed.
            assertFalse(game.level().getBlockState(lava).isAir());
            assertEquals(1, core.lava().coveredCount());
        }
    }
}
