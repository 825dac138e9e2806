/*
 * Checks that a SubCore Tree placed by the creative egg beside a phase-5 Core names that Core, is
 * counted among its standing sub-cores, and starts sending out mites within 60 ticks. The Core
 * comes from Units.core at 5 64 5, and the subcore is placed 20 blocks east of it.
 */
package dev.obriro.entity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import dev.obriro.Said;
import dev.obriro.TestServer;
import dev.obriro.block.entity.CoreBlockEntity;
import dev.obriro.colony.ColonyCreativeEggs;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import org.junit.jupiter.api.Test;

class CoreSubCoreEntityTest {
    @Test
    void aSubCoreOfAHatchedCoreSendsOutMites() {
        try (TestServer game = new TestServer()) {
            CoreBlockEntity core = Units.core(game);
            game.run("coreco setphase 5");
            game.tick(20);
            // Said.during collects every message sent while the egg runs, so the assertion below
            // can search the placement announcement for the parent Core's coordinates.
            List<String> said = Said.during(() -> ColonyCreativeEggs.subCore(game.level(), new BlockPos(25, 64, 5), Direction.NORTH, game.player()));
            assertTrue(said.toString().contains("A SubCore Tree of the Core Tree at 5, 64, 5"), said.toString());
            assertEquals(1, core.subCores().standing());
            // No mite exists right after placement, so any mite found after the 60-tick wait
            // appeared during that wait.
            assertTrue(Units.all(game, CoreMiteEntity.class).isEmpty());
            game.tick(60);
            assertFalse(Units.all(game, CoreMiteEntity.class).isEmpty());
        }
    }
}
