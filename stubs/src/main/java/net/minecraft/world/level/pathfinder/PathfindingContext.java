// Stand-in for Minecraft's net.minecraft.world.level.pathfinder.PathfindingContext: only what the mod calls.
package net.minecraft.world.level.pathfinder;

public class PathfindingContext {
}
