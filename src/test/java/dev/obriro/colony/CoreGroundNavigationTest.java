/*
 * Checks that the worker's ground navigation refuses to plan a drop of more than one block but
 * does plan a one-block step down. The test spawns a Core so that a worker exists and discards
 * every other mob. It builds a stone pillar and a one-block step, places the still worker on top
 * of each in turn, and asks its navigation for a path to the grass beyond.
 */
package dev.obriro.colony;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.obriro.TestServer;
import dev.obriro.entity.CoreWorkerEntity;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.pathfinder.Path;
import org.junit.jupiter.api.Test;

class CoreGroundNavigationTest {
    @Test
    void aWorkerPlansNoDropDeeperThanABlockButStepsDownOne() {
        try (TestServer game = new TestServer()) {
            game.player().setGameMode(GameType.CREATIVE);
            game.run("setblock 5 64 5 core_colony:core");
            game.tick(20);
            CoreWorkerEntity worker = Colony.all(game, CoreWorkerEntity.class).get(0);
            // With the other mobs discarded, this worker is the only one left, and setNoAi stops
            // it walking, so each path starts exactly where moveTo put it.
            Colony.all(game, Mob.class).stream().filter(mob -> mob != worker).forEach(Entity::discard);
            worker.setNoAi(true);
            assertInstanceOf(CoreGroundNavigation.class, worker.getNavigation());
            // A pillar of stone at 15 5 three blocks over the grass, and a step a block high at 25 5.
            for (int y = 64; y < 67; y++) game.level().setBlockAndUpdate(new BlockPos(15, y, 5), Blocks.STONE.defaultBlockState());
            game.level().setBlockAndUpdate(new BlockPos(25, 64, 5), Blocks.STONE.defaultBlockState());

            // On the pillar's top at y 67 the goal at 19 64 5 lies three blocks lower, so the
            // planner must return no path or one that cannot reach the goal.
            worker.moveTo(15.5, 67, 5.5, 0, 0);
            game.tick(2);
            Path off = worker.getNavigation().createPath(new BlockPos(19, 64, 5), 0);
            assertTrue(off == null || !off.canReach());

            // On the step at y 65 the goal at 29 64 5 is one block down, and the planned path must
            // reach it.
            worker.moveTo(25.5, 65, 5.5, 0, 0);
            game.tick(2);
            Path down = worker.getNavigation().createPath(new BlockPos(29, 64, 5), 0);
            assertTrue(down != null && down.canReach());
        }
    }
}
