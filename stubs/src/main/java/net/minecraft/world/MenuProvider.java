// Stand-in for Minecraft's net.minecraft.world.MenuProvider: only what the mod calls.
package net.minecraft.world;

public interface MenuProvider {
}
