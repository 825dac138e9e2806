/*
 * route first tries a straight line. Failing that, it runs A* over block cells from the start
 * cell, using six neighbours, unit step cost and a Manhattan estimate, and stops at a cell within
 * Manhattan distance 2 of the goal that can see the target. The chain of cells is rebuilt from the
 * came map and tightened into few waypoints by line-of-sight checks. Lines count only block
 * colliders and ignore fluids, while a cell must be free of both to be entered. The search gives
 * up with null after 2048 polls or outside a 48-block cube around the start.
 */
package dev.obriro.entity.ai;

import dev.obriro.entity.CoreBoltEntity;

import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2LongOpenHashMap;

import java.util.ArrayList;
import java.util.List;
import java.util.PriorityQueue;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Routes for a homing bolt through open air: an A* search over the open cells round the blocks in
 * its way, pulled tight into straight legs.
 */
public final class CoreBoltNavigation {
    /**
     * This counts polls, not pushes, so stale queue entries for cells later reached more cheaply
     * also use up the budget.
     */
    private static final int MAX_NODES = 2048;
    /**
     * The bound is a cube 97 cells wide, centred on the start cell.
     */
    private static final int MAX_REACH = 48;    // blocks from the start, on any axis

    private CoreBoltNavigation() {
    }

    /** Whether a bolt at the probe's position can fly round to {@code target}. */
    public static boolean routeExists(CoreBoltEntity probe, Vec3 target) {
        return route(probe, probe.position(), target) != null;
    }

    /**
     * The legs from {@code from} to {@code target}, ending at the target; null when no route
     * lies within reach. A clear straight line is a single leg.
     */
    @Nullable
    public static List<Vec3> route(Entity by, Vec3 from, Vec3 target) {
        if (clear(by, from, target)) return List.of(target);
        Level level = by.level();
        BlockPos start = BlockPos.containing(from);
        BlockPos goal = BlockPos.containing(target);
        Long2IntOpenHashMap cost = new Long2IntOpenHashMap();
        Long2LongOpenHashMap came = new Long2LongOpenHashMap();
        // Entries are {packed position, cost + estimate}, ordered by the second value. An entry is
        // never removed when its cell is reached more cheaply, so old entries stay in the queue.
        PriorityQueue<long[]> open = new PriorityQueue<>((a, b) -> Long.compare(a[1], b[1]));
        cost.put(start.asLong(), 0);
        open.add(new long[] {start.asLong(), distance(start, goal)});
        int visited = 0;
        // The post-increment allows exactly MAX_NODES polls.
        while (!open.isEmpty() && visited++ < MAX_NODES) {
            long at = open.poll()[0];
            BlockPos cell = BlockPos.of(at);
            // Near the goal with a clear line to it, the search is done.
            if (cell.distManhattan(goal) <= 2 && clear(by, Vec3.atCenterOf(cell), target)) {
                return tighten(by, from, cells(came, start.asLong(), at), target);
            }
            // Every step costs 1, and the Manhattan estimate never exceeds the true step count on
            // a six-neighbour grid.
            int next = cost.get(at) + 1;
            for (Direction way : Direction.values()) {
                BlockPos step = cell.relative(way);
                long key = step.asLong();
                // A cell already reached at equal or lower cost is skipped. Closed cells are never
                // recorded, so they may be tested again from other neighbours.
                if (cost.containsKey(key) && cost.get(key) <= next) continue;
                if (Math.abs(step.getX() - start.getX()) > MAX_REACH
                        || Math.abs(step.getY() - start.getY()) > MAX_REACH || Math.abs(step.getZ() - start.getZ()) > MAX_REACH
                        || !open(level, step)) continue;
                cost.put(key, next);
                came.put(key, at);
                open.add(new long[] {key, next + distance(step, goal)});
            }
        }
        return null;
    }

    private static boolean open(Level level, BlockPos cell) {
        // Cells in unloaded chunks count as blocked, so the search never reads blocks there.
        if (!level.hasChunkAt(cell)) return false;
        BlockState state = level.getBlockState(cell);
        return state.getCollisionShape(level, cell).isEmpty() && state.getFluidState().isEmpty();
    }

    private static long distance(BlockPos a, BlockPos b) {
        return a.distManhattan(b);
    }

    /** The cell centres from the start to {@code end}, in flying order. */
    private static List<Vec3> cells(Long2LongOpenHashMap came, long start, long end) {
        List<Vec3> cells = new ArrayList<>();
        // The walk goes back through came, prepending each cell, and leaves out the start cell
        // where the bolt already is. When end is the start the list is empty, and tighten flies
        // straight to the target.
        for (long at = end; at != start; at = came.get(at)) cells.add(0, Vec3.atCenterOf(BlockPos.of(at)));
        return cells;
    }

    /** Drops every corner a straight line can cut, so the bolt flies long legs. */
    private static List<Vec3> tighten(Entity by, Vec3 from, List<Vec3> cells, Vec3 target) {
        // The path is tightened greedily. From the current point, the furthest later point in
        // sight becomes the next leg, and if none is in sight the very next point is taken, so the
        // loop always advances. For example, with points A, B, C and the target, if C is the
        // furthest in sight from the bolt, the legs are C and then the target.
        List<Vec3> points = new ArrayList<>(cells);
        points.add(target);
        List<Vec3> legs = new ArrayList<>();
        Vec3 at = from;
        int i = 0;
        while (i < points.size()) {
            int far = i;
            for (int j = points.size() - 1; j > i; j--) {
                if (clear(by, at, points.get(j))) {
                    far = j;
                    break;
                }
            }
            // The target is the last point, so the final leg always ends on it.
            at = points.get(far);
            legs.add(at);
            i = far + 1;
        }
        return legs;
    }

    /** No block collider lies on the straight line. */
    public static boolean clear(Entity by, Vec3 from, Vec3 to) {
        // The collider shape context comes from by, and a MISS means nothing solid lies between
        // the two points.
        return by.level().clip(new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, by))
                .getType() == HitResult.Type.MISS;
    }
}
