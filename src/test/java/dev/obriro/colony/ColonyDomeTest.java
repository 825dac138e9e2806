package dev.obriro.colony;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.obriro.TestServer;
import dev.obriro.block.entity.CoreBlockEntity;
import dev.obriro.registry.ModBlocks;
import org.junit.jupiter.api.Test;

class ColonyDomeTest {
    @Test
    void theDomeGrowsItsWallsByItselfFromIncubation() {
        try (TestServer game = new TestServer()) {
            CoreBlockEntity core = Colony.core(game);
            game.run("execute as Dev run coreco biomass set 500");
            game.tick(100);
            assertEquals(ColonyDome.Stage.NONE, core.dome().stage(), "the dome grew in Phase 1");
            game.run("execute as Dev run coreco setphase 2");
            game.tick(20 * ColonyDome.wallTicks());
            assertEquals(ColonyDome.Stage.WALLS, core.dome().stage());
            long shell = ColonyDome.wallCells(Colony.SEAT).stream()
                    .filter(pos -> game.level().getBlockState(pos).is(ModBlocks.CORE_SHELL)).count();
            assertTrue(shell >= 10, "walls grown: " + shell + "; " + core.dome().status(core));
        }
    }
}
