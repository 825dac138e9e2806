// Stand-in for Minecraft's net.minecraft.world.level.material.FlowingFluid: only what the mod calls.
package net.minecraft.world.level.material;

import net.minecraft.world.level.block.state.properties.BooleanProperty;

public class FlowingFluid extends Fluid {
    public static final BooleanProperty FALLING = BooleanProperty.create("falling");

    FlowingFluid(boolean source) { super(source); }
}
