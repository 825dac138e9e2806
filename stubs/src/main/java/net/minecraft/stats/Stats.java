// Stand-in for Minecraft's net.minecraft.stats.Stats: only what the mod calls.
package net.minecraft.stats;

public class Stats {
}
