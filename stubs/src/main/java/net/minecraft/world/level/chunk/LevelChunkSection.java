// Stand-in for Minecraft's net.minecraft.world.level.chunk.LevelChunkSection: only what the mod calls.
package net.minecraft.world.level.chunk;

public class LevelChunkSection {
}
