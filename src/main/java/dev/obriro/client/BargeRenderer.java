package dev.obriro.client;

import dev.obriro.ObriRoMod;
import dev.obriro.entity.CoreBargeEntity;

import net.minecraft.client.model.SkeletonModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.HumanoidMobRenderer;
import net.minecraft.resources.ResourceLocation;

/** The Barge: a hunched archer on the skeleton's body, which aims the bow it holds. */
public final class BargeRenderer extends HumanoidMobRenderer<CoreBargeEntity, SkeletonModel<CoreBargeEntity>> {

    static final ResourceLocation TEXTURE = ObriRoMod.id("textures/entity/barge.png");

    public BargeRenderer(EntityRendererProvider.Context context) {
        super(context, new SkeletonModel<>(context.bakeLayer(ModelLayers.SKELETON)), 0.5F);
    }

    @Override
    public ResourceLocation getTextureLocation(CoreBargeEntity barge) {
        return TEXTURE;
    }
}
