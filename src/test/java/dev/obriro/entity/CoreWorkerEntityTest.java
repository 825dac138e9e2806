/*
 * Checks that one of the Core's starting workers picks up a loose stack of logs and delivers it
 * into the Core's storage. The test drops the stack 3 blocks from the worker and polls the Core's
 * stored count.
 */
package dev.obriro.entity;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.assertFalse;

import dev.obriro.TestServer;
import dev.obriro.block.entity.CoreBlockEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import org.junit.jupiter.api.Test;

class CoreWorkerEntityTest {
    @Test
    void aWorkerCarriesALooseItemIntoTheCoresStorage() {
        try (TestServer game = new TestServer()) {
            game.player().setGameMode(GameType.CREATIVE);
            CoreBlockEntity core = Units.core(game);
            CoreWorkerEntity worker = Units.all(game, CoreWorkerEntity.class).get(0);
            // The three oak logs are dropped 3 blocks along x from the worker's current position,
            // at ground level 64.
            ItemEntity logs = new ItemEntity(game.level(), worker.getX() + 3, 64, worker.getZ(), new ItemStack(Items.OAK_LOG, 3));
            game.level().addFreshEntity(logs);
            // Polls in 20-tick steps for at most 800 ticks and stops as soon as any oak log is
            // counted as stored.
            for (int i = 0; i < 40 && core.countStored(Items.OAK_LOG) == 0; i++) game.tick(20);
            // The dropped item entity is gone once the worker has picked it up.
            assertFalse(logs.isAlive());
            // Logs are living matter: the Core may eat some of what reaches its storage.
            assertTrue(core.countStored(Items.OAK_LOG) > 0);
        }
    }
}
