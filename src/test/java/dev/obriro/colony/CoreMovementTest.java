/*
 * Checks that a worker's movement speed attribute rises by a quarter while it stands on the
 * colony's cobblestone and falls back once that road is gone. The worker's base speed is read
 * first. A 9 by 9 floor is laid, the worker stands on it, and the floor is then swapped for grass
 * with the worker left in place.
 */
package dev.obriro.colony;

import static org.junit.jupiter.api.Assertions.assertEquals;

import dev.obriro.TestServer;
import dev.obriro.entity.CoreWorkerEntity;
import dev.obriro.registry.ModBlocks;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;

class CoreMovementTest {
    @Test
    void aWorkerOnTheColonysRoadGoesAQuarterFasterAndSlowsOffIt() {
        try (TestServer game = new TestServer()) {
            game.player().setGameMode(GameType.CREATIVE);
            game.run("setblock 5 64 5 core_colony:core");
            game.tick(20);
            CoreWorkerEntity worker = Colony.all(game, CoreWorkerEntity.class).get(0);
            Colony.all(game, Mob.class).stream().filter(mob -> mob != worker).forEach(Entity::discard);
            // The speed read before any road exists is the reference for both assertions, so it
            // must be taken before the floor is laid.
            double walking = worker.getAttributeValue(Attributes.MOVEMENT_SPEED);
            // The floor spans x and z 16 to 24 at y 63, and the worker is placed on it at its
            // centre, 20 20.
            for (BlockPos pos : BlockPos.betweenClosed(16, 63, 16, 24, 63, 24)) {
                game.level().setBlockAndUpdate(pos, ModBlocks.CORE_COBBLESTONE.defaultBlockState());
            }
            worker.moveTo(20.5, 64, 20.5, 0, 0);
            game.tick(2);
            assertEquals(walking * 1.25, worker.getAttributeValue(Attributes.MOVEMENT_SPEED), 1e-9);

            // Grass replaces the floor under the worker, which is not moved, so any return to the
            // base speed (within 1e-9) comes from the ground changing beneath it.
            for (BlockPos pos : BlockPos.betweenClosed(16, 63, 16, 24, 63, 24)) {
                game.level().setBlockAndUpdate(pos, Blocks.GRASS_BLOCK.defaultBlockState());
            }
            game.tick(2);
            assertEquals(walking, worker.getAttributeValue(Attributes.MOVEMENT_SPEED), 1e-9);
        }
    }
}
