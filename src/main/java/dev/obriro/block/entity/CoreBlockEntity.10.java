package dev.obriro.block.entity;
import dev.obriro.colony.ColonyBiomass;
import dev.obriro.colony.ColonyBloom;
import dev.obriro.colony.ColonyCarcasses;
import dev.obriro.colony.ColonyClaims;
import dev.obriro.colony.ColonyCoreRoots;
import dev.obriro.colony.ColonyCrafterUpgrades;
import dev.obriro.colony.ColonyDeadVeins;
import dev.obriro.colony.ColonyDome;
import dev.obriro.colony.ColonyGrove;
import dev.obriro.colony.ColonyInitialSphere;
import dev.obriro.colony.ColonyMaintenance;
import dev.obriro.colony.ColonyPasteRecovery;
import dev.obriro.colony.ColonyPhase;
import dev.obriro.colony.ColonyPhase8Creatures;
import dev.obriro.colony.ColonyPhaseOneRespawns;
import dev.obriro.colony.ColonyPopulation;
import dev.obriro.colony.ColonyReinforcements;
import dev.obriro.colony.ColonyRoadNetwork;
import dev.obriro.colony.ColonyRoomGrower;
import dev.obriro.colony.ColonyRoomProject;
import dev.obriro.colony.ColonyRoomSalvage;
import dev.obriro.colony.ColonySporeSpots;
import dev.obriro.colony.ColonyStockpile;
import dev.obriro.colony.ColonyStructureLoot;
import dev.obriro.colony.ColonyStructurePlanner;
import dev.obriro.colony.ColonySubCores;
import dev.obriro.colony.ColonyTemporaryWays;
import dev.obriro.colony.ColonyTendrils;
import dev.obriro.colony.ColonyTreeStage;
import dev.obriro.colony.ColonyTreelessLogs;
import dev.obriro.colony.ColonyWorms;
import dev.obriro.colony.RoomBounds;
import dev.obriro.colony.RoomPlacement;
import dev.obriro.colony.SharedStorage;
import dev.obriro.colony.job.ColonyActor;
import dev.obriro.colony.job.ColonyJob;
import dev.obriro.colony.job.ColonyJobQueue;
import dev.obriro.entity.CoreBargeEntity;
import dev.obriro.entity.CoreBruteEntity;
import dev.obriro.entity.CoreTurretEntity;
import dev.obriro.entity.CoreWorkerEntity;
import dev.obriro.registry.ModBlocks;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.Container;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

import org.jetbrains.annotations.Nullable;

/**
 * The colony's core block: holds its storage, job queue, phase and the state
 * of every colony system.
 */
public final class CoreBlockEntity extends BlockEntity implements Container, MenuProvider {

    // ---- storage -------------------------------------------------------

    private final NonNullList<ItemStack> items = NonNullList.withSize(27, ItemStack.EMPTY);
    private ColonyJobQueue jobQueue = new ColonyJobQueue();
    private final Map<UUID, Long> warnedUntil = new HashMap<>();
    private final Map<UUID, Long> hostileUntil = new HashMap<>();
    private boolean hostileMarking;

    // ---- colony state --------------------------------------------------

    private ColonyPhase phase = ColonyPhase.DEVELOPMENT;
    /** The stable colony identity. */
    private UUID coreId = UUID.randomUUID();
    private boolean legacyLinks;
    private long ageTicks;
    private long phaseEnteredAge;
    private int storedXp;
    private boolean initialized;

    private final ColonyPopulation population = new ColonyPopulation();
    private final ColonyPhaseOneRespawns phaseOneRespawns = new ColonyPhaseOneRespawns();
    private boolean phaseTwoPopulationSpawned;
    private boolean phaseThreePopulationSpawned;
    private boolean phaseFourPopulationSpawned;
    private boolean roofTurretInstalled;
    /** Whether the core crafter stands in the interior. */
    private boolean phaseFourInteriorStarted;
    private final ColonyInitialSphere initialSphere = new ColonyInitialSphere();
    private final ColonyClaims claims = new ColonyClaims();
    /** The growing shell. */
    private final ColonyDome dome = new ColonyDome();
    private boolean domeHeldForTests;
    private final ColonyTendrils tendrils = new ColonyTendrils();
    private final ColonyWorms worms = new ColonyWorms();
    private final ColonyCoreRoots coreRoots = new ColonyCoreRoots();
    private final ColonyDeadVeins deadVeins = new ColonyDeadVeins();
    private final ColonyBiomass biomass = new ColonyBiomass();
    private long phase3Fed, phase1Fed, phase2Fed;
    private final ColonySporeSpots sporeSpots = new ColonySporeSpots();
    private final ColonyMaintenance maintenance = new ColonyMaintenance();
    private final ColonyRoomSalvage roomSalvage = new ColonyRoomSalvage();

    private final ColonyTemporaryWays temporaryWays = new ColonyTemporaryWays();
    private final ColonyReinforcements reinforcements = new ColonyReinforcements();
    private final ColonyStructureLoot structureLoot = new ColonyStructureLoot();
    private final ColonyStockpile stockpile = new ColonyStockpile();
    private final ColonyCrafterUpgrades crafterUpgrades = new ColonyCrafterUpgrades();
    private final ColonyRoomGrower roomGrower = new ColonyRoomGrower();
    private boolean hatched;
    private int hatchedIn;
    private UUID heartId;
    private boolean heartCrewGrown;
    private int rebuilds;
    private boolean colonyOver;
    private long revivesAt;
    private long withersAt;
    private final ColonySubCores subCores = new ColonySubCores();
    private final ColonyCarcasses carcasses = new ColonyCarcasses();
    private final ColonyTreeStage treeStage = new ColonyTreeStage();
    private final ColonyPhase8Creatures phase8Creatures = new ColonyPhase8Creatures();
    private final ColonyBloom bloom = new ColonyBloom();
    private final ColonyTreelessLogs treelessLogs = new ColonyTreelessLogs();
    private boolean crashSite;
    private int shellProgress;

    private int shellGeometryVersion = 2;
    private final Set<Integer> deferredShellPlacements = new TreeSet<>();

    private int roadProgress;
    private ColonyRoadNetwork roadNetwork = new ColonyRoadNetwork();
    private ColonyRoomProject storageRoom;
    private final ColonyGrove grove = new ColonyGrove();

    private long storageCacheTick = Long.MIN_VALUE;

    private final Map<Item, Integer> storageCache = new HashMap<>();

    private List<ColonyStructurePlanner.ShellPlacement> shellBlueprint;
    /** The colony's anchor position, once set. */
    @Nullable
    private BlockPos seat;
    private long storageChanges;

    // ---- anger ---------------------------------------------------------

    /** Remaining calm-down ticks per angered player. */
    private final Map<UUID, Integer> angryAt = new HashMap<>();
    private int universalAnger;

    private int stungPhase = 1;

    private int earlyGardeners;

    /** The item a room placement consumes; AIR means it needs none. */
    public static Item roomMaterial(RoomPlacement placement) {
        return switch (placement.role()) {
            case ROAD, SUPPORT -> Items.AIR;
            case STORAGE -> Items.CHEST;
            case CAPITAL, PILLAR, LINTEL -> Items.QUARTZ_BLOCK;
            case LIGHT -> placement.state().getBlock().asItem();
            // Quartz-brick floors cost a quartz block. Infested ground and core cobblestone floors
            // cost nothing, and any other floor costs cobbled deepslate.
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
        // The actor id is a name-based UUID built from the seat's packed position, so the same
        // seat always gives the same core actor across reloads. A seat packing to 123 hashes the
        // bytes of "core|123". Moving the seat changes the id.
        String seed = "core|" + seat().asLong();
        return new ColonyActor(UUID.nameUUIDFromBytes(seed.getBytes(StandardCharsets.UTF_8)),
                ColonyActor.Type.CORE);
    }

    private static ColonyActor actorFor(Entity entity) {
        // The first matching type wins, so the order of these checks matters. Any other entity
        // becomes UNKNOWN.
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
        if (!(level instanceof ServerLevel shellLevel)) {
            return;
        }
        // Nothing here runs before INCUBATION.
        if (phase.number() < ColonyPhase.INCUBATION.number()) {
            return;
        }
        // The blueprint is built lazily from the seat and is not saved, so it is rebuilt after
        // every load.
        if (shellBlueprint == null) {
            shellBlueprint = ColonyStructurePlanner.shell(seat());
        }
        retireWorkersDome();
        // A shellProgress of Integer.MAX_VALUE stops dome growth here and also stops tendrils and
        // worms below. Holding the dome pauses all three as well.
        if (shellProgress != Integer.MAX_VALUE && !domeHeldForTests) {
            dome.tick(this, shellLevel);
            if (dome.complete() && shellProgress < shellBlueprint.size()) {
                // A completed dome marks the whole shell as done.
                shellProgress = shellBlueprint.size();
                deferredShellPlacements.clear();
                setChanged();
            }
        }
        // In revealed phases the crafter needs the full initial shell. Before that it grows only
        // in AWAKENING, and only once the dome stands.
        if (phase.revealed()
                ? isInitialShellComplete()
                : phase == ColonyPhase.AWAKENING && domeStands()) {
            growGraftingRoot(shellLevel);
        }
        // Tendrils grow only in revealed phases, while worms grow from AWAKENING onwards.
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
        return colonyGroundKeptOff(pos) || grove.keepsOff(pos);
    }

    public boolean colonyGroundKeptOff(BlockPos pos) {
        return roadNetwork.owns(pos) || isColonyRoomBlock(pos) || temporaryWays.contains(pos)
                || keptOffBy(storageRoom, pos);
    }

    /** Whether a room, and neither a road nor a temporary way, keeps this position off. */
    public boolean keptOffOnlyByARoom(BlockPos pos) {
        // A road or temporary way at the position makes this false even when a room also covers
        // it.
        return !roadNetwork.owns(pos) && !temporaryWays.contains(pos)
                && (keptOffBy(storageRoom, pos) || isColonyRoomBlock(pos));
    }

    private static boolean keptOffBy(@Nullable ColonyRoomProject room, BlockPos pos) {
        if (room == null) {
            return false;
        }
        RoomBounds bounds = room.bounds();
        // A room keeps off its bounds, the block just below them (whose above lies inside), and
        // any position with planned placements. With no room nothing is kept off.
        return bounds.contains(pos) || bounds.contains(pos.above())
                || ColonyStructurePlanner.roomPlacementsAt(room, pos).length > 0;
    }

    /**
     * The dome grows by itself: the initial sphere counts as complete and
     * pending sphere and shell jobs are cancelled every 20 ticks.
     */
    private void retireWorkersDome() {
        if (initialSphere.stage() != ColonyInitialSphere.Stage.COMPLETE) {
            initialSphere.adoptCompleted();
            setChanged();
        }
        // Adopting the sphere runs on every call, but the job scan runs only on ticks divisible by
        // 20. Only jobs not in a terminal state are cancelled.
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
        BlockPos old = seat().offset(0, 0, 2);
        // A crafter already standing at the old spot, +2 on z, is kept there. Otherwise the spot
        // is -3 on z from the seat.
        if (level != null && level.hasChunkAt(old)
                && level.getBlockState(old).is(ModBlocks.CORE_CRAFTER)) {
            return old;
        }
        return seat().offset(0, 0, -3);
    }

    /** Places the core crafter if possible, links it to the core and records whether it stands. */
    private void growGraftingRoot(ServerLevel level) {
        BlockPos crafter = coreCrafterSpot();
        boolean crafterReady = level.hasChunkAt(crafter)
                && level.getBlockState(crafter).is(ModBlocks.CORE_CRAFTER);
        // The crafter is placed only if missing, its chunk is loaded, no living entity occupies
        // its block, and the block is either replaceable or cleared by the dome.
        if (!crafterReady
                && canPlaceInfrastructure(level, crafter, 0.0, true)
                && (level.getBlockState(crafter).canBeReplaced()
                        || ColonyDome.clearCell(this, level, crafter))) {
            level.setBlockAndUpdate(crafter, ModBlocks.CORE_CRAFTER.defaultBlockState());
            crafterReady = true;
        }
        if (level.hasChunkAt(crafter)
                && level.getBlockEntity(crafter) instanceof CoreCrafterBlockEntity coreCrafter) {
            coreCrafter.linkTo(seat());
        }
        boolean ready = crafterReady;
        // Changes are marked only when the flag flips, so an unchanged crafter does not mark the
        // block entity changed every tick.
        if (phaseFourInteriorStarted != ready) {
            phaseFourInteriorStarted = ready;
            setChanged();
        }
    }

    private static boolean canPlaceInfrastructure(ServerLevel level, BlockPos pos,
            double clearance, boolean anyFill) {
        return level.hasChunkAt(pos)
                && (anyFill || level.getBlockState(pos).canBeReplaced())
                && level.getEntitiesOfClass(LivingEntity.class,
                        new AABB(pos).inflate(clearance, 0.0, clearance), LivingEntity::isAlive).isEmpty();
    }

    private boolean isInitialShellComplete() {
        if (shellBlueprint == null) {
            shellBlueprint = ColonyStructurePlanner.shell(seat());
        }
        // The Integer.MAX_VALUE sentinel counts as complete before the hold or dome stage are
        // looked at.
        if (shellProgress == Integer.MAX_VALUE) {
            return true;
        }
        if (domeHeldForTests) {
            return false;
        }
        // Without a saved dome stage, fall back to the recorded shell progress.
        if (dome.stage() == ColonyDome.Stage.NONE) {
            return domeRecordedFinished();
        }
        return dome.complete();
    }

    /** Whether the recorded shell progress covers the whole blueprint. */
    public boolean domeRecordedFinished() {
        if (shellBlueprint == null) {
            shellBlueprint = ColonyStructurePlanner.shell(seat());
        }
        // Integer.MAX_VALUE counts as not finished here, even though isInitialShellComplete treats
        // it as complete.
        return shellProgress != Integer.MAX_VALUE && shellProgress >= shellBlueprint.size();
    }

    /** Refresh cached storage truth after any automated inventory mutation. */
    public void storageChangedOutside() {
        SharedStorage.invalidate(this);
        invalidateStorageCache();
        setChanged();
    }

    private boolean isSafeRoadReplacement(ServerLevel level, BlockPos pos, BlockState state) {
        // Positions holding a block entity, and unbreakable blocks (negative destroy speed), are
        // never replaced by roads.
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
        boolean changed = warnedUntil.entrySet().removeIf(entry -> entry.getValue() <= now);
        // The |= is not short-circuiting, so both maps are always pruned. An entry expiring
        // exactly at now is removed.
        changed |= hostileUntil.entrySet().removeIf(entry -> entry.getValue() <= now);
        if (changed) {
            setChanged();
        }
    }

    private void refreshStorageCache(boolean force) {
        if (!(level instanceof ServerLevel storageLevel)) {
            return;
        }
        long now = storageLevel.getGameTime();
        if (!force && storageCacheTick != Long.MIN_VALUE
                && now >= storageCacheTick && now - storageCacheTick < 20L) {
            return;
        }
        storageCache.clear();
        for (Container container : SharedStorage.containers(storageLevel, this)) {
            for (int i = 0; i < container.getContainerSize(); i++) {
                ItemStack stack = container.getItem(i);
                if (!stack.isEmpty()) {
                    // Counts are summed per item over all shared containers: 40 cobblestone in one
                    // chest and 30 in another give 70.
                    storageCache.merge(stack.getItem(), stack.getCount(), Integer::sum);
                }
            }
        }
        storageCacheTick = now;
    }

    private void invalidateStorageCache() {
        storageCacheTick = Long.MIN_VALUE;
        // Every invalidation also bumps this counter, so it counts storage changes, not refills.
        storageChanges += 1L;
    }

    // ---- persistence ---------------------------------------------------

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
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
        // The heart id is saved only for a hatched colony.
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
        // revivesAt is written only while the colony is over, and withersAt only when it is also
        // positive.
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
        // The TreeSet writes deferred placements as an ascending int array without duplicates.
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
        // Without a storage room the key is left out entirely.
        if (storageRoom != null) {
            tag.put("storageRoom", storageRoom.save());
        }
        tag.put("jobQueue", jobQueue.save());
        tag.put("warnedPlayers", saveReputation(warnedUntil));
        tag.put("hostilePlayers", saveReputation(hostileUntil));
        tag.putBoolean("hostileMarking", hostileMarking);
        // Each angry player is saved with the calm-down ticks still left.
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
        // The block's own position is always saved, while the seat is saved only once it has been
        // set.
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
        if (world != null) {
            tag.putUUID("homeWorld", world);
        }
    }

}
