/*
 * Drives the Core's initial sphere through four stages: clearing terrain, levelling the floor,
 * building the shell, then complete. Each plan pass reads the world against the cached shell
 * blueprint, turns what is left into capped, deduplicated colony jobs, and moves to the next stage
 * only when a pass finds nothing remaining. perform carries out claimed CLEAR and LEVEL jobs for a
 * worker. Cobblestone and dirt covers placed as temporary footing are tracked in accessBlocks and
 * covers, and are mined back in a reclaiming phase at the end of CLEAR and of BUILD. Static
 * helpers handle tree felling, leaf checks and line of sight for workers, and save/load persist
 * stage, supply counters and the access sets.
 */
package dev.obriro.colony;

import dev.obriro.block.CoreShellBlock;
import dev.obriro.block.entity.CoreBlockEntity;
import dev.obriro.colony.job.ColonyActor;
import dev.obriro.colony.job.ColonyJob;
import dev.obriro.colony.job.ColonyJobPriority;
import dev.obriro.colony.job.ColonyJobType;
import dev.obriro.entity.CoreWorkerEntity;
import dev.obriro.registry.ModBlocks;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Vec3i;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/** Clears the site around the Core, levels its floor, then builds the initial shell. */
public final class ColonyInitialSphere {
    /**
     * plan only ever moves forward through these stages; load falls back to CLEAR when the stored
     * name is absent or unknown.
     */
    public enum Stage { CLEAR, LEVEL, BUILD, COMPLETE }

    /**
     * Target ids that mark clearing and levelling jobs; isJob recognises exactly these two, and
     * the final cleanup in BUILD reuses CLEAR for mining access back out.
     */
    public static final ResourceLocation CLEAR = ResourceLocation.fromNamespaceAndPath("core_colony", "sphere_clear_column");
    public static final ResourceLocation LEVEL = ResourceLocation.fromNamespaceAndPath("core_colony", "sphere_level_floor");

    /**
     * Together with the fields below, this is the whole persisted progress of the sphere;
     * blueprint and shell are rebuilt lazily instead of being saved.
     */
    private Stage stage = Stage.CLEAR;
    /**
     * Set once the first plan pass has counted the shell and mesh blocks still absent into the
     * supply counters, so that count happens only once per sphere.
     */
    private boolean surveyed;
    private boolean reclaimingAccess;
    /**
     * Shell and mesh items still owed to Core storage; supply hands out at most 64 of each per
     * pass and keeps whatever storage refuses.
     */
    private int shellSupply;
    private int meshSupply;
    /**
     * Stays empty when nothing blocks progress; otherwise status appends it after the stage name.
     */
    private String obstruction = "";
    /**
     * Temporary footing positions, always immutable copies and always inside accessSite once plan
     * has pruned them.
     */
    private final Set<BlockPos> accessBlocks = new HashSet<>();
    /**
     * Positions outside accessSite are ignored; an immutable copy is stored because a mutable
     * position used as a HashSet key would break later lookups if it moved.
     */
    public void rememberAccess(BlockPos core, BlockPos pos) { if (accessSite(core, pos)) accessBlocks.add(pos.immutable()); }
    /** Positions close enough to the Core to count as temporary access. */
    static boolean accessSite(BlockPos core, BlockPos pos) {
        // Below the floor layer (dy < -1) the site is a ball of radius 10 (100 = 10²); from dy =
        // -1 up to dy = 10 it is a square of half-width 24. Example: dx=8, dy=-3, dz=0 gives
        // 64+9+0 = 73 ≤ 100, inside; dx=20, dy=0, dz=5 gives max(20,5) = 20 ≤ 24, inside.
        int dx = pos.getX() - core.getX(), dy = pos.getY() - core.getY(), dz = pos.getZ() - core.getZ();
        if (dy < -1) return dx * dx + dy * dy + dz * dz <= 100;
        return dy <= 10 && Math.max(Math.abs(dx), Math.abs(dz)) <= 24;
    }
    public boolean ownsAccess(BlockPos pos) { return accessBlocks.contains(pos); }

    /** True while a shell block has to wait for the unfinished shell below it or further out. */
    public boolean waitsForOuterShell(CoreBlockEntity core, BlockPos pos) {
        // Makes sure shell is filled before it is consulted.
        geometry(core);
        BlockPos center = core.seat();
        if (shell == null || !shell.containsKey(pos)) return false;
        var level = core.getLevel();
        if (pos.getY() == center.getY()) {
            BlockState under = shell.get(pos.below());
            return under != null && level.hasChunkAt(pos.below()) && !level.getBlockState(pos.below()).is(under.getBlock());
        }
        // dy == 1 is the band that never waits, so only dy >= 2 reaches the neighbour scan.
        if (pos.getY() - center.getY() < 2) return false;
        double own = pos.distSqr(center);
        // All six faces are checked; only neighbours strictly farther from the centre than this
        // block count as outer shell.
        for (var face : Direction.values()) {
            BlockPos next = pos.relative(face);
            BlockState desired = shell.get(next);
            if (desired != null && next.distSqr(center) > own && level.hasChunkAt(next)
                    && !level.getBlockState(next).is(desired.getBlock())) return true;
        }
        return false;
    }

    /**
     * Dropping a position also drops it from covers, which keeps covers a subset of accessBlocks.
     */
    public void forgetAccess(BlockPos pos) { accessBlocks.remove(pos); covers.remove(pos); }
    /**
     * Access positions that were placed by perform as covers; plan's retainAll keeps this a subset
     * of accessBlocks.
     */
    private final Set<BlockPos> covers = new HashSet<>();
    public boolean ownsCover(BlockPos pos) { return covers.contains(pos); }
    /** Records a placed temporary cover as reclaimable access. */
    private void rememberCover(BlockPos core, BlockPos pos) {
        if (!accessSite(core, pos)) return;
        accessBlocks.add(pos.immutable());
        covers.add(pos.immutable());
    }

    /** While clearing, covers and shell slots are not counted as access to reclaim. */
    private Collection<BlockPos> reclaimable() {
        if (stage != Stage.CLEAR) return accessBlocks;
        ArrayList<BlockPos> result = new ArrayList<>(accessBlocks);
        result.removeAll(covers);
        if (shell != null) result.removeIf(shell::containsKey);
        return result;
    } private record Reclaimed(long tick, UUID by) { }
    /** Recently mined access blocks and who mined them, kept for 1200 ticks. */
    private final Map<BlockPos, Reclaimed> reclaimed = new HashMap<>();
    /**
     * Built together by geometry: blueprint is the planner's list, and shell maps each position to
     * the block state wanted there for the current seat.
     */
    private List<ColonyStructurePlanner.ShellPlacement> blueprint; private Map<BlockPos, BlockState> shell;
    /**
     * An entry is recorded only when the position really was access; the cover mark is dropped
     * either way.
     */
    public void reclaimAccess(BlockPos pos, long now, UUID by) {
        covers.remove(pos);
        if (accessBlocks.remove(pos)) reclaimed.put(pos.immutable(), new Reclaimed(now, by));
        reclaimed.values().removeIf(entry -> now - entry.tick() >= 1_200L);
    }
    /**
     * True only for the same worker's UUID within 1200 ticks of the reclaim; an entry stamped
     * later than now is rejected too.
     */
    public boolean recentlyReclaimed(BlockPos pos, long now, UUID asking) {
        Reclaimed entry = reclaimed.get(pos);
        return entry != null && now - entry.tick() < 1_200L && now >= entry.tick() && entry.by().equals(asking);
    } public int accessBlockCount() { return accessBlocks.size(); }
    /**
     * The flag can stay set through LEVEL after clearing ends; it is hidden here and reset when
     * LEVEL finishes.
     */
    public boolean reclaimingAccess() { return (stage == Stage.CLEAR || stage == Stage.BUILD) && reclaimingAccess; }
    /**
     * Sorted by packed position so callers see a stable order from run to run.
     */
    public List<BlockPos> accessBlockPositions() { return accessBlocks.stream().sorted(Comparator.comparingLong(BlockPos::asLong)).toList(); }

    /**
     * Deduplicates jobs within one plan pass by kind and destination.
     */
    private record WorkKey(ResourceLocation kind, BlockPos pos) { }
    private final Set<WorkKey> planned = new HashSet<>();
    /**
     * Key true counts open LEVEL jobs and key false counts every other initial-sphere and shell
     * job; add stops queueing a kind once its count reaches 32.
     */
    private final Map<Boolean, Integer> openWork = new HashMap<>();
    /**
     * -1 until the first LEVEL pass counts it, and reset to -1 on load and when LEVEL ends.
     */
    private int levelMaterial = -1;
    /**
     * A depth of 3 covers the floor block and the two blocks below it.
     */
    public static final int FILL_DEPTH = 3;

    /** -1 when not levelling or not counted yet; otherwise the material still needed. */
    public int levelMaterial() { return stage == Stage.LEVEL ? levelMaterial : -1; }

    public Stage stage() { return stage; }
    /**
     * Example: in BUILD while reclaiming with obstruction "X", this gives "build: reclaiming
     * temporary access: X".
     */
    public String status() {
        String name = reclaimingAccess() ? stage.name().toLowerCase() + ": reclaiming temporary access"
                : stage.name().toLowerCase();
        return obstruction.isEmpty() ? name : name + ": " + obstruction;
    }
    public static boolean isJob(ColonyJob job) {
        return job != null && (CLEAR.equals(job.targetId()) || LEVEL.equals(job.targetId()));
    }

    /** Marks the sphere as already finished. */
    public void adoptCompleted() { stage = Stage.COMPLETE; surveyed = true; meshSupply = 0; shellSupply = 0; }

    /**
     * Built once; the null check makes repeated calls free, and load clears blueprint so the next
     * call rebuilds it.
     */
    private void geometry(CoreBlockEntity core) {
        if (blueprint != null) return; blueprint = ColonyStructurePlanner.shell(core.seat());
        shell = new HashMap<>(); for (var item : blueprint) shell.put(item.pos(), item.state(core.seat()));
    }

    /**
     * Runs only on the server, from Core phase 3 onward, and never after COMPLETE. Each pass
     * rebuilds job counters, checks the blueprint is loaded and buildable, prunes access, then
     * plans the current stage; a stage that finds nothing remaining falls through into the next
     * stage's block in the same pass.
     */
    public void plan(CoreBlockEntity core) {
        if (!(core.getLevel() instanceof ServerLevel level) || core.phase().number() < 3 || stage == Stage.COMPLETE) return;
        geometry(core); obstruction = "";
        // Unclaimed, live CLEAR jobs are retired when their column has nothing to clear and no
        // reclaimable access shares its x and z.
        for (ColonyJob job : core.colonyJobs()) if (CLEAR.equals(job.targetId()) && !job.state().isTerminal() && job.claim() == null
                && job.destination() != null && nextClear(core, job.destination()) == null
                && reclaimable().stream().noneMatch(access -> access.getX() == job.destination().getX() && access.getZ() == job.destination().getZ()))
            core.retireInitialSphereJob(job, "Nothing left to clear in this column");
        // Counters are rebuilt from the live job list on every pass so retired or finished jobs
        // free their slots.
        planned.clear(); openWork.clear();
        for (ColonyJob job : core.colonyJobs()) if (!job.state().isTerminal() && (isJob(job) || ColonyMaintenance.isShellJob(job))) {
            openWork.merge(LEVEL.equals(job.targetId()), 1, Integer::sum);
            planned.add(new WorkKey(job.targetId(), job.destination()));
        }
        // Any blueprint position outside build height or in an unloaded chunk stops the whole pass
        // with an obstruction naming that position.
        for (var item : blueprint) if (!level.isOutsideBuildHeight(item.pos()) && level.hasChunkAt(item.pos())) continue;
        else { obstruction = "Sphere extends outside loaded/buildable terrain at " + item.pos().toShortString(); return; }
        // Counts each blueprint block not yet present as one owed mesh or shell item, once per
        // sphere.
        if (!surveyed) {
            for (var item : blueprint) if (!level.getBlockState(item.pos()).is(item.state(core.seat()).getBlock())) {
                if (item.mesh()) meshSupply++; else shellSupply++;
            } surveyed = true; core.setChanged();
        }
        // Forget access that is no longer temporary material or lies outside the access site.
        if (accessBlocks.removeIf(pos -> !temporaryMaterial(level.getBlockState(pos), covers.contains(pos)) || !accessSite(core.seat(), pos))) core.setChanged();
        // In BUILD while reclaiming, non-cover access more than 11 blocks out horizontally (121 =
        // 11²) is handed to temporaryWays and dropped from accessBlocks. Example: dx=10, dz=5
        // gives 125 > 121, handed over; dx=10, dz=4 gives 116, kept.
        if (stage == Stage.BUILD && reclaimingAccess) {
            BlockPos center = core.seat();
            var distance = accessBlocks.stream().filter(pos -> !covers.contains(pos)
                    && horizontalSqr(center, pos) > 121).toList();
            for (BlockPos pos : distance) {
                core.temporaryWays().record(core, pos, level.getBlockState(pos).getBlock());
                accessBlocks.remove(pos);
            }
            if (!distance.isEmpty()) core.setChanged();
        }
        // Keeps covers a subset of accessBlocks after the removals above.
        covers.retainAll(accessBlocks);

        if (stage == Stage.CLEAR) {
            LinkedHashSet<BlockPos> columns = new LinkedHashSet<>();
            // A 17 by 17 square of columns at seat height, centred on the seat, followed by the 12
            // porch columns; the LinkedHashSet keeps this order and drops duplicates.
            for (int x = -8; x <= 8; x++) for (int z = -8; z <= 8; z++) columns.add(core.seat().offset(x, 0, z));
            columns.addAll(porchColumns(core.seat()));
            boolean naturalRemaining = false;
            // Only natural terrain is checked here, so reclaiming starts once every column is
            // clear of it.
            for (BlockPos column : columns) if (nextNaturalClear(core, column) != null) { naturalRemaining = true; break; }
            // Access is reclaimed only once no natural terrain is left to clear.
            boolean nextReclaiming = !naturalRemaining;
            // The Core is marked changed only when the flag actually flips.
            if (reclaimingAccess != nextReclaiming) { reclaimingAccess = nextReclaiming; core.setChanged(); }
            boolean remaining = false;
            // Reclaimable access columns are appended at seat height so nextClear scans them as
            // well.
            if (reclaimingAccess) for (BlockPos access : reclaimable()) columns.add(new BlockPos(access.getX(), core.seat().getY(), access.getZ()));
            for (BlockPos column : columns) {
                BlockPos target = nextClear(core, column);
                if (target == null) continue;
                remaining = true;
                // When several targets are blocked, the last one scanned is the one reported.
                if (!canClearTerrain(core, target)) obstruction = "Clearance blocked at " + target.toShortString();
                // The job names the column, not the block; perform asks nextClear for the current
                // block each time.
                add(core, CLEAR, ColonyJobType.MINE, Items.AIR, column);
            }
            // During clearing, wet spots in the inner floor are covered too, so fluid does not
            // follow the digging.
            planWetCover(core, level, true);
            if (remaining) return;
            // Clearing is done: leftover CLEAR jobs are retired before moving to LEVEL.
            core.retireInitialSphereJobs(CLEAR); stage = Stage.LEVEL; core.setChanged();
        }

        if (stage == Stage.LEVEL) {
            boolean remaining = false; int material = 0;
            // The inner floor disk keeps x²+z²+1 < 64, i.e. x²+z² ≤ 62. Example: (7,3) gives 58,
            // included; (7,4) gives 65, skipped.
            for (int x = -7; x <= 7; x++) for (int z = -7; z <= 7; z++) {
                BlockPos floor = core.seat().offset(x, -1, z);
                if (x * x + z * z + 1 >= 64 || shell.containsKey(floor) || floorDone(core, level, floor)) continue;
                remaining = true;
                // A wet hole is covered at the floor; a dry hole fills from its lowest opening.
                BlockPos fill = wetBelow(level, floor) ? floor : lowestOpening(level, floor);
                // Counts the blocks from the fill position up to the floor; a dry hole open two
                // blocks down needs 3.
                material += floor.getY() - fill.getY() + 1;
                add(core, LEVEL, ColonyJobType.BUILD, Items.COBBLESTONE, fill);
            }
            // Wet covers from the rim, shell slots and sphere interior count as both remaining
            // work and material.
            int wet = planWetCover(core, level, false);
            if (wet > 0) remaining = true;
            material += wet;
            // Porch floors are levelled too.
            for (BlockPos column : porchColumns(core.seat())) {
                BlockPos floor = column.below();
                if (!level.hasChunkAt(floor) || floorDone(core, level, floor)) continue;
                remaining = true; material++;
                add(core, LEVEL, ColonyJobType.BUILD, Items.COBBLESTONE, floor);
            }
            // Recomputed from scratch on every LEVEL pass and exposed through levelMaterial().
            levelMaterial = material;
            if (remaining) return;
            // Leaving LEVEL clears the reclaiming flag carried over from CLEAR and hides the
            // material count.
            core.retireInitialSphereJobs(LEVEL); stage = Stage.BUILD; reclaimingAccess = false; levelMaterial = -1; core.setChanged();
        }

        if (stage == Stage.BUILD) {
            // Pays the owed shell and mesh items into Core storage in chunks of up to 64.
            shellSupply = supply(core, ModBlocks.CORE_SHELL_ITEM, shellSupply);
            meshSupply = supply(core, ModBlocks.CORE_MESH_ITEM, meshSupply);
            boolean remaining = false;
            // Unclaimed, live shell jobs whose block must wait for outer shell are retired so they
            // do not hold slots.
            for (var job : core.colonyJobs()) if (ColonyMaintenance.isShellJob(job) && !job.state().isTerminal()
                    && job.claim() == null && job.destination() != null && waitsForOuterShell(core, job.destination()))
                core.retireShellJob(job, "Waits for the shell beyond it");
            // Every blueprint position is re-registered with maintenance on each BUILD pass,
            // whether placed or not.
            for (var item : blueprint) {
                core.maintenance().rememberShell(item.pos());
                if (!CoreShellBlock.matchesPlan(level.getBlockState(item.pos()), item.state(core.seat()))) {
                    remaining = true;
                    // A waiting block still counts as remaining, so BUILD cannot end while it is
                    // unplaced.
                    if (waitsForOuterShell(core, item.pos())) continue;
                    add(core, item.mesh() ? ColonyMaintenance.MESH : ColonyMaintenance.SHELL, ColonyJobType.BUILD,
                            item.mesh() ? ModBlocks.CORE_MESH_ITEM : ModBlocks.CORE_SHELL_ITEM, item.pos());
                }
            }
            // Reclaiming is on exactly when every shell block matches the plan.
            if (reclaimingAccess != !remaining) { reclaimingAccess = !remaining; core.setChanged(); }
            if (remaining) return;
            // Access that became permanent floor or lies enclosed below it is kept.
            if (accessBlocks.removeIf(pos -> permanentFloor(core, pos) || enclosedBelowFloor(core, pos))) core.setChanged();
            if (!accessBlocks.isEmpty()) {
                // One CLEAR job per access block, placed at seat height in its column; nextClear
                // picks the actual block when the job runs.
                for (BlockPos access : accessBlockPositions()) add(core, CLEAR, ColonyJobType.MINE, Items.AIR, access.atY(core.seat().getY()));
                return;
            }
            // Complete once the shell is done and no access is left to reclaim.
            core.retireInitialSphereJobs(CLEAR); stage = Stage.COMPLETE; reclaimingAccess = false; core.setChanged();
        }
    }

    /**
     * Queues cover jobs for wet spots in the rim floor, the shell slots and the sphere's lower
     * space, nearest columns first; {@code floorToo} adds the inner floor. Returns the number of
     * targets when any remain, else 0.
     */
    private int planWetCover(CoreBlockEntity core, ServerLevel level, boolean floorToo) {
        // Targets come from four places: the inner floor (only when floorToo), a rim band just
        // outside it, shell slots at floor level or higher holding fluid, and fluid inside the
        // sphere or along its low rim. They are sorted and queued through add, which caps LEVEL
        // jobs at 32.
        boolean remaining = false;
        ArrayList<BlockPos> targets = new ArrayList<>();
        if (floorToo) for (int x = -7; x <= 7; x++) for (int z = -7; z <= 7; z++) {
            BlockPos floor = core.seat().offset(x, -1, z);
            if (x * x + z * z + 1 >= 64 || shell.containsKey(floor) || !level.hasChunkAt(floor)
                    || floorReady(level, floor)) continue;
            boolean wet = false;
            for (int depth = 0; depth < FILL_DEPTH && !wet; depth++)
                wet = !level.getFluidState(floor.below(depth)).isEmpty();
            if (!wet) continue;
            remaining = true;
            targets.add(floor);
        }
        // The band starts exactly where the inner disk stops: x²+z² from 63 up to 100. Example:
        // (8,0) gives 64, in the band; (10,1) gives 101, outside.
        for (int x = -10; x <= 10; x++) for (int z = -10; z <= 10; z++) {
            int ring = x * x + z * z; if (ring + 1 < 64 || ring > 100) continue;
            BlockPos floor = core.seat().offset(x, -1, z);
            if (shell.containsKey(floor) || !level.hasChunkAt(floor) || floorReady(level, floor)) continue;
            boolean wet = false;
            for (int depth = 0; depth < FILL_DEPTH && !wet; depth++) wet = !level.getFluidState(floor.below(depth)).isEmpty();
            if (wet) { remaining = true; targets.add(floor); }
        }
        // Shell slots at floor level or above that hold fluid are covered before the shell can go
        // in.
        for (BlockPos pos : shell.keySet()) if (pos.getY() >= core.seat().getY() - 1 && level.hasChunkAt(pos)
                && !level.getFluidState(pos).isEmpty()) { remaining = true; targets.add(pos); }
        // Fluid inside the sphere or along its low rim.
        for (int x = -10; x <= 10; x++) for (int z = -10; z <= 10; z++) for (int y = 0; y <= 9; y++) {
            BlockPos pos = core.seat().offset(x, y, z);
            int distance = x * x + y * y + z * z;
            boolean inside = distance <= 81, rim = !inside && y <= 1 && x * x + z * z <= 100;
            if (!(inside || rim) || shell.containsKey(pos) || !level.hasChunkAt(pos)
                    || level.getFluidState(pos).isEmpty()) continue;
            remaining = true; targets.add(pos);
        }
        // Nearest columns first, top down.
        BlockPos center = core.seat();
        // Sorted by horizontal distance from the seat, then higher blocks first, then packed
        // position so ties are stable.
        targets.sort(Comparator.<BlockPos>comparingInt(pos -> (pos.getX() - center.getX()) * (pos.getX() - center.getX())
                + (pos.getZ() - center.getZ()) * (pos.getZ() - center.getZ())).thenComparingInt(pos -> -pos.getY())
                .thenComparingLong(BlockPos::asLong));
        // Only 32 LEVEL jobs can be open, so the 32 nearest targets are the ones worth keeping.
        HashSet<BlockPos> nearest = new HashSet<>(targets.subList(0, Math.min(32, targets.size())));
        // When targets exceed the cap, unclaimed wet-destination LEVEL jobs outside the nearest 32
        // are retired, and both counters are lowered so the add calls below can reuse their slots.
        if (targets.size() > 32) for (ColonyJob job : core.colonyJobs())
            if (LEVEL.equals(job.targetId()) && !job.state().isTerminal() && job.claim() == null && job.destination() != null
                    && !level.getFluidState(job.destination()).isEmpty() && !nearest.contains(job.destination())) {
                // Free the slot for a nearer cover.
                core.retireInitialSphereJob(job, "A nearer cover comes first");
                planned.remove(new WorkKey(LEVEL, job.destination()));
                openWork.merge(true, -1, Integer::sum);
            }
        // Adds run in sorted order, so once the cap fills the farthest targets are the ones left
        // out.
        for (BlockPos pos : targets) add(core, LEVEL, ColonyJobType.BUILD, Items.COBBLESTONE, pos);
        // Returns the number of targets found; an empty list yields 0 as well.
        return remaining ? targets.size() : 0;
    }

    /**
     * Returns what is still owed after this chunk. Example: remaining 100, chunk 64, storage
     * leaves 10 unplaced, so the result is 100 - 64 + 10 = 46.
     */
    private int supply(CoreBlockEntity core, net.minecraft.world.item.Item item, int remaining) {
        if (remaining <= 0) return 0;
        int amount = Math.min(64, remaining);
        int left = SharedStorage.insert(core, new ItemStack(item, amount)).getCount();
        if (left < amount) core.setChanged();
        return remaining - amount + left;
    }

    /**
     * The cap check runs first, so a position refused for the cap is not marked planned and can
     * still be queued later in the same pass if a slot opens.
     */
    private void add(CoreBlockEntity core, ResourceLocation kind, ColonyJobType type, net.minecraft.world.item.Item item, BlockPos pos) {
        // At most 32 open jobs for levelling and 32 for everything else.
        if (openWork.getOrDefault(LEVEL.equals(kind), 0) >= 32
                || !planned.add(new WorkKey(kind, pos))) return;
        // Each job gets a fresh random id, the Core as its actor, a count of 1, CRITICAL priority
        // and up to 8 retries.
        ColonyJob job = ColonyJob.builder(UUID.randomUUID(), new ColonyActor(core.coreId(),
                ColonyActor.Type.CORE), type, 1).targetId(kind).itemId(BuiltInRegistries.ITEM.getKey(item))
                .destination(pos).priority(ColonyJobPriority.CRITICAL).description("Initial sphere: " + kind.getPath())
                .createdAtTick(core.getLevel().getGameTime()).maxRetries(8).build();
        // Counts the new job under the same key the cap check uses.
        core.addInitialSphereJob(job); openWork.merge(LEVEL.equals(kind), 1, Integer::sum);}

    private static int horizontalSqr(BlockPos a, BlockPos b) {
        int dx = a.getX() - b.getX(), dz = a.getZ() - b.getZ();
        return dx * dx + dz * dz;
    }

    /**
     * During CLEAR, natural terrain in the column comes first. Otherwise, and only while
     * reclaiming, the column's highest reclaimable access block is taken, unless a higher layer of
     * access at or above the seat exists elsewhere; then the nearest block of that highest layer
     * is returned instead. Example: own access at seat+1, highest access at seat+3 elsewhere, so
     * the nearest seat+3 block is returned.
     */
    public BlockPos nextClear(CoreBlockEntity core, BlockPos column) {
        BlockPos natural = stage == Stage.CLEAR ? nextNaturalClear(core, column) : null;
        if (natural != null || !reclaimingAccess) return natural;
        Collection<BlockPos> access = reclaimable();
        BlockPos own = access.stream().filter(pos -> pos.getX() == column.getX() && pos.getZ() == column.getZ())
                .max(Comparator.comparingInt(Vec3i::getY)).orElse(null);
        if (own == null) return null;
        int highest = access.stream().mapToInt(Vec3i::getY).max().orElse(own.getY());
        if (own.getY() == highest || highest < core.seat().getY()) return own;
        return access.stream().filter(pos -> pos.getY() == highest)
                .min(Comparator.<BlockPos>comparingDouble(pos -> pos.distSqr(column))
                        .thenComparingLong(BlockPos::asLong)).orElse(own);
    }

    /**
     * Once clearing is over, ground one to four blocks below the seat is protected inside the
     * inner disk, and at the floor layer also within the gate lanes.
     */
    public boolean protectsGround(BlockPos core, BlockPos pos) {
        if (stage == Stage.CLEAR) return false;
        int dx = pos.getX() - core.getX(), dz = pos.getZ() - core.getZ(), dy = pos.getY() - core.getY();
        if (dy >= 0 || dy < -4) return false;
        if (dx * dx + dz * dz + 1 < 64) return true;
        return dy == -1 && gateLane(dx, dz);
    }

    /** Three-wide lanes, two deep, at distance 8 and 9 along each axis. */
    static boolean gateLane(int dx, int dz) {
        int ax = Math.abs(dx), az = Math.abs(dz);
        int tip = 8;
        return ((ax == tip || ax == tip + 1) && az <= 1) || ((az == tip || az == tip + 1) && ax <= 1);
    }

    /** The three-wide, two-deep porch columns on each horizontal side. */
    public static List<BlockPos> porchColumns(BlockPos core) {
        ArrayList<BlockPos> columns = new ArrayList<>();
        for (Direction direction : Direction.Plane.HORIZONTAL) for (int out = 0; out <= 1; out++)
            for (int side = -1; side <= 1; side++)
                columns.add(core.relative(direction, 8 + out)
                        .relative(direction.getClockWise(), side));
        return columns;
    }

    /**
     * Scans the column from 8 above the seat down to 8 below and returns the highest block that
     * needs clearing, or null.
     */
    private BlockPos nextNaturalClear(CoreBlockEntity core, BlockPos column) {
        geometry(core);
        int dx = column.getX() - core.seat().getX(), dz = column.getZ() - core.seat().getZ();
        for (int dy = 8; dy >= -8; dy--) {
            BlockPos pos = column.atY(core.seat().getY() + dy);
            if (!inClearing(core.seat(), pos) || !needsNaturalClear(core, pos)) continue;
            // Leaves are cleared where they are; a log is cut from its trunk base.
            if (core.getLevel() instanceof ServerLevel level && naturalLeaves(level.getBlockState(pos)))
                return pos;
            // The trunk base may lie lower than the scanned block, or outside the clearing.
            if (core.getLevel() instanceof ServerLevel level && level.getBlockState(pos).is(BlockTags.LOGS))
                return trunkBase(level, pos);
            return pos;
        }
        return null;
    }

    /** Leaves that were not placed by a player. */
    public static boolean naturalLeaves(BlockState state) {
        // Only leaves that are not marked persistent count as natural.
        return state.getBlock() instanceof LeavesBlock && !state.getValue(LeavesBlock.PERSISTENT);
    }

    /** Within the clearing ball from the floor up, or in the low part of a gate lane. */
    private static boolean inClearing(BlockPos core, BlockPos pos) {
        int dx = pos.getX() - core.getX(), dy = pos.getY() - core.getY(), dz = pos.getZ() - core.getZ();
        boolean ball = dy >= -1 && dx * dx + dy * dy + dz * dz <= 64;
        boolean gate = dy >= 0 && dy <= 2 && gateLane(dx, dz);
        return ball || gate;
    }

    /** Nearest log within six blocks of the leaves, or null. */
    @Nullable
    static BlockPos supportingLog(ServerLevel level, BlockPos leaves) {
        for (int distance = 1; distance <= 6; distance++)
            for (int x = -distance; x <= distance; x++)
                for (int y = Math.abs(x) - distance; y <= distance - Math.abs(x); y++) {
                    int z = distance - Math.abs(x) - Math.abs(y);
                    for (int sign : z == 0 ? new int[] { 1 } : new int[] { 1, -1 }) {
                        BlockPos pos = leaves.offset(x, y, z * sign);
                        if (level.hasChunkAt(pos) && level.getBlockState(pos).is(BlockTags.LOGS)) return pos;
                    }
                }
        return null;
    }

    /** True when the trunk's base does not rest on a sturdy top face. */
    public static boolean floating(ServerLevel level, BlockPos log) {
        // Looks at the block under the trunk's base, not under the given log.
        BlockPos below = trunkBase(level, log).below();
        return !level.getBlockState(below).isFaceSturdy(level, below, Direction.UP);
    }

    /** Lowest log of the contiguous column below {@code log}, at most 32 blocks down. */
    public static BlockPos trunkBase(ServerLevel level, BlockPos log) {
        BlockPos base = log;
        while (level.getBlockState(base.below()).is(BlockTags.LOGS) && log.getY() - base.getY() < 32)
            base = base.below();
        return base;
    }

    /** The next reachable log of the tree above {@code cut}, or null. */
    @Nullable
    public static BlockPos nextLogOrFell(ServerLevel level, LivingEntity chopper, BlockPos cut,
                                         Predicate<BlockPos> reachable) {
        BlockPos best = null;
        boolean any = false;
        for (BlockPos log : treeLogs(level, cut)) {
            any = true;
            if (!reachable.test(log)) continue;
            // Lowest log first, the one nearest the chopper on ties.
            if (best == null || log.getY() < best.getY() || log.getY() == best.getY()
                    && log.distSqr(chopper.blockPosition()) < best.distSqr(chopper.blockPosition()))
                best = log;
        }
        return best;
    }

    /**
     * True when the log column rests on air, leaves or a replaceable block, or reaches below the
     * world; false for null or a column longer than 64 blocks.
     */
    public static boolean floatingLog(Level level, @Nullable BlockPos log) {
        if (log == null) return false;
        BlockPos.MutableBlockPos below = log.mutable();
        for (int depth = 0; depth < 64; depth++) {
            below.move(Direction.DOWN);
            if (below.getY() < level.getMinBuildHeight()) return true;
            BlockState state = level.getBlockState(below);
            if (!state.is(BlockTags.LOGS))
                return state.isAir() || state.is(BlockTags.LEAVES) || state.canBeReplaced();
        }
        return false;
    }

    /** Up to 96 logs connected to {@code cut}, at or above it and within six blocks sideways. */
    private static List<BlockPos> treeLogs(ServerLevel level, BlockPos cut) {
        ArrayList<BlockPos> ordered = new ArrayList<>();
        ArrayDeque<BlockPos> queue = new ArrayDeque<>(List.of(cut));
        HashSet<BlockPos> seen = new HashSet<>(List.of(cut));
        while (!queue.isEmpty() && ordered.size() < 96) {
            BlockPos at = queue.poll();
            for (BlockPos near : BlockPos.betweenClosed(at.offset(-1, 0, -1), at.offset(1, 1, 1))) {
                if (near.getY() < cut.getY() || Math.abs(near.getX() - cut.getX()) > 6
                        || Math.abs(near.getZ() - cut.getZ()) > 6) continue;
                BlockPos log = near.immutable();
                if (!seen.add(log) || !level.getBlockState(log).is(BlockTags.LOGS)) continue;
                ordered.add(log); queue.add(log);
            }
        }
        return ordered;
    }

    /**
     * Breaks the logs connected above {@code cut}, putting the drops into the worker's inventory
     * when it carries one, then breaks the natural leaves that no remaining log holds.
     */
    public static void fellTree(ServerLevel level, LivingEntity worker, BlockPos cut) {
        ArrayList<BlockPos> logs = new ArrayList<>();
        ArrayDeque<BlockPos> queue = new ArrayDeque<>(List.of(cut));
        HashSet<BlockPos> seen = new HashSet<>(List.of(cut));
        while (!queue.isEmpty() && logs.size() < 96) {
            BlockPos at = queue.poll();
            for (BlockPos near : BlockPos.betweenClosed(at.offset(-1, 0, -1), at.offset(1, 1, 1))) {
                if (near.getY() <= cut.getY() || Math.abs(near.getX() - cut.getX()) > 6
                        || Math.abs(near.getZ() - cut.getZ()) > 6) continue;
                BlockPos log = near.immutable();
                if (!seen.add(log) || !level.getBlockState(log).is(BlockTags.LOGS)) continue;
                logs.add(log); queue.add(log);
            }
        }
        SimpleContainer cargo = worker instanceof CoreLaborer laborer ? laborer.inventory() : null;
        for (BlockPos log : logs) {
            if (cargo == null) { level.destroyBlock(log, true, worker); continue; }
            List<ItemStack> drops = Block.getDrops(level.getBlockState(log), level, log, null, worker, ItemStack.EMPTY);
            if (!level.destroyBlock(log, false, worker)) continue;
            for (ItemStack drop : drops) {
                ItemStack left = SharedStorage.insert(cargo, drop);
                if (!left.isEmpty()) Block.popResource(level, log, left);
            }
        } // Leaves with no log left within six blocks are broken.
        // Logs still standing after the felling, in a wide box around the cut, decide which leaves
        // remain held.
        ArrayList<BlockPos> holding = new ArrayList<>();
        for (BlockPos pos : BlockPos.betweenClosed(cut.offset(-15, -6, -15), cut.offset(15, 22, 15)))
            if (level.getBlockState(pos).is(BlockTags.LOGS)) holding.add(pos.immutable());
        // Natural leaves in a 19 by 17 by 19 box from the cut upward break when no remaining log
        // is within Manhattan distance 6.
        for (BlockPos pos : BlockPos.betweenClosed(cut.offset(-9, 0, -9), cut.offset(9, 16, 9))) {
            if (!naturalLeaves(level.getBlockState(pos))) continue;
            boolean held = false;
            for (BlockPos log : holding) if (log.distManhattan(pos) <= 6) { held = true; break; }
            if (!held) level.destroyBlock(pos.immutable(), true, worker);
        }
    }

    /** True while {@code pos} may still hold terrain that must be cut away. */
    public boolean pendingExcavation(CoreBlockEntity core, BlockPos pos) {
        if (reclaimingAccess() && ownsAccess(pos)) return true;
        if (stage != Stage.CLEAR) return false;
        geometry(core);
        return inClearing(core.seat(), pos) && needsNaturalClear(core, pos);
    }

    /**
     * Checks run in order: the seat and owned access never need clearing, nor anything below the
     * floor layer; leaves follow their own rule; then matching shell blocks, liquids, floor
     * blocks, stations and the ground under stations are kept. Anything left that is not air needs
     * clearing.
     */
    private boolean needsNaturalClear(CoreBlockEntity core, BlockPos pos) {
        if (pos.equals(core.seat()) || ownsAccess(pos)) return false;
        int dy = pos.getY() - core.seat().getY();
        if (dy < -1) return false;
        BlockState desired = shell.get(pos), current = core.getLevel().getBlockState(pos);
        // Leaves go only outside shell slots and when no log in the clearing holds them.
        if (naturalLeaves(current) && core.getLevel() instanceof ServerLevel level) {
            BlockPos log = supportingLog(level, pos);
            // Leaves are cleared only outside shell slots, and only when no log within 6 exists or
            // the nearest one lies outside the clearing; leaves held by a log inside it wait for
            // the tree to be felled.
            return desired == null && (log == null || !inClearing(core.seat(), log));
        }
        if (desired != null && current.is(desired.getBlock())) return false;
        // Liquids are left to the cover jobs rather than mined.
        if (current.getBlock() instanceof LiquidBlock) return false;
        // The floor layer stays.
        if (desired == null && dy == -1) return false;
        if (desired == null && preservedStation(core, pos, current)) return false;
        // Ground holding up a station stays.
        if (desired == null && supportsStation(core, pos)) return false;
        return !current.isAir();
    }

    /**
     * Walks up to 8 blocks up through blocks with a collision shape; true when a station sits on
     * that stack before open space.
     */
    private boolean supportsStation(CoreBlockEntity core, BlockPos pos) {
        Level level = core.getLevel();
        BlockPos.MutableBlockPos cursor = pos.mutable();
        for (int step = 0; step < 8; step++) {
            cursor.move(Direction.UP);
            BlockState above = level.getBlockState(cursor);
            if (preservedStation(core, cursor, above)) return true;
            // Open space above ends the support.
            if (above.isAir() || above.getCollisionShape(level, cursor).isEmpty()) return false;
        }
        return false;
    }

    /**
     * Any block with a block entity counts, plus crafting tables, campfires and the Core crafter.
     */
    private boolean preservedStation(CoreBlockEntity core, BlockPos pos, BlockState state) {
        return core.getLevel().getBlockEntity(pos) != null || state.is(Blocks.CRAFTING_TABLE)
                || state.is(Blocks.CAMPFIRE) || state.is(ModBlocks.CORE_CRAFTER);
    }

    /**
     * Requires a loaded, in-height block with no block entity and a non-negative destroy speed,
     * that neither holds back fluid nor is fluid itself, and that is not a Core, shell or mesh
     * block.
     */
    public boolean canClearTerrain(CoreBlockEntity core, BlockPos pos) {
        var level = core.getLevel(); var state = level.getBlockState(pos);
        return level.hasChunkAt(pos) && !level.isOutsideBuildHeight(pos) && level.getBlockEntity(pos) == null
                // Never cut a block that holds back fluid.
                && !CoreMovement.holdsBackFluid(level, pos) && !(state.getBlock() instanceof LiquidBlock) && state.getDestroySpeed(level, pos) >= 0
                && !state.is(ModBlocks.CORE) && !state.is(ModBlocks.CORE_SHELL) && !state.is(ModBlocks.CORE_MESH);
    }

    /** Counts the work spots around the target and describes the path to the nearest one. */
    private static String footingDiagnostic(CoreWorkerEntity worker, BlockPos target) {
        int spots = 0; BlockPos nearest = null;
        for (BlockPos pos : BlockPos.betweenClosed(target.offset(-3, -4, -3), target.offset(3, 3, 3)))
            if (Vec3.atBottomCenterOf(pos).distanceToSqr(Vec3.atCenterOf(target)) <= 8.5
                    && CoreMovement.canStandForWork(worker, pos)) {
                spots++;
                if (nearest == null || worker.distanceToSqr(Vec3.atBottomCenterOf(pos))
                        < worker.distanceToSqr(Vec3.atBottomCenterOf(nearest))) nearest = pos.immutable();
            }
        if (nearest == null) return "footings=0";
        var path = worker.getNavigation().createPath(nearest, 0);
        String traffic = "traffic=" + CoreTraffic.available(worker, nearest);
        return "footings=" + spots + " nearest=" + nearest.toShortString() + ":"
                + worker.level().getBlockState(nearest.below()).getBlock() + " " + traffic
                + " path=" + (path == null ? "none"
                : (path.canReach() ? "reaches" : "partial") + "/" + path.getNodeCount()
                        + " ends " + path.getEndNode().asBlockPos().toShortString());
    }

    /**
     * Builds one debug line: for a LEVEL job it covers floor, footing, inventory and path details;
     * for a CLEAR job it covers the next target and each check perform would apply.
     */
    public String clearDiagnostic(CoreBlockEntity core, CoreWorkerEntity worker, ColonyJob job) {
        if (LEVEL.equals(job.targetId()) && job.destination() != null
                && core.getLevel() instanceof ServerLevel level) {
            BlockPos floor = job.destination(), feet = worker.blockPosition();
            return "stage=" + stage + " level=" + floor.toShortString() + ":" + level.getBlockState(floor)
                    + " open=" + open(level, floor) + " ready=" + floorReady(level, floor)
                    + " workAt=" + ColonyMaintenance.canWorkAt(worker, floor)
                    + " feet=" + feet.toShortString() + ":" + level.getBlockState(feet).getBlock()
                    + " below=" + level.getBlockState(feet.below()).getBlock()
                    + " stand=" + CoreMovement.canStandForWork(worker, feet)
                    + " inWater=" + worker.isInWater()
                    + " cobble=" + SharedStorage.count(worker.inventory(), Items.COBBLESTONE)
                    + " dirt=" + SharedStorage.count(worker.inventory(), Items.DIRT)
                    + " distance=" + String.format(Locale.ROOT, "%.1f",
                    Math.sqrt(worker.distanceToSqr(Vec3.atCenterOf(floor)))) + " "
                    + footingDiagnostic(worker, floor);
        }
        if (!CLEAR.equals(job.targetId()) || job.destination() == null) return "not a clearing claim";
        BlockPos next = nextClear(core, job.destination());
        String head = "stage=" + stage + " reclaiming=" + reclaimingAccess + " column=" + job.destination().toShortString();
        if (next == null) return head + " next=none";
        var level = core.getLevel(); var state = level.getBlockState(next);
        BlockPos reach = reachableClear(core, worker, next);
        return head + " next=" + next.toShortString() + ":" + state
                + " shellSlot=" + shell.containsKey(next)
                + " blockEntity=" + (level.getBlockEntity(next) != null)
                + " fluid=" + !state.getFluidState().isEmpty()
                + " canClear=" + canClearTerrain(core, next) + " ownsAccess=" + ownsAccess(next)
                + " workAt=" + ColonyMaintenance.canWorkAt(worker, next)
                + " reach=" + CoreHarvestReach.canReach(worker, next)
                + " occupantsClear=" + clearOfOccupants(core, worker, next)
                + " reachable=" + (reach == null ? "none" : reach.toShortString() + ":" + level.getBlockState(reach).getBlock())
                + " distance=" + String.format(Locale.ROOT, "%.1f", Math.sqrt(worker.distanceToSqr(Vec3.atCenterOf(next))));
    }

    /**
     * Acts only for a worker the Core owns that has this exact job claimed. Returns true when
     * something was done or the job advanced, false when the worker could not act this time.
     */
    public boolean perform(CoreBlockEntity core, CoreWorkerEntity worker, ColonyJob job) {
        if (!isJob(job) || !core.ownsUnit(worker) || core.claimedJob(worker).filter(claim -> claim.id().equals(job.id())).isEmpty())
            return false;
        ServerLevel level = (ServerLevel) core.getLevel();
        if (CLEAR.equals(job.targetId())) {
            // A CLEAR job outside clearing or BUILD reclaiming has nothing to do and completes at
            // once.
            if (stage != Stage.CLEAR && !(stage == Stage.BUILD && reclaimingAccess)) {
                core.advanceJob(worker, job.id(), 1, worker.blockPosition()); return true;
            }
            BlockPos columnTarget = nextClear(core, job.destination());
            if (columnTarget == null) { core.advanceJob(worker, job.id(), 1, worker.blockPosition()); return true; }
            // Prefer a block the worker can clear from where it stands.
            BlockPos target = reachableClear(core, worker, columnTarget);
            boolean tread = reclaimingAccess && ownsAccess(target);
            boolean tree = level.getBlockState(target).is(net.minecraft.tags.BlockTags.LOGS)
                    || naturalLeaves(level.getBlockState(target));
            // Only tree blocks are checked for a leaf in the way.
            BlockPos leaf = tree ? leafInTheWay(worker, target) : null;
            if (leaf != null) { // A leaf blocks the line of sight to the cut; break it first.
                if (UnitTools.breaks(worker, level.getBlockState(leaf)) && UnitBlockBreaking.ready(worker, leaf)) {
                    level.destroyBlock(leaf, true, worker);
                    core.setChanged();
                }
                return true;
            }
            // Access the Core owns is mined only while reclaiming; other terrain is mined when it
            // is clearable and within tread reach.
            if ((!ownsAccess(target) || reclaimingAccess) && canClearTerrain(core, target) && treadInReach(worker, target)) {
                if (!mineTerrain(core, worker, target)) return false;
                // The job advances only once its column has nothing left, so one CLEAR job carries
                // its worker through many blocks.
                if (nextClear(core, job.destination()) == null) core.advanceJob(worker, job.id(), 1, target);
                core.setChanged(); return true;
            }
            return false;
        }

        // The rest handles LEVEL jobs.
        BlockPos floor = job.destination();
        // Targets at seat height or above are fluid covers and count as done once their fluid is
        // gone.
        boolean cover = floor.getY() >= core.seat().getY();
        if (floorDone(core, level, floor) || (cover && level.getFluidState(floor).isEmpty())) {
            // Nothing left to place here.
            core.advanceJob(worker, job.id(), 1, floor); return true;
        }
        // While clearing, only floor with fluid below it is covered.
        if (stage == Stage.CLEAR && !wetBelow(level, floor)) {
            core.advanceJob(worker, job.id(), 1, floor); return true;
        }
        // During CLEAR only wet floor reaches this point, so damming is true whenever the stage is
        // CLEAR.
        boolean damming = stage == Stage.CLEAR && wetBelow(level, floor);
        // Ask living occupants to move off the block.
        if (!level.getEntitiesOfClass(LivingEntity.class, new net.minecraft.world.phys.AABB(floor), LivingEntity::isAlive).isEmpty())
            CoreTraffic.requestClearance(worker, floor);
        // Placement needs the LEVEL stage or damming, a workable and open target with no living
        // entity in it, and at least one cobblestone or dirt in the worker's inventory.
        if ((stage == Stage.LEVEL || damming) && ColonyMaintenance.canWorkAt(worker, floor) && open(level, floor)
                && level.getEntitiesOfClass(LivingEntity.class, new net.minecraft.world.phys.AABB(floor), LivingEntity::isAlive).isEmpty()
                && (SharedStorage.count(worker.inventory(), Items.COBBLESTONE) >= 1 || SharedStorage.count(worker.inventory(), Items.DIRT) >= 1)) {
            // Below the floor, wait for cobblestone while the Core still stores some.
            boolean belowFloor = floor.getY() < core.seat().getY() - 1;
            // With only dirt in hand below the floor, the worker waits while the Core still stores
            // cobblestone.
            if (belowFloor && SharedStorage.count(worker.inventory(), Items.COBBLESTONE) < 1
                    && core.countStored(Items.COBBLESTONE) > 0)
                return false;
            // Cobblestone first; dirt only when the worker carries none.
            Item material = SharedStorage.count(worker.inventory(), Items.COBBLESTONE) > 0 ? Items.COBBLESTONE : Items.DIRT;
            // Covers on shell slots or inside the sphere are remembered for reclaiming.
            boolean temporary = temporaryCover(core.seat(), floor);
            // Flag 3 updates neighbours and sends the change to clients; a refused placement
            // leaves the inventory and job untouched.
            if (!level.setBlock(floor, (material == Items.DIRT ? Blocks.DIRT : Blocks.COBBLESTONE).defaultBlockState(), 3)) return false;
            UnitBlockPlacing.placed(worker, floor);
            // Covers are recorded only after the block is really placed.
            if (temporary) rememberCover(core.seat(), floor);
            SharedStorage.take(worker.inventory(), material, 1);
            core.advanceJob(worker, job.id(), 1, floor); return true;
        }
        return false;
    }

    /**
     * Returns the preferred block when the worker can clear it from where it stands. Otherwise,
     * during CLEAR, a footed worker takes the nearest natural block within 3 blocks that sits
     * inside the radius-8 ball; while reclaiming, it falls back to the nearest access block it can
     * tread to at or above the cleanup height.
     */
    private BlockPos reachableClear(CoreBlockEntity core, CoreWorkerEntity worker, BlockPos preferred) {
        // While reclaiming, access below the highest layer at or above the seat waits.
        int cleanupHeight = reclaimingAccess ? reclaimable().stream().mapToInt(Vec3i::getY)
                .max().orElse(Integer.MIN_VALUE) : Integer.MIN_VALUE;
        // A highest access layer below the seat sets no limit.
        if (cleanupHeight < core.seat().getY()) cleanupHeight = Integer.MIN_VALUE;
        if (!reclaimingAccess && ownsAccess(preferred) || !canClearTerrain(core, preferred)
                || !ColonyMaintenance.canWorkAt(worker, preferred) || !CoreHarvestReach.canReach(worker, preferred)
                || !clearOfOccupants(core, worker, preferred)) {
            // The preferred block is out of reach: look for another block nearby to clear.
            BlockPos closest = null; double distance = Double.MAX_VALUE;
            // A worker fighting something or without footing skips the nearby scan.
            boolean footed = worker.isAlive() && worker.getTarget() == null
                    && CoreMovement.canStandForWork(worker, worker.blockPosition());
            BlockPos origin = worker.blockPosition();
            var scan = new BlockPos.MutableBlockPos();
            for (int dx = -3; footed && stage == Stage.CLEAR && dx <= 3; dx++)
                for (int dz = -3; dz <= 3; dz++) for (int dy = -3; dy <= 3; dy++) {
                scan.set(origin.getX() + dx, origin.getY() + dy, origin.getZ() + dz);
                int x = scan.getX() - core.seat().getX(), y = scan.getY() - core.seat().getY(), z = scan.getZ() - core.seat().getZ();
                if (x * x + y * y + z * z > 64) continue;
                double candidateDistance = worker.distanceToSqr(Vec3.atCenterOf(scan));
                // 9.0 is 3 blocks squared, and each candidate must beat the closest one found so
                // far.
                if (candidateDistance > 9.0 || candidateDistance >= distance || scan.equals(preferred)) continue;
                BlockPos candidate = scan.immutable();
                if (!worker.level().hasChunkAt(candidate) || !needsNaturalClear(core, candidate)
                        || !canClearTerrain(core, candidate) || !CoreHarvestReach.canReach(worker, candidate)
                        || !clearOfOccupants(core, worker, candidate)) continue;
                closest = candidate; distance = candidateDistance;
            }
            if (closest != null) return closest;
            // Outside reclaiming, the preferred block is returned even though it cannot be reached
            // now.
            if (!reclaimingAccess) return preferred;
            if (canClearTerrain(core, preferred) && ColonyMaintenance.canWorkAt(worker, preferred)
                    && CoreHarvestReach.canReach(worker, preferred) && clearOfOccupants(core, worker, preferred))
                return preferred;
            // Otherwise the nearest access block the worker can tread to.
            for (BlockPos candidate : accessBlockPositions()) {
                // During CLEAR covers are skipped, and so is access below the cleanup height.
                if (stage == Stage.CLEAR && covers.contains(candidate) || candidate.getY() < cleanupHeight
                        || candidate.equals(preferred) || !canClearTerrain(core, candidate)
                        || !treadInReach(worker, candidate) || !clearOfOccupants(core, worker, candidate)) continue;
                double candidateDistance = worker.distanceToSqr(Vec3.atCenterOf(candidate));
                if (candidateDistance < distance) { closest = candidate; distance = candidateDistance; }
            }
            return closest == null ? preferred : closest;
        }
        return preferred;
    }

    /** Neither the worker box nor another living entity may sit in a block about to be broken, nor may it carry a route. */
    private static boolean clearOfOccupants(CoreBlockEntity core, CoreWorkerEntity worker, BlockPos pos) {
        return !worker.getBoundingBox().move(0.0, -0.01, 0.0).intersects(new net.minecraft.world.phys.AABB(pos))
                && (!core.initialSphere().ownsAccess(pos) || !CoreTraffic.isReserved(core.getLevel(), pos.above()))
                && !CoreTraffic.supportsActiveRoute(core.getLevel(), pos)
                && core.getLevel().getEntitiesOfClass(net.minecraft.world.entity.LivingEntity.class,
                new net.minecraft.world.phys.AABB(pos).expandTowards(0, 1, 0), net.minecraft.world.entity.LivingEntity::isAlive).isEmpty();
    }

    /** True when another living worker of this Core, off the seat level, is within three blocks. */
    public static boolean escapeeNear(CoreBlockEntity core, BlockPos pos, CoreWorkerEntity except) {
        return !core.getLevel().getEntitiesOfClass(CoreWorkerEntity.class,
                new net.minecraft.world.phys.AABB(pos).inflate(3), unit -> unit != except
                && unit.isAlive() && core.ownsUnit(unit) && Math.abs(unit.getY() - core.seat().getY()) > 0.25).isEmpty();
    }

    /** Mines an access block of temporary material when the worker can work on it or reach it as a cover. */
    public boolean reclaimAccessAt(CoreBlockEntity core, CoreWorkerEntity worker, BlockPos pos) {
        if (!ownsAccess(pos) || !core.ownsUnit(worker)
                || !temporaryMaterial(core.getLevel().getBlockState(pos), covers.contains(pos))
                    || !canClearTerrain(core, pos) || !(ColonyMaintenance.canWorkAt(worker, pos)
                        && (CoreHarvestReach.canReach(worker, pos) || covers.contains(pos)
                            || shell != null && shell.containsKey(pos))
                    || coverInReach(worker, pos))) return false;
        return mineTerrain(core, worker, pos);
    }

    /** True when a footed worker without a target can work on {@code pos} or see it. */
    public static boolean treadInReach(Mob worker, BlockPos pos) {
        if (!worker.isAlive() || worker.getTarget() != null || !CoreMovement.canStandForWork(worker, worker.blockPosition())) return false;
        if (worker instanceof CoreWorkerEntity builder
                && (ColonyMaintenance.canWorkAt(builder, pos) && CoreHarvestReach.canReach(worker, pos)))
            return true;
        return treadInReachFrom(worker, worker.getEyePosition(), pos);
    }

    /** Natural leaf blocking a log's line of sight; null means the log can be mined directly. */
    @Nullable
    public static BlockPos leafInTheWay(Mob worker, BlockPos target) {
        Vec3 eyes = worker.getEyePosition(), center = Vec3.atCenterOf(target);
        if (eyes.distanceToSqr(center) > 4.5 * 4.5 || !CoreMovement.canStandForWork(worker, worker.blockPosition())) return null;
        var hit = worker.level().clip(new ClipContext(eyes, center, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, worker));
        if (hit.getType() != HitResult.Type.BLOCK) return null;
        BlockPos first = hit.getBlockPos();
        return !first.equals(target) && naturalLeaves(worker.level().getBlockState(first)) ? first : null;
    }

    /** Line of sight that looks through natural leaves. */
    public static boolean treeInReachFrom(Mob worker, Vec3 eyes, BlockPos pos) {
        return inPlainSight(worker.level(), worker, eyes, pos, true);
    }

    /** Line of sight that natural leaves block. */
    public static boolean treadInReachFrom(Mob worker, Vec3 eyes, BlockPos pos) {
        return inPlainSight(worker.level(), worker, eyes, pos, false);
    }

    /**
     * Works only within 4.5 blocks (20.25 = 4.5²). The centre is tried first; a hit on a natural
     * leaf counts as seen only when leaves is true. The face points that follow must be hit
     * directly.
     */
    public static boolean inPlainSight(net.minecraft.world.level.BlockGetter level, net.minecraft.world.entity.Entity viewer,
                                       Vec3 eyes, BlockPos pos, boolean leaves) {
        final double sqr = 20.25;
        Vec3 center = Vec3.atCenterOf(pos);
        if (eyes.distanceToSqr(center) <= sqr) {
            BlockHitResult hit = sightLine(level, viewer, eyes, center);
            if (hit.getType() == HitResult.Type.MISS || hit.getBlockPos().equals(pos)) return true;
            if (leaves && naturalLeaves(level.getBlockState(hit.getBlockPos()))) return true; // see through natural foliage only
        } else return false;
        // The centre is hidden: try a point just inside each face turned toward the eyes.
        for (Direction face : Direction.values()) {
            Direction.Axis axis = face.getAxis();
            // A face is tried only when the eyes lie more than half a block past the centre on
            // that face's side, beyond its plane. Example: eyes at y=66.2 and centre at 64.5 give
            // 1.7 > 0.5, so the top face is tried.
            if ((eyes.get(axis) - center.get(axis)) * face.getAxisDirection().getStep() <= 0.5) continue;
            // The point sits 0.4 inside the block, so a ray reaching it must hit this block.
            Vec3 point = center.add(face.getStepX() * 0.4, face.getStepY() * 0.4, face.getStepZ() * 0.4);
            BlockHitResult hit = sightLine(level, viewer, eyes, point);
            if (hit.getType() == HitResult.Type.MISS || hit.getBlockPos().equals(pos)) return true;
        }
        return false;
    }

    private static BlockHitResult sightLine(net.minecraft.world.level.BlockGetter level, net.minecraft.world.entity.Entity viewer,
                                            Vec3 eyes, Vec3 point) {
        return level.clip(new ClipContext(eyes, point, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, viewer));
    }

    /**
     * Drops are staged into a copy of the inventory first; if any drop does not fit, nothing is
     * broken. The copy replaces the real inventory only after the block is destroyed, so no item
     * is lost or duplicated.
     */
    private boolean mineTerrain(CoreBlockEntity core, CoreWorkerEntity worker, BlockPos target) {
        ServerLevel level = (ServerLevel) core.getLevel(); BlockState state = level.getBlockState(target);
        if (!UnitTools.breaks(worker, state)) return false;
        if (!clearOfOccupants(core, worker, target)) {
            // The worker partly stands on the target: step onto the middle of the sturdy block below it.
            BlockPos support = worker.blockPosition().below();
            // Only when the worker overlaps the target and the block under its feet is sturdy does
            // it step to the middle of its own block and retry later.
            if (!support.equals(target) && worker.getBoundingBox().move(0, -0.01, 0).intersects(new net.minecraft.world.phys.AABB(target))
                    && core.getLevel().getBlockState(support).isFaceSturdy(core.getLevel(), support, Direction.UP)) {
                Vec3 middle = Vec3.atBottomCenterOf(worker.blockPosition());
                worker.getNavigation().stop();
                worker.getMoveControl().setWantedPosition(middle.x, middle.y, middle.z, 0.6);
                return false;
            }               // Ask occupants to move, unless another worker is escaping a reclaim nearby.
            // Clearance is requested unless, while reclaiming, another owned worker off seat
            // height is within three blocks.
            if (!reclaimingAccess() || !escapeeNear(core, target, worker)) CoreTraffic.requestClearance(worker, target);
            return false;
        } SimpleContainer staged = new SimpleContainer(worker.inventory().getContainerSize());
        for (int slot = 0; slot < staged.getContainerSize(); slot++) staged.setItem(slot, worker.inventory().getItem(slot).copy());
        for (ItemStack drop : Block.getDrops(state, level, target, null, worker, ItemStack.EMPTY))
            if (!SharedStorage.insert(staged, drop.copy()).isEmpty()) return false;
        // Breaking may take several calls; false until the break is ready.
        if (!UnitBlockBreaking.ready(worker, target)) return false;
        if (!level.destroyBlock(target, false, worker)) return false;
        // Records the reclaim for this worker; a block that was not access only has its cover mark
        // dropped.
        reclaimAccess(target, level.getGameTime(), worker.getUUID());
        BrokenBlockXp.afterBreak(level, target, state, worker);
        for (int slot = 0; slot < staged.getContainerSize(); slot++) worker.inventory().setItem(slot, staged.getItem(slot));
        core.setChanged(); return true;
    }

    /**
     * Floor-layer access inside the inner disk, outside the shell and with a sturdy, dry top is
     * permanent floor.
     */
    private boolean permanentFloor(CoreBlockEntity core, BlockPos pos) {
        int dx = pos.getX() - core.seat().getX(), dz = pos.getZ() - core.seat().getZ();
        return pos.getY() == core.seat().getY() - 1 && dx * dx + dz * dz + 1 < 64 && !shell.containsKey(pos) && floorReady((ServerLevel) core.getLevel(), pos);
    }

    /**
     * Access two or more blocks below the seat inside the radius-8 ball and outside the shell lies
     * under the finished floor.
     */
    private boolean enclosedBelowFloor(CoreBlockEntity core, BlockPos pos) {
        int dx = pos.getX() - core.seat().getX(), dy = pos.getY() - core.seat().getY(), dz = pos.getZ() - core.seat().getZ();
        return dy <= -2 && dx * dx + dy * dy + dz * dz <= 64 && !shell.containsKey(pos);
    }

    /** Lowest open block in the unbroken run below the floor, at most FILL_DEPTH - 1 down. */
    private static BlockPos lowestOpening(ServerLevel level, BlockPos floor) {
        BlockPos lowest = floor;
        for (int depth = 1; depth < FILL_DEPTH; depth++) {
            BlockPos below = floor.below(depth);
            if (!open(level, below)) break;
            lowest = below;
        }
        return lowest;
    }

    /** Cobblestone is temporary access; dirt only when it is a recorded cover. */
    private static boolean temporaryMaterial(BlockState state, boolean cover) {
        return state.is(Blocks.COBBLESTONE) || (cover && state.is(Blocks.DIRT));
    }

    /** True when {@code pos} is a recorded cover the worker can tread to. */
    public boolean coverInReach(CoreWorkerEntity worker, BlockPos pos) {
        return covers.contains(pos) && worker.isAlive() && worker.getTarget() == null
                && CoreMovement.canStandForWork(worker, worker.blockPosition()) && treadInReach(worker, pos);
    }

    /**
     * Shell slots count from the floor layer up; other positions only from seat height up inside
     * the radius-8 ball, so inner floor filling stays permanent.
     */
    private boolean temporaryCover(BlockPos core, BlockPos pos) {
        int x = pos.getX() - core.getX(), y = pos.getY() - core.getY(), z = pos.getZ() - core.getZ();
        return shell.containsKey(pos) ? y >= -1 : y >= 0 && x * x + y * y + z * z <= 64;
    }

    /** Fluid in the floor block or the blocks below it, FILL_DEPTH blocks in all. */
    private static boolean wetBelow(ServerLevel level, BlockPos floor) {
        for (int depth = 0; depth < FILL_DEPTH; depth++)
            if (!level.getFluidState(floor.below(depth)).isEmpty()) return true;
        return false;
    }

    /**
     * Replaceable blocks and any block holding fluid can take a fill.
     */
    private static boolean open(ServerLevel level, BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        return state.canBeReplaced() || !level.getFluidState(pos).isEmpty();
    }

    /**
     * A floor block is ready when its top face is sturdy and it holds no fluid.
     */
    private static boolean floorReady(ServerLevel level, BlockPos floor) {
        return level.getBlockState(floor).isFaceSturdy(level, floor, Direction.UP) && level.getFluidState(floor).isEmpty();
    }

    /**
     * Stations count as done so levelling never replaces them.
     */
    private boolean floorDone(CoreBlockEntity core, ServerLevel level, BlockPos floor) {
        return floorReady(level, floor) || preservedStation(core, floor, level.getBlockState(floor));
    }

    /**
     * Positions are sorted before writing so the same state always saves to the same tag.
     */
    public net.minecraft.nbt.CompoundTag save() {
        var tag = new net.minecraft.nbt.CompoundTag(); tag.putString("stage", stage.name());
        tag.putBoolean("surveyed", surveyed); tag.putBoolean("reclaimingAccess", reclaimingAccess);
        tag.putInt("shellSupply", shellSupply); tag.putInt("meshSupply", meshSupply); tag.putString("obstruction", obstruction);
        tag.putLongArray("accessBlocks", accessBlocks.stream().mapToLong(BlockPos::asLong).sorted().toArray());
        tag.putLongArray("covers", covers.stream().mapToLong(BlockPos::asLong).sorted().toArray());
        return tag;
    }

    /**
     * Clears the cached geometry and level count so they are rebuilt from the loaded stage, and
     * clamps negative supplies to zero.
     */
    public void load(net.minecraft.nbt.CompoundTag tag) {
        try { stage = Stage.valueOf(tag.getString("stage")); } catch (IllegalArgumentException ignored) { stage = Stage.CLEAR; }
        surveyed = tag.getBoolean("surveyed"); reclaimingAccess = tag.getBoolean("reclaimingAccess");
        shellSupply = Math.max(0, tag.getInt("shellSupply")); meshSupply = Math.max(0, tag.getInt("meshSupply"));
        obstruction = tag.getString("obstruction"); blueprint = null; shell = null; levelMaterial = -1;
        accessBlocks.clear(); for (long pos : tag.getLongArray("accessBlocks")) accessBlocks.add(BlockPos.of(pos));
        covers.clear(); for (long pos : tag.getLongArray("covers")) covers.add(BlockPos.of(pos));
    }
}
