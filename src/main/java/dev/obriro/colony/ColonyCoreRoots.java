package dev.obriro.colony;

import dev.obriro.block.ColonyVeins;
import dev.obriro.block.entity.CoreBlockEntity;
import dev.obriro.config.ColonyConfig;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Random;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.EmptyBlockGetter;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.FallingBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.common.Tags;

import org.jetbrains.annotations.Nullable;

/**
 * The governor's roots under a core: a few root lines descending under the core, laid down one cell every
 * {@value #STEP_TICKS} ticks once started, a perimeter ring of veins just under the plane, and, in the
 * revelation phase, a fuller layer grown around the root lines. The deep root is ticked from here too.
 */
public final class ColonyCoreRoots {
    /** Fewest root lines a core can have. */
    public static final int MIN_LINES = 3;
    /** Most root lines a core can have. */
    public static final int MAX_LINES = 5;
    public static final int MAX_OUT = 4;
    /** How deep (below the core) the lines reach. */
    public static final int MAX_DEPTH = 5;
    /** Chance that a line turns on each step down. */
    static final double OUT_CHANCE = 0.55;
    /** Ticks between one cell being laid down and the next. */
    public static final int STEP_TICKS = 20 * 3;
    private static final long SALT = 0x5eed1a1d2014L;
    /** How far out from the core the perimeter ring lines run. */
    public static final int ROOT_RING = 6;
    /** Fewest perimeter ring lines. */
    public static final int RING_LINES_MIN = 6;
    /** Most perimeter ring lines. */
    public static final int RING_LINES_MAX = 8;
    static final int RING_SPAN = 3;
    private static final long RING_SALT = 0x2196a11ce5L;

    /** Whether the roots have started growing. Persisted as the presence of the {@code coreRoots} tag. */
    private boolean started;
    /** Cells (index into the ordered {@link #cells}) already walked past. Persisted. */
    private int next;
    /** Game-time ticks banked toward the next {@link #STEP_TICKS}. Persisted. */
    private long clock;
    // The lazily built, memoised cell list (a pure function of the core's seat and coreId).
    // Rebuilt only if the seat or coreId change. Never serialised.
    private List<BlockPos> cells;
    private BlockPos cellsAt;
    private UUID cellsFor;

    /** Pure: the root-line cells under `core` for this colony, in laying-down order — {@value MIN_LINES}–{@value MAX_LINES}
     *  lines descending under the core, each turning at random on the way down, interleaved step by step so the
     *  shallower cells come first. */
    public static List<BlockPos> cells(BlockPos core, UUID id) {
        // Seeded from the coreId alone, so a core gets the same cells after every load. The saved
        // next index depends on this, so the order of random draws below must not change, or a
        // saved index will point at a different cell.
        Random rng = new Random(id.getMostSignificantBits() ^ Long.rotateLeft(id.getLeastSignificantBits(), 21) ^ SALT);
        // 3 + nextInt(3), so 3 to 5 lines.
        int lines = MIN_LINES + rng.nextInt(MAX_LINES - MIN_LINES + 1);
        double start = rng.nextDouble() * Math.PI * 2;
        List<List<BlockPos>> roots = new ArrayList<>();
        for (int l = 0; l < lines; l++) {
          // The lines are spaced evenly around the core, each shifted by up to ±0.4 rad. With 4
          // lines they sit roughly 90° apart.
          double ang = start + l * Math.PI * 2 / lines + (rng.nextDouble() - 0.5) * 0.8;
          double x = Math.cos(ang), z = Math.sin(ang);
          // The first cell of each line is one below the core and one step out along its angle.
          // The rounded offset can be diagonal.
          int y = -1;
          List<BlockPos> root = new ArrayList<>();
          root.add(core.offset((int) Math.round(x), y, (int) Math.round(z)));
          // Steps down from y = -2 to -5, so a line has 5 cells plus at most one sideways cell per
          // step, 9 at most.
          while (y > -MAX_DEPTH) {
            y--;
            root.add(core.offset((int) Math.round(x), y, (int) Math.round(z)));
            // Each step turns with probability OUT_CHANCE. The skipped draws still count toward
            // the fixed draw order.
            if (rng.nextDouble() >= OUT_CHANCE) continue;            // no turn this step
            ang += (rng.nextDouble() - 0.5) * 0.6;
            double nx = x + Math.cos(ang), nz = z + Math.sin(ang);
            int bx = (int) Math.round(nx), bz = (int) Math.round(nz);
            // The sideways cell is kept only within 4 blocks horizontally of the core. (2,3) gives
            // 13 ≤ 16 and is kept; (3,3) gives 18 and is dropped. A dropped step still keeps the
            // bent angle.
            if (bx * bx + bz * bz <= MAX_OUT * MAX_OUT) { x = nx; z = nz; root.add(core.offset(bx, y, bz)); }
          }
          roots.add(root);
        }
        // Lines can cross, so the set drops repeats and keeps each cell at its first place.
        LinkedHashSet<BlockPos> order = new LinkedHashSet<>();
        // The cell straight under the core always comes first.
        order.add(core.below());
        // Round robin: cell i of every line comes before cell i+1 of any line, so shallower cells
        // lead. The loop ends once every line is used up.
        for (int i = 0; ; i++) {
          boolean any = false;
          for (List<BlockPos> r : roots) if (i < r.size()) { order.add(r.get(i)); any = true; }
          if (!any) break;
    }
        return List.copyOf(order);
    }

    private List<BlockPos> cells(CoreBlockEntity core) {
        // The list is rebuilt only when the seat or coreId differs from the one it was built for.
        if (cells == null || !core.seat().equals(cellsAt) || !core.coreId().equals(cellsFor)) {
            // immutable() keeps a mutable seat from moving the memo key later.
            cellsAt = core.seat().immutable();
            cellsFor = core.coreId();
            cells = cells(cellsAt, cellsFor);
        }
        return cells;
    }

    /** Pure: {@link #RING_LINES_MIN}–{@link #RING_LINES_MAX} perimeter ring lines one block below the core, fanning out
     *  from it cell by cell to {@link #ROOT_RING}, each wandering a little as it goes; nearer cells come first. */
    public static List<BlockPos> ringCells(BlockPos core, UUID id) {
        // A different rotation and RING_SALT keep the ring's draws apart from the root lines'
        // draws for the same id.
        Random rng = new Random(id.getMostSignificantBits() ^ Long.rotateLeft(id.getLeastSignificantBits(), 13) ^ RING_SALT);
        // 6 to 8 ring lines.
        int lines = RING_LINES_MIN + rng.nextInt(RING_LINES_MAX - RING_LINES_MIN + 1);
        double start = rng.nextDouble() * Math.PI * 2;

        double[] ang = new double[lines];
        // Even spacing with up to ±0.25 rad of jitter per line.
        for (int i = 0; i < lines; i++) ang[i] = start + i * Math.PI * 2 / lines + (rng.nextDouble() - 0.5) * 0.5;
        LinkedHashSet<BlockPos> order = new LinkedHashSet<>();
        // Radius is the outer loop, so every line's cell at radius r comes before any cell at r+1.
        for (int r = 1; r <= ROOT_RING; r++)
            for (int i = 0; i < lines; i++) {
                // Angles drift by up to ±0.225 rad per radius step, and the drift adds up along a
                // line.
                ang[i] += (rng.nextDouble() - 0.5) * 0.45;
                // The height is fixed at one below the core here; growRing later moves each cell
                // to its column's ground top. Near the core several lines round to the same cell,
                // and the set keeps only one.
                order.add(core.offset((int) Math.round(Math.cos(ang[i]) * r), -1, (int) Math.round(Math.sin(ang[i]) * r)));
            }
        return List.copyOf(order);
    }

    private List<BlockPos> ringCells(CoreBlockEntity core) {
        if (ring == null || !core.seat().equals(ringAt) || !core.coreId().equals(ringFor)) {
            ringAt = core.seat().immutable();
            ringFor = core.coreId();
            ring = ringCells(ringAt, ringFor);
        }
        return ring;
    }

    /** Memoised perimeter ring cells (null until first built). Never serialised — rebuilt on demand from the seat. */
    private List<BlockPos> ring;
    private BlockPos ringAt;
    private UUID ringFor;

    /** Holds the perimeter ring's growth back so a test drives it alone. */
    private boolean ringHeld;
    private int ringNext;
    private long ringClock;

    /** Test hook — hold back the perimeter ring's growth. */
    public void holdRingForTests(boolean held) { this.ringHeld = held; }

    /** How many perimeter ring cells have been walked past — test introspection. */
    public int ringNext() { return ringNext; }

    public boolean ringGrowing(CoreBlockEntity core) { return started && ringNext < ringCells(core).size(); }

    /**
     * Resets the root and ring walks but not the fuller counters. The first root cell is laid at
     * once instead of after STEP_TICKS.
     */
    public void start(CoreBlockEntity core, ServerLevel level) {
        started = true;
        next = 0;
        clock = 0;
        ringNext = 0;
        ringClock = 0;
        growNext(core, level);
        core.setChanged();
    }

    /**
     * The plane block for a reclaimed ground cell. Missing ground, dirt, dirt paths, farmland and logs read as grass;
     * sand and suspicious sand become sandstone, red sand red sandstone, gravel and suspicious gravel stone; ores become
     * their host stone (deepslate, netherrack or stone). Sculk-replaceable full blocks that don't fall, hold no fluid
     * and carry no block entity keep their own default state; everything else reads as grass.
     *
     * @param ground the block found there (may be {@code null} → grass)
     * @return the block-state for this colony's plane
     */
    public static BlockState planeBlockFor(@Nullable BlockState ground) {
        BlockState grass = Blocks.GRASS_BLOCK.defaultBlockState();
        // A null ground reads as grass.
        if (ground == null
                || ground.is(BlockTags.DIRT)
                || ground.is(Blocks.DIRT_PATH) || ground.is(Blocks.FARMLAND)) return grass;
        if (ground.is(BlockTags.LOGS)) return grass;                              // a tree floors as grass, not a log
        // a few notable surfaces keep their identity so the plane reads as the ground it replaced
        if (ground.is(Blocks.SAND) || ground.is(Blocks.SUSPICIOUS_SAND)) return Blocks.SANDSTONE.defaultBlockState();
        if (ground.is(Blocks.RED_SAND)) return Blocks.RED_SANDSTONE.defaultBlockState();
        if (ground.is(Blocks.GRAVEL) || ground.is(Blocks.SUSPICIOUS_GRAVEL)) return Blocks.STONE.defaultBlockState();
        // The deepslate and netherrack tags are checked before the stone fallback.
        if (ground.is(Tags.Blocks.ORES)) {                                         // ore reclaims as its host stone
            if (ground.is(Tags.Blocks.ORES_IN_GROUND_DEEPSLATE)) return Blocks.DEEPSLATE.defaultBlockState();
            if (ground.is(Tags.Blocks.ORES_IN_GROUND_NETHERRACK)) return Blocks.NETHERRACK.defaultBlockState();
            return Blocks.STONE.defaultBlockState();                               // other ore lives in stone
        }
        // solid, still sculk-replaceable terrain keeps its own block
        if (ground.is(BlockTags.SCULK_REPLACEABLE) && !(ground.getBlock() instanceof FallingBlock)
                && !(ground.getBlock() instanceof EntityBlock) && ground.getFluidState().isEmpty()
                && ground.isCollisionShapeFullBlock(EmptyBlockGetter.INSTANCE, BlockPos.ZERO))
                return ground.getBlock().defaultBlockState();
        // everything else reads as grass
        return grass;
    }

    /** Are the root lines still being laid down? */
    public boolean growing(CoreBlockEntity core) {
        return started && next < cells(core).size();
    }

    /** Cells walked past so far — test introspection only. */
    public int next() {
        return next;
    }

    /** The deep root under the core, ticked from the guardians phase on. */
    private final ColonyDeepRoot deep = new ColonyDeepRoot();

    /** The core's deep root. */
    public ColonyDeepRoot deep() { return deep; }

    public void tick(CoreBlockEntity core, ServerLevel level) {
        // The fuller grows only in the revelation phase itself; the deep root ticks in every phase
        // numbered at or past guardians.
        if (core.phase() == ColonyPhase.REVELATION) tickFuller(core, level);
        if (core.phase().number() >= ColonyPhase.GUARDIANS.number()) deep.tick(core, level);
        // the perimeter ring grows on its own clock, independent of the under-core lines, once started
        if (started && !ringHeld && ringNext < ringCells(core).size() && ++ringClock >= STEP_TICKS) {
            ringClock = 0;
            growRing(core, level);
            core.setChanged();
        }
        // The under-core lines come last here, so the ring and fuller keep ticking after the lines
        // finish.
        if (!started || next >= cells(core).size()) return;        // not yet started, or all laid down
        // Pre-increment: the 60th call lays the next cell.
        if (++clock < STEP_TICKS) return;
        clock = 0;
        growNext(core, level);
        core.setChanged();
    }

    /** Grow the next perimeter ring cell at its column's ground top, walking past columns without ground, columns a root
     *  line owns, cells already a vein and cells that aren't natural ground. Stops once a vein is grown, a chunk is
     *  unloaded, or the ring is done. */
    private void growRing(CoreBlockEntity core, ServerLevel level) {
        List<BlockPos> all = ringCells(core);
        while (ringNext < all.size()) {
            BlockPos take = all.get(ringNext);
            // Checked before ringNext moves on, so the same cell is tried again once the chunk
            // loads.
            if (!level.hasChunkAt(take)) return;        // unloaded — resume later
            ringNext++;
            // grow on the column's real ground top, not a fixed height
            BlockPos cell = groundTop(level, take);
            // Skipped cells don't use up a step. One call can walk past many cells but grows at
            // most one vein.
            if (cell == null || cells(core).contains(cell)) continue;          // no ground found, or a root line owns this cell — skip onward
            BlockState st = level.getBlockState(cell);
            // Existing veins and non-natural ground are passed over for good and are never
            // revisited.
            if (st.is(ColonyVeins.TAG) || !ColonyTendrils.naturalGround(core, level, cell, st)) continue;
            ColonyTendrils.clearOver(level, cell);
            core.tendrils().growRingVein(core, level, cell);
            level.playSound(null, cell, SoundEvents.SCULK_BLOCK_SPREAD, SoundSource.BLOCKS,
                    0.6f, 0.8f + level.random.nextFloat() * 0.3f);
            return;
        }
    }

    /** The ground cell at column `take` — scanning down from four above to three below for the first cell inside the
     *  build height that isn't open. {@code null} if there is none. */
    @Nullable
    private static BlockPos groundTop(ServerLevel level, BlockPos take) {
        // Scans eight cells in the column from the top down. Since take is one below the core,
        // that is core height +3 down to -4.
        for (int dy = 4; dy >= -3; dy--) {
            BlockPos at = take.offset(0, dy, 0);
            if (level.isOutsideBuildHeight(at)) continue;
            if (!ColonyTendrils.openOver(level.getBlockState(at))) return at;
        }
        return null;
    }

    // The fuller layer: in the revelation phase the cells around the root lines turn to veins too,
    // one every STEP_TICKS ticks, up to a configured cap.

    /** Most fuller cells a core grows, from the config. */
    public static int fullerCap() { return ColonyConfig.get(ColonyConfig.PHASE4_ROOT_BLOCKS); }

    /** Fuller cells grown so far. Persisted. */
    private int fullerGrown;
    /** Fuller cells grown so far — test introspection. */
    public int fullerGrown() { return fullerGrown; }

    /** Test hook — set the grown fuller count directly. */
    public void debugFullerGrown(int n) { this.fullerGrown = Math.max(0, n); }

    /** Holds the fuller growth back so a test drives it alone. */
    private boolean fullerHeld;
    public void holdFullerForTests(boolean held) { this.fullerHeld = held; }

    /** Has the fuller finished? Yes once it has grown {@linkplain #fullerCap() its cap} or run out of cells. */
    public boolean fuller(CoreBlockEntity core) {
        // The cap is read from the config on every call, so lowering it can end the fuller early.
        return fullerGrown >= fullerCap() || fullerNext >= fullerCells(core).size();
    }

    /** Readable status of this core's fuller layer. */
    public String fullerStatus(CoreBlockEntity core) {
        return fuller(core) ? "full (" + fullerGrown + " grown)"
                : "growing fuller " + fullerGrown + "/" + fullerCap();
    }

    /**
     * Pure: the fuller cells for `core` — the east, west, north, south and lower neighbours of the root cells, skipping
     * the root cells themselves, at least two blocks below the core and within seven blocks of it, in root order.
     *
     * @param core  the core position
     * @param roots the root cells to grow around
     * @return the fuller cells in growth order
     */
    public static List<BlockPos> fullerCells(BlockPos core, List<BlockPos> roots) {
        // Root cells are never fuller cells.
        HashSet<BlockPos> taken = new HashSet<>(roots);
        LinkedHashSet<BlockPos> order = new LinkedHashSet<>();
        for (BlockPos b : roots) {
            // There is no upward neighbour, so the fuller only spreads sideways and down.
            for (BlockPos n : new BlockPos[]{ b.east(), b.west(), b.north(), b.south(), b.below() }) {
                int d = n.getX() - core.getX(), h = n.getY() - core.getY(), dz = n.getZ() - core.getZ();
                // Drops cells at y -1 or higher relative to the core, and any beyond 7 blocks
                // straight-line distance. (1,-6,0): 1+36 = 37 is kept; (5,-5,0): 25+25 = 50 is
                // dropped.
                if (taken.contains(n) || h > -2 || d * d + h * h + dz * dz > 7 * 7) continue;
                order.add(n);
            }
        }
        return List.copyOf(order);
    }

    /** The memoised fuller cell list, built from the root cells. Never serialised. */
    private List<BlockPos> fullerCells;
    private BlockPos fullerAt; private UUID fullerFor;

    private List<BlockPos> fullerCells(CoreBlockEntity core) {
        if (fullerCells == null || !core.seat().equals(fullerAt) || !core.coreId().equals(fullerFor)) {
            fullerAt = core.seat().immutable();
            fullerFor = core.coreId();
            // Built from the root cells, so it follows the same seat and coreId as those.
            fullerCells = fullerCells(fullerAt, cells(core));
        }
        return fullerCells;
    }

    /** Next fuller cell (index into {@link #fullerCells}). Persisted. */
    private int fullerNext;
    /** Game-time ticks banked toward the next {@link #STEP_TICKS}-tick fuller step. Persisted. */
    private long fullerClock;

    /** Turn one fuller cell into a vein every {@link #STEP_TICKS} ticks until {@link #fuller}. */
    private void tickFuller(CoreBlockEntity core, ServerLevel level) {
        if (fullerHeld || fuller(core)) return;
        // The clock banks only while the fuller isn't held or finished.
        if (++fullerClock < STEP_TICKS) return;
        fullerClock = 0;
        List<BlockPos> all = fullerCells(core);
        // walk to the next cell that still takes a vein
        while (fullerNext < all.size()) {
            BlockPos take = all.get(fullerNext);
            // Only cells inside the build height are checked for loading. Out-of-height cells fall
            // through to be skipped.
            if (!level.isOutsideBuildHeight(take) && !level.hasChunkAt(take)) return;   // unloaded — resume later
            fullerNext++;
            if (level.isOutsideBuildHeight(take)) continue;
            BlockState st = level.getBlockState(take);
            if (st.is(ColonyVeins.TAG) || !ColonyTendrils.naturalGround(core, level, take, st)) continue;
            ColonyTendrils.clearOver(level, take);
            ColonyDome.put(level, take, ColonyVeins.veinFor(st));
            fullerGrown++;
            core.earn(ColonyBiomass.perBlock(), ColonyBiomass.Earned.VEINS);       // each grown block earns biomass
            break;                                             // one cell per step
        }
        // Marked changed even when nothing grew, since the clock and fullerNext moved.
        core.setChanged();
    }

    /** Lay down the next root cell: walk past cells outside the build height, cells already a vein and cells that aren't
     *  natural ground, turn the first fitting one into a vein and stop. Pauses at an unloaded chunk. */
    private void growNext(CoreBlockEntity core, ServerLevel level) {
        List<BlockPos> all = cells(core);
        while (next < all.size()) {
            BlockPos take = all.get(next);
            // Checked before next advances, so an unloaded cell is retried rather than lost.
            if (!level.isOutsideBuildHeight(take) && !level.hasChunkAt(take)) return;  // unloaded pauses
            next++;
            if (level.isOutsideBuildHeight(take)) continue;                    // off-height cells are skipped
            BlockState st = level.getBlockState(take);
            if (st.is(ColonyVeins.TAG) || !ColonyTendrils.naturalGround(core, level, take, st)) continue;  // already the vein, or not ordinary ground — walk past
            ColonyTendrils.clearOver(level, take);
            ColonyDome.put(level, take, ColonyVeins.veinFor(st));
            core.earn(ColonyBiomass.perBlock(), ColonyBiomass.Earned.VEINS);
            return;                                            // one cell per STEP_TICKS
    }
    }

    public void save(CompoundTag tag) {
        deep.save(tag);
        // The fuller tag is written only once it has some state. It is written even if the roots
        // never started.
        if (fullerGrown > 0 || fullerNext > 0 || fullerClock > 0) {
            CompoundTag f = new CompoundTag();
            f.putInt("grown", fullerGrown);
            f.putInt("next", fullerNext);
            f.putLong("clock", fullerClock);
            tag.put("coreRootsFuller", f);
        }
        // Started is saved as whether the coreRoots tag is present.
        if (!started) return;
        CompoundTag t = new CompoundTag();
        t.putInt("next", next);
        t.putLong("clock", clock);
        t.putInt("ringNext", ringNext);
        t.putLong("ringClock", ringClock);
        tag.put("coreRoots", t);
    }

    public void load(CompoundTag tag) {
        deep.load(tag);
        // A missing tag reads as an empty compound, so every counter loads as zero.
        CompoundTag f = tag.getCompound("coreRootsFuller");                         // fuller
        this.fullerGrown = Math.max(0, f.getInt("grown"));
        this.fullerNext = Math.max(0, f.getInt("next"));
        this.fullerClock = Math.max(0, f.getLong("clock"));
        // Started is true exactly when the coreRoots tag was written.
        started = tag.contains("coreRoots");
        CompoundTag t = tag.getCompound("coreRoots");
        this.next = t.getInt("next");
        this.clock = t.getLong("clock");
        this.ringNext = Math.max(0, t.getInt("ringNext"));                                   // perimeter ring
        this.ringClock = Math.max(0, t.getLong("ringClock"));
    }
}
