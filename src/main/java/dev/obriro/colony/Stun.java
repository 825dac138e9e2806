/*
 * Registers a stun effect by key and tracks the living bodies given it. stun applies the effect
 * for 20 ticks and remembers the body. tick, given a server level, walks the remembered bodies in
 * that level. While the effect lasts, it halts their item use, their navigation, and their
 * horizontal and upward motion. It drops each body once the effect ends or the body is removed.
 */
package dev.obriro.colony;

import dev.obriro.ObriRoMod;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;

import org.jetbrains.annotations.Nullable;

/**
 * The Heartwood Guardian's stun: a stunned body cannot use items, interact, attack, place blocks
 * or shoot, its own direct hits do nothing, and a stunned mob stands still.
 */
public final class Stun {
    public static final ResourceKey<MobEffect> EFFECT = ResourceKey.create(Registries.MOB_EFFECT, ObriRoMod.id("stun"));
    static final int COLOR = 0xC9B27C;
    /** The bite stuns for one second. */
    static final int TICKS = 20;

    /** Bodies given the stun, held here so the tick finds them without a level scan. */
    private static final Set<LivingEntity> STUNNED = Collections.newSetFromMap(new WeakHashMap<>());

    private Stun() {
    }

    public static Holder<MobEffect> effect() {
        // Looks the effect up by key on each call, and throws if it is not registered.
        return BuiltInRegistries.MOB_EFFECT.getHolderOrThrow(EFFECT);
    }

    /** Stuns the body; returns whether the effect took. */
    public static boolean stun(LivingEntity target) {
        // The effect has amplifier 0, is not ambient, and shows its particles and icon. A dead
        // body, or one that refuses the effect, is not tracked.
        if (!target.isAlive() || !target.addEffect(new MobEffectInstance(effect(), TICKS, 0, false, true, true))) return false;
        STUNNED.add(target);
        return true;
    }

    public static boolean stunned(@Nullable Entity entity) {
        // Reads the effect itself, so the stun counts from any source, tracked or not.
        return entity instanceof LivingEntity body && body.hasEffect(effect());
    }

    /** Holds this level's stunned bodies still; forgets those the stun has left. */
    public static void tick(ServerLevel level) {
        if (STUNNED.isEmpty()) return;
        STUNNED.removeIf(body -> {
            // Bodies in other levels are left for their own level's tick, but removed bodies are
            // forgotten by any level's tick.
            if (body.level() != level) return body.isRemoved();
            if (body.isRemoved() || !stunned(body)) return true;
            body.stopUsingItem();
            if (body instanceof Mob mob) mob.getNavigation().stop();
            // Horizontal motion is zeroed and upward motion cut, but falling speed is kept, so a
            // stunned body still drops.
            body.setDeltaMovement(0, Math.min(0, body.getDeltaMovement().y), 0);
            return false;
        });
    }

    public static final class Stunned extends MobEffect {
        public Stunned() {
            // The effect registers as harmful with the class's colour and overrides nothing;
            // stopping the body is done by tick.
            super(MobEffectCategory.HARMFUL, COLOR);
        }
    }
}
