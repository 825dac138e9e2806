/*
 * Draws the mite entity as a ring of tiny cubes that circle its middle. A single one-pixel seed
 * part is baked once and drawn SEEDS times per frame. Each seed gets its own offset on a circle
 * whose radius follows the hitbox width. The whole ring spins about Y, and each seed bobs up and
 * down out of step with its neighbours.
 */
package dev.obriro.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import dev.obriro.ObriRoMod;
import dev.obriro.entity.CoreMiteEntity;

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

/** A Mite: a small cloud of seeds drifting round its middle. */
public final class MiteRenderer extends EntityRenderer<CoreMiteEntity> {

    static final ResourceLocation TEXTURE = ObriRoMod.id("textures/entity/mite.png");
    /**
     * Six seeds set evenly round the circle are 60° apart.
     */
    static final int SEEDS = 6;

    private final ModelPart seed;

    public MiteRenderer(EntityRendererProvider.Context context) {
        super(context);
        MeshDefinition mesh = new MeshDefinition();
        mesh.getRoot().addOrReplaceChild("seed", CubeListBuilder.create()
                .addBox(-0.5F, -0.5F, -0.5F, 1.0F, 1.0F, 1.0F), PartPose.ZERO);
        this.seed = LayerDefinition.create(mesh, 16, 16).bakeRoot();
    }

    @Override
    public ResourceLocation getTextureLocation(CoreMiteEntity mite) {
        return TEXTURE;
    }

    @Override
    public void render(CoreMiteEntity mite, float yaw, float partialTick, PoseStack pose,
                       MultiBufferSource buffers, int light) {
        float age = mite.tickCount + partialTick;
        // For a hitbox 0.5 wide the ring's radius is 0.2 blocks.
        float radius = mite.getBbWidth() * 0.4F;
        // One buffer is fetched and shared by all the seeds drawn below.
        VertexConsumer out = buffers.getBuffer(RenderType.entityCutoutNoCull(TEXTURE));
        // The living-entity overlay makes the seeds flash red when the mite is hurt, as other mobs
        // do.
        int overlay = LivingEntityRenderer.getOverlayCoords(mite, 0.0F);
        pose.pushPose();
        pose.translate(0.0F, mite.getBbHeight() / 2.0F, 0.0F);
        // The ring spins 6° a tick, a full turn every 60 ticks, and carries every seed with it.
        pose.mulPose(Axis.YP.rotationDegrees(age * 6.0F));
        for (int i = 0; i < SEEDS; i++) {
            // Each seed on its own slow, bobbing orbit.
            float a = i * Mth.TWO_PI / SEEDS;
            pose.pushPose();
            // For seed 1, a = π/3, so x = 0.5·radius and z ≈ 0.866·radius. Its bob reaches
            // 0.6·radius and repeats every 2π/0.2 ≈ 31.4 ticks, shifted by i radians per seed.
            pose.translate(radius * Mth.cos(a), radius * 0.6F * Mth.sin(age * 0.2F + i), radius * Mth.sin(a));
            seed.render(pose, out, light, overlay, -1);
            // Popping after each seed keeps the offsets from adding up across the loop.
            pose.popPose();
        }
        pose.popPose();
        super.render(mite, yaw, partialTick, pose, buffers, light);
    }
}
