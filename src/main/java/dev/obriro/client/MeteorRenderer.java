/*
 * Draws the meteor entity as a baked two-box model sized to its hitbox width. The constructor
 * bakes the mesh once. render lifts the pose to half the width, scales by the width, adds a slow
 * roll while the meteor is flying, and draws the same part twice: once with the plain texture and
 * once with the glow texture. The pose is popped before the base renderer runs.
 */
package dev.obriro.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import dev.obriro.ObriRoMod;
import dev.obriro.entity.MeteorEntity;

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

/**
 * The meteor: a small copy of the dome, a shell block under a cap of mesh, as wide as its hitbox.
 * It turns slowly in flight and rests once landed; its seams glow.
 */
public final class MeteorRenderer extends EntityRenderer<MeteorEntity> {

    static final ResourceLocation TEXTURE = ObriRoMod.id("textures/entity/meteor.png");
    /**
     * Drawn over the plain texture with the eyes render type, which shows it at full brightness
     * whatever the light.
     */
    static final ResourceLocation GLOW = ObriRoMod.id("textures/entity/meteor_glow.png");

    private final ModelPart dome;

    public MeteorRenderer(EntityRendererProvider.Context context) {
        super(context);
        MeshDefinition mesh = new MeshDefinition();
        // A block wide, centred on its middle.
        mesh.getRoot().addOrReplaceChild("dome", CubeListBuilder.create()
                .texOffs(0, 0).addBox(-8.0F, -8.0F, -8.0F, 16.0F, 10.0F, 16.0F)
                .texOffs(0, 26).addBox(-6.0F, 2.0F, -6.0F, 12.0F, 5.0F, 12.0F), PartPose.ZERO);
        this.dome = LayerDefinition.create(mesh, 64, 64).bakeRoot();
    }

    @Override
    public ResourceLocation getTextureLocation(MeteorEntity meteor) {
        return TEXTURE;
    }

    @Override
    public void render(MeteorEntity meteor, float yaw, float partialTick, PoseStack pose,
                       MultiBufferSource buffers, int light) {
        // For a hitbox 1.5 wide, the pose rises 0.75 blocks and scales by 1.5. Height is scaled by
        // width as well, so the shape never stretches.
        float size = meteor.getBbWidth();
        pose.pushPose();
        pose.translate(0.0F, size / 2.0F, 0.0F);
        pose.scale(size, size, size);
        // Once landed, no rotation is applied at all, so the meteor is drawn upright rather than
        // at its last flight angle.
        if (!meteor.hasLanded()) {
            // 4° a tick is one full roll every 90 ticks, counted from flightAge rather than
            // tickCount.
            pose.mulPose(Axis.XP.rotationDegrees((meteor.flightAge() + partialTick) * 4.0F));
        }
        dome.render(pose, buffers.getBuffer(RenderType.entityCutout(TEXTURE)), light, OverlayTexture.NO_OVERLAY, -1);
        // The same pose and part are drawn a second time, so the glow lines up exactly with the
        // plain texture.
        dome.render(pose, buffers.getBuffer(RenderType.eyes(GLOW)), light, OverlayTexture.NO_OVERLAY, -1);
        pose.popPose();
        super.render(meteor, yaw, partialTick, pose, buffers, light);
    }
}
