// Stand-in for NeoForge's net.neoforged.neoforge.event.level.ChunkEvent: only what the mod calls.
package net.neoforged.neoforge.event.level;

public class ChunkEvent {
    public static class Load {
    }
}
