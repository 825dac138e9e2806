// Stand-in for Minecraft's net.minecraft.world.level.WorldDataConfiguration: only what the mod calls.
package net.minecraft.world.level;

/** The data packs and features a world starts with; the stand-in has one set. */
public class WorldDataConfiguration {
    public static final WorldDataConfiguration DEFAULT = new WorldDataConfiguration();
}
