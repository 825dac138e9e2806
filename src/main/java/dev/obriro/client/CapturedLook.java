/*
 * Draws vine bands over any living entity that ColonyCarry reports as captured, as a render layer
 * put on every living renderer. The class is generic in entity and model type, so one class fits
 * any renderer. render redraws the parent model, already posed for this entity, with the bands
 * texture.
 */
package dev.obriro.client;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.obriro.ObriRoMod;
import dev.obriro.colony.ColonyCarry;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.layers.RenderLayerParent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;

/** A captured mob: the vine bands it is tied in, drawn over its model. */
public final class CapturedLook<T extends LivingEntity, M extends EntityModel<T>> extends RenderLayer<T, M> {

    static final ResourceLocation BANDS = ObriRoMod.id("textures/entity/captured_vines.png");

    CapturedLook(RenderLayerParent<T, M> parent) {
        super(parent);
    }

    /** Puts the bands on every living renderer; they show only on captured mobs. */
    static void addToAll(EntityRenderersEvent.AddLayers event) {
        // ThrallLayer.addToAll receives CapturedLook::new as the factory that makes one layer per
        // renderer.
        ThrallLayer.addToAll(event, CapturedLook::new);
    }

    @Override
    public void render(PoseStack pose, MultiBufferSource buffers, int light, T body, float limbSwing,
                       float limbSwingAmount, float partialTick, float ageInTicks, float netHeadYaw, float headPitch) {
        // Mobs that are not captured return here, so on them the layer costs only this check.
        if (!ColonyCarry.captured(body)) return;
        // The parent model's setupAnim has already run for this entity, so the bands match its
        // pose exactly. Colour -1 leaves the texture untinted, while the overlay carries the hurt
        // flash.
        getParentModel().renderToBuffer(pose, buffers.getBuffer(RenderType.entityCutoutNoCull(BANDS)), light,
                LivingEntityRenderer.getOverlayCoords(body, 0.0F), -1);
    }
}
