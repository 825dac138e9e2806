// Stand-in for Minecraft's net.minecraft.client.renderer.BiomeColors: only what the mod calls.
package net.minecraft.client.renderer;

public class BiomeColors {
}
