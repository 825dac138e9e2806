package dev.obriro.colony;

import dev.obriro.block.ColonyVeins;
import dev.obriro.block.InfestedGroundBlock;
import dev.obriro.block.entity.CoreBlockEntity;
import dev.obriro.config.ColonyConfig;
import dev.obriro.entity.CoreHeartEntity;
import dev.obriro.registry.ModBlocks;

import it.unimi.dsi.fastutil.longs.Long2LongMap;
import it.unimi.dsi.fastutil.longs.Long2LongOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.Random;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Container;
import net.minecraft.world.Containers;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.BushBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.common.Tags;
import net.neoforged.neoforge.items.IItemHandler;

/**
 * The growing veins of a colony: four arms fanning out along the diagonals
 * at seat height, and a taproot descending layer by layer below the core.
 *
 * <p>The arm and root shapes are a pure function of the core's seat, id
 * and reach. Grown cells are remembered; a grown cell that stops being a
 * vein is noted as broken and, once it may regrow, is grown back.
 */
public final class ColonyTendrils {

    /** Arm width at the disc and at the far tip, plus how ragged the rim is. */
    static final double HALF_WIDTH_AT_DISC = 2.5;
    static final double HALF_WIDTH_AT_TIP = 0.5;
    static final double RAGGED = 0.6;

    /** The arms wander side to side as they grow: crest to centerline. */
    static final double WOBBLE = 0.7;
    /** Scale of the wander along the arm. */
    static final double WOBBLE_WAVE = 4.0;

    /** How often each colony sweeps for vanished veins, in ticks. */
    static final int CHECK_TICKS = 20;
    /** Minimum ticks between tendril sounds one core may make. */
    static final int SOUND_GAP_TICKS = 20;

    /**
     * Column outcomes for one growth pass: GROWN took the column, LEFT gave
     * it up, WAIT keeps it pending (unloaded or blocked), APART keeps it
     * pending because it does not touch the colony yet.
     */
    private static final int GROWN = 0;
    private static final int LEFT = 1;
    private static final int WAIT = 2;
    private static final int APART = 3;

    /** Cells within this distance of the seat always count as touching the colony. */
    static final double AT_THE_SPHERE = 9.5;

    /** Cap on growth passes per step. */
    static final int MAX_PASSES = 4;

    private boolean started;
    /** Live ticks since startup. */
    private long clock;
    /** Clock value of the next arm/root step. */
    private long nextStep;
    private int reach;
    private int rootLayers;

    /** Tendril ticks per reach/root step from the configured value. */
    public static int stepTicksBase() {
        return ColonyConfig.get(ColonyConfig.TENDRIL_STEP_TICKS);
    }

    /** Radius of the disc around the seat. */
    public static int discRadius() {
        return ColonyConfig.get(ColonyConfig.TENDRIL_DISC_RADIUS);
    }

    /** Reach of the four arms, always beyond the disc. */
    public static int armReachBase() { return Math.max(discRadius() + 1, ColonyConfig.get(ColonyConfig.TENDRIL_ARM_REACH)); }

    /** Taproot depth in blocks below the core. */
    public static int rootDepth() { return ColonyConfig.get(ColonyConfig.ROOT_DEPTH); }

    /** Maximum taproot layer radius. */
    public static int rootTopRadius() { return ColonyConfig.get(ColonyConfig.ROOT_TOP_RADIUS); }

    /** Taproot lean at full depth, in blocks. */
    public static double rootLean() { return ColonyConfig.get(ColonyConfig.ROOT_LEAN); }

    /** How long a broken block stays broken before the colony mends it, in ticks. */
    public static int regrowTicks() { return ColonyConfig.ticks(ColonyConfig.TENDRIL_REGROW_SECONDS); }

    /** Blocks down each exposed side of a grown column. */
    public static int sideDepth() { return ColonyConfig.get(ColonyConfig.VEIN_SIDE_DEPTH); }

    /**
     * A hash of the vein-geometry inputs, stored with the carved geometry so
     * a changed shape setting re-carves it.
     */
    static long shape() {
        // Arm reach is not part of this hash. Geometry keeps it apart, and geometry() compares it
        // on its own.
        return Objects.hash(discRadius(), rootDepth(), rootTopRadius(), rootLean());
    }

    private final LongOpenHashSet doneColumns = new LongOpenHashSet();
    private final LongOpenHashSet grown = new LongOpenHashSet();
    /** Broken cells and the clock stamp of when they broke. */
    private final Long2LongOpenHashMap brokenSince = new Long2LongOpenHashMap();
    /** Root cells that could not grow yet and are retried on every check. */
    private final LongOpenHashSet waiting = new LongOpenHashSet();
    /**
     * Starting one gap back lets the first sound at clock 0 play.
     */
    private long lastSound = -SOUND_GAP_TICKS;
    private int sounds;
    /** Carved per core on first use; re-carved when its inputs change. */
    private Geometry geometry;

    /** Taproot layers open one per this many ticks until the hatch, up to {@link #TAPROOT_LAYERS}. */
    public static final long TAPROOT_LAYER_TICKS = 6000L;
    public static final int TAPROOT_LAYERS = 10;

    /** Outcomes of {@link #growOutlying}. */
    public static final int EATEN = 0;
    public static final int BRIDGED = 1;
    public static final int PASSED = 2;
    public static final int AWAY = 3;

    /** Which neighbours count as touching in {@link #touches}. */
    private static final int GROW = 0;
    private static final int LIVE = 1;
    private static final int OWN = 2;

    private int overgrowCursor;

    public boolean started() { return started; }

    public long clock() { return clock; }

    public int reach() { return reach; }

    public int rootLayers() { return rootLayers; }

    public int grownCount() { return grown.size(); }

    public long[] grownCells() { return grown.toLongArray(); }

    public boolean grew(BlockPos pos) { return grown.contains(pos.asLong()); }

    public int brokenCount() { return brokenSince.size(); }

    public int sounds() { return sounds; }

    static double heartBonus(CoreBlockEntity core) {
        return core.hatched() ? CoreHeartEntity.bonus(core.hatchedIn()) : 0.0;
    }

    /** Ticks per step, shortened by the heart bonus. */
    public static int stepTicks(CoreBlockEntity core) {
        // With a base of 40 ticks and a bonus of 1.0, a step takes 20 ticks. The floor keeps it at
        // least 1.
        return Math.max(1, (int) Math.round(stepTicksBase() / (1.0 + heartBonus(core))));
    }

    /** Arm reach, lengthened by the heart bonus. */
    public static int armReach(CoreBlockEntity core) {
        int reach = armReachBase();
        // With a base reach of 12 and a bonus of 1.0, the reach is 12 + 6 = 18.
        return reach + (int) Math.round(reach * 0.5 * heartBonus(core));
    }

    /**
     * One carved column: its position, the reach at which it opens, the arm
     * it belongs to (-1 for the disc) and how deep its cone runs below the
     * ground.
     */
    public record Column(int x, int z, int gate, int arm, int depth) {
    }

    /**
     * One core's carved shape: the arm columns, nearest first, the taproot
     * layers and the arm wander phases.
     */
    static final class Geometry {
        final BlockPos core;
        final UUID id;
        final int armReach;
        /**
         * The shape hash is taken when carving, so geometry() can tell when a shape setting has
         * changed since.
         */
        final long shape = ColonyTendrils.shape();
        final List<Column> columns = new ArrayList<>();
        final List<List<BlockPos>> rootLayers = new ArrayList<>();
        final double[] phase = new double[4];

        Geometry(BlockPos core, UUID id, int armReach) {
            this.core = core.immutable();
            this.id = id;
            this.armReach = armReach;
            // The seed comes only from the id, so the same core always carves the same shape. The
            // draw order is part of that shape: four phases, then 4 × (armReach + 3) × 2 rim
            // lumps, then 48 disc lumps. Adding, removing or reordering a draw reshapes every
            // existing colony, and so does any change in armReach.
            long seed = id.getMostSignificantBits() ^ id.getLeastSignificantBits();
            Random random = new Random(seed);
            for (int arm = 0; arm < 4; arm++) {
                phase[arm] = random.nextDouble() * Math.PI * 2.0;
            }
            // One rim lump per arm row and side.
            double[][][] rimLump = new double[4][armReach + 3][2];
            for (int arm = 0; arm < 4; arm++) {
                for (int r = 0; r < armReach + 3; r++) {
                    for (int side = 0; side < 2; side++) {
                        rimLump[arm][r][side] = (random.nextDouble() * 2.0 - 1.0) * RAGGED;
                    }
                }
            }
            // Ragged disc edge: angular noise around the rim.
            final int lumpBuckets = 48;
            double[] capLump = new double[lumpBuckets];
            for (int b = 0; b < lumpBuckets; b++) {
                capLump[b] = (random.nextDouble() * 2.0 - 1.0) * RAGGED;
            }
            double leanAngle = rootLeanAngle(id);
            // Each cell goes to the disc or to the arm it is nearest along,
            // if it lies within that arm's width.
            int span = armReach + 3;
            for (int dx = -span; dx <= span; dx++) {
                for (int dz = -span; dz <= span; dz++) {
                    double radial = Math.sqrt(dx * dx + dz * dz);
                    // atan2 lies in (-π, π], so the scaled value rounds to -24..24. floorMod folds
                    // both -24 and 24 into bucket 24, and the rim noise wraps around without a
                    // seam.
                    int rimBucket = Math.floorMod((int) Math.round(Math.atan2(dz, dx) / (Math.PI * 2.0) * lumpBuckets),
                            lumpBuckets);
                    // The disc claims a cell with its radial distance, and MAX_VALUE means the
                    // cell is outside the ragged disc. Because of the <= below, an arm takes the
                    // cell on a tie, and among tied arms the later arm wins.
                    double best = radial <= discRadius() + capLump[rimBucket] ? radial : Double.MAX_VALUE;
                    int region = -1;
                    int depth = 0;
                    for (int arm = 0; arm < 4; arm++) {
                        double axis = along(arm, dx, dz);
                        if (axis <= 0.0 || axis > armReach) {
                            continue;
                        }
                        // The axis lies in (0, armReach], so row runs from 0 to armReach and fits
                        // inside rimLump's armReach + 3 rows.
                        int row = (int) Math.round(axis);
                        double across = across(arm, dx, dz) - wobble(phase[arm], axis);
                        // Lumps can be as low as -RAGGED, and the floor keeps every arm at least
                        // tip-wide. At the tip, 0.5 - 0.6 is raised back to 0.5.
                        double half = Math.max(HALF_WIDTH_AT_TIP,
                                halfWidth(axis, armReach) + rimLump[arm][row][across < 0.0 ? 0 : 1]);
                        if (Math.abs(across) <= half && axis <= best) {
                            best = axis;
                            region = arm;
                            depth = coneDepth(half, across);
                        }
                    }
                    if (best != Double.MAX_VALUE) {
                        columns.add(new Column(core.getX() + dx, core.getZ() + dz,
                                Math.max(1, (int) Math.round(best)), region, depth));
                    }
                }
            }
            // growColumns stops at the first column whose gate exceeds the reach, so this
            // ascending order is required. List.sort is stable, so columns with equal gates keep
            // their scan order.
            columns.sort(Comparator.comparingInt(Column::gate));
            // Taproot layers: discs around a leaning axis, narrowing with depth.
            for (int layerIndex = 1; layerIndex <= rootDepth(); layerIndex++) {
                BlockPos anchor = rootAxis(core, layerIndex, leanAngle);
                int radius = rootRadius(layerIndex);
                ArrayList<BlockPos> layer = new ArrayList<>();
                for (int dx = -radius; dx <= radius; dx++) {
                    for (int dz = -radius; dz <= radius; dz++) {
                        // The test r*r + r gives a rounder disc than r*r. For r = 2, (2,1) is in
                        // (5 ≤ 6) but (2,2) is out (8 > 6). inRoot uses the same test, so the two
                        // must stay in step.
                        if (dx * dx + dz * dz <= radius * radius + radius) {
                            layer.add(anchor.offset(dx, 0, dz));
                        }
                    }
                }
                rootLayers.add(layer);
            }
        }

        /** Progress along the arm-{@code arm} axis; the arms run along the diagonals. */
        static double along(int arm, int dx, int dz) {
            // Arm k runs at 45° + 90°·k, along the diagonals. For arm 0, along is (dx + dz)/√2, so
            // the cell (3,3) is about 4.24 along.
            double axis = arm * Math.PI / 2.0 + Math.PI / 4.0;
            return dx * Math.cos(axis) + dz * Math.sin(axis);
        }

        static double across(int arm, int dx, int dz) {
            double axis = arm * Math.PI / 2.0 + Math.PI / 4.0;
            // This is the signed offset perpendicular to the arm, the counterpart of along.
            // Together they rotate (dx, dz) into the arm's frame.
            return -dx * Math.sin(axis) + dz * Math.cos(axis);
        }

        static double wobble(double phase, double along) {
            return WOBBLE * Math.sin(along / WOBBLE_WAVE + phase);
        }

        /** How deep below the ground a column of this half-width and offset runs. */
        static int coneDepth(double half, double across) {
            // A cell on the centreline of a 2.5-wide arm runs 2 deep (√6.25 → 2). At 2 across it
            // runs 1 deep (√2.25 = 1.5).
            double dip = Math.sqrt(half * half - across * across);
            return dip <= 0.0 ? 0 : (int) Math.floor(dip);
        }

        static double halfWidth(double along, int reach) {
            if (along <= discRadius()) {
                return HALF_WIDTH_AT_DISC;
            }
            // Progress is 1 at the disc edge and 0 at the reach. With disc 4, reach 12 and along
            // 8, progress is 0.5 and the half-width is 1.5. armReachBase keeps the base reach at
            // least discRadius + 1.
            double progress = (reach - along) / ((double) reach - discRadius());
            return HALF_WIDTH_AT_TIP + (HALF_WIDTH_AT_DISC - HALF_WIDTH_AT_TIP) * progress;
        }
    }

    private Geometry geometry(CoreBlockEntity core) {
        int armReach = armReach(core);
        // The geometry is carved again whenever the seat, id, effective arm reach or shape
        // settings differ from those it was carved for.
        if (geometry == null || !geometry.core.equals(core.seat())
                || !geometry.id.equals(core.coreId())
                || geometry.armReach != armReach
                || geometry.shape != ColonyTendrils.shape()) {
            geometry = new Geometry(core.seat(), core.coreId(), armReach);
        }
        return geometry;
    }

    /** Points along each arm's centerline beyond the disc, every {@code span} blocks, up to the current reach. */
    public List<BlockPos> armLine(CoreBlockEntity core, int span) {
        Geometry geometry = geometry(core);
        ArrayList<BlockPos> line = new ArrayList<>();
        for (int arm = 0; arm < 4; arm++) {
            double axis = arm * Math.PI / 2.0 + Math.PI / 4.0;
            // The centreline stops at the smaller of the grown reach and the carved reach.
            for (int along = span; along <= Math.min(reach, geometry.armReach); along += span) {
                if (along <= discRadius()) {
                    continue;
                }
                double across = Geometry.wobble(geometry.phase[arm], along);
                // This is the inverse of along/across: it rotates the wobbling centreline point
                // back into world x/z.
                int dx = (int) Math.round(along * Math.cos(axis) - across * Math.sin(axis));
                int dz = (int) Math.round(along * Math.sin(axis) + across * Math.cos(axis));
                line.add(core.seat().offset(dx, 0, dz));
            }
        }
        return line;
    }

    /** The carved columns for an arm reach, nearest first. */
    public static List<Column> columns(BlockPos core, UUID id, int armReach) {
        return List.copyOf(new Geometry(core, id, armReach).columns);
    }

    /** One carved taproot layer at the base reach. */
    public static List<BlockPos> rootLayer(BlockPos core, UUID id, int depth) {
        // The depth is 1-based and must lie in 1..rootDepth(). List.get throws on anything else.
        return List.copyOf(new Geometry(core, id, armReachBase()).rootLayers.get(depth - 1));
    }

    /** The taproot lean direction, one fixed draw per colony. */
    static double rootLeanAngle(UUID id) {
        // The complemented seed gives the lean its own stream, so the lean stays the same when arm
        // reach changes the number of draws in the geometry stream.
        return new Random(~(id.getMostSignificantBits() ^ id.getLeastSignificantBits())).nextDouble() * Math.PI * 2.0;
    }

    /** The taproot axis at a depth: drifts to the lean direction, accelerating. */
    private static BlockPos rootAxis(BlockPos core, int depth, double leanAngle) {
        double progress = (double) depth / rootDepth();
        // Drift grows with the square of progress. With a lean of 4 at half depth, it is 4 × 0.25
        // = 1 block.
        double drift = rootLean() * progress * progress;
        return new BlockPos(core.getX() + (int) Math.round(Math.cos(leanAngle) * drift),
                core.getY() - 1 - depth,
                core.getZ() + (int) Math.round(Math.sin(leanAngle) * drift));
    }

    /** The taproot axis cell at a depth below the core. */
    public static BlockPos rootAxis(BlockPos core, UUID id, int depth) {
        return rootAxis(core, depth, rootLeanAngle(id));
    }

    /** The layer radius at a depth: full at the top, narrowing to the bottom. */
    static int rootRadius(int depth) {
        // The radius falls linearly from the top radius at depth 1 to 0 at rootDepth. With a top
        // radius of 3 and a depth of 10, it is 3 at the top, 2 at depth 4 and 0 at the bottom.
        return (int) Math.round(rootTopRadius() * (1.0 - (depth - 1.0) / (rootDepth() - 1.0)));
    }

    /** Whether a cell belongs to the taproot. */
    public static boolean inRoot(BlockPos core, UUID id, BlockPos pos) {
        // Depth 1 is two blocks below the seat, so the block right under the seat is never root.
        // This matches rootAxis.
        int depth = core.getY() - 1 - pos.getY();
        if (depth < 1 || depth > rootDepth()) {
            return false;
        }
        BlockPos anchor = rootAxis(core, id, depth);
        int radius = rootRadius(depth);
        int dx = pos.getX() - anchor.getX();
        int dz = pos.getZ() - anchor.getZ();
        return dx * dx + dz * dz <= radius * radius + radius;
    }

    /** The taproot layers this core may have grown by now. */
    public int rootLayersDue(CoreBlockEntity core) {
        if (core.hatched()) {
            return rootDepth();
        }
        if (!core.phase().revealed()) {
            return 0;
        }
        // Before the hatch, one layer per 6000 ticks is due. At clock 18000 that is 3 layers,
        // capped at TAPROOT_LAYERS and at rootDepth.
        return (int) Math.min(Math.min(TAPROOT_LAYERS, rootDepth()), clock / TAPROOT_LAYER_TICKS);
    }

    /** The growth tick: an arm/root step when due, and a breakage check every {@link #CHECK_TICKS} ticks. */
    public void tick(CoreBlockEntity core, ServerLevel level) {
        Geometry g = geometry(core);
        boolean changed = false;
        if (!started) {
            started = true;
            clock = 0L;
            // The first step comes one full step after startup, not on the first tick.
            nextStep = stepTicks(core);
            changed = true;
        }
        clock++;
        if (clock >= nextStep) {
            if (reach < g.armReach) {
                reach++;
            }
            BlockPos sounded = growColumns(core, level, g);
            // At most one layer opens per step, even when several are due.
            if (rootLayers < rootLayersDue(core)) {
                rootLayers++;
                BlockPos layer = growLayer(core, level, g.rootLayers.get(rootLayers - 1));
                if (sounded == null) {
                    sounded = layer;
                }
            }
            if (sounded != null) {
                sound(level, sounded);
            }
            // The step length is read again each step, so a change in the heart bonus applies from
            // the next step.
            nextStep = clock + stepTicks(core);
            changed = true;
        }
        if (clock % CHECK_TICKS == 0) {
            changed |= check(core, level, g);
        }
        if (changed) {
            core.setChanged();
        }
    }

    /**
     * Grows every open, not yet done column within reach. Passes repeat, up
     * to {@link #MAX_PASSES}, while a pass grew something and some column was
     * still apart from the colony. Returns the first grown column, or null.
     */
    private BlockPos growColumns(CoreBlockEntity core, ServerLevel level, Geometry g) {
        BlockPos sounded = null;
        int passes = 0;
        // A column that is apart at first can come to touch the colony once its neighbours grow in
        // this same pass. Passes repeat only while something grew and something was still apart,
        // and never more than MAX_PASSES times.
        for (boolean pass = true; pass && passes < MAX_PASSES; passes++) {
            boolean advanced = false;
            boolean incomplete = false;
            for (Column column : g.columns) {
                // This break is valid only because columns are sorted by gate. Every later column
                // opens at this reach or beyond it.
                if (column.gate() > reach) {
                    break;
                }
                // The key drops the height, so a column counts as done whatever height its ground
                // is later found at.
                long key = BlockPos.asLong(column.x(), 0, column.z());
                if (doneColumns.contains(key)) {
                    continue;
                }
                int outcome = growColumn(core, level, column);
                if (outcome == APART) {
                    incomplete = true;
                }
                // WAIT and APART columns are not marked done, so they are tried again on the next
                // step. LEFT and GROWN columns are never tried again, even if the ground changes
                // later.
                if (outcome == WAIT || outcome == APART) {
                    continue;
                }
                doneColumns.add(key);
                if (outcome == GROWN) {
                    advanced = true;
                    if (sounded == null) {
                        sounded = new BlockPos(column.x(), core.seat().getY(), column.z());
                    }
                }
            }
            pass = advanced && incomplete;
        }
        return sounded;
    }

    /** One column: find its ground through the heightmap, then grow the top, its sides and its cone. */
    private int growColumn(CoreBlockEntity core, ServerLevel level, Column column) {
        int x = column.x();
        int z = column.z();
        // This probe only checks that the chunk is loaded. Any height in the column would do.
        BlockPos chunkProbe = new BlockPos(x, core.seat().getY(), z);
        if (!level.hasChunkAt(chunkProbe)) {
            return WAIT;
        }
        // The heightmap gives the first free height above the column, so one below is its top
        // block. Leaves are skipped, so a canopy is never taken for ground.
        int surfaceTop = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
        BlockPos surface = new BlockPos(x, surfaceTop - 1, z);
        if (level.isOutsideBuildHeight(surface)) {
            return LEFT;
        }
        BlockState topState = level.getBlockState(surface);
        // A plant or other open block on top: its ground is one below.
        if (!topState.isAir() && openOver(topState) && !level.isOutsideBuildHeight(surface.below())) {
            surface = surface.below();
            topState = level.getBlockState(surface);
        }
        if (topState.getFluidState().isEmpty() && naturalGround(core, level, surface, topState)) {
            if (!touchesVeins(core, level, surface)) {
                return APART;
            }
            // Order matters here. The top grows first, so each cone cell below has a grown vein
            // above it as a neighbour when touchesVeins is asked.
            clearOver(level, surface);
            grow(core, level, surface);
            growSides(core, level, surface);
            growCone(core, level, surface, column.depth());
            return GROWN;
        }
        return LEFT;
    }

    /** Grows the cells under a column's top, down to the column's cone depth. */
    private void growCone(CoreBlockEntity core, ServerLevel level, BlockPos ground, int depth) {
        for (int k = 1; k <= depth; k++) {
            BlockPos cell = ground.below(k);
            if (level.isOutsideBuildHeight(cell)) {
                return;
            }
            BlockState state = level.getBlockState(cell);
            // The cone skips cells that fail a test and carries on below them. growSides instead
            // stops at the first cell that fails.
            if (!state.is(ColonyVeins.TAG) && state.getFluidState().isEmpty() && naturalGround(core, level, cell, state)
                    && touchesVeins(core, level, cell)) {
                grow(core, level, cell);
            }
        }
    }

    /** Grows a vein into one natural ground cell next to the colony. */
    public boolean spreadCell(CoreBlockEntity core, ServerLevel level, BlockPos pos) {
        return spreadCell(core, level, pos, false);
    }

    /** {@link #spreadCell}, where {@code ownCarcass} also lets the colony's dead veins count as touching. */
    public boolean spreadCell(CoreBlockEntity core, ServerLevel level, BlockPos pos, boolean ownCarcass) {
        if (level.isOutsideBuildHeight(pos) || !level.hasChunkAt(pos)) {
            return false;
        }
        BlockState existing = level.getBlockState(pos);
        if (existing.is(ColonyVeins.TAG) || !existing.getFluidState().isEmpty()
                || !naturalGround(core, level, pos, existing)) {
            return false;
        }
        if (!(ownCarcass ? touchesGrowth(core, level, pos) : touchesVeins(core, level, pos))
                || nextToBroken(pos)) {
            return false;
        }
        clearOver(level, pos);
        grow(core, level, pos);
        growSides(core, level, pos);
        sound(level, pos);
        core.setChanged();
        return true;
    }

    /** A worm eats one block: logs and leaves are drained, anything else turns into a vein. Returns whether it ate. */
    public boolean eatCell(CoreBlockEntity core, ServerLevel level, BlockPos pos, boolean ownCarcass) {
        if (level.isOutsideBuildHeight(pos) || !level.hasChunkAt(pos)) {
            return false;
        }
        BlockState existing = level.getBlockState(pos);
        if (!wormEats(core, level, pos, existing)) {
            return false;
        }
        if (!wormTouches(core, level, pos, ownCarcass) || nextToBroken(pos)) {
            return false;
        }
        // A drained log or eaten leaf ends here. Nothing is spilled, no cover is cleared and no
        // vein is placed.
        if (drain(core, level, pos, existing)) {
            return true;
        }
        // Contents are dropped before the block is replaced, while its block entity still exists.
        spill(level, pos);
        clearOver(level, pos);
        grow(core, level, pos, ColonyBiomass.perWormBlock(), ColonyBiomass.Earned.WORMS);
        sound(level, pos);
        core.setChanged();
        return true;
    }

    /** Logs become drained logs and leaves are removed, dropping a share of their loot; both earn biomass. */
    private boolean drain(CoreBlockEntity core, ServerLevel level, BlockPos pos, BlockState existing) {
        boolean log = existing.is(BlockTags.LOGS);
        boolean leaves = existing.is(BlockTags.LEAVES);
        if (!log && !leaves) {
            return false;
        }
        if (log) {
            BlockState husk = ModBlocks.DRAINED_LOG.defaultBlockState();
            if (existing.hasProperty(BlockStateProperties.AXIS)) {
                husk = husk.setValue(BlockStateProperties.AXIS, existing.getValue(BlockStateProperties.AXIS));
            }
            level.setBlock(pos, husk, Block.UPDATE_ALL);
            core.earn(ColonyBiomass.perWormBlock(), ColonyBiomass.Earned.WORMS);
        } else {
            // Drops are gathered before the block turns to air, because they depend on the old
            // state and block entity.
            List<ItemStack> loot = Block.getDrops(existing, level, pos, level.getBlockEntity(pos));
            level.setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
            // Loot drops only where litter allows it, but biomass is earned either way.
            if (ColonyLitter.wormDropsHere(level, pos)) {
                for (ItemStack drop : keptDrops(loot, ColonyConfig.get(ColonyConfig.LEAF_DROP_SHARE),
                        level.getRandom())) {
                    Block.popResource(level, pos, drop);
                }
            }
            core.earn(ColonyBiomass.perLeaf(), ColonyBiomass.Earned.WORMS);
        }
        Vec3 at = Vec3.atCenterOf(pos);
        level.sendParticles(ParticleTypes.SCULK_CHARGE_POP, at.x, at.y + 0.5, at.z, 1, 0.3, 0.1, 0.3, 0.02);
        sound(level, pos);
        core.setChanged();
        return true;
    }

    /** Copies of the non-empty drops that each pass a {@code share} chance. */
    public static List<ItemStack> keptDrops(List<ItemStack> drops, double share, RandomSource random) {
        ArrayList<ItemStack> kept = new ArrayList<>();
        for (ItemStack stack : drops) {
            // A share of 1 or more keeps every stack, and one of 0 or less keeps none. Kept stacks
            // are copies.
            if (!stack.isEmpty() && random.nextDouble() < share) {
                kept.add(stack.copy());
            }
        }
        return kept;
    }

    public void fillCell(CoreBlockEntity core, ServerLevel level, BlockPos cell) {
        clearOver(level, cell);
        grow(core, level, cell);
        sound(level, cell);
        core.setChanged();
    }

    /**
     * Whether a worm may eat this block: a solid, breakable, non-portal block
     * that is neither fluid, vein, open cover nor the colony's own.
     */
    public static boolean wormEats(CoreBlockEntity core, ServerLevel level, BlockPos pos, BlockState existing) {
        if (existing.isAir() || existing.is(ColonyVeins.TAG)
                || !existing.getFluidState().isEmpty()) {
            return false;
        }
        if (!openOver(existing)
                && !existing.getCollisionShape(level, pos).isEmpty()) {
            // A negative destroy speed marks an unbreakable block, and such blocks are never
            // eaten.
            if (existing.getDestroySpeed(level, pos) < 0.0F
                    || existing.is(BlockTags.PORTALS)) {
                return false;
            }
            return !colonysOwnBlock(core, pos, existing);
        }
        return false;
    }

    /** The colony's own blocks: its body, any block of this mod, cells it keeps off, and its carcasses. */
    public static boolean colonysOwnBlock(CoreBlockEntity core, BlockPos pos, BlockState existing) {
        return colonyBody(existing)
                || "core_colony".equals(BuiltInRegistries.BLOCK.getKey(existing.getBlock()).getNamespace())
                || core.tendrilsKeepOff(pos)
                || core.carcasses().holdsAt(pos.asLong());
    }

    /** Drops the contents of a container or item handler at the position. */
    static void spill(ServerLevel level, BlockPos pos) {
        BlockEntity be = level.getBlockEntity(pos);
        if (be == null) {
            return;
        }
        if (be instanceof Container container) {
            Containers.dropContents(level, pos, container);
            return;
        }
        IItemHandler items = level.getCapability(Capabilities.ItemHandler.BLOCK, pos, null);
        if (items == null) {
            return;
        }
        for (int slot = 0; slot < items.getSlots(); slot++) {
            // Each extraction takes up to 64 items, and the guard caps a slot at 64 extractions. A
            // handler that never runs empty cannot hold this loop forever.
            for (int guard = 0; guard < 64; guard++) {
                ItemStack extracted = items.extractItem(slot, 64, false);
                if (extracted.isEmpty()) {
                    break;
                }
                Containers.dropItemStack(level, pos.getX(), pos.getY(), pos.getZ(), extracted);
            }
        }
    }

    /** Whether a cell in the 3x3x3 around this one broke less than {@link #regrowTicks()} ago. */
    public boolean nextToBroken(BlockPos cell) {
        if (brokenSince.isEmpty()) {
            return false;
        }
        for (int ox = -1; ox <= 1; ox++) {
            for (int oy = -1; oy <= 1; oy++) {
                for (int oz = -1; oz <= 1; oz++) {
                    long key = BlockPos.asLong(cell.getX() + ox, cell.getY() + oy, cell.getZ() + oz);
                    // With regrowTicks at 600 and a cell broken at clock 100, growth next to it is
                    // refused until clock 700.
                    if (brokenSince.containsKey(key) && clock - brokenSince.get(key) < regrowTicks()) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    public void forget(BlockPos pos) {
        long key = pos.asLong();
        grown.remove(key);
        brokenSince.remove(key);
        waiting.remove(key);
    }

    public void brokenForTests(BlockPos pos) {
        grown.add(pos.asLong());
        brokenSince.put(pos.asLong(), clock);
    }

    public void unbreakForTests(BlockPos pos) {
        grown.remove(pos.asLong());
        brokenSince.remove(pos.asLong());
    }

    public void checkNowForTests(CoreBlockEntity core, ServerLevel level) {
        // check never reads its geometry argument, so null is accepted here.
        check(core, level, null);
    }

    /** Grows down the exposed side of a cell, as long as each cell below shows a side to the open. */
    private void growSides(CoreBlockEntity core, ServerLevel level, BlockPos top) {
        int depth = sideDepth();
        for (int k = 1; k <= depth; k++) {
            BlockPos cell = top.below(k);
            if (level.isOutsideBuildHeight(cell)) {
                return;
            }
            BlockState state = level.getBlockState(cell);
            if (state.is(ColonyVeins.TAG) || !state.getFluidState().isEmpty()
                    || !naturalGround(core, level, cell, state) || !showsASide(level, cell)) {
                return;
            }
            grow(core, level, cell);
        }
    }

    static boolean showsASide(ServerLevel level, BlockPos cell) {
        for (Direction side : Direction.Plane.HORIZONTAL) {
            BlockPos next = cell.relative(side);
            if (level.hasChunkAt(next) && openOver(level.getBlockState(next))) {
                return true;
            }
        }
        return false;
    }

    /** Whether a block is open cover: air, replaceable, a small plant or growth, without fluid. */
    public static boolean openOver(BlockState state) {
        return state.getFluidState().isEmpty()
                && (state.isAir() || state.canBeReplaced() || smallPlant(state) || SporeRules.growth(state));
    }

    public static boolean smallPlant(BlockState state) {
        return state.getBlock() instanceof BushBlock;
    }

    /** Removes open cover above a cell, both halves of a double plant. */
    public static void clearOver(ServerLevel level, BlockPos ground) {
        BlockPos up = ground.above();
        if (level.isOutsideBuildHeight(up)) {
            return;
        }
        BlockState over = level.getBlockState(up);
        if (!over.isAir() && openOver(over)) {
            // The upper half is removed only when the block above really is the same plant.
            if (over.hasProperty(BlockStateProperties.DOUBLE_BLOCK_HALF) && !level.isOutsideBuildHeight(up.above())
                    && level.getBlockState(up.above()).is(over.getBlock())) {
                ColonyDome.put(level, up.above(), Blocks.AIR.defaultBlockState());
            }
            ColonyDome.put(level, up, Blocks.AIR.defaultBlockState());
        }
    }

    /** Grows one taproot layer; cells that must wait are kept for the checks. Returns the first grown cell, or null. */
    private BlockPos growLayer(CoreBlockEntity core, ServerLevel level, List<BlockPos> layer) {
        BlockPos first = null;
        for (BlockPos pos : layer) {
            int result = growRootCell(core, level, pos);
            // WAIT cells are kept and tried again on every check. LEFT cells are dropped for good.
            if (result == WAIT) {
                waiting.add(pos.asLong());
            } else if (result == GROWN && first == null) {
                first = pos;
            }
        }
        return first;
    }

    /** One root cell: waits while unloaded, occupied or not yet touching the colony. */
    private int growRootCell(CoreBlockEntity core, ServerLevel level, BlockPos pos) {
        if (level.isOutsideBuildHeight(pos)) {
            return LEFT;
        }
        if (!level.hasChunkAt(pos)) {
            return WAIT;
        }
        BlockState existing = level.getBlockState(pos);
        if (existing.is(ColonyVeins.TAG)) {
            // An existing vein is adopted into grown, so the breakage check watches it from now
            // on.
            grown.add(pos.asLong());
            return LEFT;
        }
        if (!takes(core, level, pos, existing) && !throughTheSphere(core, pos, existing)) {
            return LEFT;
        }
        if (!nobodyIn(level, pos)) {
            return WAIT;
        }
        if (!touchesVeins(core, level, pos)) {
            return WAIT;
        }
        grow(core, level, pos);
        return GROWN;
    }

    /**
     * Grows one cell outside the carved shape: natural ground is eaten, and
     * open cells are bridged if {@code openCells}; open cells pay only if
     * {@code payOpen}.
     */
    public int growOutlying(CoreBlockEntity core, ServerLevel level, BlockPos cell, boolean openCells, boolean payOpen) {
        if (level.isOutsideBuildHeight(cell)) {
            return PASSED;
        }
        if (!level.hasChunkAt(cell)) {
            return AWAY;
        }
        BlockState state = level.getBlockState(cell);
        if (state.is(ColonyVeins.TAG)) {
            grown.add(cell.asLong());
            return PASSED;
        }
        if (state.getFluidState().isEmpty() && !core.dome().keepsClear(core, cell)) {
            boolean open = state.isAir() || state.canBeReplaced() || SporeRules.growth(state);
            // If the cell is open, it is refused when open cells are off, when the tendrils keep
            // off it, or when a body is inside. If it is solid, it must be natural ground.
            if (open ? !openCells || core.tendrilsKeepOff(cell) || !nobodyIn(level, cell)
                    : !naturalGround(core, level, cell, state)) {
                return PASSED;
            }
            // Eaten ground always pays. A bridged open cell pays only when payOpen is set.
            grow(core, level, cell, !open || payOpen);
            sound(level, cell);
            core.setChanged();
            return open ? BRIDGED : EATEN;
        }
        return PASSED;
    }

    public static boolean touchesVeins(CoreBlockEntity core, ServerLevel level, BlockPos cell) {
        return touches(core, level, cell, GROW);
    }

    public static boolean touchesLiving(CoreBlockEntity core, ServerLevel level, BlockPos cell) {
        return touches(core, level, cell, LIVE);
    }

    public static boolean touchesGrowth(CoreBlockEntity core, ServerLevel level, BlockPos cell) {
        return touches(core, level, cell, OWN);
    }

    public static boolean wormTouches(CoreBlockEntity core, ServerLevel level, BlockPos cell, boolean carcassOwn) {
        return (carcassOwn ? touchesGrowth(core, level, cell) : touchesVeins(core, level, cell))
                || touchesDrainedLog(level, cell);
    }

    public static boolean touchesDrainedLog(ServerLevel level, BlockPos cell) {
        BlockPos.MutableBlockPos at = new BlockPos.MutableBlockPos();
        for (int ox = -1; ox <= 1; ox++) {
            for (int oy = -1; oy <= 1; oy++) {
                for (int oz = -1; oz <= 1; oz++) {
                    if (ox != 0 || oy != 0 || oz != 0) {
                        at.set(cell.getX() + ox, cell.getY() + oy, cell.getZ() + oz);
                        if (!level.isOutsideBuildHeight(at) && level.hasChunkAt(at)
                                && level.getBlockState(at).is(ModBlocks.DRAINED_LOG)) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Whether a cell touches the colony: near the seat, next to a carcass,
     * or next to a live vein or colony body (any vein under {@link #OWN}).
     */
    private static boolean touches(CoreBlockEntity core, ServerLevel level, BlockPos cell, int rule) {
        BlockPos c = core.seat();
        double dx = cell.getX() - c.getX();
        double dy = cell.getY() - c.getY();
        double dz = cell.getZ() - c.getZ();
        // 9.5 squared is 90.25, so an offset of (9, 0, 3), at 90, still counts as touching.
        if (dx * dx + dy * dy + dz * dz <= AT_THE_SPHERE * AT_THE_SPHERE) {
            return true;
        }
        ColonyCarcasses carcasses = core.carcasses();
        BlockPos.MutableBlockPos at = new BlockPos.MutableBlockPos();
        for (int ox = -1; ox <= 1; ox++) {
            for (int oy = -1; oy <= 1; oy++) {
                for (int oz = -1; oz <= 1; oz++) {
                    if (ox != 0 || oy != 0 || oz != 0) {
                        at.set(cell.getX() + ox, cell.getY() + oy, cell.getZ() + oz);
                        // Under LIVE, carcasses are asked with holdsUp, and under the other rules
                        // with holdsAt.
                        if (rule == LIVE ? carcasses.holdsUp(at.asLong()) : carcasses.holdsAt(at.asLong())) {
                            return true;
                        }
                        // Unloaded neighbours are skipped rather than loaded, so they never count
                        // as touching.
                        if (level.hasChunkAt(at)) {
                            BlockState state = level.getBlockState(at);
                            // Under OWN, any vein counts, including dead ones. Otherwise only live
                            // veins and the colony body count.
                            if (veinOrColony(state) || rule == OWN && state.is(ColonyVeins.TAG)) {
                                return true;
                            }
                        }
                    }
                }
            }
        }
        return false;
    }

    static boolean veinOrColony(BlockState state) {
        // This reads as (a vein that is not dead) or colony body.
        return state.is(ColonyVeins.TAG) && !InfestedGroundBlock.dead(state) || colonyBody(state);
    }

    public static boolean colonyBody(BlockState state) {
        return state.is(ModBlocks.CORE_SHELL) || state.is(ModBlocks.CORE_MESH) || state.is(ModBlocks.CORE_COBBLESTONE)
                || state.is(ModBlocks.CORE) || state.is(ModBlocks.INFECTED_CARCASS);
    }

    /** The root may grow through the shell below the core. */
    private static boolean throughTheSphere(CoreBlockEntity core, BlockPos pos, BlockState state) {
        return state.is(ModBlocks.CORE_SHELL) && pos.getY() < core.seat().getY() - 1;
    }

    /** Whether the colony may take a cell: open cells it does not keep off, or natural ground, outside the dome's clear space. */
    private static boolean takes(CoreBlockEntity core, ServerLevel level, BlockPos pos, BlockState state) {
        if (state.getFluidState().isEmpty() && !core.dome().keepsClear(core, pos)) {
            if (!state.isAir() && !state.canBeReplaced() && !SporeRules.growth(state)) {
                return naturalGround(core, level, pos, state);
            }
            return !core.tendrilsKeepOff(pos);
        }
        return false;
    }

    /** Breakable ground without a block entity that the colony may turn into a vein. */
    public static boolean naturalGround(CoreBlockEntity core, ServerLevel level, BlockPos pos, BlockState state) {
        return (state.is(BlockTags.SCULK_REPLACEABLE) || state.is(Blocks.DIRT_PATH) || state.is(Blocks.FARMLAND)
                || SporeRules.reclaims(state) || state.is(Tags.Blocks.ORES) || otherGround(level, pos, state))
                && state.getDestroySpeed(level, pos) >= 0.0F && level.getBlockEntity(pos) == null
                && !core.tendrilsKeepOff(pos);
    }

    /** In other dimensions, if enabled: any full solid block that is not wood, leaves or this mod's. */
    public static boolean otherGround(ServerLevel level, BlockPos pos, BlockState state) {
        ResourceKey<Level> dimension = level.dimension();
        if (dimension != Level.OVERWORLD && dimension != Level.NETHER && dimension != Level.END
                && ColonyConfig.get(ColonyConfig.OTHER_DIMENSION_GROUND)) {
            if (!state.isAir() && state.getFluidState().isEmpty() && !state.is(BlockTags.LOGS)
                    && !state.is(BlockTags.PLANKS) && !state.is(BlockTags.LEAVES) && !state.hasBlockEntity()) {
                if (BuiltInRegistries.BLOCK.getKey(state.getBlock()).getNamespace().equals("core_colony")) {
                    return false;
                }
                return state.isSolidRender(level, pos) && state.isCollisionShapeFullBlock(level, pos);
            }
            return false;
        }
        return false;
    }

    private static boolean nobodyIn(ServerLevel level, BlockPos pos) {
        return level.getEntitiesOfClass(LivingEntity.class, new AABB(pos).deflate(0.001),
                body -> body.isAlive() && !body.isSpectator()).isEmpty();
    }

    private void grow(CoreBlockEntity core, ServerLevel level, BlockPos pos) {
        grow(core, level, pos, true);
    }

    private void grow(CoreBlockEntity core, ServerLevel level, BlockPos pos, boolean pay) {
        grow(core, level, pos, pay ? ColonyBiomass.perBlock() : 0L, ColonyBiomass.Earned.VEINS);
    }

    private void grow(CoreBlockEntity core, ServerLevel level, BlockPos pos, long pay, ColonyBiomass.Earned why) {
        place(core, level, pos, pay, why);
    }

    public void growRingVein(CoreBlockEntity core, ServerLevel level, BlockPos pos) {
        grow(core, level, pos);
        core.setChanged();
    }

    /** Places a vein and records it; a regrown broken cell earns nothing. */
    private void place(CoreBlockEntity core, ServerLevel level, BlockPos pos, long pay, ColonyBiomass.Earned why) {
        ColonyDome.put(level, pos, ColonyVeins.veinAt(level, pos));
        // This has to run before brokenSince.remove below. A cell that is mending a break earns
        // nothing, and a cell that has just been cleared would be paid again.
        if (pay > 0L && !brokenSince.containsKey(pos.asLong())) {
            core.earn(pay, why);
        }
        grown.add(pos.asLong());
        brokenSince.remove(pos.asLong());
        core.deadVeins().grew(core, level, pos);
        core.veinFill().noteTurned(level, pos);
        Vec3 at = Vec3.atCenterOf(pos);
        level.sendParticles(ParticleTypes.SCULK_CHARGE_POP, at.x, at.y + 0.5, at.z, 1, 0.3, 0.1, 0.3, 0.02);
    }

    /**
     * The breakage check: retries waiting root cells, notes grown cells that
     * are no longer veins and regrows broken cells once they may.
     */
    private boolean check(CoreBlockEntity core, ServerLevel level, Geometry g) {
        boolean changed = false;
        List<BlockPos> foundBroken = new ArrayList<>();
        if (!waiting.isEmpty()) {
            // The loop runs over a copy because it removes keys from waiting as it goes.
            for (long key : waiting.toLongArray()) {
                int result = growRootCell(core, level, BlockPos.of(key));
                if (result != WAIT) {
                    waiting.remove(key);
                    changed = true;
                }
            }
        }
        // This is a snapshot, because grow and forget change grown during the loop. The snapshot
        // also goes to overgrowPass, including cells forgotten in this sweep.
        long[] veins = grown.toLongArray();
        for (long key : veins) {
            BlockPos pos = BlockPos.of(key);
            // Cells in unloaded chunks are neither marked broken nor regrown. They are checked on
            // a later sweep once loaded.
            if (!level.hasChunkAt(pos)) {
                continue;
            }
            BlockState state = level.getBlockState(pos);
            if (state.is(ColonyVeins.TAG)) {
                // Once a vein stands here again, however it was placed, the broken mark is
                // cleared.
                if (brokenSince.containsKey(key)) {
                    brokenSince.remove(key);
                    changed = true;
                    core.deadVeins().grew(core, level, pos);
                }
            } else if (core.dome().keepsClear(core, pos)) {
                forget(pos);
                changed = true;
            } else if (!brokenSince.containsKey(key)) {
                // This is the first sweep to see the cell not as a vein. The stamp starts the
                // regrow wait, and regrowth is considered from the next sweep on, at least
                // CHECK_TICKS later.
                brokenSince.put(key, clock);
                foundBroken.add(pos);
                changed = true;
            } else {
                // A broken cell filled back with ground regrows at once; a hole waits out the regrow time.
                boolean filledBack = !state.isAir() && !state.canBeReplaced()
                        && naturalGround(core, level, pos, state);
                // Ground that has filled a broken cell again regrows at once and needs no support.
                // A hole waits out regrowTicks and must not hang in the air. Both cases still need
                // the colony to take the cell, no body inside it, and payment.
                if ((filledBack || clock - brokenSince.get(key) >= regrowTicks()) && takes(core, level, pos, state)
                        && nobodyIn(level, pos) && (filledBack || !hangsInTheAir(level, pos))
                        && ColonyBiomass.payToRegrow(core, state)) {
                    grow(core, level, pos);
                    sound(level, pos);
                    changed = true;
                }
            }
        }
        // Only the cells found broken in this sweep are passed on. Breaks noted in earlier sweeps
        // are not reported again.
        core.deadVeins().cut(core, level, foundBroken);
        core.carcasses().trailsCut(core, foundBroken);
        overgrowCursor = SporeRules.overgrowPass(core, level, veins, overgrowCursor);
        return changed;
    }

    /** Regrows one cell right away if it may and the colony pays for it. */
    public boolean regrowNow(CoreBlockEntity core, ServerLevel level, BlockPos pos) {
        if (level.isOutsideBuildHeight(pos) || !level.hasChunkAt(pos)) {
            return false;
        }
        BlockState state = level.getBlockState(pos);
        if (!state.is(ColonyVeins.TAG) && takes(core, level, pos, state) && nobodyIn(level, pos)
                && (!openOver(state) || !hangsInTheAir(level, pos)) && ColonyBiomass.payToRegrow(core, state)) {
            grow(core, level, pos);
            sound(level, pos);
            core.setChanged();
            return true;
        }
        return false;
    }

    /** Whether nothing solid is below or beside a cell; unloaded neighbours count as support. */
    static boolean hangsInTheAir(ServerLevel level, BlockPos pos) {
        for (Direction side : new Direction[]{Direction.DOWN, Direction.NORTH, Direction.SOUTH, Direction.EAST,
                Direction.WEST}) {
            BlockPos next = pos.relative(side);
            if (level.isOutsideBuildHeight(next)) {
                continue;
            }
            if (!level.hasChunkAt(next)) {
                // An unloaded neighbour counts as support, so a cell on the edge of the loaded
                // area never hangs.
                return false;
            }
            if (!level.getBlockState(next).getCollisionShape(level, next).isEmpty()) {
                return false;
            }
        }
        return true;
    }

    private void sound(ServerLevel level, BlockPos pos) {
        // All sounds share one gap per core. Growth, eating and regrowth within 20 ticks of the
        // last sound stay silent and are not counted.
        if (clock - lastSound < SOUND_GAP_TICKS) {
            return;
        }
        lastSound = clock;
        sounds++;
        level.playSound(null, pos, SoundEvents.SCULK_BLOCK_SPREAD,
                SoundSource.BLOCKS, 0.6f, 0.8f + level.random.nextFloat() * 0.3f);
    }

    /** The report line. */
    public String status(CoreBlockEntity core) {
        if (!started) {
            return "not started";
        }
        StringBuilder sb = new StringBuilder("arms ")
                .append(reach).append("/").append(armReach(core)).append(" blocks, root ")
                .append(rootLayers).append("/").append(rootDepth()).append(" layers");
        if (!core.hatched()) {
            // At 1200 ticks per minute, 6000 ticks reads as 5 minutes.
            sb.append(" (the taproot: a layer every ").append(TAPROOT_LAYER_TICKS / 1200L)
                    .append(" minutes, ").append(TAPROOT_LAYERS).append(" at most until the hatch)");
        }
        if (!brokenSince.isEmpty()) {
            long oldest = Long.MAX_VALUE;
            for (long since : brokenSince.values()) {
                oldest = Math.min(oldest, since);
            }
            // Regrowth is reported for the oldest break, at 20 ticks per second. A break at clock
            // 100 with a regrow time of 600, seen at clock 400, reads 15 s. The value is clamped
            // at 0 once that time has passed.
            long seconds = Math.max(0, (oldest + regrowTicks() - clock) / 20);
            sb.append(", ").append(brokenSince.size()).append(" broken (the first grows back in ")
                    .append(seconds).append(" s, if its cell is a hole or natural ground")
                    .append(" outside the dome, with something under or beside it)");
        }
        return sb.toString();
    }

    public CompoundTag save() {
        CompoundTag out = new CompoundTag();
        // Grown cells are saved even before startup. Everything else is saved only once started.
        if (!grown.isEmpty()) {
            out.putLongArray("grown", grown.toLongArray());
        }
        if (!started) {
            return out;
        }
        out.putBoolean("started", true);
        out.putLong("clock", clock);
        out.putLong("nextStep", nextStep);
        out.putInt("reach", reach);
        out.putInt("rootLayers", rootLayers);
        out.putLongArray("doneColumns", doneColumns.toLongArray());
        out.putLongArray("waiting", waiting.toLongArray());
        // Broken cells as key/stamp pairs.
        long[] broken = new long[brokenSince.size() * 2];
        int at = 0;
        for (Long2LongMap.Entry entry : brokenSince.long2LongEntrySet()) {
            broken[at++] = entry.getLongKey();
            broken[at++] = entry.getLongValue();
        }
        out.putLongArray("broken", broken);
        return out;
    }

    public void load(CompoundTag data) {
        // Missing keys read as false, 0 or empty, so an unstarted save loads back as unstarted.
        started = data.getBoolean("started");
        clock = data.getLong("clock");
        nextStep = data.getLong("nextStep");
        reach = data.getInt("reach");
        rootLayers = data.getInt("rootLayers");
        doneColumns.clear();
        for (long key : data.getLongArray("doneColumns")) {
            doneColumns.add(key);
        }
        grown.clear();
        for (long key : data.getLongArray("grown")) {
            grown.add(key);
        }
        waiting.clear();
        for (long key : data.getLongArray("waiting")) {
            waiting.add(key);
        }
        brokenSince.clear();
        long[] broken = data.getLongArray("broken");
        // The sound count and the overgrow cursor are not saved either and restart after a load.
        for (int i = 0; i + 1 < broken.length; i += 2) {
            brokenSince.put(broken[i], broken[i + 1]);
        }
        // The sound gap is not saved. Resetting it lets the first sound after a load play at once.
        lastSound = clock - SOUND_GAP_TICKS;
        geometry = null; // Re-carve on the next tick.
    }
}
