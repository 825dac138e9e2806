// Stand-in for NeoForge's net.neoforged.neoforge.server.ServerLifecycleHooks: only what the mod calls.
package net.neoforged.neoforge.server;

public class ServerLifecycleHooks {
}
