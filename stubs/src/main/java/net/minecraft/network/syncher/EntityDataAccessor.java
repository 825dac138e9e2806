// Stand-in for Minecraft's net.minecraft.network.syncher.EntityDataAccessor: only what the mod calls.
package net.minecraft.network.syncher;

public class EntityDataAccessor<T> {
}
