// Stand-in for NeoForge's net.neoforged.neoforge.client.gui.VanillaGuiLayers: only what the mod calls.
package net.neoforged.neoforge.client.gui;

import net.minecraft.resources.ResourceLocation;

public final class VanillaGuiLayers {
    public static final ResourceLocation CAMERA_OVERLAYS = ResourceLocation.withDefaultNamespace("camera_overlays");

    private VanillaGuiLayers() {
    }
}
