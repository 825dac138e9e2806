/*
 * Checks that a colony unit holds chunk tickets only while it stands outside the Core's square. A
 * worker summoned near the Core holds none; once teleported to x 100 it holds chunks, and the
 * Core's counts and the residency record both show it.
 */
package dev.obriro.colony;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.obriro.TestServer;
import dev.obriro.block.entity.CoreBlockEntity;
import dev.obriro.entity.CoreWorkerEntity;
import net.minecraft.world.level.ChunkPos;
import org.junit.jupiter.api.Test;

class ColonyChunkTicketsTest {
    @Test
    void aUnitOutsideTheCoresSquareHoldsTheChunksAroundIt() {
        try (TestServer game = new TestServer()) {
            CoreBlockEntity core = Colony.core(game);
            game.run("summon core_colony:worker 5 64 8");
            game.tick(20);
            CoreWorkerEntity near = Colony.all(game, CoreWorkerEntity.class).get(0);
            assertFalse(ColonyChunkTickets.holds(core.coreId(), near), "a unit inside the square holds chunks");
            // x 100 falls in chunk 6 (100 / 16 = 6.25) and z 8 in chunk 0, which is why the held
            // centre checked below is chunk [6, 0].
            near.teleportTo(100, 64, 8);
            game.tick(20);
            assertTrue(ColonyChunkTickets.holds(core.coreId(), near), "a unit 6 chunks out holds nothing");
            // The Core's extra-chunk count and the residency record's held centres are checked
            // separately; here the single held centre gives nine extra chunks.
            assertEquals(9, ColonyChunkTickets.extra(core.coreId()));
            assertArrayEquals(new long[] {new ChunkPos(6, 0).toLong()}, CoreChunkResidency.get(game.level()).heldCentres(core.coreId()));
        }
    }
}
