package dev.obriro.colony;

import dev.obriro.block.ColonyVeins;
import dev.obriro.block.InfestedGroundBlock;
import dev.obriro.block.entity.CoreBlockEntity;

import it.unimi.dsi.fastutil.longs.LongArrayFIFOQueue;
import it.unimi.dsi.fastutil.longs.LongArrayList;
import it.unimi.dsi.fastutil.longs.LongHeapPriorityQueue;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/**
 * Greys (marks DEAD) and revives a Core's vein cells a batch per tick, and greys
 * vein patches that a break cut off from the Core.
 */
public final class ColonyDeadVeins {
    /** Cells turned per tick while a grey or revive is pending. */
    public static final int PER_TICK = 256;
    public static final int FLOOD_BUDGET = 4096;
    /** Cap on the cells one relive flood visits. */
    static final int RELIVE_BUDGET = 16384;
    /**
     * 100 ticks, which is 5 seconds at 20 ticks per second, between retries of cells in unloaded
     * chunks.
     */
    private static final long AWAY_RETRY_TICKS = 100L;

    /**
     * The state the veins are being turned to, or have settled in.
     */
    private boolean dead;
    private boolean pending;
    /**
     * A snapshot of the vein cells, taken on the first tick of a pass. It is null between passes.
     */
    @Nullable private long[] cells;
    /**
     * Index into cells of the next cell to turn.
     */
    private int next;
    /** Cells still held to the Core during a revive; null while dying. */
    @Nullable private LongOpenHashSet held;
    /**
     * Cells skipped because their chunk was unloaded.
     */
    private final LongArrayList away = new LongArrayList();
    private long awayRetry;
    /** Cells joined while a revive was pending - joined once it settles. */
    private final LongArrayList joinLater = new LongArrayList();
    /**
     * Count of living cells greyed by cuts.
     */
    private int cutOff;
    /** Cells revived by relive floods (the opposite readout of {@link #cutOff}). */
    private int joined;

    public boolean dead() {
        return dead;
    }

    public boolean pending() {
        return pending;
    }

    public int cutOff() {
        return cutOff;
    }

    public int joined() {
        return joined;
    }

    public void die(CoreBlockEntity core) {
        turnTo(core, true);
    }

    public void revive(CoreBlockEntity core) {
        turnTo(core, false);
    }

    private void turnTo(CoreBlockEntity core, boolean to) {
        // Asking for the settled state again does nothing. Any other call, including one during a
        // pass, restarts the pass from the first cell.
        if (dead == to && !pending) {
            return;
        }
        dead = to;
        pending = true;
        cells = null;
        held = null;
        // Pending unloaded cells are dropped, because the new pass visits every cell again.
        away.clear();
        core.setChanged();
    }

    public void tick(CoreBlockEntity core, ServerLevel level) {
        if (pending) {
            if (cells == null) {
                // The vein set is read when the pass starts rather than when it is requested, so
                // cells grown in between are included.
                cells = veins(core);
                next = 0;
                // On a revive, only the cells still held to the Core come back.
                held = dead ? null : held(core, level, cells);
            }
            // At 256 cells a tick, for example, 1000 cells take 4 ticks.
            int end = Math.min(cells.length, next + PER_TICK);
            while (next < end) {
                // On a revive, cells outside the held patches are greyed rather than revived.
                boolean grey = dead || (held != null && !held.contains(cells[next]));
                if (!turn(level, cells[next], grey)) {
                    away.add(cells[next]);
                }
                next++;
            }
            if (next >= cells.length) {
                pending = false;
                cells = null;
                held = null;
                awayRetry = level.getGameTime() + AWAY_RETRY_TICKS;
                core.setChanged();
                // pending is already false here, so joinedAt revives these cells instead of
                // queueing them again.
                if (!joinLater.isEmpty()) {
                    BlockPos[] later = new BlockPos[joinLater.size()];
                    for (int i = 0; i < later.length; i++) {
                        later[i] = BlockPos.of(joinLater.getLong(i));
                    }
                    joinLater.clear();
                    joinedAt(level, later);
                }
            }
            return;
        }
        // Cells in unloaded chunks are retried until they could be turned.
        if (!away.isEmpty() && level.getGameTime() >= awayRetry) {
            awayRetry = level.getGameTime() + AWAY_RETRY_TICKS;
            long[] waiting = away.toLongArray();
            away.clear();
            // Retries use the current target state only. A cell stays queued until its chunk is
            // loaded.
            for (long key : waiting) {
                if (!turn(level, key, dead)) {
                    away.add(key);
                }
            }
        }
    }

    /**
     * The Core is gone: every loaded vein cell turns back to its base block, and
     * cells with no base block are greyed.
     */
    public static void coreGone(ServerLevel level, CoreBlockEntity core) {
        // Cells in unloaded chunks are skipped and never retried.
        for (long key : veins(core)) {
            turnBack(level, key);
        }
    }

    private static void turnBack(ServerLevel level, long key) {
        BlockPos pos = BlockPos.of(key);
        if (!level.hasChunkAt(pos)) {
            return;
        }
        BlockState base = ColonyVeins.baseOf(level.getBlockState(pos));
        if (base != null) {
            level.setBlock(pos, base, Block.UPDATE_ALL);
        } else {
            turn(level, key, true);
        }
    }

    /**
     * Every vein cell of the Core: its grown tendrils, its Core roots, the ground
     * it laid and its deep roots.
     */
    private static long[] veins(CoreBlockEntity core) {
        // The lists may overlap. A duplicate is harmless, because turn only writes when DEAD
        // differs.
        LongArrayList all = new LongArrayList(core.tendrils().grownCells());
        for (BlockPos root : ColonyCoreRoots.cells(core.seat(), core.coreId())) {
            all.add(root.asLong());
        }
        for (BlockPos laid : core.laidGroundCells()) {
            all.add(laid.asLong());
        }
        all.addAll(LongArrayList.wrap(core.coreRoots().deep().cells()));
        return all.toLongArray();
    }

    /**
     * Returns false only for an unloaded chunk. A cell that is no longer a vein counts as done.
     */
    private static boolean turn(ServerLevel level, long key, boolean dead) {
        BlockPos pos = BlockPos.of(key);
        if (!level.hasChunkAt(pos)) {
            return false;
        }
        BlockState state = level.getBlockState(pos);
        if (state.is(ColonyVeins.TAG)
                && state.hasProperty(InfestedGroundBlock.DEAD)
                && state.getValue(InfestedGroundBlock.DEAD) != dead) {
            // Clients only, no neighbour updates.
            level.setBlock(pos, state.setValue(InfestedGroundBlock.DEAD, dead),
                    Block.UPDATE_CLIENTS);
        }
        return true;
    }

    /**
     * Vein cells were broken: flood from their neighbours, and every whole patch
     * that is no longer held to the Core greys.
     */
    public void cut(CoreBlockEntity core, ServerLevel level, List<BlockPos> gone) {
        // While a pass is pending, that pass settles every cell, so cuts are ignored.
        if (dead || pending || gone.isEmpty()) {
            return;
        }
        LongOpenHashSet reaching = new LongOpenHashSet();
        LongOpenHashSet greyed = new LongOpenHashSet();
        BlockPos.MutableBlockPos at = new BlockPos.MutableBlockPos();
        for (BlockPos broken : gone) {
            // Each of the 26 neighbours of every broken cell may begin a patch.
            for (int ox = -1; ox <= 1; ox++) for (int oy = -1; oy <= 1; oy++) for (int oz = -1; oz <= 1; oz++) {
                if (ox == 0 && oy == 0 && oz == 0) {
                    continue;
                }
                at.set(broken.getX() + ox, broken.getY() + oy, broken.getZ() + oz);
                long key = at.asLong();
                // Cells already placed in a held or greyed patch are skipped, so each patch is
                // flooded once.
                if (reaching.contains(key) || greyed.contains(key) || !level.hasChunkAt(at)
                        || !level.getBlockState(at).is(ColonyVeins.TAG)) {
                    continue;
                }
                // The flood stops as soon as it is held, so only part of a held patch is
                // collected. Adding those cells to reaching lets later floods stop on meeting
                // them.
                Patch patch = flood(core, level, at.immutable(), reaching, true,
                        ColonyCarcasses.linkBudget(core), null);
                if (patch.held()) {
                    reaching.addAll(patch.cells());
                } else if (patch.whole()) {
                    greyed.addAll(patch.cells());
                    for (long cell : patch.cells()) {
                        // Only cells that were still alive count toward cutOff.
                        if (!InfestedGroundBlock.dead(level.getBlockState(BlockPos.of(cell)))) {
                            cutOff++;
                        }
                        turn(level, cell, true);
                    }
                }
            }
        }
        if (!greyed.isEmpty()) {
            core.setChanged();
        }
    }

    /**
     * A vein grew at this position: if it touches the living colony, the dead cells
     * around it and their dead patches revive; otherwise the new cell greys.
     */
    public void grew(CoreBlockEntity core, ServerLevel level, BlockPos pos) {
        if (pending) {
            return;
        }
        // A dead colony, or a vein touching nothing living, gives a new cell that greys.
        if (!dead && ColonyTendrils.touchesLiving(core, level, pos)) {
            BlockPos.MutableBlockPos at = new BlockPos.MutableBlockPos();
            boolean relived = false;
            for (int ox = -1; ox <= 1; ox++) for (int oy = -1; oy <= 1; oy++) for (int oz = -1; oz <= 1; oz++) {
                if (ox == 0 && oy == 0 && oz == 0) {
                    continue;
                }
                at.set(pos.getX() + ox, pos.getY() + oy, pos.getZ() + oz);
                if (level.hasChunkAt(at) && InfestedGroundBlock.dead(level.getBlockState(at))) {
                    relive(level, at.immutable());
                    relived = true;
                }
            }
            // Revived veins may change what the carcasses see: have them look again soon.
            if (relived) {
                core.carcasses().lookAgainSoon();
            }
            return;
        }
        turn(level, pos.asLong(), true);
    }

    /**
     * These cells joined the living veins: the dead cells at and around them revive.
     */
    public void joinedAt(ServerLevel level, BlockPos... near) {
        // While a revive is pending, remember the cells and join them once it settles.
        if (pending && !dead) {
            for (BlockPos pos : near) {
                joinLater.add(pos.asLong());
            }
            return;
        }
        if (dead || pending) {
            return;
        }
        BlockPos.MutableBlockPos at = new BlockPos.MutableBlockPos();
        for (BlockPos pos : near) {
            // Unlike grew, this also includes the joined cell itself (offset 0,0,0).
            for (int ox = -1; ox <= 1; ox++) {
                for (int oy = -1; oy <= 1; oy++) {
                    for (int oz = -1; oz <= 1; oz++) {
                        at.set(pos.getX() + ox, pos.getY() + oy, pos.getZ() + oz);
                        if (level.hasChunkAt(at) && InfestedGroundBlock.dead(level.getBlockState(at))) {
                            relive(level, at.immutable());
                        }
                    }
                }
            }
        }
    }

    /** Revives a cell and every dead cell connected to it. */
    private void relive(ServerLevel level, BlockPos start) {
        LongArrayFIFOQueue open = new LongArrayFIFOQueue();
        LongOpenHashSet seen = new LongOpenHashSet();
        open.enqueue(start.asLong());
        seen.add(start.asLong());
        BlockPos.MutableBlockPos at = new BlockPos.MutableBlockPos();
        // The budget is checked against cells seen, not cells turned. Once more than 16384 are
        // seen, the remaining queued cells stay dead.
        while (!open.isEmpty() && seen.size() <= RELIVE_BUDGET) {
            long key = open.dequeueLong();
            turn(level, key, false);
            joined++;
            int x = BlockPos.getX(key);
            int y = BlockPos.getY(key);
            int z = BlockPos.getZ(key);
            for (int ox = -1; ox <= 1; ox++) for (int oy = -1; oy <= 1; oy++) for (int oz = -1; oz <= 1; oz++) {
                if (ox == 0 && oy == 0 && oz == 0) {
                    continue;
                }
                at.set(x + ox, y + oy, z + oz);
                long n = at.asLong();
                if (!seen.contains(n) && level.hasChunkAt(at)
                        && InfestedGroundBlock.dead(level.getBlockState(at))) {
                    seen.add(n);
                    open.enqueue(n);
                }
            }
        }
    }

    /**
     * held: the patch reached something holding it. whole: the flood ended without budget or
     * unloaded chunks cutting it short. A flood that stops early on being held reports whole as
     * false.
     */
    public record Patch(LongOpenHashSet cells, boolean held, boolean whole) {
    }

    /** A flood in which carcasses hold the patch up. */
    public static Patch flood(CoreBlockEntity core, ServerLevel level, BlockPos start,
            @Nullable LongOpenHashSet reaching, boolean stopWhenHeld, int budget,
            @Nullable LongOpenHashSet seen) {
        // Carcasses hold by default.
        return flood(core, level, start, reaching, stopWhenHeld, budget, seen, true);
    }

    /**
     * Floods the vein patch around {@code start} through all 26 neighbours, nearest
     * the Core first. The patch is held once it comes within 9.5 blocks of the Core,
     * meets a {@code reaching} cell, laid ground, the colony body or (with
     * {@code carcassesHold}) a cell a carcass holds up; it is whole unless the budget
     * or an unloaded chunk cut it short.
     */
    public static Patch flood(CoreBlockEntity core, ServerLevel level, BlockPos start,
            @Nullable LongOpenHashSet reaching, boolean stopWhenHeld, int budget,
            @Nullable LongOpenHashSet seen, boolean carcassesHold) {
        BlockPos c = core.seat();
        LongOpenHashSet cells = new LongOpenHashSet();
        // A start that is unloaded or not a vein gives an empty, unheld, whole patch.
        if (!level.hasChunkAt(start) || !level.getBlockState(start).is(ColonyVeins.TAG)) {
            return new Patch(cells, false, true);
        }
        // Cells nearest the Core come out first, so a patch that reaches the Core is found held
        // sooner.
        LongHeapPriorityQueue open = new LongHeapPriorityQueue((a, b) -> Long.compare(fromCore(a, c),
                fromCore(b, c)));
        cells.add(start.asLong());
        if (seen != null) {
            seen.add(start.asLong());
        }
        open.enqueue(start.asLong());
        boolean held = false;
        boolean whole = true;
        // 9.5 blocks, squared
        double sphere = 90.25;
        ColonyCarcasses carcasses = core.carcasses();
        BlockPos.MutableBlockPos at = new BlockPos.MutableBlockPos();
        while (!open.isEmpty()) {
            long key = open.dequeueLong();
            if (fromCore(key, c) <= sphere || (reaching != null && reaching.contains(key))
                    || core.laidGround(BlockPos.of(key))) {
                held = true;
                if (stopWhenHeld) {
                    return new Patch(cells, true, false);
                }
            }
            int x = BlockPos.getX(key);
            int y = BlockPos.getY(key);
            int z = BlockPos.getZ(key);
            for (int ox = -1; ox <= 1; ox++) for (int oy = -1; oy <= 1; oy++) for (int oz = -1; oz <= 1; oz++) {
                if (ox == 0 && oy == 0 && oz == 0) {
                    continue;
                }
                at.set(x + ox, y + oy, z + oz);
                if (!level.hasChunkAt(at)) {
                    whole = false;
                    continue;
                }
                BlockState state = level.getBlockState(at);
                long n = at.asLong();
                // The body and carcass-held cells hold the patch but are never added to it.
                if (ColonyTendrils.colonyBody(state) || (carcassesHold && carcasses.holdsUp(n))) {
                    held = true;
                    if (stopWhenHeld) {
                        return new Patch(cells, true, false);
                    }
                    continue;
                }
                if (state.is(ColonyVeins.TAG) && !cells.contains(n)) {
                    // The patch never grows past budget cells. A vein left out this way marks the
                    // patch as not whole.
                    if (cells.size() >= budget) {
                        whole = false;
                    } else {
                        cells.add(n);
                        if (seen != null) {
                            seen.add(n);
                        }
                        open.enqueue(n);
                    }
                }
            }
        }
        return new Patch(cells, held, whole);
    }

    /** Squared distance of a cell from the Core. */
    private static long fromCore(long key, BlockPos c) {
        // long arithmetic keeps the squares from overflowing int at large coordinates.
        long dx = BlockPos.getX(key) - c.getX();
        long dy = BlockPos.getY(key) - c.getY();
        long dz = BlockPos.getZ(key) - c.getZ();
        return dx * dx + dy * dy + dz * dz;
    }

    /** The cells of every patch that is held to the Core or could not be flooded whole. */
    static LongOpenHashSet held(CoreBlockEntity core, ServerLevel level, long[] cells) {
        LongOpenHashSet held = new LongOpenHashSet();
        LongOpenHashSet seen = new LongOpenHashSet();
        for (long key : cells) {
            if (seen.contains(key)) {
                continue;
            }
            // The flood has no budget and does not stop early, so each patch is collected in full.
            // The shared seen set floods each patch once.
            Patch patch = flood(core, level, BlockPos.of(key), null, false, Integer.MAX_VALUE, seen);
            // A patch that cannot be flooded whole is kept, so no cell is greyed without its link
            // being checked.
            if (!patch.cells().isEmpty() && (patch.held() || !patch.whole())) {
                held.addAll(patch.cells());
            }
        }
        return held;
    }

    public void save(CompoundTag tag) {
        tag.putBoolean("veinsDead", dead);
        tag.putBoolean("veinsPending", pending);
        tag.putLongArray("veinsAway", away.toLongArray());
        // The marker is always written. Its absence on load is what forces the extra pass.
        tag.putBoolean("veinsLinked", true);
    }

    public void load(CompoundTag tag) {
        dead = tag.getBoolean("veinsDead");
        // A dead colony re-greys on every load; saves without "veinsLinked" run one
        // pass too.
        pending = tag.getBoolean("veinsPending") || dead || !tag.contains("veinsLinked");
        // Pass progress is not saved; a pending pass restarts from its first cell after loading.
        cells = null;
        held = null;
        away.clear();
        if (!pending) {
            away.addAll(LongArrayList.wrap(tag.getLongArray("veinsAway")));
        }
    }
}
