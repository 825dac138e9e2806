package dev.obriro.entity;

import dev.obriro.block.ColonyVeins;
import dev.obriro.block.InfestedGroundBlock;
import dev.obriro.block.entity.CoreBlockEntity;
import dev.obriro.colony.ColonyBloom;
import dev.obriro.colony.ColonyCarcasses;
import dev.obriro.colony.ColonyChunkTickets;
import dev.obriro.colony.ColonyFires;
import dev.obriro.colony.ColonyLava;
import dev.obriro.colony.ColonyTendrils;
import dev.obriro.colony.ColonyWeather;
import dev.obriro.colony.ColonyWithering;
import dev.obriro.colony.CoreChunkResidency;
import dev.obriro.colony.CoreLinked;
import dev.obriro.config.ColonyConfig;
import dev.obriro.registry.ModBlocks;
import dev.obriro.registry.ModEntities;

import it.unimi.dsi.fastutil.longs.Long2ByteOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2LongOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongArrayFIFOQueue;
import it.unimi.dsi.fastutil.longs.LongHeapPriorityQueue;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Vec3i;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.entity.PartEntity;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3f;

/**
 * A colony worm. It walks a path over living veins and eats the cells it
 * reaches, turning them into veins.
 *
 * <p>Its body is one {@link CoreWormPart} per segment, placed along a spline
 * through the points it has walked.
 */
public final class CoreWormEntity extends LivingEntity implements CoreLinked, ColonyWithering.Withers {

    public static final float HEALTH = 20.0F;

    /** Body segments. */
    public static final int SEGMENTS = 10;

    /** Widest radius of the body, in blocks. */
    public static final double RADIUS_MIDDLE = 0.22;
    /** Radius at the head and tail tips, in blocks. */
    public static final double RADIUS_END = 0.05;

    /** How far out it looks for a living vein to walk back to. */
    public static final int BACK_RANGE = 16;
    /** How far up and down that look reaches. */
    static final int BACK_RANGE_UP = 6;
    /** How long a found vein is trusted before looking again. */
    static final int BACK_LOOK_TICKS = 100;
    public static final double WEAVE_DEPTH = 1.0;
    public static final double WEAVE_LENGTH = 8.0;
    /** No worm stands this close to the core's seat, horizontally. */
    public static final int DOME_REACH = 9;
    /** The ring around the seat it emerges in. */
    static final int EMERGE_NEAR = 11;
    static final int EMERGE_FAR = 17;
    /** Walked points kept behind the head. */
    static final int KEEP_BEHIND = 7;
    /** How often it tries turning before going straight. */
    static final double WANDER_CHANCE = 0.12;

    /** Blocks per second, converted to blocks per tick. */
    public static double speed() {
        // The game runs 20 ticks a second, so 4 blocks a second becomes 0.2 a tick.
        return ColonyConfig.get(ColonyConfig.WORM_SPEED) / 20.0;
    }
    /** Total length, in blocks. */
    public static double length() {
        return ColonyConfig.get(ColonyConfig.WORM_LENGTH);
    }
    /** How far apart the segments sit along the path. */
    public static double spacing() {
        // A length of 5 gives segments 0.5 apart.
        return length() / SEGMENTS;
    }
    /** How far aside and up or down a single step may reach. */
    public static int stepReach() {
        return ColonyConfig.get(ColonyConfig.WORM_STEP_REACH);
    }
    /** How far from lava it keeps. 0 checks only the cell above. */
    public static int lavaMargin() {
        return ColonyConfig.get(ColonyConfig.WORM_LAVA_MARGIN);
    }
    /** Whether it may climb down a face into a drop. */
    public static boolean climbDown() {
        return ColonyConfig.get(ColonyConfig.WORM_CLIMB_DOWN);
    }
    /** The deepest drop it will climb down. */
    public static int climbMax() {
        return ColonyConfig.get(ColonyConfig.WORM_CLIMB_MAX);
    }

    /** Step weights, by how far aside and how far up or down the cell is. */
    private static final double[] ASIDE_WEIGHT = { 6.0, 3.0, 1.0 };  // forward, one aside, two aside
    private static final double[] CLIMB_WEIGHT = { 3.0, 2.0, 1.0 };  // level, one up/down, two up/down

    public static final float BODY_SIZE = 0.25F;

    /** The four horizontal headings: +X, +Z, -X, -Z. */
    static final int[] DX = { 1, 0, -1, 0 };
    /**
     * Heading h + 1 is h turned a quarter, the same turn turnedArounds applies.
     */
    static final int[] DZ = { 0, 1, 0, -1 };

    // -- search kinds ---------------------------------------------------------

    /** Looking for food on the surface. */
    static final int SURFACE = 0;
    /** Digging for food below the surface. */
    static final int DEEP = 1;
    /** Fleeing home to heal. */
    static final int HOME = 2;

    /** Cells expanded per tick, so a search runs across several ticks. */
    static final int SEARCH_PER_TICK = 48;
    /** A search gives up after this many cells. */
    static final int SEARCH_MOST = 16384;
    /** Rest after a fruitless search; doubles with each one in a row, up to eight times. */
    static final int REST_TICKS = 600;
    /** How long after the surface ran dry it digs instead. */
    static final int SURFACE_AGAIN_TICKS = 1200;

    /** How close a worm with a carcass must get to it to heal. */
    static final int TREE_HOME_REACH = 3;
    /** How far above or below home it still counts as home. */
    static final int HOME_UP_DOWN = 4;
    static final long NONE = Long.MIN_VALUE;

    /** How far below home it may dig. */
    public static int digDepth() {
        return ColonyConfig.get(ColonyConfig.WORM_DIG_DEPTH);
    }

    // -- the search -----------------------------------------------------------

    static final int[][] AROUND = around();

    /** Every neighbour, nearest first, and level before down before up. */
    private static int[][] around() {
        // 26 neighbours: 6 share a face, 12 an edge and 8 a corner. The sort is stable, so ties
        // keep the dx, dy, dz loop order.
        var out = new ArrayList<int[]>();
        for (int dx = -1; dx <= 1; dx++) {
            for (int dy = -1; dy <= 1; dy++) {
                for (int dz = -1; dz <= 1; dz++) {
                    if (dx != 0 || dy != 0 || dz != 0) out.add(new int[] { dx, dy, dz });
                }
            }
        }
        out.sort(Comparator.<int[]>comparingInt(o -> Math.abs(o[0]) + Math.abs(o[1]) + Math.abs(o[2]))
                .thenComparingInt(o -> o[1] == 0 ? 0 : o[1] < 0 ? 1 : 2));  // level, then down, then up
        return out.toArray(new int[0][]);
    }

    /**
     * {@link #AROUND}, also ordered by bearing, and rotated to each of the four
     * quarter turns.
     */
    static final int[][][] AROUND_TURNED = turnedArounds();

    private static int[][][] turnedArounds() {
        var base = new ArrayList<>(List.of(AROUND));
        // The bearing is atan2(dz, dx) in whole degrees, 0 to 359, so within a tier the level
        // cells run +X, +Z, -X, -Z. Straight up and straight down sort as bearing 0.
        base.sort(Comparator.<int[]>comparingInt(o -> Math.abs(o[0]) + Math.abs(o[1]) + Math.abs(o[2]))
                .thenComparingInt(o -> o[1] == 0 ? 0 : o[1] < 0 ? 1 : 2)
                .thenComparingLong(o -> o[0] == 0 && o[2] == 0 ? 0L
                        : Math.floorMod(Math.round(Math.toDegrees(Math.atan2(o[2], o[0]))), 360L)));
        var out = new int[4][base.size()][];
        for (int turn = 0; turn < 4; turn++) {
            for (int i = 0; i < base.size(); i++) {
                int dx = base.get(i)[0], dz = base.get(i)[2];
                // Each turn maps (dx, dz) to (-dz, dx): (1,0) → (0,1) → (-1,0) → (0,-1), the same
                // order as DX and DZ. So turn t carries heading 0 onto heading t.
                for (int k = 0; k < turn; k++) {
                    int d = dx;
                    dx = -dz;
                    dz = d;
                }
                out[turn][i] = new int[] { dx, base.get(i)[1], dz };
            }
        }
        return out;
    }

    // -- the claim board ------------------------------------------------------

    /** The cells worms in each level have claimed to eat, by the claiming worm's id. */
    private static final Map<ServerLevel, Long2IntOpenHashMap> CLAIMS = new WeakHashMap<>();
    /** The claim map's value for an unclaimed cell. */
    private static final int NO_CLAIM = Integer.MIN_VALUE;

    private static final EntityDataAccessor<Boolean> DATA_WITHERING =
            SynchedEntityData.defineId(CoreWormEntity.class, EntityDataSerializers.BOOLEAN);

    /** The whole path, sent as one tag. */
    private static final EntityDataAccessor<CompoundTag> DATA_PATH =
            SynchedEntityData.defineId(CoreWormEntity.class, EntityDataSerializers.COMPOUND_TAG);

    /** Set while snow slows it. */
    private static final EntityDataAccessor<Boolean> DATA_SNOWED =
            SynchedEntityData.defineId(CoreWormEntity.class, EntityDataSerializers.BOOLEAN);

    /** How far it has sunk into the ground, 0 up to {@link #SINK_DEPTH}. See {@link ColonyBloom}. */
    private static final EntityDataAccessor<Float> DATA_SINK =
            SynchedEntityData.defineId(CoreWormEntity.class, EntityDataSerializers.FLOAT);

    /** How deep it sinks when a bloom hushes it. */
    public static final float SINK_DEPTH = 2.5F;
    /** Blocks per tick it sinks or rises. */
    public static final float SINK_STEP = 0.06F;

    /** The wither clock; see {@link ColonyWithering}. */
    private final ColonyWithering.Clock wither = new ColonyWithering.Clock(this, DATA_WITHERING);

    /** Death particle colours. */
    private static final Vector3f TENDRIL = new Vector3f(0.18F, 0.08F, 0.24F);
    private static final Vector3f MAGENTA = new Vector3f(0.831F, 0.235F, 0.961F);

    private final CoreWormPart[] parts = new CoreWormPart[SEGMENTS];

    private BlockPos corePos;
    private UUID coreId;
    /** The carcass it belongs to, or null for one of the core's own. */
    @Nullable
    private BlockPos home;
    /** Which slot it fills; -1 for none. */
    private int slot = -1;
    private int seed;

    /**
     * The path it has walked. Point {@code i} is spine step {@code first + i};
     * {@code cells} and {@code faces} line up with it, holding {@code null} and
     * {@code -1} where a point has no cell or face.
     */
    private final List<Vec3> points = new ArrayList<>();
    private final List<BlockPos> cells = new ArrayList<>();
    /** The heading a point hangs on a face in, or -1. */
    private final List<Integer> faces = new ArrayList<>();
    /**
     * The spine step of points[0]. trim raises it as old points are dropped.
     */
    private int first;
    /** How far along the path the head is, in points. */
    private double head;
    /** Last tick's, so the renderer can interpolate. */
    private double headO;
    /** Index into {@link #DX} and {@link #DZ}. */
    private int heading;

    /** True when the path could not be extended. */
    private boolean bound;
    /**
     * Cells it has eaten; saved, unlike the counters below.
     */
    private int converted;
    /** How many cells it laid to join steps that did not touch. */
    private int bridged;
    /** True while it walks off living veins. */
    private boolean offTrail;
    /** The living vein it heads back to while {@link #offTrail} is set. */
    @Nullable
    private BlockPos backTo;
    /** When {@link #backTo} was looked up, or -1. */
    private long backToAt = -1;

    /**
     * Saved. 0 means unset, and it is derived again from coreId and seed when the worm next
     * emerges.
     */
    private long wanderSeed;
    /** Drives its turns; seeded from {@link #wanderSeed}. */
    private Random wander = new Random();

    // -- thinking -------------------------------------------------------------

    /** The route to its next target, with the target last when it eats. */
    private final ArrayDeque<BlockPos> plan = new ArrayDeque<>();
    /** Targets already on the path and not yet reached. */
    private final ArrayList<BlockPos> pending = new ArrayList<>(2);
    /** The claimed target at the end of {@link #plan}. */
    @Nullable
    private BlockPos planTarget;
    /** Where a fleeing worm is heading to heal. */
    @Nullable
    private BlockPos homeAt;
    /** The last target it failed to eat, skipped by the next search. */
    @Nullable
    private BlockPos lastFailed;
    @Nullable
    private Search search;

    /** The last surface search found nothing. */
    private boolean surfaceDone;
    /**
     * When surfaceDone was set; DEEP is chosen only within SURFACE_AGAIN_TICKS of it.
     */
    private long surfaceDoneAt;
    /** Resting until this game time. */
    private long restUntil;
    /** True once it has been hurt, until it is home and healed. */
    private boolean fleeing;

    /** The cell it last ate. Not saved. */
    @Nullable
    private BlockPos lastEaten;
    /** Counters, not saved. */
    private int searches;
    private int heals;
    /** Fruitless searches in a row. Not saved. */
    private int restStreak;

    public CoreWormEntity(EntityType<? extends CoreWormEntity> type, Level level) {
        super(type, level);
        setNoGravity(true);
        noPhysics = true;  // it moves along its own path
        for (int i = 0; i < parts.length; i++) parts[i] = new CoreWormPart(this, i, partSize(i));
        // Reserves ids for the parts right after its own.
        setId(ENTITY_COUNTER.getAndAdd(parts.length + 1) + 1);
    }

    @Override
    public void setId(int id) {
        super.setId(id);
        if (parts == null) return;  // called from the super constructor before the fields exist
        // Parts take the ids right after the worm's own. If the counter stood at 100, the
        // constructor's getAndAdd(11) makes the worm 101 and its ten parts 102 to 111. Any later
        // setId moves the parts along with it.
        for (int i = 0; i < parts.length; i++) parts[i].setId(id + i + 1);
    }

    public static AttributeSupplier.Builder createAttributes() {
        return LivingEntity.createLivingAttributes()
                .add(Attributes.MAX_HEALTH, HEALTH)
                .add(Attributes.KNOCKBACK_RESISTANCE, 1.0)
                .add(Attributes.EXPLOSION_KNOCKBACK_RESISTANCE, 1.0);
    }

    /** Grows one of the core's own worms on the ring around its seat. */
    @Nullable
    public static CoreWormEntity grow(ServerLevel level, CoreBlockEntity core, int slot, int seed) {
        var start = emergeCell(level, core, seed);
        if (start == null) return null;
        return growAt(level, core, slot, seed, start[0], start[1].getX(), wanderSeed(core.coreId(), seed));
    }

    /** A worm for display only, laid along the given path. */
    public static CoreWormEntity forShowcase(ServerLevel level, List<Vec3> path, boolean withered) {
        var worm = ModEntities.WORM.create(level);
        worm.addTag("core_colony_alone");
        for (var point : path) {
            worm.points.add(point);
            worm.cells.add(null);
            worm.faces.add(-1);
        }
        // The head is at the last point, so the body trails back along the whole path.
        worm.head = worm.headO = path.size() - 1;
        var tip = worm.curve(worm.head);
        // The entity sits 0.125 below the path point, and every position update uses the same
        // offset.
        worm.moveTo(tip.x, tip.y - 0.125, tip.z, 0, 0);
        worm.syncPath();
        worm.placeParts(true);
        if (withered) worm.wither.holdForShowcase();
        return worm;
    }

    @Nullable
    public static CoreWormEntity growAt(ServerLevel level, CoreBlockEntity core, int slot, int seed,
                                        BlockPos cell, int heading, long wanderSeed) {
        var worm = ModEntities.WORM.create(level);
        if (worm == null) return null;

        worm.corePos = core.seat().immutable();
        worm.coreId = core.coreId();
        worm.slot = slot;
        worm.seed = seed;
        worm.wanderSeed = wanderSeed;
        worm.wander = new Random(wanderSeed);
        // The path is laid before the entity joins the level, so it spawns with a body and a
        // synced path.
        worm.emergeAt(level, core, cell, heading);
        return level.addFreshEntity(worm) ? worm : null;
    }

    @Nullable
    public static CoreWormEntity growFromEgg(ServerLevel level, CoreBlockEntity core, int seed,
                                             BlockPos cell, int heading) {
        return growAt(level, core, -1, seed, cell, heading, wanderSeed(core.coreId(), seed));
    }

    /**
     * A cell on the ring around the seat to come out at, and the heading to walk
     * out on, carried in the x of the second position.
     */
    @Nullable
    static BlockPos[] emergeCell(ServerLevel level, CoreBlockEntity core, int seed) {
        // trip is fixed at 0, so the same core and seed always give the same bearing.
        float bearing = bearing(core.coreId(), seed, 0);
        BlockPos c = core.seat();
        // Eight bearings 45° apart, starting from the worm's own.
        for (int turn = 0; turn < 8; turn++) {
            double angle = bearing + turn * Math.PI / 4;
            for (int out = EMERGE_NEAR; out <= EMERGE_FAR; out++) {
                // Seat x 100, angle 0 and out 11 gives x 111.
                int x = c.getX() + (int) Math.round(Math.cos(angle) * out);
                int z = c.getZ() + (int) Math.round(Math.sin(angle) * out);
                if (!level.hasChunkAt(new BlockPos(x, c.getY(), z))) continue;
                // ground() is the first free y, so one below it is the column's top block.
                var cell = new BlockPos(x, ground(level, x, z) - 1, z);
                if (viable(level, core, cell) && onTheVeins(level, core, cell))
                    return new BlockPos[] { cell, new BlockPos(headingOf(angle), 0, 0) };
            }
        }
        // Once the tendrils have started, no ring cell means no emergence this time. Before that,
        // mouth grows the veins out toward the ring.
        return core.tendrils().started() ? null : mouth(level, core, seed);
    }

    /**
     * Before the tendrils have started: follows living veins out from the dome's
     * edge, lays the next cell where they stop, and gives a cell only once they
     * reach the emerge ring.
     */
    @Nullable
    static BlockPos[] mouth(ServerLevel level, CoreBlockEntity core, int seed) {
        float bearing = bearing(core.coreId(), seed, 0);
        BlockPos c = core.seat();
        for (int turn = 0; turn < 8; turn++) {
            double angle = bearing + turn * Math.PI / 4;
            int out = DOME_REACH;
            // Runs from the dome's edge (9) to the ring's inner edge (11). Living veins move it
            // outward, and the first non-vein cell is where it spreads.
            while (out <= EMERGE_NEAR) {
                int x = c.getX() + (int) Math.round(Math.cos(angle) * out);
                int z = c.getZ() + (int) Math.round(Math.sin(angle) * out);
                if (!level.hasChunkAt(new BlockPos(x, c.getY(), z))) break;
                var cell = new BlockPos(x, ground(level, x, z) - 1, z);
                var state = level.getBlockState(cell);
                if (state.is(ColonyVeins.TAG) && !InfestedGroundBlock.dead(state)) {
                    // A cell is given only at 11 out; veins ending at 9 or 10 get one more vein
                    // instead.
                    if (out == EMERGE_NEAR && viable(level, core, cell))
                        return new BlockPos[] { cell, new BlockPos(headingOf(angle), 0, 0) };
                    out++;
                    continue;
                }
                // One vein is laid per call, and a successful spread ends the call with no cell,
                // so the veins grow outward a cell at a time over repeated calls.
                if (core.tendrils().spreadCell(core, level, cell)) return null;
                // A failed spread gives up this bearing and tries the next.
                break;
            }
        }
        return null;
    }

    /** A living vein, or a cell touching the veins. */
    static boolean onTheVeins(ServerLevel level, CoreBlockEntity core, BlockPos cell) {
        var state = level.getBlockState(cell);
        return state.is(ColonyVeins.TAG) && !InfestedGroundBlock.dead(state)
                || ColonyTendrils.touchesVeins(core, level, cell);
    }

    /** The nearest of the four headings to an angle. */
    static int headingOf(double angle) {
        // Counts rounded quarter turns: π gives 2 (-X), and -π/2 gives -1, which wraps to 3 (-Z).
        return Math.floorMod((int) Math.round(angle / (Math.PI / 2)), 4);
    }

    /** The bearing a worm sets out on, from its core and seed. */
    public static float bearing(UUID coreId, int seed, int trip) {
        long id = coreId == null ? 0 : coreId.getMostSignificantBits() ^ coreId.getLeastSignificantBits();
        // Multiplication binds tighter than ^, so this is id ^ (seed·k1) ^ (trip·k2), computed in
        // long.
        var random = new Random(id ^ seed * -7046029254386353131L ^ trip * -4417276706812531889L);
        return (float) (random.nextDouble() * Math.PI * 2);
    }

    /** The seed of its wandering, from its core and seed. */
    static long wanderSeed(@Nullable UUID coreId, int seed) {
        long id = coreId == null ? 0 : coreId.getMostSignificantBits()
                ^ Long.rotateLeft(coreId.getLeastSignificantBits(), 17);
        return id ^ seed * -3335678366873096957L ^ 0x57EAD1E5L;
    }

    /** A worm belonging to a carcass. The index spreads them around it. */
    @Nullable
    public static CoreWormEntity growAtCarcass(ServerLevel level, CoreBlockEntity core, BlockPos carcass, int index, int of) {
        // Truncated to int, so the same carcass and index always give the same seed.
        int seed = (int) (carcass.asLong() * 31 + index);
        var start = emergeNearCarcass(level, core, carcass, index, of);
        if (start == null) return null;

        var worm = ModEntities.WORM.create(level);
        if (worm == null) return null;

        worm.corePos = core.seat().immutable();
        worm.coreId = core.coreId();
        worm.home = carcass.immutable();
        worm.slot = index;
        worm.seed = seed;
        worm.wanderSeed = wanderSeed(core.coreId(), seed);
        worm.wander = new Random(worm.wanderSeed);
        worm.emergeAt(level, core, start[0], start[1].getX());
        return level.addFreshEntity(worm) ? worm : null;
    }

    /** Where a carcass's worm comes out: up to three blocks from it, spread around it by slot. */
    @Nullable
    static BlockPos[] emergeNearCarcass(ServerLevel level, CoreBlockEntity core, BlockPos carcass, int slot, int of) {
        // Slots spread evenly around the carcass, so slot 1 of 4 sits a quarter turn on. The
        // carcass position adds a fixed 0 to 359 degree offset.
        double bearing = (Math.PI * 2 * slot / Math.max(1, of)) + (Math.floorMod(carcass.asLong(), 360L)) * Math.PI / 180;
        for (int turn = 0; turn < 8; turn++) {
            double angle = bearing + turn * Math.PI / 4;
            for (int out = 1; out <= 3; out++) {
                int x = carcass.getX() + (int) Math.round(Math.cos(angle) * out);
                int z = carcass.getZ() + (int) Math.round(Math.sin(angle) * out);
                if (!level.hasChunkAt(new BlockPos(x, carcass.getY(), z))) continue;
                var cell = ColonyCarcasses.groundOf(level, carcass, x, z);
                if (cell == null) continue;
                if (viableNear(level, core, carcass, cell) && onTheVeins(level, core, cell))
                    return new BlockPos[] { cell, new BlockPos(headingOf(angle), 0, 0) };
            }
        }
        return null;
    }

    private void emergeAt(ServerLevel level, CoreBlockEntity core, BlockPos cell, int heading) {
        points.clear();
        cells.clear();
        first = 0;
        headO = head = 0;
        this.heading = heading;
        bound = false;
        faces.clear();
        offTrail = false;
        backTo = null;

        dropPlan();
        search = null;
        // Pending targets are unclaimed before the list is cleared; the other order would leave
        // their claims on the board.
        unclaimPending();
        pending.clear();
        lastFailed = null;
        homeAt = null;

        // Two points to start with: the middle of the cell, then over it.
        points.add(new Vec3(cell.getX() + 0.5, cell.getY() + 0.5, cell.getZ() + 0.5));
        cells.add(null);
        faces.add(-1);
        // The second point is spine step first + 1, the first one over the cell.
        points.add(pointOf(cell, first + 1));
        cells.add(cell.immutable());
        faces.add(-1);

        ensureAhead(level, core);
        var tip = curve(head);
        moveTo(tip.x, tip.y - 0.125, tip.z, 0, 0);
        syncPath();
        placeParts(true);
    }

    // ---- state --------------------------------------------------------------

    public int slot() { return slot; }

    /** The carcass it belongs to, or null for one of the core's own. */
    @Nullable
    public BlockPos home() { return home; }

    /** Moves a carcass's worm to a new carcass. Does nothing to one of the core's own. */
    public void rehome(BlockPos carcass) {
        if (home != null) home = carcass.immutable();
    }

    public int heading() { return heading; }

    /** How many cells it has eaten. */
    public int converted() { return converted; }

    /** How many cells it laid to join steps. */
    public int bridged() { return bridged; }

    /** Whether it has at least two points. */
    public boolean hasBody() {
        return points.size() >= 2;
    }

    public int points() {
        return points.size();
    }

    /** The spine step of the first point. */
    public int first() {
        return first;
    }

    /** How far along its path the head is, in points. */
    public double head() {
        return head;
    }

    public double head(float partialTick) {
        return Mth.lerp(partialTick, headO, head);
    }

    /** Where its head is, counted in spine steps. */
    public int stepsTaken() {
        return first + Mth.floor(head);
    }

    public Vec3 point(int i) {
        return points.get(i);
    }

    @Nullable
    public BlockPos cell(int i) {
        return cells.get(i);
    }

    public int face(int i) {
        return i < faces.size() ? faces.get(i) : -1;
    }

    public boolean offTrail() { return offTrail; }

    @Nullable
    public BlockPos backTo() { return backTo; }

    public CoreWormPart[] parts() {
        return parts;
    }

    public boolean fleeing() { return fleeing; }

    public boolean resting() {
        return level().getGameTime() < restUntil;
    }

    public boolean digging() { return surfaceDone; }

    public int searches() { return searches; }

    public int heals() { return heals; }

    /** The first target on its path it has not reached yet, if any. */
    @Nullable
    public BlockPos eating() {
        return pending.isEmpty() ? null : pending.get(0);
    }

    /** Everything it is about to eat. */
    public List<BlockPos> claims() {
        var out = new ArrayList<BlockPos>(pending.size() + 1);
        out.addAll(pending);
        if (planTarget != null) out.add(planTarget);
        return out;
    }

    @Nullable
    public BlockPos lastEaten() {
        return lastEaten;
    }

    // ---- geometry -----------------------------------------------------------

    /** How high above a cell's top point {@code n} of the path runs; a wave with a period of eight points. */
    public static double weave(int n) {
        // top is the body's widest radius. middle = -0.39 and swing = 0.61, so the offset runs
        // from -1.0 to 0.22. At n = 2 the point is 1.22 above the cell's base, which puts the
        // body's underside level with the cell's top. At n = 6 it sits at the cell's base, inside
        // the block. n = 0 gives 0.61.
        double top = RADIUS_MIDDLE;
        double middle = (top - WEAVE_DEPTH) / 2;
        double swing = (top + WEAVE_DEPTH) / 2;
        return middle + swing * Math.sin(Math.PI / 4 * n);
    }

    /** The point over a cell, for spine step {@code n}. */
    static Vec3 pointOf(BlockPos cell, int n) {
        // n is the spine step, not the list index, so the wave keeps its phase when trim drops old
        // points.
        return new Vec3(cell.getX() + 0.5, cell.getY() + 1.0 + weave(n), cell.getZ() + 0.5);
    }

    /** The point beside a face block, out toward heading {@code h}. */
    public static Vec3 facePointOf(BlockPos face, int h) {
        // 0.72 = 0.5 + 0.22: the point sits RADIUS_MIDDLE out from the block's side, at its
        // mid-height.
        double out = 0.72;
        return new Vec3(face.getX() + 0.5 + DX[h] * out, face.getY() + 0.5, face.getZ() + 0.5 + DZ[h] * out);
    }

    // ---- viability ----------------------------------------------------------

    /** The top of the ground in a column, ignoring leaves and going below logs. */
    public static int ground(ServerLevel level, int x, int z) {
        int y = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
        while (y > level.getMinBuildHeight() && level.getBlockState(new BlockPos(x, y - 1, z)).is(BlockTags.LOGS)) y--;
        return y;
    }

    /** Whether a carcass's worm may stand here: within range of the carcass, outside the dome, on open ground. */
    public static boolean viableNear(ServerLevel level, CoreBlockEntity core, BlockPos carcass, BlockPos cell) {
        if (level.isOutsideBuildHeight(cell) || !level.hasChunkAt(cell)) return false;
        int hx = cell.getX() - carcass.getX(), hz = cell.getZ() - carcass.getZ();
        int range = ColonyCarcasses.wormRange();
        // A circle of wormRange() around the carcass, measured horizontally only.
        if (hx * hx + hz * hz > range * range) return false;
        BlockPos c = core.seat();
        int dx = cell.getX() - c.getX(), dz = cell.getZ() - c.getZ();
        // On or inside the radius-9 circle is the dome: 9 east is refused and 10 east allowed,
        // while (6, 7) gives 85 and is allowed.
        if (dx * dx + dz * dz <= DOME_REACH * DOME_REACH) return false;
        return openGround(level, core, cell);
    }

    /** Whether one of the core's own worms may stand here: outside the dome, in a claimed chunk, on open ground. */
    public static boolean viable(ServerLevel level, CoreBlockEntity core, BlockPos cell) {
        if (level.isOutsideBuildHeight(cell) || !level.hasChunkAt(cell)) return false;
        BlockPos c = core.seat();
        int dx = cell.getX() - c.getX(), dz = cell.getZ() - c.getZ();
        if (dx * dx + dz * dz <= DOME_REACH * DOME_REACH) return false;
        var chunk = new ChunkPos(cell);
        var home = new ChunkPos(c);
        int size = CoreChunkResidency.radius();
        // A square of chunks around the seat's chunk, then the claim itself.
        if (Math.abs(chunk.x - home.x) > size || Math.abs(chunk.z - home.z) > size) return false;
        if (!core.claims().claimed(chunk)) return false;
        return openGround(level, core, cell);
    }

    /** Dry vein or natural ground with open space and no fire over it, clear of lava. */
    private static boolean openGround(ServerLevel level, CoreBlockEntity core, BlockPos cell) {
        var state = level.getBlockState(cell);
        if (!state.getFluidState().isEmpty()) return false;
        if (!state.is(ColonyVeins.TAG) && !ColonyTendrils.naturalGround(core, level, cell, state)) return false;
        var over = level.getBlockState(cell.above());
        return ColonyTendrils.openOver(over) && !ColonyFires.fire(over) && clearOfLava(level, cell);
    }

    /** No lava within the configured margin, or over the cell when the margin is 0. */
    static boolean clearOfLava(ServerLevel level, BlockPos cell) {
        int margin = lavaMargin();
        // A margin of 0 tests only the cell above.
        return margin <= 0 ? !ColonyLava.lava(level.getBlockState(cell.above()))
                : !ColonyLava.lavaNear(level, cell, margin, 1, 2);
    }

    /** True if the cell is loaded, open and not burning. */
    private static boolean open(ServerLevel level, BlockPos pos) {
        if (level.isOutsideBuildHeight(pos) || !level.hasChunkAt(pos)) return false;
        var state = level.getBlockState(pos);
        return ColonyTendrils.openOver(state) && !ColonyFires.fire(state);
    }

    /** Whether it may hang on this block while climbing down: dry vein or natural ground, clear of lava. */
    private static boolean faceBlock(ServerLevel level, CoreBlockEntity core, BlockPos pos) {
        if (level.isOutsideBuildHeight(pos) || !level.hasChunkAt(pos)) return false;
        var state = level.getBlockState(pos);
        if (!state.getFluidState().isEmpty()) return false;
        if (!state.is(ColonyVeins.TAG) && !ColonyTendrils.naturalGround(core, level, pos, state)) return false;
        return clearOfLava(level, pos);
    }

    // ---- shape --------------------------------------------------------------

    /** The body's radius at a fraction along it. */
    public static double radius(double along) {
        // along 0 and 1 give RADIUS_END (0.05) and 0.5 gives RADIUS_MIDDLE (0.22). The 0.7 power
        // keeps the body thicker toward the ends than a plain sine.
        double s = Math.sin(Math.PI * Mth.clamp(along, 0.0, 1.0));
        return RADIUS_END + (RADIUS_MIDDLE - RADIUS_END) * Math.pow(s, 0.7);
    }

    /** The hitbox size of a segment. */
    static float partSize(int i) {
        // Part 0 sits at 0.05 along, with radius ≈ 0.096 and size ≈ 0.31. Part 4 at 0.45 has
        // radius ≈ 0.218 and size ≈ 0.56. The clamp keeps every box between 0.30 and 0.60.
        double along = (i + 0.5) / SEGMENTS;
        return (float) Mth.clamp(radius(along) * 2 + 0.12, 0.30, 0.60);
    }

    // ---- data ---------------------------------------------------------------

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(DATA_WITHERING, false);
        builder.define(DATA_PATH, new CompoundTag());
        builder.define(DATA_SNOWED, false);
        builder.define(DATA_SINK, 0F);
    }

    /** How far it is sunk, in blocks, 0 on the surface. */
    public float sunk() {
        return entityData.get(DATA_SINK);
    }

    @Override
    public void onSyncedDataUpdated(EntityDataAccessor<?> key) {
        super.onSyncedDataUpdated(key);
        // Called from the super constructor before the fields exist.
        if (wither != null) wither.synced(key);
        if (points == null || !level().isClientSide || !DATA_PATH.equals(key)) return;
        var tag = entityData.get(DATA_PATH);
        // A tag without points, such as the initial empty one, is ignored.
        if (!tag.contains("p")) return;

        int f = tag.getInt("f");
        double server = tag.getDouble("h");
        boolean had = points.size() >= 2;
        // Its own head, renumbered to the new path.
        double mine = head + (this.first - f), mineO = headO + (this.first - f);

        // An example of the renumbering above: local first 10 with head 3.4 is spine step 13.4, so
        // with the server's f = 12 it becomes 1.4.
        points.clear();
        readPath(tag.getLongArray("p"));
        first = f;
        // An empty path clamps to 0.
        int last = Math.max(0, points.size() - 1);
        // Keeps its own head unless it has drifted half a point from the server's.
        if (!had || Math.abs(mine - server) > 0.5) headO = head = Mth.clamp(server, 0, last);
        else {
            head = Mth.clamp(mine, 0, last);
            headO = Mth.clamp(mineO, 0, last);
        }
    }

    @Override
    public ColonyWithering.Clock obriRo$wither() {
        return wither;
    }

    @Override
    public boolean obriRo$withersInEveryStage() {
        return true;
    }

    // ---- tick ---------------------------------------------------------------

    @Override
    public void tick() {
        // When the wither clock reports true, the rest of the tick is skipped, including chunk
        // tickets and movement.
        if (wither.tick()) return;
        ColonyChunkTickets.keep(this, obriRo$getCoreId());
        super.tick();
        // Snow is sampled once a second on the server and synced, so both sides move at the same
        // speed.
        if (level() instanceof ServerLevel snow && tickCount % 20 == 0) {
            entityData.set(DATA_SNOWED, ColonyWeather.wormFactor(snow, blockPosition()) < 1.0);
        }

        if (level() instanceof ServerLevel server) {
            serverStep(server);
        } else {
            // The client moves its own head between path syncs; onSyncedDataUpdated pulls it back
            // when it drifts.
            headO = head;
            head = advanced(head);
        }
        placeParts(false);
    }

    private void serverStep(ServerLevel server) {
        if (!isAlive()) return;
        setDeltaMovement(Vec3.ZERO);

        // While a bloom hushes it, it sinks and does nothing else; after, it rises first.
        float sink = sunk();
        if (ColonyBloom.hushes(coreId, server)) {
            // Sinking 2.5 blocks at 0.06 a tick takes 42 ticks, and rising takes as many. While it
            // is sunk at all, the head does not move.
            if (sink < SINK_DEPTH) entityData.set(DATA_SINK, Math.min(SINK_DEPTH, sink + SINK_STEP));
            var down = curve(head);
            setPos(down.x, down.y - 0.125, down.z);
            return;
        }
        if (sink > 0) {
            entityData.set(DATA_SINK, Math.max(0, sink - SINK_STEP));
            var up = curve(head);
            setPos(up.x, up.y - 0.125, up.z);
            return;
        }

        var core = obriRo$getCore(server).orElse(null);
        if (core == null) return;
        // Gone once its core or carcass no longer counts it as its own.
        if (tickCount % 20 == 0) {
            var owns = home == null
                    ? core.worms().owns(this)
                    : core.carcasses().ownsWorm(getUUID());
            // discard goes through remove, which releases its claims.
            if (!owns) { discard(); return; }
        }

        if (points.size() < 2) {
            // No body yet: try to emerge once a second.
            if (tickCount % 20 != 1) return;
            var start = home == null ? emergeCell(server, core, seed) : emergeNearCarcass(server, core, home, slot, 1);
            if (start == null) return;
            // 0 means unset, as in a tag without WanderSeed.
            if (wanderSeed == 0) wanderSeed = wanderSeed(coreId, seed);
            wander = new Random(wanderSeed);
            emergeAt(server, core, start[0], start[1].getX());
            return;
        }

        // Keeps two points ahead of the head. On the network it plans; off it, it
        // wanders, and once blocked it retries once a second.
        boolean changed = false;
        // Fewer than two points ahead of the head, and not resting.
        if (points.size() - 1 < Mth.floor(head) + 2 && server.getGameTime() >= restUntil) {
            boolean onVeins = onNetwork(server, core, cells.get(cells.size() - 1));
            if (onVeins && plan.isEmpty()) think(server, core);
            // Off the network and blocked, it retries once a second. On the network with no plan
            // it does not extend, so the head stops at the path's end while a search runs.
            if (!plan.isEmpty() || !onVeins && (!bound || tickCount % 20 == 0)) changed = ensureAhead(server, core);
        }
        headO = head;
        int before = Mth.floor(head);
        head = advanced(head);
        int at = Mth.floor(head);
        // Each point crossed this tick is arrived at, in order.
        for (int j = before + 1; j <= at; j++) arrive(server, core, j);
        // Points are trimmed only after the head has moved to a new point, and such a move always
        // resyncs the path.
        if (at != before) { trim(); changed = true; }
        if (changed) syncPath();

        var pos = curve(head);
        setPos(pos.x, pos.y - 0.125, pos.z);
    }

    /** The head moved on by one tick's speed, measured along the current stretch of path. */
    private double advanced(double from) {
        int last = points.size() - 1;
        if (last < 1) return 0;
        // Speed is in blocks and head is in points, so it divides by the current segment's length,
        // floored at 0.5. At 0.1 blocks a tick, a 1-block segment takes 10 ticks, and a 0.2-block
        // one counts as 0.5 and takes 5. The head never passes the last point.
        int i = Math.min(Mth.floor(from), last - 1);
        double length = Math.max(0.5, points.get(i).distanceTo(points.get(i + 1)));
        return Math.min(from + speedNow() / length, last);
    }

    /** Half speed in snow. */
    public double speedNow() {
        return entityData.get(DATA_SNOWED) ? speed() * 0.5 : speed();
    }

    public boolean snowed() {
        return entityData.get(DATA_SNOWED);
    }

    /** What happens when the head reaches point {@code j}. */
    private void arrive(ServerLevel server, CoreBlockEntity core, int j) {
        // Out-of-range indexes and points without a cell (the emerge point, showcase points) do
        // nothing.
        if (j < 0 || j >= cells.size()) return;
        var cell = cells.get(j);
        if (cell == null) return;
        // A fleeing worm eats nothing.
        if (!fleeing) {
            // The bridge is laid before eating, between the previous cell and this one.
            var from = j > 0 ? cells.get(j - 1) : null;
            if (from != null) bridge(server, core, from, cell);
            if (eat(server, core, cell)) {
                converted++;
                lastEaten = cell;
                lastFailed = null;
                restStreak = 0;
            } else if (pending.contains(cell)) {
                lastFailed = cell;
            }
        }
        // The target leaves pending and loses its claim even when it was not eaten, or the worm is
        // fleeing.
        if (pending.remove(cell)) unclaim(cell);
        if (fleeing && cell.equals(homeAt)) healAtHome();

        var now = server.getBlockState(cell);
        // A carcass's worm counts dead veins as trail, while the core's own count only living
        // ones. Drained logs count for both.
        if (now.is(ColonyVeins.TAG) && (home != null || !InfestedGroundBlock.dead(now)) || now.is(ModBlocks.DRAINED_LOG)) {
            offTrail = false;
            backTo = null;
        } else if (!offTrail) {
            offTrail = true;
            backToAt = -1;   // look for a vein again
        }
    }

    /**
     * Lays one vein between two cells that do not touch, nearest the middle
     * first, unless the far cell already touches the veins.
     */
    private void bridge(ServerLevel server, CoreBlockEntity core, BlockPos from, BlockPos to) {
        int dx = to.getX() - from.getX(), dy = to.getY() - from.getY(), dz = to.getZ() - from.getZ();
        if (Math.abs(dx) <= 1 && Math.abs(dy) <= 1 && Math.abs(dz) <= 1) return;
        if (ColonyTendrils.touchesVeins(core, server, to)) return;
        var between = new ArrayList<BlockPos>();
        // The box holds the cells within one of both ends on every axis. From x = 0 to x = 2 only
        // x = 1 remains. Ends 3 or more apart on any axis leave the box empty, and nothing is
        // laid.
        for (int x = Math.max(from.getX(), to.getX()) - 1; x <= Math.min(from.getX(), to.getX()) + 1; x++)
            for (int y = Math.max(from.getY(), to.getY()) - 1; y <= Math.min(from.getY(), to.getY()) + 1; y++)
                for (int z = Math.max(from.getZ(), to.getZ()) - 1; z <= Math.min(from.getZ(), to.getZ()) + 1; z++)
                    between.add(new BlockPos(x, y, z));
        double mx = (from.getX() + to.getX()) / 2.0, my = (from.getY() + to.getY()) / 2.0, mz = (from.getZ() + to.getZ()) / 2.0;
        between.sort(Comparator.<BlockPos>comparingDouble(c -> {
            double ex = c.getX() - mx, ey = c.getY() - my, ez = c.getZ() - mz;
            return ex * ex + ey * ey + ez * ez;
        }).thenComparingInt(Vec3i::getY));   // lower first
        for (var cell : between) {
            if (!clearOfLava(server, cell)) continue;
            if (core.tendrils().spreadCell(core, server, cell)) { bridged++; return; }
        }
    }

    /**
     * Extends the path to two points ahead of the head: along the plan, then
     * onto a neighbouring vein, then by a step of its own. Reports whether it
     * added anything.
     */
    private boolean ensureAhead(ServerLevel server, CoreBlockEntity core) {
        boolean added = false;
        // bound is reset on each call and set again only when the path stops at the network or no
        // step exists.
        bound = false;
        while (points.size() - 1 < Mth.floor(head) + 2) {
            var from = cells.get(cells.size() - 1);
            if (!plan.isEmpty()) {
                var to = plan.peekFirst();
                boolean eats = to.equals(planTarget);
                // The next plan cell must touch the path's end and still be loaded. The target
                // must still be edible, and any other cell still travelable.
                if (touching(from, to)
                        && server.hasChunkAt(to) && (eats ? edible(server, core, to, server.getBlockState(to)) : travel(server, core, to))) {
                    plan.removeFirst();
                    appendStep(server, from, to);
                    // The target moves from planTarget to pending: still claimed, and now on the
                    // path.
                    if (eats) { pending.add(to.immutable()); planTarget = null; }
                } else {
                    // The plan no longer fits the ground.
                    dropPlan();
                    // The loop runs again with the plan empty and falls through to the steps
                    // below.
                    continue;
                }
                added = true;
                continue;
            }
            // On the network it waits for think to plan instead of wandering.
            if (onNetwork(server, core, from)) { bound = true; break; }
            var back = adjacentTravel(server, core, from);
            // Off the network, a neighbouring travelable cell is taken before a step of its own.
            if (back != null) { appendStep(server, from, back); added = true; continue; }
            var next = step(server, core, from, face(cells.size() - 1));
            if (next == null) { bound = true; break; }
            // The new point's spine step is first + points.size(), taken before the add.
            points.add(next.face() >= 0 ? facePointOf(next.cell(), next.face()) : pointOf(next.cell(), first + points.size()));
            cells.add(next.cell());
            faces.add(next.face());
            added = true;
        }
        return added;
    }

    /** One search over the veins it can travel, run a few cells per tick. */
    private static final class Search {
        final int kind;
        final BlockPos start;
        final LongArrayFIFOQueue queue = new LongArrayFIFOQueue();
        /** Child to parent; the start is its own parent. */
        final Long2LongOpenHashMap parent = new Long2LongOpenHashMap();
        /** Targets already tested. */
        final LongOpenHashSet looked = new LongOpenHashSet();
        /** Cached {@link CoreWormEntity#exposed} answers: 1 yes, 2 no. */
        final Long2ByteOpenHashMap open = new Long2ByteOpenHashMap();
        boolean begun;
        boolean reachedSurface;
        int cells;
        /** The cell it found what it wanted from. */
        long found = Long.MIN_VALUE;
        long best = Long.MIN_VALUE;     // nearest to home, for when home is not reached
        double bestScore = Double.MAX_VALUE;
        @Nullable
        BlockPos target;
        /** For a {@link #HOME} search, nearest to home first. */
        @Nullable
        final LongHeapPriorityQueue towardHome;

        Search(int kind, BlockPos start, BlockPos homeGround) {
            this.kind = kind;
            this.start = start.immutable();
            int hx = homeGround.getX(), hy = homeGround.getY(), hz = homeGround.getZ();
            // A HOME search pops the cell nearest home first, by squared 3D distance, so it runs
            // greedily toward home, and its route need not be the shortest.
            this.towardHome = kind != HOME ? null : new LongHeapPriorityQueue(
                    (a, b) -> Long.compare(square(BlockPos.getX(a) - hx) + square(BlockPos.getY(a) - hy) + square(BlockPos.getZ(a) - hz),
                                           square(BlockPos.getX(b) - hx) + square(BlockPos.getY(b) - hy) + square(BlockPos.getZ(b) - hz)));
        }

        private static long square(long v) { return v * v; }

        boolean isEmpty() { return towardHome != null ? towardHome.isEmpty() : queue.isEmpty(); }

        void add(long cell) { if (towardHome != null) towardHome.enqueue(cell); else queue.enqueue(cell); }

        long next() { return towardHome != null ? towardHome.dequeueLong() : queue.dequeueLong(); }

        boolean exposed(ServerLevel level, BlockPos pos) {
            long key = pos.asLong();
            byte known = open.get(key);
            // 0 is the map's default for an absent key, meaning not yet asked.
            if (known != 0) return known == 1;
            boolean is = CoreWormEntity.exposed(level, pos);
            open.put(key, (byte) (is ? 1 : 2));
            return is;
        }
    }

    private void think(ServerLevel server, CoreBlockEntity core) {
        // A fleeing worm that knows where home is only walks there.
        if (fleeing && homeAt != null) return;

        long now = server.getGameTime();
        var from = cells.get(cells.size() - 1);
        // A search carries over to later ticks only while the path still ends at its start;
        // otherwise it starts over.
        if (search == null || !search.start.equals(from)) {
            // DEEP applies only within SURFACE_AGAIN_TICKS (1200, one minute) of the surface
            // running dry. After that it tries the surface again.
            int kind = fleeing ? HOME : surfaceDone && now - surfaceDoneAt < SURFACE_AGAIN_TICKS ? DEEP : SURFACE;
            // With digging off, a dry surface means rest.
            if (kind == DEEP && digDepth() <= 0) { rest(now); return; }
            // Aimed at the cell under home.
            search = new Search(kind, from, homePos(core).below());
        }

        server.getProfiler().push("search");
        boolean over = searchOn(server, core, search, SEARCH_PER_TICK);
        server.getProfiler().pop();
        if (!over) return;   // carries on next tick

        var done = search;
        search = null;
        searches++;

        if (done.kind == HOME) {
            // If no cell came within reach, it uses the nearest to home it saw; if it saw nothing
            // at all, it uses where it stands.
            long end = done.found != Long.MIN_VALUE ? done.found : done.best;
            if (end == Long.MIN_VALUE) end = done.start.asLong();
            // The route leaves out the start cell, so a search ending where it began adds no
            // route.
            if (end != done.start.asLong()) planRoute(done, end, null);
            homeAt = BlockPos.of(end);
            // Already there and at the end of its path: heal now.
            if (end == done.start.asLong() && Mth.floor(head) >= points.size() - 1) healAtHome();
            return;
        }

        if (done.found != Long.MIN_VALUE) {
            planRoute(done, done.found, done.target);
            // The target is claimed once planned, so other worms' searches pass it by.
            if (done.target != null) claim(server, done.target);
            // A find on the surface clears dig mode.
            if (done.kind == SURFACE) surfaceDone = false;
            return;
        }

        if (done.kind == SURFACE) {
            // Nothing on the surface: dig for a while.
            surfaceDone = true;
            surfaceDoneAt = now;
            return;
        }

        rest(now);
    }

    private void rest(long now) {
        // A rest also ends dig mode, so the next search is on the surface.
        surfaceDone = false;
        // 600 ticks, doubled for each fruitless search in a row and capped at the fourth: 600,
        // 1200, 2400, 4800, then 4800 onward. An eaten cell resets the streak.
        restUntil = now + (REST_TICKS << Math.min(restStreak, 3));
        restStreak++;
    }

    /**
     * Expands the search by up to {@code budget} cells. True once it is over and
     * can be read.
     */
    private boolean searchOn(ServerLevel level, CoreBlockEntity core, Search s, int budget) {
        if (!s.begun) {
            s.begun = true;
            long start = s.start.asLong();
            // The start is its own parent, which is where planRoute stops.
            s.parent.put(start, start);
            s.add(start);
        }
        // homeY is the ground under home, the same cell the towardHome order aims at.
        int homeY = homePos(core).getY() - 1;
        int reach = homeReach();

        while (budget-- > 0 && !s.isEmpty()) {
            long key = s.next();
            var node = BlockPos.of(key);
            s.cells++;

            if (s.kind == HOME) {
                var h = homePos(core);
                int hx = node.getX() - h.getX(), hz = node.getZ() - h.getZ();
                int dy = node.getY() - homeY;
                // Home is reached within homeReach() horizontally (3 for a carcass, 11 for the
                // core) and within HOME_UP_DOWN (4) up or down.
                if (hx * hx + hz * hz <= reach * reach && Math.abs(dy) <= HOME_UP_DOWN) { s.found = key; return true; }
                // While home is not reached, the cell closest to it in 3D is kept as best.
                double score = Math.sqrt(hx * hx + hz * hz + dy * dy);
                if (score < s.bestScore) { s.bestScore = score; s.best = key; }
            } else {
                if (s.kind == SURFACE && !s.reachedSurface && s.exposed(level, node)) s.reachedSurface = true;
                // Nothing is eaten from a cell in the leaves.
                var target = level.getBlockState(node).is(BlockTags.LEAVES) ? null
                        : s.kind == SURFACE ? surfaceTarget(level, core, s, node) : deepTarget(level, core, s, node);
                if (target != null) { s.found = key; s.target = target; return true; }
            }

            // The cap counts across ticks: 16384 cells at 48 a tick is about 342 ticks, some 17
            // seconds.
            if (s.cells >= SEARCH_MOST) return true;

            // Neighbours are tried in the order searchOrder gives for this worm.
            for (var o : searchOrder()) {
                long next = BlockPos.offset(key, o[0], o[1], o[2]);
                // parent doubles as the visited set, so a cell is entered once, from its first
                // parent.
                if (!s.parent.containsKey(next)) {
                    var cell = BlockPos.of(next);
                    if (travel(level, core, cell)) {
                        boolean tree = drainedWay(level, cell);
                        // Once a surface search has reached the surface it keeps to exposed cells.
                        if ((tree || stepOk(level, node, cell))
                                && (s.kind != SURFACE || !s.reachedSurface || tree || s.exposed(level, cell))) {
                            s.parent.put(next, key);
                            s.add(next);
                        }
                    }
                }
            }
        }
        // Over when the frontier is empty; false means the budget ran out first.
        return s.isEmpty();
    }

    /** An exposed neighbour of {@code node} it may eat, or, inside a tree, any log or leaves it may eat. */
    @Nullable
    private BlockPos surfaceTarget(ServerLevel level, CoreBlockEntity core, Search s, BlockPos node) {
        var from = level.getBlockState(node);
        for (var o : searchOrder()) {
            var cell = node.offset(o[0], o[1], o[2]);
            long key = cell.asLong();
            // looked marks cells settled for this search. lastFailed and cells already ahead on
            // the path are skipped.
            if (!s.looked.contains(key) && !cell.equals(lastFailed) && !onItsWay(cell)) {
                if (!level.isOutsideBuildHeight(cell) && level.hasChunkAt(cell)) {
                    var state = level.getBlockState(cell);
                    boolean tree = insideTree(from, state);
                    if (!state.isAir() && !state.is(ColonyVeins.TAG) && inLeash(level, core, cell) && (tree || s.exposed(level, cell))
                            && edible(level, core, cell, state)) {
                        // An edible cell refused by the step or by another worm's claim is not
                        // marked, so a later node may still take it.
                        if ((tree || stepOk(level, node, cell)) && !claimedByOther(level, cell)) return cell;
                    } else if (tree || !state.is(BlockTags.LOGS) && !state.is(BlockTags.LEAVES)) {
                        // Logs and leaves seen from outside a tree are asked again.
                        s.looked.add(key);
                    }
                } else s.looked.add(key);
            }
        }
        return null;
    }

    /**
     * A buried cell beside or below {@code node} it may eat, no deeper than
     * {@link #digDepth} below home.
     */
    @Nullable
    private BlockPos deepTarget(ServerLevel level, CoreBlockEntity core, Search s, BlockPos node) {
        int floor = homePos(core).getY() - digDepth();
        // Usually below first, sometimes the sides first, starting from a random side.
        boolean asideFirst = wander.nextInt(4) == 0;
        int turn = wander.nextInt(4);
        for (int k = 0; k < 5; k++) {
            int side = asideFirst ? k : k - 1;
            // With asideFirst, k = 0 to 3 are the sides and k = 4 is below. Otherwise k = 0 gives
            // side -1, which is below, and then the sides. (turn + side) % 4 starts the sides at a
            // random heading.
            var cell = side >= 0 && side <= 3 ? node.offset(DX[(turn + side) % 4], 0, DZ[(turn + side) % 4]) : node.below();
            long key = cell.asLong();
            if (!s.looked.contains(key) && !cell.equals(lastFailed) && !onItsWay(cell)) {
                // Marked before the checks, so a cell refused here is not tried again in this
                // search.
                s.looked.add(key);
                // floor is digDepth() below home's height: home at y 64 with a depth of 10 allows
                // down to y 54.
                if (cell.getY() < floor || level.isOutsideBuildHeight(cell) || !level.hasChunkAt(cell)) continue;
                var state = level.getBlockState(cell);
                if (state.isAir() || state.is(ColonyVeins.TAG)) continue;
                if (!thin(level, cell, node) || !inLeash(level, core, cell)) continue;
                // Exposed cells are left to surface searches; DEEP takes only buried ones.
                if (s.exposed(level, cell) || !edible(level, core, cell, state)) continue;
                if (claimedByOther(level, cell)) continue;
                return cell;
            }
        }
        return null;
    }

    /**
     * Whether eating a cell keeps the tunnel one wide: no veins beside it or
     * below it, nor above it unless that is where it came from.
     */
    static boolean thin(ServerLevel level, BlockPos cell, BlockPos from) {
        // Checks all eight horizontal neighbours, diagonals included. The cell it came from is
        // allowed.
        for (int ox = -1; ox <= 1; ox++) {
            for (int oz = -1; oz <= 1; oz++) {
                if (ox == 0 && oz == 0) continue;
                var at = cell.offset(ox, 0, oz);
                if (!at.equals(from) && infested(level, at)) return false;
            }
        }
        if (infested(level, cell.below())) return false;
        return cell.above().equals(from) || !infested(level, cell.above());
    }

    private static boolean infested(ServerLevel level, BlockPos pos) {
        return !level.isOutsideBuildHeight(pos) && level.hasChunkAt(pos) && level.getBlockState(pos).is(ColonyVeins.TAG);
    }

    /** Whether it may walk through a cell: a living vein, or any vein for a carcass's worm, or a drained way. */
    private boolean travel(ServerLevel level, CoreBlockEntity core, BlockPos cell) {
        if (level.isOutsideBuildHeight(cell) || !level.hasChunkAt(cell)) return false;
        var state = level.getBlockState(cell);
        // A carcass's worm may cross dead veins; the core's own may cross only living ones.
        boolean vein = state.is(ColonyVeins.TAG) && (home != null || !InfestedGroundBlock.dead(state));
        if (!vein && !drainedWay(state, cell)) return false;
        return inLeash(level, core, cell) && !fireOver(level, cell) && clearOfLavaQuick(level, cell);
    }

    /** A drained log, or a log already on its path ahead. */
    private boolean drainedWay(ServerLevel level, BlockPos cell) {
        return !level.isOutsideBuildHeight(cell) && level.hasChunkAt(cell) && drainedWay(level.getBlockState(cell), cell);
    }

    private boolean drainedWay(BlockState state, BlockPos cell) {
        // An ordinary log counts only once it is already on the path ahead.
        return state.is(ModBlocks.DRAINED_LOG) || state.is(BlockTags.LOGS) && onItsWay(cell);
    }

    /** Log or leaves reached from a log. */
    private static boolean insideTree(BlockState from, BlockState state) {
        return (from.is(ModBlocks.DRAINED_LOG) || from.is(BlockTags.LOGS)) && (state.is(BlockTags.LOGS) || state.is(BlockTags.LEAVES));
    }

    /** Whether the cell is on its path ahead of the head. */
    private boolean onItsWay(BlockPos cell) {
        // Points at or behind the head's point do not count.
        for (int i = Math.max(0, Mth.floor(head) + 1); i < cells.size(); i++) {
            if (cell.equals(cells.get(i))) return true;
        }
        return false;
    }

    /**
     * Whether a cell is within its reach: outside the dome and, for a carcass's
     * worm, within range of the carcass, or else in a claimed chunk near the core.
     */
    private boolean inLeash(ServerLevel level, CoreBlockEntity core, BlockPos cell) {
        if (level.isOutsideBuildHeight(cell) || !level.hasChunkAt(cell)) return false;
        BlockPos c = core.seat();
        int dx = cell.getX() - c.getX(), dz = cell.getZ() - c.getZ();
        if (dx * dx + dz * dz <= DOME_REACH * DOME_REACH) return false;

        // A carcass's worm is held only to its carcass's range, with no chunk or claim check.
        if (home != null) {
            int hx = cell.getX() - home.getX(), hz = cell.getZ() - home.getZ();
            int range = ColonyCarcasses.wormRange();
            return hx * hx + hz * hz <= range * range;
        }

        int r = CoreChunkResidency.radius();
        // The same square as viable, in chunk coordinates; >> 4 floors negatives as ChunkPos does.
        if (Math.abs((cell.getX() >> 4) - (c.getX() >> 4)) > r) return false;
        if (Math.abs((cell.getZ() >> 4) - (c.getZ() >> 4)) > r) return false;

        return core.claims().claimed(new ChunkPos(cell));
    }

    /** Whether it may eat a cell. */
    private boolean edible(ServerLevel level, CoreBlockEntity core, BlockPos cell, BlockState state) {
        return inLeash(level, core, cell) && ColonyTendrils.wormEats(core, level, cell, state)
                && !fireOver(level, cell) && clearOfLavaQuick(level, cell) && !core.tendrils().nextToBroken(cell);
    }

    private boolean eat(ServerLevel server, CoreBlockEntity core, BlockPos cell) {
        // Checked again at the moment of eating, with the full lava test rather than the quick
        // one.
        if (!inLeash(server, core, cell) || !clearOfLava(server, cell)) return false;
        return core.tendrils().eatCell(core, server, cell, home != null);
    }

    /** Whether the sky is open over the cell or over one of its four sides. */
    public static boolean exposed(ServerLevel level, BlockPos cell) {
        if (skyOver(level, cell.above())) return true;
        for (Direction side : Direction.Plane.HORIZONTAL) {
            if (skyOver(level, cell.relative(side))) return true;
        }
        return false;
    }

    /** Whether every cell from {@code pos} up to the heightmap is clear. */
    static boolean skyOver(ServerLevel level, BlockPos pos) {
        // At or above the build limit counts as open sky.
        if (pos.getY() >= level.getMaxBuildHeight()) return true;
        if (level.isOutsideBuildHeight(pos) || !level.hasChunkAt(pos)) return false;
        if (!clear(level, pos, level.getBlockState(pos))) return false;

        // Scans up to the heightmap's first free y. That heightmap ignores leaves, so leaves above
        // it are never looked at.
        int top = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, pos.getX(), pos.getZ());
        var cursor = new BlockPos.MutableBlockPos();
        for (int y = pos.getY() + 1; y < top; y++) {
            cursor.set(pos.getX(), y, pos.getZ());
            if (!clear(level, cursor, level.getBlockState(cursor))) return false;
        }
        return true;
    }

    private static boolean fireOver(ServerLevel level, BlockPos cell) {
        var up = cell.above();
        return !level.isOutsideBuildHeight(up) && ColonyFires.fire(level.getBlockState(up));
    }

    /** No fluid, no fire, and open or without collision. */
    static boolean clear(ServerLevel level, BlockPos pos, BlockState state) {
        return state.getFluidState().isEmpty() && !ColonyFires.fire(state) && (ColonyTendrils.openOver(state) || state.getCollisionShape(level, pos).isEmpty());
    }

    /** Whether the cell above is clear. */
    static boolean topOpen(ServerLevel level, BlockPos cell) {
        var up = cell.above();
        return !level.isOutsideBuildHeight(up) && level.hasChunkAt(up) && clear(level, up, level.getBlockState(up));
    }

    /** Whether two cells are distinct neighbours, diagonals included. */
    static boolean touching(BlockPos a, BlockPos b) {
        int dx = Math.abs(a.getX() - b.getX()), dy = Math.abs(a.getY() - b.getY()), dz = Math.abs(a.getZ() - b.getZ());
        // Chebyshev distance of exactly 1: diagonals touch, but the same cell does not.
        return Math.max(dx, Math.max(dy, dz)) == 1;
    }

    static boolean stepOk(ServerLevel level, BlockPos from, BlockPos to) {
        int dx = to.getX() - from.getX(), dz = to.getZ() - from.getZ();
        // Straight and vertical steps are always allowed.
        if (dx == 0 || dz == 0) return true;
        // A diagonal needs ground in at least one of the two corners it passes.
        int low = Math.min(from.getY(), to.getY()), high = Math.max(from.getY(), to.getY());
        return groundIn(level, from.getX() + dx, from.getZ(), low, high)
            || groundIn(level, from.getX(), from.getZ() + dz, low, high);
    }

    /** Appends one point for {@code to} and turns toward it. */
    private void appendStep(ServerLevel level, BlockPos from, BlockPos to) {
        // Over the cell when the space above is clear; otherwise the cell's centre, a tunnel step.
        points.add(topOpen(level, to) ? pointOf(to, first + points.size()) : Vec3.atCenterOf(to));
        cells.add(to.immutable());
        faces.add(-1);
        // A straight up or down step keeps its heading.
        int dx = to.getX() - from.getX(), dz = to.getZ() - from.getZ();
        // The larger horizontal axis sets the heading, and a tie goes to X.
        if (dx != 0 || dz != 0) heading = Math.abs(dx) >= Math.abs(dz) ? (dx > 0 ? 0 : 2) : (dz > 0 ? 1 : 3);
    }

    /** A neighbouring cell it may walk onto, nearest first. */
    private @Nullable BlockPos adjacentTravel(ServerLevel level, CoreBlockEntity core, BlockPos from) {
        boolean grey = level.getBlockState(from).is(ColonyVeins.TAG);
        for (var o : AROUND) {
            var cell = from.offset(o[0], o[1], o[2]);
            if (!travel(level, core, cell)) continue;
            boolean tree = drainedWay(level, cell);
            // Into a tree only from off the veins.
            if (tree ? !grey : stepOk(level, from, cell)) return cell;
        }
        return null;
    }

    /** Whether the end of the path is on its network or is a target it may eat there. */
    private boolean onNetwork(ServerLevel level, CoreBlockEntity core, @Nullable BlockPos end) {
        if (end == null) return false;
        // A pending target at the end of the path counts as on the network.
        if (pending.contains(end) || travel(level, core, end)) return true;
        if (level.isOutsideBuildHeight(end) || !level.hasChunkAt(end)) return false;
        if (!edible(level, core, end, level.getBlockState(end))) return false;
        return ColonyTendrils.wormTouches(core, level, end, home != null);
    }

    /** Makes the searched route to {@code end} its plan, followed by the target if any. */
    private void planRoute(Search s, long end, @Nullable BlockPos target) {
        var route = new ArrayList<BlockPos>();
        long start = s.start.asLong();
        // Follows parents from end back to the start, start excluded; the reverse gives
        // start-to-end order.
        for (long k = end; k != start; k = s.parent.get(k)) route.add(BlockPos.of(k));
        Collections.reverse(route);
        plan.clear();
        plan.addAll(route);
        if (target != null) plan.addLast(target.immutable());
        planTarget = target;
    }

    private void dropPlan() {
        // The target's claim is released first. homeAt goes with the plan, so a fleeing worm
        // searches for home again.
        unclaim(planTarget);
        plan.clear();
        planTarget = null;
        homeAt = null;
    }

    private BlockPos homePos(CoreBlockEntity core) {
        return home != null ? home : core.seat();
    }

    private int homeReach() {
        return home != null ? TREE_HOME_REACH : EMERGE_NEAR;
    }

    private void startFleeing() {
        fleeing = true;
        dropPlan();
        unclaimPending();
        search = null;
        homeAt = null;
        // Resting is cut short so it heads home at once.
        restUntil = 0;
    }

    private int[][] searchOrder() {
        // Worms whose slots differ by one try neighbours in orders a quarter turn apart. Egg worms
        // have slot -1 and use seed instead, and floorMod keeps a negative one in 0 to 3.
        return AROUND_TURNED[Math.floorMod(slot >= 0 ? slot : seed, 4)];
    }

    /** Whether another live worm still holds a claim on the cell; a stale claim is cleared. */
    private boolean claimedByOther(ServerLevel level, BlockPos cell) {
        var claims = CLAIMS.get(level);
        if (claims == null) return false;
        long key = cell.asLong();
        int id = claims.get(key);
        // NO_CLAIM is the map's default, returned for an absent key.
        if (id == NO_CLAIM || id == getId()) return false;
        if (level.getEntity(id) instanceof CoreWormEntity other && other.isAlive()
                && (other.pending.contains(cell) || cell.equals(other.planTarget))) return true;
        // The holder is gone or no longer holds the cell, so the claim is dropped and the cell is
        // free.
        claims.remove(key);
        return false;
    }

    private void claim(ServerLevel level, BlockPos cell) {
        // A later claim overwrites any earlier one on the same cell.
        CLAIMS.computeIfAbsent(level, k -> {
            var map = new Long2IntOpenHashMap();
            map.defaultReturnValue(NO_CLAIM);
            return map;
        }).put(cell.asLong(), getId());
    }

    private void unclaim(@Nullable BlockPos cell) {
        if (cell == null || !(level() instanceof ServerLevel server)) return;
        var claims = CLAIMS.get(server);
        // Only its own claim is removed; another worm's claim stays.
        if (claims != null && claims.get(cell.asLong()) == getId()) claims.remove(cell.asLong());
    }

    private void unclaimPending() {
        for (var cell : pending) unclaim(cell);
    }

    @Override
    public void remove(Entity.RemovalReason reason) {
        // Claims go before the entity leaves, while level() still gives the server level that
        // unclaim needs.
        unclaim(planTarget);
        unclaimPending();
        super.remove(reason);
    }

    private void healAtHome() {
        setHealth(getMaxHealth());
        fleeing = false;
        homeAt = null;
        dropPlan();
        search = null;
        // After healing it searches the surface again.
        surfaceDone = false;
        heals++;
    }

    /**
     * {@link #clearOfLava}, skipped when no chunk section within the margin can
     * hold lava. An unloaded chunk counts as not clear.
     */
    static boolean clearOfLavaQuick(ServerLevel level, BlockPos cell) {
        int margin = lavaMargin();
        if (margin <= 0) return clearOfLava(level, cell);
        // Sections from one below to two above the cell, clamped to the build height.
        int lowSection = level.getSectionIndex(Math.max(level.getMinBuildHeight(), cell.getY() - 1));
        int highSection = level.getSectionIndex(Math.min(level.getMaxBuildHeight() - 1, cell.getY() + 2));
        // Chunk range by >> 4, which floors negatives: x = -1 with margin 2 spans chunks -1 and 0.
        for (int cx = (cell.getX() - margin) >> 4; cx <= (cell.getX() + margin) >> 4; cx++) {
            for (int cz = (cell.getZ() - margin) >> 4; cz <= (cell.getZ() + margin) >> 4; cz++) {
                if (!level.hasChunk(cx, cz)) return false;
                LevelChunk chunk = level.getChunk(cx, cz);
                LevelChunkSection[] sections = chunk.getSections();
                for (int s = Math.max(0, lowSection); s <= Math.min(sections.length - 1, highSection); s++) {
                    // maybeHas can only rule lava out; a section that might hold it gets the exact
                    // check.
                    if (sections[s].maybeHas(state -> state.getFluidState().is(FluidTags.LAVA))) return clearOfLava(level, cell);
                }
            }
        }
        return true;
    }

    /** A next cell, with the heading it hangs on a face in, or -1. */
    private record Next(BlockPos cell, int face) {}

    /** Its own next step off the network. */
    @Nullable
    private Next step(ServerLevel server, CoreBlockEntity core, BlockPos from, int fromFace) {
        // While hanging on a face, it keeps climbing down before anything else.
        if (fromFace >= 0) {
            var down = faceOnDown(server, core, from, fromFace);
            if (down != null) { heading = fromFace; return down; }
        }
        if (offTrail) {
            var back = towardVein(server, core, from);
            if (back != null) return back;
        }
        int left = (heading + 3) % 4, right = (heading + 1) % 4, back = (heading + 2) % 4;
        // Which side is tried first is a coin flip each step.
        if (wander.nextBoolean()) {
            int t = left;
            left = right;
            right = t;
        }
        // Usually forward first; WANDER_CHANCE of the time (12%) a side comes first. Back is
        // always last.
        int[] order = wander.nextDouble() < WANDER_CHANCE ? new int[] { left, heading, right, back }
                : new int[] { heading, left, right, back };
        for (int h : order) {
            var to = pick(server, core, from, h);
            if (to != null) { heading = h; return new Next(to, -1); }
            // A new climb starts only from level ground, never from a face.
            var face = fromFace >= 0 ? null : faceStart(server, core, from, h);
            if (face != null) { heading = h; return face; }
        }
        return null;
    }

    private boolean mayStand(ServerLevel server, CoreBlockEntity core, BlockPos cell) {
        return home == null ? viable(server, core, cell) : viableNear(server, core, home, cell);
    }

    /**
     * Starts down the face of a drop at least three deep and no deeper than
     * {@link #climbMax}, when it may stand at the bottom and hang on the whole face.
     */
    @Nullable
    private Next faceStart(ServerLevel server, CoreBlockEntity core, BlockPos from, int h) {
        if (!climbDown()) return null;
        var ahead = from.offset(DX[h], 0, DZ[h]);
        if (!open(server, ahead)) return null;
        int max = climbMax();
        // drop counts the open cells down the column ahead, starting with ahead itself. For
        // example, if ahead and the two cells under it are open and the third is solid, then drop
        // = 3, floor is three below ahead, and from.below(1) and from.below(2) must both be faces.
        int drop = 1;
        var floor = ahead.below();
        while (open(server, floor)) {
            // More open cells than climbMax() is too deep to start down.
            if (++drop > max) return null;
            floor = floor.below();
        }
        // Drops of 1 or 2 are not climbed, and the floor must be somewhere it may stand.
        if (drop < 3 || !mayStand(server, core, floor)) return null;
        for (int k = 1; k < drop; k++) {
            if (!faceBlock(server, core, from.below(k))) return null;
        }
        // It hangs first on the block under its own cell, facing h; faceOnDown carries on from
        // there.
        return new Next(from.below(), h);
    }

    /** One more block down a face, or off it onto the floor once it is reached. */
    @Nullable
    private Next faceOnDown(ServerLevel server, CoreBlockEntity core, BlockPos face, int h) {
        var hangsIn = face.offset(DX[h], 0, DZ[h]);
        var under = hangsIn.below();
        // If there is open space under where it hangs, it goes one block further down the face,
        // provided that block may be hung on; otherwise it stops.
        if (open(server, under)) return faceBlock(server, core, face.below()) ? new Next(face.below(), h) : null;
        // If it is solid under the hanging spot, that block is the floor, and it steps off the
        // face onto it.
        return mayStand(server, core, under) ? new Next(under, -1) : null;
    }

    /** A step that brings it strictly closer to {@link #backTo}, which is looked up every {@link #BACK_LOOK_TICKS}. */
    @Nullable
    private Next towardVein(ServerLevel level, CoreBlockEntity core, BlockPos from) {
        long now = level.getGameTime();
        // backToAt of -1 forces a look. Otherwise a found vein stands for BACK_LOOK_TICKS, 5
        // seconds.
        if (backToAt < 0 || now - backToAt >= BACK_LOOK_TICKS) {
            backTo = nearestLivingVein(level, from);
            backToAt = now;
        }
        if (backTo == null) return null;

        BlockPos best = null;
        int bestHeading = heading;
        // Only cells strictly closer than where it stands count, so it never steps away. The
        // closest allowed cell wins, and a tie keeps the first found.
        double nearest = from.distSqr(backTo);
        for (int h = 0; h < 4; h++) {
            int fx = DX[h], fz = DZ[h];
            int sx = -fz, sz = fx;
            for (int aside = -stepReach(); aside <= stepReach(); aside++)
                for (int dy = -stepReach(); dy <= stepReach(); dy++) {
                    var cell = from.offset(fx + sx * aside, dy, fz + sz * aside);
                    double distance = cell.distSqr(backTo);
                    if (distance >= nearest) continue;
                    if (!canStep(level, core, from, cell, fx, fz, sx, sz, aside)) continue;
                    best = cell;
                    bestHeading = h;
                    nearest = distance;
                }
        }
        if (best == null) return null;
        heading = bestHeading;
        return new Next(best, -1);
    }

    /** The nearest living vein within {@link #BACK_RANGE} rings and {@link #BACK_RANGE_UP} up or down. */
    static @Nullable BlockPos nearestLivingVein(ServerLevel level, BlockPos from) {
        var cursor = new BlockPos.MutableBlockPos();
        // At most 33 × 33 columns of 13 cells each before it gives up with null. r = 0 is its own
        // column.
        for (int r = 0; r <= BACK_RANGE; r++) {
            BlockPos best = null;
            double nearest = Double.MAX_VALUE;
            // One ring at a time, so the first ring with a vein holds the nearest.
            for (int dx = -r; dx <= r; dx++)
                for (int dz = -r; dz <= r; dz++) {
                    // Only the ring's edge is visited, so each column is seen once: ring r holds
                    // 8r columns.
                    if (Math.max(Math.abs(dx), Math.abs(dz)) != r) continue;
                    cursor.set(from.getX() + dx, from.getY(), from.getZ() + dz);
                    // The load check uses the origin's height; each y within BACK_RANGE_UP is then
                    // tested against the build limits.
                    if (!level.hasChunkAt(cursor)) continue;
                    for (int dy = -BACK_RANGE_UP; dy <= BACK_RANGE_UP; dy++) {
                        cursor.set(from.getX() + dx, from.getY() + dy, from.getZ() + dz);
                        if (level.isOutsideBuildHeight(cursor)) continue;
                        var state = level.getBlockState(cursor);
                        if (!state.is(ColonyVeins.TAG) || InfestedGroundBlock.dead(state)) continue;
                        double d = cursor.distSqr(from);
                        if (d < nearest) { nearest = d; best = cursor.immutable(); }
                    }
                }
            if (best != null) return best;
        }
        return null;
    }

    /** Whether it may step onto a cell from the one it stands on. */
    private boolean canStep(ServerLevel server, CoreBlockEntity core, BlockPos from, BlockPos cell, int fx, int fz, int sx, int sz, int aside) {
        return mayStand(server, core, cell) && groundBetween(server, from, cell, fx, fz, sx, sz, aside)
                && joinable(server, core, from, cell);
    }

    /** Whether two cells touch, or something between them could be made a vein to join them. */
    static boolean joinable(ServerLevel level, CoreBlockEntity core, BlockPos from, BlockPos to) {
        int dx = to.getX() - from.getX(), dy = to.getY() - from.getY(), dz = to.getZ() - from.getZ();
        if (Math.abs(dx) <= 1 && Math.abs(dy) <= 1 && Math.abs(dz) <= 1) return true;
        var cursor = new BlockPos.MutableBlockPos();
        for (int x = Math.max(from.getX(), to.getX()) - 1; x <= Math.min(from.getX(), to.getX()) + 1; x++)
            for (int y = Math.max(from.getY(), to.getY()) - 1; y <= Math.min(from.getY(), to.getY()) + 1; y++)
                for (int z = Math.max(from.getZ(), to.getZ()) - 1; z <= Math.min(from.getZ(), to.getZ()) + 1; z++) {
                    cursor.set(x, y, z);
                    if (level.isOutsideBuildHeight(cursor) || !level.hasChunkAt(cursor)) continue;
                    var state = level.getBlockState(cursor);
                    if (state.is(ColonyVeins.TAG)) return true;
                    if (state.getFluidState().isEmpty() && ColonyTendrils.naturalGround(core, level, cursor, state) && clearOfLava(level, cursor)) return true;
                }
        return false;
    }

    /** Picks a cell one ahead in heading {@code h}, weighted by how far aside and up or down it is, or null. */
    private @Nullable BlockPos pick(ServerLevel server, CoreBlockEntity core, BlockPos from, int h) {
        int fx = DX[h], fz = DZ[h];
        int sx = -fz, sz = fx;
        // One slot per (aside, dy) pair: (2·reach + 1)² cells, which is 9 at reach 1 and 25 at
        // reach 2.
        var candidate = new BlockPos[(stepReach() * 2 + 1) * (stepReach() * 2 + 1)];
        var weight = new double[candidate.length];
        int n = 0;
        double total = 0;

        for (int aside = -stepReach(); aside <= stepReach(); aside++) {
            for (int dy = -stepReach(); dy <= stepReach(); dy++) {
                var cell = from.offset(fx + sx * aside, dy, fz + sz * aside);
                if (!canStep(server, core, from, cell, fx, fz, sx, sz, aside)) continue;
                // Forward and level weighs 6 × 3 = 18, one aside and one up 3 × 2 = 6, and two
                // aside and two down 1 × 1 = 1. Both tables have three entries, so this expects
                // stepReach() of at most 2. With reach 1 and all nine cells allowed the total is
                // 84, so straight ahead on the level comes up 18 times in 84.
                double w = ASIDE_WEIGHT[Math.abs(aside)] * CLIMB_WEIGHT[Math.abs(dy)];
                candidate[n] = cell;
                weight[n++] = w;
                total += w;
            }
        }
        if (n == 0) return null;

        double roll = wander.nextDouble() * total;
        for (int i = 0; i < n; i++) {
            roll -= weight[i];
            if (roll <= 0) return candidate[i];
        }
        // Reached only if rounding leaves roll a hair above zero.
        return candidate[n - 1];
    }

    /**
     * Whether there is ground along the way for a step that goes aside: one
     * aside needs it beside or ahead, two aside both beside and diagonally ahead.
     */
    static boolean groundBetween(ServerLevel level, BlockPos from, BlockPos to, int fx, int fz, int sx, int sz, int aside) {
        // Straight ahead needs no ground check.
        if (aside == 0) return true;
        int side = Integer.signum(aside);
        int low = Math.min(from.getY(), to.getY()), high = Math.max(from.getY(), to.getY());
        boolean beside = groundIn(level, from.getX() + sx * side, from.getZ() + sz * side, low, high);
        // One aside needs ground beside or straight ahead.
        if (Math.abs(aside) == 1) return beside || groundIn(level, from.getX() + fx, from.getZ() + fz, low, high);
        // Two aside needs ground beside and diagonally ahead on that side.
        return beside && groundIn(level, from.getX() + fx + sx * side, from.getZ() + fz + sz * side, low, high);
    }

    /** Whether a column has a dry, solid block between two heights. An unloaded one has none. */
    private static boolean groundIn(ServerLevel level, int x, int z, int low, int high) {
        for (int y = low; y <= high; y++) {
            var pos = new BlockPos(x, y, z);
            if (!level.hasChunkAt(pos)) return false;
            var state = level.getBlockState(pos);
            // Only a dry block with collision counts, anywhere from low to high inclusive.
            if (state.getFluidState().isEmpty() && !state.getCollisionShape(level, pos).isEmpty()) return true;
        }
        return false;
    }

    /** Drops walked points more than {@link #KEEP_BEHIND} behind the head. */
    private void trim() {
        // Keeps KEEP_BEHIND points behind the head. Head 9.3 drops 2 points, first rises by 2 and
        // head becomes 7.3, so every point keeps its spine step.
        int drop = Mth.floor(head) - KEEP_BEHIND;
        if (drop <= 0) return;
        points.subList(0, drop).clear();
        cells.subList(0, drop).clear();
        if (faces.size() >= drop) faces.subList(0, drop).clear();
        first += drop;
        head -= drop;
        headO -= drop;
    }

    private void syncPath() {
        level().getProfiler().push("sync");
        var tag = new CompoundTag();
        tag.putInt("f", first);
        tag.putLongArray("p", pathBits());
        tag.putDouble("h", head);
        entityData.set(DATA_PATH, tag);
        level().getProfiler().pop();
    }

    /** Three doubles per point. */
    private long[] pathBits() {
        long[] bits = new long[points.size() * 3];
        for (int i = 0; i < points.size(); i++) {
            Vec3 p = points.get(i);
            bits[i * 3] = Double.doubleToLongBits(p.x);
            bits[i * 3 + 1] = Double.doubleToLongBits(p.y);
            bits[i * 3 + 2] = Double.doubleToLongBits(p.z);
        }
        return bits;
    }

    private void readPath(long[] bits) {
        for (int i = 0; i + 2 < bits.length; i += 3) {
            points.add(new Vec3(
                Double.longBitsToDouble(bits[i]),
                Double.longBitsToDouble(bits[i + 1]),
                Double.longBitsToDouble(bits[i + 2])));
        }
    }

    /** Position on the path at {@code t}, lowered by how far it has sunk. */
    public Vec3 curve(double t) {
        int last = points.size() - 1;
        if (last < 0) return position();
        if (last == 0) return points.get(0);
        t = Mth.clamp(t, 0, last);
        // i stops at last - 1, so t at the final point falls on the last segment with f = 1.
        int i = Math.min(Mth.floor(t), last - 1);
        double f = t - i;
        double f2 = f * f, f3 = f2 * f;

        // At i = 0, p0 repeats p1, and on the last segment p3 repeats p2.
        Vec3 p0 = points.get(Math.max(i - 1, 0));
        Vec3 p1 = points.get(i);
        Vec3 p2 = points.get(i + 1);
        Vec3 p3 = points.get(Math.min(i + 2, last));

        // Catmull-Rom weights.
        double a = -0.5 * f3 + f2 - 0.5 * f;
        double b = 1.5 * f3 - 2.5 * f2 + 1;
        double c = -1.5 * f3 + 2 * f2 + 0.5 * f;
        double d = 0.5 * f3 - 0.5 * f2;

        // The four weights sum to 1 for any f. f = 0 leaves only b (p1) and f = 1 only c (p2), so
        // the curve passes through every point.
        double x = p0.x * a + p1.x * b + p2.x * c + p3.x * d;
        // Sinking lowers every sampled point, so head and parts go down together.
        double y = p0.y * a + p1.y * b + p2.y * c + p3.y * d - sunk();
        double z = p0.z * a + p1.z * b + p2.z * c + p3.z * d;
        return new Vec3(x, y, z);
    }

    /**
     * {@code n + 1} points spaced evenly over the body's length, back from
     * {@code h}, walking the curve in quarter points.
     */
    public Vec3[] spine(double h, int n) {
        var out = new Vec3[n + 1];
        if (points.isEmpty()) {
            Arrays.fill(out, position());
            return out;
        }

        // gap splits the body into n equal arcs. With length 5 and n = 20 it is 0.25.
        double gap = length() / n;
        var prev = curve(h);
        out[0] = prev;
        int k = 1;
        double walked = 0;

        // Walks back toward point 0 in quarter-point samples, starting at the first quarter point
        // below h. Arc length is measured along these straight chords. At h = 0 the loop is
        // skipped and every sample is the head.
        for (int fine = Mth.ceil(h * 4) - 1; fine >= 0; fine--) {
            var next = curve(fine / 4.0);
            double length = prev.distanceTo(next);
            while (k <= n && walked + length >= k * gap) {
                // A zero-length chord takes the sample itself, so nothing is divided by zero.
                out[k] = length < 1e-9 ? next : prev.lerp(next, (k * gap - walked) / length);
                k++;
            }
            walked += length;
            prev = next;
            if (k > n) return out;
        }
        // Past the tail: the rest sit at its end.
        while (k <= n) out[k++] = prev;
        return out;
    }

    private void placeParts(boolean fresh) {
        // Twenty arcs for ten parts, and each part takes an odd sample (1, 3, … 19), so it sits at
        // the middle of its own segment. At length 5, part 0 is 0.25 behind the head and part 9 is
        // 4.75 behind it.
        var spine = spine(head, SEGMENTS * 2);
        for (int i = 0; i < SEGMENTS; i++) {
            parts[i].place(spine[i * 2 + 1], fresh);
        }
    }

    // ---- parts --------------------------------------------------------------

    public boolean isMultipartEntity() {
        return true;
    }

    @Override
    public PartEntity<?>[] getParts() {
        // The parts carry the hitboxes; the worm itself is not pickable.
        return parts;
    }

    @Override
    public boolean isPickable() {
        return false;
    }

    @Override
    public AABB getBoundingBoxForCulling() {
        var box = getBoundingBox();
        for (var part : parts) box = box.minmax(part.getBoundingBox());
        return box.inflate(0.5);
    }

    /** Drawn out to 96 blocks, scaled by the view setting. */
    @Override
    public boolean shouldRenderAtSqrDistance(double distance) {
        // distance is squared, so it is compared with range squared, 9216 at view scale 1.
        double range = 96.0 * getViewScale();
        return distance < range * range;
    }

    // ---- damage -------------------------------------------------------------

    @Override
    public boolean hurt(DamageSource source, float amount) {
        // The attack is reported to the core before the damage is applied, so it is reported even
        // if super.hurt refuses it.
        if (!level().isClientSide && source.getEntity() instanceof Player player
                && level() instanceof ServerLevel server) {
            obriRo$getCore(server).ifPresent(core -> core.onUnitAttacked(player));
        }
        boolean hurt = super.hurt(source, amount);
        // A hurt worm flees home to heal.
        if (hurt && !level().isClientSide && isAlive()) startFleeing();
        return hurt;
    }

    @Override
    public boolean isInvulnerableTo(DamageSource source) {
        // Its path runs inside blocks (the weave dips to a cell's base, and tunnel steps sit at a
        // cell's centre), so wall, drowning, cramming and fall damage never apply.
        if (source.is(DamageTypes.IN_WALL)) return true;
        if (source.is(DamageTypes.DROWN)) return true;
        if (source.is(DamageTypes.CRAMMING)) return true;
        if (source.is(DamageTypes.FALL)) return true;
        return super.isInvulnerableTo(source);
    }

    /** Bursts into particles and is removed at once. */
    @Override
    protected void tickDeath() {
        // On the first death tick the server bursts it and removes it at once; the client only
        // counts deathTime.
        if (level() instanceof ServerLevel server && !isRemoved()) {
            for (int i = 0; i < parts.length; i++) {
                var at = parts[i].position().add(0, parts[i].getBbHeight() / 2.0, 0);
                server.sendParticles(new DustParticleOptions(TENDRIL, 1.0F), at.x, at.y, at.z, 3, 0.1, 0.1, 0.1, 0.0);
                // A magenta puff on parts 1, 4 and 7.
                if (i % 3 == 1) {
                    server.sendParticles(new DustParticleOptions(MAGENTA, 0.7F), at.x, at.y, at.z, 1, 0.1, 0.1, 0.1, 0.0);
                }
            }
            server.playSound(null, getX(), getY(), getZ(), SoundEvents.SCULK_BLOCK_BREAK, getSoundSource(), 1.0F, 0.6F);
            remove(RemovalReason.KILLED);
        } else {
            deathTime++;
        }
    }

    @Override
    protected void dropAllDeathLoot(ServerLevel level, DamageSource source) {
        // Drops nothing.
    }

    @Override
    protected SoundEvent getHurtSound(DamageSource source) {
        return SoundEvents.SCULK_BLOCK_HIT;
    }

    @Override
    protected SoundEvent getDeathSound() {
        return SoundEvents.SCULK_BLOCK_BREAK;
    }

    // ---- movement -----------------------------------------------------------

    @Override
    public void move(MoverType type, Vec3 movement) {
        // Position is set along the path only.
    }

    @Override
    public boolean isPushable() {
        return false;
    }

    @Override
    public void push(Entity entity) {
    }

    @Override
    public void push(double x, double y, double z) {
    }

    @Override
    public void knockback(double strength, double x, double z) {
    }

    @Override
    public boolean isPushedByFluid() {
        return false;
    }

    @Override
    protected void pushEntities() {
    }

    // ---- equipment ----------------------------------------------------------

    @Override
    public Iterable<ItemStack> getArmorSlots() {
        return List.of();
    }

    @Override
    public ItemStack getItemBySlot(EquipmentSlot slot) {
        return ItemStack.EMPTY;
    }

    @Override
    public void setItemSlot(EquipmentSlot slot, ItemStack stack) {
    }

    @Override
    public HumanoidArm getMainArm() {
        return HumanoidArm.RIGHT;
    }

    // ---- CoreLinked ---------------------------------------------------------

    @Override
    public BlockPos obriRo$getCorePos() {
        return corePos;
    }

    @Override
    public void obriRo$setCorePos(@Nullable BlockPos pos) {
        corePos = pos == null ? null : pos.immutable();
        obriRo$bindIdentity(level());
    }

    @Override
    public UUID obriRo$getCoreId() {
        return coreId;
    }

    @Override
    public void obriRo$setCoreId(@Nullable UUID id) {
        coreId = id;
    }

    // ---- persistence --------------------------------------------------------

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        if (corePos != null) tag.putLong("CorePos", corePos.asLong());
        if (coreId != null) tag.putUUID("CoreIdentity", coreId);
        if (home != null) tag.putLong("Home", home.asLong());
        tag.putInt("Slot", slot);
        tag.putInt("Seed", seed);
        // A path of fewer than two points is not saved, and on load the worm then emerges again.
        if (points.size() >= 2) {
            tag.putInt("First", first);
            tag.putDouble("HeadAt", head);
            tag.putInt("Heading", heading);

            // Long.MIN_VALUE marks a point with no cell; loading maps it back to null.
            long[] under = new long[points.size()];
            for (int i = 0; i < points.size(); i++)
                under[i] = i < cells.size() && cells.get(i) != null ? cells.get(i).asLong() : Long.MIN_VALUE;
            tag.putLongArray("Path", pathBits());
            tag.putLongArray("PathCells", under);
            byte[] faced = new byte[points.size()];
            for (int i = 0; i < points.size(); i++) faced[i] = (byte) face(i);
            tag.putByteArray("PathFaces", faced);
        }

        tag.putInt("Converted", converted);
        tag.putLong("WanderSeed", wanderSeed);
        if (fleeing) tag.putBoolean("Fleeing", true);
        wither.save(tag);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        corePos = tag.contains("CorePos", Tag.TAG_LONG) ? BlockPos.of(tag.getLong("CorePos")) : null;
        coreId = tag.hasUUID("CoreIdentity") ? tag.getUUID("CoreIdentity") : null;
        home = tag.contains("Home", Tag.TAG_LONG) ? BlockPos.of(tag.getLong("Home")) : null;
        // A slot absent from the tag reads as -1.
        slot = tag.contains("Slot") ? tag.getInt("Slot") : -1;
        seed = tag.getInt("Seed");
        converted = tag.getInt("Converted");
        wanderSeed = tag.getLong("WanderSeed");
        // Fleeing survives a reload, but homeAt, the plan, pending targets and the search do not,
        // so it searches afresh.
        fleeing = tag.getBoolean("Fleeing");

        points.clear();
        cells.clear();
        faces.clear();
        long[] bits = tag.getLongArray("Path");
        long[] under = tag.getLongArray("PathCells");
        // Only a path of at least two points with a cell for each is restored;
        // otherwise it emerges anew.
        if (bits.length >= 6 && under.length * 3 == bits.length) {
            readPath(bits);
            for (long cell : under) cells.add(cell == Long.MIN_VALUE ? null : BlockPos.of(cell));
            byte[] faced = tag.getByteArray("PathFaces");
            // A faces array of the wrong length is replaced whole with -1s.
            for (int i = 0; i < cells.size(); i++) faces.add(faced.length == cells.size() ? (int) faced[i] : -1);
            first = tag.getInt("First");
            headO = head = Mth.clamp(tag.getDouble("HeadAt"), 0, points.size() - 1);
            // floorMod keeps a stored heading within 0 to 3.
            heading = Math.floorMod(tag.getInt("Heading"), 4);

            // Reseeded from the steps taken, so a reload wanders the same way.
            wander = new Random(wanderSeed ^ stepsTaken() * -7046029254386353131L);
            // Syncs at once so the client gets the restored path.
            syncPath();
        }
        wither.load(tag);
        // With no path, spine stacks every part at the entity's position.
        placeParts(true);
    }

    public ItemStack getPickResult() {
        return new ItemStack(ModEntities.WORM_SPAWN_EGG);
    }
}
