// Stand-in for Minecraft's net.minecraft.stats.Stat: only what the mod calls.
package net.minecraft.stats;

public record Stat<T>(StatType<T> type, T value) {
}
