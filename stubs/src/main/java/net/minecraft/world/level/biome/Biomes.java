// Stand-in for Minecraft's net.minecraft.world.level.biome.Biomes: only what the mod calls.
package net.minecraft.world.level.biome;

public class Biomes {
}
