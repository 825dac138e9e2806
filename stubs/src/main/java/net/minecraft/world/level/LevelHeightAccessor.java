// Stand-in for Minecraft's net.minecraft.world.level.LevelHeightAccessor: only what the mod calls.
package net.minecraft.world.level;

public class LevelHeightAccessor {
}
