// Stand-in for Minecraft's net.minecraft.world.level.GrassColor: only what the mod calls.
package net.minecraft.world.level;

public class GrassColor {
    /** A plain grass green; the stand-in has no colour maps. */
    public static int getDefaultColor() { return 0x79C05A; }
}
