// Stand-in for NeoForge's net.neoforged.neoforge.client.event.RegisterColorHandlersEvent: only what the mod calls.
package net.neoforged.neoforge.client.event;

public class RegisterColorHandlersEvent {
    public static class Block {
    }
    public static class Item {
    }
}
