// Stand-in for Minecraft's net.minecraft.world.level.GrassColor: only what the mod calls.
package net.minecraft.world.level;

public class GrassColor {
}
