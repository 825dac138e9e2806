// Stand-in for Minecraft's net.minecraft.core.component.DataComponents: only what the mod calls.
package net.minecraft.core.component;

import net.minecraft.network.chat.Component;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.component.BlockItemStateProperties;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.LodestoneTracker;
import net.minecraft.world.item.component.Unbreakable;
import net.minecraft.world.item.component.WrittenBookContent;

public class DataComponents {
    /**
     * These are never registered in BuiltInRegistries.DATA_COMPONENT_TYPE here, so its getKey
     * gives null; Minecraft registers each by name.
     */
    public static final DataComponentType<CustomData> CUSTOM_DATA = new DataComponentType<>();
    public static final DataComponentType<Unbreakable> UNBREAKABLE = new DataComponentType<>();
    public static final DataComponentType<Component> ITEM_NAME = new DataComponentType<>();
    public static final DataComponentType<FoodProperties> FOOD = new DataComponentType<>();
    public static final DataComponentType<LodestoneTracker> LODESTONE_TRACKER = new DataComponentType<>();
    public static final DataComponentType<WrittenBookContent> WRITTEN_BOOK_CONTENT = new DataComponentType<>();
    public static final DataComponentType<BlockItemStateProperties> BLOCK_STATE = new DataComponentType<>();
}
