/*
 * Builds two humanoid models that wear a mask on the head, one with the filter and one without.
 * model bakes both together on its first call. After that call neither field is null, so no mesh
 * is ever baked again and every later call only picks one by empty.
 */
package dev.obriro.client;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.world.entity.LivingEntity;

/**
 * The Gas Mask worn on the head: a face plate with its strap and, unless the mask is empty, the
 * filter in front. No model layer is registered for it, so it bakes its own mesh once.
 */
public final class GasMaskModel {
    private GasMaskModel() {}

    /**
     * withFilter comes from bake(false) and withoutFilter from bake(true).
     */
    private static HumanoidModel<LivingEntity> withFilter, withoutFilter;

    static HumanoidModel<?> model(boolean empty) {
        if (withFilter == null) {
            withFilter = bake(false);
            withoutFilter = bake(true);
        }
        return empty ? withoutFilter : withFilter;
    }

    private static HumanoidModel<LivingEntity> bake(boolean empty) {
        // A full humanoid mesh with the mask as a child of the head, so the mask turns with the
        // head part.
        MeshDefinition mesh = HumanoidModel.createMesh(CubeDeformation.NONE, 0.0F);
        // The 9 by 5 by 1 face plate sits at z -5, just in front of a head spanning -4 to 4. The 9
        // by 1 by 9 strap rings the head, inflated by 0.1.
        CubeListBuilder mask = CubeListBuilder.create()
                .texOffs(0, 0).addBox(-4.5F, -6.0F, -5.0F, 9.0F, 5.0F, 1.0F)
                .texOffs(0, 6).addBox(-4.5F, -5.0F, -4.5F, 9.0F, 1.0F, 9.0F, new CubeDeformation(0.1F));
        // The filter reaches from z -8 to -5 in front of the plate, and is added only when empty
        // is false.
        if (!empty) mask.texOffs(0, 16).addBox(-2.0F, -4.5F, -8.0F, 4.0F, 4.0F, 3.0F);
        mesh.getRoot().getChild("head").addOrReplaceChild("mask", mask, PartPose.ZERO);
        return new HumanoidModel<>(LayerDefinition.create(mesh, 64, 32).bakeRoot());
    }
}
