/*
 * Relocates a colony's saved NBT by a block offset, and keeps one random id per world in the
 * overworld's saved data. relocated deep-copies the input and drops pending work and per-chunk
 * worm entries. It then shifts each listed packed block position, position array and bounds value
 * by the offset, and moves claimed chunks by the offset rounded to whole chunks. The two helpers
 * skip keys that are absent or hold another NBT type, so those parts of a save pass through
 * unchanged. on reads a config toggle, and log writes an info line tagged with the core's seat.
 */
package dev.obriro.colony;

import dev.obriro.ObriRoMod;
import dev.obriro.block.entity.CoreBlockEntity;
import dev.obriro.config.ColonyConfig;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.saveddata.SavedData;

import org.jetbrains.annotations.Nullable;

/** Shifts a saved colony's absolute coordinates when its core is pasted elsewhere. */
public final class ColonyPasteRecovery {

	private ColonyPasteRecovery() {
	}

	public static boolean on() {
		return ColonyConfig.get(ColonyConfig.COLONY_REBUILDS_WHEN_PASTED);
	}

	/** A random id stored once per world. */
	public static final class WorldMark extends SavedData {
		/**
		 * Starts as a fresh random id, so a tag without an id still yields a usable mark; load
		 * replaces it when the tag has one.
		 */
		private UUID id = UUID.randomUUID();

		static WorldMark load(final CompoundTag tag) {
			final WorldMark mark = new WorldMark();
			if (tag.hasUUID("id")) mark.id = tag.getUUID("id");
			return mark;
		}

		@Override
		public CompoundTag save(final CompoundTag tag, final HolderLookup.Provider registries) {
			tag.putUUID("id", this.id);
			return tag;
		}
	}

	/** The ID lives in the overworld's SavedData file. */
	@Nullable
	public static UUID worldMark(@Nullable final MinecraftServer server) {
		if (server == null) return null;
		// The supplier runs only when no stored file exists yet; marking the fresh instance dirty
		// makes the storage write it, so the same id is read back later.
		final SavedData.Factory<WorldMark> factory = new SavedData.Factory<>(() -> {
			final WorldMark fresh = new WorldMark();
			fresh.setDirty();
			return fresh;
		}, (tag, registries) -> WorldMark.load(tag));
		// Always reads from the overworld, so every dimension of the server shares one id.
		return server.overworld().getDataStorage()
				.computeIfAbsent(factory, "core_colony_world").id;
	}

	/**
	 * Returns a copy of the saved colony with its absolute block positions moved
	 * by {@code step} and its claimed chunks moved by the nearest whole-chunk offset.
	 */
	public static CompoundTag relocated(final CompoundTag saved, final BlockPos step) {
		// Works on a deep copy, so the caller's tag is left untouched.
		final CompoundTag tag = saved.copy();
		final int dx = step.getX();
		final int dy = step.getY();
		final int dz = step.getZ();
		// Rounds to the nearest chunk, with halves going up: dx=24 gives floorDiv(32,16)=2, dx=7
		// gives 0, and dx=-9 gives floorDiv(-1,16)=-1.
		final int cx = Math.floorDiv(dx + 8, 16);
		final int cz = Math.floorDiv(dz + 8, 16);
		// Pending work is dropped rather than moved.
		for (String dead : new String[]{
				"pendingPopulation", "jobQueue", "temporaryWays",
				"structureLoot", "giftBlocks", "roomSalvage", "sporeSpots"}) {
			tag.remove(dead);
		}
		// Type 10 is a compound tag; a claims entry that is missing or of another type is skipped.
		if (tag.contains("claims", 10)) {
			final CompoundTag claims = tag.getCompound("claims");
			final long[] moved = claims.getLongArray("chunks");
			// Each packed chunk long is split into x and z, shifted by whole chunks and repacked;
			// a missing chunks array reads as empty and is written back empty.
			for (int index = 0; index < moved.length; index++) {
				moved[index] = ChunkPos.asLong(ChunkPos.getX(moved[index]) + cx,
						ChunkPos.getZ(moved[index]) + cz);
			}
			claims.putLongArray("chunks", moved);
		}
		// getList with type 10 gives an empty list when subCores is absent, so the loop then does
		// nothing.
		for (final Tag raw : tag.getList("subCores", 10)) {
			final CompoundTag module = (CompoundTag) raw;
			for (String key : new String[]{"pos", "carrierAt", "bruteSeen", "bargeSeen"})
				moveLong(module, key, dx, dy, dz);
			for (String key : new String[]{"cord", "cordSeen"})
				moveLongs(module, key, dx, dy, dz, 1);
		}
		for (final Tag raw : tag.getList("carcasses", 10)) {
			final CompoundTag carcass = (CompoundTag) raw;
			moveLong(carcass, "pos", dx, dy, dz);
			for (String key : new String[]{"trail", "trailSides"})
				moveLongs(carcass, key, dx, dy, dz, 1);
		}
		if (tag.contains("dome", 10)) {
			final CompoundTag dome = tag.getCompound("dome");
			// Stride 2 shifts only the entries at even indices and leaves each following value as
			// stored.
			for (String key : new String[]{"blocked", "lowerDug"}) moveLongs(dome, key, dx, dy, dz, 2);
		}
		if (tag.contains("tendrils", 10)) {
			final CompoundTag tendrils = tag.getCompound("tendrils");
			for (String key : new String[]{"grown", "waiting"}) moveLongs(tendrils, key, dx, dy, dz, 1);
			moveLongs(tendrils, "broken", dx, dy, dz, 2);
			// dy is passed as zero, so column entries keep their stored Y.
			moveLongs(tendrils, "doneColumns", dx, 0, dz, 1);
		}
		if (tag.contains("worms", 10)) {
			final CompoundTag worms = tag.getCompound("worms");
			// Per-chunk worm data is dropped instead of moved.
			for (String key : List.copyOf(worms.getAllKeys()))
				if (key.startsWith("chunk")) worms.remove(key);
		}
		moveLongs(tag, "groveSpots", dx, dy, dz, 1);
		if (tag.contains("storageRoom", 10)) {
			final CompoundTag room = tag.getCompound("storageRoom");
			for (String key : new String[]{"core", "center", "lastObstruction"})
				moveLong(room, key, dx, dy, dz);
			for (String key : new String[]{"storage", "retiredRoads"})
				moveLongs(room, key, dx, dy, dz, 1);
			for (String key : new String[]{"entrances", "roadConnections"}) {
				for (final Tag raw : room.getList(key, 10)) moveLong((CompoundTag) raw, "pos", dx, dy, dz);
			}
			if (room.contains("bounds", 10)) {
				final CompoundTag bounds = room.getCompound("bounds");
				final int[] delta = {dx, dy, dz};
				final String[] axes = {"X", "Y", "Z"};
				// Each of minX through maxZ is shifted by its own axis delta, but only when it is
				// stored as an int (type 3).
				for (int axis = 0; axis < 3; axis++) {
					for (String side : new String[]{"min", "max"}) {
						final String key = side + axes[axis];
						if (bounds.contains(key, 3))
							bounds.putInt(key, bounds.getInt(key) + delta[axis]);
					}
				}
			}
		}
		if (tag.contains("roadNetwork", 10)) {
			final CompoundTag roads = tag.getCompound("roadNetwork");
			for (String key : new String[]{"segments", "traffic"}) {
				for (final Tag raw : roads.getList(key, 10)) moveLong((CompoundTag) raw, "pos", dx, dy, dz);
			}
		}
		if (tag.contains("initialSphere", 10)) {
			for (String key : new String[]{"accessBlocks", "covers"})
				moveLongs(tag.getCompound("initialSphere"), key, dx, dy, dz, 1);
		}
		if (tag.contains("maintenance", 10))
			moveLongs(tag.getCompound("maintenance"), "shell", dx, dy, dz, 1);
		if (tag.contains("roomGrower", 10)) {
			for (final Tag raw : tag.getCompound("roomGrower").getList("takeBack", 10))
				moveLong((CompoundTag) raw, "pos", dx, dy, dz);
		}
		moveLong(tag, "seat", dx, dy, dz);
		if (tag.contains("bloom", 10))
			moveLongs(tag.getCompound("bloom"), "strandCells", dx, dy, dz, 1);
		if (tag.contains("phase8Creatures", 10)) {
			final CompoundTag creatures = tag.getCompound("phase8Creatures");
			moveLongs(creatures, "orphanWebs", dx, dy, dz, 1);
			if (creatures.contains("guardianGrowth", 10)) {
				final CompoundTag growth = creatures.getCompound("guardianGrowth");
				moveLongs(growth, "Cells", dx, dy, dz, 1);
				// The centre is stored as doubles, and the whole-block deltas are added to each
				// present axis.
				if (growth.contains("X")) growth.putDouble("X", growth.getDouble("X") + dx);
				if (growth.contains("Y")) growth.putDouble("Y", growth.getDouble("Y") + dy);
				if (growth.contains("Z")) growth.putDouble("Z", growth.getDouble("Z") + dz);
			}
		}
		return tag;
	}

	private static void moveLong(final CompoundTag tag, final String key,
	                             final int dx, final int dy, final int dz) {
		// Type 4 is a long tag; the packed BlockPos is unpacked, offset and repacked in one call.
		if (tag.contains(key, 4)) tag.putLong(key, BlockPos.offset(tag.getLong(key), dx, dy, dz));
	}

	private static void moveLongs(final CompoundTag tag, final String key, final int dx,
	                              final int dy, final int dz, final int stride) {
		// Type 12 is a long array; absent keys stay absent, unlike the claims chunks above.
		if (!tag.contains(key, 12)) return;
		final long[] values = tag.getLongArray(key);
		for (int index = 0; index < values.length; index += stride)
			values[index] = BlockPos.offset(values[index], dx, dy, dz);
		tag.putLongArray(key, values);
	}

	/**
	 * Prefixes the message with the core's seat, so lines from different cores can be told apart.
	 */
	static void log(final CoreBlockEntity core, final String what) {
		ObriRoMod.LOGGER.info("Core at {}: {}", core.seat().toShortString(), what);
	}
}
