package dev.obriro.client;

import dev.obriro.ObriRoMod;
import dev.obriro.entity.CoreWorkerEntity;

import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.resources.ResourceLocation;

/** The Worker, drawn with {@link WorkerModel}. */
public final class WorkerRenderer extends MobRenderer<CoreWorkerEntity, WorkerModel> {

    public static final ModelLayerLocation WORKER_LAYER = new ModelLayerLocation(ObriRoMod.id("worker"), "main");
    static final ResourceLocation TEXTURE = ObriRoMod.id("textures/entity/worker.png");

    public WorkerRenderer(EntityRendererProvider.Context context) {
        super(context, new WorkerModel(context.bakeLayer(WORKER_LAYER)), 0.5F);
    }

    @Override
    public ResourceLocation getTextureLocation(CoreWorkerEntity worker) {
        return TEXTURE;
    }
}
