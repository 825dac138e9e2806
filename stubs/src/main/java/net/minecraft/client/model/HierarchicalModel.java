// Stand-in for Minecraft's net.minecraft.client.model.HierarchicalModel: only what the mod calls.
package net.minecraft.client.model;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.world.entity.Entity;

/** A model whose parts hang under one root part. */
public abstract class HierarchicalModel<E extends Entity> {
    public abstract ModelPart root();

    public abstract void setupAnim(E entity, float limbSwing, float limbSwingAmount, float ageInTicks,
                                   float netHeadYaw, float headPitch);
}
