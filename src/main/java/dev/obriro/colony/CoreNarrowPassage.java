/*
 * Lets one walker at a time through one-block-wide passages. Given a walker's path, mayAdvance
 * scans a few nodes ahead for narrow cells. It then either holds those cells for 40 game ticks in
 * a per-level map keyed by cell, or makes the walker wait when another walker holds one of them
 * and this one is not already inside. Held cells are also recorded in the walker's Ahead state on
 * its CoreGroundNavigation, so that release can drop them. The remaining queries read the same map
 * to report waiting, ownership, free cells and yield spots.
 */
package dev.obriro.colony;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.pathfinder.Path;
import org.jetbrains.annotations.Nullable;

/**
 * One at a time through one-wide passages: the walker about to enter holds the passage's cells,
 * others wait at the entry until it is through. A hold lasts 40 ticks unless renewed.
 */
public final class CoreNarrowPassage {
    /** Per-navigation state: the cells this walker holds, and when it last waited at an entry. */
    static final class Ahead {
        final Set<BlockPos> held = new HashSet<>();
        /**
         * Starts far in the past, so waiting() is false until a first wait; halving keeps "now
         * minus this" from overflowing.
         */
        long waitedAt = Long.MIN_VALUE / 2;
    }

    private record Hold(UUID owner, long until) {}

    /**
     * Weak keys let an unloaded level's holds go with the level. Inner maps keep expired holds
     * until those holds are overwritten or released.
     */
    private static final Map<Level, Map<BlockPos, Hold>> HOLDS = new WeakHashMap<>();
    private static final long HOLD_TICKS = 40L;
    /** A passage counts when it starts within this many nodes ahead. */
    private static final int LOOK_AHEAD = 3;
    /**
     * The scan never looks past this many nodes from the next node, which bounds both the length
     * of passage held and the work done per call.
     */
    private static final int LONGEST = 16;

    private CoreNarrowPassage() {
    }

    @Nullable
    private static Ahead ahead(Mob mob) {
        // Only walkers on CoreGroundNavigation carry passage state. Any other mob gets null, is
        // never made to wait, and never owns a hold.
        return mob.getNavigation() instanceof CoreGroundNavigation navigation ? navigation.passageAhead : null;
    }

    @Nullable
    private static Hold hold(Level level, BlockPos pos) {
        Map<BlockPos, Hold> holds = HOLDS.get(level);
        Hold hold = holds == null ? null : holds.get(pos);
        // A hold whose until tick has come counts as gone, so a walker that stops renewing loses
        // its cells after 40 ticks without any cleanup pass.
        return hold == null || hold.until() <= level.getGameTime() ? null : hold;
    }

    /** Walls on both sides, along either axis: a body fits through only alone. */
    static boolean narrow(Level level, BlockPos pos) {
        return closed(level, pos.east()) && closed(level, pos.west())
                || closed(level, pos.north()) && closed(level, pos.south());
    }

    private static boolean closed(Level level, BlockPos side) {
        // A side is closed if either the foot-level block or the block above it has any collision,
        // so a low block and a head-height block both narrow the way.
        return !level.getBlockState(side).getCollisionShape(level, side).isEmpty()
                || !level.getBlockState(side.above()).getCollisionShape(level, side.above()).isEmpty();
    }

    /** Holds the passage just ahead, or waits at its entry while another walker holds it. */
    static boolean mayAdvance(Mob mob, Path path) {
        Ahead ahead = ahead(mob);
        if (ahead == null) return true;
        Level level = mob.level();
        long now = level.getGameTime();
        Set<BlockPos> passage = new HashSet<>();
        int first = path.getNextNodeIndex();
        // Collects the first run of narrow nodes. Once a run has begun, an open node ends the
        // scan; before that, the scan ends at offset 3 from the next node. With next node 5, a
        // passage must start at node 5, 6 or 7.
        for (int index = first; index < Math.min(path.getNodeCount(), first + LONGEST); index++) {
            BlockPos node = path.getNodePos(index);
            if (narrow(level, node)) passage.add(node);
            else if (!passage.isEmpty() || index - first >= LOOK_AHEAD) break;
        }
        // A walker standing in the passage, or on a cell it held, never waits, so one whose hold
        // lapsed mid-passage keeps going.
        boolean inside = passage.contains(mob.blockPosition()) || ahead.held.contains(mob.blockPosition());
        if (!inside && passage.stream().anyMatch(cell -> !free(mob, cell))) {
            // A waiting walker gives up its own holds, so it does not block the passage while it
            // stands outside it.
            release(mob, ahead);
            ahead.waitedAt = now;
            return false;
        }
        // Old holds are dropped and the current passage is held afresh, which renews the 40-tick
        // timer and lets go of cells already passed. An empty passage simply releases everything.
        release(mob, ahead);
        Map<BlockPos, Hold> holds = HOLDS.computeIfAbsent(level, ignored -> new HashMap<>());
        // Each cell's hold ends 40 ticks from now; put replaces any earlier hold on that cell.
        for (BlockPos cell : passage) holds.put(cell, new Hold(mob.getUUID(), now + HOLD_TICKS));
        ahead.held.addAll(passage);
        return true;
    }

    private static void release(Mob mob, Ahead ahead) {
        Map<BlockPos, Hold> holds = HOLDS.get(mob.level());
        if (holds != null) {
            for (BlockPos cell : ahead.held) {
                // Removes only holds this walker still owns, so a cell another walker has since
                // taken keeps its holder.
                holds.computeIfPresent(cell, (ignored, hold) -> hold.owner().equals(mob.getUUID()) ? null : hold);
            }
        }
        ahead.held.clear();
    }

    private static boolean free(Mob mob, BlockPos pos) {
        Hold hold = hold(mob.level(), pos);
        return hold == null || hold.owner().equals(mob.getUUID());
    }

    public static boolean owns(Mob mob) {
        // True while any cell in this walker's set still carries its own unexpired hold; if all
        // those holds lapsed or were replaced, the answer is false.
        Ahead ahead = ahead(mob);
        if (ahead == null) return false;
        for (BlockPos cell : ahead.held) {
            Hold hold = hold(mob.level(), cell);
            if (hold != null && hold.owner().equals(mob.getUUID())) return true;
        }
        return false;
    }

    /** Held at an entry this tick or the last. */
    public static boolean waiting(Mob mob) {
        Ahead ahead = ahead(mob);
        // With game time 100, a wait recorded at 99 or 100 counts, but one at 98 does not.
        return ahead != null && mob.level().getGameTime() - ahead.waitedAt <= 1L;
    }

    /** No other walker holds this cell. */
    public static boolean available(Mob mob, BlockPos pos) {
        return free(mob, pos);
    }

    /** The route crosses no passage another walker holds. */
    public static boolean canYieldAlong(Mob mob, Path path) {
        // Checks every node from the next one to the end of the path, not only the look-ahead
        // window.
        for (int index = path.getNextNodeIndex(); index < path.getNodeCount(); index++) {
            if (!free(mob, path.getNodePos(index))) return false;
        }
        return true;
    }

    /** A spot to step aside to: free, and not itself inside a passage. */
    public static boolean clearYieldPosition(Mob mob, BlockPos pos) {
        return free(mob, pos) && !narrow(mob.level(), pos);
    }

    /** The block holds up a cell of a held passage. */
    public static boolean supports(Level level, BlockPos support) {
        // A block counts when the cell above it has an unexpired hold, whoever holds it.
        return hold(level, support.above()) != null;
    }
}
