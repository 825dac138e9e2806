// Stand-in for Minecraft's net.minecraft.world.entity.Entity: only what the mod calls.
package net.minecraft.world.entity;

public class Entity {
    public static class RemovalReason {
    }
}
