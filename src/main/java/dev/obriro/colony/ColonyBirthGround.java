package dev.obriro.colony;

import dev.obriro.block.ColonyVeins;
import dev.obriro.block.entity.CoreBlockEntity;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Where new growth may stand around a Core, by the Core's phase. All shapes
 * are offsets from the Core's seat; the ring is the eight cells around it on
 * the seat's own layer:
 * <pre>
 * R R R
 * R C R      C = the seat
 * R R R      R = ring
 * </pre>
 */
public final class ColonyBirthGround {

    /**
     * Not read by the shapes below, which write radius 8 into insideSphere directly.
     */
    private static final int RADIUS = 8;

    private ColonyBirthGround() {}

    /**
     * The ground form for the Core's current phase:
     *
     * <ul>
     *   <li><strong>Development</strong> &mdash; {@link Rule#RING ring}.</li>
     *   <li><strong>Incubation</strong> &mdash; {@link Rule#RING ring} with a
     *       phase-two crew, otherwise {@link Rule#CLOSED closed}.</li>
     *   <li><strong>Awakening</strong> &mdash; {@link Rule#LAYER layer}.</li>
     *   <li>Any later phase &mdash; {@link Rule#SPHERE sphere}.</li>
     * </ul>
     *
     * @param phaseTwoCrew only meaningful during Incubation, where it trades
     *                     the {@link Rule#CLOSED closed} form for the
     *                     {@link Rule#RING ring}
     */
    public static Rule rule(CoreBlockEntity core, boolean phaseTwoCrew) {
        return switch (core.phase()) {
            case DEVELOPMENT -> Rule.RING;
            case INCUBATION -> phaseTwoCrew ? Rule.RING : Rule.CLOSED;
            case AWAKENING -> Rule.LAYER;
            default -> Rule.SPHERE;
        };
    }

    /** A ground form: see {@link #rule(CoreBlockEntity, boolean)}. */
    public enum Rule {
        RING,
        CLOSED,
        LAYER,
        SPHERE
    }

    /**
     * Whether {@code spot} is allowed under the given ground form
     * ({@link Rule#CLOSED} allows nothing).
     */
    public static boolean allows(CoreBlockEntity core, Level level, Rule rule, BlockPos spot) {
        // Builds the cached shapes on first use; layerSet is null until then.
        shapes();
        BlockPos offset = spot.subtract(core.seat());
        return switch (rule) {
            // The eight neighbours of the seat on its own layer, never the
            // seat itself.
            case RING -> offset.getY() == 0
                    && Math.abs(offset.getX()) <= 1 && Math.abs(offset.getZ()) <= 1
                    && (offset.getX() != 0 || offset.getZ() != 0);
            case CLOSED -> false;
            // The layer just above the dome's floor.
            case LAYER -> layerSet.contains(offset);
            // Anywhere inside the sphere, or anywhere standing on veins.
            case SPHERE -> insideSphere(offset.getX(), offset.getY(), offset.getZ())
                    || level.getBlockState(spot.below()).is(ColonyVeins.TAG);
        };
    }

    /** How far above or below a SubCore its column still counts as the Core's land. */
    static final int SUBCORE_LAND_UP = 3;

    /**
     * Whether {@code spot} is the Core's land: standing on veins or the
     * colony's body, in the ring or on the seat, on the floor layer, inside
     * the sphere, or in a SubCore's column.
     */
    public static boolean coreLand(CoreBlockEntity core, Level level, BlockPos spot, BlockPos under) {
        shapes();
        // An unloaded chunk is not read, so such a spot is judged by the shapes alone.
        if (level.hasChunkAt(under)) {
            BlockState state = level.getBlockState(under);
            if (state.is(ColonyVeins.TAG) || ColonyTendrils.colonyBody(state)) return true;
        }
        // The ring and the seat's own spot.
        BlockPos offset = spot.subtract(core.seat());
        // Unlike the RING form in allows, this also takes the seat itself, offset (0, 0, 0).
        if (offset.getY() == 0 && Math.abs(offset.getX()) <= 1 && Math.abs(offset.getZ()) <= 1) {
            return true;
        }
        if (layerSet.contains(offset) || insideSphere(offset.getX(), offset.getY(), offset.getZ())) {
            return true;
        }
        // And the SubCore columns.
        int reach = ColonySubCores.rootTopRadius() + 1;
        for (BlockPos slot : core.subCores().spots()) {
            int dx = spot.getX() - slot.getX();
            int dz = spot.getZ() - slot.getZ();
            if (dx * dx + dz * dz <= reach * reach
                    && Math.abs(spot.getY() - slot.getY()) <= SUBCORE_LAND_UP) return true;
        }
        return false;
    }

    /**
     * Every position the ground form offers, closest to {@code preferred}
     * first — positions only; {@link #allows} decides whether one stands.
     */
    public static List<BlockPos> candidates(CoreBlockEntity core, Rule rule, BlockPos preferred) {
        shapes();
        BlockPos seat = core.seat();
        List<BlockPos> all = new ArrayList<>();
        // CLOSED yields an empty list, so it never offers a candidate.
        for (BlockPos offset : switch (rule) {
            case RING -> ring;
            case CLOSED -> List.<BlockPos>of();
            case LAYER -> layer;
            case SPHERE -> inside;
        }) all.add(seat.offset(offset));

        // The sphere also offers a small box around the preferred spot.
        if (rule == Rule.SPHERE) {
            // A 9 x 5 x 9 box of 405 cells. It may repeat cells the sphere already offered, and
            // repeats are kept.
            for (BlockPos spot : BlockPos.betweenClosed(
                    preferred.offset(-4, -2, -4), preferred.offset(4, 2, 4))) {
                // betweenClosed hands out one reused mutable position, so each one is copied
                // before being stored.
                all.add(spot.immutable());
            }
        }
        // Sorted by squared distance to preferred. The sort is stable, so equal distances keep the
        // order they were added in.
        all.sort(Comparator.comparingDouble(preferred::distSqr));
        return all;
    }

    /** The cells one above the dome's floor, relative to the seat. */
    private static List<BlockPos> layer;
    private static Set<BlockPos> layerSet;

    private static List<BlockPos> ring;
    private static List<BlockPos> inside;

    /**
     * Runs at most once. ring is the built flag checked above, so it must stay the last field
     * assigned.
     */
    private static synchronized void shapes() {
        if (ring != null) return;
        List<BlockPos> ring = new ArrayList<>();
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                if (dx == 0 && dz == 0) continue;
                ring.add(new BlockPos(dx, 0, dz));
            }
        }
        List<BlockPos> layer = new ArrayList<>();
        // The floor is taken around the origin, so every cell is already an offset from the seat.
        for (BlockPos tile : ColonyDome.floorCells(BlockPos.ZERO)) {
            layer.add(tile.above());
        }
        List<BlockPos> inside = new ArrayList<>();
        // Only dome cells that also pass insideSphere are offered by SPHERE.
        for (BlockPos cell : ColonyDome.insideCells(BlockPos.ZERO)) {
            if (insideSphere(cell.getX(), cell.getY(), cell.getZ())) {
                inside.add(cell);
            }
        }
        ColonyBirthGround.layerSet = new HashSet<>(layer);
        ColonyBirthGround.layer = List.copyOf(layer);
        ColonyBirthGround.inside = List.copyOf(inside);
        ColonyBirthGround.ring = List.copyOf(ring);
    }

    static boolean insideSphere(int x, int y, int z) {
        // The cell and all six of its face neighbours lie within radius 8.
        final int r2 = 8000 / 125;
        return x * x + y * y + z * z <= r2
                && (x + 1) * (x + 1) + y * y + z * z <= r2
                && (x - 1) * (x - 1) + y * y + z * z <= r2
                && x * x + (y + 1) * (y + 1) + z * z <= r2
                && x * x + (y - 1) * (y - 1) + z * z <= r2
                && x * x + y * y + (z + 1) * (z + 1) <= r2
                && x * x + y * y + (z - 1) * (z - 1) <= r2;
    }
}
