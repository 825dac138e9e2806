// Stand-in for Minecraft's net.minecraft.server.MinecraftServer: only what the mod calls.
package net.minecraft.server;

public interface MinecraftServer {
}
