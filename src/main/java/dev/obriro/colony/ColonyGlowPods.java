package dev.obriro.colony;

import dev.obriro.block.InfestedGroundBlock;
import dev.obriro.block.LightPodBlock;
import dev.obriro.block.entity.CoreBlockEntity;
import dev.obriro.config.ColonyConfig;
import dev.obriro.registry.ModBlocks;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;

/**
 * Grows light pods on the colony's designs: in the dome (from Phase 3, once it stands) and
 * on top of the living ground along the tendril arms (from Phase 4). The Core looks at the
 * designs every {@link #LOOK_TICKS} ticks and plants at most one pod per look. A pod that
 * disappears from a cell a pod has stood in regrows only after {@link #REGROW_TICKS}.
 * Unloaded chunks are skipped, never loaded.
 */
public final class ColonyGlowPods {

    /** A dome pod spot: its offset from the Core's seat and the direction the pod points. */
    private record Spot(BlockPos rel, Direction facing) {}

    private static final List<Spot> DOME = List.of(
            new Spot(new BlockPos(-6, 3, 0), Direction.EAST),   // the four walls, pointing inward
            new Spot(new BlockPos(6, 3, 0), Direction.WEST),
            new Spot(new BlockPos(0, 3, -6), Direction.SOUTH),
            new Spot(new BlockPos(0, 3, 6), Direction.NORTH),
            new Spot(new BlockPos(3, 6, 2), Direction.DOWN),    // hanging from the roof
            new Spot(new BlockPos(3, 6, -2), Direction.DOWN),
            new Spot(new BlockPos(-3, 6, 2), Direction.DOWN),
            new Spot(new BlockPos(-3, 6, -2), Direction.DOWN),
            new Spot(new BlockPos(2, 6, 3), Direction.DOWN),
            new Spot(new BlockPos(2, 6, -3), Direction.DOWN),
            new Spot(new BlockPos(-2, 6, 3), Direction.DOWN),
            new Spot(new BlockPos(-2, 6, -3), Direction.DOWN),
            new Spot(new BlockPos(0, 7, 0), Direction.DOWN));   // the top
    /** How many pods a finished dome holds -- the denominator of {@link #status}. */
    public static final int DOME_PODS = DOME.size();

    /** Spacing, in columns, between arm pods. */
    public static final int ARM_STEP = 8;

    /** The default regrowth wait, in ticks, before a vanished pod returns to its cell. */
    public static final long REGROW_TICKS = 1100L;
    /** How often the Core looks at the designs. */
    private static final int LOOK_TICKS = 20;

    /**
     * While {@code true}, pods only grow for instances released by {@link #releaseForTests}.
     * Meant for tests only.
     */
    public static volatile boolean testsHold;

    /** {@link #releaseForTests}: once set, pods grow even while {@link #testsHold} holds. */
    private boolean released;

    /** The live regrowth wait; tests dial it down; production = {@link #REGROW_TICKS}. */
    private long regrowTicks = REGROW_TICKS;

    // -- Runtime state, not saved.

    /** Cells a pod has stood in; a pod gone from one of these waits before it regrows. */
    private final Set<Long> own = new HashSet<>();
    /** Cells whose pod has gone, and the game tick its absence was first seen. */
    private final Map<Long, Long> goneSince = new HashMap<>();
    /** Pods planted by this instance -- shown by {@link #grownCount}. */
    private int grown;
    /**
     * Always at most grown: it counts only the plants that went into a cell a pod had stood in
     * before.
     */
    private int regrown;

    /** Pods planted by this instance. */
    public int grownCount() {
        return grown;
    }

    /** Of {@link #grownCount}: pods regrown in a cell a pod had stood in before. */
    public int regrownCount() {
        return regrown;
    }

    /** Test hook: lets this instance grow pods while {@link #testsHold} is set. */
    public void releaseForTests() {
        released = true;
    }

    /** Test hook: a shorter regrowth wait. */
    public void regrowAfterForTests(long ticks) {
        regrowTicks = ticks;
    }

    /**
     * Whether pods may grow now: the {@code GLOW_PODS} option is on, the colony is not over,
     * and no test hold applies. The option is re-read every tick.
     */
    private boolean growing(CoreBlockEntity core) {
        return ColonyConfig.get(ColonyConfig.GLOW_PODS) && !core.colonyOver()
                && (!testsHold || released);
    }

    /** The dome's pods grow from Phase 3, while the dome stands. */
    public static boolean domeGrows(CoreBlockEntity core) {
        return core.phase().number() >= 3 && core.domeStands();
    }

    /** The arms' pods grow from Phase 4, once the tendrils have started. */
    public static boolean armsGrow(CoreBlockEntity core) {
        return core.phase().number() >= 4 && core.tendrils().started();
    }

    /** The dome's pod spots around the given seat, in a fixed order, with their facings. */
    public static Map<BlockPos, Direction> domeSpots(BlockPos seat) {
        // Insertion order keeps DOME's order, so when several dome spots are open, the earliest in
        // the list is planted first.
        Map<BlockPos, Direction> spots = new LinkedHashMap<>();
        for (Spot spot : DOME) {
            spots.put(seat.offset(spot.rel()), spot.facing());
        }
        return spots;
    }

    /** The arms' pod cells: the cell above the surface of each sampled column of the arms'
     *  line, where that surface is living infested ground. */
    public static List<BlockPos> armSpots(CoreBlockEntity core, ServerLevel level) {
        ArrayList<BlockPos> cells = new ArrayList<>();
        for (BlockPos column : core.tendrils().armLine(core, ARM_STEP)) {
            // Unloaded columns are left out, so the arms' spot count shown by status changes with
            // which chunks are loaded.
            if (!level.hasChunkAt(column)) {
                continue; // never load chunks
            }
            // The heightmap gives the first Y above the highest motion-blocking block, ignoring
            // leaves; minus one is that surface block itself.
            BlockPos ground = new BlockPos(column.getX(),
                    level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                            column.getX(), column.getZ()) - 1, column.getZ());
            if (InfestedGroundBlock.living(level.getBlockState(ground))) {
                cells.add(ground.above());
            }
        }
        return cells;
    }

    /** Every {@link #LOOK_TICKS}, tends all dome and arm spots, planting at most one pod. */
    public void tick(CoreBlockEntity core, ServerLevel level) {
        // Runs only on game ticks that are multiples of LOOK_TICKS; ticks in between do nothing.
        if (level.getGameTime() % LOOK_TICKS != 0 || !growing(core)) {
            return;
        }
        long now = level.getGameTime();
        boolean grew = false; // one pod per look
        if (domeGrows(core)) {
            for (Map.Entry<BlockPos, Direction> spot : domeSpots(core.seat()).entrySet()) {
                // The loop keeps going after a pod is planted, so every later spot is still
                // recorded and its absence timed; only planting is limited to one per look.
                if (look(level, spot.getKey(), spot.getValue(), now, !grew)) {
                    grew = true;
                }
            }
        }
        if (armsGrow(core)) {
            for (BlockPos cell : armSpots(core, level)) {
                if (look(level, cell, Direction.UP, now, !grew)) {
                    grew = true;
                }
            }
        }
    }

    /** Tends one cell: records a standing pod, times a missing one, and plants a pod when the
     *  cell is open, the pod can survive there, any regrowth wait is over and {@code mayGrow}
     *  is set. Returns whether a pod was planted. */
    private boolean look(ServerLevel level, BlockPos cell, Direction facing, long now, boolean mayGrow) {
        if (!level.hasChunkAt(cell)) {
            return false;
        }
        long key = cell.asLong();
        BlockState state = level.getBlockState(cell);
        if (state.is(ModBlocks.LIGHT_POD)) {
            // Pods this instance did not plant are adopted too, so a placed pod that is later
            // removed also waits before regrowing.
            own.add(key);
            goneSince.remove(key);
            return false;
        }
        // The pod is built before the open-cell test because canSurvive needs the facing state.
        BlockState pod = ((LightPodBlock) ModBlocks.LIGHT_POD).pointing(facing);
        // Fluid rules out water or other fluid cells, and waterlogged replaceable blocks.
        boolean open = (state.isAir() || state.canBeReplaced()) && state.getFluidState().isEmpty();
        if (!open || !pod.canSurvive(level, cell)) {
            // A blocked cell, or one where the pod cannot survive, drops its timer, so the full
            // wait starts over once the cell opens again.
            goneSince.remove(key);
            return false;
        }
        // own is not saved, so after a reload a missing pod grows back at once and is not counted
        // as regrown.
        if (own.contains(key)) {
            // a pod stood here before; wait until it has been gone long enough
            long since = goneSince.computeIfAbsent(key, k -> now);
            if (now - since < regrowTicks) {
                return false;
            }
        }
        // Checked only after the timer, so a cell's wait still starts on a look in which another
        // pod was already planted.
        if (!mayGrow) {
            return false;
        }
        // Read before own.add below, or every plant would count as a regrowth.
        boolean back = own.contains(key);
        // Flag 3 updates neighbours and sends the change to clients.
        level.setBlock(cell, pod, 3);
        own.add(key);
        goneSince.remove(key);
        grown++;
        if (back) {
            regrown++;
        }
        level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, pod),
                cell.getX() + 0.5, cell.getY() + 0.5, cell.getZ() + 0.5,
                6, 0.2, 0.2, 0.2, 0.05);
        level.playSound(null, cell, SoundEvents.FROGLIGHT_PLACE, SoundSource.BLOCKS, 0.6f, 1.3f);
        return true;
    }

    /** Status line: per design, standing pods out of its spots. */
    public String status(CoreBlockEntity core, ServerLevel level) {
        if (!ColonyConfig.get(ColonyConfig.GLOW_PODS)) {
            return "glow pods: off ([looks] glow_pods)";
        }
        ArrayList<String> parts = new ArrayList<>();
        if (domeGrows(core)) {
            int standing = 0;
            for (BlockPos cell : domeSpots(core.seat()).keySet()) {
                if (level.getBlockState(cell).is(ModBlocks.LIGHT_POD)) {
                    standing++;
                }
            }
            parts.add(standing + "/" + DOME_PODS + " in the dome");
        }
        if (armsGrow(core)) {
            List<BlockPos> arms = armSpots(core, level);
            int standing = 0;
            for (BlockPos cell : arms) {
                if (level.getBlockState(cell).is(ModBlocks.LIGHT_POD)) {
                    standing++;
                }
            }
            parts.add(standing + "/" + arms.size() + " on the arms");
        }
        return parts.isEmpty()
                ? "glow pods: none yet (the dome's once it is complete, the arms' from Phase 4)"
                : "glow pods: " + String.join(", ", parts);
    }
}
