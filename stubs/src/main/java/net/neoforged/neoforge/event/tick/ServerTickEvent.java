// Stand-in for NeoForge's net.neoforged.neoforge.event.tick.ServerTickEvent: only what the mod calls.
package net.neoforged.neoforge.event.tick;

public class ServerTickEvent {
    public static class Post {
    }
}
