// Stand-in for Minecraft's net.minecraft.client.renderer.entity.LivingEntityRenderer: only what the mod calls.
package net.minecraft.client.renderer.entity;

import java.util.ArrayList;
import java.util.List;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.layers.RenderLayerParent;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.entity.LivingEntity;

/** Draws a living entity with its model, then each of its layers. */
public abstract class LivingEntityRenderer<T extends LivingEntity, M extends EntityModel<T>> extends EntityRenderer<T>
        implements RenderLayerParent<T, M> {
    protected M model;
    protected final List<RenderLayer<T, M>> layers = new ArrayList<>();

    protected LivingEntityRenderer(EntityRendererProvider.Context context, M model, float shadowRadius) {
        super(context);
        this.model = model;
        this.shadowRadius = shadowRadius;
    }

    public final boolean addLayer(RenderLayer<T, M> layer) {
        return layers.add(layer);
    }

    @Override
    public M getModel() {
        return model;
    }

    @Override
    public void render(T entity, float yaw, float partialTick, PoseStack pose, MultiBufferSource buffers, int light) {
        float age = entity.tickCount + partialTick;
        model.attackTime = getAttackAnim(entity, partialTick);
        // Limb swing, head yaw and pitch are always 0 here, and the pose is not flipped, rotated
        // to the body or scaled, unlike Minecraft.
        model.setupAnim(entity, 0, 0, age, 0, 0);
        // Always entityCutoutNoCull here; Minecraft's chooses by visibility and glow.
        model.renderToBuffer(pose, buffers.getBuffer(RenderType.entityCutoutNoCull(getTextureLocation(entity))), light,
                getOverlayCoords(entity, 0), -1);
        for (RenderLayer<T, M> layer : layers) layer.render(pose, buffers, light, entity, 0, 0, partialTick, age, 0, 0);
        super.render(entity, yaw, partialTick, pose, buffers, light);
    }

    protected float getAttackAnim(T entity, float partialTick) {
        return entity.getAttackAnim(partialTick);
    }

    /** The hurt and flash tint; the stand-in shows none. */
    public static int getOverlayCoords(LivingEntity entity, float whiteOverlayProgress) {
        return OverlayTexture.NO_OVERLAY;
    }
}
