// Stand-in for NeoForge's net.neoforged.neoforge.event.level.BlockEvent: only what the mod calls.
package net.neoforged.neoforge.event.level;

public class BlockEvent {
    public static class BreakEvent {
    }
    public static class EntityPlaceEvent {
    }
}
