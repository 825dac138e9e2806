/*
 * Draws the Brute on the vanilla zombie model with the mod's texture and a 0.5 shadow radius, and
 * adds BruteBackpackLayer on top. An anonymous HumanoidModel picks a grey or white tint in
 * setupAnim and multiplies it into the colour in renderToBuffer. The swing progress goes through
 * WorkerRenderer.workSwing.
 */
package dev.obriro.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.obriro.ObriRoMod;
import dev.obriro.colony.ColonyWithering;
import dev.obriro.entity.CoreBruteEntity;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.HumanoidMobRenderer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FastColor;

/**
 * The Brute: a plant-brute on the zombie's body, its arms swinging as a humanoid's rather than
 * held out, with its backpack on; grey while withering.
 */
public final class BruteRenderer extends HumanoidMobRenderer<CoreBruteEntity, HumanoidModel<CoreBruteEntity>> {

    static final ResourceLocation TEXTURE = ObriRoMod.id("textures/entity/brute.png");
    static final int GREY = 0xFF8C8C8C;

    public BruteRenderer(EntityRendererProvider.Context context) {
        super(context, new HumanoidModel<>(context.bakeLayer(ModelLayers.ZOMBIE)) {
            // One model instance serves every Brute, so setupAnim resets this value before each
            // entity is drawn. -1, opaque white, means no tint.
            private int tint = -1;

            @Override
            public void setupAnim(CoreBruteEntity brute, float limbSwing, float limbSwingAmount, float ageInTicks,
                                  float netHeadYaw, float headPitch) {
                super.setupAnim(brute, limbSwing, limbSwingAmount, ageInTicks, netHeadYaw, headPitch);
                tint = ColonyWithering.withering(brute) ? GREY : -1;
            }

            @Override
            public void renderToBuffer(PoseStack pose, VertexConsumer out, int light, int overlay, int color) {
                // Multiplying by -1 keeps the colour and GREY dims it evenly. The backpack is
                // drawn from its own part, not through this method, so it applies the grey itself.
                super.renderToBuffer(pose, out, light, overlay, FastColor.ARGB32.multiply(color, tint));
            }
        }, 0.5F);
        // The backpack part is baked once here, and this one layer instance serves every Brute the
        // renderer draws.
        addLayer(new BruteBackpackLayer(this, context.bakeLayer(BruteBackpackLayer.BRUTE_BACKPACK_LAYER)));
    }

    @Override
    public ResourceLocation getTextureLocation(CoreBruteEntity brute) {
        return TEXTURE;
    }

    @Override
    protected float getAttackAnim(CoreBruteEntity brute, float partialTick) {
        // The default swing progress passes through WorkerRenderer.workSwing, and its result is
        // the swing the model animates.
        return WorkerRenderer.workSwing(brute, partialTick, super.getAttackAnim(brute, partialTick));
    }
}
