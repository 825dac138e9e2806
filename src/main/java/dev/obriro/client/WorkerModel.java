/*
 * Defines and animates the worker's body model. createBodyLayer builds the mesh: a body with a box
 * on its back, two legs hanging to the feet and two arms reaching forward. The constructor looks
 * up the parts by name. setupAnim sets the leg and arm angles and the tint for the entity about to
 * be drawn, and renderToBuffer then multiplies that tint into the colour. The tint is kept in a
 * field, so setupAnim must run before each renderToBuffer for it to match the right entity.
 * translateToHand lets the renderer place a held item at the right arm's tip.
 */
package dev.obriro.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import dev.obriro.colony.ColonyWithering;
import dev.obriro.entity.CoreWorkerEntity;

import net.minecraft.client.model.HierarchicalModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.util.FastColor;
import net.minecraft.util.Mth;

/**
 * The Worker: a strider's body on two long legs, a tool box on its back and two arms reaching
 * forward. About 12 pixels wide and 20 tall, as its 0.75 × 1.225 hitbox. Grey while withering.
 */
public final class WorkerModel extends HierarchicalModel<CoreWorkerEntity> {

    /**
     * Fully opaque, with each colour channel at 0x8C (about 55%).
     */
    static final int GREY = 0xFF8C8C8C;

    private final ModelPart root, rightLeg, leftLeg, rightArm, leftArm;
    /** The colour the body is drawn in: grey while withering. */
    private int tint = -1;

    public WorkerModel(ModelPart root) {
        this.root = root;
        // These names must match the parts created in createBodyLayer.
        this.rightLeg = root.getChild("right_leg");
        this.leftLeg = root.getChild("left_leg");
        this.rightArm = root.getChild("right_arm");
        this.leftArm = root.getChild("left_arm");
    }

    public static LayerDefinition createBodyLayer() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.getRoot();
        // Model space runs down from the top; the feet stand at y 24.
        root.addOrReplaceChild("body", CubeListBuilder.create()
                .texOffs(0, 0).addBox(-6.0F, -4.0F, -6.0F, 12.0F, 8.0F, 12.0F)
                .texOffs(0, 20).addBox(-4.0F, -7.0F, 1.0F, 8.0F, 3.0F, 5.0F), PartPose.offset(0.0F, 9.0F, 0.0F));
        // The body spans y 5–13, so legs hung from y 13 and 11 pixels long end at y 24, the feet.
        root.addOrReplaceChild("right_leg", CubeListBuilder.create().texOffs(48, 0)
                .addBox(-1.5F, 0.0F, -1.5F, 3.0F, 11.0F, 3.0F), PartPose.offset(-3.5F, 13.0F, 0.0F));
        root.addOrReplaceChild("left_leg", CubeListBuilder.create().texOffs(48, 0)
                .addBox(-1.5F, 0.0F, -1.5F, 3.0F, 11.0F, 3.0F), PartPose.offset(3.5F, 13.0F, 0.0F));
        // The arms pivot at the body's front, y 8 and z −4, and extend 8 pixels further forward to
        // z −12.
        root.addOrReplaceChild("right_arm", CubeListBuilder.create().texOffs(36, 20)
                .addBox(-1.0F, -1.0F, -8.0F, 2.0F, 2.0F, 8.0F), PartPose.offset(-6.5F, 8.0F, -4.0F));
        root.addOrReplaceChild("left_arm", CubeListBuilder.create().texOffs(36, 20)
                .addBox(-1.0F, -1.0F, -8.0F, 2.0F, 2.0F, 8.0F), PartPose.offset(6.5F, 8.0F, -4.0F));
        // The 64×32 sheet holds the body at (0,0), the back box at (0,20), the legs at (48,0) and
        // the arms at (36,20).
        return LayerDefinition.create(mesh, 64, 32);
    }

    @Override
    public ModelPart root() {
        return root;
    }

    @Override
    public void setupAnim(CoreWorkerEntity worker, float limbSwing, float limbSwingAmount, float ageInTicks,
                          float netHeadYaw, float headPitch) {
        // The legs stride in turn; the arms sway a little with them, and rise and fall together in a hit.
        float swing = Mth.cos(limbSwing * 0.6662F) * 1.4F * limbSwingAmount;
        // attackTime runs from 0 to 1 over a hit, so hit peaks at 1 radian at mid-hit and is back
        // to 0 at both ends.
        float hit = Mth.sin(attackTime * (float) Math.PI);
        rightLeg.xRot = swing;
        leftLeg.xRot = -swing;
        // Each arm sways at a fifth of its own side's leg angle, in the opposite direction, and
        // both arms take the same hit offset so they move together.
        rightArm.xRot = -0.2F * swing - hit;
        leftArm.xRot = 0.2F * swing - hit;
        tint = ColonyWithering.withering(worker) ? GREY : -1;
    }

    @Override
    public void renderToBuffer(PoseStack pose, VertexConsumer out, int light, int overlay, int color) {
        // A tint of -1 leaves the colour unchanged; GREY scales each channel to about 55%.
        super.renderToBuffer(pose, out, light, overlay, FastColor.ARGB32.multiply(color, tint));
    }

    /**
     * Moves the pose to the tip of the right arm, turned as a hand holds an item: for an arm that reaches
     * forward rather than hangs, that is half a turn about the arm.
     */
    public void translateToHand(PoseStack pose) {
        // This applies the arm's pivot and current rotation, so the item follows the arm's swing.
        rightArm.translateAndRotate(pose);
        // In blocks, −0.5 on z is 8 pixels, the arm's length, which moves the item from the
        // shoulder to the arm's tip.
        pose.translate(-1.0F / 16.0F, -0.125F, -0.5F);
        pose.mulPose(Axis.ZP.rotationDegrees(180.0F));
    }
}
