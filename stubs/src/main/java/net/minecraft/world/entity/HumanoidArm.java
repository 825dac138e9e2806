// Stand-in for Minecraft's net.minecraft.world.entity.HumanoidArm: only what the mod calls.
package net.minecraft.world.entity;

public enum HumanoidArm {
    /**
     * Bare constants; Minecraft's also give getOpposite.
     */
    LEFT, RIGHT
}
