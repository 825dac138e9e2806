// Stand-in for Minecraft's net.minecraft.world.inventory.AbstractContainerMenu: only what the mod calls.
package net.minecraft.world.inventory;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public abstract class AbstractContainerMenu {
    public final List<Slot> slots = new ArrayList<>();

    /**
     * Type and id are dropped here; Minecraft keeps them as the menu's menuType and containerId.
     */
    protected AbstractContainerMenu(MenuType<?> menuType, int containerId) {
    }

    protected static void checkContainerSize(Container container, int size) {
        if (container.getContainerSize() < size) {
            throw new IllegalArgumentException("Container size " + container.getContainerSize() + " is smaller than expected " + size);
        }
    }

    protected Slot addSlot(Slot slot) {
        slots.add(slot);
        return slot;
    }

    public abstract boolean stillValid(Player player);

    public abstract ItemStack quickMoveStack(Player player, int index);

    /** Moves the stack into slots start..end-1: first onto equal stacks, then into empty slots. */
    protected boolean moveItemStackTo(ItemStack stack, int start, int end, boolean reverse) {
        boolean moved = false;
        for (int pass = 0; pass < 2 && !stack.isEmpty(); pass++) {
            for (int n = 0; n < end - start && !stack.isEmpty(); n++) {
                Slot slot = slots.get(reverse ? end - 1 - n : start + n);
                ItemStack present = slot.getItem();
                // No mayPlace or stackable check here; Minecraft merges only stackable items and
                // asks the slot before filling an empty one.
                if (pass == 0 ? present.isEmpty() || !ItemStack.isSameItemSameComponents(present, stack) : !present.isEmpty()) continue;
                int amount = Math.min(stack.getCount(), slot.getMaxStackSize(stack) - present.getCount());
                if (amount <= 0) continue;
                if (present.isEmpty()) slot.setByPlayer(stack.split(amount));
                else {
                    present.grow(amount);
                    stack.shrink(amount);
                    slot.setChanged();
                }
                moved = true;
            }
        }
        return moved;
    }

    // No one moves stacks with a cursor in the stand-in, so it never holds any.
    public ItemStack getCarried() {
        return ItemStack.EMPTY;
    }

    // Nothing is sent: the stand-in's client reads the same stacks.
    public void broadcastChanges() {
    }

    public void removed(Player player) {
    }
}
