/*
 * Runs a skeleton-based colony unit tied to a Core by position and identity. It carries a pack
 * inventory, shoots with a bow, and takes colony jobs. Each server AI step goes through
 * customServerAiStep into unitAiStep, which walks a fixed priority chain: hazards, carrying,
 * container use, targets, traffic, the Core, fires, breaches, sub-cores, combat, digging, food,
 * then colony work or idling. The first handler that claims the step returns. Ranged attacks lead
 * a moving target through leadAim, which uses flightTicks and heightAt to simulate the arrow. Save
 * and load round-trip the Core binding, pack, pioneer work and withering clock, and a static set
 * shared by every instance tracks units adrift in water.
 */
package dev.obriro.entity;

import dev.obriro.block.entity.CoreBlockEntity;
import dev.obriro.colony.ColonyBiomass;
import dev.obriro.colony.ColonyBreaches;
import dev.obriro.colony.ColonyCarry;
import dev.obriro.colony.ColonyCrafterUpgrades;
import dev.obriro.colony.ColonyFires;
import dev.obriro.colony.ColonyJobAsks;
import dev.obriro.colony.ColonySight;
import dev.obriro.colony.ColonySubCores;
import dev.obriro.colony.ColonyWithering;
import dev.obriro.colony.CoreGroundNavigation;
import dev.obriro.colony.CoreItemPickup;
import dev.obriro.colony.CoreLaborer;
import dev.obriro.colony.CoreMoveControl;
import dev.obriro.colony.CoreMovement;
import dev.obriro.colony.CoreTargeting;
import dev.obriro.colony.CoreTraffic;
import dev.obriro.colony.SporeCompat;
import dev.obriro.colony.SporeRules;
import dev.obriro.colony.UnitAgenda;
import dev.obriro.colony.UnitBlockBreaking;
import dev.obriro.colony.UnitContainerUse;
import dev.obriro.colony.UnitMind;
import dev.obriro.colony.UnitTools;
import dev.obriro.config.ColonyConfig;
import dev.obriro.entity.ai.CoreBargeBowGoal;
import dev.obriro.entity.ai.CoreEscortGoal;
import dev.obriro.entity.ai.CoreNearestTargetGoal;
import dev.obriro.entity.ai.CorePatrolGoal;
import dev.obriro.entity.ai.CorePioneerWork;
import dev.obriro.entity.ai.CoreUnitFood;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FleeSunGoal;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.goal.RandomStrollGoal;
import net.minecraft.world.entity.ai.goal.RangedBowAttackGoal;
import net.minecraft.world.entity.ai.goal.RestrictSunGoal;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.monster.Skeleton;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.pathfinder.PathType;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * The obriRo$ methods below answer the CoreLaborer, Withers and Shows contracts, exposing the Core
 * binding, the synced carried and working data, and the withering clock.
 */
public final class CoreBargeEntity extends Skeleton implements CoreLaborer,
        ColonyWithering.Withers, UnitTools.Shows {
    private static final String CORE_POS_TAG = "CorePos";
    private static final String INVENTORY_TAG = "CoreInventory";

    /**
     * Read from config on every call, so the constructor and each AI step use whatever pack size
     * is configured at that moment.
     */
    private static int packSize() {
        return ColonyConfig.get(ColonyConfig.BARGE_PACK);
    }

    /**
     * Not final: each AI step and each load may swap in a container returned by
     * ColonyCrafterUpgrades, so other code should fetch it through inventory() rather than keep a
     * reference.
     */
    private SimpleContainer inventory = new SimpleContainer(packSize());
    private final CorePioneerWork pioneerWork = new CorePioneerWork();
    private final CoreTraffic traffic = new CoreTraffic();

    public String trafficDiagnostic() {
        return traffic.diagnostic(this);
    }

    /**
     * Records "colony job" through doing and finished in unitAiStep, and busyWithOther is checked
     * before pioneer work may run.
     */
    private final UnitAgenda agenda = new UnitAgenda();
    /**
     * Null means unbound. moveTowardCore then does nothing, and saving skips the CorePos key.
     */
    private BlockPos corePos;
    private UUID coreId;

    public UnitAgenda agenda() {
        return agenda;
    }

    @Override
    public UUID obriRo$getCoreId() {
        return coreId;
    }

    @Override
    public void obriRo$setCoreId(UUID id) {
        coreId = id;
    }

    /**
     * The water malus of 16 and border malus of 8 push paths away from water. Persistence stops
     * despawning. The bow is equipped here so a fresh unit is armed before its first step.
     */
    public CoreBargeEntity(EntityType<? extends CoreBargeEntity> type, Level level) {
        super(type, level);
        setPersistenceRequired();
        CoreMovement.configureHazardAvoidance(this);
        this.moveControl = new CoreMoveControl(this);
        this.setPathfindingMalus(PathType.WATER, 16.0F);
        this.setPathfindingMalus(PathType.WATER_BORDER, 8.0F);
        this.setCanPickUpLoot(false);
        maintainBow();
    }

    private static final EntityDataAccessor<Boolean> DATA_WITHERING = SynchedEntityData
            .defineId(CoreBargeEntity.class, EntityDataSerializers.BOOLEAN);
    /**
     * Built with DATA_WITHERING, whose default of false is registered in defineSynchedData. The
     * clock both reads and drives that flag.
     */
    private final ColonyWithering.Clock wither = new ColonyWithering.Clock(this, DATA_WITHERING);

    @Override
    public ColonyWithering.Clock obriRo$wither() {
        return wither;
    }

    /**
     * Runs from the entity constructor before instance fields are set. The accessors are static,
     * so they are ready even though two of them are declared below.
     */
    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(DATA_WITHERING, false);
        builder.define(DATA_CARRIED, ItemStack.EMPTY);
        builder.define(DATA_WORKING, false);
    }

    private static final EntityDataAccessor<ItemStack> DATA_CARRIED = SynchedEntityData
            .defineId(CoreBargeEntity.class, EntityDataSerializers.ITEM_STACK);
    private static final EntityDataAccessor<Boolean> DATA_WORKING = SynchedEntityData
            .defineId(CoreBargeEntity.class, EntityDataSerializers.BOOLEAN);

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
        // The real slot stack goes to UnitTools.shownInHand, and its result is what every caller
        // of this method sees.
        return UnitTools.shownInHand(this, slot, super.getItemBySlot(slot));
    }

    @Override
    public void onSyncedDataUpdated(EntityDataAccessor<?> key) {
        super.onSyncedDataUpdated(key);
        // Synced data can change while the superclass constructor runs, before wither is assigned,
        // hence the null check.
        if (wither != null) wither.synced(key);
    }

    @Override
    public void tick() {
        // When the clock reports true, the whole tick is skipped, vanilla movement and AI
        // included. Otherwise chunk tickets are kept for the bound Core before the vanilla tick.
        if (wither.tick()) return;
        dev.obriro.colony.ColonyChunkTickets.keep(this, obriRo$getCoreId());
        super.tick();
    }

    private CoreBargeBowGoal bargeBowGoal;

    /**
     * Vanilla picks a bow or melee goal here. Both are stripped and replaced by one reused
     * CoreBargeBowGoal at priority 4, only while a bow is held. Reusing the instance lets
     * removeGoal find it, so repeated calls never stack copies. The goal is created lazily because
     * the superclass can call this during construction.
     */
    @Override
    public void reassessWeaponGoal() {
        super.reassessWeaponGoal();
        if (level() == null || level().isClientSide) return;
        this.goalSelector.removeAllGoals(goal -> goal instanceof RangedBowAttackGoal);
        this.goalSelector.removeAllGoals(goal -> goal instanceof MeleeAttackGoal);
        if (bargeBowGoal == null) bargeBowGoal = new CoreBargeBowGoal(this);
        this.goalSelector.removeGoal(bargeBowGoal);
        if (isHolding(Items.BOW)) this.goalSelector.addGoal(4, bargeBowGoal);
    }

    public static AttributeSupplier.Builder createAttributes() {
        return Skeleton.createAttributes()
                .add(Attributes.MAX_HEALTH, 22.0)
                .add(Attributes.ATTACK_DAMAGE, 4.0)
                .add(Attributes.ARMOR, 2.0)
                .add(Attributes.MOVEMENT_SPEED, 0.27)
                .add(Attributes.FOLLOW_RANGE, 96.0);
    }

    /**
     * Vanilla spawn setup runs first, then the unit joins a Core according to the spawn reason.
     */
    @Override
    public SpawnGroupData finalizeSpawn(ServerLevelAccessor level, DifficultyInstance difficulty,
                                        MobSpawnType reason, @Nullable SpawnGroupData group) {
        SpawnGroupData result = super.finalizeSpawn(level, difficulty, reason, group);
        obriRo$joinOnSpawn(level, reason);
        return result;
    }

    /**
     * The Mob constructor calls this, so every barge paths with CoreGroundNavigation from the
     * start.
     */
    protected PathNavigation createNavigation(Level level) {
        return new CoreGroundNavigation(this, level);
    }

    @Override
    protected void registerGoals() {
        super.registerGoals();
        this.goalSelector.removeAllGoals(goal -> goal instanceof RandomStrollGoal);
        this.goalSelector.removeAllGoals(goal -> goal instanceof RestrictSunGoal
                || goal instanceof FleeSunGoal);
        // vanilla wandering and sun avoidance give way to escorting and patrolling
        this.goalSelector.addGoal(0, new FloatGoal(this));
        this.goalSelector.addGoal(3, new CoreEscortGoal(this));
        this.goalSelector.addGoal(5, new CorePatrolGoal(this));
        // Every vanilla target goal is dropped, leaving CoreNearestTargetGoal as the only source
        // of targets.
        this.targetSelector.removeAllGoals(goal -> true);
        this.targetSelector.addGoal(1, new CoreNearestTargetGoal(this, 10));
    }

    // a tied or captured passenger never steers the barge
    @Nullable
    @Override
    public LivingEntity getControllingPassenger() {
        // Only the first passenger is checked. A tied or captured first rider yields null, so
        // nobody steers.
        Entity first = getFirstPassenger();
        return ColonyCarry.isTied(first) || ColonyCarry.captured(first)
                ? null : super.getControllingPassenger();
    }

    // a captured passenger rides across its back
    @Override
    protected Vec3 getPassengerAttachmentPoint(Entity passenger, EntityDimensions dimensions, float partialTick) {
        return ColonyCarry.captured(passenger)
                ? ColonyCarry.acrossTheBack(this, passenger, dimensions, ColonyCarry.HUMANOID_BACK_HEIGHT, ColonyCarry.HUMANOID_BACK_BEHIND)
                : super.getPassengerAttachmentPoint(passenger, dimensions, partialTick);
    }

    // a carried prisoner doesn't sit on the barge
    public boolean shouldRiderSit() {
        return !ColonyCarry.carriesCaptured(this);
    }

    @Override
    public void remove(Entity.RemovalReason reason) {
        // server-only cleanup, never on the client
        if (!level().isClientSide) UnitBlockBreaking.stop(this);
        super.remove(reason);
    }

    @Override
    protected void customServerAiStep() {
        // The real step is handed to ColonyJobAsks.during rather than called directly.
        ColonyJobAsks.during(this, this::unitAiStep);
    }

    private void unitAiStep() {
        // The vanilla server AI step runs before any colony logic.
        super.customServerAiStep();
        if (!(level() instanceof ServerLevel level)) return;
        UnitTools.tick(this);
        this.getNavigation().setCanFloat(this.isInWater());
        CoreMovement.updateRoadSpeed(this);
        ColonyBiomass.tickUnit(this);
        SporeRules.tickUnit(this);
        // Resized every step against the current pack size, and the returned container replaces
        // the old field.
        inventory = ColonyCrafterUpgrades.pack(this, inventory, packSize());
        UnitMind.observe(this);
        CoreMovement.keepAfloat(this);
        // hazards first: fire, a block overhead, drowning, deep water
        if (CoreMovement.escapeFire(this)) { UnitMind.think(this, "Escaping fire or lava", null); return; }
        if (CoreMovement.escapeWall(this)) { UnitMind.think(this, "Digging itself free of a block over its head", null); return; }
        if (CoreMovement.escapeDrowning(this)) { UnitMind.think(this, "Getting out of the water before it drowns", null); return; }
        if (CoreMovement.leaveWater(this)) { UnitMind.think(this, "Swimming to dry ground", null); return; }
        // carrying a tied-up mob outranks its own fighting
        if (ColonyCarry.carry(this, level)) { UnitMind.think(this, "Carrying a tied-up mob to the Core", null); return; }
        if (SporeCompat.react(this, level)) return;
        // finishing a container interaction in progress
        if (UnitContainerUse.hold(this)) return;
        // Rearms the bow each step in case something replaced the main-hand item.
        maintainBow();
        // drop a target it should no longer attack
        if (getTarget() != null && !CoreTargeting.shouldAttack(this, getTarget())) setTarget(null);
        ColonySight.dropIfLost(this);
        // Vanilla loot pickup is switched off again each step. Items reach the pack only through
        // CoreItemPickup.
        this.setCanPickUpLoot(false);
        CoreItemPickup.tick(this, inventory);
        // yield to another unit in its way
        if (traffic.tick(this)) { UnitMind.think(this, "Making way for another unit", null); UnitMind.blocked(this, "Traffic: " + traffic.plainReason(this)); return; }
        var core = obriRo$getCore(level);
        // Runs even when the Core is absent, and takes over the step when it returns true.
        if (dev.obriro.colony.ColonyDeathRush.step(this, level, core)) return;
        // With no Core, the unit only moves if it still carries items. moveTowardCore then heads
        // for the stored corePos.
        if (core.isEmpty()) {
            UnitMind.think(this, "Its Core is missing or unloaded", corePos);
            if (!inventory.isEmpty()) moveTowardCore();
            return;
        }
        // fires around the core come before targets
        if (ColonyFires.putOut(this, core.get())) return;
        if (ColonyFires.withSquad(this, core.get())) return;
        // a gaping gate turns the barge outward: stand in the breach
        if (ColonyBreaches.guard(this, core.get())) return;
        // a planted sub-core turns the garrison outward too: out to its zone
        if (ColonySubCores.guard(this, core.get())) return;
        // a live target: the bow goal does the shooting
        if (getTarget() != null) {
            UnitMind.think(this, "Shooting at " + getTarget().getName().getString(), getTarget().blockPosition());
            return;
        }
        if (dev.obriro.colony.CoreWayfinder.takeDownOwnFooting(this, core.get())) return;
        if (buildOwnWay(level, core.get())) return;
        if (CoreUnitFood.tick(this, core.get())) return;
        // Surplus is handed off every step before the job decision, whether or not a job then
        // runs.
        core.get().shedSurplus(inventory);
        // Short-circuit order matters: pioneerWork.tick runs only when the unit is not escorting
        // and the agenda is not busy elsewhere. A true result marks the colony job as in progress.
        // Any other outcome finishes it and falls to the idle branch below.
        if (escorting() || agenda.busyWithOther(this, "colony job")
                || !pioneerWork.tick(this, core.get())) {
            // no colony job: heal, idle, return cargo or stand guard
            agenda.finished("colony job");
            // Healing ground and idling apply only with an empty pack and no escort. A full pack
            // instead tries a deposit, and walks toward storage when the deposit is out of reach.
            if (inventory.isEmpty() && !escorting()
                    && ColonyBiomass.seekHealingGround(this, core.get(), null, 0)) return;
            if (inventory.isEmpty() && !escorting()) ColonyCarry.idle(this);
            if (!inventory.isEmpty() && !tryDeposit(core)) {
                UnitMind.think(this, "Returning its cargo before guard duty", corePos);
                moveTowardCore();
            } else UnitMind.think(this, escorting() ? "Escorting a Worker" : "On guard duty around the Core", null);
        } else agenda.doing(this, "colony job");
    }

    // leads the shot at a moving target instead of aiming at where it stands now
    public void performRangedAttack(LivingEntity target, float pull) {
        // The hand is whichever one holds a bow. An empty projectile slot falls back to a plain
        // arrow, so the barge never runs out of ammunition.
        ItemStack bow = this.getItemInHand(ProjectileUtil.getWeaponHoldingHand(this, Items.BOW));
        ItemStack arrowStack = this.getProjectile(bow);
        if (arrowStack.isEmpty()) arrowStack = new ItemStack(Items.ARROW);
        // The pull value becomes the arrow's velocity argument, and an empty bow stack is passed
        // as null.
        AbstractArrow arrow = getArrow(arrowStack, pull, bow.isEmpty() ? null : bow);
        // The speed of 1.6 matches the speed given to shoot below, so the simulated arc and the
        // real launch agree. Zero inaccuracy keeps the computed lead intact.
        Vec3 aim = CoreBargeEntity.leadAim(arrow.position(), target, 1.6);
        arrow.shoot(aim.x, aim.y, aim.z, 1.6F, 0.0F);
        this.playSound(SoundEvents.SKELETON_SHOOT, 1.0F, 1.0F / (this.getRandom()
                .nextFloat() * 0.4F + 0.8F));
        this.level().addFreshEntity(arrow);
    }

    /** The aim direction for an arrow launched from [from] at [speed] blocks/tick to meet the
     *  target. The target's motion over the last tick is extrapolated over the arrow's flight
     *  time (vertical motion ignored while it stands on the ground), refined over a few passes,
     *  and the pitch that lands there is found by bisection against a simulated arc with drag
     *  and gravity. Returns a unit direction. */
    public static Vec3 leadAim(Vec3 from, LivingEntity target, double speed) {
        // Velocity is the change from the previous tick's position, so a target that teleports or
        // was just moved shows a large jump.
        Vec3 vel = new Vec3(target.getX() - target.xo, target.getY() - target.yo, target.getZ() - target.zo);
        if (target.onGround()) vel = new Vec3(vel.x, 0, vel.z);
        // Aims at mid-height of the target's box rather than at its feet.
        Vec3 c = target.position().add(0, target.getBbHeight() * 0.5, 0);
        Vec3 land = c;
        // Four passes: the flight time to the current landing guess moves the guess along the
        // velocity. Example: 16 blocks away at speed 1.6 takes 11 ticks, so a target moving 0.2
        // blocks per tick is led by 2.2 blocks.
        for (int i = 0; i < 4; i++) {
            int t = flightTicks(from, land, speed);
            land = c.add(vel.scale(t));
        }
        double h = Math.sqrt((land.x - from.x) * (land.x - from.x) + (land.z - from.z) * (land.z - from.z));
        double dy = land.y - from.y;
        // the pitch range stays below straight up
        double lo = -1.4, hi = 1.4;
        // Each of 24 halvings narrows the bracket: an arc passing above dy at the midpoint lowers
        // hi, otherwise raises lo. The 2.8-radian span ends near 1.7e-7 radians wide.
        for (int i = 0; i < 24; i++) {
            double m = (lo + hi) * 0.5;
            if (heightAt(h, m, speed) > dy) hi = m; else lo = m;
        }
        double pitch = (lo + hi) * 0.5;
        Vec3 flat = new Vec3(land.x - from.x, 0, land.z - from.z);
        // A landing point straight above or below leaves no horizontal direction, so +x is used to
        // avoid normalising a zero vector.
        flat = flat.lengthSqr() < 1.0E-6 ? new Vec3(1, 0, 0) : flat.normalize();
        return new Vec3(flat.x * Math.cos(pitch), Math.sin(pitch), flat.z * Math.cos(pitch));
    }

    // ticks for an arrow slowed by drag to cover the straight distance, capped at 100
    private static int flightTicks(Vec3 from, Vec3 to, double speed) {
        double d = from.distanceTo(to), v = speed, s = 0;
        // Distance grows by v, then v shrinks 1% per tick. At speed 1.6, 10 ticks cover about 15.3
        // blocks and 11 ticks about 16.7. The 100-tick cap is reached near 101.5 blocks.
        for (int t = 1; t <= 100; t++) { s += v; v *= 0.99; if (s >= d) return t; }
        return 100;
    }

    // height of the arrow above `from` once it has covered horizontal distance h at `pitch`,
    // with per-tick drag and gravity
    private static double heightAt(double h, double pitch, double speed) {
        // Drag of 0.99 and gravity of 0.05 are applied after each move.
        double vx = speed * Math.cos(pitch), vy = speed * Math.sin(pitch), x = 0, y = 0;
        // Gives up after 200 ticks, returning the last height when the arrow never reaches h.
        for (int t = 0; t < 200 && x < h; t++) {
            double nx = x + vx, ny = y + vy;
            // Interpolates linearly within the tick that crosses h. Example: pitch 0, speed 1.6, h
            // 3.2: after two ticks x is 3.184 and y is -0.05, and the third move crosses, giving
            // about -0.051. The max guards against a zero step.
            if (nx >= h) return y + (ny - y) * ((h - x) / Math.max(1.0E-6, nx - x));
            x = nx; y = ny; vx *= 0.99; vy = vy * 0.99 - 0.05;
        }
        return y;
    }

    @Override
    protected AbstractArrow getArrow(ItemStack arrow, float velocity, @Nullable ItemStack bow) {
        AbstractArrow result = super.getArrow(arrow, velocity, bow);
        // barge arrows deal 2 more base damage than a plain skeleton's
        result.setBaseDamage(result.getBaseDamage() + 2.0);
        return result;
    }

    // why this unit won't take the given job
    public String whyNotJob(CoreBlockEntity core, dev.obriro.colony.job.ColonyJob job) {
        return pioneerWork.whyNot(this, core, job);
    }

    public boolean seekingWork() {
        return pioneerWork.seekingWork();
    }

    // digs its own way when it's stuck, adrift or holed in while it has something to do
    private boolean buildOwnWay(ServerLevel level, CoreBlockEntity core) {
        dev.obriro.colony.UnitMind m = dev.obriro.colony.UnitMind.of(this);
        boolean wayfinding = dev.obriro.colony.CoreWayfinder.engaged(this);
        boolean adrift = adrift(this, level.getGameTime(), wayfinding);
        // Counts as having something to do when holding a claimed job, cargo, a mind goal within 4
        // blocks of the Core seat, a food trip, or being adrift.
        boolean working = core.claimedJob(this).isPresent()
                || !inventory.isEmpty()
                || (m.goal() != null && m.goal().closerThan(core.seat(), 4))
                || CoreUnitFood.onTrip(this)
                || adrift;
        // The holed check runs only when the unit is not already wayfinding.
        BlockPos holed = wayfinding ? null : dev.obriro.colony.CoreWayfinder.holed(this);
        working |= holed != null || dev.obriro.colony.CoreWayfinder.backToItsWayNow(this);
        // Wayfinding with nothing left to do is stopped, and the step moves on to later handlers.
        if (!working && wayfinding) { dev.obriro.colony.CoreWayfinder.stop(this); return false; }
        // The target comes first from the mind's goal, then the Core seat when adrift, then the
        // holed spot, and may be null.
        BlockPos target = m.goal() != null ? m.goal() : adrift ? core.seat() : holed;
        // A new dig starts only when the unit has work, is stuck, adrift or holed, and the
        // wayfinder judges the target worth trying. Ongoing wayfinding skips this gate.
        if (!wayfinding) {
            if (!working || (!m.stuck(level.getGameTime()) && !adrift && holed == null)
                    || !dev.obriro.colony.CoreWayfinder.worthTrying(core, target, this)) return false;
        }
        BlockPos goal = wayfinding ? dev.obriro.colony.CoreWayfinder.goal(this) : target;
        // A continuing dig passes null and keeps the wayfinder's own goal. A new one passes the
        // chosen target.
        if (!dev.obriro.colony.CoreWayfinder.tick(this, core, wayfinding ? null : goal)) return false;
        if (dev.obriro.colony.CoreWayfinder.backToItsWayNow(this)) {
            goal = dev.obriro.colony.CoreWayfinder.goal(this);
            dev.obriro.colony.UnitMind.think(this,
                    "Digging its way back up to its path at " + goal.toShortString(), goal);
        } else dev.obriro.colony.UnitMind.think(this,
                dev.obriro.colony.CoreWayfinder.wayThought(this, goal), goal);
        return true;
    }

    /** Whether the unit is adrift: in water while wayfinding, or afloat for 1200 ticks or more.
     *  A marked unit stays adrift for as long as it keeps wayfinding; the mark is cleared once
     *  it no longer is. */
    static boolean adrift(Mob unit, long now, boolean onPurpose) {
        // In water while wayfinding, or afloat for at least 1200 ticks: the unit is marked and
        // reported adrift.
        if (unit.isInWater() && (onPurpose
                || dev.obriro.colony.CoreMovement.afloatTicks(unit, now) >= 1200)) {
            LEAVING_WATER.add(unit);
            return true;
        }
        // The mark clears only once wayfinding stops. While wayfinding continues out of water, the
        // earlier mark keeps the unit adrift, so a unit that reached shore keeps digging toward
        // the Core seat.
        if (!onPurpose) LEAVING_WATER.remove(unit);
        return onPurpose && LEAVING_WATER.contains(unit);
    }
    /**
     * Static and shared by every unit. The weak keys let entries vanish once a unit is no longer
     * referenced elsewhere.
     */
    private static final java.util.Set<Mob> LEAVING_WATER =
            java.util.Collections.newSetFromMap(new java.util.WeakHashMap<>());

    // whether the escort goal is currently running
    private boolean escorting() {
        // Scans the goal list on every call, and unitAiStep may call it several times per step.
        return this.goalSelector.getAvailableGoals().stream()
                .filter(net.minecraft.world.entity.ai.goal.WrappedGoal::isRunning)
                .anyMatch(w -> w.getGoal() instanceof CoreEscortGoal);
    }

    @Override
    public SimpleContainer inventory() {
        return inventory;
    }

    // keeps a bow in the main hand, one that is never dropped
    private void maintainBow() {
        if (!getMainHandItem().is(Items.BOW))
            setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.BOW));
        // Runs even when a bow is already held, so the drop chance stays at zero after any
        // equipment change.
        setDropChance(EquipmentSlot.MAINHAND, 0.0F);
    }

    private boolean tryDeposit(Optional<CoreBlockEntity> core) {
        // False for an empty pack, a missing Core, or storage out of reach. The caller then walks
        // the unit toward storage instead.
        if (inventory.isEmpty() || core.isEmpty()) return false;
        var destination = core.get().storageDestination(inventory);
        if (!core.get().storageInReach(this, destination)) return false;
        core.get().depositFromUnit(this, inventory);
        return true;
    }

    private void moveTowardCore() {
        if (corePos == null) return;
        // An empty pack or a non-server level heads for corePos. Otherwise it heads for the
        // storage destination, falling back to corePos when the Core can't be found.
        BlockPos target = inventory.isEmpty() || !(level() instanceof ServerLevel level)
                ? corePos : obriRo$getCore(level).map(core -> core.storageDestination(inventory))
                .orElse(corePos);
        CoreMovement.moveToWorkPosition(this, target);
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        // The Core hears of a player's attack before super.hurt runs, so it is notified even if
        // the hit is then ignored.
        if (!level().isClientSide && source.getEntity() instanceof net.minecraft.world.entity.player.Player player
                && level() instanceof ServerLevel level)
            obriRo$getCore(level).ifPresent(core -> core.onUnitAttacked(player));
        return super.hurt(source, amount);
    }

    @Override
    protected void dropCustomDeathLoot(ServerLevel level, DamageSource source, boolean hitRecently) {
        // The Core learns the carrier is lost first. Then each non-empty pack slot is removed and
        // dropped, so the pack ends up empty.
        if (level() instanceof ServerLevel core)
            obriRo$getCore(core).ifPresent(c -> c.onCarrierLost(this));
        super.dropCustomDeathLoot(level, source, hitRecently);
        for (int i = 0; i < inventory.getContainerSize(); i++) {
            ItemStack stack = inventory.removeItemNoUpdate(i);
            if (!stack.isEmpty()) spawnAtLocation(stack);
        }
    }

    protected boolean shouldDespawnInPeaceful() {
        return false;
    }

    /**
     * Cancels the powder-snow conversion, so the barge stays as it is when frozen.
     */
    protected void doFreezeConversion() {
        this.setFreezeConverting(false);
    }

    protected boolean isSunBurnTick() {
        return false;
    }

    public boolean canFreeze() {
        return false;
    }

    @Override
    public BlockPos obriRo$getCorePos() {
        return corePos;
    }

    @Override
    public void obriRo$setCorePos(BlockPos pos) {
        // Stored as an immutable copy so a caller reusing a mutable position can't move the
        // binding, then the identity is rebound for the current level.
        this.corePos = pos == null ? null : pos.immutable();
        obriRo$bindIdentity(this.level());
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        if (corePos != null) tag.putLong(CORE_POS_TAG, corePos.asLong());
        // The literal key must match the one read in readAdditionalSaveData.
        if (coreId != null) tag.putUUID("CoreIdentity", coreId);
        tag.put(INVENTORY_TAG, inventory.createTag(registryAccess()));
        pioneerWork.save(tag);
        wither.save(tag);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        corePos = tag.contains(CORE_POS_TAG, Tag.TAG_LONG)
                ? BlockPos.of(tag.getLong(CORE_POS_TAG)) : null;
        coreId = tag.hasUUID("CoreIdentity") ? tag.getUUID("CoreIdentity") : null;
        pioneerWork.load(tag);
        if (tag.contains(INVENTORY_TAG, Tag.TAG_LIST)) {
            // The container is resized to the saved list length before fromTag fills it, so no
            // saved slot falls outside the pack.
            inventory = ColonyCrafterUpgrades.forLoad(inventory, tag.getList(INVENTORY_TAG, Tag.TAG_COMPOUND).size());
            inventory.fromTag(tag.getList(INVENTORY_TAG, Tag.TAG_COMPOUND), registryAccess());
        }
        this.setPersistenceRequired();
        // Held items other than bows are emptied, then maintainBow puts a bow back in the main
        // hand. The withering clock is loaded last.
        UnitTools.emptyHandsOnLoad(this, held -> held.is(Items.BOW));
        maintainBow();
        wither.load(tag);
    }
}
