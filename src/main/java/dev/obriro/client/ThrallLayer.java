/*
 * A render layer that draws a translucent, tinted mottle texture over any living model, but only
 * when the body is a thrall. addToAll walks every entity type in the add-layers event and adds a
 * layer to each living renderer it finds. At draw time the layer reuses its parent model, already
 * posed for the frame, and renders it again with the mottle texture. Non-thralls return before
 * drawing anything.
 */
package dev.obriro.client;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.obriro.colony.ColonyThralls;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.layers.RenderLayerParent;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;

/** A thrall's skin: the see-through green and purple mottle over its model. */
public final class ThrallLayer<T extends LivingEntity, M extends EntityModel<T>> extends RenderLayer<T, M> {

    ThrallLayer(RenderLayerParent<T, M> parent) {
        super(parent);
    }

    /** Puts the mottle on every living renderer; it shows only on thralls. */
    static void addToAll(EntityRenderersEvent.AddLayers event) {
        // The constructor reference serves as the Layer factory, giving each renderer a layer of
        // its own type.
        addToAll(event, ThrallLayer::new);
    }

    /** Makes a layer over any living model. */
    interface Layer {
        <T extends LivingEntity, M extends EntityModel<T>> RenderLayer<T, M> over(RenderLayerParent<T, M> parent);
    }

    /**
     * Layer's method is generic, and a lambda cannot implement a generic method, so callers pass a
     * method or constructor reference such as ThrallLayer::new.
     */
    static void addToAll(EntityRenderersEvent.AddLayers event, Layer layer) {
        for (EntityType<?> type : event.getEntityTypes()) {
            // Only living renderers take layers; renderers of any other kind are skipped.
            if (event.getRenderer(type) instanceof LivingEntityRenderer<?, ?> renderer) add(renderer, layer);
        }
    }

    /**
     * The helper captures the renderer's wildcard types as T and M, so that the layer and addLayer
     * type-check together.
     */
    private static <T extends LivingEntity, M extends EntityModel<T>> void add(
            LivingEntityRenderer<T, M> renderer, Layer layer) {
        renderer.addLayer(layer.over(renderer));
    }

    @Override
    public void render(PoseStack pose, MultiBufferSource buffers, int light, T body, float limbSwing,
                       float limbSwingAmount, float partialTick, float ageInTicks, float netHeadYaw, float headPitch) {
        // Every living renderer carries this layer, so this check is the only thing that keeps the
        // mottle off ordinary mobs.
        if (!ColonyThralls.is(body)) return;
        // ALPHA is shifted into the top byte and OR'd with TINT, so TINT must fit in the low 24
        // bits and ALPHA in 0–255. The overlay also makes the mottle flash red on hurt, as the
        // body does.
        getParentModel().renderToBuffer(pose, buffers.getBuffer(RenderType.entityTranslucent(ColonyThralls.MOTTLE_TEXTURE)),
                light, LivingEntityRenderer.getOverlayCoords(body, 0.0F), ColonyThralls.ALPHA << 24 | ColonyThralls.TINT);
    }
}
