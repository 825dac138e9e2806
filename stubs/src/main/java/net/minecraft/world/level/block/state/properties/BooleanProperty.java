// Stand-in for Minecraft's net.minecraft.world.level.block.state.properties.BooleanProperty: only what the mod calls.
package net.minecraft.world.level.block.state.properties;

import java.util.List;

public class BooleanProperty extends Property<Boolean> {
    /**
     * Lists false before true, while Minecraft lists true first.
     */
    private BooleanProperty(String name) { super(name, List.of(false, true)); }

    public static BooleanProperty create(String name) { return new BooleanProperty(name); }
}
