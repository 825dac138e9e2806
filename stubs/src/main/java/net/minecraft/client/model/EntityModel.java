// Stand-in for Minecraft's net.minecraft.client.model.EntityModel: only what the mod calls.
package net.minecraft.client.model;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.world.entity.Entity;

/** A model posed for an entity each frame and sent to a vertex consumer. */
public abstract class EntityModel<T extends Entity> {
    /** How far through a swing of the arm the entity is, 0 to 1, set by its renderer before {@link #setupAnim}. */
    public float attackTime;

    public abstract void setupAnim(T entity, float limbSwing, float limbSwingAmount, float ageInTicks,
                                   float netHeadYaw, float headPitch);

    public abstract void renderToBuffer(PoseStack pose, VertexConsumer out, int light, int overlay, int color);
}
