/*
 * Holds one work order: a fixed id, requester, type and target count, optional target, item,
 * source and destination, and progress fields that ColonyJobQueue changes directly from the same
 * package. Builder fills a private instance and build returns a copy of it, so later builder calls
 * never reach a built job. copy duplicates every field, giving the copy its own dependency list.
 * save and load write and read every field as NBT, leaving optional fields out while they are
 * null.
 */
package dev.obriro.colony.job;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import org.jetbrains.annotations.Nullable;

/**
 * One work order on the Core's job board. Callers only read it: the queue hands out copies and
 * changes its own jobs by id.
 */
public final class ColonyJob {
    /** Who holds the job, since when, and until when the lease runs. */
    public record Claim(ColonyActor assignee, long claimedAt, long leaseUntil) {}

    private final UUID id;
    private final ColonyActor requester;
    private final ColonyJobType type;
    private final int targetCount;
    private ResourceLocation targetId;
    private ResourceLocation itemId;
    private BlockPos source;
    private BlockPos destination;
    private ColonyJobPriority priority = ColonyJobPriority.DEVELOPMENT;
    private String description = "";
    private long createdAtTick;
    /**
     * A release past this many tries fails the job instead of reopening it.
     */
    int maxRetries = 8;
    /**
     * Ids of jobs that must be finished, or gone from the queue, before this one leaves BLOCKED.
     */
    final List<UUID> dependencies = new ArrayList<>();

    /**
     * Package-private so the queue changes these in place on its own instances.
     */
    ColonyJobState state = ColonyJobState.PENDING;
    @Nullable Claim claim;
    /**
     * completed, inTransit and stranded split targetCount: done, carried by the holder, and
     * carried when a claim ended.
     */
    int completedCount;
    int inTransitCount;
    int strandedCount;
    int retries;
    /**
     * The reason given for the last release, cancel or write-off.
     */
    @Nullable String lastFailure;
    @Nullable BlockPos lastWorkPosition;
    long updatedAtTick;

    private ColonyJob(UUID id, ColonyActor requester, ColonyJobType type, int targetCount) {
        this.id = id;
        this.requester = requester;
        this.type = type;
        this.targetCount = targetCount;
    }

    public static Builder builder(UUID id, ColonyActor requester, ColonyJobType type, int targetCount) {
        return new Builder(new ColonyJob(id, requester, type, targetCount));
    }

    public static final class Builder {
        private final ColonyJob job;

        private Builder(ColonyJob job) {
            this.job = job;
        }

        public Builder targetId(ResourceLocation value) { job.targetId = value; return this; }
        public Builder itemId(ResourceLocation value) { job.itemId = value; return this; }
        public Builder source(BlockPos value) { job.source = value; return this; }
        public Builder destination(BlockPos value) { job.destination = value; return this; }
        public Builder priority(ColonyJobPriority value) { job.priority = value; return this; }
        public Builder description(String value) { job.description = value; return this; }
        /**
         * Sets updatedAtTick too, so a new job's last change is its creation.
         */
        public Builder createdAtTick(long value) { job.createdAtTick = value; job.updatedAtTick = value; return this; }
        public Builder maxRetries(int value) { job.maxRetries = value; return this; }

        public ColonyJob build() {
            // Returns a copy, so the instance inside the builder never escapes.
            return job.copy();
        }
    }

    public UUID id() { return id; }
    public ColonyJobType type() { return type; }
    public ColonyJobState state() { return state; }
    @Nullable public Claim claim() { return claim; }
    public ColonyJobPriority priority() { return priority; }
    @Nullable public ResourceLocation targetId() { return targetId; }
    @Nullable public ResourceLocation itemId() { return itemId; }
    @Nullable public BlockPos source() { return source; }
    @Nullable public BlockPos destination() { return destination; }
    public String description() { return description; }
    public int targetCount() { return targetCount; }
    public int completedCount() { return completedCount; }
    public int inTransitCount() { return inTransitCount; }
    public int strandedCount() { return strandedCount; }
    @Nullable public String lastFailure() { return lastFailure; }
    @Nullable public BlockPos lastWorkPosition() { return lastWorkPosition; }
    public long updatedAtTick() { return updatedAtTick; }
    public Collection<UUID> dependencies() { return List.copyOf(dependencies); }

    /** Not yet picked up: what is neither done, carried nor stranded. */
    public int outstandingCount() {
        // Clamped at 0: e.g. target 10 with 4 done, 3 carried and 2 stranded leaves 1, and counts
        // that sum past the target read 0.
        return Math.max(0, targetCount - completedCount - inTransitCount - strandedCount);
    }

    long createdAtTick() { return createdAtTick; }

    /**
     * Claim is a record with final fields, so the copy can share it; only the dependency list gets
     * a list of its own.
     */
    ColonyJob copy() {
        ColonyJob copy = new ColonyJob(id, requester, type, targetCount);
        copy.targetId = targetId;
        copy.itemId = itemId;
        copy.source = source;
        copy.destination = destination;
        copy.priority = priority;
        copy.description = description;
        copy.createdAtTick = createdAtTick;
        copy.maxRetries = maxRetries;
        copy.dependencies.addAll(dependencies);
        copy.state = state;
        copy.claim = claim;
        copy.completedCount = completedCount;
        copy.inTransitCount = inTransitCount;
        copy.strandedCount = strandedCount;
        copy.retries = retries;
        copy.lastFailure = lastFailure;
        copy.lastWorkPosition = lastWorkPosition;
        copy.updatedAtTick = updatedAtTick;
        return copy;
    }

    CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.putUUID("id", id);
        tag.put("requester", requester.save());
        tag.putString("type", type.name());
        tag.putInt("target", targetCount);
        if (targetId != null) tag.putString("targetId", targetId.toString());
        if (itemId != null) tag.putString("itemId", itemId.toString());
        // asLong packs the position into one long, and BlockPos.of unpacks it on load.
        if (source != null) tag.putLong("source", source.asLong());
        if (destination != null) tag.putLong("destination", destination.asLong());
        tag.putString("priority", priority.name());
        tag.putString("description", description);
        tag.putLong("created", createdAtTick);
        tag.putInt("maxRetries", maxRetries);
        ListTag deps = new ListTag();
        for (UUID dependency : dependencies) deps.add(NbtUtils.createUUID(dependency));
        tag.put("dependencies", deps);
        tag.putString("state", state.name());
        if (claim != null) {
            tag.put("claim", claim.assignee().save());
            tag.putLong("claimedAt", claim.claimedAt());
            tag.putLong("leaseUntil", claim.leaseUntil());
        }
        tag.putInt("completed", completedCount);
        tag.putInt("inTransit", inTransitCount);
        tag.putInt("stranded", strandedCount);
        tag.putInt("retries", retries);
        if (lastFailure != null) tag.putString("lastFailure", lastFailure);
        if (lastWorkPosition != null) tag.putLong("lastWork", lastWorkPosition.asLong());
        tag.putLong("updated", updatedAtTick);
        return tag;
    }

    /**
     * Expects a tag written by save: enum names go through valueOf, which throws on an unknown
     * name.
     */
    static ColonyJob load(CompoundTag tag) {
        ColonyJob job = new ColonyJob(tag.getUUID("id"), ColonyActor.load(tag.getCompound("requester")),
                ColonyJobType.valueOf(tag.getString("type")), tag.getInt("target"));
        // tryParse gives null for a malformed id instead of throwing.
        job.targetId = tag.contains("targetId") ? ResourceLocation.tryParse(tag.getString("targetId")) : null;
        job.itemId = tag.contains("itemId") ? ResourceLocation.tryParse(tag.getString("itemId")) : null;
        job.source = tag.contains("source") ? BlockPos.of(tag.getLong("source")) : null;
        job.destination = tag.contains("destination") ? BlockPos.of(tag.getLong("destination")) : null;
        job.priority = ColonyJobPriority.valueOf(tag.getString("priority"));
        job.description = tag.getString("description");
        job.createdAtTick = tag.getLong("created");
        job.maxRetries = tag.getInt("maxRetries");
        // NbtUtils.createUUID stores each UUID as an int-array tag, so the list is read with
        // TAG_INT_ARRAY.
        for (Tag dependency : tag.getList("dependencies", Tag.TAG_INT_ARRAY)) {
            job.dependencies.add(NbtUtils.loadUUID(dependency));
        }
        job.state = ColonyJobState.valueOf(tag.getString("state"));
        // The claim's presence is judged by its assignee compound; claimedAt and leaseUntil are
        // read alongside it.
        job.claim = tag.contains("claim") ? new Claim(ColonyActor.load(tag.getCompound("claim")),
                tag.getLong("claimedAt"), tag.getLong("leaseUntil")) : null;
        job.completedCount = tag.getInt("completed");
        job.inTransitCount = tag.getInt("inTransit");
        job.strandedCount = tag.getInt("stranded");
        job.retries = tag.getInt("retries");
        job.lastFailure = tag.contains("lastFailure") ? tag.getString("lastFailure") : null;
        job.lastWorkPosition = tag.contains("lastWork") ? BlockPos.of(tag.getLong("lastWork")) : null;
        job.updatedAtTick = tag.getLong("updated");
        return job;
    }
}
