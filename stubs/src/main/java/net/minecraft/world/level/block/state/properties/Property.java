// Stand-in for Minecraft's net.minecraft.world.level.block.state.properties.Property: only what the mod calls.
package net.minecraft.world.level.block.state.properties;

import java.util.List;
import java.util.Optional;

/** A named property of a block state, with its possible values in order. */
public abstract class Property<T extends Comparable<T>> {
    /**
     * Without equals or hashCode, properties match here by identity, while Minecraft's match by
     * class and name.
     */
    private final String name;
    private final List<T> values;

    protected Property(String name, List<T> values) {
        this.name = name;
        this.values = values;
    }

    public String getName() { return name; }

    public List<T> getPossibleValues() { return values; }

    public String getName(T value) { return value.toString(); }

    /** The value whose name is {@code name}, if this property has one. */
    public Optional<T> getValue(String name) {
        return values.stream().filter(value -> getName(value).equals(name)).findFirst();
    }

    @Override
    public String toString() { return name; }
}
