package dev.obriro.entity;

import dev.obriro.block.ColonyVeins;
import dev.obriro.block.SapWebBlock;
import dev.obriro.block.entity.CoreBlockEntity;
import dev.obriro.colony.ColonyCarcasses;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * The guardian's lair: finding an existing cave site near the core's seat, or
 * planning a chamber below the seat with a ramp corridor dug up to the surface.
 */
final class GuardianLair {
    /** Horizontal reach within which a spot below the seat counts as under it. */
    static final int UNDER_RADIUS = 16;
    /** How far below the seat lair sites are searched for. */
    static final int DEPTH = 48;
    /** Ground left above a lair site. */
    static final int COVER = 3;
    /** Distance between search rings. */
    static final int RING_STEP = 3;
    /** Score penalty for a site that is not under the seat. */
    static final double ELSEWHERE = 1000.0;
    /** The chamber floor sits this far below the seat. */
    static final int DROP = 14;
    /** Chamber is a 5×5 room, CHAMBER_HIGH tall. */
    static final int CHAMBER_RADIUS = 2;
    static final int CHAMBER_HIGH = 4;
    /** Ramp corridor half-width and height. */
    static final int RAMP_HALF = 1;
    static final int RAMP_HIGH = CHAMBER_HIGH;
    /** Most ramp steps tried while looking for the surface. */
    static final int RAMP_MAX = 40;
    /** How far in front of the mouth the guardian lines up. */
    static final double FRONT = 3.0;

    private GuardianLair() {}

    /** The dig itinerary: the ramp steps from the mouth down, then the chamber,
     * nearest the ramp foot and top layers first. */
    record Plan(BlockPos chamber, BlockPos home, BlockPos mouth, Direction way, List<BlockPos> cells) {
        /** The next undug cell, or {@code null} once every cell is dug. */
        @Nullable BlockPos next(ServerLevel level) {
            // Cells dug out of order, or by anything else, are skipped. Only the first undug cell
            // in plan order is returned.
            for (BlockPos cell : cells) {
                if (!GuardianLair.dug(level.getBlockState(cell))) return cell;
            }
            return null;
        }

        /** Chamber → mouth, in whole blocks along the way. */
        int far() {
            return Math.abs(mouth.getX() - chamber.getX()) + Math.abs(mouth.getZ() - chamber.getZ());
        }

        /** How far out along the way a point is, measured from the chamber
         * center. */
        double along(double x, double z) {
            return (x - (chamber.getX() + 0.5)) * way.getStepX() + (z - (chamber.getZ() + 0.5)) * way.getStepZ();
        }

        /** The floor's y at distance {@code out}, rounded half-up: the chamber
         * floor near the center, then one block up per ramp step. */
        int floorAt(double out) {
            int f = (int) Math.floor(out + 0.5);
            // The floor stays at chamber level out to CHAMBER_RADIUS, then rises one per block,
            // capped at far(). With far() = 3 + s for mouth step s, floorAt(far()) = chamber y + 1
            // + s, the mouth's own y.
            return chamber.getY() + Math.max(0, Math.min(f, far()) - CHAMBER_RADIUS);
        }

        /** Inside the dug chamber or ramp, and no more than a short hop above
         * the floor there. */
        boolean onWay(Vec3 at) {
            double along = along(at.x, at.z);
            double across = Math.abs(
                    (at.x - (chamber.getX() + 0.5)) * way.getStepZ() - (at.z - (chamber.getZ() + 0.5)) * way.getStepX());
            // Chamber half-width 2 or ramp half-width 1, plus 0.6, minus 0.95: a point may sit at
            // most 1.65 off the axis in the chamber and 0.65 on the 3-wide ramp.
            double halfWidth = (along <= CHAMBER_RADIUS + 0.5 ? CHAMBER_RADIUS : RAMP_HALF) + 0.6
                    - 0.95f;
            return along >= -CHAMBER_RADIUS - 0.6
                    && along <= far() + 0.6
                    && across <= halfWidth
                    && at.y >= chamber.getY() - 0.5
                    && at.y <= floorAt(along + 0.95f) + 1.5;
        }

        /** Where to walk to leave: the mouth once lined up in front of it,
         * otherwise a point FRONT blocks beyond the mouth. */
        Vec3 lineUp(Vec3 at) {
            Vec3 mouthAt = Vec3.atBottomCenterOf(mouth);
            double out = along(at.x, at.z) - far();
            double across = Math.abs(
                    (at.x - (chamber.getX() + 0.5)) * way.getStepZ() - (at.z - (chamber.getZ() + 0.5)) * way.getStepX());
            // The allowed sideways offset widens 0.2 per block past the mouth: 0.4 at the mouth,
            // 0.8 two blocks out.
            if (out >= -0.5 && across <= 0.4 + Math.max(0.0, out) * 0.2) return mouthAt;
            return mouthAt.add(way.getStepX() * FRONT, 0.0, way.getStepZ() * FRONT);
        }

        /** Where to stand to dig a cell: on the floor one block further out
         * along the way, capped at the mouth. */
        Vec3 standFor(BlockPos cell) {
            // Stands one whole block further out than the cell, capped at the mouth. A cell at the
            // chamber center is dug from 1 out, on the chamber floor.
            double out = Math.min(far(), Math.floor(along(cell.getX() + 0.5, cell.getZ() + 0.5) + 0.5) + 1.0);
            return new Vec3(chamber.getX() + 0.5 + way.getStepX() * out, floorAt(out),
                    chamber.getZ() + 0.5 + way.getStepZ() * out);
        }
    }

    static boolean dug(BlockState state) {
        // Replaceable blocks count as dug only without fluid, so water never counts as dug.
        return state.isAir() || SapWebBlock.sapWeb(state) || (state.canBeReplaced() && state.getFluidState().isEmpty());
    }

    /** Air or sap web, with no fluid. */
    private static boolean open(BlockState state) {
        // Stricter than dug: replaceable blocks that are not air do not count as open.
        return (state.isAir() || SapWebBlock.sapWeb(state)) && state.getFluidState().isEmpty();
    }

    /** A lair site: the 3×3 around the cell is loaded, open two blocks high
     * over sturdy ground, outside the seat's dome and clear of tendrils, with
     * at least COVER blocks of ground above. */
    static boolean caveCell(ServerLevel level, CoreBlockEntity core, BlockPos cell) {
        if (ColonyCarcasses.insideTheDome(core.seat(), cell)) return false;
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                BlockPos at = cell.offset(dx, 0, dz);
                BlockPos below = at.below();
                if (!level.hasChunkAt(at)
                        || !open(level.getBlockState(at))
                        || !open(level.getBlockState(at.above()))) return false;
                if (!level.getBlockState(below).isFaceSturdy(level, below, Direction.UP)) return false;
                if (core.tendrilsKeepOff(at) || core.tendrilsKeepOff(below)) return false;
            }
        }
        int surface = level.getHeight(
                Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, cell.getX(), cell.getZ());
        // The roof starts CHAMBER_HIGH - 2 above the cell, two blocks up. The heightmap is one
        // above the top block, so for a cell at y 60 the surface must be at least 65: three ground
        // layers over 62.
        return surface - (cell.getY() + CHAMBER_HIGH - 2) >= COVER;
    }

    /** Quality score of a lair site (lower is better, negative = unusable).
     * Spots under the seat score their distance plus a small penalty for
     * straying from DROP below it; any other spot adds ELSEWHERE. Spots beyond
     * {@link CoreGuardianEntity#homeFarthest} are unusable. */
    static double lairScore(ServerLevel level, CoreBlockEntity core, BlockPos cell, @Nullable CoreGuardianEntity self) {
        if (!caveCell(level, core, cell) || CoreGuardianEntity.takenHome(level, cell, self)) return -1;
        BlockPos c = core.seat();
        double dx = cell.getX() - c.getX(), dz = cell.getZ() - c.getZ();
        double r = Math.sqrt(dx * dx + dz * dz);
        if (r > CoreGuardianEntity.homeFarthest() + 1) return -1;
        boolean under = r <= UNDER_RADIUS && cell.getY() < c.getY() - 2;
        // Any site under the seat beats any other by ELSEWHERE. For example, r = 5 at 20 below the
        // seat scores 5 + 6 × 0.25 = 6.5.
        return (under ? 0 : ELSEWHERE) + r + Math.abs(cell.getY() - (c.getY() - DROP)) * 0.25;
    }

    /** The best lair site near the seat, searched ring by ring outward. Once a
     * spot under the seat is found the search stops past UNDER_RADIUS;
     * otherwise it stops one ring beyond the best spot found. */
    @Nullable
    static CoreGuardianEntity.Home bestLair(ServerLevel level, CoreBlockEntity core, @Nullable CoreGuardianEntity self) {
        BlockPos c = core.seat();
        // Kept one above the minimum height so below() stays inside the world.
        int bottom = Math.max(level.getMinBuildHeight() + 1, c.getY() - DEPTH);
        CoreGuardianEntity.Home best = null;
        double bestR = Double.MAX_VALUE;
        BlockPos.MutableBlockPos cell = new BlockPos.MutableBlockPos();
        // Once a site under the seat scores below ELSEWHERE, rings continue only up to
        // UNDER_RADIUS. Otherwise they stop one ring past the best site's distance.
        for (int out = 0; out <= CoreGuardianEntity.homeFarthest()
                && (best == null || (best.score() < ELSEWHERE ? out <= UNDER_RADIUS
                         : out <= bestR + RING_STEP)); out += RING_STEP) {
            // About one bearing per RING_STEP of circumference, never fewer than 8. Ring 3 gives
            // round(6.28) = 6, raised to 8. Ring 15 gives 31.
            int bearings = out == 0 ? 1 : Math.max(8, (int) Math.round(out * Math.PI * 2 / RING_STEP));
            for (int turn = 0; turn < bearings; turn++) {
                double angle = turn * Math.PI * 2 / bearings;
                int x = c.getX() + (int) Math.round(Math.cos(angle) * out);
                int z = c.getZ() + (int) Math.round(Math.sin(angle) * out);
                if (!level.hasChunkAt(new BlockPos(x, c.getY(), z))) continue;
                // Starts low enough to pass the cover test in caveCell. For a surface at 70 and a
                // seat at 64, top = 64 - 3 - 2 = 59.
                int top = Math.min(level.getHeight(
                        Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z), c.getY()) - COVER
                        - (CHAMBER_HIGH - 2);
                for (int y = top; y >= bottom; y--) {
                    cell.set(x, y, z);
                    if (!open(level.getBlockState(cell))) continue;
                    BlockPos below = cell.below();
                    if (!level.getBlockState(below).isFaceSturdy(level, below, Direction.UP)) continue;
                    for (int dx = -1; dx <= 1; dx++) {
                        for (int dz = -1; dz <= 1; dz++) {
                            BlockPos at = cell.offset(dx, 0, dz);
                            double score = lairScore(level, core, at, self);
                            // Strict comparison keeps the first site found on ties: inner rings
                            // first, then higher y.
                            if (score < 0 || (best != null && score >= best.score())) continue;
                            best = new CoreGuardianEntity.Home(at.immutable(), score);
                            bestR = Math.sqrt((double) (at.getX() - c.getX()) * (at.getX() - c.getX())
                                    + (double) (at.getZ() - c.getZ()) * (at.getZ() - c.getZ()));
                        }
                    }
                }
            }
        }
        return best;
    }

    /** Whether the dig may clear this cell: already dug, or a breakable block
     * with no fluid and no block entity, outside the dome and clear of
     * tendrils. Colony blocks may only be dug if they are {@link ColonyVeins#TAG}. */
    static boolean diggable(ServerLevel level, CoreBlockEntity core, BlockPos cell, BlockState state) {
        if (dug(state)) return true;
        if (!state.getFluidState().isEmpty() || state.hasBlockEntity()) return false;
        // A negative destroy speed marks an unbreakable block.
        if (state.getDestroySpeed(level, cell) < 0.0F) return false;
        if (ColonyCarcasses.insideTheDome(core.seat(), cell)
                || core.tendrilsKeepOff(cell)) return false;
        // Blocks in the core_colony namespace may be dug only when tagged as veins.
        return state.is(ColonyVeins.TAG)
                || !"core_colony".equals(BuiltInRegistries.BLOCK.getKey(state.getBlock()).getNamespace());
    }

    /** Plans a chamber DROP below the seat, trying the four headings and
     * keeping the plan that digs through the fewest {@link ColonyVeins}; null
     * when none works. */
    @Nullable
    static Plan planLair(ServerLevel level, CoreBlockEntity core) {
        BlockPos c = core.seat();
        int floor = c.getY() - DROP;
        // The block under the chamber floor must lie above the world's minimum height.
        if (floor - 1 <= level.getMinBuildHeight()) return null;
        Plan best = null;
        long bestGround = Long.MAX_VALUE;
        for (Direction way : Direction.Plane.HORIZONTAL) {
            Plan plan = plan(level, core, new BlockPos(c.getX(), floor, c.getZ()), way);
            if (plan == null) continue;
            long ground = plan.cells().stream()
                    .filter(cell -> level.getBlockState(cell).is(ColonyVeins.TAG)).count();
            // Strict comparison keeps the earliest heading on a tie in vein count.
            if (ground < bestGround) {
                best = plan;
                bestGround = ground;
            }
        }
        return best;
    }

    /** Walks one heading: a 3-wide ramp rising one block per step from the
     * chamber until it reaches the surface. Null when a chunk is not loaded,
     * no surface is reached within RAMP_MAX steps, a cell may not be dug, or
     * fluid borders the dig. */
    @Nullable
    private static Plan plan(ServerLevel level, CoreBlockEntity core, BlockPos chamber, Direction way) {
        List<List<BlockPos>> steps = new ArrayList<>();
        BlockPos mouth = null;
        Direction side = way.getClockWise();
        for (int s = 0; s < RAMP_MAX; s++) {
            // Step s lies 3 + s out and 1 + s up, so step 0 is just outside the room and one block
            // above its floor.
            BlockPos mid = chamber.relative(way, CHAMBER_RADIUS + 1 + s).above(1 + s);
            if (!level.hasChunkAt(mid)) return null;
            // A step is the mouth once nothing motion-blocking stands at or above it. The mouth is
            // never added to the dig cells.
            if (level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, mid.getX(), mid.getZ()) <= mid.getY()) {
                mouth = mid;
                break;
            }
            List<BlockPos> step = new ArrayList<>();
            for (int up = 0; up < RAMP_HIGH; up++)
                for (int across = -1; across <= 1; across++) step.add(mid.relative(side, across).above(up));
            steps.add(step);
        }
        if (mouth == null) return null;
        // Order: the ramp from the mouth down, then the chamber, cells nearest
        // the ramp foot first and top layers before lower ones.
        List<BlockPos> cells = new ArrayList<>();
        // Reversed so the ramp is dug from the mouth downward.
        for (int i = steps.size() - 1; i >= 0; i--) cells.addAll(steps.get(i));
        List<BlockPos> room = new ArrayList<>();
        for (int up = 0; up < CHAMBER_HIGH; up++)
            for (int dx = -CHAMBER_RADIUS; dx <= CHAMBER_RADIUS; dx++)
                for (int dz = -CHAMBER_RADIUS; dz <= CHAMBER_RADIUS; dz++)
                    room.add(chamber.offset(dx, up, dz));
        BlockPos foot = chamber.relative(way, CHAMBER_RADIUS + 1);
        // Ties in distance to the foot put higher cells first. List.sort is stable, so equal cells
        // keep their dx/dz order.
        room.sort(Comparator.<BlockPos>comparingDouble(spot ->
                        Math.abs(spot.getX() - foot.getX()) + Math.abs(spot.getZ() - foot.getZ()))
                .thenComparingInt(spot -> -spot.getY()));
        cells.addAll(room);
        // Neighbours that are themselves planned cells are skipped in the fluid test; those cells
        // go through diggable.
        LongOpenHashSet planned = new LongOpenHashSet();
        for (BlockPos cell : cells) planned.add(cell.asLong());
        for (BlockPos cell : cells) {
            if (!level.hasChunkAt(cell)
                    || !diggable(level, core, cell, level.getBlockState(cell))) return null;
            for (Direction face : Direction.values()) {
                BlockPos next = cell.relative(face);
                if (!planned.contains(next.asLong()) && !level.getFluidState(next).isEmpty()) return null;
            }
        }
        // Home is one block from the chamber center toward the ramp.
        return new Plan(chamber.immutable(), chamber.relative(way, 1).immutable(), mouth.immutable(),
                way, List.copyOf(cells));
    }
}
