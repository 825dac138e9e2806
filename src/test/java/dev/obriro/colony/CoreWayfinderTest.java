/*
 * Checks that a worker trapped at the bottom of a stone shaft with no step to climb, and with a
 * loose item on the surface, digs or builds its own way up. The test samples the worker's current
 * thought once a second while waiting for it to reach the surface. It then checks for the
 * build-its-own-way thought and counts the stone left to prove that some was dug.
 */
package dev.obriro.colony;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import dev.obriro.TestServer;
import dev.obriro.entity.CoreWorkerEntity;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;

class CoreWayfinderTest {
    @Test
    void aWorkerDownAStonePitDigsItsWayUpTowardsALooseItem() {
        try (TestServer game = new TestServer()) {
            game.player().setGameMode(GameType.CREATIVE);
            game.run("setblock 5 64 5 core_colony:core");
            game.tick(20);
            CoreWorkerEntity worker = Colony.all(game, CoreWorkerEntity.class).get(0);
            Colony.all(game, Mob.class).stream().filter(mob -> mob != worker).forEach(Entity::discard);
            // A shaft three deep in stone at 15 5: its floor at y 60, no step to climb.
            for (BlockPos pos : BlockPos.betweenClosed(14, 60, 4, 16, 63, 6)) {
                // The box covers x 14 to 16, y 60 to 63 and z 4 to 6, which is 36 blocks. The
                // column at 15 5 for y 61, 62 and 63 is air, so 33 blocks are stone.
                boolean shaft = pos.getX() == 15 && pos.getZ() == 5 && pos.getY() > 60;
                game.level().setBlockAndUpdate(pos, (shaft ? Blocks.AIR : Blocks.STONE).defaultBlockState());
            }
            // The worker stands in the shaft on its stone floor, with its feet at y 61, while the
            // three logs lie on the surface at 20 64 5.
            worker.moveTo(15.5, 61, 5.5, 0, 0);
            ItemEntity logs = new ItemEntity(game.level(), 20.5, 64, 5.5, new ItemStack(Items.OAK_LOG, 3));
            game.level().addFreshEntity(logs);
            List<String> thoughts = new ArrayList<>();
            // The loop runs at most 30 rounds of 20 ticks, 30 s in all, and stops early once the
            // worker's feet reach y 64. Each round records the worker's current thought, if it has
            // one.
            for (int i = 0; i < 30 && worker.getY() < 64; i++) {
                game.tick(20);
                UnitMind.Thought thought = UnitMind.peek(worker).current();
                if (thought != null) thoughts.add(thought.text());
            }
            // Stuck ten seconds below its goal, it builds its own way out.
            assertTrue(worker.getY() >= 64, thoughts::toString);
            // The expected thought names the block the logs rest in, 20 64 5, as its goal.
            assertTrue(thoughts.contains("Building its own way to 20, 64, 5 (dig, bridge, stairs)"), thoughts::toString);
            int stone = 0;
            for (BlockPos pos : BlockPos.betweenClosed(14, 60, 4, 16, 63, 6)) {
                if (game.level().getBlockState(pos).is(Blocks.STONE)) stone++;
            }
            // A count below the 33 stone blocks laid means at least one block was dug.
            assertTrue(stone < 33, "no stone was dug");
        }
    }
}
