// Stand-in for NeoForge's net.neoforged.neoforge.event.EventHooks: only what the mod calls.
package net.neoforged.neoforge.event;

public class EventHooks {
}
