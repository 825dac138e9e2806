/*
 * Checks that a worker carrying a loose item delivers it to a chest beside the Core rather than
 * into the Core's own slots. It also checks that the chest's lid shows open while the worker uses
 * it, and that the Core counts the chest's contents as its stored items. The test polls the Core's
 * open-container record and the chest's contents until both have been seen.
 */
package dev.obriro.colony;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.obriro.TestServer;
import dev.obriro.block.entity.CoreBlockEntity;
import dev.obriro.entity.CoreWorkerEntity;
import dev.obriro.event.CoreEvents;
import net.minecraft.core.BlockPos;
import net.minecraft.world.Container;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import org.junit.jupiter.api.Test;

class SharedStorageTest {
    @Test
    void aWorkerOpensAndFillsAChestBesideTheCoreBeforeTheCoreItself() {
        try (TestServer game = new TestServer()) {
            game.player().setGameMode(GameType.CREATIVE);
            // The chest at 8 64 3 stands three blocks east and two north of the Core at 5 64 5.
            game.run("setblock 5 64 5 core_colony:core", "setblock 8 64 3 minecraft:chest");
            game.tick(20);
            CoreBlockEntity core = CoreEvents.findNearestCore(game.level(), BlockPos.ZERO, 96).orElseThrow();
            CoreWorkerEntity worker = Colony.all(game, CoreWorkerEntity.class).get(0);
            Colony.all(game, Mob.class).stream().filter(mob -> mob != worker).forEach(Entity::discard);
            // Five string dropped three blocks east of the worker give it one loose item to pick
            // up and store.
            ItemEntity string = new ItemEntity(game.level(), worker.getX() + 3, 64, worker.getZ(),
                    new ItemStack(Items.STRING, 5));
            game.level().addFreshEntity(string);
            BlockPos at = new BlockPos(8, 64, 3);
            Container chest = (Container) game.level().getBlockEntity(at);
            boolean opened = false;
            // The loop runs at most 160 rounds of 5 ticks, 800 ticks in all, and ends once the lid
            // has been seen open and the chest holds string.
            for (int i = 0; i < 160 && !(opened && SharedStorage.count(chest, Items.STRING) > 0); i++) {
                game.tick(5);
                // The flag is latched with |= because the lid can shut again before the loop sees
                // the string arrive.
                opened |= core.containerShownOpen(at);
            }
            assertFalse(string.isAlive());
            assertEquals(5, SharedStorage.count(chest, Items.STRING));
            // The worker stood at the chest and its lid came up (UnitContainerUse).
            assertTrue(opened);
            // The Core counts the chest as its storage, and keeps none in its own slots.
            assertEquals(5, core.countStored(Items.STRING));
            assertEquals(0, SharedStorage.count(core, Items.STRING));
        }
    }
}
