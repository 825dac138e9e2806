// Stand-in for Minecraft's net.minecraft.core.Direction: only what the mod calls.
package net.minecraft.core;

public class Direction {
    public static class Axis {
    }
}
