// Stand-in for Minecraft's net.minecraft.world.SimpleContainer: only what the mod calls.
package net.minecraft.world;

public class SimpleContainer {
}
