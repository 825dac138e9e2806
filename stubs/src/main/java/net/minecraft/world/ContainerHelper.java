// Stand-in for Minecraft's net.minecraft.world.ContainerHelper: only what the mod calls.
package net.minecraft.world;

public class ContainerHelper {
}
