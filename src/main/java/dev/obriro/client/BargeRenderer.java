/*
 * Draws the Barge on the vanilla skeleton model with the mod's texture and a 0.5 shadow radius.
 * The model is an anonymous SkeletonModel. Its setupAnim first lets the skeleton pose itself, then
 * picks this entity's tint. Its renderToBuffer multiplies that tint into the colour it is given.
 * getAttackAnim routes the arm swing through WorkerRenderer.workSwing.
 */
package dev.obriro.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.obriro.ObriRoMod;
import dev.obriro.colony.ColonyWithering;
import dev.obriro.entity.CoreBargeEntity;

import net.minecraft.client.model.SkeletonModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.HumanoidMobRenderer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FastColor;

/** The Barge: a hunched archer on the skeleton's body, which aims the bow it holds; grey while withering. */
public final class BargeRenderer extends HumanoidMobRenderer<CoreBargeEntity, SkeletonModel<CoreBargeEntity>> {

    static final ResourceLocation TEXTURE = ObriRoMod.id("textures/entity/barge.png");
    static final int GREY = 0xFF8C8C8C;

    public BargeRenderer(EntityRendererProvider.Context context) {
        super(context, new SkeletonModel<>(context.bakeLayer(ModelLayers.SKELETON)) {
            // One model instance serves every Barge this renderer draws, so the tint is reset in
            // setupAnim before each entity is drawn. Its start value, -1, is opaque white and
            // leaves colours unchanged.
            private int tint = -1;

            @Override
            public void setupAnim(CoreBargeEntity barge, float limbSwing, float limbSwingAmount, float ageInTicks,
                                  float netHeadYaw, float headPitch) {
                super.setupAnim(barge, limbSwing, limbSwingAmount, ageInTicks, netHeadYaw, headPitch);
                tint = ColonyWithering.withering(barge) ? GREY : -1;
            }

            @Override
            public void renderToBuffer(PoseStack pose, VertexConsumer out, int light, int overlay, int color) {
                // Multiplying by -1 returns color as it is, while GREY scales every channel down
                // evenly and keeps alpha. Any other drawing through this model before the next
                // setupAnim gets the same tint.
                super.renderToBuffer(pose, out, light, overlay, FastColor.ARGB32.multiply(color, tint));
            }
        }, 0.5F);
    }

    @Override
    public ResourceLocation getTextureLocation(CoreBargeEntity barge) {
        return TEXTURE;
    }

    @Override
    protected float getAttackAnim(CoreBargeEntity barge, float partialTick) {
        // The default swing progress goes into WorkerRenderer.workSwing, and its result becomes
        // the swing progress the model animates.
        return WorkerRenderer.workSwing(barge, partialTick, super.getAttackAnim(barge, partialTick));
    }
}
