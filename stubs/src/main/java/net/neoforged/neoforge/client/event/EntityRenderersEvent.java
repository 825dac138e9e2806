// Stand-in for NeoForge's net.neoforged.neoforge.client.event.EntityRenderersEvent: only what the mod calls.
package net.neoforged.neoforge.client.event;

public class EntityRenderersEvent {
    public static class AddLayers {
    }
    public static class RegisterLayerDefinitions {
    }
    public static class RegisterRenderers {
    }
}
