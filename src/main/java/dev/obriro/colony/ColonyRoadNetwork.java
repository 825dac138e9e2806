/*
 * Tracks the road cells the colony owns and the foot traffic on ground that is not road.
 * recordTraffic either renews an owned cell's tick or adds to a counter for the cell.
 * trafficCandidates reports busy ground to grow into road, and registerPlaced turns such a cell
 * into a segment. staleSegments lists roads left unwalked for STALE_TICKS so they can be reclaimed
 * through removeSegment. save and load write both maps to NBT and read them back.
 */
package dev.obriro.colony;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;

/**
 * The colony's roads: the road cells it owns, when each was last walked, and the traffic over
 * ground that is not road yet. Busy ground becomes road; road nobody walks goes stale.
 */
public final class ColonyRoadNetwork {
    /** Road unused for five days is reclaimed. */
    private static final long STALE_TICKS = 5L * 24000L;
    /** Traffic not renewed for a day is forgotten. */
    private static final long TRAFFIC_TICKS = 24000L;

    /** Owned road cells and the tick each was last walked or grown. */
    private final Map<BlockPos, Long> segments = new HashMap<>();
    /**
     * Walk count and last tick per non-road cell; registerPlaced drops a cell's entry once it
     * becomes road, and recordTraffic never adds one for an owned cell.
     */
    private final Map<BlockPos, Traffic> traffic = new HashMap<>();

    /** A busy cell that is not road yet. */
    public record TrafficCandidate(BlockPos pos, int count) {
    }

    /**
     * Mutable so that the object returned by computeIfAbsent can be updated in place without a
     * second put.
     */
    private static final class Traffic {
        private int count;
        private long last;
    }

    public boolean owns(BlockPos pos) {
        return segments.containsKey(pos);
    }

    /** A copy, so the caller may forget roads while it walks them. */
    public Collection<BlockPos> ownedSegments() {
        return List.copyOf(segments.keySet());
    }

    /** A unit walked this floor: owned road is renewed, other ground gathers traffic. */
    public void recordTraffic(BlockPos floor, long now) {
        if (segments.containsKey(floor)) {
            // Replacing the value of an existing key keeps the stored key, so floor need not be
            // made immutable here.
            segments.put(floor, now);
            return;
        }
        // immutable() keeps a mutable position passed by the caller from changing the key later.
        Traffic walked = traffic.computeIfAbsent(floor.immutable(), pos -> new Traffic());
        walked.count++;
        walked.last = now;
    }

    /** A newly grown road cell. */
    public void registerPlaced(BlockPos pos, long now) {
        segments.put(pos.immutable(), now);
        // Dropping its traffic stops the new road from being proposed again as a candidate.
        traffic.remove(pos);
    }

    /** True if it was owned. */
    public boolean removeSegment(BlockPos pos) {
        return segments.remove(pos) != null;
    }

    /** Owned road not walked for five days, longest unused first, at most {@code limit}. */
    public Collection<BlockPos> staleSegments(long now, int limit) {
        // Sorting by tick ascending puts the longest unused road first. For example, with now =
        // 130000, a cell last walked at 10000 is 120000 ticks old, which meets STALE_TICKS and is
        // listed.
        return segments.entrySet().stream()
                .filter(entry -> now - entry.getValue() >= STALE_TICKS)
                .sorted(Map.Entry.comparingByValue())
                .limit(limit)
                .map(Map.Entry::getKey)
                .toList();
    }

    /** Ground walked at least {@code minTraffic} times, busiest first, at most {@code limit}; old traffic is forgotten. */
    public List<TrafficCandidate> trafficCandidates(long now, int minTraffic, int limit) {
        // Pruning happens as a side effect of the query, and only strictly older entries go: last
        // = 1000 and now = 25001 gives 24001 > 24000, so that entry is removed.
        traffic.values().removeIf(walked -> now - walked.last > TRAFFIC_TICKS);
        List<TrafficCandidate> busy = new ArrayList<>();
        traffic.forEach((pos, walked) -> {
            if (walked.count >= minTraffic) busy.add(new TrafficCandidate(pos, walked.count));
        });
        busy.sort(Comparator.comparingInt(TrafficCandidate::count).reversed());
        // The returned sublist is a view of the fresh list. limit must not be negative, or subList
        // throws.
        return busy.size() > limit ? busy.subList(0, limit) : busy;
    }

    public CompoundTag save() {
        ListTag roads = new ListTag();
        segments.forEach((pos, last) -> {
            CompoundTag road = new CompoundTag();
            road.putLong("pos", pos.asLong());
            road.putLong("last", last);
            roads.add(road);
        });
        ListTag walked = new ListTag();
        traffic.forEach((pos, cell) -> {
            CompoundTag entry = new CompoundTag();
            entry.putLong("pos", pos.asLong());
            entry.putInt("count", cell.count);
            entry.putLong("last", cell.last);
            walked.add(entry);
        });
        CompoundTag tag = new CompoundTag();
        tag.put("segments", roads);
        tag.put("traffic", walked);
        return tag;
    }

    /**
     * A missing list reads as empty, so an empty tag gives an empty network.
     */
    public static ColonyRoadNetwork load(CompoundTag tag) {
        ColonyRoadNetwork network = new ColonyRoadNetwork();
        for (Tag raw : tag.getList("segments", Tag.TAG_COMPOUND)) {
            CompoundTag road = (CompoundTag) raw;
            network.segments.put(BlockPos.of(road.getLong("pos")), road.getLong("last"));
        }
        for (Tag raw : tag.getList("traffic", Tag.TAG_COMPOUND)) {
            CompoundTag entry = (CompoundTag) raw;
            Traffic cell = new Traffic();
            cell.count = entry.getInt("count");
            cell.last = entry.getLong("last");
            network.traffic.put(BlockPos.of(entry.getLong("pos")), cell);
        }
        return network;
    }
}
