package dev.obriro.block.entity;

import dev.obriro.ObriRoMod;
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
import dev.obriro.colony.ColonyRequest;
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
import dev.obriro.colony.job.ColonyJobQueue;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.Container;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.jetbrains.annotations.Nullable;

/**
 * The colony core: a 27-slot chest-like container that also holds and persists all colony state.
 * The inventory is openable only by creative players, spectators, or anyone once the colony is
 * over.
 */
public final class CoreBlockEntity extends BlockEntity implements Container, MenuProvider {
	private final NonNullList<ItemStack> items = NonNullList.withSize(27, ItemStack.EMPTY);
	private final List<ColonyRequest> wanted = new ArrayList<>();
	private ColonyJobQueue jobQueue = new ColonyJobQueue();
	private final Map<UUID, Long> warnedUntil = new HashMap<>();
	private final Map<UUID, Long> hostileUntil = new HashMap<>();
	private boolean hostileMarking;
	private ColonyPhase phase = ColonyPhase.DEVELOPMENT;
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
	private boolean phaseFourInteriorStarted;

	private final ColonyInitialSphere initialSphere = new ColonyInitialSphere();
	private final ColonyClaims claims = new ColonyClaims();

	private final ColonyDome dome = new ColonyDome();
	private boolean domeHeldForTests;

	private final ColonyTendrils tendrils = new ColonyTendrils();

	private final ColonyWorms worms = new ColonyWorms();

	private final ColonyCoreRoots coreRoots = new ColonyCoreRoots();

	private final ColonyDeadVeins deadVeins = new ColonyDeadVeins();

	private final ColonyBiomass biomass = new ColonyBiomass();
	private long phase3Fed;
	private long phase1Fed;

	private long phase2Fed;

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

	/**
	 * New cores start on geometry version 2; loading older saves may lower it.
	 */
	private int shellGeometryVersion = 2;
	/**
	 * Sorted, so deferred shell indices are handled in ascending order.
	 */
	private final Set<Integer> deferredShellPlacements = new TreeSet<>();
	private int roadProgress;
	private ColonyRoadNetwork roadNetwork = new ColonyRoadNetwork();
	private ColonyRoomProject storageRoom;
	@Nullable
	private UUID oldRoomBuildJob;
	private boolean oldWorkToDrop;
	private final ColonyGrove grove = new ColonyGrove();
	@Nullable
	private BlockPos seat;
	@Nullable
	private BlockPos pastedHome;
	@Nullable
	private String pastedDimension;
	@Nullable
	private UUID pastedWorld;
	private boolean pasteLooked;

	private final Map<UUID, Integer> angryAt = new HashMap<>();
	private int universalAnger;

	private int stungPhase = 1;
	private int earlyGardeners;

	public CompoundTag saveWithoutMetadata() {
		return saveWithoutMetadata(registries());
	}

	public void load(CompoundTag tag) {
		loadWithComponents(tag, registries());
	}

	/** The level's registries, or the built-in ones before a level is set. */
	private HolderLookup.Provider registries() {
		return level != null
				? level.registryAccess()
				: RegistryAccess.fromRegistryOfRegistries(BuiltInRegistries.REGISTRY);
	}

	@Override
	protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
		super.loadAdditional(tag, registries);
		pastedHome = tag.contains("home", Tag.TAG_LONG) ? BlockPos.of(tag.getLong("home")) : null;
		pastedDimension = tag.contains("homeDimension", Tag.TAG_STRING) ? tag.getString("homeDimension") : null;
		pastedWorld = tag.hasUUID("homeWorld") ? tag.getUUID("homeWorld") : null;
		pasteLooked = false;
		// A save pasted somewhere other than where it was written is shifted by the offset between
		// the two positions. The home keys above are read before this shift, and everything read
		// after it, starting with seat, gets the moved coordinates.
		if (pastedHome != null && !pastedHome.equals(worldPosition)) {
			tag = ColonyPasteRecovery.relocated(tag, worldPosition.subtract(pastedHome));
		}
		seat = tag.contains("seat", Tag.TAG_LONG) ? BlockPos.of(tag.getLong("seat")) : null;
		if (tag.hasUUID("CoreIdentity")) {
			coreId = tag.getUUID("CoreIdentity");
		}
		// Saves without a CoreIdentity keep the freshly generated id and are flagged for legacy
		// links.
		legacyLinks = !tag.hasUUID("CoreIdentity") || tag.getBoolean("LegacyLinks");
		ContainerHelper.loadAllItems(tag, items, registries);
		// A missing or unknown phase name falls back to DEVELOPMENT instead of failing the load.
		try {
			phase = ColonyPhase.valueOf(tag.getString("phase"));
		} catch (IllegalArgumentException ignored) {
			phase = ColonyPhase.DEVELOPMENT;
		}
		// Older saves without the key start stung at the current phase number.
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
		// Without the key, the turret counts as installed exactly when the phase-four population
		// was spawned, so this must follow that line.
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
		// Clamped to 3..5 only for a hatched core, e.g. a saved 7 becomes 5. Unhatched cores
		// always get 0.
		hatchedIn = hatched ? Mth.clamp(tag.getInt("hatchedIn"), 3, 5) : 0;
		heartId = tag.hasUUID("heart") ? tag.getUUID("heart") : null;
		heartCrewGrown = tag.getBoolean("heartCrewGrown");
		rebuilds = Math.max(0, tag.getInt("rebuilds"));
		colonyOver = tag.getBoolean("colonyOver");
		// 0 while the colony is running. -1 when it is over but no revival time was saved.
		revivesAt = !colonyOver ? 0 : (tag.contains("revivesAt") ? tag.getLong("revivesAt") : -1L);
		withersAt = colonyOver ? tag.getLong("withersAt") : 0L;
		subCores.load(tag);
		carcasses.load(tag);
		treeStage.load(tag);
		phase8Creatures.load(tag);
		bloom.load(tag);
		// Without the key, an initialized core is treated as a crash site.
		crashSite = tag.contains("crashSite") ? tag.getBoolean("crashSite") : tag.getBoolean("initialized");
		shellProgress = tag.getInt("shellProgress");
		// Saves without the key get version 2 when the shell is unstarted (0) or marked finished
		// (MAX_VALUE). A shell saved part-way is treated as version 1 geometry.
		shellGeometryVersion = tag.contains("shellGeometryVersion") ? tag.getInt("shellGeometryVersion")
				: shellProgress == 0 || shellProgress == Integer.MAX_VALUE ? 2 : 1;
		deferredShellPlacements.clear();
		// This uses seat(), so it must run after seat is read. Deferred indices are kept only if
		// they fall within [0, shellSize).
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
		// Both adoptions must come after initialSphere.load, or the load would replace them. The
		// sphere counts as done if the shell finished with nothing deferred, or if the phase has
		// reached INCUBATION.
		if (shellProgress >= shellSize && tag.getIntArray("deferredShellPlacements").length == 0) {
			initialSphere.adoptCompleted();
		}
		if (phase.number() >= ColonyPhase.INCUBATION.number()) {
			initialSphere.adoptCompleted();
		}
		for (int index : tag.getIntArray("deferredShellPlacements")) {
			if (index >= 0 && index < shellSize) {
				deferredShellPlacements.add(index);
			}
		}
		roadProgress = tag.getInt("roadProgress");
		roadNetwork = ColonyRoadNetwork.load(tag.getCompound("roadNetwork"));
		storageRoom = null;
		// A storage room record that fails to parse leaves storageRoom null rather than aborting
		// the load.
		if (tag.contains("storageRoom", Tag.TAG_COMPOUND)) {
			try {
				storageRoom = ColonyRoomProject.load(tag.getCompound("storageRoom"));
			} catch (RuntimeException ignored) {
			}
		}
		oldRoomBuildJob = tag.hasUUID("storageRoomBuildJob") ? tag.getUUID("storageRoomBuildJob") : null;
		// Set on every load.
		oldWorkToDrop = true;
		// Room records from older saves are only logged; none are restored.
		for (Tag room : tag.getList("rooms", Tag.TAG_COMPOUND)) {
			String type = ((CompoundTag) room).getString("type");
			ObriRoMod.LOGGER.info("Core at {}: an older save's {} room record dropped (that room is gone)",
					seat().toShortString(), type.toLowerCase(Locale.ROOT).replace('_', ' '));
		}
		// wanted is emptied first so migrateLegacy starts from an empty request list. A jobQueue
		// that fails to parse falls back to the same migration as a save that has none. Age is
		// floored at 0.
		wanted.clear();
		if (tag.contains("jobQueue", Tag.TAG_COMPOUND)) {
			try {
				jobQueue = ColonyJobQueue.load(tag.getCompound("jobQueue"));
			} catch (RuntimeException ignored) {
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
				// Calm time is floored at 20 ticks.
				angryAt.put(player.getUUID("player"),
						Math.max(20, player.getInt("calmTicks")));
			}
		}
		universalAnger = Math.max(0, tag.getInt("universalAngerTicks"));
		phase3Fed = Math.max(0, tag.getLong("phase3Fed"));
		phase1Fed = Math.max(0, tag.getLong("phase1Fed"));
		phase2Fed = Math.max(0, tag.getLong("phase2Fed"));
		// Without the key: 0 before AWAKENING when the phase-three population has not spawned,
		// otherwise 2.
		earlyGardeners = tag.contains("earlyGardeners") ? tag.getInt("earlyGardeners")
				: phase.number() < ColonyPhase.AWAKENING.number() && !phaseThreePopulationSpawned ? 0 : 2;
		// Items were replaced above, so any cached storage view is stale.
		invalidateStorageCache();
	}

	private static ListTag saveReputation(Map<UUID, Long> reputation) {
		ListTag list = new ListTag();
		for (Map.Entry<UUID, Long> entry : reputation.entrySet()) {
			CompoundTag tag = new CompoundTag();
			tag.putUUID("player", entry.getKey());
			tag.putLong("until", entry.getValue());
			list.add(tag);
		}
		return list;
	}

	/**
	 * Clears the target first, so the loaded list replaces earlier reputation rather than merging
	 * with it.
	 */
	private static void loadReputation(ListTag list, Map<UUID, Long> target) {
		target.clear();
		for (Tag raw : list) {
			// Every element is cast to a compound; entries without a player UUID are skipped.
			CompoundTag tag = (CompoundTag) raw;
			if (tag.hasUUID("player")) {
				target.put(tag.getUUID("player"), tag.getLong("until"));
			}
		}
	}

	public List<ItemStack> removeAllItems() {
		List<ItemStack> result = new ArrayList<>();
		for (int slot = 0; slot < items.size(); slot++) {
			ItemStack stack = items.get(slot);
			if (!stack.isEmpty()) {
				// The returned stacks are copies; the slots are emptied. setChanged runs even when
				// nothing was removed.
				result.add(stack.copy());
				items.set(slot, ItemStack.EMPTY);
			}
		}
		setChanged();
		return result;
	}

	@Override
	public int getContainerSize() {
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
		ItemStack removed = ContainerHelper.removeItem(items, slot, amount);
		if (!removed.isEmpty()) {
			invalidateStorageCache();
			setChanged();
		}
		return removed;
	}

	@Override
	public ItemStack removeItemNoUpdate(int slot) {
		// Unlike the other mutators, this does not call setChanged.
		ItemStack removed = ContainerHelper.takeItem(items, slot);
		invalidateStorageCache();
		return removed;
	}

	@Override
	public void setItem(int slot, ItemStack stack) {
		// The stack is stored first and trimmed in place, so the stored stack ends up clamped too.
		items.set(slot, stack);
		if (stack.getCount() > getMaxStackSize()) {
			stack.setCount(getMaxStackSize());
		}
		invalidateStorageCache();
		setChanged();
	}

	@Override
	public boolean stillValid(Player player) {
		// 64 is 8 blocks squared, measured from the block centre.
		return canPlayerInspect(player)
				&& level != null
				&& level.getBlockEntity(worldPosition) == this
				&& player.distanceToSqr(worldPosition.getX() + 0.5D, worldPosition.getY() + 0.5D, worldPosition.getZ() + 0.5D) <= 64.0D;
	}

	@Override
	public void clearContent() {
		items.clear();
		invalidateStorageCache();
		setChanged();
	}

	private final Set<UUID> viewers = new HashSet<>();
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
		// Spectators are never counted as viewers, so they make no lid sound.
		if (!(level instanceof ServerLevel server) || player.isSpectator()) {
			return;
		}
		// Drop viewers who are offline or no longer looking at this core.
		viewers.removeIf(id -> {
			Player other = server.getPlayerByUUID(id);
			return other == null
					|| !(other.containerMenu instanceof ChestMenu menu && menu.getContainer() == this);
		});
		// The sound plays only when the set goes from empty to one viewer. Re-opening by a player
		// already present adds nothing.
		if (viewers.add(player.getUUID()) && viewers.size() == 1) {
			lidSound(server, OPEN_SOUND);
		}
	}

	@Override
	public void stopOpen(Player player) {
		if (level instanceof ServerLevel server
				&& viewers.remove(player.getUUID())
				&& viewers.isEmpty()) {
			// The close sound plays only when the last viewer leaves.
			lidSound(server, SoundEvents.CHEST_CLOSE);
		}
	}

	private void lidSound(ServerLevel server,
			SoundEvent sound) {
		lidSounds++;
		// Half volume; pitch varies between 0.9 and 1.0.
		server.playSound(null, worldPosition, sound, SoundSource.BLOCKS,
				0.5F, server.random.nextFloat() * 0.1F + 0.9F);
	}

	@Override
	public Component getDisplayName() {
		return Component.translatable("container.core_colony.core");
	}

	@Nullable
	@Override
	public AbstractContainerMenu createMenu(int syncId, Inventory inventory, Player player) {
		// Only creative players, spectators, or anyone once the colony is over may open it.
		// Otherwise no menu is created.
		if (!canPlayerInspect(player)) {
			return null;
		}
		// Three rows of nine match the 27 item slots.
		return new ChestMenu(MenuType.GENERIC_9x3, syncId, inventory, this, 3);
	}

	public boolean canPlayerInspect(Player player) {
		return player.isCreative() || player.isSpectator() || colonyOver;
	}
}
