// Stand-in for NeoForge's net.neoforged.neoforge.event.level.BlockGrowFeatureEvent: only what the mod calls.
package net.neoforged.neoforge.event.level;

public class BlockGrowFeatureEvent {
}
