package dev.obriro.colony;

import dev.obriro.ObriRoMod;
import dev.obriro.block.ColonyVeins;
import dev.obriro.block.InfestedGroundBlock;
import dev.obriro.block.entity.CoreBlockEntity;
import dev.obriro.colony.job.ColonyActor;
import dev.obriro.colony.job.ColonyJob;
import dev.obriro.colony.job.ColonyJobPriority;
import dev.obriro.colony.job.ColonyJobType;
import dev.obriro.config.ColonyConfig;
import dev.obriro.entity.CoreTurretEntity;
import dev.obriro.entity.CoreWorkerEntity;
import dev.obriro.registry.ModBlocks;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

import org.jetbrains.annotations.Nullable;

/**
 * A Core's grove: a ring of spots around the Core where trees are planted and later harvested.
 * The grove only runs from Phase III on, while the colony lasts and its dome stands.
 *
 * <p>Two jobs come out of it. <b>Planting</b> covers every spot that is empty or needs clearing,
 * and is re-counted on every plan; it is cancelled once nothing is left to plant and nobody has
 * claimed it. <b>Harvesting</b> is one job per spot with a grown tree on it.
 */
public final class ColonyGrove {
    public static final ResourceLocation PLANT_JOB     = ResourceLocation.fromNamespaceAndPath("core_colony", "grove_plant");
    public static final ResourceLocation HARVEST_JOB   = ResourceLocation.fromNamespaceAndPath("core_colony", "grove_harvest");
    public static final String PLANT_DESCRIPTION   = "Plant the grove";
    public static final String HARVEST_DESCRIPTION = "Harvest a grove tree and feed it to the Core";

    /** Inner radius of the ring of spots around the Core. */
    public static final int INNER = 10;
    /** Outer radius of the ring of spots around the Core. */
    public static final int OUTER = 14;
    /**
     * The middle radius, 12, that new spots are pulled toward.
     */
    private static final double MIDDLE = (INNER + OUTER) / 2.0;

    /** Closer than this to another spot and a candidate is not laid out. */
    public static final double APART = 3.0;
    /** How close to the Core's x and z lines a spot may not sit. */
    static final int LANE = (int) APART;
    /** How close to each diagonal arm out of the Core a spot may not sit. */
    static final double OFF_ARM = APART;

    public static final int CROWN = 3;
    /** How high above a spot its tree may reach and still count as its own. */
    public static final int TREE_TOP = 12;
    /** How far out sideways a spot owns the blocks around it. */
    private static final int GROUND_SPAN = 3;

    /** How long to wait before laying out again once too few spots were found. */
    private static final long LAYOUT_RETRY_TICKS = 600L;

    public static int spotCount() {
        return ColonyConfig.get(ColonyConfig.GROVE_SPOTS);
    }

    /**
     * What stands on the grove's spots.
     *
     * @param empty spots ready to plant
     * @param saplings spots with a sapling on them
     * @param trees spots with a grown tree
     * @param toClear spots holding leaves, a torch or way timber that planting clears
     * @param blocked spots held by something else
     */
    public record Look(int empty, int saplings, int trees, int toClear, int blocked) {
        static final Look NONE = new Look(0, 0, 0, 0, 0);

        /** Spots the planting job must cover: the empty ones plus those to clear. */
        public int toPlant() {
            // Saplings, trees and blocked spots are not planted.
            return empty + toClear;
        }
    }

    private final List<BlockPos> spots = new ArrayList<>();
    /** What this Core's trees are, picked once from the first core sapling found. */
    @Nullable private Item kind;
    /** What the last plan found on the spots. */
    private Look look = Look.NONE;
    /**
     * Long.MIN_VALUE means lay out on the next plan. keep and load set it back to this.
     */
    private long nextLayout = Long.MIN_VALUE;
    /**
     * Whether a Grower and a Harvester live among this Core's workers, refreshed by
     * {@link #countGardeners}. While none lives, any worker may take the job.
     */
    private boolean growerLives = true;
    /**
     * Both start true, so before the first census only the matching role may take a grove job.
     */
    private boolean harvesterLives = true;
    /** How many grove saplings this Core's workers are carrying, refreshed by {@link #countGardeners}. */
    private int carried;
    /** Set by tests to hold every grove back until its Core is released. */
    public static volatile boolean testsHold = false;
    private boolean released;

    public static boolean isPlantJob(@Nullable ColonyJob job) {
        return job != null && PLANT_JOB.equals(job.targetId());
    }

    public static boolean isHarvestJob(@Nullable ColonyJob job) {
        return job != null && HARVEST_JOB.equals(job.targetId());
    }

    public static boolean isJob(@Nullable ColonyJob job) {
        return isPlantJob(job) || isHarvestJob(job);
    }

    public List<BlockPos> spots() {
        // A copy, so callers cannot change the spots.
        return List.copyOf(spots);
    }

    public Look look() {
        return look;
    }

    public boolean spot(BlockPos pos) {
        return spots.contains(pos);
    }

    /** The nearest spot whose column this position is in, or null. */
    @Nullable
    public BlockPos owner(BlockPos pos) {
        BlockPos best = null;
        int bestDistanceSquared = Integer.MAX_VALUE;
        for (BlockPos spot : spots) {
            int dx = pos.getX() - spot.getX();
            int dz = pos.getZ() - spot.getZ();
            int dy = pos.getY() - spot.getY();
            // Blocks below the spot, such as its own ground, never belong to it. The column is 7
            // by 7 and reaches 12 up.
            if (Math.abs(dx) > GROUND_SPAN || Math.abs(dz) > GROUND_SPAN || dy < 0 || dy > TREE_TOP) {
                continue;
            }
            int distanceSquared = dx * dx + dz * dz;
            // Overlapping columns go to the horizontally nearest spot. On a tie the spot earlier
            // in the list wins.
            if (distanceSquared < bestDistanceSquared) {
                bestDistanceSquared = distanceSquared;
                best = spot;
            }
        }
        return best;
    }

    /** Whether a block lies inside any spot's column, from the spot up to {@link #TREE_TOP}. */
    public boolean keepsOff(BlockPos pos) {
        for (BlockPos spot : spots) {
            int dy = pos.getY() - spot.getY();
            if (dy >= 0 && dy <= TREE_TOP
                    && Math.abs(pos.getX() - spot.getX()) <= GROUND_SPAN
                    && Math.abs(pos.getZ() - spot.getZ()) <= GROUND_SPAN) {
                return true;
            }
        }
        return false;
    }

    /** What these trees are, falling back to oak while no kind has been picked. */
    public Item kind() {
        return kind == null ? Items.OAK_SAPLING : kind;
    }

    public String status() {
        if (spots.isEmpty()) {
            return "not laid out";
        }
        String text = spots.size() + " spots: " + look.saplings() + " saplings, " + look.trees()
                + " trees, " + look.toPlant() + " to plant";
        if (look.blocked() > 0) {
            text += ", " + look.blocked() + " blocked";
        }
        // The path loses "_sapling", so oak_sapling shows as "oak".
        return text + " (" + BuiltInRegistries.ITEM.getKey(kind()).getPath().replace("_sapling", "") + ")";
    }

    /** Lets this Core's grove run while tests hold groves back. */
    public void releaseForTests() {
        released = true;
    }

    /** Whether the Core is far enough along to run its grove. */
    public static boolean growing(CoreBlockEntity core) {
        return core.phase().number() >= 3 && !core.colonyOver() && core.domeStands()
                && (!testsHold || core.grove().released);
    }

    /** Keeps the spots laid out and files the planting and harvest jobs they need. Server side. */
    public void plan(CoreBlockEntity core) {
        // Client-side calls return without touching look.
        if (!(core.getLevel() instanceof ServerLevel level)) {
            return;
        }
        if (!growing(core)) {
            // Reset so status shows no stale counts while the grove is held.
            look = Look.NONE;
            return;
        }
        long now = level.getGameTime();

        // The kind is remembered once a core sapling is seen.
        if (kind == null) {
            // The kind is picked once and then kept. setChanged makes it saved.
            Item found = found(core);
            if (found != null) {
                kind = found;
                core.setChanged();
            }
        }

        // Order matters. keep runs first and resets nextLayout, so spots it drops are replaced in
        // the same plan. look must run before planPlanting, which files from its counts. The kind
        // is settled above so the planting job names the right sapling.
        keep(core, level);
        layOut(core, level, now);
        look = look(core, level);
        countGardeners(core, level);
        planPlanting(core, now);
        planHarvests(core, level, now);
    }

    /** The first core sapling the Core stores, falling back to the nearest one the survey knows. */
    @Nullable
    private static Item found(CoreBlockEntity core) {
        for (ColonyCoreSaplings.Kind each : ColonyCoreSaplings.KINDS) {
            if (core.countStored(each.sapling()) > 0) {
                return each.sapling();
            }
        }
        // May be null when the survey knows no core sapling either. The kind then stays unpicked.
        return core.resourceSurvey().nearestItem(item -> ColonyCoreSaplings.coreSaplingOf(item) != null, core.seat());
    }

    /**
     * Throws out spots that no longer fit, and trims the list when the configured count has come
     * down.
     */
    private void keep(CoreBlockEntity core, ServerLevel level) {
        boolean changed = false;
        // Trimming drops from the end, which holds the most recently laid-out spots.
        while (spots.size() > spotCount()) {
            spots.remove(spots.size() - 1);
            changed = true;
        }
        Iterator<BlockPos> iterator = spots.iterator();
        while (iterator.hasNext()) {
            BlockPos spot = iterator.next();
            // Spots in unloaded chunks cannot be judged and are kept as they are.
            if (level.hasChunkAt(spot) && !stillFits(core, level, spot)) {
                iterator.remove();
                changed = true;
            }
        }
        if (changed) {
            core.setChanged();
            // Lay out again right away rather than waiting for the retry.
            nextLayout = Long.MIN_VALUE;
        }
    }

    private static boolean stillFits(CoreBlockEntity core, ServerLevel level, BlockPos spot) {
        BlockPos ground = spot.below();
        BlockState groundState = level.getBlockState(ground);
        // A wet spot, or kept-off ground at the spot or under it, always drops the spot.
        if (!level.getBlockState(spot).getFluidState().isEmpty()
                || core.colonyGroundKeptOff(spot) || core.colonyGroundKeptOff(ground)) {
            return false;
        }
        if (livingVein(groundState)) {
            return true;
        }
        return naturalGround(core, level, ground, groundState)
                && groundState.isFaceSturdy(level, ground, Direction.UP);
    }

    /** Picks new spots on the ring around the Core until the configured count is reached. */
    private void layOut(CoreBlockEntity core, ServerLevel level, long now) {
        int want = spotCount();
        if (spots.size() >= want || now < nextLayout) {
            return;
        }
        BlockPos seat = core.seat();
        // Every claimed cell on the ring that could take a sapling.
        List<BlockPos> free = new ArrayList<>();
        for (int dx = -OUTER; dx <= OUTER; dx++) {
            for (int dz = -OUTER; dz <= OUTER; dz++) {
                if (!inRing(dx, dz)) {
                    continue;
                }
                BlockPos cell = cellIn(core, level, seat.getX() + dx, seat.getZ() + dz);
                // Only cells the Core has claimed are offered.
                if (cell != null && core.claims().claimed(cell)) {
                    free.add(cell);
                }
            }
        }

        // Each new spot takes the cell furthest from the spots already taken and nearest the
        // middle of the ring.
        boolean added = false;
        while (spots.size() < want) {
            BlockPos best = null;
            double bestScore = Double.NEGATIVE_INFINITY;
            for (BlockPos candidate : free) {
                double nearest = Double.MAX_VALUE;
                for (BlockPos spot : spots) {
                    nearest = Math.min(nearest, across(candidate, spot));
                }
                // With no spots yet, nearest stays at Double.MAX_VALUE and no candidate is
                // skipped.
                if (nearest < APART) {
                    continue;
                }
                double offMiddle = Math.abs(across(candidate, seat) - MIDDLE);
                // The first spot scores only by its distance from the middle radius, so it lands
                // as near 12 out as the ring allows. Later spots add their gap to the nearest
                // spot: a cell 5 away from every spot and 1 off the middle scores 4.
                double score = (spots.isEmpty() ? 0.0 : nearest) - offMiddle;
                // Strict greater-than keeps the earlier cell on a tie, and cells are scanned from
                // dx = -14 up, then dz, so the layout is the same for the same ground.
                if (score > bestScore) {
                    bestScore = score;
                    best = candidate;
                }
            }
            if (best == null) {
                break;
            }
            spots.add(best);
            // The new spot's natural ground becomes vein at once and earns biomass.
            rootUnder(core, level, best);
            added = true;
        }
        if (added) {
            core.setChanged();
            ObriRoMod.LOGGER.info("Core at {}: its grove has {} spots",
                    seat.toShortString(), spots.size());
        }
        // After 600 ticks the ring is walked again. Until then plans skip the layout scan.
        if (spots.size() < want) {
            // Not enough ground yet; try again later instead of walking the ring every plan.
            nextLayout = now + LAYOUT_RETRY_TICKS;
        }
    }

    /** Whether a ring offset may hold a spot: on the ring, off the Core's lines and off every arm. */
    static boolean inRing(int dx, int dz) {
        double out = Math.sqrt((double) dx * dx + (double) dz * dz);
        // The half block lets corner cells just past 14 in: (10, 10) is 14.14 out and stays on the
        // ring.
        if (out < INNER || out > OUTER + 0.5) {
            return false;
        }
        // With LANE at 3 this bars a seven-wide band along each axis through the Core.
        if (Math.abs(dx) <= LANE || Math.abs(dz) <= LANE) {
            return false;
        }
        // Keep clear of the four diagonal arms out of the Core.
        for (int side = 0; side < 4; side++) {
            // The arms run at 45, 135, 225 and 315 degrees. The along > 0 test keeps each arm to
            // its own side of the Core. Cell (10, 10) sits right on the first arm and is refused,
            // while (12, 5) is about 4.9 across and passes.
            double axisAngle = Math.PI / 4.0 + side * Math.PI / 2.0;
            double along = dx * Math.cos(axisAngle) + dz * Math.sin(axisAngle);
            double across = -dx * Math.sin(axisAngle) + dz * Math.cos(axisAngle);
            if (along > 0.0 && Math.abs(across) < OFF_ARM) {
                return false;
            }
        }
        return true;
    }

    private static double across(BlockPos a, BlockPos b) {
        double dx = a.getX() - b.getX();
        double dz = a.getZ() - b.getZ();
        return Math.sqrt(dx * dx + dz * dz);
    }

    /**
     * The column's planting cell: open space over the first ground found near the Core's height,
     * or null when that ground does not fit.
     */
    @Nullable
    private static BlockPos cellIn(CoreBlockEntity core, ServerLevel level, int x, int z) {
        // The scan covers seven layers, from three above the seat down to three below.
        int top = core.seat().getY() + 3;
        int bottom = core.seat().getY() - 3;
        for (int y = top; y >= bottom; y--) {
            BlockPos ground = new BlockPos(x, y, z);
            // One unloaded block anywhere in the scan drops the whole column from this layout.
            if (!level.hasChunkAt(ground)) {
                return null;
            }
            BlockState state = level.getBlockState(ground);
            if ((state.isAir() || state.canBeReplaced()) && state.getFluidState().isEmpty()) {
                continue;
            }
            // The first solid or wet block decides the column.
            if (y == top) {
                return null;
            }
            // The precedence here means a living vein must also have a sturdy top, while stillFits
            // keeps a vein spot without checking its top face.
            if (!livingVein(state) && !naturalGround(core, level, ground, state)
                    || !state.isFaceSturdy(level, ground, Direction.UP)) {
                return null;
            }
            BlockPos cell = ground.above();
            // Both the cell and the block over it must be open, so the sapling has room.
            if (open(level, cell) && open(level, cell.above())
                    && !core.colonyGroundKeptOff(cell) && !core.colonyGroundKeptOff(ground)) {
                return cell;
            }
            return null;
        }
        return null;
    }

    /** A cell a sapling can stand in: air or replaceable, but not leaves, and dry. */
    private static boolean open(ServerLevel level, BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        // Leaves are refused even where they can be replaced, so a spot under a canopy is not laid
        // out.
        return (state.isAir() || (state.canBeReplaced() && !state.is(BlockTags.LEAVES)))
                && state.getFluidState().isEmpty();
    }

    /** Vein ground that has not died. */
    private static boolean livingVein(BlockState state) {
        return state.is(ColonyVeins.TAG) && !InfestedGroundBlock.dead(state);
    }

    private static boolean naturalGround(CoreBlockEntity core, ServerLevel level, BlockPos pos, BlockState state) {
        // A negative destroy speed marks unbreakable blocks, and those are never natural ground.
        // Blocks with a block entity are refused too.
        return (state.is(BlockTags.SCULK_REPLACEABLE) || state.is(Blocks.DIRT_PATH) || state.is(Blocks.FARMLAND))
                && state.getFluidState().isEmpty() && state.getDestroySpeed(level, pos) >= 0.0F
                && level.getBlockEntity(pos) == null && !core.colonyGroundKeptOff(pos);
    }

    /** Turns natural ground under a spot into vein, earning the Core biomass for it. */
    private static void rootUnder(CoreBlockEntity core, ServerLevel level, BlockPos spot) {
        BlockPos ground = spot.below();
        BlockState state = level.getBlockState(ground);
        // Ground that is already a vein or not natural is left alone and earns nothing.
        if (livingVein(state) || !naturalGround(core, level, ground, state)) {
            return;
        }
        level.setBlock(ground, ColonyVeins.veinFor(state), Block.UPDATE_ALL);
        core.earn(ColonyBiomass.perBlock(), ColonyBiomass.Earned.VEINS);
    }

    /** Counts this Core's spots by what stands on each of them, in loaded chunks. */
    private Look look(CoreBlockEntity core, ServerLevel level) {
        // Unloaded spots are skipped, so the five counts can add up to fewer than spots.size().
        int empty = 0, saplings = 0, trees = 0, toClear = 0, blocked = 0;
        for (BlockPos spot : spots) {
            if (!level.hasChunkAt(spot)) {
                continue;
            }
            BlockState state = level.getBlockState(spot);
            // The checks run in this order. A spot holding leaves with a log above it counts as a
            // tree, not as something to clear.
            if (state.is(BlockTags.SAPLINGS)) {
                saplings++;
            } else if (state.is(BlockTags.LOGS) || treeStandsOver(level, spot)) {
                trees++;
            } else if (clearedForPlanting(state)) {
                toClear++;
            } else if (wayOnSpot(core, level, spot)) {
                // Way timber on a spot is cleared by planting, not a blocker.
                toClear++;
            } else if (!state.isAir() && (!state.canBeReplaced() || !state.getFluidState().isEmpty())) {
                blocked++;
            } else {
                empty++;
                // This runs on every plan for an empty spot. rootUnder does nothing once the
                // ground is a living vein, so biomass is earned once per block converted.
                rootUnder(core, level, spot);
            }
        }
        return new Look(empty, saplings, trees, toClear, blocked);
    }

    /**
     * Checks whether this Core has a living Grower and Harvester within reach, and counts the grove
     * saplings its workers carry.
     */
    private void countGardeners(CoreBlockEntity core, ServerLevel level) {
        // Only workers within 128 blocks of the seat count. A Grower further out counts as none,
        // so any worker may take planting.
        List<CoreWorkerEntity> workers = level.getEntitiesOfClass(
                CoreWorkerEntity.class, new AABB(core.seat()).inflate(128.0),
                worker -> worker.isAlive() && core.ownsUnit(worker));
        growerLives = workers.stream().anyMatch(worker -> worker.role() == WorkerRole.GROWER);
        harvesterLives = workers.stream().anyMatch(worker -> worker.role() == WorkerRole.HARVESTER);
        // The census starts from zero. tookSaplings only bridges the gap until the next one.
        carried = 0;
        for (CoreWorkerEntity worker : workers) {
            for (Item item : ModBlocks.CORE_SAPLING_ITEMS) {
                carried += SharedStorage.count(worker.inventory(), item);
            }
        }
    }

    /** Grove saplings the colony's workers are carrying, at the last census. */
    public int carried() {
        return carried;
    }

    /** Records saplings a worker took, until the next census counts them. */
    public void tookSaplings(int count) {
        // Negative counts are ignored, so this can only raise the total.
        carried += Math.max(0, count);
    }

    /**
     * Whether this worker may take a grove job: its Grower or Harvester, or anyone while no such
     * worker lives.
     */
    public boolean mayTake(CoreWorkerEntity worker, ColonyJob job) {
        if (isPlantJob(job)) {
            return worker.role() == WorkerRole.GROWER || !growerLives;
        }
        if (isHarvestJob(job)) {
            return worker.role() == WorkerRole.HARVESTER || !harvesterLives;
        }
        return false;
    }

    /**
     * Files one planting for the spots still to plant, or cancels the unclaimed one when there is
     * nothing left to plant.
     */
    private void planPlanting(CoreBlockEntity core, long now) {
        int tasks = look.toPlant();
        ColonyJob existing = core.colonyJobs().stream()
            .filter(job -> isPlantJob(job) && !job.state().isTerminal())
            .findFirst().orElse(null);

        // A claimed job is left running even when nothing is left to plant.
        if (tasks <= 0) {
            // Only a job nobody is working is taken back.
            if (existing != null && existing.claim() == null) {
                core.cancelGroveJob(existing, "Every grove spot is planted");
            }
            return;
        }
        // While one planting job is open, no second one is filed.
        if (existing != null) {
            return;
        }
        // The oak fallback from kind() may have no core sapling, and then the job names a plain
        // oak sapling.
        Item coreSapling = ColonyCoreSaplings.coreSaplingOf(kind());
        core.addGroveJob(ColonyJob.builder(
                UUID.randomUUID(), new ColonyActor(core.coreId(), ColonyActor.Type.CORE),
                ColonyJobType.BUILD, tasks)
            .targetId(PLANT_JOB)
            .destination(core.seat())
            .itemId(BuiltInRegistries.ITEM.getKey(coreSapling == null ? Items.OAK_SAPLING : coreSapling))
            .priority(ColonyJobPriority.DEVELOPMENT)
            .description(PLANT_DESCRIPTION)
            .createdAtTick(now)
            .maxRetries(16)
            .build());
    }

    /**
     * Keeps one harvest job for every spot with a grown tree, and cancels unclaimed harvests whose
     * tree is gone.
     *
     * @param now the game time stamped onto anything this plan files
     */
    private void planHarvests(CoreBlockEntity core, ServerLevel level, long now) {
        // This snapshot is taken before any cancelling. Cancelled jobs only ever point at spots
        // without a grown tree, so they never stop a grown spot from getting its job below.
        List<ColonyJob> open = core.colonyJobs().stream()
            .filter(job -> isHarvestJob(job) && !job.state().isTerminal())
            .toList();

        for (ColonyJob job : open) {
            // A claimed harvest is kept even when its tree is gone or its spot was dropped.
            if (job.claim() == null && (job.destination() == null
                    || !spots.contains(job.destination())
                    || !grown(level, job.destination()))) {
                core.cancelGroveJob(job, "No grown tree on that grove spot");
            }
        }

        for (BlockPos spot : spots) {
            if (!level.hasChunkAt(spot) || !grown(level, spot)) {
                continue;
            }
            // At most one open harvest job per spot.
            if (open.stream().anyMatch(job -> spot.equals(job.destination()))) {
                continue;
            }
            core.addGroveJob(ColonyJob.builder(
                    UUID.randomUUID(), new ColonyActor(core.coreId(), ColonyActor.Type.CORE),
                    ColonyJobType.BUILD, 1)
                .targetId(HARVEST_JOB)
                .destination(spot)
                .itemId(BuiltInRegistries.ITEM.getKey(Items.OAK_LOG))
                .priority(ColonyJobPriority.DEVELOPMENT)
                .description(HARVEST_DESCRIPTION)
                .createdAtTick(now)
                .maxRetries(16)
                .build());
        }
    }

    /** A spot is grown once a log stands on it or above it. */
    public static boolean grown(ServerLevel level, BlockPos spot) {
        return level.getBlockState(spot).is(BlockTags.LOGS) || treeStandsOver(level, spot);
    }

    /** Whether a block on a spot is cleared away by planting: leaves and torches. */
    public static boolean clearedForPlanting(BlockState state) {
        return state.is(BlockTags.LEAVES) || state.is(Blocks.TORCH) || state.is(Blocks.WALL_TORCH);
    }

    /**
     * Whether a spot is held by standing temporary way timber rather than a tree, with no way
     * block above it.
     */
    public static boolean wayOnSpot(CoreBlockEntity core, ServerLevel level, BlockPos spot) {
        ColonyTemporaryWays ways = core.temporaryWays();
        // Way timber counts only when nothing above it is way and no log stands over the spot.
        return ways.contains(spot)
            && ways.standing(level, spot)
            && !ways.contains(spot.above())
            && !treeStandsOver(level, spot);
    }

    /** Whether a log stands anywhere up to {@link #TREE_TOP} above the spot. */
    public static boolean treeStandsOver(ServerLevel level, BlockPos spot) {
        // Scans 12 blocks up, starting with the block just over the spot.
        for (int up = 1; up <= TREE_TOP; up++) {
            if (level.getBlockState(spot.above(up)).is(BlockTags.LOGS)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The logs and natural leaves around a spot that belong to its tree, that is, whose owner is
     * this spot.
     */
    public List<BlockPos> treeBlocks(ServerLevel level, BlockPos spot) {
        List<BlockPos> blocks = new ArrayList<>();
        for (BlockPos pos : BlockPos.betweenClosed(
                spot.offset(-GROUND_SPAN, 0, -GROUND_SPAN), spot.offset(GROUND_SPAN, TREE_TOP, GROUND_SPAN))) {
            if (!level.hasChunkAt(pos)) {
                continue;
            }
            BlockState state = level.getBlockState(pos);
            // Natural leaves only. Leaves with PERSISTENT set are left out, and leaves without
            // that property count.
            boolean part = state.is(BlockTags.LOGS)
                || (state.is(BlockTags.LEAVES) && (!state.hasProperty(LeavesBlock.PERSISTENT) || !state.getValue(LeavesBlock.PERSISTENT)));
            // Because owner picks one spot, a block inside two spots' boxes is listed only for the
            // nearer one.
            if (part && spot.equals(owner(pos))) {
                blocks.add(pos.immutable());
            }
        }
        return blocks;
    }

    /** The sapling matching a kind of leaves, or null for leaves without one here. */
    @Nullable
    public static Item saplingOf(BlockState leaves) {
        if (leaves.is(Blocks.OAK_LEAVES)) {
            return Items.OAK_SAPLING;
        }
        if (leaves.is(Blocks.BIRCH_LEAVES)) {
            return Items.BIRCH_SAPLING;
        }
        if (leaves.is(Blocks.SPRUCE_LEAVES)) {
            return Items.SPRUCE_SAPLING;
        }
        if (leaves.is(Blocks.JUNGLE_LEAVES)) {
            return Items.JUNGLE_SAPLING;
        }
        if (leaves.is(Blocks.ACACIA_LEAVES)) {
            return Items.ACACIA_SAPLING;
        }
        if (leaves.is(Blocks.CHERRY_LEAVES)) {
            return Items.CHERRY_SAPLING;
        }
        return null;
    }

    /**
     * Whether any living Core unit other than a turret stands where a sapling's tree would grow.
     * Each such unit is asked to step off.
     */
    public static boolean unitInTheTreesWay(ServerLevel level, BlockPos sapling) {
        // The box runs from 2 below to 2 above the sapling on x and z, because the upper bound is
        // exclusive, and 8 blocks up.
        AABB space = new AABB(sapling.getX() - 2, sapling.getY(), sapling.getZ() - 2,
                sapling.getX() + 3, sapling.getY() + 8, sapling.getZ() + 3);
        // Only units tied to a Core by position or id count. Turrets are neither counted nor asked
        // to move.
        List<Mob> units = level.getEntitiesOfClass(Mob.class, space,
                unit -> unit.isAlive() && unit instanceof CoreLinked linked
                        && (linked.obriRo$getCorePos() != null || linked.obriRo$getCoreId() != null)
                        && !(unit instanceof CoreTurretEntity));
        for (Mob unit : units) {
            CoreTraffic.askToStepOff(unit, sapling);
        }
        // True even though every unit found was just asked to step off, so callers should check
        // again later.
        return !units.isEmpty();
    }

    /** The columns the spots keep free: two blocks each way around a spot, over the full build height. */
    public List<RoomBounds> reserved(ServerLevel level) {
        // These bounds reach two blocks out, one less than GROUND_SPAN, and cover the whole build
        // height with an inclusive top.
        List<RoomBounds> bounds = new ArrayList<>();
        for (BlockPos spot : spots) {
            bounds.add(new RoomBounds(
                spot.getX() - 2, level.getMinBuildHeight(), spot.getZ() - 2,
                spot.getX() + 2, level.getMaxBuildHeight() - 1, spot.getZ() + 2));
        }
        return bounds;
    }

    /** Sets the spots directly, for tests. */
    public void setSpotsForTest(List<BlockPos> fakeSpots) {
        spots.clear();
        // Stored immutable so later changes to the caller's positions do not move the spots.
        fakeSpots.forEach(spot -> spots.add(spot.immutable()));
    }

    // === Persistence ===

    public void save(CompoundTag tag) {
        // No key is written for an empty list or an unpicked kind, and load reads a missing key as
        // empty.
        if (!spots.isEmpty()) {
            tag.putLongArray("groveSpots", spots.stream().mapToLong(BlockPos::asLong).toArray());
        }
        if (kind != null) {
            tag.putString("groveKind", BuiltInRegistries.ITEM.getKey(kind).toString());
        }
    }

    public void load(CompoundTag tag) {
        spots.clear();
        // List order is kept, and trimming and owner ties depend on it.
        for (long packed : tag.getLongArray("groveSpots")) {
            spots.add(BlockPos.of(packed));
        }
        // Only a known core sapling is kept as the kind.
        kind = null;
        if (tag.contains("groveKind")) {
            ResourceLocation id = ResourceLocation.tryParse(tag.getString("groveKind"));
            Item item = id == null ? null : BuiltInRegistries.ITEM.getOptional(id).orElse(null);
            // An unknown id or a sapling that is not a core sapling leaves the kind unpicked, so
            // kind() falls back to oak.
            if (item != null && ColonyCoreSaplings.coreSaplingOf(item) != null) {
                kind = item;
            }
        }
        // The counts are rebuilt and the ring is laid out on the next plan.
        look = Look.NONE;
        nextLayout = Long.MIN_VALUE;
    }
}
