// Stand-in for Minecraft's net.minecraft.client.renderer.texture.OverlayTexture: only what the mod calls.
package net.minecraft.client.renderer.texture;

public class OverlayTexture {
    /** Packed overlay with no hurt tint and no white flash. */
    public static final int NO_OVERLAY = 10 << 16;
}
