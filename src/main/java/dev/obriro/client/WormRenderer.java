/*
 * Draws the worm as one cube at each of its path points, from point 0 up to the current head. Path
 * points are held in world coordinates, so each is made relative to the worm's interpolated
 * position before it is drawn. One buffer, overlay and tint are worked out once per frame and
 * shared by every knot. The tint is grey while the worm is withering.
 */
package dev.obriro.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.obriro.ObriRoMod;
import dev.obriro.colony.ColonyWithering;
import dev.obriro.entity.CoreWormEntity;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/** A root worm: a knot of root at each point of its path up to its head; grey while withering. */
public final class WormRenderer extends EntityRenderer<CoreWormEntity> {

    static final ResourceLocation TEXTURE = ObriRoMod.id("textures/entity/worm.png");
    /**
     * Fully opaque, with each channel at 0x8C; multiplied into the knot's colour.
     */
    static final int GREY = 0xFF8C8C8C;

    private final ModelPart knot;

    public WormRenderer(EntityRendererProvider.Context context) {
        super(context);
        MeshDefinition mesh = new MeshDefinition();
        mesh.getRoot().addOrReplaceChild("knot", CubeListBuilder.create()
                .addBox(-3.0F, -3.0F, -3.0F, 6.0F, 6.0F, 6.0F), PartPose.ZERO);
        // The knot part is baked once and drawn at every point.
        this.knot = LayerDefinition.create(mesh, 32, 32).bakeRoot();
    }

    @Override
    public ResourceLocation getTextureLocation(CoreWormEntity worm) {
        return TEXTURE;
    }

    @Override
    public void render(CoreWormEntity worm, float yaw, float partialTick, PoseStack pose,
                       MultiBufferSource buffers, int light) {
        // The path is in world space; the pose stands at the worm's drawn position.
        Vec3 at = worm.getPosition(partialTick);
        VertexConsumer out = buffers.getBuffer(RenderType.entityCutoutNoCull(TEXTURE));
        // The living-entity overlay lets the knots flash red when the worm is hurt.
        int overlay = LivingEntityRenderer.getOverlayCoords(worm, 0.0F);
        int color = ColonyWithering.withering(worm) ? GREY : -1;
        // The head is floored to a point index and capped at the last point: with 10 points, a
        // head of 12.3 gives 9 and a head of 4.7 gives 4, so knots 0 to 4 are drawn. With no
        // points, or a negative head, the loop draws nothing.
        int head = Math.min(worm.points() - 1, Mth.floor(worm.head(partialTick)));
        for (int i = 0; i <= head; i++) {
            // Subtracting the drawn position turns a world point into an offset from the pose's
            // origin.
            Vec3 p = worm.point(i).subtract(at);
            pose.pushPose();
            pose.translate(p.x, p.y, p.z);
            knot.render(pose, out, light, overlay, color);
            pose.popPose();
        }
        super.render(worm, yaw, partialTick, pose, buffers, light);
    }
}
