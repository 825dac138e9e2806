/*
 * Draws a growth pod as a one-block bud mesh scaled to the entity's hitbox, with a short swell at
 * the start of each beat. The mesh is baked once in the constructor, with no registered model
 * layer. render derives the swell from the entity's beat ticks, scales the pose, and draws the
 * pod, grey while withering.
 */
package dev.obriro.client;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.obriro.ObriRoMod;
import dev.obriro.colony.ColonyWithering;
import dev.obriro.entity.CoreGrowthEntity;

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

/**
 * A growth pod: a bud of vines as big as its hitbox, which follows its growth and the unit inside.
 * It swells on each beat; grey while withering.
 */
public final class GrowthRenderer extends EntityRenderer<CoreGrowthEntity> {

    static final ResourceLocation TEXTURE = ObriRoMod.id("textures/entity/growth.png");
    static final int GREY = 0xFF8C8C8C;

    private final ModelPart pod;

    public GrowthRenderer(EntityRendererProvider.Context context) {
        super(context);
        // Sixteen pixels make one block, so the 16-pixel-wide bud is one unit wide and scaling by
        // the hitbox width draws it exactly that wide.
        MeshDefinition mesh = new MeshDefinition();
        // A block-sized bud standing on y 0, its tip narrower.
        mesh.getRoot().addOrReplaceChild("pod", CubeListBuilder.create()
                .texOffs(0, 0).addBox(-8.0F, 0.0F, -8.0F, 16.0F, 12.0F, 16.0F)
                .texOffs(0, 28).addBox(-5.0F, 12.0F, -5.0F, 10.0F, 4.0F, 10.0F), PartPose.ZERO);
        // The bud reads from a 64 by 64 texture, and the shadow radius is 0.5.
        this.pod = LayerDefinition.create(mesh, 64, 64).bakeRoot();
        this.shadowRadius = 0.5F;
    }

    @Override
    public ResourceLocation getTextureLocation(CoreGrowthEntity growth) {
        return TEXTURE;
    }

    @Override
    public void render(CoreGrowthEntity growth, float yaw, float partialTick, PoseStack pose,
                       MultiBufferSource buffers, int light) {
        // Half a sine of swell at the start of each beat.
        float beat = growth.beatTicks(partialTick) % CoreGrowthEntity.BEAT_TICKS / 8.0F;
        float swell = 1.0F + (beat < 1.0F ? 0.06F * Mth.sin(beat * (float) Math.PI) : 0.0F);
        float width = growth.getBbWidth() * swell;
        pose.pushPose();
        // Height swells by the same factor as width and depth.
        pose.scale(width, growth.getBbHeight() * swell, width);
        // The overlay brings the hurt flash, and GREY replaces -1 while the colony is withering.
        pod.render(pose, buffers.getBuffer(RenderType.entityCutoutNoCull(TEXTURE)), light,
                LivingEntityRenderer.getOverlayCoords(growth, 0.0F), ColonyWithering.withering(growth) ? GREY : -1);
        pose.popPose();
        super.render(growth, yaw, partialTick, pose, buffers, light);
    }
}
