// Stand-in for NeoForge's net.neoforged.neoforge.items.IItemHandler: only what the mod calls.
package net.neoforged.neoforge.items;

public class IItemHandler {
}
