/*
 * A zombie-derived colony unit whose server AI step is a fixed chain of checks, where the first
 * check that acts ends the step. The chain runs from survival escapes through carrying, traffic,
 * Core emergencies and fighting, then work. Outside Core phase 2 it takes colony jobs, guards or
 * escorts, and returns cargo. In phase 2 it cuts trees, prices up to three candidate trunks by
 * path cost across several steps, and follows one cut tree log by log through `treeCut`. It
 * carries wood home using the `returningWood` hysteresis flag. The harvest fields, the tree lists
 * and `deferredLogs` carry that wood cycle from one step to the next. Save and load persist the
 * Core binding, the pack, baby progress and the wither clock.
 */
package dev.obriro.entity;

import dev.obriro.ObriRoMod;
import dev.obriro.block.entity.CoreBlockEntity;
import dev.obriro.colony.ColonyBiomass;
import dev.obriro.colony.ColonyBreaches;
import dev.obriro.colony.ColonyCarry;
import dev.obriro.colony.ColonyChunkTickets;
import dev.obriro.colony.ColonyCrafterUpgrades;
import dev.obriro.colony.ColonyDeathRush;
import dev.obriro.colony.ColonyFires;
import dev.obriro.colony.ColonyInitialSphere;
import dev.obriro.colony.ColonyJobAsks;
import dev.obriro.colony.ColonyMending;
import dev.obriro.colony.ColonyResourceSurvey;
import dev.obriro.colony.ColonySight;
import dev.obriro.colony.ColonySubCores;
import dev.obriro.colony.ColonyWithering;
import dev.obriro.colony.CoreGroundNavigation;
import dev.obriro.colony.CoreHarvestReach;
import dev.obriro.colony.CoreItemPickup;
import dev.obriro.colony.CoreLaborer;
import dev.obriro.colony.CoreMoveControl;
import dev.obriro.colony.CoreMovement;
import dev.obriro.colony.CoreTargeting;
import dev.obriro.colony.CoreTraffic;
import dev.obriro.colony.CoreWayfinder;
import dev.obriro.colony.SporeCompat;
import dev.obriro.colony.SporeRules;
import dev.obriro.colony.UnitAgenda;
import dev.obriro.colony.UnitBlockBreaking;
import dev.obriro.colony.UnitContainerUse;
import dev.obriro.colony.UnitExploring;
import dev.obriro.colony.UnitMind;
import dev.obriro.colony.UnitTools;
import dev.obriro.colony.job.ColonyJob;
import dev.obriro.config.ColonyConfig;
import dev.obriro.entity.ai.CoreBruteAttackGoal;
import dev.obriro.entity.ai.CoreEscortGoal;
import dev.obriro.entity.ai.CoreNearestTargetGoal;
import dev.obriro.entity.ai.CorePatrolGoal;
import dev.obriro.entity.ai.CorePioneerWork;
import dev.obriro.entity.ai.CoreUnitFood;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.protocol.game.ClientboundAnimatePacket;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.RandomStrollGoal;
import net.minecraft.world.entity.ai.goal.WrappedGoal;
import net.minecraft.world.entity.ai.goal.ZombieAttackGoal;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

public final class CoreBruteEntity extends Zombie
        implements CoreLaborer, ColonyWithering.Withers, UnitTools.Shows {
	/**
	 * Key for the bound Core position, which is saved as a packed long and read back only when the
	 * tag holds a long.
	 */
	private static final String CORE_POS_TAG = "CorePos";
	private static final String INVENTORY_TAG = "CoreInventory";
	/** Pack size, from the config. */
	private static int inventorySize() {
		// Read from the config on every call, so a changed setting reaches the pack at the next AI
		// step, where the pack is resized.
		return ColonyConfig.get(ColonyConfig.BRUTE_PACK);
	}

	/** What the brute carries. */
	private SimpleContainer inventory = new SimpleContainer(inventorySize());
	/** Right-of-way bookkeeping with other units. */
	private final CoreTraffic traffic = new CoreTraffic();

	/** Why this unit is held up in traffic ({@link CoreTraffic#diagnostic}). */
	public String trafficDiagnostic() {
		// The reason text is built by the traffic bookkeeping from this unit's own state.
		return traffic.diagnostic(this);
	}

	/** What this unit is doing, and what of it is done. */
	private final UnitAgenda agenda = new UnitAgenda();

	/**
	 * Trip state for searching beyond known wood; started only in phase 2 with an empty pack, and
	 * abandoned whenever the Core is in any other phase.
	 */
	private final UnitExploring exploring = new UnitExploring();

	public UnitAgenda agenda() {
		return agenda;
	}

	/** Colony jobs the brute takes on. */
	private final CorePioneerWork pioneerWork = new CorePioneerWork();
	/**
	 * The Core this brute is bound to; while null, `moveTowardCore` does nothing, so cargo stays
	 * on its back.
	 */
	@Nullable private BlockPos corePos;
  /**
   * Saved under "CoreIdentity" and passed each tick to the chunk-ticket keeper, even when null.
   */
  @Nullable private UUID coreId;
	/**
	 * The log currently aimed at; null when there is none, and replaced whenever it stops being a
	 * harvestable log.
	 */
	@Nullable private BlockPos harvestTarget;

	@Override
	public UUID obriRo$getCoreId() {
		return coreId;
	}

	@Override
	public void obriRo$setCoreId(@Nullable UUID id) {
		coreId = id;
	}

	/** Trees this unit could not reach, until the tick they may be tried again. */
	private final Map<BlockPos, Long> deferredLogs = new HashMap<>();
	/**
	 * Steps spent on the current `harvestTarget`, compared against a limit that grows with
	 * distance; reset to 0 each time the target changes.
	 */
	private int harvestTargetTicks;
	/**
	 * Hysteresis flag: once set, the brute walks home until a deposit empties the pack or no logs
	 * remain and there is room again.
	 */
	private boolean returningWood;
	/** Ticks until the next tree search. */
	private int workCooldown;
	/** The tree being cut: before accepting another, its surviving logs are taken first. */
	@Nullable private BlockPos treeCut;

	public CoreBruteEntity(EntityType<? extends CoreBruteEntity> type, Level level) {
		super(type, level);
		// Kept from despawning; the flag is set again after loading from a save.
		this.setPersistenceRequired();
		CoreMovement.configureHazardAvoidance(this);
		// Replaces the zombie's move control; hazard avoidance is configured just before it.
		this.moveControl = new CoreMoveControl(this);
		// manual pickup gating: no loot auto-collection
		this.setCanPickUpLoot(false);
	}

	// synced withering flag
	private static final EntityDataAccessor<Boolean> DATA_WITHERING = SynchedEntityData.defineId(
		CoreBruteEntity.class, EntityDataSerializers.BOOLEAN
	);
	/**
	 * An instance field, so it is still null while the superclass constructor applies synced data;
	 * `onSyncedDataUpdated` guards against that.
	 */
	private final ColonyWithering.Clock wither = new ColonyWithering.Clock(this, DATA_WITHERING);

	@Override
	public ColonyWithering.Clock obriRo$wither() {
		return this.wither;
	}

	@Override
	protected void defineSynchedData(SynchedEntityData.Builder builder) {
		super.defineSynchedData(builder);
		// All three synced values must be defined here; the accessors declared further down are
		// static, so they already exist before any instance is built.
		builder.define(DATA_WITHERING, false);
		builder.define(DATA_CARRIED, ItemStack.EMPTY);
		builder.define(DATA_WORKING, false);
	}

	/** The stack shown in the tool hand; see {@link UnitTools.Shows}. */
	private static final EntityDataAccessor<ItemStack> DATA_CARRIED = SynchedEntityData.defineId(
		CoreBruteEntity.class, EntityDataSerializers.ITEM_STACK
	);

	/**
	 * Exposed through `obriRo$workingData` so `UnitTools.Shows` can flag when the unit is working.
	 */
	private static final EntityDataAccessor<Boolean> DATA_WORKING = SynchedEntityData.defineId(
		CoreBruteEntity.class, EntityDataSerializers.BOOLEAN
	);

	/** 30 seconds. */
	public static final int BABY_GROW_UP_TICKS = 600;
	/** Ticks spent a baby so far; reset when it grows up. */
	private int babyTicks;

	@Override
	public EntityDataAccessor<ItemStack> obriRo$carriedData() {
		return DATA_CARRIED;
	}

	@Override
	public EntityDataAccessor<Boolean> obriRo$workingData() {
		return DATA_WORKING;
	}

	@Override
	public ItemStack getItemBySlot(EquipmentSlot slot) {
		// The item reported for a slot may be swapped for the tool being shown, with the real
		// equipped item passed as the fallback.
		return UnitTools.shownInHand(this, slot, super.getItemBySlot(slot));
	}

	@Override
	public void onSyncedDataUpdated(EntityDataAccessor<?> accessor) {
		super.onSyncedDataUpdated(accessor);
		// the clock can be null while the synched data is first applied
		// during construction — before the wither field is initialized
		if (this.wither != null) {
			// Forwards every changed accessor so the clock can react to its own flag.
			this.wither.synced(accessor);
		}
	}

	@Override
	public void tick() {
		// a withered brute skips the rest of the tick
		if (this.wither.tick()) {
			return;
		}
		// Chunks are kept loaded before the superclass tick moves the brute, using the Core id
		// even when it is null.
		ColonyChunkTickets.keep(this, obriRo$getCoreId());
		super.tick();
		// server side, outside the AI step so its early returns do not stop it
		if (!this.level().isClientSide) {
			// Baby state itself is synced by the zombie superclass; only the counter is kept here.
			this.growUp();
		}
	}

	/** Grows up, once, after {@link #BABY_GROW_UP_TICKS}. */
	private void growUp() {
		// A grown brute keeps the counter at zero, so a brute made a baby again starts its 600
		// ticks afresh.
		if (!isBaby()) {
			this.babyTicks = 0;
			return;
		}

		// Pre-increment: on the 600th baby tick the counter reaches 600 and the brute grows up,
		// which is 30 seconds at 20 ticks per second.
		if (++this.babyTicks >= BABY_GROW_UP_TICKS) {
			this.babyTicks = 0;
			setBaby(false);
		}
	}

	/** Ticks spent a baby so far. */
	public int babyTicks() {
		return this.babyTicks;
	}

	// only spawn eggs and dispensers may spawn a baby brute
	static boolean babyAllowed(MobSpawnType reason) {
		// Every other reason, natural spawns included, has its baby group replaced in
		// `finalizeSpawn`.
		return reason == MobSpawnType.SPAWN_EGG || reason == MobSpawnType.DISPENSER;
	}

	public static AttributeSupplier.Builder createAttributes() {
		// Starts from the zombie's attributes and overrides five values; a follow range of 96 lets
		// targets and paths reach far beyond the zombie default.
		return Zombie.createAttributes()
			.add(Attributes.MAX_HEALTH, 45)
			.add(Attributes.ATTACK_DAMAGE, 6.0)
			.add(Attributes.ARMOR, 4)
			.add(Attributes.MOVEMENT_SPEED, 0.23)
			.add(Attributes.FOLLOW_RANGE, 96);
	}

	@Override
	public SpawnGroupData finalizeSpawn(
		ServerLevelAccessor level, DifficultyInstance difficulty,
		MobSpawnType reason, @Nullable SpawnGroupData group
	) {
		// no baby unless the spawn reason allows one
		SpawnGroupData sanitized = group;
		// A null group is replaced as well, because the zombie superclass rolls its own baby
		// chance when given no group; a non-zombie group passes through unchanged.
		if (!babyAllowed(reason)
			&& (sanitized == null || (sanitized instanceof Zombie.ZombieGroupData zombie && zombie.isBaby))) {
			// Not a baby, and jockeys disallowed.
			sanitized = new Zombie.ZombieGroupData(false, false);
		}
		SpawnGroupData chosen = super.finalizeSpawn(level, difficulty, reason, sanitized);
		// Joins a Core only after the vanilla spawn setup has run, with the spawn reason passed
		// on.
		this.obriRo$joinOnSpawn(level, reason);
		return chosen;
	}

	@Override
	protected PathNavigation createNavigation(Level level) {
		// Paths are built by the colony's own ground navigation instead of the zombie's.
		return new CoreGroundNavigation(this, level);
	}

	@Override
	protected void registerGoals() {
		super.registerGoals();
		// Removes any goal that is or extends `RandomStrollGoal`, so idle movement comes only from
		// the colony goals added below.
		this.goalSelector.removeAllGoals(g -> g instanceof RandomStrollGoal);
		this.goalSelector.addGoal(0, new FloatGoal(this));
		// The vanilla zombie attack goal is swapped for the brute's own at priority 2, ahead of
		// escort and patrol.
		this.goalSelector.removeAllGoals(f -> f instanceof ZombieAttackGoal);
		this.goalSelector.addGoal(2, new CoreBruteAttackGoal(this));
		this.goalSelector.addGoal(3, new CoreEscortGoal(this));
		this.goalSelector.addGoal(4, new CorePatrolGoal(this));
		// only the colony's own targeting
		this.targetSelector.removeAllGoals(g -> true);
		this.targetSelector.addGoal(1, new CoreNearestTargetGoal(this, 10));
	}

	@Override
	@Nullable public LivingEntity getControllingPassenger() {
		// a tied or captured passenger does not steer
		Entity first = this.getFirstPassenger();
		// Returning null means no rider steers the brute while the first passenger is tied up or
		// captured.
		return ColonyCarry.isTied(first) || ColonyCarry.captured(first) ? null : super.getControllingPassenger();
	}

	@Override
	protected Vec3 getPassengerAttachmentPoint(Entity passenger, EntityDimensions dimensions, float scale) {
		if (ColonyCarry.captured(passenger)) {
			// A captured passenger is positioned across the back at humanoid height and offset,
			// not in a saddle position.
			return ColonyCarry.acrossTheBack(this, passenger, dimensions, ColonyCarry.HUMANOID_BACK_HEIGHT, ColonyCarry.HUMANOID_BACK_BEHIND);
		}
		return super.getPassengerAttachmentPoint(passenger, dimensions, scale);
	}

	public boolean shouldRiderSit() {
		// a captured mob carried across the back does not sit
		return !ColonyCarry.carriesCaptured(this);
	}

	@Override
	public void remove(Entity.RemovalReason reason) {
		// stop any block this unit is breaking
		if (!this.level().isClientSide) {
			// Stopped on the server before removal, so no block is left with breaking progress
			// from a unit that no longer exists.
			UnitBlockBreaking.stop(this);
		}
		super.remove(reason);
	}

	@Override
	protected void customServerAiStep() {
		// Every step of unit logic runs inside `ColonyJobAsks.during`.
		ColonyJobAsks.during(this, this::unitAiStep);
	}

	private void unitAiStep() {
		// The zombie's own server AI step runs first; everything after it is colony logic.
		super.customServerAiStep();
		if (this.level() instanceof ServerLevel inputLevel) {
			UnitTools.tick(this);
			CoreMovement.updateRoadSpeed(this);
			ColonyBiomass.tickUnit(this);
			SporeRules.tickUnit(this);
			// resize the pack to its current size
			this.inventory = ColonyCrafterUpgrades.pack(this, this.inventory, inventorySize());
			UnitMind.observe(this);
			CoreMovement.keepAfloat(this);
			// Each check from here on that reports it acted ends the step, so their order is the
			// priority: fire, a block overhead, drowning, water, carrying, spores, container use.
			if (CoreMovement.escapeFire(this)) {
				UnitMind.think(this, "Escaping fire or lava", null);
				return;
			}
			if (CoreMovement.escapeWall(this)) {
				UnitMind.think(this, "Digging itself free of a block over its head", null);
				return;
			}
			if (CoreMovement.escapeDrowning(this)) {
				UnitMind.think(this, "Getting out of the water before it drowns", null);
				return;
			}
			if (CoreMovement.leaveWater(this)) {
				UnitMind.think(this, "Swimming to dry ground", null);
				return;
			}
			if (ColonyCarry.carry(this, inputLevel)) {
				UnitMind.think(this, "Carrying a tied-up mob to the Core", null);
				return;
			}
			if (SporeCompat.react(this, inputLevel)) {
				return;
			}
			if (UnitContainerUse.hold(this)) {
				return;
			}

			// A target the colony rules no longer allow is dropped before anything else looks at
			// it.
			if (this.getTarget() != null && !CoreTargeting.shouldAttack(this, this.getTarget())) {
				this.setTarget(null);
			}
			ColonySight.dropIfLost(this);

			// Re-asserted every step so vanilla loot pickup stays off; pickup goes through
			// `CoreItemPickup` into the pack instead.
			this.setCanPickUpLoot(false);
			CoreItemPickup.tick(this, this.inventory);

			// give way to other units
			if (traffic.tick(this)) {
				UnitMind.think(this, "Making way for another unit", null);
				// Records a plain reason for the hold-up alongside the thought.
				UnitMind.blocked(this, "Traffic: " + traffic.plainReason(this));
				return;
			}

			// Looked up once and shared by every later check in this step.
			Optional<CoreBlockEntity> coreOpt = obriRo$getCore(inputLevel);

			// Gets the Optional itself, so it runs even when the Core is missing.
			if (ColonyDeathRush.step(this, inputLevel, coreOpt)) {
				return;
			}
			if (coreOpt.isEmpty()) {
				UnitMind.think(this, "Its Core is missing or unloaded", this.corePos);
				// Without a Core, the brute moves only if it carries something; `moveTowardCore`
				// then heads for the saved position.
				if (!this.inventory.isEmpty()) {
					moveTowardCore();
				}
				return;
			}

			// Core emergencies in priority order: fires, squad firefighting, breaches, mending,
			// sub-cores.
			if (ColonyFires.putOut(this, coreOpt.get())) {
				return;
			}
			if (ColonyFires.withSquad(this, coreOpt.get())) {
				return;
			}
			if (ColonyBreaches.guard(this, coreOpt.get())) {
				return;
			}
			if (ColonyMending.mend(this, coreOpt.get())) {
				return;
			}
			if (ColonySubCores.guard(this, coreOpt.get())) {
				return;
			}

			// While a target is set, the attack goal does the fighting, and the step ends before
			// any work.
			if (this.getTarget() != null) {
				UnitMind.think(this, "Fighting " + this.getTarget().getName().getString(), this.getTarget().blockPosition());
				return;
			}
			// climb back out before any work
			if (CoreWayfinder.takeDownOwnFooting(this, coreOpt.get())) {
				return;
			}
			// Digging or building its own way comes before food and work, so a stuck brute frees
			// itself first.
			if (buildOwnWay(inputLevel, coreOpt.get())) {
				return;
			}
			if (CoreUnitFood.tick(this, coreOpt.get())) {
				return;
			}
			// Surplus is shed from the pack each step before any job or cutting decision.
			coreOpt.get().shedSurplus(this.inventory);
			// outside phase 2 the brute takes colony jobs and guards, but cuts no trees
			if (coreOpt.get().phase().number() != 2) {
				this.agenda.finished("wood trip");
				this.treeCut = null;
				if (this.exploring.active()) {
					this.exploring.abandon(coreOpt.get(), this);
				}
				// An escorting brute takes no colony job; neither does one busy with another
				// agenda item.
				if (!escorting() && !this.agenda.busyWithOther(this, "colony job")
					&& this.pioneerWork.tick(this, coreOpt.get())) {
					this.agenda.doing(this, "colony job");
					return;
				}
				this.agenda.finished("colony job");
				// Healing ground is sought only with an empty pack and no escort running.
				if (inventory.isEmpty() && !escorting() && ColonyBiomass.seekHealingGround(this, coreOpt.get(), null, 0.0)) {
					return;
				}
				if (inventory.isEmpty() && !escorting()) {
					ColonyCarry.idle(this);
				}
				// Short-circuit: an empty pack goes straight to guarding; otherwise a deposit is
				// tried, and if storage is out of reach it walks toward it.
				if (inventory.isEmpty() || tryDeposit(coreOpt)) {
					UnitMind.think(this, escorting() ? "Escorting a Worker"
						: "On guard duty: patrolling around the Core", null);
				} else {
					UnitMind.think(this, "Returning its cargo before guard duty", this.corePos);
					moveTowardCore();
				}
				return;
			}
			// Exploring continues only while no job is claimed; once a tick reports nothing more
			// to do, the wood trip is closed.
			if (this.exploring.active() && coreOpt.get().claimedJob(this).isEmpty()) {
				if (this.exploring.tick(coreOpt.get(), inputLevel, this)) {
					this.agenda.doing(this, "wood trip");
					return;
				}
				this.agenda.finished("wood trip");
			}
			// Unlike the branch above, phase 2 lets colony jobs run even while escorting.
			if (!this.agenda.busyWithOther(this, "colony job")
				&& this.pioneerWork.tick(this, coreOpt.get())) {
				this.agenda.doing(this, "colony job");
				return;
			}
			this.agenda.finished("colony job");

			// full, or with enough wood on its back to be worth the walk: go
			// deposit, then come back (hysteresis avoids going home every tick)
			if (tryDeposit(coreOpt)) {
				UnitMind.think(this, "Putting its cargo into storage", this.corePos);
				// Only an emptied pack ends the homeward leg; a partial deposit leaves
				// `returningWood` as it was.
				if (this.inventory.isEmpty()) {
					this.returningWood = false;
					// a cut tree is still a trip: the next leg fells the rest of it
					if (this.treeCut == null) {
						this.agenda.finished("wood trip");
					}
				}
				return;
			}
			// Leftover non-log items alone do not keep it walking home once its logs are gone and
			// it has room.
			if (this.returningWood && carriedLogs() == 0 && !isInventoryFull()) {
				this.returningWood = false;
				if (this.treeCut == null) {
					this.agenda.finished("wood trip");
				}
			}
			// a tree in progress keeps its logs out for as long as they last: a
			// cut tree means a trip after its wood, not after a load
			if (isInventoryFull() || carriedLogs() >= 8 && this.treeCut == null) {
				this.returningWood = true;
			}
			if (this.returningWood) {
				this.agenda.doing(this, "wood trip");
				UnitMind.think(this, "Bringing wood to the Core", this.corePos);
				moveTowardCore();
				return;
			}
			// while the Core is not being fed, only a tree already cut is finished
			if (!coreOpt.get().feedingTheCore()) {
				// keep to the floating logs of the cut tree
				if (this.treeCut != null
					&& (!isValidLog(inputLevel, this.harvestTarget) || !ColonyInitialSphere.floatingLog(inputLevel, this.harvestTarget))) {
					this.harvestTarget = floatingRest(inputLevel, this.treeCut);
					this.harvestTargetTicks = 0;
					if (this.harvestTarget == null) {
						this.treeCut = null;
					}
				}
				// the tree is done: carry what was cut home
				if (this.treeCut == null && !this.inventory.isEmpty()) {
					this.returningWood = true;
					this.agenda.doing(this, "wood trip");
					UnitMind.think(this, "Bringing wood to the Core", this.corePos);
					moveTowardCore();
					return;
				}
				if (this.treeCut == null) {
					// nothing to fell: patrol around the Core instead
					this.agenda.finished("wood trip");
					UnitMind.think(this, escorting() ? "Escorting a Worker"
						: "On guard duty: patrolling around the Core", null);
					return;
				}
			}
			// give up on a tree it cannot reach in time and defer its logs
			if (this.harvestTarget != null
				&& ++this.harvestTargetTicks > 200 + 8 * (int) Math.sqrt(this.harvestTarget.distSqr(this.blockPosition()))) {
				// The limit is 200 plus 8 per block of distance: a target 25 blocks away (distSqr
				// 625) allows 400 steps; logs in a 5 by 25 by 5 box around it are skipped for the
				// next 3000 game ticks.
				long until = inputLevel.getGameTime() + 3000L;
				for (BlockPos pos : BlockPos.betweenClosed(
					this.harvestTarget.offset(-2, -12, -2), this.harvestTarget.offset(2, 12, 2)
				)) {
					if (inputLevel.hasChunkAt(pos) && inputLevel.getBlockState(pos).is(BlockTags.LOGS)) {
						// `betweenClosed` reuses one mutable position, so each key is made
						// immutable before it is stored.
						this.deferredLogs.put(pos.immutable(), until);
					}
				}
				UnitMind.failed(this, "Could not get to the tree at "
					+ this.harvestTarget.toShortString() + "; trying another");
				this.harvestTarget = null;
				this.treeCut = null;
				// With cargo, the brute heads home after giving up instead of searching for a new
				// tree.
				if (!this.inventory.isEmpty()) {
					this.returningWood = true;
					moveTowardCore();
					return;
				}
			}
			// A log taken from the cut tree by something else is replaced by the next log of that
			// tree.
			if (this.treeCut != null && !isValidLog(inputLevel, this.harvestTarget)) {
				this.harvestTarget = restOfTree(inputLevel, this.treeCut);
				this.harvestTargetTicks = 0;
				if (this.harvestTarget == null) {
					this.treeCut = null;
				}
			}
			// A valid target already in reach cancels the cooldown, so cutting happens this step
			// instead of waiting.
			if (this.harvestTarget != null && isValidLog(inputLevel, this.harvestTarget) && canHarvest(this.harvestTarget)) {
				this.workCooldown = 0;
			}
			// Post-decrement: after it is set to 20, the next 20 steps only approach the target,
			// and the 21st runs a search.
			if (this.workCooldown-- > 0) {
				moveTowardHarvestTarget(inputLevel);
				return;
			}
			this.workCooldown = 20;
			// price one candidate path per search, then take the cheapest
			if (!isValidLog(inputLevel, this.harvestTarget)) {
				this.harvestTarget = null;
				// The list is refilled only when empty, and costs restart with it, so the index of
				// each candidate lines up with its cost.
				if (this.treeChoices.isEmpty()) {
					this.treeChoices.addAll(nearestTrees(inputLevel));
					this.treeCosts.clear();
				}
				if (!this.treeChoices.isEmpty() && this.treeCosts.size() < this.treeChoices.size()) {
					// The next candidate to price is the one at the index equal to the number
					// priced so far.
					BlockPos candidate = this.treeChoices.get(this.treeCosts.size());
					Path path = this.getNavigation().createPath(candidate, 1);
					// Cost: no path gives `Integer.MAX_VALUE`; a reachable path gives its node
					// count; otherwise 1000 plus the end node's distance to the tree, for example
					// 1005 for a path ending 5 blocks short, or 1999 with no end node.
					this.treeCosts.add(path == null ? Integer.MAX_VALUE
						: path.canReach() ? path.getNodeCount()
						: 1000 + (path.getEndNode() == null
							? 999 : (int) Math.sqrt(path.getEndNode().asBlockPos().distSqr(candidate))));
					UnitMind.think(this, "Choosing a tree: " + this.treeCosts.size() + " of "
						+ this.treeChoices.size() + " looked at", candidate);
					// Returns until every candidate has a cost, so pricing three trees takes three
					// searches.
					if (this.treeCosts.size() < this.treeChoices.size()) {
						return;
					}
				}
				if (!this.treeChoices.isEmpty()) {
					// Picks the lowest cost, and the strict `<` keeps the earlier, nearer
					// candidate on a tie.
					int best = 0;
					for (int index = 1; index < this.treeCosts.size(); ++index) {
						if (this.treeCosts.get(index) < this.treeCosts.get(best)) {
							best = index;
						}
					}
					this.harvestTarget = this.treeChoices.get(best);
					this.treeChoices.clear();
					this.treeCosts.clear();
				}
				this.harvestTargetTicks = 0;
			}
			if (this.harvestTarget == null) {
				// A trip starts only with an empty pack, when the Core is looking for logs, no job
				// is claimed and the trip actually begins.
				if (this.inventory.isEmpty() && woodUnseen(coreOpt.get())
					&& coreOpt.get().claimedJob(this).isEmpty() && this.exploring.start(coreOpt.get(), inputLevel, this)) {
					this.agenda.doing(this, "wood trip");
					return;
				}
				UnitMind.think(this, this.inventory.isEmpty()
					? "Idle: no tree in reach of claimed land" : "Bringing wood to the Core", this.corePos);
				if (!this.inventory.isEmpty()) {
					moveTowardCore();
				} else {
					this.agenda.finished("wood trip");
				}
				return;
			}
			// a cut in progress is work until the tree is down
			if (this.inventory.isEmpty() && this.treeCut == null) {
				this.agenda.finished("wood trip");
			} else {
				this.agenda.doing(this, "wood trip");
			}
			UnitMind.think(this, "Chopping a tree", this.harvestTarget);
			// Out of reach it walks closer; in reach it cuts, and a cut that is not yet finished
			// leaves the target unchanged.
			if (!canHarvest(this.harvestTarget)) {
				moveTowardHarvestTarget(inputLevel);
			} else if (harvest(inputLevel, this.harvestTarget)) {
				// keep cutting this tree instead of taking the nearest log
				// on the next scan
				BlockPos cut = this.harvestTarget;
				// `treeCut` keeps the position of the log just cut while more of that tree
				// remains, and is cleared when nothing is left.
				this.harvestTarget = restOfTree(inputLevel, cut);
				this.treeCut = this.harvestTarget == null ? null : cut;
				this.harvestTargetTicks = 0;
			}
		}
	}

	/** The next log of the cut tree: a claimed one in reach first, then any claimed one. */
	@Nullable private BlockPos restOfTree(ServerLevel level, BlockPos cut) {
		CoreBlockEntity core = obriRo$getCore(level).orElse(null);
		// With no Core, nothing counts as claimed, so both passes find nothing.
		Predicate<BlockPos> claimed = log -> core != null && core.claims().claimed(log);
		// First pass: claimed logs already in reach; second pass: any claimed log of the tree.
		BlockPos next = ColonyInitialSphere.nextLogOrFell(level, this, cut, log -> claimed.test(log) && canHarvest(log));
		return next != null ? next : ColonyInitialSphere.nextLogOrFell(level, this, cut, claimed);
	}

	/** Like {@link #restOfTree}, but only floating logs. */
	@Nullable private BlockPos floatingRest(ServerLevel level, BlockPos cut) {
		CoreBlockEntity core = obriRo$getCore(level).orElse(null);
		// The same two passes as `restOfTree`, with each log also required to be floating.
		Predicate<BlockPos> left = log -> core != null && core.claims().claimed(log)
			&& ColonyInitialSphere.floatingLog(level, log);
		BlockPos next = ColonyInitialSphere.nextLogOrFell(level, this, cut, log -> left.test(log) && canHarvest(log));
		return next != null ? next : ColonyInitialSphere.nextLogOrFell(level, this, cut, left);
	}

	// +50% attack damage on a critical hit
	private static final AttributeModifier CRITICAL = new AttributeModifier(
		ObriRoMod.id("brute_critical_hit"), 0.5, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL
	);
	/**
	 * Counted in memory only; it is not saved with the entity.
	 */
	private int criticalHits;

	// a falling hit, on the same conditions as a player's critical hit
	public boolean critical(Entity target) {
		// Needs a fall in progress, off the ground, off ladders and out of water, not blinded, not
		// riding, and a living target.
		return this.fallDistance > 0.0F && !this.onGround()
			&& !this.onClimbable() && !this.isInWater()
			&& !this.hasEffect(MobEffects.BLINDNESS) && !this.isPassenger()
			&& (target instanceof LivingEntity);
	}

	/** Whether the target is close enough to jump at. */
	public boolean nearForAJump(LivingEntity target) {
		// The attack box is widened by half a block on each horizontal side and left unchanged
		// vertically.
		return this.getAttackBoundingBox().inflate(0.5, 0.0, 0.5).intersects(target.getHitbox());
	}

	/** Critical hits landed so far. */
	public int criticalHits() {
		return this.criticalHits;
	}

	@Override
	public boolean doHurtTarget(Entity target) {
		// Decided before the swing, so the state at the moment of attack counts.
		boolean critical = this.critical(target);
		AttributeInstance damage = this.getAttribute(Attributes.ATTACK_DAMAGE);
		if (critical && damage != null) {
			// `ADD_MULTIPLIED_TOTAL` of 0.5 multiplies the final damage by 1.5: a base of 6
			// becomes 9.
			damage.addOrReplacePermanentModifier(CRITICAL);
		}
		boolean landed;
		try {
			landed = super.doHurtTarget(target);
		} finally {
			// In `finally`, so the bonus never outlives this one hit, even if the attack throws.
			if (critical && damage != null) {
				damage.removeModifier(CRITICAL.id());
			}
		}
		// The sound, the particle packet and the counter happen only for a critical hit that
		// landed on the server.
		if (landed && this.level() instanceof ServerLevel server && critical) {
			this.criticalHits++;
			server.playSound(
				null, getX(), getY(), getZ(),
				SoundEvents.PLAYER_ATTACK_CRIT, getSoundSource(), 1.0F, 1.0F
			);
			// critical-hit particles
			server.getChunkSource().broadcast(this, new ClientboundAnimatePacket(target, 4));
		}
		return landed;
	}

	public String whyNotJob(CoreBlockEntity core, ColonyJob job) {
		// Reasons come from the pioneer work state for this brute, Core and job.
		return this.pioneerWork.whyNot(this, core, job);
	}

	public boolean seekingWork() {
		return this.pioneerWork.seekingWork();
	}

	// digs or builds its own way when stuck while working, adrift, or in a hole
	private boolean buildOwnWay(ServerLevel level, CoreBlockEntity core) {
		// Decides whether to start, continue or stop digging and building its own way.
		UnitMind mind = UnitMind.of(this);
		boolean wayfinding = CoreWayfinder.engaged(this);
		boolean adrift = CoreBargeEntity.adrift(
			this, level.getGameTime(), wayfinding
		);
		// Counts as working when it holds a job, carries cargo, heads within 4 blocks of the Core
		// seat, is on a food trip, is adrift or exploring, or is after a phase 2 tree it paths to
		// or is wayfinding toward.
		boolean working = core.claimedJob(this).isPresent() || !this.inventory.isEmpty()
			|| mind.goal() != null && mind.goal().closerThan(core.seat(), 4.0)
			|| CoreUnitFood.onTrip(this)
			|| this.harvestTarget != null && core.phase().number() == 2
				&& (wayfinding || mind.goal() != null && mind.goal().equals(this.harvestTarget))
			|| adrift || exploring.active();

		// standing in a hole is reason enough on its own
		BlockPos holed = wayfinding ? null : CoreWayfinder.holed(this);
		// Standing in a hole, or needing to get back to its way, forces wayfinding even when idle.
		working |= holed != null || CoreWayfinder.backToItsWayNow(this);
		// Wayfinding that is no longer backed by any reason is stopped here.
		if (!working && wayfinding) {
			CoreWayfinder.stop(this);
			return false;
		}
		// Target precedence: the mind's goal, then the Core seat when adrift, then the hole's
		// position, which may be null.
		BlockPos target = mind.goal() != null ? mind.goal()
			: adrift ? core.seat() : holed;
		// When not yet wayfinding it starts only if working, stuck, adrift or holed, and if the
		// target is judged worth trying; `&&` binds tighter than `||` here.
		if (!wayfinding && (!working || !mind.stuck(level.getGameTime())
			&& !adrift && holed == null
			|| !CoreWayfinder.worthTrying(core, target, this))) {
			return false;
		}
		BlockPos goal = wayfinding ? CoreWayfinder.goal(this) : target;
		// A run already in progress passes null and keeps its own goal; a new run passes the
		// chosen goal.
		if (!CoreWayfinder.tick(this, core, wayfinding ? null : goal)) {
			return false;
		}
		if (CoreWayfinder.backToItsWayNow(this)) {
			BlockPos path = CoreWayfinder.goal(this);
			UnitMind.think(this, "Digging its way back up to its path at "
				+ path.toShortString(), path);
		} else {
			UnitMind.think(this, CoreWayfinder.wayThought(this, goal), goal);
		}
		return true;
	}

	private boolean escorting() {
		// Looks only at goals that are currently running.
		return this.goalSelector.getAvailableGoals().stream()
			.filter(WrappedGoal::isRunning)
			.anyMatch(g -> g.getGoal() instanceof CoreEscortGoal);
	}

	@Override
	public SimpleContainer inventory() {
		return this.inventory;
	}

	private boolean tryDeposit(Optional<CoreBlockEntity> coreOpt) {
		if (this.inventory.isEmpty() || coreOpt.isEmpty()) {
			return false;
		}
		// Storage is chosen for what is carried; returning false when it is out of reach lets the
		// caller walk there instead.
		BlockPos destination = coreOpt.get().storageDestination(this.inventory);
		if (!coreOpt.get().storageInReach(this, destination)) {
			return false;
		}
		coreOpt.get().depositFromUnit(this, this.inventory);
		return true;
	}

	private void moveTowardCore() {
		if (this.corePos != null) {
			BlockPos target = this.corePos;
			if (!this.inventory.isEmpty() && this.level() instanceof ServerLevel level) {
				var coreOpt = obriRo$getCore(level);
				// With cargo it heads for the storage chosen for that cargo, falling back to the
				// Core position when the Core is not found.
				target = coreOpt.map(core -> core.storageDestination(this.inventory))
					.orElse(this.corePos);
			}
			CoreMovement.moveToWorkPosition(this, target);
		}
	}

	private void moveTowardHarvestTarget(ServerLevel level) {
		// An invalid or null target leaves the brute where it is.
		if (isValidLog(level, this.harvestTarget)) {
			CoreHarvestReach.approach(this, this.harvestTarget);
		}
	}

	private boolean canHarvest(BlockPos pos) {
		return CoreHarvestReach.canReach(this, pos);
	}

	private int carriedLogs() {
		int total = 0;
		for (int slot = 0; slot < this.inventory.getContainerSize(); ++slot) {
			// Counts items, not slots: two slots of 32 logs give 64.
			if (this.inventory.getItem(slot).is(ItemTags.LOGS)) {
				total += this.inventory.getItem(slot).getCount();
			}
		}
		return total;
	}

	// nearest claimed log within 6 blocks horizontally, 3 below and 6 above,
	// then the resource survey; null if none
	private BlockPos findNearestLog(ServerLevel level) {
		BlockPos myPos = this.blockPosition();
		int radius = 6;
		int vRadius = 3;
		BlockPos best = null;
		double bestDist = Double.MAX_VALUE;

		// drop deferrals that have run out
		deferredLogs.values().removeIf(until -> until <= level.getGameTime());
		// With no Core, every position counts as claimed.
		CoreBlockEntity core = obriRo$getCore(level).orElse(null);
		BlockPos centre = myPos;
		// The box spans 13 by 10 by 13 blocks around the brute, from 3 below to 6 above.
		for (BlockPos pos : BlockPos.betweenClosed(centre.offset(-radius, -vRadius, -radius), centre.offset(radius, vRadius + 3, radius))) {
			if ((core == null || core.claims().claimed(pos)) && level.hasChunkAt(pos)
				&& !this.deferredLogs.containsKey(pos) && level.getBlockState(pos).is(BlockTags.LOGS)
				&& !wayStep(core, pos)) {
				double d = pos.distSqr(centre);
				if (d < bestDist) {
					bestDist = d;
					best = pos.immutable();
				}
			}
		}
		// the survey may know a log beyond the box
		if (best == null && core != null) {
			ColonyResourceSurvey survey = core.resourceSurvey();
			// A stack is built for each item so the log tag can be checked.
			Item kind = survey.nearestItem(item -> new ItemStack(item).is(ItemTags.LOGS), centre);
			if (kind != null) {
				// Survey hits must pass the same tests as the box scan.
				best = survey.nearest(kind, centre, pos -> core.claims().claimed(pos)
					&& !this.deferredLogs.containsKey(pos) && level.hasChunkAt(pos)
					&& level.getBlockState(pos).is(BlockTags.LOGS) && !wayStep(core, pos),
					16);
			}
		}
		return best;
	}

	/** Candidate trees, and the path cost of each one looked at so far. */
	private final List<BlockPos> treeChoices = new ArrayList<>();
	private final List<Integer> treeCosts = new ArrayList<>();

	private List<BlockPos> nearestTrees(ServerLevel level) {
		CoreBlockEntity core = obriRo$getCore(level).orElse(null);
		BlockPos centre = this.blockPosition();
		// Expired deferrals are pruned before the scan, so those trees can be chosen again.
		this.deferredLogs.values().removeIf(until -> until <= level.getGameTime());
		// the lowest log of each column is the trunk
		LinkedHashMap<Long, BlockPos> trunks = new LinkedHashMap<>();
		// A 17 by 10 by 17 box around the brute, 3 below to 6 above.
		for (BlockPos pos : BlockPos.betweenClosed(centre.offset(-8, -3, -8), centre.offset(8, 6, 8))) {
			if ((core == null || core.claims().claimed(pos)) && level.hasChunkAt(pos)
				&& !this.deferredLogs.containsKey(pos) && level.getBlockState(pos).is(BlockTags.LOGS)
				&& !wayStep(core, pos)) {
				// The x and z coordinates are packed into one long purely as a key for the column.
				long column = ChunkPos.asLong(pos.getX(), pos.getZ());
				BlockPos known = trunks.get(column);
				// Only the lowest log in a column is kept, so tall trunks count once.
				if (known == null || pos.getY() < known.getY()) {
					trunks.put(column, pos.immutable());
				}
			}
		}
		ArrayList<BlockPos> found = new ArrayList<>();
		// the nearest three trunks
		for (BlockPos trunk : trunks.values().stream()
			.sorted(Comparator.comparingDouble(pos -> pos.distSqr(centre))).toList()) {
			// skip a trunk right next to one already chosen
			if (found.stream().anyMatch(other -> Math.abs(other.getX() - trunk.getX()) <= 1
				&& Math.abs(other.getZ() - trunk.getZ()) <= 1)) {
				continue;
			}
			found.add(trunk);
			if (found.size() == 3) {
				break;
			}
		}
		if (found.isEmpty()) {
			// nothing in the box: fall back to the nearest known log
			BlockPos far = findNearestLog(level);
			if (far != null) {
				found.add(far);
			}
		}
		return found;
	}

	/** Whether the Core is exploring for logs. */
	private static boolean woodUnseen(CoreBlockEntity core) {
		// True only when the Core's exploration need is an item tagged as logs; null means no
		// need.
		Item need = core.explorationNeed();
		return need != null && new ItemStack(need).is(ItemTags.LOGS);
	}

	private boolean isValidLog(ServerLevel level, BlockPos pos) {
		// Null, unloaded, non-log and temporary-way positions are all invalid.
		return pos != null && level.hasChunkAt(pos) && level.getBlockState(pos).is(BlockTags.LOGS)
			&& !wayStep(obriRo$getCore(level).orElse(null), pos);
	}

	/** Logs placed as temporary ways are not harvested. */
	private static boolean wayStep(@Nullable CoreBlockEntity core, BlockPos pos) {
		return core != null && core.temporaryWays().contains(pos);
	}

	// harvest a single log into inventory; returns false if it can't be collected
	private boolean harvest(ServerLevel level, BlockPos pos) {
		BlockState state = level.getBlockState(pos);
		// A negative destroy speed marks an unbreakable block.
		if (!canHarvest(pos) || !state.is(BlockTags.LOGS) || state.getDestroySpeed(level, pos) < 0.0F) {
			return false;
		}
		// Breaking takes time, so a harvest that is not yet ready fails without destroying
		// anything.
		if (!UnitBlockBreaking.ready(this, pos)) {
			return false;
		}
		// Drops are computed while the block still exists, with an empty tool.
		List<ItemStack> drops = Block.getDrops(state, level, pos, level.getBlockEntity(pos), this, ItemStack.EMPTY);
		// If destruction fails, nothing is stored and the step counts as not cut.
		if (!level.destroyBlock(pos, false, this)) {
			return false;
		}
		drops.forEach(stack -> storeOrDrop(level, pos, stack));
		return true;
	}

	private void storeOrDrop(ServerLevel level, BlockPos pos, ItemStack stack) {
		// A copy is stored; whatever does not fit drops at the block's centre.
		ItemStack remainder = this.inventory.addItem(stack.copy());
		if (!remainder.isEmpty()) {
			level.addFreshEntity(new ItemEntity(level, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, remainder));
		}
	}

	private boolean isInventoryFull() {
		for (int slot = 0; slot < this.inventory.getContainerSize(); ++slot) {
			ItemStack stack = this.inventory.getItem(slot);
			// Full only when every slot holds a maximum stack: one slot at 63 of 64 means not
			// full.
			if (stack.isEmpty() || stack.getCount() < stack.getMaxStackSize()) {
				return false;
			}
		}
		return true;
	}

	@Override
	public boolean hurt(DamageSource source, float amount) {
		// Only direct player attacks are reported to the Core, and only on the server.
		if (!this.level().isClientSide && source.getEntity() instanceof Player player) {
			if (this.level() instanceof ServerLevel level) {
				obriRo$getCore(level).ifPresent(core -> core.onUnitAttacked(player));
			}
		}
		return super.hurt(source, amount);
	}

	@Override
	protected void dropCustomDeathLoot(ServerLevel dropLevel, DamageSource source, boolean recentlyHit) {
		super.dropCustomDeathLoot(dropLevel, source, recentlyHit);
		// The pack is emptied slot by slot as it drops, on top of the normal death loot.
		for (int slot = 0; slot < this.inventory.getContainerSize(); ++slot) {
			ItemStack stack = this.inventory.removeItemNoUpdate(slot);
			if (!stack.isEmpty()) {
				this.spawnAtLocation(stack);
			}
		}
	}

	@Override
	protected boolean shouldDespawnInPeaceful() {
		// Never removed when the difficulty is peaceful.
		return false;
	}

	@Override
	protected boolean isSunSensitive() {
		// Does not burn in daylight like a zombie.
		return false;
	}

	@Override
	protected boolean convertsInWater() {
		// Does not turn into a drowned underwater.
		return false;
	}

	@Override
	@Nullable public BlockPos obriRo$getCorePos() {
		return this.corePos;
	}

	@Override
	public void obriRo$setCorePos(@Nullable BlockPos pos) {
		// Stored as an immutable copy, then the identity is bound against the current level.
		this.corePos = pos == null ? null : pos.immutable();
		this.obriRo$bindIdentity(this.level());
	}

	@Override
	public void addAdditionalSaveData(CompoundTag tag) {
		super.addAdditionalSaveData(tag);
		this.pioneerWork.save(tag);
		if (this.corePos != null) {
			tag.putLong(CORE_POS_TAG, this.corePos.asLong());
		}
		if (this.coreId != null) {
			tag.putUUID("CoreIdentity", this.coreId);
		}
		tag.put(INVENTORY_TAG, this.inventory.createTag(this.registryAccess()));
		// Written only while positive, so grown brutes save no counter.
		if (this.babyTicks > 0) {
			tag.putInt("BabyTicks", this.babyTicks);
		}
		this.wither.save(tag);
	}

	@Override
	public void readAdditionalSaveData(CompoundTag tag) {
		super.readAdditionalSaveData(tag);
		this.pioneerWork.load(tag);
		this.corePos = tag.contains(CORE_POS_TAG, Tag.TAG_LONG) ? BlockPos.of(tag.getLong(CORE_POS_TAG)) : null;
		this.coreId = tag.hasUUID("CoreIdentity") ? tag.getUUID("CoreIdentity") : null;
		if (tag.contains(INVENTORY_TAG, Tag.TAG_LIST)) {
			// The pack is first sized from the saved list's length and then filled from it.
			this.inventory = ColonyCrafterUpgrades.forLoad(this.inventory, tag.getList(INVENTORY_TAG, Tag.TAG_COMPOUND).size());
			this.inventory.fromTag(tag.getList(INVENTORY_TAG, Tag.TAG_COMPOUND), this.registryAccess());
		}
		// The predicate keeps no slot, so every shown tool is cleared from the hands after
		// loading.
		UnitTools.emptyHandsOnLoad(this, slot -> false);
		this.setPersistenceRequired();
		// A baby restores its counter, clamped to at least 0; a grown brute starts at 0.
		this.babyTicks = this.isBaby() ? Math.max(0, tag.getInt("BabyTicks")) : 0;
		this.wither.load(tag);
	}
}
