// Stand-in for Minecraft's net.minecraft.world.entity.RelativeMovement: only what the mod calls.
package net.minecraft.world.entity;

public enum RelativeMovement {
    X, Y, Z
}
