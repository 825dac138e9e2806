/*
 * Draws the Brute's backpack as a render layer over the Brute's humanoid model. createBodyLayer
 * builds the mesh of a burl with a cell on it, and BruteRenderer bakes BRUTE_BACKPACK_LAYER and
 * passes the part in. Each frame, render moves the pose into the parent model's body part, as that
 * model posed it for this entity. It then draws the backpack there, grey while the Brute withers.
 */
package dev.obriro.client;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.obriro.ObriRoMod;
import dev.obriro.colony.ColonyWithering;
import dev.obriro.entity.CoreBruteEntity;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.layers.RenderLayerParent;
import net.minecraft.resources.ResourceLocation;

/** The Brute's backpack, a burl with its power cell, worn on its back and following the body; grey while withering. */
public final class BruteBackpackLayer extends RenderLayer<CoreBruteEntity, HumanoidModel<CoreBruteEntity>> {

    /**
     * The model layer key under which the backpack part is baked.
     */
    public static final ModelLayerLocation BRUTE_BACKPACK_LAYER =
            new ModelLayerLocation(ObriRoMod.id("brute"), "backpack");
    static final ResourceLocation TEXTURE = ObriRoMod.id("textures/entity/brute_backpack.png");

    private final ModelPart backpack;

    public BruteBackpackLayer(RenderLayerParent<CoreBruteEntity, HumanoidModel<CoreBruteEntity>> parent,
                              ModelPart backpack) {
        super(parent);
        this.backpack = backpack;
    }

    public static LayerDefinition createBodyLayer() {
        // The burl spans x -4 to 4, y 0.5 to 10.5 and z 2 to 7. The cell spans y -2.5 to 0.5.
        // Model y grows downward, so the cell ends up above the burl. Both boxes read from a 32 by
        // 32 texture.
        MeshDefinition mesh = new MeshDefinition();
        // The burl hangs behind the body (+Z is the back), the cell sits on top of it.
        mesh.getRoot().addOrReplaceChild("backpack", CubeListBuilder.create()
                .texOffs(0, 0).addBox(-4.0F, 0.5F, 2.0F, 8.0F, 10.0F, 5.0F)
                .texOffs(0, 15).addBox(-1.5F, -2.5F, 3.0F, 3.0F, 3.0F, 3.0F), PartPose.ZERO);
        return LayerDefinition.create(mesh, 32, 32);
    }

    @Override
    public void render(PoseStack pose, MultiBufferSource buffers, int light, CoreBruteEntity brute, float limbSwing,
                       float limbSwingAmount, float partialTick, float ageInTicks, float netHeadYaw, float headPitch) {
        pose.pushPose();
        // translateAndRotate applies the body part's offset and rotation from this frame's
        // animation, so the backpack leans and turns with the torso. Without it, the backpack
        // would stay at the model's origin.
        getParentModel().body.translateAndRotate(pose);
        // entityCutoutNoCull draws faces seen from either side. getOverlayCoords gives the same
        // red flash on hurt as the body, and the colour reuses BruteRenderer.GREY while withering
        // or -1, untinted, otherwise.
        backpack.render(pose, buffers.getBuffer(RenderType.entityCutoutNoCull(TEXTURE)), light,
                LivingEntityRenderer.getOverlayCoords(brute, 0.0F),
                ColonyWithering.withering(brute) ? BruteRenderer.GREY : -1);
        // Popping restores the pose the renderer had, for any layers drawn after this one.
        pose.popPose();
    }
}
