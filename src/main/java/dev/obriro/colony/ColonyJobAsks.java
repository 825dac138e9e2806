/*
 * Limits how often each unit searches the job board, with a record per unit of its last signature,
 * its next allowed look and a doubling back-off. during marks which unit's AI step is running and
 * numbers it, mayLook answers every ask in one step with that step's first verdict, and found
 * discards a unit's record so its next ask looks at once.
 */
package dev.obriro.colony;

import dev.obriro.colony.job.ColonyJob;

import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.LongSupplier;
import java.util.function.Predicate;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;

/**
 * Keeps idle units from searching the job board every tick. A unit looks again when what it asks
 * with has changed (its signature), or once its back-off has run out; the back-off doubles with
 * each look that found nothing. All asks within one AI step count as one look.
 */
public final class ColonyJobAsks {
    /**
     * In ticks: the wait starts at 20 and doubles with each look, 20, 40, 80, 160, 320, then stays
     * at 400.
     */
    private static final long FIRST_BACK_OFF = 20L;
    private static final long LONGEST_BACK_OFF = 400L;

    private static final class Ask {
        long signature;
        long nextLookAt;
        long backOff = FIRST_BACK_OFF;
        /**
         * -1 never matches a real step, as step counts up from 1 with the first during.
         */
        long step = -1L;
        boolean verdict;
    }

    /** The AI step in progress, counted up by during. */
    private static long step;
    /**
     * The unit whose AI step is running; this and step are static, so every ColonyJobAsks instance
     * sees the same step.
     */
    private static Entity stepping;

    /**
     * Weak keys let an entity that is no longer referenced elsewhere drop out of the map along
     * with its record.
     */
    private final Map<Entity, Ask> asks = new WeakHashMap<>();

    /** Runs a unit's AI step; the unit's asks inside it share one verdict. */
    public static void during(Mob unit, Runnable aiStep) {
        // The previous unit is put back afterwards, so nested steps unwind in order and the field
        // is null between steps; each step gets a new number, so the same unit's next step decides
        // afresh.
        Entity outer = stepping;
        stepping = unit;
        step++;
        try {
            aiStep.run();
        } finally {
            stepping = outer;
        }
    }

    /** Whether the unit may search the board now; the first ask of an AI step decides for the rest of it. */
    public boolean mayLook(Entity unit, Predicate<ColonyJob> capability, long now, LongSupplier signature) {
        Ask ask = asks.computeIfAbsent(unit, ignored -> new Ask());
        // Later asks in the same AI step return the stored verdict without reading the signature
        // again.
        if (stepping == unit && ask.step == step) return ask.verdict;
        long current = signature.getAsLong();
        // An ask made outside the unit's own AI step is stored with no step, so each such ask
        // decides anew.
        ask.step = stepping == unit ? step : -1L;
        // A new record has signature 0 and nextLookAt 0, so its first ask looks at any
        // non-negative time.
        ask.verdict = current != ask.signature || now >= ask.nextLookAt;
        if (ask.verdict) {
            ask.signature = current;
            ask.nextLookAt = now + ask.backOff;
            // Only a look moves the back-off on: a unit that looks at tick 100 with a back-off of
            // 20 may next look at tick 120, and then waits 40.
            ask.backOff = Math.min(LONGEST_BACK_OFF, ask.backOff * 2);
        }
        return ask.verdict;
    }

    /** A claim ends the back-off. */
    public void found(Entity unit) {
        asks.remove(unit);
    }
}
