// Stand-in for Minecraft's net.minecraft.client.color.item.ItemColor: only what the mod calls.
package net.minecraft.client.color.item;

import net.minecraft.world.item.ItemStack;

/** An item's tint per tint layer. */
public interface ItemColor {
    int getColor(ItemStack stack, int tintIndex);
}
