/*
 * Keeps, per colony, the block learned at each packed position and the game time it was last
 * learned, in two maps that always share their keys. learn adds or renews an entry, tick drops
 * entries that are stale or whose block was replaced, and save and load write and read the same
 * spots through the "sporeSpots" list. The static flag lets callers skip spot checks entirely
 * until some colony has learned one.
 */
package dev.obriro.colony;

import it.unimi.dsi.fastutil.longs.Long2LongOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

import org.jetbrains.annotations.Nullable;

/**
 * Spots the colony's units learned to be harmful ({@link SporeCompat}): each remembers the block
 * that stood there, and counts as danger only while that block still does. A spot is forgotten
 * once its block is gone, or a day after it was last learned.
 */
public final class ColonySporeSpots {
    /** A spot not learned again for a day is forgotten. */
    static final long FORGET_TICKS = 24_000L;

    /** Whether any colony has learned a spot since the server started. */
    private static volatile boolean anyLearned;

    /**
     * Keyed by BlockPos.asLong; learn, tick and load always add or remove a key in both maps
     * together.
     */
    private final Long2ObjectOpenHashMap<Block> blocks = new Long2ObjectOpenHashMap<>();
    private final Long2LongOpenHashMap learnedAt = new Long2LongOpenHashMap();

    public static boolean anyLearned() {
        return anyLearned;
    }

    /** Learns or renews a spot; true only for a spot not known before. */
    public boolean learn(BlockPos pos, Block block, long now) {
        // Set on every learn and never cleared in this class, so it stays true for the rest of the
        // run.
        anyLearned = true;
        learnedAt.put(pos.asLong(), now);
        // put returns the block stored before, so this is true when the spot was empty or held a
        // different block.
        return blocks.put(pos.asLong(), block) != block;
    }

    public @Nullable Block blockAt(long packedPos) {
        return blocks.get(packedPos);
    }

    public boolean isEmpty() {
        return blocks.isEmpty();
    }

    /** Forgets spots whose block was replaced or that have expired; true when any was forgotten. */
    public boolean tick(ServerLevel level) {
        long now = level.getGameTime();
        return blocks.long2ObjectEntrySet().removeIf(spot -> {
            BlockPos pos = BlockPos.of(spot.getLongKey());
            // A spot learned at 1000 is dropped once now reaches 25001 (25001 - 1000 = 24001 >
            // 24000); a replaced block counts only where the chunk is loaded, so unloaded spots
            // can only age out.
            boolean gone = now - learnedAt.get(spot.getLongKey()) > FORGET_TICKS
                    || level.isLoaded(pos) && !level.getBlockState(pos).is(spot.getValue());
            // Keeps learnedAt holding exactly the keys that blocks holds.
            if (gone) learnedAt.remove(spot.getLongKey());
            return gone;
        });
    }

    public void save(CompoundTag tag) {
        ListTag list = new ListTag();
        blocks.long2ObjectEntrySet().forEach(spot -> {
            CompoundTag one = new CompoundTag();
            one.putLong("pos", spot.getLongKey());
            one.putString("block", BuiltInRegistries.BLOCK.getKey(spot.getValue()).toString());
            one.putLong("at", learnedAt.get(spot.getLongKey()));
            list.add(one);
        });
        tag.put("sporeSpots", list);
    }

    public void load(CompoundTag tag) {
        blocks.clear();
        learnedAt.clear();
        for (Tag entry : tag.getList("sporeSpots", Tag.TAG_COMPOUND)) {
            CompoundTag one = (CompoundTag) entry;
            // A malformed id gives null from tryParse, which is treated as air and so dropped
            // below.
            ResourceLocation id = ResourceLocation.tryParse(one.getString("block"));
            Block block = id == null ? Blocks.AIR : BuiltInRegistries.BLOCK.get(id);
            // A block no longer in the game is not kept.
            if (block == Blocks.AIR) continue;
            blocks.put(one.getLong("pos"), block);
            learnedAt.put(one.getLong("pos"), one.getLong("at"));
        }
        // Loading even one spot sets the shared flag, so it holds again after a restart.
        if (!blocks.isEmpty()) anyLearned = true;
    }
}
