// Stand-in for Minecraft's net.minecraft.world.entity.Mob: only what the mod calls.
package net.minecraft.world.entity;

public interface Mob {
}
