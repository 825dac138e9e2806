/*
 * Tracks one side errand per unit by name, with the game tick it started and the tick it was last
 * kept up. doing starts or refreshes it, finished clears it only when the name matches, and
 * busyWithOther tells a caller whether a different, recently kept-up errand should hold new work
 * back.
 */
package dev.obriro.colony;

import net.minecraft.world.entity.Mob;
import org.jetbrains.annotations.Nullable;

/**
 * A crew unit's side errand ("wood trip", "colony job") and when it began. A started errand
 * outranks new work until it is finished, or until it has gone a while without being kept up.
 */
public final class UnitAgenda {
    /** An errand not kept up for 10 s no longer holds new work back. */
    private static final long STALE_TICKS = 200L;

    private String errand;
    private long since;
    private long keptAt;

    /** Starts the errand, or keeps it up when it is already the one running. */
    public void doing(Mob unit, String errand) {
        long now = unit.level().getGameTime();
        // A different name restarts the clock; the same name leaves since untouched, so it spans
        // the whole errand.
        if (!errand.equals(this.errand)) {
            this.errand = errand;
            since = now;
        }
        keptAt = now;
    }

    public void finished(String errand) {
        if (errand.equals(this.errand)) this.errand = null;
    }

    public boolean busyWithOther(Mob unit, String errand) {
        return this.errand != null && !this.errand.equals(errand)
                && unit.level().getGameTime() - keptAt < STALE_TICKS;
    }

    @Nullable
    public String errand() {
        return errand;
    }

    public long since() {
        return since;
    }
}
