// Stand-in for NeoForge's net.neoforged.neoforge.event.tick.LevelTickEvent: only what the mod calls.
package net.neoforged.neoforge.event.tick;

public class LevelTickEvent {
    public static class Post {
    }
    public static class Pre {
    }
}
