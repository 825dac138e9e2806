// Stand-in for Minecraft's net.minecraft.world.level.WorldDataConfiguration: only what the mod calls.
package net.minecraft.world.level;

public class WorldDataConfiguration {
}
