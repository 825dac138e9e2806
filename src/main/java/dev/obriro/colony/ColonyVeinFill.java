package dev.obriro.colony;

import dev.obriro.block.ColonyVeins;
import dev.obriro.block.InfestedGroundBlock;
import dev.obriro.block.entity.CoreBlockEntity;
import dev.obriro.config.ColonyConfig;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.Container;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Fills ground cells next to recently turned cells once enough of their faces touch living veins,
 * and periodically tries the ground under the colony's storage furniture.
 */
public final class ColonyVeinFill {
    /** Queued cells worked per tick call. **/
    static final int CELLS_PER_SECOND = 128;
    /** Size of the ring buffer of turned cells; when full, the oldest is dropped. **/
    static final int MOST_QUEUED = 2048;
    /** Queued cells older than this are skipped. **/
    static final long KEEP_TICKS = 200;
    /** Interval between scans of the ground under furniture. **/
    static final long FURNITURE_TICKS = 100;

    public static int faces() { return ColonyConfig.get(ColonyConfig.VEIN_FILL_FACES); }

    /**
     * These parallel arrays form a ring buffer. head is the oldest slot and size the number
     * queued.
     */
    private final long[] cells = new long[MOST_QUEUED];
    private final long[] times = new long[MOST_QUEUED];
    private int head;
    private int size;
    private long furnitureAt = Long.MIN_VALUE / 2;
    private int filled;

    public int filled() { return filled; }

    public int queued() { return size; }

    public void noteTurned(final ServerLevel level, final BlockPos pos) {
        if (faces() <= 0) return;
        // Example: head 2046 and size 3 give slot (2046 + 3) % 2048 = 1.
        final int at = (head + size) % MOST_QUEUED;
        // When full, at equals head, so the oldest cell is overwritten and head moves past it.
        if (size == MOST_QUEUED) head = (head + 1) % MOST_QUEUED; // full: overwrite the oldest cell
        else size++;
        cells[at] = pos.asLong();
        times[at] = level.getGameTime();
    }

    public void tick(final CoreBlockEntity core, final ServerLevel level) {
        final int need = faces();
        if (need <= 0) {
            size = 0; // filling is off: drop the queue
            return;
        }
        final long now = level.getGameTime();
        int budget = CELLS_PER_SECOND;
        final BlockPos.MutableBlockPos next = new BlockPos.MutableBlockPos();
        // Stale cells are dropped without using the budget, so a backlog of old cells clears in
        // one call.
        while (size > 0 && budget > 0) {
            final long cell = cells[head];
            final long at = times[head];
            head = (head + 1) % MOST_QUEUED;
            size--;
            if (now - at > KEEP_TICKS) continue;
            budget--;
            // Each worked cell tries all six neighbours, so one call makes up to 128 × 6 = 768
            // fill attempts.
            for (final Direction face : Direction.values()) {
                next.set(BlockPos.getX(cell) + face.getStepX(), BlockPos.getY(cell) + face.getStepY(),
                        BlockPos.getZ(cell) + face.getStepZ());
                // An immutable copy is passed because next is reused for every face.
                tryFill(core, level, next.immutable(), need);
            }
        }
        if (now - furnitureAt >= FURNITURE_TICKS) {
            furnitureAt = now;
            for (final Container container : SharedStorage.containers(level, core)) {
                // Only containers that are block entities are used, and the core itself is
                // skipped. underFurniture then checks the block above.
                if (!(container instanceof final BlockEntity holder) || holder instanceof CoreBlockEntity) continue;
                tryFill(core, level, holder.getBlockPos().below(), need);
            }
        }
    }

    /**
     * Fills one ground cell if it is natural ground or ground under furniture, is not already a vein,
     * holds no fluid or carcass, has at least {@code need} living vein faces and is not next to a broken cell.
     *
     * @return whether the cell was filled
     */
    public boolean tryFill(final CoreBlockEntity core, final ServerLevel level, final BlockPos pos, final int need) {
        // Cells outside build height or in unloaded chunks are never filled.
        if (level.isOutsideBuildHeight(pos) || !level.hasChunkAt(pos)) return false;
        final BlockState state = level.getBlockState(pos);
        if (state.is(ColonyVeins.TAG) || !state.getFluidState().isEmpty() || core.carcasses().holdsAt(pos.asLong())) return false;
        if (!ColonyTendrils.naturalGround(core, level, pos, state) && !underFurniture(core, level, pos, state)) return false;
        // A cell next to a broken cell is not filled, whatever its living faces.
        if (livingFaces(level, pos) < need || core.tendrils().nextToBroken(pos)) return false;
        core.tendrils().fillCell(core, level, pos);
        filled++;
        return true;
    }

    /** Number of loaded neighbouring cells that are living veins. **/
    public static int livingFaces(final ServerLevel level, final BlockPos pos) {
        int count = 0;
        for (final Direction face : Direction.values()) {
            final BlockPos at = pos.relative(face);
            // Unloaded or out-of-height neighbours count as not living.
            if (level.isOutsideBuildHeight(at) || !level.hasChunkAt(at)) continue;
            final BlockState state = level.getBlockState(at);
            // Dead veins are in the tag but do not count.
            if (state.is(ColonyVeins.TAG) && !InfestedGroundBlock.dead(state)) count++;
        }
        return count;
    }

    /** Breakable ground of a reclaimable kind, without a block entity, directly under furniture and kept off only by a room. **/
    static boolean underFurniture(final CoreBlockEntity core, final ServerLevel level, final BlockPos pos, final BlockState state) {
        final BlockPos up = pos.above();
        if (level.isOutsideBuildHeight(up) || !furniture(level.getBlockState(up))) return false;
        final boolean kind = state.is(BlockTags.SCULK_REPLACEABLE) || state.is(Blocks.DIRT_PATH)
                || state.is(Blocks.FARMLAND) || SporeRules.reclaims(state);
        // A negative destroy speed marks an unbreakable block, which is never filled.
        return kind && state.getDestroySpeed(level, pos) >= 0
                && level.getBlockEntity(pos) == null && core.keptOffOnlyByARoom(pos);
    }

    /** Chests, barrels and furnaces. **/
    static boolean furniture(final BlockState state) {
        return state.getBlock() instanceof net.minecraft.world.level.block.ChestBlock
                || state.getBlock() instanceof net.minecraft.world.level.block.BarrelBlock
                || state.getBlock() instanceof net.minecraft.world.level.block.AbstractFurnaceBlock;
    }
}
