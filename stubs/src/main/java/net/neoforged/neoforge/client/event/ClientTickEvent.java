// Stand-in for NeoForge's net.neoforged.neoforge.client.event.ClientTickEvent: only what the mod calls.
package net.neoforged.neoforge.client.event;

public class ClientTickEvent {
    public static class Post {
    }
}
