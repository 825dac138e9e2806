// Stand-in for Minecraft's net.minecraft.world.SimpleContainer: only what the mod calls.
package net.minecraft.world;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public class SimpleContainer implements Container {
    private final List<ItemStack> items;

    public SimpleContainer(int size) {
        items = new ArrayList<>(Collections.nCopies(size, ItemStack.EMPTY));
    }

    @Override
    public int getContainerSize() {
        return items.size();
    }

    @Override
    public boolean isEmpty() {
        return items.stream().allMatch(ItemStack::isEmpty);
    }

    @Override
    public ItemStack getItem(int slot) {
        return slot >= 0 && slot < items.size() ? items.get(slot) : ItemStack.EMPTY;
    }

    @Override
    public ItemStack removeItem(int slot, int amount) {
        ItemStack taken = ContainerHelper.removeItem(items, slot, amount);
        if (!taken.isEmpty()) setChanged();
        return taken;
    }

    @Override
    public ItemStack removeItemNoUpdate(int slot) {
        ItemStack stack = getItem(slot);
        if (stack.isEmpty()) return ItemStack.EMPTY;
        items.set(slot, ItemStack.EMPTY);
        return stack;
    }

    @Override
    public void setItem(int slot, ItemStack stack) {
        items.set(slot, stack);
        if (!stack.isEmpty() && stack.getCount() > stack.getMaxStackSize()) stack.setCount(stack.getMaxStackSize());
        setChanged();
    }

    /** Merges the stack into matching stacks, then empty slots; returns what did not fit. */
    public ItemStack addItem(ItemStack stack) {
        if (stack.isEmpty()) return ItemStack.EMPTY;
        ItemStack left = stack.copy();
        for (int pass = 0; pass < 2 && !left.isEmpty(); pass++) {
            for (int slot = 0; slot < items.size() && !left.isEmpty(); slot++) {
                ItemStack present = items.get(slot);
                if (pass == 0 ? present.isEmpty() || !ItemStack.isSameItemSameComponents(present, left) : !present.isEmpty()) continue;
                int room = Math.min(getMaxStackSize(), left.getMaxStackSize()) - present.getCount();
                if (room <= 0) continue;
                int moved = Math.min(room, left.getCount());
                if (present.isEmpty()) items.set(slot, left.copyWithCount(moved));
                else present.grow(moved);
                left.shrink(moved);
            }
        }
        if (left.getCount() != stack.getCount()) setChanged();
        return left.isEmpty() ? ItemStack.EMPTY : left;
    }

    public boolean canAddItem(ItemStack stack) {
        for (ItemStack present : items) {
            if (present.isEmpty() || ItemStack.isSameItemSameComponents(present, stack) && present.getCount() < present.getMaxStackSize()) return true;
        }
        return false;
    }

    /** The non-empty stacks, in slot order. */
    public ListTag createTag(HolderLookup.Provider registries) {
        ListTag list = new ListTag();
        for (ItemStack stack : items) {
            if (!stack.isEmpty()) list.add(stack.save(registries));
        }
        return list;
    }

    public void fromTag(ListTag list, HolderLookup.Provider registries) {
        clearContent();
        for (int i = 0; i < list.size(); i++) ItemStack.parse(registries, list.getCompound(i)).ifPresent(this::addItem);
    }

    /**
     * Does nothing in this stub, unlike Minecraft's SimpleContainer, which tells each of its
     * registered listeners about the change.
     */
    @Override
    public void setChanged() {
    }

    @Override
    public boolean stillValid(Player player) {
        return true;
    }

    @Override
    public void clearContent() {
        Collections.fill(items, ItemStack.EMPTY);
        setChanged();
    }
}
