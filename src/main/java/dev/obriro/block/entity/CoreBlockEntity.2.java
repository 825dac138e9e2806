package dev.obriro.block.entity;

import dev.obriro.ObriRoMod;
import dev.obriro.colony.ColonyBiomass;
import dev.obriro.colony.ColonyBloom;
import dev.obriro.colony.ColonyBreaches;
import dev.obriro.colony.ColonyCarcasses;
import dev.obriro.colony.ColonyChunkTickets;
import dev.obriro.colony.ColonyClaims;
import dev.obriro.colony.ColonyCoreRoots;
import dev.obriro.colony.ColonyCrafterUpgrades;
import dev.obriro.colony.ColonyDeadVeins;
import dev.obriro.colony.ColonyDifficulty;
import dev.obriro.colony.ColonyFires;
import dev.obriro.colony.ColonyGlowPods;
import dev.obriro.colony.ColonyGrove;
import dev.obriro.colony.ColonyLava;
import dev.obriro.colony.ColonyMaintenance;
import dev.obriro.colony.ColonyMiasmaBiome;
import dev.obriro.colony.ColonyPasteRecovery;
import dev.obriro.colony.ColonyPhase;
import dev.obriro.colony.ColonyPhase8Creatures;
import dev.obriro.colony.ColonyPhaseOneRespawns;
import dev.obriro.colony.ColonyPopulation;
import dev.obriro.colony.ColonyReinforcements;
import dev.obriro.colony.ColonyResourceSurvey;
import dev.obriro.colony.ColonyRoadNetwork;
import dev.obriro.colony.ColonyRoomGrower;
import dev.obriro.colony.ColonyRoomProject;
import dev.obriro.colony.ColonyRoomSalvage;
import dev.obriro.colony.ColonyRoomType;
import dev.obriro.colony.ColonySporeSpots;
import dev.obriro.colony.ColonyStockpile;
import dev.obriro.colony.ColonyStructureLoot;
import dev.obriro.colony.ColonyStructurePlanner;
import dev.obriro.colony.ColonySubCores;
import dev.obriro.colony.ColonyTemporaryWays;
import dev.obriro.colony.ColonyTreeStage;
import dev.obriro.colony.ColonyTreelessLogs;
import dev.obriro.colony.ColonyVeinFill;
import dev.obriro.colony.ColonyWeather;
import dev.obriro.colony.ColonyWithering;
import dev.obriro.colony.ColonyWorldSense;
import dev.obriro.colony.CoreChunkResidency;
import dev.obriro.colony.LoadedCoreIndex;
import dev.obriro.colony.RivalInfections;
import dev.obriro.colony.RoomConstructionState;
import dev.obriro.colony.SharedStorage;
import dev.obriro.colony.SporeRules;
import dev.obriro.config.ColonyConfig;
import dev.obriro.mixin.BlockEntityPositionAccessor;
import dev.obriro.registry.ModBlockEntities;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Container;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/**
 * Block entity of a colony core, ticked on the server. It keeps the colony's phase, age and
 * identity and owns one instance of each colony subsystem, which it ticks in a fixed order.
 */
public final class CoreBlockEntity extends BlockEntity implements Container, MenuProvider {
    private ColonyPhase phase = ColonyPhase.DEVELOPMENT;
    /**
     * A fresh random id per core. It is replaced at runtime if the withering record already lists
     * it as dead.
     */
    private UUID coreId = UUID.randomUUID();
    private long ageTicks;
    private long phaseEnteredAge;
    private boolean initialized;
    private final Map<Item, Integer> storageCache = new HashMap<>();

    private final ColonyPopulation population = new ColonyPopulation();
    private final ColonyPhaseOneRespawns phaseOneRespawns = new ColonyPhaseOneRespawns();
    private boolean roofTurretInstalled;

    private final ColonyGlowPods glowPods = new ColonyGlowPods();
    private final ColonyClaims claims = new ColonyClaims();
    private final ColonyResourceSurvey resourceSurvey = new ColonyResourceSurvey();

    private final ColonyWorldSense worldSense = new ColonyWorldSense();

    private final ColonyVeinFill veinFill = new ColonyVeinFill();

    private final ColonyCoreRoots coreRoots = new ColonyCoreRoots();

    private final ColonyWeather weather = new ColonyWeather();

    private final ColonyDeadVeins deadVeins = new ColonyDeadVeins();

    private final ColonyBiomass biomass = new ColonyBiomass();
    private long phase3Fed;

    private final ColonyFires fires = new ColonyFires();

    private final ColonyLava lava = new ColonyLava();

    private final ColonyBreaches breaches = new ColonyBreaches();

    private final ColonySporeSpots sporeSpots = new ColonySporeSpots();

    private final ColonyMaintenance maintenance = new ColonyMaintenance();

    private final ColonyRoomSalvage roomSalvage = new ColonyRoomSalvage();
    private final ColonyTemporaryWays temporaryWays = new ColonyTemporaryWays();
    private final ColonyReinforcements reinforcements = new ColonyReinforcements();
    private final ColonyStructureLoot structureLoot = new ColonyStructureLoot();
    private final ColonyStockpile stockpile = new ColonyStockpile();

    private final ColonyCrafterUpgrades crafterUpgrades = new ColonyCrafterUpgrades();
    private boolean showcaseStill;
    private int earlyGardeners;

    @Nullable
    public ColonyRoomProject room(ColonyRoomType type) {
        for (ColonyRoomProject room : rooms()) {
            if (room.type() == type) return room;
        }
        return null;
    }

    public java.util.List<ColonyRoomProject> roomsOtherThan(ColonyRoomProject project) {
        java.util.List<ColonyRoomProject> others = rooms();
        // Matches by identity or by equal id, so a distinct object carrying the same id is also
        // dropped.
        others.removeIf(room -> room == project || room.id().equals(project.id()));
        return others;
    }

    /**
     * Damaged rooms still count as standing. Null never stands.
     */
    public static boolean roomStands(@Nullable ColonyRoomProject room) {
        return room != null && (room.state() == RoomConstructionState.COMPLETE
                || room.state() == RoomConstructionState.DAMAGED);
    }

    @Nullable
    public ColonyRoomProject buildingRoom() {
        // The storage room is reported as being built only while it is neither complete nor
        // damaged.
        return storageRoom != null && !roomStands(storageRoom) ? storageRoom : null;
    }

    private final ColonyRoomGrower roomGrower = new ColonyRoomGrower();

    public ColonyRoomGrower roomGrower() {
        return roomGrower;
    }

    private boolean hatched;
    private int hatchedIn;
    private UUID heartId;
    private boolean heartCrewGrown;

    private int rebuilds;
    private boolean colonyOver;
    private long revivesAt;
    private long withersAt;

    public static long reviveTicks() {
        return ColonyDifficulty.revivalTicks(
                ColonyConfig.ticks(
                        ColonyConfig.REVIVE_SECONDS));
    }

    private final ColonySubCores subCores = new ColonySubCores();

    public ColonySubCores subCores() {
        return subCores;
    }

    private final ColonyCarcasses carcasses = new ColonyCarcasses();

    public ColonyCarcasses carcasses() {
        return carcasses;
    }

    private final ColonyTreeStage treeStage = new ColonyTreeStage();

    public ColonyTreeStage treeStage() {
        return treeStage;
    }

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

    private int clientSubCores;

    private boolean crashSite;

    private int hatchings;

    private int shellProgress;

    public long revivesAt() {
        return revivesAt;
    }

    public long withersAt() {
        return withersAt;
    }

    private int shellGeometryVersion = 2;

    private final Set<Integer> deferredShellPlacements = new TreeSet<>();

    private int roadProgress;

    private ColonyRoadNetwork roadNetwork = new ColonyRoadNetwork();

    private dev.obriro.colony.ColonyRoomProject storageRoom;
    @Nullable
    private UUID oldRoomBuildJob;
    private boolean oldWorkToDrop;

    private final ColonyGrove grove =
            new ColonyGrove();

    public ColonyGrove grove() {
        return grove;
    }

    private long storageCacheTick = Long.MIN_VALUE;

    private List<ColonyStructurePlanner.ShellPlacement> shellBlueprint;

    private List<BlockPos> roadBlueprint;

    @Nullable
    private net.minecraft.core.BlockPos seat;

    /** Set while the core block is being moved, so the block swap is not taken for a removal. */
    public static boolean moving;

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
        // Falls back to the current position when the core has never been moved.
        return seat != null ? seat : worldPosition;
    }

    public boolean movedFromSeat() {
        return seat != null && !seat.equals(worldPosition);
    }

    /**
     * Moves the core block and this same entity to another position. Returns false without
     * changing anything when the target is the current position, lies outside build height or
     * holds bedrock, or when this entity is no longer the one at its position.
     */
    public boolean moveCoreTo(net.minecraft.server.level.ServerLevel server, BlockPos to,
                              BlockState leaveBehind) {
        BlockPos from = worldPosition;
        if (from.equals(to) || server.isOutsideBuildHeight(to)
                || server.getBlockState(to).is(Blocks.BEDROCK)) return false;
        if (server.getBlockEntity(from) != this) return false;

        // The seat is recorded only on the first move, so it keeps the original position across
        // later moves.
        if (seat == null) seat = from.immutable();
        BlockState state = getBlockState();
        // The flag is cleared in finally, so a failing setBlock cannot leave every later block
        // swap looking like a move.
        moving = true;
        try {
            // Order matters. The old spot is replaced first, then this entity's position is
            // rewritten, then the block is placed and this entity is attached at the target, so
            // the same object and its state survive. Flag 3 updates neighbours and sends the
            // change to clients.
            server.setBlock(from, leaveBehind, 3);
            ((BlockEntityPositionAccessor) (Object) this)
                    .obriRo$setWorldPosition(to.immutable());
            server.setBlock(to, state, 3);
            server.setBlockEntity(this);
        } finally {
            moving = false;
        }
        setChanged();
        // Pushes the moved entity's data to clients at the new position.
        server.sendBlockUpdated(to, state, state, 3);
        ObriRoMod.LOGGER.info("Core of {}: moved from {} to {} (its seat {})",
                coreId, from.toShortString(), to.toShortString(), seat.toShortString());
        return true;
    }

    @Override
    public void setLevel(Level newLevel) {
        // Unregisters from the previous server level before switching, so the index never holds
        // this core under two levels.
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
        if (level instanceof ServerLevel serverLevel) LoadedCoreIndex.unregister(serverLevel, this);
        SharedStorage.invalidate(this);
        super.setRemoved();
    }

    /**
     * Runs only on the server. A showcase core does nothing at all. A finished colony runs only
     * withering, revival, dead veins, the ended bloom and breaches (once per second), then returns
     * before any living-colony work.
     */
    public static void serverTick(Level level, BlockPos pos, BlockState state, CoreBlockEntity core) {
        if (!(level instanceof ServerLevel serverLevel)) {
            return;
        }

        if (core.showcaseStill) return;
        if (!core.pasteLooked) core.lookForPaste(serverLevel);
        if (core.colonyOver) {
            core.takeSubCoresLostAway(serverLevel);
            core.witherWhenDue(serverLevel);
            core.reviveWhenDue(serverLevel);
            serverLevel.getProfiler().push("cc:deadVeins");
            core.deadVeins.tick(core, serverLevel);
            serverLevel.getProfiler().pop();
            core.bloom.overTick(core, serverLevel);
            if (serverLevel.getGameTime() % 20L == 0L) core.breaches.tick(core, serverLevel);
            return;
        }

        serverLevel.getProfiler().push("cc:deadVeins");
        core.deadVeins.tick(core, serverLevel);
        serverLevel.getProfiler().pop();
        // The id is renewed before the rest of the tick, so later steps use the new colony's id.
        core.renewIdentityOfDeadColony(serverLevel);
        core.takeSubCoresLostAway(serverLevel);
        core.closeUsedContainers(serverLevel);
        CoreChunkResidency.get(serverLevel).ensure(serverLevel, core);
        // Setup waits for the first server tick because initializeColony needs a server level.
        if (!core.initialized) core.initializeColony();
        // Age saturates at Long.MAX_VALUE instead of wrapping negative.
        if (core.ageTicks < Long.MAX_VALUE) {
            core.ageTicks += 1L;
        }
        // A remainder of 0 modulo 20 is once per second at 20 ticks per second.
        if (serverLevel.getGameTime() % 20L == 0L) {
            core.digest();
        }
        serverLevel.getProfiler().push("cc:roots");
        core.coreRoots.tick(core, serverLevel);
        serverLevel.getProfiler().pop();
        core.claims.ensureStart(core.seat());
        serverLevel.getProfiler().push("cc:survey");
        core.resourceSurvey.tick(serverLevel, core.seat(), core.claims);
        serverLevel.getProfiler().pop();
        serverLevel.getProfiler().push("cc:sense");
        core.worldSense.tick(serverLevel, core.seat(), core.claims);
        serverLevel.getProfiler().pop();
        core.expireReputation(serverLevel.getGameTime());
        core.calmAnger(serverLevel);
        core.processTimedTransitions();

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
        // A remainder of 10 runs vein filling half a second after the other per-second work,
        // spreading the load.
        if (serverLevel.getGameTime() % 20L == 10L) {
            serverLevel.getProfiler().push("cc:veinFill");
            core.veinFill.tick(core, serverLevel);
            serverLevel.getProfiler().pop();
        }

        if (core.phase.number() >= ColonyPhase.INCUBATION.number()) core.spawnPhaseTwo(serverLevel);
        // Early gardeners grow once per second while the phase is no later than incubation and
        // their count is below the phase number. With phase number 2, growth stops at 2 gardeners.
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
            if (core.phase.number() >= 3 && !core.roofTurretInstalled
                    && core.isInitialShellComplete()) {
                core.growRoofTurret(serverLevel);
            }
            core.updateWantedList();
            core.maintainJobQueue(serverLevel.getGameTime());
            if (core.oldWorkToDrop) core.dropOldWork(serverLevel.getGameTime());
        }

        if (serverLevel.getGameTime() % 20L == 0L) core.temporaryWays.noteUse(core, serverLevel);

        // Every 100 ticks (5 seconds). A lost heart ends this tick at once, skipping every later
        // step.
        if (serverLevel.getGameTime() % 100L == 0L) {
            if (core.heartLost(serverLevel)) {
                core.heartDied(serverLevel);
                return;
            }
            core.refreshStorageCache(true);
            if (core.sporeSpots.tick(serverLevel)) core.setChanged();
            core.maintenance.plan(core);
            core.roomSalvage.plan(core);
            core.subCores.plan(core, serverLevel);
            // Spreading moves to seeding only when both the standing sub-core count and the
            // biomass tenths reach their thresholds.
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

            // Both checks run in sequence in the same pass. A core that enters revelation here can
            // also enter hatching immediately if hatchingReady already holds.
            if (core.phase == ColonyPhase.AWAKENING && core.phase3Fed >= phase3FeedGoal()
                    && core.isInitialShellComplete()) {
                core.enterPhase(ColonyPhase.REVELATION);
            }
            if (core.phase == ColonyPhase.REVELATION && core.hatchingReady()) {
                core.enterPhase(ColonyPhase.HATCHING);
            }

            // Marks the core dirty every 5 seconds, so the planned changes above are saved.
            core.setChanged();
        }
        serverLevel.getProfiler().push("cc:glow_pods");
        core.glowPods.tick(core, serverLevel);
        serverLevel.getProfiler().pop();
        serverLevel.getProfiler().push("cc:structure");
        core.continueStructureWork();
        serverLevel.getProfiler().pop();
        if (core.phase.revealed()) {
            serverLevel.getProfiler().push("cc:rooms");
            core.roomGrower.tick(core, serverLevel);
            serverLevel.getProfiler().pop();
        }
        if (core.phase.revealed() && serverLevel.getGameTime() % 20L == 0L) {
            core.maintainStorageRoom(serverLevel);
            // Already inside the once-per-second branch. Since 100 is a multiple of 20, road work
            // runs every 100 ticks.
            if (serverLevel.getGameTime() % 100L == 0L) core.maintainRoadWork();
        }

        serverLevel.getProfiler().push("cc:bloom");
        core.bloom.tick(core, serverLevel);
        serverLevel.getProfiler().pop();
    }

    /**
     * Idempotent. It does nothing once initialized or off the server. The phase start is stamped
     * with the current age, so phase timers count from here.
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
        if (!ColonyWithering.get(level).died(coreId)) {
            return;
        }
        UUID dead = coreId;
        coreId = UUID.randomUUID();
        setChanged();
        ObriRoMod.LOGGER.info("Core at {} held the id of a colony that withered ({}): it starts as a new colony ({})",
                seat().toShortString(), dead, coreId);
    }

    private String rebuiltAfterPaste = "";

    public String rebuiltAfterPaste() { return rebuiltAfterPaste; }

    /** Once entities are loaded, checks whether the core was pasted elsewhere and rebuilds it if so. */
    private void lookForPaste(ServerLevel server) {
        if (!server.areEntitiesLoaded(ChunkPos.asLong(worldPosition))) {
            return;
        }
        pasteLooked = true;
        BlockPos home = pastedHome;
        String dimension = pastedDimension;
        UUID world = pastedWorld;
        // The stored paste marks are cleared once read, so the same paste is never detected twice.
        pastedHome = null;
        pastedDimension = null;
        pastedWorld = null;
        UUID here = ColonyPasteRecovery.worldMark(server.getServer());
        // Only the first difference found is reported, checked in this order: position, then
        // dimension, then world mark. The world check is skipped when either mark is null.
        String why = home != null && !home.equals(worldPosition) ? "moved from " + home.toShortString()
                : dimension != null && !dimension.equals(server.dimension().location().toString())
                ? "brought from " + dimension
                : world != null && here != null && !world.equals(here) ? "brought from another world" : null;
        // Rebuilds only a started, living colony, and only when paste recovery is switched on.
        if (why != null && initialized && !colonyOver && ColonyPasteRecovery.on()) {
            rebuildAfterPaste(server, why);
        }
    }
}
