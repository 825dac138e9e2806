package dev.obriro.colony;

import dev.obriro.block.ColonyVeins;
import dev.obriro.block.entity.CoreBlockEntity;
import dev.obriro.config.ColonyConfig;
import dev.obriro.entity.CoreWorkerEntity;

import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2LongOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongArrayList;
import it.unimi.dsi.fastutil.longs.LongComparator;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.IntPredicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.SectionPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Sends the colony's units to cover the surface cells of lava near the colony with filler
 * blocks, one block per cell.
 *
 * @see ColonyFires
 */
public final class ColonyLava {

    /** How often the colony looks, in ticks. */
    public static final int LOOK_TICKS = 100;
    static final double CALL_RANGE = 48.0;
    public static final double REACH = 4.0;
    /** A unit that cannot reach the cell in half a minute is let go. */
    static final int GIVE_UP_TICKS = 600;

    /** How long a cell is left alone the first time it is let go, in ticks. */
    static final int LET_GO_TICKS = 6000;

    static final int FETCH = 4;

    /** Cobblestone the fill stock will not be drawn below. */
    static final int COBBLESTONE_KEPT = 16;

    static final int FALL_MAX = 64;

    /** How many further surface cells are added around each top cell judged by its foot. */
    static final int SPRING_REACH = 8;

    private final LongOpenHashSet cells = new LongOpenHashSet();
    /** Every known cell mapped to the foot it was judged near from. */
    private final Long2LongOpenHashMap feet = new Long2LongOpenHashMap();
    /** Cell -> the unit working it. */
    private final Long2ObjectOpenHashMap<UUID> given = new Long2ObjectOpenHashMap<>();
    private final Map<UUID, Long> byUnit = new HashMap<>();
    private final Map<UUID, Long> since = new HashMap<>();
    /** Cell -> game time until which it is left alone. */
    private final Long2LongOpenHashMap letGo = new Long2LongOpenHashMap();
    /**
     * How often each known cell has been given up on as unreached, so later waits use the
     * longer configured pause ({@link #unreachedWait}).
     */
    private final Long2IntOpenHashMap unreached = new Long2IntOpenHashMap();

    private int covered;
    private final Map<UUID, Integer> coveredBy = new HashMap<>();

    /** Where the next dispatch pass over the cells starts. */
    private int cursor;

    public ColonyLava() {}

    public static boolean on() {
        return ColonyConfig.get(ColonyConfig.COVER_LAVA);
    }

    public static int reach() {
        return ColonyConfig.get(ColonyConfig.LAVA_COVER_REACH);
    }

    public int known() {
        return cells.size();
    }

    public int coveredCount() {
        return covered;
    }

    public int coveredBy(Entity unit) {
        return coveredBy.getOrDefault(unit.getUUID(), 0);
    }

    /** The cell {@code unit} is covering, or {@code null}. */
    public @Nullable BlockPos cellFor(Entity unit) {
        Long cell = byUnit.get(unit.getUUID());
        return cell == null ? null : BlockPos.of(cell);
    }

    public String status() {
        return cells.size() + " lava cell" + (cells.size() == 1 ? "" : "s")
        + " to cover (" + covered + " covered)";
    }

    /** True for lava of any flow level. */
    public static boolean lava(BlockState state) {
        return state.getFluidState().is(FluidTags.LAVA);
    }

    /**
     * True if any lava sits within {@code across} blocks horizontally and within
     * {@code below} / {@code above} vertically. Stops at the first lava block found.
     * Conservatively {@code true} when any corner chunk of the area is not loaded.
     */
    public static boolean lavaNear(Level level, BlockPos centre, int across, int below, int above) {
        if (across < 0) {
            return false;
        }
        int x0 = centre.getX() - across;
        int x1 = centre.getX() + across;
        int z0 = centre.getZ() - across;
        int z1 = centre.getZ() + across;
        int y  = centre.getY();
        if (!level.hasChunkAt(new BlockPos(x0, y, z0)) || !level.hasChunkAt(new BlockPos(x1, y, z0))
                || !level.hasChunkAt(new BlockPos(x0, y, z1)) || !level.hasChunkAt(new BlockPos(x1, y, z1))) {
            return true;
        }
        BlockPos.MutableBlockPos at = new BlockPos.MutableBlockPos();
        for (int x = x0; x <= x1; x++) {
            for (int z = z0; z <= z1; z++) {
                for (int dy = -below; dy <= above; dy++) {
                    at.set(x, y + dy, z);
                    if (!level.isOutsideBuildHeight(at) && level.getFluidState(at).is(FluidTags.LAVA)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    public void tick(CoreBlockEntity core, ServerLevel level) {
        long now = level.getGameTime();
        // Each core looks on its own tick of the 100-tick cycle, offset by its seat's packed
        // position; floorMod keeps the sum non-negative so the test still lands once per cycle.
        if (Math.floorMod(now + core.seat().asLong(), LOOK_TICKS) != 0) {
            return;
        }

        // The cell list is rebuilt from scratch every look. With covering switched off it stays
        // empty, so the loop below releases every held cell.
        cells.clear();
        feet.clear();
        if (on()) {
            // Cells come from the keys of the foot map, so every cell in cells has a foot in feet
            // until the next look.
            feet.putAll(findWithFeet(core, level));
            cells.addAll(feet.keySet());
        }

        // Iterates a copy because release removes from given. A cell is dropped when it is no
        // longer found, its holder is gone or is not a Mob, or the holder is busy with something
        // else.
        for (long cell : given.keySet().toLongArray()) {
            Entity holder = level.getEntity(given.get(cell));
            if (!cells.contains(cell) || !(holder instanceof Mob unit) || !free(core, unit)) {
                release(cell);
            }
        }
        // Stand-downs end when their time is reached or when the cell was not found this look.
        letGo.long2LongEntrySet().removeIf(e ->
        e.getLongValue() <= now || !cells.contains(e.getLongKey()));
        // Give-up counts are forgotten with the cell, so a cell that reappears starts again at the
        // first, shorter wait.
        unreached.keySet().removeIf(cell -> !cells.contains(cell));

        // Source cells first, then by position.
        LongArrayList order = new LongArrayList(cells);
        // Sources sort first because false orders before true. Ties fall back to the packed
        // position so the order is stable between looks and the cursor keeps its meaning.
        order.sort((LongComparator) (a, b) -> {
            int bySource = Boolean.compare(
                    !level.getFluidState(BlockPos.of(a)).isSource(),
                    !level.getFluidState(BlockPos.of(b)).isSource());
            return bySource != 0 ? bySource : Long.compare(a, b);
        });

        // Any stockpile filler in storage is cover enough whether or not you carry anything.
        boolean stored = storedCover(core) != null;

        // Dispatch resumes where the last look stopped.
        cursor = pass(order.size(), cursor, ColonyConfig.get(ColonyConfig.LAVA_TRIES_PER_LOOK),
        i -> {
            long cell = order.getLong(i);
            // Held and let-go cells are skipped without costing a try.
            if (given.containsKey(cell) || letGo.containsKey(cell)) {
                return false;                              // handled, do not spend tries on it
            }
            BlockPos pos = BlockPos.of(cell);
            Vec3 at = Vec3.atCenterOf(pos);

            // Prefer the squad fed at this cell's foot.
            Mob nearest = core.fires()
                    .squadWorkersFedBy(level, BlockPos.of(feet.get(cell))).stream()
                    .filter(unit -> free(core, unit) && !byUnit.containsKey(unit.getUUID())
                            && workable(unit, pos) && canCover(unit, stored))
                    .min(Comparator.comparingDouble((Mob u) -> u.distanceToSqr(at))
                            .thenComparing(Entity::getUUID))
                    .orElse(null);
            // With no free squad unit, any free worker within 48 blocks of the cell is called,
            // preferring one that has cover.
            if (nearest == null) {
                List<CoreWorkerEntity> inRange = level.getEntitiesOfClass(CoreWorkerEntity.class,
                        new AABB(at, at).inflate(CALL_RANGE),
                        unit -> free(core, unit) && !byUnit.containsKey(unit.getUUID()));
                // A unit without cover is still chosen when nobody has any; cover() then sends it
                // to fetch, or lets the cell go when storage has none.
                nearest = inRange.stream()
                        .filter(unit -> canCover(unit, stored))
                        .min(Comparator.comparingDouble(unit -> unit.distanceToSqr(at)))
                        .orElseGet(() -> inRange.stream()
                                .min(Comparator.comparingDouble(unit -> unit.distanceToSqr(at)))
                                .orElse(null));
            }
            if (nearest == null) {
                return false;                              // nobody free for this cell, costs no try
            }
            // The fallback pick is not filtered by standing room, so it is checked here, and a
            // failure spends a try.
            if (!workable(nearest, pos)) {
                return true;                               // counts as a try
            }
            give(cell, nearest, now);
            return false;
        });
    }

    /**
     * Visits indices from {@code cursor}, wrapping, until {@code tryCell} has returned true
     * {@code tries} times or every index has been visited.
     *
     * <p>Returns the cursor for next time: just past the index that used the last try, or 0
     * when the whole list was walked.
     */
    public static int pass(int size, int cursor, int tries, IntPredicate tryHandle) {
        // Empty list: nothing to visit and the cursor restarts at 0. A tries value of 0 or less
        // ends the pass at the first true result.
        if (size <= 0) return 0;
        // The cursor may be stale from a longer list or negative; floorMod brings it back into
        // range.
        int start = Math.floorMod(cursor, size);
        int misses = 0;
        for (int n = 0; n < size; n++) {
            int i = (start + n) % size;
            if (tryHandle.test(i) && ++misses >= tries) {
                // Example: size 5, cursor 3, tries 2, true at 4 and 0: returns 1. If the last try
                // falls on the final visited index, the whole list was walked and 0 is returned.
                return (n + 1 < size) ? (i + 1) % size : 0;
            }
        }
        return 0;
    }

    // === Stand-down ===

    /** True if any cell not let go has its foot within eight blocks of a block of {@code patch}. */
    public boolean feeds(java.util.List<BlockPos> patch) {
        return !feeding(patch).isEmpty();
    }

    /** The cells not let go whose foot lies within eight blocks of any block of {@code patch}. */
    private LongArrayList feeding(java.util.List<BlockPos> patch) {
        LongArrayList out = new LongArrayList();
        // Eight blocks, squared to 64 to compare with distSqr.
        double reach = (double) 8 * 8;
        for (var it = feet.long2LongEntrySet().iterator(); it.hasNext();) {
            var e = it.next();
            if (letGo.containsKey(e.getLongKey())) {
                continue;                          // already being left alone
            }
            BlockPos foot = BlockPos.of(e.getLongValue());
            for (BlockPos fire : patch) {
                if (fire.distSqr(foot) <= reach) {
                    out.add(e.getLongKey());
                    break;
                }
            }
        }
        return out;
    }

    /**
     * Lets go every cell fed near {@code patch} for {@link #LET_GO_TICKS}, except cells a unit
     * already holds.
     */
    public void letGoFeeding(java.util.List<BlockPos> patch, long now) {
        for (long cell : feeding(patch)) {
            if (given.containsKey(cell)) {
                continue;
            }
            // Cells already let go were left out by feeding, so no running stand-down is extended
            // here.
            letGo.put(cell, now + LET_GO_TICKS);
        }
    }

    // === The hold ===

    /**
     * The wait after a unit has given up on {@code cell}: {@link #LET_GO_TICKS} the first time,
     * the configured minutes every time after that.
     */
    private long unreachedWait(long cell) {
        // addTo returns the count before the increment, so the first give-up yields 1 and 6000
        // ticks (five minutes); later ones use the configured minutes at 1200 ticks each.
        int times = unreached.addTo(cell, 1) + 1;
        return times <= 1 ? LET_GO_TICKS
                : ColonyConfig.get(ColonyConfig.LAVA_UNREACHED_AGAIN_MINUTES) * 1200L;
    }

    /** Ticks left before {@code cell} is no longer let go, 0 if it is not. */
    public long letGoTicks(BlockPos cell, long now) {
        // A cell with no entry defaults to now and so gives 0; max(0) also covers expired entries
        // not yet removed at the next look.
        return Math.max(0, letGo.getOrDefault(cell.asLong(), now) - now);
    }

    /** For tests, to end every stand-down at once. */
    public void endLetGoForTests() {
        letGo.clear();
    }

    // === Books ===

    private void give(long cell, Mob unit, long now) {
        // given, byUnit and since must move together. Callers only give a cell nobody holds to a
        // unit holding none; byUnit is not cleared of an older cell here.
        given.put(cell, unit.getUUID());
        byUnit.put(unit.getUUID(), cell);
        since.put(unit.getUUID(), now);
    }

    private void release(long cell) {
        // Releasing an unheld cell does nothing.
        UUID unit = given.remove(cell);
        if (unit != null) {
            byUnit.remove(unit);
            since.remove(unit);
        }
    }

    // === Choosing ===

    /** True if there is cover in storage or in the unit's own pack. */
    private static boolean canCover(Mob unit, boolean stored) {
        // Storage cover counts for any unit; pack cover only for a CoreLaborer.
        return stored
                || unit instanceof CoreLaborer laborer && coverSlot(laborer.inventory()) >= 0;
    }

    /**
     * A unit failing any of these is never chosen, and one already holding a cell loses it at the
     * next look.
     */
    static boolean free(CoreBlockEntity core, Mob unit) {
        return unit.isAlive()
                && core.ownsUnit(unit)
                && unit.getTarget() == null
                && ColonyCarry.carried(unit) == null
                && !core.subCores().carries(unit.getUUID())
                && core.fires().fireFor(unit) == null;
    }

    // === Finding ===

    /** Every lava cell the colony would cover. */
    public static List<BlockPos> find(CoreBlockEntity core, ServerLevel level) {
        ArrayList<BlockPos> found = new ArrayList<>();
        for (long key : findWithFeet(core, level).keySet()) {
            found.add(BlockPos.of(key));
        }
        return found;
    }

    /**
     * Every surface lava cell near the colony, mapped to the foot it was judged near from:
     * the cell itself, or the lowest lava cell below it, plus up to {@link #SPRING_REACH}
     * neighbouring surface cells around each cell judged by its foot.
     */
    static Long2LongOpenHashMap findWithFeet(CoreBlockEntity core, ServerLevel level) {
        LongOpenHashSet surface = new LongOpenHashSet();

        for (ColonyFires.Area area : ColonyFires.areas(core, level)) {
            ChunkPos chunkPos = area.chunk();
            // getChunkNow does not load chunks; unloaded chunks are skipped.
            if (!(level.getChunkSource().getChunkNow(chunkPos.x, chunkPos.z)
                    instanceof LevelChunk chunk)) {
                continue;
            }

            for (int sy = area.fromSection(); sy <= area.toSection(); sy++) {
                int index = level.getSectionIndexFromSectionY(sy);
                // Areas may reach past the build height; those section indices are skipped.
                if (index < 0 || index >= chunk.getSections().length) {
                    continue;
                }
                LevelChunkSection section = chunk.getSection(index);
                // maybeHas checks the section's palette, which can list states no block still
                // uses, so each block is tested below.
                if (section.hasOnlyAir() || !section.maybeHas(ColonyLava::lava)) {
                    continue;
                }

                for (int x = 0; x < 16; x++) {
                    for (int y = 0; y < 16; y++) {
                        for (int z = 0; z < 16; z++) {
                            if (!lava(section.getBlockState(x, y, z))) {
                                continue;
                            }
                            BlockPos pos = new BlockPos(
                                    chunkPos.getMinBlockX() + x,
                                    SectionPos.sectionToBlockCoord(sy) + y,
                                    chunkPos.getMinBlockZ() + z);
                            // Surface cells only: the block above must be loaded and not lava.
                            if (level.hasChunkAt(pos.above()) && !lava(level.getBlockState(pos.above()))) {
                                surface.add(pos.asLong());
                            }
                        }
                    }
                }
            }
        }

        Long2LongOpenHashMap found = new Long2LongOpenHashMap();
        if (surface.isEmpty()) {
            return found;
        }
        List<RoomBounds> rooms = ColonyFires.roomBounds(core);

        LongArrayList tops = new LongArrayList();
        for (long key : surface) {
            BlockPos pos = BlockPos.of(key);
            // A cell near the colony on its own is its own foot.
            if (near(core, level, pos, rooms)) {
                found.put(key, key);
                continue;
            }
            // Otherwise judge the cell by the foot of the lava column below it.
            BlockPos foot = footOf(level, pos);
            // A foot equal to the cell means no lava below it, and the cell was already judged not
            // near.
            if (!foot.equals(pos) && near(core, level, foot, rooms)) {
                found.put(key, foot.asLong());
                tops.add(key);
            }
        }

        // Spread from each such top along the surface, giving the new cells the same foot.
        for (long top : tops) {
            long foot = found.get(top);
            ArrayDeque<Long> queue = new ArrayDeque<>();
            queue.add(top);
            int added = 0;
            // Breadth-first, so the closest surface cells are taken first; at most eight per top.
            // Cells already found, by any route, are neither overwritten nor counted.
            while (!queue.isEmpty() && added < SPRING_REACH) {
                long at = queue.poll();
                for (Direction d : Direction.Plane.HORIZONTAL) {
                    long next = BlockPos.offset(at, d);
                    if (added >= SPRING_REACH || !surface.contains(next) || found.containsKey(next)) {
                        continue;
                    }
                    found.put(next, foot);
                    queue.add(next);
                    added++;
                }
            }
        }
        return found;
    }

    /** The lowest loaded lava cell straight below {@code top}, at most {@link #FALL_MAX} steps down. */
    static BlockPos footOf(Level level, BlockPos top) {
        BlockPos.MutableBlockPos at = top.mutable();
        // Stops at the bottom of the world, at an unloaded chunk or at the first non-lava block,
        // and after 64 steps down at most.
        for (int i = 0; i < FALL_MAX; i++) {
            BlockPos below = at.below();
            if (level.isOutsideBuildHeight(below) || !level.hasChunkAt(below)
                    || !lava(level.getBlockState(below))) {
                break;
            }
            at.move(Direction.DOWN);
        }
        return at.immutable();
    }

    /**
     * True if {@code pos} is near the seat, within six blocks of one of the colony's rooms, or
     * within the configured reach of a vein block.
     */
    static boolean near(CoreBlockEntity core, ServerLevel level, BlockPos pos, List<RoomBounds> rooms) {
        int near = 6;
        // Radius 8 + 6 = 14 around the seat, compared squared as 196.
        double sphere = 8 + near;
        if (pos.distSqr(core.seat()) <= sphere * sphere) {
            return true;
        }
        for (RoomBounds r : rooms) {
            // Each room's box widened by six blocks on every side.
            if (pos.getX() >= r.minX() - near && pos.getX() <= r.maxX() + near
                    && pos.getY() >= r.minY() - near && pos.getY() <= r.maxY() + near
                    && pos.getZ() >= r.minZ() - near && pos.getZ() <= r.maxZ() + near) {
                return true;
            }
        }

        // Any loaded vein block within reach.
        int reach = reach();
        BlockPos.MutableBlockPos at = new BlockPos.MutableBlockPos();
        for (int x = -reach; x <= reach; x++) {
            for (int y = -reach; y <= reach; y++) {
                for (int z = -reach; z <= reach; z++) {
                    at.set(pos.getX() + x, pos.getY() + y, pos.getZ() + z);
                    if (level.hasChunkAt(at) && level.getBlockState(at).is(ColonyVeins.TAG)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /** True if {@code unit} has somewhere near {@code cell} to stand while working it. */
    static boolean workable(Mob unit, BlockPos cell) {
        for (Direction d : Direction.Plane.HORIZONTAL) {
            // One or two blocks out on each side, one block up or down: 24 spots, plus the four
            // checked below.
            for (int outward = 1; outward <= 2; outward++) {
                for (int dy = -1; dy <= 1; dy++) {
                    if (CoreMovement.canStandForWork(unit, cell.relative(d, outward).offset(0, dy, 0))) {
                        return true;
                    }
                }
            }
            // Or two below the cell beside it.
            if (CoreMovement.canStandForWork(unit, cell.relative(d).below(2))) {
                return true;
            }
        }
        return false;
    }

    // === Covering ===

    /**
     * Works the cell given to {@code worker}: covers it when in reach, otherwise walks to it or
     * fetches cover. Returns true while the worker is busy with it.
     */
    public static boolean cover(Mob worker, CoreBlockEntity core) {
        // Only a CoreLaborer in a server level covers lava.
        if (!(worker.level() instanceof ServerLevel level) || !(worker instanceof CoreLaborer laborer)) {
            return false;
        }
        ColonyLava lava = core.lava();
        Long key = lava.byUnit.get(worker.getUUID());
        // A unit with a target does nothing here but keeps its cell until the next look releases
        // it.
        if (key == null || worker.getTarget() != null) {
            return false;
        }

        BlockPos cell = BlockPos.of(key);
        // The cell leaves cells too, so next() cannot hand it out again before the next look.
        if (!on() || !level.hasChunkAt(cell) || !lava(level.getBlockState(cell))) {
            lava.release(key);
            lava.cells.remove((long) key);
            return false;
        }

        long now = level.getGameTime();
        // A unit with no start time counts as just started. 600 ticks is thirty seconds.
        if (now - lava.since.getOrDefault(worker.getUUID(), now) > GIVE_UP_TICKS) {
            // Given up on: leave the cell alone for a while.
            lava.release(key);
            long wait = lava.unreachedWait(key);
            lava.letGo.put((long) key, now + wait);
            UnitMind.failed(worker, "Could not get to the lava at "
                    + cell.toShortString() + " within half a minute (left for "
                    + wait / 1200L + " min)");
            return false;
        }

        SimpleContainer pack = laborer.inventory();
        int slot = coverSlot(pack);
        if (slot < 0) {
            return fetch(worker, core, level, lava, key, cell);
        }

        Vec3 middle = Vec3.atCenterOf(cell);
        worker.getLookControl().setLookAt(middle.x, middle.y, middle.z);
        // Eye distance compared squared against 4 * 4 = 16.
        if (worker.getEyePosition().distanceToSqr(middle) > REACH * REACH) {
            if (core.fires().inSquad(worker)) {
                ColonyFires.hurry(worker, true);
            }
            CoreMovement.moveToWorkPosition(worker, cell);
            UnitMind.think(worker, "Covering lava", cell);
            return true;
        }

        ItemStack stack = pack.getItem(slot);
        // coverSlot only returns slots holding a BlockItem.
        Block block = ((BlockItem) stack.getItem()).getBlock();
        BlockState state = block.defaultBlockState();
        // When placing fails the block is kept and the unit stays busy, trying again next call.
        if (!level.setBlock(cell, state, Block.UPDATE_ALL)) {
            return true;
        }

        worker.getNavigation().stop();
        UnitBlockPlacing.showPlacing(worker, cell, state);
        // The pack is only drawn down after the block was placed.
        stack.shrink(1);
        pack.setChanged();

        lava.release(key);
        lava.cells.remove((long) key);
        lava.covered++;
        lava.coveredBy.merge(worker.getUUID(), 1, Integer::sum);
        UnitMind.think(worker, "Covered lava", cell);
        UnitMind.worked(worker);
        // Take the nearest open cell next while there is cover.
        lava.next(core, level, worker, cell, now);
        return true;
    }

    /**
     * Gives {@code worker} the nearest open, workable lava cell within 48 blocks, if it carries
     * cover or there is cover in storage.
     */
    private void next(CoreBlockEntity core, ServerLevel level, Mob worker, BlockPos done, long now) {
        if (!(worker instanceof CoreLaborer laborer)
                || (coverSlot(laborer.inventory()) < 0 && storedCover(core) == null)) {
            return;
        }
        long best = Long.MIN_VALUE;
        // Only cells strictly closer than 48 blocks (2304 squared) are taken.
        double nearest = CALL_RANGE * CALL_RANGE;
        for (long cell : cells.toLongArray()) {
            if (given.containsKey(cell) || letGo.containsKey(cell)) {
                continue;
            }
            BlockPos pos = BlockPos.of(cell);
            double distance = worker.distanceToSqr(Vec3.atCenterOf(pos));
            if (distance < nearest && level.hasChunkAt(pos) && lava(level.getBlockState(pos))
                    && workable(worker, pos)) {
                nearest = distance;
                best = cell;
            }
        }
        if (best != Long.MIN_VALUE) {
            give(best, worker, now);
        }
    }

    // === Fetching ===

    /**
     * Walks to the colony's storage and takes up to {@link #FETCH} blocks of cover. Lets the
     * cell go when there is nothing to take.
     */
    private static boolean fetch(Mob worker, CoreBlockEntity core, ServerLevel level,
            ColonyLava lava, long key, BlockPos cell) {

        Item item = storedCover(core);
        BlockPos source = item == null ? null : core.storageSource(item).orElse(null);
        if (source == null) {
            lava.release(key);
            lava.letGo.put(key, level.getGameTime() + LET_GO_TICKS);
            UnitMind.failed(worker, "No block to cover the lava at "
                    + cell.toShortString() + " with, in its pack or in storage");
            return false;
        }
        if (!core.storageInReach(worker, source)) {
            CoreMovement.moveToWorkPosition(worker, source);
            UnitMind.think(worker, "Fetching a block from storage to cover lava", source);
            return true;
        }

        // Cobblestone is drawn down to its reserve and no further.
        int spare = item == Items.COBBLESTONE
                ? core.countStored(item) - COBBLESTONE_KEPT : FETCH;
        ItemStack taken = core.takeStoredNear(worker, item, Math.max(1, Math.min(FETCH, spare)));
        if (taken.isEmpty()) {
            lava.release(key);
            lava.letGo.put(key, level.getGameTime() + LET_GO_TICKS);
            return false;
        }

        // Whatever does not fit in the pack is dropped at the unit.
        var left = SharedStorage.insert(((CoreLaborer) worker).inventory(), taken);
        if (!left.isEmpty()) {
            worker.spawnAtLocation(left);
        }
        // Restart the give-up clock after the fetch.
        lava.since.put(worker.getUUID(), level.getGameTime());
        UnitMind.think(worker, "Took a block from storage to cover lava", source);
        return true;
    }

    // === Filler ===

    /**
     * The slot holding cover: cobblestone first, else the first other filler block; -1 if the
     * pack holds none.
     */
    static int coverSlot(SimpleContainer pack) {
        int any = -1;
        for (int slot = 0; slot < pack.getContainerSize(); slot++) {
            ItemStack stack = pack.getItem(slot);
            if (stack.isEmpty() || !(stack.getItem() instanceof BlockItem)
                    || !CoreWayfinder.FILLER.contains(stack.getItem())) {
                continue;
            }
            // Cobblestone wins even when another filler sits in an earlier slot.
            if (stack.is(Items.COBBLESTONE)) {
                return slot;
            }
            if (any < 0) {
                any = slot;
            }
        }
        return any;
    }

    /**
     * The filler in storage to cover with: cobblestone while more than
     * {@link #COBBLESTONE_KEPT} are stored, else the first other stored filler, or {@code null}.
     */
    @Nullable
    static Item storedCover(CoreBlockEntity core) {
        // Exactly sixteen stored does not count; cobblestone is only used above its reserve.
        if (core.countStored(Items.COBBLESTONE) > COBBLESTONE_KEPT) {
            return Items.COBBLESTONE;
        }
        for (Item item : CoreWayfinder.FILLER) {
            if (item != Items.COBBLESTONE && core.countStored(item) > 0) {
                return item;
            }
        }
        return null;
    }
}
