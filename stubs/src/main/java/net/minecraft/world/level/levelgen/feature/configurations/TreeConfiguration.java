// Stand-in for Minecraft's net.minecraft.world.level.levelgen.feature.configurations.TreeConfiguration: only what the mod calls.
package net.minecraft.world.level.levelgen.feature.configurations;

public class TreeConfiguration {
}
