/*
 * Draws an offering tendril as a chain of small cubes that arcs from the entity's position toward
 * the hands, with a food item at its end. render first computes the tip: the offset from the
 * entity to the hands, scaled by the reach for the current age. It then places KNOTS cubes along a
 * parabola over that offset and draws the food at the tip at half size. Every translate is made
 * from the entity's own pose, so each knot and the item are placed independently.
 */
package dev.obriro.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.obriro.ObriRoMod;
import dev.obriro.entity.OfferingTendrilEntity;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.phys.Vec3;

/**
 * An offering tendril: an arc of worm skin from the egg toward the unit's hands, reaching out and
 * drawing back as {@link OfferingTendrilEntity#reach} says, the food at its tip.
 */
public final class OfferingTendrilRenderer extends EntityRenderer<OfferingTendrilEntity> {

    static final ResourceLocation TEXTURE = ObriRoMod.id("textures/entity/offering_tendril.png");
    /**
     * Knots sit at fractions i/16 for i = 1…16, so there is none at the egg itself and the last
     * one lies on the tip.
     */
    static final int KNOTS = 16;
    /** How high the arc rises over its middle, in blocks. */
    static final double ARC = 0.8;

    private final ModelPart knot;

    public OfferingTendrilRenderer(EntityRendererProvider.Context context) {
        super(context);
        MeshDefinition mesh = new MeshDefinition();
        mesh.getRoot().addOrReplaceChild("knot", CubeListBuilder.create()
                .addBox(-1.5F, -1.5F, -1.5F, 3.0F, 3.0F, 3.0F), PartPose.ZERO);
        // The knot part is baked once and reused for every knot.
        this.knot = LayerDefinition.create(mesh, 16, 16).bakeRoot();
    }

    @Override
    public ResourceLocation getTextureLocation(OfferingTendrilEntity tendril) {
        return TEXTURE;
    }

    @Override
    public void render(OfferingTendrilEntity tendril, float yaw, float partialTick, PoseStack pose,
                       MultiBufferSource buffers, int light) {
        // The tip, relative to the egg: as far toward the hands as the reach has come.
        Vec3 tip = tendril.hands(partialTick).subtract(tendril.getPosition(partialTick))
                .scale(OfferingTendrilEntity.reach(tendril.age() + partialTick));
        VertexConsumer out = buffers.getBuffer(RenderType.entityCutoutNoCull(TEXTURE));
        for (int i = 1; i <= KNOTS; i++) {
            double t = i / (double) KNOTS;
            pose.pushPose();
            // 4t(1−t) is 0 at both ends and 1 at t = 0.5, so the middle rises the full ARC above
            // the straight line. At t = 0.25 the rise is 0.75 × 0.8 = 0.6 blocks.
            pose.translate(tip.x * t, tip.y * t + ARC * 4.0 * t * (1.0 - t), tip.z * t);
            knot.render(pose, out, light, OverlayTexture.NO_OVERLAY, -1);
            pose.popPose();
        }
        pose.pushPose();
        // This is the same tip offset as the last knot, so the food sits on the final knot;
        // scaling to 0.5 halves the item.
        pose.translate(tip.x, tip.y, tip.z);
        pose.scale(0.5F, 0.5F, 0.5F);
        // The entity id passed as the seed keeps the item's look steady across frames for this
        // tendril.
        Minecraft.getInstance().getItemRenderer().renderStatic(tendril.food(), ItemDisplayContext.FIXED, light,
                OverlayTexture.NO_OVERLAY, pose, buffers, tendril.level(), tendril.getId());
        pose.popPose();
        super.render(tendril, yaw, partialTick, pose, buffers, light);
    }
}
