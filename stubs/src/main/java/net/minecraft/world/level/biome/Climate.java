// Stand-in for Minecraft's net.minecraft.world.level.biome.Climate: only what the mod calls.
package net.minecraft.world.level.biome;

public class Climate {
    /** The flat level has one climate: the sampler carries nothing. */
    public static class Sampler {
    }
}
