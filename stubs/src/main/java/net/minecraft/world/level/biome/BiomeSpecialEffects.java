// Stand-in for Minecraft's net.minecraft.world.level.biome.BiomeSpecialEffects: only what the mod calls.
package net.minecraft.world.level.biome;

public record BiomeSpecialEffects(int fogColor, int skyColor) {
    public int getFogColor() { return fogColor; }

    public int getSkyColor() { return skyColor; }
}
