/*
 * Checks the worker's block breaking and tool reach. A worker with no AI is spawned next to stone,
 * and the test counts ticks until the stone is ready to break. It then checks which blocks the
 * worker's tools can break at all.
 */
package dev.obriro.colony;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.obriro.TestServer;
import dev.obriro.block.entity.CoreBlockEntity;
import dev.obriro.entity.CoreWorkerEntity;
import dev.obriro.registry.ModEntities;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;

class UnitBlockBreakingTest {
    @Test
    void aWorkerBreaksStoneWithItsPickaxeClawInElevenTicks() {
        try (TestServer game = new TestServer()) {
            CoreBlockEntity core = Colony.core(game);
            CoreWorkerEntity worker = ModEntities.WORKER.create(game.level());
            worker.setNoAi(true);
            // With no AI the worker stays at 9 64 9, next to the stone at 10 64 9, so readiness
            // depends only on the ticks that pass.
            core.spawnReinforcement(worker, new BlockPos(9, 64, 9));
            BlockPos stone = new BlockPos(10, 64, 9);
            game.run("setblock 10 64 9 minecraft:stone");
            // Stone's hardness 1.5, 30 ticks a point, four times as fast with the stone pickaxe claw.
            int ticks = 1;
            // The count starts at 1, so the check made before any tick counts as the first. 1.5
            // times 30 is 45 ticks, a quarter of that is 11.25, and the assertion expects 11. The
            // cap of 60 ends the loop if the stone never becomes ready.
            while (!UnitBlockBreaking.ready(worker, stone) && ticks < 60) {
                game.tick(1);
                ticks++;
            }
            assertEquals(11, ticks);

            // What the claws break: stone tools' work, nothing unbreakable, nothing needing iron or diamond.
            assertTrue(UnitTools.breaks(worker, Blocks.OAK_LOG.defaultBlockState()));
            // Obsidian needs more than stone tools, and bedrock cannot be broken, so the worker
            // must break neither.
            assertFalse(UnitTools.breaks(worker, Blocks.OBSIDIAN.defaultBlockState()));
            assertFalse(UnitTools.breaks(worker, Blocks.BEDROCK.defaultBlockState()));
        }
    }
}
