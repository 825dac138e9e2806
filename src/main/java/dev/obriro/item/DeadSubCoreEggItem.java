/*
 * An Item subclass that adds no behaviour; its type alone marks the item.
 */
package dev.obriro.item;

import net.minecraft.world.item.Item;

/** What is left of a SubCore egg that died. */
public final class DeadSubCoreEggItem extends Item {
    public DeadSubCoreEggItem(Item.Properties properties) {
        super(properties);
    }
}
