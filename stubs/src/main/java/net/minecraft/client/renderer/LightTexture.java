// Stand-in for Minecraft's net.minecraft.client.renderer.LightTexture: only what the mod calls.
package net.minecraft.client.renderer;

public class LightTexture {
    /** Packed light at full block and sky light. */
    public static final int FULL_BRIGHT = 0xF000F0;
}
