/*
 * Checks that a planned storage room grows from biomass and that a broken room block grows back.
 * With 5000 biomass in phase 4, roomstatus first says "not planned". After prepare_storage, the
 * test reads roomstatus every 500 ticks, up to 40 times, until it says "grown ", and expects
 * biomass to have fallen. It then breaks one room block and waits for the same state to return.
 */
package dev.obriro.colony;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.obriro.TestServer;
import dev.obriro.block.entity.CoreBlockEntity;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;
import org.junit.jupiter.api.Test;

class ColonyRoomGrowerTest {
    @Test
    void fullSealedSlotsGrowTheStorageRoomFromBiomassAndItRegrowsABrokenBlock() {
        try (TestServer game = new TestServer()) {
            CoreBlockEntity core = Colony.core(game);
            game.run("execute as Dev run coreco biomass set 5000", "execute as Dev run coreco setphase 4");
            game.tick(200);
            assertTrue(String.join("\n", game.run("execute as Dev run coreco roomstatus")).contains("not planned"));
            game.run("execute as Dev run coreco prepare_storage");
            // Read right after prepare_storage, so the later drop measures only what growing cost.
            long before = core.biomass().tenths();
            String said = "";
            for (int i = 0; i < 40 && !said.contains("grown "); i++) {
                game.tick(500);
                said = String.join("\n", game.run("execute as Dev run coreco roomstatus"));
            }
            assertTrue(said.contains("grown "), said);
            assertTrue(core.biomass().tenths() < before, "the room grew for free");
            RoomBounds bounds = core.rooms().get(0).bounds();
            // The block chosen is the first spot inside the room bounds that lies above the seat's
            // height, that the Core counts as a room block, that is not air and that has no block
            // entity. This keeps containers and other entity blocks from being the one broken.
            BlockPos wall = java.util.stream.StreamSupport.stream(BlockPos.betweenClosed(bounds.minX(), bounds.minY(),
                            bounds.minZ(), bounds.maxX(), bounds.maxY(), bounds.maxZ()).spliterator(), false)
                    .map(BlockPos::immutable).filter(pos -> pos.getY() > Colony.SEAT.getY() && core.isColonyRoomBlock(pos)
                            && !game.level().getBlockState(pos).isAir() && game.level().getBlockEntity(pos) == null)
                    .findFirst().orElseThrow();
            BlockState grown = game.level().getBlockState(wall);
            game.level().removeBlock(wall, false);
            // The loop stops once the spot is filled or after 2000 ticks, and the assert needs the
            // exact earlier block state, not just any block.
            for (int i = 0; i < 20 && game.level().getBlockState(wall).isAir(); i++) game.tick(100);
            assertEquals(grown, game.level().getBlockState(wall), "a broken room block did not grow back at " + wall);
        }
    }
}
