// Stand-in for NeoForge's net.neoforged.fml.common.EventBusSubscriber: only what the mod calls.
package net.neoforged.fml.common;

public class EventBusSubscriber {
}
