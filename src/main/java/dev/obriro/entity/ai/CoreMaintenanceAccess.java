/*
 * Moves a colony worker one small action at a time toward a block it must work on near a core, and
 * brings it back to the core's level. Each call does one thing and returns: it finishes a
 * committed step, re-centres on its footing, digs out of a pocket, walks to a reach spot, lays a
 * cobblestone tread, builds or climbs a small stair, tunnels below the floor, or clears and walks
 * an outside ramp. Callers must invoke these methods again on later ticks. Per-worker state lives
 * in static WeakHashMaps keyed by the worker: step intents, stair commitments, failure cooldowns,
 * search caches and trace text. Cobblestone it lays is recorded as access, and blocks it breaks
 * are recorded as reclaimed.
 */
package dev.obriro.entity.ai;

import dev.obriro.block.entity.CoreBlockEntity;
import dev.obriro.colony.ColonyInitialSphere;
import dev.obriro.colony.CoreHarvestReach;
import dev.obriro.colony.CoreMovement;
import dev.obriro.colony.CoreTraffic;
import dev.obriro.colony.CoreWayfinder;
import dev.obriro.colony.SharedStorage;
import dev.obriro.colony.UnitBlockBreaking;
import dev.obriro.colony.UnitBlockPlacing;
import dev.obriro.colony.UnitMind;
import dev.obriro.colony.UnitTools;
import dev.obriro.entity.CoreWorkerEntity;
import dev.obriro.thirdparty.baritone.BoundedAStarSearch;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.Mth;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Holds no instance state. All memory is per-worker entries in static WeakHashMaps, which drop a
 * worker's entry once the worker is no longer strongly reachable. WeakHashMap is not synchronized.
 */
public final class CoreMaintenanceAccess {
    /**
     * The last human-readable action for each worker. Most branches write it and only diagnostic
     * reads it, so it affects no decision.
     */
    private static final Map<CoreWorkerEntity, String> TRACE = new WeakHashMap<>();
    /**
     * Snapshot of returnToSurface's last search for a path over existing stairs. It holds the game
     * time, the worker position, whether a path was found and to which cell near the seat, the
     * stuck-stretch id, and how many routes were found in that stretch.
     */
    private record StairSearch(long at, Vec3 from, boolean found, @Nullable BlockPos to, long stretch, int routes) {}
    /**
     * Read and written only by returnToSurface, to throttle path searches and to count how often
     * found routes still left the worker stuck.
     */
    private static final Map<CoreWorkerEntity, StairSearch> STAIR_SEARCH = new WeakHashMap<>();
    private record Waypoint(BlockPos pos, long tick) {}
    /**
     * Set by heading and read, then expired, by waypoint. Each entry keeps the game tick at which
     * it was set.
     */
    private static final Map<CoreWorkerEntity, Waypoint> WAYPOINTS = new WeakHashMap<>();

    /** Remember where a unit is walking. */
    private static void heading(CoreWorkerEntity worker, BlockPos pos) {
        // Stores an immutable copy, so a mutable position from a betweenClosed loop cannot change
        // the waypoint later.
        WAYPOINTS.put(worker, new Waypoint(pos.immutable(), worker.level().getGameTime()));
    }

    /** The cell this unit is still walking to. Null once the waypoint is older than 100 ticks
     *  and navigation no longer heads near it. */
    public static @Nullable BlockPos waypoint(CoreWorkerEntity worker) {
        Waypoint waypoint = WAYPOINTS.get(worker);
        if (waypoint == null) return null;
        BlockPos walking = worker.getNavigation().isDone() ? null
                : worker.getNavigation().getTargetPos();
        // Example: a waypoint set at tick 1000 and read at tick 1101 is stale (101 > 100). It is
        // dropped if navigation is done or heads more than 3 blocks (distSqr 9) from it. Otherwise
        // it is kept.
        boolean stale = worker.level().getGameTime() - waypoint.tick() > 100L;
        if (stale && (walking == null || walking.distSqr(waypoint.pos()) > 9.0)) {
            WAYPOINTS.remove(worker);
            return null;
        }
        return waypoint.pos();
    }
    /**
     * A committed single step. It holds the target it was planned for, the foot cell to enter, and
     * the worker tickCount at which it lapses; nextLocalStep sets this 160 ticks ahead.
     */
    private record StepIntent(BlockPos target, BlockPos foot, int expires) {}
    /**
     * Written by nextLocalStep, consumed by finishStep, and cleared by dropToLanding so an old
     * step cannot pull a dropping worker back.
     */
    private static final Map<CoreWorkerEntity, StepIntent> STEPS = new WeakHashMap<>();

    private CoreMaintenanceAccess() {
    }

    /**
     * Builds a one-line debug string. It gives navigation state and positions, the last TRACE
     * entry, and for each horizontal neighbour shifted one block toward the target's height the
     * foot, head and floor blocks and the movement checks on it. It ends with the current path's
     * nodes, the next node marked NEXT. It only reads state.
     */
    public static String diagnostic(CoreWorkerEntity worker, CoreBlockEntity core, BlockPos target) {
        if (target == null) return "no target";
        Level level = worker.level();
        BlockPos current = worker.blockPosition();
        // Either -1, 0 or 1. For a target five blocks above, vertical is 1, so each neighbour is
        // probed one block up.
        int vertical = Integer.signum(target.getY() - current.getY());
        List<String> adjacent = Direction.Plane.HORIZONTAL.stream().map(direction -> {
            BlockPos foot = current.relative(direction).offset(0, vertical, 0);
            BlockPos floor = foot.below();
            return direction + " foot=" + foot.toShortString()
                    + ":" + level.getBlockState(foot).getBlock()
                    + " head=" + level.getBlockState(foot.above()).getBlock()
                    + " floor=" + level.getBlockState(floor).getBlock()
                    + " owned=" + blocksOwnedAccess(core, foot, target)
                    + " stand=" + CoreMovement.canStandForWork(worker, foot)
                    + " room=" + core.isColonyRoomBlock(foot) + "/" + core.isReservedRoomConstruction(foot);
        }).toList();
        return "navDone=" + worker.getNavigation().isDone()
                + " current=" + current.toShortString()
                + " target=" + target.toShortString()
                + " vertical=" + vertical
                + " last=" + TRACE.get(worker)
                + " adjacent=" + adjacent
                + " path=" + (worker.getNavigation().getPath() == null ? "none"
                : IntStream.range(0, worker.getNavigation().getPath().getNodeCount())
                .mapToObj(index -> (index == worker.getNavigation().getPath().getNextNodeIndex() ? "NEXT " : "")
                        + worker.getNavigation().getPath().getNodePos(index)).toList());
    }

    /** A ramp from the core's level twelve blocks out, up or down to the target's height,
     *  then a straight run back to the cell beside the target. */
    public static List<BlockPos> route(BlockPos core, BlockPos target) {
        int dx = target.getX() - core.getX();
        int dz = target.getZ() - core.getZ();
        int dy = target.getY() - core.getY();
        // The dominant horizontal axis picks the direction, and ties go to the X axis. A zero
        // offset on the chosen axis gives WEST or NORTH, so a target straight above the core
        // yields WEST.
        Direction outward = Math.abs(dx) >= Math.abs(dz)
                ? dx > 0 ? Direction.EAST : Direction.WEST
                : dz > 0 ? Direction.SOUTH : Direction.NORTH;
        return route(core, target, outward);
    }

    /**
     * Example: core (0,64,0), target (5,70,1) gives EAST, with end (6,70,1) raised to (6,71,1)
     * because dy 6 exceeds the horizontal 5. Height is 7 and lane is (12,71,1), so start is
     * (19,64,1). The ramp climbs inward to (12,71,1), then the run goes inward to (6,71,1), giving
     * 14 cells.
     */
    private static List<BlockPos> route(BlockPos core, BlockPos target, Direction outward) {
        int dx = target.getX() - core.getX();
        int dz = target.getZ() - core.getZ();
        int dy = target.getY() - core.getY();
        BlockPos end = target.relative(outward);
        // A target higher above the core than it is far away ends the route one block higher than
        // the cell beside it.
        if (dy > Math.max(Math.abs(dx), Math.abs(dz))) {
            end = end.above();
        }
        // A target deeper below the core than it is far away ends the route two blocks under the
        // target itself, with no outward shift.
        if (-dy > Math.max(Math.abs(dx), Math.abs(dz))) {
            end = target.below(2);
        }
        int height = end.getY() - core.getY();
        BlockPos lane = outward.getAxis() == Direction.Axis.X
                ? new BlockPos(core.getX() + outward.getStepX() * 12, end.getY(), end.getZ())
                : new BlockPos(end.getX(), end.getY(), core.getZ() + outward.getStepZ() * 12);
        // The start lies as many blocks beyond the lane as the height to cover, at core level. The
        // ramp, moving one block inward and one up or down per step, therefore lands exactly on
        // the lane.
        BlockPos start = lane.relative(outward, Math.abs(height)).atY(core.getY());
        List<BlockPos> result = new ArrayList<>();
        result.add(start);
        // The ramp: one block inward and one block up or down per step.
        for (int step = 1; step <= Math.abs(height); step++) {
            result.add(start.relative(outward.getOpposite(), step).offset(0, Integer.signum(height) * step, 0));
        }
        BlockPos cursor = lane;
        // The run stops on reaching end or at 48 cells in total, which bounds the route's length.
        while (!cursor.equals(end) && result.size() < 48) {
            cursor = cursor.relative(outward.getOpposite());
            result.add(cursor);
        }
        // List.copyOf returns an unmodifiable list, so callers cannot alter a cached route.
        return List.copyOf(result);
    }

    /** The first usable route whose entry is standable, else the first usable one, else null. */
    static @Nullable List<BlockPos> chooseRoute(CoreWorkerEntity worker, CoreBlockEntity core, BlockPos target) {
        List<BlockPos> preferred = route(core.seat(), target);
        ServerLevel level = (ServerLevel) worker.level();
        int dx = target.getX() - core.seat().getX();
        int dz = target.getZ() - core.seat().getZ();
        Direction main = Math.abs(dx) >= Math.abs(dz)
                ? dx > 0 ? Direction.EAST : Direction.WEST
                : dz > 0 ? Direction.SOUTH : Direction.NORTH;
        // The side direction is perpendicular to main, toward the target's offset on the other
        // axis. A zero offset counts as SOUTH or EAST.
        Direction side = main.getAxis() == Direction.Axis.X
                ? (dz >= 0 ? Direction.SOUTH : Direction.NORTH)
                : (dx >= 0 ? Direction.EAST : Direction.WEST);
        List<List<BlockPos>> candidates = new ArrayList<>();
        candidates.add(preferred);
        // Candidates are tried in this order: the dominant direction, the perpendicular side
        // toward the target, the opposite side, and finally the direction away from the target.
        for (Direction outward : List.of(side, side.getOpposite(), main.getOpposite())) {
            candidates.add(route(core.seat(), target, outward));
        }
        List<BlockPos> usable = null;
        for (List<BlockPos> candidate : candidates) {
            // Only routes that blocker passes are considered. The first whose entry cell the
            // worker can stand on wins at once.
            if (!usable(worker, level, core, candidate)) continue;
            if (CoreMovement.canStandForWork(worker, candidate.get(0))) return candidate;
            if (usable == null) usable = candidate;
        }
        return usable;
    }

    /**
     * A route is usable exactly when blocker reports no reason.
     */
    private static boolean usable(CoreWorkerEntity worker, ServerLevel level, CoreBlockEntity core,
                                  List<BlockPos> route) {
        return blocker(worker, level, core, route) == null;
    }

    /**
     * Checks each route cell in order and returns a text reason for the first problem, or null
     * when every step passes. Problems are an unloaded chunk or height limit, a floor holding
     * fluid or a block entity, a floor that is neither sturdy nor fillable, and a step cell with
     * fluid or a solid block clearableObstruction would not break.
     */
    private static @Nullable String blocker(CoreWorkerEntity worker, ServerLevel level,
            CoreBlockEntity core, List<BlockPos> route) {
        for (int index = 0; index < route.size(); index++) {
            BlockPos foot = route.get(index);
            if (!level.hasChunkAt(foot) || level.isOutsideBuildHeight(foot.below())
                    || level.isOutsideBuildHeight(foot.above())) {
                return "unloaded " + foot.toShortString();
            }
            BlockPos floor = foot.below();
            BlockState below = level.getBlockState(floor);
            if (!below.getFluidState().isEmpty() || level.getBlockEntity(floor) != null) {
                return "floor " + floor.toShortString() + " " + below.getBlock();
            }
            // A floor passes if its top face is sturdy or if it is air or replaceable, since move
            // can fill such a cell with cobblestone. Any other non-sturdy block blocks the route.
            if (!below.isFaceSturdy(level, floor, Direction.UP)
                    && !below.isAir() && !below.canBeReplaced()) {
                return "floor " + floor.toShortString() + " " + below.getBlock();
            }
            // The first cell is paired with itself, so stepCells treats it as a level step and
            // lists only that column.
            for (BlockPos cell : stepCells(worker,
                    index == 0 ? foot : route.get(index - 1), foot)) {
                BlockState state = level.getBlockState(cell);
                if (!state.getFluidState().isEmpty()) return "fluid " + cell.toShortString();
                if (!state.isAir() && !state.getCollisionShape(level, cell).isEmpty()
                        && !clearableObstruction(core, level, cell, state)) {
                    return "solid " + cell.toShortString() + " " + state.getBlock();
                }
            }
        }
        return null;
    }

    /**
     * One step toward working reach of the target. Returns true when the worker cannot go on
     * without more cobblestone or another way out.
     */
    public static boolean move(CoreWorkerEntity worker, CoreBlockEntity core, BlockPos target) {
        // The opening helpers form a chain: any that acts this tick ends the call with false,
        // meaning no cobblestone shortage. finishStep comes first so a committed step is completed
        // before anything else is planned.
        if (finishStep(worker)) return false;
        if (recoverFooting(worker)) return false;
        if (digOutOfPocket(worker, core)) return false;
        // True during CLEAR, or while access is being reclaimed, when the worker's box lowered by
        // 0.01 touches the target. The worker then stands on or in the block it must remove, so it
        // has to get off first.
        boolean reclaimOwnFooting = (core.initialSphere().stage() == ColonyInitialSphere.Stage.CLEAR
                || core.initialSphere().reclaimingAccess())
                && worker.getBoundingBox().move(0.0, -0.01, 0.0).intersects(new AABB(target));
        // A builder more than a quarter block below the seat's level and within 8 blocks (distSqr
        // < 64) of the seat is treated as trapped.
        boolean trappedBuilder = core.initialSphere().stage() == ColonyInitialSphere.Stage.BUILD
                && worker.getY() < core.seat().getY() - 0.25
                && worker.blockPosition().distSqr(core.seat()) < 64.0;
        // The target sits on the seat's level within 8 blocks while the worker is off that level
        // by more than a quarter block.
        boolean returningToCore = target.getY() == core.seat().getY()
                && target.distSqr(core.seat()) <= 64.0
                && Math.abs(worker.getY() - core.seat().getY()) > 0.25;
        // A builder below the floor is also trapped when not reclaiming and the target is at or
        // above the floor.
        trappedBuilder |= core.initialSphere().stage() == ColonyInitialSphere.Stage.BUILD
                && !core.initialSphere().reclaimingAccess()
                && target.getY() >= core.seat().getY()
                && worker.getY() < core.seat().getY() - 0.25;
        // A trapped builder that can already reach the target from a nearby spot walks there
        // instead of climbing out.
        if (trappedBuilder && !reclaimOwnFooting && !returningToCore && worker.getNavigation().isDone()
                && approachTarget(worker, core, target)) return false;
        // returnToSurface gives -1 when the worker is already at the core's level, so handling
        // falls through. It gives 1 when it is stuck or out of cobblestone, which becomes this
        // method's true.
        int escape = reclaimOwnFooting || trappedBuilder || returningToCore
                ? returnToSurface(worker, core) : -1;
        if (escape >= 0) return escape == 1;
        // While a path is still being followed, nothing new is planned this tick.
        if (!worker.getNavigation().isDone()) return false;

        ServerLevel level = (ServerLevel) worker.level();
        if (approachTarget(worker, core, target)) return false;
        // NEEDS_COBBLE.remove returns true only when interiorStep or workStair flagged a shortage.
        // The shortage is reported once and the flag is cleared in the same call.
        if (interiorStep(worker, core, target)) return NEEDS_COBBLE.remove(worker);
        int tunnel = tunnelBelowFloor(worker, core, target);
        if (tunnel >= 0) return tunnel == 1;
        List<BlockPos> route = chooseRoute(worker, core, target);
        // Checks whether the route's entry cell can be reached at all before committing to it.
        Path entryPath = route == null ? null
                : worker.getNavigation().createPath(route.get(0), 0);
        // With no reachable entry, a target below the floor may be reached over access blocks laid
        // earlier.
        if ((entryPath == null || !entryPath.canReach())
                && reuseSavedAccess(worker, core, target)) return false;
        // A worker above the floor with no reachable entry first heads back down to the core's
        // level.
        if ((entryPath == null || !entryPath.canReach())
                && worker.getY() > core.seat().getY() + 0.25) {
            return returnToSurface(worker, core) == 1;
        }
        if (route == null) {
            // Records the main ramp's blocker, not those of the alternatives, to explain why no
            // route was chosen.
            TRACE.put(worker, "no outside route to " + target.toShortString()
                    + " (main ramp: "
                    + blocker(worker, level, core, route(core.seat(), target)) + ")");
            return false;
        }
        // Handles only the first step that needs work and returns after one action. Only when
        // every step is already walkable does the worker walk the whole route.
        for (int index = 0; index < route.size(); index++) {
            BlockPos foot = route.get(index);
            BlockPos floor = foot.below();
            // The foot must be at least one block above the minimum build height, with two more
            // cells below the maximum, so the floor and head cells exist.
            if (!level.hasChunkAt(foot) || foot.getY() < level.getMinBuildHeight() + 1
                    || foot.getY() + 2 >= level.getMaxBuildHeight()) {
                TRACE.put(worker, "route step unloaded or out of height " + foot.toShortString());
                return false;
            }
            boolean floorReady = level.getBlockState(floor).isFaceSturdy(level, floor, Direction.UP);
            BlockPos previous = index == 0 ? foot : route.get(index - 1);
            List<BlockPos> cells = stepCells(worker, previous, foot);
            // Steps that are already walkable need no work.
            if (floorReady && CoreMovement.canStandForWork(worker, foot)
                    && cells.stream().allMatch(cell -> open(level, cell))) {
                continue;
            }
            // Work on a step happens only from within one block (distSqr 1) of the step before it.
            // Otherwise the worker first walks to that previous step. The entry step has no
            // predecessor and is worked on from wherever the worker is.
            if (index > 0 && worker.distanceToSqr(Vec3.atBottomCenterOf(previous)) > 1.0) {
                TRACE.put(worker, "route entry " + previous.toShortString()
                        + " before " + foot.toShortString());
                heading(worker, previous);
                walk(worker, previous);
                return false;
            }
            // Breaks the first solid or fluid-holding cell of the step, from the top down, one per
            // call.
            for (BlockPos obstruction : cells) {
                BlockState state = level.getBlockState(obstruction);
                if (state.isAir() || (state.getCollisionShape(level, obstruction).isEmpty()
                        && state.getFluidState().isEmpty())) continue;
                // Farther than 3 blocks (distSqr 9) from the obstruction, the worker moves into
                // working range first.
                if (worker.distanceToSqr(Vec3.atCenterOf(obstruction)) > 9.0) {
                    TRACE.put(worker,
                            "approach route obstruction " + obstruction.toShortString());
                    heading(worker, obstruction);
                    CoreMovement.moveToWorkPosition(worker, obstruction);
                    return false;
                }
                // If the worker's body overlaps the cell or the one above it, the worker backs
                // into the previous step before breaking.
                if (worker.getBoundingBox().intersects(new AABB(obstruction)
                        .expandTowards(0.0, 1.0, 0.0))) {
                    standBack(worker, previous, obstruction);
                    return false;
                }
                CoreTraffic.requestClearance(worker, obstruction);
                TRACE.put(worker,
                        "clear route obstruction " + obstruction.toShortString());
                clearNatural(worker, core, obstruction,
                        core.initialSphere().reclaimingAccess());
                // Counts as work only if the block is really gone. clearNatural may decline, or
                // may still be waiting on breaking progress.
                if (level.getBlockState(obstruction).isAir()) UnitMind.worked(worker);
                return false;
            }
            // The step is clear but its floor lacks a sturdy top, so a cobblestone tread is laid
            // under the foot.
            if (!floorReady) {
                BlockState state = level.getBlockState(floor);
                // && binds tighter than ||, so the site is unusable if it is solid and not
                // replaceable, or holds fluid, or has a block entity.
                if (!state.isAir() && !state.canBeReplaced()
                        || !state.getFluidState().isEmpty()
                        || level.getBlockEntity(floor) != null) {
                    TRACE.put(worker, "route tread site unusable "
                            + floor.toShortString() + " " + state.getBlock());
                    return false;
                }
                if (worker.distanceToSqr(Vec3.atCenterOf(floor)) > 9.0) {
                    TRACE.put(worker, "walking to route tread " + floor.toShortString());
                    heading(worker, floor);
                    CoreMovement.moveToWorkPosition(worker, floor);
                    return false;
                }
                // Does not put back a tread this worker recently reclaimed. The route then waits
                // instead of refilling it.
                if (rebuildsReclaimedTread(worker, core, floor)) {
                    TRACE.put(worker,
                            "not rebuilding reclaimed tread " + floor.toShortString());
                    return false;
                }
                if (SharedStorage.count(worker.inventory(), Items.COBBLESTONE) == 0) {
                    TRACE.put(worker,
                            "needs cobblestone for route tread " + floor.toShortString());
                    // The only true return in the route loop: the tread cannot be laid without
                    // cobblestone.
                    return true;
                }
                // Never lays a block into the worker's own box. It steps back first.
                if (worker.getBoundingBox().intersects(new AABB(floor))) {
                    standBack(worker, previous, floor);
                    return false;
                }
                if (!level.getEntitiesOfClass(LivingEntity.class, new AABB(floor),
                        entity -> entity != worker && entity.isAlive()).isEmpty()) {
                    CoreTraffic.requestClearance(worker, floor);
                    return false;
                }
                // Flag 3 notifies neighbours and sends the change to clients. Cobblestone is
                // taken, access recorded and the foot reserved only when the placement succeeded.
                if (level.setBlock(floor, Blocks.COBBLESTONE.defaultBlockState(), 3)) {
                    UnitBlockPlacing.placed(worker, floor);
                    SharedStorage.take(worker.inventory(), Items.COBBLESTONE, 1);
                    rememberLaid(core, floor, true);
                    core.setChanged();
                    CoreTraffic.reserve(worker, foot);
                    UnitMind.worked(worker);
                }
                return false;
            }
            // The floor is sturdy and the cells are open, yet the worker cannot stand on the foot,
            // likely due to a unit there, so clearance is requested.
            TRACE.put(worker, "route step blocked " + foot.toShortString());
            CoreTraffic.requestClearance(worker, foot);
            return false;
        }
        // Every step is already walkable, so the worker walks straight to the route's last cell.
        TRACE.put(worker, "walking the route to " + route.get(route.size() - 1).toShortString());
        heading(worker, route.get(route.size() - 1));
        walk(worker, route.get(route.size() - 1));
        return false;
    }

    /** Walks to a nearby standing spot from which the target can be reached. */
    private static boolean approachTarget(CoreWorkerEntity worker, CoreBlockEntity core, BlockPos target) {
        List<BlockPos> approaches = new ArrayList<>();
        double half = worker.getBbWidth() / 2.0;
        // Candidates come from the 5×5×5 cube around the target. The next line keeps only those
        // whose bottom centre lies within 2.5 blocks (2.5² = 6.25) of the target's centre.
        for (BlockPos pos : BlockPos.betweenClosed(target.offset(-2, -2, -2), target.offset(2, 2, 2))) {
            Vec3 feet = Vec3.atBottomCenterOf(pos);
            if (Vec3.atBottomCenterOf(pos).distanceToSqr(Vec3.atCenterOf(target)) > 6.25) continue;
            // Skips the cell right on top of the target, so the worker never stands on the block
            // it will work on.
            if (pos.below().equals(target)) continue;
            // The body standing there must not overlap the target block.
            if (new AABB(feet.x - half, feet.y, feet.z - half, feet.x + half, feet.y + worker.getBbHeight(),
                    feet.z + half).intersects(new AABB(target))) continue;
            if (!CoreMovement.canStandForWork(worker, pos)
                    || !CoreTraffic.available(worker, pos)) continue;
            // A spot is kept only if it is standable, not taken by another unit, and the harvest
            // reach check passes from it.
            if (!CoreHarvestReach.canReachFrom(worker, pos, target)) continue;
            approaches.add(pos.immutable());
        }
        // Prefer spots whose floor is not awaiting excavation, then the nearest.
        approaches.sort(Comparator
                .<BlockPos>comparingInt(pos -> core.initialSphere()
                        .pendingExcavation(core, pos.below()) ? 1 : 0)
                .thenComparingDouble(pos -> worker.distanceToSqr(Vec3.atBottomCenterOf(pos))));
        for (BlockPos pos : approaches) {
            if (!CoreHarvestReach.moveToFooting(worker, pos)) continue;
            TRACE.put(worker, "approaching " + pos.toShortString());
            return true;
        }
        return false;
    }

    /** While clearing or building, reaches targets two to eight blocks above the floor from a
     *  single tread laid near them, or else from a stair. */
    private static boolean interiorStep(CoreWorkerEntity worker, CoreBlockEntity core, BlockPos target) {
        boolean clearing = core.initialSphere().stage() == ColonyInitialSphere.Stage.CLEAR;
        // Only during the CLEAR and BUILD stages does this apply.
        if (!clearing && core.initialSphere().stage() != ColonyInitialSphere.Stage.BUILD) return false;
        int floorTop = core.seat().getY();
        // Handles targets two to eight blocks above the floor. For example, with the seat at y=64,
        // targets from y=66 to y=72.
        if (target.getY() < floorTop + 2 || target.getY() > floorTop + 8) return false;
        BlockState harvestState = worker.level().getBlockState(target);
        // Logs and leaves are measured with the tree reach, everything else with the tread reach.
        boolean treeBlock = harvestState.is(BlockTags.LOGS)
                || ColonyInitialSphere.naturalLeaves(harvestState);
        ServerLevel level = (ServerLevel) worker.level();

        // Owned treads are preferred over cells that still need a block laid.
        BlockPos best = null;
        double nearest = Double.MAX_VALUE;
        // Candidate treads lie in the 5×5 square around the target at the seat's height. The
        // worker would stand on the cell above the tread.
        for (BlockPos tread : BlockPos.betweenClosed(target.offset(-2, 0, -2).atY(floorTop),
                target.offset(2, 0, 2).atY(floorTop))) {
            BlockPos footing = tread.above();
            boolean standing = core.initialSphere().ownsAccess(tread);
            // Treads must be within 7 blocks (distSqr < 49) of the seat.
            if (tread.distSqr(core.seat()) >= 49.0) continue;
            // A tread this sphere does not own must be replaceable, so a block can be laid there.
            if (!standing && !level.getBlockState(tread).canBeReplaced()) continue;
            if (!level.getBlockState(tread.below()).isFaceSturdy(level, tread.below(), Direction.UP)) continue;
            if (!level.getBlockState(footing).isAir()
                    || !level.getBlockState(footing.above()).isAir()) continue;
            // Tread and footing need sturdy support below, two air cells of headroom, no block
            // entity, and must not be the seat cell.
            if (level.getBlockEntity(tread) != null || tread.equals(core.seat())) continue;
            Vec3 eyes = Vec3.atBottomCenterOf(footing).add(0.0, worker.getEyeHeight(), 0.0);
            if (!inPlayerReach(worker, eyes, target, treeBlock)) continue;
            // A tread that is not yet owned costs 64 more. For example, an owned tread 6 blocks
            // away (36) beats an empty cell one block away (1 + 64 = 65).
            double distance = worker.distanceToSqr(Vec3.atCenterOf(tread))
                    + (standing ? 0.0 : 64.0);
            if (distance < nearest) { nearest = distance; best = footing.immutable(); }
        }
        if (best == null) return stairStep(worker, core, target, treeBlock);
        BlockPos tread = best.below();
        // Standing on the chosen footing, on the ground and not sunk below it, the worker stays
        // put. True tells move not to act further.
        if (worker.getBoundingBox().intersects(new AABB(best)) && worker.onGround()
                && worker.getY() >= best.getY() - 0.01) {
            TRACE.put(worker, "standing on its interior tread " + tread.toShortString());
            return true;
        }
        // The tread cell is still replaceable, so a block must be laid before stepping onto it.
        if (level.getBlockState(tread).canBeReplaced()) {
            if (worker.distanceToSqr(Vec3.atCenterOf(tread)) > 9.0) {
                TRACE.put(worker, "walking to lay an interior tread at " + tread.toShortString());
                CoreMovement.moveToWorkPosition(worker, tread);
                return true;
            }
            if (worker.getBoundingBox().intersects(new AABB(tread))) {
                // Step off the cell before laying a block into it.
                CoreMovement.moveToWorkPosition(worker,
                        tread.relative(Direction.Plane.HORIZONTAL.getRandomDirection(worker.getRandom())));
                return true;
            }
            if (!level.getEntitiesOfClass(LivingEntity.class, new AABB(tread),
                    entity -> entity != worker && entity.isAlive()).isEmpty()) {
                CoreTraffic.requestClearance(worker, tread);
                return true;
            }
            if (SharedStorage.count(worker.inventory(), Items.COBBLESTONE) == 0) {
                // Flags the shortage so move reports it once through NEEDS_COBBLE.
                needsCobble(worker, tread);
                return true;
            }
            // If the block could not be set, false lets move go on to the tunnel and route
            // handling.
            if (!level.setBlock(tread, Blocks.COBBLESTONE.defaultBlockState(), 3)) return false;
            UnitBlockPlacing.placed(worker, tread);
            SharedStorage.take(worker.inventory(), Items.COBBLESTONE, 1);
            rememberLaid(core, tread, true);
            core.setChanged();
            UnitMind.worked(worker);
            TRACE.put(worker, "laid an interior tread at " + tread.toShortString());
            return true;
        }
        // With the tread already solid, the worker walks onto it. If no path exists, a stair is
        // tried instead.
        if (CoreHarvestReach.moveToFooting(worker, best)) {
            TRACE.put(worker, "stepping onto its interior tread " + tread.toShortString());
            return true;
        }
        return stairStep(worker, core, target, treeBlock);
    }

    /** Keeps working the committed stair, or picks the cheapest fitting stair from whose top
     *  the target is in reach. */
    private static boolean stairStep(CoreWorkerEntity worker, CoreBlockEntity core, BlockPos target, boolean treeBlock) {
        int floorTop = core.seat().getY();
        ServerLevel level = (ServerLevel) worker.level();
        StairChoice kept = STAIRS.get(worker);
        // Reuses the committed stair only for the same target, and only while its cells still fit
        // and its top still reaches the target.
        if (kept != null && kept.target().equals(target)) {
            List<BlockPos> cells = stairCells(level, core, kept.base(), kept.side(), kept.height());
            Vec3 eyes = Vec3.atBottomCenterOf(kept.base().above(kept.height()))
                    .add(0.0, worker.getEyeHeight(), 0.0);
            if (cells != null && inPlayerReach(worker, eyes, target, treeBlock)) {
                if (!stairInUse(level, worker, cells)) {
                    // Clears any waiting marker before working again.
                    if (kept.waitingSince() >= 0L) STAIRS.put(worker, kept.waiting(-1L));
                    // A failed build gives the stair up and remembers the failure.
                    if (workStair(worker, core, level, cells, kept.height())) return true;
                    // A stair that cannot be worked is recorded as failed for 600 ticks and the
                    // commitment dropped. False lets move try other ways.
                    stairFailed(worker, kept.target(), kept.base(), kept.side(), kept.height(),
                            level.getGameTime());
                    STAIRS.remove(worker);
                    return false;
                }
                // Wait up to 200 ticks for another unit to leave the stair.
                long waited = kept.waitingSince() < 0L
                        ? 0L : level.getGameTime() - kept.waitingSince();
                if (waited < 200L) {
                    if (kept.waitingSince() < 0L) {
                        STAIRS.put(worker, kept.waiting(level.getGameTime()));
                    }
                    TRACE.put(worker,
                            "waiting for the unit on its stair at " + kept.base().toShortString());
                    return true;
                }
            }
        }
        // Also reached when the kept stair no longer fits, is out of reach, or the wait ran out.
        STAIRS.remove(worker);
        long now = level.getGameTime();
        // After a search found nothing, searching again waits a while.
        Long retry = STAIR_RETRY.get(worker);
        // STAIR_RETRY holds a game time 40 ticks after an empty search. Until then no new search
        // runs.
        if (retry != null && now < retry) return false;
        int inReach = 0, fits = 0, free = 0, failed = 0;
        // Lower score wins: fewer blocks to lay, a lower stair, not standing on it, nearer.
        List<BlockPos> bestStair = null;
        Direction bestSide = null;
        int bestHeight = 0;
        double bestScore = Double.MAX_VALUE;
        BlockPos own = worker.blockPosition();
        // Tries stair heights 2 to 4 on every base in the 7×7 square around the target at floor
        // level, facing each of the four horizontal sides.
        for (int height = 2; height <= 4; height++) {
            for (BlockPos base : BlockPos.betweenClosed(target.offset(-3, 0, -3).atY(floorTop),
                    target.offset(3, 0, 3).atY(floorTop))) {
                List<List<BlockPos>> fitting = new ArrayList<>();
                List<Direction> sides = new ArrayList<>();
                for (Direction side : Direction.Plane.HORIZONTAL) {
                    List<BlockPos> cells = stairCells(level, core, base.immutable(), side, height);
                    if (cells != null) { fitting.add(cells); sides.add(side); }
                }
                if (fitting.isEmpty()) continue;
                // fits counts every fitting stair, even one whose top is out of reach. inReach
                // counts bases, not stairs.
                fits += fitting.size();
                Vec3 eyes = Vec3.atBottomCenterOf(base.above(height))
                        .add(0.0, worker.getEyeHeight(), 0.0);
                if (!inPlayerReach(worker, eyes, target, treeBlock)) continue;
                inReach++;
                for (int index = 0; index < fitting.size(); index++) {
                    List<BlockPos> cells = fitting.get(index);
                    // Skips a stair with a unit on it, or whose base another live worker has
                    // committed to.
                    if (stairInUse(level, worker, cells) || pinnedByAnother(worker, cells.get(0))) continue;
                    if (failedLately(worker, target, cells.get(0), sides.get(index), height, now)) {
                        failed++;
                        continue;
                    }
                    free++;
                    long laid = cells.stream().filter(cell -> level.getBlockState(cell).canBeReplaced()).count();
                    boolean onIt = cells.stream().anyMatch(cell -> cell.getX() == own.getX() && cell.getZ() == own.getZ());
                    // Example: a stair 3 high with 2 cells to lay, the worker off it and 4 blocks²
                    // away, scores 2×64 + 3×4 + 0 + 4 = 144. A cell still to lay outweighs a unit
                    // of height or most distances.
                    double score = laid * 64.0 + height * 4.0 + (onIt ? 64.0 : 0.0)
                            + worker.distanceToSqr(Vec3.atCenterOf(base));
                    if (score < bestScore) {
                        bestScore = score; bestStair = cells; bestSide = sides.get(index); bestHeight = height;
                    }
                }
            }
        }
        if (bestStair != null) {
            // Commits to the best stair with no waiting marker, then works it at once.
            STAIRS.put(worker, new StairChoice(target.immutable(), bestStair.get(0), bestSide, bestHeight, -1L));
            if (workStair(worker, core, level, bestStair, bestHeight)) {
                STAIR_WHY.remove(worker); return true;
            }
            stairFailed(worker, target, bestStair.get(0), bestSide, bestHeight, now);
            STAIRS.remove(worker); return false;
        }
        // Counters in the reason text: bases whose tops reach the target, stairs that fit, and
        // stairs neither in use, claimed nor failed lately.
        STAIR_WHY.put(worker, "no stair for " + target.toShortString() + ": tops in reach " + inReach
                + ", fitting " + fits + ", free " + free + (failed > 0 ? ", failed lately " + failed : ""));
        STAIR_RETRY.put(worker, now + 40L);
        return false;
    }

    // Stairs that failed recently are skipped until their entry expires.
    private record FailedStair(BlockPos target, BlockPos base, Direction side, int height) {}
    /**
     * For each worker, maps a failed stair (target, base, side, height) to the game time until
     * which it is skipped.
     */
    private static final Map<CoreWorkerEntity, Map<FailedStair, Long>> FAILED_STAIRS = new WeakHashMap<>();
    private static final long FAILED_STAIR_TICKS = 600L;

    private static void stairFailed(CoreWorkerEntity worker, BlockPos target, BlockPos base, Direction side,
                                    int height, long now) {
        Map<FailedStair, Long> failed = FAILED_STAIRS.computeIfAbsent(worker, ignored -> new HashMap<>());
        // Expired entries are pruned only here, when a new failure is recorded.
        failed.values().removeIf(until -> until <= now);
        failed.put(new FailedStair(target.immutable(), base.immutable(), side, height), now + FAILED_STAIR_TICKS);
    }

    private static boolean failedLately(CoreWorkerEntity worker, BlockPos target, BlockPos base,
                                        Direction side, int height, long now) {
        Map<FailedStair, Long> failed = FAILED_STAIRS.get(worker);
        if (failed == null || failed.isEmpty()) return false;
        // The lookup relies on record equality across all four components, with positions compared
        // by coordinates.
        Long until = failed.get(new FailedStair(target, base, side, height));
        return until != null && until > now;
    }

    // Where each builder is walking to stand beside the stair it builds.
    private static final Map<CoreWorkerEntity, BlockPos> BUILDER_SPOTS = new WeakHashMap<>();
    private static final Map<CoreWorkerEntity, Long> STAIR_RETRY = new WeakHashMap<>();
    /** The reason the last pass built no stair. Cleared on success. */
    public static final Map<CoreWorkerEntity, String> STAIR_WHY = new WeakHashMap<>();
    /** The stair a worker is committed to. waitingSince is when it found the stair occupied,
     *  or -1 when it is not waiting. */
    private record StairChoice(BlockPos target, BlockPos base, Direction side, int height,
                               long waitingSince) {
        /**
         * Returns a copy with a new waitingSince. Pass -1 to clear it.
         */
        StairChoice waiting(long since) {
            return new StairChoice(target, base, side, height, since);
        }
    }

    /** Whether another live worker is committed to a stair on this base. */
    private static boolean pinnedByAnother(CoreWorkerEntity worker, BlockPos base) {
        // Scans every commitment. A worker that is dead but still in the map does not count.
        for (var entry : STAIRS.entrySet()) {
            if (entry.getKey() != worker && entry.getKey().isAlive()
                    && entry.getValue().base().equals(base)) return true;
        }
        return false;
    }
    /**
     * Written by stairStep. It is removed whenever the stair is given up or the kept stair no
     * longer applies.
     */
    private static final Map<CoreWorkerEntity, StairChoice> STAIRS = new WeakHashMap<>();

    /** Lays one missing stair block or climbs the stair; returns false when the stair cannot be
     *  worked any further. */
    private static boolean workStair(CoreWorkerEntity worker, CoreBlockEntity core,
                                     ServerLevel level, List<BlockPos> stair, int height) {
        // The footing is the cell above the stair's tallest column, where the worker stands to
        // reach the target.
        BlockPos footing = stair.get(0).above(height);
        if (worker.getBoundingBox().intersects(new AABB(footing))
                && worker.onGround() && worker.getY() >= footing.getY() - 0.01) {
            TRACE.put(worker, "standing on its " + height + "-high step at "
                    + stair.get(0).toShortString());
            return true;
        }
        // Cells stay in stairCells' layer order, so placement is tried lowest layer first.
        List<BlockPos> missing = stair.stream().filter(cell -> level.getBlockState(cell).canBeReplaced()).toList();
        if (!missing.isEmpty()) {
            if (SharedStorage.count(worker.inventory(), Items.COBBLESTONE) == 0) {
                needsCobble(worker, missing.get(0));
                return true;
            }
            // Lays blocks only while on the ground with no path running. Otherwise it falls
            // through to walking beside the stair.
            if (worker.onGround() && worker.getNavigation().isDone()) {
                for (BlockPos cell : missing) {
                    // Never lay a block into the worker's own column.
                    if (worker.getBoundingBox().intersects(new AABB(cell))) continue;
                    // Also skips any cell in the worker's own column, even one above its box.
                    if (cell.getX() == worker.blockPosition().getX() && cell.getZ() == worker.blockPosition().getZ()) continue;
                    // A cell is laid only if it is in tread reach from the worker's actual eyes.
                    if (!ColonyInitialSphere.treadInReachFrom(worker, worker.getEyePosition(), cell)) continue;
                    if (!level.getEntitiesOfClass(LivingEntity.class, new AABB(cell),
                            entity -> entity != worker && entity.isAlive()).isEmpty()) {
                        CoreTraffic.requestClearance(worker, cell);
                        return true;
                    }
                    if (!level.setBlock(cell, Blocks.COBBLESTONE.defaultBlockState(), 3)) {
                        // A failed setBlock abandons the stair, and stairStep records it as
                        // failed.
                        STAIR_WHY.put(worker, "could not set " + cell.toShortString());
                        return false;
                    }
                    UnitBlockPlacing.placed(worker, cell);
                    SharedStorage.take(worker.inventory(), Items.COBBLESTONE, 1);
                    rememberLaid(core, cell, true);
                    core.setChanged();
                    UnitMind.worked(worker);
                    TRACE.put(worker, "laid a " + height + "-high step block at " + cell.toShortString());
                    return true;
                }
            }
            // Nothing in reach: walk to a spot beside the stair.
            BlockPos going = BUILDER_SPOTS.get(worker);
            // Already on the way to the recorded spot: keep walking rather than search again.
            if (going != null && !worker.getNavigation().isDone()
                    && going.equals(worker.getNavigation().getTargetPos())) {
                TRACE.put(worker, "walking beside the " + height + "-high step it builds at "
                        + stair.get(0).toShortString());
                return true;
            }
            // The spot is chosen to reach only the first missing cell. Later cells may need
            // another spot.
            BlockPos spot = builderSpot(level, worker, core, stair, List.of(missing.get(0)));
            if (spot == null) {
                STAIR_WHY.put(worker, "no spot beside the " + height + "-high step at "
                        + stair.get(0).toShortString() + " for " + missing.get(0).toShortString());
                return false;
            }
            BUILDER_SPOTS.put(worker, spot);
            TRACE.put(worker, "walking beside the " + height + "-high step it builds at "
                    + stair.get(0).toShortString());
            if (CoreHarvestReach.moveToFooting(worker, spot)) return true;
            BUILDER_SPOTS.remove(worker);
            STAIR_WHY.put(worker, "no way to the spot " + spot.toShortString()
                    + " beside the " + height + "-high step at " + stair.get(0).toShortString()
                    + " from " + worker.blockPosition().toShortString());
            return false;
        }
        // The stair is complete: climb onto its top.
        if (CoreHarvestReach.moveToFooting(worker, footing)) {
            TRACE.put(worker, "climbing its " + height + "-high step at " + stair.get(0).toShortString());
            return true;
        }
        STAIR_WHY.put(worker, "no way up its " + height + "-high step at "
                + stair.get(0).toShortString() + " to " + footing.toShortString()
                + " from " + worker.blockPosition().toShortString());
        return false;
    }

    /** Cells of a stair whose tallest column stands on base and which steps down along side,
     *  listed layer by layer. Null if any cell cannot be built, lacks support or headroom, or
     *  lies too near or on the core seat. */
    private static @Nullable List<BlockPos> stairCells(ServerLevel level, CoreBlockEntity core,
                                                       BlockPos base, Direction side, int height) {
        // Example: height 3 stepping EAST from base B. Columns B, B+1 and B+2 hold 3, 2 and 1
        // blocks. The list is B, B+1, B+2 at layer 0, then B↑1 and (B+1)↑1, then B↑2: six cells,
        // the base first.
        List<List<BlockPos>> byLayer = new ArrayList<>();
        for (int layer = 0; layer < height; layer++) byLayer.add(new ArrayList<>());
        for (int offset = 0; offset < height; offset++) {
            BlockPos column = base.relative(side, offset);
            int blocks = height - offset;
            // Every column must lie within 7 blocks (distSqr < 49) of the seat, and never on the
            // seat cell.
            if (column.distSqr(core.seat()) >= 49.0 || column.equals(core.seat())) return null;
            // Each column needs a sturdy top on the block under it.
            if (!level.getBlockState(column.below()).isFaceSturdy(level, column.below(), Direction.UP)) return null;
            for (int layer = 0; layer < blocks; layer++) {
                BlockPos cell = column.above(layer);
                // Each cell must be within the radius, and either fillable (replaceable, dry, no
                // block entity) or already owned access.
                if (cell.distSqr(core.seat()) >= 49.0
                        || (!buildableTread(level, cell) && !core.initialSphere().ownsAccess(cell))) return null;
                byLayer.get(layer).add(cell.immutable());
            }
            // Two blocks of air above each column, and a third above every column but the first.
            if (column.above(blocks).distSqr(core.seat()) >= 49.0
                    || !level.getBlockState(column.above(blocks)).isAir()
                    || !level.getBlockState(column.above(blocks + 1)).isAir()) return null;
            // For columns after the first, the third air cell gives headroom for stepping up from
            // that column onto the next higher one.
            if (offset > 0 && (column.above(blocks + 2).distSqr(core.seat()) >= 49.0
                    || !level.getBlockState(column.above(blocks + 2)).isAir())) return null;
        }
        List<BlockPos> cells = new ArrayList<>();
        byLayer.forEach(cells::addAll);
        return cells;
    }

    /** The nearest standable, available spot off the stair's columns from which every missing
     *  cell is in reach. */
    private static @Nullable BlockPos builderSpot(ServerLevel level, CoreWorkerEntity worker,
                                                  CoreBlockEntity core, List<BlockPos> stair,
                                                  List<BlockPos> missing) {
        // The stair's columns are keyed by x and z packed into a long at y 0, so no spot is chosen
        // on top of any stair column at any height.
        Set<Long> columns = stair.stream().map(cell -> cell.atY(0).asLong())
                .collect(Collectors.toSet());
        BlockPos base = stair.get(0);
        BlockPos best = null;
        double nearest = Double.MAX_VALUE;
        // Spots come from a 7×7 square around the base, from the base's height to two above it.
        for (BlockPos spot : BlockPos.betweenClosed(base.offset(-3, 0, -3), base.offset(3, 2, 3))) {
            if (columns.contains(spot.atY(0).asLong())) continue;
            if (spot.distSqr(core.seat()) >= 49.0 || spot.equals(core.seat())
                    || level.getBlockEntity(spot.below()) != null) continue;
            if (!CoreMovement.canStandForWork(worker, spot)
                    || !CoreTraffic.available(worker, spot)) continue;
            Vec3 eyes = Vec3.atBottomCenterOf(spot).add(0.0, worker.getEyeHeight(), 0.0);
            // eyes is where the worker's eyes would be when standing at this spot. Every given
            // cell must be in tread reach from there.
            if (!missing.stream().allMatch(cell -> ColonyInitialSphere.treadInReachFrom(worker, eyes, cell))) continue;
            double distance = worker.distanceToSqr(Vec3.atBottomCenterOf(spot));
            if (distance < nearest) { nearest = distance; best = spot.immutable(); }
        }
        return best;
    }

    private static boolean stairInUse(ServerLevel level, CoreWorkerEntity worker, List<BlockPos> cells) {
        for (BlockPos cell : cells) {
            // Looks for any other live entity in the two cells above any stair cell, covering both
            // finished treads and unlaid ones.
            if (!level.getEntitiesOfClass(LivingEntity.class,
                    new AABB(cell.above()).expandTowards(0.0, 1.0, 0.0),
                    other -> other != worker && other.isAlive()).isEmpty()) {
                return true;
            }
        }
        return false;
    }

    private static boolean inPlayerReach(CoreWorkerEntity worker, Vec3 eyes, BlockPos target, boolean treeBlock) {
        // Logs and leaves use the tree reach check, and every other block the tread reach check.
        return treeBlock ? ColonyInitialSphere.treeInReachFrom(worker, eyes, target)
                             : ColonyInitialSphere.treadInReachFrom(worker, eyes, target);
    }

    // Workers that ran out of cobblestone for an interior step.
    private static final Set<CoreWorkerEntity> NEEDS_COBBLE =
            Collections.newSetFromMap(new WeakHashMap<>());

    private static void needsCobble(CoreWorkerEntity worker, BlockPos cell) {
        NEEDS_COBBLE.add(worker);
        TRACE.put(worker, "needs cobblestone for an interior step at " + cell.toShortString());
    }

    /**
     * A cell accepts a new block only when it is replaceable, holds no fluid and has no block
     * entity.
     */
    private static boolean buildableTread(ServerLevel level, BlockPos pos) {
        return level.getBlockState(pos).canBeReplaced()
                && level.getFluidState(pos).isEmpty()
                && level.getBlockEntity(pos) == null;
    }

    private static boolean reuseSavedAccess(CoreWorkerEntity worker, CoreBlockEntity core, BlockPos target) {
        // Only applies when the worker is not below the floor and at least 64 access blocks are
        // recorded.
        if (worker.getY() < core.seat().getY() - 0.25 || core.initialSphere().accessBlockCount() < 64) return false;
        // Saved access is only reused for targets below the floor.
        if (target.getY() >= core.seat().getY()) return false;
        // Candidates are the cells above recorded access blocks that are no higher than the
        // worker, more than a block away, standable and free. The 32 nearest the target are tried
        // in that order, and the first with a reachable path is taken at speed 1.05.
        List<BlockPos> savedApproaches = core.initialSphere().accessBlockPositions().stream()
                .map(BlockPos::above)
                .filter(pos -> pos.getY() <= worker.blockPosition().getY())
                .filter(pos -> worker.distanceToSqr(Vec3.atBottomCenterOf(pos)) > 1.0)
                .filter(pos -> CoreMovement.canStandForWork(worker, pos)
                        && CoreTraffic.available(worker, pos))
                .sorted(Comparator.comparingDouble(pos -> pos.distSqr(target)))
                .limit(32)
                .toList();
        for (BlockPos pos : savedApproaches) {
            Path path = worker.getNavigation().createPath(pos, 0);
            if (path != null && path.canReach()) {
                TRACE.put(worker, "reusing saved access " + pos.toShortString());
                CoreTraffic.reserve(worker, pos);
                worker.getNavigation().moveTo(path, 1.05);
                return true;
            }
        }
        return false;
    }

    /** Works toward a target below the floor one local step at a time. Returns -1 when not
     *  applicable, 1 when cobblestone is needed, 0 otherwise. */
    private static int tunnelBelowFloor(CoreWorkerEntity worker, CoreBlockEntity core, BlockPos target) {
        // Applies only to targets below the floor, and only while reclaiming access or in the
        // CLEAR or LEVEL stage. Otherwise -1 lets move try a route.
        if (target.getY() >= core.seat().getY()
                || (!core.initialSphere().reclaimingAccess()
                && core.initialSphere().stage() != ColonyInitialSphere.Stage.CLEAR
                && core.initialSphere().stage() != ColonyInitialSphere.Stage.LEVEL)) {
            TRACE.put(worker, "tunnel not applicable");
            return -1;
        }
        ServerLevel level = (ServerLevel) worker.level();
        BlockPos current = worker.blockPosition();
        int dx = target.getX() - current.getX();
        int dz = target.getZ() - current.getZ();
        // Within two blocks on both horizontal axes and already in reach, there is no step to
        // take. The target is left to be cleared by the worker's other work.
        if (Math.abs(dx) <= 2 && Math.abs(dz) <= 2
                && CoreHarvestReach.canReach(worker, target)) {
            TRACE.put(worker, "waiting for reachable target clearance");
            return 0;
        }
        // Plans a single step toward the target, reusing a committed step when it still holds.
        BlockPos foot = nextLocalStep(worker, core, target, false);
        if (foot == null) {
            TRACE.put(worker, "no safe local route");
            return 0;
        }
        // The step must be in a loaded chunk and leave room for floor and head within build
        // height.
        if (!level.hasChunkAt(foot) || foot.getY() < level.getMinBuildHeight() + 1
                || foot.getY() + 2 >= level.getMaxBuildHeight()) {
            TRACE.put(worker, "step outside loaded/buildable terrain " + foot.toShortString());
            return 0;
        }
        List<BlockPos> obstructions = stepCells(worker, current, foot);
        for (BlockPos obstruction : obstructions) {
            // The target itself is not broken as an obstruction.
            if (obstruction.equals(target)) continue;
            BlockState state = level.getBlockState(obstruction);
            if (state.isAir()
                    || (state.getCollisionShape(level, obstruction).isEmpty()
                    && state.getFluidState().isEmpty())) continue;
            // If the body overlaps the cell or the one above, the worker backs off before breaking
            // it.
            if (worker.getBoundingBox().intersects(
                    new AABB(obstruction).expandTowards(0.0, 1.0, 0.0))) {
                TRACE.put(worker, "backing away from obstruction " + obstruction.toShortString());
                standBack(worker, current, obstruction);
                return 0;
            }
            CoreTraffic.requestClearance(worker, obstruction);
            TRACE.put(worker, "clearing obstruction " + obstruction.toShortString()
                    + " " + state.getBlock());
            clearNatural(worker, core, obstruction, core.initialSphere().reclaimingAccess());
            return 0;
        }
        BlockPos floor = foot.below();
        // The step is open, but its floor has no sturdy top, so support must be laid there.
        if (!level.getBlockState(floor).isFaceSturdy(level, floor, Direction.UP)) {
            // Support is only laid into air or replaceable, dry cells without a block entity.
            BlockState state = level.getBlockState(floor);
            if ((state.isAir() || state.canBeReplaced())
                    && state.getFluidState().isEmpty()
                    && level.getBlockEntity(floor) == null) {
                if (rebuildsReclaimedTread(worker, core, floor)) {
                    TRACE.put(worker, "not rebuilding reclaimed tread " + floor.toShortString());
                    return 0;
                }
                // Returns 1 only here: support is needed but no cobblestone is carried.
                if (SharedStorage.count(worker.inventory(), Items.COBBLESTONE) == 0) {
                    TRACE.put(worker, "needs cobblestone at " + floor.toShortString());
                    return 1;
                }
                if (worker.getBoundingBox().intersects(new AABB(floor))) {
                    TRACE.put(worker, "backing away before support " + floor.toShortString());
                    standBack(worker, current, floor);
                    return 0;
                }
                if (!level.getEntitiesOfClass(LivingEntity.class, new AABB(floor),
                        entity -> entity != worker && entity.isAlive()).isEmpty()) {
                    TRACE.put(worker, "support occupied " + floor.toShortString());
                    CoreTraffic.requestClearance(worker, floor);
                    return 0;
                }
                // Records the support as access and reserves the step on success. On failure only
                // a trace is written and the worker tries again next call.
                if (level.setBlock(floor, Blocks.COBBLESTONE.defaultBlockState(), 3)) {
                    UnitBlockPlacing.placed(worker, floor);
                    SharedStorage.take(worker.inventory(), Items.COBBLESTONE, 1);
                    rememberLaid(core, floor, true);
                    core.setChanged();
                    CoreTraffic.reserve(worker, foot);
                    TRACE.put(worker, "placed support " + floor.toShortString());
                } else {
                    TRACE.put(worker, "setBlock rejected support " + floor.toShortString());
                }
                return 0;
            }
            TRACE.put(worker, "invalid support site " + floor.toShortString()
                    + " " + state.getBlock());
            return 0;
        }
        // The step is open and supported, so the worker walks onto it.
        TRACE.put(worker, "walking to " + foot.toShortString());
        walk(worker, foot);
        return 0;
    }

    private static BlockPos nextLocalStep(CoreWorkerEntity worker, CoreBlockEntity core,
                                          BlockPos target, boolean escaping) {
        BlockPos start = worker.blockPosition();
        // Owned access may be cut through while reclaiming, or when escaping during the BUILD
        // stage.
        boolean reclaim = core.initialSphere().reclaimingAccess()
                || escaping && core.initialSphere().stage() == ColonyInitialSphere.Stage.BUILD;
        StepIntent previous = STEPS.get(worker);
        // The previous step is reused only for the same target, before it lapses, while the worker
        // is more than 0.2 blocks (0.04 squared) from it, within 2 Manhattan blocks, and still
        // passable.
        if (previous != null && previous.target().equals(target)
                && previous.expires() > worker.tickCount
                && worker.distanceToSqr(Vec3.atBottomCenterOf(previous.foot())) > 0.04
                && start.distManhattan(previous.foot()) <= 2
                && passableStep(worker, core, start, previous.foot(), reclaim)) {
            return previous.foot();
        }
        STEPS.remove(worker);
        // The A* goal is any cell other than the start. Walking to a target, it must be within 2
        // blocks (distSqr ≤ 4), no more than one above the target, and not on top of it. Escaping,
        // it must be within 3 blocks (≤ 9) and not below the target.
        var result = BoundedAStarSearch.<BlockPos>search(start, pos -> !pos.equals(start)
                        && pos.distSqr(target) <= (escaping ? 9 : 4)
                        && (escaping ? pos.getY() >= target.getY()
                        : pos.getY() <= target.getY() + 1 && !pos.below().equals(target)),
                pos -> Math.sqrt(pos.distSqr(target)), from -> {
                    List<BoundedAStarSearch.Move<BlockPos>> moves = new ArrayList<>(12);
                    // Neighbours are the four horizontal cells at the same height, one up or one
                    // down, giving 12 moves. All stay within 12 blocks (distSqr 144) of the start
                    // and must pass passableStep.
                    for (Direction direction : Direction.Plane.HORIZONTAL) {
                        for (int dy = -1; dy <= 1; dy++) {
                            BlockPos next = from.relative(direction).offset(0, dy, 0);
                            if (next.distSqr(start) > 144.0
                                    || !passableStep(worker, core, from, next, reclaim)) continue;
                            Level level = worker.level();
                            // Blocks to break and a missing floor make a step cost more.
                            double work = (level.getBlockState(next).isAir() ? 0 : 1)
                                    + (level.getBlockState(next.above()).isAir() ? 0 : 1)
                                    + (level.getBlockState(next.below()).isFaceSturdy(
                                    level, next.below(), Direction.UP) ? 0 : 2);
                            moves.add(new BoundedAStarSearch.Move<>(next,
                                    1.0 + Math.abs(dy) * 0.25 + work));
                        }
                    }
                    return moves;
                }, 512);
        // A path of fewer than two cells offers no next step.
        if (result.path().size() < 2) return null;
        BlockPos next = result.path().get(1);
        // Commits the first move for 160 worker ticks so later calls keep heading the same way.
        STEPS.put(worker, new StepIntent(target.immutable(), next, worker.tickCount + 160));
        return next;
    }

    private static boolean passableStep(CoreWorkerEntity worker, CoreBlockEntity core, BlockPos from, BlockPos foot,
                                        boolean reclaim) {
        // The foot must be loaded and in range, its cells breakable or open, and its floor sturdy
        // or fillable.
        if (!viableEgressStep(worker, core, foot)) return false;
        for (BlockPos pos : List.of(foot, foot.above())) {
            // The foot or head cell may be owned access only when reclaiming and no unit has
            // reserved the cell above it.
            if (core.initialSphere().ownsAccess(pos)
                    && (!reclaim || CoreTraffic.isReserved(worker.level(), pos.above()))) return false;
        }
        for (BlockPos ceiling : stepCells(worker, from, foot)) {
            // Skips the foot and head cells, which were already judged above.
            if (ceiling.getX() == foot.getX() && ceiling.getZ() == foot.getZ()
                    && ceiling.getY() <= foot.getY() + 1) continue;
            BlockState state = worker.level().getBlockState(ceiling);
            if (state.getCollisionShape(worker.level(), ceiling).isEmpty()) continue;
            // Other solid cells of the step must be owned access that may be reclaimed, or else
            // overworld stone, dirt, sand or gravel.
            if (core.initialSphere().ownsAccess(ceiling)) {
                if (!reclaim || CoreTraffic.isReserved(worker.level(), ceiling.above())) return false;
            } else if (!state.is(BlockTags.BASE_STONE_OVERWORLD) && !state.is(BlockTags.DIRT)
                    && !state.is(Blocks.SAND) && !state.is(Blocks.GRAVEL)) {
                return false;
            }
            // Never cuts through block entities, colony room blocks or reserved room construction.
            if (worker.level().getBlockEntity(ceiling) != null || core.isColonyRoomBlock(ceiling)
                    || core.isReservedRoomConstruction(ceiling)) return false;
        }
        return true;
    }

    public static boolean finishStep(CoreWorkerEntity worker) {
        StepIntent step = STEPS.get(worker);
        if (step == null) return false;
        // Arrived (on the ground within 0.2 blocks of the foot) or expired: the intent is dropped
        // and planning resumes.
        if (step.expires() <= worker.tickCount
                || (worker.onGround()
                && worker.distanceToSqr(Vec3.atBottomCenterOf(step.foot())) <= 0.04)) {
            STEPS.remove(worker);
            return false;
        }
        // Returns false while keeping the intent, so nextLocalStep can still revalidate it.
        if (!CoreMovement.canStandForWork(worker, step.foot())) return false;
        BlockPos current = worker.blockPosition();
        // A step up or down needs every cell of the move open, except the target, before walking
        // it.
        if (step.foot().getY() != current.getY()) {
            for (BlockPos way : stepCells(worker, current, step.foot())) {
                if (way.equals(step.target())) continue;
                if (!open(worker.level(), way)) return false;
            }
        }
        CoreTraffic.reserve(worker, step.foot());
        TRACE.put(worker, "finishing committed step " + step.foot().toShortString());
        // A new walk starts only when navigation is idle, so a running path is not restarted each
        // tick.
        if (worker.getNavigation().isDone()) walk(worker, step.foot());
        return true;
    }

    public static boolean escape(CoreWorkerEntity worker, CoreBlockEntity core) {
        // True whenever the worker is not yet at the core's level.
        return escapeProgress(worker, core) >= 0;
    }

    /**
     * One step back to the core's level. Returns -1 when already there, 1 when no way back was
     * found or cobblestone is needed, 0 otherwise.
     */
    public static int escapeProgress(CoreWorkerEntity worker, CoreBlockEntity core) {
        // Finishing a committed step and re-centring on real footing take priority over a new
        // return move.
        if (finishStep(worker)) return 0;
        if (recoverFooting(worker)) return 0;
        return returnToSurface(worker, core);
    }

    /** Re-centers the worker over real support when it stands on an edge. */
    private static boolean recoverFooting(CoreWorkerEntity worker) {
        // CoreMovement decides whether the worker stands on an edge and starts the correction.
        boolean recovering = CoreMovement.recoverEdgeFooting(worker);
        if (recovering) {
            TRACE.put(worker, "centering on real supporting tread");
        }
        return recovering;
    }

    private static int returnToSurface(CoreWorkerEntity worker, CoreBlockEntity core) {
        // Already at the core's level, or just outside the site up to two blocks below it.
        if (Math.abs(worker.getY() - core.seat().getY()) <= 0.25) return -1;
        // Standing on the ground in a cell at the seat's y also counts as arrived.
        if (worker.onGround() && worker.blockPosition().getY() == core.seat().getY()) return -1;
        int below = core.seat().getY() - worker.getBlockY();
        // Just outside the site, standing zero to two blocks below the seat's level counts as
        // arrived.
        if (worker.onGround() && CoreWayfinder.outsideSite(core, worker.blockPosition())
                && below >= 0 && below <= 2) return -1;

        ServerLevel level = (ServerLevel) worker.level();
        long now = level.getGameTime();
        StairSearch last = STAIR_SEARCH.get(worker);
        UnitMind mind = UnitMind.peek(worker);
        // pinned is how long UnitMind reports the worker stuck as of now. stretch = now − pinned
        // names the current stuck stretch. Example: at tick 1000 with pinned 250, stretch is 750.
        // With no mind, pinned is 0 and stretch is -1.
        long pinned = mind == null ? 0L : mind.pinnedTicks(now);
        long stretch = mind == null ? -1L : now - pinned;
        if (!worker.getNavigation().isDone()) {
            var following = worker.getNavigation().getPath();
            // fresh means the last search found a route within 200 ticks and the running path
            // heads to that same cell.
            boolean fresh = last != null && last.found()
                    && now - last.at() < 200L && last.to() != null
                    && following != null && last.to().equals(following.getTarget());
            // Keep walking a freshly found route, or while not stuck for 200 ticks.
            if (fresh || pinned < 200L) return 0;
            // Stuck for 200 ticks on a path that is not fresh, so the path is abandoned.
            worker.getNavigation().stop();
        }
        BlockPos current = worker.blockPosition();
        // Stuck despite two routes found in this stretch: try going down instead.
        if (pinned >= 200L && last != null && last.stretch() == stretch && last.routes() >= 2
                && (dropToLanding(worker, core) || lowerOwnStep(worker, core))) return 0;
        // Routes over existing stairs are searched again only after 20 ticks or once the worker moved.
        if (last == null || now - last.at() >= 20L
                || worker.position().distanceToSqr(last.from()) > 2.25) {
            // The route count carries on within the same stretch and restarts at 0 in a new one.
            int earlier = last != null && last.stretch() == stretch ? last.routes() : 0;
            // Looks for any standable, free cell in the 5×5 square around the seat at its level
            // with a reachable path. The first found is reserved and walked at speed 1.05.
            for (BlockPos surface : BlockPos.betweenClosed(core.seat().offset(-2, 0, -2),
                    core.seat().offset(2, 0, 2))) {
                if (!CoreMovement.canStandForWork(worker, surface)
                        || !CoreTraffic.available(worker, surface)) continue;
                Path path = worker.getNavigation().createPath(surface, 0);
                if (path == null || !path.canReach()) continue;
                STAIR_SEARCH.put(worker,
                        new StairSearch(now, worker.position(), true, surface.immutable(),
                                stretch, earlier + 1));
                TRACE.put(worker, "returning over existing stairs to " + surface.toShortString());
                CoreTraffic.reserve(worker, surface);
                worker.getNavigation().moveTo(path, 1.05);
                return 0;
            }
            // A failed search is recorded too. The next one then waits 20 ticks, or until the
            // worker moves more than 1.5 blocks (2.25 squared).
            STAIR_SEARCH.put(worker, new StairSearch(now, worker.position(), false, null,
                    stretch, earlier));
        } else if (last.found()) {
            TRACE.put(worker, "waiting a moment before looking for the stairs again");
            return 0;
        }

        int dx = current.getX() - core.seat().getX();
        int dz = current.getZ() - core.seat().getZ();
        boolean preparing = core.initialSphere().stage() == ColonyInitialSphere.Stage.CLEAR
                || core.initialSphere().stage() == ColonyInitialSphere.Stage.LEVEL;
        // Ties favour the X axis, and zero offsets give EAST or SOUTH. A worker straight under the
        // seat heads EAST.
        Direction outward = Math.abs(dx) >= Math.abs(dz)
                ? dx >= 0 ? Direction.EAST : Direction.WEST
                : dz >= 0 ? Direction.SOUTH : Direction.NORTH;
        // During site preparation head for the core itself, otherwise twelve blocks out.
        BlockPos destination = preparing ? core.seat() : core.seat().relative(outward, 12);
        // An escaping search: any cell within 3 blocks of the destination and not below it ends
        // the step search.
        BlockPos foot = nextLocalStep(worker, core, destination, true);
        if (foot == null) {
            // With no step, dropping to a landing or breaking the worker's own step is tried. Only
            // if both fail is 1 returned.
            if (!dropToLanding(worker, core) && !lowerOwnStep(worker, core)) {
                TRACE.put(worker, "no safe return route");
                return 1;
            }
            return 0;
        }
        boolean mayReclaim = core.initialSphere().reclaimingAccess()
                || core.initialSphere().stage() == ColonyInitialSphere.Stage.BUILD;
        // A step outside loaded or buildable range does nothing and still returns 0.
        if (level.hasChunkAt(foot) && foot.getY() >= level.getMinBuildHeight() + 1
                && foot.getY() + 2 < level.getMaxBuildHeight()) {
            for (BlockPos obstruction : stepCells(worker, current, foot)) {
                BlockState state = level.getBlockState(obstruction);
                if (state.isAir() || (state.getCollisionShape(level, obstruction).isEmpty()
                        && state.getFluidState().isEmpty())) continue;
                // If the body overlaps the cell or the one above, the worker backs off before
                // breaking it.
                if (worker.getBoundingBox().intersects(
                        new AABB(obstruction).expandTowards(0.0, 1.0, 0.0))) {
                    standBack(worker, current, obstruction);
                    return 0;
                }
                CoreTraffic.requestClearance(worker, obstruction);
                clearNatural(worker, core, obstruction, mayReclaim);
                return 0;
            }
            BlockPos floor = foot.below();
            if (!level.getBlockState(floor).isFaceSturdy(level, floor, Direction.UP)) {
                BlockState state = level.getBlockState(floor);
                // An unusable support site leaves the worker waiting with 0.
                if ((!state.isAir() && !state.canBeReplaced()) || !state.getFluidState().isEmpty()
                        || level.getBlockEntity(floor) != null) return 0;
                if (rebuildsReclaimedTread(worker, core, floor)) {
                    TRACE.put(worker, "not rebuilding reclaimed tread " + floor.toShortString());
                    return 0;
                }
                if (SharedStorage.count(worker.inventory(), Items.COBBLESTONE) == 0) {
                    // Out of cobblestone, the worker tries going down instead. 1 means neither way
                    // is open.
                    return dropToLanding(worker, core) || lowerOwnStep(worker, core) ? 0 : 1;
                }
                if (worker.getBoundingBox().intersects(new AABB(floor))) {
                    standBack(worker, current, floor);
                    return 0;
                }
                if (!level.getEntitiesOfClass(LivingEntity.class, new AABB(floor),
                        entity -> entity != worker && entity.isAlive()).isEmpty()) {
                    CoreTraffic.requestClearance(worker, floor);
                    return 0;
                }
                if (level.setBlock(floor, Blocks.COBBLESTONE.defaultBlockState(), 3)) {
                    UnitBlockPlacing.placed(worker, floor);
                    SharedStorage.take(worker.inventory(), Items.COBBLESTONE, 1);
                    // The support counts as access only before the COMPLETE stage. rememberLaid
                    // with false records nothing.
                    rememberLaid(core, floor, core.initialSphere().stage()
                            != ColonyInitialSphere.Stage.COMPLETE);
                    core.setChanged();
                    CoreTraffic.reserve(worker, foot);
                }
                return 0;
            }
            walk(worker, foot);
        }
        return 0;
    }

    /** Drops two or three blocks from at least two above the core's level onto a standable
     *  landing not below it, the one horizontally nearest the core. */
    private static boolean dropToLanding(CoreWorkerEntity worker, CoreBlockEntity core) {
        // Requires standing on the ground at least two blocks (less a quarter of slack) above the
        // seat's level.
        if (!worker.onGround() || worker.getY()
                < core.seat().getY() + 2 - 0.25) return false;
        Level level = worker.level();
        BlockPos current = worker.blockPosition();
        BlockPos best = null;
        // Depth 2 is tried first, and depth 3 only if no side gave a landing at depth 2.
        for (int depth = 2; depth <= 3 && best == null; depth++) {
            for (Direction direction : Direction.Plane.HORIZONTAL) {
                BlockPos edge = current.relative(direction);
                BlockPos landing = edge.below(depth);
                // A landing needs the body-sized space at the edge and below it clear, one more
                // clear cell for a 3-drop, and a standable, unreserved cell not below the seat. No
                // other living entity may be in the fall column. Of valid sides, the landing
                // horizontally nearest the seat wins.
                if (landing.getY() >= core.seat().getY()
                        && clearFor(worker, edge) && clearFor(worker, edge.below())
                        && (depth != 3 || clearFor(worker, edge.below(2)))
                        && CoreMovement.canStandForWork(worker, landing)
                        && CoreTraffic.available(worker, landing)
                        && level.getEntitiesOfClass(LivingEntity.class,
                        new AABB(landing).expandTowards(0.0, depth, 0.0),
                        entity -> entity != worker && entity.isAlive()).isEmpty()
                        && (best == null || horizontalDistance(landing, core.seat())
                        < horizontalDistance(best, core.seat()))) {
                    best = landing.immutable();
                }
            }
        }
        if (best == null) return false;
        // Drops any committed step so finishStep does not steer the worker back during the drop.
        STEPS.remove(worker);
        CoreTraffic.reserve(worker, best);
        CoreMovement.commitDrop(worker, best, 60);
        TRACE.put(worker, "dropping " + (current.getY() - best.getY())
                + " blocks onto existing landing " + best.toShortString());
        return true;
    }

    /** Breaks the owned access block under the worker when a real landing lies at most three
     *  blocks below, not below the core's level. */
    private static boolean lowerOwnStep(CoreWorkerEntity worker, CoreBlockEntity core) {
        if (!worker.onGround() || !(worker.level() instanceof ServerLevel level)) return false;
        BlockPos under = worker.blockPosition().below();
        BlockState state = level.getBlockState(under);
        // The block under the worker must be at or above the seat's level, owned access, free of a
        // block entity and breakable with its tools.
        if (under.getY() < core.seat().getY() || !core.initialSphere().ownsAccess(under)
                || level.getBlockEntity(under) != null || !UnitTools.breaks(worker, state)) return false;
        BlockPos landing = null;
        // fall 1 tests standing in the cell of the removed block itself. Deeper cells must be
        // empty air without fluid. The first cell with a sturdy support below is the landing, and
        // reaching below the seat's level aborts.
        for (int fall = 1; fall <= 3; fall++) {
            BlockPos feet = worker.blockPosition().below(fall);
            BlockPos support = feet.below();
            if (feet.getY() < core.seat().getY()) return false;
            if (fall > 1 && (!level.getBlockState(feet).isAir()
                    || !level.getFluidState(feet).isEmpty())) return false;
            if (level.getBlockState(support).isFaceSturdy(level, support, Direction.UP)) {
                landing = feet;
                break;
            }
        }
        // No other living entity may be in the cells from the block under down to three below it.
        if (landing == null
                || !level.getEntitiesOfClass(LivingEntity.class, new AABB(under).expandTowards(0.0, -3.0, 0.0),
                entity -> entity != worker && entity.isAlive()).isEmpty()) return false;
        List<ItemStack> drops = Block.getDrops(state, level, under, null, worker, ItemStack.EMPTY);
        for (ItemStack drop : drops) {
            // Every drop must fit in the inventory on its own, or the block is left in place.
            if (!SharedStorage.canInsert(worker.inventory(), drop)) return false;
        }
        TRACE.put(worker, "taking its own step " + under.toShortString() + " out from under itself");
        // While the break is not yet ready, true still reports progress.
        if (!UnitBlockBreaking.ready(worker, under)) return true;
        if (!level.destroyBlock(under, false, worker)) return false;
        // Records the reclaim with the game time and this worker's UUID, which
        // rebuildsReclaimedTread later checks.
        core.initialSphere().reclaimAccess(under, level.getGameTime(), worker.getUUID());
        core.setChanged();
        for (ItemStack drop : drops) {
            ItemStack left = SharedStorage.insert(worker.inventory(), drop);
            // Whatever does not fit is popped into the world at the broken block.
            if (!left.isEmpty()) Block.popResource(level, under, left);
        }
        return true;
    }

    /** When a worker at the core's level has had nowhere to step for 100 ticks, breaks an owned
     *  tread beside it: the top of a two-high column if there is headroom, else the column with
     *  the fewest blocks in the way. */
    private static boolean digOutOfPocket(CoreWorkerEntity worker, CoreBlockEntity core) {
        if (!worker.onGround() || !(worker.level() instanceof ServerLevel level)
                || Math.abs(worker.getY() - core.seat().getY()) > 0.25) {
            // Off the floor or in the air, any walled-in timer is cleared.
            WALLED_IN.remove(worker);
            return false;
        }
        BlockPos feet = worker.blockPosition();
        BlockPos top = null, flat = null;
        int fewest = Integer.MAX_VALUE;
        boolean headroom = true;
        // Headroom means every body-high cell above the feet is open.
        for (int up = bodyCells(worker); up >= 1; up--) headroom &= open(level, feet.above(up));
        for (Direction side : Direction.Plane.HORIZONTAL) {
            BlockPos beside = feet.relative(side);
            // Any walkable step out means the worker is not walled in.
            if (canStep(worker, level, feet, beside) || canStep(worker, level, feet, beside.above())
                    || canStep(worker, level, feet, beside.below())) {
                WALLED_IN.remove(worker);
                return false;
            }
            BlockPos upper = beside.above();
            // The top candidate is the first side where both the beside cell and the one above it
            // are owned, with two open cells above and no reservation, active route or living
            // entity on top.
            if (headroom && top == null && core.initialSphere().ownsAccess(beside)
                    && core.initialSphere().ownsAccess(upper) && open(level, upper.above())
                    && open(level, upper.above(2))
                    && !CoreTraffic.isReserved(level, upper.above())
                    && !CoreTraffic.supportsActiveRoute(level, upper)
                    && level.getEntitiesOfClass(LivingEntity.class, new AABB(upper.above()),
                    LivingEntity::isAlive).isEmpty()) top = upper;
            BlockPos floor = beside.below();
            // Flat candidates need a sturdy floor beside the worker.
            if (!level.getBlockState(floor).isFaceSturdy(level, floor, Direction.UP)) continue;
            // Every blocked cell in the body-high column beside must be owned, dry and free.
            BlockPos highest = null; int treads = 0;
            boolean usable = true;
            for (int up = bodyCells(worker) - 1; up >= 0 && usable; up--) {
                BlockPos cell = beside.above(up);
                if (!open(level, cell)) {
                    usable = core.initialSphere().ownsAccess(cell)
                            && level.getFluidState(cell).isEmpty()
                            && !CoreTraffic.supportsActiveRoute(level, cell)
                            && !CoreTraffic.isReserved(level, cell.above());
                    treads++; if (highest == null) highest = cell;
                }
            }
            if (!usable) continue;
            // Fewer blocked cells win. On a tie the earlier side is kept because the comparison is
            // strict.
            if (highest == null || treads >= fewest) continue;
            if (level.getEntitiesOfClass(LivingEntity.class,
                    new AABB(beside.above(bodyCells(worker))), LivingEntity::isAlive).isEmpty()) {
                fewest = treads; flat = highest;
            }
        }
        long now = level.getGameTime();
        Long since = WALLED_IN.get(worker);
        // The timer starts on the first walled-in call, or again whenever the worker is in a
        // different cell.
        if (since == null || !feet.equals(WALLED_AT.get(worker))) {
            // First time walled in here: start waiting.
            WALLED_IN.put(worker, now);
            WALLED_AT.put(worker, feet.immutable());
            return false;
        }
        BlockPos dig = top != null ? top : flat;
        // Example: first walled in at tick 300, so digging starts at tick 400 or later. The top
        // candidate is preferred over the flat one.
        if (dig == null || now - since < 100L) return false;
        BlockState state = level.getBlockState(dig);
        if (!UnitTools.breaks(worker, state)) return false;
        List<ItemStack> drops = Block.getDrops(state, level, dig, null, worker, ItemStack.EMPTY);
        // Every drop must fit on its own, or the block stays.
        for (ItemStack drop : drops) if (!SharedStorage.canInsert(worker.inventory(), drop)) return false;
        TRACE.put(worker, top != null
                ? "walled in on the floor: taking the top of the tread column at " + top.toShortString()
                : "walled in on the floor under the wall: taking the tread at "
                + dig.toShortString() + " out to walk out");
        // While breaking is not ready, true reports progress without breaking.
        if (!UnitBlockBreaking.ready(worker, dig)) return true;
        if (!level.destroyBlock(dig, false, worker)) return false;
        // Records the reclaim so this worker does not refill the cell right away.
        core.initialSphere().reclaimAccess(dig, level.getGameTime(), worker.getUUID());
        core.setChanged();
        for (ItemStack drop : drops) {
            ItemStack left = SharedStorage.insert(worker.inventory(), drop);
            if (!left.isEmpty()) Block.popResource(level, dig, left);
        }
        UnitMind.worked(worker);
        return true;
    }

    /** Whether the worker can stand on foot and every cell of the step from 'from' is open. */
    private static boolean canStep(CoreWorkerEntity worker, Level level, BlockPos from, BlockPos foot) {
        if (!CoreMovement.canStandForWork(worker, foot)) return false;
        for (BlockPos cell : stepCells(worker, from, foot)) if (!open(level, cell)) return false;
        return true;
    }

    // When and where each worker was first found walled in.
    private static final Map<CoreWorkerEntity, Long> WALLED_IN = new WeakHashMap<>();
    private static final Map<CoreWorkerEntity, BlockPos> WALLED_AT = new WeakHashMap<>();

    // Per-worker cache of the walk-down probe, valid for 40 ticks.
    private record WalkDown(long at, boolean none) {}
    /**
     * Caches noWalkDown's answer with the game time it was computed.
     */
    private static final Map<CoreWorkerEntity, WalkDown> WALK_DOWN = new WeakHashMap<>();

    /** True when no standable spot around the core seat can be reached by a path from the worker. */
    public static boolean noWalkDown(CoreWorkerEntity worker, CoreBlockEntity core) {
        long now = worker.level().getGameTime();
        WalkDown last = WALK_DOWN.get(worker);
        // A cached answer is reused only within 40 ticks and never when its time is later than
        // now.
        if (last != null && now - last.at() < 40L && now >= last.at()) return last.none();
        boolean none = true;
        // Tries the 25 standable cells around the seat at its level and stops at the first with a
        // reachable path. Unlike returnToSurface, reservations by other units are not checked.
        for (BlockPos surface : BlockPos.betweenClosed(core.seat().offset(-2, 0, -2),
                core.seat().offset(2, 0, 2))) {
            if (!CoreMovement.canStandForWork(worker, surface)) continue;
            Path path = worker.getNavigation().createPath(surface, 0);
            if (path != null && path.canReach()) { none = false; break; }
        }
        WALK_DOWN.put(worker, new WalkDown(now, none));
        return none;
    }

    private static boolean clearFor(CoreWorkerEntity worker, BlockPos pos) {
        // Moves the worker's box to stand at pos. It is clear when that box collides with nothing
        // and pos holds no fluid.
        return worker.level().getFluidState(pos).isEmpty() && worker.level().noCollision(worker,
                worker.getBoundingBox().move(Vec3.atBottomCenterOf(pos).subtract(worker.position())));
    }

    private static void clearNatural(CoreWorkerEntity worker, CoreBlockEntity core, BlockPos pos,
                                     boolean reclaimAccess) {
        ServerLevel level = (ServerLevel) worker.level();
        BlockState state = level.getBlockState(pos);
        boolean ownedAccess = core.initialSphere().ownsAccess(pos);
        // Owned access is broken only when reclaiming is allowed.
        if (ownedAccess && !reclaimAccess) return;
        BlockPos feet = worker.blockPosition();
        // Protected ground is left alone unless the worker is below the floor with a ceiling over its head.
        BlockPos overHead = feet.above(bodyCells(worker));
        // Boxed in means more than half a block below the seat's level with a solid block right
        // above the body.
        boolean boxedIn = worker.getY() < core.seat().getY() - 0.5
                && !level.getBlockState(overHead).getCollisionShape(level, overHead).isEmpty();
        // Unowned ground the sphere protects is left alone, unless the worker is more than a block
        // below the floor or boxed in.
        if (!ownedAccess && worker.getY() >= core.seat().getY() - 1 && !boxedIn
                && core.initialSphere().protectsGround(core.seat(), pos)) return;
        // Owned access with a unit reserved on top is not removed.
        if (ownedAccess && CoreTraffic.isReserved(level, pos.above())) return;
        if (CoreTraffic.supportsActiveRoute(level, pos)) return;
        // The block must be a clearable obstruction, must not be unowned and holding back fluid,
        // must be breakable with the worker's tools, and must have no other living entity in it or
        // the cell above.
        if (!clearableObstruction(core, level, pos, state)
                || (!ownedAccess && CoreMovement.holdsBackFluid(level, pos))
                || !UnitTools.breaks(worker, state)
                || !level.getEntitiesOfClass(LivingEntity.class, new AABB(pos).expandTowards(0.0, 1.0, 0.0),
                entity -> entity != worker && entity.isAlive()).isEmpty()) {
            return;
        }
        List<ItemStack> drops = Block.getDrops(state, level, pos, null, worker, ItemStack.EMPTY);
        // Stage the drops into a copy of the inventory; nothing is broken if they would not fit.
        SimpleContainer staged =
                new SimpleContainer(worker.inventory().getContainerSize());
        // Builds a full copy of the inventory, every stack copied, so trial inserts leave the real
        // inventory untouched.
        for (int slot = 0; slot < staged.getContainerSize(); slot++)
            staged.setItem(slot, worker.inventory().getItem(slot).copy());
        for (ItemStack drop : drops)
            if (!SharedStorage.insert(staged, drop.copy()).isEmpty()) return;
        // Nothing is committed until breaking is ready and the block was really destroyed.
        if (!UnitBlockBreaking.ready(worker, pos)) return;
        if (!level.destroyBlock(pos, false, worker)) return;
        // Every broken block is recorded as reclaimed with time and worker, owned access or not.
        core.initialSphere().reclaimAccess(pos, level.getGameTime(), worker.getUUID());
        core.setChanged();
        // Commit the staged inventory.
        for (int slot = 0; slot < staged.getContainerSize(); slot++)
            worker.inventory().setItem(slot, staged.getItem(slot));
    }

    /** Owned access or natural blocks that may be broken to clear a way. */
    private static boolean clearableObstruction(CoreBlockEntity core, ServerLevel level,
                                                BlockPos pos, BlockState state) {
        // Unlike viableEgressStep and passableStep, logs and leaves count here too.
        boolean natural = core.initialSphere().ownsAccess(pos)
                || state.is(BlockTags.BASE_STONE_OVERWORLD)
                || state.is(BlockTags.DIRT)
                || state.is(Blocks.SAND)
                || state.is(Blocks.GRAVEL)
                || state.is(BlockTags.LOGS)
                || state.is(BlockTags.LEAVES);
        // A negative destroy speed marks an unbreakable block. Room blocks and reserved
        // construction are never cleared.
        return natural && state.getFluidState().isEmpty()
                && level.getBlockEntity(pos) == null
                && state.getDestroySpeed(level, pos) >= 0.0F
                && !core.isColonyRoomBlock(pos)
                && !core.isReservedRoomConstruction(pos);
    }

    private static void rememberLaid(CoreBlockEntity core, BlockPos pos, boolean access) {
        // Recording as access depends on the seat, and nothing is recorded when access is false.
        if (access) core.initialSphere().rememberAccess(core.seat(), pos);
    }

    /**
     * A foot is viable when it is loaded and within build height, its head and foot cells are open
     * or breakable, and its floor is sturdy or can be filled.
     */
    private static boolean viableEgressStep(CoreWorkerEntity worker, CoreBlockEntity core, BlockPos foot) {
        Level level = worker.level();
        if (!level.hasChunkAt(foot) || foot.getY() < level.getMinBuildHeight() + 1
                || foot.getY() + 2 >= level.getMaxBuildHeight()) return false;
        for (BlockPos obstruction : List.of(foot.above(), foot)) {
            BlockState state = level.getBlockState(obstruction);
            if (state.isAir() || (state.getCollisionShape(level, obstruction).isEmpty()
                    && state.getFluidState().isEmpty())) continue;
            // Only owned access, overworld stone, dirt, sand and gravel may be cut through on the
            // way out.
            boolean natural = core.initialSphere().ownsAccess(obstruction)
                    || state.is(BlockTags.BASE_STONE_OVERWORLD)
                    || state.is(BlockTags.DIRT)
                    || state.is(Blocks.SAND)
                    || state.is(Blocks.GRAVEL);
            if (!natural || !state.getFluidState().isEmpty()
                    || level.getBlockEntity(obstruction) != null
                    || state.getDestroySpeed(level, obstruction) < 0.0F
                    || core.isColonyRoomBlock(obstruction)
                    || core.isReservedRoomConstruction(obstruction)
                    || !UnitTools.breaks(worker, state)) return false;
        }
        BlockPos floor = foot.below();
        if (level.getBlockState(floor).isFaceSturdy(level, floor, Direction.UP)) return true;
        // An open floor can be filled, unless it is a tread this worker just reclaimed.
        BlockState floorState = level.getBlockState(floor);
        // An open floor is acceptable only if it can take a block: air or replaceable, dry, no
        // block entity, and not a tread this worker just reclaimed.
        return (floorState.isAir() || floorState.canBeReplaced())
                && floorState.getFluidState().isEmpty()
                && level.getBlockEntity(floor) == null
                && !rebuildsReclaimedTread(worker, core, floor);
    }

    /** Whether this worker recently reclaimed the tread at floor. */
    private static boolean rebuildsReclaimedTread(CoreWorkerEntity worker, CoreBlockEntity core,
                                                  BlockPos floor) {
        // The initial sphere decides from the game time and UUID recorded when the tread was
        // reclaimed.
        return core.initialSphere().recentlyReclaimed(floor, worker.level().getGameTime(), worker.getUUID());
    }

    private static boolean blocksOwnedAccess(CoreBlockEntity core, BlockPos foot, BlockPos target) {
        // Read as (foot is not the target and is owned) or (the head cell is not the target and is
        // owned).
        return !foot.equals(target) && core.initialSphere().ownsAccess(foot)
                || !foot.above().equals(target) && core.initialSphere().ownsAccess(foot.above());
    }

    private static double horizontalDistance(BlockPos first, BlockPos second) {
        double dx = first.getX() - second.getX();
        double dz = first.getZ() - second.getZ();
        // Returns the squared horizontal distance, which is enough for comparing candidates.
        return dx * dx + dz * dz;
    }

    /** Block cells the worker's body spans vertically, at least one. */
    private static int bodyCells(CoreWorkerEntity worker) {
        // Example: height 1.8 gives ceil(1.799) = 2 cells. The −0.001 keeps a height of exactly
        // 2.0 at 2 cells instead of letting rounding error add one.
        return Math.max(1, Mth.ceil(worker.getBbHeight() - 0.001));
    }

    /**
     * Lists the cells a body of bodyCells height must pass through, top down. For a body of 2: a
     * level step gives foot↑1 and foot. A step up adds the current column's two cells above the
     * feet first. A step down gives foot↑2, foot↑1 and foot.
     */
    private static List<BlockPos> stepCells(CoreWorkerEntity worker, BlockPos from, BlockPos foot) {
        int tall = bodyCells(worker);
        List<BlockPos> cells = new ArrayList<>(2 * tall + 1);
        // Stepping up also needs the cells above the current feet.
        if (foot.getY() > from.getY()) {
            for (int up = tall; up >= 1; up--) cells.add(from.above(up));
        }
        // Stepping down needs one more cell above the lower foot, for the body coming over the
        // edge.
        for (int up = Math.max(1, foot.getY() < from.getY() ? tall : tall - 1); up >= 0; up--) {
            cells.add(foot.above(up));
        }
        return cells;
    }

    private static boolean open(Level level, BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        // Open means air, or no collision together with no fluid. && binds before ||.
        return state.isAir() || state.getCollisionShape(level, pos).isEmpty() && state.getFluidState().isEmpty();
    }

    private static void walk(CoreWorkerEntity worker, BlockPos pos) {
        // If the worker cannot stand there, navigation is stopped rather than aiming a path at it.
        if (!CoreMovement.canStandForWork(worker, pos)) {
            worker.getNavigation().stop();
            return;
        }
        BlockPos current = worker.blockPosition();
        CoreHarvestReach.moveToFooting(worker, pos);
    }

    private static void standBack(CoreWorkerEntity worker, BlockPos previous, BlockPos blocked) {
        if (!CoreMovement.canStandForWork(worker, previous)) {
            CoreMovement.moveToWorkPosition(worker, blocked);
            return;
        }
        // Aims 0.2 blocks past the previous cell's centre, away from the blocked cell. Example:
        // previous (5,64,5) and blocked (6,64,5) give (5.3, 64, 5.5).
        double x = previous.getX() + 0.5 + Integer.signum(previous.getX() - blocked.getX()) * 0.2;
        double z = previous.getZ() + 0.5 + Integer.signum(previous.getZ() - blocked.getZ()) * 0.2;
        // Stops the path so the move control's wanted position is not overridden by navigation.
        worker.getNavigation().stop();
        worker.getMoveControl().setWantedPosition(x, previous.getY(), z, 1.0);
    }
}
