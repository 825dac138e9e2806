// Stand-in for Minecraft's net.minecraft.world.item.component.BlockItemStateProperties: only what the mod calls.
package net.minecraft.world.item.component;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.world.level.block.state.properties.Property;

/** Block state values a stack places its block with, by property name, as text. */
public record BlockItemStateProperties(Map<String, String> properties) {
    public static final BlockItemStateProperties EMPTY = new BlockItemStateProperties(Map.of());

    public <T extends Comparable<T>> BlockItemStateProperties with(Property<T> property, T value) {
        Map<String, String> copy = new HashMap<>(properties);
        copy.put(property.getName(), property.getName(value));
        return new BlockItemStateProperties(Map.copyOf(copy));
    }

    public <T extends Comparable<T>> T get(Property<T> property) {
        String text = properties.get(property.getName());
        for (T value : property.getPossibleValues()) {
            if (property.getName(value).equals(text)) return value;
        }
        return null;
    }
}
