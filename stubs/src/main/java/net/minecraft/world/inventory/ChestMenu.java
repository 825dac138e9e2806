// Stand-in for Minecraft's net.minecraft.world.inventory.ChestMenu: only what the mod calls.
package net.minecraft.world.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/** A chest's rows of nine over the player's inventory. */
public class ChestMenu extends AbstractContainerMenu {
    private final Container container;
    private final int chestSlots;

    public ChestMenu(MenuType<?> type, int containerId, Inventory playerInventory, Container container, int rows) {
        super(type, containerId);
        checkContainerSize(container, rows * 9);
        this.container = container;
        this.chestSlots = rows * 9;
        container.startOpen(playerInventory.player);
        for (int i = 0; i < chestSlots; i++) addSlot(new Slot(container, i, 0, 0));
        for (int i = 9; i < 36; i++) addSlot(new Slot(playerInventory, i, 0, 0));
        for (int i = 0; i < 9; i++) addSlot(new Slot(playerInventory, i, 0, 0));
    }

    public Container getContainer() {
        return container;
    }

    @Override
    public boolean stillValid(Player player) {
        return container.stillValid(player);
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        Slot slot = slots.get(index);
        if (!slot.hasItem()) return ItemStack.EMPTY;
        ItemStack stack = slot.getItem();
        ItemStack moved = stack.copy();
        if (index < chestSlots ? !moveItemStackTo(stack, chestSlots, slots.size(), true)
                : !moveItemStackTo(stack, 0, chestSlots, false)) return ItemStack.EMPTY;
        if (stack.isEmpty()) slot.setByPlayer(ItemStack.EMPTY);
        else slot.setChanged();
        return moved;
    }

    @Override
    public void removed(Player player) {
        super.removed(player);
        container.stopOpen(player);
    }
}
