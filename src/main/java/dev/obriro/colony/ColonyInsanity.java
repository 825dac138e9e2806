/*
 * Turns a claimed death into a timed insanity effect and keeps the player told how far the nearest
 * Core is. make swaps The Core Must Grow for insanity, restores health and stores a colony mark in
 * the player's persistent data; the effect fires once a second to resend the madness sense; cured
 * removes the mark when the effect ends. drankMilk is the only early removal, as the effect lists
 * no default cures, while mayNotMine and theCores are the checks on blocks and targets.
 */
package dev.obriro.colony;

import dev.obriro.ObriRoMod;
import dev.obriro.block.entity.CoreBlockEntity;
import dev.obriro.entity.HeartLike;
import dev.obriro.network.ColonyNetwork;

import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.common.EffectCure;

import org.jetbrains.annotations.Nullable;

/**
 * Insanity: a player whose death The Core Must Grow claims goes insane instead of dying, tied to
 * that colony. An insane player cannot attack the Cores or mine the colony's blocks, senses the
 * nearest Core, and is cured by milk or when the effect ends; dying insane leaves a carcass
 * ({@link CoreMustGrow#diedOfIt}).
 */
public final class ColonyInsanity {
    /**
     * Registry key of the effect; effect() resolves it on each call.
     */
    public static final ResourceKey<MobEffect> EFFECT = ResourceKey.create(Registries.MOB_EFFECT, ObriRoMod.id("insanity"));
    public static final Insanity INSANITY_EFFECT = new Insanity();
    /** The lines drawn beside the effect's icon; no more than two fit. */
    public static final String[] LINE_KEYS = {"effect.core_colony.insanity.line1", "effect.core_colony.insanity.line2"};
    /**
     * The effect's colour, packed as 0xRRGGBB.
     */
    static final int COLOR = 0x6B2E8F;
    /** Five minutes of insanity. */
    static final int TICKS = 6_000;
    /** How far the madness senses a Core. */
    static final int SENSE_RANGE = 512;

    private ColonyInsanity() {
    }

    public static Holder<MobEffect> effect() {
        // getHolderOrThrow throws when the key is missing, so a call before the effect is
        // registered fails at once.
        return BuiltInRegistries.MOB_EFFECT.getHolderOrThrow(EFFECT);
    }

    public static boolean has(LivingEntity body) {
        return body.hasEffect(effect());
    }

    /**
     * The player goes insane instead of dying: back to full health, The Core Must Grow taken off,
     * and marked with the colony, so a death in insanity leaves that colony's carcass.
     */
    public static void make(ServerLevel level, Player player, @Nullable BlockPos core, @Nullable UUID coreId) {
        // Both forms of The Core Must Grow go first, so the two effects are never held together.
        player.removeEffect(CoreMustGrow.effect());
        player.removeEffect(CoreMustGrow.hidden());
        player.setHealth(player.getMaxHealth());
        // Amplifier 0, not ambient, with particles and an icon shown; TICKS of 6000 is five
        // minutes at 20 ticks a second.
        player.addEffect(new MobEffectInstance(effect(), TICKS, 0, false, true, true));
        // A null core or coreId is left out of the mark, and the mark replaces any earlier one
        // stored under CoreMustGrow.MARK.
        CompoundTag mark = new CompoundTag();
        if (core != null) mark.putLong("core", core.asLong());
        if (coreId != null) mark.putUUID("coreId", coreId);
        player.getPersistentData().put(CoreMustGrow.MARK, mark);
        // The first sense is sent now rather than waiting for the effect's first once-a-second
        // firing.
        if (player instanceof ServerPlayer server) sense(level, server);
        ObriRoMod.LOGGER.info("{} goes insane at {} (the colony at {})", player.getName().getString(),
                player.blockPosition().toShortString(), core == null ? "?" : core.toShortString());
    }

    /** Sends the player the madness sense: how far the nearest Core is, and whether it is rooted or hurting. */
    public static void sense(ServerLevel level, ServerPlayer player) {
        // Looks only at loaded Cores within SENSE_RANGE of 512 blocks; none found gives the
        // NO_CORE distance.
        CoreBlockEntity core = LoadedCoreIndex.nearest(level, player.blockPosition(), SENSE_RANGE).orElse(null);
        float distance = core == null ? ColonyNetwork.MadnessSense.NO_CORE
                : (float) Math.sqrt(core.seat().distToCenterSqr(player.position()));
        ColonyNetwork.send(player, new ColonyNetwork.MadnessSense(distance,
                CoreMustGrow.has(player) && CoreMustGrow.rooted(level, player), player.hurtTime > 0));
    }

    /** The colony's own blocks are not to be mined. */
    public static boolean mayNotMine(BlockState state) {
        // Any block registered under the core_colony namespace counts, whatever its kind.
        return "core_colony".equals(BuiltInRegistries.BLOCK.getKey(state.getBlock()).getNamespace());
    }

    /** Whether the target is one of the Cores' hearts. */
    public static boolean theCores(Entity target) {
        return target instanceof HeartLike;
    }

    /** The effect is gone: the mark goes with it. */
    public static void cured(LivingEntity body) {
        // With the mark gone, a later death no longer counts as dying insane for that colony.
        body.getPersistentData().remove(CoreMustGrow.MARK);
        ObriRoMod.LOGGER.info("{} is cured of insanity", body.getName().getString());
    }

    /** Only milk cures insanity early. */
    public static void drankMilk(Player player) {
        // The effect lists no cures of its own (see fillEffectCures), so this removal is all that
        // milk does to it.
        player.removeEffect(effect());
    }

    public static final class Insanity extends MobEffect {
        Insanity() {
            super(MobEffectCategory.HARMFUL, COLOR);
        }

        /**
         * Fires at durations 1, 1 + SECOND, 1 + 2 * SECOND and so on, so the last firing is at
         * duration 1; a zero or negative duration never fires.
         */
        @Override
        public boolean shouldApplyEffectTickThisTick(int duration, int amplifier) {
            // Once a second, as The Core Must Grow.
            return duration > 0 && (duration - 1) % CoreMustGrow.SECOND == 0;
        }

        @Override
        public boolean applyEffectTick(LivingEntity body, int amplifier) {
            // Only server players are sent the sense; returning true keeps the effect in place.
            if (body instanceof ServerPlayer player && player.level() instanceof ServerLevel level) sense(level, player);
            return true;
        }

        @Override
        public void fillEffectCures(Set<EffectCure> cures, MobEffectInstance effect) {
            // No default cures: milk is handled by drankMilk.
        }
    }
}
