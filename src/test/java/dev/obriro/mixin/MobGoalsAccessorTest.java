/*
 * Places a core, then a colony worker and a zombie that the worker targets. It uses the Colony
 * Lens on the worker and checks that the lines spoken to the player name the goal the worker is
 * running. Said.during collects every message sent while the lens interaction runs.
 */
package dev.obriro.mixin;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import dev.obriro.Said;
import dev.obriro.TestServer;
import dev.obriro.entity.CoreWorkerEntity;
import dev.obriro.registry.ModBlocks;
import dev.obriro.registry.ModEntities;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import org.junit.jupiter.api.Test;

class MobGoalsAccessorTest {
    /** The Colony Lens on a unit fighting a zombie lists the instinct (goal) it is running. */
    @Test
    void theLensListsAUnitsRunningGoals() {
        try (TestServer game = new TestServer()) {
            ServerPlayer dev = game.player();
            dev.setGameMode(GameType.CREATIVE);
            dev.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModBlocks.COLONY_LENS));
            game.run("setblock 5 64 5 core_colony:core");
            game.tick(20);
            CoreWorkerEntity worker = ModEntities.WORKER.create(game.level());
            worker.moveTo(0.5, 64, 3.5, 0.0F, 0.0F);
            game.level().addFreshEntity(worker);
            Zombie zombie = EntityType.ZOMBIE.create(game.level());
            zombie.moveTo(0.5, 64, 8.5, 0.0F, 0.0F);
            // With no AI the zombie stays 5 blocks south of the worker and never acts, so the
            // worker's running goal stays a melee attack.
            zombie.setNoAi(true);
            game.level().addFreshEntity(zombie);
            worker.setTarget(zombie);
            // Five ticks give the worker's goal selector time to start a goal on the set target
            // before the lens reads it.
            game.tick(5);
            List<String> said = Said.during(() -> dev.getMainHandItem().getItem()
                    .interactLivingEntity(dev.getMainHandItem(), dev, worker, InteractionHand.MAIN_HAND));
            // The expected line has two spaces after the tag and is matched exactly, so the lens
            // output must keep that spacing.
            assertTrue(said.contains("[to Dev]  Instincts: melee attack"), said.toString());
        }
    }
}
