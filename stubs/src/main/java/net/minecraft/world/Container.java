// Stand-in for Minecraft's net.minecraft.world.Container: only what the mod calls.
package net.minecraft.world;

public interface Container {
}
