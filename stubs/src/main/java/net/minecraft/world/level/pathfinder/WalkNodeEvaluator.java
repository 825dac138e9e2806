// Stand-in for Minecraft's net.minecraft.world.level.pathfinder.WalkNodeEvaluator: only what the mod calls.
package net.minecraft.world.level.pathfinder;

public class WalkNodeEvaluator {
}
