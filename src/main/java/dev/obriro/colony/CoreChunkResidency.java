package dev.obriro.colony;

import dev.obriro.block.entity.CoreBlockEntity;
import dev.obriro.config.ColonyConfig;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.TicketType;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Keeps the chunks around each known Core loaded with region tickets.
 *
 * <p>This is a {@link SavedData}: the Cores it knows, the seats waiting for a
 * revival and the chunks held for carriers survive a restart, and
 * {@link #restore} adds the tickets again from that record.
 */
public final class CoreChunkResidency extends SavedData {
	public static final int RADIUS = 4;
	/**
	 * Tickets are keyed by Core id, so two Cores covering the same chunk hold separate tickets and
	 * removing one leaves the other.
	 */
	private static final TicketType<UUID> TICKET = TicketType.create("core_colony", UUID::compareTo);
	/** Single-chunk ticket on the seat of a Core waiting for its revival. */
	private static final TicketType<UUID> WAIT_TICKET = TicketType.create("core_colony_wait", UUID::compareTo);

	/** Override of {@link ColonyConfig#COLONY_RUNS_UNWATCHED} for tests; {@code null} means the config decides. */
	public static volatile Boolean testsUnwatched;

	/**
	 * The test override is read once into a local, so a change between the null check and the use
	 * cannot slip through.
	 */
	public static boolean unwatched() {
		Boolean forced = testsUnwatched;
		return forced != null ? forced : ColonyConfig.get(ColonyConfig.COLONY_RUNS_UNWATCHED);
	}

	private final Map<UUID, BlockPos> owners = new HashMap<>();
	private final Set<UUID> active = new HashSet<>();
	/**
	 * The radius each active Core's tickets were actually added at, so that a
	 * changed {@link #radius()} removes the old tickets before adding new ones.
	 */
	private final Map<UUID, Integer> activeRadius = new HashMap<>();
	/**
	 * The force flag each Core's tickets were added with. Removal must pass the same flag, so the
	 * flag is kept rather than read again from the config.
	 */
	private final Map<UUID, Boolean> activeForced = new HashMap<>();
	/** Cores waiting for a revival: id to seat. */
	private final Map<UUID, BlockPos> waiting = new HashMap<>();
	/** Sorted chunk positions (as longs) kept ticking for each Core. */
	private final Map<UUID, long[]> held = new HashMap<>();

	public static int radius() {
		return ColonyConfig.get(ColonyConfig.CORE_CHUNK_RADIUS);
	}

	public static CoreChunkResidency get(ServerLevel level) {
		return level.getDataStorage().computeIfAbsent(
				new SavedData.Factory<>(CoreChunkResidency::new, (tag, registries) -> CoreChunkResidency.load(tag)),
				"core_colony_chunks");
	}

	/**
	 * Registers a Core's grounds. A Core whose id is already known at another
	 * seat is ignored.
	 */
	public void ensure(ServerLevel level, CoreBlockEntity core) {
		UUID id = core.coreId();
		BlockPos known = owners.get(id);
		// A second Core with an already-known id at another seat never moves or re-tickets the
		// recorded one.
		if (known != null && !known.equals(core.seat())) {
			return;
		}
		if (known == null) {
			owners.put(id, core.seat().immutable());
			setDirty();
		}
		// A Core that registers again ends its wait for revival. The isEmpty check only skips the
		// lookup.
		if (!waiting.isEmpty()) {
			stopWaiting(level, id);
		}
		// active is memory-only, so this branch runs the first time a Core is seen since the level
		// loaded.
		if (active.add(id)) {
			int currentRadius = radius();
			boolean forced = unwatched();
			activeRadius.put(id, currentRadius);
			activeForced.put(id, forced);
			tickets(level, id, core.seat(), currentRadius, true, forced);
		} else {
			Integer radius = activeRadius.get(id);
			boolean forced = activeForced.getOrDefault(id, false);
			boolean currentlyForced = unwatched();
			int configuredRadius = radius();
			// The old square is removed at its recorded radius and flag before the new one is
			// added. Example: a radius of 4 held 9×9 = 81 chunks; with a new radius of 2, all 81
			// are released and then 5×5 = 25 are taken. A null radius means nothing was recorded,
			// and nothing changes.
			if (radius != null && (radius != configuredRadius || forced != currentlyForced)) {
				tickets(level, id, core.seat(), radius, false, forced);
				tickets(level, id, core.seat(), configuredRadius, true, currentlyForced);
				activeRadius.put(id, configuredRadius);
				activeForced.put(id, currentlyForced);
			}
		}
	}

	/** Called once a level loads: tickets do not survive a restart, the record of them does. */
	public void restore(ServerLevel level) {
		// Tickets are rebuilt at the current config, not at what was in force before the restart.
		// active.add keeps a second call from doubling them.
		owners.forEach((id, seat) -> {
			if (active.add(id)) {
				int radius = radius();
				boolean forced = unwatched();
				activeRadius.put(id, radius);
				activeForced.put(id, forced);
				tickets(level, id, seat, radius, true, forced);
			}
		});
		waiting.forEach((id, seat) -> level.getChunkSource()
				.addRegionTicket(WAIT_TICKET, new ChunkPos(seat), 2, id));
		held.forEach((id, centres) -> {
			// Held chunks get the expiring unit ticket, so they stay loaded only until it runs out
			// unless refreshed.
			if (!owners.containsKey(id)) // held chunks of an unknown Core are not loaded again
				return;
			for (long centre : centres)
				keepFlyerTicking(level, new ChunkPos(centre));
		});
	}

	/** Forgets {@code id} outright: its wait, its held chunks, its seat and its tickets. */
	public void retire(ServerLevel level, UUID id) {
		// The wait and the held chunks are cleared before the seat check, so they go even for a
		// Core with no recorded seat.
		stopWaiting(level, id);
		ColonyChunkTickets.forget(id);
		if (held.remove(id) != null)
			setDirty();
		BlockPos seat = owners.remove(id);
		if (seat == null)
			return;
		// Removal uses the recorded radius and flag. The current radius is only a fallback when
		// none was recorded.
		if (active.remove(id))
			tickets(level, id, seat, activeRadius.getOrDefault(id, radius()), false,
					activeForced.getOrDefault(id, false));
		activeRadius.remove(id);
		activeForced.remove(id);
		setDirty();
	}

	/** Keeps the chunk at {@code seat} loaded while the Core waits for its revival. */
	public void waitForRevival(ServerLevel level, UUID id, BlockPos seat) {
		// A repeated call keeps the first seat and adds no second ticket.
		if (waiting.containsKey(id))
			return;
		waiting.put(id, seat.immutable());
		level.getChunkSource().addRegionTicket(WAIT_TICKET, new ChunkPos(seat), 2, id);
		setDirty();
	}

	private void stopWaiting(ServerLevel level, UUID id) {
		BlockPos seat = waiting.remove(id);
		if (seat == null)
			return;
		level.getChunkSource().removeRegionTicket(WAIT_TICKET, new ChunkPos(seat), 2, id);
		setDirty();
	}

	public boolean waits(UUID id) {
		return waiting.containsKey(id);
	}

	/**
	 * Records the chunks held for a Core. The record survives a restart, and the
	 * tickets themselves are rebuilt from it on {@link #restore}.
	 */
	void holdCentres(UUID id, LongOpenHashSet observed) {
		long[] centres = observed.toLongArray();
		// Sorting lets Arrays.equals compare the sets regardless of hash order, so an unchanged
		// set does not mark the data dirty.
		Arrays.sort(centres);
		long[] recorded = held.get(id);
		if (recorded != null && Arrays.equals(recorded, centres))
			return;
		// An empty set drops the entry instead of storing an empty array.
		if (centres.length == 0)
			held.remove(id);
		else
			held.put(id, centres);
		setDirty();
	}

	/** The chunks held for a Core, as sorted chunk positions. */
	public long[] heldCentres(UUID id) {
		// A copy, so callers cannot change the record. Unknown ids give an empty array.
		return held.getOrDefault(id, new long[0]).clone();
	}

	/** Drops records whose Core is no longer at its seat in a loaded chunk. */
	public void validateLoaded(ServerLevel level) {
		// Iterates a copy because retire removes from owners. Seats in unloaded chunks are not
		// checked and stay recorded.
		for (var entry : Map.copyOf(owners).entrySet()) {
			BlockPos seat = entry.getValue();
			if (level.hasChunkAt(seat) && !(ColonyLookup.findCore(level, seat).orElse(null) instanceof CoreBlockEntity core
					&& core.coreId().equals(entry.getKey())))
				retire(level, entry.getKey());
		}
		for (var entry : Map.copyOf(waiting).entrySet()) {
			BlockPos seat = entry.getValue();
			// A wait survives only while the Core at the seat has the same id and its colony is
			// over.
			if (level.hasChunkAt(seat) && !(ColonyLookup.findCore(level, seat).orElse(null) instanceof CoreBlockEntity core
					&& core.coreId().equals(entry.getKey()) && core.colonyOver()))
				stopWaiting(level, entry.getKey());
		}
	}

	public boolean owns(UUID coreId) {
		return owners.containsKey(coreId);
	}

	public boolean any() {
		return !owners.isEmpty();
	}

	/**
	 * UNIT_TICKET_TICKS is a compile-time constant, so this forward reference reads 300, not 0.
	 * Keyed by the chunk itself, so adding the same chunk again refreshes one ticket instead of
	 * stacking.
	 */
	private static final TicketType<ChunkPos> UNIT_TICKET = TicketType.create("core_colony_unit",
			Comparator.comparingLong(ChunkPos::toLong), CoreChunkResidency.UNIT_TICKET_TICKS);
	/** Lifetime of a unit ticket: one that is not refreshed runs out after fifteen seconds of game time. */
	public static final int UNIT_TICKET_TICKS = 300;

	/**
	 * Keeps the chunk a unit stands in ticking for a while, at ticket level 2.
	 *
	 * <p>Uses {@link #UNIT_TICKET}, which expires on its own, so the caller must
	 * refresh it as its unit moves.
	 */
	public static void keepUnitTicking(ServerLevel level, BlockPos unit) {
		ChunkPos chunk = new ChunkPos(unit);
		level.getChunkSource().addRegionTicket(UNIT_TICKET, chunk, 2, chunk);
	}

	/** Keeps the chunk at {@code at} loaded for a while. */
	public static void keepFlyerTicking(ServerLevel level, BlockPos at) {
		keepFlyerTicking(level, new ChunkPos(at));
	}

	/** Keeps {@code chunk} loaded for a while, at ticket level 3. */
	public static void keepFlyerTicking(ServerLevel level, ChunkPos chunk) {
		level.getChunkSource().addRegionTicket(UNIT_TICKET, chunk, 3, chunk);
	}

	/** Keeps the level from counting as empty while any Core is known, waiting or loaded. */
	public void keepTicking(ServerLevel level) {
		// Resetting the empty time keeps the level ticking entities with no player in it.
		if (!owners.isEmpty() || !waiting.isEmpty() || !LoadedCoreIndex.loaded(level).isEmpty())
			level.resetEmptyTime();
	}

	public static List<ChunkPos> chunks(BlockPos seat) {
		return chunks(seat, radius());
	}

	public static List<ChunkPos> chunks(BlockPos seat, int radius) {
		// Example: radius 4 gives (2·4+1)² = 81 chunks, listed x-major, in an unmodifiable list.
		var result = new ArrayList<ChunkPos>((2 * radius + 1) * (2 * radius + 1));
		ChunkPos centre = new ChunkPos(seat);
		for (int x = -radius; x <= radius; x++) {
			for (int z = -radius; z <= radius; z++)
				result.add(new ChunkPos(centre.x + x, centre.z + z));
		}
		return List.copyOf(result);
	}

	/**
	 * forceLoad must match the flag the tickets were added with, or removal does not find them.
	 */
	private static void tickets(ServerLevel level, UUID id, BlockPos seat, int radius, boolean add, boolean forceLoad) {
		for (ChunkPos chunk : chunks(seat, radius)) {
			if (add)
				level.getChunkSource().addRegionTicket(TICKET, chunk, 2, id, forceLoad);
			else
				level.getChunkSource().removeRegionTicket(TICKET, chunk, 2, id, forceLoad);
		}
	}

	public boolean forcesTicks(UUID coreId) {
		return activeForced.getOrDefault(coreId, false);
	}

	@Override
	public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
		ListTag list = new ListTag();
		owners.forEach((id, seat) -> {
			CompoundTag entry = new CompoundTag();
			entry.putUUID("id", id);
			entry.putLong("pos", seat.asLong());
			list.add(entry);
		});
		tag.put("owners", list);

		ListTag waits = new ListTag();
		waiting.forEach((id, seat) -> {
			CompoundTag entry = new CompoundTag();
			entry.putUUID("id", id);
			entry.putLong("pos", seat.asLong());
			waits.add(entry);
		});
		tag.put("waiting", waits);

		ListTag holds = new ListTag();
		held.forEach((id, centres) -> {
			CompoundTag entry = new CompoundTag();
			entry.putUUID("id", id);
			entry.putLongArray("chunks", centres);
			holds.add(entry);
		});
		tag.put("held", holds);
		return tag;
	}

	public static CoreChunkResidency load(CompoundTag tag) {
		CoreChunkResidency data = new CoreChunkResidency();
		// 10 is the NBT compound type and 4 the long type.
		for (Tag raw : tag.getList("owners", 10)) {
			CompoundTag entry = (CompoundTag) raw;

			// An incomplete entry is skipped rather than failing the load.
			if (entry.hasUUID("id") && entry.contains("pos", 4))
				data.owners.put(entry.getUUID("id"), BlockPos.of(entry.getLong("pos")));
		}
		for (Tag raw : tag.getList("waiting", 10)) {
			CompoundTag entry = (CompoundTag) raw;
			if (entry.hasUUID("id") && entry.contains("pos", 4))
				data.waiting.put(entry.getUUID("id"), BlockPos.of(entry.getLong("pos")));
		}
		for (Tag raw : tag.getList("held", 10)) {
			CompoundTag entry = (CompoundTag) raw;
			// A held entry without chunks loads as an empty array and is kept.
			if (entry.hasUUID("id"))
				data.held.put(entry.getUUID("id"), entry.getLongArray("chunks"));
		}
		return data;
	}
}
