// Stand-in for Minecraft's net.minecraft.client.server.IntegratedServer: only what the mod calls.
package net.minecraft.client.server;

import net.minecraft.core.RegistryAccess;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.storage.WorldData;

/** The server a single-player client runs in-process. */
public class IntegratedServer extends MinecraftServer {
    public IntegratedServer(RegistryAccess registries, WorldData worldData) {
        super(registries, worldData);
    }
}
