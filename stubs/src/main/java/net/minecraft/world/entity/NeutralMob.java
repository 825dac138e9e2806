// Stand-in for Minecraft's net.minecraft.world.entity.NeutralMob: only what the mod calls.
package net.minecraft.world.entity;

public interface NeutralMob {
    boolean isAngry();
}
