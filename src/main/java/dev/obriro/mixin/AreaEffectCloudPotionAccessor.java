/*
 * A Mixin accessor applied to AreaEffectCloud that returns its private potionContents field
 * through a getter carrying the mod's prefix.
 */
package dev.obriro.mixin;

import net.minecraft.world.entity.AreaEffectCloud;
import net.minecraft.world.item.alchemy.PotionContents;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Lets the effects a cloud carries be read.
 */
@Mixin(AreaEffectCloud.class)
public interface AreaEffectCloudPotionAccessor {
    @Accessor("potionContents")
    PotionContents obriRo$potionContents();
}
