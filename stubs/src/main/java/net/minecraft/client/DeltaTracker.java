// Stand-in for Minecraft's net.minecraft.client.DeltaTracker: only what the mod calls.
package net.minecraft.client;

public class DeltaTracker {
}
