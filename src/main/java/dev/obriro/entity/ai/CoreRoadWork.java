/*
 * A per-worker executor for road jobs claimed at the Core. Build jobs are handed back at once. A
 * reclaim first makes sure the worker carries dirt, fetching one from storage, then walks and
 * calls performRoadWork until it reports done. active and idle follow one job: idle restarts when
 * the claim changes, on success and on giving up, and after 1200 ticks without finishing the job
 * is abandoned. It returns false only when no road job is claimed or a build job was just dropped.
 */
package dev.obriro.entity.ai;

import dev.obriro.block.entity.CoreBlockEntity;
import dev.obriro.colony.CoreMovement;
import dev.obriro.colony.SharedStorage;
import dev.obriro.colony.UnitMind;
import dev.obriro.colony.job.ColonyJob;
import dev.obriro.entity.CoreWorkerEntity;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.jetbrains.annotations.Nullable;

/**
 * Works road jobs claimed from the Core: a reclaim turns an unused road cell back into dirt,
 * carried from storage. Build jobs come from older saves and are dropped, since the roads grow
 * from biomass now.
 */
public final class CoreRoadWork {
    public static final ResourceLocation BUILD = ResourceLocation.fromNamespaceAndPath("core_colony", "road_build");
    public static final ResourceLocation RECLAIM = ResourceLocation.fromNamespaceAndPath("core_colony", "road_reclaim");
    private static final int GIVE_UP_TICKS = 1200;    // a minute without progress

    /**
     * The id of the job whose ticks idle is counting.
     */
    private UUID active;
    private int idle;

    public static boolean isRoadJob(@Nullable ColonyJob job) {
        return job != null && (BUILD.equals(job.targetId()) || RECLAIM.equals(job.targetId()));
    }

    /** A reclaim the worker can start: it carries dirt, or storage holds some. */
    public static boolean startable(CoreWorkerEntity worker, CoreBlockEntity core, ColonyJob job) {
        // A storage source being present counts as dirt being available; whether it is in reach is
        // not checked here.
        return job != null && RECLAIM.equals(job.targetId()) && job.destination() != null
                && (SharedStorage.count(worker.inventory(), Items.DIRT) > 0 || core.storageSource(Items.DIRT).isPresent());
    }

    /** @return true while a road job owns the body; false when another executor should work. */
    public boolean tick(CoreWorkerEntity worker, CoreBlockEntity core) {
        ColonyJob job = core.claimedJob(worker).orElse(null);
        if (!isRoadJob(job)) {
            active = null;
            idle = 0;
            return false;
        }
        if (BUILD.equals(job.targetId())) {
            // The build job is dropped without renewing its claim, and returning false lets
            // another executor work this same tick.
            core.dropRoadBuildJob(job);
            active = null;
            return false;
        }
        // When a new claim replaces the old one, the counter restarts so the new job gets a full
        // minute.
        if (!job.id().equals(active)) {
            active = job.id();
            idle = 0;
        }
        core.renewJobClaim(worker, job.id());
        // One dirt is enough to attempt a reclaim.
        if (SharedStorage.count(worker.inventory(), Items.DIRT) < 1) {
            fetchDirt(worker, core, job);
        } else if (core.performRoadWork(worker, job)) {
            // Reclaimed, or the job was cancelled: either way it is dealt with.
            active = null;
            idle = 0;
            return true;
        } else {
            // A false result from performRoadWork means the work is not done yet, so the worker
            // keeps walking toward the road.
            UnitMind.think(worker, "Walking to a road nobody uses, to turn it back into dirt", job.destination());
            CoreMovement.moveToWorkPosition(worker, job.destination());
        }
        // Every tick that does not finish counts toward the limit, including ticks spent fetching
        // dirt.
        if (++idle > GIVE_UP_TICKS) {
            core.abandonJob(worker, job.id(), "Could not reclaim the road; left for later");
            active = null;
            idle = 0;
        }
        return true;
    }

    /** Walks to the storage that holds dirt and takes one; without any, the job is given up. */
    private void fetchDirt(CoreWorkerEntity worker, CoreBlockEntity core, ColonyJob job) {
        Optional<BlockPos> stored = core.storageSource(Items.DIRT);
        if (stored.isEmpty()) {
            // With no dirt stored, the job is released instead of abandoned. The tick still goes
            // on to count idle and return true.
            core.releaseJob(worker, job.id(), "No dirt in storage to reclaim the road with");
            active = null;
            idle = 0;
            return;
        }
        UnitMind.think(worker, "Fetching dirt from storage to reclaim a road", stored.get());
        if (!core.storageInReach(worker, stored.get())) {
            CoreMovement.moveToWorkPosition(worker, stored.get());
            return;
        }
        // Only one dirt is taken, and what the pack cannot hold is dropped at the worker.
        ItemStack taken = core.takeStoredNear(worker, Items.DIRT, 1);
        ItemStack left = SharedStorage.insert(worker.inventory(), taken);
        if (!left.isEmpty()) worker.spawnAtLocation(left);
    }
}
