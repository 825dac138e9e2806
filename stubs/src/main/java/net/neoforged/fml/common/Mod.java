// Stand-in for NeoForge's net.neoforged.fml.common.Mod: only what the mod calls.
package net.neoforged.fml.common;

public class Mod {
}
