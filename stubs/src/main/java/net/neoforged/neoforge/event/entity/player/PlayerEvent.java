// Stand-in for NeoForge's net.neoforged.neoforge.event.entity.player.PlayerEvent: only what the mod calls.
package net.neoforged.neoforge.event.entity.player;

public class PlayerEvent {
    public static class BreakSpeed {
    }
    public static class PlayerLoggedInEvent {
    }
    public static class PlayerLoggedOutEvent {
    }
}
