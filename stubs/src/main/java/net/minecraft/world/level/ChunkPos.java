// Stand-in for Minecraft's net.minecraft.world.level.ChunkPos: only what the mod calls.
package net.minecraft.world.level;

public class ChunkPos {
}
