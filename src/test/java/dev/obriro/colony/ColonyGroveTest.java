/*
 * Checks the grove cycle. At phase 3 with 5000 biomass, workers plant saplings on the grove spots,
 * and a tree stacked by hand on the first spot is later felled.
 */
package dev.obriro.colony;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.obriro.TestServer;
import dev.obriro.block.entity.CoreBlockEntity;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.SaplingBlock;
import org.junit.jupiter.api.Test;

class ColonyGroveTest {
    @Test
    void workersPlantTheGroveWithTheRootsCoreSaplingsAndFellItsGrownTrees() {
        try (TestServer game = new TestServer()) {
            CoreBlockEntity core = Colony.core(game);
            game.run("execute as Dev run coreco biomass set 5000", "execute as Dev run coreco setphase 3");
            // Polls up to 60 times, 200 ticks apart, until the grove's own look counts two
            // saplings.
            for (int i = 0; i < 60 && core.grove().look().saplings() < 2; i++) game.tick(200);
            assertTrue(core.grove().look().saplings() >= 2, "grove: " + core.grove().status());
            // Counting sapling blocks on the spots confirms in the world what the look reported.
            long planted = core.grove().spots().stream()
                    .filter(spot -> game.level().getBlockState(spot).getBlock() instanceof SaplingBlock).count();
            assertTrue(planted >= 2, "saplings on the spots: " + planted);
            BlockPos spot = core.grove().spots().get(0);
            // Stacks five oak logs from the spot upward, so the test does not wait for the sapling
            // to grow.
            for (int up = 0; up < 5; up++) game.level().setBlock(spot.above(up), Blocks.OAK_LOG.defaultBlockState(), 3);
            // Polls up to 60 times, 100 ticks apart, while the spot still counts as grown; the
            // jobs listing goes into the failure message.
            for (int i = 0; i < 60 && ColonyGrove.grown(game.level(), spot); i++) game.tick(100);
            assertFalse(ColonyGrove.grown(game.level(), spot), "the grown tree was never harvested: "
                    + String.join("\n", game.run("execute as Dev run coreco jobs")));
        }
    }
}
