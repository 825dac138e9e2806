/*
 * Draws the worker with WorkerModel and adds a layer that renders its main-hand item at the
 * model's right hand. The arm swing is redirected through workSwing: while the unit's working flag
 * is set, a repeating swing replaces the normal attack animation. The model then reads that value
 * as attackTime in its setupAnim.
 */
package dev.obriro.client;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.obriro.ObriRoMod;
import dev.obriro.colony.UnitTools;
import dev.obriro.entity.CoreWorkerEntity;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.ItemDisplayContext;

/** The Worker, drawn with {@link WorkerModel}, with what it holds in its right hand. */
public final class WorkerRenderer extends MobRenderer<CoreWorkerEntity, WorkerModel> {

    /**
     * bakeLayer looks up this location, so a layer definition must be registered under it before
     * renderers are created.
     */
    public static final ModelLayerLocation WORKER_LAYER = new ModelLayerLocation(ObriRoMod.id("worker"), "main");
    static final ResourceLocation TEXTURE = ObriRoMod.id("textures/entity/worker.png");
    /** A working unit's arms swing as in a hit once every this many ticks. */
    static final float WORK_SWING = 10.0F;

    public WorkerRenderer(EntityRendererProvider.Context context) {
        // The last argument gives the worker a shadow of radius 0.5.
        super(context, new WorkerModel(context.bakeLayer(WORKER_LAYER)), 0.5F);
        // This layer runs after the model has been posed for the frame, so translateToHand sees
        // the arm's current angle.
        addLayer(new RenderLayer<>(this) {
            @Override
            public void render(PoseStack pose, MultiBufferSource buffers, int light, CoreWorkerEntity worker, float limbSwing,
                               float limbSwingAmount, float partialTick, float ageInTicks, float netHeadYaw, float headPitch) {
                // Pushing and popping keeps the hand transform from leaking into later layers.
                pose.pushPose();
                getParentModel().translateToHand(pose);
                Minecraft.getInstance().getItemRenderer().renderStatic(worker.getMainHandItem(),
                        ItemDisplayContext.THIRD_PERSON_RIGHT_HAND, light, OverlayTexture.NO_OVERLAY, pose, buffers,
                        worker.level(), worker.getId());
                pose.popPose();
            }
        });
    }

    @Override
    public ResourceLocation getTextureLocation(CoreWorkerEntity worker) {
        return TEXTURE;
    }

    @Override
    protected float getAttackAnim(CoreWorkerEntity worker, float partialTick) {
        // The value returned here is what the model receives as attackTime, so the work swing
        // drives the same arm motion as a real hit.
        return workSwing(worker, partialTick, super.getAttackAnim(worker, partialTick));
    }

    /** A unit at work swings its arms as in a hit, once every {@link #WORK_SWING} ticks; otherwise as it hits. */
    static <T extends Mob & UnitTools.Shows> float workSwing(T unit, float partialTick, float hit) {
        // At tickCount 23 and partialTick 0.5: 23.5 % 10 = 3.5, which divided by 10 gives 0.35.
        // The value ramps from 0 to 1 over each 10 ticks and then jumps back to 0.
        return unit.getEntityData().get(unit.obriRo$workingData())
                ? (unit.tickCount + partialTick) % WORK_SWING / WORK_SWING : hit;
    }
}
