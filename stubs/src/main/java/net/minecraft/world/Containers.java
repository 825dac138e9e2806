// Stand-in for Minecraft's net.minecraft.world.Containers: only what the mod calls.
package net.minecraft.world;

public class Containers {
}
