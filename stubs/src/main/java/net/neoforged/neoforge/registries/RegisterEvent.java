// Stand-in for NeoForge's net.neoforged.neoforge.registries.RegisterEvent: only what the mod calls.
package net.neoforged.neoforge.registries;

public class RegisterEvent {
    public static class RegisterHelper {
    }
}
