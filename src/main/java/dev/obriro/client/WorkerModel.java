package dev.obriro.client;

import dev.obriro.entity.CoreWorkerEntity;

import net.minecraft.client.model.HierarchicalModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.util.Mth;

/**
 * The Worker: a strider's body on two long legs, a tool box on its back and two arms reaching
 * forward. About 12 pixels wide and 20 tall, as its 0.75 × 1.225 hitbox.
 */
public final class WorkerModel extends HierarchicalModel<CoreWorkerEntity> {

    private final ModelPart root, rightLeg, leftLeg, rightArm, leftArm;

    public WorkerModel(ModelPart root) {
        this.root = root;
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
        root.addOrReplaceChild("right_leg", CubeListBuilder.create().texOffs(48, 0)
                .addBox(-1.5F, 0.0F, -1.5F, 3.0F, 11.0F, 3.0F), PartPose.offset(-3.5F, 13.0F, 0.0F));
        root.addOrReplaceChild("left_leg", CubeListBuilder.create().texOffs(48, 0)
                .addBox(-1.5F, 0.0F, -1.5F, 3.0F, 11.0F, 3.0F), PartPose.offset(3.5F, 13.0F, 0.0F));
        root.addOrReplaceChild("right_arm", CubeListBuilder.create().texOffs(36, 20)
                .addBox(-1.0F, -1.0F, -8.0F, 2.0F, 2.0F, 8.0F), PartPose.offset(-6.5F, 8.0F, -4.0F));
        root.addOrReplaceChild("left_arm", CubeListBuilder.create().texOffs(36, 20)
                .addBox(-1.0F, -1.0F, -8.0F, 2.0F, 2.0F, 8.0F), PartPose.offset(6.5F, 8.0F, -4.0F));
        return LayerDefinition.create(mesh, 64, 32);
    }

    @Override
    public ModelPart root() {
        return root;
    }

    @Override
    public void setupAnim(CoreWorkerEntity worker, float limbSwing, float limbSwingAmount, float ageInTicks,
                          float netHeadYaw, float headPitch) {
        // The legs stride in turn; the arms sway a little with them.
        float swing = Mth.cos(limbSwing * 0.6662F) * 1.4F * limbSwingAmount;
        rightLeg.xRot = swing;
        leftLeg.xRot = -swing;
        rightArm.xRot = -0.2F * swing;
        leftArm.xRot = 0.2F * swing;
    }
}
