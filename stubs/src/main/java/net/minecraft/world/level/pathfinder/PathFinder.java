// Stand-in for Minecraft's net.minecraft.world.level.pathfinder.PathFinder: only what the mod calls.
package net.minecraft.world.level.pathfinder;

public class PathFinder {
}
