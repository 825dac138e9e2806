/*
 * Works temporary-way jobs each tick: it keeps its claimed job or claims the next matching one,
 * walks to the Core's seat while the Core holds such a job for it there, and otherwise returns
 * false so another executor can take the body. tick and work share one idle counter, and work
 * accepts any Mob that is also a CoreLaborer, so it is not tied to CoreWorkerEntity.
 */
package dev.obriro.entity.ai;

import dev.obriro.block.entity.CoreBlockEntity;
import dev.obriro.colony.ColonyTemporaryWays;
import dev.obriro.colony.CoreLaborer;
import dev.obriro.colony.CoreMovement;
import dev.obriro.colony.UnitMind;
import dev.obriro.colony.job.ColonyJob;
import dev.obriro.entity.CoreWorkerEntity;

import net.minecraft.world.entity.Mob;

/** Works temporary-way jobs claimed from the Core. */
public final class CoreTemporaryWayWork {
    private int idle;

    public boolean tick(CoreWorkerEntity worker, CoreBlockEntity core) {
        ColonyJob job = core.claimedJob(worker).orElse(null);
        if (job == null) {
            job = core.claimNextJob(worker, ColonyTemporaryWays::isJob).orElse(null);
        }
        if (job == null && core.awaitsAtCore(worker, ColonyTemporaryWays::isJob)) {
            UnitMind.think(
                    worker,
                    "Walking to the Core for an order it can do",
                    core.seat());
            CoreMovement.moveToWorkPosition(worker, core.seat());
            return true;
        }
        if (!ColonyTemporaryWays.isJob(job)) {
            idle = 0;
            return false;
        }
        work(worker, core, job);
        return true;
    }

    /**
     * Renews the claim on every call and moves toward the job's destination whenever perform
     * returns false. The job is abandoned once idle passes 1200, which means 1201 calls with no
     * true result in between.
     */
    public <T extends Mob & CoreLaborer> void work(T worker, CoreBlockEntity core, ColonyJob job) {
        core.renewJobClaim(worker, job.id());
        if (core.temporaryWays().perform(core, worker, job)) {
            idle = 0;
        } else {
            CoreMovement.moveToWorkPosition(worker, job.destination());
        }
        if (++idle > 1200) {
            core.abandonJob(worker, job.id(), "Could not get to the temporary step; left for later");
            idle = 0;
        }
    }
}
