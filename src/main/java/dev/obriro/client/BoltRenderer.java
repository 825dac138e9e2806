/*
 * Draws the Turret's bolt as an acorn modelled along +X and turned each frame onto the bolt's
 * heading. createLayer builds the mesh for BOLT_LAYER, and the constructor bakes that layer once
 * into the acorn part. render rotates the pose by the bolt's interpolated yaw and pitch, draws the
 * acorn without tint or hurt flash, and then passes to the base renderer.
 */
package dev.obriro.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import dev.obriro.ObriRoMod;
import dev.obriro.entity.CoreBoltEntity;

import net.minecraft.client.model.geom.ModelLayerLocation;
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
import net.minecraft.util.Mth;

/** The Turret's bolt: an acorn flying cap first along its heading. */
public final class BoltRenderer extends EntityRenderer<CoreBoltEntity> {

    public static final ModelLayerLocation BOLT_LAYER = new ModelLayerLocation(ObriRoMod.id("bolt"), "main");
    static final ResourceLocation TEXTURE = ObriRoMod.id("textures/entity/bolt.png");

    private final ModelPart acorn;

    public BoltRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.acorn = context.bakeLayer(BOLT_LAYER);
    }

    /** The acorn along +X: its nut behind, its cap in front. */
    public static LayerDefinition createLayer() {
        MeshDefinition mesh = new MeshDefinition();
        // The nut box runs from x -4 to 3 and the cap box from x 3 to 6, both centred on the axis.
        // The cap is 6 pixels across against the nut's 5, and both boxes read from a 32 by 32
        // texture.
        mesh.getRoot().addOrReplaceChild("acorn", CubeListBuilder.create()
                .texOffs(0, 0).addBox(-4.0F, -2.5F, -2.5F, 7.0F, 5.0F, 5.0F)
                .texOffs(0, 10).addBox(3.0F, -3.0F, -3.0F, 3.0F, 6.0F, 6.0F), PartPose.ZERO);
        return LayerDefinition.create(mesh, 32, 32);
    }

    @Override
    public ResourceLocation getTextureLocation(CoreBoltEntity bolt) {
        return TEXTURE;
    }

    @Override
    public void render(CoreBoltEntity bolt, float yaw, float partialTick, PoseStack pose,
                       MultiBufferSource buffers, int light) {
        // The push and pop keep these rotations away from the base render call that follows.
        pose.pushPose();
        // As an arrow: yaw turns +X onto the heading, then pitch tips it.
        pose.mulPose(Axis.YP.rotationDegrees(Mth.lerp(partialTick, bolt.yRotO, bolt.getYRot()) - 90.0F));
        pose.mulPose(Axis.ZP.rotationDegrees(Mth.lerp(partialTick, bolt.xRotO, bolt.getXRot())));
        // NO_OVERLAY and colour -1 draw the acorn as textured, with no red hurt flash and no tint.
        acorn.render(pose, buffers.getBuffer(RenderType.entityCutout(TEXTURE)), light, OverlayTexture.NO_OVERLAY, -1);
        pose.popPose();
        // The base renderer adds what it draws on its own, such as a name tag, without the acorn's
        // rotations.
        super.render(bolt, yaw, partialTick, pose, buffers, light);
    }
}
