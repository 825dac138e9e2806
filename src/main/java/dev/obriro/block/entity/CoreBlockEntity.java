package dev.obriro.block.entity;
import dev.obriro.colony.ColonyBiomass;
import dev.obriro.colony.ColonyBreaches;
import dev.obriro.colony.ColonyCarcasses;
import dev.obriro.colony.ColonyClaims;
import dev.obriro.colony.ColonyCoreRoots;
import dev.obriro.colony.ColonyCrafterUpgrades;
import dev.obriro.colony.ColonyDeadVeins;
import dev.obriro.colony.ColonyDome;
import dev.obriro.colony.ColonyExploration;
import dev.obriro.colony.ColonyFires;
import dev.obriro.colony.ColonyGlowPods;
import dev.obriro.colony.ColonyGrove;
import dev.obriro.colony.ColonyInitialSphere;
import dev.obriro.colony.ColonyLava;
import dev.obriro.colony.ColonyMaintenance;
import dev.obriro.colony.ColonyPhase;
import dev.obriro.colony.ColonyPhaseOneRespawns;
import dev.obriro.colony.ColonyPopulation;
import dev.obriro.colony.ColonyReinforcements;
import dev.obriro.colony.ColonyRequest;
import dev.obriro.colony.ColonyResourceSurvey;
import dev.obriro.colony.ColonyRoomProject;
import dev.obriro.colony.ColonyRoomSalvage;
import dev.obriro.colony.ColonySporeSpots;
import dev.obriro.colony.ColonyStockpile;
import dev.obriro.colony.ColonyStructureLoot;
import dev.obriro.colony.ColonyStructurePlanner;
import dev.obriro.colony.ColonySubCores;
import dev.obriro.colony.ColonyTemporaryWays;
import dev.obriro.colony.ColonyTendrils;
import dev.obriro.colony.ColonyVeinAnger;
import dev.obriro.colony.ColonyVeinFill;
import dev.obriro.colony.ColonyWeather;
import dev.obriro.colony.ColonyWorldSense;
import dev.obriro.colony.ColonyWorms;
import dev.obriro.colony.RoomBounds;
import dev.obriro.colony.job.ColonyJob;
import dev.obriro.colony.job.ColonyJobQueue;
import dev.obriro.config.ColonyConfig;
import dev.obriro.registry.ModSounds;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.NonNullList;
import net.minecraft.core.particles.ItemParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.Container;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * The colony's core block. It owns the 27-slot inventory, the job queue and one state object per
 * colony system. Biomass, feeding and job changes call setChanged so that the block is saved.
 */
public final class CoreBlockEntity extends BlockEntity implements Container, MenuProvider {
    private final ColonySubCores subCores = new ColonySubCores();
    private final ColonyCarcasses carcasses = new ColonyCarcasses();
    /** Shell progress; {@code Integer.MAX_VALUE} keeps the dome from standing. */
    private int shellProgress;
    private ColonyRoomProject storageRoom;
    @Nullable
    private BlockPos seat;
    /** World time at which fed matter was last earned during a feeding phase. */
    private long phase3FedMovedAt = Long.MIN_VALUE;

    /**
     * Used for both phase lengths. For example, 1.5 configured days gives 36,000 ticks, and 0 days
     * is raised to one tick.
     */
    public static final long TICKS_PER_DAY = 24_000L;

    /** Ticks Phase 1 takes, from the configured number of days (at least one tick). */
    public static long developmentDuration() { return Math.max(1, Math.round(ColonyConfig.get(ColonyConfig.PHASE1_DAYS) * TICKS_PER_DAY)); }

    /** Ticks Phase 2 takes, from the configured number of days (at least one tick). */
    public static long incubationDuration() { return Math.max(1, Math.round(ColonyConfig.get(ColonyConfig.PHASE2_DAYS) * TICKS_PER_DAY)); }
    private static final int INVENTORY_SIZE = 27;
    /** One in-game day. */
    private static final long WARNING_DURATION = 24_000L;
    /** Three in-game days. */
    private static final long HOSTILITY_DURATION = 24_000L * 3L;

    /**
     * A fixed 27 slots. Empty slots hold ItemStack.EMPTY, never null.
     */
    private final NonNullList<ItemStack> items = NonNullList.withSize(INVENTORY_SIZE, ItemStack.EMPTY);
    private final List<ColonyRequest> wanted = new ArrayList<>();
    private ColonyJobQueue jobQueue = new ColonyJobQueue();
    private final Map<UUID, Long> warnedUntil = new HashMap<>();
    private final Map<UUID, Long> hostileUntil = new HashMap<>();
    private boolean hostileMarking;
    /**
     * Every new core starts in DEVELOPMENT.
     */
    private ColonyPhase phase = ColonyPhase.DEVELOPMENT;
    /** This core's identity. */
    private UUID coreId = UUID.randomUUID();
    /** True for a core that still carries links stored in the older shared form. */
    private boolean legacyLinks;
    /**
     * The clock that normal digestion is measured against.
     */
    private long ageTicks;
    private long phaseEnteredAge;
    private int storedXp;
    private boolean initialized;

    /** This core's id. */
    public UUID coreId() { return coreId; }

    /** Whether this core still carries links stored in the older shared form. */
    public boolean acceptsLegacyLinks() { return legacyLinks; }

    /** Birth timers and pending specialist requests (see {@link ColonyPopulation}). */
    private final ColonyPopulation population = new ColonyPopulation();
    /** Phase 1 respawn bookkeeping (see {@link ColonyPhaseOneRespawns}). */
    private final ColonyPhaseOneRespawns phaseOneRespawns = new ColonyPhaseOneRespawns();
    /** Set once the Phase 2 population has been spawned. */
    private boolean phaseTwoPopulationSpawned;
    /** Set once the Phase 3 population has been spawned. */
    private boolean phaseThreePopulationSpawned;
    /** Set once the Phase 4 population has been spawned. */
    private boolean phaseFourPopulationSpawned;
    private boolean roofTurretInstalled;

    /** Specialist births still pending (see {@link ColonyPopulation}). */
    public int pendingPopulationCount() { return population.pendingCount(); }
    /** Is a birth waiting on this core for {@code type}? */
    public boolean birthWaiting(EntityType<?> type) { return population.waiting(type); }
    /** See {@link ColonyGlowPods}. */
    private final ColonyGlowPods glowPods = new ColonyGlowPods();
    private boolean phaseFourInteriorStarted;

    public ColonyGlowPods glowPods() { return glowPods; }
    public boolean roofTurretInstalled() { return roofTurretInstalled; }
    public boolean initialShellComplete() { return isInitialShellComplete(); }

    /** The dome stands once the initial shell is complete, unless held down for tests or shell progress is maxed out. */
    public boolean domeStands() {
        return shellProgress != Integer.MAX_VALUE && !domeHeldForTests && isInitialShellComplete();
    }

    /** See {@link ColonyInitialSphere}. */
    private final ColonyInitialSphere initialSphere = new ColonyInitialSphere();
    /** Who is mining what, to the chunk (see {@link ColonyClaims}). */
    private final ColonyClaims claims = new ColonyClaims();
    /** What the surveyed ground yields (see {@link ColonyResourceSurvey}). */
    private final ColonyResourceSurvey resourceSurvey = new ColonyResourceSurvey();
    public ColonyClaims claims() { return claims; }
    public ColonyResourceSurvey resourceSurvey() { return resourceSurvey; }

    /** See {@link ColonyWorldSense}. */
    private final ColonyWorldSense worldSense = new ColonyWorldSense();
    public ColonyWorldSense worldSense() { return worldSense; }

    /** See {@link ColonyExploration}. */
    private final ColonyExploration exploration = new ColonyExploration();

    /** The item exploration is currently wanted for, or null when there is none or no level. */
    @Nullable
    public Item explorationNeed() {
        if (level == null) return null;
        // The snapshot is taken once so that the need check and the feed-order scan see the same
        // jobs.
        List<ColonyJob> jobs = jobQueue.snapshot();
        // Exploration is told the core is starving only when the phase is feeding-driven, feeding
        // has stalled, and no feed order is being worked.
        return exploration.need(
            level.getGameTime(), jobs, resourceSurvey,
            feedingTheCore() && feedingStalled() && !feedOrderWorked(jobs));
    }

    private static boolean feedOrderWorked(List<ColonyJob> jobs) {
        for (ColonyJob job : jobs) {
            // Only live jobs that currently hold a claim count. Queued but unclaimed feed orders
            // still leave the core starving.
            if (isFeedOrder(job) && !job.state().isTerminal() && job.state().hasActiveClaim()) return true;
        }
        return false;
    }

    /** {@code worker} claims a chunk to explore, or null if there is none it may take. */
    @Nullable
    public ChunkPos beginExploration(Mob worker) {
        // Exploration starts only on the server, for a unit this core owns, and only while some
        // need exists.
        if (level instanceof ServerLevel serverLevel && ownsUnit(worker) && explorationNeed() != null) {
            return exploration.begin(serverLevel, seat(), claims, worker.getUUID(), worker.blockPosition());
        }
        return null;
    }

    /** Keep a claimed chunk alive while it is still worth exploring. */
    public boolean renewExploration(Mob worker, ChunkPos chunk) {
        // Renewal re-checks the need, so a claim stops renewing as soon as the need is gone.
        return level != null && explorationNeed() != null
            && exploration.renew(claims, worker.getUUID(), chunk, level.getGameTime());
    }

    /** The worker reports its chunk - only while it is standing in it. */
    public boolean finishExploration(Mob worker, ChunkPos chunk) {
        // The worker must be standing in the chunk it reports. The chunk is scanned only after
        // finish accepts the report.
        if (level instanceof ServerLevel serverLevel && ownsUnit(worker)
            && new ChunkPos(worker.blockPosition()).equals(chunk) && exploration.finish(claims, worker.getUUID(), chunk)) {
            resourceSurvey.scanChunk(serverLevel, chunk);
            setChanged();
            return true;
        }
        return false;
    }

    public void abandonExploration(Mob worker, ChunkPos chunk, boolean unreachable) {
        // Abandoning skips the ownership check that begin and finish make.
        if (level != null) exploration.abandon(worker.getUUID(), chunk, level.getGameTime(), unreachable);
    }
    public ColonyInitialSphere initialSphere() { return initialSphere; }

    /** See {@link ColonyDome}. */
    private final ColonyDome dome = new ColonyDome();

    /** Keeps the dome from standing; for tests. */
    private boolean domeHeldForTests;

    public ColonyDome dome() { return dome; }

    /** Whether the dome is held down for tests. */
    public boolean domeHeldForTests() { return domeHeldForTests; }

    /** See {@link ColonyTendrils}. */
    private final ColonyTendrils tendrils = new ColonyTendrils();
    public ColonyTendrils tendrils() { return tendrils; }

    /** See {@link ColonyVeinFill}. */
    private final ColonyVeinFill veinFill = new ColonyVeinFill();
    public ColonyVeinFill veinFill() { return veinFill; }

    /** See {@link ColonyWorms}. */
    private final ColonyWorms worms = new ColonyWorms();
    public ColonyWorms worms() { return worms; }

    /** See {@link ColonyCoreRoots}. */
    private final ColonyCoreRoots coreRoots = new ColonyCoreRoots();
    public ColonyCoreRoots coreRoots() { return coreRoots; }

    /** Its read of the weather. */
    private final ColonyWeather weather = new ColonyWeather();
    public ColonyWeather weather() { return weather; }

    /** See {@link ColonyDeadVeins}. */
    private final ColonyDeadVeins deadVeins = new ColonyDeadVeins();
    public ColonyDeadVeins deadVeins() { return deadVeins; }

    /** The core's living matter, in tenths (see {@link ColonyBiomass}). */
    private final ColonyBiomass biomass = new ColonyBiomass();
    public ColonyBiomass biomass() { return biomass; }

    /** Direct top-up of the living-matter tank. */
    public void addBiomass(long tenths) { biomass.add(tenths); setChanged(); }

    /**
     * {@link ColonyBiomass#earn(long, boolean) Earn} {@code tenths} for reason {@code how} and return
     * what was taken. Fed matter during a feeding phase also stamps {@code phase3FedMovedAt}.
     */
    public long earn(long tenths, ColonyBiomass.Earned how) {
        // Zero or negative amounts return at once, before the stamp, the tank or setChanged are
        // touched.
        if (tenths <= 0) return 0;
        // Only fed matter earned during a feeding phase counts as field matter and moves the feed
        // timestamp. Ground items and fed matter outside those phases never stamp it.
        boolean field = how == ColonyBiomass.Earned.FED && feedingPhase();
        // The stamp is taken before earning, so it moves however much biomass.earn ends up taking.
        // Without a level there is no stamp, but the earning still goes ahead.
        if (field && level != null) phase3FedMovedAt = level.getGameTime();
        long taken = biomass.earn(tenths, field);
        // With the infinite test rate, everything undigested, not just this batch, is banked
        // straight away.
        if (digestsAtOnce()) {
            // Cores set to digest at once bank what they earn immediately.
            credit(biomass.digestAll());
        }
        setChanged();
        return taken;
    }

    /** Bank what has been digested since last time, measured against this core's age. */
    public void digest() {
        // Normal digestion is measured against ageTicks, so the core's age must advance for
        // anything to be banked.
        credit(digestsAtOnce() ? biomass.digestAll() : biomass.digest(ageTicks, digestRate()));
    }

    private void credit(ColonyBiomass.Digested digested) {
        // An empty or negative digestion banks nothing and does not mark the entity changed.
        if (digested.total() <= 0) return;
        // Only fed matter counts toward the current phase's goal.
        if (digested.fed() > 0) switch (phase) {
            case DEVELOPMENT -> phase1Fed += digested.fed();
            case INCUBATION -> phase2Fed += digested.fed();
            case AWAKENING -> phase3Fed += digested.fed();
            default -> { }
        }
        setChanged();
    }

    /** The current digestion rate, or the test override when one is set. */
    public double digestRate() {
        // Double.isNaN is needed because NaN never equals itself. Every other override, including
        // zero, replaces the real rate.
        if (!Double.isNaN(digestRateForTests)) return digestRateForTests;
        return ColonyBiomass.digestRate(phase.number(), subCores.standing(), carcasses.joinedCount());
    }

    /** The digestion breakdown shown to the player. */
    public String digestNote() {
        // The phase multiplier is shown only with the real rate. An override is shown with a
        // multiplier of 1.0 because it is used as given.
        return biomass.digestNote(
            digestRate(), Double.isNaN(digestRateForTests) ? ColonyBiomass.phaseMultiplier(phase.number()) : 1.0);
    }

    // NaN uses the real rate; any other value overrides it, and infinity digests at once.
    private double digestRateForTests = ColonyBiomass.testsDigestAtOnce ? Double.POSITIVE_INFINITY : Double.NaN;

    /** Digested fed matter banked in Phase 3, in tenths. */
    private long phase3Fed;
    /** Digested fed matter banked in Phase 1, in tenths. */
    private long phase1Fed;
    /** Digested fed matter banked in Phase 2, in tenths. */
    private long phase2Fed;

    /** Testing hook: digest at exactly {@code tenthsPerMinute}. */
    public void setDigestRateForTests(double tenthsPerMinute) { digestRateForTests = tenthsPerMinute; }

    /** Should {@link #earn} bank the moment it earns? */
    private boolean digestsAtOnce() { return digestRateForTests == Double.POSITIVE_INFINITY; }

    /** What has been fed and digested during Phase 3, in tenths. */
    public long phase3Fed() { return phase3Fed; }

    /** What Phase 3 must be fed before it ends, in tenths. */
    public static long phase3FeedGoal() { return ColonyConfig.tenths(ColonyConfig.PHASE3_FEED_GOAL); }

    /** What has been fed and digested during Phase 1, in tenths. */
    public long phase1Fed() { return phase1Fed; }
    /** What has been fed and digested during Phase 2, in tenths. */
    public long phase2Fed() { return phase2Fed; }
    public static long phase1FeedGoal() { return ColonyConfig.tenths(ColonyConfig.PHASE1_FEED_GOAL); }
    public static long phase2FeedGoal() { return ColonyConfig.tenths(ColonyConfig.PHASE2_FEED_GOAL); }

    /** The three feeding-driven phases. */
    public boolean feedingPhase() {
        // This relies on DEVELOPMENT, INCUBATION and AWAKENING having consecutive phase numbers.
        // Any phase numbered between them would also count as a feeding phase.
        return phase.number() >= ColonyPhase.DEVELOPMENT.number()
            && phase.number() <= ColonyPhase.AWAKENING.number();
    }

    /** The CURRENT phase's banked feeding. */
    public long fedThisPhase() {
        return switch (phase) {
            case DEVELOPMENT -> phase1Fed;
            case INCUBATION -> phase2Fed;
            case AWAKENING -> phase3Fed;
            default -> 0L;
        };
    }

    /** The goal for the current phase, or 0 when its growth is not feeding-driven. */
    public long feedGoal() {
        return switch (phase) {
            case DEVELOPMENT -> phase1FeedGoal();
            case INCUBATION -> phase2FeedGoal();
            case AWAKENING -> phase3FeedGoal();
            default -> 0L;
        };
    }

    /** Fed matter eaten this phase - banked plus not yet digested. */
    public long fedEaten() {
        // Outside the feeding phases this is always 0, even when fed matter is still undigested.
        return feedingPhase() ? fedThisPhase() + biomass.undigestedFed() : 0L;
    }

    /** Earn {@code tenths} as fed matter. */
    public void eatFromColony(long tenths) { earn(tenths, ColonyBiomass.Earned.FED); }

    /** Phase 3 fed matter, banked plus not yet digested. */
    public long phase3FedEaten() { return phase3Fed + biomass.undigestedFed(); }

    /** Debug: set the banked Phase 3 feeding directly. */
    public void debugFedForPhase3(long tenths) {
        // Negative values are clamped to 0.
        phase3Fed = Math.max(0, tenths);
        setChanged();
    }

    /** Debug: set a feeding phase's banked feeding directly. */
    public void debugFed(ColonyPhase of, long tenths) {
        // Any phase other than DEVELOPMENT or INCUBATION, not only AWAKENING, writes the Phase 3
        // total.
        switch (of) {
            case DEVELOPMENT -> phase1Fed = Math.max(0, tenths);
            case INCUBATION -> phase2Fed = Math.max(0, tenths);
            default -> phase3Fed = Math.max(0, tenths);
        }
        setChanged();
    }

    /** See {@link ColonyFires}. */
    private final ColonyFires fires = new ColonyFires();
    public ColonyFires fires() { return fires; }

    /** See {@link ColonyLava}. */
    private final ColonyLava lava = new ColonyLava();
    public ColonyLava lava() { return lava; }

    /** See {@link ColonyBreaches}. */
    private final ColonyBreaches breaches = new ColonyBreaches();
    public ColonyBreaches breaches() { return breaches; }

    /** See {@link ColonyVeinAnger}. */
    private final ColonyVeinAnger veinAnger = new ColonyVeinAnger();
    public ColonyVeinAnger veinAnger() { return veinAnger; }

    /** Where the spores are growing (see {@link ColonySporeSpots}). */
    private final ColonySporeSpots sporeSpots = new ColonySporeSpots();
    public ColonySporeSpots sporeSpots() { return sporeSpots; }

    /** Biomass held back while saving for a sub-core (see {@link ColonySubCores}). */
    public long biomassKeptForSubCore() { return subCores.savingFor(this) ? ColonySubCores.cost() : 0; }

    /** Spend {@code tenths} only if the sub-core reserve stays untouched. */
    public boolean spendBiomassBeyondSubCore(long tenths) {
        // The reserve check comes before the spend, so a spend that would dip into the sub-core
        // saving fails without touching the tank. spendBiomass can still refuse after the check
        // passes.
        return biomass.tenths() >= tenths + biomassKeptForSubCore() && spendBiomass(tenths);
    }

    /** Force the tank to an exact amount. Runtime spends use {@link #spendBiomass}. */
    public void setBiomass(long tenths) {
        biomass.set(tenths);
        setChanged();
    }

    /** Take a purchase's price. False when the core cannot afford it - see {@link ColonyBiomass#spend}. */
    public boolean spendBiomass(long tenths) {
        if (!biomass.spend(tenths)) return false;
        setChanged();
        return true;
    }

    /**
     * Feed the core living matter: earns it as fed matter and shows particles and a sound.
     * Returns whether it ate.
     */
    public boolean feed(ItemStack stack) {
        // Items that are not living matter, or any call off the server, are refused and nothing is
        // eaten.
        if (!ColonyBiomass.isLivingMatter(stack) || !(level instanceof ServerLevel serverLevel)) {
            return false;
        }
        // The whole stack is earned at once. For example, a stack of 16 earns 16 times perFood
        // tenths.
        eatFromColony(ColonyBiomass.perFood() * stack.getCount());

        Vec3 mouth = Vec3.atCenterOf(worldPosition);
        // The particles show a single copy of the item, whatever the stack size.
        serverLevel.sendParticles(
            new ItemParticleOption(ParticleTypes.ITEM, stack.copyWithCount(1)),
            mouth.x, mouth.y + 0.6, mouth.z, 6, 0.25, 0.15, 0.25, 0.05);
        // The pitch varies at random between 0.9 and 1.1.
        serverLevel.playSound(null, worldPosition, ModSounds.CORE_DEVOUR, SoundSource.BLOCKS,
            0.8F, 0.9F + serverLevel.random.nextFloat() * 0.2F);
        return true;
    }

    /** Eat items picked up from infested ground, earning biomass at the ground-item rate. */
    private void eatGround(ItemStack stack) {
        // Empty stacks and calls off the server earn nothing and give no effects.
        if (!(level instanceof ServerLevel serverLevel) || stack.isEmpty()) return;
        earn(ColonyBiomass.perInfestedGround() * stack.getCount(), ColonyBiomass.Earned.GROUND_ITEMS);

        Vec3 mouth = Vec3.atCenterOf(worldPosition);
        serverLevel.sendParticles(
            new ItemParticleOption(ParticleTypes.ITEM, stack.copyWithCount(1)),
            mouth.x, mouth.y + 0.6, mouth.z, 6, 0.25, 0.15, 0.25, 0.05);
        serverLevel.playSound(null, worldPosition, ModSounds.CORE_DEVOUR, SoundSource.BLOCKS,
            0.8F, 0.9F + serverLevel.random.nextFloat() * 0.2F);
    }

    /** Queue an initial-sphere or shell job; other jobs are ignored. */
    public void addInitialSphereJob(ColonyJob job) {
        // Only initial-sphere and shell jobs are queued. Anything else is dropped silently.
        if (level == null || !(ColonyInitialSphere.isJob(job) || ColonyMaintenance.isShellJob(job))) return;
        jobQueue.add(job, level.getGameTime());
        setChanged();
    }

    /** Cancel a live, unclaimed initial-sphere job. */
    public void retireInitialSphereJob(ColonyJob job, String trace) {
        // Claimed or finished jobs are left alone, so a worker never loses a job it has taken.
        if (level == null || job.state().isTerminal() || job.claim() != null
            || !ColonyInitialSphere.isJob(job)) return;
        jobQueue.cancel(job.id(), level.getGameTime(), trace);
        setChanged();
    }

    /** Cancel a live, unclaimed shell job. */
    public void retireShellJob(ColonyJob job, String trace) {
        if (level != null && !job.state().isTerminal() && job.claim() == null
            && ColonyMaintenance.isShellJob(job)) {
            jobQueue.cancel(job.id(), level.getGameTime(), trace);
            setChanged();
        }
    }

    /** Cancel every live job targeting {@code kind}. */
    public void retireInitialSphereJobs(ResourceLocation kind) {
        if (level == null) return;
        for (ColonyJob job : jobQueue.snapshot()) {
            // Unlike the single-job retire methods, this cancels claimed jobs too, for every live
            // job with the given target.
            if (!job.state().isTerminal() && kind.equals(job.targetId())) {
                jobQueue.cancel(job.id(), level.getGameTime(), "Initial sphere stage was physically fulfilled");
            }
        }
        // The entity is marked changed even when nothing matched.
        setChanged();
    }

    /** See {@link ColonyMaintenance}. */
    private final ColonyMaintenance maintenance = new ColonyMaintenance();
    public ColonyMaintenance maintenance() { return maintenance; }
    private final ColonyRoomSalvage roomSalvage = new ColonyRoomSalvage();
    private final ColonyTemporaryWays temporaryWays = new ColonyTemporaryWays();
    private final ColonyReinforcements reinforcements = new ColonyReinforcements();
    private final ColonyStructureLoot structureLoot = new ColonyStructureLoot();
    public ColonyStructureLoot structureLoot() { return structureLoot; }

    public void addStructureLootJob(ColonyJob job) {
        if (level != null && ColonyStructureLoot.isJob(job)) {
            jobQueue.add(job, level.getGameTime());
            setChanged();
        }
    }

    public ColonyReinforcements reinforcements() { return reinforcements; }
    public void spawnReinforcement(@Nullable Entity unit, BlockPos where) {
        // On the client nothing is grown.
        if (level instanceof ServerLevel serverLevel) growLinked(serverLevel, unit, where);
    }
    public ColonyTemporaryWays temporaryWays() { return temporaryWays; }
    @Nullable
    public RoomBounds storageRoomBounds() { return storageRoom == null ? null : storageRoom.bounds(); }
    public void addTemporaryWayJob(ColonyJob job) {
        if (level != null && ColonyTemporaryWays.isJob(job)) { jobQueue.add(job, level.getGameTime()); setChanged(); }
    }
    public ColonyRoomSalvage roomSalvage() { return roomSalvage; }
    /** See {@link ColonyStockpile}. */
    private final ColonyStockpile stockpile = new ColonyStockpile();
    public ColonyStockpile stockpile() { return stockpile; }

    /** See {@link ColonyCrafterUpgrades}. */
    private final ColonyCrafterUpgrades crafterUpgrades = new ColonyCrafterUpgrades();
    public ColonyCrafterUpgrades crafterUpgrades() { return crafterUpgrades; }

    public void addStockpileJob(ColonyJob job) {
        if (level != null && ColonyStockpile.isJob(job)) { jobQueue.add(job, level.getGameTime()); setChanged(); }
    }

    public void addSalvageJob(ColonyJob job) {
        if (level != null && ColonyRoomSalvage.isJob(job)) { jobQueue.add(job, level.getGameTime()); setChanged(); }
    }

    public void addGroveJob(ColonyJob job) {
        if (level != null && ColonyGrove.isJob(job)) { jobQueue.add(job, level.getGameTime()); setChanged(); }
    }

    public void cancelGroveJob(ColonyJob job, String trace) {
        // Grove jobs are cancelled even while claimed. Only finished ones are skipped.
        if (level != null && ColonyGrove.isJob(job) && !job.state().isTerminal()) {
            jobQueue.cancel(job.id(), level.getGameTime(), trace);
            setChanged();
        }
    }

    /** Whether {@code position} is part of the storage room's plan. */
    public boolean isPlannedRoomPosition(BlockPos position) {
        // A position is planned if the planner gives at least one placement there. With no storage
        // room, nothing is planned.
        return storageRoom != null
            && ColonyStructurePlanner.roomPlacementsAt(storageRoom, position).length > 0;
    }

    public List<ColonyRoomProject> rooms() {
        // A new list is built on each call and holds at most the storage room, so changing it
        // never touches the field.
        ArrayList<ColonyRoomProject> all = new ArrayList<>(1);
        if (storageRoom != null) {
            all.add(storageRoom);
        }
        return all;
    }
}
