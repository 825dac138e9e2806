// Stand-in for NeoForge's net.neoforged.neoforge.items.IItemHandler: only what the mod calls.
package net.neoforged.neoforge.items;

import net.minecraft.world.item.ItemStack;

public interface IItemHandler {
    int getSlots();

    ItemStack extractItem(int slot, int amount, boolean simulate);
}
