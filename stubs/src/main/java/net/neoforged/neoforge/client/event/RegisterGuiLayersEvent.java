// Stand-in for NeoForge's net.neoforged.neoforge.client.event.RegisterGuiLayersEvent: only what the mod calls.
package net.neoforged.neoforge.client.event;

import java.util.List;

import net.minecraft.client.gui.LayeredDraw;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.bus.api.Event;

/** Collects GUI layers in drawing order: a layer registered above another goes right after it. */
public class RegisterGuiLayersEvent extends Event {
    private final List<ResourceLocation> ids;
    private final List<LayeredDraw.Layer> layers;

    public RegisterGuiLayersEvent(List<ResourceLocation> ids, List<LayeredDraw.Layer> layers) {
        this.ids = ids;
        this.layers = layers;
    }

    public void registerAbove(ResourceLocation other, ResourceLocation id, LayeredDraw.Layer layer) {
        int at = ids.indexOf(other) + 1;
        // An unknown other layer puts the new layer last in this stub, where NeoForge throws an
        // IllegalStateException.
        if (at == 0) at = ids.size();
        ids.add(at, id);
        layers.add(at, layer);
    }
}
