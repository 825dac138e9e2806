/*
 * Checks that a worm adopted by a phase-4 Core turns ground into infested veins. The test counts
 * InfestedGroundBlock positions in a fixed box before and after 100 ticks.
 */
package dev.obriro.entity;

import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.obriro.TestServer;
import dev.obriro.block.InfestedGroundBlock;
import dev.obriro.block.entity.CoreBlockEntity;
import net.minecraft.core.BlockPos;
import org.junit.jupiter.api.Test;

class CoreWormEntityTest {
    /**
     * Scans the inclusive box from 0 55 -10 to 60 64 30, which is 61 by 10 by 41 positions, and
     * counts the infested ground blocks in it.
     */
    private static int veins(TestServer game) {
        int veins = 0;
        for (BlockPos pos : BlockPos.betweenClosed(0, 55, -10, 60, 64, 30))
            if (game.level().getBlockState(pos).getBlock() instanceof InfestedGroundBlock) veins++;
        return veins;
    }

    @Test
    void aWormEatsTheGroundIntoVeins() {
        try (TestServer game = new TestServer()) {
            CoreBlockEntity core = Units.core(game);
            game.run("coreco setphase 4");
            int before = veins(game);
            // The worm starts at 20 62 10, below the surface and inside the counted box, so the
            // veins it eats are counted.
            CoreWormEntity worm = core.worms().adopt(core, game.level(), new BlockPos(20, 62, 10), 0);
            game.tick(100);
            assertTrue(worm.isAlive());
            // The worm must leave more than 20 new veins. The message shows both counts, for
            // example "3 -> 19", if it falls short.
            assertTrue(veins(game) > before + 20, before + " -> " + veins(game));
        }
    }
}
