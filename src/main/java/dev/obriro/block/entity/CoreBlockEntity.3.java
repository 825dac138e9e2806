package dev.obriro.block.entity;

import dev.obriro.ObriRoMod;
import dev.obriro.colony.ColonyCarcasses;
import dev.obriro.colony.ColonyMaintenance;
import dev.obriro.colony.ColonyPhase;
import dev.obriro.colony.ColonyPhase8Creatures;
import dev.obriro.colony.ColonyPhaseOneRespawns;
import dev.obriro.colony.ColonyPopulation;
import dev.obriro.colony.ColonyReinforcements;
import dev.obriro.colony.ColonyRequest;
import dev.obriro.colony.ColonyRoomProject;
import dev.obriro.colony.ColonyStockpile;
import dev.obriro.colony.ColonySubCores;
import dev.obriro.colony.ColonyTemporaryWays;
import dev.obriro.colony.ColonyTreeStage;
import dev.obriro.colony.ColonyWithering;
import dev.obriro.colony.ColonyWorms;
import dev.obriro.colony.CoreLinked;
import dev.obriro.colony.SharedStorage;
import dev.obriro.colony.UnitContainerUse;
import dev.obriro.colony.UnitMind;
import dev.obriro.colony.WorkerRole;
import dev.obriro.colony.job.ColonyJob;
import dev.obriro.colony.job.ColonyJobQueue;
import dev.obriro.colony.job.ColonyJobType;
import dev.obriro.config.ColonyConfig;
import dev.obriro.entity.CoreGrowthEntity;
import dev.obriro.entity.CoreHeartEntity;
import dev.obriro.entity.CoreMiteEntity;
import dev.obriro.entity.CoreSubCoreEntity;
import dev.obriro.entity.CoreWorkerEntity;
import dev.obriro.entity.CoreWormEntity;
import dev.obriro.registry.ModEntities;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.Container;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.BarrelBlock;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

public final class CoreBlockEntity extends BlockEntity implements Container, MenuProvider {
	private final List<ColonyRequest> wanted = new ArrayList<>();
	private ColonyJobQueue jobQueue = new ColonyJobQueue();
	private ColonyPhase phase = ColonyPhase.DEVELOPMENT;
	/** This colony's identity; a paste-rebuild mints a new one. */
	private UUID coreId = UUID.randomUUID();
	private long ageTicks;
	private long phaseEnteredAge;

	private int storedXp;

	private final ColonyPopulation population = new ColonyPopulation();
	private final ColonyPhaseOneRespawns phaseOneRespawns = new ColonyPhaseOneRespawns();
	private boolean phaseTwoPopulationSpawned;
	private boolean phaseThreePopulationSpawned;
	private boolean phaseFourPopulationSpawned;
	private boolean roofTurretInstalled;

	private final ColonyWorms worms = new ColonyWorms();
	private final ColonyReinforcements reinforcements = new ColonyReinforcements();
	private boolean hatched;
	private int hatchedIn;
	private UUID heartId;
	/** Whether the heart's crew has been grown. */
	private boolean heartCrewGrown;

	private int rebuilds;
	private boolean colonyOver;

	private final ColonySubCores subCores = new ColonySubCores();

	private final ColonyCarcasses carcasses = new ColonyCarcasses();

	private final ColonyTreeStage treeStage = new ColonyTreeStage();

	private final ColonyPhase8Creatures phase8Creatures = new ColonyPhase8Creatures();
	private boolean crashSite;
	private int hatchings;
	private ColonyRoomProject storageRoom;

	private @Nullable BlockPos seat;
	/** The reason given for the last rebuild after a paste. */
	private String rebuiltAfterPaste = "";
	private int earlyGardeners;

	public static final List<WorkerRole> PHASE_ONE_ROLES = List.of(
		WorkerRole.TREE_CUTTER, WorkerRole.HARVESTER);

	/**
	 * Rebuilds the colony after this core was pasted somewhere: a fresh
	 * identity, cleared respawn memories, and the population of every phase
	 * reached so far spawned again.
	 */
	public void rebuildAfterPaste(ServerLevel server, String why) {
		// The old id is kept only for the log line.
		UUID old = coreId;
		coreId = UUID.randomUUID();
		// the old colony's memories went with the old ids
		reinforcements.load(new CompoundTag());
		phaseOneRespawns.load(new CompoundTag());
		worms.afterPaste(server.getGameTime());
		carcasses.afterPaste();
		subCores.afterPaste();
		phase8Creatures.afterPaste();
		if (phase == ColonyPhase.DEVELOPMENT) {
			spawnPhaseOne(server);
		}
		else {
			// Gardener index i stands at x = i / 2 and alternates z between +3 and -3. Indexes 0,
			// 1 and 2 go to (0,1,3), (0,1,-3) and (1,1,3).
			growLinked(server, ModEntities.BRUTE.create(server), seat().offset(3, 1, 0));
			growLinked(server, ModEntities.BARGE.create(server), seat().offset(-3, 1, 0));
			// Before hatching, the turret stands on the seat.
			if (!hatched) spawnLinked(server, ModEntities.TURRET.create(server), seat().above());
			int gardeners = ColonyConfig.get(ColonyConfig.PHASE1_WORKERS);
			for (int index = 0; index < gardeners; index++)
				growLinked(server, gardener(server, PHASE_ONE_ROLES, index),
					seat().offset(index / 2, 1, index % 2 == 0 ? 3 : -3));
			earlyGardeners = 1;
		}
		// Each reached phase has its spawned flag cleared before its spawn method runs, so its
		// population is spawned again for the new colony.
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
		roofTurretInstalled = false;
		if (hatched) {
			CoreHeartEntity heart = CoreHeartEntity.hatch(server, this, hatchedIn, false);
			// hatch may return null, and heartId then stays null. The log line reports this as a
			// heart that could not be added.
			heartId = heart == null ? null : heart.getUUID();
			subCores.boostHeart(this);
			treeStage.boostHeart(this);
			// the heart's crew is grown again for the new heart
			heartCrewGrown = false;
			growHeartCrew(server);
		}
		rebuiltAfterPaste = why;
		setChanged();
		ObriRoMod.LOGGER.info(
			"Core at {} was pasted ({}): it rebuilds its colony from the blocks as a new colony ({}, was {}) in {}{}",
			seat().toShortString(), why, coreId, old, phase.component().getString(),
			hatched ? (heartId != null ? ", its heart out again" : ", its heart could not be added") : "");
	}

	/** Ticks spent in the current phase. */
	public long ticksInPhase() {
		// The age at which the current phase began is subtracted from the total age.
		return ageTicks - phaseEnteredAge;
	}

	public long ageTicks() {
		return ageTicks;
	}

	/** Advances the colony's age by skipped ticks, saturating at the maximum. */
	public void addSleepingTicks(long skipped) {
		if (skipped <= 0L) return;
		// Saturating add: lowering the age to at most Long.MAX_VALUE minus skipped first means the
		// sum can never wrap negative. With an age of MAX_VALUE - 10 and 100 skipped ticks, the
		// age becomes MAX_VALUE - 100 and then exactly MAX_VALUE.
		ageTicks = Math.min(Long.MAX_VALUE - skipped, ageTicks) + skipped;
		setChanged();
	}

	/** Called when a unit that belongs to this colony dies. */
	public void onLinkedUnitDeath(Entity entity) {
		// The heart's death is handled only on a server level. Worms and mites record no death
		// here.
		if (entity instanceof CoreHeartEntity) {
			if (level instanceof ServerLevel server) heartDied(server);
			return;
		}
		if (entity instanceof CoreWormEntity) {
			return;
		}
		if (entity instanceof CoreMiteEntity) {
			return;
		}
		if (entity instanceof CoreSubCoreEntity) {
			// A grown sub-core passes true only when it is not withering. An unborn one inside a
			// growth always passes true.
			subCoreDied(entity.getUUID(), !ColonyWithering.withering(entity));
			return;
		}
		if (entity instanceof CoreGrowthEntity growth) {
			EntityType<?> type = growth.unbornType();
			UUID id = growth.unbornId();
			if (type == ModEntities.SUB_CORE) {
				if (id != null) subCoreDied(id, true);
				return;
			}
			// A growth that dies before birth is recorded under the type and id of the unit it
			// carried. A guard of a sub-core goes to the sub-cores rather than the reinforcements.
			if (type != null && id != null) {
				phaseOneRespawns.died(this, type, id);
				if (!subCores.guards(id)) reinforcements.died(this, type, growth.blockPosition());
				else subCores.guardDied(this, id);
			}
			return;
		}
		// Any other unit is reported to every tracker. Its cargo loss is handled before its death
		// is counted.
		onCarrierLost(entity);
		subCores.unitDied(this, entity.getUUID());
		phaseOneRespawns.died(this, entity);
		if (!subCores.guards(entity.getUUID())) reinforcements.died(this, entity);
		else subCores.guardDied(this, entity.getUUID());
		// before phase 4, requests made by the dead unit are dropped
		if (phase.number() < 4
			&& wanted.removeIf(request -> request.requester() != null
				&& request.requester().id().equals(entity.getUUID())))
			setChanged();
	}

	public void introducePhaseOneReplacement(ServerLevel level, Entity entity, BlockPos pos) {
		population.introduce(this, level, entity, pos, true, grows(entity, pos));
	}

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
		return heartId != null && level instanceof ServerLevel server
			&& server.getEntity(heartId) instanceof CoreHeartEntity heart && heart.isAlive()
			? heart : null;
	}

	/** The requests whose target count is not yet in stock. */
	public List<ColonyRequest> wantedRequests() {
		// A request leaves this list once the stored count reaches its target, but it stays in
		// wanted.
		return wanted.stream().filter(r -> requestProgress(r) < r.targetCount()).toList();
	}

	/** How much of the requested item is stored. */
	public int requestProgress(ColonyRequest request) {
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
		if (level != null && ColonyMaintenance.isJob(job)) {
			jobQueue.add(job, level.getGameTime());
			setChanged();
		}
	}

	/** Cancels a maintenance, stockpile or temporary-way job that is not yet finished. */
	public void cancelJob(ColonyJob job, String reason) {
		if (level != null && (ColonyMaintenance.isJob(job) || ColonyStockpile.isJob(job) || ColonyTemporaryWays.isJob(job))
			&& !job.state().isTerminal()) {
			jobQueue.cancel(job.id(), level.getGameTime(), reason);
			setChanged();
		}
	}

	/** True when any request for the item is not yet met. */
	public boolean hasUnfulfilledRequestFor(Item item) {
		ResourceLocation id = BuiltInRegistries.ITEM.getKey(item);
		return wanted.stream().anyMatch(request ->
			request.itemId().equals(id) && requestProgress(request) < request.targetCount());
	}

	public int desiredStock(Item item) {
		ResourceLocation id = BuiltInRegistries.ITEM.getKey(item);
		// With several requests for one item, the largest target wins. With none, the desired
		// stock is 0.
		return wanted.stream()
			.filter(request -> request.itemId().equals(id))
			.mapToInt(ColonyRequest::targetCount)
			.max()
			.orElse(0);
	}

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
		if (!(level instanceof ServerLevel serverLevel) || stack.isEmpty()) return Optional.empty();
		// without a storage room, a revealed core takes cargo into itself until five slots are full
		if (phase.revealed() && storageRoom == null && fullCoreSlotCount() < 5
			&& SharedStorage.canInsert(this, stack))
			return Optional.of(seat());
		return SharedStorage.locations(serverLevel, this).stream()
			.filter(location -> SharedStorage.canInsert(location.container(), stack))
			.map(SharedStorage.StorageLocation::pos)
			.findFirst();
	}

	/** Whether the entity is close enough to the core to be heard. */
	private boolean heard(Entity entity) {
		// Distances here are squared: 16.0 is four blocks.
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
		// 16.0 and 144.0 are the squares of four and twelve blocks.
		if (distance <= 16.0) return true;
		UnitMind mind = UnitMind.peek(unit);
		return distance <= 144.0 && mind != null && level != null
			&& mind.stuckTicks(level.getGameTime()) >= 600L;
	}

	public int freeStorageSlots() {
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
		// The first pass skips kept stacks and the second takes any stack. So a kept stack decides
		// the destination only when no other stack has one.
		for (boolean skipKept : new boolean[]{true, false})
			for (int s = 0; s < cargo.getContainerSize(); s++) {
				ItemStack stack = cargo.getItem(s);
				if (stack.isEmpty()) continue;
				if (skipKept && depositKeeps(stack)) continue;
				// A single item is used as the probe, so a destination is chosen if at least one
				// item fits.
				Optional<BlockPos> destination = storageDestination(stack.copyWithCount(1));
				if (destination.isPresent()) return destination.get();
			}
		return seat();
	}

	public boolean depositKeeps(ItemStack stack) {
		return bulkSurplus(stack.getItem());
	}

	/** True when the cargo is not empty and every stack in it is kept. */
	public boolean keepsOnly(Container cargo) {
		if (cargo.isEmpty()) return false;
		for (int s = 0; s < cargo.getContainerSize(); s++) {
			ItemStack stack = cargo.getItem(s);
			if (!stack.isEmpty() && !depositKeeps(stack)) return false;
		}
		return true;
	}

	/** The shared storage container at the position, or null if it is not loaded or not shared. */
	private Container storageAt(BlockPos pos) {
		// Returns null for a null position or an unloaded chunk before it looks through the shared
		// locations.
		if (!(level instanceof ServerLevel serverLevel) || pos == null
			|| !level.hasChunkAt(pos)) return null;
		return SharedStorage.locations(serverLevel, this).stream()
			.filter(location -> location.pos().equals(pos))
			.map(SharedStorage.StorageLocation::container)
			.findFirst()
			.orElse(null);
	}

	private boolean canReach(Entity unit, BlockPos pos) {
		return ownsUnit(unit) && pos != null && level.hasChunkAt(pos)
			&& storageInReach(unit, pos);
	}

	/**
	 * Within 4.5 blocks, or within six when the unit has been stuck for 600
	 * ticks or has aimed at this position for 1200 ticks.
	 */
	public boolean storageInReach(Entity unit, BlockPos pos) {
		double distance = unit.distanceToSqr(Vec3.atCenterOf(pos));
		// 20.25 and 36.0 are the squares of 4.5 and six blocks.
		if (distance <= 20.25) return true;
		UnitMind mind = UnitMind.peek(unit);
		if (distance <= 36.0 && mind != null && level != null) {
			long now = level.getGameTime();
			UnitMind.Thought thought = mind.current();
			// A unit that has aimed at this exact position for 1200 ticks is let reach from
			// farther away, as is a unit stuck for 600 ticks.
			return mind.stuckTicks(now) >= 600L
				|| thought != null && pos.equals(thought.target())
					&& now - thought.since() >= 1200L;
		}
		return false;
	}

	/** Containers shown open by the colony, with the game time at which they close. */
	private final Map<BlockPos, Long> openContainers = new HashMap<>();

	public void showContainerUse(BlockPos pos) {
		if (!(level instanceof ServerLevel server) || pos.equals(seat()) || !server.hasChunkAt(pos)) return;
		BlockState state = server.getBlockState(pos);
		boolean chest = state.getBlock() instanceof ChestBlock;
		boolean barrel = state.getBlock() instanceof BarrelBlock;
		if (!chest && !barrel) return;
		// already open: only the closing time is renewed
		if (openContainers.put(pos.immutable(), server.getGameTime() + 20L) != null) return;
		if (chest) {
			// Chest block event 1 carries the viewer count. 1 shows the lid open, and
			// closeUsedContainers sends 0 to shut it.
			server.blockEvent(pos, state.getBlock(), 1, 1);
			server.playSound(null, pos, SoundEvents.CHEST_OPEN,
				SoundSource.BLOCKS, 0.5F, server.random.nextFloat() * 0.1F + 0.9F);
		} else {
			// Flag 3 updates neighbours and sends the change to clients, so the barrel is seen
			// open.
			server.setBlock(pos, state.setValue(BarrelBlock.OPEN, true), 3);
			server.playSound(null, pos, SoundEvents.BARREL_OPEN,
				SoundSource.BLOCKS, 0.5F, server.random.nextFloat() * 0.1F + 0.9F);
		}
	}

	public boolean containerShownOpen(BlockPos pos) {
		return openContainers.containsKey(pos);
	}

	private void closeUsedContainers(ServerLevel server) {
		if (openContainers.isEmpty()) return;
		long now = server.getGameTime();
		openContainers.entrySet().removeIf(entry -> {
			if (entry.getValue() > now) return false; // still in use
			BlockPos pos = entry.getKey();
			// An entry in an unloaded chunk is dropped without a close event, since its block
			// state cannot be read.
			if (!server.hasChunkAt(pos)) return true;
			BlockState state = server.getBlockState(pos);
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
		// A unit counts only if it is in this very level and its link resolves to this same block
		// entity.
		if (unit == null || unit.level() != level || !(level instanceof ServerLevel server))
			return false;
		return unit instanceof CoreLinked linked
			&& linked.obriRo$getCore(server).orElse(null) == this;
	}

	/** Moves one worker's whole inventory to a nearby idle colleague, only if all of it fits. */
	public boolean handoffWorkerCargo(CoreWorkerEntity from, CoreWorkerEntity to) {
		// Both workers must be alive, owned, within two blocks of each other and have no target.
		// The receiver must hold no job, and the giver must carry something.
		if (from == to || !ownsUnit(from) || !ownsUnit(to)
			|| from.distanceToSqr(to) > 4D || !from.isAlive() || !to.isAlive()
			|| from.getTarget() != null || to.getTarget() != null
			|| from.inventory().isEmpty() || claimedJob(to).isPresent()) return false;
		ColonyJob job = claimedJob(from).orElse(null);
		// Only item jobs can go with the cargo. A worker holding any other kind of job keeps its
		// load.
		if (job != null && job.type() != ColonyJobType.ITEM) return false;
		Item jobItem = job == null ? null : BuiltInRegistries.ITEM.get(job.itemId());

		// fill a copy of the receiver's inventory first
		SimpleContainer simulation = new SimpleContainer(to.inventory().getContainerSize());
		for (int slot = 0; slot < simulation.getContainerSize(); slot++) simulation.setItem(slot,
			to.inventory().getItem(slot).copy());
		boolean[] moved = new boolean[from.inventory().getContainerSize()];
		int jobCount = 0;
		boolean any = false;
		for (int slot = 0; slot < from.inventory().getContainerSize(); slot++) {
			ItemStack stack = from.inventory().getItem(slot);
			if (stack.isEmpty()) continue;
			if (!simulation.addItem(stack.copy()).isEmpty()) return false;
			any = true;
			moved[slot] = true;
			if (jobItem != null && stack.is(jobItem)) jobCount += stack.getCount();
		}
		if (!any) return false;
		if (job != null) {
			recordCarriedCargo(from, job, jobCount);
			// If the queue refuses the handoff, false is returned here and no items change hands.
			if (!jobQueue.handoff(job.id(), actorFor(from), actorFor(to), level.getGameTime(), 6_000L))
				return false;
		}
		// The copy already holds the merged result, so it replaces the receiver's slots as a
		// whole.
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
			// Locations out of reach, in unloaded chunks, or used by a unit that this core does
			// not own are skipped.
			if (!canReach(unit, location.pos())) continue;
			ItemStack stack = SharedStorage.take(location.container(), item, maximum);
			if (!stack.isEmpty()) {
				UnitContainerUse.used(unit, this, location.pos());
				// The stock just changed, so cached storage counts are dropped.
				invalidateStorageCache();
				setChanged();
				return stack;
			}
		}
		return ItemStack.EMPTY;
	}
}
