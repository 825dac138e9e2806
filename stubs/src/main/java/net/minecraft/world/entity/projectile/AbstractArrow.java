// Stand-in for Minecraft's net.minecraft.world.entity.projectile.AbstractArrow: only what the mod calls.
package net.minecraft.world.entity.projectile;

public class AbstractArrow {
}
