// Stand-in for Minecraft's net.minecraft.core.QuartPos: only what the mod calls.
package net.minecraft.core;

// A quart is a 4-block cell, the grain biomes are stored at.
public final class QuartPos {
    private QuartPos() {}

    public static int fromBlock(int block) { return block >> 2; }
    public static int fromSection(int section) { return section << 2; }
    public static int toBlock(int quart) { return quart << 2; }
}
