/*
 * Keeps at most one in-progress break per unit in a weak map, so an entity that is gone drops its
 * entry. ready is called once a tick on the target cell: it counts ticks up to the dig time from
 * CoreWayfinder.digTicks, swings the arm, sends the crack stage and returns true when done. pause
 * holds the count for a tick, and stop removes the entry and clears the crack.
 */
package dev.obriro.colony;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.block.state.BlockState;

/** Timed block breaking for units, shown with the crack as a player's mining is. */
public final class UnitBlockBreaking {
    private static final class Break {
        final BlockPos pos;
        final BlockState state;
        final int needed;
        int ticks;
        long lastTick;
        /**
         * Far in the past so the first ready is not held; halved so now - pausedAt cannot
         * overflow.
         */
        long pausedAt = Long.MIN_VALUE / 2;

        Break(BlockPos pos, BlockState state, int needed) {
            this.pos = pos;
            this.state = state;
            this.needed = needed;
        }
    }

    private static final Map<Mob, Break> BREAKS = new WeakHashMap<>();

    private UnitBlockBreaking() {
    }

    /** Advances the unit's break on this cell once a tick; true once its time is up. */
    public static boolean ready(Mob unit, BlockPos pos) {
        long now = unit.level().getGameTime();
        BlockState state = unit.level().getBlockState(pos);
        Break held = BREAKS.get(unit);
        // A new cell, or a different block now in the cell, clears the old crack and restarts the
        // count from zero.
        if (held == null || !held.pos.equals(pos) || held.state.getBlock() != state.getBlock()) {
            stop(unit);
            held = new Break(pos.immutable(), state, ticksToBreak(unit, pos, state));
            BREAKS.put(unit, held);
        }
        // A pause holds this tick and the next, and a second call in the same tick does not count
        // twice.
        if (now - held.pausedAt <= 1L || held.lastTick == now) return false;
        held.lastTick = now;
        // Post-increment swings on the first counted tick and then every fifth.
        if (held.ticks++ % 5 == 0) unit.swing(InteractionHand.MAIN_HAND);
        if (held.ticks < held.needed) {
            // Crack stage stays 0 to 9 because ticks is below needed here, e.g. needed 30 and
            // ticks 15 gives 15 * 10 / 30 = 5.
            unit.level().destroyBlockProgress(unit.getId(), pos, held.ticks * 10 / held.needed);
            return false;
        }
        stop(unit);
        return true;
    }

    /** Holds the break for this tick. */
    public static void pause(Mob unit) {
        Break held = BREAKS.get(unit);
        if (held != null) held.pausedAt = unit.level().getGameTime();
    }

    /** Drops the break and its crack. */
    public static void stop(Mob unit) {
        Break held = BREAKS.remove(unit);
        if (held != null) unit.level().destroyBlockProgress(unit.getId(), held.pos, -1);
    }

    public static int ticksToBreak(Mob unit, BlockPos pos, BlockState state) {
        return CoreWayfinder.digTicks(unit, state);
    }
}
