/*
 * Swaps a dropped stack for the washed item while its item entity is in water. The check runs on
 * every item-entity tick on the server. The count carries over, but no other data on the stack
 * does.
 */
package dev.obriro.item;

import java.util.function.Supplier;

import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/** A part that washing turns into another: dropped in water, it comes out as the washed item. */
public final class WashableItem extends ColonyPartItem {
    /** Looked up late, since the washed item may be registered after this one. */
    private final Supplier<Item> washed;

    public WashableItem(Supplier<Item> washed, Item.Properties properties) {
        super(properties);
        this.washed = washed;
    }

    @Override
    public boolean onEntityItemUpdate(ItemStack stack, ItemEntity entity) {
        // Server side only; a dropped stack of 5 comes out as 5 of the washed item.
        if (!entity.level().isClientSide && entity.isInWater())
            entity.setItem(new ItemStack(washed.get(), stack.getCount()));
        // The dropped item goes on ticking as usual.
        return false;
    }
}
