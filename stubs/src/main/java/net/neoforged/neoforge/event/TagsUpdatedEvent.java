// Stand-in for NeoForge's net.neoforged.neoforge.event.TagsUpdatedEvent: only what the mod calls.
package net.neoforged.neoforge.event;

public class TagsUpdatedEvent {
}
