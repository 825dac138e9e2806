// Stand-in for Minecraft's net.minecraft.world.level.levelgen.WorldDimensions: only what the mod calls.
package net.minecraft.world.level.levelgen;

/** The dimensions a new world gets; the stand-in makes them from its flat profile. */
public class WorldDimensions {
}
