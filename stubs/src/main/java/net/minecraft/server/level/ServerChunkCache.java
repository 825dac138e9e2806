// Stand-in for Minecraft's net.minecraft.server.level.ServerChunkCache: only what the mod calls.
package net.minecraft.server.level;

public class ServerChunkCache {
}
