// Stand-in for Minecraft's net.minecraft.world.level.material.MapColor: only what the mod calls.
package net.minecraft.world.level.material;

public class MapColor {
    /**
     * These hold no id or colour value, unlike Minecraft's MapColor.
     */
    public static final MapColor NONE = new MapColor();
    public static final MapColor GRASS = new MapColor();
    public static final MapColor SAND = new MapColor();
    public static final MapColor STONE = new MapColor();
    public static final MapColor DIRT = new MapColor();
    public static final MapColor COLOR_MAGENTA = new MapColor();
    public static final MapColor COLOR_LIGHT_GREEN = new MapColor();
    public static final MapColor COLOR_PURPLE = new MapColor();
    public static final MapColor COLOR_GREEN = new MapColor();
    public static final MapColor COLOR_BLACK = new MapColor();
    public static final MapColor TERRACOTTA_LIGHT_GRAY = new MapColor();
    public static final MapColor TERRACOTTA_GREEN = new MapColor();

}
