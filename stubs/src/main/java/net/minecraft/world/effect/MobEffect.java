// Stand-in for Minecraft's net.minecraft.world.effect.MobEffect: only what the mod calls.
package net.minecraft.world.effect;

import java.util.Set;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.neoforge.common.EffectCure;

public class MobEffect {
    private final MobEffectCategory category;
    private final int color;

    protected MobEffect(MobEffectCategory category, int color) {
        this.category = category;
        this.color = color;
    }

    public MobEffectCategory getCategory() {
        return category;
    }

    public int getColor() {
        return color;
    }

    public String getDescriptionId() {
        ResourceLocation key = BuiltInRegistries.MOB_EFFECT.getKey(this);
        return "effect." + key.getNamespace() + "." + key.getPath();
    }

    public Component getDisplayName() {
        return Component.translatable(getDescriptionId());
    }

    public boolean applyEffectTick(LivingEntity entity, int amplifier) {
        return true;
    }

    public boolean shouldApplyEffectTickThisTick(int duration, int amplifier) {
        return false;
    }

    /**
     * Adds no cures in this stub, while NeoForge's MobEffect adds the default cures, such as milk.
     */
    public void fillEffectCures(Set<EffectCure> cures, MobEffectInstance effect) {
    }
}
