package dev.obriro.colony;

import dev.obriro.ObriRoMod;
import dev.obriro.block.GuardianGrowthBlock;
import dev.obriro.block.entity.CoreBlockEntity;
import dev.obriro.config.ColonyConfig;
import dev.obriro.entity.CoreGuardianEntity;
import dev.obriro.registry.ModBlocks;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Vec3i;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.LongArrayTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * The growth of one Guardian.
 *
 * <p>A lump of growth blocks that hangs at one of four spots around a core's
 * seat, grows for a while, and when the wait is over splits open: the
 * Guardian climbs out at its center.
 */
public final class ColonyGuardianGrowth {

    /**
     * Seat-relative placement of a growth's middle: its height above the
     * seat, its distance out from the seat, and the lump's radius.
     */
    static final double CENTER_HEIGHT = 2.5;
    static final double CENTER_OUT = 6.4;
    static final double RADIUS = 2.0;
    /** Cells grown per second. */
    public static final int GROW_PER_SECOND = 6;
    /**
     * WALLS is indexed in step with ANGLES. Spot 0 (45°) opens EAST, spot 1 SOUTH, and so on.
     */
    private static final double[] ANGLES = {45.0, 135.0, 225.0, 315.0};
    private static final Direction[] WALLS = {Direction.EAST, Direction.SOUTH, Direction.WEST, Direction.NORTH};
    /** One spot per angle. */
    public static final int SPOTS = ANGLES.length;

    private static volatile List<List<BlockPos>> offsets;

    /** The growth's cells as packed positions, in growing order. */
    private final long[] cells;
    /** The same cells, for quick lookups in {@link #holds}. */
    private final LongOpenHashSet cellSet = new LongOpenHashSet();
    private final Vec3 center;
    /** The wall it opens toward. */
    private final Direction wall;
    /** Which slot it hangs in ({@link #ANGLES}); kept so {@link #save} can give it back. */
    private final int spot;
    private final int target;
    private int secondsLeft;

    private ColonyGuardianGrowth(long[] cells, Vec3 center, Direction wall, int spot, int target, int secondsLeft) {
        this.cells = cells;
        for (long key : cells) this.cellSet.add(key);
        this.center = center;
        this.wall = wall;
        this.spot = spot;
        // target is kept to 1..4, so stray loaded values become 1 or 4. secondsLeft is never
        // negative.
        this.target = Mth.clamp(target, 1, 4);
        this.secondsLeft = Math.max(0, secondsLeft);
    }

    public static int growthSeconds() {
        return ColonyConfig.get(ColonyConfig.GUARDIAN_GROWTH_SECONDS);
    }

    /**
     * The cells of one spot's lump, seat-relative: within {@link #RADIUS} of
     * {@link #middleOffset}, inside the seat's sphere and off its shell,
     * farthest from the seat first.
     */
    public static List<BlockPos> offsets(int spot) {
        List<List<BlockPos>> all = offsets;
        if (all == null) {
            // Built fully before it is published; two threads may both build
            // it, which only costs the work twice.
            List<List<BlockPos>> made = new ArrayList<>();
            Set<BlockPos> shell = new HashSet<>();
            for (ColonyStructurePlanner.ShellPlacement placement : ColonyStructurePlanner.shell(BlockPos.ZERO)) {
                shell.add(placement.pos());
            }
            int r = 8;
            for (int s = 0; s < SPOTS; s++) {
                Vec3 middle = middleOffset(s);
                List<BlockPos> cells = new ArrayList<>();
                for (int x = -r; x <= r; x++) for (int y = 0; y <= r; y++) for (int z = -r; z <= r; z++) {
                    // Only cells inside the seat's sphere of radius 8 and at or above it (y ≥ 0)
                    // are taken. 4.0 is RADIUS squared (2.0 * 2.0), so change both together.
                    if (x * x + y * y + z * z < r * r && !shell.contains(new BlockPos(x, y, z))) {
                        double dx = x - middle.x, dy = y - middle.y, dz = z - middle.z;
                        if (dx * dx + dy * dy + dz * dz <= 4.0) cells.add(new BlockPos(x, y, z));
                    }
                }
                // Outermost cells come first, so the lump fills in from the far side toward the
                // seat. Ties are broken by y, then x, then z, so every build gives the same order,
                // and saved cell arrays keep that order.
                cells.sort(Comparator.<BlockPos>comparingInt(
                                p -> -(p.getX() * p.getX() + p.getY() * p.getY() + p.getZ() * p.getZ()))
                        .thenComparingInt(Vec3i::getY)
                        .thenComparingInt(Vec3i::getX)
                        .thenComparingInt(Vec3i::getZ));
                made.add(List.copyOf(cells));
            }
            // The list is published only once it is fully built. The field is volatile, so other
            // threads see it complete.
            offsets = all = List.copyOf(made);
        }
        // floorMod wraps any int onto a spot, e.g. -1 gives 3.
        return all.get(Math.floorMod(spot, SPOTS));
    }

    /**
     * Where one spot's lump is centered, seat-relative: {@link #CENTER_HEIGHT}
     * up and {@link #CENTER_OUT} from the seat, around its vertical axis by
     * that spot's {@link #ANGLES}.
     */
    public static Vec3 middleOffset(int spot) {
        double angle = Math.toRadians(ANGLES[Math.floorMod(spot, SPOTS)]);
        // CENTER_OUT is the straight-line distance from the seat, so the horizontal reach is what
        // is left after the height: sqrt(6.4² − 2.5²) = sqrt(34.71) ≈ 5.89. At 45° that puts the
        // middle near (4.17, 2.5, 4.17).
        double out = Math.sqrt(CENTER_OUT * CENTER_OUT - CENTER_HEIGHT * CENTER_HEIGHT);
        return new Vec3(Math.cos(angle) * out, CENTER_HEIGHT, Math.sin(angle) * out);
    }

    static boolean open(BlockState state) {
        // A cell already holding growth counts as open, so a spot can be taken again over its own
        // leftovers. Replaceable blocks count as open only when they hold no fluid.
        return state.isAir() || state.is(ModBlocks.GUARDIAN_GROWTH)
                || state.canBeReplaced() && state.getFluidState().isEmpty();
    }

    /**
     * Starts one at the spot picked by the core's hash, trying the other
     * spots in turn when that one has no room.
     */
    @Nullable
    public static ColonyGuardianGrowth start(ServerLevel level, CoreBlockEntity core, int target, int seconds) {
        BlockPos at = core.seat();
        // The core's id hash picks the first spot, so the same core keeps trying the same spot
        // first. Without an id, the seat's hash is used.
        int first = Math.floorMod(core.coreId() != null ? core.coreId().hashCode() : at.hashCode(), SPOTS);
        for (int i = 0; i < SPOTS; i++) {
            ColonyGuardianGrowth growth = startAt(level, core, (first + i) % SPOTS, target, seconds);
            if (growth != null) return growth;
        }
        return null;
    }

    @Nullable
    public static ColonyGuardianGrowth startAt(ServerLevel level, CoreBlockEntity core, int spot, int target, int seconds) {
        BlockPos at = core.seat();
        spot = Math.floorMod(spot, SPOTS);
        List<BlockPos> cells = offsets(spot);
        long[] keys = new long[cells.size()];
        for (int i = 0; i < cells.size(); i++) {
            BlockPos cell = at.offset(cells.get(i));
            keys[i] = cell.asLong();
            // One unloaded or blocked cell rejects the whole spot. No partial lump is ever
            // started.
            if (!level.isLoaded(cell) || !open(level.getBlockState(cell))) return null;
        }
        Vec3 middle = middleOffset(spot);
        return new ColonyGuardianGrowth(keys, new Vec3(at.getX() + 0.5 + middle.x,
                at.getY() + 0.5 + middle.y, at.getZ() + 0.5 + middle.z), WALLS[spot],
                spot, target, seconds);
    }

    /**
     * Called once a second: grows up to {@link #GROW_PER_SECOND} cells and
     * counts down. True once the wait is over.
     */
    public boolean tick(ServerLevel level) {
        grow(level, GROW_PER_SECOND);
        // Growth happens before the countdown. With 0 seconds the first call still grows one batch
        // and returns true. With N seconds, true comes on the Nth call.
        if (secondsLeft > 0) secondsLeft--;
        return secondsLeft <= 0;
    }

    public int grow(ServerLevel level, int most) {
        int grown = 0;
        BlockState cellState = ((GuardianGrowthBlock) ModBlocks.GUARDIAN_GROWTH).grown();
        // Cells are walked in growing order and `most` caps only new blocks placed. Cells that are
        // blocked or occupied are passed over now and retried on the next call.
        for (long key : cells) {
            if (grown >= most) break;
            BlockPos cell = BlockPos.of(key);
            if (!level.isLoaded(cell)) continue;
            BlockState state = level.getBlockState(cell);
            if (state.is(ModBlocks.GUARDIAN_GROWTH) || !open(state)) continue;
            // Never into someone standing there.
            if (!level.getEntitiesOfClass(LivingEntity.class, new AABB(cell)).isEmpty()) continue;
            level.setBlock(cell, cellState, 3);
            grown++;
        }
        // The squish plays only when at least one cell grew this call.
        if (grown > 0) {
            level.playSound(null, center.x, center.y, center.z, SoundEvents.SLIME_SQUISH_SMALL,
                    SoundSource.HOSTILE, 0.6f, 0.5f);
        }
        return grown;
    }

    /**
     * Splits it open: its blocks are removed, the effects play, and the
     * Guardian is born at its center. Null if none could be spawned.
     */
    @Nullable
    public CoreGuardianEntity open(ServerLevel level, CoreBlockEntity core) {
        BlockState look = ((GuardianGrowthBlock) ModBlocks.GUARDIAN_GROWTH).grown();
        for (long key : cells) {
            BlockPos cell = BlockPos.of(key);
            // Only cells still holding growth are removed. Anything that replaced a cell stays.
            if (!level.isLoaded(cell) || !level.getBlockState(cell).is(ModBlocks.GUARDIAN_GROWTH)) continue;
            level.removeBlock(cell, false);
        }
        level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, look),
                center.x, center.y, center.z, 160, 1.2, 1.2, 1.2, 0.15);
        level.sendParticles(new BlockParticleOption(ParticleTypes.FALLING_DUST, look),
                center.x, center.y + 0.5, center.z, 60, 1.6, 1.0, 1.6, 0.0);
        level.playSound(null, center.x, center.y, center.z, SoundEvents.SNIFFER_EGG_HATCH,
                SoundSource.HOSTILE, 2.0f, 0.5f);
        level.playSound(null, center.x, center.y, center.z, SoundEvents.SLIME_BLOCK_BREAK,
                SoundSource.HOSTILE, 2.0f, 0.6f);
        // The blocks are already gone and the effects have played even when this returns null.
        CoreGuardianEntity guardian = CoreGuardianEntity.bornFromGrowth(level, core, center, wall, target);
        ObriRoMod.LOGGER.info("Core at {}: its Guardian growth at {} split open: {}",
                core.seat().toShortString(), BlockPos.containing(center).toShortString(),
                guardian == null ? "nothing came out (the world would not take it)"
                        : "a Guardian climbed out, to become a Guardian " + CoreGuardianEntity.roman(target));
        return guardian;
    }

    /** Dissolves whatever of it still stands. */
    public void wither(ServerLevel level) {
        for (long key : cells) {
            BlockPos cell = BlockPos.of(key);
            // Cells in unloaded chunks are left as they are.
            BlockState state = level.isLoaded(cell) ? level.getBlockState(cell) : null;
            if (state != null && state.is(ModBlocks.GUARDIAN_GROWTH)) {
                GuardianGrowthBlock.dissolve(level, cell, state);
            }
        }
    }

    /** Whether the cell is one of this growth's cells. */
    public boolean holds(BlockPos cell) {
        // Uses the same packed key as the cells array.
        return cellSet.contains(cell.asLong());
    }

    public int secondsLeft() {
        return secondsLeft;
    }

    /** The stage the Guardian will grow into. */
    public int target() {
        return target;
    }

    /** The slot it hangs in. */
    public int spot() {
        return spot;
    }

    public Vec3 center() {
        return center;
    }

    /** The wall it will open toward. */
    public Direction wall() {
        return wall;
    }

    /** Every cell of it. */
    public List<BlockPos> cells() {
        List<BlockPos> out = new ArrayList<>(cells.length);
        for (long key : cells) out.add(BlockPos.of(key));
        return out;
    }

    /** How many cells of it stand right now. */
    public int standing(ServerLevel level) {
        int n = 0;
        for (long key : cells) {
            BlockPos cell = BlockPos.of(key);
            if (level.isLoaded(cell) && level.getBlockState(cell).is(ModBlocks.GUARDIAN_GROWTH)) n++;
        }
        return n;
    }

    public String line() {
        return "a Guardian growing: " + secondsLeft + " s";
    }

    public void secondsLeftForTests(int seconds) {
        secondsLeft = Math.max(0, seconds);
    }

    /** Whether a cell is held by a growth; UNKNOWN when the ground around it is not loaded. */
    public enum Claim { HELD, NONE, UNKNOWN }

    /** Whether a loaded core's growth holds the cell. */
    public static ColonyGuardianGrowth.Claim claimed(ServerLevel level, BlockPos cell) {
        int reach = 10;
        // Cells of a lump lie within 8 of the seat (the sphere's radius), so a 10-block margin
        // both ways covers every seat that could own the cell. Only the horizontal extent decides
        // loading.
        if (!level.hasChunksAt(cell.offset(-reach, 0, -reach), cell.offset(reach, 0, reach))) {
            return ColonyGuardianGrowth.Claim.UNKNOWN;
        }
        return owner(level, cell) != null ? ColonyGuardianGrowth.Claim.HELD
                : ColonyGuardianGrowth.Claim.NONE;
    }

    /** The core whose growth holds this cell, if any is loaded to know. */
    @Nullable
    public static CoreBlockEntity owner(ServerLevel level, BlockPos cell) {
        double reach = 10.0;
        for (CoreBlockEntity core : LoadedCoreIndex.loaded(level)) {
            // Compares squared distances: a seat more than 10 blocks away (100 squared) cannot own
            // the cell.
            if (core.getLevel() != level || core.seat().distSqr(cell) > reach * reach) continue;
            // Cores whose colony is over are skipped even if they still hold a growth.
            if (core.colonyOver()) continue;
            ColonyGuardianGrowth growth = core.phase8Creatures().growth();
            if (growth != null && growth.holds(cell)) return core;
        }
        return null;
    }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.put("Cells", new LongArrayTag(cells));
        tag.putDouble("X", center.x);
        tag.putDouble("Y", center.y);
        tag.putDouble("Z", center.z);
        tag.putInt("Wall", wall.get3DDataValue());
        tag.putInt("Spot", spot);
        tag.putInt("Target", target);
        tag.putInt("Left", secondsLeft);
        return tag;
    }

    @Nullable
    public static ColonyGuardianGrowth load(CompoundTag tag) {
        long[] cells = tag.getLongArray("Cells");
        // A tag with no cells yields no growth.
        if (cells.length == 0) return null;
        Direction wall = Direction.from3DDataValue(tag.getInt("Wall"));
        // WALLS holds only horizontal directions, so a vertical value falls back to EAST.
        if (wall.getAxis().isVertical()) wall = Direction.EAST;
        // The center is taken as saved rather than recomputed from the spot.
        return new ColonyGuardianGrowth(cells, new Vec3(tag.getDouble("X"), tag.getDouble("Y"), tag.getDouble("Z")),
                wall, Math.floorMod(tag.getInt("Spot"), SPOTS), tag.getInt("Target"), tag.getInt("Left"));
    }
}
