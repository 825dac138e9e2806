/*
 * Builds the capsule's menu: three capsule slots in a row, then the 27 main inventory slots and
 * the 9 hotbar slots. The client builds it over a blank SimpleContainer, and the server builds it
 * over the real block entity. Shift-clicks move stacks between the capsule and the player's slots,
 * and opening and closing are passed on to the container.
 */
package dev.obriro.block.entity;

import dev.obriro.registry.ModMenus;

import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

/** The open capsule: its three slots over the player's inventory, laid out like a hopper's. */
public final class MessageCapsuleMenu extends AbstractContainerMenu {
    private static final int SLOTS = MessageCapsuleBlockEntity.SLOTS;

    private final Container capsule;

    /** The client's side, filled by the server's updates. */
    public MessageCapsuleMenu(int id, Inventory inventory) {
        // The blank container only mirrors the slots the server sends; nothing here writes back to
        // a block.
        this(id, inventory, new SimpleContainer(SLOTS));
    }

    public MessageCapsuleMenu(int id, Inventory inventory, Container capsule) {
        super(ModMenus.MESSAGE_CAPSULE, id);
        // Throws when the container has fewer than three slots, so later slot indices stay in
        // range.
        checkContainerSize(capsule, SLOTS);
        this.capsule = capsule;
        capsule.startOpen(inventory.player);
        // Menu slots 0 to 2 are the capsule's, drawn at x 62, 80 and 98.
        for (int i = 0; i < SLOTS; i++) addSlot(new Slot(capsule, i, 62 + i * 18, 20));
        // Menu slots 3 to 29 map to inventory indices 9 to 35, the main grid.
        for (int row = 0; row < 3; row++)
            for (int col = 0; col < 9; col++)
                addSlot(new Slot(inventory, col + row * 9 + 9, 8 + col * 18, 51 + row * 18));
        // Menu slots 30 to 38 are the hotbar, inventory indices 0 to 8.
        for (int col = 0; col < 9; col++) addSlot(new Slot(inventory, col, 8 + col * 18, 109));
    }

    @Override
    public boolean stillValid(Player player) {
        return capsule.stillValid(player);
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        Slot slot = slots.get(index);
        if (!slot.hasItem()) return ItemStack.EMPTY;
        ItemStack stack = slot.getItem();
        // The copy is what is returned, the stack as it was before the move. A capsule stack is
        // tried against the player's slots from the end backwards, so the last hotbar slot comes
        // first; a player stack tries capsule slots 0 to 2 in order. EMPTY is returned when
        // nothing moves.
        ItemStack moved = stack.copy();
        // The capsule's slots shift into the inventory, the inventory's into the capsule.
        if (index < SLOTS ? !moveItemStackTo(stack, SLOTS, slots.size(), true)
                : !moveItemStackTo(stack, 0, SLOTS, false))
            return ItemStack.EMPTY;
        // An emptied slot is cleared; a stack that moved only in part is just marked changed.
        if (stack.isEmpty()) slot.setByPlayer(ItemStack.EMPTY);
        else slot.setChanged();
        return moved;
    }

    @Override
    public void removed(Player player) {
        super.removed(player);
        capsule.stopOpen(player);
    }
}
