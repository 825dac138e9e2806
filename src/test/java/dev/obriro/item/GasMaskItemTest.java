/*
 * Follows a worn gas mask through its filter's life. A breath of miasma while wearing the mask
 * adds no effect and counts one second used. A filter set one second short of spent runs out on
 * the next breath: the helmet becomes an empty mask and used filters drop as item entities. A
 * further breath then lets the effect through.
 */
package dev.obriro.item;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.obriro.TestServer;
import dev.obriro.colony.CoreMustGrow;
import dev.obriro.registry.ModBlocks;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;

class GasMaskItemTest {
    @Test
    void aWornMaskKeepsTheMiasmaOutUntilItsFilterIsSpent() {
        try (TestServer game = new TestServer()) {
            var player = game.player();
            int grace = CoreMustGrow.graceSeconds();
            player.setItemSlot(EquipmentSlot.HEAD, new ItemStack(ModBlocks.GAS_MASK));
            CoreMustGrow.breathe(player, null, grace);
            assertFalse(player.hasEffect(CoreMustGrow.effect()), "the mask let the miasma in");
            // One breath counts as one filter second, so a fresh mask reads 1 afterwards.
            assertEquals(1, GasMaskItem.used(player.getItemBySlot(EquipmentSlot.HEAD)));

            // Setting used to filterSeconds() - 1 leaves a single second, so the next breath
            // spends the filter.
            GasMaskItem.setUsed(player.getItemBySlot(EquipmentSlot.HEAD), GasMaskItem.filterSeconds() - 1);
            game.tick(20);
            CoreMustGrow.breathe(player, null, grace);
            assertTrue(player.getItemBySlot(EquipmentSlot.HEAD).is(ModBlocks.EMPTY_GAS_MASK));
            int filters = 0;
            for (var entity : game.level().getAllEntities())
                if (entity instanceof ItemEntity item && item.getItem().is(ModBlocks.USED_GAS_MASK_FILTER)) filters += item.getItem().getCount();
            // Exactly two used filters must lie in the world, summed over every dropped item
            // entity by stack size.
            assertEquals(2, filters);

            // With the filter spent, the same breath now applies the effect.
            CoreMustGrow.breathe(player, null, grace);
            assertTrue(player.hasEffect(CoreMustGrow.effect()), "an empty mask does not filter");
        }
    }
}
