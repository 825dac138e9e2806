// Stand-in for NeoForge's net.neoforged.fml.event.config.ModConfigEvent: only what the mod calls.
package net.neoforged.fml.event.config;

public class ModConfigEvent {
    public static class Loading {
    }
    public static class Reloading {
    }
}
