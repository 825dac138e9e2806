// Stand-in for Minecraft's net.minecraft.world.entity.projectile.ProjectileUtil: only what the mod calls.
package net.minecraft.world.entity.projectile;

public class ProjectileUtil {
}
