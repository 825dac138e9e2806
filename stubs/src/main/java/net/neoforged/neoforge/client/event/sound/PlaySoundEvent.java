// Stand-in for NeoForge's net.neoforged.neoforge.client.event.sound.PlaySoundEvent: only what the mod calls.
package net.neoforged.neoforge.client.event.sound;

public class PlaySoundEvent {
}
