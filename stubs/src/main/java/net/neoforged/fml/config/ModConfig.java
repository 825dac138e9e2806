// Stand-in for NeoForge's net.neoforged.fml.config.ModConfig: only what the mod calls.
package net.neoforged.fml.config;

public class ModConfig {
}
