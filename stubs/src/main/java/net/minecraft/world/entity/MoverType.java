// Stand-in for Minecraft's net.minecraft.world.entity.MoverType: only what the mod calls.
package net.minecraft.world.entity;

public enum MoverType {
    SELF, PISTON
}
