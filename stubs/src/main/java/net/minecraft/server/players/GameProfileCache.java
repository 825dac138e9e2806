// Stand-in for Minecraft's net.minecraft.server.players.GameProfileCache: only what the mod calls.
package net.minecraft.server.players;

public class GameProfileCache {
}
