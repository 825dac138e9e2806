// Stand-in for Minecraft's net.minecraft.world.level.material.Fluid: only what the mod calls.
package net.minecraft.world.level.material;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.tags.TagKey;

public class Fluid {
    private final FluidState defaultState;

    protected Fluid(boolean source) { this.defaultState = new FluidState(this, source); }

    public FluidState defaultFluidState() { return defaultState; }

    public boolean is(TagKey<Fluid> tag) {
        Holder<Fluid> holder = BuiltInRegistries.FLUID.wrapAsHolder(this);
        return holder.is(tag);
    }
}
