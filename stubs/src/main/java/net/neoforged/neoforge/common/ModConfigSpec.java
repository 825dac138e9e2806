// Stand-in for NeoForge's net.neoforged.neoforge.common.ModConfigSpec: only what the mod calls.
package net.neoforged.neoforge.common;

public class ModConfigSpec {
    public static class IntValue {
    }
    public static class ConfigValue<T> {
    }
}
