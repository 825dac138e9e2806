// Stand-in for Minecraft's net.minecraft.client.Camera: only what the mod calls.
package net.minecraft.client;

import net.minecraft.world.level.material.FogType;
import net.minecraft.world.phys.Vec3;

/** Where the view is and what fluid it is in. */
public class Camera {
    private final Vec3 position;
    private final FogType fluidInCamera;

    public Camera(Vec3 position, FogType fluidInCamera) {
        this.position = position;
        this.fluidInCamera = fluidInCamera;
    }

    public Vec3 getPosition() {
        return position;
    }

    public FogType getFluidInCamera() {
        return fluidInCamera;
    }
}
