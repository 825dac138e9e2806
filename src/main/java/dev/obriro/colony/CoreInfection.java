package dev.obriro.colony;

import dev.obriro.ObriRoMod;
import dev.obriro.block.entity.CoreBlockEntity;
import dev.obriro.config.ColonyConfig;

import java.util.ArrayDeque;
import java.util.Collections;
import java.util.Deque;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.neoforge.common.EffectCure;

import org.jetbrains.annotations.Nullable;

/**
 * The Mites' infection of a living body: the effect, its doses of damage, and
 * what happens when the body survives or dies of it.
 */
public final class CoreInfection {
	public static final ResourceKey<MobEffect> EFFECT = ResourceKey.create(Registries.MOB_EFFECT, ObriRoMod.id("mite_infection"));
	public static final ResourceKey<DamageType> DAMAGE = ResourceKey.create(Registries.DAMAGE_TYPE, ObriRoMod.id("mite_infection"));
	public static final int DOSE_TICKS = 20;

	/** Total damage of the whole infection, from {@link ColonyConfig}. */
	public static float total() { return (float) ColonyConfig.get(ColonyConfig.INFECTION_DAMAGE); }
	/** Length of the infection in ticks, from {@link ColonyConfig}. */
	public static int ticks() { return ColonyConfig.ticks(ColonyConfig.INFECTION_SECONDS); }
	/**
	 * Example: 10 seconds is 200 ticks, giving 10 doses. A total of 20 damage makes each dose 2.0.
	 */
	public static int doses() { return ticks() / 20; }
	public static float dose() { return total() / doses(); }
	public static final int NAUSEA_TICKS = 20;
	public static final int NAUSEA_AMPLIFIER = 255;

	/**
	 * Persistent-data key of the infection mark: the seat and id of the Core
	 * that caused the infection, if any.
	 */
	public static final String MARK = "core_colony_mite_infection";

	/** Colour of the effect. */
	public static final int COLOR = 0xD43CF5;

	/**
	 * Bounded to the last 256 deaths; the oldest is dropped first.
	 */
	private static final Deque<UUID> RECENT = new ArrayDeque<>();
	private static final int RECENT_MAX = 256;

	private CoreInfection() { }

	public static Holder<MobEffect> effect() {
		return BuiltInRegistries.MOB_EFFECT.getHolderOrThrow(EFFECT);
	}

	public static boolean infected(LivingEntity body) { return body.hasEffect(effect()); }

	/** Bodies that refused the effect when {@link #infect} tried to add it; weak and memory-only. */
	private static final Set<LivingEntity> REFUSED = Collections.newSetFromMap(new WeakHashMap<>());

	public static boolean refuses(LivingEntity body) { return REFUSED.contains(body); }

	/** Whether {@link #infect} may try to infect this body. */
	public static boolean canInfect(LivingEntity body) {
		// An infected body is never infected again, so a running infection and its mark are not
		// restarted.
		return !infected(body) && body.canBeAffected(new MobEffectInstance(effect(), ticks()));
	}

	/**
	 * Puts the Mites' infection on a body and marks it with the causing Core.
	 *
	 * @return whether it did infect
	 */
	public static boolean infect(LivingEntity body, @Nullable CoreBlockEntity core) {
		if (!canInfect(body)) return false;
		if (!body.addEffect(new MobEffectInstance(effect(), ticks(), 0, false, true, true))) {
			REFUSED.add(body);
			return false;
		}
		var mark = new CompoundTag();
		// Without a core the mark is empty: the body counts as marked, but colonyOf returns null.
		if (core != null) { mark.putLong("core", core.seat().asLong()); mark.putUUID("coreId", core.coreId()); }
		body.getPersistentData().put(MARK, mark);
		return true;
	}

	/** The seat of the Core that caused this body's infection, or {@code null} if none is recorded. */
	public static @Nullable BlockPos colonyOf(LivingEntity body) {
		var data = body.getPersistentData();
		if (!data.contains(MARK, net.minecraft.nbt.Tag.TAG_COMPOUND)) return null;
		var tag = data.getCompound(MARK);
		return tag.contains("core", net.minecraft.nbt.Tag.TAG_LONG) ? BlockPos.of(tag.getLong("core")) : null;
	}

	/** The damage source of the infection's doses. */
	public static DamageSource source(ServerLevel level) {
		return new DamageSource(level.registryAccess().registryOrThrow(Registries.DAMAGE_TYPE).getHolderOrThrow(DAMAGE));
	}

	/**
	 * One dose of damage. A body still alive after the last dose is cleared of
	 * the mark and gets a second of nausea.
	 */
	static void dose(ServerLevel level, LivingEntity body) {
		var effect = body.getEffect(effect());
		// Read before the damage. A duration of 1 is the last tick the effect applies a dose.
		boolean culminates = effect == null || effect.getDuration() <= 1;
		body.hurt(source(level), dose());
		// Only a body that survived the last dose loses its mark and gets nausea.
		if (culminates && body.isAlive()) {
			body.addEffect(new MobEffectInstance(MobEffects.CONFUSION, NAUSEA_TICKS, NAUSEA_AMPLIFIER));
			body.getPersistentData().remove(MARK);
			ObriRoMod.LOGGER.info("A {} at {} lived through the Mites' infection: {}", body.getType().toShortString(), body.blockPosition().toShortString(), "Nausea for a second");
		}
	}

	public static void diedOfMites(LivingEntity body, DamageSource source) {
		if (!(body.level() instanceof ServerLevel level)) return;
		BlockPos colony = colonyOf(body);
		// The mark is read before it is removed below.
		var mark = body.getPersistentData().getCompound(MARK);
		UUID origin = mark.hasUUID("coreId") ? mark.getUUID("coreId") : null;
		body.getPersistentData().remove(MARK);
		RECENT.addLast(body.getUUID());
		while (RECENT.size() > RECENT_MAX) RECENT.removeFirst();
		// The carcass goes to the marked Core only if it is loaded and still has the recorded id.
		var found = (colony != null && level.hasChunkAt(colony)) ? ColonyLookup.findCore(level, colony).orElse(null) : null;
		// A mark without an id accepts any Core found at the seat.
		CoreBlockEntity core = found instanceof CoreBlockEntity loaded && (origin == null || origin.equals(loaded.coreId())) ? loaded : null;
		BlockPos carrier = core != null ? core.carcasses().form(core, level, body) : ColonyCarcasses.layAlone(level, body);
		ObriRoMod.LOGGER.info("A {} died with the Mites' infection at {} (the colony at {}): {}",
				body.getType().toShortString(), body.blockPosition().toShortString(),
				colony == null ? "?" : colony.toShortString(),
				carrier == null ? "no room for a carcass" : (core == null ? "a carcass of no colony at " : "its Infected Carcass at ") + carrier.toShortString());
	}

	/** Whether this entity is among the last bodies that died of the infection. */
	public static boolean diedOfMitesLately(UUID body) { return RECENT.contains(body); }

	/** The infection effect: one dose per second. */
	public static final class Infection extends MobEffect {
		public Infection() {
			super(MobEffectCategory.HARMFUL, COLOR);
		}

		@Override
		public boolean shouldApplyEffectTickThisTick(int duration, int amplifier) {
			// Applies at durations 181, 161, …, 1 of a 200-tick effect: 10 doses, the last at
			// duration 1.
			return duration > 0 && (duration - 1) % 20 == 0;
		}

		@Override
		public boolean applyEffectTick(LivingEntity body, int amplifier) {
			if (body.level() instanceof ServerLevel level) dose(level, body);
			return true;
		}

		/** No cures: nothing removes the infection early. */
		@Override
		public void fillEffectCures(Set<EffectCure> cures, MobEffectInstance instance) {
		}
	}

}
