/*
 * Indexes where the claimed land holds blocks whose item is a log, a sapling or a forage item,
 * keyed by item, through one ColonyWorldSense.Lap. tick advances the lap's walk around the seat,
 * and scanChunk adds a loaded chunk immediately. The query methods read only what the lap has
 * sensed so far. The block-to-item decision is cached in a static map that every survey instance
 * shares.
 */
package dev.obriro.colony;

import java.util.Collection;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import org.jetbrains.annotations.Nullable;

/**
 * What gatherable resources the claimed land holds (logs, forage plants, saplings), by item. It
 * walks the land as ColonyWorldSense does, and takes in an explored chunk at once.
 */
public final class ColonyResourceSurvey {
    /** Shared by all colonies; Optional.empty caches "nothing here". */
    private static final Map<BlockState, Optional<Item>> ITEMS = new ConcurrentHashMap<>();

    /**
     * The lap asks itemOf about each block state it visits, and a null answer means that state is
     * not recorded.
     */
    private final ColonyWorldSense.Lap<Item> lap = new ColonyWorldSense.Lap<>(ColonyResourceSurvey::itemOf);

    /** Whether the survey looks for this item. */
    static boolean surveyed(Item item) {
        // A stack is built only so the item tags and the forage test can be asked about the bare
        // item.
        ItemStack stack = new ItemStack(item);
        return stack.is(ItemTags.LOGS) || stack.is(ItemTags.SAPLINGS) || ColonyBiomass.forage(stack);
    }

    @Nullable
    private static Item itemOf(BlockState state) {
        // computeIfAbsent decides each BlockState once. Optional.empty stores a negative answer,
        // because a ConcurrentHashMap cannot hold null values, so blocks such as stone are not
        // tested again.
        return ITEMS.computeIfAbsent(state, key -> {
            Item item = key.getBlock().asItem();
            return item != Items.AIR && surveyed(item) ? Optional.of(item) : Optional.empty();
        }).orElse(null);
    }

    public void tick(ServerLevel level, BlockPos seat, ColonyClaims claims) {
        lap.tick(level, seat, claims);
    }

    /** An explored chunk, counted at once. */
    public void scanChunk(ServerLevel level, ChunkPos chunk) {
        // getChunkNow does not load the chunk: an unloaded chunk gives null and nothing is
        // scanned.
        LevelChunk loaded = level.getChunkSource().getChunkNow(chunk.x, chunk.z);
        if (loaded != null) lap.scanNow(level, loaded);
    }

    public Collection<BlockPos> sources(Item item) {
        return lap.sensed(item);
    }

    /** The item of this kind found nearest. */
    @Nullable
    public Item nearestItem(Predicate<Item> kind, BlockPos from) {
        return lap.nearestKey(kind, from);
    }

    @Nullable
    public BlockPos nearest(Item item, BlockPos from, Predicate<BlockPos> usable, int checks) {
        return lap.nearest(item, from, usable, checks);
    }

    /** As above; only usable sources are tested for reach. */
    @Nullable
    public BlockPos nearest(Item item, BlockPos from, Predicate<BlockPos> usable, Predicate<BlockPos> reachable,
                            int checks) {
        // The combined predicate short-circuits, so reachable runs only on positions already found
        // usable; checks is passed to the lap unchanged.
        return lap.nearest(item, from, usable.and(reachable), checks);
    }
}
