// Stand-in for Minecraft's net.minecraft.client.renderer.GameRenderer: only what the mod calls.
package net.minecraft.client.renderer;

public class GameRenderer {
    /** The view distance in blocks: 12 chunks. */
    public float getRenderDistance() {
        // Fixed here; Minecraft's follows the render distance option.
        return 192.0F;
    }
}
