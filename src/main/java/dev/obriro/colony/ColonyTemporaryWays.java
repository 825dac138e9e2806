package dev.obriro.colony;

import dev.obriro.ObriRoMod;
import dev.obriro.block.entity.CoreBlockEntity;
import dev.obriro.colony.job.ColonyActor;
import dev.obriro.colony.job.ColonyJob;
import dev.obriro.colony.job.ColonyJobPriority;
import dev.obriro.colony.job.ColonyJobState;
import dev.obriro.colony.job.ColonyJobType;
import dev.obriro.config.ColonyConfig;
import dev.obriro.debug.ColonyLens;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * The temporary ways a colony's units have put down to reach what they could
 * not reach otherwise: steps and columns laid to stand on. Each is tracked with
 * how often it is walked on; once nobody needs one any more, a take-down order
 * is posted and a unit breaks it and collects the block again.
 */
public final class ColonyTemporaryWays {
    /** The take-down work order's target. */
    public static final ResourceLocation JOB =
            ResourceLocation.fromNamespaceAndPath("core_colony", "temporary_way_cleanup");

    /** Uses before a step is called busy and no longer offered for take-down. */
    public static final int BUSY_USES = 6;
    /** Idle ticks after which a reach step may be taken down. */
    public static final long REACH_RELEASE_TICKS = 200L;
    /** Idle ticks after which any other way may be taken down. */
    public static final long WAY_RELEASE_TICKS = 1200L;
    public static final long UNUSED_TICKS = 1200L;
    /** Most take-down orders open at once. */
    public static final int MAX_OPEN_ORDERS = 3;
    /** How far below a step its column is searched for a foot to take it from. */
    private static final int CLEANER_REACH_UP = 5;
    /** Ticks between two walks on a way for them to count as separate uses. */
    private static final long SEPARATE_USE_TICKS = 100L;

    /** How close to the step a unit must have died for the death to count as taken at it. */
    public static final double DIED_AT_STEP = 16.0;
    public static final String DIED_AWAY =
            "Its holder died on its way, away from the step; back on the board";
    /** The failure note older saves left on a take-down whose taker died. */
    static final String OLD_DEATH = "Carrier died; cargo dropped at its location";

    /**
     * Keys are immutable positions; insertion order fixes the order of describe and save.
     */
    private final Map<BlockPos, Entry> ways = new LinkedHashMap<>();
    /** Steps left standing because a unit died taking one down. */
    private int leftStanding;

    private static final class Entry {
        final BlockPos pos;
        final Block block;
        long lastUsed;
        int uses;
        /** The unit that laid this way; null when unknown. */
        @Nullable final UUID builder;
        /** A step laid to reach up from. */
        final boolean reach;
        /** What this step was laid to reach, if known. */
        @Nullable final BlockPos goal;
        /** Whether this was recorded as filler rather than kept on purpose. */
        final boolean filler;
        /** Until when this way is held back from being taken down. */
        long heldUntil = Long.MIN_VALUE;

        Entry(BlockPos pos, Block block, long lastUsed, @Nullable UUID builder,
                boolean reach, @Nullable BlockPos goal, boolean filler) {
            this.pos = pos;
            this.block = block;
            this.lastUsed = lastUsed;
            this.builder = builder;
            this.reach = reach;
            this.goal = goal;
            this.filler = filler;
        }
    }

    /** Whether a job is a take-down order (pure, safe on any job). */
    public static boolean isJob(@Nullable ColonyJob job) {
        return job != null && JOB.equals(job.targetId());
    }

    public int size() {
        return ways.size();
    }

    /** Whether a step is used enough that taking it down is no longer offered. */
    public boolean busy(BlockPos pos) {
        Entry entry = ways.get(pos);
        return entry != null && entry.uses >= BUSY_USES;
    }

    public boolean contains(BlockPos pos) {
        return ways.containsKey(pos);
    }

    /** Marks a laid block as temporary, with no known builder. */
    public void record(CoreBlockEntity core, BlockPos pos, Block block) {
        record(core, pos, block, null, false, null, true);
    }

    /** Marks a laid block as temporary. A way already recorded with the same
     * block and builder is only refreshed. */
    public void record(CoreBlockEntity core, BlockPos pos, Block block,
            @Nullable UUID builder, boolean reach, @Nullable BlockPos goal,
            boolean filler) {
        if (core.getLevel() == null) {
            return;
        }
        Entry old = ways.get(pos);
        // New ways are not recorded once the tracker is full.
        if (old == null && ways.size() >= 2048) {
            return;
        }
        // A null builder never replaces an entry. A replacement starts again with zero uses and no
        // hold. A matching call keeps the old reach, goal and filler and only refreshes lastUsed.
        if (old == null || old.block != block || (builder != null && !builder.equals(old.builder))) {
            ways.put(pos.immutable(), new Entry(pos.immutable(), block,
                    core.getLevel().getGameTime(), builder, reach,
                    goal == null ? null : goal.immutable(), filler));
        } else {
            old.lastUsed = core.getLevel().getGameTime();
        }
        core.setChanged();
    }

    /** How far from a step where a unit died taking it down other steps are left standing too. */
    public static int stepDeathLeaveRadius() {
        return ColonyConfig.get(ColonyConfig.STEP_DEATH_LEAVE_RADIUS);
    }

    /** Steps left standing because a unit died taking one down. */
    public int leftStanding() {
        return leftStanding;
    }

    /**
     * Settles a take-down whose taker died at the step: the step and the ones
     * near it are left standing for good. Returns whether the death was at the step.
     */
    public boolean holderDied(CoreBlockEntity core, ColonyJob job, Entity unit) {
        BlockPos step = job.destination();
        // At the step means within 16 blocks of its centre, a squared distance of at most 256. A
        // job with no destination is left untouched and returns false.
        if (step != null && !(unit.distanceToSqr(Vec3.atCenterOf(step)) > DIED_AT_STEP * DIED_AT_STEP)) {
            core.abandonJob(unit, job.id(), "It died at the step: the step is left standing");
            int left = leaveStanding(core, step);
            ObriRoMod.LOGGER.info("Core at {}: its {} died taking down a temporary step at {}; "
                    + "{} step(s) within {} blocks of it are left standing for good",
                    core.seat().toShortString(), ColonyLens.shortName(unit), step.toShortString(),
                    left, stepDeathLeaveRadius());
            return true;
        }
        return false;
    }

    /** Forgets the step and every way near it, and cancels their open take-downs. */
    private int leaveStanding(CoreBlockEntity core, BlockPos step) {
        int radius = stepDeathLeaveRadius();
        HashSet<BlockPos> gone = new HashSet<>();
        gone.add(step.immutable());
        // Matches are gathered first and removed afterwards, so the key set is not changed while
        // it is iterated.
        for (BlockPos pos : ways.keySet()) {
            // The cast makes the product a double, so a large configured radius cannot overflow
            // int. With radius 3, a way at (2,2,0) from the step has distSqr 8 ≤ 9 and is
            // forgotten.
            if (pos.distSqr(step) <= (double) radius * radius) {
                gone.add(pos);
            }
        }
        int forgotten = 0;
        for (BlockPos pos : gone) {
            if (ways.remove(pos) != null) {
                forgotten++;
            }
        }
        // Cancels open take-downs for every gathered position, the step included even when it was
        // not recorded. forgotten counts only ways actually removed.
        for (ColonyJob open : core.colonyJobs()) {
            if (isJob(open) && !open.state().isTerminal() && open.destination() != null
                    && gone.contains(open.destination())) {
                core.cancelJob(open, "The step is left standing: a unit died taking one down here");
            }
        }
        // Kept in memory only; save does not write it.
        leftStanding += forgotten;
        core.setChanged();
        return forgotten;
    }

    public void forget(CoreBlockEntity core, BlockPos pos) {
        if (ways.remove(pos) != null) {
            liftHoldsNear(pos);
            core.setChanged();
        }
    }

    @Nullable
    public Block recorded(BlockPos pos) {
        Entry entry = ways.get(pos);
        return entry == null ? null : entry.block;
    }

    public boolean builtBy(BlockPos pos, Entity unit) {
        Entry entry = ways.get(pos);
        return entry != null && unit.getUUID().equals(entry.builder);
    }

    public boolean reach(BlockPos pos) {
        Entry entry = ways.get(pos);
        return entry != null && entry.reach;
    }

    @Nullable
    public BlockPos goal(BlockPos pos) {
        Entry entry = ways.get(pos);
        return entry == null ? null : entry.goal;
    }

    public boolean filler(BlockPos pos) {
        Entry entry = ways.get(pos);
        return entry != null && entry.filler;
    }

    public void use(BlockPos pos, int times) {
        Entry entry = ways.get(pos);
        if (entry != null) {
            entry.uses += times;
        }
    }

    public void age(BlockPos pos, long ticks) {
        Entry entry = ways.get(pos);
        if (entry != null) {
            entry.lastUsed -= ticks;
        }
    }

    public void holdForTests(BlockPos pos, long now) {
        Entry entry = ways.get(pos);
        if (entry != null) {
            entry.heldUntil = now + HOLD_TICKS;
        }
    }

    /** Counts the ways the colony's units stand on, and keeps the ways out of a hole in use. */
    public void noteUse(CoreBlockEntity core, ServerLevel level) {
        if (ways.isEmpty()) {
            return;
        }
        long now = level.getGameTime();
        for (Mob unit : level.getEntitiesOfClass(Mob.class, new AABB(core.seat()).inflate(96.0),
                candidate -> candidate.isAlive() && candidate instanceof CoreLinked)) {
            keepTheWayOut(core, level, unit, now);
            if (!unit.onGround()) {
                continue;
            }
            Entry entry = ways.get(unit.blockPosition().below());
            if (entry == null) {
                continue;
            }
            // Every call refreshes lastUsed, so a unit standing on a way without a break counts as
            // one use. Walks at ticks 0 and 50 make one use; walks at 0 and 150, with nobody on it
            // between, make two.
            if (now - entry.lastUsed >= SEPARATE_USE_TICKS) {
                entry.uses++;
            }
            entry.lastUsed = now;
        }
    }

    /** A unit down in a hole keeps the ways above it, which may be its way out, from going idle. */
    private void keepTheWayOut(CoreBlockEntity core, ServerLevel level, Mob unit, long now) {
        BlockPos at = unit.blockPosition();
        // Only applies to a unit outside the site or below the seat's height, and in a hole.
        if ((!CoreWayfinder.outsideSite(core, at) && at.getY() >= core.seat().getY()) || !inAHole(level, at)) {
            return;
        }
        UUID self = unit.getUUID();
        for (Entry entry : ways.values()) {
            int up = entry.pos.getY() - at.getY();
            // Only ways from one block below the unit up to 48 above it are considered.
            if (up >= -1 && up <= 48) {
                int out = Math.max(Math.abs(entry.pos.getX() - at.getX()), Math.abs(entry.pos.getZ() - at.getZ()));
                // A way is kept from going idle when it lies within a cone widening by one block
                // per block of height plus two, or when this unit laid it and it is within 24
                // blocks across. For a way 10 above, 11 blocks out is kept for anyone, and 15 out
                // only for its builder.
                if (out > Math.max(up, 0) + 2 && (!self.equals(entry.builder) || out > 24)) {
                    continue;
                }
                entry.lastUsed = now;
            }
        }
    }

    /** Whether most of the ground around is at least two blocks above this spot. */
    private static boolean inAHole(ServerLevel level, BlockPos at) {
        int walls = 0;
        // Samples the eight points two blocks out in a ring. Points in unloaded chunks never count
        // as walls, so six of eight must be loaded and high.
        for (int dx = -2; dx <= 2; dx += 2) {
            for (int dz = -2; dz <= 2; dz += 2) {
                if ((dx != 0 || dz != 0) && level.hasChunkAt(at.offset(dx, 0, dz))
                        && level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, at.getX() + dx, at.getZ() + dz)
                        >= at.getY() + 2) {
                    walls++;
                }
            }
        }
        return walls >= 6;
    }

    /**
     * Keyed weakly by mob, so removed mobs do not keep their entries.
     */
    private final Map<Mob, Here> heres = new WeakHashMap<>();

    /** How long a way is held back after no spot to take it down from was found. */
    private static final long HOLD_TICKS = 6000L;
    /** Manhattan distance from a way taken down within which holds are lifted. */
    private static final int HOLD_LIFT_REACH = 8;
    private record Here(BlockPos block, BlockPos feet, boolean safe, long at) {}
    
    /** How long a judgement about a spot is reused before it is made afresh. */
    private static final long SPOT_TICKS = 300L;
    
    /**
     * Whether the unit still has a way home from where it stands once the block is gone.
     */
    private boolean safeHere(CoreBlockEntity core, Mob unit, BlockPos block, BlockPos feet,
            long now) {
        // Reused only for the same block and the same feet, and for less than SPOT_TICKS.
        Here last = heres.get(unit);
        if (last != null && last.block().equals(block) && last.feet().equals(feet)
                && now - last.at() < SPOT_TICKS) {
            return last.safe();
        }
        // Judged as though the block were already gone.
        boolean safe = CoreWayfinder.wayHome(unit, core, feet, Set.of(block.immutable()));
        heres.put(unit, new Here(block.immutable(), feet.immutable(), safe, now));
        return safe;
    }
    
    /** The spot a unit goes to for a take-down, and since when it has been trying. */
    private record Judged(BlockPos block, @Nullable BlockPos spot, long at, long since) {
    }
    
    private final Map<Mob, Judged> spots = new WeakHashMap<>();
    
    /**
     * Returns the cached spot for this block while it is younger than SPOT_TICKS, otherwise
     * searches afresh.
     */
    private Judged judged(CoreBlockEntity core, ServerLevel level, Mob unit, Entry entry,
            long now) {
        Judged last = spots.get(unit);
        boolean same = last != null && last.block().equals(entry.pos);
        if (same && now - last.at() < SPOT_TICKS) {
            return last;
        }
        // since carries over while the block stays the same, so the walking limit counts from the
        // first judgement for this block and is not reset by each 300-tick refresh.
        Judged fresh = new Judged(entry.pos, safeSpot(core, level, unit, entry.pos),
                now, same ? last.since() : now);
        spots.put(unit, fresh);
        return fresh;
    }
    
    /** How long a unit may try to get round to its spot before giving up. */
    private static final long SPOT_WALK_TICKS = 600L;

    /** A spot in reach of the block from which the unit can take it down and
     * still get home, and which it can walk to, or null. */
    @Nullable
    private static BlockPos safeSpot(CoreBlockEntity core, ServerLevel level, Mob unit,
            BlockPos block) {
        BlockPos feet = CoreMovement.feet(unit);
        BlockPos home = core.seat();
        Set<BlockPos> gone = Set.of(block.immutable());
        List<BlockPos> candidates = new ArrayList<>();
        // Searches a 7 by 6 by 7 box around the block. The block itself and the spot on top of it
        // are never offered, since the block would be standing-ground.
        for (BlockPos spot : BlockPos.betweenClosed(block.offset(-3, -3, -3),
                block.offset(3, 2, 3))) {
            if (spot.equals(block) || spot.below().equals(block) || !level.hasChunkAt(spot)) {
                continue;
            }
            // Within arm's reach of the block from eye height.
            if (Vec3.atBottomCenterOf(spot).add(0, unit.getEyeHeight(), 0)
                    .distanceToSqr(Vec3.atCenterOf(block)) > 16.0) {
                continue;
            }
            if (CoreMovement.canStandForWork(unit, spot)) {
                candidates.add(spot.immutable());
            }
        }
        // Where it stands first, then nearest the core, then nearest the unit.
        candidates.sort(Comparator.comparing((BlockPos a) -> !a.equals(feet))
                .thenComparingLong(a -> flatDistanceSqr(a, home))
                .thenComparingDouble(a -> a.distSqr(feet)));
        // At most eight candidates are tried, which bounds the number of way-home and path
        // searches.
        for (int i = 0; i < Math.min(8, candidates.size()); i++) {
            BlockPos spot = candidates.get(i);
            if (CoreWayfinder.wayHome(unit, core, spot, gone)) {
                // A path is needed only to reach a spot other than the one it stands on. Accuracy
                // 0 asks for the spot itself.
                if (!spot.equals(feet)) {
                    Path path = unit.getNavigation().createPath(spot, 0);
                    if (path == null || !path.canReach()) {
                        continue;
                    }
                }
                return spot;
            }
        }
        return null;
    }

    private static long flatDistanceSqr(BlockPos a, BlockPos b) {
        long dx = a.getX() - b.getX();
        long dz = a.getZ() - b.getZ();
        return dx * dx + dz * dz;
    }

    /** Whether a way may be taken down now: not busy, not held, idle long
     * enough, and no longer needed by the unit that laid it. */
    private static boolean released(ServerLevel level, Entry entry, long now) {
        // Busy or held ways stay regardless of idle time. A heldUntil of Long.MIN_VALUE means not
        // held.
        if (entry.uses >= BUSY_USES || now < entry.heldUntil) {
            return false;
        }
        long idle = now - entry.lastUsed;
        Entity builder = entry.builder == null ? null : level.getEntity(entry.builder);
        // The builder counts only when it is loaded, living and alive; otherwise a step is
        // released on idle time alone.
        LivingEntity living = builder instanceof LivingEntity body && body.isAlive() ? body : null;
        if (entry.reach) {
            if (idle < REACH_RELEASE_TICKS) {
                return false;
            }
            if (living == null) {
                return true;
            }
            // Not while its builder stands on the column or still heads for what it was laid to reach.
            BlockPos at = living.blockPosition();
            // On the column means same x and z and one to sixteen blocks above the step.
            boolean onIt = at.getX() == entry.pos.getX() && at.getZ() == entry.pos.getZ()
                    && at.getY() > entry.pos.getY()
                    && at.getY() - entry.pos.getY() <= 16;
            // With no goal known, the step is released as soon as its builder is off the column.
            return !onIt && (entry.goal == null
                    || !entry.goal.equals(CoreWayfinder.goal(living)));
        }
        if (idle < WAY_RELEASE_TICKS) {
            return false;
        }
        return living == null || !CoreWayfinder.routesOver(living, entry.pos);
    }

    /** Still the block this records: not knocked out, replaced, or already
     * gone. */
    private static boolean standing(ServerLevel level, Entry entry) {
        BlockState state = level.getBlockState(entry.pos);
        if (state.is(entry.block)) {
            return true;
        }
        // Laid dirt may have turned into grass, podzol or mycelium.
        return entry.block == Blocks.DIRT
                && (state.is(Blocks.GRASS_BLOCK) || state.is(Blocks.PODZOL) || state.is(Blocks.MYCELIUM));
    }

    /** Whether a recorded way still stands at this position. */
    public boolean standing(ServerLevel level, BlockPos pos) {
        Entry entry = ways.get(pos);
        return entry != null && standing(level, entry);
    }

    /** The column's top: no other recorded way within 32 blocks above it. */
    private boolean topOfColumn(Entry entry) {
        // Only the top of a column is offered, so columns come down from the top.
        for (int up = 1; up <= 32; up++) {
            if (ways.containsKey(entry.pos.above(up))) {
                return false;
            }
        }
        return true;
    }

    /** Whether the column under this way ends close enough below, on solid ground
     * or within two blocks, for a unit to take it down from there. */
    private boolean reachableFromBelow(ServerLevel level, Entry entry) {
        // Looks down through up to five recorded ways to the first block that is not one. That
        // block must be solid, or lie at most two below. For a way at y 70 with ways at 69 and 68
        // and air at 67, the answer is no; with air at 68 it is yes. Five ways in a row below give
        // no.
        for (int down = 1; down <= CLEANER_REACH_UP; down++) {
            BlockPos below = entry.pos.below(down);
            if (!ways.containsKey(below)) {
                return !level.getBlockState(below).getCollisionShape(level, below).isEmpty()
                        || down <= 2;
            }
        }
        return false;
    }
                    
    /**
     * Plans take-down orders for the ways nobody uses any more, highest first,
     * up to the cap of open orders.
     */
    public void plan(CoreBlockEntity core) {
        // Planning starts only from phase 2 and only on the server.
        if (core.phase().number() < 2 || !(core.getLevel() instanceof ServerLevel level)) {
            return;
        }
        if (ways.isEmpty()) {
            return;
        }
        // Ways no longer standing are forgotten.
        ArrayList<BlockPos> gone = new ArrayList<>();
        // Only loaded positions are checked, so ways in unloaded chunks stay recorded.
        // ArrayList.add always returns true, so collecting the position never changes which
        // entries are removed.
        ways.values().removeIf(entry -> level.hasChunkAt(entry.pos) && !standing(level, entry)
                && gone.add(entry.pos));
        for (BlockPos pos : gone) {
            liftHoldsNear(pos);
        }
        // A take-down from an older save whose taker died there is left standing.
        for (ColonyJob job : core.colonyJobs()) {
            // The old failure note is matched only on open take-downs whose step is still
            // recorded, so each is settled once. leaveStanding then counts the step itself, hence
            // left - 1 for its neighbours.
            if (isJob(job) && !job.state().isTerminal() && job.destination() != null
                    && OLD_DEATH.equals(job.lastFailure()) && ways.containsKey(job.destination())) {
                int left = leaveStanding(core, job.destination());
                ObriRoMod.LOGGER.info("Core at {}: a temporary step at {} whose taker died "
                        + "there (an older save) is left standing, with {} step(s) near it",
                        core.seat().toShortString(), job.destination().toShortString(), left - 1);
            }
        }
        // leaveStanding may have emptied the tracker.
        if (ways.isEmpty()) {
            return;
        }
        // One open order per way, never more than the cap.
        HashSet<BlockPos> ordered = new HashSet<>();
        // Destinations are counted as a set, so two open orders for one way take one slot.
        for (ColonyJob job : core.colonyJobs()) {
            if (!isJob(job) || job.state().isTerminal()) {
                continue;
            }
            if (job.destination() != null) {
                ordered.add(job.destination());
            }
        }
        if (ordered.size() >= MAX_OPEN_ORDERS) {
            return;
        }
        long now = level.getGameTime();
        BlockPos home = core.seat();
        // The final key on the packed position makes the order total, so equal height and distance
        // still sort the same every time.
        List<Entry> next = ways.values().stream()
                    .filter(entry -> !ordered.contains(entry.pos) && level.hasChunkAt(entry.pos)
                            && released(level, entry, now) && topOfColumn(entry) && reachableFromBelow(level, entry))
                    // Highest first, then farthest from the core.
                    .sorted(Comparator.comparingInt((Entry entry) -> -entry.pos.getY())
                            .thenComparingLong(entry -> -flatDistanceSqr(entry.pos, home))
                            .thenComparingLong(entry -> -entry.pos.asLong()))
                    .limit(MAX_OPEN_ORDERS - ordered.size()).toList();
        for (Entry entry : next) {
            // One MINE job of count 1 per way, naming the way's block item and position.
            core.addTemporaryWayJob(ColonyJob.builder(UUID.randomUUID(),
                    new ColonyActor(core.coreId(), ColonyActor.Type.CORE), ColonyJobType.MINE, 1)
                    .targetId(JOB).itemId(BuiltInRegistries.ITEM.getKey(entry.block.asItem()))
                    .destination(entry.pos)
                    .priority(ColonyJobPriority.DEVELOPMENT)
                    .description("Take down a temporary step nobody uses any more")
                    .createdAtTick(now).build());
        }
    }

    /** Works a take-down order: breaks and collects the way once the unit stands
     * somewhere it can reach it from and still get home, otherwise goes round to
     * such a spot. Returns false when the unit is not at it yet or cannot work now. */
    public <T extends Mob & CoreLaborer> boolean perform(CoreBlockEntity core, T unit, ColonyJob job) {
        // A null job or null destination gives no entry; HashMap lookups accept null keys.
        Entry entry = job == null ? null : ways.get(job.destination());
        if (!(core.getLevel() instanceof ServerLevel level)) {
            return false;
        }
        if (entry == null) {
            // Nothing left to take down: finish the order rather than strand it.
            if (job != null) {
                core.advanceJob(unit, job.id(), 1, job.destination());
            }
            return true;
        }
        if (!standing(level, entry)) {
            // Already gone: nothing to take down.
            finish(core, unit, job, entry.pos);
            return true;
        }
        // Checked again at work time, since the way may have been walked on, held or needed since
        // planning. The order is advanced, not abandoned, so it closes, and the way stays
        // recorded.
        if (entry.uses >= BUSY_USES || !released(level, entry, level.getGameTime())) {
            // Needed again: the order is closed and the way left standing.
            core.advanceJob(unit, job.id(), 1, entry.pos);
            return true;
        }
        long now = level.getGameTime();
        if (unit.distanceToSqr(Vec3.atCenterOf(entry.pos)) > 256.0) {
            return false;
        }
        BlockPos feet = CoreMovement.feet(unit);
        boolean inReach = unit.getEyePosition().distanceToSqr(
                Vec3.atCenterOf(entry.pos)) <= 20.25;
        // Never taken down from on top of itself.
        if (inReach && !feet.below().equals(entry.pos)
                && safeHere(core, unit, entry.pos, feet, now)) {
            // Nobody may be standing on it.
            if (!level.getEntitiesOfClass(LivingEntity.class,
                    new AABB(entry.pos).expandTowards(0, 1, 0), LivingEntity::isAlive).isEmpty()) {
                return false;
            }
            BlockState state = level.getBlockState(entry.pos);
            if (!UnitTools.breaks(unit, state)) {
                return false;
            }
            // Room for what breaking it yields, settled before breaking anything.
            List<ItemStack> drops = Block.getDrops(state, level, entry.pos, null, unit,
                    ItemStack.EMPTY);
            for (ItemStack drop : drops) {
                if (!SharedStorage.canInsert(unit.inventory(), drop)) {
                    return false;
                }
            }
            // Returning true while the break is not ready keeps the order with the unit.
            if (!UnitBlockBreaking.ready(unit, entry.pos)) {
                return true;
            }
            // Breaks without world drops, because the drops worked out above are handed to the
            // unit directly.
            if (!level.destroyBlock(entry.pos, false, unit)) {
                return false;
            }
            for (ItemStack drop : drops) {
                ItemStack left = SharedStorage.insert(unit.inventory(), drop);
                if (!left.isEmpty()) {
                    Block.popResource(level, entry.pos, left);
                }
            }
            UnitMind.worked(unit);
            finish(core, unit, job, entry.pos);
            return true;
        }
        Judged judged = judged(core, level, unit, entry, now);
        if (judged.spot() == null) {
            // No spot it could get home from: hold the way and give the order back.
            entry.heldUntil = now + HOLD_TICKS;
            spots.remove(unit);
            core.abandonJob(unit, job.id(), "Taken down from any spot in reach, it would leave "
                    + "it no way home; left for later");
            return true;
        }
        // More than SPOT_WALK_TICKS since the first judgement for this block: give the order back.
        if (now - judged.since() > SPOT_WALK_TICKS) {
            spots.remove(unit);
            core.abandonJob(unit,
                    job.id(), "Could not get round to " + judged.spot().toShortString()
                            + " to take it down; left for later");
            return true;
        }
        UnitMind.think(unit, "Going round to " + judged.spot().toShortString()
                + " to take down a temporary step from where it can get back", judged.spot());
        if (feet.equals(judged.spot())) {
            unit.getNavigation().stop();
        } else if (unit.getNavigation().isDone() || unit.tickCount % 20 == 0) {
            Path path = unit.getNavigation().createPath(judged.spot(), 0);
            if (path != null) {
                unit.getNavigation().moveTo(path, 1.0);
            }
        }
        return true;
    }

    /**
     * The hold-lift runs over the remaining ways once this one is forgotten.
     */
    private void finish(CoreBlockEntity core, Mob unit, ColonyJob job, BlockPos pos) {
        ways.remove(pos);
        liftHoldsNear(pos);
        core.advanceJob(unit, job.id(), 1, pos);
        core.setChanged();
    }

    /** A way gone may open a spot for the ones held near it, so their holds are lifted. */
    private void liftHoldsNear(BlockPos pos) {
        for (Entry near : ways.values()) {
            // Only held ways within Manhattan distance 8 are freed.
            if (near.heldUntil != Long.MIN_VALUE && near.pos.distManhattan(pos) <= HOLD_LIFT_REACH) {
                near.heldUntil = Long.MIN_VALUE;
            }
        }
    }

    /** Whether a take-down order is waiting for a worker. */
    public boolean ordersWaiting(CoreBlockEntity core) {
        return core.colonyJobs().stream()
                .anyMatch(job -> isJob(job) && job.state() == ColonyJobState.PENDING);
    }

    /** One line per recorded way, relative to the origin. */
    public List<String> describe(BlockPos origin, long now) {
        List<String> lines = new ArrayList<>();
        for (Entry entry : ways.values()) {
            lines.add(entry.pos.subtract(origin).toShortString() + " "
                    + BuiltInRegistries.BLOCK.getKey(entry.block).getPath()
                    + (entry.reach ? " reach" : "") + (entry.uses >= BUSY_USES ? " busy" : "")
                    + (entry.builder == null ? " nobody's" : "")
                    + " unused " + (now - entry.lastUsed) + "t");
        }
        return lines;
    }

    /** A compact state line for logs. */
    public String status(CoreBlockEntity core) {
        int reach = 0;
        int busy = 0;
        for (Entry entry : ways.values()) {
            if (entry.reach) {
                reach++;
            }
            if (entry.uses >= BUSY_USES) {
                busy++;
            }
        }
        long down = core.colonyJobs().stream()
                .filter(job -> isJob(job) && !job.state().isTerminal()).count();
        return ways.size() + " standing (" + reach + " reach, " + busy + " busy), "
                + down + " coming down";
    }

    /**
     * reach and kept are written only when they differ from a missing key's false, and load reads
     * them back the same way. Holds and leftStanding are not written, so they do not survive a
     * reload.
     */
    public CompoundTag save() {
        CompoundTag data = new CompoundTag();
        ListTag list = new ListTag();
        for (Entry entry : ways.values()) {
            CompoundTag tag = new CompoundTag();
            tag.putLong("pos", entry.pos.asLong());
            tag.putString("block", BuiltInRegistries.BLOCK.getKey(entry.block).toString());
            tag.putLong("lastUsed", entry.lastUsed);
            tag.putInt("uses", entry.uses);
            if (entry.builder != null) {
                tag.putUUID("builder", entry.builder);
            }
            if (entry.reach) {
                tag.putBoolean("reach", true);
            }
            if (entry.goal != null) {
                tag.putLong("goal", entry.goal.asLong());
            }
            if (!entry.filler) {
                tag.putBoolean("kept", true);
            }
            list.add(tag);
        }
        data.put("ways", list);
        return data;
    }

    public void load(CompoundTag data) {
        ways.clear();
        // 10 is the compound tag type.
        for (Tag value : data.getList("ways", 10)) {
            CompoundTag tag = (CompoundTag) value;
            // A block id this world no longer has is dropped.
            ResourceLocation id = ResourceLocation.tryParse(tag.getString("block"));
            if (id == null || !BuiltInRegistries.BLOCK.containsKey(id)) {
                continue;
            }
            BlockPos pos = BlockPos.of(tag.getLong("pos"));
            Entry entry = new Entry(pos,
                    BuiltInRegistries.BLOCK.get(id),
                    tag.getLong("lastUsed"),
                    tag.hasUUID("builder") ? tag.getUUID("builder") : null,
                    tag.getBoolean("reach"),
                    tag.contains("goal", 4) ? BlockPos.of(tag.getLong("goal")) : null,
                    !tag.getBoolean("kept"));
            // uses is not a constructor argument and is restored separately.
            entry.uses = tag.getInt("uses");
            ways.put(pos, entry);
        }
    }
}
