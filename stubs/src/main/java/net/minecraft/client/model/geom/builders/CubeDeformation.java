// Stand-in for Minecraft's net.minecraft.client.model.geom.builders.CubeDeformation: only what the mod calls.
package net.minecraft.client.model.geom.builders;

/** How far a cube is inflated on every side, in model pixels. */
public record CubeDeformation(float grow) {
    /**
     * One amount for all axes, unlike Minecraft's per-axis growth.
     */
    public static final CubeDeformation NONE = new CubeDeformation(0);
}
