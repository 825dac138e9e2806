/*
 * An Item that adds no behaviour of its own; WashableItem builds on it.
 */
package dev.obriro.item;

import net.minecraft.world.item.Item;

/** A plain part of the colony's kit; its lore line comes from {@link ColonyTooltips}. */
public class ColonyPartItem extends Item {
    public ColonyPartItem(Item.Properties properties) {
        super(properties);
    }
}
