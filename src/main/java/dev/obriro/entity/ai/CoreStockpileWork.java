package dev.obriro.entity.ai;

import dev.obriro.block.entity.CoreBlockEntity;
import dev.obriro.colony.ColonyStockpile;
import dev.obriro.colony.CoreMovement;
import dev.obriro.colony.CoreTraffic;
import dev.obriro.colony.job.ColonyJob;
import dev.obriro.entity.CoreWorkerEntity;

import java.util.UUID;

/** Works a stockpile job the worker has claimed from its Core. */
public final class CoreStockpileWork {
    private UUID active;
    private int idle;

    /** @return true while a stockpile job owns the body; false when another executor should work. */
    public boolean tick(CoreWorkerEntity worker, CoreBlockEntity core) {
        ColonyJob job = core.claimedJob(worker).orElse(null);
        if (!ColonyStockpile.isJob(job)) {
            active = null;
            idle = 0;
            return false;
        }
        // A different job id restarts the idle count, so each new stockpile job gets its own 1200
        // ticks before it is abandoned.
        if (!job.id().equals(active)) {
            active = job.id();
            idle = 0;
        }
        core.renewJobClaim(worker, job.id());
        // A true result means the job is finished, so the tracked id is cleared and no movement is
        // issued this tick.
        if (core.stockpile().perform(core, worker, job)) {
            active = null;
            idle = 0;
            return true;
        }
        CoreTraffic.requestClearance(worker, core.seat());
        // Not done yet: head for the Core's seat and give up after too long without progress.
        CoreMovement.moveToWorkPosition(worker, core.seat());
        // Counts calls without completion: 1200 at one call per tick is one minute at 20 ticks per
        // second.
        if (++idle > 1200) {
            core.abandonJob(worker, job.id(), "Could not reach the Core for the stockpile");
            active = null;
            idle = 0;
        }
        return true;
    }
}
