/*
 * Owns one Core's jobs in an insertion-ordered map and changes them only through id-based methods,
 * handing callers copies so they cannot alter the board. A job starts PENDING, or BLOCKED while a
 * dependency is open; claimNext makes it CLAIMED under a lease; progress completes it, release
 * reopens it or fails it after too many tries, and cancel ends it. maintain has to run regularly
 * to expire leases and unblock jobs, and pruneTerminalHistory trims finished ones. Every
 * holder-side change passes through held, so an actor whose claim ended or moved on changes
 * nothing.
 */
package dev.obriro.colony.job;

import dev.obriro.colony.ColonyRequest;

import java.nio.charset.StandardCharsets;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import org.jetbrains.annotations.Nullable;

/**
 * The Core's job board: every job with its claim lease and counters, finished ones kept as
 * history. Changes go by job id and the acting unit; callers get copies.
 */
public final class ColonyJobQueue {
    /** In the order added, so older jobs come first among equals. */
    private final LinkedHashMap<UUID, ColonyJob> jobs = new LinkedHashMap<>();

    public static ColonyJobQueue load(CompoundTag tag) {
        ColonyJobQueue queue = new ColonyJobQueue();
        for (Tag entry : tag.getList("jobs", Tag.TAG_COMPOUND)) {
            ColonyJob job = ColonyJob.load((CompoundTag) entry);
            queue.jobs.put(job.id(), job);
        }
        return queue;
    }

    public CompoundTag save() {
        ListTag list = new ListTag();
        for (ColonyJob job : jobs.values()) list.add(job.save());
        CompoundTag tag = new CompoundTag();
        tag.put("jobs", list);
        return tag;
    }

    /** A queue for a save from before the board: one stock order per old request row. */
    public static ColonyJobQueue migrateLegacy(List<ColonyRequest> wanted, ColonyActor coreActor, long now) {
        ColonyJobQueue queue = new ColonyJobQueue();
        for (ColonyRequest request : wanted) {
            // A name-based UUID from item, reason and requester, so the same old row always maps
            // to the same id; identical rows share one id, and the later replaces the earlier.
            String seed = "legacy|" + request.itemId() + "|" + request.reason() + "|" + request.requester();
            queue.add(ColonyJob.builder(UUID.nameUUIDFromBytes(seed.getBytes(StandardCharsets.UTF_8)),
                            request.requester() == null ? coreActor : request.requester(),
                            ColonyJobType.ITEM, request.targetCount())
                    .targetId(ResourceLocation.fromNamespaceAndPath("core_colony", "stock_request"))
                    .itemId(request.itemId())
                    .priority(ColonyJobPriority.fromLegacy(request.priority()))
                    .description(request.reason())
                    .createdAtTick(now)
                    .build(), now);
        }
        return queue;
    }

    /** Copies of every job, finished ones included. */
    public List<ColonyJob> snapshot() {
        return jobs.values().stream().map(ColonyJob::copy).toList();
    }

    public void add(ColonyJob job, long now) {
        // The caller's instance is copied, so its later changes never reach the board.
        ColonyJob added = job.copy();
        added.updatedAtTick = now;
        // A non-terminal job is reset to BLOCKED or PENDING from its dependencies, whatever state
        // it came in with; an existing id is replaced and keeps its place in the map.
        if (!added.state.isTerminal()) added.state = waiting(added) ? ColonyJobState.BLOCKED : ColonyJobState.PENDING;
        jobs.put(added.id(), added);
    }

    public void cancel(UUID jobId, long now, String reason) {
        ColonyJob job = jobs.get(jobId);
        // Unknown or already finished jobs are left as they are.
        if (job == null || job.state.isTerminal()) return;
        job.state = ColonyJobState.CANCELLED;
        job.lastFailure = reason;
        job.updatedAtTick = now;
    }

    /** Expired leases go back to the board; blocked jobs whose earlier jobs are done open. */
    public void maintain(long now) {
        for (ColonyJob job : jobs.values()) {
            // A lease lapses only once now is past leaseUntil; equal to now it still holds, as in
            // activeJobFor.
            if (job.state == ColonyJobState.CLAIMED && job.claim != null && job.claim.leaseUntil() < now) {
                release(job, now, "Its claim ran out");
            } else if (job.state == ColonyJobState.BLOCKED && !waiting(job)) {
                job.state = ColonyJobState.PENDING;
                job.updatedAtTick = now;
            }
        }
    }

    /** Drops the oldest finished jobs beyond keep. */
    public void pruneTerminalHistory(int keep) {
        // Sorted oldest update first, so the loop removes the oldest: e.g. 12 finished with keep
        // 10 removes the two oldest, and keep at or above the count removes none.
        List<ColonyJob> finished = jobs.values().stream().filter(job -> job.state.isTerminal())
                .sorted(Comparator.comparingLong(ColonyJob::updatedAtTick)).toList();
        for (int index = 0; index < finished.size() - keep; index++) jobs.remove(finished.get(index).id());
    }

    /**
     * Only a live lease counts; with several held jobs the earliest added is returned.
     */
    public Optional<ColonyJob> activeJobFor(ColonyActor actor, long now) {
        return jobs.values().stream()
                .filter(job -> job.state == ColonyJobState.CLAIMED && job.claim != null
                        && job.claim.assignee().equals(actor) && job.claim.leaseUntil() >= now)
                .findFirst().map(ColonyJob::copy);
    }

    public boolean renewClaim(UUID jobId, ColonyActor actor, long now, long leaseTicks) {
        ColonyJob job = held(jobId, actor);
        if (job == null) return false;
        // held does not check the lease, so a lapsed claim not yet released by maintain can still
        // be renewed; claimedAt is kept and only the end moves.
        job.claim = new ColonyJob.Claim(actor, job.claim.claimedAt(), now + leaseTicks);
        return true;
    }

    /** The most urgent open job the actor is allowed, then by preference, then the oldest. */
    public Optional<ColonyJob> claimNext(ColonyActor actor, long now, long leaseTicks, Predicate<ColonyJob> allowed,
                                         @Nullable Comparator<ColonyJob> preference) {
        // Enum order puts CRITICAL first; ties go to the preference, then to the smallest
        // createdAtTick, e.g. two DEVELOPMENT jobs created at 100 and 40 with no preference yield
        // the one at 40.
        Comparator<ColonyJob> order = Comparator.comparing(ColonyJob::priority);
        if (preference != null) order = order.thenComparing(preference);
        Optional<ColonyJob> next = jobs.values().stream()
                .filter(job -> job.state == ColonyJobState.PENDING && allowed.test(job))
                .min(order.thenComparingLong(ColonyJob::createdAtTick));
        // The board's own job is changed, and only a copy is returned.
        next.ifPresent(job -> {
            job.state = ColonyJobState.CLAIMED;
            job.claim = new ColonyJob.Claim(actor, now, now + leaseTicks);
            job.updatedAtTick = now;
        });
        return next.map(ColonyJob::copy);
    }

    /** A signature of the open board; it changes when any open job or its state does. */
    public long openings() {
        long signature = 0L;
        for (ColonyJob job : jobs.values()) {
            if (job.state.isTerminal()) continue;
            // A 64-bit rolling hash over ids and states in map order; equal signatures can still
            // come from different boards.
            signature = signature * 31 + job.id().hashCode();
            signature = signature * 31 + job.state.ordinal();
        }
        return signature;
    }

    public int recordPickup(UUID jobId, ColonyActor actor, int amount, BlockPos at, long now) {
        ColonyJob job = held(jobId, actor);
        // Pickup is capped at what is outstanding, e.g. target 10 with 6 done and 2 carried
        // accepts 2 of 5.
        int accepted = job == null ? 0 : Math.min(amount, job.outstandingCount());
        if (accepted <= 0) return 0;
        job.inTransitCount += accepted;
        worked(job, at, now);
        return accepted;
    }

    public int recordDelivery(UUID jobId, ColonyActor actor, int amount, BlockPos at, long now) {
        ColonyJob job = held(jobId, actor);
        int accepted = progress(job, amount, at, now);
        // Delivered units leave transit without taking it below 0, e.g. 3 carried and 5 delivered
        // leaves 0.
        if (accepted > 0) job.inTransitCount -= Math.min(job.inTransitCount, accepted);
        return accepted;
    }

    public int advanceProgress(UUID jobId, ColonyActor actor, int amount, BlockPos at, long now) {
        return progress(held(jobId, actor), amount, at, now);
    }

    /** Stranded cargo found again with this actor is in transit once more. */
    public int recoverStranded(UUID jobId, ColonyActor actor, int amount, BlockPos at, long now) {
        ColonyJob job = held(jobId, actor);
        // At most the stranded count moves back into transit.
        int matched = job == null ? 0 : Math.min(amount, job.strandedCount);
        if (matched <= 0) return 0;
        job.strandedCount -= matched;
        job.inTransitCount += matched;
        worked(job, at, now);
        return matched;
    }

    /** Lost cargo is written off, so it is outstanding again. */
    public void discardStranded(UUID jobId, int count, @Nullable BlockPos lastWorkPosition, long now, String reason) {
        ColonyJob job = jobs.get(jobId);
        if (job == null) return;
        // A negative count removes nothing and the count stops at 0; the freed units show as
        // outstanding again. No claim is checked and the state stays as it was.
        job.strandedCount -= Math.min(job.strandedCount, Math.max(0, count));
        job.lastFailure = lastWorkPosition == null ? reason : reason + " (near " + lastWorkPosition.toShortString() + ")";
        job.updatedAtTick = now;
    }

    public boolean releaseClaim(UUID jobId, ColonyActor actor, long now, String reason) {
        ColonyJob job = held(jobId, actor);
        if (job == null) return false;
        release(job, now, reason);
        return true;
    }

    /** A courier takes over a held job with the cargo in transit. */
    public boolean handoff(UUID jobId, ColonyActor from, ColonyActor to, long now, long leaseTicks) {
        // Only the current holder can hand off; the counters stay, so the carried cargo moves to
        // the new holder's claim with a fresh lease.
        ColonyJob job = held(jobId, from);
        if (job == null) return false;
        job.claim = new ColonyJob.Claim(to, now, now + leaseTicks);
        job.updatedAtTick = now;
        return true;
    }

    @Nullable
    private ColonyJob held(UUID jobId, ColonyActor actor) {
        ColonyJob job = jobs.get(jobId);
        // Only state and holder are checked here, not the lease time.
        return job != null && job.state == ColonyJobState.CLAIMED && job.claim != null
                && job.claim.assignee().equals(actor) ? job : null;
    }

    private boolean waiting(ColonyJob job) {
        // A dependency missing from the map counts as done, so pruned history never blocks a job.
        return job.dependencies.stream().anyMatch(id -> jobs.containsKey(id) && !jobs.get(id).state.isTerminal());
    }

    private static void worked(ColonyJob job, BlockPos at, long now) {
        job.lastWorkPosition = at;
        job.updatedAtTick = now;
    }

    /** Counts work done toward the target; the job completes when the target is reached. */
    private static int progress(@Nullable ColonyJob job, int amount, BlockPos at, long now) {
        // Capped at what remains of the target, not at outstandingCount, e.g. target 10 with 8
        // done accepts 2 of 5.
        int accepted = job == null ? 0 : Math.min(amount, job.targetCount() - job.completedCount);
        if (accepted <= 0) return 0;
        job.completedCount += accepted;
        // Completion leaves the claim field as it was.
        if (job.completedCount >= job.targetCount()) job.state = ColonyJobState.COMPLETED;
        worked(job, at, now);
        return accepted;
    }

    /** Back on the board: cargo in transit is stranded with its carrier, and too many tries fail the job. */
    private static void release(ColonyJob job, long now, String reason) {
        // Carried cargo turns stranded rather than lost, keeping outstandingCount down until it is
        // recovered or written off.
        job.strandedCount += job.inTransitCount;
        job.inTransitCount = 0;
        job.claim = null;
        job.lastFailure = reason;
        job.updatedAtTick = now;
        // retries counts releases, e.g. with maxRetries 8 the ninth release fails the job.
        job.state = ++job.retries > job.maxRetries ? ColonyJobState.FAILED : ColonyJobState.PENDING;
    }
}
