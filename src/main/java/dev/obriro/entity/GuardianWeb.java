package dev.obriro.entity;

import dev.obriro.block.LargeSapWebBlock;
import dev.obriro.block.LargeSapWebHubBlock;
import dev.obriro.block.SapWebBlock;
import dev.obriro.block.entity.LargeWebBlockEntity;
import dev.obriro.registry.ModBlocks;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

/** Plans and lays the guardian's two sap webs.
 *
 *  <p><b>The orb</b> hangs in a vertical plane between two anchors (logs,
 *  posts, walls, shell blocks, carcasses or strands): an eight-corner
 *  frame moored to the anchors and the ground, radials, a hub knot and a
 *  spiral.
 *
 *  <p><b>The sheet</b> is draped flat over the ground around the hub: a
 *  frame, radials, a hub knot, a spiral and guy lines out to the
 *  surroundings. */
public final class GuardianWeb {
    /** Height strands float above the surface they drape over. */
    static final double LIFT = 0.035;
    public static final int ORB_REACH = 6;
    /** Clear gap between two anchors that an orb frame can span. */
    static final double ORB_MIN_GAP = 4.3, ORB_MAX_GAP = 11.5;
    /** Largest and smallest orb frame radius. */
    static final double ORB_MAX_RADIUS = 3.0, ORB_MIN_RADIUS = 2.0;
    /** Gap between the ground and the bottom of the orb frame. */
    static final double ORB_BOTTOM = 0.3;
    /** Cap on collected anchors, nearest first. */
    static final int MAX_ANCHORS = 40;
    /** Budget of frame placements tried across all anchor pairs. */
    static final int MAX_TRIES = 400;

    private GuardianWeb() {}

    // ---- records --------------------------------------------------------

    public enum AnchorKind { TRUNK, POST, WALL, SHELL, TREE, STRAND }

    /** Something a strand can be hung from; {@code r} is its half-width
     *  toward the other anchor. */
    public record Anchor(AnchorKind kind, double x, double z, double r, double bottom, double top) {}

    /** Everything {@code layAlone} needs to lay a web. */
    public record Plan(LargeWebBlockEntity.Kind kind, BlockPos hub, List<BlockPos> cells,
                       List<LargeWebBlockEntity.Strand> strands, List<Vec3> spots,
                       Vec3 centre, double ux, double uz, double nx, double nz,
                       double ground, double radius,
                       @Nullable Anchor a, @Nullable Anchor b) {
        public LargeSapWebBlock.Plane plane() {
            // An orb lies in the vertical plane along the anchor line; a sheet lies flat.
            return kind == LargeWebBlockEntity.Kind.ORB ? LargeSapWebBlock.Plane.along(ux, uz)
                    : LargeSapWebBlock.Plane.FLAT;
        }
        @Nullable public Anchor a() { return a; }
        @Nullable public Anchor b() { return b; }
    }

    /** Plans a sheet web at {@code spot} and lays it. */
    public static void sheetAlone(ServerLevel level, BlockPos spot, Predicate<BlockPos> mayTake) {
        // Passes no carcasses, so guy lines can only catch blocks. A null plan lays nothing.
        layAlone(level, sheet(level, spot, mayTake, List.of()), false);
    }

    /** Lays a planned web: the hub block and its block entity, then every
     *  other cell. Does nothing without a plan. */
    public static void layAlone(ServerLevel level, @Nullable Plan plan, boolean shown) {
        if (plan == null) return;
        // Flag 3 updates neighbours and sends the change to clients. The hub is set first so its
        // block entity exists before set().
        level.setBlock(plan.hub(), LargeSapWebHubBlock.hub(plan.plane(), shown), 3);
        if (level.getBlockEntity(plan.hub()) instanceof LargeWebBlockEntity hub) {
            hub.set(plan.kind(), plan.strands(), plan.spots(),
                    plan.ux(), plan.uz(), plan.centre(), plan.radius());
        }
        // Skips the hub so its block and block entity aren't replaced.
        for (BlockPos cell : plan.cells())
            if (!cell.equals(plan.hub()))
                level.setBlock(cell, LargeSapWebBlock.cell(plan.plane()), 3);
    }

    // ---- terrain --------------------------------------------------------

    /** Air, sap web, or a replaceable block without fluid. */
    static boolean open(BlockState state) {
        // && binds tighter than ||, so a replaceable block counts only without fluid. Water is
        // never open.
        return state.isAir() || SapWebBlock.sapWeb(state)
                || state.canBeReplaced() && state.getFluidState().isEmpty();
    }

    /** Top of the collision surface in column x, z near {@code y}: searched
     *  up to 4 below an open cell or up to 3 above a solid one. NaN when the
     *  chunk isn't loaded or no surface is found. */
    static double groundTop(ServerLevel level, int x, int z, int y) {
        BlockPos.MutableBlockPos at = new BlockPos.MutableBlockPos(x, y, z);
        if (!level.hasChunkAt(at)) return Double.NaN;
        // If y is open, look down up to 4 for the first non-open block. If y is solid, look up up
        // to 3 for the first open block and take the one below it. So y itself counts when y + 1
        // is open.
        if (open(level.getBlockState(at))) {
            for (int dy = 1; dy <= 4; ++dy) {
                at.setY(y - dy);
                BlockState state = level.getBlockState(at);
                if (!open(state)) return top(level, at, state);
            }
            return Double.NaN;
        }
        for (int dy = 1; dy <= 3; ++dy) {
            at.setY(y + dy);
            if (open(level.getBlockState(at))) {
                at.setY(y + dy - 1);
                return top(level, at, level.getBlockState(at));
            }
        }
        return Double.NaN;
    }

    private static double top(ServerLevel level, BlockPos at, BlockState state) {
        VoxelShape shape = state.getCollisionShape(level, at);
        // A block with no collision shape counts as full. A bottom slab gives y + 0.5.
        return at.getY() + (shape.isEmpty() ? 1.0 : shape.max(Direction.Axis.Y));
    }

    // ---- anchors ----------------------------------------------------------

    /** Everything within the reach disc that a line could hold, plus the
     *  given carcasses and, around {@code strandsRound}, a ring of strand
     *  anchors. Capped at the anchors nearest the home. */
    static List<Anchor> anchors(ServerLevel level, BlockPos home, int reach,
                                List<InfectedCarcassEntity> trees, @Nullable BlockPos strandsRound) {
        List<Anchor> found = new ArrayList<>();
        BlockPos.MutableBlockPos at = new BlockPos.MutableBlockPos();
        int y0 = home.getY();
        for (int dx = -reach; dx <= reach; ++dx)
            for (int dz = -reach; dz <= reach; ++dz) {
                // Keeps a disc of radius reach + 0.5. With reach 6, (6, 2) at 40 is in and (6, 3)
                // at 45 is out. The home column is skipped.
                if (dx * dx + dz * dz > (reach + 0.5) * (reach + 0.5) || dx == 0 && dz == 0) continue;
                int x = home.getX() + dx, z = home.getZ() + dz;
                at.set(x, y0, z);
                if (!level.hasChunkAt(at)) continue;
                // Count what the column holds from the home level up.
                int logs = 0, posts = 0, shell = 0, solid = 0;
                boolean fence = false;
                // Logs are counted over four blocks from y0; posts, shell and solid blocks only
                // over the lower three.
                for (int y = y0; y <= y0 + 3; ++y) {
                    at.setY(y);
                    BlockState state = level.getBlockState(at);
                    if (state.is(BlockTags.LOGS)) ++logs;
                    if (y <= y0 + 2) {
                        if (state.is(BlockTags.FENCES) || state.is(BlockTags.WALLS)) {
                            ++posts; fence |= state.is(BlockTags.FENCES);
                        }
                        if (state.is(ModBlocks.CORE_SHELL) || state.is(ModBlocks.CORE_MESH)) ++shell;
                        if (state.isCollisionShapeFullBlock(level, at) && !state.is(BlockTags.LEAVES)) ++solid;
                    }
                }
                AnchorKind kind;
                double r;
                // The first match wins: trunk, then shell, post, wall. A wall needs all three
                // lower blocks full and solid, plus an open side at y0 + 1. Any fence among the
                // posts gives the thinner 0.15.
                if (logs >= 3) { kind = AnchorKind.TRUNK; r = 0.5; }
                else if (shell >= 2) { kind = AnchorKind.SHELL; r = 0.5; }
                else if (posts >= 2) { kind = AnchorKind.POST; r = fence ? 0.15 : 0.27; }
                else if (solid >= 3 && openSide(level, x, y0 + 1, z)) { kind = AnchorKind.WALL; r = 0.5; }
                else continue;
                // Start at the first block of the material from the home level, then extend the
                // anchor up and down along the same material.
                int bottom = y0, top = y0;
                while (bottom < y0 + 3 && !same(level, at.set(x, bottom, z), kind)) top = ++bottom;
                while (bottom > y0 - 4 && same(level, at.set(x, bottom - 1, z), kind)) --bottom;
                while (top < y0 + 12 && same(level, at.set(x, top + 1, z), kind)) ++top;
                // Shell anchors reach well above their top block.
                found.add(new Anchor(kind, x + 0.5, z + 0.5, r, bottom,
                        kind == AnchorKind.SHELL ? top + 9.0 : top + 1.0));
            }
        for (InfectedCarcassEntity tree : trees) {
            AABB box = tree.getBoundingBox();
            // Half the narrower horizontal size, clamped to 0.3–1.0. A 0.4-wide box gives 0.3; a
            // 3-wide box gives 1.0.
            double r = Math.max(0.3, Math.min(1.0, Math.min(box.getXsize(), box.getZsize()) * 0.5));
            found.add(new Anchor(AnchorKind.TREE, box.getCenter().x, box.getCenter().z, r, box.minY, box.maxY));
        }
        // Eight strand anchors on a ring around strandsRound.
        if (strandsRound != null) for (int k = 0; k < 8; ++k) {
            // Eight points 45° apart, 1.6 from the centre of strandsRound's block.
            double a = Math.PI * 2.0 * k / 8.0,
                    sx = strandsRound.getX() + 0.5 + Math.cos(a) * 1.6,
                    sz = strandsRound.getZ() + 0.5 + Math.sin(a) * 1.6;
            int bx = (int) Math.floor(sx), bz = (int) Math.floor(sz);
            double floor = groundTop(level, bx, bz, strandsRound.getY());
            if (Double.isNaN(floor)) continue;
            // The strand runs from the floor up to the first solid block
            // above it within 12 blocks.
            double roof = Double.NaN;
            // The strand ends at the bottom of the first non-open block within 12 above the floor.
            // With none, no anchor is made.
            for (int y = (int) Math.floor(floor) + 1; y <= floor + 12; ++y) {
                BlockState state = level.getBlockState(at.set(bx, y, bz));
                if (!open(state)) { roof = y; break; }
            }
            if (!Double.isNaN(roof)) found.add(new Anchor(AnchorKind.STRAND, sx, sz, 0.03, floor, roof));
        }
        // Nearest first, and cap: the pair scan is O(n²).
        double hx = home.getX() + 0.5, hz = home.getZ() + 0.5;
        // Sorted by squared distance from the home block's centre. The cap bounds the pair scan to
        // 40 × 39 / 2 = 780 pairs.
        found.sort(Comparator.comparingDouble(an -> (an.x() - hx) * (an.x() - hx) + (an.z() - hz) * (an.z() - hz)));
        return found.size() > MAX_ANCHORS ? new ArrayList<>(found.subList(0, MAX_ANCHORS)) : found;
    }

    /** True if any horizontal neighbour at {@code y} is open. */
    private static boolean openSide(ServerLevel level, int x, int y, int z) {
        for (Direction side : Direction.Plane.HORIZONTAL)
            if (open(level.getBlockState(new BlockPos(x + side.getStepX(), y, z + side.getStepZ()))))
                return true;
        return false;
    }

    private static boolean same(ServerLevel level, BlockPos at, AnchorKind kind) {
        BlockState state = level.getBlockState(at);
        return switch (kind) {
            case TRUNK -> state.is(BlockTags.LOGS);
            case POST -> state.is(BlockTags.FENCES) || state.is(BlockTags.WALLS);
            case SHELL -> state.is(ModBlocks.CORE_SHELL) || state.is(ModBlocks.CORE_MESH);
            // WALL, and any kind not listed, means a full solid block that isn't leaves.
            default -> state.isCollisionShapeFullBlock(level, at) && !state.is(BlockTags.LEAVES);
        };
    }

    // ---- the orb ----------------------------------------------------------

    /** Fits a frame between every usable anchor pair, then builds the best
     *  fit that can be laid. */
    @Nullable
    static Plan orb(ServerLevel level, BlockPos home, List<Anchor> anchors,
                    boolean shellAndOther, @Nullable BlockPos core, Predicate<BlockPos> mayTake) {
        double hx = home.getX() + 0.5, hz = home.getZ() + 0.5;
        // One try budget shared by all pairs.
        int[] tries = {0};
        List<double[]> fits = new ArrayList<>();
        List<Anchor[]> pairs = new ArrayList<>();
        for (int i = 0; i < anchors.size(); ++i)
            for (int j = i + 1; j < anchors.size(); ++j) {
                Anchor a = anchors.get(i), b = anchors.get(j);
                // With shellAndOther, a pair is kept only when exactly one of its anchors is a
                // shell.
                if (shellAndOther && (a.kind() == AnchorKind.SHELL) == (b.kind() == AnchorKind.SHELL)) continue;
                // Two strand anchors never pair.
                if (a.kind() == AnchorKind.STRAND && b.kind() == AnchorKind.STRAND) continue;
                double dx = b.x() - a.x(), dz = b.z() - a.z();
                double d = Math.sqrt(dx * dx + dz * dz);
                // Clear gap between the anchors' facing sides, not the distance between their
                // centres.
                double gap = d - a.r() - b.r();
                if (gap < ORB_MIN_GAP || gap > ORB_MAX_GAP) continue;
                double[] fit = fit(level, home, a, b, mayTake, tries);
                if (fit != null) {
                    fits.add(fit);
                    pairs.add(new Anchor[] {a, b});
                    // This only leaves the inner loop. Later pairs still call fit, which now stops
                    // at its first try.
                    if (tries[0] > MAX_TRIES) break;
                }
            }
        // Closest to home first; each block of radius counts as four
        // blocks of distance.
        List<Integer> order = new ArrayList<>();
        for (int k = 0; k < fits.size(); ++k) order.add(k);
        order.sort(Comparator.comparingDouble(k -> {
            double[] f = fits.get(k);
            // Lower sorts first. A radius-2.0 fit 1 block from home scores 1 − 8 = −7. A
            // radius-2.5 fit 4 blocks away scores 4 − 10 = −6, so the nearer, smaller one is built
            // first.
            return Math.sqrt((f[0] - hx) * (f[0] - hx) + (f[1] - hz) * (f[1] - hz)) - f[3] * 4.0;
        }));
        // fits and pairs share indices. A fit whose build fails falls through to the next one.
        for (int k : order) {
            double[] f = fits.get(k);
            Plan plan = buildOrb(level, pairs.get(k)[0], pairs.get(k)[1], f[0], f[1], f[2], f[3],
                    core, mayTake);
            if (plan != null) return plan;
        }
        return null;
    }

    /** An orb on two given anchors, or null if either no longer stands or
     *  no frame fits between them. */
    @Nullable
    static Plan orbOn(ServerLevel level, BlockPos home, Anchor a, Anchor b,
                      @Nullable BlockPos core, Predicate<BlockPos> mayTake) {
        if (!stands(level, a) || !stands(level, b)) return null;
        double[] fit = fit(level, home, a, b, mayTake, new int[] {0});
        return fit == null ? null : buildOrb(level, a, b, fit[0], fit[1], fit[2], fit[3], core, mayTake);
    }

    /** Whether the anchor is still there: a live carcass in its box, a solid
     *  block at a strand's top, or two blocks of its kind at its bottom. */
    private static boolean stands(ServerLevel level, Anchor anchor) {
        int x = (int) Math.floor(anchor.x()), z = (int) Math.floor(anchor.z());
        BlockPos.MutableBlockPos at = new BlockPos.MutableBlockPos();
        return switch (anchor.kind()) {
            case TREE -> !level.getEntitiesOfClass(InfectedCarcassEntity.class,
                    new AABB(anchor.x() - 0.5, anchor.bottom(), anchor.z() - 0.5,
                            anchor.x() + 0.5, anchor.top(), anchor.z() + 0.5),
                    tree -> tree.isAlive() && !tree.isRemoved()).isEmpty();
            // A strand's top is its roof block's y, so that block must still be non-open.
            case STRAND -> !open(level.getBlockState(at.set(x, (int) anchor.top(), z)));
            // Other kinds need their bottom two blocks to still match; a wall uses the full-solid
            // test in same().
            default -> same(level, at.set(x, (int) anchor.bottom(), z), anchor.kind())
                    && same(level, at.set(x, (int) anchor.bottom() + 1, z), anchor.kind());
        };
    }

    /** Slides frames of shrinking radius along the line between the anchors,
     *  middle first, until one stands on ground near the home level, fits
     *  within both anchors' height and has a clear disc. Returns centre x,
     *  centre z, ground and radius. */
    @Nullable
    private static double[] fit(ServerLevel level, BlockPos home, Anchor a, Anchor b,
                                Predicate<BlockPos> mayTake, int[] tries) {
        double dx = b.x() - a.x(), dz = b.z() - a.z();
        double d = Math.sqrt(dx * dx + dz * dz);
        double ux = dx / d, uz = dz / d;
        double fax = a.x() + ux * a.r(), faz = a.z() + uz * a.r();
        double gap = d - a.r() - b.r();
        BlockPos.MutableBlockPos at = new BlockPos.MutableBlockPos();
        // Radii step down by 0.25 from the largest that leaves 0.15 at each face. ORB_MIN_GAP is
        // exactly the smallest frame: 2 × 2.0 + 2 × 0.15 = 4.3. A gap of 6 tries 2.85, 2.6, 2.35
        // and 2.1. The 1e-6 keeps a 2.0 that rounds slightly low.
        for (double rf = Math.min(ORB_MAX_RADIUS, gap * 0.5 - 0.15); rf >= ORB_MIN_RADIUS - 1e-6; rf -= 0.25) {
            // Free length left once the frame and both margins are taken; slides counts half-block
            // steps of it.
            double room = gap - 2 * rf - 0.3;
            if (room < -1e-6) continue;
            int slides = (int) Math.floor(Math.max(0.0, room) / 0.5);
            // Middle first, then alternate outward.
            for (int s = 0; s <= slides; ++s) {
                // Slides out from the middle of the gap: s = 0, 1, 2, 3, 4 gives 0, −0.5, +0.5,
                // −1.0, +1.0.
                double slide = (s % 2 == 0 ? 1 : -1) * Math.ceil(s / 2.0) * 0.5;
                double along = gap * 0.5 + slide;
                // Keeps 0.15 clear of each anchor face. Slides past that are skipped without
                // spending a try.
                if (along - rf < 0.149999 || along + rf > gap - 0.15 + 1e-6) continue;
                // The counter lives in a shared array. Once it passes MAX_TRIES, every later call
                // returns at its first candidate.
                if (++tries[0] > MAX_TRIES) return null;
                double cx = fax + ux * along, cz = faz + uz * along;
                // Ground is the highest surface under the frame's width.
                double ground = Double.NEGATIVE_INFINITY;
                boolean blocked = false;
                // Samples the frame's width every 0.25 blocks along the anchor line.
                for (double t = -rf; t <= rf + 1e-6; t += 0.25) {
                    double g = groundTop(level, (int) Math.floor(cx + ux * t),
                            (int) Math.floor(cz + uz * t), home.getY());
                    if (Double.isNaN(g)) { blocked = true; break; }
                    ground = Math.max(ground, g);
                }
                // An unloaded or surfaceless column under the frame rejects the slide. So does
                // ground more than 4 blocks off the home level.
                if (blocked || ground < home.getY() - 4 || ground > home.getY() + 4) continue;
                // The frame's bottom sits ORB_BOTTOM above the highest ground under it.
                double hubY = ground + ORB_BOTTOM + rf;
                // Both anchors must reach above the hub and start near the ground.
                if (Math.min(a.top(), b.top()) < hubY + ORB_BOTTOM
                        || Math.max(a.bottom(), b.bottom()) > ground + 1.0) continue;
                if (clear(level, cx, hubY, cz, ux, uz, rf, mayTake, at)) return new double[] {cx, cz, ground, rf};
            }
        }
        return null;
    }

    /** Every sampled cell of the frame disc must be loaded, open and ours
     *  to take. */
    private static boolean clear(ServerLevel level, double cx, double cy, double cz,
                                 double ux, double uz, double rf, Predicate<BlockPos> mayTake,
                                 BlockPos.MutableBlockPos at) {
        // Samples the disc at 0.30 steps in the plane, reaching 0.08 past the frame radius.
        double reach = rf + 0.08;
        for (double t = -reach; t <= reach + 1e-6; t += 0.30)
            for (double v = -reach; v <= reach + 1e-6; v += 0.30) {
                if (t * t + v * v > reach * reach) continue;
                at.set((int) Math.floor(cx + ux * t), (int) Math.floor(cy + v), (int) Math.floor(cz + uz * t));
                if (!level.hasChunkAt(at)
                        || !open(level.getBlockState(at))
                        || !mayTake.test(at)) return false;
            }
        return true;
    }

    /** Builds the orb in the vertical plane through both anchors: an
     *  eight-corner frame moored to the anchors and the ground, radials, a
     *  hub knot and a spiral. Null when the woven part can't be laid. */
    @Nullable
    static Plan buildOrb(ServerLevel level, Anchor a, Anchor b, double cx, double cz,
                         double ground, double rf, @Nullable BlockPos core, Predicate<BlockPos> mayTake) {
        double dx = b.x() - a.x(), dz = b.z() - a.z();
        double d = Math.sqrt(dx * dx + dz * dz);
        double ux = dx / d, uz = dz / d;
        double nx = -uz, nz = ux;
        // The normal points away from the core.
        if (core != null && nx * (cx - core.getX() - 0.5) + nz * (cz - core.getZ() - 0.5) < 0) {
            // Perch spots below are shifted 0.04 along the negative normal, so this flip decides
            // which face they sit on.
            nx = -nx; nz = -nz;
        }
        double hubY = ground + ORB_BOTTOM + rf;
        Vec3 c = new Vec3(cx, hubY, cz);
        BlockPos hub = BlockPos.containing(c);
        // Seeded by the hub so the same spot always weaves the same orb.
        Random random = new Random(hub.asLong() * 31L + 7L);
        Orb orb = new Orb(c, ux, uz);
        List<LargeWebBlockEntity.Strand> own = new ArrayList<>();
        List<LargeWebBlockEntity.Strand> moorings = new ArrayList<>();

        // Eight frame corners, each pulled slightly inward at random.
        double[] ct = new double[8], cv = new double[8];
        // Draws from the hub-seeded Random come in a fixed order: the eight corners, then one per
        // spoke. Adding or moving a draw changes the orb woven at every hub.
        for (int k = 0; k < 8; ++k) {
            double angle = Math.PI * 2.0 * k / 8.0;
            // Each corner lies at 93% to 100% of rf.
            double r = rf * (0.93 + 0.07 * random.nextDouble());
            ct[k] = Math.cos(angle) * r; cv[k] = Math.sin(angle) * r;
        }
        // Nine points of three coordinates each.
        double[] frame = new double[27];
        // Closed frame: the ninth point repeats the first.
        for (int k = 0; k <= 8; ++k) orb.put(frame, k, ct[k % 8], cv[k % 8]);
        own.add(new LargeWebBlockEntity.Strand(LargeWebBlockEntity.FRAME, frame));

        // The top corner ties to both anchors, the bottom one to the ground,
        // the rest to the nearer anchor: upper ones rising, lower ones dropping.
        for (int k = 0; k < 8; ++k) {
            Vec3 corner = orb.at(ct[k], cv[k]);
            // Corner 2 is the top of the frame, at 90°.
            if (k == 2) {
                moorings.add(mooring(level, corner, a, ux, uz, true, corner.y + 0.4));
                moorings.add(mooring(level, corner, b, ux, uz, false, corner.y + 0.4));
            } else if (k == 6) {
                double ground2 = groundTop(level, (int) Math.floor(corner.x),
                        (int) Math.floor(corner.z), (int) Math.floor(corner.y));
                // The bottom corner ties down only when it hangs more than 0.12 above ground, and
                // the line ends 0.01 above it.
                if (!Double.isNaN(ground2) && corner.y - ground2 > 0.12)
                    moorings.add(new LargeWebBlockEntity.Strand(LargeWebBlockEntity.GUY, new double[] {
                            corner.x, corner.y, corner.z, corner.x, ground2 + 0.01, corner.z }));
            } else {
                // Corner k sits at k × 45°, with t running from a toward b. Corners 0, 1 and 7 tie
                // to b, and 3, 4 and 5 tie to a. Corners 1 and 3 aim 0.8 above themselves, 5 and 7
                // aim 0.6 below, and 0 and 4 stay level.
                boolean towardB = ct[k] > 0.0;
                double rise = k == 1 || k == 3 ? 0.8 : k == 5 || k == 7 ? -0.6 : 0.0;
                // fromA chooses the face: a uses its side toward b, b its side toward a.
                moorings.add(mooring(level, corner, towardB ? b : a, ux, uz,
                        !towardB, corner.y + rise));
            }
        }
        // A strand anchor is drawn as its own vertical line.
        for (Anchor anchor : new Anchor[] { a, b }) if (anchor.kind() == AnchorKind.STRAND)
            moorings.add(new LargeWebBlockEntity.Strand(LargeWebBlockEntity.GUY, new double[] {
                    anchor.x(), anchor.bottom() + 0.01, anchor.z(),
                    anchor.x(), anchor.top() - 0.01, anchor.z() }));

        // Radials from the hub out to the frame, slightly jittered in angle.
        int spokes = rf >= 2.5 ? 28 : 24;
        double[] theta = new double[spokes], reach = new double[spokes];
        for (int k = 0; k < spokes; ++k) {
            theta[k] = Math.PI * 2.0 * k / spokes
                    + (random.nextDouble() - 0.5) * Math.PI / spokes * 0.4;
            reach[k] = frameDistance(ct, cv, theta[k]);
            double[] radial = new double[6];
            // Radials start 0.08 out from the centre and end on the frame.
            orb.put(radial, 0, Math.cos(theta[k]) * 0.08, Math.sin(theta[k]) * 0.08);
            orb.put(radial, 1, Math.cos(theta[k]) * reach[k], Math.sin(theta[k]) * reach[k]);
            own.add(new LargeWebBlockEntity.Strand(LargeWebBlockEntity.RADIAL, radial));
        }

        int knot = 36;
        double[] hubKnot = new double[(knot + 1) * 3];
        for (int i = 0; i <= knot; ++i) {
            // The angle steps 30° while i runs to 36, so the knot makes three turns, growing from
            // 0.03 to 0.20.
            double angle = Math.PI * 2.0 * i / 12.0, r = 0.03 + 0.17 * i / knot;
            orb.put(hubKnot, i, Math.cos(angle) * r, Math.sin(angle) * r);
        }
        own.add(new LargeWebBlockEntity.Strand(LargeWebBlockEntity.HUB, hubKnot));

        // Spiral from the inner radius out to 90% of each radial.
        double inner = 0.5;
        // Turns are the radial span over SPIRAL_GAP, at least 5. For rf 3.0, (2.7 − 0.5) / 0.16 =
        // 13.75, giving 14 turns × 28 spokes = 392 steps. For rf 2.0 it is 8 × 24 = 192.
        int turns = Math.max(5, (int) Math.round((0.9 * rf - inner) / SPIRAL_GAP));
        int steps = turns * spokes;
        double[] spiral = new double[(steps + 1) * 3];
        for (int i = 0; i <= steps; ++i) {
            int k = i % spokes;
            // Each step moves to the next radial. The radius grows with the step count and ends at
            // 90% of that radial's reach.
            double t = (double) i / steps, r = inner + (0.9 * reach[k] - inner) * t;
            orb.put(spiral, i, Math.cos(theta[k]) * r, Math.sin(theta[k]) * r);
        }
        own.add(new LargeWebBlockEntity.Strand(LargeWebBlockEntity.SPIRAL, spiral));

        // Woven strands must all be laid; moorings take what they can.
        Set<BlockPos> cells = new LinkedHashSet<>();
        cells.add(hub);
        // One blocked cell in any woven strand drops the whole orb.
        for (LargeWebBlockEntity.Strand strand : own)
            if (!cells(level, strand.points(), cells, mayTake, true)) return null;
        // Moorings never fail the plan; they only add the cells they can.
        for (LargeWebBlockEntity.Strand strand : moorings)
            cells(level, strand.points(), cells, mayTake, false);
        // The hub went into the set first, so cells() skipped it; it is tested here instead.
        if (!open(level.getBlockState(hub)) || !mayTake.test(hub)) return null;
        // Perch spots, lower half first, nudged toward the core side.
        List<Vec3> spots = new ArrayList<>();
        for (double deg : new double[] {250, 290, 215, 325, 180, 0, 135, 45}) {
            double angle = Math.toRadians(deg), r = rf * 0.6;
            spots.add(orb.at(Math.cos(angle) * r, Math.sin(angle) * r).add(-nx * 0.04, 0.0, -nz * 0.04));
        }
        List<LargeWebBlockEntity.Strand> strands = new ArrayList<>(own);
        strands.addAll(moorings);
        return new Plan(LargeWebBlockEntity.Kind.ORB, hub, new ArrayList<>(cells), strands, spots, c, ux, uz, nx, nz,
                ground, rf, a, b);
    }

    /** Maps in-plane coordinates (t along the anchors, v up) to the world. */
    private record Orb(Vec3 c, double ux, double uz) {
        Vec3 at(double t, double v) {
            return new Vec3(c.x + ux * t, c.y + v, c.z + uz * t);
        }
        void put(double[] into, int i, double t, double v) {
            into[i * 3] = c.x + ux * t;
            into[i * 3 + 1] = c.y + v;
            into[i * 3 + 2] = c.z + uz * t;
        }
    }

    /** Distance from the centre to the frame along {@code theta}. */
    private static double frameDistance(double[] ct, double[] cv, double theta) {
        double dx = Math.cos(theta), dy = Math.sin(theta), best = Double.MAX_VALUE;
        for (int i = 0; i < 8; ++i) {
            int j = (i + 1) % 8;
            double sx = ct[j] - ct[i], sy = cv[j] - cv[i];
            double denominator = dx * sy - dy * sx;
            if (Math.abs(denominator) < 1e-9) continue;
            // Ray–edge intersection by 2D cross products. spoke is the distance along the ray;
            // side is the position along the edge, accepted from 0 to 1 with slack.
            double spoke = (ct[i] * sy - cv[i] * sx) / denominator;
            double side = (ct[i] * dy - cv[i] * dx) / denominator;
            if (spoke > 0.0 && side >= -1e-6 && side <= 1.0 + 1e-6)
                best = Math.min(best, spoke);
        }
        // With no edge hit, uses corner 0's radius.
        return best == Double.MAX_VALUE ? Math.hypot(ct[0], cv[0]) : best;
    }

    /** A line from a frame corner to the anchor's near face at
     *  {@code height}, clamped to the anchor's extent. It ends where it
     *  first hits a block, looking up to 0.6 past the face. */
    private static LargeWebBlockEntity.Strand mooring(ServerLevel level, Vec3 corner, Anchor anchor,
                                                      double ux, double uz, boolean fromA, double height) {
        double side = fromA ? 1.0 : -1.0;
        // Clamps the height to 0.2 inside the anchor's bottom and top.
        double y = Math.max(anchor.bottom() + 0.2, Math.min(anchor.top() - 0.2, height));
        Vec3 face = new Vec3(anchor.x() + ux * anchor.r() * side,
                y, anchor.z() + uz * anchor.r() * side);
        Vec3 way = face.subtract(corner), end = face;
        double length = way.length();
        if (length > 1e-3) {
            // Casts 0.6 past the face so the line can end on a block surface; with no hit it ends
            // at the face. A corner within 1e-3 of the face skips the cast.
            Vec3 past = corner.add(way.scale((length + 0.6) / length));
            BlockHitResult hit = level.clip(new ClipContext(corner, past,
                    ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, CollisionContext.empty()));
            if (hit.getType() == HitResult.Type.BLOCK)
                end = hit.getLocation();
        }
        return new LargeWebBlockEntity.Strand(LargeWebBlockEntity.FRAME, new double[] {
                corner.x, corner.y, corner.z, end.x, end.y, end.z });
    }

    /** Adds every cell the strand passes through that is loaded, open and
     *  ours to take. A strict strand fails on the first cell that isn't;
     *  any other strand just skips it. */
    private static boolean cells(ServerLevel level, double[] points, Set<BlockPos> into,
                                 Predicate<BlockPos> mayTake, boolean mustHold) {
        BlockPos.MutableBlockPos at = new BlockPos.MutableBlockPos();
        // Consecutive point triples form segments. Fewer than two points give no segment, and the
        // method returns true.
        for (int i = 0; i + 5 < points.length; i += 3) {
            double ax = points[i], ay = points[i + 1], az = points[i + 2];
            double bx = points[i + 3], by = points[i + 4], bz = points[i + 5];
            double length = Math.sqrt((bx - ax) * (bx - ax) + (by - ay) * (by - ay) + (bz - az) * (bz - az));
            // Samples every 0.12 blocks or less. A segment 1.0 long gives n = 9, so 10 samples
            // including both ends.
            int n = Math.max(1, (int) Math.ceil(length / 0.12));
            for (int s = 0; s <= n; ++s) {
                double t = (double) s / n;
                at.set((int) Math.floor(ax + (bx - ax) * t), (int) Math.floor(ay + (by - ay) * t),
                        (int) Math.floor(az + (bz - az) * t));
                // Cells already in the set are neither tested again nor able to fail the strand.
                if (into.contains(at)) continue;
                boolean ok = level.hasChunkAt(at) && open(level.getBlockState(at)) && mayTake.test(at);
                if (!ok) {
                    if (mustHold) return false;
                } else {
                    // at is reused for every sample, so an immutable copy is stored.
                    into.add(at.immutable());
                }
            }
        }
        return true;
    }

    // ---- the sheet --------------------------------------------------------

    /** Radial spacing between turns of the orb spiral. */
    static final double SPIRAL_GAP = 0.16;

    /** Plans a flat web draped over the 5×5 patch of ground cells around
     *  {@code home}; null when none of them can be taken. */
    @Nullable
    static Plan sheet(ServerLevel level, BlockPos home, Predicate<BlockPos> mayTake, List<InfectedCarcassEntity> trees) {
        int radius = CoreGuardianEntity.LARGE_WEB_RADIUS, size = radius * 2 + 1;
        BlockPos[][] laid = new BlockPos[size][size];
        List<BlockPos> cells = new ArrayList<>();
        for (int dx = -radius; dx <= radius; ++dx)
            for (int dz = -radius; dz <= radius; ++dz) {
                BlockPos cell = CoreGuardianEntity.groundCell(level,
                        home.offset(dx, 0, dz), 2);
                if (cell != null && mayTake.test(cell) && open(level.getBlockState(cell)))
                    laid[dx + radius][dz + radius] = cell;
            }
        BlockPos hub = laid[radius][radius];
        // The centre cell is the hub; failing that, the nearest laid cell.
        double best = Double.MAX_VALUE;
        // Without the centre cell, the nearest laid cell by grid distance becomes the hub. Ties go
        // to the first found, by lowest dx and then dz.
        if (hub == null) for (int dx = -radius; dx <= radius; ++dx)
            for (int dz = -radius; dz <= radius; ++dz)
                if (laid[dx + radius][dz + radius] != null && dx * dx + dz * dz < best) {
                    best = dx * dx + dz * dz;
                    hub = laid[dx + radius][dz + radius];
                }
        if (hub == null) return null;
        for (BlockPos[] row : laid) for (BlockPos cell : row) if (cell != null) cells.add(cell);
        cells.remove(hub); cells.add(0, hub);

        // Inside the patch the laid cells give the ground; outside it is
        // sampled live.
        int hx = home.getX(), hz = home.getZ();
        Terrain terrain = (x, z) -> {
            int dx = x - hx, dz = z - hz;
            if (Math.abs(dx) <= radius && Math.abs(dz) <= radius) {
                BlockPos cell = laid[dx + radius][dz + radius];
                // Inside the patch, the height is the laid cell's y rather than a collision top,
                // and a missing cell reads as no ground.
                return cell == null ? Double.NaN : cell.getY();
            }
            return groundTop(level, x, z, home.getY());
        };
        double cx = home.getX() + 0.5, cz = home.getZ() + 0.5, cy = hub.getY() + LIFT;
        List<LargeWebBlockEntity.Strand> strands = new ArrayList<>();

        // Eight frame corners, pulled in until they stand on ground.
        double[] fx = new double[8], fz = new double[8];
        for (int k = 0; k < 8; ++k) {
            double angle = Math.PI * 2.0 * k / 8.0;
            // Axis corners start 2.25 out; diagonal corners start 2.2 × √2 ≈ 3.11 out.
            double out = k % 2 == 0 ? radius + 0.25 : (radius + 0.20) * Math.sqrt(2.0);
            double ux = Math.cos(angle), uz = Math.sin(angle), reach = out;
            // Pulls the corner in by 0.25 while its column has no ground. The loop stops at 0.6 or
            // below even if ground is still missing: 0.75 steps to 0.5.
            while (reach > 0.6 && Double.isNaN(terrain.top(
                    (int) Math.floor(cx + ux * reach), (int) Math.floor(cz + uz * reach))))
                reach -= 0.25;
            fx[k] = cx + ux * reach; fz[k] = cz + uz * reach;
        }
        // Frame edges bow slightly toward the centre.
        List<double[]> framePts = new ArrayList<>();
        for (int k = 0; k < 8; ++k) {
            int next = (k + 1) % 8;
            double mx = (fx[k] + fx[next]) * 0.5, midZ = (fz[k] + fz[next]) * 0.5;
            // The control point is 12% of the way from the edge midpoint to the centre. The curve
            // passes halfway to it, so each edge bows in by 6% of that distance.
            double sx = mx + (cx - mx) * 0.12, sz = midZ + (cz - midZ) * 0.12;
            // Four samples per edge; the next edge supplies the end. The appended first point
            // closes the loop, giving 33 points.
            for (int s = 0; s < 4; ++s) {
                double t = s / 4.0, a0 = (1 - t) * (1 - t), a1 = 2 * (1 - t) * t, a2 = t * t;
                framePts.add(new double[] { a0 * fx[k] + a1 * sx + a2 * fx[next],
                        a0 * fz[k] + a1 * sz + a2 * fz[next] });
            }
        }
        framePts.add(framePts.get(0));
        Polyline frameLine = new Polyline();
        for (int i = 0; i + 1 < framePts.size(); ++i) {
            double[] p = framePts.get(i), q = framePts.get(i + 1);
            double yp = surface(terrain, p[0], p[1]), yq = surface(terrain, q[0], q[1]);
            double[] draped = Double.isNaN(yp) || Double.isNaN(yq) ? null
                    : drape(terrain, p[0], yp, p[1], q[0], yq, q[1], false);
            // A segment that can't be draped ends the current frame strand; the next run starts a
            // new one.
            if (draped == null) frameLine.flush(strands, LargeWebBlockEntity.FRAME);
            else frameLine.add(draped);
        }
        frameLine.flush(strands, LargeWebBlockEntity.FRAME);

        int radials = 16;
        double[][] radialLines = new double[radials][];
        double[] reach2 = new double[radials];
        for (int k = 0; k < radials; ++k) {
            double angle = Math.PI * 2.0 * k / radials;
            double ux = Math.cos(angle), uz = Math.sin(angle);
            // Radials end at the frame.
            reach2[k] = polygonDistance(framePts, cx, cz, ux, uz);
            double ex = cx + ux * reach2[k], ez = cz + uz * reach2[k];
            double ey = surface(terrain, ex, ez);
            double sx = cx + ux * 0.08, sz = cz + uz * 0.08;
            // With cut, a radial stops short at a gap instead of failing. A missing end surface
            // uses the hub height.
            double[] line = drape(terrain, sx, cy, sz, ex, Double.isNaN(ey) ? cy : ey, ez, true);
            radialLines[k] = line;
            if (line != null) strands.add(new LargeWebBlockEntity.Strand(LargeWebBlockEntity.RADIAL, line));
        }
        int knotPoints = 24;
        double[] hubKnot = new double[(knotPoints + 1) * 3];
        for (int i = 0; i <= knotPoints; ++i) {
            // Two turns in 30° steps, radius 0.03 to 0.16, all at hub height.
            double angle = Math.PI * 2.0 * i / 12.0, r = 0.03 + 0.13 * i / knotPoints;
            hubKnot[i * 3] = cx + Math.cos(angle) * r;
            hubKnot[i * 3 + 1] = cy;
            hubKnot[i * 3 + 2] = cz + Math.sin(angle) * r;
        }
        strands.add(new LargeWebBlockEntity.Strand(LargeWebBlockEntity.HUB, hubKnot));

        // Spiral from 30% to 88% of each radial, broken wherever it can't
        // be draped.
        int turns = 4, steps = turns * radials;
        Polyline spiral = new Polyline();
        double[] last = null;
        for (int i = 0; i <= steps; ++i) {
            int k = i % radials;
            // Four turns over 16 radials makes 64 steps, from 30% to 88% of each radial's reach.
            double f = 0.30 + 0.58 * i / steps, dist = reach2[k] * f,
                    angle = Math.PI * 2.0 * k / radials;
            double px = cx + Math.cos(angle) * dist, pz = cz + Math.sin(angle) * dist,
                    py = heightAlong(radialLines[k], cx, cz, dist);
            double[] here = Double.isNaN(py) ? null : new double[] { px, py, pz };
            if (last != null && here != null) {
                double[] draped = drape(terrain, last[0], last[1], last[2],
                        here[0], here[1], here[2], false);
                if (draped == null) spiral.flush(strands, LargeWebBlockEntity.SPIRAL);
                else spiral.add(draped);
            } else spiral.flush(strands, LargeWebBlockEntity.SPIRAL);
            last = here;
        }
        spiral.flush(strands, LargeWebBlockEntity.SPIRAL);

        for (int k = 0; k < 8; ++k) {
            double py = surface(terrain, fx[k], fz[k]);
            if (Double.isNaN(py)) continue;
            double ox = fx[k] - cx, oz = fz[k] - cz;
            double ol = Math.sqrt(ox * ox + oz * oz);
            if (ol < 1e-3) continue;
            double[] guy = guyLine(level, terrain, trees, fx[k], py, fz[k], ox / ol, oz / ol);
            if (guy != null) strands.add(new LargeWebBlockEntity.Strand(LargeWebBlockEntity.GUY, guy));
        }
        // Up to eight perch spots, outer ring first.
        List<Vec3> spots = new ArrayList<>();
        // Outer axis cells first, then the rest of the outer ring, then the inner axis cells. The
        // corners of the patch, the inner diagonals and the centre are never perches.
        int[][] order = { {2, 0}, {0, 2}, {-2, 0}, {0, -2},
                {2, 1}, {1, 2}, {-1, 2}, {-2, 1}, {-2, -1}, {-1, -2}, {1, -2}, {2, -1},
                {1, 0}, {0, 1}, {-1, 0}, {0, -1} };
        for (int[] o : order) {
            BlockPos cell = laid[o[0] + radius][o[1] + radius];
            if (cell != null && spots.size() < 8)
                spots.add(new Vec3(cell.getX() + 0.5, cell.getY() + LIFT + 0.03,
                        cell.getZ() + 0.5));
        }
        // Sheets use fixed axes (1, 0) and (0, 1) and a radius of 2.5. The centre is the home
        // column at hub height.
        return new Plan(LargeWebBlockEntity.Kind.SHEET, hub, cells, strands, spots, new Vec3(cx, hub.getY(), cz),
                1, 0, 0, 1, hub.getY(), radius + 0.5, null, null);
    }

    /** Joins draped runs that share endpoints into one strand; a flush
     *  ends the strand. */
    private static final class Polyline {
        private final List<Double> points = new ArrayList<>();
        void add(double[] run) {
            // Consecutive runs share an end point, so every run after the first skips its first
            // three values.
            int from = points.isEmpty() ? 0 : 3;
            for (int i = from; i < run.length; ++i) points.add(run[i]);
        }
        void flush(List<LargeWebBlockEntity.Strand> into, int type) {
            // Fewer than two points make no strand, and the points are cleared either way.
            if (points.size() >= 6) {
                double[] line = new double[points.size()];
                for (int i = 0; i < line.length; ++i) line[i] = points.get(i);
                into.add(new LargeWebBlockEntity.Strand(type, line));
            }
            points.clear();
        }
    }

    @FunctionalInterface
    interface Terrain { double top(int x, int z); }

    private static double surface(Terrain terrain, double x, double z) {
        double top = terrain.top((int) Math.floor(x), (int) Math.floor(z));
        return Double.isNaN(top) ? Double.NaN : top + LIFT;
    }

    private static double polygonDistance(List<double[]> polygon, double cx, double cz,
                                          double ux, double uz) {
        double best = Double.MAX_VALUE;
        // Same intersection over consecutive polygon points. When no edge is hit, returns 2.0.
        for (int i = 0; i + 1 < polygon.size(); ++i) {
            double ax = polygon.get(i)[0] - cx, az = polygon.get(i)[1] - cz;
            double bx = polygon.get(i + 1)[0] - cx, bz = polygon.get(i + 1)[1] - cz;
            double sx = bx - ax, sz = bz - az;
            double denominator = ux * sz - uz * sx;
            if (Math.abs(denominator) < 1e-9) continue;
            double ray = (ax * sz - az * sx) / denominator;
            double seg = (ax * uz - az * ux) / denominator;
            if (ray > 0.0 && seg >= -1e-6 && seg <= 1.0 + 1e-6) best = Math.min(best, ray);
        }
        return best == Double.MAX_VALUE ? 2.0 : best;
    }

    private static double heightAlong(@Nullable double[] line, double cx, double cz, double distance) {
        if (line == null) return Double.NaN;
        double previousDistance = -1.0, previousHeight = Double.NaN;
        for (int i = 0; i < line.length; i += 3) {
            double d = Math.hypot(line[i] - cx, line[i + 2] - cz);
            // Distances must keep growing. The tied rise at the end of a cut radial has the same x
            // and z as the point before it, so the walk stops there.
            if (previousDistance >= 0 && d <= previousDistance + 1e-6) break;
            // A distance short of the first point returns that point's height. A distance past the
            // last point falls through to NaN.
            if (d >= distance - 1e-9) {
                if (previousDistance < 0) return line[i + 1];
                double t = (distance - previousDistance) / (d - previousDistance);
                return previousHeight + (line[i + 1] - previousHeight) * t;
            }
            previousDistance = d;
            previousHeight = line[i + 1];
        }
        return Double.NaN;
    }

    /** Drapes a straight run over the terrain: the upper hull of the column
     *  tops plus LIFT along it. A gap under the run fails it; with
     *  {@code cut} a gap past the first column instead ends the run there
     *  with a short rise. */
    @Nullable
    static double[] drape(Terrain terrain, double x0, double y0, double z0,
                          double x1, double y1, double z1, boolean cut) {
        double dx = x1 - x0, dz = z1 - z0;
        // Breaks the run at every integer x and z crossing so each interval lies in one column,
        // and samples that column at the interval's midpoint. A run along x from 2.3 to 3.8 gets t
        // values 0, about 0.467 and 1.
        List<Double> ts = new ArrayList<>(); ts.add(0.0); addCrossings(ts, x0, dx);
        addCrossings(ts, z0, dz); ts.add(1.0); ts.sort(Double::compare);
        List<Double> t = new ArrayList<>();
        for (double v : ts) if (t.isEmpty() || v - t.get(t.size() - 1) > 1e-7) t.add(v);
        // Forces the final value to exactly 1 so the run ends on the given end point.
        if (t.get(t.size() - 1) < 1.0 - 1e-7) t.add(1.0); else t.set(t.size() - 1, 1.0);
        int n = t.size();
        double[] hs = new double[n - 1];
        for (int i = 0; i + 1 < n; ++i) {
            double tm = (t.get(i) + t.get(i + 1)) * 0.5;
            hs[i] = terrain.top((int) Math.floor(x0 + dx * tm), (int) Math.floor(z0 + dz * tm));
        }
        int end = n - 1;
        boolean tied = false;
        // A column with no ground fails a plain run. With cut, a gap in the first column still
        // fails. A later gap ends the run at the boundary into that column, at the previous
        // column's height plus LIFT, and tied adds a point 0.4 above that end.
        for (int i = 0; i < hs.length; ++i) {
            if (!Double.isNaN(hs[i])) continue;
            if (!cut || i == 0) return null;
            end = i;
            tied = true;
            break;
        }
        List<double[]> pts = new ArrayList<>();
        pts.add(new double[] { 0, y0 });
        for (int i = 1; i < end; ++i)
            pts.add(new double[] { t.get(i), Math.max(hs[i - 1], hs[i]) + LIFT });
        double length = Math.sqrt(dx * dx + dz * dz);
        pts.add(new double[] { t.get(end), tied ? hs[end - 1] + LIFT : y1 });
        List<double[]> hull = new ArrayList<>();
        for (double[] p : pts) {
            // Upper hull over the (t, height) points. The middle point is dropped when it lies on
            // or below the line from its predecessor to the new point, so the strand spans hollows
            // instead of dipping into them. A NaN cross product keeps the point.
            while (hull.size() >= 2) {
                double[] o = hull.get(hull.size() - 2), a = hull.get(hull.size() - 1);
                // Each term carries one factor of length. That turns t into blocks without
                // changing the sign, so the hull comes out the same.
                double cross = (a[0] - o[0]) * length * (p[1] - o[1])
                        - (a[1] - o[1]) * (p[0] - o[0]) * length;
                if (!(cross >= 0)) break;
                hull.remove(hull.size() - 1);
            }
            hull.add(p);
        }
        double[] out = new double[(hull.size() + (tied ? 1 : 0)) * 3];
        for (int i = 0; i < hull.size(); ++i) {
            double[] p = hull.get(i);
            out[i * 3] = x0 + dx * p[0];
            out[i * 3 + 1] = p[1];
            out[i * 3 + 2] = z0 + dz * p[0];
        }
        if (tied) {
            int i = hull.size();
            out[i * 3] = out[i * 3 - 3];
            out[i * 3 + 1] = out[i * 3 - 2] + 0.4;
            out[i * 3 + 2] = out[i * 3 - 1];
        }
        return out;
    }

    /**
     * Adds the t of each integer grid line strictly inside the run on one axis. An axis with no
     * change adds nothing. Values within 1e-7 of either end are left out because the caller adds 0
     * and 1.
     */
    private static void addCrossings(List<Double> ts, double from, double delta) {
        if (Math.abs(delta) < 1e-9) return;
        double lo = Math.min(from, from + delta), hi = Math.max(from, from + delta);
        for (double edge = Math.floor(lo) + 1; edge < hi; ++edge) {
            double t = (edge - from) / delta;
            if (t > 1e-7 && t < 1.0 - 1e-7) ts.add(t);
        }
    }

    /** Guy line from a frame corner outward to the first carcass, solid
     *  block or raised step within reach; failing those, tied down a short
     *  way out. Null where it would hang over a drop. */
    @Nullable
    private static double[] guyLine(ServerLevel level, Terrain terrain,
                                    List<InfectedCarcassEntity> trees, double x, double y,
                                    double z, double ox, double oz) {
        int lastX = (int) Math.floor(x), lastZ = (int) Math.floor(z);
        // Walks outward in 0.25 steps up to 2.75. Carcasses are tested at every step, blocks only
        // on entering a new column.
        for (double k = 0.25; k <= 2.75 + 1e-6; k += 0.25) {
            double px = x + ox * k, pz = z + oz * k;
            for (InfectedCarcassEntity tree : trees) {
                AABB box = tree.getBoundingBox();
                // A carcass catches the line only if its box spans y + 1 and holds the point, with
                // 0.05 of horizontal slack.
                if (box.minY <= y + 1.0 && box.maxY >= y + 1.0
                        && box.inflate(0.05, 0.0, 0.05).contains(px, box.minY + 0.01, pz))
                    return drapeOrStraight(terrain, x, y, z, px, y + 1.0, pz);
            }
            int bx = (int) Math.floor(px), bz = (int) Math.floor(pz);
            if (bx != lastX || bz != lastZ) {
                double top = terrain.top(bx, bz);
                if (Double.isNaN(top)) {
                    // No ground found here: a solid block at line height
                    // still holds it.
                    BlockPos face = new BlockPos(bx, (int) Math.floor(y + 0.5), bz);
                    // A solid block at line height in a column with no ground ties the line at its
                    // near face, 1.2 above. Without one, the line would hang over a drop and is
                    // dropped.
                    if (level.hasChunkAt(face) && !open(level.getBlockState(face))) {
                        double[] edge = edge(x, z, px, pz, lastX, lastZ, bx, bz);
                        return drapeOrStraight(terrain, x, y, z, edge[0], y + 1.2, edge[1]);
                    }
                    return null;
                }
                // A step reaching 0.45 above the line catches it. The line ends on the step's top
                // if that is within 2 blocks, else 1.2 above the line at its face.
                if (top + LIFT >= y + 0.45) {
                    double[] edge = edge(x, z, px, pz, lastX, lastZ, bx, bz);
                    double ey = top - y <= 2.0 ? top + LIFT : y + 1.2;
                    return drapeOrStraight(terrain, x, y, z, edge[0], ey, edge[1]);
                }
                lastX = bx; lastZ = bz;
            }
        }
        // Nothing caught the line: tie it down a short way out.
        double px = x + ox * 0.6, pz = z + oz * 0.6;
        double top = terrain.top((int) Math.floor(px), (int) Math.floor(pz));
        if (Double.isNaN(top)) return null;
        // Still null if the short tie-down can't be draped.
        return drape(terrain, x, y, z, px, top + 0.01, pz, false);
    }

    private static double[] edge(double x, double z, double px, double pz,
                                 int lx, int lz, int bx, int bz) {
        double dx = px - x, dz = pz - z, t = 1.0;
        if (bx != lx && Math.abs(dx) > 1e-9)
            t = Math.min(t, ((bx > lx ? bx : bx + 1) - x) / dx);
        if (bz != lz && Math.abs(dz) > 1e-9)
            t = Math.min(t, ((bz > lz ? bz : bz + 1) - z) / dz);
        t = Math.max(0.0, t);
        return new double[] { x + dx * t, z + dz * t };
    }

    /** Drapes the run, stopping just short of its end; falls back to a
     *  straight line when it can't be draped. */
    private static double[] drapeOrStraight(Terrain terrain, double x0, double y0, double z0,
                                           double x1, double y1, double z1) {
        double l = Math.sqrt((x1 - x0) * (x1 - x0) + (z1 - z0) * (z1 - z0));
        // back is the fraction of the run that makes 0.01 blocks, so 0.005 for a 2-block run. Runs
        // of 0.02 or less are not shortened.
        double back = l > 0.02 ? 0.01 / l : 0.0;
        double[] draped = drape(terrain, x0, y0, z0, x1 - (x1 - x0) * back, y1,
                z1 - (z1 - z0) * back, false);
        // The straight fallback runs to the unshortened end.
        return draped != null ? draped
                : new double[] { x0, y0, z0, x1, y1, z1 };
    }
}
