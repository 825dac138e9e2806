package dev.obriro.entity;

import dev.obriro.block.CoreShellBlock;
import dev.obriro.block.entity.CoreBlockEntity;
import dev.obriro.colony.ColonyBiomass;
import dev.obriro.colony.ColonyChunkTickets;
import dev.obriro.colony.ColonyCrafterUpgrades;
import dev.obriro.colony.ColonySight;
import dev.obriro.colony.ColonyWithering;
import dev.obriro.colony.CoreLinked;
import dev.obriro.colony.CoreTargeting;
import dev.obriro.colony.UnitMind;
import dev.obriro.config.ColonyConfig;
import dev.obriro.entity.ai.CoreBoltNavigation;
import dev.obriro.entity.ai.CoreNearestTargetGoal;
import dev.obriro.registry.ModBlocks;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.control.LookControl;
import net.minecraft.world.entity.monster.Shulker;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.entity.PartEntity;

import org.jetbrains.annotations.Nullable;

/**
 * A Core's turret: a stationary {@link Shulker} that rises out of its shell, turns towards
 * its target and fires {@link CoreBoltEntity} shots. With nothing to target it shoots off
 * loose blocks in its lines of fire, and it stows itself again after a while of idling.
 */
public final class CoreTurretEntity extends Shulker implements CoreLinked, ColonyWithering.Withers {

    private static final String CORE_POS_TAG = "CorePos";
    /** Ticks until the next bolt may fly. */
    private static final String COOLDOWN_TAG = "BoltCooldown";
    /** The turret's state, saved as an enum name. */
    private static final String STATE_TAG = "TurretState";
    private static final String RAISE_TAG = "TurretRaise";
    private static final String YAW_TAG = "TurretYaw";
    private static final String PITCH_TAG = "TurretPitch";
    /** Consecutive idle ticks. */
    private static final String IDLE_TAG = "TurretIdle";

    /**
     * What the turret is doing with itself.
     *
     * <ul>
     *   <li>{@link #STOWED}: inside its shell.</li>
     *   <li>{@link #RISING}: lifting out of the shell, one step per tick.</li>
     *   <li>{@link #ARMED}: fully out, turning {@link #turretYaw} / {@link #turretPitch}
     *       towards its shot and firing once aimed and reloaded.</li>
     *   <li>{@link #STOWING}: squaring up, then sinking back into the shell.</li>
     * </ul>
     */
    public enum TurretState { STOWED, RISING, ARMED, STOWING }

    // --- synced pose -------------------------------------------------------------------

    private static final EntityDataAccessor<Float> DATA_EXTENSION = SynchedEntityData.defineId(CoreTurretEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> DATA_TURRET_YAW = SynchedEntityData.defineId(CoreTurretEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> DATA_TURRET_PITCH = SynchedEntityData.defineId(CoreTurretEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Byte> DATA_TURRET_STATE = SynchedEntityData.defineId(CoreTurretEntity.class, EntityDataSerializers.BYTE);

    private static final EntityDataAccessor<Boolean> DATA_WITHERING =
            SynchedEntityData.defineId(CoreTurretEntity.class, EntityDataSerializers.BOOLEAN);
    private final ColonyWithering.Clock wither =
            new ColonyWithering.Clock(this, DATA_WITHERING);

    private static final int RAISE_STEPS = 10;
    private static final int HIDE_AFTER_IDLE_TICKS = 100;
    private static final float TURN_PER_TICK = 20.0F;
    private static final float AIM_TOLERANCE = 10.0F;

    private BlockPos corePos;
    private UUID coreId;
    private int boltCooldown;
    private int burstFired;
    private int raise;
    private boolean heldForShowcase;
    private int idleTicks;
    private float extensionO;
    private float extensionNow;
    private float yawO;
    private float yawNow;
    private float pitchO;
    private float pitchNow;
    private boolean posePrimed;

    @Override
    public ColonyWithering.Clock obriRo$wither() {
        return wither;
    }

    /** The lookout range, read from the config on every call. */
    public static double followRange() {
        return ColonyConfig.get(ColonyConfig.TURRET_RANGE);
    }

    @Override
    public UUID obriRo$getCoreId() {
        return coreId;
    }

    @Override
    public void obriRo$setCoreId(UUID id) {
        coreId = id;
    }

    /** Ticks until the next bolt may fly. */
    public int boltCooldown() {
        return boltCooldown;
    }

    /** The hitbox layouts: shut in the shell, opened out, or withered. */
    public enum Shape {
        SHUT,
        OPEN,
        DEAD
    }

    /** A box given in pixels (sixteenths of a block) around the turret's base. */
    private static AABB px(double x0, double y0, double z0, double x1, double y1, double z1) {
        return new AABB(x0 / 16.0, y0 / 16.0, z0 / 16.0, x1 / 16.0, y1 / 16.0, z1 / 16.0);
    }

    private static final AABB ROSETTE_X = px(-18.5 / 2.0, 0.0, -13.0 / 2.0, 18.5 / 2.0, 2.0, 13.0 / 2.0);
    private static final AABB ROSETTE_Z = px(-13.0 / 2.0, 0.0, -18.5 / 2.0, 13.0 / 2.0, 2.0, 18.5 / 2.0);

    /** Shut: the closed shell plus the rosette. The first box is the hull's. */
    private static final List<AABB> SHUT_BOXES = List.of(
            px(-11.0 / 2.0, 0, -11.0 / 2.0, 11.0 / 2.0, 15.0, 11.0 / 2.0),
            ROSETTE_X, ROSETTE_Z);

    /** Open: the head stub, the two crossed arms and the rosette. The first box is the hull's. */
    private static final List<AABB> OPEN_BOXES = List.of(
            px(-5.0 / 2.0, 0, -5.0 / 2.0, 5.0 / 2.0, 6.5, 5.0 / 2.0),
            px(-30.0 / 2.0, -8.0 / 16.0, -11.0 / 2.0, 30.0 / 2.0, 4.5, 11.0 / 2.0),
            px(-11.0 / 2.0, -8.0 / 16.0, -30.0 / 2.0, 11.0 / 2.0, 4.5, 30.0 / 2.0),
            ROSETTE_X, ROSETTE_Z);

    /** Dead: the stub and two crossed slabs reaching down below the base. The first box is the hull's. */
    private static final List<AABB> DEAD_BOXES = List.of(
            px(-5.0 / 2.0, 0, -5.0 / 2.0, 5.0 / 2.0, 4.5, 5.0 / 2.0),
            px(-23.0 / 2.0, -7.5, -10.0, 23.0 / 2.0, 4.5, 10.0),
            px(-10.0, -7.5, -23.0 / 2.0, 10.0, 4.5, 23.0 / 2.0));

    /** Hitbox parts beside the hull. */
    static final int PARTS = 4;

    public static List<AABB> boxes(Shape shape) {
        return switch (shape) {
            case SHUT -> SHUT_BOXES;
            case OPEN -> OPEN_BOXES;
            case DEAD -> DEAD_BOXES;
        };
    }

    /** Withering wins over the peek; otherwise the turret is open once half extended. */
    public Shape shape() {
        return wither != null && wither.on() ? Shape.DEAD
                : extension() >= 0.5F ? Shape.OPEN : Shape.SHUT;
    }

    // --- hitbox parts ------------------------------------------------------------------

    /** The parts carrying every box of the current shape after the hull's first one. */
    private final CoreTurretPart[] parts = new CoreTurretPart[PARTS];
    /** The shape the hull last fit, so a change re-seats it once, not every tick. */
    @Nullable
    private Shape shapeSet;
    /** Ticks between rescans of the lines of fire while idle. */
    static final int IDLE_LOOK_TICKS = 20;

    public CoreTurretEntity(EntityType<? extends CoreTurretEntity> type, Level level) {
        super(type, level);
        // The parts must exist before the setId call below, which numbers them after the hull.
        for (int i = 0; i < parts.length; i++) parts[i] = new CoreTurretPart(this);
        // One entity id for the hull and one for each part, reserved in a block.
        setId(ENTITY_COUNTER.getAndAdd(parts.length + 1) + 1);
        // Together with shouldDespawnInPeaceful, this keeps the turret from despawning.
        setPersistenceRequired();
        // The turret's heading comes from its own synced pose, not the look control.
        lookControl = new HeldLook(this);
    }

    public static AttributeSupplier.Builder createAttributes() {
        return Shulker.createAttributes()
                .add(Attributes.MAX_HEALTH, 20.0)
                .add(Attributes.ARMOR, 20.0)
                .add(Attributes.FOLLOW_RANGE, 48.0)
                // It never walks; anything that shoulders it feels like a wall.
                .add(Attributes.KNOCKBACK_RESISTANCE, 1.0);
    }

    /** One bolt's reload, rolled from the configured range. */
    public static int reloadTicks(RandomSource random) {
        int min = ColonyConfig.get(ColonyConfig.TURRET_RELOAD_MIN_TICKS);
        int max = Math.max(min, ColonyConfig.get(ColonyConfig.TURRET_RELOAD_MAX_TICKS));
        // max is lifted to at least min, so the bound is at least 1. min 20 and max 40 roll 20 to
        // 40 inclusive, and a max below min always gives min.
        return min + random.nextInt(max - min + 1);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(DATA_EXTENSION, 0.0F);
        builder.define(DATA_TURRET_YAW, 0.0F);
        builder.define(DATA_TURRET_PITCH, 0.0F);
        builder.define(DATA_TURRET_STATE, (byte) TurretState.STOWED.ordinal());
        builder.define(DATA_WITHERING, false);
    }

    @Override
    public SpawnGroupData finalizeSpawn(ServerLevelAccessor level, DifficultyInstance difficulty,
                                        MobSpawnType reason, @Nullable SpawnGroupData group) {
        SpawnGroupData result = super.finalizeSpawn(level, difficulty, reason, group);
        obriRo$joinOnSpawn(level, reason);
        return result;
    }

    @Override
    protected void registerGoals() {
        super.registerGoals();
        // Drop the shulker's goals; the turret only picks targets.
        goalSelector.removeAllGoals(goal -> true);
        targetSelector.removeAllGoals(goal -> true);
        targetSelector.addGoal(1, new CoreNearestTargetGoal(this, 5));
    }

    @Override
    protected void customServerAiStep() {
        super.customServerAiStep();
        if (level() instanceof ServerLevel serverLevel) {
            // Cleared on every server AI step so nothing carries the turret along.
            setDeltaMovement(Vec3.ZERO);
            // A held turret skips everything below, including the removal of old-save turrets.
            if (heldForShowcase) return;
            // Turrets from old Observatory saves crumble away.
            if (oldObservatoryTurret) {
                serverLevel.sendParticles(new BlockParticleOption(
                        ParticleTypes.BLOCK,
                        Blocks.COBBLESTONE.defaultBlockState()),
                        getX(), getY() + 0.5, getZ(), 30, 0.4, 0.4, 0.4, 0.1);
                discard();
                return;
            }
            ColonyBiomass.tickUnit(this);
            // A target the Core no longer attacks is dropped before anything is aimed at it.
            if (getTarget() != null && !CoreTargeting.shouldAttack(this, getTarget()))
                setTarget(null);
            LivingEntity target = getTarget() != null && getTarget().isAlive() ? getTarget() : null;
            boolean reachable = target != null && boltCanReach(target);
            // With no target the turret looks for a block in its lines of fire; with one it
            // looks for the block in the bolt's way.
            BlockPos breach = target == null ? idleClearBlock(serverLevel)
                    : breachBlock(serverLevel, target, reachable);
            boolean shootable = reachable || breach != null;
            // Capped at the hide threshold so the counter never grows past it.
            idleTicks = target == null && breach == null
                    ? Math.min(idleTicks + 1, HIDE_AFTER_IDLE_TICKS) : 0;
            // The cooldown only runs while there is something to shoot. With no target and no
            // block to clear, the reload is held where it stands.
            boolean reloading = shootable && boltCooldown > 0;
            if (reloading) boltCooldown--;

            TurretState state = turretState();
            // From STOWING the turret rises again without a second open sound.
            if (shootable && (state == TurretState.STOWED || state == TurretState.STOWING)) {
                if (state == TurretState.STOWED) playSound(SoundEvents.SHULKER_OPEN, 1.0F, 1.0F);
                state = TurretState.RISING;
            } else if (state == TurretState.ARMED && idleTicks >= HIDE_AFTER_IDLE_TICKS) {
                state = TurretState.STOWING;
            }

            float yaw = turretYaw();
            float pitch = turretPitch();
            boolean aimed = false;
            switch (state) {
                case RISING -> {
                    raise = Math.min(RAISE_STEPS, raise + 1);
                    // ARMED is set after this tick's aiming step. Turning starts on the next tick,
                    // and aimed stays false for this one.
                    if (raise == RAISE_STEPS) state = TurretState.ARMED;
                }
                case ARMED -> {
                    if (target != null || breach != null) {
                        Vec3 shot = breach != null
                                ? Vec3.atCenterOf(breach).subtract(CoreBoltEntity.launchPoint(this)).normalize()
                                : CoreBoltEntity.initialDirection(this, target);
                        // A straight up or down shot keeps the current yaw.
                        float wantYaw = shot.horizontalDistanceSqr() > 1.0e-6 ? yawOf(shot) : yaw;
                        float wantPitch = pitchOf(shot);
                        // Each axis turns at most 20 degrees a tick, yaw the short way round, so a
                        // half turn takes 9 ticks.
                        yaw = Mth.approachDegrees(yaw, wantYaw, TURN_PER_TICK);
                        pitch = Mth.approach(pitch, wantPitch, TURN_PER_TICK);
                        // Firing needs both axes within 10 degrees of the wanted aim, not an exact
                        // lock.
                        aimed = Mth.degreesDifferenceAbs(yaw, wantYaw) <= AIM_TOLERANCE
                                && Math.abs(pitch - wantPitch) <= AIM_TOLERANCE;
                    }
                }
                case STOWING -> {
                    // Square up to the nearest quarter turn and level out before sinking.
                    float square = squareYaw(yaw);
                    // Once within 0.01 degrees the pose is set exactly, so a stowed turret holds a
                    // clean quarter turn and zero pitch.
                    if (Mth.degreesDifferenceAbs(yaw, square) > 0.01F || Math.abs(pitch) > 0.01F) {
                        yaw = Mth.approachDegrees(yaw, square, TURN_PER_TICK);
                        pitch = Mth.approach(pitch, 0.0F, TURN_PER_TICK);
                    } else {
                        yaw = square;
                        pitch = 0.0F;
                        // Sinking starts only after squaring up, one step a tick, so it takes 10
                        // ticks from fully out.
                        raise = Math.max(0, raise - 1);
                        if (raise == 0) {
                            state = TurretState.STOWED;
                            playSound(SoundEvents.SHULKER_CLOSE, 1.0F, 1.0F);
                        }
                    }
                }
                default -> { }
            }
            setPose(state, yaw, pitch);

            if (target == null && breach == null) {
                UnitMind.think(this, state == TurretState.STOWING ? "Hiding: nothing to target"
                        : "Watching the colony's land: nothing hostile its bolt can reach", null);
                return;
            }
            if (target == null) {
                clearIdle(serverLevel, state, aimed, reloading, breach);
                return;
            }
            String name = target.getName().getString();
            if (!shootable) {
                UnitMind.think(this, "Holding fire at " + name + ": no way for its bolt to get there",
                        target.blockPosition());
                UnitMind.blocked(this, "No bolt route to " + name);
                return;
            }
            // A shootable tick has already turned STOWED and STOWING into RISING. Past this check
            // the state is ARMED, and aimed was computed this tick.
            if (state == TurretState.RISING) {
                UnitMind.think(this, "Rising to fire", target.blockPosition());
                return;
            }
            if (!aimed) {
                UnitMind.think(this, "Turning to aim at " + name, target.blockPosition());
                return;
            }
            boolean inSight = getSensing().hasLineOfSight(target);
            // reloading was decided before this tick's countdown. A cooldown of 3 therefore runs
            // down over three ticks, and the bolt flies on the fourth, the first tick that starts
            // with the cooldown at 0.
            if (reloading) {
                UnitMind.think(this, "Reloading, " + name + (inSight ? " in sight"
                        : " out of sight (the Core senses it)"), target.blockPosition());
                return;
            }
            UnitMind.think(this, inSight ? "Firing at " + name + " in sight"
                    : "Firing at " + name + " out of sight: the bolt flies round", target.blockPosition());
            UnitMind.worked(this);
            int reload = reloadTicks(random);
            // Burst upgrade: several bolts a short gap apart, then a doubled reload.
            if (breach == null && ColonyCrafterUpgrades.colonyHas(this,
                    ColonyCrafterUpgrades.Upgrade.TURRET_BURST)) {
                burstFired++;
                // With burstBolts at 3, bolts one and two are each followed by the burst gap. The
                // third is followed by twice the rolled reload, and then the count starts again.
                boltCooldown = burstFired < ColonyCrafterUpgrades.burstBolts()
                        ? ColonyCrafterUpgrades.burstGapTicks()
                        : 2 * reload;
                if (burstFired >= ColonyCrafterUpgrades.burstBolts()) burstFired = 0;
            } else {
                burstFired = 0;
                boltCooldown = reload;
            }
            if (breach != null) {
                UnitMind.think(this, "Shooting off the block at " + breach.toShortString()
                        + " in its way to " + name, breach);
                serverLevel.addFreshEntity(CoreBoltEntity.createBreaching(serverLevel, this,
                        breach, corePos));
                playSound(SoundEvents.SHULKER_SHOOT, 2.0F, 1.1F + random.nextFloat() * 0.2F);
                return;
            }
            CoreBoltEntity bolt = CoreBoltEntity.create(serverLevel, this, target, corePos);
            serverLevel.addFreshEntity(bolt);
            playSound(SoundEvents.SHULKER_SHOOT, 2.0F, 0.85F + random.nextFloat() * 0.2F);
        }
    }

    /**
     * The block to shoot off on the way to a target: the block right above the muzzle first,
     * then, only if the bolt cannot reach the target, the first block on the straight line to
     * its eyes within breach range.
     */
    public BlockPos breachBlock(ServerLevel level, LivingEntity target, boolean reachable) {
        // The block on the side opposite the attach face, which for an upright turret is the one
        // above.
        BlockPos head = blockPosition().relative(getAttachFace().getOpposite());
        // The muzzle block is cleared first, even when the target is reachable.
        if (CoreBoltEntity.clearable(level, head)) return head;
        if (reachable) return null;
        Vec3 from = CoreBoltEntity.launchPoint(this);
        Vec3 way = target.getEyePosition().subtract(from);
        double length = way.length();
        // A zero-length way gives no breach, since the scale below divides by the length.
        if (length < 1.0E-6) return null;
        // The clip stops at breach range or at the eyes, whichever is nearer. With a breach range
        // of 8, a target 32 away scales the way by 0.25 and one 5 away by 1.0.
        Vec3 to = from.add(way.scale(Math.min(1.0, CoreBoltEntity.breachRange() / length)));
        BlockHitResult hit = level.clip(new ClipContext(from, to,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this));
        if (hit.getType() != HitResult.Type.BLOCK) return null;
        BlockPos block = hit.getBlockPos();
        // The clip uses collision shapes and ignores fluids, so a block without a collider never
        // comes back as a breach.
        return mayShootOff(level, block) ? block : null;
    }

    /** A block may be shot off if it is not the one the turret sits on, is not below the
     *  turret, and is clearable. */
    public boolean mayShootOff(ServerLevel level, BlockPos block) {
        // Blocks lower than the turret's own block are never shot off, whatever the line of fire.
        return !block.equals(blockPosition().relative(getAttachFace()))
                && block.getY() >= blockPosition().getY()
                && CoreBoltEntity.clearable(level, block);
    }

    private void clearIdle(ServerLevel serverLevel, TurretState state, boolean aimed, boolean reloading,
                           BlockPos breach) {
        if (state == TurretState.RISING) {
            UnitMind.think(this, "Rising to clear the block at " + breach.toShortString()
                    + " from its line of fire", breach);
            return;
        }
        if (!aimed) {
            UnitMind.think(this, "Turning to the block at " + breach.toShortString()
                    + " in its line of fire", breach);
            return;
        }
        if (reloading) {
            UnitMind.think(this, "Reloading, then clearing the block at " + breach.toShortString()
                    + " from its line of fire", breach);
            return;
        }
        UnitMind.think(this, "Clearing the block at " + breach.toShortString()
                + " from its line of fire: nothing to target", breach);
        burstFired = 0;
        boltCooldown = reloadTicks(random);
        // idleLookAt still lies ahead, so dropping the pick makes idleClearBlock return null until
        // the next rescan. After an idle shot the turret holds fire for up to IDLE_LOOK_TICKS and
        // counts idle ticks meanwhile.
        idleClear = null;
        serverLevel.addFreshEntity(CoreBoltEntity.createBreaching(serverLevel, this, breach, corePos));
        playSound(SoundEvents.SHULKER_SHOOT, 2.0F, 1.1F + random.nextFloat() * 0.2F);
    }

    /** Eight level directions, each also tilted up by 45 degrees, plus straight up. */
    private static final Vec3[] FIRE_LINES = fireLines();
    private BlockPos idleClear;
    private int idleLookAt;

    private static Vec3[] fireLines() {
        ArrayList<Vec3> lines = new ArrayList<>();
        // Seventeen lines in all. Turn 1 gives the level line (0.707, 0, 0.707) and the tilted
        // line (0.5, 0.707, 0.5), 45 degrees up.
        for (int turn = 0; turn < 8; turn++) {
            double angle = turn * Math.PI / 4.0;
            Vec3 level = new Vec3(Math.cos(angle), 0.0, Math.sin(angle));
            lines.add(level);
            lines.add(level.add(0.0, 1.0, 0.0).normalize());
        }
        lines.add(new Vec3(0.0, 1.0, 0.0));
        return lines.toArray(Vec3[]::new);
    }

    /**
     * The block to clear while idle: the block above the muzzle, else the nearest block that
     * may be shot off along the lines of fire and that the Core's tendrils don't keep off.
     * Rescanned every {@link #IDLE_LOOK_TICKS} ticks; in between the last pick is kept while
     * it stays clearable.
     */
    public BlockPos idleClearBlock(ServerLevel level) {
        // Between rescans only clearability is rechecked, not mayShootOff or the tendrils. A pick
        // that stops being clearable is not replaced until the next rescan.
        if (tickCount < idleLookAt) return idleClear != null
                && CoreBoltEntity.clearable(level, idleClear) ? idleClear : null;
        idleLookAt = tickCount + IDLE_LOOK_TICKS;
        idleClear = null;
        BlockPos head = blockPosition().relative(getAttachFace().getOpposite());
        if (CoreBoltEntity.clearable(level, head)) return idleClear = head;
        CoreBlockEntity core = obriRo$getCore(level).orElse(null);
        Vec3 from = CoreBoltEntity.launchPoint(this);
        double nearest = Double.MAX_VALUE;
        for (Vec3 line : FIRE_LINES) {
            BlockHitResult hit = level.clip(new ClipContext(from,
                    from.add(line.scale(CoreBoltEntity.breachRange())),
                    ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this));
            if (hit.getType() != HitResult.Type.BLOCK) continue;
            BlockPos block = hit.getBlockPos();
            double distance = hit.getLocation().distanceToSqr(from);
            // Squared distances keep the same order as distances. The turret's own block is
            // skipped.
            if (distance >= nearest || block.equals(blockPosition()) || !mayShootOff(level, block)
                    || (core != null && core.tendrilsKeepOff(block))) continue;
            nearest = distance;
            idleClear = block.immutable();
        }
        return idleClear;
    }

    private static float yawOf(Vec3 direction) {
        // Yaw 0 faces +Z: a direction of (0, 0, 1) gives 0, and (-1, 0, 0) gives 90.
        return (float) (Mth.atan2(-direction.x, direction.z) * 57.2957763671875);
    }

    private static float pitchOf(Vec3 direction) {
        // Upward shots give negative pitch: (0, 1, 0) gives -90, and a level shot gives 0.
        return (float) (-Mth.atan2(direction.y,
                Math.sqrt(direction.horizontalDistanceSqr())) * 57.2957763671875);
    }

    /** The nearest quarter turn. */
    private static float squareYaw(float yaw) {
        // Ties round up, so 130 gives 90 and 135 gives 180. The result is wrapped the same way
        // setPose wraps yaw.
        return Mth.wrapDegrees(Math.round(yaw / 90.0F) * 90.0F);
    }

    /** Freezes the turret in the given pose; it no longer thinks or fires afterwards. */
    public void holdPoseForShowcase(float extension, float yaw, float pitch) {
        heldForShowcase = true;
        // An extension of 0.55 rounds to raise 6 and holds as RISING. Values outside 0 to 1 are
        // clamped first.
        raise = Math.round(Mth.clamp(extension, 0.0F, 1.0F) * RAISE_STEPS);
        setPose(raise == RAISE_STEPS ? TurretState.ARMED : raise == 0
                ? TurretState.STOWED : TurretState.RISING, yaw, pitch);
    }

    private void setPose(TurretState state, float yaw, float pitch) {
        entityData.set(DATA_TURRET_STATE, (byte) state.ordinal());
        // The divisor must match RAISE_STEPS. Raise 0 to 10 maps to extension 0.0 to 1.0 in steps
        // of 0.1, and shape() opens at raise 5.
        entityData.set(DATA_EXTENSION, raise / 10.0F);
        entityData.set(DATA_TURRET_YAW, Mth.wrapDegrees(yaw));
        // Yaw is kept in -180 to 180 and pitch in -90 to 90 before syncing.
        entityData.set(DATA_TURRET_PITCH, Mth.clamp(pitch, -90.0F, 90.0F));
    }

    public TurretState turretState() {
        TurretState[] all = TurretState.values();
        int id = entityData.get(DATA_TURRET_STATE);
        // An out-of-range state byte reads as the nearest valid state instead of throwing.
        return all[Mth.clamp(id, 0, all.length - 1)];
    }

    /** Extension in [0,1]: how far the turret has risen out of its shell. */
    public float extension() {
        return entityData.get(DATA_EXTENSION);
    }

    public float turretYaw() {
        return entityData.get(DATA_TURRET_YAW);
    }

    public float turretPitch() {
        return entityData.get(DATA_TURRET_PITCH);
    }

    /** Client-smoothed views of the synced pose. */
    public float extension(float partialTick) {
        return Mth.lerp(partialTick, extensionO, extensionNow);
    }

    public float turretYaw(float partialTick) {
        // rotLerp blends across the -180/180 seam the short way.
        return Mth.rotLerp(partialTick, yawO, yawNow);
    }

    public float turretPitch(float partialTick) {
        return Mth.lerp(partialTick, pitchO, pitchNow);
    }

    /** Vanilla's peek amount follows the turret's extension. */
    public float getClientPeekAmount(float partialTick) {
        return extension(partialTick);
    }

    /** Whether the block below is a shell slot. */
    public boolean onSlot() {
        return CoreShellBlock.isSlot(level().getBlockState(blockPosition().below()));
    }

    @Override
    public void setId(int id) {
        super.setId(id);
        if (parts == null) return; // Entity construction: setId precedes the parts' creation
        // Part i takes id + i + 1, so a hull with id 100 gives parts 101 to 104, the ids the
        // constructor reserves.
        for (int i = 0; i < parts.length; i++) parts[i].setId(id + i + 1);
    }

    @Override
    public boolean isMultipartEntity() {
        return true;
    }

    @Override
    public PartEntity<?>[] getParts() {
        return parts;
    }

    /** The hull holds only the first box of the shape; the parts carry the rest. */
    @Override
    protected AABB makeBoundingBox() {
        // Before the first fitShape, the SHUT hull box is used.
        return boxes(shapeSet == null ? Shape.SHUT : shapeSet).get(0)
                .move(position());
    }

    /** Culling covers every box of the shape. */
    @Override
    public AABB getBoundingBoxForCulling() {
        AABB all = null;
        for (AABB box : boxes(shapeSet == null ? Shape.SHUT : shapeSet)) {
            all = all == null ? box : all.minmax(box);
        }
        // Every shape has at least one box, so all is never null here.
        return all.move(position());
    }

    /** Parts follow the shape; a change of shape re-seats the hull. */
    private void fitShape() {
        Shape now = shape();
        // The bounding box is reset only on a change of shape.
        if (now != shapeSet) {
            shapeSet = now;
            setBoundingBox(makeBoundingBox());
        }
        List<AABB> boxes = boxes(now);
        // Part i carries box i + 1; parts beyond the shape's boxes carry none.
        for (int i = 0; i < parts.length; i++) {
            // SHUT and DEAD have three boxes, so parts 0 and 1 carry boxes and parts 2 and 3 carry
            // none. OPEN has five and fills all four. PARTS must stay at least the largest box
            // count minus one.
            parts[i].set(i + 1 < boxes.size() ? boxes.get(i + 1) : null);
        }
    }

    public CoreTurretPart[] turretParts() {
        return parts;
    }

    @Override
    public void tick() {
        // The shape is fitted before the withering clock runs. A withering turret therefore still
        // takes its DEAD boxes on ticks where wither.tick() ends the tick early.
        fitShape();
        if (wither.tick()) return;
        // Renewed on every tick the withering clock doesn't end early.
        ColonyChunkTickets.keep(this, obriRo$getCoreId());
        super.tick();
        // The first follow snaps to the synced pose instead of blending from zero.
        followSyncedPose(!posePrimed);
        posePrimed = true;
    }

    /**
     * Steps the smoothed pose to the synced one, or snaps both ends to it, and copies it onto
     * the body, head and pitch rotations.
     */
    private void followSyncedPose(boolean snap) {
        float extension = extension();
        float yaw = turretYaw();
        float pitch = turretPitch();
        // With snap, both ends equal the synced value, so lerping over this tick gives exactly
        // that value.
        extensionO = snap ? extension : extensionNow;
        yawO = snap ? yaw : yawNow;
        pitchO = snap ? pitch : pitchNow;
        extensionNow = extension;
        yawNow = yaw;
        pitchNow = pitch;
        yBodyRotO = yawO;
        yBodyRot = yawNow;
        yHeadRotO = yawO;
        yHeadRot = yawNow;
        xRotO = pitchO;
        setXRot(pitchNow);
    }

    @Override
    public void onSyncedDataUpdated(EntityDataAccessor<?> key) {
        super.onSyncedDataUpdated(key);
        // wither is set by a field initialiser, so it is null while the Shulker constructor runs.
        // This check and the one in shape() cover calls made during that time.
        if (wither != null) wither.synced(key);
        // Pose data arriving before the first tick snaps the smoothed pose to it.
        if (!posePrimed && (DATA_EXTENSION.equals(key) || DATA_TURRET_YAW.equals(key)
                || DATA_TURRET_PITCH.equals(key))) {
            followSyncedPose(true);
        }
    }

    /**
     * A cached answer whether a bolt can route to a target, valid until the given game time:
     * 20 ticks when reachable, 60 when not.
     */
    private record Route(boolean reachable, long until) { }

    private final Map<UUID, Route> routes = new HashMap<>();
    private long nextRoutePlan;

    /**
     * Whether a bolt can get to the target: always with line of sight; otherwise only for a
     * target on the Core's claim that the colony knows of, if a bolt route exists.
     */
    public boolean boltCanReach(LivingEntity target) {
        if (getSensing().hasLineOfSight(target)) return true;
        if (!(level() instanceof ServerLevel level) || corePos == null) return false;
        Optional<CoreBlockEntity> core = obriRo$getCore(level);
        // The claim is checked at the target's block position.
        if (core.isEmpty() || !core.get().claims().claimed(target.blockPosition())) return false;
        if (!ColonySight.colonyKnows(core.get(), level, target)) return false;
        long now = level.getGameTime();
        Route known = routes.get(target.getUUID());
        // A live entry answers without planning a route.
        if (known != null && known.until() > now) return known.reachable();
        // At most one route plan every four ticks; in between the last answer is reused.
        if (now < nextRoutePlan) return known != null && known.reachable();
        nextRoutePlan = now + 4L;
        CoreBoltEntity probe = CoreBoltEntity.create(level, this, target, corePos);
        boolean reachable = CoreBoltNavigation.routeExists(probe, target.getBoundingBox().getCenter());
        // A reachable answer is kept for 20 ticks, an unreachable one for 60.
        routes.put(target.getUUID(), new Route(reachable, now + (reachable ? 20 : 60)));
        // Pruning removes expired entries only, and only once the map passes 64 entries. It can
        // stay above 64 while that many entries are live.
        if (routes.size() > 64) routes.values().removeIf(route -> route.until() <= now);
        return reachable;
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        // A player striking the turret is reported to its Core.
        if (!level().isClientSide && source.getEntity() instanceof Player player
                && level() instanceof ServerLevel level) {
            obriRo$getCore(level).ifPresent(core -> core.onUnitAttacked(player));
        }
        return super.hurt(source, amount);
    }

    /** Arrows don't hurt the turret while its peek is closed. */
    public boolean takesNoArrows() {
        // Reads the turret's extension, which stands in for the shulker's peek value.
        return extension() == 0.0F;
    }

    // --- vanilla shulker quirks, inert ---------------------------------------------------

    @Override
    public void move(MoverType moverType, Vec3 movement) {
        // It never moves.
    }

    @Override
    protected boolean teleportSomewhere() {
        // Unlike a shulker it never teleports.
        return false;
    }

    @Override
    protected Direction findAttachableSurface(BlockPos pos) {
        return Direction.DOWN;
    }

    @Override
    public void remove(Entity.RemovalReason reason) {
        // Only removals that destroy the turret free the slot, so unloading leaves it taken.
        // Clients never touch it.
        if (reason.shouldDestroy() && !level().isClientSide) releaseSlot();
        super.remove(reason);
    }

    /** Marks the shell slot below as taken. */
    public void takeSlot() {
        BlockPos shell = blockPosition().below();
        BlockState state = level().getBlockState(shell);
        if (state.is(ModBlocks.CORE_SHELL) && state.hasProperty(CoreShellBlock.SOCKET)
                && !state.getValue(CoreShellBlock.SOCKET)) {
            // Flag 3 updates neighbours and sends the change to clients.
            level().setBlock(shell, state.setValue(CoreShellBlock.SOCKET, true), 3);
        }
    }

    /** Frees the shell slot below, unless another live turret stands on it. */
    private void releaseSlot() {
        BlockPos shell = blockPosition().below();
        // A slot in an unloaded chunk is left as it is rather than loading the chunk.
        if (!level().hasChunkAt(shell)) return;
        BlockState state = level().getBlockState(shell);
        if (!state.is(ModBlocks.CORE_SHELL) || !state.hasProperty(CoreShellBlock.SOCKET)
                || !state.getValue(CoreShellBlock.SOCKET)) return;
        // The search box is the block this turret stands in. Any other live turret there keeps the
        // slot taken.
        if (!level().getEntitiesOfClass(CoreTurretEntity.class, new AABB(shell.above()),
                other -> other != this && other.isAlive()).isEmpty()) return;
        level().setBlock(shell, state.setValue(CoreShellBlock.SOCKET, false), 3);
    }

    @Override
    protected boolean shouldDespawnInPeaceful() {
        return false;
    }

    // --- persistence ---------------------------------------------------------------------

    @Override
    public BlockPos obriRo$getCorePos() {
        return corePos;
    }

    @Override
    public void obriRo$setCorePos(BlockPos pos) {
        corePos = pos == null ? null : pos.immutable();
        obriRo$bindIdentity(level());
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        if (corePos != null) tag.putLong(CORE_POS_TAG, corePos.asLong());
        if (coreId != null) tag.putUUID("CoreIdentity", coreId);
        tag.putInt(COOLDOWN_TAG, boltCooldown);
        tag.putString(STATE_TAG, turretState().name());
        tag.putInt(RAISE_TAG, raise);
        tag.putFloat(YAW_TAG, turretYaw());
        tag.putFloat(PITCH_TAG, turretPitch());
        tag.putInt(IDLE_TAG, idleTicks);
        wither.save(tag);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        // The turret always sits upright, whatever attach face was saved.
        CompoundTag upright = tag.copy();
        upright.putByte("AttachFace", (byte) Direction.DOWN.get3DDataValue());
        super.readAdditionalSaveData(upright);
        // Saves with a base health of 30 are brought down to 20.
        if (getAttribute(Attributes.MAX_HEALTH).getBaseValue() == 30.0) {
            getAttribute(Attributes.MAX_HEALTH).setBaseValue(20.0);
            setHealth(Math.min(getHealth(), getMaxHealth()));
        }
        // Tag type 4 is a long tag. A missing or differently typed entry leaves the turret without
        // a Core position.
        corePos = tag.contains(CORE_POS_TAG, 4) ? BlockPos.of(tag.getLong(CORE_POS_TAG)) : null;
        coreId = tag.hasUUID("CoreIdentity") ? tag.getUUID("CoreIdentity") : null;
        // A negative saved cooldown reads as 0.
        boltCooldown = Math.max(0, tag.getInt(COOLDOWN_TAG));
        TurretState state = TurretState.STOWED;
        for (TurretState candidate : TurretState.values()) {
            // A missing or unknown name leaves the state STOWED.
            if (candidate.name().equals(tag.getString(STATE_TAG))) state = candidate;
        }
        // Only RISING and STOWING take the saved raise, clamped to 0 to 10. STOWED always reads
        // back as 0 and ARMED as RAISE_STEPS.
        raise = state == TurretState.STOWED ? 0 : state == TurretState.ARMED
                ? RAISE_STEPS : Mth.clamp(tag.getInt(RAISE_TAG), 0, RAISE_STEPS);
        // A stowed turret reads back squared up and level.
        float yaw = Mth.wrapDegrees(tag.getFloat(YAW_TAG));
        idleTicks = Mth.clamp(tag.getInt(IDLE_TAG), 0, HIDE_AFTER_IDLE_TICKS);
        // Clearing posePrimed makes the next synced update or tick snap the smoothed pose, instead
        // of blending from the values held before loading.
        posePrimed = false;
        setPose(state, state == TurretState.STOWED ? squareYaw(yaw) : yaw,
                state == TurretState.STOWED ? 0.0F : tag.getFloat(PITCH_TAG));
        setPersistenceRequired();
        // Set only here. A true flag makes the next server AI step discard the turret.
        oldObservatoryTurret = tag.getBoolean("Observatory");
        wither.load(tag);
    }

    /** Read from old saves only; never written back. */
    private boolean oldObservatoryTurret;

    /** A look control that does nothing: the synced pose sets the heading. */
    private static final class HeldLook extends LookControl {
        HeldLook(Mob mob) { super(mob); }
        @Override
        public void tick() { }
    }
}
