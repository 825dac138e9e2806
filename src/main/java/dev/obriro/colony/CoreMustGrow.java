package dev.obriro.colony;

import dev.obriro.ObriRoMod;
import dev.obriro.block.entity.CoreBlockEntity;
import dev.obriro.config.ColonyConfig;
import dev.obriro.item.GasMaskItem;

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
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.common.EffectCure;
import net.neoforged.neoforge.common.EffectCures;

import org.jetbrains.annotations.Nullable;

/**
 * The Core Must Grow: breathing miasma past a grace period gives this effect, which marks the body
 * with the colony that gave it. A mob dying with it becomes a thrall ({@link ColonyThralls}) or a
 * tree, a player goes into {@link ColonyInsanity}; a player dying of it leaves a carcass
 * ({@link ColonyCarcasses}). The hidden effect kills its bearer when it runs out.
 */
public final class CoreMustGrow {
	public static final ResourceKey<MobEffect> EFFECT =
			ResourceKey.create(Registries.MOB_EFFECT, ObriRoMod.id("core_must_grow"));
	public static final ResourceKey<MobEffect> HIDDEN =
			ResourceKey.create(Registries.MOB_EFFECT, ObriRoMod.id("core_must_grow_hidden"));
	public static final ResourceKey<DamageType> DAMAGE =
			ResourceKey.create(Registries.DAMAGE_TYPE, ObriRoMod.id("core_must_grow"));
	public static final Growth GROWTH_EFFECT = new Growth();
	public static final Hidden HIDDEN_EFFECT = new Hidden();

	/** Persistent-data key of the colony that gave a body the effect. */
	public static final String MARK = "core_colony_must_grow";

	/** Persistent-data key of the game time from which the growth damage applies to a body. */
	public static final String SEEDED_UNTIL = "core_colony_seeded_until";

	/** The effects' colour. */
	public static final int COLOR = 0x5E8C31;

	/** Seconds of breathing miasma before the effect is given. */
	public static int graceSeconds() {
		return ColonyConfig.get(ColonyConfig.GROWTH_GRACE_SECONDS);
	}

	/** The grace used while a colony's biomass has quick miasma. */
	public static int rewardedGraceSeconds() {
		return ColonyConfig.get(ColonyConfig.GROWTH_GRACE_REWARDED_SECONDS);
	}

	/** The grace in {@code core}'s colony: the rewarded one while its biomass has quick miasma. */
	public static int graceSeconds(@Nullable CoreBlockEntity core) {
		return core != null && core.biomass().quickMiasma() ? rewardedGraceSeconds() : graceSeconds();
	}

	/** How long the effect lasts when first given. */
	public static int growthTicks() {
		return ColonyConfig.ticks(ColonyConfig.GROWTH_SECONDS);
	}

	/** Seconds between renewals after the grace, at least one. */
	public static int renewEverySeconds() {
		// The floor of one keeps the modulo in breathe from dividing by zero.
		return Math.max(1, ColonyConfig.get(ColonyConfig.GROWTH_RENEW_EVERY_SECONDS));
	}

	/** Ticks added to the effect at each renewal. */
	public static int renewAddTicks() {
		return ColonyConfig.ticks(ColonyConfig.GROWTH_RENEW_ADD_SECONDS);
	}

	/** Damage dealt every second to a rooted body. */
	public static float growthDamage() {
		return (float) ColonyConfig.get(ColonyConfig.GROWTH_DAMAGE);
	}

	/** Ticks after the effect is first given before the growth damage starts. */
	public static int seededTicks() {
		Integer forTests = seededSecondsForTests;
		// The override is in seconds, so 3 becomes 60 ticks. It is read once into a local so the
		// null check and the use see the same value.
		return forTests != null ? forTests * SECOND : ColonyConfig.ticks(ColonyConfig.GROWTH_SEEDED_SECONDS);
	}

	/** Sets or clears (null) the test override of {@link #seededTicks()}, in seconds. */
	public static void seededSecondsForTests(@Nullable Integer seconds) {
		seededSecondsForTests = seconds;
	}

	/** Non-null overrides {@link #seededTicks()} in seconds, for the game tests. */
	private static volatile @Nullable Integer seededSecondsForTests;

	/**
	 * Game ticks per second, which also sets the Growth damage cadence.
	 */
	static final int SECOND = 20;

	/** Whether the body's seeded time has passed, so the growth damage applies. */
	public static boolean rooted(ServerLevel level, LivingEntity body) {
		// A missing key reads as 0, so a body without a seeded time is rooted at once. This
		// matches the removal in give when seededTicks() is 0 or less.
		return level.getGameTime() >= body.getPersistentData().getLong(SEEDED_UNTIL);
	}

	private CoreMustGrow() {
	}

	public static Holder<MobEffect> effect() {
		// This throws if the effect is not registered.
		return BuiltInRegistries.MOB_EFFECT.getHolderOrThrow(EFFECT);
	}

	public static Holder<MobEffect> hidden() {
		return BuiltInRegistries.MOB_EFFECT.getHolderOrThrow(HIDDEN);
	}

	public static boolean has(LivingEntity body) {
		return body.hasEffect(effect());
	}

	public static boolean hasHidden(LivingEntity body) {
		return body.hasEffect(hidden());
	}

	/** The damage source of this effect. */
	public static DamageSource source(ServerLevel level) {
		// This throws if the level's registry lacks the damage type.
		return new DamageSource(level.registryAccess().registryOrThrow(Registries.DAMAGE_TYPE)
				.getHolderOrThrow(DAMAGE));
	}

	/** Whether a body can be given the effect: a living, vulnerable mob or player not linked to the Core. */
	public static boolean breathes(LivingEntity body) {
		if (!(body instanceof Mob) && !(body instanceof Player) || !body.isAlive() || body.isInvulnerable()
				|| body instanceof CoreLinked) {
			return false;
		}
		// Creative and spectator players do not breathe miasma.
		if (body instanceof Player player && (player.isCreative() || player.isSpectator())) {
			return false;
		}
		// Tied bodies and thralls already belong to the Core.
		if (ColonyCarry.isTied(body) || ColonyThralls.is(body)) {
			return false;
		}
		// A short instance is used here only to ask whether this body accepts the effect.
		MobEffectInstance clean = new MobEffectInstance(effect(), 20);
		return body.canBeAffected(clean);
	}

	/**
	 * Called for each second {@code seconds} a body has breathed miasma: gives the effect once the
	 * grace is reached and renews it at every renewal interval after that.
	 * {@code core} is the colony the body is marked with.
	 */
	public static void breathe(LivingEntity body, @Nullable CoreBlockEntity core, int seconds) {
		// A worn gas mask blocks both the nausea and the effect.
		if (GasMaskItem.wornIn(body)) {
			return;
		}
		// Nausea runs every second, even below the grace, but never under a gas mask.
		ColonyMiasmaWarnings.nausea(body, seconds);
		int grace = graceSeconds(core);
		if (seconds < grace) {
			return;
		}
		MobEffectInstance running = body.getEffect(effect());
		int left = running == null ? 0 : running.getDuration();
		// At the grace the effect gets at least its base duration; at each renewal after that
		// the longer of what is left and the base duration, plus the renewal share.
		if (seconds == grace) {
			give(body, core, Math.max(left, growthTicks()));
		} else if ((seconds - grace) % renewEverySeconds() == 0) {
			// For example, with 100 ticks left, a base of 200 and a renewal share of 60, the
			// effect is set to 260.
			give(body, core, Math.max(left, growthTicks()) + renewAddTicks());
		}
	}

	/**
	 * Applies the effect for {@code ticks} unless the body already has at least that much left.
	 * The first give sets the seeded time and, for a player, senses the insanity.
	 * {@code core}, when given, is recorded as the body's mark.
	 */
	public static void give(LivingEntity body, @Nullable CoreBlockEntity core, int ticks) {
		MobEffectInstance running = body.getEffect(effect());
		// A give never shortens the effect. An equal or longer running effect also keeps its old
		// mark, because this returns before the mark is written.
		if (running != null && running.getDuration() >= ticks) {
			return;
		}
		// The first give starts the seeded time; with no seeded time the key is cleared.
		if (running == null && body.level() instanceof ServerLevel level) {
			if (seededTicks() > 0) {
				body.getPersistentData().putLong(SEEDED_UNTIL, level.getGameTime() + seededTicks());
			} else {
				body.getPersistentData().remove(SEEDED_UNTIL);
			}
		}
		// Amplifier 0, not ambient, with visible particles and an icon.
		body.addEffect(new MobEffectInstance(effect(), ticks, 0, false, true, true));
		// Every give with a colony refreshes the mark.
		if (core != null) {
			CompoundTag mark = new CompoundTag();
			// The position is packed into one long, which colonyOf unpacks with BlockPos.of.
			mark.putLong("core", core.seat().asLong());
			// The colony's id, so another core at the same position is not mistaken for it.
			mark.putUUID("coreId", core.coreId());
			body.getPersistentData().put(MARK, mark);
		}
		if (running == null && body instanceof ServerPlayer player && body.level() instanceof ServerLevel level) {
			ColonyInsanity.sense(level, player);
		}
	}

	/** The position of the colony a body is marked with ({@link #give}); null when none is recorded. */
	public static @Nullable BlockPos colonyOf(LivingEntity body) {
		CompoundTag data = body.getPersistentData();
		// Tag type 10 is a compound and 4 is a long. A mark of the wrong shape reads as no colony.
		if (!data.contains(MARK, 10)) {
			return null;
		}
		CompoundTag mark = data.getCompound(MARK);
		return mark.contains("core", 4) ? BlockPos.of(mark.getLong("core")) : null;
	}

	/** The id of the colony a body is marked with; null when none is recorded. */
	public static @Nullable java.util.UUID colonyIdOf(LivingEntity body) {
		// A missing mark reads as an empty compound, which has no id, so this returns null.
		CompoundTag mark = body.getPersistentData().getCompound(MARK);
		return mark.hasUUID("coreId") ? mark.getUUID("coreId") : null;
	}

	/** The loaded core at {@code pos}, if its id matches {@code id} (when given). */
	@Nullable
	static CoreBlockEntity coreOf(ServerLevel level, @Nullable BlockPos pos, @Nullable UUID id) {
		// Only a core in a loaded chunk is found. A null id accepts whichever core is at the
		// position.
		return pos != null && level.hasChunkAt(pos)
				&& ColonyLookup.findCore(level, pos).orElse(null) instanceof CoreBlockEntity found
				&& (id == null || id.equals(found.coreId())) ? found : null;
	}

	/**
	 * Whether a death of this body belongs to the effect: it has the effect, is not a thrall or
	 * linked to the Core, the damage does not bypass invulnerability, and its hidden timer is not
	 * about to run out.
	 */
	private static boolean claims(LivingEntity body, DamageSource source) {
		// Only the server claims deaths. The ServerLevel casts in takes and died depend on this.
		if (body.level() instanceof ServerLevel && !(body instanceof CoreLinked)) {
			if (has(body) && !source.is(DamageTypeTags.BYPASSES_INVULNERABILITY) && !ColonyThralls.is(body)) {
				MobEffectInstance hiddenNow = body.getEffect(hidden());
				// When the hidden timer is down to its last tick, the kill at line 401 is under
				// way, and that death is left to the game rather than taken over here.
				return hiddenNow == null || hiddenNow.getDuration() > 1;
			}
			return false;
		}
		return false;
	}

	/**
	 * Whether {@link #died} would take this body: always for a claimed player, for a claimed mob
	 * only while its colony has room for another thrall or tree.
	 */
	static boolean takes(LivingEntity body, DamageSource source) {
		if (!claims(body, source)) {
			return false;
		}
		if (body instanceof Player) {
			return true;
		}
		if (body instanceof Mob mob && ColonyThralls.mayBecome(mob)) {
			ServerLevel serverLevel = (ServerLevel) body.level();
			// This must agree with died: a mob is taken while there is room for a thrall or, when
			// thralls are full, room for a tree.
			return ColonyThralls.aliveOf(serverLevel, colonyOf(body), colonyIdOf(body))
					< ColonyThralls.maxAlive()
					|| ColonyThralls.treeRoom(serverLevel, colonyOf(body), colonyIdOf(body));
		}
		return false;
	}

	/**
	 * Handles the death of a claimed body: a player goes into insanity, a mob becomes a thrall, or
	 * a tree when its colony already has the most thralls.
	 *
	 * @return whether the death was taken over
	 */
	public static boolean died(LivingEntity body, DamageSource source) {
		if (!claims(body, source)) {
			return false;
		}
		ServerLevel level = (ServerLevel) body.level();
		if (body instanceof Player player) {
			ColonyInsanity.make(level, player, colonyOf(body), colonyIdOf(body));
			return true;
		}
		if (body instanceof Mob mob && ColonyThralls.mayBecome(mob)) {
			// A full colony tries a tree instead; without one the mob simply dies.
			BlockPos core = colonyOf(body);
			java.util.UUID coreId = colonyIdOf(body);
			int alive = ColonyThralls.aliveOf(level, core, coreId);
			// When the colony is at or over the limit, the mob becomes a tree if possible. If not,
			// false lets the normal death go on.
			if (alive >= ColonyThralls.maxAlive()) {
				if (ColonyThralls.treeAtOnce(level, mob, core, coreId,
						"died with The Core Must Grow, its colony with " + alive
								+ " thralls already (thrall_max_alive)")) {
					return true;
				}
				ObriRoMod.LOGGER.info("A {} at {} died with The Core Must Grow: its colony has {} thralls already (thrall_max_alive) and no tree can be made for it (its trees at thrall_carcass_max, or no room), it simply dies",
						mob.getType().toShortString(), mob.blockPosition().toShortString(), alive);
				return false;
			}
			ColonyThralls.make(level, mob, core, coreId);
			return true;
		}
		return false;
	}

	/**
	 * Whether a player's death is one of this mod's: with either effect, in insanity, or by this
	 * damage type.
	 */
	public static boolean diesOfIt(Player player, DamageSource source) {
		return has(player) || hasHidden(player) || ColonyInsanity.has(player)
				|| source.is(DAMAGE);
	}

	/**
	 * Lays a carcass for a player who died of {@link #diesOfIt}: the colony's own when its core is
	 * found, otherwise one of no colony. The mark is removed.
	 */
	public static void diedOfIt(Player player, DamageSource source) {
		if (!(player.level() instanceof ServerLevel level)) {
			return;
		}
		if (!diesOfIt(player, source)) {
			return;
		}
		ColonyThralls.Thrall thrall = ColonyThralls.of(player);
		// The mark comes first; the thrall's core is used only without one.
		BlockPos mark = colonyOf(player);
		java.util.UUID markId = colonyIdOf(player);
		// The mark takes precedence. The thrall's core is used only when the body has no mark.
		if (mark == null && thrall != null) {
			mark = thrall.core().orElse(null);
			markId = thrall.coreId().orElse(null);
		}
		CoreBlockEntity core = coreOf(level, mark, markId);
		// The mark is dropped whether or not its core is found.
		player.getPersistentData().remove(MARK);
		BlockPos carcass = core != null
				? core.carcasses().form(core, level, player)
				: ColonyCarcasses.layAlone(level, player);
		ObriRoMod.LOGGER.info("{} died with The Core Must Grow at {}: {}", player.getName().getString(),
				player.blockPosition().toShortString(), carcass == null
						? "no room for a carcass"
						: (core == null ? "a carcass of no colony at " : "the colony's carcass at ") + carcass.toShortString());
	}

	public static final class Growth extends MobEffect {
		Growth() {
			super(MobEffectCategory.HARMFUL, COLOR);
		}

		@Override
		public boolean shouldApplyEffectTickThisTick(int tick, int amplifier) {
			// The argument is the remaining duration, so this fires once a second, on the ticks
			// with 1, 21, 41, … left. A 100-tick effect fires at 81, 61, 41, 21 and 1, and the
			// last firing comes on its final tick.
			return tick > 0 && (tick - 1) % SECOND == 0;
		}

		@Override
		public boolean applyEffectTick(LivingEntity body, int amplifier) {
			if (!(body.level() instanceof ServerLevel level)) {
				// On the client the effect is kept running and nothing is applied.
				return true;
			}
			// Growth damage once the seeded time has passed.
			if (growthDamage() > 0 && rooted(level, body)) {
				body.hurt(source(level), growthDamage());
			}
			// The body is checked again because the damage above may have killed it.
			if (body instanceof Mob mob && mob.isAlive() && has(mob) && !ColonyThralls.is(mob)) {
				ColonyPlayerSeek.sick(mob);
			}
			if (body instanceof ServerPlayer player && player.isAlive() && has(player)) {
				ColonyInsanity.sense(level, player);
			}
			return true;
		}

		@Override
		public void fillEffectCures(Set<EffectCure> cures, MobEffectInstance effect) {
			// Only a totem cures this. Milk and the other default cures are left out of the set.
			cures.add(EffectCures.PROTECTED_BY_TOTEM);
		}
	}

	public static final class Hidden extends MobEffect {
		Hidden() {
			super(MobEffectCategory.HARMFUL, COLOR);
		}

		@Override
		public boolean shouldApplyEffectTickThisTick(int duration, int amplifier) {
			// The hidden effect acts only on its final tick, so nothing happens while it runs.
			return duration == 1;
		}

		@Override
		public boolean applyEffectTick(LivingEntity body, int amplifier) {
			// On the last tick of the hidden timer the body is killed.
			if (body.level() instanceof ServerLevel level && body.isAlive()) {
				ObriRoMod.LOGGER.info("The hidden timer of The Core Must Grow ran out for {} at {}",
						body.getName().getString(), body.blockPosition().toShortString());
				// The amount exceeds any normal health, so the body dies on this tick.
				body.hurt(source(level), 1_000_000f);
			}
			return true;
		}

		@Override
		public void fillEffectCures(Set<EffectCure> cures, MobEffectInstance effect) {
		}
	}
}
