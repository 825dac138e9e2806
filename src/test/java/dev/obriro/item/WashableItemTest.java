/*
 * Checks that a dropped stack of used gas mask filters lying in water turns into wet used filters
 * and keeps its count of 2. A stack on dry ground must stay as it is. Both item entities get two
 * ticks to update.
 */
package dev.obriro.item;

import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.obriro.TestServer;
import dev.obriro.registry.ModBlocks;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;

class WashableItemTest {
    @Test
    void aUsedFilterDroppedInWaterComesOutWet() {
        try (TestServer game = new TestServer()) {
            game.run("setblock 5 63 5 minecraft:water");
            // Spawned at y 63.2, inside the water block placed at (5, 63, 5).
            ItemEntity wet = new ItemEntity(game.level(), 5.5, 63.2, 5.5, new ItemStack(ModBlocks.USED_GAS_MASK_FILTER, 2));
            // Placed 3 blocks away at y 64, clear of the single water block.
            ItemEntity dry = new ItemEntity(game.level(), 8.5, 64.0, 8.5, new ItemStack(ModBlocks.USED_GAS_MASK_FILTER, 2));
            game.level().addFreshEntity(wet);
            game.level().addFreshEntity(dry);
            game.tick(2);
            assertTrue(wet.getItem().is(ModBlocks.WET_USED_GAS_MASK_FILTER) && wet.getItem().getCount() == 2, wet.getItem().toString());
            assertTrue(dry.getItem().is(ModBlocks.USED_GAS_MASK_FILTER), "washed on dry ground");
        }
    }
}
