// Stand-in for NeoForge's net.neoforged.fml.event.lifecycle.FMLClientSetupEvent: only what the mod calls.
package net.neoforged.fml.event.lifecycle;

public class FMLClientSetupEvent {
}
