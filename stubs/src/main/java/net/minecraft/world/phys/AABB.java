// Stand-in for Minecraft's net.minecraft.world.phys.AABB: only what the mod calls.
package net.minecraft.world.phys;

public class AABB {
}
