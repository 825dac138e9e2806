/*
 * Checks what the colony lens reports about a worker trapped in bedrock that wants a loose item.
 * After 15 s the lens must show its current thought, a STUCK line naming the goal, and its last
 * failure to build a way there. The full status command must also count that worker as stuck. The
 * lens is used directly through interactLivingEntity, and the chat it produces is captured.
 */
package dev.obriro.colony;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import dev.obriro.Said;
import dev.obriro.TestServer;
import dev.obriro.entity.CoreWorkerEntity;
import dev.obriro.registry.ModBlocks;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;

class UnitMindTest {
    @Test
    void theLensShowsAWorkerShutInBedrockThinkingOfAnItemStuckAndFailingToBuildItsWay() {
        try (TestServer game = new TestServer()) {
            ServerPlayer dev = game.player();
            dev.setGameMode(GameType.CREATIVE);
            game.run("setblock 5 64 5 core_colony:core");
            game.tick(20);
            CoreWorkerEntity worker = Colony.all(game, CoreWorkerEntity.class).get(0);
            Colony.all(game, Mob.class).stream().filter(mob -> mob != worker).forEach(Entity::discard);
            // The box covers x 14 to 16, y 63 to 66 and z 4 to 6, and all of it is bedrock except
            // the cell at 15 5 for y 64 and 65. That leaves a two-high space the worker fits in
            // but cannot dig out of.
            for (BlockPos pos : BlockPos.betweenClosed(14, 63, 4, 16, 66, 6)) {
                boolean cell = pos.getX() == 15 && pos.getZ() == 5 && pos.getY() > 63 && pos.getY() < 66;
                game.level().setBlockAndUpdate(pos, (cell ? Blocks.AIR : Blocks.BEDROCK).defaultBlockState());
            }
            worker.moveTo(15.5, 64, 5.5, 0, 0);
            game.level().addFreshEntity(new ItemEntity(game.level(), 19.5, 64, 5.5, new ItemStack(Items.STRING, 1)));
            // 300 ticks (15 s) give the worker time to aim at the string, find itself stuck and
            // fail to build a way out.
            game.tick(300);

            dev.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModBlocks.COLONY_LENS));
            // Said.during collects the chat lines sent while the lens is used on the worker, and
            // the checks below match them by prefix because the stuck line goes on with a
            // duration.
            List<String> said = Said.during(() -> dev.getMainHandItem().getItem()
                    .interactLivingEntity(dev.getMainHandItem(), dev, worker, InteractionHand.MAIN_HAND));
            assertTrue(said.stream().anyMatch(line -> line.startsWith("[to Dev]  Thinking: Picking up loose string")), said::toString);
            assertTrue(said.stream().anyMatch(line -> line.startsWith("[to Dev]  STUCK: no closer to 19 64 5 for ")), said::toString);
            assertTrue(said.stream().anyMatch(line -> line.startsWith(
                    "[to Dev]  Last failure: Could not build its way: no way to dig or build to 19, 64, 5")), said::toString);
            // The status line must count the one remaining worker as stuck.
            assertTrue(game.run("execute as Dev run coreco status full").contains("[to Dev]  Units: 1 (1 stuck)"));
        }
    }
}
