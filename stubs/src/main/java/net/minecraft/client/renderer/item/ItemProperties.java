// Stand-in for Minecraft's net.minecraft.client.renderer.item.ItemProperties: only what the mod calls.
package net.minecraft.client.renderer.item;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;

public class ItemProperties {
    private static final Map<Item, Map<ResourceLocation, ItemPropertyFunction>> PROPERTIES = new HashMap<>();

    public static void register(Item item, ResourceLocation id, ItemPropertyFunction property) {
        // Stored only; nothing here reads them back, unlike Minecraft.
        PROPERTIES.computeIfAbsent(item, key -> new HashMap<>()).put(id, property);
    }
}
