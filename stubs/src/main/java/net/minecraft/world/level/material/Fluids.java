// Stand-in for Minecraft's net.minecraft.world.level.material.Fluids: only what the mod calls.
package net.minecraft.world.level.material;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

public class Fluids {
    public static final Fluid EMPTY = register("empty", new Fluid(false));
    public static final FlowingFluid WATER = register("water", new FlowingFluid(true));
    public static final FlowingFluid LAVA = register("lava", new FlowingFluid(true));

    private static <T extends Fluid> T register(String id, T fluid) {
        return Registry.register(BuiltInRegistries.FLUID, ResourceLocation.withDefaultNamespace(id), fluid);
    }
}
