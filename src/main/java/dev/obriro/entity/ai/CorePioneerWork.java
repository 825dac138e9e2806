/*
 * A per-unit job driver. It keeps the claimed job or claims a new haul or temporary-way job, and
 * walks to the Core when a fitting job waits there. Temporary-way jobs go to CoreTemporaryWayWork,
 * and hauls run here as fetch-then-deliver trips. A true return means colony work owns the body
 * this tick. One idle count serves every wait in a haul, resets on progress, and ends the job once
 * it passes that wait's limit. save and load carry idle and seeking under fixed keys.
 */
package dev.obriro.entity.ai;

import dev.obriro.block.entity.CoreBlockEntity;
import dev.obriro.colony.ColonyTemporaryWays;
import dev.obriro.colony.CoreLaborer;
import dev.obriro.colony.CoreMovement;
import dev.obriro.colony.SharedStorage;
import dev.obriro.colony.UnitMind;
import dev.obriro.colony.job.ColonyJob;
import dev.obriro.colony.job.ColonyJobType;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * The colony jobs a Brute or Barge takes between its guard duties: hauls, and taking down the
 * temporary steps nobody uses any more. One per unit; its wait counts are saved with the unit.
 */
public final class CorePioneerWork {
    /**
     * The three limits are all compared with the one shared idle count. Walking ticks therefore
     * also use up the refusal and empty waits; for example, a 150-tick walk leaves only 50 ticks
     * of refusal before the job is abandoned.
     */
    private static final int ROUTE_TICKS = 1200;    // a minute to reach an endpoint
    private static final int REFUSED_TICKS = 200;    // a destination that takes nothing
    private static final int EMPTY_TICKS = 100;    // a source that gives nothing

    private final CoreTemporaryWayWork temporaryWays = new CoreTemporaryWayWork();
    private int idle;
    private boolean seeking;

    /** A job Brutes and Barges do. */
    private static boolean pioneers(ColonyJob job) {
        // The same test is handed to claimNextJob and awaitsAtCore, and is applied again to a job
        // that was already claimed.
        return job.type() == ColonyJobType.HAUL || ColonyTemporaryWays.isJob(job);
    }

    /** Why this unit would not take the job, or null when it would. */
    @Nullable
    public String whyNot(Mob unit, CoreBlockEntity core, ColonyJob job) {
        return pioneers(job) ? null : "not a job Brutes and Barges do (they haul and take down temporary steps)";
    }

    /** Walking to the Core for a job that waits there. */
    public boolean seekingWork() {
        return seeking;
    }

    /** @return true while a colony job owns the body this tick. */
    public <T extends Mob & CoreLaborer> boolean tick(T unit, CoreBlockEntity core) {
        // A job claimed earlier is kept even if it is not a pioneer job. In that case the method
        // returns false and leaves the claim as it is.
        ColonyJob job = core.claimedJob(unit).orElse(null);
        if (job == null) {
            job = core.claimNextJob(unit, CorePioneerWork::pioneers).orElse(null);
            // seeking is set only when nothing could be claimed but the Core reports a fitting job
            // waiting there.
            seeking = job == null && core.awaitsAtCore(unit, CorePioneerWork::pioneers);
            if (seeking) {
                UnitMind.think(unit, "Walking to the Core for an order it can do", core.seat());
                CoreMovement.moveToWorkPosition(unit, core.seat());
                return true;
            }
        }
        seeking = false;
        if (job == null || !pioneers(job)) {
            // Resetting idle here keeps a later job from inheriting old wait ticks.
            idle = 0;
            return false;
        }
        if (ColonyTemporaryWays.isJob(job)) {
            UnitMind.think(unit, "Taking down a temporary step", job.destination());
            temporaryWays.work(unit, core, job);
            return true;
        }
        haul(unit, core, job);
        return true;
    }

    /** Fetches the haul's item from its source, then carries it to its destination. */
    private <T extends Mob & CoreLaborer> void haul(T unit, CoreBlockEntity core, ColonyJob job) {
        if (job.itemId() == null || job.source() == null || job.destination() == null) {
            core.abandonJob(unit, job.id(), "Haul endpoint is missing");
            idle = 0;
            return;
        }
        // The claim is renewed on every haul tick, including ticks spent walking.
        core.renewJobClaim(unit, job.id());
        Item item = BuiltInRegistries.ITEM.get(job.itemId());
        // Any amount of the item counts as carrying.
        boolean carrying = SharedStorage.count(unit.inventory(), item) > 0;
        // A partial load is delivered before more is fetched.
        BlockPos target = carrying ? job.destination() : job.source();
        UnitMind.think(unit, carrying ? "Carrying a load for the colony" : "Fetching a load for the colony", target);
        // 9.0 is a squared distance, meaning 3 blocks from the endpoint's centre.
        if (unit.distanceToSqr(Vec3.atCenterOf(target)) > 9.0) {
            CoreMovement.moveToWorkPosition(unit, target);
            giveUpAfter(unit, core, job, ROUTE_TICKS, "Haul route timed out; carried items are retained");
            return;
        }
        if (carrying) {
            if (core.deliverHaul(unit, job, unit.inventory()) > 0) idle = 0;
            else giveUpAfter(unit, core, job, REFUSED_TICKS, "Haul destination no longer accepts the cargo");
            return;
        }
        // For example, 20 outstanding plus 5 stranded gives 25, and if only 10 fit the loop steps
        // down to 10. When nothing fits, batch reaches 0, and that is the amount passed to
        // collectHaul.
        int batch = Math.min(32, job.outstandingCount() + job.strandedCount());
        while (batch > 0 && !SharedStorage.canInsert(unit.inventory(), new ItemStack(item, batch))) batch--;
        ItemStack collected = core.collectHaul(unit, job, batch);
        if (collected.isEmpty()) {
            giveUpAfter(unit, core, job, EMPTY_TICKS, "Reserved source was emptied or cargo inventory is full");
            return;
        }
        ItemStack left = unit.inventory().addItem(collected);
        // Whatever the pack cannot take is dropped at the unit.
        if (!left.isEmpty()) unit.spawnAtLocation(left);
        idle = 0;
    }

    private void giveUpAfter(Mob unit, CoreBlockEntity core, ColonyJob job, int ticks, String why) {
        // The pre-increment means that with a limit of 100, the job is abandoned on the 101st
        // failing call since the last reset.
        if (++idle > ticks) {
            core.abandonJob(unit, job.id(), why);
            idle = 0;
        }
    }

    public void save(CompoundTag tag) {
        // These keys must match the ones load reads.
        tag.putInt("PioneerIdle", idle);
        tag.putBoolean("PioneerSeeking", seeking);
    }

    public void load(CompoundTag tag) {
        idle = tag.getInt("PioneerIdle");
        seeking = tag.getBoolean("PioneerSeeking");
    }
}
