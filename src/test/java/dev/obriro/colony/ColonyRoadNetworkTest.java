/*
 * Checks that ground a worker keeps walking over becomes road the Core owns, and that a road cell
 * later replaced is dropped. The worker is set on two neighbouring cells at y 63 in turn, then
 * given 100 ticks. Cell a must be both owned and vein-tagged. After stone replaces it, 100 more
 * ticks must clear it from the network.
 */
package dev.obriro.colony;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.obriro.TestServer;
import dev.obriro.block.ColonyVeins;
import dev.obriro.block.entity.CoreBlockEntity;
import dev.obriro.entity.CoreWorkerEntity;
import net.minecraft.core.BlockPos;
import org.junit.jupiter.api.Test;

class ColonyRoadNetworkTest {
    @Test
    void groundAUnitKeepsWalkingBecomesOwnedRoadAndABrokenRoadIsForgotten() {
        try (TestServer game = new TestServer()) {
            game.run("setblock 5 64 5 core_colony:core");
            game.tick(20);
            CoreBlockEntity core = (CoreBlockEntity) game.level().getBlockEntity(Colony.SEAT);
            game.run("execute as Dev run coreco setphase 4", "execute as Dev run coreco biomass set 500");
            CoreWorkerEntity worker = Colony.all(game, CoreWorkerEntity.class).get(0);
            BlockPos a = new BlockPos(25, 63, 5), b = new BlockPos(26, 63, 5);
            // Even passes go to a and odd passes to b, so each cell is stood on fifteen times, two
            // ticks apart.
            for (int i = 0; i < 30; i++) {
                BlockPos to = i % 2 == 0 ? a : b;
                // Adding 0.5 centres the worker on the cell, and y 64 stands it on the ground
                // block at y 63.
                worker.moveTo(to.getX() + 0.5, 64, to.getZ() + 0.5, 0, 0);
                game.tick(2);
            }
            game.tick(100);
            assertTrue(core.roadNetwork().owns(a) && game.level().getBlockState(a).is(ColonyVeins.TAG),
                    "walked ground is no road: " + game.level().getBlockState(a));
            game.run("setblock 25 63 5 minecraft:stone");
            game.tick(100);
            assertFalse(core.roadNetwork().owns(a), "a broken road cell stays on the books");
        }
    }
}
