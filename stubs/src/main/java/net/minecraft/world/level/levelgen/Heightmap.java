// Stand-in for Minecraft's net.minecraft.world.level.levelgen.Heightmap: only what the mod calls.
package net.minecraft.world.level.levelgen;

public class Heightmap {
    public static class Types {
    }
}
