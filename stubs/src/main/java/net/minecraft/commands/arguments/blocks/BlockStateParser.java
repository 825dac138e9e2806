// Stand-in for Minecraft's net.minecraft.commands.arguments.blocks.BlockStateParser: a block state as text, "namespace:id[name=value,...]".
package net.minecraft.commands.arguments.blocks;

import java.util.Map;
import javax.annotation.Nullable;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

/** A block's id, then its state's property values by name in brackets (none when it has no properties); read back the same way. */
public final class BlockStateParser {
    private BlockStateParser() {
    }

    public static String serialize(BlockState state) {
        StringBuilder text = new StringBuilder(BuiltInRegistries.BLOCK.getKey(state.getBlock()).toString());
        if (state.getValues().isEmpty()) return text.toString();
        char separator = '[';
        for (Map.Entry<Property<?>, Comparable<?>> value : state.getValues().entrySet()) {
            text.append(separator).append(value.getKey().getName()).append('=').append(name(value.getKey(), value.getValue()));
            separator = ',';
        }
        return text.append(']').toString();
    }

    /** The state the text names: its block's default with the values given; null for an unknown block, property or value. */
    @Nullable
    public static BlockState parse(String text) {
        // Returns null instead of throwing a syntax error, and allows no spaces, tags or NBT,
        // unlike Minecraft's parser.
        int open = text.indexOf('[');
        ResourceLocation id = ResourceLocation.tryParse(open < 0 ? text : text.substring(0, open));
        Block block = id == null ? null : BuiltInRegistries.BLOCK.get(id);
        if (block == null) return null;
        BlockState state = block.defaultBlockState();
        if (open < 0) return state;
        if (!text.endsWith("]")) return null;
        for (String pair : text.substring(open + 1, text.length() - 1).split(",")) {
            String[] nameValue = pair.split("=", 2);
            Property<?> property = block.getStateDefinition().getProperty(nameValue[0]);
            // A repeated property takes its last value here, where Minecraft rejects it; empty
            // brackets give null, though Minecraft accepts them.
            state = property == null || nameValue.length < 2 ? null : with(state, property, nameValue[1]);
            if (state == null) return null;
        }
        return state;
    }

    @SuppressWarnings("unchecked")
    private static <T extends Comparable<T>> String name(Property<T> property, Comparable<?> value) {
        return property.getName((T) value);
    }

    @Nullable
    private static <T extends Comparable<T>> BlockState with(BlockState state, Property<T> property, String name) {
        return property.getValue(name).map(value -> state.setValue(property, value)).orElse(null);
    }
}
