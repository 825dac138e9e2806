// Stand-in for Minecraft's net.minecraft.world.level.pathfinder.NodeEvaluator: only what the mod calls.
package net.minecraft.world.level.pathfinder;

public class NodeEvaluator {
}
