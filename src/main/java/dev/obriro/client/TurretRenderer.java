/*
 * Draws the turret with the standard shulker model, baked from the shulker model layer. The
 * texture is chosen fresh each time it is asked for: the grey one while the turret is withering,
 * otherwise the normal one.
 */
package dev.obriro.client;

import dev.obriro.ObriRoMod;
import dev.obriro.colony.ColonyWithering;
import dev.obriro.entity.CoreTurretEntity;

import net.minecraft.client.model.ShulkerModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.resources.ResourceLocation;

/**
 * The Turret: a bud in the shulker's shell, opening as far as its peek amount, which follows its
 * extension. Grey when withering.
 */
public final class TurretRenderer extends MobRenderer<CoreTurretEntity, ShulkerModel<CoreTurretEntity>> {

    static final ResourceLocation TEXTURE = ObriRoMod.id("textures/entity/turret.png");
    static final ResourceLocation GREY = ObriRoMod.id("textures/entity/turret_grey.png");

    public TurretRenderer(EntityRendererProvider.Context context) {
        // A shadow radius of 0 means no shadow is drawn under the turret.
        super(context, new ShulkerModel<>(context.bakeLayer(ModelLayers.SHULKER)), 0.0F);
    }

    @Override
    public ResourceLocation getTextureLocation(CoreTurretEntity turret) {
        // This is checked every time the texture is requested, so the turret goes grey as soon as
        // withering starts and back as soon as it ends.
        return ColonyWithering.withering(turret) ? GREY : TEXTURE;
    }
}
