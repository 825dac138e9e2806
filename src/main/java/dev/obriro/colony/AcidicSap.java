/*
 * The acidic-sap effect and the checks that read it. STUCK_EFFECT names the registered effect, and
 * effect() looks it up each time it is called. dose applies or lengthens the effect, and drankMilk
 * removes it. stuck, placeBlocked and hitDamage only ask whether the effect is present, so every
 * rule ends the moment the effect is gone.
 */
package dev.obriro.colony;

import dev.obriro.ObriRoMod;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

import org.jetbrains.annotations.Nullable;

/**
 * Acidic sap from a Guardian's bite: the victim is stuck, cannot place blocks and hits weaker,
 * until the effect ends or it drinks milk. Stuck animals are not drawn by the Pleasant Smell.
 */
public final class AcidicSap {
    /**
     * effect() looks the effect up by this key with getHolderOrThrow, so it must be registered
     * under this key before any method here is called.
     */
    public static final ResourceKey<MobEffect> STUCK_EFFECT = ResourceKey.create(Registries.MOB_EFFECT, ObriRoMod.id("acidic_sap"));
    static final int COLOR = 0x9ACD32;
    /** Each dose lasts ten seconds; a dose on a stuck body adds to what is left. */
    static final int DOSE_TICKS = 200;
    /** The share of its hit's damage a stuck attacker still deals. */
    static final float HIT_SHARE = 0.5F;

    private AcidicSap() {
    }

    public static Holder<MobEffect> effect() {
        return BuiltInRegistries.MOB_EFFECT.getHolderOrThrow(STUCK_EFFECT);
    }

    /** One dose of sap after a Guardian's bite lands. */
    public static void dose(LivingEntity body) {
        // A body with 150 ticks left gets a new instance of 150 + 200 = 350 ticks; a body without
        // the effect gets 200.
        MobEffectInstance running = body.getEffect(effect());
        int left = running == null ? 0 : running.getDuration();
        // Amplifier 0, not ambient, with particles and icon shown.
        body.addEffect(new MobEffectInstance(effect(), left + DOSE_TICKS, 0, false, true, true));
    }

    /** Milk washes the sap off. */
    public static void drankMilk(LivingEntity body) {
        body.removeEffect(effect());
    }

    public static boolean stuck(LivingEntity body) {
        return body.hasEffect(effect());
    }

    public static boolean placeBlocked(@Nullable Entity placer) {
        // A null or non-living placer never counts as stuck.
        return placer instanceof LivingEntity body && stuck(body);
    }

    /** A stuck attacker's own direct hits deal only part of their damage. */
    public static float hitDamage(@Nullable Entity attacker, DamageSource source, float amount) {
        // Only hits where the attacker is also the direct entity are cut, so a stuck archer's
        // arrow still deals full damage. A direct hit of 8 becomes 4.
        return attacker instanceof LivingEntity body && source.getDirectEntity() == attacker && stuck(body)
                ? amount * HIT_SHARE : amount;
    }

    /**
     * A harmful effect with no behaviour of its own; its rules live in the static checks above.
     */
    public static final class Stuck extends MobEffect {
        public Stuck() {
            super(MobEffectCategory.HARMFUL, COLOR);
        }
    }
}
