// Stand-in for Minecraft's net.minecraft.world.level.block.state.properties.IntegerProperty: only what the mod calls.
package net.minecraft.world.level.block.state.properties;

import java.util.ArrayList;
import java.util.List;

public class IntegerProperty extends Property<Integer> {
    private IntegerProperty(String name, List<Integer> values) { super(name, values); }

    public static IntegerProperty create(String name, int min, int max) {
        List<Integer> values = new ArrayList<>();
        // Minecraft throws if min is below 0 or max is not above min, but no such check is made
        // here.
        for (int i = min; i <= max; i++) values.add(i);
        return new IntegerProperty(name, List.copyOf(values));
    }
}
