/*
 * Runs a colony worker mob, built on the vanilla pig, that serves one Core block entity. Each
 * server AI tick walks a fixed priority ladder in unitAiStep: hazard escapes, carrying, a break
 * already under way, traffic, fights, colony emergencies, site wayfinding and climbing, cargo and
 * XP delivery, job claiming, the job handlers, then idle pickup and harvesting. The first step
 * that acts ends the tick. Fields kept across ticks (pack, carried XP, harvest target, deferred
 * and unreachable sources, tree progress) let work span many ticks. A break is begun by
 * startBreaking, driven by continueChop, finished by harvest and chained onward by continueTree.
 */
package dev.obriro.entity;

import dev.obriro.ObriRoMod;
import dev.obriro.block.entity.CoreBlockEntity;
import dev.obriro.colony.BrokenBlockXp;
import dev.obriro.colony.ColonyBiomass;
import dev.obriro.colony.ColonyCarry;
import dev.obriro.colony.ColonyChunkTickets;
import dev.obriro.colony.ColonyCrafterUpgrades;
import dev.obriro.colony.ColonyDeathRush;
import dev.obriro.colony.ColonyExploration;
import dev.obriro.colony.ColonyFires;
import dev.obriro.colony.ColonyGrove;
import dev.obriro.colony.ColonyInitialSphere;
import dev.obriro.colony.ColonyJobAsks;
import dev.obriro.colony.ColonyLava;
import dev.obriro.colony.ColonyMaintenance;
import dev.obriro.colony.ColonyMending;
import dev.obriro.colony.ColonyRoomSalvage;
import dev.obriro.colony.ColonySight;
import dev.obriro.colony.ColonySourceSearches;
import dev.obriro.colony.ColonyStockpile;
import dev.obriro.colony.ColonyStructureLoot;
import dev.obriro.colony.ColonyTemporaryWays;
import dev.obriro.colony.ColonyWithering;
import dev.obriro.colony.CoreGroundNavigation;
import dev.obriro.colony.CoreHarvestReach;
import dev.obriro.colony.CoreItemPickup;
import dev.obriro.colony.CoreLaborer;
import dev.obriro.colony.CoreMoveControl;
import dev.obriro.colony.CoreMovement;
import dev.obriro.colony.CoreReachProbe;
import dev.obriro.colony.CoreTargeting;
import dev.obriro.colony.CoreTraffic;
import dev.obriro.colony.CoreWayfinder;
import dev.obriro.colony.SharedStorage;
import dev.obriro.colony.SporeCompat;
import dev.obriro.colony.SporeRules;
import dev.obriro.colony.UnitBlockBreaking;
import dev.obriro.colony.UnitBlockPlacing;
import dev.obriro.colony.UnitContainerUse;
import dev.obriro.colony.UnitExploring;
import dev.obriro.colony.UnitMind;
import dev.obriro.colony.UnitTools;
import dev.obriro.colony.WorkerRole;
import dev.obriro.colony.job.ColonyJob;
import dev.obriro.colony.job.ColonyJobType;
import dev.obriro.config.ColonyConfig;
import dev.obriro.debug.ColonyLens;
import dev.obriro.entity.ai.CoreGroveWork;
import dev.obriro.entity.ai.CoreInitialSphereWork;
import dev.obriro.entity.ai.CoreMaintenanceAccess;
import dev.obriro.entity.ai.CoreNearestTargetGoal;
import dev.obriro.entity.ai.CoreRoadWork;
import dev.obriro.entity.ai.CoreRoomSalvageWork;
import dev.obriro.entity.ai.CoreStockpileWork;
import dev.obriro.entity.ai.CoreStructureLootWork;
import dev.obriro.entity.ai.CoreTemporaryWayWork;
import dev.obriro.entity.ai.CoreUnitFood;
import dev.obriro.registry.ModBlocks;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.animal.Pig;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * The worker is a Pig subclass, so it inherits pig saving, attributes and goals. Methods below
 * switch off the pig behaviours that do not fit a worker: eating, breeding, saddles, steering
 * riders and the stock goals.
 */
public final class CoreWorkerEntity extends Pig
        implements CoreLaborer, ColonyWithering.Withers, UnitTools.Shows {
    /**
     * NBT keys for the bound Core position, the pack and the carried XP. An older save without
     * them loads with no Core position, a fresh pack and zero XP.
     */
    private static final String CORE_POS_TAG = "CorePos";
    private static final String INVENTORY_TAG = "CoreInventory";
    private static final String CARRIED_XP_TAG = "CarriedXp";
    // Base pack size from config; ColonyCrafterUpgrades resizes the live pack from it.
    private static int packSize() { return ColonyConfig.get(ColonyConfig.WORKER_PACK); }
    /**
     * The container object can be replaced. Each AI tick assigns it from
     * ColonyCrafterUpgrades.pack, and loading assigns it from forLoad, so a reference kept from an
     * earlier tick may no longer be the live pack.
     */
    private SimpleContainer inventory = new SimpleContainer(packSize());
    /**
     * Per-unit job runners. unitAiStep calls their tick methods in a fixed order, and a true
     * result means that runner took the tick. Salvage and road work only run once the Core is in
     * phase 4 or later.
     */
    private final CoreRoadWork roadWork = new CoreRoadWork();
    private final CoreGroveWork groveWork = new CoreGroveWork();
    private final CoreRoomSalvageWork salvageWork = new CoreRoomSalvageWork();
    private final CoreStockpileWork stockpileWork = new CoreStockpileWork();
    private final CoreTemporaryWayWork temporaryWayWork = new CoreTemporaryWayWork();
    private final CoreStructureLootWork structureLootWork = new CoreStructureLootWork();
    private final CoreTraffic traffic = new CoreTraffic();
    /**
     * Game tick at which the unit entered its climb-down state inside the dome, or -1 when it is
     * not latched. The latch holds for up to 1200 ticks after it was first set.
     */
    private long climbingDownSince = -1L;
    private BlockPos corePos;
    private UUID coreId;
    /**
     * Set on load when the old save carried a saddle. tick then drops one saddle item on the
     * server and clears the flag, so the item is returned once.
     */
    private boolean returnSaddle;
    /**
     * One target is shared by idle harvesting and resource-job gathering. It is cleared once a
     * break begins, because continueChop tracks the block from then on.
     */
    private BlockPos harvestTarget;
    public String trafficDiagnostic() { return traffic.diagnostic(this); }
    public CoreTraffic traffic() { return traffic; }
    @Override public UUID obriRo$getCoreId() { return coreId; }
    @Override public void obriRo$setCoreId(UUID id) { coreId = id; }
    /**
     * Maps a source position to the game tick until which it is skipped. Entries are added with
     * now + 1200 after a failed approach or a timed-out target. Both findGatherableBlock overloads
     * purge expired entries before searching.
     */
    private final Map<BlockPos, Long> deferredHarvest = new HashMap<>();
    /**
     * Ticks spent on the current job harvest target, and where the unit stood when it picked that
     * target. Together they set the time budget used in handleResourceJob.
     */
    private int harvestTargetTicks;
    private BlockPos harvestOrigin = BlockPos.ZERO;
    /**
     * XP absorbed from orbs and not yet handed to the Core. It is saved and is released as orbs
     * when the unit dies.
     */
    private int carriedXp;
    /**
     * Countdown between harvest-target searches. Idle harvesting resets it to 30 and job gathering
     * resets it to 20, and both paths decrement the same field.
     */
    private int workCooldown;
    /**
     * Failure counter shared by the haul and resource job handlers. Each handler compares it
     * against its own limit before abandoning or releasing a job, and resets it whenever progress
     * is made.
     */
    private int jobIdleTicks;
    /**
     * The item wanted by the claimed resource job, or AIR when there is none. While set,
     * isGatherable accepts any block that yields this item, on top of the normal idle harvest
     * rules.
     */
    private Item activeHarvestItem = Items.AIR;
    // Set when a job is abandoned with cargo aboard: the unit delivers that cargo to storage first.
    private boolean deliveringCraftedCargo;
    // Role specialisation: the unit only claims general jobs its role prefers.
    private WorkerRole role = WorkerRole.GENERAL;
    /**
     * UUID of the worker this Courier is walking to in order to take its cargo. tryCourierContact
     * re-resolves it each tick and drops it when that worker no longer qualifies.
     */
    private UUID courierContact;
    private final UnitExploring exploring = new UnitExploring();
    public ChunkPos exploringChunk() { return exploring.chunk(); }
    public int sniffTicks() { return exploring.sniffTicks(); }
    public WorkerRole role() { return role; }
    public void setRole(WorkerRole value) { role = value; }

    /**
     * setPersistenceRequired stops the mob from despawning. The custom move control replaces the
     * pig's default one right after construction.
     */
    public CoreWorkerEntity(EntityType<? extends CoreWorkerEntity> type, Level level) {
        super(type, level);
        setPersistenceRequired();
        CoreMovement.configureHazardAvoidance(this);
        this.moveControl = new CoreMoveControl(this);
    }

    /**
     * Client-synced withering flag, owned by the ColonyWithering clock below.
     */
    private static final EntityDataAccessor<Boolean> DATA_WITHERING = SynchedEntityData.defineId(
            CoreWorkerEntity.class, EntityDataSerializers.BOOLEAN);
    private final ColonyWithering.Clock wither =
            new ColonyWithering.Clock(this, DATA_WITHERING);
    @Override
    public ColonyWithering.Clock obriRo$wither() { return wither; }
    /**
     * All three accessors must be defined here. The static fields declared further down are
     * already assigned, because class initialisation completes before any instance reaches this
     * method.
     */
    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(DATA_WITHERING, false);
        builder.define(DATA_CARRIED, ItemStack.EMPTY);
        builder.define(DATA_WORKING, false);
    }
    // Synced to clients: the item shown as carried, and whether the unit is working.
    private static final EntityDataAccessor<ItemStack> DATA_CARRIED = SynchedEntityData.defineId(
            CoreWorkerEntity.class, EntityDataSerializers.ITEM_STACK);
    private static final EntityDataAccessor<Boolean> DATA_WORKING = SynchedEntityData.defineId(
            CoreWorkerEntity.class, EntityDataSerializers.BOOLEAN);
    @Override public EntityDataAccessor<ItemStack> obriRo$carriedData() { return DATA_CARRIED; }
    @Override public EntityDataAccessor<Boolean> obriRo$workingData() { return DATA_WORKING; }
    /**
     * The item reported for a slot passes through UnitTools.shownInHand. That method can show
     * something other than the real equipped item, for example for the carried-item display.
     */
    @Override public ItemStack getItemBySlot(EquipmentSlot slot) {
        return UnitTools.shownInHand(this, slot, super.getItemBySlot(slot));
    }
    /**
     * State for dragging a captured mob. It is stepped every tick and restarted in
     * getPassengerAttachmentPoint when it follows a different passenger.
     */
    @Nullable private ColonyCarry.Drag drag;
    public @Nullable ColonyCarry.Drag obriRo$drag() { return drag; }

    /**
     * The null check is needed because wither is an instance field. It is still unassigned while
     * the Pig constructor runs, and synced-data callbacks can already fire at that point.
     */
    @Override public void onSyncedDataUpdated(EntityDataAccessor<?> key) {
        super.onSyncedDataUpdated(key);
        if (wither != null) wither.synced(key);
    }

    /**
     * When the wither clock reports true, the whole tick is skipped, including vanilla movement
     * and the drag step. The chunk ticket is refreshed before super.tick so the unit's region
     * stays loaded while it acts.
     */
    @Override public void tick() {
        if (wither.tick()) return;
        // Keep this unit's region ticking while it works for its Core.
        ColonyChunkTickets.keep(this, obriRo$getCoreId());
        super.tick();
        drag = ColonyCarry.Drag.step(this, drag);
        if (returnSaddle && level() instanceof ServerLevel) {
            // A saddle read from an old Pig save is dropped back once.
            returnSaddle = false;
            spawnAtLocation(Items.SADDLE);
        }
    }

    /**
     * The pig's base attributes with colony values. A follow range of 64 widens how far navigation
     * and targeting may reach compared with the stock pig.
     */
    public static AttributeSupplier.Builder createAttributes() {
        return Pig.createAttributes()
                .add(Attributes.MAX_HEALTH, 10.0D)
                .add(Attributes.ATTACK_DAMAGE, 1.0D)
                .add(Attributes.MOVEMENT_SPEED, 0.27D)
                .add(Attributes.FOLLOW_RANGE, 64.0D);
    }

    /**
     * The unit joins its colony through obriRo$joinOnSpawn only after vanilla spawn setup has
     * finished, and the vanilla group data is passed back unchanged.
     */
    @Override
    public SpawnGroupData finalizeSpawn(ServerLevelAccessor level,
                                        DifficultyInstance difficulty,
                                        MobSpawnType reason,
                                        SpawnGroupData group) {
        SpawnGroupData result = super.finalizeSpawn(level, difficulty, reason, group);
        obriRo$joinOnSpawn(level, reason);
        return result;
    }

    @Override
    protected PathNavigation createNavigation(Level level) { return new CoreGroundNavigation(this, level); }

    /** Lightning sets the unit alight and hurts it for 5. */
    public void thunderHit(ServerLevel level, LightningBolt bolt) {
        setRemainingFireTicks(getRemainingFireTicks() + 1);
        if (getRemainingFireTicks() == 0) igniteForSeconds(8.0F);
        hurt(damageSources().lightningBolt(), 5.0F);
    }


    /**
     * Advances the arm-swing timer on every AI step, so swings started for attacks and block
     * breaking play out and finish.
     */
    @Override
    public void aiStep() {
        updateSwingTime();
        super.aiStep();
    }

    /**
     * Every stock pig goal except floating is removed, so tempting, breeding and panicking never
     * run. Melee attack is the only movement goal left. Targets come solely from
     * CoreNearestTargetGoal, and all work logic runs in customServerAiStep.
     */
    @Override
    protected void registerGoals() {
        super.registerGoals();
        this.goalSelector.removeAllGoals(goal -> !(goal instanceof FloatGoal));
        this.goalSelector.addGoal(2, new MeleeAttackGoal(this, 1.15, true));
        this.targetSelector.removeAllGoals(goal -> true);
        this.targetSelector.addGoal(1, new CoreNearestTargetGoal(this, 10));
    }

    // Workers never eat, breed or take a saddle or rider.
    @Override public boolean isFood(ItemStack stack) { return false; }
    @Override public boolean canFallInLove() { return false; }
    /**
     * Love mode is cancelled by zeroing the love timer rather than starting it.
     */
    @Override public void setInLove(@Nullable Player player) { this.setInLoveTime(0); }
    @Override public boolean canMate(Animal other) { return false; }
    @Override public boolean isSaddleable() { return false; }
    @Override protected boolean canAddPassenger(Entity passenger) { return false; }
    @Override @Nullable public Pig getBreedOffspring(ServerLevel level, AgeableMob partner) { return null; }

    /** A tied or captured passenger never steers the unit. */
    @Override
    public @Nullable LivingEntity getControllingPassenger() {
        Entity first = getFirstPassenger();
        return ColonyCarry.isTied(first) || ColonyCarry.captured(first) ? null : super.getControllingPassenger();
    }

    /** A captured mob rides at the drag's attachment point; any other passenger keeps the stock seat. */
    @Override protected Vec3 getPassengerAttachmentPoint(Entity passenger, EntityDimensions dims, float scale) {
        if (ColonyCarry.captured(passenger)) {
            // The drag is restarted when there is none or when it follows another entity, so the
            // attachment point always belongs to the passenger being asked about.
            if (drag == null || !drag.follows(passenger))
                drag = ColonyCarry.Drag.start(this, passenger);
            return drag.attachment(this, passenger);
        }
        return super.getPassengerAttachmentPoint(passenger, dims, scale);
    }
    /**
     * A rider sits only while the unit is not carrying a captured mob.
     */
    public boolean shouldRiderSit() { return !ColonyCarry.carriesCaptured(this); }

    /**
     * On the server, any break in progress is stopped before removal, so the block-breaking state
     * does not outlive the unit.
     */
    @Override public void remove(Entity.RemovalReason reason) {
        if (!level().isClientSide) UnitBlockBreaking.stop(this);
        super.remove(reason);
    }
    /**
     * The whole unit step runs inside ColonyJobAsks.during, which wraps every job claim and ask
     * made during that tick.
     */
    @Override
    protected void customServerAiStep() { ColonyJobAsks.during(this, this::unitAiStep); }

    /**
     * Priority ladder for one server tick. Each branch that acts returns, so a step only runs when
     * every step above it declined. Moving a check changes what the unit does when several
     * conditions hold together.
     */
    private void unitAiStep() {
        super.customServerAiStep();
        if (!(level() instanceof ServerLevel serverLevel)) {
            return;
        }
        // Per-tick upkeep runs before any decision: tool display, road speed, biomass, spore
        // rules, pack resizing and mind observation. It happens even on ticks that end in an
        // escape.
        UnitTools.tick(this);
        CoreMovement.updateRoadSpeed(this);
        ColonyBiomass.tickUnit(this);
        SporeRules.tickUnit(this);
        inventory = ColonyCrafterUpgrades.pack(this, inventory, packSize());
        UnitMind.observe(this);
        CoreMovement.keepAfloat(this);
        // Survival escapes come first, in this order: fire or lava, a block over the head,
        // drowning, then any water. Each one that acts ends the tick before carrying or work is
        // considered.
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
        if (ColonyCarry.carry(this, serverLevel)) {
            UnitMind.think(this, "Carrying a tied-up mob to the Core", null);
            return;
        }
        if (SporeCompat.react(this, serverLevel)) {
            return;
        }
        // While UnitContainerUse holds the unit at a container, nothing else runs this tick.
        if (UnitContainerUse.hold(this)) {
            return;
        }
        if (isSleeping()) {
            stopSleeping();
        }
        // A block already being broken is finished before anything else.
        if (continueChop(serverLevel)) {
            return;
        }
        // A target that CoreTargeting no longer approves is dropped. The melee goal then stops
        // chasing it, and work can resume below.
        if (getTarget() != null && !CoreTargeting.shouldAttack(this, getTarget())) {
            setTarget(null);
        }
        ColonySight.dropIfLost(this);
        CoreItemPickup.tick(this, inventory);
        // Resolved once per tick and passed down to every step that needs the Core.
        Optional<CoreBlockEntity> core = obriRo$getCore(serverLevel);
        // Making way for another unit comes before any job.
        if (traffic.tick(this)) {
            UnitMind.think(this, "Making way for another unit", null);
            UnitMind.blocked(this, "Traffic: " + traffic.plainReason(this));
            return;
        }
        // Runs before the missing-Core check and receives the Optional as it is, so it can act
        // whether or not the Core is present.
        if (ColonyDeathRush.step(this, serverLevel, core)) {
            return;
        }
        // Without a loaded Core, the unit only walks toward the remembered Core position when it
        // carries items or XP. Otherwise it stands still and reports the missing Core.
        if (core.isEmpty()) {
            UnitMind.think(this, "Its Core is missing or unloaded", corePos);
            if (!inventory.isEmpty() || carriedXp > 0) {
                moveTowardCore();
            }
            return;
        }
        // While a target is set, the melee goal does the fighting. The ladder only records the
        // thought and gives up the tick.
        if (getTarget() != null) {
            UnitMind.think(this, "Fighting " + getTarget().getName().getString(),
                    getTarget().blockPosition());
            return;
        }
        // Colony emergencies come before any job, in this order: putting out fires, covering lava,
        // joining a fire squad, tending the guardian, mending.
        if (ColonyFires.putOut(this, core.get())) {
            return;
        }
        if (ColonyLava.cover(this, core.get())) {
            return;
        }
        if (ColonyFires.withSquad(this, core.get())) {
            return;
        }
        if (CoreGuardianEntity.tend(this, core.get())) {
            return;
        }
        if (ColonyMending.mend(this, core.get())) {
            return;
        }
        // Pick up useful drops from its last kill.
        if (collectKillDrops(serverLevel, core.get())) {
            return;
        }
        final UnitMind mind = UnitMind.of(this);
        // Site work means the claimed job belongs to the initial sphere or to maintenance. Such
        // workers are kept on the site instead of being sent off with the wayfinder.
        boolean wayfinding = CoreWayfinder.engaged(this);
        boolean siteWork = core.get().claimedJob(this).map(job ->
                        ColonyInitialSphere.isJob(job) || ColonyMaintenance.isJob(job))
                .orElse(false);
        // While the sphere is cleared or built, a unit outside the site heads back to it.
        ColonyInitialSphere sphere = core.get().initialSphere();
        boolean returning = (sphere.stage() == ColonyInitialSphere.Stage.CLEAR
                        || sphere.stage() == ColonyInitialSphere.Stage.BUILD)
                && !sphere.reclaimingAccess()
                && CoreWayfinder.outsideSite(core.get(), blockPosition());
        // A climb down stays latched for up to a minute.
        long nowTick = serverLevel.getGameTime();
        // Within the latch window, for example with the latch set at tick 5000, climbing holds
        // through tick 6199 and lapses at tick 6200.
        boolean climbing = climbingDownSince >= 0L && nowTick - climbingDownSince < 1200L;
        // Above the Core's seat while still inside the site.
        boolean upInside = !wayfinding && getY() > core.get().seat().getY() + 1.25
                && !CoreWayfinder.outsideSite(core.get(), blockPosition());
        // A site worker pinned up there for long, or with no walk down, is stranded.
        long pinnedHere = mind.pinnedTicks(nowTick);
        // pinnedHere is measured in ticks: 600 (30 seconds) is the minimum, and the unit counts as
        // stranded at 1800 (90 seconds) or earlier when CoreMaintenanceAccess finds no walk down.
        // For example, a site worker pinned for 800 ticks with no walk down is stranded.
        boolean strandedBuilder = siteWork && upInside && !climbing && pinnedHere >= 30 * 20L
                && (pinnedHere >= 90 * 20L
                || CoreMaintenanceAccess.noWalkDown(this, core.get()));
        // With && binding tighter than ||, the unit skips normal work and falls to the climb-down
        // state at the end only when all of these hold: it is above the seat inside the site,
        // escape progress is zero, and it is either latched, stranded, or a non-site worker that
        // is stuck. Any other case takes the normal path and clears the latch.
        if (siteWork && !climbing && !strandedBuilder || !upInside || !climbing && !strandedBuilder
                && !mind.stuck(nowTick)
                || CoreMaintenanceAccess.escapeProgress(this, core.get()) != 0) {
            climbingDownSince = -1L;
            // Take down any footing it placed for itself first.
            if (CoreWayfinder.takeDownOwnFooting(this, core.get())) return;
            // A unit that is outside the site and more than two blocks below the seat also counts
            // as returning, even when the sphere is in no clearing or building stage.
            returning |= CoreWayfinder.outsideSite(core.get(), blockPosition())
                    && getY() < core.get().seat().getY() - 2.0;
            // Away from site work, a stuck or holed unit digs its way on with the wayfinder.
            if (siteWork && !returning) {
                if (wayfinding) {
                    CoreWayfinder.stop(this);
                }
            } else if (wayfinding || (mind.stuck(serverLevel.getGameTime()) || holedAt() != null)
                    && CoreWayfinder.worthTrying(core.get(),
                            mind.goal() != null ? mind.goal() : holedAt(), this)) {
                // The heading is the wayfinder's own goal when it is already engaged. Otherwise it
                // is the mind's goal, falling back to the hole the unit is stuck in.
                BlockPos goal = wayfinding ? CoreWayfinder.goal(this)
                        : mind.goal() != null ? mind.goal() : holedAt();
                boolean mining = wayfinding && CoreWayfinder.tunnellingToOre(this);
                // When already engaged, null is passed so the wayfinder keeps its own goal instead
                // of being given a new one. A true result means it used the tick.
                if (CoreWayfinder.tick(this, core.get(),
                        wayfinding ? null : goal)) {
                    BlockPos heading = CoreWayfinder.goal(this);
                    UnitMind.think(this, mining
                                    ? "Mining its way to the ore at "
                                    + goal.toShortString() + " (a tunnel two wide)"
                                    : CoreWayfinder.backToItsWayNow(this)
                                    ? "Digging its way back up to its path at "
                                    + heading.toShortString()
                                    : CoreWayfinder.wayThought(this, goal),
                            CoreWayfinder.backToItsWayNow(this) ? heading : goal);
                    return;
                }
            }
            // Surplus is shed to the Core only when the wayfinder is not running.
            if (!CoreWayfinder.engaged(this)) core.get().shedSurplus(inventory);
            if (CoreUnitFood.tick(this, core.get())) {
                return;
            }
            if (finishTree(serverLevel)) {
                return;
            }
            if (core.get().subCores().carry(core.get(), this)) {
                return;
            }
            collectNearbyExperience(serverLevel);
            syncCarriedJob(core.get());
            // Phase 4 or later unlocks salvage and road work further down.
            boolean revelation = core.get().phase().number() >= 4;
            // After a job is abandoned with cargo aboard, delivery overrides everything below it.
            // Items are counted before and after the deposit. The flag is cleared only when a
            // deposit in reach moved nothing, for example when storage is full. From 20 items down
            // to 12, it stays set and tries again next tick.
            if (deliveringCraftedCargo && !inventory.isEmpty()) {
                BlockPos destination = core.get().storageDestination(inventory);
                UnitMind.think(this, "Delivering its cargo to storage", destination);
                if (core.get().storageInReach(this, destination)) {
                    int before = 0;
                    int after = 0;
                    for (int slot = 0; slot < inventory.getContainerSize(); slot++) {
                        before += inventory.getItem(slot).getCount();
                    }
                    core.get().depositFromUnit(this, inventory);
                    for (int slot = 0; slot < inventory.getContainerSize(); slot++) {
                        after += inventory.getItem(slot).getCount();
                    }
                    if (after == before) {
                        deliveringCraftedCargo = false;
                    }
                } else {
                    moveToWorkPosition(destination);
                }
                return;
            }
            // Reached when the pack is empty, so the delivery flag cannot linger into the next
            // job.
            deliveringCraftedCargo = false;
            boolean holdsOtherJob = core.get().claimedJob(this).isPresent();
            // XP goes home when the Core holds none, or when the unit carries at least 5 and has
            // no claimed job. Handing it over needs the unit within 3 blocks of the seat's centre
            // (squared distance 9).
            if (carriedXp > 0
                    && (core.get().storedXp() < 1
                    || carriedXp >= 5 && !holdsOtherJob)) {
                UnitMind.think(this, "Carrying " + carriedXp + " XP to the Core",
                        core.get().seat());
                if (distanceToSqr(Vec3.atCenterOf(core.get().seat())) <= 9.0D) {
                    core.get().depositXpFromUnit(this, carriedXp);
                    carriedXp = 0;
                } else {
                    moveTowardCore();
                }
                return;
            }
            // A running exploration only continues while the unit holds no job. A claimed job
            // preempts it.
            if (exploring.active() && core.get().claimedJob(this).isEmpty()
                    && continueExploring(core.get(), serverLevel)) {
                return;
            }
            // Computed once per tick. It blocks the plain cargo run below and keeps resource jobs
            // out of the general claim.
            boolean storageFull = !inventory.isEmpty() && storageRefusesCargo(core.get());
            // Cargo goes to storage only when the unit has no job, the cargo is not material the
            // sphere stage keeps, storage has room, and the Core does not keep the whole pack.
            if (!inventory.isEmpty() && core.get().claimedJob(this).isEmpty()
                    && !initialSphereCargo(core.get())
                    && !storageFull
                    && !core.get().keepsOnly(inventory)) {
                BlockPos destination = core.get().storageDestination(inventory);
                UnitMind.think(this, "Taking its cargo to storage ("
                        + ColonyLens.cargo(inventory) + ")", destination);
                if (core.get().storageInReach(this, destination)) {
                    core.get().depositFromUnit(this, inventory);
                } else {
                    moveToWorkPosition(destination);
                }
                return;
            }
            // Claim order for a jobless unit: a Courier pickup first, then stockpile jobs, then
            // phase-3 feed jobs, then anything its role prefers from the listed kinds. Resource
            // jobs are left out of that last pass while storage is full.
            if (core.get().claimedJob(this).isEmpty()) {
                if (tryCourierContact(core.get(), serverLevel)) return;
                if (core.get().claimedJob(this).isEmpty()) {
                    core.get().claimNextJob(this, ColonyStockpile::isJob);
                }
                if (core.get().claimedJob(this).isEmpty()) {
                    core.get().claimNextJob(this, CoreBlockEntity::isPhase3FeedJob);
                }
                if (core.get().claimedJob(this).isEmpty()) {
                    core.get().claimNextJob(this, job -> role.prefers(job)
                            && (job.type() == ColonyJobType.HAUL
                            || !storageFull && canStartResourceJob(job)
                            || CoreRoadWork.startable(this, core.get(), job)
                            || ColonyRoomSalvage.isJob(job)
                            || ColonyTemporaryWays.isJob(job)
                            || CoreGroveWork.startable(this, core.get(), job)));
                }
            }
            // The job handlers run in a fixed order, and each returns true only when it acted. The
            // order decides which handler gets a claimed job that several could accept.
            if (revelation && salvageWork.tick(this, core.get())) {
                thinkJob(core.get(), "Salvaging a room");
                return;
            }
            if (stockpileWork.tick(this, core.get())) {
                thinkJob(core.get(), "Saving the stockpile for death at the Core");
                return;
            }
            if (temporaryWayWork.tick(this, core.get())) {
                if (core.get().claimedJob(this).isPresent()) {
                    thinkJob(core.get(), "Taking down a temporary step");
                }
                return;
            }
            if (structureLootWork.tick(this, core.get())) {
                if (core.get().claimedJob(this).isPresent()) {
                    thinkJob(core.get(), "Emptying a chest for the colony");
                }
                return;
            }
            if (handleHaulJob(core.get(), serverLevel)) {
                if (core.get().claimedJob(this).isPresent()) {
                    thinkHaul(core.get());
                }
                return;
            }
            if (groveWork.tick(this, core.get())) {
                return;
            }
            if (revelation && roadWork.tick(this, core.get())) {
                thinkJob(core.get(), "Road work");
                return;
            }
            if (handleResourceJob(core.get(), serverLevel)) {
                return;
            }
            // Reached only when no job handler acted. Whatever is carried is deposited here if
            // storage is already in reach.
            if (tryDeposit(core)) {
                UnitMind.think(this, "Putting its cargo into storage",
                        core.get().storageDestination(inventory));
                return;
            }
            // Idle gathering needs room in the pack and under 5 carried XP. Otherwise the unit
            // falls through to the storage run at the end.
            if (!isInventoryFull() && carriedXp < 5) {
                // Collect loose items instead of harvesting.
                // The loose item / XP orb targets are looked up again at most every 5 ticks, or
                // sooner when the remembered one is gone or no longer fits the pack.
                long looseNow = serverLevel.getGameTime();
                // Game time minus Long.MIN_VALUE wraps to a negative number, so the first lookup
                // relies on the equality test. The looseNow < idleLooseAt test also forces a
                // lookup when game time moves backwards. An XP orb is only sought when no loose
                // item was found.
                if (idleLooseAt == Long.MIN_VALUE || looseNow - idleLooseAt >= 5L || looseNow < idleLooseAt
                        || (idleLoose != null && (!idleLoose.isAlive() || idleLoose.getItem().isEmpty()
                                || !inventory.canAddItem(idleLoose.getItem())))
                        || (idleOrb != null && !idleOrb.isAlive())) {
                    idleLooseAt = looseNow;
                    idleLoose = findNearestLooseItem(serverLevel, 8.0);
                    idleOrb = idleLoose == null ? findNearestExperience(serverLevel, 8.0) : null;
                }
                ItemEntity looseItem = idleLoose;
                if (looseItem != null) {
                    UnitMind.think(this, "Picking up loose " + BuiltInRegistries.ITEM
                            .getKey(looseItem.getItem().getItem()).getPath(), looseItem.blockPosition());
                    getNavigation().moveTo(looseItem, 1.15);
                    return;
                }
                // Pick up loose XP orbs
                ExperienceOrb looseExperience = idleOrb;
                if (looseExperience != null) {
                    UnitMind.think(this, "Collecting an XP orb", looseExperience.blockPosition());
                    getNavigation().moveTo(looseExperience, 1.15);
                    return;
                }
                // Idle: go exploring.
                if (startExploring(core.get(), serverLevel)) {
                    return;
                }
                // The post-decrement means a reset to 30 gives 30 ticks of walking toward the
                // current target before the next search on the 31st. On those ticks, a unit with
                // no target may head for healing ground instead.
                if (workCooldown-- > 0) {
                    if (harvestTarget == null
                            && ColonyBiomass.seekHealingGround(this, core.get(), null, 0)) {
                        return;
                    }
                    if (harvestTarget == null) {
                        UnitMind.think(this, "Idle: no job it can start right now", null);
                        ColonyCarry.idle(this);
                    }
                    moveTowardHarvestTarget(serverLevel);
                    return;
                }
                workCooldown = 30;
                // A still-gatherable target is kept, so the unit does not switch between equally
                // near blocks from one search to the next.
                if (!isGatherable(serverLevel, harvestTarget)) {
                    harvestTarget = findGatherableBlock(serverLevel);
                }
                if (harvestTarget == null) {
                    if (ColonyBiomass.seekHealingGround(this, core.get(), null, 0)) {
                        return;
                    }
                    UnitMind.think(this, "Idle: no job it can start right now", null);
                    ColonyCarry.idle(this);
                    return;
                }
                UnitMind.think(this, "Harvesting nearby " + BuiltInRegistries.BLOCK
                        .getKey(serverLevel.getBlockState(harvestTarget).getBlock()).getPath(),
                        harvestTarget);
                // Once in reach, the break is handed to continueChop and the target is cleared,
                // since the same block must not be chosen again while it is being broken.
                if (!CoreHarvestReach.canReach(this, harvestTarget)) {
                    moveTowardHarvestTarget(serverLevel);
                } else {
                    startBreaking(serverLevel, harvestTarget);
                    harvestTarget = null;
                }
                return;
            }
            // Reached with a full pack, or with 5 or more carried XP and nothing else to do. The
            // unit heads for the storage destination.
            UnitMind.think(this, "Inventory full: taking it to storage",
                    core.get().storageDestination(inventory));
            moveToWorkPosition(core.get().storageDestination(inventory));
            return;
        }
        // Set only when the latch is empty, so the 1200-tick window counts from the first tick of
        // the climb rather than from the latest.
        if (climbingDownSince < 0L) climbingDownSince = nowTick;
        UnitMind.think(this, "Climbing down inside the dome", core.get().seat());
    }

    /** Whether the pack holds only material for the initial sphere's current stage, which the
     *  unit keeps instead of storing: cobblestone while clearing or levelling, shell, mesh or
     *  cobblestone while building. */
    private boolean initialSphereCargo(CoreBlockEntity core) {
        // While clearing or levelling, a unit below the seat inside the site keeps whatever it
        // carries. Outside the site, carrying any cobblestone means the cargo is stored. Otherwise
        // the pack counts only if every non-empty slot is cobblestone, and an empty pack returns
        // false.
        ColonyInitialSphere.Stage stage = core.initialSphere().stage();
        if (stage == ColonyInitialSphere.Stage.CLEAR || stage == ColonyInitialSphere.Stage.LEVEL) {
            if (getY() < core.seat().getY() - 0.25D) {
                if (!CoreWayfinder.outsideSite(core, blockPosition())) return true;
                if (SharedStorage.count(inventory, Items.COBBLESTONE) > 0) return false;
            }
            boolean site = false;
            for (int slot = 0; slot < inventory.getContainerSize(); slot++) {
                ItemStack stack = inventory.getItem(slot);
                if (stack.isEmpty()) continue;
                if (!stack.is(Items.COBBLESTONE)) return false;
                site = true;
            }
            return site;
        }
        // In the build stage, a pack holding only shell, mesh or cobblestone counts. Any other
        // item, or an empty pack, sends the cargo to storage.
        if (stage != ColonyInitialSphere.Stage.BUILD) return false;
        boolean shell = false;
        for (int slot = 0; slot < inventory.getContainerSize(); slot++) {
            ItemStack stack = inventory.getItem(slot);
            if (stack.isEmpty()) continue;
            if (!stack.is(ModBlocks.CORE_SHELL_ITEM)
                    && !stack.is(ModBlocks.CORE_MESH_ITEM)
                    && !stack.is(Items.COBBLESTONE)) return false;
            shell = true;
        }
        return shell;
    }

    @Override public SimpleContainer inventory() { return inventory; }

    /** True and walking while an idle Courier owns a valid forwarding run. */
    private boolean tryCourierContact(CoreBlockEntity core, ServerLevel level) {
        // Only a Courier with an empty pack looks for a contact.
        if (role != WorkerRole.COURIER || !inventory.isEmpty()) return false;
        CoreWorkerEntity source = courierContact == null ? null
                : level.getEntity(courierContact) instanceof CoreWorkerEntity worker ? worker : null;
        // The contact is dropped when it is gone, no longer qualifies or is more than 32 blocks
        // away (squared distance 1024). A replacement is searched only every 20 ticks, within 16
        // blocks, taking the nearest qualifying worker.
        if (source == null || !canCollectFrom(core, source) || distanceToSqr(source) > 1024.0D) {
            courierContact = null;
            if (tickCount % 20 != 0) return false;
            source = level.getEntitiesOfClass(CoreWorkerEntity.class,
                            getBoundingBox().inflate(16.0), candidate -> canCollectFrom(core, candidate))
                    .stream().min(Comparator.comparingDouble(this::distanceToSqr)).orElse(null);
            if (source == null) return false;
            courierContact = source.getUUID();
        }
        // Within 2 blocks (squared distance 4), the Core moves the cargo across and the contact is
        // forgotten. Otherwise the Courier walks toward the source at 1.2 speed.
        if (distanceToSqr(source) <= 4.0D) {
            core.handoffWorkerCargo(source, this);
            courierContact = null;
        } else {
            getNavigation().moveTo(source, 1.20);
        }
        return true;
    }

    /**
     * A source must be another live worker of this Core that is not fighting, is not a Courier,
     * carries cargo the Core does not keep wholesale, and holds either no job or an ITEM job.
     */
    private boolean canCollectFrom(CoreBlockEntity core, CoreWorkerEntity worker) {
        return worker != this && worker.isAlive() && core.ownsUnit(worker)
                && worker.getTarget() == null && worker.role() != WorkerRole.COURIER
                && !worker.inventory().isEmpty() && !core.keepsOnly(worker.inventory())
                && core.claimedJob(worker).map(job -> job.type() == ColonyJobType.ITEM).orElse(true);
    }

    /**
     * Reports to the Core how many of the job's item the pack currently holds, for ITEM and HAUL
     * jobs. Other job types and jobs without an item are ignored.
     */
    private void syncCarriedJob(CoreBlockEntity core) {
        ColonyJob job = core.claimedJob(this).orElse(null);
        if (job == null) return;
        if ((job.type() == ColonyJobType.ITEM || job.type() == ColonyJobType.HAUL)
                && job.itemId() != null) {
            core.recordCarriedCargo(this, job,
                    SharedStorage.count(inventory, BuiltInRegistries.ITEM.get(job.itemId())));
        }
    }

    /**
     * Runs one haul tick. It claims a haul job if none is held, walks to the source until the item
     * is carried and then to the destination, collects or delivers within 3 blocks, and abandons
     * the job after per-stage timeouts. It returns true whenever it used the tick.
     */
    private boolean handleHaulJob(CoreBlockEntity core, ServerLevel level) {
        ColonyJob job = core.claimedJob(this).orElse(null);
        if (job == null) {
            Predicate<ColonyJob> haul = candidate -> candidate.type() == ColonyJobType.HAUL;
            job = core.claimNextJob(this, haul).orElse(null);
            if (job == null && core.awaitsAtCore(this, haul)) {
                UnitMind.think(this, "Walking to the Core for an order it can do", core.seat());
                moveTowardCore();
                return true;
            }
        }
        if (job == null || job.type() != ColonyJobType.HAUL) return false;
        // A haul without an item, source or destination is abandoned, and false lets later
        // handlers try this same tick.
        if (job.itemId() == null || job.source() == null || job.destination() == null) {
            core.abandonJob(this, job.id(), "Haul endpoint is missing");
            return false;
        }
        core.renewJobClaim(this, job.id());
        syncCarriedJob(core);
        Item item = BuiltInRegistries.ITEM.get(job.itemId());
        // Carrying any of the item means the delivery leg. Otherwise the unit heads to the source
        // to collect.
        BlockPos target = containsInventoryItem(item) ? job.destination() : job.source();
        // Timeouts by stage, counted in jobIdleTicks: 400 ticks with the target chunk unloaded,
        // 1200 ticks en route, 200 ticks of refused deliveries and 100 ticks of empty collections.
        // Each abandon with cargo aboard sets the delivery flag, so the cargo reaches storage
        // next.
        if (!level.hasChunkAt(target)) {
            if (++jobIdleTicks > 400) {
                core.abandonJob(this, job.id(), "Haul endpoint unloaded; replan later");
                deliveringCraftedCargo = !inventory.isEmpty();
                jobIdleTicks = 0;
            }
            return true;
        }
        if (distanceToSqr(Vec3.atCenterOf(target)) > 9.0D) {
            moveToWorkPosition(target);
            if (++jobIdleTicks > 1200) {
                core.abandonJob(this, job.id(), "Haul route timed out; carried items are retained");
                deliveringCraftedCargo = !inventory.isEmpty();
                jobIdleTicks = 0;
            }
            return true;
        }
        if (containsInventoryItem(item)) {
            if (core.deliverHaul(this, job, inventory) > 0) jobIdleTicks = 0;
            else if (++jobIdleTicks > 200) {
                core.abandonJob(this, job.id(), "Haul destination no longer accepts the cargo");
                deliveringCraftedCargo = !inventory.isEmpty();
                jobIdleTicks = 0;
            }
            return true;
        }
        // Batch size is the item's default stack size for feed hauls, or 32 otherwise, capped by
        // outstanding plus stranded count and then reduced until the pack can take it. For
        // example, 40 outstanding on a normal haul gives 32, and with room for only 10 it drops to
        // 10.
        int batch = Math.min(CoreBlockEntity.isFeedHaul(job)
                ? item.getDefaultMaxStackSize() : 32, job.outstandingCount() + job.strandedCount());
        while (batch > 0 && !SharedStorage.canInsert(inventory, new ItemStack(item, batch))) batch--;
        ItemStack collected = core.collectHaul(this, job, batch);
        if (!collected.isEmpty()) {
            ItemStack remainder = inventory.addItem(collected);
            // Anything the pack could not take after all is dropped at the unit rather than lost.
            if (!remainder.isEmpty()) spawnAtLocation(remainder);
            syncCarriedJob(core);
            jobIdleTicks = 0;
        } else if (++jobIdleTicks > 100) {
            core.abandonJob(this, job.id(), "Reserved source was emptied or cargo inventory is full");
            deliveringCraftedCargo = !inventory.isEmpty();
            jobIdleTicks = 0;
        }
        return true;
    }

    private boolean startExploring(CoreBlockEntity core, ServerLevel level) {
        // Exploring starts only when none is running, no job is held and no target is set.
        if (exploring.active() || core.claimedJob(this).isPresent() || getTarget() != null) return false;
        return exploring.start(core, level, this);
    }

    private boolean continueExploring(CoreBlockEntity core, ServerLevel level) {
        return exploring.tick(core, level, this);
    }

    /** "Activity: job label" with the job's destination whenever a job is claimed. */
    private void thinkJob(CoreBlockEntity core, String activity) {
        ColonyJob job = core.claimedJob(this).orElse(null);
        UnitMind.think(this, job == null ? activity : activity + ": "
                + ColonyLens.jobLabel(job), job == null ? null : job.destination());
    }

    /**
     * The location shown matches the leg handleHaulJob is on: the destination while carrying the
     * item, the source otherwise. It falls back to the destination when that leg has no position.
     */
    private void thinkHaul(CoreBlockEntity core) {
        ColonyJob job = core.claimedJob(this).orElse(null);
        if (job != null && job.itemId() != null) {
            BlockPos heading = containsInventoryItem(BuiltInRegistries.ITEM.get(job.itemId()))
                    ? job.destination() : job.source();
            UnitMind.think(this, "Hauling: " + ColonyLens.jobLabel(job),
                    heading == null ? job.destination() : heading);
            return;
        }
        thinkJob(core, "Hauling");
    }

    /**
     * Public because other colony helpers walk the unit through the same CoreMovement routine.
     */
    public void moveToWorkPosition(BlockPos target) {
        CoreMovement.moveToWorkPosition(this, target);
    }

    /**
     * Runs one resource-job tick. It claims a startable item job and then works through these in
     * order: delivering gathered items, picking up a matching loose item within 12 blocks, and
     * harvesting a matching block. It returns false to let idle steps run when the job is unusable
     * or no source is found.
     */
    private boolean handleResourceJob(CoreBlockEntity core, ServerLevel level) {
        ColonyJob job = core.claimedJob(this).orElse(null);
        if (job == null) {
            Predicate<ColonyJob> startable = this::canStartResourceJob;
            job = core.claimNextJob(this, startable).orElse(null);
            if (job == null && core.awaitsAtCore(this, startable)) {
                activeHarvestItem = Items.AIR;
                UnitMind.think(this, "Walking to the Core for an order it can do", core.seat());
                moveTowardCore();
                return true;
            }
        }
        if (job == null || !canPerformResourceJob(job)) {
            activeHarvestItem = Items.AIR;
            return false;
        }
        core.renewJobClaim(this, job.id());
        Item desired = job.itemId() == null ? Items.AIR : BuiltInRegistries.ITEM.get(job.itemId());
        // An id that resolves to AIR means the item is not registered. The job is released and
        // other steps get the tick.
        if (desired == Items.AIR) {
            activeHarvestItem = Items.AIR;
            core.releaseJob(this, job.id(), "Requested item no longer exists");
            return false;
        }
        activeHarvestItem = desired;
        syncCarriedJob(core);
        // Carried items of the job are delivered unless gatheringMoreFirst decides to keep
        // collecting near a distant storage.
        if (containsInventoryItem(desired)
                && !gatheringMoreFirst(core, level, job, desired)) {
            BlockPos destination = core.storageDestination(inventory);
            // With storage refusing the cargo, the unit waits. After 100 ticks it releases the job
            // but keeps its cargo.
            if (storageRefusesCargo(core)) {
                UnitMind.think(this, "Waiting for room in storage: every chest is full", destination);
                UnitMind.blocked(this, "Storage is full; waiting for room");
                if (++storageFullTicks >= 100) {
                    storageFullTicks = 0;
                    activeHarvestItem = Items.AIR;
                    core.releaseJob(this, job.id(),
                            "Storage is full; keep the cargo and help make room");
                    return false;
                }
                return true;
            }
            storageFullTicks = 0;
            UnitMind.think(this, "Delivering gathered "
                            + BuiltInRegistries.ITEM.getKey(desired).getPath() + " to storage",
                    destination);
            if (core.storageInReach(this, destination)) {
                core.depositFromUnit(this, inventory);
            } else {
                moveToWorkPosition(destination);
            }
            jobIdleTicks = 0;
            return true;
        }
        ItemEntity loose = findNearestLooseItem(level, 12.0D, desired);
        if (loose != null) {
            UnitMind.think(this, "Gathering "
                            + BuiltInRegistries.ITEM.getKey(desired).getPath()
                            + ": picking up a loose one",
                    loose.blockPosition());
            getNavigation().moveTo(loose, 1.15);
            jobIdleTicks = 0;
            return true;
        }
        // Defer a target that has taken too long to reach for its distance.
        if (harvestTarget != null) {
            int budget = 200 + (int) Math.sqrt(harvestTarget.distSqr(harvestOrigin)) * 10;
            if (++harvestTargetTicks > budget) {
                deferredHarvest.put(harvestTarget, level.getGameTime() + 1200L);
                harvestTarget = null;
            }
        }
        // During the 20-tick cooldown, the unit keeps walking to a target that still yields the
        // item instead of searching again.
        if (workCooldown-- > 0 && isGatherableFor(level, harvestTarget, desired)) {
            UnitMind.think(this, "Gathering " + BuiltInRegistries.ITEM.getKey(desired).getPath(), harvestTarget);
            moveTowardHarvestTarget(level);
            return true;
        }
        workCooldown = 20;
        // A new search also restarts the target's budget clock and records the unit's current spot
        // as the origin.
        if (!isGatherableFor(level, harvestTarget, desired)) {
            harvestTarget = findGatherableBlock(level, desired);
            harvestTargetTicks = 0;
            harvestOrigin = blockPosition();
        }
        // With no source, the unit reports it as blocked, and after 200 ticks of failure the job
        // is released. It returns false so deposits and idle gathering can still run.
        if (harvestTarget == null) {
            UnitMind.think(this, "Gathering " + BuiltInRegistries.ITEM.getKey(desired).getPath(), null);
            UnitMind.blocked(this, "No reachable "
                    + BuiltInRegistries.ITEM.getKey(desired).getPath() + " source in claimed land");
            if (++jobIdleTicks > 200) {
                core.releaseJob(this, job.id(), "No reachable source for the requested item");
                jobIdleTicks = 0;
            }
            return false;
        }
        jobIdleTicks = 0;
        UnitMind.think(this, "Gathering " + BuiltInRegistries.ITEM.getKey(desired).getPath(), harvestTarget);
        if (!CoreHarvestReach.canReach(this, harvestTarget)) {
            moveTowardHarvestTarget(level);
        } else {
            startBreaking(level, harvestTarget);
            harvestTarget = null;
        }
        return true;
    }

    /** Per-item cache of whether a source for it is known; cleared every 40 ticks. */
    private final java.util.Map<Item, Boolean> availableResourceSources = new HashMap<>();
    private long resourceSurveyTick = Long.MIN_VALUE;

    private boolean canStartResourceJob(ColonyJob job) {
        if (!canPerformResourceJob(job)) return false;
        if (!(level() instanceof ServerLevel server)) return false;
        // Game time minus Long.MIN_VALUE wraps negative, so the first survey depends on the
        // explicit equality test.
        if (server.getGameTime() - resourceSurveyTick >= 40L
                || resourceSurveyTick == Long.MIN_VALUE) {
            availableResourceSources.clear();
            resourceSurveyTick = server.getGameTime();
        }
        Item desired = BuiltInRegistries.ITEM.get(job.itemId());
        CoreBlockEntity core = obriRo$getCore(server).orElse(null);
        // Carrying the item already makes the job startable. Otherwise the answer comes from a
        // loose matching item within 12 blocks or from a known gatherable source.
        return containsInventoryItem(desired)
                || availableResourceSources.computeIfAbsent(desired,
                        item -> findNearestLooseItem(server, 12.0D, item) != null
                                || gatherableSourceExists(server, core, item));
    }

    /**
     * Maps an item to the tick of this unit's last search that found nothing. It is passed to the
     * shared record to judge whether the shared none result covers this unit.
     */
    private final Map<Item, Long> ownNoneSearches = new HashMap<>();
    private ItemEntity idleLoose;
    private ExperienceOrb idleOrb;

    /** Source searches are shared between the colony's Workers; a shared find is still checked
     *  against this unit's own deferred and unreachable sources. */
    private boolean gatherableSourceExists(ServerLevel server, CoreBlockEntity core, Item item) {
        // Without a Core, only this unit's own local search decides.
        if (core == null) return findGatherableBlock(server, item) != null;
        long now = server.getGameTime();
        ColonySourceSearches.Found shared = core.sourceSearches().get("worker", this, item, now);
        if (shared != null) {
            BlockPos pos = shared.pos();
            // A shared find is accepted only if this unit has not deferred it, has not marked it
            // unreachable, and the block still yields the item.
            if (pos != null && !deferredHarvest.containsKey(pos) && !unreachableSources.containsKey(pos)
                    && isGatherableFor(server, pos, item)) return true;
            // A shared none result answers false without a search only when this unit has no
            // deferred sources. Deferred blocks may be what hid a source from the search.
            if (shared.noneFor(this, ownNoneSearches.get(item), now) && deferredHarvest.isEmpty()) return false;
        }
        // The unit's own search result is published for the other workers, along with whether
        // deferrals could have shaped it.
        BlockPos found = findGatherableBlock(server, item);
        core.sourceSearches().put("worker", this, item, found, deferredHarvest.isEmpty(), now);
        if (found == null) ownNoneSearches.put(item, now);
        else ownNoneSearches.remove(item);
        return found != null;
    }

    /** Why this unit would not take the job now, or null when it could. */
    public String whyNotJob(CoreBlockEntity core, ColonyJob job) {
        // The checks run in order and the first match decides. Road jobs are tested for
        // startability before the general list that accepts them unconditionally.
        if (CoreRoadWork.isRoadJob(job) && !CoreRoadWork.startable(this, core, job)) {
            return "the road's blocks are not in storage yet (other jobs make them first)";
        }
        if (job.type() == ColonyJobType.HAUL || CoreRoadWork.isRoadJob(job) || ColonyRoomSalvage.isJob(job)
                || ColonyTemporaryWays.isJob(job) || ColonyStructureLoot.isJob(job) || ColonyStockpile.isJob(job)) {
            return null;
        }
        if (ColonyMaintenance.isJob(job)) {
            return "an older save's dome or campfire order (no Worker does those now)";
        }
        if (ColonyInitialSphere.isJob(job)) {
            return CoreInitialSphereWork.whyNot(this, core, job);
        }
        // A resource job the unit may do but cannot start gets one of two reasons. If the Core's
        // survey knows no source, the reason says none was seen, noting whether exploring can
        // help. Otherwise the known sources are out of reach or deferred.
        if (canPerformResourceJob(job)) {
            if (canStartResourceJob(job)) return null;
            Item item = BuiltInRegistries.ITEM.get(job.itemId());
            String name = BuiltInRegistries.ITEM.getKey(item).getPath();
            return core.resourceSurvey().sources(item).isEmpty()
                    ? "no " + name + " seen in claimed land"
                    + (ColonyExploration.explorable(item) ? " (exploring can find some)" : "")
                    : "the " + name + " the colony knows of is out of its reach or was deferred after a failed try";
        }
        if (ColonyGrove.isJob(job)) {
            return CoreGroveWork.startable(this, core, job) ? null
                    : !core.grove().mayTake(this, job)
                    ? "the grove job of another role (a " + (ColonyGrove.isPlantJob(job) ? "grower" : "harvester")
                    + " of the colony lives)"
                    : "nothing there it can do now (no Core Sapling stored, grown or carried for what is left)";
        }
        if (job.type() == ColonyJobType.BUILD) return null;
        return "not a job Workers do";
    }

    /** Item jobs: any item from phase 3 on, only living matter before that. */
    private boolean canPerformResourceJob(ColonyJob job) {
        // Maintenance jobs are refused before the item check, whatever their type.
        if (ColonyMaintenance.isJob(job)) return false;
        if (job.type() != ColonyJobType.ITEM || job.itemId() == null) return false;
        Item item = BuiltInRegistries.ITEM.get(job.itemId());
        // From phase 3, any item job qualifies. Before that, only items ColonyBiomass counts as
        // living matter do.
        if (level() instanceof ServerLevel server
                && obriRo$getCore(server).map(core -> core.phase().number() >= 3).orElse(false)) return true;
        return ColonyBiomass.isLivingMatter(new ItemStack(item));
    }

    private boolean containsInventoryItem(Item item) {
        for (int slot = 0; slot < inventory.getContainerSize(); slot++) {
            if (inventory.getItem(slot).is(item)) return true;
        }
        return false;
    }

    /**
     * Game tick of the last idle loose-item lookup. Long.MIN_VALUE means none has happened yet.
     */
    private long idleLooseAt = Long.MIN_VALUE;
    /**
     * Ticks spent waiting on full storage in handleResourceJob. It resets on a successful delivery
     * path or after 100 ticks.
     */
    private int storageFullTicks;
    /**
     * Earliest tick for the next vein scan in gatheringMoreFirst. Scans are spaced at least 20
     * ticks apart.
     */
    private long nextVeinScan;

    /** Keep gathering nearby before delivering while the job wants more, the pack has room
     *  and storage is far away. */
    private boolean gatheringMoreFirst(CoreBlockEntity core, ServerLevel level, ColonyJob job, Item desired) {
        // The unit stops gathering to deliver once the job wants nothing more, it carries 32 or
        // more of the item, or the pack cannot take one more.
        if (job.outstandingCount() <= 0 || SharedStorage.count(inventory, desired) >= 32
                || !SharedStorage.canInsert(inventory, new ItemStack(desired))) return false;
        // Storage within 16 blocks (squared distance 256) is close enough to deliver now. For
        // example, storage 20 blocks away (400) keeps the unit gathering, while 10 blocks (100)
        // sends it to deliver.
        if (distanceToSqr(Vec3.atCenterOf(core.storageDestination(inventory))) <= 256.0D) return false;
        // A current target within 6 blocks that still yields the item is kept without scanning.
        if (harvestTarget != null && harvestTarget.closerThan(blockPosition(), 6.0)
                && isGatherableFor(level, harvestTarget, desired)) return true;
        long now = level.getGameTime();
        if (now < nextVeinScan) return false;
        nextVeinScan = now + 20L;
        BlockPos origin = blockPosition();
        BlockPos best = null; double bestDistance = Double.MAX_VALUE;
        // Scans a 9 × 8 × 9 box around the unit. It skips deferred, unclaimed, unfit and
        // fluid-holding blocks and takes the nearest, which becomes the new target with a fresh
        // budget.
        for (BlockPos candidate : BlockPos.betweenClosed(origin.offset(-4, -3, -4), origin.offset(4, 4, 4))) {
            if (deferredHarvest.containsKey(candidate) || !core.claims().claimed(candidate)
                    || !isGatherableFor(level, candidate, desired)
                    || floodsIfTaken(level, candidate)) continue;
            double distance = candidate.distSqr(origin);
            if (distance < bestDistance) { best = candidate.immutable(); bestDistance = distance; }
        }
        if (best == null) return false;
        harvestTarget = best; harvestTargetTicks = 0; harvestOrigin = origin; return true;
    }

    /** Sources found out of reach, each kept until its expiry tick. */
    private final Map<BlockPos, Long> unreachableSources = new HashMap<>();
    /**
     * Consecutive ticks in which approaching the harvest target found no footing.
     */
    private int harvestNoFooting;
    /** The block being broken and the block it was when the break started. */
    private BlockPos breaking;
    private Block breakingBlock;
    /**
     * A log found in reach right after a log was cut. continueTree breaks it next without walking.
     */
    private BlockPos nextLog;
    private BlockPos treeCut, treeRest;   // the last log cut, and the tree's next log to fetch
    /**
     * Failure counters for walking to a tree's next log. Both reset whenever a new log is chosen.
     */
    private int treeNoFooting, treeTries;
    private static final int GATHER_PROBES = 4;   // reach tests per seek
    /** Whether a block is worth harvesting: anything the active item job wants, ripe crops,
     *  natural leaves while the Core is fed on them, and logs outside groves and temporary ways. */
    private boolean isGatherable(ServerLevel level, BlockPos pos) {
        // A block that yields the active job's item is accepted before the other rules, so
        // block-entity and falling-block checks only apply to idle harvesting.
        if (activeHarvestItem != Items.AIR && isGatherableFor(level, pos, activeHarvestItem)) return true;
        if (pos == null || !level.hasChunkAt(pos) || level.getBlockEntity(pos) != null
                || level.getBlockState(pos.above()).getBlock() instanceof net.minecraft.world.level.block.FallingBlock) return false;
        BlockState s = level.getBlockState(pos);
        if (s.getBlock() instanceof CropBlock crop && crop.isMaxAge(s)) return true;
        if (naturalLeaves(s) && tearsLeaves(level) && !groveTree(level, pos)) return true;
        if (s.is(BlockTags.LOGS) && s.getDestroySpeed(level, pos) >= 0 && !groveTree(level, pos)
                && !wayStep(level, pos)) return true;
        return false;
    }

    /** Blocks of the colony's temporary ways are never harvested. */
    private boolean wayStep(ServerLevel level, BlockPos pos) {
        CoreBlockEntity colony = obriRo$getCore(level).orElse(null);
        return colony != null && colony.temporaryWays().contains(pos);
    }

    /** Leaves are only torn while the colony is feeding its Core. */
    private boolean tearsLeaves(ServerLevel level) {
        return obriRo$getCore(level).map(CoreBlockEntity::feedingTheCore).orElse(false);
    }

    /** Only non-persistent, naturally grown leaves count. */
    private static boolean naturalLeaves(BlockState state) {
        return state.is(BlockTags.LEAVES) && state.hasProperty(LeavesBlock.PERSISTENT)
                && !state.getValue(LeavesBlock.PERSISTENT);
    }

    /** The nearest reachable natural leaf in claimed land around the given spot, outside any grove tree. */
    @Nullable
    private BlockPos nextLeaf(ServerLevel level, BlockPos near) {
        // Leaves are searched only while the Core is being fed. The box runs from 3 below to 3
        // above horizontally and from 2 below to 3 above vertically.
        if (!tearsLeaves(level)) return null;
        Predicate<BlockPos> claimed = claimedLand(level);
        BlockPos best = null;
        double nearest = Double.MAX_VALUE;
        for (BlockPos at : BlockPos.betweenClosed(near.offset(-3, -2, -3), near.offset(3, 3, 3))) {
            double d = at.distSqr(near);
            // Positions no nearer than the best so far are skipped first, so the costlier
            // block-state, claim, grove and reach tests only run on candidates that could win.
            if (d >= nearest || !naturalLeaves(level.getBlockState(at)) || !claimed.test(at)
                    || groveTree(level, at) || !CoreHarvestReach.canReach(this, at)) continue;
            nearest = d;
            best = at.immutable();
        }
        return best;
    }

    /**
     * A position counts as a grove tree when the Core's grove names an owner for it. Without a
     * Core, nothing does.
     */
    private boolean groveTree(ServerLevel level, BlockPos pos) {
        CoreBlockEntity colony = obriRo$getCore(level).orElse(null);
        return colony != null && colony.grove().owner(pos) != null;
    }

    private boolean isGatherableFor(ServerLevel level, BlockPos pos, Item desired) {
        return naturallyGatherable(level, pos, desired);
    }

    private boolean naturallyGatherable(ServerLevel level, BlockPos pos, Item desired) {
        // Air, block entities, unloaded chunks, a falling block above, and a missing or AIR item
        // all refuse the position before any drop check.
        if (desired == null || desired == Items.AIR || pos == null || !level.hasChunkAt(pos)
                || level.getBlockState(pos).isAir()
                || level.getBlockEntity(pos) != null
                || level.getBlockState(pos.above()).getBlock() instanceof net.minecraft.world.level.block.FallingBlock) return false;
        BlockState state = level.getBlockState(pos);
        // Nothing below the Core's level within 12 blocks of it is gathered.
        if (corePos != null && pos.getY() <= corePos.getY() - 1) {
            int dx = pos.getX() - corePos.getX(); int dz = pos.getZ() - corePos.getZ();
            if (dx * dx + dz * dz <= 12 * 12) return false;
        }
        // A negative destroy speed marks an unbreakable block.
        if (state.getDestroySpeed(level, pos) < 0) return false;
        // A grass tuft only counts for its own item.
        if (tuft(state)) return desired == state.getBlock().asItem();
        if (state.getBlock() instanceof CropBlock crop) {
            if (!crop.isMaxAge(state)) return false;
        } else if (state.is(BlockTags.LOGS)) {
            if (groveTree(level, pos) || wayStep(level, pos)) return false;
        } else {
            // Anything else only from the by-hand list, and only where it touches air.
            if (!naturalByHand(state) || !isExposed(level, pos)) return false;
            // Gravel is tied to the gravel item only, so its chance-based flint drop never decides
            // whether gravel counts.
            if (state.is(Blocks.GRAVEL)) return desired == Items.GRAVEL;
        }
        // Otherwise the block counts when its loot, rolled once with no tool, includes the item.
        // The unit is passed as the breaking entity.
        return Block.getDrops(state, level, pos, null, this, ItemStack.EMPTY)
                .stream().anyMatch(stack -> stack.is(desired));
    }

    private static boolean tuft(BlockState s) { return s.is(Blocks.SHORT_GRASS) || s.is(Blocks.FERN); }

    /** Surface blocks a Worker may take by hand. */
    private static boolean naturalByHand(BlockState s) {
        return s.is(BlockTags.SAND) || s.is(Blocks.GRAVEL) || s.is(Blocks.CLAY)
                || s.is(Blocks.SNOW_BLOCK) || s.is(Blocks.SNOW)
                || s.is(Blocks.SUGAR_CANE) || s.is(Blocks.PUMPKIN) || s.is(Blocks.MELON)
                || s.is(BlockTags.SMALL_FLOWERS)
                || s.is(Blocks.BROWN_MUSHROOM) || s.is(Blocks.RED_MUSHROOM);
    }

    /** True when any face of the block touches air. */
    private static boolean isExposed(ServerLevel level, BlockPos pos) {
        for (var direction : net.minecraft.core.Direction.values()) {
            if (level.getBlockState(pos.relative(direction)).isAir()) return true;
        }
        return false;
    }

    private void moveTowardHarvestTarget(ServerLevel level) {
        // A target that no longer qualifies, including a null one, is ignored here. The next
        // search replaces it.
        if (!isGatherable(level, harvestTarget)) return;
        if (CoreHarvestReach.approach(this, harvestTarget)) harvestNoFooting = 0;
        else if (++harvestNoFooting > 160) {   // ~8s without footing
            UnitMind.failed(this, "Could not get to "
                    + harvestTarget.toShortString() + "; trying another source");
            // The failed target is deferred for 1200 ticks and cleared, so the next search picks
            // another source.
            deferredHarvest.put(harvestTarget, level.getGameTime() + 1200L);
            harvestTarget = null; harvestNoFooting = 0;
        }
    }

    /** Marks the block to break and stops walking; continueChop drives the break. */
    private void startBreaking(ServerLevel level, BlockPos pos) {
        breaking = pos.immutable();
        // The block type is recorded so continueChop can tell whether the block was swapped out
        // during the break.
        breakingBlock = level.getBlockState(pos).getBlock();
        getNavigation().stop();
    }

    /** Drives a break in progress; drops it when the block changed or is out of reach.
     *  Owns the tick while it runs. */
    private boolean continueChop(ServerLevel level) {
        if (breaking == null) return false;
        BlockState state = level.getBlockState(breaking);
        // If the block changed or went out of reach, the break stops and the tick goes to the rest
        // of the ladder.
        if (state.getBlock() != breakingBlock || !CoreHarvestReach.canReach(this, breaking)) {
            UnitBlockBreaking.stop(this);
            if (treeCut != null) treeRest = breaking;   // the tree is remembered, the break is not
            breaking = null; return false;
        }
        UnitMind.think(this, "Breaking "
                + BuiltInRegistries.BLOCK.getKey(breakingBlock).getPath(), breaking);
        // While UnitBlockBreaking reports the break unfinished, the unit keeps the tick and waits.
        if (!UnitBlockBreaking.ready(this, breaking)) return true;
        BlockPos pos = breaking;
        // Cleared before harvest, so harvest and continueTree can start the next break without it
        // being overwritten.
        breaking = null;
        harvest(level, pos);
        continueTree(level);
        return true;
    }

    /** After a break: go on with the next log in reach, then nearby leaves, then the tree's
     *  next log to walk to. */
    private void continueTree(ServerLevel level) {
        BlockPos log = nextLog;
        nextLog = null;
        // The remembered log is used only if it is still a log. A log already gone falls through
        // to leaves and then the tree search.
        if (log != null && level.getBlockState(log).is(BlockTags.LOGS)) {
            treeRest = null;
            startBreaking(level, log);
            return;
        }
        // Leaves are only torn while a tree is in progress, after a log has been cut.
        BlockPos leaf = treeCut == null ? null : nextLeaf(level, blockPosition());
        if (leaf != null) {
            startBreaking(level, leaf);
            return;
        }
        // Any next log left over becomes treeRest for finishTree to walk to. A null result means
        // the tree is finished.
        treeRest = treeCut == null ? null : ColonyInitialSphere.nextLogOrFell(level, this,
                treeCut, floatingOnClaimedLand(level));
        if (treeRest == null) treeCut = null;   // the tree is down
        treeNoFooting = 0;
        treeTries = 0;
    }

    /** Claimed land of the unit's Core; without a Core, anywhere. */
    private Predicate<BlockPos> claimedLand(ServerLevel level) {
        CoreBlockEntity core = obriRo$getCore(level).orElse(null);
        // Without a Core, every position passes.
        return core == null ? p -> true : core.claims()::claimed;
    }

    private Predicate<BlockPos> floatingOnClaimedLand(ServerLevel level) {
        Predicate<BlockPos> claimed = claimedLand(level);
        // A candidate log must be on claimed land and be one ColonyInitialSphere treats as
        // floating, meaning part of a tree that is still standing.
        return log -> claimed.test(log) && ColonyInitialSphere.floatingLog(level, log);
    }

    /** Finish the tree at hand before any new job. True while owning the tick; gives up
     *  and defers the log if the unit cannot get to it. */
    private boolean finishTree(ServerLevel level) {
        // Yields while no tree is pending or a break is already running, so continueChop stays in
        // charge of the current block.
        if (treeRest == null || breaking != null) return false;
        if (!level.getBlockState(treeRest).is(BlockTags.LOGS)) {
            // The remembered log is gone: look for the next one from it, then from the first cut.
            BlockPos gone = treeRest;
            Predicate<BlockPos> claimed = floatingOnClaimedLand(level);
            treeRest = ColonyInitialSphere.nextLogOrFell(level, this, gone, claimed);
            if (treeRest == null && treeCut != null)
                treeRest = ColonyInitialSphere.nextLogOrFell(level, this, treeCut, claimed);
            if (treeRest == null) { treeCut = null; return false; }
            treeNoFooting = 0; treeTries = 0;
        }
        // A log that is no longer harvestable or lies outside claimed land ends the tree, and it
        // is deferred.
        if (!isGatherable(level, treeRest) || !claimedLand(level).test(treeRest)) {
            giveUpTree(level); return false;
        }
        if (CoreHarvestReach.canReach(this, treeRest)) {
            treeNoFooting = 0;
            startBreaking(level, treeRest);
            return true;
        }
        UnitMind.think(this, "Finishing the tree it started: going to its next log", treeRest);
        if (CoreHarvestReach.approach(this, treeRest)) treeNoFooting = 0;
        else treeNoFooting++;
        // The unit gives up after 160 ticks without footing or 1200 tries in total. The log is
        // then deferred and the tree forgotten.
        if (treeNoFooting > 160 || ++treeTries > 1200) {   // ~60s of nothing
            UnitMind.failed(this, "Could not get to the log at "
                    + treeRest.toShortString() + " to finish its tree; set aside for now");
            giveUpTree(level);
            return false;
        }
        return true;
    }

    private void giveUpTree(ServerLevel level) {
        // Only the pending log is deferred, for 1200 ticks. All tree state is reset.
        if (treeRest != null) deferredHarvest.put(treeRest, level.getGameTime() + 1200L);
        treeRest = null; treeCut = null; treeNoFooting = 0; treeTries = 0;
    }

    private void harvest(ServerLevel level, BlockPos pos) {
        // Counted as work even when the checks below abort the harvest.
        UnitMind.worked(this);
        // Checked again at completion, because the block or the unit may have moved since the
        // break began.
        if (!isGatherable(level, pos) || !CoreHarvestReach.canReach(this, pos)) return;
        BlockState state = level.getBlockState(pos);
        boolean crop = state.getBlock() instanceof CropBlock;
        // Leaves and tufts drop their own block item.
        List<ItemStack> drops = naturalLeaves(state) || tuft(state)
                ? new ArrayList<>(List.of(new ItemStack(state.getBlock().asItem())))
                : Block.getDrops(state, level, pos, level.getBlockEntity(pos), this, ItemStack.EMPTY);
        // Drops are read before the block is destroyed, while its state and block entity still
        // exist. The destroy is asked for no vanilla drops, so the items are not doubled. A failed
        // destroy stores nothing.
        if (!level.destroyBlock(pos, false, this)) return;
        BrokenBlockXp.afterBreak(level, pos, state, this);
        // After a log is cut, the next log is chosen only among reachable ones, so continueTree
        // can break it without walking. The cut position anchors later searches for the rest of
        // the tree.
        if (state.is(BlockTags.LOGS)) {
            Predicate<BlockPos> claimed = floatingOnClaimedLand(level);
            nextLog = ColonyInitialSphere.nextLogOrFell(level, this, pos,
                    log -> claimed.test(log) && CoreHarvestReach.canReach(this, log));
            treeCut = pos.immutable();
        }
        // Replant a ripe crop with one of its own dropped seeds.
        seedCheck: if (crop) {
            // Carrots and potatoes replant from their produce, and wheat and beetroot from their
            // seeds. Any other crop maps to AIR and is not replanted.
            Item seed = state.is(Blocks.WHEAT) ? Items.WHEAT_SEEDS
                    : state.is(Blocks.BEETROOTS) ? Items.BEETROOT_SEEDS
                    : state.is(Blocks.CARROTS) ? Items.CARROT
                    : state.is(Blocks.POTATOES) ? Items.POTATO : Items.AIR;
            // Only the first matching drop is tried, and the labelled break ends the search
            // whether or not planting worked. One item is taken from that drop only when the
            // seedling was placed.
            for (var drop : drops) {
                if (!drop.is(seed) || drop.isEmpty()) continue;
                BlockState seedling = ((CropBlock) state.getBlock()).getStateForAge(0);
                // Flag 3 updates neighbours and sends the change to clients.
                if (seedling.canSurvive(level, pos) && level.setBlock(pos, seedling, 3)) {
                    drop.shrink(1);
                    UnitBlockPlacing.placed(this, pos);
                }
                break seedCheck;
            }
        }
        // Every remaining drop goes into the pack or onto the ground. The job's carried count is
        // then reported to the Core.
        drops.forEach(stack -> storeOrDrop(level, pos, stack));
        obriRo$getCore(level).ifPresent(this::syncCarriedJob);
    }

    private void storeOrDrop(ServerLevel level, BlockPos pos, ItemStack stack) {
        // A copy is offered, so the drop list is left unchanged. Anything the pack refuses spawns
        // at the centre of the harvested block.
        ItemStack remainder = inventory.addItem(stack.copy());
        if (!remainder.isEmpty()) {
            level.addFreshEntity(new ItemEntity(level,
                    pos.getX() + 0.5D, pos.getY() + 0.5D, pos.getZ() + 0.5D, remainder));
        }
    }

    private boolean isInventoryFull() {
        for (int slot = 0; slot < inventory.getContainerSize(); slot++) {
            ItemStack stack = inventory.getItem(slot);
            // The pack is full only when every slot holds a full stack. One empty or partial slot
            // counts as room, even if it cannot take the item at hand.
            if (stack.isEmpty() || stack.getCount() < stack.getMaxStackSize()) {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        // A player's hit is reported to the Core before the damage is applied, even if the damage
        // is then cancelled.
        if (!level().isClientSide && source.getEntity() instanceof Player player
                && level() instanceof ServerLevel serverLevel) {
            obriRo$getCore(serverLevel).ifPresent(core -> core.onUnitAttacked(player));
        }
        return super.hurt(source, amount);
    }

    /** The pack and carried XP fall where the unit died. */
    @Override
    protected void dropCustomDeathLoot(ServerLevel dropLevel, DamageSource source, boolean recentlyHit) {
        if (!this.level().isClientSide) {
            // Order on death: the loss is logged, the Core is told the carrier is gone, vanilla
            // loot drops, then every pack slot is emptied onto the ground and carried XP is
            // released as orbs.
            ObriRoMod.LOGGER.info("Colony Worker lost at {} (Core {}), damage type {}",
                    this.blockPosition(), this.corePos, source.getMsgId());
        }
        if (this.level() instanceof ServerLevel serverLevel) {
            this.obriRo$getCore(serverLevel).ifPresent(core -> core.onCarrierLost(this));
        }
        super.dropCustomDeathLoot(dropLevel, source, recentlyHit);
        for (int slot = 0; slot < this.inventory.getContainerSize(); slot++) {
            ItemStack stack = this.inventory.removeItemNoUpdate(slot);
            if (!stack.isEmpty()) {
                this.spawnAtLocation(stack);
            }
        }
        if (this.carriedXp > 0 && this.level() instanceof ServerLevel serverLevel) {
            ExperienceOrb.award(serverLevel, this.position(), this.carriedXp);
            this.carriedXp = 0;
        }
    }

    @Override public boolean killedEntity(ServerLevel level, LivingEntity killed) {
        // Remember where the kill fell so its drops can be picked up for a while.
        killSpot = killed.blockPosition();
        // The window closes 200 ticks after the kill. Drops within 4 blocks of the kill's block
        // are considered.
        killDropsUntil = level.getGameTime() + KILL_DROPS_TICKS;
        return super.killedEntity(level, killed);
    }

    /** Where the last kill fell and until which tick its drops are collected. */
    private @Nullable BlockPos killSpot;
    private long killDropsUntil;
    static final int KILL_DROPS_TICKS = 200;   // ~10s
    static final int KILL_DROPS_RADIUS = 4;

    /** Walks to the nearest drop around the last kill that the colony has asked for, or that
     *  feeds the Core; forgets the kill once none is left or the window has passed. */
    private boolean collectKillDrops(ServerLevel level, CoreBlockEntity core) {
        if (killSpot == null) return false;
        long now = level.getGameTime();
        // An expired window or a full pack yields no drop, which also clears the kill spot. Only
        // drops the Core has an open request for, or living matter while it is being fed, are
        // taken.
        ItemEntity drop = now > killDropsUntil || isInventoryFull() ? null
                : level.getEntitiesOfClass(ItemEntity.class,
                        new net.minecraft.world.phys.AABB(killSpot).inflate(KILL_DROPS_RADIUS),
                        item -> item.isAlive() && !item.getItem().isEmpty()
                                && inventory.canAddItem(item.getItem())
                                && (core.hasUnfulfilledRequestFor(item.getItem().getItem())
                                        || core.feedingTheCore()
                                                && ColonyBiomass.isLivingMatter(item.getItem()))
                                && CoreMovement.canStandForWork(this, item.blockPosition()))
                        .stream().min(Comparator.comparingDouble(this::distanceToSqr)).orElse(null);
        if (drop == null) { killSpot = null; return false; }
        UnitMind.think(this, "Picking up what its kill dropped: "
                + BuiltInRegistries.ITEM.getKey(drop.getItem().getItem()).getPath(), drop.blockPosition());
        getNavigation().moveTo(drop, 1.15);
        return true;
    }

    /**
     * Any item qualifies here, provided it has no pick-up delay, fits the pack and stands on a
     * spot CoreMovement accepts for work. The nearest is chosen.
     */
    private ItemEntity findNearestLooseItem(ServerLevel level, double radius) {
        return level.getEntitiesOfClass(ItemEntity.class,
                getBoundingBox().inflate(radius),
                item -> item.isAlive() && !item.hasPickUpDelay()
                        && !item.getItem().isEmpty()
                        && inventory.canAddItem(item.getItem())
                        && CoreMovement.canStandForWork(this, item.blockPosition())).stream()
                .min(Comparator.comparingDouble(this::distanceToSqr))
                .orElse(null);
    }

    /**
     * Same search restricted to one item. handleResourceJob calls it with a radius of 12.
     */
    private ItemEntity findNearestLooseItem(ServerLevel level, double radius, Item desired) {
        return level.getEntitiesOfClass(ItemEntity.class,
                getBoundingBox().inflate(radius),
                item -> item.isAlive() && !item.hasPickUpDelay()
                        && item.getItem().is(desired) && inventory.canAddItem(item.getItem())
                        && CoreMovement.canStandForWork(this, item.blockPosition())).stream()
                .min(Comparator.comparingDouble(this::distanceToSqr))
                .orElse(null);
    }

    /** True when storage has room for none of the carried stacks. Stacks the Core keeps are
     *  judged only when nothing else is carried. */
    private boolean storageRefusesCargo(CoreBlockEntity core) {
        if (!(level() instanceof ServerLevel server) || inventory.isEmpty()) return false;
        // The first pass skips stacks the Core keeps. If any other stack was judged and none of
        // them fits, storage refuses. Only when every carried stack is kept does the second pass
        // judge those. For example, with kept cobblestone and dirt that cannot be stored, the
        // answer is true even if the cobblestone would fit.
        for (boolean skipKept : new boolean[]{true, false}) {
            boolean judged = false;
            for (int slot = 0; slot < inventory.getContainerSize(); slot++) {
                ItemStack stack = inventory.getItem(slot);
                if (stack.isEmpty() || (skipKept && core.depositKeeps(stack))) continue;
                judged = true;
                // One item is probed per stack, so a single free spot for any carried item counts
                // as room.
                if (SharedStorage.canInsert(server, core, stack.copyWithCount(1))) return false;
            }
            if (judged) return true;
        }
        return false;
    }

    /**
     * Nearest live orb within the radius that stands on a workable spot.
     */
    private ExperienceOrb findNearestExperience(ServerLevel level, double radius) {
        return level.getEntitiesOfClass(ExperienceOrb.class,
                getBoundingBox().inflate(radius),
                orb -> orb.isAlive()
                        && CoreMovement.canStandForWork(this, orb.blockPosition())).stream()
                .min(Comparator.comparingDouble(this::distanceToSqr))
                .orElse(null);
    }

    private void collectNearbyExperience(ServerLevel level) {
        // Every 5 ticks, absorb nearby orbs; merged orbs are counted by their saved Count.
        if (Math.floorMod(this.tickCount + this.getId(), 5) != 0) return;
        AABB pickupBox = this.getBoundingBox().inflate(1.5D);
        for (ExperienceOrb orb : level.getEntitiesOfClass(ExperienceOrb.class, pickupBox, Entity::isAlive)) {
            CompoundTag orbData = new CompoundTag();
            orb.addAdditionalSaveData(orbData);
            // A merged orb stands for several orbs, so its value is multiplied by the Count read
            // from its save data, with at least 1. For example, value 7 and count 3 give 21 XP.
            int count = Math.max(1, orbData.getInt("Count"));
            long collected = (long) Math.max(0, orb.getValue()) * count;
            // The sum is done in long and capped at Integer.MAX_VALUE, so a huge pickup cannot
            // wrap carriedXp negative.
            this.carriedXp = (int) Math.min(Integer.MAX_VALUE, this.carriedXp + collected);
            orb.discard();
        }
    }

    private boolean tryDeposit(Optional<CoreBlockEntity> core) {
        // Fails without a Core or with nothing carried. Also fails when there is no XP and the
        // Core keeps the whole pack.
        if (core.isEmpty() || inventory.isEmpty() && carriedXp <= 0) {
            return false;
        }
        if (carriedXp <= 0 && core.get().keepsOnly(inventory)) return false;
        // When XP is carried, the seat is the reach target and items are deposited from there too.
        // Otherwise the storage destination for the cargo is used.
        BlockPos destination = carriedXp > 0 ? core.get().seat() : core.get().storageDestination(inventory);
        if (!core.get().storageInReach(this, destination)) return false;
        core.get().depositFromUnit(this, inventory);
        if (carriedXp > 0) {
            core.get().depositXpFromUnit(this, carriedXp);
            carriedXp = 0;
        }
        return true;
    }

    private void moveTowardCore() {
        // Without a remembered Core position, the unit does not move.
        if (corePos != null) {
            moveToWorkPosition(corePos);
        }
    }

    private BlockPos findGatherableBlock(ServerLevel level) {
        BlockPos origin = blockPosition();
        BlockPos best = null;
        double bestDistance = Double.MAX_VALUE;
        CoreBlockEntity core = obriRo$getCore(level).orElse(null);
        long now = level.getGameTime();
        // Expired deferrals are removed before the scan, so a source set aside for 1200 ticks
        // becomes eligible again.
        deferredHarvest.values().removeIf(until -> until <= now);
        // Scans an 11 × 9 × 11 box and keeps the nearest qualifying block. The idle rules in
        // isGatherable apply, including the active job item.
        for (BlockPos candidate : BlockPos.betweenClosed(origin.offset(-5, -3, -5), origin.offset(5, 5, 5))) {
            // Skip deferred blocks, and any block above a deferred log in the same column.
            if ((core != null && !core.claims().claimed(candidate))
                    || !isGatherable(level, candidate)
                    || deferredHarvest.keySet().stream().anyMatch(aside ->
                            aside.equals(candidate) || aside.getX() == candidate.getX()
                                    && aside.getZ() == candidate.getZ()
                                    && candidate.getY() >= aside.getY()
                                    && level.getBlockState(aside).is(BlockTags.LOGS))) continue;
            double distance = candidate.distSqr(origin);
            if (distance < bestDistance) {
                best = candidate.immutable();
                bestDistance = distance;
            }
        }
        return best;
    }

    /** Blocks holding back fluid are skipped, except logs and crops. */
    private static boolean floodsIfTaken(ServerLevel level, BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        return !state.is(BlockTags.LOGS)
                && !(state.getBlock() instanceof net.minecraft.world.level.block.CropBlock)
                && CoreMovement.holdsBackFluid(level, pos);
    }

    /** The hole the unit is stuck in, if any, for the wayfinder to dig out of. */
    private BlockPos holedAt() { return CoreWayfinder.holed(this); }

    private BlockPos findGatherableBlock(ServerLevel level, Item desired) {
        BlockPos origin = blockPosition();
        long now = level.getGameTime();
        deferredHarvest.values().removeIf(until -> until <= now);
        CoreBlockEntity core = obriRo$getCore(level).orElse(null);
        // Nearest candidates first, each probed for reach within a small budget; the survey's
        // known sources are the fallback, and a walled pick the last resort.
        ArrayList<BlockPos> nearby = new ArrayList<>();
        // Scans a 17 × 12 × 17 box for claimed, non-deferred blocks that yield the item and hold
        // back no fluid.
        for (BlockPos candidate : BlockPos.betweenClosed(origin.offset(-8, -5, -8), origin.offset(8, 6, 8))) {
            if (core != null && !core.claims().claimed(candidate)) continue;
            if (deferredHarvest.containsKey(candidate)) continue;
            if (!isGatherableFor(level, candidate, desired)
                    || floodsIfTaken(level, candidate)) continue;
            nearby.add(candidate.immutable());
        }
        nearby.sort(Comparator.comparingDouble(pos -> pos.distSqr(origin)));
        // The probe budget sits in a one-element array so the lambda can decrement it. Four probes
        // are allowed per search. A failed probe marks the spot unreachable for 600 ticks, and
        // candidates met after the budget runs out are only listed as unreachable.
        int[] probes = {GATHER_PROBES};
        ArrayList<BlockPos> unreachable = new ArrayList<>();
        unreachableSources.values().removeIf(until -> until <= now);
        Predicate<BlockPos> reachable = pos -> {
            if (unreachableSources.containsKey(pos) || probes[0]-- <= 0) {
                unreachable.add(pos.immutable());
                return false;
            }
            if (CoreReachProbe.canWork(this, pos)) return true;
            unreachableSources.put(pos.immutable(), now + 600L);   // ~30s
            unreachable.add(pos.immutable());
            return false;
        };
        // The loop stops once the budget is spent. For example, if the four nearest all fail, the
        // survey fallback is skipped and the nearest failed candidate is returned.
        for (BlockPos candidate : nearby) {
            if (reachable.test(candidate)) return candidate;
            if (probes[0] <= 0) break;
        }
        // Without a Core, the nearest untested or failed candidate is the answer, or null when
        // there are none.
        if (core == null) return unreachable.isEmpty() ? null : unreachable.get(0);
        // The Core's survey is consulted only while probes remain, and it spends from the same
        // budget through the shared reachable test.
        BlockPos surveyed = probes[0] <= 0 ? null : core.resourceSurvey().nearest(desired, origin,
                pos -> !deferredHarvest.containsKey(pos) && isGatherableFor(level, pos, desired), reachable, 12);
        if (surveyed != null) return surveyed;
        return unreachable.isEmpty() ? null : unreachable.get(0);
    }

    @Override
    public BlockPos obriRo$getCorePos() {
        return corePos;
    }

    @Override
    public void obriRo$setCorePos(BlockPos pos) {
        // The position is stored immutable, and the Core identity is rebound to match.
        corePos = pos == null ? null : pos.immutable();
        obriRo$bindIdentity(level());
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        if (corePos != null) {
            tag.putLong(CORE_POS_TAG, corePos.asLong());
        }
        if (coreId != null) {
            tag.putUUID("CoreIdentity", coreId);
        }
        // Written for every unit, even an empty one, so loading always finds a list to resize the
        // pack to.
        tag.put(INVENTORY_TAG, inventory.createTag(registryAccess()));
        tag.putString("WorkerRole", role.name());
        tag.putInt(CARRIED_XP_TAG, carriedXp);
        tag.putBoolean("DeliveringCraftedCargo", deliveringCraftedCargo);
        if (returnSaddle) {
            tag.putBoolean("ReturnSaddle", true);
        }
        wither.save(tag);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        // A saddle from the Pig's own save is taken off before the Pig reads it, and dropped later.
        returnSaddle = tag.getBoolean("Saddle") || tag.getBoolean("ReturnSaddle");
        // Clearing the flag makes the Pig load unsaddled. The saddle item itself comes back once
        // through returnSaddle in tick.
        tag.putBoolean("Saddle", false);
        super.readAdditionalSaveData(tag);
        UnitTools.emptyHandsOnLoad(this, held -> false);
        // Type id 4 is a long tag, so a missing or differently typed value leaves the unit without
        // a Core position.
        corePos = tag.contains(CORE_POS_TAG, 4) ? BlockPos.of(tag.getLong(CORE_POS_TAG)) : null;
        coreId = tag.hasUUID("CoreIdentity") ? tag.getUUID("CoreIdentity") : null;
        role = WorkerRole.parse(tag.getString("WorkerRole"));
        if (tag.contains(INVENTORY_TAG, 9)) {
            // ColonyCrafterUpgrades.forLoad is given the saved slot count before fromTag fills the
            // container.
            inventory = ColonyCrafterUpgrades.forLoad(inventory, tag.getList(INVENTORY_TAG, 10).size());
            inventory.fromTag(tag.getList(INVENTORY_TAG, 10), registryAccess());
        }
        // Carried XP is floored at zero on load, and the love timer is cleared, so a loaded unit
        // starts with no love state.
        carriedXp = Math.max(0, tag.getInt(CARRIED_XP_TAG));
        deliveringCraftedCargo = tag.getBoolean("DeliveringCraftedCargo");
        setPersistenceRequired();
        wither.load(tag);
        setInLoveTime(0);
    }
}
