package dev.obriro.entity;

import dev.obriro.ObriRoMod;
import dev.obriro.block.entity.CoreBlockEntity;
import dev.obriro.colony.ColonyCarry;
import dev.obriro.colony.ColonyChunkTickets;
import dev.obriro.colony.ColonySight;
import dev.obriro.colony.CoreChunkResidency;
import dev.obriro.colony.CoreInfection;
import dev.obriro.colony.CoreLinked;
import dev.obriro.config.ColonyConfig;
import dev.obriro.item.GasMaskItem;
import dev.obriro.registry.ModEntities;

import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2LongOpenHashMap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * The Mite: a small flying seed a Core sends out to find prey and infect it. It carries the Core's identity and
 * flies in quick runs, bending now and then.
 * <p>Each Mite remembers the Sub-Core that threw it ({@link #subCore}).
 */
public final class CoreMiteEntity extends LivingEntity implements CoreLinked {
    /** The Mite's model/collision size in blocks, read from {@link ColonyConfig}. */
    public static float size() {
        return (float) ColonyConfig.get(ColonyConfig.MITE_SIZE);
    }

    public static final float DEFAULT_SIZE = 0.5f;

    /** Cruise speed in blocks per tick - how fast a Mite flies toward its prey (config). */
    public static double speed() {
        return ColonyConfig.get(ColonyConfig.MITE_SPEED);
    }

    /** How far the Mite zigzags to either side of the straight line, in radians (35 degrees). */
    public static final double ZIG_ANGLE = Math.toRadians(35);

    /** Straight run between bends, in ticks. */
    public static final int ZIG_TICKS = 5;

    /** How close to the prey's eyes a Mite counts as arrived. */
    public static final double REACH = 1.2;

    /** Hit points. */
    public static final float HEALTH = 2f;

    /** How far around itself a Mite hunts, read from {@link ColonyConfig}. */
    public static double search() {
        return ColonyConfig.get(ColonyConfig.MITE_SEARCH_RANGE);
    }

    /** Vertical reach of the hunt. */
    public static double searchUp() {
        return search() / 2;
    }

    /** A Mite leaves a creature alone when it stands this close to the Core or a Sub-Core (config). */
    public static double coreRange() {
        return ColonyConfig.get(ColonyConfig.MITE_CORE_RANGE);
    }

    /** A Mite leaves a creature alone this close to a taken or infected one, or to a carcass of the Core (config). */
    public static double carcassRange() {
        return ColonyConfig.get(ColonyConfig.MITE_CARCASS_RANGE);
    }

    /** Ticks a Mite stays latched on its prey before it infects it. */
    public static final int WINDOW_TICKS = 20;

    /** Re-scan for prey this often. */
    public static final int LOOK_TICKS = 20;

    /** How often the straight line to the prey is checked again. */
    static final int LINE_TICKS = 5;

    /** Lifetime in ticks (config). */
    public static int lifeTicks() {
        return ColonyConfig.ticks(ColonyConfig.MITE_LIFETIME_SECONDS);
    }

    /** How often the way to the prey is searched again. */
    static final int WAY_TICKS = 20;
    /** Cell budget of one search for a way to the prey. */
    static final int WAY_BUDGET = 2500;
    /** A prey a Mite could not reach is left alone this long before it is tried again. */
    static final int NO_WAY_TICKS = 200;
    private static final org.joml.Vector3f PURPLE = new org.joml.Vector3f(0.35686275f, 0.2f, 0.3764706f);
    private static final org.joml.Vector3f SEED = new org.joml.Vector3f(0.56078434f, 0.6039216f, 0.21176471f);

    /** Mites loaded on the server, so each one can see which prey the others already hold. */
    private static final Set<CoreMiteEntity> LOADED = Collections.newSetFromMap(new WeakHashMap<>());

    private BlockPos corePos, home;
    private UUID coreId;

    /** The Sub-Core that threw it - its tag. {@code null} for a Mite not thrown by a Sub-Core. */
    @Nullable
    private UUID subCore;

    private int index;
    @Nullable
    private UUID target;
    private int latched;
    private int nextLook;
    /**
     * Game time of the moment the Mite first existed - the absolute clock its life is counted from, so time spent
     * unloaded still counts toward its age.
     */
    private long born = NOT_BORN;
    private static final long NOT_BORN = Long.MIN_VALUE;

    private boolean straight = true;
    /**
     * Starts far enough in the past that the first steer() always checks the line. Halving keeps
     * tickCount - lineAt from overflowing: at tickCount 0 the gap is 1073741824, well above
     * LINE_TICKS.
     */
    private int lineAt = Integer.MIN_VALUE / 2;

    @Nullable
    private List<net.minecraft.core.BlockPos> way;
    /**
     * Starts at the same far-past value as lineAt, so the first way search is never held back by
     * WAY_TICKS.
     */
    private int wayAt = Integer.MIN_VALUE / 2, wayIndex;

    /** Per-prey cooldowns: until the stored tick the Mite does not go for them. */
    private final java.util.Map<UUID, Integer> noWay = new java.util.HashMap<>();

    /** How many times each prey could not be reached - feeds the longer wait above. */
    private final java.util.Map<UUID, Integer> noWayTries = new java.util.HashMap<>();

    /** A body is in a cave when more than the configured depth lies between it and the
     *  {@code MOTION_BLOCKING_NO_LEAVES} surface above it (config). */
    public static boolean inACave(net.minecraft.world.entity.LivingEntity body) {
        int top = body.level().getHeight(
                net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                body.getBlockX(), body.getBlockZ());
        // Compares the surface height with the body's block Y. A depth of exactly the configured
        // value does not yet count as a cave.
        return top - body.getBlockY() > ColonyConfig.get(ColonyConfig.MITE_CAVE_DEPTH);
    }

    @SuppressWarnings("this-escape")
    public CoreMiteEntity(final EntityType<? extends CoreMiteEntity> type, final Level level) {
        super(type, level);
        this.setNoGravity(true);
        this.followSize();
    }

    public static AttributeSupplier.Builder createAttributes() {
        return LivingEntity.createLivingAttributes().add(Attributes.MAX_HEALTH, HEALTH);
    }

    /**
     * A Mite thrown by a Sub-Core. Fans out around the Sub-Core and remembers which Sub-Core threw it.
     */
    @Nullable
    public static CoreMiteEntity make(final ServerLevel level, final CoreBlockEntity core, final CoreSubCoreEntity seat, final int index) {
        final CoreMiteEntity mite = ModEntities.MITE.create(level);
        if (mite == null)
            return null;
        // Three slots 120° apart, 0.6 blocks out from the Sub-Core and 1.6 above it. Indices past
        // 2 wrap onto the same slots.
        final double a = index * Math.PI * 2 / 3;
        mite.moveTo(seat.getX() + Math.cos(a) * 0.6, seat.getY() + 1.6, seat.getZ() + Math.sin(a) * 0.6, 0, 0);
        mite.corePos = core.seat().immutable();
        mite.coreId = core.coreId();
        mite.subCore = seat.getUUID();
        mite.home = seat.blockPosition().immutable();
        mite.index = index;
        return mite;
    }

    /**
     * A Mite of the Core placed at a given spot, with no Sub-Core tag; the spot is its home.
     */
    @Nullable
    public static CoreMiteEntity fromCore(final ServerLevel level, final CoreBlockEntity core, final BlockPos pos) {
        final CoreMiteEntity mite = ModEntities.MITE.create(level);
        if (mite == null)
            return null;
        mite.moveTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, 0, 0);
        mite.corePos = core.seat().immutable();
        mite.coreId = core.coreId();
        mite.home = pos.immutable();
        return mite;
    }

    /**
     * A Mite held still for a showcase: centered on the given point, it does not fly and its motion is zeroed
     * every tick in {@link #tick()}.
     */
    @Nullable
    private boolean heldForShowcase;

    public static CoreMiteEntity heldForShowcase(final ServerLevel level, final net.minecraft.world.phys.Vec3 center) {
        final CoreMiteEntity mite = ModEntities.MITE.create(level);
        if (mite == null)
            return null;
        // Lowered by half the box height so that the box is centred on the given point.
        mite.moveTo(center.x, center.y - mite.getBbHeight() / 2, center.z, 0, 0);
        mite.coreId = UUID.randomUUID();
        mite.heldForShowcase = true;
        return mite;
    }

    /**
     * A showcase Mite that circles over the given spot; it belongs to no real Core.
     */
    public static CoreMiteEntity circlingForShowcase(final ServerLevel level,
            final BlockPos core, final int index) {
        final CoreMiteEntity mite = ModEntities.MITE.create(level);
        if (mite == null)
            return null;
        final double a = index * Math.PI * 2 / 3;
        mite.moveTo(core.getX() + 0.5 + Math.cos(a) * CIRCLE_RADIUS,
                core.getY() + CIRCLE_UP, core.getZ() + 0.5 + Math.sin(a) * CIRCLE_RADIUS, 0, 0);
        mite.coreId = UUID.randomUUID();
        mite.home = core.immutable();
        mite.index = index;
        return mite;
    }

    /**
     * How long the Mite has lived so far. Counted in GAME time, against a moment stamped once and for all: a Mite
     * dies of old age even in a chunk nobody stands near.
     */
    public int life() {
        // Clamped to 0..lifeTicks(), so a birth stamped after the current game time reads as 0.
        return born == NOT_BORN ? 0 : (int) Math.max(0,
                Math.min(lifeTicks(), level().getGameTime() - born));
    }

    /** The horizontal radius of the circle a Mite flies around its home. */
    public static final double CIRCLE_RADIUS = 2.5;

    /** How high over its home it circles while it has no prey. */
    public static final double CIRCLE_UP = 2.5;

    @Nullable
    public UUID target() {
        return target;
    }

    /** The Sub-Core that threw it - {@code null} for a Mite not thrown by a Sub-Core. */
    @Nullable
    public UUID subCore() {
        return subCore;
    }

    @Nullable
    public BlockPos home() {
        return home;
    }

    /** How many times this prey could not be reached. */
    public int triesWithNoWay(final UUID prey) {
        return noWayTries.getOrDefault(prey, 0);
    }

    /** How many ticks from now this prey is due for another try (0 = it may be tried now). */
    public int leftAloneTicks(final UUID prey) {
        // A prey with no cooldown defaults to the current tick, which gives 0.
        return Math.max(0, noWay.getOrDefault(prey, tickCount) - tickCount);
    }

    @Override
    public void tick() {
        // Picks up a changed configured size within 20 ticks.
        if (tickCount % 20 == 0)
            this.followSize();
        if (this.level() instanceof final ServerLevel server) {
            // Added again on every server tick, so a Mite loaded from disk joins the set too. A
            // set holds it only once.
            LOADED.add(this);
            if (this.heldForShowcase)
                this.setDeltaMovement(net.minecraft.world.phys.Vec3.ZERO);
            else if (this.isAlive())
                this.fly(server);
        } else if (tickCount % 3 == 0 && this.isAlive()) {
            // Client: a faint trail of dust in the colony's colours.
            final float half = this.getBbWidth() * 0.5f;
            this.level().addParticle(new DustParticleOptions(tickCount % 9 == 0 ? PURPLE : SEED, 0.35f),
                    this.xo + (this.random.nextFloat() - 0.5f) * half,
                    this.yo + this.getBbHeight() * (0.3f + this.random.nextFloat() * 0.4f),
                    this.zo + (this.random.nextFloat() - 0.5f) * half, 0, 0, 0);
        }
        // fly() may have discarded the Mite by infecting, stopping or dying of age. The base tick
        // must not run on a removed entity.
        if (this.isRemoved())
            return;
        super.tick();
        // The Mite is always pointed where it is going.
        final Vec3 dir = this.getDeltaMovement();
        // Below this speed the heading is unreliable, so the last rotation is kept.
        if (dir.lengthSqr() > 1.0e-6) {
            this.setYRot((float) (Mth.atan2(dir.x, dir.z) * Mth.RAD_TO_DEG));
            this.setXRot((float) (Mth.atan2(dir.y, dir.horizontalDistance()) * Mth.RAD_TO_DEG));
        }
        // Body and head follow the yaw, so the model faces where it flies.
        this.yBodyRot = this.yHeadRot = this.getYRot();
    }

    private void fly(final ServerLevel level) {
        // Its life is counted from the moment of its birth, in game time.
        if (this.born == NOT_BORN)
            this.born = level.getGameTime();
        // The age is counted in game time, so a Mite reloaded past its lifetime dies on its first
        // tick back.
        if (level.getGameTime() - this.born >= lifeTicks()) {
            this.dieOfAge(level);
            return;
        }
        // Keep its chunk ticketed for its Core while it flies.
        ColonyChunkTickets.keep(this, this.coreId);
        if (this.home == null)
            this.home = this.blockPosition().immutable();
        final CoreBlockEntity core = this.obriRo$getCore(level).orElse(null);
        // The Core's spot is loaded but holds no Core any more: the Mite dies with it.
        if (core == null && this.tickCount % 100 == 0 && this.corePos != null && level.isLoaded(this.corePos)) {
            this.kill();
            return;
        }
        // Keep the current prey, or look for a new one now and then.
        LivingEntity prey = this.current(level);
        // A new prey is looked for only with a live Core and at most every LOOK_TICKS. Without a
        // Core the Mite circles its home.
        if (prey == null && core != null && (this.tickCount >= this.nextLook)) {
            this.nextLook = this.tickCount + LOOK_TICKS;
            prey = this.pick(level, core);
        }
        final Vec3 pos = this.position().add(0, this.getBbHeight() * 0.5, 0);
        Vec3 aim;
        double speed = speed();
        boolean zig = false;
        if (prey != null) {
            final Vec3 eye = prey.getEyePosition();
            final double left = pos.distanceTo(eye);
            // Close enough: hover around the prey's head, and after {@link #WINDOW_TICKS} on it infect it.
            if (left <= REACH) {
                if (++this.latched >= WINDOW_TICKS) {
                    this.swallow(level, core, prey);
                    return;
                }
                // Orbits the prey's head at 0.5 blocks with a small 0.15 vertical bob. The index
                // keeps several Mites out of step.
                final double a = this.tickCount * 0.7 + this.index * 2.1;
                aim = eye.add(Math.cos(a) * 0.5, Math.sin(a * 1.3) * 0.15, Math.sin(a) * 0.5);
            } else {
                // Between REACH and 4 blocks the count is kept, so a short wobble out of reach
                // does not restart the 20-tick window.
                if (left > 4) this.latched = 0;
                aim = steer(level, pos, eye);
                if (aim == null) {
                    // No way to that prey: it is left alone for a while, and for longer once it failed
                    // often enough.
                    final int tries = this.noWayTries.merge(prey.getUUID(), 1, Integer::sum);
                    final int wait = tries >= ColonyConfig.get(ColonyConfig.MITE_NO_WAY_TRIES)
                            ? ColonyConfig.ticks(ColonyConfig.MITE_NO_WAY_LONG_SECONDS) : NO_WAY_TICKS;
                    this.noWay.put(prey.getUUID(), this.tickCount + wait);
                    ObriRoMod.LOGGER.info(
                            "A Mite of the Core at {} finds no way to the {} at {}: it leaves it alone for {} s",
                            this.corePos == null ? "?" : this.corePos.toShortString(),
                            prey.getType().toShortString(), prey.blockPosition().toShortString(), wait / 20);
                    this.target = null;
                    this.latched = 0;
                    return;
                }
                // Zigzags only on a clear straight line with more than 3 blocks to go. While
                // following a searched way it flies node to node without bending.
                zig = left > 3 && this.straight;
            }
        } else {
            this.latched = 0;
            // No prey: circle over its home, slowly.
            final double a = this.tickCount * 0.12 + this.index * Math.PI * 2 / 3;
            final Vec3 over = Vec3.atBottomCenterOf(this.home)
                    .add(0, CoreMiteEntity.CIRCLE_UP, 0);
            aim = over.add(Math.cos(a) * CoreMiteEntity.CIRCLE_RADIUS, Math.sin(this.tickCount * 0.21 + this.index) * 0.4,
                    Math.sin(a) * CoreMiteEntity.CIRCLE_RADIUS);
            speed = 0.3;
        }
        final Vec3 step = aim.subtract(pos);
        final double len = step.length();
        // A near-zero step would give a zero-length heading when divided by len. The Mite just
        // stops instead.
        if (len < 0.0001) {
            this.setDeltaMovement(Vec3.ZERO);
            return;
        }
        Vec3 dir = step.scale(1 / len);
        if (zig) {
            // Integer division flips the side every ZIG_TICKS ticks. The index shifts the phase,
            // so Mites with neighbouring indices bend opposite ways on the same tick.
            final double ang = ((this.tickCount / ZIG_TICKS + this.index) % 2 == 0 ? 1 : -1) * ZIG_ANGLE;
            final double cos = Math.cos(ang);
            final double sin = Math.sin(ang);
            // Turns the heading about the vertical axis by ang and adds a small bob, 0.25 * sin(3
            // * ang). The result is normalized again so speed stays unchanged.
            dir = new Vec3(dir.x * cos - dir.z * sin, dir.y + 0.25 * Math.sin(ang * 3), dir.x * sin + dir.z * cos)
                    .normalize();
        }
        // Capping the step at the distance left keeps the Mite from overshooting its aim point.
        this.setDeltaMovement(dir.scale(Math.min(speed, len)));
    }

    /**
     * Where to fly next on the way to the goal: straight at it while the line is clear, otherwise along a way
     * searched cell by cell and searched again every {@link #WAY_TICKS}. No way found - {@code null}.
     */
    @Nullable
    private net.minecraft.world.phys.Vec3 steer(final ServerLevel level, final net.minecraft.world.phys.Vec3 pos, final net.minecraft.world.phys.Vec3 aim) {
        // Bumping into something forces a new line check at once, not LINE_TICKS later.
        if (this.tickCount - this.lineAt >= LINE_TICKS || this.horizontalCollision || this.verticalCollision) {
            this.lineAt = this.tickCount;
            this.straight = this.clear(level, pos, aim);
        }
        if (this.straight) {
            this.way = null;
            return aim;
        }
        if (this.way == null || (this.tickCount - this.wayAt >= WAY_TICKS)) {
            this.wayAt = this.tickCount;
            this.way = findWay(level, net.minecraft.core.BlockPos.containing(pos), net.minecraft.core.BlockPos.containing(aim), WAY_BUDGET);
            this.wayIndex = 0;
            if (this.way == null)
                return null;
        }
        // Walk node to node: a node is left behind once it is reached, or once a straight line to the next
        // one is clear. The last node is just the goal itself.
        final int last = this.way.size() - 1;
        // 0.36 is 0.6 squared: a node counts as reached within 0.6 blocks of its centre.
        if (this.wayIndex < last && (pos.distanceToSqr(net.minecraft.world.phys.Vec3.atCenterOf(this.way.get(this.wayIndex))) < 0.36))
            this.wayIndex++;
        // Skips ahead one node when the next one is already in a clear line, which cuts the
        // corners of the grid path.
        if (this.wayIndex < last && this.clear(level, pos, net.minecraft.world.phys.Vec3.atCenterOf(this.way.get(this.wayIndex + 1))))
            this.wayIndex++;
        // The last node is the goal's cell, so the real aim point is used instead of that cell's
        // centre.
        return this.wayIndex >= last ? aim : net.minecraft.world.phys.Vec3.atCenterOf(this.way.get(this.wayIndex));
    }

    private boolean clear(final ServerLevel level, final net.minecraft.world.phys.Vec3 pos, final net.minecraft.world.phys.Vec3 to) {
        // Only collision shapes block the line, and fluids are ignored. A MISS means nothing solid
        // lies between the two points.
        return level.clip(new net.minecraft.world.level.ClipContext(pos, to, net.minecraft.world.level.ClipContext.Block.COLLIDER, net.minecraft.world.level.ClipContext.Fluid.NONE, this)).getType() == net.minecraft.world.phys.HitResult.Type.MISS;
    }

    /** A cell queued on the way. */
    private record Step(long cell, int cost, int guess) {}

    /**
     * The shortest path between two cells through open blocks, by A* - or {@code null} if the budget runs out
     * first.
     */
    @Nullable
    static List<net.minecraft.core.BlockPos> findWay(final ServerLevel level, final net.minecraft.core.BlockPos from, final net.minecraft.core.BlockPos to, final int budget) {
        final long start = from.asLong();
        final long goal = to.asLong();
        // Same cell: the path is just the goal, so steer() aims straight at the prey.
        if (start == goal)
            return List.of(to);
        final java.util.PriorityQueue<Step> open = new java.util.PriorityQueue<>(
                Comparator.comparingInt(Step::guess).thenComparingInt(s -> -s.cost()));
        final Long2IntOpenHashMap cost = new Long2IntOpenHashMap();
        cost.defaultReturnValue(Integer.MAX_VALUE);
        final Long2LongOpenHashMap came = new Long2LongOpenHashMap();
        cost.put(start, 0);
        open.add(new Step(start, 0, from.distManhattan(to)));
        final net.minecraft.core.BlockPos.MutableBlockPos at = new net.minecraft.core.BlockPos.MutableBlockPos();
        final int[][] around = {{1, 0, 0}, {-1, 0, 0}, {0, 1, 0}, {0, -1, 0}, {0, 0, 1}, {0, 0, -1}};
        // The budget counts every poll, stale entries included. So a crowded search may give up
        // before it has looked at 2500 distinct cells.
        for (int looked = 0; !open.isEmpty() && looked < budget; looked++) {
            final Step step = open.poll();
            // A cell can sit in the queue several times. An entry whose cost is above the best one
            // recorded since then is stale and is skipped.
            if (step.cost() > cost.get(step.cell()))
                continue;
            if (step.cell() == goal) {
                final java.util.ArrayList<net.minecraft.core.BlockPos> result = new java.util.ArrayList<>();
                // Walks back from the goal through came and stops before start. The path holds the
                // goal but not the Mite's own cell.
                for (long cell = goal; cell != start; cell = came.get(cell))
                    result.add(net.minecraft.core.BlockPos.of(cell));
                java.util.Collections.reverse(result);
                return result;
            }
            final int x = net.minecraft.core.BlockPos.getX(step.cell());
            final int y = net.minecraft.core.BlockPos.getY(step.cell());
            final int z = net.minecraft.core.BlockPos.getZ(step.cell());
            for (final int[] d : around) {
                at.set(x + d[0], y + d[1], z + d[2]);
                final long next = at.asLong();
                // The goal cell is entered even when it is solid, so a prey whose eyes sit in a
                // blocked cell can still be reached.
                if (next != goal && !open(level, at))
                    continue;
                final int g = step.cost() + 1;
                if (g >= cost.get(next))
                    continue;
                cost.put(next, g);
                came.put(next, step.cell());
                open.add(new Step(next, g, g + at.distManhattan(to)));
            }
        }
        return null;
    }

    private static boolean open(final ServerLevel level, final net.minecraft.core.BlockPos cell) {
        // Cells outside the build height or in chunks not loaded count as blocked, so the search
        // never reaches into them.
        return !level.isOutsideBuildHeight(cell) && level.hasChunkAt(cell) && level.getBlockState(cell)
                .getCollisionShape(level, cell).isEmpty();
    }

    /**
     * Old age: it fizzles in the air, quietly, and leaves no carcass. The reason goes to the log.
     */
    private void dieOfAge(final ServerLevel level) {
        this.puff(level);
        level.playSound(null, this.getX(), this.getY(), this.getZ(), SoundEvents.SHULKER_BULLET_HIT,
                SoundSource.HOSTILE, 0.3f, 1.9f);
        ObriRoMod.LOGGER.info(
                "A Mite of the Core at {} infected nothing in {} s and dies at {}",
                this.corePos == null ? "?" : this.corePos.toShortString(), lifeTicks() / 20,
                this.blockPosition().toShortString());
        this.discard();
    }

    /**
     * The creature the Mite is hunting right now, if it is still eligible - prey can die, leave or switch to
     * creative, so even a current target is checked again every tick.
     */
    @Nullable
    private LivingEntity current(final ServerLevel level) {
        if (this.target == null)
            return null;
        if (level.getEntity(this.target) instanceof final LivingEntity living && living.isAlive() && !living
                .isRemoved() && (living.level() == level) && !(living instanceof final Player player
                && (player.isCreative() || player.isSpectator())) && living
                .distanceToSqr(this) <= search() * search() * 4 && !ColonySight.lost(this, living))
            return living;
        this.target = null;
        this.latched = 0;
        return null;
    }

    /**
     * The nearest suitable prey in the search area: not near the Core, its Sub-Cores or its carcasses, not taken
     * by another Mite or already infected, not on cooldown, and seen when sight is on.
     */
    @Nullable
    private LivingEntity pick(final ServerLevel level, final CoreBlockEntity core) {
        // An area set on the Sub-Cores replaces the box around the Mite.
        AABB area = core.subCores().miteAreaForTests();
        if (area == null)
            area = this.getBoundingBox().inflate(search(), searchUp(), search());
        final List<net.minecraft.world.phys.Vec3> zones = new ArrayList<>();
        zones.add(Vec3.atCenterOf(core.seat()));
        for (final BlockPos seat : core.subCores().spots())
            zones.add(Vec3.atCenterOf(seat));
        final List<LivingEntity> taken = new ArrayList<>();
        // Prey held by other live Mites in the same level. LOADED is weak, so Mites the game has
        // dropped are not counted.
        for (final CoreMiteEntity need : LOADED)
            if (need != this && !need.isRemoved() && (need.level() == level) && (need.target != null)
                    && (level.getEntity(need.target) instanceof final LivingEntity living) && living.isAlive())
                taken.add(living);
        // Creatures already infected count as taken too.
        taken.addAll(level.getEntitiesOfClass(LivingEntity.class, area.inflate(carcassRange()),
                candidate -> candidate.isAlive() && CoreInfection.infected(candidate)));
        LivingEntity best = null;
        double bestDist = Double.MAX_VALUE;
        final double zoneSq = coreRange() * coreRange(), carcassSq = carcassRange() * carcassRange();
        // The Core's carcasses are off limits as well.
        final List<net.minecraft.world.phys.Vec3> carcasses = core.carcasses().views().stream()
                .map(vv -> Vec3.atCenterOf(vv.pos())).toList();
        // Drop the cooldowns that ran out.
        this.noWay.values().removeIf(until -> until <= this.tickCount);
        // Prey in a cave is only taken when there is none outside one.
        LivingEntity deep = null;
        double deepDist = Double.MAX_VALUE;
        for (final LivingEntity candidate : level.getEntitiesOfClass(LivingEntity.class, area, CoreMiteEntity::prey)) {
            final double distance = this.distanceToSqr(candidate);
            // Skips early only when the candidate is no closer than both the best open-air and the
            // best cave choice so far.
            if (distance >= bestDist && distance >= deepDist)
                continue;
            if (this.noWay.containsKey(candidate.getUUID()))
                continue;
            // Nothing close to the Core or its Sub-Cores.
            if (zones.stream().anyMatch(zone -> candidate.position().distanceToSqr(zone) <= zoneSq))
                continue;
            // A candidate is skipped when another Mite holds it, or when it stands within
            // carcassRange of a held or infected creature.
            if (taken.stream()
                    .anyMatch(n -> (n == candidate) || (n.distanceToSqr(candidate) <= carcassSq)))
                continue;
            // Nothing close to a carcass of the Core.
            if (carcasses.stream()
                    .anyMatch(c -> candidate.position().distanceToSqr(c) <= carcassSq))
                continue;
            if (ColonySight.on() && !ColonySight.sees(this, candidate, 128.0))
                continue;
            // Cave prey is kept aside as a fallback and never beats open-air prey, even when it is
            // nearer.
            if (inACave(candidate)) {
                if (distance < deepDist) {
                    deep = candidate;
                    deepDist = distance;
                }
                continue;
            }
            if (distance >= bestDist)
                continue;
            best = candidate;
            bestDist = distance;
        }
        // Cave prey only when nothing else is around.
        if (best == null && deep != null) {
            best = deep;
            bestDist = deepDist;
        }
        if (best != null) {
            this.target = best.getUUID();
            this.latched = 0;
            // A new hunt: its way is searched from the Mite's place, not kept from the previous one.
            this.way = null;
            // Resetting the clock forces steer() to check the line to the new prey on its next
            // call, instead of reusing the old prey's result.
            this.lineAt = Integer.MIN_VALUE / 2;
            ObriRoMod.LOGGER.info("A Mite of the Core at {} goes for a {} at {}, {} blocks off",
                    this.corePos.toShortString(), best.getType().toShortString(),
                    best.blockPosition().toShortString(), (int) Math.sqrt(bestDist));
        }
        return best;
    }

    public static boolean prey(final LivingEntity creature) {
        return creature.isAlive() && (creature instanceof Mob || (creature instanceof Player))
                && !(creature instanceof CoreLinked) && !(creature instanceof final Player player
                && (player.isCreative() || player.isSpectator())) && !creature.isInvulnerable() && !ColonyCarry.isTied(
                        creature) && CoreInfection.canInfect(creature) && !CoreInfection.refuses(creature);
    }

    /**
     * Infects the creature the Mite has settled on - the infection itself is {@link CoreInfection}'s business,
     * the Mite only picks and delivers.
     */
    private void swallow(final ServerLevel level, @Nullable final CoreBlockEntity core, final LivingEntity creature) {
        // A Gas Mask stops the Mite: it bursts and is gone without infecting.
        if (GasMaskItem.stopsMite(creature)) {
            level.sendParticles(new DustParticleOptions(PURPLE, 0.6f), this.getX(), this.getY(), this.getZ(),
                    6, 0.12, 0.08, 0.12, 0);
            ObriRoMod.LOGGER.info(
                    "A Mite of the Core at {} is stopped by a Gas Mask on a {} at {}",
                    this.corePos == null ? "?" : this.corePos.toShortString(),
                    creature.getType().toShortString(), creature.blockPosition().toShortString());
            this.discard();
            return;
        }
        // Infection refused: the Mite drops the prey and stays alive to hunt again.
        if (!CoreInfection.infect(creature, core)) {
            this.target = null;
            this.latched = 0;
            return;
        }
        level.playSound(null, creature.getX(), creature.getEyeY(), creature.getZ(), SoundEvents.GENERIC_EAT,
                SoundSource.HOSTILE, 0.8f, 1.7f);
        level.sendParticles(new DustParticleOptions(PURPLE, 0.6f), creature.getX(), creature.getEyeY(), creature
                .getZ(), 6, 0.12, 0.08, 0.12, 0);
        // Keep the infected creature's chunk ticking.
        CoreChunkResidency.keepFlyerTicking(level, creature.blockPosition());
        ObriRoMod.LOGGER.info(
                "A Mite of the Core at {} is swallowed by a {} at {}: infected",
                this.corePos == null ? "?" : this.corePos.toShortString(),
                creature.getType().toShortString(), creature.blockPosition().toShortString());
        this.discard();
    }

    @Override
    public void remove(final RemovalReason reason) {
        super.remove(reason);
        // Leaves the set at once on removal, without waiting for the weak map to let it go.
        LOADED.remove(this);
    }

    /**
     * Walls, water, crowding and falls do not hurt a flyer.
     */
    @Override
    public boolean isInvulnerableTo(final DamageSource source) {
        return source.is(DamageTypes.IN_WALL) || source.is(DamageTypes.DROWN) || source.is(DamageTypes.CRAMMING)
                || source.is(DamageTypes.FALL) || source.is(DamageTypes.FLY_INTO_WALL)
                || super.isInvulnerableTo(source);
    }

    // --- size ----------------------------------------------------------

    @Override
    protected EntityDimensions getDefaultDimensions(final Pose pose) {
        final float size = size();
        // A cube of the configured size, with eyes at mid-height. The same mid-height point is
        // used as the Mite's position in fly().
        return EntityDimensions.fixed(size, size).withEyeHeight(size * 0.5f);
    }

    /**
     * Re-reads the configured size and refreshes the hitbox if it changed; also called periodically from
     * {@link #tick()}.
     */
    public void followSize() {
        // A small tolerance keeps float noise from refreshing the hitbox every time.
        if (Math.abs(this.getBbWidth() - size()) > 1.0e-4f)
            this.refreshDimensions();
    }

    /** A small puff of dust in the colony's colours. */
    private void puff(final ServerLevel level) {
        final double y = this.getY() + this.getBbHeight() * 0.5;
        final double s = this.getBbWidth() * 0.4;
        level.sendParticles(new DustParticleOptions(SEED, 0.5f), this.getX(), y, this.getZ(),
                6, s, s, s, 0);
        level.sendParticles(new DustParticleOptions(PURPLE, 0.4f), this.getX(), y, this.getZ(),
                3, s, s, s, 0);
    }

    /** Removes the Mite without {@link LivingEntity}'s death sequence - a puff and it is gone. */
    protected void tickDeath() {
        // On the server the Mite is removed at once with a puff. On the client deathTime still
        // counts up.
        if (this.level() instanceof final ServerLevel server && !this.isRemoved()) {
            this.puff(server);
            this.remove(RemovalReason.KILLED);
        } else
            this.deathTime++;
    }

    @Override
    protected void dropAllDeathLoot(final ServerLevel level, final DamageSource source) {
    }

    @Override
    public boolean isPushable() {
        return false;
    }

    @Override
    protected void pushEntities() {
    }

    @Override
    public void push(final Entity other) {
    }

    @Override
    public void push(final double x, final double y, final double z) {
    }

    @Override
    public boolean isPushedByFluid() {
        return false;
    }

    @Override
    public boolean shouldShowName() {
        return false;
    }

    // --- sound ---------------------------------------------------------

    @Override
    protected SoundEvent getHurtSound(final DamageSource source) {
        return SoundEvents.SHULKER_BULLET_HURT;
    }

    @Override
    protected SoundEvent getDeathSound() {
        return SoundEvents.SHULKER_BULLET_HIT;
    }

    @Override
    protected float getSoundVolume() {
        return 0.4f;
    }

    @Override
    public float getVoicePitch() {
        return 1.8f + this.random.nextFloat() * 0.2f;
    }

    // --- gear ----------------------------------------------------------

    @Override
    public Iterable<ItemStack> getArmorSlots() {
        return List.of();
    }

    @Override
    public ItemStack getItemBySlot(final net.minecraft.world.entity.EquipmentSlot slot) {
        return ItemStack.EMPTY;
    }

    @Override
    public void setItemSlot(final net.minecraft.world.entity.EquipmentSlot slot, final ItemStack stack) {
    }

    @Override
    public HumanoidArm getMainArm() {
        return HumanoidArm.RIGHT;
    }

    // --- CoreLinked ----------------------------------------------------

    @Override
    public BlockPos obriRo$getCorePos() {
        return this.corePos;
    }

    @Override
    public void obriRo$setCorePos(final BlockPos pos) {
        // Stores an immutable copy and binds the Core's identity again for the new spot.
        this.corePos = pos == null ? null : pos.immutable();
        this.obriRo$bindIdentity(this.level());
    }

    @Override
    public UUID obriRo$getCoreId() {
        return this.coreId;
    }

    @Override
    public void obriRo$setCoreId(final UUID id) {
        this.coreId = id;
    }

    // --- save data -----------------------------------------------------

    @Override
    public void addAdditionalSaveData(final CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        if (this.corePos != null)
            tag.putLong("CorePos", this.corePos.asLong());
        if (this.coreId != null)
            tag.putUUID("CoreIdentity", this.coreId);
        if (this.subCore != null)
            tag.putUUID("SubCore", this.subCore);
        if (this.home != null)
            tag.putLong("Home", this.home.asLong());
        tag.putInt("Index", this.index);
        if (this.target != null)
            tag.putUUID("Target", this.target);
        tag.putInt("Latched", this.latched);
        // An unstamped Mite saves no birth and gets one on its first tick after loading.
        if (this.born != NOT_BORN)
            tag.putLong("Born", this.born);
    }

    @Override
    public void readAdditionalSaveData(final CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        this.corePos = tag.contains("CorePos", net.minecraft.nbt.Tag.TAG_LONG)
                ? BlockPos.of(tag.getLong("CorePos"))
                : null;
        this.coreId = tag.hasUUID("CoreIdentity") ? tag.getUUID("CoreIdentity") : null;
        this.subCore = tag.hasUUID("SubCore") ? tag.getUUID("SubCore") : null;
        this.home = tag.contains("Home", net.minecraft.nbt.Tag.TAG_LONG)
                ? BlockPos.of(tag.getLong("Home"))
                : null;
        // Folds any stored index into 0..2, the three 120° slots used when a Mite is placed and
        // when it circles.
        this.index = Math.floorMod(tag.getInt("Index"), 3);
        this.target = tag.hasUUID("Target") ? tag.getUUID("Target") : null;
        this.latched = tag.getInt("Latched");
        // Without a stored birth time, the stored age is turned into one against the current clock.
        final long now = this.level().getGameTime();
        if (tag.contains("Born", net.minecraft.nbt.Tag.TAG_LONG))
            this.born = tag.getLong("Born");
        else
            this.born = now - Mth.clamp(tag.getInt("Life"), 0, lifeTicks());
    }

    @Override
    public net.minecraft.world.item.ItemStack getPickResult() {
        return new net.minecraft.world.item.ItemStack(ModEntities.MITE_SPAWN_EGG);
    }
}
