/*
 * Draws the falling capsule entity as one baked model of two boxes, tumbling over time. The
 * constructor builds the mesh once and bakes it into a single part. Each frame, render lifts the
 * pose to the middle of the hitbox, turns it by the entity's yaw and then by two age-driven
 * tumbles, and draws the part with a cutout texture. The pose is then popped before the base
 * renderer runs.
 */
package dev.obriro.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import dev.obriro.ObriRoMod;
import dev.obriro.entity.MessageCapsuleEntity;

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

/** The falling Message Capsule: a scorched pod with its heat shield, tumbling as it falls. */
public final class MessageCapsuleRenderer extends EntityRenderer<MessageCapsuleEntity> {

    /**
     * Used both as the texture the renderer reports and as the render type's texture, so one file
     * serves both.
     */
    static final ResourceLocation TEXTURE = ObriRoMod.id("textures/entity/message_capsule.png");

    private final ModelPart pod;

    public MessageCapsuleRenderer(EntityRendererProvider.Context context) {
        super(context);
        MeshDefinition mesh = new MeshDefinition();
        // The pod centred on its middle, the shield across its lower end.
        mesh.getRoot().addOrReplaceChild("pod", CubeListBuilder.create()
                .texOffs(0, 0).addBox(-5.0F, -7.0F, -5.0F, 10.0F, 14.0F, 10.0F)
                .texOffs(0, 24).addBox(-6.0F, -8.0F, -6.0F, 12.0F, 2.0F, 12.0F), PartPose.ZERO);
        // On a 64×64 sheet the pod's 10×14×10 box takes a region 40 wide and 10+14 = 24 tall from
        // (0,0), so the shield's offset (0,24) starts just below it.
        this.pod = LayerDefinition.create(mesh, 64, 64).bakeRoot();
    }

    @Override
    public ResourceLocation getTextureLocation(MessageCapsuleEntity capsule) {
        return TEXTURE;
    }

    @Override
    public void render(MessageCapsuleEntity capsule, float yaw, float partialTick, PoseStack pose,
                       MultiBufferSource buffers, int light) {
        // Ticks plus the partial tick keep the spin smooth between ticks; at tickCount 20 and
        // partialTick 0.5 the age is 20.5, giving an X tumble of 184.5°.
        float age = capsule.tickCount + partialTick;
        pose.pushPose();
        // The model is centred on the origin, so lifting by half the hitbox height makes every
        // rotation pivot on the capsule's middle rather than its base.
        pose.translate(0.0F, capsule.getBbHeight() / 2.0F, 0.0F);
        pose.mulPose(Axis.YP.rotationDegrees(yaw));
        // 9° a tick turns it fully about X every 40 ticks; the 5° Z turn below takes 72, so the
        // two never line up into a steady spin.
        pose.mulPose(Axis.XP.rotationDegrees(age * 9.0F));
        pose.mulPose(Axis.ZP.rotationDegrees(age * 5.0F));
        // A colour of -1 is opaque white, so the texture is drawn untinted.
        pod.render(pose, buffers.getBuffer(RenderType.entityCutout(TEXTURE)), light, OverlayTexture.NO_OVERLAY, -1);
        // Popped before the base renderer runs, so whatever it draws is neither lifted nor
        // tumbled.
        pose.popPose();
        super.render(capsule, yaw, partialTick, pose, buffers, light);
    }
}
