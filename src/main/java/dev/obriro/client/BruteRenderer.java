package dev.obriro.client;

import dev.obriro.ObriRoMod;
import dev.obriro.entity.CoreBruteEntity;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.HumanoidMobRenderer;
import net.minecraft.resources.ResourceLocation;

/**
 * The Brute: a plant-brute on the zombie's body, its arms swinging as a humanoid's rather than
 * held out, with its backpack on.
 */
public final class BruteRenderer extends HumanoidMobRenderer<CoreBruteEntity, HumanoidModel<CoreBruteEntity>> {

    static final ResourceLocation TEXTURE = ObriRoMod.id("textures/entity/brute.png");

    public BruteRenderer(EntityRendererProvider.Context context) {
        super(context, new HumanoidModel<>(context.bakeLayer(ModelLayers.ZOMBIE)), 0.5F);
        addLayer(new BruteBackpackLayer(this, context.bakeLayer(BruteBackpackLayer.BRUTE_BACKPACK_LAYER)));
    }

    @Override
    public ResourceLocation getTextureLocation(CoreBruteEntity brute) {
        return TEXTURE;
    }
}
