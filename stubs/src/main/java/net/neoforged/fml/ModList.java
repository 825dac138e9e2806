// Stand-in for NeoForge's net.neoforged.fml.ModList: only what the mod calls.
package net.neoforged.fml;

public class ModList {
}
