/*
 * Keeps the colony's claimed chunks as an insertion-ordered set, with a revision counter that goes
 * up on every load, on the first seeding and on every new claim, so readers can compare revisions
 * to notice a change. ensureStart seeds a square around the seat only while the set is empty,
 * claim adds single chunks, and save and load round-trip the set as packed chunk longs.
 */
package dev.obriro.colony;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.ChunkPos;

/**
 * The colony's land, chunk by chunk. It starts around the seat and grows as explorers report
 * chunks. The revision changes with every change, so surveys of the land know to start over.
 */
public final class ColonyClaims {
    /** The first land reaches this many chunks from the seat's chunk each way. */
    private static final int START_RADIUS = 2;

    /**
     * LinkedHashSet keeps insertion order, so saves and iteration give the starting square first
     * and then chunks in the order they were claimed; a duplicate chunk is ignored.
     */
    private final Set<ChunkPos> chunks = new LinkedHashSet<>();
    private int revision;

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.putLongArray("chunks", chunks.stream().mapToLong(ChunkPos::toLong).toArray());
        return tag;
    }

    public void load(CompoundTag tag) {
        chunks.clear();
        for (long chunk : tag.getLongArray("chunks")) chunks.add(new ChunkPos(chunk));
        // Load always bumps the revision, even when the loaded chunks match the ones held before.
        revision++;
    }

    /** The first land around the seat; nothing once there is land. */
    public void ensureStart(BlockPos seat) {
        if (!chunks.isEmpty()) return;
        ChunkPos center = new ChunkPos(seat);
        // With START_RADIUS 2 both loops run from -2 to 2, giving a 5 by 5 square of 25 chunks
        // centred on the seat's chunk.
        for (int x = -START_RADIUS; x <= START_RADIUS; x++) {
            for (int z = -START_RADIUS; z <= START_RADIUS; z++) chunks.add(new ChunkPos(center.x + x, center.z + z));
        }
        revision++;
    }

    /** A reported chunk joins the land. */
    void claim(ChunkPos chunk) {
        // Set.add returns false for a chunk already held, so a repeated claim leaves the revision
        // unchanged.
        if (chunks.add(chunk)) revision++;
    }

    public boolean claimed(BlockPos pos) {
        return claimed(new ChunkPos(pos));
    }

    public boolean claimed(ChunkPos chunk) {
        return chunks.contains(chunk);
    }

    public Collection<ChunkPos> chunks() {
        // A read-only live view, not a copy: later claims show through it.
        return Collections.unmodifiableSet(chunks);
    }

    public int size() {
        return chunks.size();
    }

    public int revision() {
        return revision;
    }
}
