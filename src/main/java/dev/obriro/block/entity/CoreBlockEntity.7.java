package dev.obriro.block.entity;
import dev.obriro.colony.ColonyBiomass;
import dev.obriro.colony.ColonyPhase;
import dev.obriro.colony.ColonyPhaseOneRespawns;
import dev.obriro.colony.ColonyPopulation;
import dev.obriro.colony.ColonyReinforcements;
import dev.obriro.colony.ColonyRequest;
import dev.obriro.colony.WorkerRole;
import dev.obriro.colony.job.ColonyActor;
import dev.obriro.colony.job.ColonyJob;
import dev.obriro.colony.job.ColonyJobPriority;
import dev.obriro.colony.job.ColonyJobQueue;
import dev.obriro.colony.job.ColonyJobState;
import dev.obriro.colony.job.ColonyJobType;
import dev.obriro.config.ColonyConfig;
import dev.obriro.entity.CoreBargeEntity;
import dev.obriro.entity.CoreBruteEntity;
import dev.obriro.entity.CoreHeartEntity;
import dev.obriro.entity.CoreTurretEntity;
import dev.obriro.entity.CoreWorkerEntity;
import dev.obriro.registry.ModBlocks;
import dev.obriro.registry.ModEntities;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.NonNullList;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.Container;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.AABB;

import org.jetbrains.annotations.Nullable;

public final class CoreBlockEntity extends BlockEntity implements Container, MenuProvider {

    private final NonNullList<ItemStack> items = NonNullList.withSize(27, ItemStack.EMPTY);
    private final List<ColonyRequest> wanted = new ArrayList<>();
    private ColonyJobQueue jobQueue = new ColonyJobQueue();
    private ColonyPhase phase = ColonyPhase.DEVELOPMENT;

    private final ColonyPopulation population = new ColonyPopulation();
    private final ColonyPhaseOneRespawns phaseOneRespawns = new ColonyPhaseOneRespawns();
    private boolean phaseTwoPopulationSpawned;
    private boolean phaseThreePopulationSpawned;
    private boolean phaseFourPopulationSpawned;
    private boolean roofTurretInstalled;
    private boolean hatched;
    private int hatchedIn;
    private boolean heartCrewGrown;
    @Nullable
    private BlockPos seat;

    private boolean showcaseStill;
    private int earlyGardeners;

    private void retireCoreTurret(ServerLevel server) {
        // Only alive, owned turrets standing exactly on the block above the seat are removed.
        for (CoreTurretEntity turret : server.getEntitiesOfClass(
                CoreTurretEntity.class, new AABB(seat().above()).inflate(0.5),
                unit -> unit.isAlive() && ownsUnit(unit)
                        && unit.blockPosition().equals(seat().above()))) {
            server.sendParticles(new BlockParticleOption(
                            ParticleTypes.BLOCK, ModBlocks.CORE_SHELL.defaultBlockState()),
                    turret.getX(), turret.getY() + 0.5, turret.getZ(),
                    30, 0.4, 0.4, 0.4, 0.1);
            turret.discard();
        }
    }

    /**
     * The Core turret is allowed only until the Core hatches.
     */
    public boolean coreTurretAllowed() {
        return !hatched;
    }

    public int heartExtra(ColonyReinforcements.Kind kind) {
        // No extras before hatching or before the phase is revealed.
        if (!hatched || !phase.revealed()) {
            return 0;
        }
        return extra(switch (kind) {
            case WORKER -> 5;
            case BRUTE, BARGE -> 2;
            case CORE_TURRET, ROOF_TURRET -> 0;
        });
    }

    public int heartExtraWorkers() {
        return hatched && phase.revealed() ? extra(HEART_WORKER_BASE) : 0;
    }

    private int extra(int stageFour) {
        // Half of the stage-four base, scaled by the heart bonus, rounded half up. If bonus
        // returns 1.0, a base of 5 gives floor(3.0) = 3 and a base of 2 gives floor(1.5) = 1.
        return (int) Math.floor(stageFour * 0.5 * CoreHeartEntity.bonus(hatchedIn) + 0.5);
    }

    private void growHeartCrew(ServerLevel server) {
        if (heartCrewGrown || !hatched || !phase.revealed()) {
            return;
        }
        // The flag is set before spawning, so the crew is grown once even when some creates return
        // null.
        heartCrewGrown = true;
        int workers = heartExtraWorkers();
        int brutes = heartExtra(ColonyReinforcements.Kind.BRUTE);
        int barges = heartExtra(ColonyReinforcements.Kind.BARGE);
        int total = workers + brutes + barges;
        // Indexes below workers are workers, the next brutes are brutes, and the rest are barges.
        for (int index = 0; index < total; index++) {
            Entity unit;
            if (index < workers) {
                CoreWorkerEntity worker = ModEntities.WORKER.create(server);
                if (worker != null) {
                    worker.setRole(STAGE_FOUR_ROLES.get(index % STAGE_FOUR_ROLES.size()));
                }
                unit = worker;
            } else {
                unit = index < workers + brutes
                        ? ModEntities.BRUTE.create(server) : ModEntities.BARGE.create(server);
            }
            // Units are evenly spaced on a radius-5 ring, rotated by pi/8. With total 8, index 0
            // gives cos 0.924 and sin 0.383, so offset (5, 1, 2). With total 0 the loop never
            // runs, so there is no division by zero.
            double angle = 2.0 * Math.PI * index / total + Math.PI / 8;
            growLinked(server, unit, seat().offset((int) Math.round(Math.cos(angle) * 5), 1,
                    (int) Math.round(Math.sin(angle) * 5)));
        }
        setChanged();
    }

    public String heartStatus() {
        CoreHeartEntity heart = heart();
        return heart != null ? heart.lensLine() : "not loaded";
    }

    public void standStillForShowcase() {
        showcaseStill = true;
    }

    public void wakeForShowcase() {
        showcaseStill = false;
    }

    /**
     * Without a level there is no game time to stamp cancellations, so the queue is replaced
     * outright. Otherwise only non-terminal jobs are cancelled and terminal history stays.
     */
    private void clearPreviousPhaseWork() {
        wanted.clear();
        if (level == null) {
            jobQueue = new ColonyJobQueue();
            return;
        }
        long now = level.getGameTime();
        for (ColonyJob job : jobQueue.snapshot()) {
            if (!job.state().isTerminal()) {
                jobQueue.cancel(job.id(), now, "The Core entered a new phase");
            }
        }
    }

    private void spawnPhaseOne(ServerLevel level) {
        CoreBruteEntity brute = ModEntities.BRUTE.create(level);
        CoreBargeEntity barge = ModEntities.BARGE.create(level);
        CoreTurretEntity turret = ModEntities.TURRET.create(level);
        phaseOneRespawns.register(brute);
        phaseOneRespawns.register(barge);
        phaseOneRespawns.register(turret);
        spawnLinked(level, brute, seat().offset(3, 1, 0));
        spawnLinked(level, barge, seat().offset(-3, 1, 0));
        spawnLinked(level, turret, seat().above());
        int gardeners = ColonyConfig.get(ColonyConfig.PHASE1_WORKERS);
        for (int index = 0; index < gardeners; index++) {
            CoreWorkerEntity worker = gardener(level, PHASE_ONE_ROLES, index);
            phaseOneRespawns.register(worker);
            // Pairs advance one block in x and alternate z between 3 and -3. Index 0 gives (0, 1,
            // 3), index 1 gives (0, 1, -3), index 2 gives (1, 1, 3).
            spawnLinked(level, worker, seat().offset(index / 2, 1, index % 2 == 0 ? 3 : -3));
        }
        // Marks phase-one gardeners as grown, so growEarlyGardeners does not grow them again.
        earlyGardeners = 1;
    }

    private void spawnPhaseTwo(ServerLevel level) {
        if (phaseTwoPopulationSpawned) {
            return;
        }
        phaseTwoPopulationSpawned = true;

        Entity brute = ModEntities.BRUTE.create(level);
        if (brute != null) {
            population.introduce(this, level, brute, seat().offset(1, 0, -1),
                    false, true, true);
        }
        // Phase-two gardeners grow here only when phase one's are done and these are not. Setting
        // 2 stops growEarlyGardeners repeating them.
        if (earlyGardeners == 1) {
            growGardeners(level, ColonyConfig.get(ColonyConfig.PHASE2_WORKERS), PHASE_TWO_ROLES, true);
            earlyGardeners = 2;
        }
        setChanged();
    }

    public int earlyGardeners() {
        return earlyGardeners;
    }

    /**
     * Brings earlyGardeners up to the current phase. Gardeners grown here are registered for
     * respawn only during DEVELOPMENT.
     */
    private void growEarlyGardeners(ServerLevel level) {
        if (earlyGardeners < 1) {
            for (CoreWorkerEntity worker : growGardeners(level, ColonyConfig.get(ColonyConfig.PHASE1_WORKERS), PHASE_ONE_ROLES, true)) {
                if (phase == ColonyPhase.DEVELOPMENT) {
                    phaseOneRespawns.register(worker);
                }
            }
            earlyGardeners = 1;
        }
        if (earlyGardeners < 2 && phase.number() >= ColonyPhase.INCUBATION.number()) {
            growGardeners(level, ColonyConfig.get(ColonyConfig.PHASE2_WORKERS), PHASE_TWO_ROLES, true);
            earlyGardeners = 2;
        }
        setChanged();
    }

    private List<CoreWorkerEntity> growGardeners(ServerLevel level, int count,
            List<WorkerRole> roles,
            boolean ring) {
        ArrayList<CoreWorkerEntity> grown = new ArrayList<>();
        for (int index = 0; index < count; index++) {
            CoreWorkerEntity worker = gardener(level, roles, index);
            if (worker == null) {
                continue;
            }

            // Seven spots at the seat's own height. From the eighth gardener on, spots repeat.
            int[][] spots = {{-1, 1}, {1, 1}, {-1, -1}, {0, 1}, {0, -1}, {1, 0}, {-1, 0}};
            int[] spot = spots[index % spots.length];
            population.introduce(this, level, worker,
                    seat().offset(spot[0], 0, spot[1]),
                    false, true, ring);
            grown.add(worker);
        }
        return grown;
    }

    @Nullable
    private static CoreWorkerEntity gardener(ServerLevel level, List<WorkerRole> roles,
            int index) {
        CoreWorkerEntity worker = ModEntities.WORKER.create(level);
        if (worker != null) {
            worker.setRole(roles.get(index % roles.size()));
        }
        return worker;
    }

    public static final List<WorkerRole> PHASE_ONE_ROLES
            = List.of(WorkerRole.TREE_CUTTER, WorkerRole.HARVESTER);

    public static final List<WorkerRole> PHASE_TWO_ROLES = PHASE_ONE_ROLES;

    public static final List<WorkerRole> STAGE_THREE_ROLES
            = List.of(WorkerRole.HARVESTER, WorkerRole.COURIER,
            WorkerRole.GROWER, WorkerRole.HARVESTER);

    public static final List<WorkerRole> STAGE_FOUR_ROLES
            = List.of(WorkerRole.HARVESTER, WorkerRole.COURIER,
            WorkerRole.GROWER, WorkerRole.GROWER);

    private static final int HEART_WORKER_BASE = 5;

    public static final String CRAVING = "living matter (logs, leaves, plants, flesh, bones)";
    static final int MAX_ORDERS_PER_ITEM = 4;

    public static final String FEED_HAUL = "core_feed";

    public static final int KEPT_COOKED_BEEF = 16;

    private static final int FEED_LOAD = 16;

    public static final String FEED_ROW_REASON = "Living matter to feed the Core (logs, leaves, crops, bread...)";

    private static final String FEED_ROW_REASON_UNTIL_1_8_10
            = "Living matter to feed the Core";

    private void spawnPhaseThree(ServerLevel level) {
        if (phaseThreePopulationSpawned) {
            return;
        }
        phaseThreePopulationSpawned = true;
        int newcomers = ColonyConfig.get(ColonyConfig.PHASE3_WORKERS);
        for (int index = 0; index < newcomers; index++) {
            CoreWorkerEntity worker = ModEntities.WORKER.create(level);
            if (worker != null) {
                worker.setRole(STAGE_THREE_ROLES.get(index % STAGE_THREE_ROLES.size()));
            }

            // Rows of three in x from -1 to 1, one row further in z every three. Index 0 gives
            // (-1, 1, 2), index 4 gives (0, 1, 3).
            growLinked(level, worker,
                    seat().offset(index % 3 - 1, 1, index / 3 + 2));
        }
    }

    private void spawnPhaseFour(ServerLevel level) {
        if (phaseFourPopulationSpawned) {
            return;
        }
        phaseFourPopulationSpawned = true;
        int newcomers = ColonyConfig.get(ColonyConfig.PHASE4_WORKERS);
        for (int index = 0; index < newcomers; index++) {
            CoreWorkerEntity worker = ModEntities.WORKER.create(level);
            if (worker != null) {
                worker.setRole(STAGE_FOUR_ROLES.get(index % STAGE_FOUR_ROLES.size()));
            }

            // This runs only inside the loop, where newcomers is positive. Radius 3, so index 0
            // gives (3, 1, 0).
            double angle = 2.0 * Math.PI * index / newcomers;
            growLinked(level, worker, seat().offset(
                    (int) Math.round(Math.cos(angle) * 3), 1,
                    (int) Math.round(Math.sin(angle) * 3)));
        }
        int brutes = ColonyConfig.get(ColonyConfig.PHASE4_BRUTES);
        int barges = ColonyConfig.get(ColonyConfig.PHASE4_BARGES);
        // Brutes alternate x between 4 and -4 and barges mirror them on z, advancing 2 every pair.
        // Index 3 gives a brute at (-4, 1, 3) and a barge at (3, 1, -4).
        for (int index = 0; index < Math.max(brutes, barges); index++) {
            if (index < brutes) {
                growLinked(level, ModEntities.BRUTE.create(level), seat().offset(
                        index % 2 == 0 ? 4 : -4, 1, 1 + (index / 2) * 2));
            }
            if (index < barges) {
                growLinked(level, ModEntities.BARGE.create(level), seat().offset(
                        1 + (index / 2) * 2, 1, index % 2 == 0 ? 4 : -4));
            }
        }
    }

    public BlockPos roofTurretSpot() {
        return seat().above(9);
    }

    private void growRoofTurret(ServerLevel level) {
        BlockPos spot = roofTurretSpot();
        // Returns without setting roofTurretInstalled when the chunk is unloaded or the shell is
        // missing below, so a later call can try again.
        if (!level.hasChunkAt(spot) || !level.getBlockState(spot.below()).is(ModBlocks.CORE_SHELL)) {
            return;
        }

        CoreTurretEntity turret = ModEntities.TURRET.create(level);
        if (turret == null) {
            return;
        }

        roofTurretInstalled = true;
        setChanged();
        population.introduce(this, level, turret, spot, false, true);
    }

    /**
     * False only for a turret placed directly above the seat, the Core's own turret spot.
     */
    public boolean grows(Entity entity, BlockPos spot) {
        return !(entity instanceof CoreTurretEntity) || !spot.equals(seat().above());
    }

    private void growLinked(ServerLevel level, @Nullable Entity entity, BlockPos position) {
        if (entity != null) {
            population.introduce(this, level, entity, position, false, grows(entity, position));
        }
    }

    private void spawnLinked(ServerLevel level, @Nullable Entity entity, BlockPos position) {
        if (entity == null) {
            return;
        }
        population.introduce(this, level, entity, position);
    }

    private void updateWantedList() {
        updateFeedRow();
    }

    public int fullCoreSlotCount() {
        int full = 0;
        for (ItemStack stack : items) {
            // A slot is full once it reaches the smaller of the item's stack limit and the
            // container's limit.
            if (!stack.isEmpty() && stack.getCount() >= Math.min(stack.getMaxStackSize(), getMaxStackSize())) {
                full++;
            }
        }
        return full;
    }

    private void ensureRequest(Item item, int count, ColonyRequest.Priority priority, String reason) {
        ensureRequest(item, count, priority, reason, null);
    }

    private void ensureRequest(Item item, int count, ColonyRequest.Priority priority,
            String reason, @Nullable ColonyActor requester) {
        ResourceLocation itemId = BuiltInRegistries.ITEM.getKey(item);
        // A request is identified by item, reason and requester together. It is rewritten only
        // when count or priority changed, but its stock job is reconciled on every call.
        for (int index = 0; index < wanted.size(); index++) {
            ColonyRequest request = wanted.get(index);
            if (request.itemId().equals(itemId) && request.reason().equals(reason)
                    && Objects.equals(request.requester(), requester)) {
                if (request.targetCount() != count || request.priority() != priority) {
                    wanted.set(index, new ColonyRequest(
                            itemId, count, priority, reason, requester));
                    setChanged();
                }
                ensureStockJob(item, count, priority, reason,
                        requester == null ? coreActor() : requester);
                return;
            }
        }
        wanted.add(new ColonyRequest(itemId, count, priority, reason, requester));
        ensureStockJob(item, count, priority, reason,
                requester == null ? coreActor() : requester);
        setChanged();
    }

    private void ensureStockJob(Item item, int desiredStock,
            ColonyRequest.Priority priority, String reason, ColonyActor requester) {
        if (level == null) {
            return;
        }
        long now = level.getGameTime();
        // The target is raised to whatever desiredStock reports, so a smaller request never lowers
        // an existing stock goal.
        desiredStock = Math.max(desiredStock, desiredStock(item));
        int missing = Math.max(0, desiredStock - requestStock(item));

        List<ColonyJob> active = jobQueue.snapshot().stream()
                .filter(job -> job.type() == ColonyJobType.ITEM)
                .filter(job -> BuiltInRegistries.ITEM.getKey(item).equals(job.itemId()))
                .filter(job -> !job.state().isTerminal())
                .toList();
        // Once nothing is missing, every active job for the item is cancelled.
        if (missing == 0) {
            for (ColonyJob job : active) {
                jobQueue.cancel(job.id(), now, "Physical stock target is satisfied");
            }
            if (!active.isEmpty()) {
                setChanged();
            }
            return;
        }
        int share = 16;

        List<ColonyJob> open = new ArrayList<>(active);
        // Trims from the newest end down to the cap but skips jobs with an active claim, so
        // claimed jobs can keep open above MAX_ORDERS_PER_ITEM.
        for (int index = open.size() - 1; index >= 0
                && open.size() > MAX_ORDERS_PER_ITEM; index--) {
            if (!open.get(index).state().hasActiveClaim()) {
                jobQueue.cancel(open.get(index).id(), now,
                        "More open orders of this item than a colony keeps");
                open.remove(index);
            }
        }

        // Stranded cargo still counts as covering the need until it times out in maintainJobQueue.
        int covered = open.stream()
                .mapToInt(job -> job.outstandingCount() + job.inTransitCount()
                        + job.strandedCount())
                .sum();
        int uncovered = missing - covered;

        // Untouched pending jobs smaller than one share are cancelled and their amount returned to
        // uncovered, so it is reissued in full batches. For example, missing 40, an untouched
        // 8-job and a started 16-job give uncovered 16, then 24, then new batches of 16 and 8.
        if (uncovered > 0) {
            for (int index = open.size() - 1; index >= 0; index--) {
                ColonyJob job = open.get(index);
                if (job.state() == ColonyJobState.PENDING && job.claim() == null
                        && job.targetCount() < share && job.completedCount() == 0
                        && job.inTransitCount() == 0 && job.strandedCount() == 0) {
                    jobQueue.cancel(job.id(), now,
                            "Merged into a larger order of the same item");
                    uncovered += job.outstandingCount();
                    open.remove(index);
                }
            }
        }
        // New jobs stop once open plus new jobs reach MAX_ORDERS_PER_ITEM; any uncovered remainder
        // waits for a later reconciliation. When jobs over-cover the need, uncovered is not
        // positive and nothing is added.
        for (int batch = 0; uncovered > 0 && open.size() + batch < MAX_ORDERS_PER_ITEM;
             batch++) {
            int amount = Math.min(share, uncovered);
            // Job id is derived from the Core position, item, target, tick and batch
            String seed = seat().asLong() + "|" + BuiltInRegistries.ITEM.getKey(item)
                    + "|" + desiredStock + "|" + now + "|" + batch;
            // nameUUIDFromBytes is deterministic, so the tick and batch in the seed are what keep
            // ids of one call, and of calls on different ticks, apart.
            ColonyJob job = ColonyJob.builder(
                            UUID.nameUUIDFromBytes(seed.getBytes(StandardCharsets.UTF_8)),
                            requester, ColonyJobType.ITEM, amount)
                    .targetId(ResourceLocation.fromNamespaceAndPath(
                            "core_colony", "stock_request"))
                    .itemId(BuiltInRegistries.ITEM.getKey(item))
                    .priority(ColonyJobPriority.fromLegacy(priority))
                    .description(reason)
                    .destination(seat())
                    .createdAtTick(now)
                    .maxRetries(8)
                    .build();
            jobQueue.add(job, now);
            uncovered -= amount;
        }
        setChanged();
    }

    private void maintainJobQueue(long now) {
        jobQueue.maintain(now);
        // Terminal history is pruned to 256 entries every 200 ticks, not on every tick.
        if (now % 200L == 0L) {
            jobQueue.pruneTerminalHistory(256);
        }
        // Iterates a copy, so the loop is unaffected if wanted changes during reconciliation.
        for (ColonyRequest request : List.copyOf(wanted)) {
            ensureStockJob(BuiltInRegistries.ITEM.get(request.itemId()),
                    request.targetCount(), request.priority(), request.reason(),
                    request.requester() == null ? coreActor() : request.requester());
        }
        // Core stock jobs are cancelled whenever desiredStock reports zero, whatever wanted holds.
        for (ColonyJob job : jobQueue.snapshot()) {
            if (job.type() == ColonyJobType.ITEM && !job.state().isTerminal()
                    && job.itemId() != null
                    && seat().equals(job.destination())
                    && ResourceLocation.fromNamespaceAndPath(
                            "core_colony", "stock_request").equals(job.targetId())
                    && desiredStock(BuiltInRegistries.ITEM.get(job.itemId())) == 0) {
                jobQueue.cancel(job.id(), now, "No remaining request for this stock");
            }
        }

        for (ColonyJob job : jobQueue.snapshot()) {
            // Cargo stranded for 6000 ticks without an update is discarded and requested again.
            if (job.strandedCount() > 0 && now - job.updatedAtTick() >= 6000L) {
                jobQueue.discardStranded(job.id(), job.strandedCount(), job.lastWorkPosition(),
                        now, "Lost cargo timed out and was re-requested");
            }
        }
        CoreCrafterBlockEntity root = graftingRoot();
        if (phase.number() >= 3 && root != null) {
            planCrafterHauls(root, now);
        }
        planCoreFeeding(now);
        setChanged();
    }

    public int keptFood(Item item) {
        ItemStack kind = new ItemStack(item);
        // Cooked beef keeps a fixed 16. Items that are not food, leaves or forage keep keptLiving.
        // Food, leaves and forage keep nothing fixed. Other demand can raise any of these.
        int fixed = item == Items.COOKED_BEEF ? KEPT_COOKED_BEEF
                : (!ColonyBiomass.isFood(kind) && !kind.is(ItemTags.LEAVES)
                        && !ColonyBiomass.forage(kind) ? keptLiving() : 0);
        return Math.max(fixed, desiredStockBesidesFeeding(item));
    }

    public int spareFood(Item item) {
        ItemStack stack = new ItemStack(item);
        // Only food counts as spare, or living matter during the feeding phase. The result is
        // never negative.
        if (!ColonyBiomass.isFood(stack) && !(feedingPhase() && ColonyBiomass.isLivingMatter(stack))) {
            return 0;
        }
        return Math.max(0, countStored(item) - keptFood(item));
    }

    public static int keptLiving() {
        return ColonyConfig.get(ColonyConfig.PHASE3_KEPT_LIVING);
    }

}
