// Stand-in for Minecraft's net.minecraft.client.model.ShulkerModel: only what the mod calls.
package net.minecraft.client.model;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.world.entity.monster.Shulker;

/** The shell, lid and head of shulkers; on the host the lid follows the peek. */
public class ShulkerModel<T extends Shulker> extends EntityModel<T> {
    private final ModelPart root;

    public ShulkerModel(ModelPart root) {
        this.root = root;
    }

    /**
     * Empty here, so the lid and head keep their baked pose whatever the peek or head angle.
     */
    @Override
    public void setupAnim(T entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch) {
    }

    @Override
    public void renderToBuffer(PoseStack pose, VertexConsumer out, int light, int overlay, int color) {
        root.render(pose, out, light, overlay, color);
    }
}
