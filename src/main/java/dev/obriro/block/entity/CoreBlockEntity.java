/*
 * Runs one colony from its core block on the server. It holds the core's 27-slot inventory, phase,
 * age, biomass counters, job queue, player reputation and anger maps, and many helper objects that
 * each get this entity passed back into their tick and plan calls. serverTick drives all of them
 * in a fixed order every tick, with extra work every 20 and every 100 ticks; a colony that is over
 * runs only its revival, withering and dead-vein steps. Units linked to the core call in from
 * outside to claim and report jobs, deposit cargo, haul and collect, and each change marks the
 * entity dirty so saveAdditional writes it. loadAdditional reads the same keys back, shifts a
 * pasted tag to its new position, and fills in defaults for saves that lack newer keys.
 */
package dev.obriro.block.entity;

import dev.obriro.ObriRoMod;
import dev.obriro.block.ColonyVeins;
import dev.obriro.block.CoreBlock;
import dev.obriro.block.InfestedGroundBlock;
import dev.obriro.colony.ColonyAdvancements;
import dev.obriro.colony.ColonyBiomass;
import dev.obriro.colony.ColonyBloom;
import dev.obriro.colony.ColonyBreaches;
import dev.obriro.colony.ColonyCarcasses;
import dev.obriro.colony.ColonyChunkTickets;
import dev.obriro.colony.ColonyClaims;
import dev.obriro.colony.ColonyCoreRoots;
import dev.obriro.colony.ColonyCrafterUpgrades;
import dev.obriro.colony.ColonyDeadVeins;
import dev.obriro.colony.ColonyDeathRush;
import dev.obriro.colony.ColonyDeepRoot;
import dev.obriro.colony.ColonyDifficulty;
import dev.obriro.colony.ColonyDome;
import dev.obriro.colony.ColonyExploration;
import dev.obriro.colony.ColonyFires;
import dev.obriro.colony.ColonyGlowPods;
import dev.obriro.colony.ColonyGrove;
import dev.obriro.colony.ColonyInitialSphere;
import dev.obriro.colony.ColonyJobAsks;
import dev.obriro.colony.ColonyLava;
import dev.obriro.colony.ColonyMaintenance;
import dev.obriro.colony.ColonyMiasmaBiome;
import dev.obriro.colony.ColonyNames;
import dev.obriro.colony.ColonyOffering;
import dev.obriro.colony.ColonyPasteRecovery;
import dev.obriro.colony.ColonyPhase;
import dev.obriro.colony.ColonyPhase8Creatures;
import dev.obriro.colony.ColonyPhaseOneRespawns;
import dev.obriro.colony.ColonyPhaseSting;
import dev.obriro.colony.ColonyPopulation;
import dev.obriro.colony.ColonyReinforcements;
import dev.obriro.colony.ColonyRequest;
import dev.obriro.colony.ColonyResourceSurvey;
import dev.obriro.colony.ColonyRoadNetwork;
import dev.obriro.colony.ColonyRoomGrower;
import dev.obriro.colony.ColonyRoomProject;
import dev.obriro.colony.ColonyRoomSalvage;
import dev.obriro.colony.ColonyRoomType;
import dev.obriro.colony.ColonySight;
import dev.obriro.colony.ColonySourceSearches;
import dev.obriro.colony.ColonySporeSpots;
import dev.obriro.colony.ColonyStockpile;
import dev.obriro.colony.ColonyStructureLoot;
import dev.obriro.colony.ColonyStructurePlanner;
import dev.obriro.colony.ColonySubCores;
import dev.obriro.colony.ColonyTemporaryWays;
import dev.obriro.colony.ColonyTendrils;
import dev.obriro.colony.ColonyTreeStage;
import dev.obriro.colony.ColonyTreelessLogs;
import dev.obriro.colony.ColonyVeinAnger;
import dev.obriro.colony.ColonyVeinFill;
import dev.obriro.colony.ColonyWeather;
import dev.obriro.colony.ColonyWithering;
import dev.obriro.colony.ColonyWorldSense;
import dev.obriro.colony.ColonyWorms;
import dev.obriro.colony.CoreChunkResidency;
import dev.obriro.colony.CoreLaborer;
import dev.obriro.colony.CoreLinked;
import dev.obriro.colony.CoreTargeting;
import dev.obriro.colony.LoadedCoreIndex;
import dev.obriro.colony.RivalInfections;
import dev.obriro.colony.RoomBounds;
import dev.obriro.colony.RoomConstructionState;
import dev.obriro.colony.RoomMaterialPalette;
import dev.obriro.colony.RoomPlacement;
import dev.obriro.colony.SharedStorage;
import dev.obriro.colony.SporeRules;
import dev.obriro.colony.UnitBlockPlacing;
import dev.obriro.colony.UnitContainerUse;
import dev.obriro.colony.UnitMind;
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
import dev.obriro.entity.CoreGrowthEntity;
import dev.obriro.entity.CoreHeartEntity;
import dev.obriro.entity.CoreMiteEntity;
import dev.obriro.entity.CoreSubCoreEntity;
import dev.obriro.entity.CoreTurretEntity;
import dev.obriro.entity.CoreWorkerEntity;
import dev.obriro.entity.CoreWormEntity;
import dev.obriro.entity.ai.CoreRoadWork;
import dev.obriro.mixin.BlockEntityPositionAccessor;
import dev.obriro.registry.ModBlockEntities;
import dev.obriro.registry.ModBlocks;
import dev.obriro.registry.ModEntities;
import dev.obriro.registry.ModSounds;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ItemParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.ItemTags;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.util.TimeUtil;
import net.minecraft.world.Container;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BarrelBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.entity.AbstractFurnaceBlockEntity;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Is both the colony's state holder and a Container opened as a chest menu. Most fields are helper
 * objects that keep their own state, take this entity as context when ticked or planned, and are
 * written out by saveAdditional under their own keys.
 */
public final class CoreBlockEntity extends BlockEntity implements Container, MenuProvider {
    /** The colony's SubCore Trees. */
    private final ColonySubCores subCores = new ColonySubCores();
    /** The colony's Ascended Trees. */
    private final ColonyCarcasses carcasses = new ColonyCarcasses();
    /** Shell progress; {@code Integer.MAX_VALUE} keeps the dome from standing. */
    private int shellProgress;
    /**
     * The single room project the colony plans; it stays null until maintainStorageRoom finds a
     * site once five Core slots are full, and rooms() returns at most this one.
     */
    private ColonyRoomProject storageRoom;
    /** The colony's anchor position, once set. */
    @Nullable
    private BlockPos seat;
    /** World time at which fed matter was last earned during a feeding phase. */
    private long phase3FedMovedAt = Long.MIN_VALUE;

    /**
     * Turns configured day counts into ticks and ageTicks into whole days for the status line; for
     * example 1.5 configured days round to 36000 ticks.
     */
    public static final long TICKS_PER_DAY = 24_000L;

    /** Ticks Phase 1 takes, from the configured number of days (at least one tick). */
    public static long developmentDuration() { return Math.max(1, Math.round(ColonyConfig.get(ColonyConfig.PHASE1_DAYS) * TICKS_PER_DAY)); }

    /** Ticks Phase 2 takes, from the configured number of days (at least one tick). */
    public static long incubationDuration() { return Math.max(1, Math.round(ColonyConfig.get(ColonyConfig.PHASE2_DAYS) * TICKS_PER_DAY)); }
    /**
     * Three chest rows of nine, matching the GENERIC_9x3 menu that createMenu opens over this
     * container.
     */
    private static final int INVENTORY_SIZE = 27;
    /** One in-game day. */
    private static final long WARNING_DURATION = 24_000L;
    /** Three in-game days. */
    private static final long HOSTILITY_DURATION = TICKS_PER_DAY * 3L;

    /**
     * The Core's own slots. Besides the menu, countStored reads them directly when off the server,
     * and planCoreFeeding eats vein items and spare food out of them.
     */
    private final NonNullList<ItemStack> items = NonNullList.withSize(INVENTORY_SIZE, ItemStack.EMPTY);
    /**
     * Standing item requests; ensureStockJob keeps ITEM jobs in step with each one, and
     * clearPreviousPhaseWork empties the list on most phase changes. It is not saved, so it starts
     * empty after each load.
     */
    private final List<ColonyRequest> wanted = new ArrayList<>();

    /** Open requests, claims and progress. */
    private ColonyJobQueue jobQueue = new ColonyJobQueue();

    /** Warnings: who was warned, and when the warning lapses. */
    private final Map<UUID, Long> warnedUntil = new HashMap<>();

    /** Global game time until which each player stays marked hostile. */
    private final Map<UUID, Long> hostileUntil = new HashMap<>();

    /** Whether the colony may mark players hostile at all. */
    private boolean hostileMarking;
    /**
     * Moved forward through enterPhase, set directly by loading, and reset to Development by
     * initializeColony.
     */
    private ColonyPhase phase = ColonyPhase.DEVELOPMENT;
    /**
     * Random until a saved identity is loaded; it is replaced by a fresh id when the current id
     * belongs to a withered colony and when the core is rebuilt after a paste.
     */
    private UUID coreId = UUID.randomUUID();
    /** True for a core that still carries links stored in the older shared form. */
    private boolean legacyLinks;
    /**
     * Advances by one on each server tick this core runs and by skipped ticks from
     * addSleepingTicks, so time while the core is not ticking does not count; the Phase 1 and
     * Phase 2 timers compare against it.
     */
    private long ageTicks;
    /** ageTicks when the current phase began. */
    private long phaseEnteredAge;
    /** Experience stored in the colony. */
    private int storedXp;
    /**
     * Set by initializeColony on the first server tick and saved, so the Phase 1 population is
     * spawned once per colony rather than once per load.
     */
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
    /**
     * Set when the roof turret is introduced; while false, serverTick tries growRoofTurret every
     * 20 ticks from Phase 3 on once the shell is complete.
     */
    private boolean roofTurretInstalled;

    /** Specialist births still pending (see {@link ColonyPopulation}). */
    public int pendingPopulationCount() { return population.pendingCount(); }
    /** Is a birth waiting on this core for {@code type}? */
    public boolean birthWaiting(EntityType<?> type) { return population.waiting(type); }
    /** See {@link ColonyGlowPods}. */
    private final ColonyGlowPods glowPods = new ColonyGlowPods();
    /** Whether the core crafter stands in the interior. */
    private boolean phaseFourInteriorStarted;

    public ColonyGlowPods glowPods() { return glowPods; }
    public boolean roofTurretInstalled() { return roofTurretInstalled; }
    public boolean initialShellComplete() { return isInitialShellComplete(); }

    /** The dome stands once the initial shell is complete, unless held down for tests or shell progress is maxed out. */
    public boolean domeStands() {
        // The max-value sentinel wins here: a forced shell makes this false, while
        // isInitialShellComplete returns true for the same state.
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
        // Without a level there is no game time to judge the need by.
        if (level == null) return null;
        // One snapshot is shared by the exploration check and feedOrderWorked so both look at the
        // same board.
        List<ColonyJob> jobs = jobQueue.snapshot();
        // The last argument asks for exploration when the Core is still being fed, feeding has
        // made no progress for the configured delay, and no feed order is being worked by a unit.
        return exploration.need(
            level.getGameTime(), jobs, resourceSurvey,
            feedingTheCore() && feedingStalled() && !feedOrderWorked(jobs));
    }

    /**
     * True when some feed order is live and held by a unit; while one is, a feeding stall does not
     * count toward sending units out to explore.
     */
    private static boolean feedOrderWorked(List<ColonyJob> jobs) {
        for (ColonyJob job : jobs) {
            if (isFeedOrder(job) && !job.state().isTerminal() && job.state().hasActiveClaim()) return true;
        }
        return false;
    }

    /** {@code worker} claims a chunk to explore, or null if there is none it may take. */
    @Nullable
    public ChunkPos beginExploration(Mob worker) {
        // Only a unit linked to this core may start exploring, and only while explorationNeed
        // names an item; the claim is chosen from the seat and the worker's position.
        if (level instanceof ServerLevel serverLevel && ownsUnit(worker) && explorationNeed() != null) {
            return exploration.begin(serverLevel, seat(), claims, worker.getUUID(), worker.blockPosition());
        }
        return null;
    }

    /** Keep a claimed chunk alive while it is still worth exploring. */
    public boolean renewExploration(Mob worker, ChunkPos chunk) {
        // Renewal also fails once the need is gone, which lets the claim on the chunk lapse.
        return level != null && explorationNeed() != null
            && exploration.renew(claims, worker.getUUID(), chunk, level.getGameTime());
    }

    /** The worker reports its chunk - only while it is standing in it. */
    public boolean finishExploration(Mob worker, ChunkPos chunk) {
        // The worker must stand in the reported chunk, checked by converting its block position;
        // only after the exploration record accepts it is the chunk scanned into the resource
        // survey.
        if (level instanceof ServerLevel serverLevel && ownsUnit(worker)
            && new ChunkPos(worker.blockPosition()).equals(chunk) && exploration.finish(claims, worker.getUUID(), chunk)) {
            resourceSurvey.scanChunk(serverLevel, chunk);
            setChanged();
            return true;
        }
        return false;
    }

    /**
     * Records the abandoned chunk with the current time and whether it was unreachable; unlike
     * begin and finish, no ownership check is made.
     */
    public void abandonExploration(Mob worker, ChunkPos chunk, boolean unreachable) {
        if (level != null) exploration.abandon(worker.getUUID(), chunk, level.getGameTime(), unreachable);
    }
    public ColonyInitialSphere initialSphere() { return initialSphere; }

    /** See {@link ColonyDome}. */
    private final ColonyDome dome = new ColonyDome();
    /** Test-only: while held, the dome does not grow. */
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
        // Zero or negative amounts earn nothing, so they neither stamp phase3FedMovedAt nor dirty
        // the entity.
        if (tenths <= 0) return 0;
        // Only FED matter earned in phases 1 to 3 is passed to the tank with the field flag set;
        // ground items and other reasons are earned without it.
        boolean field = how == ColonyBiomass.Earned.FED && feedingPhase();
        // This stamp is what feedingStalled measures from, so any field feeding resets the stall
        // clock.
        if (field && level != null) phase3FedMovedAt = level.getGameTime();
        // Returns what the tank actually took, which may be less than offered.
        long taken = biomass.earn(tenths, field);
        if (digestsAtOnce()) {
            // Cores set to digest at once bank what they earn immediately.
            credit(biomass.digestAll());
        }
        setChanged();
        return taken;
    }

    /** Bank what has been digested since last time, measured against this core's age. */
    public void digest() {
        // Called every 20 ticks from serverTick; the tank works out what was digested by this
        // core's age at the current rate, unless the test rate of infinity makes it digest
        // everything at once.
        credit(digestsAtOnce() ? biomass.digestAll() : biomass.digest(ageTicks, digestRate()));
    }

    /**
     * Routes the fed part of a digestion into the counter of the current feeding phase; from
     * Revelation on, fed matter is banked into no phase counter.
     */
    private void credit(ColonyBiomass.Digested digested) {
        // An empty digestion changes nothing and leaves the entity clean.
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
        // Any override other than NaN, infinity included, replaces the rate that comes from the
        // phase, the standing SubCores and the joined carcasses.
        if (!Double.isNaN(digestRateForTests)) return digestRateForTests;
        return ColonyBiomass.digestRate(phase.number(), subCores.standing(), carcasses.joinedCount());
    }

    /** The digestion breakdown shown to the player. */
    public String digestNote() {
        // With a test override in force the shown phase multiplier is 1.0, since the override is
        // already the full rate.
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
    /**
     * Configured goals are converted to tenths, the unit every fed counter here uses.
     */
    public static long phase1FeedGoal() { return ColonyConfig.tenths(ColonyConfig.PHASE1_FEED_GOAL); }
    public static long phase2FeedGoal() { return ColonyConfig.tenths(ColonyConfig.PHASE2_FEED_GOAL); }

    /** The three feeding-driven phases. */
    public boolean feedingPhase() {
        // Compares phase numbers, so it holds from Development through Awakening and for any phase
        // numbered between them.
        return phase.number() >= ColonyPhase.DEVELOPMENT.number()
            && phase.number() <= ColonyPhase.AWAKENING.number();
    }

    /** The CURRENT phase's banked feeding. */
    public long fedThisPhase() {
        // Phases past Awakening report 0, matching the 0 goal feedGoal gives them.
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
        // Adds undigested fed matter so feeding stops being asked for once enough has been eaten,
        // not only once it is digested; for example 900 banked plus 150 still digesting already
        // meets a goal of 1000.
        return feedingPhase() ? fedThisPhase() + biomass.undigestedFed() : 0L;
    }

    /** Earn {@code tenths} as fed matter. */
    public void eatFromColony(long tenths) { earn(tenths, ColonyBiomass.Earned.FED); }

    /** Phase 3 fed matter, banked plus not yet digested. */
    public long phase3FedEaten() { return phase3Fed + biomass.undigestedFed(); }

    /** Debug: set the banked Phase 3 feeding directly. */
    public void debugFedForPhase3(long tenths) {
        // Negative values are clamped to zero.
        phase3Fed = Math.max(0, tenths);
        setChanged();
    }

    /** Debug: set a feeding phase's banked feeding directly. */
    public void debugFed(ColonyPhase of, long tenths) {
        // Any phase other than the first two sets the Phase 3 counter.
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
    /** Anger of single units over torn veins. */
    private final ColonyVeinAnger veinAnger = new ColonyVeinAnger();
    public ColonyVeinAnger veinAnger() { return veinAnger; }

    /** Where the spores are growing (see {@link ColonySporeSpots}). */
    private final ColonySporeSpots sporeSpots = new ColonySporeSpots();
    public ColonySporeSpots sporeSpots() { return sporeSpots; }

    /** Biomass held back while saving for a sub-core (see {@link ColonySubCores}). */
    public long biomassKeptForSubCore() { return subCores.savingFor(this) ? ColonySubCores.cost() : 0; }

    /** Spend {@code tenths} only if the sub-core reserve stays untouched. */
    public boolean spendBiomassBeyondSubCore(long tenths) {
        // For example, with 500 tenths held and a sub-core reserve of 400, a 150-tenth spend is
        // refused because 150 plus 400 exceeds 500.
        return biomass.tenths() >= tenths + biomassKeptForSubCore() && spendBiomass(tenths);
    }

    /** Force the tank to an exact amount. Runtime spends use {@link #spendBiomass}. */
    public void setBiomass(long tenths) {
        // Marks the entity changed so the forced amount is saved.
        biomass.set(tenths);
        setChanged();
    }

    /** Take a purchase's price. False when the core cannot afford it - see {@link ColonyBiomass#spend}. */
    public boolean spendBiomass(long tenths) {
        // A refused spend leaves the entity clean.
        if (!biomass.spend(tenths)) return false;
        setChanged();
        return true;
    }

    /**
     * Feed the core living matter: earns it as fed matter and shows particles and a sound.
     * Returns whether it ate.
     */
    public boolean feed(ItemStack stack) {
        // Anything that is not living matter, and any call off the server, is refused before
        // anything is earned.
        if (!ColonyBiomass.isLivingMatter(stack) || !(level instanceof ServerLevel serverLevel)) {
            return false;
        }
        // Each item in the stack earns the per-food amount as fed matter, so a stack of ten earns
        // ten times perFood.
        eatFromColony(ColonyBiomass.perFood() * stack.getCount());

        // Particles come from just above the block centre, using a single item of the eaten stack.
        Vec3 mouth = Vec3.atCenterOf(worldPosition);
        serverLevel.sendParticles(
            new ItemParticleOption(ParticleTypes.ITEM, stack.copyWithCount(1)),
            mouth.x, mouth.y + 0.6, mouth.z, 6, 0.25, 0.15, 0.25, 0.05);
        // Pitch varies between 0.9 and 1.1.
        serverLevel.playSound(null, worldPosition, ModSounds.CORE_DEVOUR, SoundSource.BLOCKS,
            0.8F, 0.9F + serverLevel.random.nextFloat() * 0.2F);
        return true;
    }

    /** Eat items picked up from infested ground, earning biomass at the ground-item rate. */
    private void eatGround(ItemStack stack) {
        // Unlike feed, this earns at the infested-ground rate under GROUND_ITEMS, so it never
        // stamps the feeding time that feedingStalled measures from.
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
        // The filter keeps other kinds of jobs from entering the queue through this method.
        if (level == null || !(ColonyInitialSphere.isJob(job) || ColonyMaintenance.isShellJob(job))) return;
        jobQueue.add(job, level.getGameTime());
        setChanged();
    }

    /** Cancel a live, unclaimed initial-sphere job. */
    public void retireInitialSphereJob(ColonyJob job, String trace) {
        // Claimed or finished jobs are left alone, so a unit already working on one is not pulled
        // off it.
        if (level == null || job.state().isTerminal() || job.claim() != null
            || !ColonyInitialSphere.isJob(job)) return;
        jobQueue.cancel(job.id(), level.getGameTime(), trace);
        setChanged();
    }

    /** Cancel a live, unclaimed shell job. */
    public void retireShellJob(ColonyJob job, String trace) {
        // Same rule as for sphere jobs: only live, unclaimed shell jobs are cancelled.
        if (level != null && !job.state().isTerminal() && job.claim() == null
            && ColonyMaintenance.isShellJob(job)) {
            jobQueue.cancel(job.id(), level.getGameTime(), trace);
            setChanged();
        }
    }

    /** Cancel every live job targeting {@code kind}. */
    public void retireInitialSphereJobs(ResourceLocation kind) {
        // Matches only by target id, so claimed jobs of that kind are cancelled too, unlike
        // retireInitialSphereJob.
        if (level == null) return;
        for (ColonyJob job : jobQueue.snapshot()) {
            if (!job.state().isTerminal() && kind.equals(job.targetId())) {
                jobQueue.cancel(job.id(), level.getGameTime(), "Initial sphere stage was physically fulfilled");
            }
        }
        // The entity is marked changed even when no job matched.
        setChanged();
    }

    /** See {@link ColonyMaintenance}. */
    private final ColonyMaintenance maintenance = new ColonyMaintenance();
    public ColonyMaintenance maintenance() { return maintenance; }
    /**
     * Holds salvage records of colony room blocks; isColonyRoomBlock consults it before the
     * storage room's plan.
     */
    private final ColonyRoomSalvage roomSalvage = new ColonyRoomSalvage();
    /** Temporary ways requested by the colony. */
    private final ColonyTemporaryWays temporaryWays = new ColonyTemporaryWays();
    private final ColonyReinforcements reinforcements = new ColonyReinforcements();
    private final ColonyStructureLoot structureLoot = new ColonyStructureLoot();
    public ColonyStructureLoot structureLoot() { return structureLoot; }

    /**
     * Like the other add methods here, it queues only jobs its subsystem recognises and needs a
     * level for the timestamp.
     */
    public void addStructureLootJob(ColonyJob job) {
        if (level != null && ColonyStructureLoot.isJob(job)) {
            jobQueue.add(job, level.getGameTime());
            setChanged();
        }
    }

    public ColonyReinforcements reinforcements() { return reinforcements; }
    /**
     * A null unit does nothing, since growLinked skips null entities.
     */
    public void spawnReinforcement(@Nullable Entity unit, BlockPos where) {
        if (level instanceof ServerLevel serverLevel) growLinked(serverLevel, unit, where);
    }
    public ColonyTemporaryWays temporaryWays() { return temporaryWays; }
    @Nullable
    public RoomBounds storageRoomBounds() { return storageRoom == null ? null : storageRoom.bounds(); }
    /**
     * Queues only jobs ColonyTemporaryWays recognises, stamped with the current game time.
     */
    public void addTemporaryWayJob(ColonyJob job) {
        if (level != null && ColonyTemporaryWays.isJob(job)) { jobQueue.add(job, level.getGameTime()); setChanged(); }
    }
    public ColonyRoomSalvage roomSalvage() { return roomSalvage; }
    /** The stockpile saved for the heart's death. */
    private final ColonyStockpile stockpile = new ColonyStockpile();
    public ColonyStockpile stockpile() { return stockpile; }
    /** Upgrades granted to the Grafting Root. */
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

    /**
     * Unlike retireShellJob, claimed grove jobs are cancelled as well; only finished ones are
     * skipped.
     */
    public void cancelGroveJob(ColonyJob job, String trace) {
        if (level != null && ColonyGrove.isJob(job) && !job.state().isTerminal()) {
            jobQueue.cancel(job.id(), level.getGameTime(), trace);
            setChanged();
        }
    }

    /** Whether {@code position} is part of the storage room's plan. */
    public boolean isPlannedRoomPosition(BlockPos position) {
        // True when any planned placement of the storage room sits at the position, whatever its
        // state.
        return storageRoom != null
            && ColonyStructurePlanner.roomPlacementsAt(storageRoom, position).length > 0;
    }

    /**
     * Builds a fresh list on each call, so callers such as roomsOtherThan may edit it without
     * touching the colony.
     */
    public List<ColonyRoomProject> rooms() {
        ArrayList<ColonyRoomProject> all = new ArrayList<>(1);
        if (storageRoom != null) {
            all.add(storageRoom);
        }
        return all;
    }
    /** Cached item counts across the shared storage. */
    private final Map<Item, Integer> storageCache = new HashMap<>();
    /**
     * While set, serverTick returns at once, so the whole colony stands still; it is not saved.
     */
    private boolean showcaseStill;
    /**
     * Counts gardener waves grown: 0 none, 1 the Phase 1 wave, 2 also the Phase 2 wave; serverTick
     * grows a missing wave while the phase number is above this count, up to Incubation.
     */
    private int earlyGardeners;

    @Nullable
    public ColonyRoomProject room(ColonyRoomType type) {
        for (ColonyRoomProject room : rooms()) {
            if (room.type() == type) return room;
        }
        return null;
    }

    /**
     * Drops the given project by identity or by matching id from a fresh room list.
     */
    public java.util.List<ColonyRoomProject> roomsOtherThan(ColonyRoomProject project) {
        java.util.List<ColonyRoomProject> others = rooms();
        others.removeIf(room -> room == project || room.id().equals(project.id()));
        return others;
    }

    /**
     * A damaged room still counts as standing; any other state, or null, does not.
     */
    public static boolean roomStands(@Nullable ColonyRoomProject room) {
        return room != null && (room.state() == RoomConstructionState.COMPLETE
                || room.state() == RoomConstructionState.DAMAGED);
    }

    @Nullable
    public ColonyRoomProject buildingRoom() {
        // Returns the storage room only while it is still being grown.
        return storageRoom != null && !roomStands(storageRoom) ? storageRoom : null;
    }

    private final ColonyRoomGrower roomGrower = new ColonyRoomGrower();

    public ColonyRoomGrower roomGrower() {
        return roomGrower;
    }

    /**
     * True while the heart is out; revive clears it just before hatching again.
     */
    private boolean hatched;
    /**
     * The stage the heart hatched in, clamped to 3 through 5 on load and 0 when not hatched; heart
     * bonuses and the stage of a revival's hatch are taken from it.
     */
    private int hatchedIn;

    /** The hatched heart's entity id, or null. */
    private UUID heartId;
	/** Whether the heart's crew has been grown. */
	private boolean heartCrewGrown;
    /** Times the heart has been rebuilt. */
    private int rebuilds;
    /** Whether the colony is over after its heart died. */
    private boolean colonyOver;
    /**
     * Game time at which the dead colony revives; 0 means no revival is pending and a negative
     * value means it is set from now on the next tick.
     */
    private long revivesAt;
    /**
     * Game time at which the SubCores' grace for the colony's units ends; 0 means no grace is
     * running.
     */
    private long withersAt;

    /**
     * Configured seconds are turned to ticks and then scaled by the difficulty setting.
     */
    public static long reviveTicks() {
        return ColonyDifficulty.revivalTicks(
                ColonyConfig.ticks(
                        ColonyConfig.REVIVE_SECONDS));
    }

    public ColonySubCores subCores() {
        return subCores;
    }

    public ColonyCarcasses carcasses() {
        return carcasses;
    }
    /** The Ascended Tree's growth stage. */
    private final ColonyTreeStage treeStage = new ColonyTreeStage();

    public ColonyTreeStage treeStage() {
        return treeStage;
    }
    /** Phase 8 guardians. */
    private final ColonyPhase8Creatures phase8Creatures = new ColonyPhase8Creatures();

    private final ColonyBloom bloom = new ColonyBloom();

    public ColonyBloom bloom() {
        return bloom;
    }

    public boolean awakeningDue() {
        return bloom.awakeningDue();
    }

    public ColonyPhase8Creatures phase8Creatures() {
        return phase8Creatures;
    }

    private final ColonyTreelessLogs treelessLogs = new ColonyTreelessLogs();

    public ColonyTreelessLogs treelessLogs() {
        return treelessLogs;
    }

    /** The standing SubCore count as last synced to the client. */
    private int clientSubCores;

    /**
     * Saves without this key count as a crash site when they were initialized.
     */
    private boolean crashSite;

    /**
     * Counts every hatch, including each rebirth after a revival.
     */
    private int hatchings;

    public long revivesAt() {
        return revivesAt;
    }

    public long withersAt() {
        return withersAt;
    }

	/**
	 * Saved as is; loading infers 1 for older saves that recorded partial shell progress.
	 */
	private int shellGeometryVersion = 2;
	/**
	 * A sorted set, so the saved array keeps a stable order; loading keeps only indices inside the
	 * current shell blueprint.
	 */
	private final Set<Integer> deferredShellPlacements = new TreeSet<>();

    /**
     * Only carried through save and load here.
     */
    private int roadProgress;

    /**
     * Replaced wholesale by the loaded network in loadAdditional.
     */
    private ColonyRoadNetwork roadNetwork = new ColonyRoadNetwork();
    /**
     * The build job id read from older saves; dropOldWork cancels it and then clears this.
     */
    @Nullable
    private UUID oldRoomBuildJob;
    /**
     * Set on every load, so the first 20-tick step after it cancels open jobs for work the colony
     * no longer does.
     */
    private boolean oldWorkToDrop;

    private final ColonyGrove grove =
            new ColonyGrove();

    public ColonyGrove grove() {
        return grove;
    }

    /**
     * MIN_VALUE marks the cache as stale; otherwise refreshStorageCache reuses it for 20 ticks.
     */
    private long storageCacheTick = Long.MIN_VALUE;

    /**
     * Built lazily from the seat the first time the shell is checked.
     */
    private List<ColonyStructurePlanner.ShellPlacement> shellBlueprint;

    private List<BlockPos> roadBlueprint;

    /** Set while the core block is being moved, so the block swap is not taken for a removal. */
    public static boolean moving;

    /**
     * Home position, dimension and world mark read from the last loaded tag; lookForPaste compares
     * them against the current place once and then clears them.
     */
    @Nullable
    private BlockPos pastedHome;
    @Nullable
    private String pastedDimension;
    @Nullable
    private UUID pastedWorld;
    private boolean pasteLooked;

    public CoreBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.CORE, pos, state);
    }

    public net.minecraft.core.BlockPos seat() {
        // Falls back to the block position until a move sets a seat, so the colony's anchor stays
        // where it was founded when the block moves.
        return seat != null ? seat : worldPosition;
    }

    public boolean movedFromSeat() {
        // False before any move and after moving back onto the seat.
        return seat != null && !seat.equals(worldPosition);
    }

    public boolean moveCoreTo(net.minecraft.server.level.ServerLevel server, BlockPos to,
                              BlockState leaveBehind) {
        BlockPos from = worldPosition;
        // Refuses a move onto the same position, outside the build height, or onto bedrock.
        if (from.equals(to) || server.isOutsideBuildHeight(to)
                || server.getBlockState(to).is(Blocks.BEDROCK)) return false;
        // Only the block entity registered at the old position may move, so a stale reference
        // cannot move the core.
        if (server.getBlockEntity(from) != this) return false;

        // The first move records where the colony was founded; later moves keep that seat.
        if (seat == null) seat = from.immutable();
        BlockState state = getBlockState();
        // The static flag marks the block swap as a move while it runs, and the finally block
        // clears it even if a setBlock call throws.
        moving = true;
        try {
            // The old block is replaced first; then this instance's position is rewritten through
            // the accessor and the same instance is set at the target, keeping all its colony
            // state.
            server.setBlock(from, leaveBehind, 3);
            ((BlockEntityPositionAccessor) (Object) this)
                    .obriRo$setWorldPosition(to.immutable());
            server.setBlock(to, state, 3);
            server.setBlockEntity(this);
        } finally {
            moving = false;
        }
        setChanged();
        // Sends the block at the new position to clients.
        server.sendBlockUpdated(to, state, state, 3);
        ObriRoMod.LOGGER.info("Core of {}: moved from {} to {} (its seat {})",
                coreId, from.toShortString(), to.toShortString(), seat.toShortString());
        return true;
    }

    @Override
    public void setLevel(Level newLevel) {
        // Keeps the loaded-core index in step: the core leaves the old server level's index before
        // the switch and joins the new one's after it.
        if (level instanceof ServerLevel oldLevel) {
            LoadedCoreIndex.unregister(oldLevel, this);
        }
        super.setLevel(newLevel);
        if (newLevel instanceof ServerLevel serverLevel) {
            LoadedCoreIndex.register(serverLevel, this);
        }
    }

    @Override
    public void setRemoved() {
        // Also drops the shared storage data kept for this core.
        if (level instanceof ServerLevel serverLevel) LoadedCoreIndex.unregister(serverLevel, this);
        SharedStorage.invalidate(this);
        super.setRemoved();
    }

    /**
     * Runs on every server tick in a fixed order. A colony that is over only takes lost SubCores,
     * withers, revives, ticks its dead veins and bloom, and checks breaches each second; a living
     * one ages, digests every 20 ticks and runs its subsystems, with more planning every 100
     * ticks.
     */
    public static void serverTick(Level level, BlockPos pos, BlockState state, CoreBlockEntity core) {
        if (!(level instanceof ServerLevel serverLevel)) {
            return;
        }

        // Showcase mode freezes everything, paste detection included.
        if (core.showcaseStill) return;
        // Paste detection retries each tick until the chunk's entities are loaded, then runs once
        // per load.
        if (!core.pasteLooked) core.lookForPaste(serverLevel);
        if (core.colonyOver) {
            core.takeSubCoresLostAway(serverLevel);
            core.witherWhenDue(serverLevel);
            core.reviveWhenDue(serverLevel);
            serverLevel.getProfiler().push("cc:deadVeins");
            core.deadVeins.tick(core, serverLevel);
            serverLevel.getProfiler().pop();
            core.bloom.overTick(core, serverLevel);
            // Breaches are still looked at once a second while the colony is over.
            if (serverLevel.getGameTime() % 20L == 0L) core.breaches.tick(core, serverLevel);
            return;
        }

        serverLevel.getProfiler().push("cc:deadVeins");
        core.deadVeins.tick(core, serverLevel);
        serverLevel.getProfiler().pop();
        // Runs before initialization, so a core carrying a withered colony's id starts out under a
        // new one.
        core.renewIdentityOfDeadColony(serverLevel);
        core.takeSubCoresLostAway(serverLevel);
        core.closeUsedContainers(serverLevel);
        CoreChunkResidency.get(serverLevel).ensure(serverLevel, core);
        // The first tick of a new core sets the colony up; a loaded core keeps its saved flag.
        if (!core.initialized) core.initializeColony();
        // Saturates at the maximum instead of overflowing.
        if (core.ageTicks < Long.MAX_VALUE) {
            core.ageTicks += 1L;
        }
        if (serverLevel.getGameTime() % 20L == 0L) {
            core.digest();
        }
        serverLevel.getProfiler().push("cc:roots");
        core.coreRoots.tick(core, serverLevel);
        serverLevel.getProfiler().pop();
        // Claims are anchored at the seat, not at the block's current position.
        core.claims.ensureStart(core.seat());
        serverLevel.getProfiler().push("cc:survey");
        core.resourceSurvey.tick(serverLevel, core.seat(), core.claims);
        serverLevel.getProfiler().pop();
        serverLevel.getProfiler().push("cc:sense");
        core.worldSense.tick(serverLevel, core.seat(), core.claims);
        serverLevel.getProfiler().pop();
        // Reputation lapses, anger cools and the timed phase moves are checked on every tick.
        core.expireReputation(serverLevel.getGameTime());
        core.calmAnger(serverLevel);
        core.processTimedTransitions();

        // Puts the block's stage property back in line when it differs, for instance after a load,
        // a move or a hatch.
        if (core.lookOutOfStep()) {
            core.showStage(serverLevel);
        }
        serverLevel.getProfiler().push("cc:respawns");
        core.phaseOneRespawns.tick(core, serverLevel);
        serverLevel.getProfiler().pop();

        serverLevel.getProfiler().push("cc:fires");
        core.fires.tick(core, serverLevel);
        serverLevel.getProfiler().pop();
        serverLevel.getProfiler().push("cc:lava");
        core.lava.tick(core, serverLevel);
        serverLevel.getProfiler().pop();

        serverLevel.getProfiler().push("cc:subCores");
        core.subCores.tick(core, serverLevel);
        serverLevel.getProfiler().pop();
        if (serverLevel.getGameTime() % 20L == 0L) core.weather.tick(core, serverLevel);

        serverLevel.getProfiler().push("cc:carcasses");
        core.carcasses.tick(core, serverLevel);
        serverLevel.getProfiler().pop();
        // Offset by 10 ticks from the once-a-second work, so vein filling runs on different ticks
        // from it.
        if (serverLevel.getGameTime() % 20L == 10L) {
            serverLevel.getProfiler().push("cc:veinFill");
            core.veinFill.tick(core, serverLevel);
            serverLevel.getProfiler().pop();
        }

        // spawnPhaseTwo guards itself with a flag, so calling it every tick from Incubation on
        // spawns that population once.
        if (core.phase.number() >= ColonyPhase.INCUBATION.number()) core.spawnPhaseTwo(serverLevel);
        // Through Incubation, a missing gardener wave is grown at most once a second; for example
        // in Incubation with earlyGardeners at 1, the Phase 2 wave is grown.
        if (core.phase.number() <= ColonyPhase.INCUBATION.number()
                && core.earlyGardeners < core.phase.number()
                && serverLevel.getGameTime() % 20L == 0L) {
            core.growEarlyGardeners(serverLevel);
        }
        if (serverLevel.getGameTime() % 20L == 0L) {
            ColonyChunkTickets.look(core, serverLevel);
            serverLevel.getProfiler().push("cc:population");
            core.population.tick(core, serverLevel);
            serverLevel.getProfiler().pop();
            core.breaches.tick(core, serverLevel);
            SporeRules.whipTendrils(core, serverLevel);
            serverLevel.getProfiler().push("cc:rivals");
            RivalInfections.watch(core, serverLevel);
            RivalInfections.sweep(core, serverLevel);
            serverLevel.getProfiler().pop();
            serverLevel.getProfiler().push("cc:phase8");
            core.phase8Creatures.tick(core, serverLevel);
            serverLevel.getProfiler().pop();
            // The roof turret is tried only from Phase 3 on and only once the shell is complete.
            if (core.phase.number() >= 3 && !core.roofTurretInstalled
                    && core.isInitialShellComplete()) {
                core.growRoofTurret(serverLevel);
            }
            core.updateWantedList();
            core.maintainJobQueue(serverLevel.getGameTime());
            // Old work is dropped on the first 20-tick step after a load.
            if (core.oldWorkToDrop) core.dropOldWork(serverLevel.getGameTime());
        }

        if (serverLevel.getGameTime() % 20L == 0L) core.temporaryWays.noteUse(core, serverLevel);

        // Every 100 ticks: the heart check, a forced storage refresh and the planners.
        if (serverLevel.getGameTime() % 100L == 0L) {
            // A hatched heart that vanished without dying is handled as a death, and the rest of
            // this tick is skipped.
            if (core.heartLost(serverLevel)) {
                core.heartDied(serverLevel);
                return;
            }
            // Forced so the planners that follow read current stock.
            core.refreshStorageCache(true);
            if (core.sporeSpots.tick(serverLevel)) core.setChanged();
            core.maintenance.plan(core);
            core.roomSalvage.plan(core);
            core.subCores.plan(core, serverLevel);
            // Spreading moves on to Seeding once enough SubCore Trees stand and enough biomass is
            // held.
            if (core.phase == ColonyPhase.SPREADING && core.subCores.standing() >= phase7SubCores()
                    && core.biomass.tenths() >= phase7Biomass()) {
                core.enterSeeding();
            }
            core.treeStage.plan(core, serverLevel);
            core.phase8Creatures.plan(core, serverLevel);
            core.bloom.plan(core, serverLevel);
            ColonyMiasmaBiome.plan(core, serverLevel);
            core.treelessLogs.plan(core, serverLevel);
            core.stockpile.plan(core);
            core.crafterUpgrades.plan(core);
            core.grove.plan(core);
            core.temporaryWays.plan(core);
            serverLevel.getProfiler().push("cc:reinforcements");
            core.reinforcements.tick(core, serverLevel);
            serverLevel.getProfiler().pop();

            core.structureLoot.plan(core);

            // Awakening needs its fed goal and a complete shell; Revelation then needs full roots
            // and the hatching biomass, and both checks can pass on the same tick.
            if (core.phase == ColonyPhase.AWAKENING && core.phase3Fed >= phase3FeedGoal()
                    && core.isInitialShellComplete()) {
                core.enterPhase(ColonyPhase.REVELATION);
            }
            if (core.phase == ColonyPhase.REVELATION && core.hatchingReady()) {
                core.enterPhase(ColonyPhase.HATCHING);
            }

            // Marks the entity changed every 100 ticks whatever happened.
            core.setChanged();
        }
        serverLevel.getProfiler().push("cc:glow_pods");
        core.glowPods.tick(core, serverLevel);
        serverLevel.getProfiler().pop();
        serverLevel.getProfiler().push("cc:structure");
        core.continueStructureWork();
        serverLevel.getProfiler().pop();
        // Rooms grow only once the colony is revealed.
        if (core.phase.revealed()) {
            serverLevel.getProfiler().push("cc:rooms");
            core.roomGrower.tick(core, serverLevel);
            serverLevel.getProfiler().pop();
        }
        if (core.phase.revealed() && serverLevel.getGameTime() % 20L == 0L) {
            core.maintainStorageRoom(serverLevel);
            // Road work runs every 100 ticks, nested inside the 20-tick check, and only while
            // revealed.
            if (serverLevel.getGameTime() % 100L == 0L) core.maintainRoadWork();
        }

        serverLevel.getProfiler().push("cc:bloom");
        core.bloom.tick(core, serverLevel);
        serverLevel.getProfiler().pop();
    }

    /**
     * Sets up a new colony once, on the server: Development entered at the current age, roots
     * started and the Phase 1 population spawned.
     */
    public void initializeColony() {
        if (initialized || !(level instanceof ServerLevel serverLevel)) return;
        initialized = true;
        phase = ColonyPhase.DEVELOPMENT;
        phaseEnteredAge = ageTicks;
        coreRoots.start(this, serverLevel);
        spawnPhaseOne(serverLevel);
        setChanged();
    }

    public ColonyPhase phase() { return phase; }

    public boolean colonyStarted() { return initialized; }

    /** A core still carrying the id of a withered colony takes a fresh id and starts over. */
    private void renewIdentityOfDeadColony(ServerLevel level) {
        // Asks the level's withering record whether this id died; only then does the core take a
        // new id.
        if (!ColonyWithering.get(level).died(coreId)) {
            return;
        }
        // Kept for the log line after the id is replaced.
        UUID dead = coreId;
        coreId = UUID.randomUUID();
        setChanged();
        ObriRoMod.LOGGER.info("Core at {} held the id of a colony that withered ({}): it starts as a new colony ({})",
                seat().toShortString(), dead, coreId);
    }
	/** The reason given for the last rebuild after a paste. */
	private String rebuiltAfterPaste = "";

    public String rebuiltAfterPaste() { return rebuiltAfterPaste; }

    /** Once entities are loaded, checks whether the core was pasted elsewhere and rebuilds it if so. */
    private void lookForPaste(ServerLevel server) {
        // Returns without setting pasteLooked, so the check repeats on later ticks until the
        // chunk's entities are loaded.
        if (!server.areEntitiesLoaded(ChunkPos.asLong(worldPosition))) {
            return;
        }
        // From here on this load has been looked at, whatever the result.
        pasteLooked = true;
        BlockPos home = pastedHome;
        String dimension = pastedDimension;
        UUID world = pastedWorld;
        // The pasted markers are consumed, so they are compared only once per load.
        pastedHome = null;
        pastedDimension = null;
        pastedWorld = null;
        UUID here = ColonyPasteRecovery.worldMark(server.getServer());
        // Reasons are tried in order: a different position, then a different dimension, then a
        // different world mark; a missing value never counts as different.
        String why = home != null && !home.equals(worldPosition) ? "moved from " + home.toShortString()
                : dimension != null && !dimension.equals(server.dimension().location().toString())
                ? "brought from " + dimension
                : world != null && here != null && !world.equals(here) ? "brought from another world" : null;
        // Only a started colony that is not over is rebuilt, and only while paste recovery is
        // switched on.
        if (why != null && initialized && !colonyOver && ColonyPasteRecovery.on()) {
            rebuildAfterPaste(server, why);
        }
    }

	/**
	 * Gardener roles cycled by index; three gardeners get cutter, harvester, cutter.
	 */
	public static final List<WorkerRole> PHASE_ONE_ROLES = List.of(
		WorkerRole.TREE_CUTTER, WorkerRole.HARVESTER);

	/**
	 * Rebuilds the colony after this core was pasted somewhere: a fresh
	 * identity, cleared respawn memories, and the population of every phase
	 * reached so far spawned again.
	 */
	public void rebuildAfterPaste(ServerLevel server, String why) {
		// Kept for the log line after the id is replaced.
		UUID old = coreId;
		coreId = UUID.randomUUID();
		// the old colony's memories went with the old ids
		reinforcements.load(new CompoundTag());
		// Respawn bookkeeping is reset by loading an empty tag, like the reinforcements just
		// above.
		phaseOneRespawns.load(new CompoundTag());
		worms.afterPaste(server.getGameTime());
		carcasses.afterPaste();
		subCores.afterPaste();
		phase8Creatures.afterPaste();
		// A colony still in Development gets the full Phase 1 spawn with respawn registration;
		// later colonies get a brute, a barge, the top turret only if unhatched, and gardeners
		// grown without registration.
		if (phase == ColonyPhase.DEVELOPMENT) {
			spawnPhaseOne(server);
		}
		else {
			growLinked(server, ModEntities.BRUTE.create(server), seat().offset(3, 1, 0));
			growLinked(server, ModEntities.BARGE.create(server), seat().offset(-3, 1, 0));
			if (!hatched) spawnLinked(server, ModEntities.TURRET.create(server), seat().above());
			// Gardeners alternate three blocks south and north of the seat, one block further east
			// per pair: index 0 at (0,1,3), 1 at (0,1,-3), 2 at (1,1,3).
			int gardeners = ColonyConfig.get(ColonyConfig.PHASE1_WORKERS);
			for (int index = 0; index < gardeners; index++)
				growLinked(server, gardener(server, PHASE_ONE_ROLES, index),
					seat().offset(index / 2, 1, index % 2 == 0 ? 3 : -3));
			// Marks the Phase 1 wave as grown so serverTick does not grow it again.
			earlyGardeners = 1;
		}
		// Each later phase's population flag is cleared so its spawn runs again.
		if (phase.number() >= ColonyPhase.INCUBATION.number()) {
			phaseTwoPopulationSpawned = false;
			spawnPhaseTwo(server);
		}
		if (phase.number() >= ColonyPhase.AWAKENING.number()) {
			phaseThreePopulationSpawned = false;
			spawnPhaseThree(server);
		}
		if (phase.revealed()) {
			phaseFourPopulationSpawned = false;
			spawnPhaseFour(server);
		}
		// The roof turret is grown again by serverTick once its conditions hold.
		roofTurretInstalled = false;
		// A hatched colony gets a new heart in the same stage, with the SubCore and tree boosts
		// and a new crew.
		if (hatched) {
			CoreHeartEntity heart = CoreHeartEntity.hatch(server, this, hatchedIn, false);
			heartId = heart == null ? null : heart.getUUID();
			subCores.boostHeart(this);
			treeStage.boostHeart(this);
			// the heart's crew is grown again for the new heart
			heartCrewGrown = false;
			growHeartCrew(server);
		}
		// Shown by rebuiltAfterPaste as the reason for the last rebuild.
		rebuiltAfterPaste = why;
		setChanged();
		ObriRoMod.LOGGER.info(
			"Core at {} was pasted ({}): it rebuilds its colony from the blocks as a new colony ({}, was {}) in {}{}",
			seat().toShortString(), why, coreId, old, phase.component().getString(),
			hatched ? (heartId != null ? ", its heart out again" : ", its heart could not be added") : "");
	}

	/** Ticks spent in the current phase. */
	public long ticksInPhase() {
		// Both ages count from the core's own ticks, so sleeping skips count too.
		return ageTicks - phaseEnteredAge;
	}

	public long ageTicks() {
		return ageTicks;
	}

	/** Advances the colony's age by skipped ticks, saturating at the maximum. */
	public void addSleepingTicks(long skipped) {
		// The min keeps the sum from overflowing: when ageTicks is within skipped of the maximum,
		// the result saturates at Long.MAX_VALUE.
		if (skipped <= 0L) return;
		ageTicks = Math.min(Long.MAX_VALUE - skipped, ageTicks) + skipped;
		setChanged();
	}

	/** Called when a unit that belongs to this colony dies. */
	public void onLinkedUnitDeath(Entity entity) {
		// The heart's death ends the colony; the other unit records are not touched.
		if (entity instanceof CoreHeartEntity) {
			if (level instanceof ServerLevel server) heartDied(server);
			return;
		}
		// Worms and mites leave no death record here.
		if (entity instanceof CoreWormEntity) {
			return;
		}
		if (entity instanceof CoreMiteEntity) {
			return;
		}
		// A SubCore death slows revival unless it died from withering.
		if (entity instanceof CoreSubCoreEntity) {
			subCoreDied(entity.getUUID(), !ColonyWithering.withering(entity));
			return;
		}
		// A growth still growing a unit stands for that unit, using its unborn type and id; a
		// growth with no unborn id changes nothing.
		if (entity instanceof CoreGrowthEntity growth) {
			EntityType<?> type = growth.unbornType();
			UUID id = growth.unbornId();
			if (type == ModEntities.SUB_CORE) {
				if (id != null) subCoreDied(id, true);
				return;
			}
			if (type != null && id != null) {
				phaseOneRespawns.died(this, type, id);
				// Guards of a SubCore are reported to the SubCores; other units to reinforcements
				// with the growth's position.
				if (!subCores.guards(id)) reinforcements.died(this, type, growth.blockPosition());
				else subCores.guardDied(this, id);
			}
			return;
		}
		// Any other unit first gives up its claimed job, then updates the SubCore, respawn and
		// reinforcement records.
		onCarrierLost(entity);
		subCores.unitDied(this, entity.getUUID());
		phaseOneRespawns.died(this, entity);
		// A unit that guards a SubCore is reported there instead of to reinforcements.
		if (!subCores.guards(entity.getUUID())) reinforcements.died(this, entity);
		else subCores.guardDied(this, entity.getUUID());
		// before phase 4, requests made by the dead unit are dropped
		if (phase.number() < 4
			&& wanted.removeIf(request -> request.requester() != null
				&& request.requester().id().equals(entity.getUUID())))
			setChanged();
	}

	/**
	 * Hands the replacement to the population with the first flag set; whether it grows comes from
	 * grows, which is false only for a turret on the block above the seat.
	 */
	public void introducePhaseOneReplacement(ServerLevel level, Entity entity, BlockPos pos) {
		population.introduce(this, level, entity, pos, true, grows(entity, pos));
	}

	/**
	 * Same as a Phase 1 replacement but with the first flag cleared and an extra true flag.
	 */
	public void introduceCarriedOverRespawn(ServerLevel level, Entity entity, BlockPos pos) {
		population.introduce(this, level, entity, pos, false, grows(entity, pos), true);
	}

	public int storedXp() {
		return storedXp;
	}

	public boolean hatched() {
		return hatched;
	}

	public int hatchedIn() {
		return hatchedIn;
	}

	public boolean crashSite() {
		return crashSite;
	}

	public void markCrashSite() {
		crashSite = true;
		setChanged();
	}

	public boolean colonyOver() {
		return colonyOver;
	}

	public int hatchings() {
		return hatchings;
	}

	public int rebuilds() {
		return rebuilds;
	}

	public @Nullable CoreHeartEntity heart() {
		// Resolves the saved id on each call; an unloaded or dead heart gives null, which
		// heartLost treats as gone.
		return heartId != null && level instanceof ServerLevel server
			&& server.getEntity(heartId) instanceof CoreHeartEntity heart && heart.isAlive()
			? heart : null;
	}

	/** The requests whose target count is not yet in stock. */
	public List<ColonyRequest> wantedRequests() {
		// Filters by current stored count, so a request leaves this list once stock reaches its
		// target while staying in wanted.
		return wanted.stream().filter(r -> requestProgress(r) < r.targetCount()).toList();
	}

	/** How much of the requested item is stored. */
	public int requestProgress(ColonyRequest request) {
		// The item is looked up by the request's id and counted across shared storage.
		return requestStock(BuiltInRegistries.ITEM.get(request.itemId()));
	}

	private int requestStock(Item item) {
		return countStored(item);
	}

	public List<ColonyJob> colonyJobs() {
		return jobQueue.snapshot();
	}

	/** Enqueues a maintenance job. */
	public void addMaintenanceJob(ColonyJob job) {
		// Queues only jobs ColonyMaintenance recognises as maintenance.
		if (level != null && ColonyMaintenance.isJob(job)) {
			jobQueue.add(job, level.getGameTime());
			setChanged();
		}
	}

	/** Cancels a maintenance, stockpile or temporary-way job that is not yet finished. */
	public void cancelJob(ColonyJob job, String reason) {
		// Covers three job kinds only; finished jobs and jobs of other kinds are ignored.
		if (level != null && (ColonyMaintenance.isJob(job) || ColonyStockpile.isJob(job) || ColonyTemporaryWays.isJob(job))
			&& !job.state().isTerminal()) {
			jobQueue.cancel(job.id(), level.getGameTime(), reason);
			setChanged();
		}
	}

	/** True when any request for the item is not yet met. */
	public boolean hasUnfulfilledRequestFor(Item item) {
		ResourceLocation id = BuiltInRegistries.ITEM.getKey(item);
		// A request counts while its item's stock is below its own target.
		return wanted.stream().anyMatch(request ->
			request.itemId().equals(id) && requestProgress(request) < request.targetCount());
	}

	/**
	 * The highest target among all requests for the item, or 0 when none; targets from several
	 * requesters do not add up.
	 */
	public int desiredStock(Item item) {
		ResourceLocation id = BuiltInRegistries.ITEM.getKey(item);
		return wanted.stream()
			.filter(request -> request.itemId().equals(id))
			.mapToInt(ColonyRequest::targetCount)
			.max()
			.orElse(0);
	}

	/**
	 * The first shared storage location holding at least one of the item, in the order
	 * SharedStorage lists them.
	 */
	public Optional<BlockPos> storageSource(Item item) {
		if (level instanceof ServerLevel serverLevel) {
			return SharedStorage.locations(serverLevel, this).stream()
				.filter(location -> SharedStorage.count(location.container(), item) > 0)
				.map(SharedStorage.StorageLocation::pos)
				.findFirst();
		}
		return Optional.empty();
	}

	public Optional<BlockPos> storageDestination(ItemStack stack) {
		// Returns empty for an empty stack or off the server.
		if (!(level instanceof ServerLevel serverLevel) || stack.isEmpty()) return Optional.empty();
		// without a storage room, a revealed core takes cargo into itself until five slots are full
		if (phase.revealed() && storageRoom == null && fullCoreSlotCount() < 5
			&& SharedStorage.canInsert(this, stack))
			return Optional.of(seat());
		// Otherwise the first shared location that can take the stack.
		return SharedStorage.locations(serverLevel, this).stream()
			.filter(location -> SharedStorage.canInsert(location.container(), stack))
			.map(SharedStorage.StorageLocation::pos)
			.findFirst();
	}

	/** Whether the entity is close enough to the core to be heard. */
	private boolean heard(Entity entity) {
		// Mobs use the report range; other entities must be within four blocks, as 16 is a squared
		// distance to the seat's centre.
		return entity instanceof Mob mob
			? withinReportRange(mob)
			: entity.distanceToSqr(seat().getX() + 0.5, seat().getY() + 0.5, seat().getZ() + 0.5) <= 16.0;
	}

	/**
	 * Within four blocks of the seat, or within twelve when the unit has been
	 * stuck for at least 600 ticks.
	 */
	public boolean withinReportRange(Mob unit) {
		double distance = unit.distanceToSqr(Vec3.atCenterOf(seat()));
		// Squared distances: 16 is four blocks, 144 is twelve.
		if (distance <= 16.0) return true;
		UnitMind mind = UnitMind.peek(unit);
		// The wider range needs the unit's mind to report at least 600 stuck ticks; a unit with no
		// mind never gets it.
		return distance <= 144.0 && mind != null && level != null
			&& mind.stuckTicks(level.getGameTime()) >= 600L;
	}

	public int freeStorageSlots() {
		// Counts empty slots across every shared storage location; off the server it is 0.
		if (!(level instanceof ServerLevel server)) return 0;
		int free = 0;
		for (SharedStorage.StorageLocation location : SharedStorage.locations(server, this)) {
			Container container = location.container();
			for (int slot = 0; slot < container.getContainerSize(); slot++)
				if (container.getItem(slot).isEmpty()) free++;
		}
		return free;
	}

	/**
	 * Where to unload the cargo: the first stack that is not kept decides, then
	 * any stack at all; with no destination, the seat.
	 */
	public BlockPos storageDestination(Container cargo) {
		// Two passes: the first skips kept stacks so the destination suits cargo that will really
		// be deposited, the second takes any stack; a single-item copy tests placement.
		for (boolean skipKept : new boolean[]{true, false})
			for (int s = 0; s < cargo.getContainerSize(); s++) {
				ItemStack stack = cargo.getItem(s);
				if (stack.isEmpty()) continue;
				if (skipKept && depositKeeps(stack)) continue;
				Optional<BlockPos> destination = storageDestination(stack.copyWithCount(1));
				if (destination.isPresent()) return destination.get();
			}
		// With no destination for any stack, the seat is returned.
		return seat();
	}

	public boolean depositKeeps(ItemStack stack) {
		// A stack is kept while its item is bulk surplus.
		return bulkSurplus(stack.getItem());
	}

	/** True when the cargo is not empty and every stack in it is kept. */
	public boolean keepsOnly(Container cargo) {
		// Empty cargo is never called kept-only.
		if (cargo.isEmpty()) return false;
		for (int s = 0; s < cargo.getContainerSize(); s++) {
			ItemStack stack = cargo.getItem(s);
			if (!stack.isEmpty() && !depositKeeps(stack)) return false;
		}
		return true;
	}

	/** The shared storage container at the position, or null if it is not loaded or not shared. */
	private Container storageAt(BlockPos pos) {
		// Returns null off the server, for a null or unloaded position, and where no shared
		// location stands.
		if (!(level instanceof ServerLevel serverLevel) || pos == null
			|| !level.hasChunkAt(pos)) return null;
		return SharedStorage.locations(serverLevel, this).stream()
			.filter(location -> location.pos().equals(pos))
			.map(SharedStorage.StorageLocation::container)
			.findFirst()
			.orElse(null);
	}

	private boolean canReach(Entity unit, BlockPos pos) {
		// Also false for a null or unloaded position and for units not linked to this core.
		return ownsUnit(unit) && pos != null && level.hasChunkAt(pos)
			&& storageInReach(unit, pos);
	}

	/**
	 * Within 4.5 blocks, or within six when the unit has been stuck for 600
	 * ticks or has aimed at this position for 1200 ticks.
	 */
	public boolean storageInReach(Entity unit, BlockPos pos) {
		double distance = unit.distanceToSqr(Vec3.atCenterOf(pos));
		// 20.25 and 36 are the squares of 4.5 and six blocks.
		if (distance <= 20.25) return true;
		UnitMind mind = UnitMind.peek(unit);
		// A unit with no mind only gets the 4.5-block reach.
		if (distance <= 36.0 && mind != null && level != null) {
			long now = level.getGameTime();
			UnitMind.Thought thought = mind.current();
			// Either the unit has been stuck for 600 ticks, or its current thought has aimed at
			// this very position for 1200.
			return mind.stuckTicks(now) >= 600L
				|| thought != null && pos.equals(thought.target())
					&& now - thought.since() >= 1200L;
		}
		return false;
	}

	/** Containers shown open by the colony, with the game time at which they close. */
	private final Map<BlockPos, Long> openContainers = new HashMap<>();

	public void showContainerUse(BlockPos pos) {
		// Only chests and barrels away from the seat are shown open, and only in loaded chunks.
		if (!(level instanceof ServerLevel server) || pos.equals(seat()) || !server.hasChunkAt(pos)) return;
		BlockState state = server.getBlockState(pos);
		boolean chest = state.getBlock() instanceof ChestBlock;
		boolean barrel = state.getBlock() instanceof BarrelBlock;
		if (!chest && !barrel) return;
		// already open: only the closing time is renewed
		if (openContainers.put(pos.immutable(), server.getGameTime() + 20L) != null) return;
		if (chest) {
			server.blockEvent(pos, state.getBlock(), 1, 1);
			server.playSound(null, pos, SoundEvents.CHEST_OPEN,
				SoundSource.BLOCKS, 0.5F, server.random.nextFloat() * 0.1F + 0.9F);
		} else {
			// Barrels show open through their block state; chests through a block event.
			server.setBlock(pos, state.setValue(BarrelBlock.OPEN, true), 3);
			server.playSound(null, pos, SoundEvents.BARREL_OPEN,
				SoundSource.BLOCKS, 0.5F, server.random.nextFloat() * 0.1F + 0.9F);
		}
	}

	public boolean containerShownOpen(BlockPos pos) {
		// True until closeUsedContainers closes the container.
		return openContainers.containsKey(pos);
	}

	private void closeUsedContainers(ServerLevel server) {
		// Runs every tick; entries whose closing time has passed are closed and removed, and
		// unloaded positions are simply dropped.
		if (openContainers.isEmpty()) return;
		long now = server.getGameTime();
		openContainers.entrySet().removeIf(entry -> {
			if (entry.getValue() > now) return false; // still in use
			BlockPos pos = entry.getKey();
			if (!server.hasChunkAt(pos)) return true;
			BlockState state = server.getBlockState(pos);
			// The closing event and sound mirror showContainerUse; a barrel is closed only if
			// still open.
			if (state.getBlock() instanceof ChestBlock) {
				server.blockEvent(pos, state.getBlock(), 1, 0);
				server.playSound(null, pos, SoundEvents.CHEST_CLOSE,
					SoundSource.BLOCKS, 0.5F, server.random.nextFloat() * 0.1F + 0.9F);
			} else if (state.getBlock() instanceof BarrelBlock
				&& state.getValue(BarrelBlock.OPEN)) {
				server.setBlock(pos, state.setValue(BarrelBlock.OPEN, false), 3);
				server.playSound(null, pos, SoundEvents.BARREL_CLOSE,
					SoundSource.BLOCKS, 0.5F, server.random.nextFloat() * 0.1F + 0.9F);
			}
			return true;
		});
	}

	/** Whether a unit in this core's level is linked to this core. */
	public boolean ownsUnit(Entity unit) {
		// The unit must be in the same level and resolve to this very instance, so units of
		// another core are refused.
		if (unit == null || unit.level() != level || !(level instanceof ServerLevel server))
			return false;
		return unit instanceof CoreLinked linked
			&& linked.obriRo$getCore(server).orElse(null) == this;
	}

	/** Moves one worker's whole inventory to a nearby idle colleague, only if all of it fits. */
	public boolean handoffWorkerCargo(CoreWorkerEntity from, CoreWorkerEntity to) {
		// Both workers must be linked here, alive, within two blocks of each other and without
		// targets; the receiver must hold no job and the giver must carry something.
		if (from == to || !ownsUnit(from) || !ownsUnit(to)
			|| from.distanceToSqr(to) > 4D || !from.isAlive() || !to.isAlive()
			|| from.getTarget() != null || to.getTarget() != null
			|| from.inventory().isEmpty() || claimedJob(to).isPresent()) return false;
		ColonyJob job = claimedJob(from).orElse(null);
		// Only an item job can travel along with the cargo.
		if (job != null && job.type() != ColonyJobType.ITEM) return false;
		Item jobItem = job == null ? null : BuiltInRegistries.ITEM.get(job.itemId());

		// fill a copy of the receiver's inventory first
		SimpleContainer simulation = new SimpleContainer(to.inventory().getContainerSize());
		// The receiver's inventory is copied item by item so the trial fill leaves the real one
		// untouched.
		for (int slot = 0; slot < simulation.getContainerSize(); slot++) simulation.setItem(slot,
			to.inventory().getItem(slot).copy());
		boolean[] moved = new boolean[from.inventory().getContainerSize()];
		int jobCount = 0;
		boolean any = false;
		for (int slot = 0; slot < from.inventory().getContainerSize(); slot++) {
			ItemStack stack = from.inventory().getItem(slot);
			if (stack.isEmpty()) continue;
			// A stack that does not fully fit in the copy aborts the whole handoff, leaving both
			// inventories unchanged.
			if (!simulation.addItem(stack.copy()).isEmpty()) return false;
			any = true;
			moved[slot] = true;
			// Counts how much of the job's item moves, to record it before the claim changes
			// hands.
			if (jobItem != null && stack.is(jobItem)) jobCount += stack.getCount();
		}
		if (!any) return false;
		// The carried count is recorded before the claim moves, so the job's in-transit count
		// matches the cargo.
		if (job != null) {
			recordCarriedCargo(from, job, jobCount);
			// A refused handoff returns before any item moves.
			if (!jobQueue.handoff(job.id(), actorFor(from), actorFor(to), level.getGameTime(), 6_000L))
				return false;
		}
		// Only after the claim has moved is the filled copy written back and the giver's moved
		// slots emptied.
		for (int slot = 0; slot < simulation.getContainerSize(); slot++) to.inventory().setItem(slot,
			simulation.getItem(slot));
		for (int slot = 0; slot < moved.length; slot++) if (moved[slot])
			from.inventory().setItem(slot, ItemStack.EMPTY);
		setChanged();
		return true;
	}

	/** Takes up to the maximum of the item from the first reachable shared storage that has it. */
	public ItemStack takeStoredNear(Entity unit, Item item, int maximum) {
		if (!(level instanceof ServerLevel serverLevel)) return ItemStack.EMPTY;
		for (SharedStorage.StorageLocation location : SharedStorage.locations(serverLevel, this)) {
			// Unreachable storage is skipped, so the result can be empty while other storage holds
			// the item.
			if (!canReach(unit, location.pos())) continue;
			ItemStack stack = SharedStorage.take(location.container(), item, maximum);
			if (!stack.isEmpty()) {
				// The container is shown in use and the cache invalidated only when something was
				// taken.
				UnitContainerUse.used(unit, this, location.pos());
				invalidateStorageCache();
				setChanged();
				return stack;
			}
		}
		return ItemStack.EMPTY;
	}

    /**
     * When free shared slots fall to this number or fewer, bulk items are kept only where they fit
     * into partial stacks.
     */
    public static final int BULK_FREE_SLOTS = 2;
    /**
     * Three stacks of 64; the surplus limit for dirt-like blocks and cobblestone.
     */
    public static final int STOCKPILE_KEEP = 192;
    /**
     * Ticks after a first refused inventory access before a repeat marks the player hostile.
     */
    private static final long ACCESS_COOLDOWN = 60L;
    public static final String ACCESS_DENIED = "You do not have access to this block";

    /** Accounts for cargo a unit carries beyond what its job has recorded. */
    public void recordCarriedCargo(Entity unit, ColonyJob job, int carried) {
        // Nothing happens unless the unit carries more than the job already has in transit.
        if (level == null || job == null || carried <= job.inTransitCount()) return;
        // For example, carrying 20 against 12 in transit makes 8 additional; what the queue
        // recovers from stranded cargo is subtracted and the rest is recorded as a new pickup.
        int additional = carried - job.inTransitCount();
        int recovered = jobQueue.recoverStranded(job.id(), actorFor(unit), additional,
                unit.blockPosition(), level.getGameTime());
        recordJobPickup(unit, job.id(), additional - recovered, unit.blockPosition());
        if (recovered > 0) setChanged();
    }

    /** The unit gives up on the job it has claimed; the job is cancelled. */
    public void abandonJob(Entity unit, UUID jobId, String reason) {
        // Only the unit's own active claim with this id can be abandoned.
        if (level == null || claimedJob(unit).filter(job -> job.id().equals(jobId)).isEmpty()) return;
        UnitMind.failed(unit, "Abandoned a job: " + reason);
        jobQueue.cancel(jobId, level.getGameTime(), reason);
        setChanged();
    }

    /** A carrying unit died: its claimed job goes back to the board. */
    public void onCarrierLost(Entity unit) {
        // A dead holder of a temporary-way job is first offered to temporaryWays; if it does not
        // take the case, the claim is released like any other.
        claimedJob(unit).ifPresent(job -> {
            if (ColonyTemporaryWays.isJob(job)) {
                if (temporaryWays.holderDied(this, job, unit)) return;
                releaseJob(unit, job.id(), "Its holder died on its way, away from the step; back on the board");
                return;
            }
            releaseJob(unit, job.id(), "Carrier died; cargo dropped at its location");
        });
    }

    /** Files a request for a unit, recording the unit as requester. Before
     *  the colony is revealed the unit must be within hearing of the Core. */
    public boolean submitItemRequest(Entity requester, Item item, int count,
                                     ColonyRequest.Priority priority, String reason) {
        // Refuses units not linked here, a null item and counts below one.
        if (!ownsUnit(requester) || item == null || count < 1) return false;
        // Before the reveal the unit must also be within hearing of the Core.
        if (!phase.revealed() && !heard(requester)) return false;
        // The request is filed with the unit as requester, so its death can remove it.
        ensureRequest(item, count, priority, reason, actorFor(requester));
        return true;
    }

    /** Files a request for the colony as a whole, on a unit's word. */
    public boolean submitColonyRequest(Entity requester, Item item, int count,
                                       ColonyRequest.Priority priority, String reason) {
        if (!ownsUnit(requester) || item == null || count < 1) return false;
        if (!phase.revealed() && !heard(requester)) return false;
        // Filed without a requester, so the Core's own actor stands behind its jobs.
        ensureRequest(item, count, priority, reason);
        return true;
    }

    /** The work order a unit is currently carrying out, if any. */
    public Optional<ColonyJob> claimedJob(Entity assignee) {
        ColonyActor actor = actorFor(assignee);
        // Without a level, time 0 is used for the lookup.
        long now = level == null ? 0L : level.getGameTime();
        return jobQueue.activeJobFor(actor, now);
    }

    /** Claims the next job the unit is able to do. */
    public Optional<ColonyJob> claimNextJob(Entity assignee, Predicate<ColonyJob> capability) {
        return claimNextJob(assignee, capability, null);
    }

    /**
     * Maintains the queue, renews a claim the unit already holds, and otherwise searches with the
     * capability, narrowed to remote jobs for a unit out of hearing before the reveal; claims last
     * 6000 ticks.
     */
    public Optional<ColonyJob> claimNextJob(Entity assignee, Predicate<ColonyJob> capability,
                                            Comparator<ColonyJob> preference) {
        if (!ownsUnit(assignee) || capability == null) return Optional.empty();
        // A unit out of hearing before the reveal only gets remote work.
        var allowed = remoteEarly(assignee)
                ? capability.and(this::remotelyAssignable) : capability;
        ColonyActor actor = actorFor(assignee);
        long now = level.getGameTime();
        // Maintenance runs before the lookup so expired claims are settled first.
        jobQueue.maintain(now);
        // A keep-working loop must not forfeit work it already holds.
        Optional<ColonyJob> existing = jobQueue.activeJobFor(actor, now);
        // Renewal must succeed; a held job that cannot be renewed falls through to a fresh search.
        if (existing.isPresent() && jobQueue.renewClaim(existing.get().id(), actor, now, 6000L)) {
            setChanged();
            return existing;
        }
        // Skip the search unless the job asks allow another look (ColonyJobAsks).
        if (!jobAsks.mayLook(assignee, capability, now, () -> jobAskSignature(assignee))) return Optional.empty();
        // The optional preference orders the candidates; null leaves the queue's own order.
        Optional<ColonyJob> claimed = jobQueue.claimNext(actor, now, 6000L, allowed, preference);
        if (claimed.isPresent()) {
            // Telling jobAsks the unit found work resets its waiting.
            jobAsks.found(assignee);
            chimeJobTaken(assignee);
            setChanged();
        }
        return claimed;
    }

    /** Tracks when idle units may look for work again (ColonyJobAsks). */
    private final ColonyJobAsks jobAsks = new ColonyJobAsks();

    /** What a unit's re-asks are keyed to: the open board, whether it is
     *  limited to remote work, storage changes, and what it holds and carries. */
    private long jobAskSignature(Entity assignee) {
        // Folds open-board count, the remote flag, the storage change counter, held item
        // identities and each carried stack into one number with a times-31 hash, so a change in
        // any of them normally gives a new signature.
        long signature = jobQueue.openings();
        signature = signature * 31 + (remoteEarly(assignee) ? 1 : 0);
        signature = signature * 31 + storageChanges;
        if (assignee instanceof LivingEntity living) {
            signature = signature * 31 + System.identityHashCode(living.getMainHandItem().getItem());
            signature = signature * 31 + System.identityHashCode(living.getOffhandItem().getItem());
        }
        if (assignee instanceof CoreLaborer laborer) {
            var pack = laborer.inventory();
            for (int s = 0; s < pack.getContainerSize(); s++) {
                var stack = pack.getItem(s);
                // A carried stack counts as its item's identity hash times 64 plus its count, so
                // three oak logs and four differ.
                signature = signature * 31 + (stack.isEmpty() ? 0
                        : (long) System.identityHashCode(stack.getItem()) * 64 + stack.getCount());
            }
        }
        return signature;
    }

    /** Counts storage changes; part of the re-ask signature. */
    private long storageChanges;

    private final ColonySourceSearches sourceSearches = new ColonySourceSearches();

    public ColonySourceSearches sourceSearches() { return sourceSearches; }

    private long lastJobChimeAt = Long.MIN_VALUE;
    private int jobChimes;

    /** How many chimes have sounded for jobs taken by units. */
    public int jobChimes() { return jobChimes; }

    /** Plays a chime when a worker, brute or barge takes a job, at most once every 10 ticks. */
    private void chimeJobTaken(Entity assignee) {
        // Only workers, brutes and barges chime, and only on the server.
        if (!(level instanceof ServerLevel server)
                || !(assignee instanceof CoreWorkerEntity
                || assignee instanceof CoreBruteEntity
                || assignee instanceof CoreBargeEntity)) return;
        long now = server.getGameTime();
        // A time behind the last chime still chimes; otherwise chimes come at least 10 ticks
        // apart.
        if (lastJobChimeAt != Long.MIN_VALUE && now >= lastJobChimeAt && now - lastJobChimeAt < 10L) return;
        lastJobChimeAt = now;
        jobChimes++;
        server.playSound(null, worldPosition, SoundEvents.NOTE_BLOCK_PLING.value(), SoundSource.BLOCKS, 0.6F, 1.0F);
    }

    /** Whether the unit is limited to remote work: the colony is not yet
     *  revealed and the unit has not heard the Core. */
    private boolean remoteEarly(Entity assignee) {
        // True only before the reveal, for a unit that is not within hearing.
        return !phase.revealed() && !heard(assignee);
    }

    // Jobs a unit out of hearing may take before the reveal.
    private boolean remotelyAssignable(ColonyJob job) {
        // Shell jobs count as remote only until the initial sphere is complete.
        return isFeedOrder(job) || ColonyGrove.isJob(job) || ColonyInitialSphere.isJob(job)
                || (initialSphere.stage() != ColonyInitialSphere.Stage.COMPLETE
                        && ColonyMaintenance.isShellJob(job));
    }

    /** Whether pending work this unit could do is held back until it is at the Core. */
    public boolean awaitsAtCore(Entity assignee, Predicate<ColonyJob> capability) {
        // Only a linked unit that is restricted to remote work can be held back.
        if (!ownsUnit(assignee) || !remoteEarly(assignee)) return false;
        return jobQueue.snapshot().stream()
                .anyMatch(job -> job.state() == ColonyJobState.PENDING
                        && !remotelyAssignable(job) && capability.test(job));
    }

    /** Whether this unit may take this job only at the Core. */
    public boolean takenOnlyAtCore(Entity assignee, ColonyJob job) {
        return remoteEarly(assignee) && !remotelyAssignable(job);
    }

    public void renewJobClaim(Entity assignee, UUID jobId) {
        // A renewal the queue refuses leaves the entity clean.
        if (level != null && jobQueue.renewClaim(jobId, actorFor(assignee), level.getGameTime(), 6000L)) {
            setChanged();
        }
    }

    /**
     * A pickup the queue accepts marks the unit as having worked.
     */
    public int recordJobPickup(Entity assignee, UUID jobId, int amount, BlockPos position) {
        if (level == null) return 0;
        int accepted = jobQueue.recordPickup(jobId, actorFor(assignee), amount, position, level.getGameTime());
        if (accepted > 0) { UnitMind.worked(assignee); setChanged(); }
        return accepted;
    }

    /**
     * A delivery the queue accepts marks the unit as having worked.
     */
    public int recordJobDelivery(Entity assignee, UUID jobId, int amount, BlockPos position) {
        if (level == null) return 0;
        int accepted = jobQueue.recordDelivery(jobId, actorFor(assignee), amount, position, level.getGameTime());
        if (accepted > 0) { UnitMind.worked(assignee); setChanged(); }
        return accepted;
    }

    /**
     * Progress the queue accepts marks the unit as having worked.
     */
    public int advanceJob(Entity assignee, UUID jobId, int amount, BlockPos position) {
        if (level == null) return 0;
        int accepted = jobQueue.advanceProgress(jobId, actorFor(assignee), amount, position, level.getGameTime());
        if (accepted > 0) { UnitMind.worked(assignee); setChanged(); }
        return accepted;
    }

    public void releaseJob(Entity assignee, UUID jobId, String reason) {
        // Only a claim held by this unit is released, and then the unit's mind records the
        // failure.
        if (level != null && jobQueue.releaseClaim(jobId, actorFor(assignee), level.getGameTime(), reason)) {
            UnitMind.failed(assignee, "Gave up a job: " + reason);
            setChanged();
        }
    }

    /** Whether hostile marking is on for this colony. */
    public boolean hostileMarking() {
        return hostileMarking;
    }

    public void setHostileMarking(boolean on) {
        // Turning marking off stops new marks and makes recorded hostility read as lapsed, but
        // keeps the records.
        hostileMarking = on;
        setChanged();
    }

    /**
     * Whether this player is hostile to the colony: every survival player is
     * before the reveal, afterwards only one with recorded hostility.
     */
    public boolean isPlayerHostile(Player player) {
        // Creative and spectator players are never hostile.
        if (player.isCreative() || player.isSpectator()) return false;
        if (!phase.revealed()) return true;
        return hasRecordedHostility(player);
    }

    /** Mobs that attacked the colony, with the time their grudge lapses. */
    private final Map<UUID, Long> aggressors = new HashMap<>();

    /** How long a mob's grudge lasts, in ticks. */
    private static long aggressorMemory() {
        // Configured seconds turned into ticks.
        return ColonyConfig.ticks(ColonyConfig.MOB_GRUDGE_SECONDS);
    }

    /** Remaining calm-down ticks per angered player. */
    private final Map<UUID, Integer> angryAt = new HashMap<>();
    /**
     * Calm-down ticks for anger at everyone; reset with each new anger and counted down only while
     * no player is seen.
     */
    private int universalAnger;
    /**
     * The period of calmAnger, and the ticks taken off each timer each time it runs.
     */
    private static final int ANGER_CHECK_TICKS = 20;

    /**
     * Samples between the configured bounds in seconds and returns ticks; a maximum below the
     * minimum is raised to it.
     */
    private static int angerTime(RandomSource random) {
        int min = ColonyConfig.get(ColonyConfig.ANGER_CALM_MIN_SECONDS);
        int max = Math.max(min, ColonyConfig.get(ColonyConfig.ANGER_CALM_MAX_SECONDS));
        return TimeUtil.rangeOfSeconds(min, max).sample(random);
    }

    /** Records an attack on a unit (victim) or on the colony itself (no
     *  victim): players anger the Core, other mobs are remembered as
     *  aggressors, and idle guards near the victim may turn on the attacker. */
    public void recordAggressor(LivingEntity attacker, @Nullable LivingEntity victim) {
        recordAggressor(attacker, victim, false);
    }

    private void recordAggressor(LivingEntity attacker, @Nullable LivingEntity victim,
                                 boolean viaOwner) {
        // Ignored with no level, when the attacker is the victim, and for attackers linked to this
        // core.
        if (level == null || attacker == victim || ownsUnit(attacker)) return;
        if (attacker instanceof Player p) {
            if (p.isCreative() || p.isSpectator()) return;
            // Hitting a unit and mining the colony each have their own setting.
            if (!ColonyConfig.get(
                    victim != null ? ColonyConfig.ANGER_WHEN_HIT
                            : ColonyConfig.ANGER_WHEN_MINED)) return;
            angerAt(p, viaOwner);
        } else {
            // Non-player attackers are remembered by id until the grudge time ends.
            aggressors.put(attacker.getUUID(), level.getGameTime() + aggressorMemory());
        }
        // Idle guards near the victim take the attacker as target if targeting
        // allows it and either the victim or the guard can see it.
        boolean victimSees = victim != null && ColonySight.sees(victim, attacker);
        // Guards are searched within 32 blocks of the victim; workers and units already holding a
        // target are skipped.
        if (victim != null && level instanceof ServerLevel server) {
            for (var guard : server.getEntitiesOfClass(Mob.class,
                    victim.getBoundingBox().inflate(32),
                    g -> g.isAlive() && ownsUnit(g)
                            && !(g instanceof CoreWorkerEntity)
                            && g.getTarget() == null)) {
                // A guard joins only if targeting allows it and either the victim saw the attacker
                // or the guard may choose it itself.
                if (CoreTargeting.shouldAttack(guard, attacker)
                        && (victimSees || ColonySight.mayChoose(guard, attacker))) {
                    guard.setTarget(attacker);
                }
            }
        }
        // A pet's owner is held responsible too.
        if (attacker instanceof OwnableEntity pet
                && pet.getOwner() instanceof LivingEntity owner && owner != attacker) {
            // The owner is recorded with viaOwner set, so the message names the pet; the owner
            // differing from the attacker ends the recursion.
            recordAggressor(owner, victim, true);
        }
    }

    /** Is this mob a remembered aggressor right now? Expired entries are
     *  removed here. */
    public boolean isAggressor(LivingEntity target) {
        // Expired entries are dropped only when looked up here.
        Long until = aggressors.get(target.getUUID());
        if (until == null || level == null) return false;
        // An entry lapsing at the current tick still counts; it is removed once its time has
        // passed.
        if (until < level.getGameTime()) {
            aggressors.remove(target.getUUID());
            return false;
        }
        return true;
    }

    private void angerAt(Player player, boolean viaOwner) {
        angerAt(player, viaOwner ? "Your pet attacked the colony."
                : "You attacked the colony.");
    }

    public void angerAtForVeins(Player player) {
        // Creative and spectator players are not angered by torn veins.
        if (level == null || player.isCreative() || player.isSpectator()) return;
        angerAt(player, "You tore at the colony's veins.");
    }

    private void angerAt(Player player, String why) {
        if (level == null) return;
        // Each anger resets both the player's timer and the universal timer; the log line and
        // shriek come only for a player not already angered.
        boolean newly = !angryAt.containsKey(player.getUUID());
        angryAt.put(player.getUUID(), angerTime(level.random));
        universalAnger = angerTime(level.random);
        setChanged();
        if (!newly) return;
        ObriRoMod.LOGGER.info("Core at {}: angry at {} ({})",
                seat().toShortString(), player.getName().getString(), why);
        level.playSound(null, worldPosition, SoundEvents.SCULK_SHRIEKER_SHRIEK,
                SoundSource.HOSTILE, 1f, 0.7f);
    }

    public boolean isAngryAt(Player player) {
        // Returns false while nobody is on the anger list, even under universal anger.
        if (level == null || angryAt.isEmpty()
                || player.isCreative() || player.isSpectator()) return false;
        // Under the universalAnger game rule, anyone counts while universal calm ticks remain.
        return angryAt.containsKey(player.getUUID())
                || (universalAnger > 0
                    && level.getGameRules().getBoolean(GameRules.RULE_UNIVERSAL_ANGER));
    }

    /** Whether the colony, or this unit over torn veins, is angry at the player. */
    public boolean irritatedBy(Player player, @Nullable Mob unit) {
        // Vein anger is per unit, so only the given unit's own grudge counts.
        return isAngryAt(player) || (unit != null && veinAnger.angersUnit(player, unit));
    }

    public Map<UUID, Integer> angryPlayers() {
        // A read-only view of the live map, so it reflects later changes.
        return Collections.unmodifiableMap(angryAt);
    }

    public int universalAngerTicks() {
        return universalAnger;
    }

    /** Forgives a dead player when the forgiveDeadPlayers rule is on. */
    public void playerDied(Player player) {
        // Forgiveness needs the forgiveDeadPlayers rule; both colony anger and vein anger are
        // cleared.
        if (level == null || !level.getGameRules().getBoolean(GameRules.RULE_FORGIVE_DEAD_PLAYERS)) return;
        veinAnger.forgive(player);
        if (angryAt.remove(player.getUUID()) != null) setChanged();
    }

    private void calmAnger(ServerLevel server) {
        // Runs every 20 ticks and only while someone is on the anger list.
        if (angryAt.isEmpty() || server.getGameTime() % ANGER_CHECK_TICKS != 0) return;
        GameRules rules = server.getGameRules();
        boolean forgiveDead = rules.getBoolean(GameRules.RULE_FORGIVE_DEAD_PLAYERS);
        boolean universal = rules.getBoolean(GameRules.RULE_UNIVERSAL_ANGER);
        // With no universal ticks left and dead players forgiven by rule, nothing here counts
        // down.
        if (universalAnger <= 0 && forgiveDead) return;
        // Scans every player only when universal anger is running or the game rule is on.
        boolean universalSight = (universalAnger > 0 || universal)
                && server.players().stream().anyMatch(p -> seenByColony(server, p));
        // Anger only wears off while the colony sees no one it could be angry at.
        if (universalAnger > 0 && !universalSight)
            universalAnger = Math.max(0, universalAnger - ANGER_CHECK_TICKS);
        // Per-player timers cool only when dead players are not forgiven, each only while that
        // player is unseen; under the universal rule, one seen player halts every timer.
        if (!forgiveDead) {
            Iterator<Map.Entry<UUID, Integer>> it = angryAt.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<UUID, Integer> entry = it.next();
                if ((universal && universalSight) || seenByColony(server, server.getPlayerByUUID(entry.getKey()))) continue;
                int remaining = entry.getValue() - ANGER_CHECK_TICKS;
                // For example 30 ticks left becomes 10, and the entry is dropped on the next
                // check.
                if (remaining <= 0) it.remove(); else entry.setValue(remaining);
            }
        }
        // Marks the entity changed on every pass that gets this far, even with no timer changed.
        setChanged();
    }

    /** Whether any colony unit has the player within its follow range and
     *  in line of sight. */
    private boolean seenByColony(ServerLevel server, @Nullable Player player) {
        // Null, dead, spectating and creative players are never seen.
        if (player == null || !player.isAlive() || player.isSpectator() || player.isCreative()) return false;
        // Linked units up to 96 blocks away are checked, each against its own follow range squared
        // and line of sight.
        for (Mob unit : server.getEntitiesOfClass(Mob.class, player.getBoundingBox().inflate(96),
                what -> what.isAlive() && ownsUnit(what))) {
            double range = unit.getAttributeValue(Attributes.FOLLOW_RANGE);
            if (unit.distanceToSqr(player) <= range * range && unit.hasLineOfSight(player))
                return true;
        }
        return false;
    }

    /** Whether the player's recorded hostility has not lapsed yet. */
    public boolean hasRecordedHostility(Player player) {
        if (!hostileMarking || player.isCreative() || player.isSpectator()) return false;
        // Uses overworld time, so the record lapses at the same moment in every dimension.
        return hostileUntil.getOrDefault(player.getUUID(), 0L) > globalTime(player);
    }

    /** Dome breach: the first offence is a warning; a repeat while warned
     *  marks the player hostile. */
    public boolean onDomeBreakAttempt(ServerPlayer player) {
        // Always returns true; it only decides between warning and marking.
        if (!hostileMarking || player.isCreative() || player.isSpectator()
                || !phase.revealed() || isPlayerHostile(player)) return true;
        long now = globalTime(player);
        long warned = warnedUntil.getOrDefault(player.getUUID(), 0L);
        // A second breach while the warning still runs marks the player; otherwise a one-day
        // warning starts.
        if (warned > now) {
            markHostile(player, "Ignored the Core's dome warning");
        } else {
            warnedUntil.put(player.getUUID(), now + WARNING_DURATION);
            broadcastWarning(player, "Do not break the dome. Do not try again.");
            setChanged();
        }
        return true;
    }

    /** Taking from storage: a hostile or already warned player is marked
     *  hostile, anyone else is warned. */
    public void onStorageTheft(ServerPlayer player, Item item, int amount) {
        // Zero or negative amounts are not theft.
        if (!hostileMarking || player.isCreative() || player.isSpectator()
                || !phase.revealed() || amount <= 0) return;
        // A player who is already hostile gets the hostility renewed.
        if (isPlayerHostile(player)) {
            markHostile(player, "Stole from colony storage");
            return;
        }
        long now = globalTime(player);
        if (warnedUntil.getOrDefault(player.getUUID(), 0L) > now) {
            markHostile(player, "Repeatedly stole from colony storage");
            return;
        }
        warnedUntil.put(player.getUUID(), now + WARNING_DURATION);
        // The warning names the amount and the item's display name.
        String itemName = new ItemStack(item).getHoverName().getString();
        broadcastWarning(player, "Return what you took from storage: " + amount + " " + itemName + ".");
        setChanged();
    }

    /** Room breach: the same warning and hostility flow as the dome. */
    public boolean onRoomBreakAttempt(ServerPlayer player) {
        // Always returns true, mirroring the dome breach flow with its own messages.
        if (!hostileMarking || player.isCreative() || player.isSpectator()
                || !phase.revealed() || isPlayerHostile(player)) return true;
        long now = globalTime(player);
        if (warnedUntil.getOrDefault(player.getUUID(), 0L) > now) {
            markHostile(player, "Damaged a completed colony room");
            return true;
        }
        warnedUntil.put(player.getUUID(), now + WARNING_DURATION);
        broadcastWarning(player, "Do not damage our rooms. Do not try again.");
        setChanged();
        return true;
    }

    /** Hitting a unit marks the player hostile once the colony is revealed. */
    public void onUnitAttacked(Player player) {
        // Before the reveal no mark is made; markHostile checks the reveal again.
        if (player.level().isClientSide || !phase.revealed()) return;
        markHostile(player, "Attacked a Core unit");
    }

    /** Hitting the Core angers it, and once revealed also marks the player hostile. */
    public void onCoreAttacked(Player player) {
        if (player.level().isClientSide) return;
        // Angers the Core through the mining path, as no victim is given.
        recordAggressor(player, null);
        if (phase.revealed()) markHostile(player, "Attacked the Core");
    }

    /** Mining the colony's flesh angers the Core. */
    public void onFleshMined(Player player) {
        if (player.level().isClientSide) return;
        recordAggressor(player, null);
    }

    /** Game time when each player's first refused access attempt happened. */
    private final Map<UUID, Long> deniedAccessAt = new HashMap<>();

    /** Refuses access to the inventory; a player who tries again 60 ticks or more
     *  after the first refusal is marked hostile. */
    public Component denyInventoryAccess(Player player) {
        // A first try, or a stored time in the future, starts the clock; a try 60 or more ticks
        // later clears it and records hostility directly; tries in between change nothing.
        long now = level == null ? 0L : level.getGameTime();
        Long first = deniedAccessAt.get(player.getUUID());
        if (first == null || now < first) {
            deniedAccessAt.put(player.getUUID(), now);
        } else if (now - first >= ACCESS_COOLDOWN) {
            deniedAccessAt.remove(player.getUUID());
            if (hostileMarking && !player.isCreative() && !player.isSpectator()) {
                recordHostility(player, "Tried to open the Core again");
            }
        }
        // The refusal text is returned in every case.
        return Component.literal("You do not have access to this block");
    }

    /**
     * Marks a player hostile once the colony is revealed, unless they are in
     * creative or spectator mode.
     */
    public void markHostile(Player player, String reason) {
        // Needs marking on, a revealed colony and a survival player.
        if (hostileMarking && phase.revealed() && !player.isCreative()
                && !player.isSpectator()) recordHostility(player, reason);
    }

    private void recordHostility(Player player, String reason) {
        // Each call extends hostility to three days from now and clears any warning; the log line
        // and shriek mark only a new hostility.
        if (!hostileMarking) return;
        long now = globalTime(player);
        boolean wasAlreadyHostile = hostileUntil.getOrDefault(player.getUUID(), 0L) > now;
        hostileUntil.put(player.getUUID(), now + HOSTILITY_DURATION);
        warnedUntil.remove(player.getUUID());
        if (!wasAlreadyHostile) {
            ObriRoMod.LOGGER.info("Core at {}: marked {} hostile ({})",
                    seat().toShortString(), player.getName().getString(), reason);
            if (level instanceof ServerLevel serverLevel) {
                serverLevel.playSound(null, worldPosition,
                        SoundEvents.SCULK_SHRIEKER_SHRIEK, SoundSource.HOSTILE, 1.0F, 0.7F);
            }
        }
        setChanged();
    }

    private void broadcastWarning(ServerPlayer player, String warning) {
        // Logged even off the server; then every linked living unit except growths and mites
        // roars, found by scanning all the level's entities.
        ObriRoMod.LOGGER.info("Core at {}: warned {} ({})",
                seat().toShortString(), player.getName().getString(), warning);
        if (!(level instanceof ServerLevel serverLevel)) return;
        List<LivingEntity> colonyUnits = new ArrayList<>();
        for (Entity entity : serverLevel.getAllEntities()) {
            if (entity instanceof LivingEntity living
                    && !(living instanceof CoreGrowthEntity)
                    && !(living instanceof CoreMiteEntity)
                    && living instanceof CoreLinked linked
                    && linked.obriRo$getCore(serverLevel).orElse(null) == this) {
                colonyUnits.add(living);
            }
        }
        for (LivingEntity unit : colonyUnits) {
            serverLevel.playSound(null, unit.blockPosition(), SoundEvents.RAVAGER_ROAR,
                    SoundSource.HOSTILE, 1.15F, 0.72F + unit.getRandom().nextFloat() * 0.12F);
        }
    }

    private static long globalTime(Player player) {
        // Overworld time when a server is known, otherwise the player's own level time.
        return player.getServer() == null ? player.level().getGameTime()
                : player.getServer().overworld().getGameTime();
    }

    /**
     * Moves a unit's carried items into the shared storage; what does not fit
     * stays with the unit.
     */
    public void depositFromUnit(Container unitInventory) {
        // Without a unit, the seat is the destination and no reach check is made.
        depositFromUnit(null, unitInventory);
    }

    /** Whether stored stock of this bulk item has reached its surplus limit, or
     *  storage is nearly full with no room left in partial stacks. */
    public boolean bulkSurplus(Item item) {
        // For example gravel has a limit of 64: 64 stored makes it surplus; with 30 stored it is
        // surplus only if two or fewer shared slots are free and no gravel stack has room.
        int limit = surplusLimit(item);
        if (limit < 0) return false;
        if (countStored(item) >= limit) return true;
        return freeStorageSlots() <= BULK_FREE_SLOTS && partStackRoom(item) <= 0;
    }

    /**
     * Room left in existing stacks of the item, each capped by both the item's and the container's
     * maximum stack size.
     */
    private int partStackRoom(Item item) {
        if (!(level instanceof ServerLevel server)) return 0;
        int room = 0;
        for (SharedStorage.StorageLocation location : SharedStorage.locations(server, this)) {
            Container container = location.container();
            for (int slot = 0; slot < container.getContainerSize(); slot++) {
                ItemStack stack = container.getItem(slot);
                if (stack.is(item)) {
                    room += Math.max(0, Math.min(stack.getMaxStackSize(), container.getMaxStackSize())
                            - stack.getCount());
                }
            }
        }
        return room;
    }

    /** Storage limit for cheap bulk materials, or -1 for items without one. */
    public static int surplusLimit(Item item) {
        // Dirt-like blocks keep three stacks.
        if (item == Items.DIRT || item == Items.COARSE_DIRT || item == Items.ROOTED_DIRT
                || item == Items.GRASS_BLOCK || item == Items.PODZOL
                || item == Items.MYCELIUM) {
            return STOCKPILE_KEEP;
        }
        if (item == Items.COBBLESTONE) return STOCKPILE_KEEP;
        // Other cheap stone and sand keep one stack.
        if (item == Items.GRAVEL || item == Items.SAND || item == Items.RED_SAND
                || item == Items.GRANITE || item == Items.DIORITE || item == Items.ANDESITE
                || item == Items.TUFF || item == Items.CALCITE
                || item == Items.COBBLED_DEEPSLATE
                || item == Items.NETHERRACK) return 64;
        return -1;
    }

    /** Discards surplus bulk items from a unit's cargo. */
    public void shedSurplus(Container cargo) {
        // Surplus stacks are deleted outright, not stored or dropped.
        boolean changed = false;
        for (int slot = 0; slot < cargo.getContainerSize(); slot++) {
            ItemStack stack = cargo.getItem(slot);
            if (stack.isEmpty() || !bulkSurplus(stack.getItem())) continue;
            cargo.setItem(slot, ItemStack.EMPTY);
            changed = true;
        }
        if (changed) cargo.setChanged();
    }

    public void depositFromUnit(@Nullable Entity unit, Container unitInventory) {
        if (!(level instanceof ServerLevel)) return;
        // With a unit, the destination comes from its cargo and must be within its reach.
        BlockPos destination = unit == null ? seat() : storageDestination(unitInventory);
        if (unit != null && !canReach(unit, destination)) return;
        Container destinationInventory = storageAt(destination);
        // A destination with no shared container ends the deposit.
        if (destinationInventory == null) return;
        // The destination comes first, then other shared storage within 4.5 blocks of the unit, so
        // overflow spreads into nearby containers.
        ArrayList<BlockPos> targets = new ArrayList<>(List.of(destination));
        ArrayList<Container> containers = new ArrayList<>(List.of(destinationInventory));
        if (unit != null) {
            for (SharedStorage.StorageLocation location : SharedStorage.locations((ServerLevel) level, this)) {
                if (!location.pos().equals(destination)
                        && unit.distanceToSqr(net.minecraft.world.phys.Vec3.atCenterOf(location.pos())) <= 20.25D) {
                    targets.add(location.pos());
                    containers.add(location.container());
                }
            }
        }
        dev.obriro.colony.job.ColonyJob claimed = unit == null ? null
                : claimedJob(unit).orElse(null);
        boolean movedAny = false;
        for (int slot = 0; slot < unitInventory.getContainerSize(); slot++) {
            ItemStack stack = unitInventory.getItem(slot);
            if (stack.isEmpty()) continue;
            // Room per stack: the whole stack for unlimited items, otherwise what the surplus
            // limit still allows, so with a limit of 64 and 50 stored, 14 go in.
            int limit = surplusLimit(stack.getItem());
            int room = limit < 0 ? stack.getCount()
                    : Math.max(0, limit - countStored(stack.getItem()));
            // When storage is nearly full, bulk items only fill partial stacks.
            if (limit >= 0 && freeStorageSlots() <= BULK_FREE_SLOTS) {
                room = Math.min(room, partStackRoom(stack.getItem()));
            }
            if (room <= 0) continue;
            Item item = stack.getItem();
            // Deposits of the item a claimed ITEM job asks for are recorded as deliveries to each
            // container that took them.
            boolean forJob = claimed != null
                    && claimed.type() == dev.obriro.colony.job.ColonyJobType.ITEM
                    && claimed.itemId() != null
                    && claimed.itemId().equals(net.minecraft.core.registries.BuiltInRegistries.ITEM
                    .getKey(item));
            ItemStack offer = stack.copyWithCount(Math.min(room, stack.getCount()));
            int handed = 0;
            for (int index = 0; index < containers.size() && !offer.isEmpty(); index++) {
                int before = offer.getCount();
                offer = SharedStorage.insert(containers.get(index), offer);
                int deposited = before - offer.getCount();
                if (deposited <= 0) continue;
                handed += deposited;
                if (unit != null) UnitContainerUse.used(unit, this, targets.get(index));
                if (forJob) recordJobDelivery(unit, claimed.id(), deposited, targets.get(index));
            }
            if (handed <= 0) continue;
            movedAny = true;
            // The stack is shrunk by what all containers took together.
            stack.shrink(handed);
            unitInventory.setItem(slot,
                    stack.isEmpty() ? ItemStack.EMPTY : stack);
        }
        // invalidateStorageCache bumps the change counter; putting it back when nothing moved
        // keeps units' ask signatures unchanged.
        long changesBefore = storageChanges;
        invalidateStorageCache();
        // Nothing moved: keep the storage change counter as it was.
        if (!movedAny) storageChanges = changesBefore;
        setChanged();
        unitInventory.setChanged();
    }

    /** Adds experience to the colony's store, capped at Integer.MAX_VALUE. */
    public void depositXp(int points) {
        if (points <= 0) return;
        // Adds in long arithmetic so the total caps at Integer.MAX_VALUE instead of wrapping.
        storedXp = (int) Math.min((long) Integer.MAX_VALUE, (long) storedXp + points);
        setChanged();
    }

    /** Deposits a unit's experience when it can reach the heart. */
    public void depositXpFromUnit(Entity unit, int points) {
        // The unit must be able to reach the seat.
        if (points <= 0 || !canReach(unit, seat())) return;
        depositXp(points);
    }

    /** Spends stored experience if enough is available. */
    public boolean consumeXp(int points) {
        // Non-positive amounts and amounts above the store are refused without change.
        if (points <= 0 || storedXp < points) return false;
        storedXp -= points;
        setChanged();
        return true;
    }

    public int countStored(final Item item) {
        // Off the server only the Core's own slots are counted.
        if (!(level instanceof ServerLevel)) {
            int count = 0;
            for (final ItemStack stack : items) {
                if (stack.is(item)) count += stack.getCount();
            }
            return count;
        }
        // On the server the totals come from the cache, rebuilt at most once per 20 ticks unless
        // invalidated.
        refreshStorageCache(false);
        return storageCache.getOrDefault(item, 0);
    }

    public boolean consumeStored(final Item item, final int amount) {
        if (!(level instanceof ServerLevel server)) return false;
        // SharedStorage decides across all shared containers; the cache is invalidated only on
        // success.
        boolean consumed = SharedStorage.consume(server, this, item, amount);
        if (consumed) {
            invalidateStorageCache();
            setChanged();
        }
        return consumed;
    }

    public ItemStack takeOneStored(final Item item) {
        if (!(level instanceof ServerLevel server)) return ItemStack.EMPTY;
        // Takes a single item from wherever shared storage holds it.
        Optional<SharedStorage.Withdrawal> withdrawal = SharedStorage.withdraw(server, this, item, 1);
        if (withdrawal.isEmpty()) return ItemStack.EMPTY;
        invalidateStorageCache();
        setChanged();
        return withdrawal.get().singleStack();
    }

    public ItemStack insertStored(final ItemStack stack) {
        // Returns the part that did not fit; the cache is invalidated even when nothing went in.
        if (!(level instanceof ServerLevel server)) return stack;
        ItemStack remainder = SharedStorage.insert(server, this, stack);
        invalidateStorageCache();
        setChanged();
        return remainder;
    }

    public boolean canInsertStored(final ItemStack stack) {
        return level instanceof ServerLevel server && SharedStorage.canInsert(server, this, stack);
    }

    public void setPhaseForDebug(ColonyPhase newPhase) {
        // Sets the age to where the phase would begin on timers: 0, the Phase 1 duration, or
        // Phases 1 and 2 together for every later phase.
        long debugAge = switch (newPhase) {
            case DEVELOPMENT -> 0;
            case INCUBATION -> developmentDuration();
            case AWAKENING, REVELATION, HATCHING, SPREADING, SEEDING, GUARDIANS,
                    RISING -> developmentDuration()
                    + incubationDuration();
        };
        ageTicks = debugAge;
        // Staying in the same phase only moves its start; otherwise the full phase change runs.
        if (phase == newPhase) {
            phaseEnteredAge = debugAge;
            setChanged();
        } else enterPhase(newPhase, debugAge);
    }

    public void advanceDaysForDebug(int days) {
        // Negative day counts add nothing.
        ageTicks += Math.max(0, days) * TICKS_PER_DAY;
        setChanged();
    }

    public void prepareStorageRoomForDebug() {
        // Fills empty Core slots with full cobblestone stacks until five are full, the count that
        // lets the storage room be planned, then stocks shared storage.
        if (!phase.revealed()) setPhaseForDebug(ColonyPhase.REVELATION);
        int filled = fullCoreSlotCount();
        for (int slot = 0; slot < items.size() && filled < 5; slot++) {
            if (items.get(slot).isEmpty()) {
                items.set(slot, new ItemStack(Items.COBBLESTONE, Items.COBBLESTONE.getDefaultMaxStackSize()));
                filled++;
            }
        }
        debugInsertStacks(Items.COBBLESTONE, 4);
        debugInsertStacks(Items.REDSTONE, 4);
        debugInsertStacks(Items.COBBLED_DEEPSLATE, 2);
        debugInsertStacks(Items.OAK_LOG, 3);
        debugInsertStacks(Items.COAL, 1);
        debugInsertStacks(Items.RAW_IRON, 2);
        depositXp(20);
        invalidateStorageCache();
        updateWantedList();
        setChanged();
    }

    private void debugInsertStacks(Item item, int stacks) {
        for (int index = 0; index < stacks; index++) {
            insertStored(new ItemStack(item, item.getDefaultMaxStackSize()));
        }
    }

    /** What is holding back the next phase, or null if nothing is. */
    @Nullable
    public String nextPhaseBlocker() {
        // Only the two dome-gated phases can be held back: their feeding is done but the shell is
        // not.
        if ((phase == ColonyPhase.AWAKENING || phase == ColonyPhase.INCUBATION)
                && fedThisPhase() >= feedGoal() && !isInitialShellComplete()) {
            return "the dome to finish growing (dome: " + domeStatus() + ")";
        }
        return null;
    }

    /** Biomass fed this phase, and what is still digesting. */
    private String fedLine() {
        // Shows banked feeding against the goal in whole units, with digesting matter in
        // parentheses when there is any.
        return "fed " + ColonyBiomass.whole(fedThisPhase()) + "/"
                + ColonyBiomass.whole(feedGoal()) + " biomass of living matter"
                + (biomass.undigestedFed() > 0
                ? " (" + ColonyBiomass.grouped(biomass.undigestedFed()) + " more digesting)" : "");
    }

    public String statusLine() {
        // Whole in-game days from the core's own age.
        long days = ageTicks / TICKS_PER_DAY;
        String blocker = nextPhaseBlocker();
        String goal = switch (phase) {
            case DEVELOPMENT -> fedLine() + " | age " + ageTicks
                    + "/" + developmentDuration() + " ticks (at least)";
            case INCUBATION -> fedLine() + " | age in phase "
                    + (ageTicks - phaseEnteredAge) + "/" + incubationDuration()
                    + " ticks (at least)"
                    + (blocker == null ? "" : " | Phase 3 waits for " + blocker);
            case AWAKENING -> fedLine() + (blocker == null ? ""
                    : " | Phase 4 waits for " + blocker);
            case REVELATION -> "roots " + coreRoots.fullerStatus(this)
                    + " | Phase 5 hatches at "
                    + ColonyBiomass.whole(hatchingBiomass()) + " biomass, once the roots are full";
            case HATCHING -> "hatched | Phase 6 at a SubCore Tree ("
                    + ColonySubCores.cost() / 10 + " biomass)";
            case SPREADING -> "spreading | Phase 7 at " + phase7SubCores() + " "
                    + ColonyNames.plural("SubCore Tree") + " standing (" + subCores.standing()
                    + " now) and " + phase7Biomass() / 10 + " biomass";
            case SEEDING -> "seeding: connected Ascended Trees breathe miasma | " + treeStage.status(this) + " | "
                    + phase8Creatures.goalLine(this);
            case GUARDIANS -> "guardians: " + phase8Creatures.status() + " | connected Ascended Trees breathe miasma | "
                    + treeStage.status(this) + " | Phase 9 " + (bloom.waitingFor(this).isEmpty() ? "next"
                    : "waits for " + String.join(", ", bloom.waitingFor(this)));
            case RISING -> "rising: " + bloom.status(this) + " | guardians: " + phase8Creatures.status();
        };
        // A dead colony shows only its phase and the revival and die-out notes.
        if (colonyOver) {
            return phase.component().getString() + " | the colony is over: its heart died"
                    + revivalNote() + dieOutNote();
        }
        // The rest of the line adds sections only where they apply, such as the dome from Phase 2
        // and worms from Phase 3.
        return phase.component().getString() + " | colony age " + days + "d | " + goal
                + " | XP " + storedXp + " | biomass " + biomass.status() + digestNote()
                + (hatched || stockpile.saved()
                ? " | stockpile for death: " + stockpile.status() : "")
                + (crafterUpgrades.upgraded() || graftingRoot() != null
                ? " | Grafting Root: " + crafterUpgrades.status() : "")
                + (phase.number() >= 2 ? " | dome: " + domeStatus()
                + " | land " + claims.size() + " chunks" : "")
                + (ColonyGrove.growing(this) ? " | grove: " + grove.status() : "")
                + (phase.revealed() ? " | tendrils: " + tendrils.status(this) : "")
                + (phase.number() >= 3 && level instanceof ServerLevel server
                ? " | worms: " + worms.status(server) : "")
                + (hatched ? " | heart: " + heartStatus() : "")
                + (hatched && level instanceof ServerLevel server
                ? " | SubCore Trees: " + subCores.status(this, server) : "")
                + (breaches.orders() > 0 && level instanceof ServerLevel server
                ? " | breaches: " + breaches.status(server) : "")
                + (lava.known() > 0 ? " | lava: " + lava.status() : "")
                + (fires.squads() > 0 && level instanceof ServerLevel firesLevel
                ? " | fires: " + fires.status(firesLevel) : "")
                + (carcasses.count() > 0 && level instanceof ServerLevel server
                ? " | Ascended Trees: " + carcasses.status(server) : "")
                + " | chunks: " + ColonyChunkTickets.status(this)
                + " | " + ColonyDifficulty.statusNote()
                + (rebuilds > 0 ? " | rebuilt " + rebuilds + (rebuilds == 1 ? " time" : " times") : "");
    }

    public String domeStatus() {
        // A forced shell reads as complete before the test hold is considered.
        if (shellProgress == Integer.MAX_VALUE) return "complete";
        if (domeHeldForTests) return "held for a test (does not grow)";
        return dome.status(this);
    }

    /**
     * The dome's lens line while the shell is being raised; the dome status once
     * the shell progress is done or the dome is held for tests.
     */
    public String domeLensLine() {
        // The lens line comes from the dome only while it is still growing.
        return shellProgress == Integer.MAX_VALUE || domeHeldForTests ? domeStatus() : dome.lensLine(this);
    }

    private void processTimedTransitions() {
        // Loops so a core that has slept past several due times can pass Development and
        // Incubation in one tick.
        boolean advanced;
        do {
            advanced = false;
            if (phase == ColonyPhase.DEVELOPMENT) {
                // Development needs only its fed goal besides the age.
                boolean goalsMet = phase1Fed >= phase1FeedGoal();
                if (goalsMet && ageTicks >= developmentDuration()) {
                    // The phase counts as entered when it came due or when its goals were met,
                    // whichever was later.
                    enterPhase(ColonyPhase.INCUBATION, enteredAt(developmentDuration()));
                    advanced = true;
                } else {
                    noteGoalsMet(goalsMet);
                }
            } else if (phase == ColonyPhase.INCUBATION) {
                // Incubation also needs the shell complete.
                boolean goalsMet = phase2Fed >= phase2FeedGoal() && isInitialShellComplete();
                if (goalsMet && ageTicks >= phaseEnteredAge + incubationDuration()) {
                    enterPhase(ColonyPhase.AWAKENING, enteredAt(phaseEnteredAge + incubationDuration()));
                    advanced = true;
                } else {
                    noteGoalsMet(goalsMet);
                }
            }
        } while (advanced);
    }

    /** The age at which the current phase's goals were first met, or -1. */
    private long goalsMetAge = -1L;

    private void noteGoalsMet(boolean met) {
        // A missed goal clears the record, so only a continuous stretch of met goals counts.
        if (!met) {
            goalsMetAge = -1L;
        } else if (goalsMetAge < 0L) {
            goalsMetAge = ageTicks;
        }
    }

    /** The age a due phase counts as entered: not before it was due, nor before its goals were met. */
    private long enteredAt(long due) {
        // For example, due at 24000 with goals met at 30000 and now 50000, the phase counts as
        // entered at 30000; goals met at 10000 give 24000.
        long met = goalsMetAge < 0L ? ageTicks : goalsMetAge;
        goalsMetAge = -1L;
        return Math.max(due, Math.min(met, ageTicks));
    }

    private void enterPhase(ColonyPhase newPhase) {
        // Counts the phase as entered at the current age.
        enterPhase(newPhase, ageTicks);
    }

    private void enterPhase(ColonyPhase newPhase, long enteredAtAge) {
        // Entering the current phase again does nothing.
        if (phase == newPhase) {
            return;
        }
        // Phases from Spreading on skip the phase-change work below; from before Hatching they
        // pass through Hatching first, with its full work.
        if (newPhase.number() >= ColonyPhase.SPREADING.number()) {
            // A phase before Hatching goes through Hatching first, then advances.
            if (phase.number() < ColonyPhase.HATCHING.number()) {
                enterPhase(ColonyPhase.HATCHING, enteredAtAge);
            }
            phase = newPhase;
            phaseEnteredAge = enteredAtAge;
            setChanged();
            phaseReached();
            return;
        }
        // Needed to tell whether the egg cracks.
        boolean advancing = newPhase.number() > phase.number();
        phase = newPhase;
        phaseEnteredAge = enteredAtAge;
        goalsMetAge = -1L;
        // Every other phase change empties the requests and cancels open jobs.
        clearPreviousPhaseWork();
        if (newPhase.number() >= ColonyPhase.INCUBATION.number()) {
            initialSphere.adoptCompleted();
        }
        if (level instanceof ServerLevel serverLevel) {
            showStage(serverLevel);
            // Each advance cracks the egg, except Hatching, which hatches instead.
            if (advancing && newPhase != ColonyPhase.HATCHING) {
                crack(serverLevel);
            }
            // Awakening spawns its wave; a revealed phase also spawns the Awakening wave if it was
            // missed, its own wave and the heart's crew.
            if (newPhase == ColonyPhase.AWAKENING) {
                spawnPhaseThree(serverLevel);
            } else if (newPhase.revealed()) {
                spawnPhaseThree(serverLevel);
                spawnPhaseFour(serverLevel);
                growHeartCrew(serverLevel);
            }
            if (newPhase == ColonyPhase.HATCHING) {
                hatch(serverLevel, 5);
            }
        }
        setChanged();
        phaseReached();
    }

    /**
     * Grants the advancements of the phase reached, and stings once for each phase
     * higher than any stung before.
     */
    private void phaseReached() {
        if (level instanceof ServerLevel serverLevel) {
            // Advancements are granted on every phase reached, the sting only on a new highest
            // phase.
            ColonyAdvancements.phaseReached(serverLevel, this);
            if (phase.number() > stungPhase) {
                stungPhase = phase.number();
                setChanged();
                ColonyPhaseSting.sting(serverLevel, seat());
            }
        }
    }

    /** The highest phase the sting has been played for. */
    private int stungPhase = 1;

    public int stungPhase() {
        return stungPhase;
    }

    /** The egg's look for a phase: its number, at most 5. */
    public static int stageFor(ColonyPhase phase) {
        // Phases above 5 show stage 5.
        return Math.min(phase.number(), 5);
    }

    /** Moves a hatched colony on to Spreading and syncs the SubCore count. */
    public void enterSpreading() {
        // Only a hatched colony moves; the SubCore count is synced either way.
        if (phase == ColonyPhase.HATCHING) {
            enterPhase(ColonyPhase.SPREADING, ageTicks);
        }
        syncSubCores();
    }

    /** The SubCores Phase 7 asks for. */
    public static int phase7SubCores() {
        return ColonyConfig.get(ColonyConfig.PHASE7_SUBCORES);
    }

    /** The biomass Phase 7 asks for, in tenths. */
    public static long phase7Biomass() {
        return ColonyConfig.tenths(ColonyConfig.PHASE7_BIOMASS);
    }

    /** Moves a Seeding colony on to Phase 8, Guardians. */
    public void enterGuardians() {
        // Only a Seeding colony moves on.
        if (phase != ColonyPhase.SEEDING) {
            return;
        }
        enterPhase(ColonyPhase.GUARDIANS, ageTicks);
        ObriRoMod.LOGGER.info("Core at {}: Phase 8, Guardians ({} of {} carcasses joined, {} needed)",
                seat().toShortString(), carcasses.joinedCount(), carcasses.count(),
                phase8Creatures.need());
    }

    /** Moves a Guardians colony on to Phase 9, Rising. */
    public void enterRising() {
        // Only a Guardians colony moves on.
        if (phase != ColonyPhase.GUARDIANS) {
            return;
        }
        enterPhase(ColonyPhase.RISING, ageTicks);
        ObriRoMod.LOGGER.info("Core at {}: Phase 9, Rising ({} biomass, {} Guardians, {} trees joined)",
                seat().toShortString(), biomass.tenths() / 10.0,
                ColonyBloom.guardiansAlive(this), carcasses.joinedCount());
    }

    /** Moves a Spreading colony on to Phase 7, Seeding. */
    public void enterSeeding() {
        // Only a Spreading colony moves on.
        if (phase != ColonyPhase.SPREADING) {
            return;
        }
        enterPhase(ColonyPhase.SEEDING, ageTicks);
        ObriRoMod.LOGGER.info("Core at {}: Phase 7, Seeding ({} SubCores standing, {} biomass):"
                + " two more SubCores may come and its connected carcasses breathe miasma",
                seat().toShortString(), subCores.standing(), biomass.tenths() / 10.0);
    }

    public int eggSubCores() {
        // Clients read the count last synced by the update tag; the server counts directly.
        return level != null && level.isClientSide ? clientSubCores : subCores.standing();
    }

    /** Sends the standing SubCore count to the clients watching the Core. */
    public void syncSubCores() {
        if (level instanceof ServerLevel) {
            // Flag 2 sends the block update to clients, so getUpdatePacket delivers the SubCore
            // count.
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), 2);
        }
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        CompoundTag tag = new CompoundTag();
        // Only the SubCore count goes to clients; all other state stays on the server.
        tag.putInt("subCoresStanding", subCores.standing());
        return tag;
    }

    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }

    @Override
    public void handleUpdateTag(CompoundTag tag, HolderLookup.Provider registries) {
        // A missing key reads as 0.
        clientSubCores = tag.getInt("subCoresStanding");
    }

    @Override
    public void onDataPacket(Connection connection,
            ClientboundBlockEntityDataPacket packet,
            HolderLookup.Provider registries) {
        handleUpdateTag(packet.getTag(), registries);
    }

    /** A SubCore died: it stops counting, and a dead colony's revival may slow. */
    private void subCoreDied(UUID id, boolean slows) {
        // Long.MAX_VALUE as the time means now, since the min with game time picks the current
        // time.
        subCoreDied(id, slows, Long.MAX_VALUE);
    }

    /**
     * A SubCore died at the given time. For a dead colony the wait for revival left
     * from that time grows by half when it slows, and the withering comes 2400
     * ticks nearer.
     */
    private void subCoreDied(UUID id, boolean slows, long at) {
        // An unknown or already counted SubCore changes nothing.
        if (!subCores.died(this, id)) {
            return;
        }
        syncSubCores();
        if (colonyOver && level instanceof ServerLevel server) {
            // A death time in the future is taken as now.
            long now = Math.min(at, server.getGameTime());
            if (slows && revivesAt > now) {
                // Dividing the remaining wait by two thirds makes it 1.5 times longer, so 600
                // ticks left become 900.
                revivesAt = now + Math.round((revivesAt - now) / 0.6666666666666666);
            }
            if (withersAt > 0L) {
                // Withering comes 2400 ticks nearer but never moves into the past.
                withersAt = Math.max(now, withersAt - 2400L);
            }
            setChanged();
        }
    }

    /** Whether the SubCores killed while the Core was not loaded have been looked for yet. */
    private boolean lostAwayLooked;

    private void takeSubCoresLostAway(ServerLevel server) {
        // Runs on the first tick after a load and then every 20 ticks.
        if (lostAwayLooked && server.getGameTime() % 20L != 0L) {
            return;
        }
        lostAwayLooked = true;
        // Each SubCore killed while this core was away counts as a death at the time it happened.
        for (ColonyWithering.LostAway lost : ColonyWithering.takeLostAway(server, coreId)) {
            ObriRoMod.LOGGER.info("Core at {}: its SubCore {} was killed while it was not loaded: its boosts come off",
                    seat().toShortString(), lost.subCore());
            subCoreDied(lost.subCore(), true, lost.at());
        }
    }

    /** Ends the colony once its withering time has come. */
    private void witherWhenDue(ServerLevel server) {
        // Clearing withersAt first keeps the colony from ending twice.
        if (withersAt > 0L && server.getGameTime() >= withersAt) {
            withersAt = 0L;
            ColonyWithering.colonyOver(server, this);
            setChanged();
        }
    }

    /** A hatched Core shows stage 5; otherwise the stage of its phase. */
    private int shownStage() {
        // A hatched core keeps stage 5 even if it hatched in an earlier stage.
        return hatched ? 5 : stageFor(phase);
    }

    /** Sets the block's stage to the shown stage where it differs. */
    private void showStage(ServerLevel server) {
        BlockState state = server.getBlockState(worldPosition);
        int stage = shownStage();
        // Only a core block whose stage differs is updated, with flag 2.
        if (state.is(ModBlocks.CORE) && state.getValue(CoreBlock.STAGE) != stage) {
            server.setBlock(worldPosition, state.setValue(CoreBlock.STAGE, stage), 2);
        }
    }

    /** Whether the block's stage differs from the stage the Core should show. */
    private boolean lookOutOfStep() {
        BlockState state = getBlockState();
        // Reads the cached state, so it can run without a level lookup.
        return state.is(ModBlocks.CORE)
                && state.getValue(CoreBlock.STAGE) != shownStage();
    }

    /** How many times the egg shell has cracked. */
    private int cracks;

    public int cracks() {
        return cracks;
    }

    private void crack(ServerLevel server) {
        // Counted for status and tests, played loud at the core.
        cracks++;
        server.playSound(null, worldPosition, ModSounds.CORE_CRACK, SoundSource.BLOCKS, 3.0f, 1.0f);
    }

    /** The biomass asked to grow into the next phase: none. */
    public long nextPhaseCost() {
        return 0L;
    }

    public static long phase4SpareBiomass() {
        return ColonyConfig.tenths(ColonyConfig.PHASE4_SPARE_BIOMASS);
    }

    /** The biomass the Core must hold to hatch, in tenths. */
    public long hatchingBiomass() {
        // Nothing for the next phase plus the configured spare.
        return nextPhaseCost() + phase4SpareBiomass();
    }

    public boolean hatchingReady() {
        // Both the fuller roots and the biomass are needed.
        return coreRoots.fuller(this) && biomass.tenths() >= hatchingBiomass();
    }

    /**
     * Hatches the heart out of the egg, once, unless the colony is over.
     *
     * @param stage the stage the heart hatches in
     */
    private void hatch(ServerLevel server, int stage) {
        hatch(server, stage, false);
    }

    private void hatch(ServerLevel server, int stage, boolean reborn) {
        // A core hatches once per life and never while the colony is over.
        if (hatched || colonyOver) {
            return;
        }
        hatched = true;
        hatchedIn = stage;
        showStage(server);
        hatchings++;
        server.playSound(null, worldPosition, ModSounds.CORE_HATCHING, SoundSource.BLOCKS, 3.0f, 1.0f);
        // The turret on top of the egg is removed as the heart comes out.
        retireCoreTurret(server);
        CoreHeartEntity heart = CoreHeartEntity.hatch(server, this, stage, reborn);
        // A heart that could not be added leaves no id, which heartLost later treats as a death.
        heartId = heart == null ? null : heart.getUUID();
        subCores.boostHeart(this);
        treeStage.boostHeart(this);
        reinforcements.forgetCoreTurret(this);
        growHeartCrew(server);
        ObriRoMod.LOGGER.info("Core at {} hatched in Stage {}: its heart is out ({})",
                seat().toShortString(), stage, heart == null ? "could not be added" : heart.lensLine());
        setChanged();
    }

    /**
     * The egg was broken: a lost heart counts as its death, and from Phase 3 on an
     * unhatched heart comes out now.
     *
     * @return whether the colony was set up, not over and at least in Phase 3
     */
    public boolean eggBroken(ServerLevel server) {
        // A heart already gone is counted as dead before anything else.
        if (heartLost(server)) {
            heartDied(server);
        }
        // Before Phase 3, or in a dead or unstarted colony, breaking the egg does nothing more.
        if (!initialized || colonyOver || phase.number() < 3) {
            return false;
        }
        if (!hatched) {
            // Hatches in the current phase's stage, at most 5.
            hatch(server, Math.min(phase.number(), 5));
        }
        return true;
    }

    /**
     * The heart died: the colony is over until its revival. Standing SubCores keep
     * its units alive for a while; without them the colony withers at once.
     */
    private void heartDied(ServerLevel server) {
        // A second death while over changes nothing.
        if (colonyOver) {
            return;
        }
        colonyOver = true;
        int standing = subCores.standing();
        // The revival wait starts from the configured time, adjusted by the carcasses using a
        // factor from the standing SubCores.
        long revival = carcasses.quickerRevival(this, server, reviveTicks(), ColonySubCores.revivalFactor(standing));
        // A deep root takes a further fixed amount off, but never below the carcasses' least
        // revival time unless revival was already shorter than that.
        if (coreRoots.deep().rooted()) {
            revival = Math.max(Math.min(revival, ColonyCarcasses.revivalLeastTicks()), revival - ColonyDeepRoot.SHORTER_REVIVAL);
        }
        revivesAt = server.getGameTime() + revival;
        // Standing SubCores buy a grace period for the units; with none, the colony withers at
        // once.
        withersAt = standing > 0 ? server.getGameTime() + ColonySubCores.unitGraceTicks(standing) : 0L;
        setChanged();
        if (withersAt == 0L) {
            ColonyWithering.colonyOver(server, this);
        }
        deadVeins.die(this);
        bloom.heartDied(this);
        // Chunk residency for this colony ends and is replaced by a wait at the seat.
        CoreChunkResidency.get(server).retire(server, coreId);
        CoreChunkResidency.get(server).waitForRevival(server, coreId, seat());
        ObriRoMod.LOGGER.info("Core at {}: its heart died, the colony is over{}", seat().toShortString(),
                withersAt == 0L ? ""
                : " (its " + standing + " SubCore(s) keep its units alive " + (withersAt - server.getGameTime()) / 20L
                + " s more" + (ColonyDeathRush.on() ? ": they rush to the Core and attack everything)" : ")"));
    }

    /** Revives the colony once its revival time has come; a negative time is set from now. */
    private void reviveWhenDue(ServerLevel server) {
        // A negative time, as loaded from saves without one, is set from now.
        if (revivesAt < 0L) {
            revivesAt = server.getGameTime() + reviveTicks();
            setChanged();
        }
        // 0 means nothing pending; withering still running at revival means nothing was lost.
        if (revivesAt != 0L && server.getGameTime() >= revivesAt) {
            revive(server, withersAt > 0L, "two minutes after its heart died, the colony comes back");
        }
    }

    /** Whether a hatched heart is gone from its loaded chunk without having died. */
    private boolean heartLost(ServerLevel server) {
        // Only a hatched, living colony whose entities are loaded can lose its heart; a resolvable
        // heart is not lost.
        if (!hatched || colonyOver || !server.areEntitiesLoaded(ChunkPos.asLong(worldPosition))
                || heart() != null) {
            return false;
        }
        ObriRoMod.LOGGER.info("Core at {}: its heart is gone without dying ({}), counted as its death",
                seat().toShortString(),
                heartId == null ? "it was never added" : "not in this world");
        return true;
    }

    /**
     * A Worker rebuilt the dead Core: the lost SubCores stop counting, the cost is
     * spent, and the colony revives at once.
     */
    public void rebuilt(ServerLevel server, long costTenths, List<UUID> lostSubCores) {
        // The SubCores named as lost stop counting before the colony comes back.
        for (UUID sub : lostSubCores) {
            subCores.died(this, sub);
        }
        syncSubCores();
        // The spend's result is not checked.
        biomass.spend(costTenths);
        rebuilds++;
        // Revival time is set to now just before reviving at once.
        revivesAt = server.getGameTime();
        revive(server, true, "a Worker rebuilt it at its Grafting Root, the colony comes back");
    }

    private void revive(ServerLevel server, boolean nothingLost, String why) {
        // Every death timer is cleared before the colony comes back.
        revivesAt = 0L;
        colonyOver = false;
        withersAt = 0L;
        ColonyWithering.revived(server, this);
        deadVeins.revive(this);
        bloom.revived(this);
        carcasses.colonyBack(server);
        // hatched is cleared first because hatch returns early for a core that is already hatched.
        hatched = false;
        heartId = null;
        // Hatches again in Stage 3 or 4 if it first hatched there, otherwise in Stage 5.
        hatch(server, hatchedIn == 3 || hatchedIn == 4 ? hatchedIn : 5, true);
        // The stockpile comes back only when something was lost, that is after the units withered
        // away.
        if (stockpile.saved() && !nothingLost) {
            returnStockpile(server);
        }
        subCores.boostHeart(this);
        treeStage.boostHeart(this);
        setChanged();
        ObriRoMod.LOGGER.info("Core at {}: {}", seat().toShortString(), why);
    }

    /**
     * Brings back the units saved for the colony's death: a Brute, a Barge and two
     * Workers around the Core, the Workers with their returned roles.
     */
    private void returnStockpile(ServerLevel server) {
        // The stockpile is marked used before its units are spawned.
        stockpile.used();
        List<ColonyReinforcements.Kind> kinds = List.of(
                ColonyReinforcements.Kind.BRUTE, ColonyReinforcements.Kind.BARGE,
                ColonyReinforcements.Kind.WORKER, ColonyReinforcements.Kind.WORKER);
        // A Brute east, a Barge west and two Workers south and north, three blocks from the seat
        // and one above.
        BlockPos[] spots = {seat().offset(3, 1, 0), seat().offset(-3, 1, 0),
                seat().offset(0, 1, 3), seat().offset(0, 1, -3)};
        for (int each = 0; each < kinds.size(); each++) {
            ColonyReinforcements.Kind kind = kinds.get(each);
            WorkerRole role = reinforcements.returned(kind);
            Entity unit = switch (kind) {
                case BRUTE -> ModEntities.BRUTE.create(server);
                case BARGE -> ModEntities.BARGE.create(server);
                default -> ModEntities.WORKER.create(server);
            };
            // Workers get the role reinforcements return for their kind, if any.
            if (unit instanceof CoreWorkerEntity worker && role != null) {
                worker.setRole(role);
            }
            spawnLinked(server, unit, spots[each]);
        }
        ObriRoMod.LOGGER.info("Core at {}: its stockpile for death comes back with it ({})",
                seat().toShortString(), ColonyStockpile.SET);
    }

    /** The revival and die-out notes of a dead colony, joined with semicolons. */
    public String overNote() {
        // The leading separator becomes a semicolon and Reviving is lower-cased.
        return (revivalNote() + dieOutNote())
                .replace(" | Reviving", " | reviving").replace(" | ", "; ");
    }

    private String revivalNote() {
        if (revivesAt == 0L || level == null) {
            return "";
        }
        // A pending time not yet set counts the full revival wait.
        long left = revivesAt < 0L ? reviveTicks() : Math.max(0L, revivesAt - level.getGameTime());
        // Seconds are rounded up, so 21 ticks show as 2 s.
        return " | Reviving in " + (left + 19L) / 20L + " s (break the egg to end it)";
    }

    /** How long the colony's units have left while its SubCores keep them alive. */
    private String dieOutNote() {
        if (withersAt <= 0L || level == null) {
            return "";
        }
        // 200 ticks are added to the withering time before it is turned into seconds.
        return " | its units die out in " + ColonyWithering.seconds(withersAt + 200L - level.getGameTime()) + " s";
    }

    /** Moves a Revelation colony on to Hatching and hatches its heart; returns whether it hatched. */
    public boolean hatchForDebug() {
        // Only an unhatched, living Revelation colony on the server can be hatched this way.
        if (!hatched && !colonyOver && phase == ColonyPhase.REVELATION && level instanceof ServerLevel server) {
            setPhaseForDebug(ColonyPhase.HATCHING);
            // The phase change itself usually hatches; this covers a core still unhatched after
            // it.
            if (!hatched) {
                hatch(server, 5);
            }
            return hatched;
        }
        return false;
    }

    private void retireCoreTurret(ServerLevel server) {
        // Only linked turrets standing exactly on the block above the seat are removed, each with
        // a burst of shell particles.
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

    public boolean coreTurretAllowed() {
        return !hatched;
    }

    public int heartExtra(ColonyReinforcements.Kind kind) {
        // Extra units come only to a hatched and revealed colony.
        if (!hatched || !phase.revealed()) {
            return 0;
        }
        // The Stage 4 counts: five workers, two brutes, two barges, no turrets.
        return extra(switch (kind) {
            case WORKER -> 5;
            case BRUTE, BARGE -> 2;
            case CORE_TURRET, ROOF_TURRET -> 0;
        });
    }

    public int heartExtraWorkers() {
        return hatched && phase.revealed() ? extra(HEART_WORKER_BASE) : 0;
    }

    /**
     * Half the Stage 4 count times the heart's stage bonus, rounded half up; with a bonus of 1.0,
     * five workers give 3 and two brutes give 1.
     */
    private int extra(int stageFour) {
        return (int) Math.floor(stageFour * 0.5 * CoreHeartEntity.bonus(hatchedIn) + 0.5);
    }

    private void growHeartCrew(ServerLevel server) {
        // The crew is grown once per heart; the flag is cleared when a new heart comes after a
        // paste.
        if (heartCrewGrown || !hatched || !phase.revealed()) {
            return;
        }
        heartCrewGrown = true;
        int workers = heartExtraWorkers();
        int brutes = heartExtra(ColonyReinforcements.Kind.BRUTE);
        int barges = heartExtra(ColonyReinforcements.Kind.BARGE);
        int total = workers + brutes + barges;
        for (int index = 0; index < total; index++) {
            Entity unit;
            if (index < workers) {
                CoreWorkerEntity worker = ModEntities.WORKER.create(server);
                // A worker that could not be created is skipped by growLinked.
                if (worker != null) {
                    worker.setRole(STAGE_FOUR_ROLES.get(index % STAGE_FOUR_ROLES.size()));
                }
                unit = worker;
            } else {
                unit = index < workers + brutes
                        ? ModEntities.BRUTE.create(server) : ModEntities.BARGE.create(server);
            }
            // Units stand on a ring of radius five, evenly spread and turned by an eighth of pi;
            // with eight units they are 45 degrees apart.
            double angle = 2.0 * Math.PI * index / total + Math.PI / 8;
            growLinked(server, unit, seat().offset((int) Math.round(Math.cos(angle) * 5), 1,
                    (int) Math.round(Math.sin(angle) * 5)));
        }
        setChanged();
    }

    public String heartStatus() {
        CoreHeartEntity heart = heart();
        // An unloaded or dead heart reads as not loaded.
        return heart != null ? heart.lensLine() : "not loaded";
    }

    public void standStillForShowcase() {
        // Freezes the whole server tick; not saved.
        showcaseStill = true;
    }

    public void wakeForShowcase() {
        showcaseStill = false;
    }

    private void clearPreviousPhaseWork() {
        // Requests go first, before the jobs that serve them.
        wanted.clear();
        if (level == null) {
            // Without a level the queue is replaced, since cancelling needs a game time.
            jobQueue = new ColonyJobQueue();
            return;
        }
        long now = level.getGameTime();
        for (ColonyJob job : jobQueue.snapshot()) {
            if (!job.state().isTerminal()) {
                // Claimed jobs are cancelled too.
                jobQueue.cancel(job.id(), now, "The Core entered a new phase");
            }
        }
    }

    private void spawnPhaseOne(ServerLevel level) {
        CoreBruteEntity brute = ModEntities.BRUTE.create(level);
        CoreBargeEntity barge = ModEntities.BARGE.create(level);
        CoreTurretEntity turret = ModEntities.TURRET.create(level);
        // These units are registered for Phase 1 respawns before they are placed.
        phaseOneRespawns.register(brute);
        phaseOneRespawns.register(barge);
        phaseOneRespawns.register(turret);
        spawnLinked(level, brute, seat().offset(3, 1, 0));
        spawnLinked(level, barge, seat().offset(-3, 1, 0));
        spawnLinked(level, turret, seat().above());
        // The number of gardeners comes from the configuration.
        int gardeners = ColonyConfig.get(ColonyConfig.PHASE1_WORKERS);
        for (int index = 0; index < gardeners; index++) {
            CoreWorkerEntity worker = gardener(level, PHASE_ONE_ROLES, index);
            phaseOneRespawns.register(worker);
            spawnLinked(level, worker, seat().offset(index / 2, 1, index % 2 == 0 ? 3 : -3));
        }
        // Marks the Phase 1 wave as grown.
        earlyGardeners = 1;
    }

    private void spawnPhaseTwo(ServerLevel level) {
        // The flag makes this run once per colony, or once more after a paste.
        if (phaseTwoPopulationSpawned) {
            return;
        }
        phaseTwoPopulationSpawned = true;

        Entity brute = ModEntities.BRUTE.create(level);
        if (brute != null) {
            population.introduce(this, level, brute, seat().offset(1, 0, -1),
                    false, true, true);
        }
        // The Phase 2 gardener wave is grown here only when the Phase 1 wave was the last one
        // grown.
        if (earlyGardeners == 1) {
            growGardeners(level, ColonyConfig.get(ColonyConfig.PHASE2_WORKERS), PHASE_TWO_ROLES, true);
            earlyGardeners = 2;
        }
        // Marks the entity changed even when no brute could be created.
        setChanged();
    }

    public int earlyGardeners() {
        return earlyGardeners;
    }

    private void growEarlyGardeners(ServerLevel level) {
        if (earlyGardeners < 1) {
            // Workers grown during Development are registered for respawns; grown later they are
            // not.
            for (CoreWorkerEntity worker : growGardeners(level, ColonyConfig.get(ColonyConfig.PHASE1_WORKERS), PHASE_ONE_ROLES, true)) {
                if (phase == ColonyPhase.DEVELOPMENT) {
                    phaseOneRespawns.register(worker);
                }
            }
            earlyGardeners = 1;
        }
        // From Incubation on the second wave follows in the same call.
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
            // A worker that could not be created is skipped, so fewer than count may be grown.
            if (worker == null) {
                continue;
            }

            // Seven spots around the seat at the seat's height, cycled by index, so an eighth
            // gardener reuses the first spot.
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
            // Roles cycle by index through the given list.
            worker.setRole(roles.get(index % roles.size()));
        }
        return worker;
    }

    /**
     * Phase 2 gardeners use the same roles as Phase 1.
     */
    public static final List<WorkerRole> PHASE_TWO_ROLES = PHASE_ONE_ROLES;

    public static final List<WorkerRole> STAGE_THREE_ROLES
            = List.of(WorkerRole.HARVESTER, WorkerRole.COURIER,
            WorkerRole.GROWER, WorkerRole.HARVESTER);

    public static final List<WorkerRole> STAGE_FOUR_ROLES
            = List.of(WorkerRole.HARVESTER, WorkerRole.COURIER,
            WorkerRole.GROWER, WorkerRole.GROWER);

    /**
     * Matches the worker count for Stage 4 in heartExtra.
     */
    private static final int HEART_WORKER_BASE = 5;

    public static final String CRAVING = "living matter (logs, leaves, plants, flesh, bones)";
    /**
     * Cap on open ITEM jobs per item in ensureStockJob.
     */
    static final int MAX_ORDERS_PER_ITEM = 4;

    public static final String FEED_HAUL = "core_feed";

    /**
     * Cooked beef held back from feeding; see keptFood.
     */
    public static final int KEPT_COOKED_BEEF = 16;

    /**
     * Items added to the feeding request per load; see updateFeedRow.
     */
    private static final int FEED_LOAD = 16;

    public static final String FEED_ROW_REASON = "Living matter to feed the Core (logs, leaves, crops, bread...)";

    /**
     * The shorter reason text; updateFeedRow removes Core requests that carry it.
     */
    private static final String FEED_ROW_REASON_UNTIL_1_8_10
            = "Living matter to feed the Core";

    private void spawnPhaseThree(ServerLevel level) {
        if (phaseThreePopulationSpawned) {
            return;
        }
        phaseThreePopulationSpawned = true;
        // The number of newcomers comes from the configuration.
        int newcomers = ColonyConfig.get(ColonyConfig.PHASE3_WORKERS);
        for (int index = 0; index < newcomers; index++) {
            CoreWorkerEntity worker = ModEntities.WORKER.create(level);
            if (worker != null) {
                worker.setRole(STAGE_THREE_ROLES.get(index % STAGE_THREE_ROLES.size()));
            }

            // Three per row from one block west to one east, rows starting two blocks south: index
            // 0 at (-1,1,2), index 3 at (-1,1,3).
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

            // Workers stand on a ring of radius three, evenly spread.
            double angle = 2.0 * Math.PI * index / newcomers;
            growLinked(level, worker, seat().offset(
                    (int) Math.round(Math.cos(angle) * 3), 1,
                    (int) Math.round(Math.sin(angle) * 3)));
        }
        int brutes = ColonyConfig.get(ColonyConfig.PHASE4_BRUTES);
        int barges = ColonyConfig.get(ColonyConfig.PHASE4_BARGES);
        // Brutes stand four blocks east or west and barges four blocks south or north, alternating
        // by index, each pair shifted two blocks further along the other axis.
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
        // Nine blocks above the seat.
        return seat().above(9);
    }

    private void growRoofTurret(ServerLevel level) {
        BlockPos spot = roofTurretSpot();
        // The turret needs a loaded spot with core shell directly below it.
        if (!level.hasChunkAt(spot) || !level.getBlockState(spot.below()).is(ModBlocks.CORE_SHELL)) {
            return;
        }

        CoreTurretEntity turret = ModEntities.TURRET.create(level);
        if (turret == null) {
            return;
        }

        // Set before the turret is introduced, so it is not tried again.
        roofTurretInstalled = true;
        setChanged();
        population.introduce(this, level, turret, spot, false, true);
    }

    public boolean grows(Entity entity, BlockPos spot) {
        // Only a turret on the block above the seat appears without growing.
        return !(entity instanceof CoreTurretEntity) || !spot.equals(seat().above());
    }

    private void growLinked(ServerLevel level, @Nullable Entity entity, BlockPos position) {
        // A null entity, as from a failed create, is skipped.
        if (entity != null) {
            population.introduce(this, level, entity, position, false, grows(entity, position));
        }
    }

    private void spawnLinked(ServerLevel level, @Nullable Entity entity, BlockPos position) {
        if (entity == null) {
            return;
        }
        // Uses the population's plain introduction, without the grow flag.
        population.introduce(this, level, entity, position);
    }

    private void updateWantedList() {
        // The feeding row is the only request updated on each pass.
        updateFeedRow();
    }

    public int fullCoreSlotCount() {
        int full = 0;
        for (ItemStack stack : items) {
            // A slot counts as full at the lower of the item's and the Core's maximum stack size.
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
        // A new request is added before its jobs are made.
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
        // Other requests for the same item can raise the target.
        desiredStock = Math.max(desiredStock, desiredStock(item));
        // Missing is the target minus what is stored, never below zero.
        int missing = Math.max(0, desiredStock - requestStock(item));

        List<ColonyJob> active = jobQueue.snapshot().stream()
                .filter(job -> job.type() == ColonyJobType.ITEM)
                .filter(job -> BuiltInRegistries.ITEM.getKey(item).equals(job.itemId()))
                .filter(job -> !job.state().isTerminal())
                .toList();
        // With the stock met, every open ITEM job for the item is cancelled, claimed or not.
        if (missing == 0) {
            for (ColonyJob job : active) {
                jobQueue.cancel(job.id(), now, "Physical stock target is satisfied");
            }
            if (!active.isEmpty()) {
                setChanged();
            }
            return;
        }
        // Orders are cut into batches of at most 16.
        int share = 16;

        List<ColonyJob> open = new ArrayList<>(active);
        // Walking from the end of the list, unclaimed orders are cancelled until at most four
        // remain; claimed ones stay even past the cap.
        for (int index = open.size() - 1; index >= 0
                && open.size() > MAX_ORDERS_PER_ITEM; index--) {
            if (!open.get(index).state().hasActiveClaim()) {
                jobQueue.cancel(open.get(index).id(), now,
                        "More open orders of this item than a colony keeps");
                open.remove(index);
            }
        }

        // Outstanding, in-transit and stranded counts all count as covered.
        int covered = open.stream()
                .mapToInt(job -> job.outstandingCount() + job.inTransitCount()
                        + job.strandedCount())
                .sum();
        int uncovered = missing - covered;

        // Small untouched orders are merged: each pending, unclaimed order under 16 with no
        // progress is cancelled and its amount put back into the uncovered count.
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
        // For example, 40 missing and no open orders give batches of 16, 16 and 8.
        for (int batch = 0; uncovered > 0 && open.size() + batch < MAX_ORDERS_PER_ITEM;
             batch++) {
            int amount = Math.min(share, uncovered);
            // Job id is derived from the Core position, item, target, tick and batch
            String seed = seat().asLong() + "|" + BuiltInRegistries.ITEM.getKey(item)
                    + "|" + desiredStock + "|" + now + "|" + batch;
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
            // Added with the same tick used in its id.
            jobQueue.add(job, now);
            uncovered -= amount;
        }
        setChanged();
    }

    private void maintainJobQueue(long now) {
        // Maintenance settles claims before the requests are looked at.
        jobQueue.maintain(now);
        if (now % 200L == 0L) {
            // Every 200 ticks finished history is pruned with a limit of 256.
            jobQueue.pruneTerminalHistory(256);
        }
        // Each request's jobs are rebalanced on every call.
        for (ColonyRequest request : List.copyOf(wanted)) {
            ensureStockJob(BuiltInRegistries.ITEM.get(request.itemId()),
                    request.targetCount(), request.priority(), request.reason(),
                    request.requester() == null ? coreActor() : request.requester());
        }
        // Stock jobs aimed at the seat whose item no request wants any more are cancelled.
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

        // Cargo stranded with no update for 6000 ticks is written off.
        for (ColonyJob job : jobQueue.snapshot()) {
            if (job.strandedCount() > 0 && now - job.updatedAtTick() >= 6000L) {
                jobQueue.discardStranded(job.id(), job.strandedCount(), job.lastWorkPosition(),
                        now, "Lost cargo timed out and was re-requested");
            }
        }
        CoreCrafterBlockEntity root = graftingRoot();
        // Crafter hauls start from Phase 3 once the Grafting Root stands.
        if (phase.number() >= 3 && root != null) {
            planCrafterHauls(root, now);
        }
        planCoreFeeding(now);
        setChanged();
    }

    public int keptFood(Item item) {
        ItemStack kind = new ItemStack(item);
        // Cooked beef keeps 16; items that are not food, leaves or forage keep the living reserve;
        // food keeps none; other requests can raise any of these.
        int fixed = item == Items.COOKED_BEEF ? KEPT_COOKED_BEEF
                : (!ColonyBiomass.isFood(kind) && !kind.is(ItemTags.LEAVES)
                        && !ColonyBiomass.forage(kind) ? keptLiving() : 0);
        return Math.max(fixed, desiredStockBesidesFeeding(item));
    }

    public int spareFood(Item item) {
        ItemStack stack = new ItemStack(item);
        // Outside the feeding phases only food can be spare.
        if (!ColonyBiomass.isFood(stack) && !(feedingPhase() && ColonyBiomass.isLivingMatter(stack))) {
            return 0;
        }
        // For example, with 40 stored and 32 kept, 8 are spare.
        return Math.max(0, countStored(item) - keptFood(item));
    }

    public static int keptLiving() {
        return ColonyConfig.get(ColonyConfig.PHASE3_KEPT_LIVING);
    }

    /** Highest stock target for the item, ignoring the Core's own feeding request. */
    private int desiredStockBesidesFeeding(Item item) {
        ResourceLocation id = BuiltInRegistries.ITEM.getKey(item);
        // Requests made for feeding the Core are left out so the feeding target does not lock up
        // its own food.
        return wanted.stream()
                .filter(request -> request.itemId().equals(id)
                && !request.reason().equals("Living matter to feed the Core (logs, leaves, crops, bread...)"))
                .mapToInt(ColonyRequest::targetCount).max().orElse(0);
    }

    public static boolean isFeedOrder(ColonyJob job) {
        // A feed order is recognised by its description text.
        return job != null && job.type() == ColonyJobType.ITEM
                && "Living matter to feed the Core (logs, leaves, crops, bread...)".equals(job.description());
    }

    /** True once feeding has made no progress for the configured exploration delay. */
    private boolean feedingStalled() {
        if (level == null) {
            return false;
        }
        long now = level.getGameTime();
        // An unset or future stamp is reset to now, so a stall is measured from the first check.
        if (phase3FedMovedAt == Long.MIN_VALUE || phase3FedMovedAt > now) {
            phase3FedMovedAt = now;
        }
        // The configured delay is in seconds, turned into ticks.
        return now - phase3FedMovedAt >= 20L * ColonyConfig.get(ColonyConfig.PHASE3_EXPLORE_AFTER_SECONDS);
    }

    private long feedKindSince = Long.MIN_VALUE;
    public static final String FEED_JOB = "Feed the Core";

    /** True when feeding has stalled and the current kind of food has been asked for just as long. */
    private boolean feedKindStalled() {
        // Only a stalled feeding starts or reads the kind clock.
        if (level != null && feedingStalled()) {
            long now = level.getGameTime();
            // An unset or future stamp starts the kind clock now.
            if (feedKindSince == Long.MIN_VALUE || feedKindSince > now) {
                feedKindSince = now;
            }
            return now - feedKindSince >= 20L * ColonyConfig.get(ColonyConfig.PHASE3_EXPLORE_AFTER_SECONDS);
        }
        return false;
    }

    public void debugFeedingStalled() {
        // Sets the feeding stamp exactly the configured delay back, so feedingStalled reads true
        // at once.
        if (level != null) {
            phase3FedMovedAt = level.getGameTime() - 20L * ColonyConfig.get(ColonyConfig.PHASE3_EXPLORE_AFTER_SECONDS);
        }
    }

    /** Keeps exactly one request for living matter to feed the Core, switching kinds when one runs dry. */
    private void updateFeedRow() {
        // Core-made requests with the shorter reason text are removed first.
        if (wanted.removeIf(request -> request.requester() == null
                && request.reason().equals("Living matter to feed the Core"))) {
            setChanged();
        }
        // The Core's own current feeding request, if any.
        ColonyRequest row = wanted.stream()
                .filter(request -> request.requester() == null
                && request.reason().equals("Living matter to feed the Core (logs, leaves, crops, bread...)"))
                .findFirst().orElse(null);
        Item log = null;
        if (feedingTheCore()) {
            Item had = row == null ? null : BuiltInRegistries.ITEM.get(row.itemId());
            boolean hadLog = had != null && new ItemStack(had).is(ItemTags.LOGS);
            boolean hadPlant = had != null && ColonyBiomass.forage(new ItemStack(had));
            // A log kind is kept while the survey still knows sources of it; otherwise the
            // surveyed log item nearest the seat is taken.
            Item tree = hadLog && !resourceSurvey.sources(had).isEmpty() ? had
                    : resourceSurvey.nearestItem(item -> new ItemStack(item).is(ItemTags.LOGS), seat());
            Item plant = hadPlant && !resourceSurvey.sources(had).isEmpty() ? had
                    : resourceSurvey.nearestItem(item -> ColonyBiomass.forage(new ItemStack(item)), seat());
            // The current kind is kept only if it is the log or plant just chosen.
            Item kept = hadLog && had == tree || hadPlant && had == plant ? had : null;
            // Keeping the kind needs its own clock not to have stalled.
            if (kept != null && !feedKindStalled()) {
                log = kept;
            } else if (kept != null) {
                // The current kind has stalled: try the other kind first.
                log = hadLog ? (plant != null ? plant : tree) : (tree != null ? tree : plant);
            } else {
                log = tree != null ? tree : plant;
            }
            // With nothing surveyed, a stalled feed falls back to the log already asked for or to
            // oak logs, once the shell is done or in Development.
            if (log == null && (isInitialShellComplete() || phase == ColonyPhase.DEVELOPMENT) && feedingStalled()) {
                log = hadLog ? had : Items.OAK_LOG;
            }
            // A new kind restarts the kind clock.
            if (log != null && log != had && level != null) {
                feedKindSince = level.getGameTime();
            }
        }
        // A row for another kind, or any row once feeding is done, is removed; its open unclaimed
        // ITEM jobs are cancelled if nothing else wants that item.
        if (row != null && (log == null || !row.itemId().equals(BuiltInRegistries.ITEM.getKey(log)))) {
            wanted.remove(row);
            setChanged();
            if (level != null && desiredStock(BuiltInRegistries.ITEM.get(row.itemId())) == 0) {
                for (ColonyJob job : jobQueue.snapshot()) {
                    if (job.type() == ColonyJobType.ITEM && !job.state().isTerminal() && !job.state().hasActiveClaim()
                            && row.itemId().equals(job.itemId())) {
                        jobQueue.cancel(job.id(), level.getGameTime(), "The Core is fed enough");
                    }
                }
            }
        }
        // The target is the living reserve plus 16 per load, so a reserve of 32 with two loads
        // asks for 64.
        if (log != null) {
            ensureRequest(log, keptLiving() + FEED_LOAD * feedLoads(), ColonyRequest.Priority.DEVELOPMENT,
                    "Living matter to feed the Core (logs, leaves, crops, bread...)");
        }
    }

    private int feedLoads() {
        // The starting worker count for the phase, kept between 1 and 4.
        return Math.max(1, Math.min(4, ColonyReinforcements.starting(phase, ColonyReinforcements.Kind.WORKER)));
    }

    /** Eats spare food held by the Core and queues one haul of spare stored food to the Core. */
    private void planCoreFeeding(long now) {
        // Nothing is eaten or hauled while the colony is over or off the server.
        if (!colonyOver() && level instanceof ServerLevel server) {
            for (int slot = 0; slot < items.size(); slot++) {
                ItemStack stack = items.get(slot);
                // Vein items in the Core's slots are eaten whole at the ground rate; other stacks
                // feed only their spare part.
                if (ModBlocks.veinItem(stack)) {
                    eatGround(stack.copy());
                    items.set(slot, ItemStack.EMPTY);
                    invalidateStorageCache();
                    setChanged();
                } else {
                    int spare = Math.min(stack.getCount(), spareFood(stack.getItem()));
                    if (spare > 0 && feed(stack.copyWithCount(spare))) {
                        stack.shrink(spare);
                        if (stack.isEmpty()) {
                            items.set(slot, ItemStack.EMPTY);
                        }
                        invalidateStorageCache();
                        setChanged();
                    }
                }
            }
            // The purpose id of feeding hauls.
            ResourceLocation purpose = ResourceLocation.fromNamespaceAndPath("core_colony", "core_feed");
            for (ColonyJob job : jobQueue.snapshot()) {
                // While a feed haul is open no new one is planned; it is cancelled only when
                // nothing is in transit and its item has stopped being spare.
                if (job.type() == ColonyJobType.HAUL && !job.state().isTerminal() && purpose.equals(job.targetId())) {
                    if (job.inTransitCount() == 0 && job.itemId() != null
                            && spareFood(BuiltInRegistries.ITEM.get(job.itemId())) == 0) {
                        jobQueue.cancel(job.id(), now, "The food is no longer spare");
                    }
                    return;
                }
            }
            boolean feedJob = feedingTheCore();
            if (feedJob) {
                // Notes whether any linked worker is within 128 blocks to take the CRITICAL feed
                // hauls.
                feedGardener = !server.getEntitiesOfClass(CoreWorkerEntity.class, new AABB(seat()).inflate(128.0),
                        worker -> worker.isAlive() && ownsUnit(worker)).isEmpty();
            }
            // The cache lists the items to look at.
            refreshStorageCache(false);
            for (Item item : List.copyOf(storageCache.keySet())) {
                int spare = spareFood(item);
                // While the Core is being fed, small spares wait while a gathering order for the
                // item is open, unless at least 16 are spare or feeding has stalled.
                if (spare > 0 && (!feedJob || spare >= 16 || !gatheringOrderOpen(item) || feedingStalled())) {
                    // One full stack while feeding the Core, otherwise at most 16.
                    spare = Math.min(feedJob ? new ItemStack(item).getMaxStackSize() : 16, spare);
                    BlockPos source = storageSource(item).orElse(null);
                    // Stock already at the seat needs no haul.
                    if (source != null && !source.equals(seat())) {
                        Container inventory = storageAt(source);
                        // The load is capped by what that one container holds.
                        int load = inventory == null ? 0 : Math.min(spare, SharedStorage.count(inventory, item));
                        if (load <= 0) {
                            continue;
                        }
                        if (feedJob) {
                            ensureHaul(item, load, source, seat(), "core_feed", "Feed the Core",
                                    ColonyJobPriority.CRITICAL, now);
                        } else {
                            ensureHaul(item, load, source, seat(), "core_feed",
                                    "Carry spare food to the Core to be eaten", now);
                        }
                        // At most one haul is queued per call.
                        return;
                    }
                }
            }
            return;
        }
    }

    public boolean feedingTheCore() {
        // The Core is fed while in a feeding phase and eaten matter is below the goal.
        return feedingPhase() && fedEaten() < feedGoal();
    }

    /**
     * Set by planCoreFeeding; true until a feeding pass finds no linked worker nearby.
     */
    private boolean feedGardener = true;
    public static final String REZ_HAUL = "crafter_rez";

    public boolean feedJobForGardeners(ColonyJob job) {
        // Feed hauls go to gardeners only while a worker was found near the seat.
        return isPhase3FeedJob(job) && feedGardener;
    }

    public static boolean isPhase3FeedJob(ColonyJob job) {
        // Critical, open haul jobs with the feeding purpose.
        return job.type() == ColonyJobType.HAUL && isFeedHaul(job) && job.priority() == ColonyJobPriority.CRITICAL
                && !job.state().isTerminal();
    }

    private boolean gatheringOrderOpen(Item item) {
        // True while any open ITEM job asks for the item.
        ResourceLocation id = BuiltInRegistries.ITEM.getKey(item);
        for (ColonyJob job : jobQueue.snapshot()) {
            if (job.type() == ColonyJobType.ITEM && !job.state().isTerminal() && id.equals(job.itemId())) {
                return true;
            }
        }
        return false;
    }

    public static boolean isFeedHaul(ColonyJob job) {
        // Matched by namespace and path, whatever the priority.
        return job.targetId() != null && "core_colony".equals(job.targetId().getNamespace())
                && "core_feed".equals(job.targetId().getPath());
    }

    @Nullable
    public CoreCrafterBlockEntity graftingRoot() {
        // The crafter is looked up each call at its spot, which may move with the seat.
        BlockPos pos = coreCrafterSpot();
        return level != null && level.hasChunkAt(pos)
                && level.getBlockEntity(pos) instanceof CoreCrafterBlockEntity crafter ? crafter : null;
    }

    @Nullable
    public CoreCrafterBlockEntity crafterForRebuilds() {
        return graftingRoot();
    }

    /** Moves rebuild materials to the crafter: directly when no worker can carry them, otherwise by a haul job. */
    public void haulRebuildMaterials(ServerLevel server, CoreCrafterBlockEntity crafter, Item item, int count) {
        // Non-positive counts move nothing.
        if (count <= 0) {
            return;
        }
        // With no linked worker within 128 blocks, stored items move straight into the crafter.
        boolean carrier = !server.getEntitiesOfClass(CoreWorkerEntity.class, new AABB(seat()).inflate(128.0),
                worker -> worker.isAlive() && ownsUnit(worker)).isEmpty();
        if (!carrier) {
            int moved = Math.min(count, countStored(item));
            if (moved > 0 && consumeStored(item, moved)) {
                crafter.addRez(item, moved);
            }
            return;
        }
        // Otherwise one haul from the first storage holding the item, capped by what that
        // container has.
        storageSource(item).ifPresent(source -> {
            Container inventory = storageAt(source);
            if (inventory == null) {
                return;
            }
            ensureHaul(item, Math.min(count, SharedStorage.count(inventory, item)), source, crafter.getBlockPos(),
                    "crafter_rez", "Carry a lost unit's rebuild to the Grafting Root", server.getGameTime());
        });
    }

    private void planCrafterHauls(CoreCrafterBlockEntity crafter, long now) {
        // Each available crafter output, up to 32 at a time, gets a haul to wherever storage would
        // take it.
        for (ItemStack output : crafter.availableOutputs()) {
            storageDestination(output.copyWithCount(Math.min(32, output.getCount())))
                    .ifPresent(destination -> ensureHaul(output.getItem(), Math.min(32, output.getCount()),
                    crafter.getBlockPos(), destination, "crafter_output",
                    "Carry the Grafting Root's Core Saplings to storage", now));
        }
    }

    private void ensureHaul(Item item, int count, BlockPos source, BlockPos destination, String purpose,
            String description, long now) {
        // Hauls queued without a priority get DEVELOPMENT.
        ensureHaul(item, count, source, destination, purpose, description, ColonyJobPriority.DEVELOPMENT, now);
    }

    /** Queues a haul job unless a matching one is still open. */
    private void ensureHaul(Item item, int count, BlockPos source, BlockPos destination, String purpose,
            String description, ColonyJobPriority priority, long now) {
        // Zero counts and hauls onto their own source are skipped.
        if (count > 0 && !source.equals(destination)) {
            ResourceLocation purposeId = ResourceLocation.fromNamespaceAndPath("core_colony", purpose);
            ResourceLocation itemId = BuiltInRegistries.ITEM.getKey(item);
            // A match needs type, purpose and, except for furnace purposes, item; output hauls
            // match by source, all others by destination.
            boolean active = jobQueue.snapshot().stream()
                    .anyMatch(job -> job.type() == ColonyJobType.HAUL && !job.state().isTerminal()
                    && purposeId.equals(job.targetId())
                    && (purpose.startsWith("furnace_") || itemId.equals(job.itemId())) && (purpose.endsWith("output")
                    ? source.equals(job.source()) : destination.equals(job.destination())));
            if (active) {
                return;
            }
            // New hauls belong to the Core's actor and may be retried eight times.
            jobQueue.add(ColonyJob.builder(UUID.randomUUID(), coreActor(), ColonyJobType.HAUL, count)
                    .targetId(purposeId).itemId(itemId).source(source).destination(destination).priority(priority)
                    .description(description).createdAtTick(now).maxRetries(8).build(), now);
            return;
        }
    }

    /** Takes a claimed haul's items from its source: the crafter, a furnace's output slot, or storage. */
    public ItemStack collectHaul(Entity worker, ColonyJob job, int maximum) {
        // The worker must reach the source and hold this very haul.
        if (canReach(worker, job.source()) && job.itemId() != null && job.type() == ColonyJobType.HAUL
                && !claimedJob(worker).filter(active -> active.id().equals(job.id())).isEmpty()) {
            Item item = BuiltInRegistries.ITEM.get(job.itemId());
            // Takes at most the outstanding plus stranded amount.
            int amount = Math.min(maximum, job.outstandingCount() + job.strandedCount());
            // Feed hauls never take more than is spare.
            if (isFeedHaul(job)) {
                amount = Math.min(amount, spareFood(item));
            }
            if (amount <= 0) {
                return ItemStack.EMPTY;
            }
            ItemStack result;
            // Crafter outputs are handed only to workers.
            if (level.getBlockEntity(job.source()) instanceof CoreCrafterBlockEntity crafter) {
                result = worker instanceof CoreWorkerEntity carrier ? crafter.takeOutput(carrier, item, amount)
                        : ItemStack.EMPTY;
            } else if (level.getBlockEntity(job.source()) instanceof AbstractFurnaceBlockEntity furnace
                    && (job.targetId() != null && job.targetId().getPath().equals("furnace_output")
                    && furnace.getItem(2).is(item))) {
                // Slot 2 is taken as the output for furnace_output hauls, as the condition above
                // requires.
                result = furnace.removeItem(2, amount);
                furnace.setChanged();
            } else {
                // Any other source is taken from as shared storage.
                Container source = storageAt(job.source());
                result = source == null ? ItemStack.EMPTY : SharedStorage.take(source, item, amount);
            }
            if (!result.isEmpty()) {
                invalidateStorageCache();
                setChanged();
                UnitContainerUse.used(worker, this, job.source());
            }
            return result;
        }
        return ItemStack.EMPTY;
    }

    /** Delivers a claimed haul's carried items to its destination and returns how many were recorded. */
    public int deliverHaul(Entity worker, ColonyJob job, Container cargo) {
        // The worker must reach the destination and hold this very haul.
        if (canReach(worker, job.destination()) && job.itemId() != null && job.type() == ColonyJobType.HAUL
                && !claimedJob(worker).filter(active -> active.id().equals(job.id())).isEmpty()) {
            Item item = BuiltInRegistries.ITEM.get(job.itemId());
            int delivered = 0;
            // Stops once nothing is left in transit.
            for (int slot = 0; slot < cargo.getContainerSize() && job.inTransitCount() > 0; slot++) {
                ItemStack carried = cargo.getItem(slot);
                if (carried.is(item)) {
                    // Offers no more than is in transit.
                    ItemStack offered = carried.copyWithCount(Math.min(carried.getCount(), job.inTransitCount()));
                    ItemStack remainder;
                    if (isFeedHaul(job)) {
                        // Feed hauls are offered to the Core whole or not at all.
                        remainder = ColonyOffering.offer(this, worker, offered) ? ItemStack.EMPTY : offered;
                    } else if (level.getBlockEntity(job.destination()) instanceof CoreCrafterBlockEntity crafter) {
                        // Crafter deliveries go in only for crafter_rez hauls by a worker;
                        // otherwise nothing moves.
                        remainder = worker instanceof CoreWorkerEntity carrier
                                && (job.targetId() != null && job.targetId().getPath().equals("crafter_rez"))
                                ? crafter.insertRez(carrier, offered) : offered.copy();
                    } else if (level.getBlockEntity(job.destination()) instanceof AbstractFurnaceBlockEntity furnace
                            && (job.targetId() != null && (job.targetId().getPath().equals("furnace_input")
                            || job.targetId().getPath().equals("furnace_fuel")))) {
                        // Slot 1 is the furnace's fuel slot, slot 0 its input.
                        int destinationSlot = job.targetId().getPath().equals("furnace_fuel") ? 1 : 0;
                        ItemStack present = furnace.getItem(destinationSlot);
                        remainder = offered.copy();
                        if (furnace.canPlaceItem(destinationSlot, offered)
                                && (present.isEmpty() || ItemStack.isSameItemSameComponents(present, offered))) {
                            // Moves only what fits below the offered item's maximum stack size.
                            int move = Math.min(offered.getCount(), offered.getMaxStackSize() - present.getCount());
                            if (move > 0) {
                                if (present.isEmpty()) {
                                    furnace.setItem(destinationSlot, offered.copyWithCount(move));
                                } else {
                                    present.grow(move);
                                }
                                remainder.shrink(move);
                                furnace.setChanged();
                            }
                        }
                    } else {
                        Container destination = storageAt(job.destination());
                        remainder = destination == null ? offered : SharedStorage.insert(destination, offered);
                    }
                    // Only what actually left the offer is taken from the cargo and recorded.
                    int moved = offered.getCount() - remainder.getCount();
                    carried.shrink(moved);
                    delivered += recordJobDelivery(worker, job.id(), moved, job.destination());
                }
            }
            // The cache and the container use are updated only after some delivery.
            if (delivered > 0) {
                cargo.setChanged();
                invalidateStorageCache();
                setChanged();
                UnitContainerUse.used(worker, this, job.destination());
            }
            return delivered;
        }
        return 0;
    }

    /** Plans the storage room once the Core's own slots fill up. */
    private void maintainStorageRoom(ServerLevel serverLevel) {
        if (storageRoom == null) {
            // Planning waits until five Core slots are full.
            if (fullCoreSlotCount() < 5) {
                return;
            }
            storageRoom = ColonyStructurePlanner.planStorageRoom(serverLevel, seat(),
                    RoomMaterialPalette.QUARTZ_ACCENTED, grove.reserved(serverLevel)).orElse(null);
            if (storageRoom == null) {
                // With the core_colony.trace system property set, rejected sites are logged and
                // the list cleared.
                if (Boolean.getBoolean("core_colony.trace") && !ColonyStructurePlanner.SITE_REJECTIONS.isEmpty()) {
                    ObriRoMod.LOGGER.info("Storage room sites rejected: {}", ColonyStructurePlanner.SITE_REJECTIONS);
                    ColonyStructurePlanner.SITE_REJECTIONS.clear();
                }
                return;
            }
            ObriRoMod.LOGGER.info("The colony plans its storage room at {}", storageRoom.center().toShortString());
            // Shared storage is looked up again now that a room is planned.
            SharedStorage.invalidate(this);
            setChanged();
        }
        // With tracing on, the room status is logged in the first 20 ticks of every 600.
        if (Boolean.getBoolean("core_colony.trace") && serverLevel.getGameTime() % 600L < 20L) {
            ObriRoMod.LOGGER.info("Rooms of the Core at {}: {}", seat().toShortString(), roomStatusLine());
        }
    }

    /**
     * Descriptions of BUILD jobs that dropOldWork cancels.
     */
    private static final Set<String> ROOM_BUILD_JOBS = Set.of("Construct the first functional storage room",
            "Repair the functional storage room", "Construct the tree farm", "Repair the tree farm",
            "Construct the farm", "Repair the farm", "Construct the armory", "Repair the armory",
            "Construct the observatory", "Repair the observatory", "Build the bedroom", "Construct the bedroom",
            "Repair the bedroom");
    private static final String CRAFTER_XP_JOB = "Power the Core Crafter for one Minecraft day";
    /**
     * Cap on road cells, bridge cells included, grown per maintainRoadWork call.
     */
    static final int ROADS_GROWN_PER_LOOK = 4;

    // Cancels open jobs from older saves for work the colony no longer does.
    private void dropOldWork(long now) {
        // Runs once after each load, on its first 20-tick step.
        oldWorkToDrop = false;
        int dropped = 0;
        for (ColonyJob job : jobQueue.snapshot()) {
            if (job.state().isTerminal()) {
                continue;
            }
            // Only target ids in the core_colony namespace give a path; others are matched by type
            // and description.
            String path = job.targetId() != null && "core_colony".equals(job.targetId().getNamespace())
                    ? job.targetId().getPath()
                    : "";
            String reason = null;
            if (job.id().equals(oldRoomBuildJob)
                    || job.type() == ColonyJobType.BUILD && ROOM_BUILD_JOBS.contains(job.description())
                    || isStorageRoomRequest(job.description())) {
                reason = "The rooms grow by themselves now: no Worker builds one";
            } else if (job.type() == ColonyJobType.CRAFT
                    || job.type() == ColonyJobType.SMELT
                    || path.startsWith("place_station_")
                    || path.startsWith("furnace_")
                    || path.startsWith("produce_")
                    || path.startsWith("handcraft_")) {
                reason = "The colony crafts and smelts nothing any more";
            } else if (path.equals("tend_room")) {
                reason = "The tree farm is gone: the grove took its place";
            } else if (path.equals("crafter_input")
                    || "Power the Core Crafter for one Minecraft day".equals(job.description())) {
                reason = "The Grafting Root needs no ingredients and no XP";
            } else if (path.equals("maintenance_torch") || path.equals("maintenance_lantern")) {
                reason = "The Core grows its own light now: no torches, no lanterns";
            } else if (path.equals("gift_block")) {
                reason = "A plant takes no gifts: the gift blocks are gone";
            }
            // Each cancelled job is counted for one log line.
            if (reason != null) {
                jobQueue.cancel(job.id(), now, reason);
                dropped++;
            }
        }
        oldRoomBuildJob = null;
        if (dropped > 0) {
            ObriRoMod.LOGGER.info("An older save's work of what is gone was dropped ({} jobs)", dropped);
            setChanged();
        }
    }

    private static boolean isStorageRoomRequest(String description) {
        // Descriptions of request jobs that dropOldWork cancels as room work.
        return "Build the first functional storage room".equals(description)
                || "Core Crafter feedstock for the storage room".equals(description)
                || "Core Crafter road and foundation feedstock".equals(description)
                || "Craft storage-room chests".equals(description)
                || "Roman storage-room pillars".equals(description)
                || "Core Crafter quartz feedstock".equals(description)
                || "Storage-room capacity".equals(description)
                || "Build the tree farm".equals(description)
                || "Build the farm".equals(description)
                || "Build the armory".equals(description)
                || "Build the bedroom".equals(description)
                || "Build the observatory".equals(description)
                || "A bucket to fill for the farm's water".equals(description);
    }

    public BlockPos roomSupplySource(Item item) {
        // Falls back to the seat when no storage holds the item.
        return storageSource(item).orElse(seat());
    }

    public boolean hasFunctionalStorageRoom() {
        // A damaged room still counts as functional.
        return storageRoom != null && (storageRoom.state() == RoomConstructionState.COMPLETE
                || storageRoom.state() == RoomConstructionState.DAMAGED);
    }

    public boolean isReservedRoomConstruction(BlockPos pos) {
        // Reserves the room's bounds and planned cells only while the room is not yet standing.
        if (storageRoom != null && !hasFunctionalStorageRoom()
                && (storageRoom.bounds().contains(pos)
                        || ColonyStructurePlanner.roomPlacementsAt(storageRoom, pos).length > 0)) {
            return true;
        }
        return false;
    }

    public boolean isColonyStorage(BlockPos pos) {
        // Checks against the storage cells usable right now.
        return usableColonyStoragePositions().contains(pos);
    }

    public boolean grewRoomBlock(BlockPos pos, BlockState state) {
        // True when a colony-placed planned cell at the position would be satisfied by the given
        // state.
        for (ColonyRoomProject room : rooms()) {
            int[] indices = ColonyStructurePlanner.roomPlacementsAt(room, pos);
            if (indices.length == 0) {
                continue;
            }
            List<RoomPlacement> placements = ColonyStructurePlanner.roomBlueprint(room).placements();
            for (int index : indices) {
                if (room.wasPlacedByColony(index) && placements.get(index).isSatisfiedBy(state)) {
                    return true;
                }
            }
        }
        return false;
    }

    public boolean isColonyRoomBlock(BlockPos pos) {
        // Salvage records are checked first; otherwise only a standing storage room counts, and
        // its road cells count only while not retired.
        if (pos != null && level != null
                && roomSalvage.entry(pos)
                        .filter(entry -> ColonyRoomSalvage.matches(entry, level.getBlockState(pos)))
                        .isPresent()) {
            return true;
        }
        if (pos != null && level != null) {
            if (hasFunctionalStorageRoom()) {
                List<RoomPlacement> placements = ColonyStructurePlanner.roomBlueprint(storageRoom).placements();
                for (int index : ColonyStructurePlanner.roomPlacementsAt(storageRoom, pos)) {
                    RoomPlacement placement = placements.get(index);
                    if (storageRoom.wasPlacedByColony(index)
                            && (placement.role() != RoomPlacement.Role.ROAD
                                    || !storageRoom.roadRetired(pos))
                            && placement.isSatisfiedBy(level.getBlockState(pos))) {
                        return true;
                    }
                }
            }
            return false;
        }
        return false;
    }

    public List<BlockPos> colonyStoragePositions() {
        // Empty until the room stands.
        return hasFunctionalStorageRoom() ? storageRoom.storagePositions() : List.of();
    }

    public List<BlockPos> usableColonyStoragePositions() {
        // Empty without a room or a level.
        if (storageRoom == null || level == null) {
            return List.of();
        }
        if (hasFunctionalStorageRoom()) {
            return storageRoom.storagePositions();
        }
        // While the room grows, a storage cell counts once the colony placed it, its chunk is
        // loaded, the block matches and a container block entity stands there.
        List<RoomPlacement> placements = ColonyStructurePlanner.roomBlueprint(storageRoom).placements();
        List<BlockPos> usable = new ArrayList<>();
        for (int index = 0; index < placements.size(); index++) {
            RoomPlacement placement = placements.get(index);
            if (placement.role() == RoomPlacement.Role.STORAGE
                    && storageRoom.wasPlacedByColony(index)
                    && level.hasChunkAt(placement.pos())
                    && placement.isSatisfiedBy(level.getBlockState(placement.pos()))
                    && level.getBlockEntity(placement.pos()) instanceof Container) {
                usable.add(placement.pos());
            }
        }
        // An unmodifiable copy.
        return List.copyOf(usable);
    }

    public int bulbItemCount() {
        if (level == null) {
            return 0;
        }
        int count = 0;
        // Sums item counts, not stacks, across usable storage cells.
        for (BlockPos pos : usableColonyStoragePositions()) {
            if (level.getBlockEntity(pos) instanceof Container container) {
                for (int slot = 0; slot < container.getContainerSize(); slot++) {
                    count += container.getItem(slot).getCount();
                }
            }
        }
        return count;
    }

    public String bulbLensLine() {
        // The room heading is stripped from the status when present.
        String heading = ColonyRoomType.STORAGE.label() + ": ";
        String status = roomStatusLine();
        return bulbItemCount() + " items; "
                + (status.startsWith(heading) ? status.substring(heading.length()) : status);
    }

    public String roomStatusLine() {
        // Before planning, the line names the five-slot rule.
        if (storageRoom == null) {
            return ColonyRoomType.STORAGE.label()
                    + ": not planned (requires five full sealed Core slots)";
        }
        String line = roomLine(storageRoom, buildingRoom());
        // Blocks still to take back from a moved room are added to the line.
        if (roomGrower.toTakeBack() > 0) {
            line += "; taking back " + roomGrower.toTakeBack()
                    + " blocks of a moved room";
        }
        return line;
    }

    private String roomLine(
            ColonyRoomProject room,
            @Nullable ColonyRoomProject building) {
        // Progress is shown against the blueprint's placement count.
        int all = ColonyStructurePlanner.roomBlueprint(room).placements().size();
        String heading = room.type().label() + ": ";
        String progress = room.progress() + "/" + all;
        String location = " at " + room.center().toShortString();
        // A standing room shows any damage note.
        if (roomStands(room)) {
            ArrayList<String> notes = new ArrayList<>();
            String damage = roomGrower.brokenNote(room);
            if (!damage.isEmpty()) {
                notes.add(damage);
            }
            return heading + "grown " + progress + location
                    + (notes.isEmpty() ? "" : " (" + String.join("; ", notes) + ")");
        }
        if (room.state() == RoomConstructionState.BLOCKED) {
            return heading + "blocked " + progress
                    + " (no new site found yet)" + location;
        }
        String waiting = roomGrower.growingNote(room);
        // The room being grown shows what it waits for, if anything.
        if (room == building) {
            return heading + "growing " + progress
                    + (waiting == null ? "" : " (" + waiting + ")") + location;
        }
        if (waiting != null) {
            return heading + "next " + progress + " (" + waiting + ")" + location;
        }
        // Otherwise it waits on the room growing, or on rooms in general.
        return heading + "next " + progress + " (once the "
                + (building == null ? "room growing" : building.type().label().toLowerCase()) + " has grown)"
                + location;
    }

    public ColonyRoadNetwork roadNetwork() {
        return roadNetwork;
    }

    public void recordRoadTravel(Entity unit, BlockPos floor) {
        // Roads are recorded only once revealed, for linked units, on loaded cells.
        if (!phase.revealed() || !ownsUnit(unit) || level == null || !level.hasChunkAt(floor)) {
            return;
        }
        // An owned road that is no longer a road block is forgotten; an unowned cell gets traffic
        // only if a road could be built there.
        if (roadNetwork.owns(floor)) {
            if (!roadBlock(level.getBlockState(floor))) {
                forgetRoad(floor);
                return;
            }
        } else if (!canBuildTrafficRoad(floor)) {
            return;
        }
        roadNetwork.recordTraffic(floor, level.getGameTime());
        setChanged();
    }

    public void forgetRoad(BlockPos pos) {
        // Marks the entity changed only when a segment was removed.
        if (roadNetwork.removeSegment(pos)) {
            setChanged();
        }
    }

    public static boolean roadBlock(BlockState state) {
        // Vein blocks and core cobblestone both count as road.
        return state.is(ColonyVeins.TAG) || state.is(ModBlocks.CORE_COBBLESTONE);
    }

    public boolean laidGround(BlockPos pos) {
        // Roads, the dome's floor and porch, and colony room blocks all count as laid ground.
        return roadNetwork.owns(pos) || dome.floorOrPorch(this, pos) || isColonyRoomBlock(pos);
    }

    public List<BlockPos> laidGroundCells() {
        // Owned roads and the dome's cells, plus infested-ground cells of standing rooms.
        ArrayList<BlockPos> all = new ArrayList<>(roadNetwork.ownedSegments());
        all.addAll(dome.laidCells(this));
        for (ColonyRoomProject room : rooms()) {
            if (!roomStands(room)) {
                continue;
            }
            for (RoomPlacement placement : ColonyStructurePlanner.roomBlueprint(room).placements()) {
                if (placement.state().is(ModBlocks.INFESTED_GROUND)) {
                    all.add(placement.pos());
                }
            }
        }
        return all;
    }

    public boolean canBuildTrafficRoad(BlockPos pos) {
        // Squared distances keep the cell between 9 and 64 blocks from the seat; room bounds and
        // block entities are excluded.
        if (level == null
                || pos == null
                || !level.hasChunkAt(pos)
                || !level.hasChunkAt(pos.above())
                || pos.distSqr(seat()) < 81.0
                || pos.distSqr(seat()) > 4096.0
                || storageRoom != null && storageRoom.bounds().contains(pos)
                || level.getBlockEntity(pos) != null) {
            return false;
        }
        BlockState state = level.getBlockState(pos);
        // A cell under an owned road that needs support is allowed before the ground checks.
        if (roadSupportCell(pos)) {
            return true;
        }
        // A busy temporary way that is not air may be replaced.
        boolean replaceableBusyWay = temporaryWays.busy(pos) && !state.isAir();
        // Vein blocks are never replaced.
        if (state.is(ColonyVeins.TAG)) {
            return false;
        }
        // Otherwise plain dirt-like ground or a busy way, with no fluid and nothing to collide
        // with directly above.
        return (state.is(Blocks.DIRT)
                        || state.is(Blocks.GRASS_BLOCK)
                        || state.is(Blocks.DIRT_PATH)
                        || state.is(Blocks.COARSE_DIRT)
                        || replaceableBusyWay)
                && level.getFluidState(pos.above()).isEmpty()
                && level.getBlockState(pos.above()).getCollisionShape(level, pos.above()).isEmpty();
    }

    private boolean roadSupportCell(BlockPos pos) {
        // A replaceable, dry cell below an owned road, with something solid within three blocks
        // below it.
        if (level == null
                || !roadNetwork.owns(pos.above())
                || !level.getFluidState(pos).isEmpty()
                || !level.getBlockState(pos).canBeReplaced()) {
            return false;
        }
        for (int offset = 1; offset <= 3; offset++) {
            BlockPos below = pos.below(offset);
            if (!level.getBlockState(below).getCollisionShape(level, below).isEmpty()) {
                return true;
            }
        }
        return false;
    }

    public void maintainRoadWork() {
        // Only a revealed colony on the server maintains roads.
        if (!phase.revealed() || !(level instanceof ServerLevel server)) {
            return;
        }
        long now = server.getGameTime();
        // Open road build jobs are cancelled.
        for (ColonyJob job : jobQueue.snapshot()) {
            if (CoreRoadWork.BUILD.equals(job.targetId()) && !job.state().isTerminal()) {
                jobQueue.cancel(job.id(), now, "The roads grow from biomass now");
            }
        }
        // Owned cobblestone is turned into infested ground; owned cells that are neither are
        // forgotten.
        for (BlockPos pos : roadNetwork.ownedSegments()) {
            if (!server.hasChunkAt(pos)) {
                continue;
            }
            BlockState state = server.getBlockState(pos);
            if (state.is(ModBlocks.CORE_COBBLESTONE)) {
                server.setBlock(pos, roadGround(), 3);
            } else if (!state.is(ColonyVeins.TAG)) {
                forgetRoad(pos);
            }
        }
        // Counts open road jobs against a cap of four.
        int active = (int) jobQueue.snapshot().stream()
                .filter(job -> CoreRoadWork.isRoadJob(job) && !job.state().isTerminal())
                .count();
        // Stale segments get reclamation jobs until four road jobs are open.
        for (BlockPos pos : roadNetwork.staleSegments(now, 16)) {
            if (active >= 4) {
                break;
            }
            if (server.hasChunkAt(pos) && addRoadJob(pos, true, now)) {
                active++;
            }
        }
        int grown = 0;
        for (ColonyRoadNetwork.TrafficCandidate candidate : roadNetwork.trafficCandidates(
                now,
                12,
                16)) {
            if (grown >= ROADS_GROWN_PER_LOOK) {
                break;
            }
            // A candidate that cannot be built or paid for is skipped.
            if (!canBuildTrafficRoad(candidate.pos()) || !growRoad(server, candidate.pos(), now)) {
                continue;
            }
            grown++;
            // Fill the air beneath a new road segment down to solid ground.
            BlockPos bridge = candidate.pos().below();
            // Bridging continues downward while the per-call cap allows.
            while (grown < ROADS_GROWN_PER_LOOK
                    && roadSupportCell(bridge)
                    && growRoad(server, bridge, now)) {
                grown++;
                bridge = bridge.below();
            }
        }
    }

    private boolean growRoad(ServerLevel server, BlockPos pos, long now) {
        // Refused while a living entity stands in a replaceable cell, and when the grow cost
        // cannot be paid.
        BlockState replaced = server.getBlockState(pos);
        if (replaced.canBeReplaced()
                && !server.getEntitiesOfClass(LivingEntity.class, new AABB(pos), LivingEntity::isAlive)
                        .isEmpty()) {
            return false;
        }
        if (!spendBiomass(ColonyRoomGrower.growCost())) {
            return false;
        }
        // A temporary way's recorded block is dropped as items before being replaced.
        if (temporaryWays.contains(pos) && replaced.is(temporaryWays.recorded(pos))) {
            temporaryWays.forget(this, pos);
            Block.dropResources(replaced, server, pos);
        }
        server.setBlock(pos, roadGround(), 3);
        Vec3 center = Vec3.atCenterOf(pos);
        server.sendParticles(
                ParticleTypes.SCULK_CHARGE_POP,
                center.x,
                center.y + 0.5,
                center.z,
                4,
                0.35,
                0.2,
                0.35,
                0.02);
        server.playSound(
                null,
                pos,
                SoundEvents.SCULK_BLOCK_SPREAD,
                SoundSource.BLOCKS,
                0.5F,
                0.8F + server.random.nextFloat() * 0.3F);
        // The new segment is registered as placed now, and every room renews its road there.
        roadNetwork.registerPlaced(pos, now);
        for (ColonyRoomProject room : rooms()) {
            room.renewRoad(pos);
        }
        setChanged();
        return true;
    }

    private boolean addRoadJob(BlockPos pos, boolean reclamation, long now) {
        // Only reclamation jobs are made.
        if (!reclamation) {
            return false;
        }
        // One open road job per destination.
        if (jobQueue.snapshot().stream()
                .anyMatch(job -> !job.state().isTerminal()
                        && CoreRoadWork.isRoadJob(job)
                        && pos.equals(job.destination()))) {
            return false;
        }
        // A one-dirt MINE job at low priority that may be retried 16 times.
        ColonyJob job = ColonyJob.builder(UUID.randomUUID(), coreActor(), ColonyJobType.MINE, 1)
                .targetId(CoreRoadWork.RECLAIM)
                .itemId(BuiltInRegistries.ITEM.getKey(Items.DIRT))
                .destination(pos)
                .createdAtTick(now)
                .priority(ColonyJobPriority.CONVENIENCE)
                .maxRetries(16)
                .description("Physically reuse an unused road after five days")
                .build();
        jobQueue.add(job, now);
        setChanged();
        return true;
    }

    public void dropRoadBuildJob(ColonyJob job) {
        // Only an open road build job is cancelled.
        if (level == null
                || job == null
                || !CoreRoadWork.BUILD.equals(job.targetId())
                || job.state().isTerminal()) {
            return;
        }
        jobQueue.cancel(job.id(), level.getGameTime(), "The roads grow from biomass now");
        setChanged();
    }

    public boolean performRoadWork(CoreWorkerEntity worker, ColonyJob job) {
        // The worker must own the job, reach the cell and be linked here.
        if (!(level instanceof ServerLevel server)
                || !ownsUnit(worker)
                || !CoreRoadWork.isRoadJob(job)
                || !canReach(worker, job.destination())
                || claimedJob(worker).filter(claim -> claim.id().equals(job.id())).isEmpty()) {
            return false;
        }
        BlockPos pos = job.destination();
        boolean reclamation = CoreRoadWork.RECLAIM.equals(job.targetId());
        // A road no longer owned or no longer a road block is forgotten and its job cancelled.
        if (reclamation && (!roadNetwork.owns(pos) || !roadBlock(server.getBlockState(pos)))) {
            forgetRoad(pos);
            jobQueue.cancel(job.id(), server.getGameTime(), "Road is no longer colony-owned");
            setChanged();
            return true;
        }
        // Traffic since the job was made cancels it.
        if (reclamation
                && !roadNetwork.staleSegments(server.getGameTime(), Integer.MAX_VALUE).contains(pos)) {
            jobQueue.cancel(job.id(), server.getGameTime(), "Traffic returned before the road was reclaimed");
            setChanged();
            return true;
        }
        // Non-reclamation road jobs are cancelled.
        if (!reclamation) {
            jobQueue.cancel(job.id(), server.getGameTime(), "The roads grow from biomass now");
            setChanged();
            return true;
        }
        // Placement waits while anything living stands in the cell or the one above.
        if (!server.getEntitiesOfClass(
                LivingEntity.class,
                new AABB(pos).expandTowards(0.0, 1.0, 0.0),
                LivingEntity::isAlive).isEmpty()) {
            return false;
        }
        // Take the dirt from a copy first so the worker keeps its items if placing fails.
        SimpleContainer staged = new SimpleContainer(worker.inventory().getContainerSize());
        for (int slot = 0; slot < staged.getContainerSize(); slot++) {
            staged.setItem(slot, worker.inventory().getItem(slot).copy());
        }
        if (SharedStorage.take(staged, Items.DIRT, 1).isEmpty()) {
            return false;
        }
        // A refused setBlock leaves the worker's inventory unchanged.
        if (!server.setBlock(pos, Blocks.DIRT.defaultBlockState(), Block.UPDATE_ALL)) {
            return false;
        }
        UnitBlockPlacing.placed(worker, pos);
        for (int slot = 0; slot < staged.getContainerSize(); slot++) {
            worker.inventory().setItem(slot, staged.getItem(slot));
        }
        // The segment leaves the network and every room retires the road there.
        roadNetwork.removeSegment(pos);
        for (ColonyRoomProject room : rooms()) {
            room.retireRoad(pos);
        }
        advanceJob(worker, job.id(), 1, pos);
        setChanged();
        return true;
    }

    private BlockState roadGround() {
        // Infested ground matching the veins' dead state.
        return ModBlocks.INFESTED_GROUND.defaultBlockState()
                .setValue(InfestedGroundBlock.DEAD, deadVeins.dead());
    }

    // ---- anger ---------------------------------------------------------

    /** The item a room placement consumes; AIR means it needs none. */
    public static Item roomMaterial(RoomPlacement placement) {
        // The item a placement uses, by role; floors depend on their block.
        return switch (placement.role()) {
            case ROAD, SUPPORT -> Items.AIR;
            case STORAGE -> Items.CHEST;
            case CAPITAL, PILLAR, LINTEL -> Items.QUARTZ_BLOCK;
            case LIGHT -> placement.state().getBlock().asItem();
            case FLOOR -> placement.state().is(Blocks.QUARTZ_BRICKS)
                    ? Items.QUARTZ_BLOCK
                    : placement.state().is(ModBlocks.INFESTED_GROUND)
                            || placement.state().is(ModBlocks.CORE_COBBLESTONE)
                            ? Items.AIR
                            : Items.COBBLED_DEEPSLATE;
            case GATE, STEP, VEIN -> placement.state().getBlock().asItem();
            case SOIL -> Items.DIRT;
            case WALL -> placement.state().getBlock().asItem();
            case EDGE -> Items.AIR;
        };
    }

    private ColonyActor coreActor() {
        // A name-based UUID from the seat, so the Core's actor id stays the same across loads.
        String seed = "core|" + seat().asLong();
        return new ColonyActor(UUID.nameUUIDFromBytes(seed.getBytes(StandardCharsets.UTF_8)),
                ColonyActor.Type.CORE);
    }

    private static ColonyActor actorFor(Entity entity) {
        // Maps entity classes to actor types; anything else is UNKNOWN.
        ColonyActor.Type type = entity instanceof CoreWorkerEntity
                ? ColonyActor.Type.WORKER
                : entity instanceof CoreBargeEntity
                        ? ColonyActor.Type.BARGE
                        : entity instanceof CoreBruteEntity
                                ? ColonyActor.Type.BRUTE
                                : entity instanceof CoreTurretEntity
                                        ? ColonyActor.Type.TURRET
                                        : entity instanceof Player
                                                ? ColonyActor.Type.PLAYER
                                                : ColonyActor.Type.UNKNOWN;
        return new ColonyActor(entity.getUUID(), type);
    }

    /** Advances the dome, the crafter root, tendrils and worms once incubation has begun. */
    private void continueStructureWork() {
        // Nothing happens before Incubation or off the server.
        if (!(level instanceof ServerLevel shellLevel)) {
            return;
        }
        if (phase.number() < ColonyPhase.INCUBATION.number()) {
            return;
        }
        if (shellBlueprint == null) {
            shellBlueprint = ColonyStructurePlanner.shell(seat());
        }
        // Every call adopts the initial sphere as complete and, every 20 ticks, cancels worker
        // dome jobs.
        retireWorkersDome();
        if (shellProgress != Integer.MAX_VALUE && !domeHeldForTests) {
            dome.tick(this, shellLevel);
            // A completed dome sets progress to the blueprint size, below the max-value sentinel.
            if (dome.complete() && shellProgress < shellBlueprint.size()) {
                // A completed dome marks the whole shell as done.
                shellProgress = shellBlueprint.size();
                deferredShellPlacements.clear();
                setChanged();
            }
        }
        // The Grafting Root grows once the shell is complete after the reveal, or while the dome
        // stands during Awakening.
        if (phase.revealed()
                ? isInitialShellComplete()
                : phase == ColonyPhase.AWAKENING && domeStands()) {
            growGraftingRoot(shellLevel);
        }
        // Tendrils and worms stop under a forced shell or a test hold.
        if (phase.revealed() && shellProgress != Integer.MAX_VALUE && !domeHeldForTests) {
            tendrils.tick(this, shellLevel);
        }
        if (phase.number() >= ColonyPhase.AWAKENING.number()
                && shellProgress != Integer.MAX_VALUE && !domeHeldForTests) {
            worms.tick(this, shellLevel);
        }
    }

    /** Tendrils stay off colony ground and off the grove. */
    public boolean tendrilsKeepOff(BlockPos pos) {
        // Colony ground and the grove's reserved cells are kept off.
        return colonyGroundKeptOff(pos) || grove.keepsOff(pos);
    }

    public boolean colonyGroundKeptOff(BlockPos pos) {
        // Roads, room blocks, temporary ways and the storage room's area.
        return roadNetwork.owns(pos) || isColonyRoomBlock(pos) || temporaryWays.contains(pos)
                || keptOffBy(storageRoom, pos);
    }

    /** Whether a room, and neither a road nor a temporary way, keeps this position off. */
    public boolean keptOffOnlyByARoom(BlockPos pos) {
        // True only when a room is the sole reason.
        return !roadNetwork.owns(pos) && !temporaryWays.contains(pos)
                && (keptOffBy(storageRoom, pos) || isColonyRoomBlock(pos));
    }

    private static boolean keptOffBy(@Nullable ColonyRoomProject room, BlockPos pos) {
        // Covers the room's bounds, the cell just below them, and any planned cell.
        if (room == null) {
            return false;
        }
        RoomBounds bounds = room.bounds();
        return bounds.contains(pos) || bounds.contains(pos.above())
                || ColonyStructurePlanner.roomPlacementsAt(room, pos).length > 0;
    }

    /**
     * The dome grows by itself: the initial sphere counts as complete and
     * pending sphere and shell jobs are cancelled every 20 ticks.
     */
    private void retireWorkersDome() {
        // The sphere is adopted as complete whenever it is not.
        if (initialSphere.stage() != ColonyInitialSphere.Stage.COMPLETE) {
            initialSphere.adoptCompleted();
            setChanged();
        }
        // Cancelling runs only every 20 ticks.
        if (level == null || level.getGameTime() % 20 != 0) {
            return;
        }
        for (ColonyJob job : jobQueue.snapshot()) {
            if (!job.state().isTerminal()
                    && (ColonyInitialSphere.isJob(job) || ColonyMaintenance.isShellJob(job))) {
                jobQueue.cancel(job.id(), level.getGameTime(), "The dome grows by itself");
                setChanged();
            }
        }
    }

    /** The core crafter's spot; an existing crafter at the old spot is kept. */
    public BlockPos coreCrafterSpot() {
        // A crafter already standing two blocks south keeps its place; otherwise it goes three
        // blocks north.
        BlockPos old = seat().offset(0, 0, 2);
        if (level != null && level.hasChunkAt(old)
                && level.getBlockState(old).is(ModBlocks.CORE_CRAFTER)) {
            return old;
        }
        return seat().offset(0, 0, -3);
    }

    /** Places the core crafter if possible, links it to the core and records whether it stands. */
    private void growGraftingRoot(ServerLevel level) {
        BlockPos crafter = coreCrafterSpot();
        // The crafter counts as ready when its block already stands.
        boolean crafterReady = level.hasChunkAt(crafter)
                && level.getBlockState(crafter).is(ModBlocks.CORE_CRAFTER);
        // Placed only where no living entity stands and the cell is replaceable or the dome can
        // clear it.
        if (!crafterReady
                && canPlaceInfrastructure(level, crafter, 0.0, true)
                && (level.getBlockState(crafter).canBeReplaced()
                        || ColonyDome.clearCell(this, level, crafter))) {
            level.setBlockAndUpdate(crafter, ModBlocks.CORE_CRAFTER.defaultBlockState());
            crafterReady = true;
        }
        // Relinked on every call, so a moved seat is picked up.
        if (level.hasChunkAt(crafter)
                && level.getBlockEntity(crafter) instanceof CoreCrafterBlockEntity coreCrafter) {
            coreCrafter.linkTo(seat());
        }
        boolean ready = crafterReady;
        // Marks the entity changed only when the flag flips.
        if (phaseFourInteriorStarted != ready) {
            phaseFourInteriorStarted = ready;
            setChanged();
        }
    }

    private static boolean canPlaceInfrastructure(ServerLevel level, BlockPos pos,
            double clearance, boolean anyFill) {
        // Clearance widens the entity check sideways only.
        return level.hasChunkAt(pos)
                && (anyFill || level.getBlockState(pos).canBeReplaced())
                && level.getEntitiesOfClass(LivingEntity.class,
                        new AABB(pos).inflate(clearance, 0.0, clearance), LivingEntity::isAlive).isEmpty();
    }

    private boolean isInitialShellComplete() {
        // The blueprint is built if still missing.
        if (shellBlueprint == null) {
            shellBlueprint = ColonyStructurePlanner.shell(seat());
        }
        // The max-value sentinel counts as complete.
        if (shellProgress == Integer.MAX_VALUE) {
            return true;
        }
        if (domeHeldForTests) {
            return false;
        }
        // Without a saved dome stage, fall back to the recorded shell progress.
        if (dome.stage() == ColonyDome.Stage.NONE) {
            // Without a saved dome stage, the recorded shell progress decides.
            return domeRecordedFinished();
        }
        return dome.complete();
    }

    /** Whether the recorded shell progress covers the whole blueprint. */
    public boolean domeRecordedFinished() {
        if (shellBlueprint == null) {
            shellBlueprint = ColonyStructurePlanner.shell(seat());
        }
        // The sentinel is excluded, so a forced shell does not count as recorded.
        return shellProgress != Integer.MAX_VALUE && shellProgress >= shellBlueprint.size();
    }

    /** Refresh cached storage truth after any automated inventory mutation. */
    public void storageChangedOutside() {
        // Both the shared storage data and the item cache are dropped.
        SharedStorage.invalidate(this);
        invalidateStorageCache();
        setChanged();
    }

    private boolean isSafeRoadReplacement(ServerLevel level, BlockPos pos, BlockState state) {
        if (level.getBlockEntity(pos) != null || state.getDestroySpeed(level, pos) < 0.0F) {
            return false;
        }
        return state.isAir()
                || state.canBeReplaced()
                || state.is(BlockTags.DIRT)
                || state.is(BlockTags.BASE_STONE_OVERWORLD)
                || state.is(Blocks.COBBLESTONE)
                || state.is(Blocks.GRAVEL)
                || state.is(Blocks.SAND);
    }

    private void expireReputation(long now) {
        // Entries lapse at their stored time exactly.
        boolean changed = warnedUntil.entrySet().removeIf(entry -> entry.getValue() <= now);
        changed |= hostileUntil.entrySet().removeIf(entry -> entry.getValue() <= now);
        if (changed) {
            setChanged();
        }
    }

    private void refreshStorageCache(boolean force) {
        // Only a server level has shared storage to count.
        if (!(level instanceof ServerLevel storageLevel)) {
            return;
        }
        long now = storageLevel.getGameTime();
        // Unforced calls reuse the totals for 20 ticks; a stamp in the future forces a rebuild.
        if (!force && storageCacheTick != Long.MIN_VALUE
                && now >= storageCacheTick && now - storageCacheTick < 20L) {
            return;
        }
        // Counts every non-empty stack across all shared containers.
        storageCache.clear();
        for (Container container : SharedStorage.containers(storageLevel, this)) {
            for (int i = 0; i < container.getContainerSize(); i++) {
                ItemStack stack = container.getItem(i);
                if (!stack.isEmpty()) {
                    storageCache.merge(stack.getItem(), stack.getCount(), Integer::sum);
                }
            }
        }
        storageCacheTick = now;
    }

    private void invalidateStorageCache() {
        // Also bumps storageChanges, which feeds the job-ask signature.
        storageCacheTick = Long.MIN_VALUE;
        storageChanges += 1L;
    }

    // ---- persistence ---------------------------------------------------

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        // The parent data is written first, then the Core's items.
        super.saveAdditional(tag, registries);
        ContainerHelper.saveAllItems(tag, items, registries);
        tag.putString("phase", phase.name());
        tag.putInt("stungPhase", stungPhase);
        tag.putUUID("CoreIdentity", coreId);
        tag.putBoolean("LegacyLinks", legacyLinks);
        tag.putLong("ageTicks", ageTicks);
        tag.putLong("phaseEnteredAge", phaseEnteredAge);
        tag.put("claims", claims.save());
        tag.putInt("storedXp", storedXp);
        tag.putBoolean("initialized", initialized);
        tag.put("pendingPopulation", population.save());
        tag.put("phaseOneRespawns", phaseOneRespawns.save());
        tag.putBoolean("phaseTwoPopulation", phaseTwoPopulationSpawned);
        tag.putBoolean("phaseThreePopulation", phaseThreePopulationSpawned);
        tag.putBoolean("phaseFourPopulation", phaseFourPopulationSpawned);
        tag.putBoolean("roofTurretInstalled", roofTurretInstalled);
        tag.putBoolean("phaseFourInterior", phaseFourInteriorStarted);
        // Heart fields are written only when hatched; timers only while the colony is over.
        if (hatched) {
            tag.putBoolean("hatched", true);
            tag.putInt("hatchedIn", hatchedIn);
            if (heartId != null) {
                tag.putUUID("heart", heartId);
            }
        }
        if (heartCrewGrown) {
            tag.putBoolean("heartCrewGrown", true);
        }
        if (rebuilds > 0) {
            tag.putInt("rebuilds", rebuilds);
        }
        if (colonyOver) {
            tag.putBoolean("colonyOver", true);
        }
        if (colonyOver) {
            tag.putLong("revivesAt", revivesAt);
        }
        if (colonyOver && withersAt > 0L) {
            tag.putLong("withersAt", withersAt);
        }
        subCores.save(tag);
        carcasses.save(tag);
        treeStage.save(tag);
        phase8Creatures.save(tag);
        bloom.save(tag);
        tag.putBoolean("crashSite", crashSite);
        tag.putInt("shellProgress", shellProgress);
        tag.putInt("shellGeometryVersion", shellGeometryVersion);
        // Saved as an int array in ascending order.
        tag.putIntArray("deferredShellPlacements", deferredShellPlacements.stream()
                .mapToInt(Integer::intValue).toArray());
        tag.putInt("roadProgress", roadProgress);
        tag.put("maintenance", maintenance.save());
        tag.put("initialSphere", initialSphere.save());
        if (domeHeldForTests) {
            tag.putBoolean("domeHeldForTests", true);
        }
        tag.put("dome", dome.save());
        tag.put("tendrils", tendrils.save());
        deadVeins.save(tag);
        tag.put("worms", worms.save());
        coreRoots.save(tag);
        biomass.save(tag);
        treelessLogs.save(tag);
        sporeSpots.save(tag);
        tag.put("roomSalvage", roomSalvage.save());
        tag.put("roomGrower", roomGrower.save());
        stockpile.save(tag);
        crafterUpgrades.save(tag);
        grove.save(tag);
        tag.put("temporaryWays", temporaryWays.save());
        tag.put("reinforcements", reinforcements.save());
        tag.put("structureLoot", structureLoot.save());
        tag.put("roadNetwork", roadNetwork.save());
        if (storageRoom != null) {
            tag.put("storageRoom", storageRoom.save());
        }
        tag.put("jobQueue", jobQueue.save());
        tag.put("warnedPlayers", saveReputation(warnedUntil));
        tag.put("hostilePlayers", saveReputation(hostileUntil));
        tag.putBoolean("hostileMarking", hostileMarking);
        ListTag angry = new ListTag();
        angryAt.forEach((player, left) -> {
            CompoundTag entry = new CompoundTag();
            entry.putUUID("player", player);
            entry.putInt("calmTicks", left);
            angry.add(entry);
        });
        tag.put("angryPlayers", angry);
        tag.putInt("universalAngerTicks", universalAnger);
        tag.putLong("phase3Fed", phase3Fed);
        tag.putLong("phase1Fed", phase1Fed);
        tag.putLong("phase2Fed", phase2Fed);
        if (earlyGardeners > 0) {
            tag.putInt("earlyGardeners", earlyGardeners);
        }
        // The block position, dimension and world mark are saved so loading can tell the core was
        // pasted.
        tag.putLong("home", worldPosition.asLong());
        if (seat != null) {
            tag.putLong("seat", seat.asLong());
        }
        if (level != null) {
            tag.putString("homeDimension", level.dimension().location().toString());
        }
        // The world mark is only written when the server has one.
        UUID world = level instanceof ServerLevel server
                ? ColonyPasteRecovery.worldMark(server.getServer()) : null;
        // The world mark is written only when the server has one.
        if (world != null) {
            tag.putUUID("homeWorld", world);
        }
    }

	public CompoundTag saveWithoutMetadata() {
		// Uses the level's registries, or the built-in ones with no level.
		return saveWithoutMetadata(registries());
	}

	public void load(CompoundTag tag) {
		// Loads with components using the same registries.
		loadWithComponents(tag, registries());
	}

	/** The level's registries, or the built-in ones before a level is set. */
	private HolderLookup.Provider registries() {
		// Falls back to the built-in registries before a level is set.
		return level != null
				? level.registryAccess()
				: RegistryAccess.fromRegistryOfRegistries(BuiltInRegistries.REGISTRY);
	}

	@Override
	protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
		super.loadAdditional(tag, registries);
		// Pasted markers are read before anything else, from the unshifted tag.
		pastedHome = tag.contains("home", Tag.TAG_LONG) ? BlockPos.of(tag.getLong("home")) : null;
		pastedDimension = tag.contains("homeDimension", Tag.TAG_STRING) ? tag.getString("homeDimension") : null;
		pastedWorld = tag.hasUUID("homeWorld") ? tag.getUUID("homeWorld") : null;
		pasteLooked = false;
		// A tag from another position has its contents shifted by the offset before anything else
		// is read.
		if (pastedHome != null && !pastedHome.equals(worldPosition)) {
			tag = ColonyPasteRecovery.relocated(tag, worldPosition.subtract(pastedHome));
		}
		seat = tag.contains("seat", Tag.TAG_LONG) ? BlockPos.of(tag.getLong("seat")) : null;
		if (tag.hasUUID("CoreIdentity")) {
			coreId = tag.getUUID("CoreIdentity");
		}
		// Saves without an identity, or flagged, accept links in the older form.
		legacyLinks = !tag.hasUUID("CoreIdentity") || tag.getBoolean("LegacyLinks");
		ContainerHelper.loadAllItems(tag, items, registries);
		try {
			// An unknown phase name falls back to Development.
			phase = ColonyPhase.valueOf(tag.getString("phase"));
		} catch (IllegalArgumentException ignored) {
			phase = ColonyPhase.DEVELOPMENT;
		}
		// Saves without a sting record count the current phase as already stung.
		stungPhase = tag.contains("stungPhase") ? tag.getInt("stungPhase") : phase.number();
		ageTicks = tag.getLong("ageTicks");
		phaseEnteredAge = tag.getLong("phaseEnteredAge");
		if (tag.contains("claims")) {
			claims.load(tag.getCompound("claims"));
		}
		storedXp = tag.getInt("storedXp");
		initialized = tag.getBoolean("initialized");
		population.load(tag.getList("pendingPopulation", Tag.TAG_COMPOUND));
		phaseOneRespawns.load(tag.getCompound("phaseOneRespawns"));
		phaseTwoPopulationSpawned = tag.getBoolean("phaseTwoPopulation");
		phaseThreePopulationSpawned = tag.getBoolean("phaseThreePopulation");
		phaseFourPopulationSpawned = tag.getBoolean("phaseFourPopulation");
		// Saves without the key count the turret as installed once the Phase 4 population spawned.
		roofTurretInstalled = tag.contains("roofTurretInstalled") ? tag.getBoolean("roofTurretInstalled") : phaseFourPopulationSpawned;
		phaseFourInteriorStarted = tag.getBoolean("phaseFourInterior");
		maintenance.load(tag.contains("maintenance") ? tag.getCompound("maintenance") : null);
		roomSalvage.load(tag.getCompound("roomSalvage"));
		roomGrower.load(tag.getCompound("roomGrower"));
		stockpile.load(tag);
		crafterUpgrades.load(tag);
		grove.load(tag);
		temporaryWays.load(tag.getCompound("temporaryWays"));
		reinforcements.load(tag.getCompound("reinforcements"));
		structureLoot.load(tag.getCompound("structureLoot"));
		structureLoot.oweFromOlderSave(tag.getCompound("standing"));
		hatched = tag.getBoolean("hatched");
		// Clamped to 3 through 5 when hatched, 0 otherwise.
		hatchedIn = hatched ? Mth.clamp(tag.getInt("hatchedIn"), 3, 5) : 0;
		heartId = tag.hasUUID("heart") ? tag.getUUID("heart") : null;
		heartCrewGrown = tag.getBoolean("heartCrewGrown");
		rebuilds = Math.max(0, tag.getInt("rebuilds"));
		colonyOver = tag.getBoolean("colonyOver");
		// A dead colony without a saved revival time gets -1, set from now on its next tick.
		revivesAt = !colonyOver ? 0 : (tag.contains("revivesAt") ? tag.getLong("revivesAt") : -1L);
		withersAt = colonyOver ? tag.getLong("withersAt") : 0L;
		subCores.load(tag);
		carcasses.load(tag);
		treeStage.load(tag);
		phase8Creatures.load(tag);
		bloom.load(tag);
		// Saves without the key count as a crash site when initialized.
		crashSite = tag.contains("crashSite") ? tag.getBoolean("crashSite") : tag.getBoolean("initialized");
		shellProgress = tag.getInt("shellProgress");
		// Saves without the key infer version 2 for an empty or forced shell and 1 for partial
		// progress.
		shellGeometryVersion = tag.contains("shellGeometryVersion") ? tag.getInt("shellGeometryVersion")
				: shellProgress == 0 || shellProgress == Integer.MAX_VALUE ? 2 : 1;
		deferredShellPlacements.clear();
		// The shell size comes from the seat, read above.
		int shellSize = ColonyStructurePlanner.shell(seat()).size();
		initialSphere.load(tag.getCompound("initialSphere"));
		domeHeldForTests = tag.getBoolean("domeHeldForTests");
		dome.load(tag.getCompound("dome"));
		tendrils.load(tag.getCompound("tendrils"));
		deadVeins.load(tag);
		worms.load(tag.getCompound("worms"));
		coreRoots.load(tag);
		biomass.load(tag);
		treelessLogs.load(tag);
		sporeSpots.load(tag);
		// A finished shell with nothing deferred, or any phase from Incubation on, adopts the
		// sphere as complete.
		if (shellProgress >= shellSize && tag.getIntArray("deferredShellPlacements").length == 0) {
			initialSphere.adoptCompleted();
		}
		if (phase.number() >= ColonyPhase.INCUBATION.number()) {
			initialSphere.adoptCompleted();
		}
		// Only indices inside the current blueprint are kept.
		for (int index : tag.getIntArray("deferredShellPlacements")) {
			if (index >= 0 && index < shellSize) {
				deferredShellPlacements.add(index);
			}
		}
		roadProgress = tag.getInt("roadProgress");
		roadNetwork = ColonyRoadNetwork.load(tag.getCompound("roadNetwork"));
		// A room record that fails to load is dropped, leaving no room.
		storageRoom = null;
		if (tag.contains("storageRoom", Tag.TAG_COMPOUND)) {
			try {
				storageRoom = ColonyRoomProject.load(tag.getCompound("storageRoom"));
			} catch (RuntimeException ignored) {
			}
		}
		oldRoomBuildJob = tag.hasUUID("storageRoomBuildJob") ? tag.getUUID("storageRoomBuildJob") : null;
		// Old work is looked over on the next 20-tick step.
		oldWorkToDrop = true;
		// Room lists from older saves are only logged.
		for (Tag room : tag.getList("rooms", Tag.TAG_COMPOUND)) {
			String type = ((CompoundTag) room).getString("type");
			ObriRoMod.LOGGER.info("Core at {}: an older save's {} room record dropped (that room is gone)",
					seat().toShortString(), type.toLowerCase(Locale.ROOT).replace('_', ' '));
		}
		// Requests are not saved, so they start empty, also for legacy migration.
		wanted.clear();
		if (tag.contains("jobQueue", Tag.TAG_COMPOUND)) {
			try {
				jobQueue = ColonyJobQueue.load(tag.getCompound("jobQueue"));
			} catch (RuntimeException ignored) {
				// A queue that fails to load is migrated from the empty request list at the saved
				// age.
				jobQueue = ColonyJobQueue.migrateLegacy(wanted, coreActor(), Math.max(0L, ageTicks));
			}
		} else {
			jobQueue = ColonyJobQueue.migrateLegacy(wanted, coreActor(), Math.max(0L, ageTicks));
		}
		loadReputation(tag.getList("warnedPlayers", Tag.TAG_COMPOUND), warnedUntil);
		loadReputation(tag.getList("hostilePlayers", Tag.TAG_COMPOUND), hostileUntil);
		hostileMarking = tag.getBoolean("hostileMarking");
		angryAt.clear();
		for (Tag entry : tag.getList("angryPlayers", Tag.TAG_COMPOUND)) {
			if (entry instanceof CompoundTag player && player.hasUUID("player")) {
				// Calm time is at least 20 ticks.
				angryAt.put(player.getUUID("player"),
						Math.max(20, player.getInt("calmTicks")));
			}
		}
		// Negative counters are raised to zero.
		universalAnger = Math.max(0, tag.getInt("universalAngerTicks"));
		phase3Fed = Math.max(0, tag.getLong("phase3Fed"));
		phase1Fed = Math.max(0, tag.getLong("phase1Fed"));
		phase2Fed = Math.max(0, tag.getLong("phase2Fed"));
		// Saves without the count infer 0 before Awakening with no Phase 3 population, else 2.
		earlyGardeners = tag.contains("earlyGardeners") ? tag.getInt("earlyGardeners")
				: phase.number() < ColonyPhase.AWAKENING.number() && !phaseThreePopulationSpawned ? 0 : 2;
		// The cache is marked stale so the next count rebuilds it.
		invalidateStorageCache();
	}

	private static ListTag saveReputation(Map<UUID, Long> reputation) {
		// Each entry stores the player id and its lapse time.
		ListTag list = new ListTag();
		for (Map.Entry<UUID, Long> entry : reputation.entrySet()) {
			CompoundTag tag = new CompoundTag();
			tag.putUUID("player", entry.getKey());
			tag.putLong("until", entry.getValue());
			list.add(tag);
		}
		return list;
	}

	private static void loadReputation(ListTag list, Map<UUID, Long> target) {
		// The target is cleared first; entries without a player id are skipped.
		target.clear();
		for (Tag raw : list) {
			CompoundTag tag = (CompoundTag) raw;
			if (tag.hasUUID("player")) {
				target.put(tag.getUUID("player"), tag.getLong("until"));
			}
		}
	}

	public List<ItemStack> removeAllItems() {
		// Copies each stack out and empties its slot.
		List<ItemStack> result = new ArrayList<>();
		for (int slot = 0; slot < items.size(); slot++) {
			ItemStack stack = items.get(slot);
			if (!stack.isEmpty()) {
				result.add(stack.copy());
				items.set(slot, ItemStack.EMPTY);
			}
		}
		setChanged();
		return result;
	}

	@Override
	public int getContainerSize() {
		// Always the 27 Core slots.
		return items.size();
	}

	@Override
	public boolean isEmpty() {
		for (ItemStack stack : items) {
			if (!stack.isEmpty()) {
				return false;
			}
		}
		return true;
	}

	@Override
	public ItemStack getItem(int slot) {
		return items.get(slot);
	}

	@Override
	public ItemStack removeItem(int slot, int amount) {
		// The cache is invalidated only when something came out.
		ItemStack removed = ContainerHelper.removeItem(items, slot, amount);
		if (!removed.isEmpty()) {
			invalidateStorageCache();
			setChanged();
		}
		return removed;
	}

	@Override
	public ItemStack removeItemNoUpdate(int slot) {
		// The entity is not marked changed here.
		ItemStack removed = ContainerHelper.takeItem(items, slot);
		invalidateStorageCache();
		return removed;
	}

	@Override
	public void setItem(int slot, ItemStack stack) {
		// The stack is stored first and then clamped to the Core's maximum stack size.
		items.set(slot, stack);
		if (stack.getCount() > getMaxStackSize()) {
			stack.setCount(getMaxStackSize());
		}
		invalidateStorageCache();
		setChanged();
	}

	@Override
	public boolean stillValid(Player player) {
		// Needs inspection rights, this instance still at its position, and the player within
		// eight blocks, as 64 is a squared distance.
		return canPlayerInspect(player)
				&& level != null
				&& level.getBlockEntity(worldPosition) == this
				&& player.distanceToSqr(worldPosition.getX() + 0.5D, worldPosition.getY() + 0.5D, worldPosition.getZ() + 0.5D) <= 64.0D;
	}

	@Override
	public void clearContent() {
		// Empties every slot and marks the cache stale.
		items.clear();
		invalidateStorageCache();
		setChanged();
	}

	/**
	 * Ids of players with the Core's menu open; pruned on each open.
	 */
	private final Set<UUID> viewers = new HashSet<>();
	/**
	 * Counts open and close sounds.
	 */
	private int lidSounds;

	public int coreViewers() {
		return viewers.size();
	}

	/** How many lid sounds have been played so far. */
	public int lidSounds() {
		return lidSounds;
	}

	/** Played when the first viewer opens the core. */
	public static final SoundEvent OPEN_SOUND = SoundEvents.SLIME_SQUISH;

	@Override
	public void startOpen(Player player) {
		// Spectators do not count as viewers.
		if (!(level instanceof ServerLevel server) || player.isSpectator()) {
			return;
		}
		// Drop viewers who are offline or no longer looking at this core.
		viewers.removeIf(id -> {
			// Drops viewers who are offline or whose open menu is not this Core.
			Player other = server.getPlayerByUUID(id);
			return other == null
					|| !(other.containerMenu instanceof ChestMenu menu && menu.getContainer() == this);
		});
		// The open sound plays only when the first viewer is added.
		if (viewers.add(player.getUUID()) && viewers.size() == 1) {
			lidSound(server, OPEN_SOUND);
		}
	}

	@Override
	public void stopOpen(Player player) {
		// The close sound plays when the last viewer leaves.
		if (level instanceof ServerLevel server
				&& viewers.remove(player.getUUID())
				&& viewers.isEmpty()) {
			lidSound(server, SoundEvents.CHEST_CLOSE);
		}
	}

	private void lidSound(ServerLevel server,
			SoundEvent sound) {
		// Pitch varies between 0.9 and 1.0.
		lidSounds++;
		server.playSound(null, worldPosition, sound, SoundSource.BLOCKS,
				0.5F, server.random.nextFloat() * 0.1F + 0.9F);
	}

	@Override
	public Component getDisplayName() {
		// A translatable name key.
		return Component.translatable("container.core_colony.core");
	}

	@Nullable
	@Override
	public AbstractContainerMenu createMenu(int syncId, Inventory inventory, Player player) {
		// Refused players get no menu.
		if (!canPlayerInspect(player)) {
			return null;
		}
		// Three rows over this container.
		return new ChestMenu(MenuType.GENERIC_9x3, syncId, inventory, this, 3);
	}

	public boolean canPlayerInspect(Player player) {
		// Survival players may open the Core only once the colony is over.
		return player.isCreative() || player.isSpectator() || colonyOver;
	}
}
