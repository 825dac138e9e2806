// Stand-in for Minecraft's net.minecraft.world.level.material.FlowingFluid: only what the mod calls.
package net.minecraft.world.level.material;

public class FlowingFluid {
}
