/*
 * Checks that the Dome stays unbuilt in phase 1 and grows its walls on its own after phase 2,
 * clearing a chest placed on the first wall cell. The wait is an exact tick count, 20 times
 * ColonyDome.wallTicks(), run with the tick step command and checked against its reply.
 */
package dev.obriro.colony;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.obriro.TestServer;
import dev.obriro.block.entity.CoreBlockEntity;
import dev.obriro.registry.ModBlocks;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;

class ColonyDomeTest {
    @Test
    void theDomeGrowsItsWallsByItselfFromIncubation() {
        try (TestServer game = new TestServer()) {
            CoreBlockEntity core = Colony.core(game);
            game.run("execute as Dev run coreco biomass set 500");
            game.tick(100);
            assertEquals(ColonyDome.Stage.NONE, core.dome().stage(), "the dome grew in Phase 1");
            // A chest where the wall grows first is cleared away by it.
            BlockPos chest = ColonyDome.unobstructedOrder(Colony.SEAT, core.coreId()).get(0);
            game.level().setBlock(chest, Blocks.CHEST.defaultBlockState(), 3);
            game.run("execute as Dev run coreco setphase 2");
            int ticks = 20 * ColonyDome.wallTicks();
            // Checking the reply to tick step confirms that exactly that many ticks ran before the
            // checks below.
            assertEquals("[to Server] Stepped " + ticks + " ticks", game.run("tick step " + ticks).getLast());
            assertFalse(game.level().getBlockState(chest).is(Blocks.CHEST), "the wall went round the chest");
            assertEquals(ColonyDome.Stage.WALLS, core.dome().stage());
            long shell = ColonyDome.wallCells(Colony.SEAT).stream()
                    .filter(pos -> game.level().getBlockState(pos).is(ModBlocks.CORE_SHELL)).count();
            // At least 10 wall cells must be shell; the dome status is added to the failure
            // message.
            assertTrue(shell >= 10, "walls grown: " + shell + "; " + core.dome().status(core));
        }
    }
}
