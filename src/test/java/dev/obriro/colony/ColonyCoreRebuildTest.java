/*
 * Kills a Core's heart and removes its block, then checks that a worker rebuilds the Core at the
 * seat with the same core id. A Grafting Root (core_crafter) is placed first and keeps a record of
 * the dead Core, read through deadCore(id). A SubCore is also placed at 25 64 5 before the kill,
 * and the later check that the worker is still alive depends on the colony's units not dying with
 * the heart.
 */
package dev.obriro.colony;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.UUID;

import dev.obriro.TestServer;
import dev.obriro.block.entity.CoreBlockEntity;
import dev.obriro.block.entity.CoreCrafterBlockEntity;
import dev.obriro.entity.CoreHeartEntity;
import dev.obriro.entity.CoreWorkerEntity;
import dev.obriro.registry.ModBlocks;
import dev.obriro.registry.ModEntities;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import org.junit.jupiter.api.Test;

class ColonyCoreRebuildTest {
    @Test
    void aWorkerRebuildsABrokenCoreFromItsGraftingRoot() {
        try (TestServer game = new TestServer()) {
            CoreBlockEntity core = Colony.core(game);
            game.run("execute as Dev run coreco setphase 5", "execute as Dev run coreco biomass set 5000", "setblock 5 64 2 core_colony:core_crafter");
            game.tick(20);
            ColonyCreativeEggs.subCore(game.level(), new BlockPos(25, 64, 5), Direction.NORTH, null);
            CoreWorkerEntity worker = Colony.summon(game, ModEntities.WORKER, 7, 2);
            // The id and heart are read before the kill, because afterwards the Core block is
            // removed and the rebuilt Core is compared against this id.
            UUID id = core.coreId();
            CoreHeartEntity heart = core.heart();
            // 100 000 out-of-world damage ends the heart whatever its health.
            heart.hurt(heart.damageSources().fellOutOfWorld(), 100_000);
            game.tick(2);
            // Removing the Core block at 5 64 5 leaves only the Grafting Root's memory to rebuild
            // from, as the next two assertions confirm.
            game.run("setblock 5 64 5 minecraft:air");
            CoreCrafterBlockEntity root = (CoreCrafterBlockEntity) game.level().getBlockEntity(new BlockPos(5, 64, 2));
            assertNotNull(root.deadCore(id), "the Grafting Root kept no memory");
            assertFalse(game.level().getBlockState(Colony.SEAT).is(ModBlocks.CORE));
            // 100 ticks is the whole wait, with no polling, so a slower rebuild fails the test.
            game.tick(100);
            assertTrue(worker.isAlive());
            assertTrue(game.level().getBlockState(Colony.SEAT).is(ModBlocks.CORE), "the Core was not rebuilt");
            CoreBlockEntity rebuilt = (CoreBlockEntity) game.level().getBlockEntity(Colony.SEAT);
            assertEquals(id, rebuilt.coreId());
            // The heart's death set colonyOver on the old Core; the rebuilt one must start with it
            // false.
            assertFalse(rebuilt.colonyOver());
        }
    }
}
