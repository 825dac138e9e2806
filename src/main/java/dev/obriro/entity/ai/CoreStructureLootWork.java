/*
 * Drives a worker through structure-loot jobs each tick, claiming a new one only with an empty
 * inventory, or walking to the Core's seat when the Core holds one for it there. The boolean
 * result tells the caller whether this executor kept the body, and idle counts ticks since perform
 * last returned true.
 */
package dev.obriro.entity.ai;

import dev.obriro.block.entity.CoreBlockEntity;
import dev.obriro.colony.ColonyStructureLoot;
import dev.obriro.colony.CoreMovement;
import dev.obriro.colony.UnitMind;
import dev.obriro.colony.job.ColonyJob;
import dev.obriro.entity.CoreWorkerEntity;

/** Works structure-loot jobs: emptying a structure's chest for the Core. */
public final class CoreStructureLootWork {
    private int idle;

    public boolean tick(CoreWorkerEntity worker, CoreBlockEntity core) {
        ColonyJob job = core.claimedJob(worker).orElse(null);
        if (job == null && worker.inventory().isEmpty()) {
            job = core.claimNextJob(worker, ColonyStructureLoot::isJob).orElse(null);
        }
        if (job == null && worker.inventory().isEmpty()
                && core.awaitsAtCore(worker, ColonyStructureLoot::isJob)) {
            UnitMind.think(
                    worker, "Walking to the Core for a chest's order", core.seat());
            CoreMovement.moveToWorkPosition(worker, core.seat());
            return true;
        }
        // A null job or a claimed job of another kind lands here, which hands the body to another
        // executor.
        if (!ColonyStructureLoot.isJob(job)) {
            idle = 0;
            return false;
        }
        core.renewJobClaim(worker, job.id());
        if (core.structureLoot().perform(core, worker, job)) {
            idle = 0;
        } else {
            CoreMovement.moveToWorkPosition(worker, job.destination());
        }
        // Example: after a tick where perform returns true, idle is 1, so 1600 more failing ticks
        // bring it to 1601 and the chest is left for later.
        if (++idle > 1600) {
            core.structureLoot().leaveForLater(core, job.destination());
            core.abandonJob(worker, job.id(), "Could not get to the structure's chest; left for later");
            idle = 0;
        }
        return true;
    }
}
