// Stand-in for NeoForge's net.neoforged.neoforge.event.level.BlockDropsEvent: only what the mod calls.
package net.neoforged.neoforge.event.level;

public class BlockDropsEvent {
}
