// Stand-in for Minecraft's net.minecraft.world.TickRateManager: only what the mod calls.
package net.minecraft.world;

/** The level's tick rate; the stand-in runs at the normal 20 per second. */
public class TickRateManager {
    public float tickrate() {
        return 20.0F;
    }
}
