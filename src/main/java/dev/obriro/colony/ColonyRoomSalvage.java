/*
 * Keeps a map from position to the block recorded there when a moved room's block could not be
 * taken back. plan, run with the Core, forgets entries whose block has changed and posts up to
 * OPEN_JOBS MINE jobs marked with JOB, at most one live job per position. contains and entry let
 * other code find these positions. Entries are saved as a position and a block id.
 */
package dev.obriro.colony;

import dev.obriro.block.entity.CoreBlockEntity;
import dev.obriro.colony.job.ColonyActor;
import dev.obriro.colony.job.ColonyJob;
import dev.obriro.colony.job.ColonyJobPriority;
import dev.obriro.colony.job.ColonyJobType;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/**
 * Room blocks left behind that the colony cannot take back by itself (a moved room's chests):
 * Workers are sent to mine them. While they still stand they count as the colony's room blocks.
 */
public final class ColonyRoomSalvage {
    /**
     * Set as the job's targetId; isJob tells salvage jobs from all others by it.
     */
    public static final ResourceLocation JOB = ResourceLocation.fromNamespaceAndPath("core_colony", "room_salvage");
    /** Open salvage jobs at a time. */
    private static final int OPEN_JOBS = 4;

    private final Map<BlockPos, Entry> entries = new HashMap<>();

    /** A block left behind, as it was recorded. */
    public record Entry(BlockPos pos, Block block) {
    }

    public static boolean isJob(@Nullable ColonyJob job) {
        return job != null && JOB.equals(job.targetId());
    }

    /** Whether the recorded block is still there. */
    public static boolean matches(Entry entry, BlockState state) {
        return state.is(entry.block());
    }

    /** Records a block left behind. */
    void record(BlockPos pos, BlockState state) {
        // Only the block is kept, so matches accepts any state of that block.
        entries.put(pos.immutable(), new Entry(pos.immutable(), state.getBlock()));
    }

    public boolean contains(BlockPos pos) {
        return entries.containsKey(pos);
    }

    public Optional<Entry> entry(BlockPos pos) {
        return Optional.ofNullable(entries.get(pos));
    }

    /** Forgets blocks that are gone and posts MINE jobs for those still standing. */
    public void plan(CoreBlockEntity core) {
        if (!(core.getLevel() instanceof ServerLevel level)) return;
        // Entries in unloaded chunks stay, since their block cannot be read. The Core is marked
        // changed only when something was removed.
        if (entries.values().removeIf(entry -> level.hasChunkAt(entry.pos())
                && !matches(entry, level.getBlockState(entry.pos())))) {
            core.setChanged();
        }
        // Counts every live salvage job, including those for positions no longer recorded; with 3
        // open, one new job is posted and the loop stops.
        long open = core.colonyJobs().stream().filter(job -> isJob(job) && !job.state().isTerminal()).count();
        for (Entry entry : entries.values()) {
            if (open >= OPEN_JOBS) return;
            // A position that already has a live salvage job gets no second one.
            if (core.colonyJobs().stream().anyMatch(job -> isJob(job) && !job.state().isTerminal()
                    && entry.pos().equals(job.destination()))) {
                continue;
            }
            // Count 1 for the block's item form, at the lowest priority the code uses here.
            core.addSalvageJob(ColonyJob.builder(UUID.randomUUID(),
                            new ColonyActor(core.coreId(), ColonyActor.Type.CORE), ColonyJobType.MINE, 1)
                    .targetId(JOB)
                    .itemId(BuiltInRegistries.ITEM.getKey(entry.block().asItem()))
                    .destination(entry.pos())
                    .priority(ColonyJobPriority.CONVENIENCE)
                    .description("Take back a block of a moved room")
                    .createdAtTick(level.getGameTime())
                    .build());
            // Counting the new job keeps the cap within this pass.
            open++;
        }
    }

    public CompoundTag save() {
        ListTag list = new ListTag();
        for (Entry entry : entries.values()) {
            CompoundTag saved = new CompoundTag();
            saved.putLong("pos", entry.pos().asLong());
            saved.putString("block", BuiltInRegistries.BLOCK.getKey(entry.block()).toString());
            list.add(saved);
        }
        CompoundTag tag = new CompoundTag();
        tag.put("entries", list);
        return tag;
    }

    public void load(CompoundTag tag) {
        entries.clear();
        for (Tag raw : tag.getList("entries", Tag.TAG_COMPOUND)) {
            CompoundTag saved = (CompoundTag) raw;
            BlockPos pos = BlockPos.of(saved.getLong("pos"));
            ResourceLocation id = ResourceLocation.tryParse(saved.getString("block"));
            // Unparsable block ids are skipped, so their positions are forgotten.
            if (id != null) entries.put(pos, new Entry(pos, BuiltInRegistries.BLOCK.get(id)));
        }
    }
}
