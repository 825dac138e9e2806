// Stand-in for Minecraft's net.minecraft.world.level.CollisionGetter: only what the mod calls.
package net.minecraft.world.level;

public class CollisionGetter {
}
