// Stand-in for Minecraft's net.minecraft.client.DeltaTracker: only what the mod calls.
package net.minecraft.client;

/** How far the current frame is between two ticks. */
public interface DeltaTracker {
    float getGameTimeDeltaPartialTick(boolean runsNormally);
}
