/*
 * Grows and maintains one core's dome, driven by tick once per server tick: it starts or adopts
 * the dome, lays the floor from the centre outward, grows wall cells in a seeded turn order and
 * the lower half from the top down, hollows the inside from the highest layer down, and lets
 * finishIfDone mark it complete. A Geometry plan, rebuilt when the seat or id changes, gives every
 * cell an index used by the BitSets and since-time maps. Every CHECK_TICKS ticks, check compares
 * those records with the world, regrows broken cells for biomass and tends the ground, lanes and
 * porches. save and load keep the records across reloads.
 */
package dev.obriro.colony;

import dev.obriro.ObriRoMod;
import dev.obriro.block.ColonyVeins;
import dev.obriro.block.CoreMeshBlock;
import dev.obriro.block.CoreShellBlock;
import dev.obriro.block.InfestedGroundBlock;
import dev.obriro.block.entity.CoreBlockEntity;
import dev.obriro.config.ColonyConfig;
import dev.obriro.entity.CoreGrowthEntity;
import dev.obriro.entity.CoreTurretEntity;
import dev.obriro.registry.ModBlocks;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Stream;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.Clearable;
import net.minecraft.world.Container;
import net.minecraft.world.Containers;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.CampfireBlockEntity;
import net.minecraft.world.level.block.entity.RandomizableContainerBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Grows a core's dome: the floor, the shell walls, the lower half and the gates, then hollows
 * the inside layer by layer, and afterwards grows broken cells back for biomass.
 */
public final class ColonyDome {

    /** Interval between two grown wall blocks, in ticks. */
    public static int wallTicks() {
        // Read from ColonyConfig on every call, so a changed value takes effect at the next
        // scheduled floor, wall or lower growth.
        return ColonyConfig.get(ColonyConfig.DOME_WALL_TICKS);
    }

    /**
     * Read afresh each time nextHollow is scheduled.
     */
    public static int hollowLayerTicks() {
        return ColonyConfig.get(ColonyConfig.DOME_HOLLOW_LAYER_TICKS);
    }

    /**
     * Delay before a broken wall, lower or floor cell, or a dug-out cell below the floor, is grown
     * back; also used by lensLine for the time left.
     */
    public static int regrowTicks() {
        return ColonyConfig.ticks(ColonyConfig.DOME_REGROW_SECONDS);
    }

    /** How many cells of the lower inside are filled per check during the first fill. */
    static final int FILL_PER_CHECK = 20;

    /** How many dug-out cells of the lower inside are refilled per check afterwards. */
    static final int REFILL_PER_CHECK = 4;

    /** How long something may block a cell before it is moved inside the dome. */
    public static final int MOVE_AFTER_TICKS = 600;

    /** How often the dome checks its cells. */
    static final int CHECK_TICKS = 20;

    /** Minimum gap between two growth sounds. */
    static final int SOUND_GAP_TICKS = 20;

    /**
     * tick and check compare ordinals (stage.ordinal() >= WALLS.ordinal()), so the declaration
     * order is part of the logic: everything from WALLS on counts as started, and a constant
     * inserted among these shifts those tests.
     */
    public enum Stage {
        /**
         * Before the first tick; tick then either adopts a dome recorded as finished or starts
         * WALLS from clock 0.
         */
        NONE,
        /** Old saves only; turned into {@link #WALLS} on the next tick. */
        CREEP,
        /**
         * Floor, walls and lower half grow; left for HOLLOW once every wall cell is settled, which
         * is tested after each grown wall and in each check.
         */
        WALLS,
        /**
         * The walls are closed; one inside layer is cleared per hollowLayerTicks, from the highest
         * down, while floor, lower half and gates keep growing.
         */
        HOLLOW,
        /**
         * Set by finishIfDone or adoptStanding; check still regrows walls, lower half and floor,
         * but no longer tends gates, lanes or porches.
         */
        COMPLETE
    }

    /**
     * Saved by name; a name that is no constant loads as NONE.
     */
    private Stage stage = Stage.NONE;
    /**
     * Ticks counted by tick since the dome started; every next* schedule and every since-time in
     * the maps is a value of this clock, not of level time, so it is saved with them.
     */
    private long clock;
    /**
     * Clock value at or after which the next wall cell may grow.
     */
    private long nextWall;
    /**
     * Clock value at or after which the next inside layer is cleared.
     */
    private long nextHollow;
    /**
     * Floor rings reached; read only when an old CREEP save is converted, and set to the ring
     * count when a finished dome is adopted.
     */
    private int ring;
    /**
     * Index into Geometry.layers of the next layer to clear; counts down and is -1 once the lowest
     * layer is done, which finishIfDone requires.
     */
    private int hollowLayer;
    /**
     * One bit per gate, bit d for gate index d in Direction.Plane.HORIZONTAL order; all four set
     * gives 15.
     */
    private int gatesOpen;

    /** Wall cells that stand, per index over {@link Geometry#walls}. */
    private final BitSet grown = new BitSet();
    /** Wall cells that were skipped because something stood in them; they come first next time. */
    private final BitSet owed = new BitSet();
    /** When each grown wall cell was first seen broken. */
    private final Map<Integer, Long> brokenSince = new HashMap<>();

    /** When each cell was first found blocked by a living entity, keyed by packed position. */
    private final Map<Long, Long> blockedSince = new HashMap<>();

    /** Lower half cells that stand, per index over {@link Geometry#lower}. */
    private final BitSet lowerGrown = new BitSet();
    /** When each grown lower cell was first seen broken. */
    private final Map<Integer, Long> lowerBroken = new HashMap<>();
    /**
     * Clock value at or after which growLower may run again.
     */
    private long nextLower;

    /**
     * Position in Geometry.floorOrder of the next floor cell to try; cells before it were tried
     * once and are retried by check until laid. Integer.MAX_VALUE marks the floor walk as over.
     */
    private int floorNext;
    /**
     * Clock value at or after which the next floor cell may be laid.
     */
    private long nextFloor;
    /**
     * False during the first fill of the ground below the floor; once true, fillInside only
     * refills dug-out cells, four per check after the regrow delay.
     */
    private boolean lowerFilled;

    /** Floor cells that were laid, per index over {@link Geometry#floor}. */
    private final BitSet floorGrown = new BitSet();
    /** When each laid floor cell was first seen broken. */
    private final Map<Integer, Long> floorBroken = new HashMap<>();
    /** Set when a save without floor data is loaded; the floor is then taken as laid. */
    private boolean floorLaidInOldSave;
    /**
     * When set, payFirst charges nothing and layPorch also skips the regrow payment for porch
     * cells.
     */
    private boolean firstGrowthFreeForTests;

    public void firstGrowthFreeForTests(boolean free) {
        firstGrowthFreeForTests = free;
    }

    /**
     * Charges a first growth; the callers go on to grow the cell whatever this payment does.
     */
    private void payFirst(CoreBlockEntity core, BlockState inCell) {
        if (!firstGrowthFreeForTests) {
            ColonyBiomass.payFirstGrowth(core, inCell);
        }
    }

    /** When each air cell of the lower inside was first seen dug out, keyed by packed position. */
    private final Map<Long, Long> lowerDug = new HashMap<>();

    /**
     * Starts a full gap before clock 0 so the first growth sound plays at once.
     */
    private long lastSound = -SOUND_GAP_TICKS;
    /**
     * Growth sounds actually played, read through sounds().
     */
    private int sounds;
    /**
     * Entities teleported by moveInside.
     */
    private int movedAside;
    /**
     * Step-off requests sent to own units, one per entity per blocked attempt.
     */
    private int askedAside;

    /**
     * Cached plan, built lazily by geometry() and dropped on load.
     */
    private Geometry geometry;

    /**
     * veinsSwept ends the sweep once sweepVeins completes a pass; sweepTried lets the first
     * attempt run at once and later ones only on CHECK_TICKS boundaries. Both are reset on load.
     */
    private boolean veinsSwept;
    private boolean sweepTried;
    /**
     * Results of the last completed sweep, for sweptWalls() and sweptInside().
     */
    private int sweptWalls;
    private int sweptInside;

    public int sweptWalls() {
        return sweptWalls;
    }

    public int sweptInside() {
        return sweptInside;
    }

    public Stage stage() {
        return stage;
    }

    public boolean complete() {
        return stage == Stage.COMPLETE;
    }

    public long clock() {
        return clock;
    }

    public int sounds() {
        return sounds;
    }

    public int movedAside() {
        return movedAside;
    }

    public int askedAside() {
        return askedAside;
    }

    /**
     * True only for a planned wall cell that growWall skipped as blocked and that has not grown
     * since; positions outside the wall plan give false.
     */
    public boolean owes(CoreBlockEntity core, BlockPos pos) {
        Integer index = geometry(core).index.get(pos);
        return index != null && owed.get(index) && !grown.get(index);
    }

    /**
     * The fixed plan of a dome around one core seat: wall cells with their states, a seeded
     * growth order, floor, lower half, inside layers, gates, lanes and porches.
     */
    static final class Geometry {
        /**
         * The seat the plan was built for; geometry() rebuilds when it differs from core.seat().
         */
        final BlockPos core;
        /**
         * Seeds the wall ranks and the order of equally high lower cells; which cells belong to
         * each part depends only on the seat.
         */
        final UUID id;
        /**
         * The planner's shell; every per-wall index in this class, in the BitSets and maps too, is
         * a position in this list.
         */
        final List<ColonyStructurePlanner.ShellPlacement> walls;
        /**
         * Planned state of each wall cell, computed once from placement.state(core).
         */
        final BlockState[] planned;
        final Map<BlockPos, Integer> index = new HashMap<>();
        /**
         * Position of each wall cell in the seeded shuffle; a lower rank grows earlier within its
         * group in turnOrder.
         */
        final int[] rank;
        /**
         * For each wall cell, the indices of wall cells among its 17 neighbours level with it or
         * one below it.
         */
        final int[][] supports;
        /**
         * Lowest wall Y; cells on this row count as held up from below even with no grown
         * neighbour.
         */
        final int bottomY;
        /** Index of the highest wall cell; it is grown last. */
        final int top;
        /**
         * Floor cells grouped by rounded horizontal distance from the seat; list k holds ring k.
         */
        final List<List<BlockPos>> floorRings = new ArrayList<>();
        /**
         * Floor cells in scan order; floorIndex maps each back to its position here, the index
         * used by floorGrown and floorBroken.
         */
        final List<BlockPos> floor = new ArrayList<>();
        final Map<BlockPos, Integer> floorIndex = new HashMap<>();
        /** The lower half, highest cells first. */
        final List<BlockPos> lower;
        /** Floor cells ring by ring, from the centre outward. */
        final List<BlockPos> floorOrder = new ArrayList<>();
        /** Cells of the ball below the floor that are not part of the lower shell. */
        final List<BlockPos> lowerInside = new ArrayList<>();
        /**
         * Set view of lowerInside for the membership test in takeUnder.
         */
        final Set<BlockPos> lowerInsideSet = new HashSet<>();
        /** Inside cells above the floor, one list per height. */
        final List<List<BlockPos>> layers = new ArrayList<>();
        /**
         * Per gate, the indices of mesh wall cells whose planned FACING is that side; the gate
         * opens once all of them are settled.
         */
        final List<int[]> gateMesh = new ArrayList<>();
        /**
         * Per gate, 18 cells kept as air: two steps outward from radius 8, three across and three
         * high.
         */
        final List<List<BlockPos>> lanes = new ArrayList<>();
        /**
         * Per gate, the six cells under the lane's bottom row, laid as infested ground.
         */
        final List<List<BlockPos>> porches = new ArrayList<>();

        /**
         * Builds everything once from the seat and id: walls with ranks and supports, then floor,
         * lower half, the ball below, inside layers and gates; later parts rely on index and on
         * the lower set computed earlier.
         */
        Geometry(BlockPos core, UUID id) {
            this.core = core.immutable();
            this.id = id;
            this.walls = ColonyStructurePlanner.shell(core);
            int n = walls.size();
            this.planned = new BlockState[n];
            // bottom starts at MAX_VALUE and top at MIN_VALUE so the first cell sets both;
            // topPoint only moves on a strictly higher Y, so among equally high cells the first in
            // list order becomes the top.
            int bottom = Integer.MAX_VALUE;
            int top = Integer.MIN_VALUE;
            int topPoint = 0;
            for (int i = 0; i < n; i++) {
                ColonyStructurePlanner.ShellPlacement placement = walls.get(i);
                this.planned[i] = placement.state(core);
                index.put(placement.pos(), i);
                bottom = Math.min(bottom, placement.pos().getY());
                if (placement.pos().getY() > top) {
                    top = placement.pos().getY();
                    topPoint = i;
                }
            }
            bottomY = bottom;
            this.top = topPoint;

            // seeded shuffle of the wall cells, giving each a rank
            int[] order = new int[n];
            for (int i = 0; i < n; i++) {
                order[i] = i;
            }
            // Seeded from the core id, so one core gets the same order after every rebuild and
            // reload.
            Random random = new Random(id.getMostSignificantBits() ^ id.getLeastSignificantBits());
            // Fisher–Yates shuffle: position i swaps with a random position from 0 to i.
            for (int i = n - 1; i > 0; i--) {
                int swap = random.nextInt(i + 1);
                int t = order[i];
                order[i] = order[swap];
                order[swap] = t;
            }
            this.rank = new int[n];
            // Inverts the shuffle: if order is [2, 0, 1], cell 2 gets rank 0, cell 0 rank 1 and
            // cell 1 rank 2.
            for (int i = 0; i < n; i++) {
                rank[order[i]] = i;
            }

            // wall cells beside or below each wall cell
            this.supports = new int[n][];
            for (int i = 0; i < n; i++) {
                BlockPos pos = walls.get(i).pos();
                ArrayList<Integer> neighbours = new ArrayList<>();
                for (int dx = -1; dx <= 1; dx++) {
                    // dy is only -1 or 0: a cell is supported by cells beside or below it, never
                    // above.
                    for (int dy = -1; dy <= 0; dy++) {
                        for (int dz = -1; dz <= 1; dz++) {
                            if (dx != 0 || dy != 0 || dz != 0) {
                                Integer hit = index.get(pos.offset(dx, dy, dz));
                                if (hit != null) {
                                    neighbours.add(hit);
                                }
                            }
                        }
                    }
                }
                supports[i] = neighbours.stream().mapToInt(Integer::intValue).toArray();
            }

            // the floor, one block below the seat, grouped in rings by distance
            int radiusXZ = 8;
            // x and z run from -7 to 7; x*x + z*z + 1 < 64 keeps squared distances up to 62, so
            // (7, 3) at 58 is in and (7, 4) at 65 is out. Wall cells in that layer are left to the
            // shell.
            for (int x = -(radiusXZ - 1); x < radiusXZ; x++) {
                for (int z = -(radiusXZ - 1); z < radiusXZ; z++) {
                    BlockPos pos = core.offset(x, -1, z);
                    int radiusSq = x * x + z * z;
                    if (radiusSq + 1 < radiusXZ * radiusXZ && !index.containsKey(pos)) {
                        // Ring by rounded distance: (7, 3) is about 7.6 away and joins ring 8, (0,
                        // 0) ring 0. Missing rings are created on demand.
                        int ringIndex = (int) Math.round(Math.sqrt(radiusSq));
                        while (floorRings.size() <= ringIndex) {
                            floorRings.add(new ArrayList<>());
                        }
                        floorRings.get(ringIndex).add(pos);
                        floorIndex.put(pos, floor.size());
                        floor.add(pos);
                    }
                }
            }

            // the lower half: shuffled, then sorted from the top down
            ArrayList<BlockPos> below = new ArrayList<>(ColonyStructurePlanner.lowerShell(core));
            // Shuffled with the complemented seed, then sorted by height; List.sort is stable, so
            // within one height the shuffled order stays while heights run highest first.
            Collections.shuffle(below, new Random(~(id.getMostSignificantBits() ^ id.getLeastSignificantBits())));
            below.sort(Comparator.comparingInt(pos -> -pos.getY()));
            // Unmodifiable; growLower and lowerGrown index into it.
            this.lower = List.copyOf(below);

            // Rings concatenated from 0 outward give the centre-out order in which tick lays the
            // floor.
            for (List<BlockPos> ringCells : floorRings) {
                floorOrder.addAll(ringCells);
            }

            // the ball below the floor, without the lower shell
            HashSet<BlockPos> lowerSet = new HashSet<>(below);
            int insideDepth = 2;
            // Heights -2 down to -8 inside the radius-8 ball, skipping the lower shell; height -1,
            // the floor layer, is left out.
            for (int y = -insideDepth; y >= -radiusXZ; y--) {
                for (int x = -radiusXZ; x <= radiusXZ; x++) {
                    for (int z = -radiusXZ; z <= radiusXZ; z++) {
                        BlockPos pos = core.offset(x, y, z);
                        if (x * x + y * y + z * z <= radiusXZ * radiusXZ && !lowerSet.contains(pos)) {
                            lowerInside.add(pos);
                        }
                    }
                }
            }
            lowerInsideSet.addAll(lowerInside);

            // the inside above the floor, one layer per height
            for (int y = 0; y <= radiusXZ; y++) {
                // Height y from 0 to 8 inside the ball, without wall cells and the core's own
                // cell; empty heights are dropped, so a layer's index need not equal its height.
                ArrayList<BlockPos> level = new ArrayList<>();
                for (int x = -radiusXZ; x <= radiusXZ; x++) {
                    for (int z = -radiusXZ; z <= radiusXZ; z++) {
                        BlockPos pos = core.offset(x, y, z);
                        if (x * x + y * y + z * z <= radiusXZ * radiusXZ
                                && !index.containsKey(pos) && !pos.equals(core)) {
                            level.add(pos);
                        }
                    }
                }
                if (!level.isEmpty()) {
                    layers.add(level);
                }
            }

            // one gate per horizontal side: its mesh cells, the lane through it and the porch under the lane
            for (Direction horizontal : Direction.Plane.HORIZONTAL) {
                // Mesh cells are matched to a gate by their planned FACING, so each gate collects
                // the mesh facing its own direction.
                ArrayList<Integer> hide = new ArrayList<>();
                for (int i = 0; i < n; i++) {
                    if (walls.get(i).mesh()
                            && planned[i].getValue(CoreMeshBlock.FACING) == horizontal) {
                        hide.add(i);
                    }
                }
                gateMesh.add(hide.stream().mapToInt(Integer::intValue).toArray());

                ArrayList<BlockPos> lane = new ArrayList<>();
                ArrayList<BlockPos> porch = new ArrayList<>();
                // off 0 and 1 step outward from radius 8 and 9, side -1 to 1 steps across along
                // the clockwise turn; each base adds three lane cells upward from its own height
                // and one porch cell below it.
                for (int off = 0; off <= 1; off++) {
                    for (int side = -1; side <= 1; side++) {
                        BlockPos base = core.relative(horizontal, radiusXZ + off)
                                .relative(horizontal.getClockWise(), side);
                        for (int up = 0; up <= 2; up++) {
                            lane.add(base.above(up));
                        }
                        porch.add(base.below());
                    }
                }
                lanes.add(lane);
                porches.add(porch);
            }
        }

        BlockPos pos(int i) {
            return walls.get(i).pos();
        }
    }

    /**
     * Rebuilds the plan when there is none or the core's seat or id changed; building it runs the
     * planner and several full scans, so tick fetches it once and passes it down.
     */
    private Geometry geometry(CoreBlockEntity core) {
        if (geometry == null || !geometry.core.equals(core.seat()) || !geometry.id.equals(core.coreId())) {
            geometry = new Geometry(core.seat(), core.coreId());
        }
        return geometry;
    }

    /** Whether the cell belongs to the dome's floor or to one of its porches. */
    public boolean floorOrPorch(CoreBlockEntity core, BlockPos pos) {
        // The floor lookup is a hash hit; the porches are four short lists checked in turn.
        Geometry g = geometry(core);
        if (g.floorIndex.containsKey(pos)) {
            return true;
        }
        for (List<BlockPos> porch : g.porches) {
            if (porch.contains(pos)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Whether the dome, once it has begun to grow, wants this cell kept clear: its walls, the
     * inside above the floor and the lanes through the gates.
     */
    public boolean keepsClear(CoreBlockEntity core, BlockPos pos) {
        // Nothing is kept clear before the first wall cell is recorded as grown.
        if (stage == Stage.NONE || grown.isEmpty()) {
            return false;
        }
        // Cheap box test before any plan lookup: dy from -1 to 8 and |dx|, |dz| up to 9, which
        // still holds the lanes reaching radius 9.
        BlockPos seat = core.seat();
        int horizontal = 8;
        int dx = pos.getX() - seat.getX();
        int dy = pos.getY() - seat.getY();
        int dz = pos.getZ() - seat.getZ();
        if (dy < -1 || dy > horizontal || Math.abs(dx) > horizontal + 1 || Math.abs(dz) > horizontal + 1) {
            return false;
        }
        Geometry g = geometry(core);
        // Immutable so a mutable position argument works as a key of the plan's maps and lists.
        BlockPos cell = pos.immutable();
        if (g.index.containsKey(cell)) {
            return true;
        }
        // Any cell at or above seat height within radius 8 counts, even one in no layer, such as
        // the core's own cell.
        if (dy >= 0 && dx * dx + dy * dy + dz * dz <= horizontal * horizontal) {
            return true;
        }
        // Outside the ball only lane cells are kept, and those lie at heights 0 to 2.
        if (dy >= 0 && dy <= 2) {
            for (List<BlockPos> lane : g.lanes) {
                if (lane.contains(cell)) {
                    return true;
                }
            }
            return false;
        }
        return false;
    }

    /** The floor and porch cells the dome lays. */
    public List<BlockPos> laidCells(CoreBlockEntity core) {
        Geometry g = geometry(core);
        // A fresh list on each call: floor in scan order, then each gate's six porch cells.
        ArrayList<BlockPos> cells = new ArrayList<>(g.floor);
        for (List<BlockPos> porch : g.porches) {
            cells.addAll(porch);
        }
        return cells;
    }

    public static List<BlockPos> wallCells(BlockPos seat) {
        // Straight from the planner, without building a Geometry.
        return ColonyStructurePlanner.shell(seat).stream().map(ColonyStructurePlanner.ShellPlacement::pos).toList();
    }

    public static List<BlockPos> floorCells(BlockPos seat) {
        // A throwaway plan; the id only affects wall ranks and lower order, not which cells form
        // the floor, so the list is the same for any id.
        return List.copyOf(new Geometry(seat, new UUID(0L, 0L)).floor);
    }

    public static List<BlockPos> insideCells(BlockPos seat) {
        // Same throwaway plan as floorCells; layers are flattened from the lowest height upward.
        return new Geometry(seat, new UUID(0L, 0L)).layers.stream().flatMap(Collection::stream).toList();
    }

    public static List<BlockPos> lowerCells(BlockPos seat) {
        return ColonyStructurePlanner.lowerShell(seat);
    }

    public static List<BlockPos> floorOrder(BlockPos seat) {
        // Centre-out order, which does not depend on the id.
        return List.copyOf(new Geometry(seat, new UUID(0L, 0L)).floorOrder);
    }

    public static List<BlockPos> lowerInsideCells(BlockPos seat) {
        return List.copyOf(new Geometry(seat, new UUID(0L, 0L)).lowerInside);
    }

    public boolean lowerFilled() {
        return lowerFilled;
    }

    public int lowerGrownCount() {
        return lowerGrown.cardinality();
    }

    public static List<BlockPos> laneCells(BlockPos seat, int gate) {
        // gate follows Direction.Plane.HORIZONTAL order, 0 to 3; other values throw from List.get.
        return List.copyOf(new Geometry(seat, new UUID(0L, 0L)).lanes.get(gate));
    }

    public static List<BlockPos> porchCells(BlockPos seat, int gate) {
        return List.copyOf(new Geometry(seat, new UUID(0L, 0L)).porches.get(gate));
    }

    public static List<BlockPos> gateMeshCells(BlockPos seat, int gate) {
        Geometry g = new Geometry(seat, new UUID(0L, 0L));
        // Maps the gate's mesh indices back to positions through the same plan.
        return Arrays.stream(g.gateMesh.get(gate)).mapToObj(g::pos).toList();
    }

    /** The order in which the walls would grow if nothing stood in the way. */
    public static List<BlockPos> unobstructedOrder(BlockPos core, UUID id) {
        Geometry g = new Geometry(core, id);
        BitSet grown = new BitSet();
        BitSet none = new BitSet();
        ArrayList<BlockPos> order = new ArrayList<>();
        // Replays growWall with nothing owed and nothing unloaded: each pass takes the head of
        // turnOrder, so one cell is added per pass. turnOrder is not empty while cells remain,
        // since the lowest band yields a candidate and the top cell is offered when it is the
        // last.
        while (order.size() < g.walls.size()) {
            int next = turnOrder(g, grown, none, none).get(0);
            grown.set(next);
            order.add(g.pos(next));
        }
        return order;
    }

    /**
     * Steps run in a fixed order: start or adopt, old-save fixes, clock, floor, wall, lower half,
     * hollowing, vein sweep, then the periodic check. Each step has its own schedule, so several
     * may act in one tick; the core is marked changed only when some step reports a change.
     */
    public void tick(CoreBlockEntity core, ServerLevel level) {
        Geometry g = geometry(core);
        boolean changed = false;

        if (stage == Stage.NONE) {
            // A dome recorded as finished is adopted from what stands rather than grown again;
            // otherwise every schedule restarts at clock 0, so floor, wall and lower growth may
            // each act on the first tick.
            if (core.domeRecordedFinished()) {
                adoptStanding(core, level, g);
            } else {
                stage = Stage.WALLS;
                clock = 0;
                ring = 0;
                floorNext = 0;
                nextFloor = 0;
                nextWall = 0;
                nextLower = 0;
            }
            changed = true;
        }
        // Set by load for started saves without floor bits: every floor cell is taken as laid once
        // the plan is known.
        if (floorLaidInOldSave) {
            floorGrown.set(0, g.floor.size());
            floorLaidInOldSave = false;
            changed = true;
        }
        // Incremented before the schedules are compared, so a step scheduled at clock + n runs n
        // ticks later.
        clock++;

        // an old save in the creep stage continues with the floor rings it had reached
        if (stage == Stage.CREEP) {
            // Rebuilds floorNext from the old ring count: with ring 3 it becomes the size of rings
            // 0, 1 and 2, so the floor walk resumes with ring 3.
            floorNext = 0;
            for (int r = 0; r < ring && r < g.floorRings.size(); r++) {
                floorNext += g.floorRings.get(r).size();
            }
            stage = Stage.WALLS;
            // Wall and floor growth resume on this very tick.
            nextWall = clock;
            nextFloor = clock;
            changed = true;
        }

        // the floor, at most one laid cell per wall interval
        if (stage.ordinal() >= Stage.WALLS.ordinal() && floorNext < g.floorOrder.size() && clock >= nextFloor) {
            // Walks forward until one cell is actually laid; cells that are already laid, blocked
            // or unloaded are passed in this walk and left for check, since floorNext has moved
            // past them.
            while (floorNext < g.floorOrder.size()) {
                BlockPos candidate = g.floorOrder.get(floorNext++);
                if (layFloor(core, level, g, candidate, false)) {
                    sound(level, candidate);
                    break;
                }
            }
            // The interval restarts whether or not a cell was laid.
            nextFloor = clock + wallTicks();
            changed = true;
        }

        // the walls, at most one block per wall interval
        if (stage == Stage.WALLS && clock >= nextWall) {
            // growWall adds at most one wall block; closed then reads the world, so walls
            // completed by other means also end the stage.
            growWall(core, level, g);
            nextWall = clock + wallTicks();
            if (closed(level, g)) {
                stage = Stage.HOLLOW;
                // Hollowing starts at the highest layer, one full interval later.
                hollowLayer = g.layers.size() - 1;
                nextHollow = clock + hollowLayerTicks();
            }
            changed = true;
        }

        // the lower half, at most one block per wall interval
        if (stage.ordinal() >= Stage.WALLS.ordinal() && clock >= nextLower && lowerGrown.cardinality() < g.lower.size()) {
            // growLower may only record cells that already stand; the schedule moves on in both
            // cases.
            changed |= growLower(core, level, g);
            nextLower = clock + wallTicks();
        }

        // hollowing, from the top layer down, one layer per interval
        if (stage == Stage.HOLLOW && hollowLayer >= 0 && clock >= nextHollow) {
            // Post-decrement: the current layer is cleared and the next call takes the one below,
            // down to -1.
            hollow(core, level, g, hollowLayer--);
            nextHollow = clock + hollowLayerTicks();
            // Tried after each layer; if gates or cells are still missing, check retries every
            // CHECK_TICKS ticks.
            finishIfDone(core, level, g);
            changed = true;
        }

        // The first attempt runs on the first complete tick, later ones on CHECK_TICKS boundaries
        // until a pass finds every wall and lane cell loaded.
        if (stage == Stage.COMPLETE && !veinsSwept && (!sweepTried || clock % CHECK_TICKS == 0)) {
            sweepTried = true;
            veinsSwept = sweepVeins(core, level, g);
            changed |= veinsSwept;
        }

        // Runs on each multiple of CHECK_TICKS of the dome's own clock.
        if (clock % CHECK_TICKS == 0) {
            changed |= check(core, level, g);
        }

        if (changed) {
            core.setChanged();
        }
    }

    /** Takes over a dome that was recorded as finished: what stands counts as grown. */
    private void adoptStanding(CoreBlockEntity core, ServerLevel level, Geometry g) {
        // A cell counts as grown when it holds its plan or an unbreakable block, or when
        // core.maintenance() remembers a shell there; such a cell that does not stand is then
        // regrown by check after the delay.
        for (int i = 0; i < g.walls.size(); i++) {
            if (settled(level, g, i) || core.maintenance().remembersShell(level, g.pos(i))) {
                grown.set(i);
            }
        }
        for (int i = 0; i < g.floor.size(); i++) {
            if (floorLaid(level, g.floor.get(i))) {
                floorGrown.set(i);
            }
        }
        // The floor walk, hollowing and gate opening are set past their ends (all rings reached,
        // floorNext at MAX_VALUE, no layer left, all gate bits set), so they do not run again; the
        // lower half is still left to growLower, which records cells that already stand.
        stage = Stage.COMPLETE;
        ring = g.floorRings.size();
        floorNext = Integer.MAX_VALUE;
        hollowLayer = -1;
        gatesOpen = (1 << g.gateMesh.size()) - 1;
    }

    /** Lays one floor cell; a regrow is paid for, a first lay through {@link #payFirst}. */
    private boolean layFloor(CoreBlockEntity core, ServerLevel level, Geometry g, BlockPos pos, boolean dig) {
        // Unloaded cells are left untouched and reported as not laid.
        if (!level.hasChunkAt(pos)) {
            return false;
        }
        Integer fi = g.floorIndex.get(pos);
        // An already laid cell is only recorded; returning false keeps the tick's floor walk going
        // to the next cell.
        if (floorLaid(level, pos)) {
            if (fi != null) {
                floorGrown.set(fi);
            }
            return false;
        }
        if (!clearToGrow(core, level, pos)) {
            return false;
        }
        // dig marks a regrow of a broken cell: paid from biomass and skipped when payment fails. A
        // first lay goes through payFirst, which does not stop it.
        if (dig && !ColonyBiomass.payToRegrow(core, level.getBlockState(pos))) {
            return false;
        }
        if (!dig) {
            payFirst(core, level.getBlockState(pos));
        }
        put(level, pos, ground(core));
        particles(level, pos, ground(core), 2);
        // fi is null for positions outside the floor plan; then nothing is recorded.
        if (fi != null) {
            floorGrown.set(fi);
            floorBroken.remove(fi);
        }
        return true;
    }

    /** Grows the next cell of the lower half, marking the ones that already stand. */
    private boolean growLower(CoreBlockEntity core, ServerLevel level, Geometry g) {
        boolean changed = false;
        // Scans in plan order, highest first; standing cells met before the first growable one are
        // recorded, and at most one cell grows per call. Blocked cells are passed without being
        // marked owed, so a cell further down may grow first.
        for (int i = 0; i < g.lower.size(); i++) {
            if (lowerGrown.get(i)) {
                continue;
            }
            BlockPos pos = g.lower.get(i);
            if (!level.hasChunkAt(pos)) {
                continue;
            }
            if (lowerSettled(core, level, pos)) {
                lowerGrown.set(i);
                changed = true;
            } else if (clearToGrow(core, level, pos)) {
                payFirst(core, level.getBlockState(pos));
                growLowerCell(core, level, i, pos);
                return true;
            }
        }
        return changed;
    }

    /**
     * Fills the air below the floor with dirt: first all of it, a few cells per check; once
     * filled, cells dug out later are refilled for biomass after the regrow delay.
     */
    private boolean fillInside(CoreBlockEntity core, ServerLevel level, Geometry g) {
        // The first fill takes up to 20 cells per check and stops the scan at the limit; refilling
        // takes up to 4 but keeps scanning, so every dug cell gets its since-time recorded.
        boolean refill = lowerFilled;
        int most = refill ? REFILL_PER_CHECK : FILL_PER_CHECK;
        int filled = 0;
        boolean waiting = false;
        boolean changed = false;
        for (BlockPos pos : g.lowerInside) {
            if (!level.hasChunkAt(pos)) {
                waiting = true;
                continue;
            }
            // Non-air cells and cells outside the build height are left; in refill mode such a
            // cell also loses its dug-out record, for instance when something was put back in it.
            if (level.isOutsideBuildHeight(pos) || !level.getBlockState(pos).isAir()) {
                if (refill && lowerDug.remove(pos.asLong()) != null) {
                    changed = true;
                }
                continue;
            }
            if (refill) {
                // A newly found air cell is only timestamped; it is refilled once regrowTicks have
                // passed since it was first seen empty.
                Long since = lowerDug.get(pos.asLong());
                if (since == null) {
                    lowerDug.put(pos.asLong(), clock);
                    changed = true;
                    continue;
                }
                if (clock - since < regrowTicks()) {
                    continue;
                }
            }
            if (filled < most) {
                // A living entity in the cell keeps the first fill from being marked complete; in
                // refill mode the cell simply waits for a later check.
                if (!standing(level, pos).isEmpty()) {
                    waiting = true;
                    continue;
                }
                // Refills are paid from biomass and skipped when payment fails; the first fill
                // charges through payFirst and goes ahead.
                if (refill && !ColonyBiomass.payToRegrow(core, level.getBlockState(pos))) {
                    continue;
                }
                if (!refill) {
                    payFirst(core, level.getBlockState(pos));
                }
                put(level, pos, Blocks.DIRT.defaultBlockState());
                if (refill) {
                    // After a refill, natural ground one cell below inside the ball becomes dirt
                    // too.
                    takeUnder(core, level, g, pos.below());
                    lowerDug.remove(pos.asLong());
                }
                filled++;
            } else if (!refill) {
                break;
            }
        }
        // The first fill ends only on a check that met no unloaded or occupied cell and filled
        // fewer than the limit. With 45 empty cells, checks fill 20, 20 and 5, and the third sets
        // lowerFilled; with exactly 40, the third check fills none and sets it.
        if (!refill && !waiting && filled < most) {
            lowerFilled = true;
            return true;
        }
        return filled > 0 || changed;
    }

    /** Turns natural ground below a refilled cell of the lower inside into dirt as well. */
    private static void takeUnder(CoreBlockEntity core, ServerLevel level, Geometry g, BlockPos pos) {
        // Reaches one cell down, only inside the lower-inside ball; dirt, shell, veins, fluids and
        // anything ColonyTendrils.naturalGround rejects are kept.
        if (!g.lowerInsideSet.contains(pos) || !level.hasChunkAt(pos)) {
            return;
        }
        BlockState below = level.getBlockState(pos);
        if (below.is(Blocks.DIRT) || below.is(ModBlocks.CORE_SHELL) || below.is(ColonyVeins.TAG)) {
            return;
        }
        if (!below.getFluidState().isEmpty() || !ColonyTendrils.naturalGround(core, level, pos, below)) {
            return;
        }
        put(level, pos, Blocks.DIRT.defaultBlockState());
        particles(level, pos, below, 1);
    }

    /**
     * Places plain core shell, moving container contents to storage first, and clears the cell's
     * broken and blocked records; used both for first growth and for paid regrowth.
     */
    private void growLowerCell(CoreBlockEntity core, ServerLevel level, int i, BlockPos pos) {
        BlockState planned = ModBlocks.CORE_SHELL.defaultBlockState();
        Parcel parcel = take(core, level, pos);
        put(level, pos, planned);
        deliver(core, level, pos, parcel);
        lowerGrown.set(i);
        lowerBroken.remove(i);
        blockedSince.remove(pos.asLong());
        particles(level, pos, planned, 3);
        sound(level, pos);
    }

    private static boolean lowerSettled(CoreBlockEntity core, ServerLevel level, BlockPos pos) {
        // Cells outside the build height count as standing, so they never hold completion back;
        // veins and unbreakable blocks count as standing shell too.
        if (level.isOutsideBuildHeight(pos)) {
            return true;
        }
        BlockState state = level.getBlockState(pos);
        return state.is(ModBlocks.CORE_SHELL) || state.is(ColonyVeins.TAG) || keptForever(level, pos, state);
    }

    /** A floor cell counts as laid when it holds veins, core cobblestone, a station or a station's support. */
    private static boolean floorLaid(ServerLevel level, BlockPos pos) {
        if (level.isOutsideBuildHeight(pos)) {
            return true;
        }
        // The station tests let a floor cell that is a station, or holds one up, count as laid, so
        // floor laying never replaces it.
        BlockState state = level.getBlockState(pos);
        return state.is(ColonyVeins.TAG) || state.is(ModBlocks.CORE_COBBLESTONE)
                || keptForever(level, pos, state)
                || station(level, pos, state)
                || supportsStation(level, pos);
    }

    /**
     * DEAD follows core.deadVeins() at each call, so newly laid ground matches the current state.
     */
    static BlockState ground(CoreBlockEntity core) {
        return ModBlocks.INFESTED_GROUND.defaultBlockState().setValue(
                InfestedGroundBlock.DEAD, core.deadVeins().dead());
    }

    /** Replaces core cobblestone with infested ground. */
    private static boolean renewOldFloor(CoreBlockEntity core, ServerLevel level, BlockPos pos) {
        // Core cobblestone counts as laid; this swaps it for infested ground in place, without
        // biomass, particles or a parcel.
        if (!level.getBlockState(pos).is(ModBlocks.CORE_COBBLESTONE)) {
            return false;
        }
        level.setBlock(pos, ground(core), 3);
        return true;
    }

    /**
     * Grows the first wall cell in turn order that is free; blocked cells are marked as owed
     * and skipped, cells in unloaded chunks are left out.
     */
    private void growWall(CoreBlockEntity core, ServerLevel level, Geometry g) {
        // Unloaded ungrown cells are passed to turnOrder as away, so they neither grow nor set the
        // lowest band that holds growth back.
        BitSet unloaded = new BitSet();
        for (int i = 0; i < g.walls.size(); i++) {
            if (!grown.get(i) && !level.hasChunkAt(g.pos(i))) {
                unloaded.set(i);
            }
        }
        // Walks the whole turn order in one call: settled cells are recorded, blocked ones marked
        // owed so they come first next time, and the first clear one is paid for, grown and ends
        // the call.
        for (int idx : turnOrder(g, grown, owed, unloaded)) {
            if (settled(level, g, idx)) {
                grown.set(idx);
                owed.clear(idx);
                continue;
            }
            BlockPos pos = g.pos(idx);
            if (!clearToGrow(core, level, pos)) {
                owed.set(idx);
                continue;
            }
            payFirst(core, level.getBlockState(pos));
            grow(core, level, g, idx);
            // A new wall block may complete a gate's mesh, so gates are checked right after.
            openGates(core, level, g);
            return;
        }
    }

    /**
     * The wall cells in the order they may grow: owed cells first, then cells of the lowest
     * open band that touch the bottom or a grown cell, then the rest of that band; each group
     * by rank. The top cell comes only when it is the last one left.
     */
    static List<Integer> turnOrder(Geometry g, BitSet grown, BitSet owed, BitSet away) {
        // First pass: collects owed cells and finds the lowest Y among the other open cells,
        // leaving out the top cell; remaining counts those other cells, the top included.
        ArrayList<Integer> owedOrder = new ArrayList<>();
        int below = Integer.MAX_VALUE;
        int remaining = 0;
        for (int i = 0; i < g.walls.size(); i++) {
            if (grown.get(i) || away.get(i)) {
                continue;
            }
            if (owed.get(i)) {
                owedOrder.add(i);
            } else {
                remaining++;
                if (i != g.top) {
                    below = Math.min(below, g.pos(i).getY());
                }
            }
        }
        ArrayList<Integer> heldUp = new ArrayList<>();
        ArrayList<Integer> onAir = new ArrayList<>();
        for (int i = 0; i < g.walls.size(); i++) {
            if (grown.get(i) || away.get(i) || owed.get(i)) {
                continue;
            }
            if (i == g.top) {
                // The top cell is withheld until it is the only unowed open cell left, so the dome
                // closes at its peak.
                if (remaining == 1) {
                    heldUp.add(i);
                }
                continue;
            }
            int y = g.pos(i).getY();
            // Only the lowest open band and the one above it may grow: with below at 64, cells at
            // 64 and 65 are candidates and 66 waits.
            if (y > below + 1) {
                continue;
            }
            // A cell on the plan's bottom row, or touching a grown cell beside or below it, is
            // held up and goes before cells that would hang in the air.
            boolean heldFromBelow = y == g.bottomY;
            for (int support : g.supports[i]) {
                if (grown.get(support)) {
                    heldFromBelow = true;
                    break;
                }
            }
            (heldFromBelow ? heldUp : onAir).add(i);
        }
        // Within each group the seeded rank decides; owed cells come first whatever their height
        // or support.
        Comparator<Integer> byRank = Comparator.comparingInt(i -> g.rank[i]);
        owedOrder.sort(byRank);
        heldUp.sort(byRank);
        onAir.sort(byRank);
        ArrayList<Integer> order = new ArrayList<>(owedOrder.size() + heldUp.size() + onAir.size());
        order.addAll(owedOrder);
        order.addAll(heldUp);
        order.addAll(onAir);
        return order;
    }


    /**
     * Shared by first growth and regrowth: empties the cell into a parcel, drops the tendrils'
     * claim, places the planned state and clears the owed, broken and blocked records. Payment is
     * left to the caller.
     */
    private void grow(CoreBlockEntity core, ServerLevel level, Geometry g, int i) {
        BlockPos pos = g.pos(i);
        Parcel parcel = take(core, level, pos);
        core.tendrils().forget(pos);
        put(level, pos, g.planned[i]);
        deliver(core, level, pos, parcel);
        grown.set(i);
        owed.clear(i);
        brokenSince.remove(i);
        blockedSince.remove(pos.asLong());
        particles(level, pos, g.planned[i], 6);
        sound(level, pos);
    }

    /** Whether the wall cell already holds its planned block or something that cannot be broken. */
    private static boolean settled(ServerLevel level, Geometry g, int i) {
        BlockPos pos = g.pos(i);
        if (level.isOutsideBuildHeight(pos)) {
            return true;
        }
        // Unloaded cells are never settled, so closed and openGates wait for their chunks.
        if (!level.hasChunkAt(pos)) {
            return false;
        }
        BlockState state = level.getBlockState(pos);
        // CoreShellBlock.matchesPlan, not plain equality, decides whether the block counts as
        // planned.
        return CoreShellBlock.matchesPlan(state, g.planned[i]) || keptForever(level, pos, state);
    }

    private boolean closed(ServerLevel level, Geometry g) {
        // Reads the world rather than the grown bits.
        for (int i = 0; i < g.walls.size(); i++) {
            if (!settled(level, g, i)) {
                return false;
            }
        }
        return true;
    }

    /** Opens every gate whose mesh stands: clears its lane and lays its porch. */
    private void openGates(CoreBlockEntity core, ServerLevel level, Geometry g) {
        // Each gate opens once, when every mesh cell on its side is settled; a side with no mesh
        // cells counts as standing at once. Opening clears the whole lane, water included, lays
        // the porch and sets the gate's bit.
        for (int dir = 0; dir < g.gateMesh.size(); dir++) {
            if ((gatesOpen & (1 << dir)) != 0) {
                continue;
            }
            boolean standing = true;
            for (int i : g.gateMesh.get(dir)) {
                if (!settled(level, g, i)) {
                    standing = false;
                    break;
                }
            }
            if (standing) {
                clearLane(core, level, g, dir, true);
                for (BlockPos pos : g.porches.get(dir)) {
                    layPorch(core, level, pos);
                }
                gatesOpen |= 1 << dir;
                sound(level, g.lanes.get(dir).get(0));
            }
        }
    }

    /**
     * Clears a gate's lane, covering neighbouring lava with shell first. Water is only cleared
     * when the gate is being opened.
     */
    private boolean clearLane(CoreBlockEntity core, ServerLevel level, Geometry g, int dir, boolean wholeLane) {
        List<BlockPos> lane = g.lanes.get(dir);
        boolean changed = false;
        // Lava touching a lane cell is covered first; while some of it cannot be covered because
        // something stands there, the lane cell itself waits for a later call.
        for (BlockPos pos : lane) {
            if (!level.hasChunkAt(pos)) {
                continue;
            }
            int covers = coverLava(core, level, lane, pos);
            if (covers < 0) {
                continue;
            }
            changed |= covers > 0;
            BlockState state = level.getBlockState(pos);
            // Air and unbreakable blocks stay; water stays during upkeep (wholeLane false) and is
            // removed only when the gate first opens.
            if (state.isAir() || keptForever(level, pos, state)) {
                continue;
            }
            if (!wholeLane && state.is(Blocks.WATER)) {
                continue;
            }
            // Anything else is emptied into a parcel and replaced with air; its contents go to
            // storage or are dropped near the core.
            Parcel parcel = take(core, level, pos);
            core.tendrils().forget(pos);
            put(level, pos, Blocks.AIR.defaultBlockState());
            deliver(core, level, pos, parcel);
            particles(level, pos, state, 2);
            changed = true;
        }
        return changed;
    }

    /**
     * Covers lava beside a lane cell with shell. Returns how many cells were covered, or -1 if
     * some lava cell is blocked and has to wait.
     */
    private int coverLava(CoreBlockEntity core, ServerLevel level, List<BlockPos> lane, BlockPos pos) {
        // Checks the sides in COVERED_SIDES; neighbours that belong to the lane, and unloaded
        // ones, are skipped.
        int covers = 0;
        boolean waits = false;
        for (Direction direction : COVERED_SIDES) {
            BlockPos next = pos.relative(direction);
            if (lane.contains(next) || !level.hasChunkAt(next) || !level.getFluidState(next).is(FluidTags.LAVA)) {
                continue;
            }
            if (!clearToGrow(core, level, next)) {
                waits = true;
                continue;
            }
            // Lava is replaced with plain core shell, without a parcel and without payment.
            put(level, next, ModBlocks.CORE_SHELL.defaultBlockState());
            particles(level, next, ModBlocks.CORE_SHELL.defaultBlockState(), 2);
            covers++;
        }
        return waits ? -1 : covers;
    }

    /**
     * DOWN is absent: lava below a lane cell is not covered.
     */
    private static final Direction[] COVERED_SIDES = {
            Direction.UP, Direction.NORTH, Direction.EAST, Direction.SOUTH, Direction.WEST};

    /** Whether nothing but air, water or unbreakable blocks is left in the lane. */
    private static boolean laneClear(ServerLevel level, List<BlockPos> lane) {
        // Unloaded lane cells count as clear, and water counts as clear, matching lane upkeep,
        // which leaves it.
        for (BlockPos pos : lane) {
            if (!level.hasChunkAt(pos)) {
                continue;
            }
            BlockState state = level.getBlockState(pos);
            if (!state.isAir() && !state.is(Blocks.WATER) && !keptForever(level, pos, state)) {
                return false;
            }
        }
        return true;
    }

    /** Porch cells whose first growth was already paid for. */
    private final Set<Long> porchPaid = new HashSet<>();

    /** Lays one porch cell: the first time as a first growth, afterwards paid as a regrow. */
    private void layPorch(CoreBlockEntity core, ServerLevel level, BlockPos pos) {
        if (!level.hasChunkAt(pos)) {
            return;
        }
        // Old core cobblestone is renewed before the laid test, so it becomes infested ground
        // without payment.
        renewOldFloor(core, level, pos);
        if (porchLaid(level, pos) || !clearToGrow(core, level, pos)) {
            return;
        }
        // add returns true only the first time a position is seen, so the first lay is charged as
        // a first growth and every later lay as a regrow, skipped if the payment fails.
        if (porchPaid.add(pos.asLong())) {
            payFirst(core, level.getBlockState(pos));
        } else if (!firstGrowthFreeForTests && !ColonyBiomass.payToRegrow(core, level.getBlockState(pos))) {
            return;
        }
        Parcel parcel = take(core, level, pos);
        put(level, pos, ground(core));
        deliver(core, level, pos, parcel);
        particles(level, pos, ground(core), 2);
    }

    /**
     * Unlike floorLaid there are no station tests, so a station in a porch cell is emptied and
     * replaced when the porch is laid.
     */
    private static boolean porchLaid(ServerLevel level, BlockPos pos) {
        if (level.isOutsideBuildHeight(pos)) {
            return true;
        }
        BlockState state = level.getBlockState(pos);
        return state.is(ColonyVeins.TAG) || state.is(ModBlocks.CORE_COBBLESTONE) || keptForever(level, pos, state);
    }

    /** Clears one inside layer, sparing stations and the blocks they stand on. */
    private void hollow(CoreBlockEntity core, ServerLevel level, Geometry g, int layer) {
        // Remembers the first cleared cell, so a layer plays at most one sound.
        BlockPos burst = null;
        for (BlockPos pos : g.layers.get(layer)) {
            if (!level.hasChunkAt(pos)) {
                continue;
            }
            BlockState state = level.getBlockState(pos);
            // Stations, meaning any block with a block entity and a few furniture blocks, and the
            // blocks holding them up are spared.
            if (state.isAir() || keptForever(level, pos, state) || station(level, pos, state)
                    || supportsStation(level, pos)) {
                continue;
            }
            core.tendrils().forget(pos);
            put(level, pos, Blocks.AIR.defaultBlockState());
            particles(level, pos, state, 1);
            if (burst == null) {
                burst = pos;
            }
        }
        if (burst != null) {
            sound(level, burst);
        }
    }

    /**
     * Once the dome is complete: veins in its walls become shell again, veins the tendrils grew
     * inside it are removed. Returns false while any wall or lane cell is unloaded.
     */
    private boolean sweepVeins(CoreBlockEntity core, ServerLevel level, Geometry g) {
        // Returns false, changing nothing, while any wall or lane cell inside the build height is
        // unloaded; tick then retries.
        for (int i = 0; i < g.walls.size(); i++) {
            if (!level.isOutsideBuildHeight(g.pos(i)) && !level.hasChunkAt(g.pos(i))) {
                return false;
            }
        }
        for (List<BlockPos> lane : g.lanes) {
            for (BlockPos pos : lane) {
                if (!level.isOutsideBuildHeight(pos) && !level.hasChunkAt(pos)) {
                    return false;
                }
            }
        }
        ColonyTendrils tendrils = core.tendrils();
        int walls = 0;
        int inside = 0;
        sweptWalls = 0;
        sweptInside = 0;
        // With no wall grown there is nothing to sweep, and the pass counts as done.
        if (grown.isEmpty()) {
            return true;
        }
        for (int i = 0; i < g.walls.size(); i++) {
            BlockPos pos = g.pos(i);
            // Only wall cells the dome or the tendrils grew are considered; veins found there are
            // replaced by the planned state and the cell recorded as grown.
            if (!grown.get(i) && !tendrils.grew(pos)) {
                continue;
            }
            if (level.isOutsideBuildHeight(pos)) {
                continue;
            }
            BlockState state = level.getBlockState(pos);
            if (state.is(ColonyVeins.TAG)) {
                tendrils.forget(pos);
                put(level, pos, g.planned[i]);
                particles(level, pos, g.planned[i], 3);
                grown.set(i);
                owed.clear(i);
                brokenSince.remove(i);
                walls++;
            }
        }
        // Tendril-grown cells the dome keeps clear: those in the wall plan are just forgotten, as
        // the loop above handled them; veins elsewhere become air unless a station rests on them;
        // every other cell is forgotten.
        for (long key : tendrils.grownCells()) {
            BlockPos pos = BlockPos.of(key);
            if (!keepsClear(core, pos) || level.isOutsideBuildHeight(pos)) {
                continue;
            }
            if (g.index.containsKey(pos)) {
                tendrils.forget(pos);
                continue;
            }
            BlockState state = level.getBlockState(pos);
            if (state.is(ColonyVeins.TAG)) {
                // veins that carry a station stay, and the tendrils keep them
                if (supportsStation(level, pos)) {
                    continue;
                }
                put(level, pos, Blocks.AIR.defaultBlockState());
                particles(level, pos, state, 1);
                inside++;
            }
            tendrils.forget(pos);
        }
        sweptWalls = walls;
        sweptInside = inside;
        // Logged only when the sweep changed something.
        if (walls + inside > 0) {
            ObriRoMod.LOGGER.info(
                    "Core at {}: turned {} vein block(s) in its dome's walls back into shell and took {} out of its inside (veins that had grown where they could not, before X7b)",
                    core.seat().toShortString(), walls, inside);
        }
        return true;
    }

    /** Completes the dome once it is hollowed, all gates are open and every loaded cell is in place. */
    private void finishIfDone(CoreBlockEntity core, ServerLevel level, Geometry g) {
        // Needs HOLLOW with every layer done and every gate bit set; floor, lower half and porches
        // are then tested only where loaded, and lanes through laneClear, so unloaded cells do not
        // hold completion back.
        if (stage != Stage.HOLLOW || hollowLayer >= 0 || gatesOpen != (1 << g.gateMesh.size()) - 1) {
            return;
        }
        for (BlockPos pos : g.floor) {
            if (level.hasChunkAt(pos) && !floorLaid(level, pos)) {
                return;
            }
        }
        for (BlockPos pos : g.lower) {
            if (level.hasChunkAt(pos) && !lowerSettled(core, level, pos)) {
                return;
            }
        }
        for (List<BlockPos> porch : g.porches) {
            for (BlockPos pos : porch) {
                if (level.hasChunkAt(pos) && !porchLaid(level, pos)) {
                    return;
                }
            }
        }
        for (List<BlockPos> lane : g.lanes) {
            if (!laneClear(level, lane)) {
                return;
            }
        }
        stage = Stage.COMPLETE;
        core.setChanged();
    }

    /**
     * Runs every CHECK_TICKS ticks. Wall and lower records are reconciled with the world before
     * the ground below and the floor are tended; a complete dome stops there, otherwise floor
     * retries, gate upkeep and the stage changes follow.
     */
    private boolean check(CoreBlockEntity core, ServerLevel level, Geometry g) {
        boolean changed = false;
        if (stage.ordinal() >= Stage.WALLS.ordinal()) {
            for (int i = 0; i < g.walls.size(); i++) {
                BlockPos pos = g.pos(i);
                // A settled cell is recorded as grown even when something else placed it, and its
                // broken record is dropped.
                if (settled(level, g, i)) {
                    if (!grown.get(i)) {
                        grown.set(i);
                        owed.clear(i);
                        changed = true;
                    }
                    if (brokenSince.remove(i) != null) {
                        changed = true;
                    }
                } else if (grown.get(i) && level.hasChunkAt(pos)) {
                    // a broken wall cell grows back after the regrow delay, paid with biomass
                    Long since = brokenSince.get(i);
                    // Only cells once grown are regrown: the first check that sees one broken
                    // stores the clock, and a check at least regrowTicks later regrows it if the
                    // cell is clear and biomass pays. Cells never grown are not grown here.
                    if (since == null) {
                        brokenSince.put(i, clock);
                        changed = true;
                    } else if (clock - since >= regrowTicks()
                            && clearToGrow(core, level, pos)
                            && ColonyBiomass.payToRegrow(core, level.getBlockState(pos))) {
                        grow(core, level, g, i);
                        changed = true;
                    }
                }
            }
        }
        if (stage.ordinal() >= Stage.WALLS.ordinal()) {
            for (int i = 0; i < g.lower.size(); i++) {
                if (!lowerGrown.get(i)) {
                    continue;
                }
                BlockPos pos = g.lower.get(i);
                if (!level.hasChunkAt(pos)) {
                    continue;
                }
                if (lowerSettled(core, level, pos)) {
                    if (lowerBroken.remove(i) != null) {
                        changed = true;
                    }
                } else {
                    Long since = lowerBroken.get(i);
                    // Same delay rule for the lower half; a failed payment skips only this cell.
                    if (since == null) {
                        lowerBroken.put(i, clock);
                        changed = true;
                    } else if (clock - since >= regrowTicks()
                            && clearToGrow(core, level, pos)) {
                        if (!ColonyBiomass.payToRegrow(core, level.getBlockState(pos))) {
                            continue;
                        }
                        growLowerCell(core, level, i, pos);
                        changed = true;
                    }
                }
            }
        }
        if (stage.ordinal() >= Stage.WALLS.ordinal()) {
            changed |= fillInside(core, level, g);
        }
        if (stage.ordinal() >= Stage.WALLS.ordinal()) {
            changed |= checkFloor(core, level, g);
        }
        // A complete dome still keeps its walls, lower half, ground and floor, but no longer
        // retries floor cells, opens gates or tends lanes and porches.
        if (stage == Stage.COMPLETE) {
            return changed;
        }
        // retry floor cells already passed in the floor order that are not yet laid
        for (int k = 0; k < Math.min(floorNext, g.floorOrder.size()); k++) {
            // floorNext may be Integer.MAX_VALUE after adoption or an old save, hence the min;
            // cells behind the cursor that are still not laid get another first lay.
            BlockPos pos = g.floorOrder.get(k);
            Integer fi = g.floorIndex.get(pos);
            if (fi == null || !floorGrown.get(fi)) {
                changed |= layFloor(core, level, g, pos, false);
            }
        }
        if (stage.ordinal() >= Stage.WALLS.ordinal()) {
            // Gates may open here too, for walls that came to stand without growWall; comparing
            // the bitmask tells whether any did.
            int before = gatesOpen;
            openGates(core, level, g);
            changed |= before != gatesOpen;
            // open gates keep their lanes clear and their porches laid
            for (int dir = 0; dir < g.porches.size(); dir++) {
                if ((gatesOpen & (1 << dir)) != 0) {
                    // Upkeep passes wholeLane false, so water that flowed into an open lane stays.
                    changed |= clearLane(core, level, g, dir, false);
                    for (BlockPos pos : g.porches.get(dir)) {
                        layPorch(core, level, pos);
                    }
                }
            }
        }
        // Same transition as in tick, for walls closed between wall intervals.
        if (stage == Stage.WALLS && closed(level, g)) {
            stage = Stage.HOLLOW;
            hollowLayer = g.layers.size() - 1;
            nextHollow = clock + hollowLayerTicks();
            changed = true;
        }
        // finishIfDone changes the stage without reporting it, so the stage is compared before and
        // after.
        Stage before = stage;
        finishIfDone(core, level, g);
        return changed || before != stage;
    }

    /** Keeps track of laid floor cells and regrows broken ones after the regrow delay. */
    private boolean checkFloor(CoreBlockEntity core, ServerLevel level, Geometry g) {
        boolean changed = false;
        // Laid cells are recorded and, if core cobblestone, renewed to infested ground; a cell
        // once laid and now missing is timestamped and relaid as a paid regrow after regrowTicks.
        // Cells never laid are left to the floor walk.
        for (int i = 0; i < g.floor.size(); i++) {
            BlockPos pos = g.floor.get(i);
            if (!level.hasChunkAt(pos)) {
                continue;
            }
            if (floorLaid(level, pos)) {
                renewOldFloor(core, level, pos);
                if (!floorGrown.get(i)) {
                    floorGrown.set(i);
                    changed = true;
                }
                if (floorBroken.remove(i) != null) {
                    changed = true;
                }
            } else if (floorGrown.get(i)) {
                Long since = floorBroken.get(i);
                if (since == null) {
                    floorBroken.put(i, clock);
                    changed = true;
                } else if (clock - since >= regrowTicks()) {
                    changed |= layFloor(core, level, g, pos, true);
                }
            }
        }
        return changed;
    }

    /**
     * Whether nothing living stands in the cell. Own units are asked to step off; anything
     * that is not a player, a growth or carrying a player is moved inside the dome once the
     * cell has been blocked for {@link #MOVE_AFTER_TICKS}.
     */
    private boolean clearToGrow(CoreBlockEntity core, ServerLevel level, BlockPos pos) {
        // An empty cell drops its blocked record and may grow at once.
        List<LivingEntity> inside = standing(level, pos);
        if (inside.isEmpty()) {
            blockedSince.remove(pos.asLong());
            return true;
        }
        // The blocked time is kept from the first failed attempt, so the MOVE_AFTER_TICKS wait
        // spans many checks.
        long since = blockedSince.computeIfAbsent(pos.asLong(), k -> clock);
        boolean staying = false;
        for (LivingEntity entity : inside) {
            // Players, core growths and anything carrying a player are never moved; they keep the
            // cell blocked as long as they stay.
            if (entity instanceof Player || entity instanceof CoreGrowthEntity || carriesPlayer(entity)) {
                staying = true;
                continue;
            }
            // Own linked mobs other than turrets are asked to step off on every blocked attempt,
            // before any move.
            if (entity instanceof Mob askFirst && entity instanceof CoreLinked && core.ownsUnit(entity)
                    && !(entity instanceof CoreTurretEntity)) {
                CoreTraffic.askToStepOff(askFirst, pos);
                askedAside++;
            }
            // After MOVE_AFTER_TICKS of blocking, others are teleported inside the dome; if no
            // spot fits they keep the cell blocked.
            if (clock - since >= MOVE_AFTER_TICKS && moveInside(level, core, entity)) {
                continue;
            }
            staying = true;
        }
        // Looked up again, since moving or asking may have emptied the cell, or something else may
        // have entered it.
        if (!staying && standing(level, pos).isEmpty()) {
            blockedSince.remove(pos.asLong());
            return true;
        }
        return false;
    }

    private static List<LivingEntity> standing(ServerLevel level, BlockPos pos) {
        // The cell's box shrunk by 0.001 on every side, so an entity only touching a face of the
        // cell is not counted; dead and spectating entities are ignored.
        return level.getEntitiesOfClass(LivingEntity.class, new AABB(pos).deflate(0.001),
                body -> body.isAlive() && !body.isSpectator());
    }

    public static boolean carriesPlayer(Entity entity) {
        // getIndirectPassengers reaches passengers at any depth, so a player riding on a rider
        // still counts.
        for (Entity passenger : entity.getIndirectPassengers()) {
            if (passenger instanceof Player) {
                return true;
            }
        }
        return false;
    }

    /**
     * Teleports the entity to the nearest free spot inside the dome: on the floor first,
     * otherwise anywhere in the inside layers, within a small radius of the core.
     */
    private boolean moveInside(ServerLevel level, CoreBlockEntity core, LivingEntity entity) {
        Geometry g = geometry(core);
        BlockPos best = null;
        double bestDistance = Double.MAX_VALUE;
        // Pass 0 tries the cells just above the floor; pass 1, reached only when none fits, tries
        // every inside layer cell.
        ArrayList<BlockPos> spots = new ArrayList<>();
        for (BlockPos pos : g.floor) {
            spots.add(pos.above());
        }
        for (int pass = 0; pass < 2 && best == null; pass++) {
            if (pass == 1) {
                spots.clear();
                for (List<BlockPos> layer : g.layers) {
                    spots.addAll(layer);
                }
            }
            for (BlockPos spot : spots) {
                double dx = spot.getX() - g.core.getX();
                double dz = spot.getZ() - g.core.getZ();
                // Only spots within a squared horizontal distance of 30 from the core, about 5.5
                // blocks, and in loaded chunks.
                if (dx * dx + dz * dz > 30.0 || !level.hasChunkAt(spot)) {
                    continue;
                }
                BlockPos below = spot.below();
                // A spot needs a sturdy top face beneath it.
                if (!level.getBlockState(below).isFaceSturdy(level, below, Direction.UP)) {
                    continue;
                }
                Vec3 feet = Vec3.atBottomCenterOf(spot);
                AABB box = entity.getDimensions(entity.getPose()).makeBoundingBox(feet);
                // The entity's own box at the spot must hit no block and no other living entity.
                if (!level.noCollision(entity, box)
                        || !level.getEntitiesOfClass(LivingEntity.class, box, other -> other != entity && other.isAlive()).isEmpty()) {
                    continue;
                }
                // Among fitting spots, the one nearest the entity's current position wins.
                double distance = entity.position().distanceToSqr(feet);
                if (distance < bestDistance) {
                    bestDistance = distance;
                    best = spot;
                }
            }
        }
        if (best == null) {
            return false;
        }
        // Centred on the block with its feet on the floor; the fall distance is reset and a mob's
        // current path stopped.
        entity.teleportTo(best.getX() + 0.5, best.getY(), best.getZ() + 0.5);
        entity.resetFallDistance();
        if (entity instanceof Mob mob) {
            mob.getNavigation().stop();
        }
        movedAside++;
        ObriRoMod.LOGGER.info(
                "The dome of the Core at {} moved {} out of its way to {}",
                g.core.toShortString(), entity.getType().toShortString(), best.toShortString());
        return true;
    }

    /**
     * Items taken out of a cell; colonys tells deliver whether they go to shared storage or are
     * dropped.
     */
    private record Parcel(List<ItemStack> items, boolean colonys) {
        /**
         * Empty parcel for cells with nothing to keep; deliver returns at once for it.
         */
        static final Parcel NONE = new Parcel(List.of(), false);
    }

    /**
     * Empties a container, campfire or crafting station before its cell is replaced. Contents of
     * the colony's own stations near the core go into storage together with the block itself;
     * unopened loot containers are unpacked first and count as foreign.
     */
    private static Parcel take(CoreBlockEntity core, ServerLevel level, BlockPos pos) {
        BlockEntity entity = level.getBlockEntity(pos);
        BlockState state = level.getBlockState(pos);
        // Only containers, campfires, crafting tables and core crafters yield a parcel; anything
        // else is replaced without collecting.
        boolean kept = entity instanceof Container || entity instanceof CampfireBlockEntity
                || state.is(Blocks.CRAFTING_TABLE) || state.is(ModBlocks.CORE_CRAFTER);
        if (!kept) {
            return Parcel.NONE;
        }
        // A container that still has a loot table gets its loot rolled now, with no player, and
        // its items count as foreign.
        boolean foreign = entity instanceof RandomizableContainerBlockEntity loot && loot.getLootTable() != null;
        if (foreign) {
            ((RandomizableContainerBlockEntity) entity).unpackLootTable(null);
        }
        // Contents are the colony's only when not from loot, within 8 blocks of the seat on each
        // axis, and the position is not claimed by structure loot.
        boolean colonys = !foreign
                && withinStorageReach(core.seat(), pos)
                && !core.structureLoot().claimed(pos);
        ArrayList<ItemStack> items = new ArrayList<>();
        if (entity instanceof Container container) {
            for (int slot = 0; slot < container.getContainerSize(); slot++) {
                // Items are removed slot by slot, so put's later clear of the block entity finds
                // nothing left.
                ItemStack stack = container.removeItemNoUpdate(slot);
                if (!stack.isEmpty()) {
                    items.add(stack);
                }
            }
            container.setChanged();
        } else if (entity instanceof CampfireBlockEntity campfire) {
            // Campfire items are copied rather than removed; put clears the campfire before
            // replacing it.
            for (ItemStack stack : campfire.getItems()) {
                if (!stack.isEmpty()) {
                    items.add(stack.copy());
                }
            }
        }
        // The colony also gets the block itself back as an item; blocks without an item form add
        // nothing.
        Item block = state.getBlock().asItem();
        if (colonys && block != Items.AIR) {
            items.add(new ItemStack(block));
        }
        return new Parcel(items, colonys);
    }

    private static boolean withinStorageReach(BlockPos core, BlockPos pos) {
        // A cube, not a sphere: (8, 8, 8) from the core is within, (9, 0, 0) is not.
        int radius = 8;
        return Math.abs(pos.getX() - core.getX()) <= radius
                && Math.abs(pos.getY() - core.getY()) <= radius
                && Math.abs(pos.getZ() - core.getZ()) <= radius;
    }

    /** Puts a parcel into shared storage if it is the colony's; whatever is left is dropped inside the dome. */
    private static void deliver(CoreBlockEntity core, ServerLevel level, BlockPos pos, Parcel parcel) {
        if (parcel.items().isEmpty()) {
            return;
        }
        // Storage is flagged as changed from outside whenever the parcel has items, even if all of
        // them end up dropped.
        core.storageChangedOutside();
        // All drops of one parcel share one spill point near the core.
        Vec3 spill = insideNear(core.seat(), pos);
        for (ItemStack stack : parcel.items()) {
            // Colony items go into SharedStorage and only the remainder drops; foreign items drop
            // whole.
            ItemStack left = parcel.colonys() ? SharedStorage.insert(level, core, stack) : stack;
            if (!left.isEmpty()) {
                Containers.dropItemStack(level, spill.x, spill.y, spill.z, left);
            }
        }
    }

    /** A point pulled horizontally toward the core, to at most three blocks away from it. */
    static Vec3 insideNear(BlockPos core, BlockPos pos) {
        double dx = pos.getX() - core.getX();
        double dz = pos.getZ() - core.getZ();
        double distance = Math.sqrt(dx * dx + dz * dz);
        // The horizontal offset is shortened by three blocks, or to zero within three: a cell at
        // dx 8, dz 6 is 10 out, gets scale 0.7 and lands 7 out at (5.6, 4.2). Height is the higher
        // of cell and core, plus half a block.
        double scale = distance <= 3 ? 0 : (distance - 3) / distance;
        return new Vec3(core.getX() + 0.5 + dx * scale, Math.max(pos.getY(), core.getY()) + 0.5,
                core.getZ() + 0.5 + dz * scale);
    }

    /**
     * Replaces a block: clears the old block entity first so it drops nothing, then sets the
     * state and updates neighbour shapes without drops.
     */
    static void put(ServerLevel level, BlockPos pos, BlockState state) {
        BlockEntity old = level.getBlockEntity(pos);
        if (old != null) {
            Clearable.tryClear(old);
        }
        level.setBlock(pos, state, 18);
        state.updateNeighbourShapes(level, pos, 34);
        level.updateNeighborsAt(pos, state.getBlock());
    }

    /** Empties the cell into storage and air, unless it holds something that cannot be broken. */
    public static boolean clearCell(CoreBlockEntity core, ServerLevel level, BlockPos pos) {
        // Returns false without changes for the core or unbreakable blocks; otherwise the cell
        // goes through the same take, put and deliver path as growth and ends as air.
        BlockState state = level.getBlockState(pos);
        if (keptForever(level, pos, state)) {
            return false;
        }
        Parcel parcel = take(core, level, pos);
        core.tendrils().forget(pos);
        put(level, pos, Blocks.AIR.defaultBlockState());
        deliver(core, level, pos, parcel);
        return true;
    }

    /** The core itself and unbreakable blocks are never replaced. */
    static boolean keptForever(ServerLevel level, BlockPos pos, BlockState state) {
        // A negative destroy speed marks blocks that cannot be mined, such as bedrock.
        return state.is(ModBlocks.CORE)
                || state.getDestroySpeed(level, pos) < 0;
    }

    /** Blocks with a block entity, crafting tables, campfires and core crafters, except the core. */
    static boolean station(ServerLevel level, BlockPos pos, BlockState state) {
        if (state.is(ModBlocks.CORE)) {
            return false;
        }
        // Any block entity counts, so chests, furnaces and signs are stations; the core is
        // excluded even though it has one.
        return level.getBlockEntity(pos) != null
                || state.is(Blocks.CRAFTING_TABLE)
                || state.is(Blocks.CAMPFIRE)
                || state.is(ModBlocks.CORE_CRAFTER);
    }

    /** Whether a station stands on this solid block, directly or on a solid column up to 8 blocks high. */
    static boolean supportsStation(ServerLevel level, BlockPos pos) {
        // Walks up at most 8 blocks from a solid cell: a station ends it with true, a non-solid
        // cell with false. For dirt under stone, stone, then a chest it returns true at the third
        // step; for dirt under air, false at once.
        if (level.getBlockState(pos).getCollisionShape(level, pos).isEmpty()) {
            return false;
        }
        BlockPos.MutableBlockPos up = pos.mutable();
        for (int i = 0; i < 8; i++) {
            up.move(Direction.UP);
            BlockState above = level.getBlockState(up);
            if (station(level, up, above)) {
                return true;
            }
            if (above.isAir() || above.getCollisionShape(level, up).isEmpty()) {
                return false;
            }
        }
        return false;
    }

    /** Removes plant cover from the cells above a spot so a roof turret can grow there. */
    public static boolean clearCrown(CoreBlockEntity core, ServerLevel level, BlockPos base, int span) {
        boolean cleared = false;
        // At least one cell is checked even for a span of 0 or less; the walk stops at the first
        // unloaded cell, keeping what was cleared so far.
        for (int i = 0; i < Math.max(1, span); i++) {
            BlockPos pos = base.above(i);
            if (!level.hasChunkAt(pos)) {
                return cleared;
            }
            BlockState state = level.getBlockState(pos);
            if (crownCover(state)) {
                particles(level, pos, state, 6);
                // Removed with a plain setBlock and no parcel, since crown cover never has a block
                // entity.
                level.setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
                level.playSound(null, pos, SoundEvents.SCULK_BLOCK_SPREAD, SoundSource.BLOCKS,
                        0.6f, 0.8f + level.random.nextFloat() * 0.3f);
                ObriRoMod.LOGGER.info(
                        "Core at {}: swallowed {} over its crown at {} so its roof turret can grow",
                        core.seat().toShortString(),
                        BuiltInRegistries.BLOCK.getKey(state.getBlock()),
                        pos.toShortString());
                cleared = true;
            }
        }
        return cleared;
    }

    /**
     * Plant cover that may be removed from a crown: non-persistent leaves, replaceable blocks,
     * flowers, saplings, vines and cocoa; never fluids, block entities or the mod's own blocks.
     */
    static boolean crownCover(BlockState state) {
        // Air, fluids, waterlogged blocks and anything with a block entity are never cover.
        if (state.isAir() || !state.getFluidState().isEmpty() || state.hasBlockEntity()) {
            return false;
        }
        // Blocks registered under the core_colony namespace are excluded by name.
        if ("core_colony".equals(BuiltInRegistries.BLOCK.getKey(state.getBlock())
                .getNamespace())) {
            return false;
        }
        if (state.is(BlockTags.LEAVES)) {
            // Leaves count unless PERSISTENT is set, as it is on leaves placed by players.
            return !state.hasProperty(LeavesBlock.PERSISTENT) || !state.getValue(LeavesBlock.PERSISTENT);
        }
        return state.canBeReplaced()
                || state.is(BlockTags.REPLACEABLE_BY_TREES)
                || state.is(BlockTags.FLOWERS)
                || state.is(BlockTags.SAPLINGS)
                || state.is(Blocks.VINE) || state.is(Blocks.COCOA);
    }

    private static void particles(ServerLevel level, BlockPos pos, BlockState state, int count) {
        // Block particles, twice the count, only for non-air states; the sculk pop always plays.
        Vec3 at = Vec3.atCenterOf(pos);
        if (!state.isAir()) {
            level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, state),
                    at.x, at.y, at.z, count * 2, 0.3, 0.3, 0.3, 0.05);
        }
        level.sendParticles(ParticleTypes.SCULK_CHARGE_POP, at.x, at.y, at.z, count, 0.35, 0.35, 0.35, 0.02);
    }

    private void sound(ServerLevel level, BlockPos pos) {
        // Limited on the dome's clock to one sound per SOUND_GAP_TICKS; extra calls are dropped
        // and not counted.
        if (clock - lastSound < SOUND_GAP_TICKS) {
            return;
        }
        lastSound = clock;
        sounds++;
        level.playSound(null, pos, SoundEvents.SCULK_BLOCK_SPREAD, SoundSource.BLOCKS,
                0.6f, 0.8f + level.random.nextFloat() * 0.3f);
    }

    public String status(CoreBlockEntity core) {
        // NONE and CREEP read as growing too; the standing count comes from the world when a
        // server level is at hand.
        return switch (stage) {
            case NONE, CREEP, WALLS -> "growing " + standingCount(core) + "/" + geometry(core).walls.size();
            case HOLLOW -> "hollowing";
            case COMPLETE -> "complete";
        };
    }

    /** How many wall cells stand; without a server level, how many were recorded as grown. */
    public int standingCount(CoreBlockEntity core) {
        // Without a server level the grown bits are the only record; with one, each wall cell is
        // tested, so cells placed by other means count and broken ones do not.
        if (!(core.getLevel() instanceof ServerLevel level)) {
            return grown.cardinality();
        }
        Geometry g = geometry(core);
        int standing = 0;
        for (int i = 0; i < g.walls.size(); i++) {
            if (settled(level, g, i)) {
                standing++;
            }
        }
        return standing;
    }

    /** A one-line progress report: stage, floor, what blocks it, the lower half and broken cells. */
    public String lensLine(CoreBlockEntity core) {
        StringBuilder line = new StringBuilder("grows by itself: ").append(status(core));
        // Floor progress is shown only while walls grow and the floor walk is not over.
        if (stage == Stage.WALLS && floorNext < geometry(core).floorOrder.size()) {
            line.append(" (the floor ").append(floorNext).append("/").append(geometry(core).floorOrder.size()).append(")");
        }
        if (stage == Stage.HOLLOW) {
            // hollowLayer + 1 is the number of layers still to clear.
            line.append(" (").append(hollowLayer + 1).append(" layers to go)");
        }
        if (core.getLevel() instanceof ServerLevel level) {
            ArrayList<String> waiting = new ArrayList<>();
            // Lists blocked cells that still hold a living entity, at most three in the line, each
            // with the first entity's type and the blocked time in ticks divided by 20.
            for (Map.Entry<Long, Long> entry : blockedSince.entrySet()) {
                BlockPos pos = BlockPos.of(entry.getKey());
                List<LivingEntity> here = standing(level, pos);
                if (here.isEmpty()) {
                    continue;
                }
                waiting.add(here.get(0).getType().toShortString() + " at " + pos.toShortString()
                        + " for " + (clock - entry.getValue()) / 20 + " s");
            }
            if (!waiting.isEmpty()) {
                line.append("; waits for what stands in its way: ")
                        .append(String.join(", ", waiting.subList(0, Math.min(3, waiting.size()))));
            }
        }
        int lowerCount = geometry(core).lower.size();
        if (stage != Stage.NONE && lowerGrown.cardinality() < lowerCount) {
            line.append("; the lower half ").append(lowerGrown.cardinality()).append("/").append(lowerCount);
        }
        // Dug-out cells below the floor count as broken too.
        int broken = brokenSince.size() + lowerBroken.size() + floorBroken.size() + lowerDug.size();
        if (broken > 0) {
            // Time left is that of the oldest record: soonest plus regrowTicks minus clock, in
            // whole seconds, never below 0. With regrowTicks 200, a record from clock 1000 and
            // clock 1150 shows 2 s.
            long soonest = Stream.of(brokenSince.values(), lowerBroken.values(), floorBroken.values(), lowerDug.values())
                    .flatMap(Collection::stream).mapToLong(Long::longValue).min().orElse(clock);
            line.append("; ").append(broken).append(" broken block(s), the first grows back in ")
                    .append(Math.max(0, (soonest + regrowTicks() - clock) / 20)).append(" s");
        }
        if (broken > 0 && core.biomass().tenths() < ColonyBiomass.regrowCost()) {
            line.append(" (each waits for 1 biomass to grow back into an empty cell)");
        }
        return line.toString();
    }

    /**
     * Per-index maps are written as flat long arrays of key, value pairs and the BitSets as their
     * long words; load reads the same keys, so a rename needs both sides.
     */
    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.putString("stage", stage.name());
        tag.putLong("clock", clock);
        tag.putLong("nextWall", nextWall);
        tag.putLong("nextHollow", nextHollow);
        tag.putInt("ring", ring);
        tag.putInt("hollowLayer", hollowLayer);
        tag.putInt("gatesOpen", gatesOpen);
        tag.putLongArray("grown", grown.toLongArray());
        tag.putLongArray("owed", owed.toLongArray());
        long[] broken = new long[brokenSince.size() * 2];
        int at = 0;
        for (Map.Entry<Integer, Long> entry : brokenSince.entrySet()) {
            broken[at++] = entry.getKey();
            broken[at++] = entry.getValue();
        }
        tag.putLongArray("broken", broken);
        long[] blocked = new long[blockedSince.size() * 2];
        at = 0;
        for (Map.Entry<Long, Long> entry : blockedSince.entrySet()) {
            blocked[at++] = entry.getKey();
            blocked[at++] = entry.getValue();
        }
        tag.putLongArray("blocked", blocked);
        tag.putLongArray("lowerGrown", lowerGrown.toLongArray());
        tag.putLongArray("lowerBroken", pairs(lowerBroken));
        tag.putLong("nextLower", nextLower);
        tag.putInt("floorNext", floorNext);
        tag.putLong("nextFloor", nextFloor);
        tag.putBoolean("lowerFilled", lowerFilled);
        tag.putLongArray("floorGrown", floorGrown.toLongArray());
        tag.putLongArray("floorBroken", pairs(floorBroken));
        long[] dug = new long[lowerDug.size() * 2];
        int dugAt = 0;
        for (Map.Entry<Long, Long> entry : lowerDug.entrySet()) {
            dug[dugAt++] = entry.getKey();
            dug[dugAt++] = entry.getValue();
        }
        tag.putLongArray("lowerDug", dug);
        return tag;
    }

    /**
     * Integer keys widen to long here; readPairs narrows them back.
     */
    private static long[] pairs(Map<Integer, Long> map) {
        long[] out = new long[map.size() * 2];
        int at = 0;
        for (Map.Entry<Integer, Long> entry : map.entrySet()) {
            out[at++] = entry.getKey();
            out[at++] = entry.getValue();
        }
        return out;
    }

    private static void readPairs(long[] in, Map<Integer, Long> map) {
        map.clear();
        // A trailing odd element is ignored.
        for (int i = 0; i + 1 < in.length; i += 2) {
            map.put((int) in[i], in[i + 1]);
        }
    }

    public void load(CompoundTag tag) {
        try {
            // A name that is no constant falls back to NONE.
            stage = Stage.valueOf(tag.getString("stage"));
        } catch (IllegalArgumentException ignored) {
            stage = Stage.NONE;
        }
        clock = tag.getLong("clock");
        nextWall = tag.getLong("nextWall");
        nextHollow = tag.getLong("nextHollow");
        ring = tag.getInt("ring");
        hollowLayer = tag.getInt("hollowLayer");
        gatesOpen = tag.getInt("gatesOpen");
        // clear then or, so the final BitSet fields are refilled in place.
        grown.clear();
        grown.or(BitSet.valueOf(tag.getLongArray("grown")));
        owed.clear();
        owed.or(BitSet.valueOf(tag.getLongArray("owed")));
        brokenSince.clear();
        long[] broken = tag.getLongArray("broken");
        for (int i = 0; i + 1 < broken.length; i += 2) {
            brokenSince.put((int) broken[i], broken[i + 1]);
        }
        blockedSince.clear();
        long[] blocked = tag.getLongArray("blocked");
        for (int i = 0; i + 1 < blocked.length; i += 2) {
            blockedSince.put(blocked[i], blocked[i + 1]);
        }
        lowerGrown.clear();
        lowerGrown.or(BitSet.valueOf(tag.getLongArray("lowerGrown")));
        readPairs(tag.getLongArray("lowerBroken"), lowerBroken);
        nextLower = tag.getLong("nextLower");
        // Saves without floorNext: past CREEP the floor walk counts as over (MAX_VALUE); in NONE
        // or CREEP it starts at 0, and CREEP then recomputes it from ring.
        floorNext = tag.contains("floorNext") ? tag.getInt("floorNext")
                : (stage.ordinal() > Stage.CREEP.ordinal() ? Integer.MAX_VALUE : 0);
        nextFloor = tag.getLong("nextFloor");
        lowerFilled = tag.getBoolean("lowerFilled");
        floorGrown.clear();
        floorGrown.or(BitSet.valueOf(tag.getLongArray("floorGrown")));
        readPairs(tag.getLongArray("floorBroken"), floorBroken);
        // A started dome saved without floor bits has its floor taken as laid on the next tick.
        floorLaidInOldSave = !tag.contains("floorGrown") && stage.ordinal() >= Stage.WALLS.ordinal();
        lowerDug.clear();
        long[] dug = tag.getLongArray("lowerDug");
        for (int i = 0; i + 1 < dug.length; i += 2) {
            lowerDug.put(dug[i], dug[i + 1]);
        }
        // lastSound is not saved; setting it a full gap back lets the next sound play at once.
        lastSound = clock - SOUND_GAP_TICKS;
        // The plan is rebuilt on next use, from the core's current seat and id.
        geometry = null;
        // The vein sweep runs again after every load.
        veinsSwept = false;
        sweepTried = false;
        sweptWalls = 0;
        sweptInside = 0;
    }
}
