// Stand-in for Minecraft's net.minecraft.world.entity.EntityType: only what the mod calls.
package net.minecraft.world.entity;

public class EntityType<T> {
    public static class Builder {
    }
}
