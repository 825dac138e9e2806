// Stand-in for NeoForge's net.neoforged.neoforge.event.tick.PlayerTickEvent: only what the mod calls.
package net.neoforged.neoforge.event.tick;

public class PlayerTickEvent {
    public static class Post {
    }
}
