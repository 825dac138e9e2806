/*
 * Draws either the Core's Heart or a SubCore; the flag given to the constructor picks the mesh and
 * texture once. A unit body mesh and a pixel-sized arm are baked together. render scales the body
 * to the hitbox with a heartbeat swell. Only while the entity reports lash progress does it draw
 * the arm turned through its swipe. The type bound lets one renderer serve any living entity that
 * is also HeartLike.
 */
package dev.obriro.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import dev.obriro.ObriRoMod;
import dev.obriro.colony.ColonyWithering;
import dev.obriro.entity.CoreHeartEntity;
import dev.obriro.entity.HeartLike;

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
import net.minecraft.world.entity.LivingEntity;

/**
 * A beating heart: the Core's Heart, a seed in its strands on buttress roots, or with
 * {@code subCore} a SubCore, a trunk under its crown. Both are drawn as big as their hitbox, swell
 * on each beat and swing an arm while they lash; grey while withering.
 */
public final class HeartRenderer<T extends LivingEntity & HeartLike> extends EntityRenderer<T> {

    static final ResourceLocation HEART = ObriRoMod.id("textures/entity/heart.png");
    static final ResourceLocation SUB_CORE = ObriRoMod.id("textures/entity/sub_core.png");
    static final int GREY = 0xFF8C8C8C;

    /**
     * This flag fixes both the body mesh built in the constructor and the texture
     * getTextureLocation returns.
     */
    private final boolean subCore;
    private final ModelPart body, arm;

    public HeartRenderer(EntityRendererProvider.Context context) {
        // The one-argument form builds the Heart.
        this(context, false);
    }

    public HeartRenderer(EntityRendererProvider.Context context, boolean subCore) {
        super(context);
        this.subCore = subCore;
        MeshDefinition mesh = new MeshDefinition();
        // The body is a block-sized unit standing on y 0, scaled to the hitbox; the arm is in pixels.
        mesh.getRoot().addOrReplaceChild("body", subCore
                ? CubeListBuilder.create().texOffs(0, 0).addBox(-3.0F, 0.0F, -3.0F, 6.0F, 11.0F, 6.0F)
                        .texOffs(0, 17).addBox(-8.0F, 10.0F, -8.0F, 16.0F, 6.0F, 16.0F)
                : CubeListBuilder.create().texOffs(0, 0).addBox(-6.0F, 3.0F, -6.0F, 12.0F, 13.0F, 12.0F)
                        .texOffs(0, 25).addBox(-8.0F, 0.0F, -8.0F, 16.0F, 3.0F, 16.0F), PartPose.ZERO);
        // The arm is 2 by 2 pixels and 20 long, from z 0 to 20. It is drawn outside the scaled
        // pose, so it stays 20 pixels, one and a quarter blocks, whatever the hitbox.
        mesh.getRoot().addOrReplaceChild("arm", CubeListBuilder.create().texOffs(0, 44)
                .addBox(-1.0F, 8.0F, 0.0F, 2.0F, 2.0F, 20.0F), PartPose.ZERO);
        // 64 by 64 texture, and the shadow radius is 0.6.
        ModelPart root = LayerDefinition.create(mesh, 64, 64).bakeRoot();
        this.body = root.getChild("body");
        this.arm = root.getChild("arm");
        this.shadowRadius = 0.6F;
    }

    @Override
    public ResourceLocation getTextureLocation(T heart) {
        return subCore ? SUB_CORE : HEART;
    }

    @Override
    public void render(T heart, float yaw, float partialTick, PoseStack pose, MultiBufferSource buffers, int light) {
        // One full sine per BEAT_TICKS. A quarter into the beat the swell is 1.05, and three
        // quarters in it is 0.95.
        float swell = 1.0F + 0.05F * Mth.sin(heart.beatTicks(partialTick) / CoreHeartEntity.BEAT_TICKS * Mth.TWO_PI);
        int overlay = LivingEntityRenderer.getOverlayCoords(heart, 0.0F);
        int color = ColonyWithering.withering(heart) ? GREY : -1;
        // The body and the arm share one render type and texture.
        RenderType type = RenderType.entityCutoutNoCull(getTextureLocation(heart));
        pose.pushPose();
        // Only width and depth swell; the height stays the hitbox height.
        pose.scale(heart.getBbWidth() * swell, heart.getBbHeight(), heart.getBbWidth() * swell);
        body.render(pose, buffers.getBuffer(type), light, overlay, color);
        pose.popPose();
        // A negative value means no lash, and the arm is not drawn.
        float lash = heart.lashProgress(partialTick);
        if (lash >= 0.0F) {
            // The arm sweeps 120 degrees across the swipe's direction.
            pose.pushPose();
            // The arm swings about -lashYaw. At lash 0 it is 60 degrees to one side, at 0.5 it
            // points straight, and at 1 it is 60 degrees to the other side.
            pose.mulPose(Axis.YP.rotationDegrees(-heart.lashYaw() + (lash - 0.5F) * 120.0F));
            arm.render(pose, buffers.getBuffer(type), light, overlay, color);
            pose.popPose();
        }
        // The base renderer draws its own additions after the heart.
        super.render(heart, yaw, partialTick, pose, buffers, light);
    }
}
