// Stand-in for NeoForge's net.neoforged.fml.config.ModConfigs: only what the mod calls.
package net.neoforged.fml.config;

public class ModConfigs {
}
