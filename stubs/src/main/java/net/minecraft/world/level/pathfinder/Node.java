// Stand-in for Minecraft's net.minecraft.world.level.pathfinder.Node: only what the mod calls.
package net.minecraft.world.level.pathfinder;

public class Node {
}
