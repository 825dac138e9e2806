// Stand-in for NeoForge's net.neoforged.neoforge.capabilities.Capabilities: only what the mod calls.
package net.neoforged.neoforge.capabilities;

public class Capabilities {
}
