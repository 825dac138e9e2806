// Stand-in for Minecraft's net.minecraft.world.inventory.InventoryMenu: only what the mod calls.
package net.minecraft.world.inventory;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/** The menu a player has open when no other is: their own inventory. */
public class InventoryMenu extends AbstractContainerMenu {
    public InventoryMenu(Inventory inventory, boolean active, Player owner) {
        // No slots are added here, unlike Minecraft's crafting, armor and inventory slots.
        super(null, 0);
    }

    @Override
    public boolean stillValid(Player player) {
        return true;
    }

    // Nothing shift-clicks in the stand-in.
    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        return ItemStack.EMPTY;
    }
}
