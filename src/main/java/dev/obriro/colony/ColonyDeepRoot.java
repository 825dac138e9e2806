package dev.obriro.colony;

import dev.obriro.ObriRoMod;
import dev.obriro.block.ColonyVeins;
import dev.obriro.block.InfestedGroundBlock;
import dev.obriro.block.entity.CoreBlockEntity;
import dev.obriro.registry.ModBlocks;

import it.unimi.dsi.fastutil.longs.LongArrayList;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/**
 * The big root: a {@code 2x2} tunnel of veins the Core grows down from below its root tendrils to
 * bedrock, one layer per step, with short side tunnels every few layers. Missing cells grow back
 * before a new layer; two gone layers in a row count as a cut.
 *
 * <p>The shape: a {@code 2x2} square at the end of a path of squares, every square written by its
 * lowest west-north corner.
 */
public final class ColonyDeepRoot {

    /**
     * Moves in x/z order east, south, west, north. The side tunnel direction is picked by index
     * into this, and the BFS tries neighbours in this order.
     */
    private static final int[][] WAYS={{1,0},{0,1},{-1,0},{0,-1}};

    /** One layer grows every {@code STEP_TICKS} ticks: one minute. */
    public static final int STEP_TICKS = 1_200;
    /** A side is sent out every this many layers. */
    public static final int SIDE_EVERY = 8;
    /** How many cells a side tunnel reaches. */
    public static final int SIDE_REACH = 4;
    /** How far around it looks for a way round a blocked layer. */
    public static final int AROUND = 12;
    /** How often the cut is rechecked, in ticks. */
    static final int CHECK_TICKS = 20;
    public static final long SHORTER_REVIVAL = 600L;

    /**
     * One long per layer, for the lowest west-north corner, stored top to bottom. The last entry
     * is the tip, and look() counts gap indices in this order.
     */
    private final LongArrayList path = new LongArrayList();
    /**
     * Single side-tunnel cells, not corners. regrowOne never grows them back.
     */
    private final LongArrayList sides = new LongArrayList();
    private boolean reached;
    private boolean cut;
    /**
     * Ticks since the last step. It is saved, so a reload keeps the progress toward the next
     * layer.
     */
    private long clock;
    /** Runtime-only: path index where the last check found the cut, -1 when whole. Not serialized. */
    private int gapAt = -1;

    /**
     * Only a positive value overrides STEP_TICKS.
     */
    private int stepTicksForTests = -1;
    private @Nullable BlockPos startForTests;

    /** Set for the game tests: roots stay still until {@link #releaseForTests} is called. */
    public static boolean testsHold;
    private boolean released;

    public void releaseForTests() {
        this.released = true;
    }

    public void stepTicksForTests(final int ticks) {
        this.stepTicksForTests = ticks;
    }

    public void startForTests(final @Nullable BlockPos start) {
        this.startForTests = start == null ? null : start.immutable();
    }

    private int stepTicks() {
        return this.stepTicksForTests > 0 ? this.stepTicksForTests : STEP_TICKS;
    }

    public boolean reached() {
        return this.reached;
    }

    public boolean cut() {
        return this.cut;
    }

    /** Rooted down to bedrock and not cut. */
    public boolean rooted() {
        return this.reached && !this.cut;
    }

    public int layers() {
        return this.path.size();
    }

    /**
     * Sized for four cells per layer plus the side cells.
     */
    public long[] cells() {
        final LongArrayList all = new LongArrayList(this.path.size() * 4 + this.sides.size());
        for (final long p : this.path.toLongArray()) {
            for (final BlockPos c : layer(BlockPos.of(p)))
                all.add(c.asLong());
        }
        all.addAll(this.sides);
        return all.toLongArray();
    }

    public List<BlockPos> sideCells() {
        final ArrayList<BlockPos> out = new ArrayList<>();
        for (final long s : this.sides.toLongArray()) out.add(BlockPos.of(s));
        return out;
    }

    public List<BlockPos> pathCorners() {
        final ArrayList<BlockPos> out = new ArrayList<>();
        for (final long p : this.path.toLongArray()) out.add(BlockPos.of(p));
        return out;
    }

    /** The Y of the lowest layer, {@link Integer#MAX_VALUE} before the path first grows. */
    public int tipY() {
        return this.path.isEmpty() ? Integer.MAX_VALUE : BlockPos.of(this.path.getLong(this.path.size() - 1)).getY();
    }

    /**
     * How many blocks down the root's lowest layer is from the Core's seat; before the path grows,
     * one more than the root tendril layers, or 0 without any.
     */
    public int depth(final CoreBlockEntity core) {
        if (!this.path.isEmpty()) return core.seat().getY() - tipY();
        final int caps = core.tendrils().rootLayers();
        // This is caps + 1: three root tendril layers give a depth of 4.
        return caps <= 0 ? 0 : caps - -1;
    }

    /** Status line: the depth and the state of the root. */
    public String lensLine(final CoreBlockEntity core) {
        // Reached but cut falls to the cut text. The phase check only matters while the root has
        // not reached bedrock.
        final String note = rooted() ? "to bedrock"
                : this.reached ? "cut: a gap in it, growing back"
                : core.phase().number() >= dev.obriro.colony.ColonyPhase.GUARDIANS.number()
                        ? this.cut ? "cut: a gap in it, growing back"
                        : "growing toward bedrock, " + this.path.size() + " layers"
                : "the big root; to bedrock from Phase 8";
        return depth(core) + " blocks down (" + note + ")";
    }

    /** One NBT read: is an uncut big root running down to bedrock in this saved colony. */
    public static boolean rootedIn(final CompoundTag memory) {
        // A missing "coreDeepRoot" compound reads as empty, so this gives false.
        final CompoundTag r = memory.getCompound("coreDeepRoot");
        return r.getBoolean("reached") && !r.getBoolean("cut");
    }

    /** The four cells of the {@code 2x2} square whose lowest west-north corner is {@code corner}. */
    public static List<BlockPos> layer(final BlockPos corner) {
        return List.of(corner, corner.east(), corner.south(), corner.south().east());
    }

    /** Where the root starts: just below the root tendrils' axis. */
    public BlockPos start(final @Nullable CoreBlockEntity core) {
        // A test start wins over the Core's tendril axis. With neither, the root starts at the
        // origin.
        if (this.startForTests == null && core != null) {
            final var shaft = ColonyTendrils.rootAxis(core.seat(), core.coreId(),
                    ColonyTendrils.rootDepth());
            return shaft.below();
        }
        return this.startForTests == null ? BlockPos.ZERO : this.startForTests;
    }

    /**
     * Per-tick entry: waits until the root tendrils are fully grown, checks for a cut every
     * {@link #CHECK_TICKS} ticks and grows one step per {@link #STEP_TICKS}.
     */
    public void tick(final CoreBlockEntity core, final ServerLevel level) {
        if (testsHold && !this.released) return;
        // Unless a test start is set, nothing runs (not even the clock) until every root tendril
        // layer has grown.
        if (this.startForTests == null && core.tendrils().rootLayers()
                < ColonyTendrils.rootDepth()) return;
        this.clock++;
        boolean changed = false;
        // Keyed to world time, not this root's clock, so cut checks come on shared 20-tick
        // boundaries.
        if (level.getGameTime() % CHECK_TICKS == 0L) changed = look(level, core);
        if (this.clock >= stepTicks()) {
            // The clock resets even when the step does nothing, such as on an unloaded chunk. That
            // costs a whole STEP_TICKS before the next try.
            this.clock = 0L;
            step(level, core);
            changed = true;
        }
        if (changed) core.setChanged();
    }

    /**
     * One growth step: a missing path cell grows back first, otherwise one new layer goes down or
     * round. Returns whether anything grew.
     */
    public boolean step(final ServerLevel level, final @Nullable CoreBlockEntity core) {
        // Regrowth goes first, one cell per step. No new layer grows while any loaded path cell is
        // missing.
        if (regrowOne(level, core)) return true;
        if (this.reached) return false;
        // With no path, the tip is one above the start, so the first layer lands on the start
        // itself.
        final BlockPos tip = this.path.isEmpty() ? start(core).above()
                : BlockPos.of(this.path.getLong(this.path.size() - 1));
        final BlockPos below = tip.below();
        final int under = under(level, below);
        if (under == 1) {
            this.reached = true;
            ObriRoMod.LOGGER.info("{}: its root reaches bedrock at {}", who(core), below.toShortString());
            return false;
        }
        // A layer with an unloaded chunk waits for a later step.
        if (under == 4) return false;
        if (under == 0) {
            grow(level, core, below, true);
            return true;
        }
        // The way straight down is not fully takeable: look for a way round first, and only grow
        // down into open cells when there is none.
        final BlockPos round = this.path.isEmpty() ? null : wayRound(level, tip);
        if (round != null) {
            grow(level, core, round, false);
            return true;
        }
        // Open cells are used only when nothing takeable is reachable. A blocked layer (3) with no
        // way round stalls growth.
        if (under == 2) {
            grow(level, core, below, true);
            return true;
        }
        return false;
    }

    /**
     * Reads the {@code 2x2} layer at {@code corner}: 0 all takeable, 1 bedrock or below the world,
     * 2 takeable with some open cells, 3 blocked or above the world, 4 a chunk is not loaded.
     */
    private static int under(final ServerLevel level, final BlockPos corner) {
        // The first loop settles bounds, loading and bedrock for all four cells before any
        // takeable test. So bedrock anywhere in the square counts as reached, even if another cell
        // is blocked.
        boolean open = false;
        for (final BlockPos c : layer(corner)) {
            if (level.isOutsideBuildHeight(c)) return c.getY() < level.getMinBuildHeight() ? 1 : 3;
            if (!level.hasChunkAt(c)) return 4;
            final BlockState s = level.getBlockState(c);
            if (s.is(Blocks.BEDROCK)) return 1;
        }
        for (final BlockPos c : layer(corner)) {
            final BlockState s = level.getBlockState(c);
            if (takeable(level, c, s)) continue;
            if (openCell(s)) open = true;
            else return 3;
        }
        return open ? 2 : 0;
    }

    /** Air or a replaceable block, without any fluid. */
    static boolean openCell(final BlockState s) {
        // Waterlogged or fluid blocks are never open, even when replaceable.
        return (s.isAir() || s.canBeReplaced()) && s.getFluidState().isEmpty();
    }

    /**
     * What this root takes: veins, and any solid block without fluid or block entity that is not
     * bedrock, unbreakable, obsidian or one of this mod's blocks.
     */
    static boolean takeable(final ServerLevel level, final BlockPos pos, final BlockState s) {
        // Veins count first: the namespace check below would otherwise reject them.
        if (ColonyVeins.is(s)) return true;
        if (openCell(s) || !s.getFluidState().isEmpty()
                || s.is(Blocks.BEDROCK) || s.hasBlockEntity())
            return false;
        // A negative destroy speed marks unbreakable blocks.
        if (s.getDestroySpeed(level, pos) < 0f)
            return false;
        if (s.is(Blocks.OBSIDIAN)
                || s.is(Blocks.CRYING_OBSIDIAN)) return false;
        return !"core_colony".equals(BuiltInRegistries.BLOCK
                .getKey(s.getBlock()).getNamespace());
    }

    /**
     * A way around: BFS over horizontal moves within {@link #AROUND} through takeable layers.
     * Returns the first step from the tip toward the nearest spot whose layer below is takeable or
     * bedrock, or null if there is none.
     */
    @Nullable
    private static BlockPos wayRound(final ServerLevel level, final BlockPos tip) {
        // Grid of w x w offsets. AROUND 12 gives 25 x 25. An offset (x, z) sits at (x+12)*25 +
        // z+12, and the tip is index 312.
        final int w = AROUND * 2 + 1;
        final int[] came = new int[w * w];
        // -2 means unvisited. The tip's own entry is -1.
        Arrays.fill(came, -2);
        final ArrayDeque<int[]> queue = new ArrayDeque<>();
        came[AROUND * w + AROUND] = -1;
        queue.add(new int[] { 0, 0 });
        while (!queue.isEmpty()) {
            final int[] at = queue.poll();
            final int idx = (at[0] + AROUND) * w + at[1] + AROUND;
            // The goal is any visited spot other than the tip whose layer one below is fully
            // takeable or bedrock.
            if (idx != AROUND * w + AROUND && (under(level, tip.offset(at[0], -1, at[1])) == 0
                    || under(level, tip.offset(at[0], -1, at[1])) == 1)) {
                int cur = idx;
                while (came[cur] != AROUND * w + AROUND) cur = came[cur];
                return tip.offset(cur / w - AROUND, 0, cur % w - AROUND);
            }
            for (final int[] d : WAYS) {
                final int nx = at[0] + d[0];
                final int nz = at[1] + d[1];
                if (Math.abs(nx) > AROUND || Math.abs(nz) > AROUND) continue;
                final int ni = (nx + AROUND) * w + nz + AROUND;
                if (came[ni] != -2) continue;
                // Marked visited even when not queued, so a blocked spot is read only once.
                came[ni] = idx;
                // Only spots whose layer at the tip's height is fully takeable get walked through.
                if (under(level, tip.offset(nx, 0, nz)) == 0) queue.add(new int[] { nx, nz });
            }
        }
        return null;
    }

    /** The vein block laid where {@code eaten} stood: plain infested ground unless veins go by kind. */
    public static BlockState veinOf(final BlockState eaten, final int y) {
        if (!ColonyVeins.byKind()) return ModBlocks.INFESTED_GROUND.defaultBlockState();
        var kind = ColonyVeins.kindOf(eaten);
        // Any other kind becomes rooted deepslate below Y 0 and rooted stone from Y 0 up.
        if (kind != ColonyVeins.Kind.ROOTED_DEEPSLATE && kind != ColonyVeins.Kind.ROOTED_STONE)
            kind = y < 0 ? ColonyVeins.Kind.ROOTED_DEEPSLATE : ColonyVeins.Kind.ROOTED_STONE;
        return kind.block().defaultBlockState();
    }

    private void grow(final ServerLevel level, final @Nullable CoreBlockEntity core, final BlockPos corner,
            final boolean down) {
        // The cells are paid and laid before the corner joins the path.
        for (final BlockPos c : layer(corner)) put(level, core, c, true);
        this.path.add(corner.asLong());
        // While cut, any new layer lies below the gap, so it starts grey.
        if (this.cut) for (final BlockPos c : layer(corner)) shade(level, c, true);
        final int depth = start(core).getY() - corner.getY();
        // Sides branch only off straight-down layers. Example: with the start at Y 40, a layer at
        // Y 32 has depth 8 and sends side 1.
        if (down && depth > 0 && depth % SIDE_EVERY == 0) side(level, core, corner, depth / SIDE_EVERY);
    }

    /** Turns the cell into a vein, paying the Core biomass if asked. */
    private static void put(final ServerLevel level, final @Nullable CoreBlockEntity core, final BlockPos cell,
            final boolean pay) {
        final BlockState before = level.getBlockState(cell);
        // A cell that is already a vein is left as it is and earns nothing.
        if (ColonyVeins.is(before)) return;
        ColonyDome.put(level, cell, veinOf(before, cell.getY()));
        // A root with no Core lays veins without paying anyone.
        if (core != null && pay) core.earn(ColonyBiomass.perBlock(), ColonyBiomass.Earned.VEINS);
    }

    /** One short side tunnel off the path, out from one edge of the layer. */
    private void side(final ServerLevel level, final @Nullable CoreBlockEntity core, final BlockPos corner,
            final int nth) {
        // The direction turns with each side, starting from one picked by the Core id.
        final UUID coreId = core == null ? new UUID(0L, 3L) : core.coreId();
        // The low two bits of the id plus nth pick the direction. Example: bits 2, nth 1 gives
        // WAYS[3], north.
        final int[] out = WAYS[Math.floorMod((int) (coreId.getLeastSignificantBits() & 3L) + nth, 4)];
        // Starts from the square's corner on the outgoing edge: the east or south column for
        // positive moves, the corner itself otherwise.
        final BlockPos a = corner.offset(out[0] > 0 ? 1 : 0, 0, out[1] > 0 ? 1 : 0);
        for (int i = 1; i <= SIDE_REACH; i++) {
            final BlockPos cell = a.offset(out[0] * i, 0, out[1] * i);
            // The tunnel stops at the first unloaded or untakeable cell. Cells already laid are
            // kept.
            if (!level.hasChunkAt(cell) || !takeable(level, cell, level.getBlockState(cell))) return;
            put(level, core, cell, true);
            this.sides.add(cell.asLong());
        }
    }

    /** Turns the first missing path cell back into a vein; returns whether one was found. */
    private boolean regrowOne(final ServerLevel level, final @Nullable CoreBlockEntity core) {
        // Scans top to bottom, so the highest missing cell grows back first. Unloaded cells are
        // skipped, and regrowth earns no biomass.
        for (final long p : this.path.toLongArray()) {
            for (final BlockPos cell : layer(BlockPos.of(p))) {
                if (!level.hasChunkAt(cell)) continue;
                final BlockState s = level.getBlockState(cell);
                if (ColonyVeins.is(s)) continue;
                if (openCell(s) || takeable(level, cell, s)) {
                    ColonyDome.put(level, cell, veinOf(s, cell.getY()));
                    // A regrown cell below the gap layer stays grey while cut.
                    if (this.cut && this.gapAt >= 0
                            && cell.getY() < BlockPos.of(this.path.getLong(this.gapAt)).getY())
                        shade(level, cell, true);
                    return true;
                }
            }
        }
        return false;
    }

    /** Checks for a cut: two gone layers in a row. Returns whether the cut state changed. */
    private boolean look(final ServerLevel level, final @Nullable CoreBlockEntity core) {
        // gapAt is recomputed every check. After a load it stays -1 until the first look.
        this.gapAt = -1;
        boolean gone = false;
        for (int i = 0; i < this.path.size(); i++) {
            final boolean thisGone = gone(level, BlockPos.of(this.path.getLong(i)));
            if (thisGone && gone) {
                // gapAt is the second of the two gone layers. Example: layers 3 and 4 gone gives
                // gapAt 4, and layers from 5 down turn grey.
                this.gapAt = i;
                break;
            }
            gone = thisGone;
        }
        final boolean now = this.gapAt >= 0;
        if (now == this.cut) return false;
        // Once the colony is over, the shading is left alone, but the cut state still updates.
        if (core == null || !core.colonyOver()) {
            // While cut, the path below the gap and the side tunnels below it turn grey; when whole
            // again, everything is shaded back.
            final int gapY = now ? BlockPos.of(this.path.getLong(this.gapAt)).getY() : Integer.MIN_VALUE;
            for (int i = 0; i < this.path.size(); i++)
                for (final BlockPos cell : layer(BlockPos.of(this.path.getLong(i))))
                    shade(level, cell, now && i > this.gapAt);
            for (final long sc : this.sides.toLongArray()) {
                final BlockPos cell = BlockPos.of(sc);
                shade(level, cell, now && cell.getY() < gapY);
            }
        }
        this.cut = now;
        ObriRoMod.LOGGER.info("{}: its root to bedrock {}", who(core),
                this.cut ? "is cut (a gap of two layers)" : "is whole again");
        return true;
    }

    /** A layer is gone when all its cells are loaded and none of them is a vein. */
    private static boolean gone(final ServerLevel level, final BlockPos corner) {
        for (final BlockPos c : layer(corner))
            if (!level.hasChunkAt(c) || ColonyVeins.is(level.getBlockState(c))) return false;
        return true;
    }

    /** Sets the DEAD look of a loaded vein cell, only when it changes. */
    private static void shade(final ServerLevel level, final BlockPos cell, final boolean dead) {
        if (!level.hasChunkAt(cell)) return;
        final BlockState s = level.getBlockState(cell);
        // Only veins with a DEAD property are touched. UPDATE_CLIENTS sends the change without
        // neighbour updates.
        if (ColonyVeins.is(s) && s.hasProperty(InfestedGroundBlock.DEAD)
                && s.getValue(InfestedGroundBlock.DEAD) != dead)
            level.setBlock(cell, s.setValue(InfestedGroundBlock.DEAD, dead),
                    Block.UPDATE_CLIENTS);
    }

    private static String who(final @Nullable CoreBlockEntity core) {
        return core == null ? "A root (showcase)" : "Core at " + core.seat().toShortString();
    }

    /** Grows a root with no Core behind it from {@code start}, for at most {@code maxSteps} steps. */
    public static ColonyDeepRoot growForShowcase(final ServerLevel level, final BlockPos start,
            final int maxSteps) {
        final ColonyDeepRoot nu = new ColonyDeepRoot();
        nu.startForTests(start);
        // Regrowth and stalled steps also use up maxSteps.
        for (int i = 0; i < maxSteps && !nu.reached; i++) nu.step(level, null);
        return nu;
    }

    public void save(final CompoundTag tag) {
        // A fresh root writes nothing. load() then reads an empty compound and gets the defaults.
        if (this.path.isEmpty() && !this.reached && this.clock == 0L) return; // Nothing to save yet.
        final CompoundTag r = new CompoundTag();
        r.putLongArray("path", this.path.toLongArray());
        if (!this.sides.isEmpty()) r.putLongArray("sides", this.sides.toLongArray());
        r.putBoolean("reached", this.reached);
        r.putBoolean("cut", this.cut);
        r.putLong("clock", this.clock);
        tag.put("coreDeepRoot", r);
    }

    public void load(final CompoundTag tag) {
        final CompoundTag r = tag.getCompound("coreDeepRoot");
        this.path.clear();
        this.sides.clear();
        for (final long p : r.getLongArray("path")) this.path.add(p);
        for (final long s : r.getLongArray("sides")) this.sides.add(s);
        this.reached = r.getBoolean("reached");
        this.cut = r.getBoolean("cut");
        // A negative saved clock is clamped to zero.
        this.clock = Math.max(0L, r.getLong("clock"));
    }
}
