// Stand-in for Minecraft's net.minecraft.client.renderer.RenderType: only what the mod calls.
package net.minecraft.client.renderer;

public class RenderType {
}
