// Stand-in for NeoForge's net.neoforged.neoforge.client.event.ViewportEvent: only what the mod calls.
package net.neoforged.neoforge.client.event;

public class ViewportEvent {
    public static class ComputeCameraAngles {
    }
    public static class ComputeFogColor {
    }
    public static class RenderFog {
    }
}
