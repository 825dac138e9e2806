// Stand-in for Minecraft's net.minecraft.world.level.levelgen.feature.ConfiguredFeature: only what the mod calls.
package net.minecraft.world.level.levelgen.feature;

public class ConfiguredFeature<T, U> {
}
