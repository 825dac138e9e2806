// Stand-in for Minecraft's net.minecraft.world.level.biome.MobSpawnSettings: only what the mod calls.
package net.minecraft.world.level.biome;

public class MobSpawnSettings {
    public static class SpawnerData {
    }
}
