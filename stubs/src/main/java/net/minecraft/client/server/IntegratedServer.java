// Stand-in for Minecraft's net.minecraft.client.server.IntegratedServer: only what the mod calls.
package net.minecraft.client.server;

public class IntegratedServer {
}
