// Stand-in for Minecraft's net.minecraft.world.item.alchemy.PotionContents: only what the mod calls.
package net.minecraft.world.item.alchemy;

import java.util.List;

import net.minecraft.world.effect.MobEffectInstance;

/** The effects a potion, arrow or cloud carries. */
public record PotionContents(List<MobEffectInstance> customEffects) {
    /**
     * Only the custom effects; Minecraft also yields the base potion's effects.
     */
    public Iterable<MobEffectInstance> getAllEffects() {
        return customEffects;
    }
}
