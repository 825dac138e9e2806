// Stand-in for NeoForge's net.neoforged.neoforge.event.RegisterCommandsEvent: only what the mod calls.
package net.neoforged.neoforge.event;

public class RegisterCommandsEvent {
}
