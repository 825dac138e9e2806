package dev.obriro.entity.ai;

import dev.obriro.block.entity.CoreBlockEntity;
import dev.obriro.block.entity.CoreCrafterBlockEntity;
import dev.obriro.colony.ColonyCoreSaplings;
import dev.obriro.colony.ColonyGrove;
import dev.obriro.colony.ColonyOffering;
import dev.obriro.colony.CoreHarvestReach;
import dev.obriro.colony.CoreMovement;
import dev.obriro.colony.SharedStorage;
import dev.obriro.colony.UnitBlockBreaking;
import dev.obriro.colony.UnitBlockPlacing;
import dev.obriro.colony.UnitContainerUse;
import dev.obriro.colony.UnitMind;
import dev.obriro.colony.UnitTools;
import dev.obriro.colony.job.ColonyJob;
import dev.obriro.entity.CoreWorkerEntity;
import dev.obriro.registry.ModBlocks;

import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * The Gardener's share of the {@link ColonyGrove} work: follow one grove {@link ColonyJob} - clear
 * and replant the grove's spots, or tear a grown tree down and feed it to the Core - claiming its
 * jobs like any other worker.
 *
 * <p>Plant jobs walk to each spot, clear what blocks it, fetch Core Saplings when none are carried
 * and set them in; harvest jobs break the tree standing on the job's spot, then carry the logs and
 * leaves back to the Core and offer them.</p>
 */
public final class CoreGroveWork {
    private static final int ACTION_TICKS = 6;    // game ticks between block edits
    private static final double REACH_SQUARED = 20.25;    // 4.5 blocks
    private static final int GIVE_UP_TICKS = 20 * 60;    // a minute without progress
    private static final int LEAF_GIVE_UP_TICKS = 10 * 20;    // ten seconds chasing unreachable leaves
    private static final int FREE_SLOTS_TO_FEED = 2;    // feed once this few slots are free
    private static final int REACH_CHECKS = 12;    // tree blocks probed for reach per tick

    private UUID activeJob;
    private BlockPos task;
    private int idleTicks;
    private int leafTicks;
    private long nextAction;
    private boolean feeding;
    private boolean leavesLeft;

    private enum Kind { CLEAR, PLANT }

    private record Task(BlockPos pos, Kind kind) {
    }

    /** True only when this worker can genuinely follow {@code job} toward the grove. */
    public static boolean startable(CoreWorkerEntity worker, CoreBlockEntity core, ColonyJob job) {
        if (!ColonyGrove.isJob(job) || !(worker.level() instanceof ServerLevel)) {
            return false;
        }
        if (!ColonyGrove.growing(core) || !core.grove().mayTake(worker, job)) {
            return false;
        }
        if (ColonyGrove.isHarvestJob(job)) {
            // A harvest job needs its destination to still be a grove spot with a grown tree on
            // it.
            return job.destination() != null && core.grove().spot(job.destination())
                    && ColonyGrove.grown((ServerLevel) worker.level(), job.destination());
        }
        ColonyGrove.Look look = core.grove().look();
        // A plant job is worth starting only if a spot needs clearing, or spots are empty and
        // saplings can be had.
        return look.toClear() > 0 || (look.empty() > 0 && saplingsAtHand(worker, core));
    }

    /** The block the worker is currently working toward. */
    public BlockPos heading() {
        return task;
    }

    /** Advances the active grove claim and reports whether the grove work holds the worker this tick. */
    public boolean tick(CoreWorkerEntity worker, CoreBlockEntity core) {
        if (!(worker.level() instanceof ServerLevel level)) {
            return false;
        }
        // An existing claim is kept; a new one is taken only if startable allows it.
        ColonyJob job = core.claimedJob(worker).orElse(null);
        if (job == null) {
            job = core.claimNextJob(worker, candidate -> startable(worker, core, candidate)).orElse(null);
        }
        if (!ColonyGrove.isJob(job)) {
            reset();
            return false;
        }
        // A different job means different work, so state from the previous job is dropped.
        if (!job.id().equals(activeJob)) {
            reset();
            activeJob = job.id();
        }
        if (!ColonyGrove.growing(core)) {
            core.releaseJob(worker, job.id(), "The grove is not growing now");
            reset();
            return false;
        }
        // The claim is renewed every tick the worker holds it.
        core.renewJobClaim(worker, job.id());
        return ColonyGrove.isPlantJob(job) ? plant(level, worker, core, job) : harvest(level, worker, core, job);
    }

    /**
     * nextAction is left alone; it is a game time, and a past value lets the next edit run at
     * once.
     */
    private void reset() {
        activeJob = null;
        task = null;
        idleTicks = 0;
        leafTicks = 0;
        feeding = false;
        leavesLeft = false;
    }

    // ----------------------------------------------------------------- planting

    private boolean plant(ServerLevel level, CoreWorkerEntity worker, CoreBlockEntity core, ColonyJob job) {
        String label = "Planting the grove";
        Task next = nextPlantTask(level, worker, core);
        if (next == null) {
            // Nothing to clear or plant: retire this job.
            core.cancelGroveJob(job, "Nothing more to plant in the grove for now");
            reset();
            return false;
        }
        task = next.pos();
        // This counts every tick of the job, walking included, and only progress resets it. 1200
        // ticks is a minute at 20 ticks a second.
        if (++idleTicks > GIVE_UP_TICKS) {
            // No progress for too long: hand the job back for another worker.
            core.releaseJob(worker, job.id(), "No planting done in a minute; let another Gardener try");
            reset();
            return false;
        }
        // Fetch saplings before planting.
        if (next.kind() == Kind.PLANT && !carriesCoreSapling(worker)) {
            fetchSaplings(level, worker, core, label);
            return true;
        }
        // Besides reach, the worker must stand where work is allowed, or it keeps moving to a work
        // position.
        if (worker.getEyePosition().distanceToSqr(Vec3.atCenterOf(next.pos())) > REACH_SQUARED
                || !CoreMovement.canStandForWork(worker, CoreMovement.feet(worker))) {
            UnitMind.think(worker, label + ": walking to " + what(next.kind()), next.pos());
            CoreMovement.moveToWorkPosition(worker, next.pos());
            return true;
        }

        worker.getNavigation().stop();
        worker.getLookControl().setLookAt(Vec3.atCenterOf(next.pos()));
        UnitMind.think(worker, label + ": " + what(next.kind()), next.pos());
        if (level.getGameTime() < nextAction) {
            return true;
        }
        boolean done = next.kind() == Kind.CLEAR
                ? clearByHand(level, worker, core, next.pos())
                : setSapling(level, worker, next.pos());
        if (done) {
            nextAction = level.getGameTime() + ACTION_TICKS;
            idleTicks = 0;
            UnitMind.worked(worker);
            if (next.kind() == Kind.PLANT) {
                // Only planting advances the job; clearing is groundwork.
                core.advanceJob(worker, job.id(), 1, next.pos());
            }
            // Dropping the task makes the next tick pick the nearest spot afresh.
            task = null;
        }
        return true;
    }

    private static String what(Kind kind) {
        return kind == Kind.CLEAR ? "clearing a grove spot (leaves, a torch or a block of its own way)"
                : "planting a Core Sapling";
    }

    /** The nearest grove spot this worker can act on, with what acting means there. */
    private static Task nextPlantTask(ServerLevel level, CoreWorkerEntity worker, CoreBlockEntity core) {
        BlockPos from = worker.blockPosition();
        Task best = null;
        boolean saplings = saplingsAtHand(worker, core);
        for (BlockPos spot : core.grove().spots()) {
            if (!level.hasChunkAt(spot)) {
                continue;
            }
            BlockState state = level.getBlockState(spot);
            Kind kind;
            // Whatever stands on the spot, or a way laid over it, has to be cleared first.
            if (ColonyGrove.clearedForPlanting(state) || ColonyGrove.wayOnSpot(core, level, spot)) {
                kind = Kind.CLEAR;
            } else if (saplings && (state.isAir() || (state.canBeReplaced() && state.getFluidState().isEmpty()))
                    && !ColonyGrove.treeStandsOver(level, spot)) {
                // Plant only on open ground that no tree stands over.
                kind = Kind.PLANT;
            } else {
                continue;
            }
            // Ties keep the spot found first.
            if (best == null || spot.distSqr(from) < best.pos().distSqr(from)) {
                best = new Task(spot, kind);
            }
        }
        return best;
    }

    private static boolean saplingsAtHand(CoreWorkerEntity worker, CoreBlockEntity core) {
        if (carriesCoreSapling(worker)) {
            return true;
        }
        CoreCrafterBlockEntity root = core.graftingRoot();
        for (Item item : ModBlocks.CORE_SAPLING_ITEMS) {
            if (core.countStored(item) > 0 || (root != null && root.outputHeld(item) > 0)) {
                return true;
            }
        }
        return false;
    }

    /** The saplings to pull from storage and the grafting root, the grove's own kind first. */
    private static List<Item> saplingsWanted(CoreBlockEntity core) {
        // The grove's own kind comes first, then every other Core Sapling once, with no
        // duplicates.
        java.util.ArrayList<Item> items = new java.util.ArrayList<>();
        Item kind = ColonyCoreSaplings.coreSaplingOf(core.grove().kind());
        if (kind != null) {
            items.add(kind);
        }
        for (Item item : ModBlocks.CORE_SAPLING_ITEMS) {
            if (!items.contains(item)) {
                items.add(item);
            }
        }
        return items;
    }

    /**
     * No sapling is carried: walk to storage (or the grafting root) and take one per empty grove
     * spot, at most a stack.
     */
    private void fetchSaplings(ServerLevel level, CoreWorkerEntity worker, CoreBlockEntity core, String label) {
        // One sapling per empty spot, clamped to 1..64; for example, 0 empty spots asks for 1, and
        // 100 asks for 64.
        int count = Math.max(1, Math.min(64, core.grove().look().empty()));
        for (Item item : saplingsWanted(core)) {
            Optional<BlockPos> stored = core.storageSource(item);
            if (stored.isEmpty()) {
                continue;
            }
            String name = BuiltInRegistries.ITEM.getKey(item).getPath();
            UnitMind.think(worker, label + ": fetching " + name + " from storage", stored.get());
            // Each tick either walks toward the storage or takes from it, never both.
            if (!core.storageInReach(worker, stored.get())) {
                worker.moveToWorkPosition(stored.get());
                return;
            }
            ItemStack taken = core.takeStoredNear(worker, item, count);
            // An empty take ends this tick without trying the other kinds.
            if (taken.isEmpty()) {
                return;
            }
            core.grove().tookSaplings(taken.getCount());
            ItemStack left = SharedStorage.insert(worker.inventory(), taken);
            if (!left.isEmpty()) {
                worker.spawnAtLocation(left);
            }
            idleTicks = 0;
            return;
        }
        // The grafting root is tried only when no wanted kind has a storage source.
        CoreCrafterBlockEntity root = core.graftingRoot();
        if (root == null) {
            return;
        }
        for (Item item : saplingsWanted(core)) {
            if (root.outputHeld(item) <= 0) {
                continue;
            }
            BlockPos at = root.getBlockPos();
            UnitMind.think(worker, label + ": taking " + BuiltInRegistries.ITEM.getKey(item).getPath()
                    + " from the Grafting Root", at);
            // 9.0 is three blocks, squared.
            if (worker.distanceToSqr(Vec3.atCenterOf(at)) > 9.0) {
                worker.moveToWorkPosition(at);
                return;
            }
            ItemStack taken = root.takeOutput(worker, item, count);
            if (taken.isEmpty()) {
                return;
            }
            core.grove().tookSaplings(taken.getCount());
            UnitContainerUse.used(worker, core, at);
            ItemStack left = SharedStorage.insert(worker.inventory(), taken);
            if (!left.isEmpty()) {
                worker.spawnAtLocation(left);
            }
            idleTicks = 0;
            return;
        }
    }

    private static boolean carriesCoreSapling(CoreWorkerEntity worker) {
        for (int slot = 0; slot < worker.inventory().getContainerSize(); slot++) {
            if (ColonyCoreSaplings.isCoreSapling(worker.inventory().getItem(slot).getItem())) {
                return true;
            }
        }
        return false;
    }

    /** Clears a spot by hand: breaks what stands there and keeps its drops. */
    private static boolean clearByHand(ServerLevel level, CoreWorkerEntity worker, CoreBlockEntity core, BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        boolean way = ColonyGrove.wayOnSpot(core, level, pos);
        if (!ColonyGrove.clearedForPlanting(state) && !way) {
            // A spot that no longer needs clearing counts as done, so plant() moves to the next
            // spot.
            return true;
        }
        // Do not break a way while someone else stands on it.
        if (way && !level.getEntitiesOfClass(LivingEntity.class, new AABB(pos.above()),
                other -> other != worker && other.isAlive()).isEmpty()) {
            return false;
        }
        if (UnitTools.breaks(worker, state) && UnitBlockBreaking.ready(worker, pos)) {
            // Drops are worked out before the block is destroyed, because destroyBlock runs with
            // drops off and the stacks go into the worker's inventory instead.
            java.util.List<ItemStack> drops = Block.getDrops(state, level, pos, null, worker, ItemStack.EMPTY);
            // If the block survives, nothing is handed out.
            if (!level.destroyBlock(pos, false, worker)) {
                return false;
            }
            for (ItemStack drop : drops) {
                ItemStack left = SharedStorage.insert(worker.inventory(), drop);
                if (!left.isEmpty()) {
                    Block.popResource(level, pos, left);
                }
            }
            if (way) {
                core.temporaryWays().forget(core, pos);
            }
            return true;
        }
        return false;
    }

    /** Sets one carried Core Sapling into {@code spot}. */
    private static boolean setSapling(ServerLevel level, CoreWorkerEntity worker, BlockPos spot) {
        int slot = -1;
        CoreBlockEntity core = worker.obriRo$getCore(level).orElse(null);
        // Without a core, any Core Sapling is used.
        Item kind = core == null ? null : ColonyCoreSaplings.coreSaplingOf(core.grove().kind());
        // The loop stops at the first match, so the grove's own kind wins over any other Core
        // Sapling.
        for (int index = 0; index < worker.inventory().getContainerSize() && slot < 0; index++) {
            // Prefer the grove's own kind, then any Core Sapling.
            if (kind != null && worker.inventory().getItem(index).is(kind)) {
                slot = index;
            }
        }
        for (int index = 0; index < worker.inventory().getContainerSize() && slot < 0; index++) {
            if (ColonyCoreSaplings.isCoreSapling(worker.inventory().getItem(index).getItem())) {
                slot = index;
            }
        }
        if (slot < 0) {
            return false;
        }
        BlockState sapling = net.minecraft.world.level.block.Block.byItem(worker.inventory().getItem(slot).getItem())
                .defaultBlockState();
        BlockState there = level.getBlockState(spot);
        // A spot must be air or replaceable, and the sapling must be able to survive there.
        if ((!there.isAir() && !there.canBeReplaced()) || !sapling.canSurvive(level, spot)) {
            return false;
        }
        if (!there.isAir()) {
            // The replaceable block is removed without drops before the sapling goes in.
            level.destroyBlock(spot, false, worker);
        }
        if (!level.setBlock(spot, sapling, Block.UPDATE_ALL)) {
            return false;
        }
        // One sapling is spent only after the block is actually set.
        worker.inventory().getItem(slot).shrink(1);
        worker.inventory().setChanged();
        UnitBlockPlacing.placed(worker, spot);
        level.playSound(null, spot, SoundEvents.GRASS_PLACE, SoundSource.BLOCKS, 1.0F, 0.8F);
        return true;
    }

    // ---------------------------------------------------------------- harvesting

    private boolean harvest(ServerLevel level, CoreWorkerEntity worker, CoreBlockEntity core, ColonyJob job) {
        BlockPos spot = job.destination();
        if (spot == null || !core.grove().spot(spot)) {
            // The spot no longer belongs to the grove: retire the job.
            core.cancelGroveJob(job, "That spot is no longer the grove's");
            reset();
            return false;
        }
        if (++idleTicks > GIVE_UP_TICKS) {
            // No progress for too long: hand the job back for another worker.
            core.releaseJob(worker, job.id(), "No harvesting done in a minute; let another Gardener try");
            reset();
            return false;
        }

        // The tree is not scanned while feeding; feed() returns before the empty list's done value
        // is used.
        List<BlockPos> tree = feeding ? List.of() : core.grove().treeBlocks(level, spot);
        boolean logs = tree.stream().anyMatch(pos -> level.getBlockState(pos).is(BlockTags.LOGS));
        // Done either when the tree is gone, or when only leaves remain and they have already been
        // given up on through leavesLeft.
        boolean done = tree.isEmpty() || (!logs && leavesLeft); // only unreachable leaves remain
        // With FREE_SLOTS_TO_FEED at 2, feeding starts once two or fewer slots are empty. A
        // finished tree triggers it only if some logs or leaves are carried.
        if (!feeding && carriesHarvest(worker) && (done || freeSlots(worker) <= FREE_SLOTS_TO_FEED)) {
            feeding = true; // the tree is down, or the hands are full: carry the harvest home
        }
        if (feeding) {
            return feed(worker, core);
        }
        if (done) {
            // One step is counted per tree.
            core.advanceJob(worker, job.id(), 1, spot);
            reset();
            return false;
        }

        String label = "Harvesting a grove tree";
        BlockPos next = reachable(worker, tree);
        if (next != null) {
            task = next;
            UnitMind.think(worker, label + ": tearing off its "
                    + (level.getBlockState(next).is(BlockTags.LOGS) ? "log" : "leaves"), next);
            if (level.getGameTime() < nextAction) {
                return true;
            }
            if (take(level, worker, next)) {
                nextAction = level.getGameTime() + ACTION_TICKS;
                idleTicks = 0;
                leafTicks = 0;
                UnitMind.worked(worker);
            }
            return true;
        }

        // Nothing in reach: head for the lowest log, or the lowest leaves once no logs are left.
        BlockPos goal = tree.stream()
                .filter(pos -> !logs || level.getBlockState(pos).is(BlockTags.LOGS))
                .min(Comparator.comparingInt(Vec3i::getY).thenComparingDouble(pos -> pos.distSqr(worker.blockPosition())))
                .orElseThrow();
        task = goal;
        // leafTicks counts only ticks spent walking toward leaves once no logs are left, and a
        // successful take resets it. After 200 ticks the remaining leaves are abandoned.
        if (!logs && ++leafTicks > LEAF_GIVE_UP_TICKS) {
            // Leaves that stay out of reach are left behind; the tree then counts as done.
            leavesLeft = true;
            // The next tick sees leavesLeft with no logs, counts the tree as done and advances the
            // job.
            return true;
        }
        UnitMind.think(worker, label + ": going to its next " + (logs ? "log" : "leaves"), goal);
        CoreHarvestReach.approach(worker, goal);
        return true;
    }

    /**
     * The nearest tree block this worker can break and reach, checking at most {@link #REACH_CHECKS}
     * of the closest ones, or {@code null} when none is in reach.
     */
    private static BlockPos reachable(CoreWorkerEntity worker, List<BlockPos> tree) {
        Vec3 eyes = worker.getEyePosition();
        java.util.ArrayList<BlockPos> near = new java.util.ArrayList<>();
        for (BlockPos pos : tree) {
            // 14.5 is about 3.8 blocks squared, tighter than REACH_SQUARED, so a block picked here
            // is well inside working reach.
            if (eyes.distanceToSqr(Vec3.atCenterOf(pos)) <= 14.5) {
                near.add(pos);
            }
        }
        near.sort(Comparator.comparingDouble(pos -> eyes.distanceToSqr(Vec3.atCenterOf(pos))));
        int checks = 0;
        for (BlockPos pos : near) {
            // The counter rises before the test, so at most REACH_CHECKS of the nearest blocks are
            // probed in a tick; farther blocks wait until the worker moves.
            if (checks++ >= REACH_CHECKS) {
                break;
            }
            if (UnitTools.breaks(worker, worker.level().getBlockState(pos))
                    && CoreHarvestReach.canReach(worker, pos)) {
                return pos;
            }
        }
        return null;
    }

    /** Breaks one tree block into the worker's inventory; leaves give themselves, logs their drops. */
    private static boolean take(ServerLevel level, CoreWorkerEntity worker, BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        boolean leaves = state.is(BlockTags.LEAVES);
        if (!leaves && !state.is(BlockTags.LOGS)) {
            // A block that is neither log nor leaves counts as taken, so the caller resets
            // idleTicks and moves on.
            return true;   // already gone
        }
        if (!UnitBlockBreaking.ready(worker, pos)) {
            return false;
        }
        java.util.List<ItemStack> got = leaves
                ? List.of(new ItemStack(state.getBlock().asItem()))
                : Block.getDrops(state, level, pos, level.getBlockEntity(pos), worker, ItemStack.EMPTY);
        if (!level.destroyBlock(pos, false, worker)) {
            return false;
        }
        for (ItemStack stack : got) {
            if (stack.isEmpty()) {
                continue;
            }
            ItemStack left = SharedStorage.insert(worker.inventory(), stack);
            if (!left.isEmpty()) {
                Block.popResource(level, pos, left);
            }
        }
        return true;
    }

    private static boolean harvested(ItemStack stack) {
        return !stack.isEmpty() && (stack.is(ItemTags.LOGS) || stack.is(ItemTags.LEAVES));
    }

    private static boolean carriesHarvest(CoreWorkerEntity worker) {
        for (int slot = 0; slot < worker.inventory().getContainerSize(); slot++) {
            if (harvested(worker.inventory().getItem(slot))) {
                return true;
            }
        }
        return false;
    }

    private static int freeSlots(CoreWorkerEntity worker) {
        int free = 0;
        for (int slot = 0; slot < worker.inventory().getContainerSize(); slot++) {
            if (worker.inventory().getItem(slot).isEmpty()) {
                free++;
            }
        }
        return free;
    }

    /** Carries the worker's harvest to the Core's seat and offers it to the Core. */
    private boolean feed(CoreWorkerEntity worker, CoreBlockEntity core) {
        if (!carriesHarvest(worker)) {
            feeding = false;
            return true;
        }
        BlockPos at = core.seat();
        task = at;
        if (!core.storageInReach(worker, at)) {
            UnitMind.think(worker, "Carrying its grove harvest to the Core to feed it", at);
            worker.moveToWorkPosition(at);
            return true;
        }
        worker.getNavigation().stop();
        boolean fed = false;
        for (int slot = 0; slot < worker.inventory().getContainerSize(); slot++) {
            ItemStack stack = worker.inventory().getItem(slot);
            // The Core is offered a copy, and the slot is cleared only when the offer is accepted,
            // so refused stacks stay carried.
            if (harvested(stack) && ColonyOffering.offer(core, worker, stack.copy())) {
                worker.inventory().setItem(slot, ItemStack.EMPTY);
                fed = true;
            }
        }
        if (fed) {
            worker.inventory().setChanged();
            UnitMind.worked(worker);
            idleTicks = 0;
        }
        // Feeding ends after one pass even if some stacks were refused. The next tick starts it
        // again if the tree is done or the inventory is still nearly full.
        feeding = false;
        return true;
    }
}
