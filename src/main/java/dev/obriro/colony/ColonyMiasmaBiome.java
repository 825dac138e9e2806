package dev.obriro.colony;

import dev.obriro.ObriRoMod;
import dev.obriro.block.entity.CoreBlockEntity;
import dev.obriro.config.ColonyConfig;

import it.unimi.dsi.fastutil.longs.Long2DoubleOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2LongMap;
import it.unimi.dsi.fastutil.longs.Long2LongOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongArrayList;
import it.unimi.dsi.fastutil.longs.LongIterator;
import it.unimi.dsi.fastutil.longs.LongLinkedOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.objects.Object2LongMap;
import it.unimi.dsi.fastutil.objects.Object2LongOpenHashMap;
import it.unimi.dsi.fastutil.objects.ObjectIterator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.QuartPos;
import net.minecraft.core.Registry;
import net.minecraft.core.SectionPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.Vec3;

/**
 * The per-level record of the chunk sections whose biome cells colonies paint with
 * the Miasma biome, together with the biomes those cells had before, so they can be
 * put back once nothing paints them anymore.
 */
public final class ColonyMiasmaBiome extends SavedData
{
	public static final ResourceKey<Biome> KEY = ResourceKey.create(Registries.BIOME, ObriRoMod.id("miasma"));

	static final String DATA_NAME = "core_colony_miasma_biome";

	/** How long a reported chunk may stay unavailable before it is no longer waited for. */
	static final int LOAD_WAIT_TICKS = 100;
	/** Queue entries looked at per budgeted write: entries that write nothing still cost a look. */
	static final int LOOKS_PER_WRITE = 8;

	/** Chunks reported loaded, per dimension: filled from any thread, drained on the level's tick. */
	private static final Map<ResourceKey<Level>, ConcurrentLinkedQueue<Long>> LOADED = new ConcurrentHashMap<>();

	/** A held section: its biomes before painting, and which cells each colony paints. */
	static final class Painted
	{
		/** The biomes of its 64 cells as they were before painting: null until first written. */
		@Nullable ResourceKey<Biome>[] originals;
		/** Per colony, one bit per cell (see cell) it paints. */
		final Object2LongOpenHashMap<UUID> masks = new Object2LongOpenHashMap<>();

		/** The cells any colony paints. */
		long union()
		{
			long all = 0;
			for (long mask : masks.values())
			{
				all |= mask;
			}
			return all;
		}
	}

	/** Held sections, keyed by SectionPos.asLong. */
	private final Long2ObjectOpenHashMap<Painted> sections = new Long2ObjectOpenHashMap<>();
	/** The sections each colony paints. */
	private final Map<UUID, LongOpenHashSet> byColony = new HashMap<>();
	/** Sections waiting to be written. */
	private final LongLinkedOpenHashSet queue = new LongLinkedOpenHashSet();
	/** Chunks whose biomes changed and must be sent to players again. */
	private final LongLinkedOpenHashSet resend = new LongLinkedOpenHashSet();
	/** Reported chunks not yet available: chunk key -> the tick it was noted. */
	private final Long2LongOpenHashMap waiting = new Long2LongOpenHashMap();

	/** Sections written per tick when set by a test; -1 uses the config. */
	private int budgetForTests = -1;
	private int writtenLastTick;
	private int mostWrittenInATick;
	private int resentLastSecond;
	private int mostResentInASecond;

	//====================================================================================================//
	// THE FLOWER

	/** How far below the seat the flower column reaches. */
	public static final int FLOWER_UNDER = 64;

	/** How far above the awakening anchor the flower column reaches. */
	public static final int FLOWER_OVER = 24;

	/** The column of biome around the seat of a core whose awakening has begun. */
	public record Flower(double x, double z, double radius, double minY, double maxY, double seatY)
	{
		/** Whether a point lies within the column. */
		public boolean holds(double px, double py, double pz)
		{

			if (py < this.minY || py > this.maxY)
			{
				return false;
			}
			double dx = px - this.x;
			double dz = pz - this.z;
			return dx * dx + dz * dz <= this.radius * this.radius;
		}

		/** Whether the column holds the whole section, tested at the middles of its corner cells. */
		boolean covers(int sx, int sy, int sz)
		{
			// The middles of a section's corner cells sit 2 and 14 blocks into it. The disc is the
			// same at every height and convex, so the four corners at y0 together with the y range
			// cover all 64 cell middles.
			double y0 = sy * 16.0 + 2.0;
			double y1 = sy * 16.0 + 14.0;
			if (y0 < this.minY || y1 > this.maxY)
			{
				return false;
			}
			double x0 = sx * 16.0 + 2.0;
			double x1 = sx * 16.0 + 14.0;
			double z0 = sz * 16.0 + 2.0;
			double z1 = sz * 16.0 + 14.0;
			return this.holds(x0, y0, z0) && this.holds(x1, y0, z0) && this.holds(x0, y0, z1) && this.holds(x1, y0, z1);
		}
	}

	//====================================================================================================//
	// THE SOURCES

	/**
	 * What paints the biome for one colony: the spheres of its breathing carcasses,
	 * the mist of its tree, and its flower column, all in world coordinates.
	 */
	public record Sources(List<Sphere> spheres, List<Vec3> mist, int mistRadius, @Nullable Flower flower)
	{
		public static final Sources NONE = new Sources(List.of(), List.of(), 0);

		/** Sources without a flower. */
		public Sources(List<Sphere> spheres, List<Vec3> mist, int mistRadius)
		{
			this(spheres, mist, mistRadius, null);
		}

		public boolean empty()
		{
			// Mist only counts when it has both middles and a positive radius.
			return this.spheres.isEmpty() && (this.mist.isEmpty() || this.mistRadius <= 0) && this.flower == null;
		}

		/**
		 * Whether a point lies within any source: the flower column, a sphere, or a
		 * mist disc of half the mist radius in height above and below its middle.
		 */
		public boolean paints(double x, double y, double z)
		{
			if (this.flower != null && this.flower.holds(x, y, z))
			{
				return true;
			}
			for (Sphere sphere : this.spheres)
			{
				double dx = x - sphere.center().x;
				double dy = y - sphere.center().y;
				double dz = z - sphere.center().z;
				if (dx * dx + dy * dy + dz * dz <= sphere.radius() * sphere.radius())
				{
					return true;
				}
			}
			if (this.mistRadius > 0)
			{
				for (Vec3 middle : this.mist)
				{
					// The mist reaches half its radius up and down from a middle but its full
					// radius sideways: radius 8 gives 4 blocks each way vertically and under 8
					// horizontally.
					if (Math.abs(y - middle.y) > this.mistRadius * 0.5)
					{
						continue;
					}
					double dx = x - middle.x;
					double dz = z - middle.z;
					if (dx * dx + dz * dz < (double)this.mistRadius * this.mistRadius)
					{
						return true;
					}
				}
			}
			return false;
		}
	}

	public record Sphere(Vec3 center, double radius)
	{
	}

	//====================================================================================================//
	// SETTINGS AND SOURCES OF A CORE

	/** Whether the Miasma biome is enabled in the config. */
	public static boolean on()
	{
		return ColonyConfig.get(ColonyConfig.MIASMA_BIOME);
	}

	public static int sectionsPerTick()
	{
		// Config values of 0 or below still allow one per tick.
		return Math.max(1, ColonyConfig.get(ColonyConfig.MIASMA_BIOME_SECTIONS_PER_TICK));
	}

	public static int resendsPerSecond()
	{
		return Math.max(1, ColonyConfig.get(ColonyConfig.MIASMA_BIOME_RESENDS_PER_SECOND));
	}

	private int budget()
	{
		// Any test value of 0 or below falls back to the config.
		return this.budgetForTests > 0 ? this.budgetForTests : sectionsPerTick();
	}

	/** The sources of a core, or none while the feature is off. */
	public static Sources sources(CoreBlockEntity core)
	{
		if (!on())
		{
			return Sources.NONE;
		}
		//the mist paints only while the tree stage is active
		List<Vec3> mist = core.treeStage().active(core) ? core.treeStage().middles(core) : List.of();
		return new Sources(core.carcasses().breathingSpheres(), mist, ColonyTreeStage.mistRadius(), flower(core));
	}

	/** The flower column of a core whose awakening has begun with a stalk and a paint radius, or null. */
	@Nullable
	static Flower flower(CoreBlockEntity core)
	{
		ColonyBloom bloom = core.bloom();
		int radius = bloom.awakening().paintRadius();
		// A flower needs a positive paint radius, a stalk height of 0 or more, and an awakening
		// that has begun.
		if (radius <= 0 || bloom.stalkHeight() < 0 || !bloom.awakening().begun())
		{
			return null;
		}
		BlockPos seat = core.seat();
		// The top is measured from the awakening anchor; the bottom, from the seat.
		double top = ColonyAwakening.anchor(core, bloom).y + FLOWER_OVER;
		return new Flower(seat.getX() + 0.5, seat.getZ() + 0.5, radius,
			seat.getY() - FLOWER_UNDER, top, seat.getY());
	}

	/** Whether the core's sources paint the cell holding the given block. */
	public static boolean paints(CoreBlockEntity core, int x, int y, int z)
	{
		return sources(core).paints(cellMiddle(QuartPos.fromBlock(x)),
			cellMiddle(QuartPos.fromBlock(y)), cellMiddle(QuartPos.fromBlock(z)));
	}

	/** The block coordinate of the middle of a cell (a quart is 4 blocks). */
	static double cellMiddle(int quart)
	{
		return QuartPos.toBlock(quart) + 2.0;
	}

	/** The index of a cell within a section's 4x4x4 biome grid. */
	public static int cell(int x, int y, int z)
	{
		// Index = y*16 + z*4 + x, so each of the 64 cells maps to one bit of a long mask: cell (1,
		// 2, 3) is 48 + 12 + 1 = 61. Each coordinate must lie in 0..3, or the bits of neighbouring
		// cells overlap.
		return (y << 4) | (z << 2) | x;
	}

	/**
	 * The sections the sources reach, each with the mask of its cells they paint.
	 * Sections with no painted cell are left out.
	 *
	 * If `order` is given, it receives for each section the squared distance of its
	 * centre from the centre of the source that first reached it.
	 */
	public static Long2LongOpenHashMap wanted(LevelHeightAccessor height, Sources sources,
		@Nullable Long2DoubleOpenHashMap order)
	{
		Long2LongOpenHashMap out = new Long2LongOpenHashMap();
		LongOpenHashSet seen = new LongOpenHashSet();

		int low = height.getMinSection();
		// getMaxSection is exclusive, so high is the topmost section.
		int high = height.getMaxSection() - 1;

		List<double[]> boxes = new ArrayList<>();
		for (Sphere sphere : sources.spheres())
		{
			Vec3 c = sphere.center();
			double r = sphere.radius();
			boxes.add(new double[]{c.x - r, c.y - r, c.z - r, c.x + r, c.y + r, c.z + r, c.x, c.y, c.z});
		}

		int radius = sources.mistRadius();
		if (radius > 0)
		{
			for (Vec3 m : sources.mist())
			{
				boxes.add(new double[]{m.x - radius, m.y - radius * 0.5, m.z - radius,
					m.x + radius, m.y + radius * 0.5, m.z + radius, m.x, m.y, m.z});
			}
		}

		//the flower column, measured from the seat
		Flower flower = sources.flower();
		if (flower != null)
		{
			boxes.add(new double[]{flower.x() - flower.radius(), flower.minY(), flower.z() - flower.radius(),
				flower.x() + flower.radius(), flower.maxY(), flower.z() + flower.radius(),
				flower.x(), flower.seatY(), flower.z()});
		}

		for (double[] box : boxes)
		{
			int x0 = SectionPos.blockToSectionCoord(Mth.floor(box[0]));
			int x1 = SectionPos.blockToSectionCoord(Mth.floor(box[3]));
			// Only y is clamped to the level's sections; x and z are not.
			int y0 = Math.max(low, SectionPos.blockToSectionCoord(Mth.floor(box[1])));
			int y1 = Math.min(high, SectionPos.blockToSectionCoord(Mth.floor(box[4])));
			int z0 = SectionPos.blockToSectionCoord(Mth.floor(box[2]));
			int z1 = SectionPos.blockToSectionCoord(Mth.floor(box[5]));
			for (int sx = x0; sx <= x1; sx++)
			for (int sy = y0; sy <= y1; sy++)
			for (int sz = z0; sz <= z1; sz++)
			{
				long key = SectionPos.asLong(sx, sy, sz);
				// Each section is masked once, against all the sources rather than only this box.
				// Its order distance is the one from the first box that reached it.
				if (!seen.add(key))
				{
					continue;
				}
				long mask = mask(sources, sx, sy, sz);
				if (mask != 0)
				{
					out.put(key, mask);
					if (order != null)
					{
						//the sections closer to the sources are written first
						double dx = sx * 16 + 8 - box[6];
						double dy = sy * 16 + 8 - box[7];
						double dz = sz * 16 + 8 - box[8];
						order.put(key, dx * dx + dy * dy + dz * dz);
					}
				}
			}
		}
		return out;
	}

	/**
	 * The cells of a section the sources paint, each decided by its middle.
	 * A section the flower covers whole is painted whole.
	 */
	static long mask(Sources sources, int sx, int sy, int sz)
	{
		if (sources.flower() != null && sources.flower().covers(sx, sy, sz))
		{
			// All 64 bits set: every cell painted.
			return -1;
		}
		long mask = 0;
		int qx = QuartPos.fromSection(sx);
		int qy = QuartPos.fromSection(sy);
		int qz = QuartPos.fromSection(sz);
		for (int y = 0; y < 4; y++)
		for (int z = 0; z < 4; z++)
		for (int x = 0; x < 4; x++)
		{
			if (sources.paints(cellMiddle(qx + x), cellMiddle(qy + y), cellMiddle(qz + z)))
			{
				mask |= 1L << cell(x, y, z);
			}
		}
		return mask;
	}

	//====================================================================================================//
	// PAINTING

	public static ColonyMiasmaBiome get(ServerLevel level)
	{
		return level.getDataStorage().computeIfAbsent(
			new SavedData.Factory<>(ColonyMiasmaBiome::new, (tag, registries) -> load(tag)), DATA_NAME);
	}

	/** Brings the painting of a core's colony in line with its current sources. */
	public static void plan(CoreBlockEntity core, ServerLevel level)
	{
		get(level).paintFor(level, core.coreId(), sources(core), core.seat());
	}

	/** Test access to `paintFor`. */
	public void paintForTests(ServerLevel level, UUID colony, Sources sources, BlockPos at)
	{
		this.paintFor(level, colony, sources, at);
	}

	void paintFor(ServerLevel level, UUID colony, Sources sources, BlockPos at)
	{
		if (colony == null)
		{
			return;
		}
		Long2DoubleOpenHashMap order = new Long2DoubleOpenHashMap();
		// Empty sources want nothing, so everything the colony holds is dropped below.
		Long2LongOpenHashMap wanted = sources.empty() ? new Long2LongOpenHashMap() : wanted(level, sources, order);
		LongOpenHashSet mine = this.byColony.get(colony);
		// A colony that holds nothing and wants nothing gets no entry.
		if (mine == null && wanted.isEmpty())
		{
			return;
		}
		if (mine == null)
		{
			mine = new LongOpenHashSet();
			this.byColony.put(colony, mine);
			ObriRoMod.LOGGER.info("Core at {}: its miasma paints the Miasma biome ({} sections)",
				at.toShortString(), wanted.size());
		}

		LongArrayList changed = new LongArrayList();
		for (Long2LongMap.Entry entry : wanted.long2LongEntrySet())
		{
			long key = entry.getLongKey();
			long mask = entry.getLongValue();
			Painted painted = this.sections.computeIfAbsent(key, k -> new Painted());
			// The map returns 0 for a colony it had no mask for, and wanted never holds a zero
			// mask, so a newly reached section always counts as changed.
			long previous = painted.masks.put(colony, mask);
			if (previous != mask)
			{
				changed.add(key);
			}
			mine.add(key);
		}

		//Whatever we held and that is not wanted anymore is let go.
		LongArrayList dropped = new LongArrayList();
		for (LongIterator it = mine.iterator(); it.hasNext(); )
		{
			long key = it.nextLong();
			if (wanted.containsKey(key))
			{
				continue;
			}
			it.remove();
			Painted painted = this.sections.get(key);
			// A section counts as dropped only if this colony still had a mask there.
			if (painted != null && painted.masks.containsKey(colony))
			{
				painted.masks.removeLong(colony);
				dropped.add(key);
			}
		}
		if (mine.isEmpty())
		{
			this.byColony.remove(colony);
			ObriRoMod.LOGGER.info("Core at {}: its miasma is gone: the old biomes are put back ({} sections)",
				at.toShortString(), dropped.size());
		}
		if (changed.isEmpty() && dropped.isEmpty())
		{
			return;
		}

		// Every changed key is in order, because wanted fills order for each section it keeps.
		// Sorting ascending puts the smallest squared distance first. A key already in the queue
		// keeps its place.
		changed.sort((a, b) -> Double.compare(order.get(a), order.get(b)));
		//changed sections are queued nearest first, then the released ones
		for (long key : changed)
		{
			this.queue.add(key);
		}
		for (long key : dropped)
		{
			this.queue.add(key);
		}
		this.setDirty();
	}

	/** Releases every section a colony paints, so their old biomes are put back. */
	public static void releaseAll(ServerLevel level, @Nullable UUID colony)
	{
		if (colony == null)
		{
			return;
		}
		ColonyMiasmaBiome data = get(level);
		// The colony is removed before its sections are released, so it holds nothing afterward.
		LongOpenHashSet mine = data.byColony.remove(colony);
		if (mine == null)
		{
			return;
		}
		for (long key : mine)
		{
			Painted painted = data.sections.get(key);
			if (painted != null)
			{
				painted.masks.removeLong(colony);
			}
			// A section is queued even when this colony's mask was already gone, so that write can
			// put its originals back once no colony paints it.
			data.queue.add(key);
		}
		data.setDirty();
		ObriRoMod.LOGGER.info("A colony is over: the Miasma biome it painted is put back ({} sections)", mine.size());
	}

	/** Releases the sections of every colony that has withered. */
	public static void releaseDead(ServerLevel level)
	{
		ColonyMiasmaBiome data = get(level);
		if (data.byColony.isEmpty())
		{
			return;
		}
		ColonyWithering record = ColonyWithering.get(level);
		long now = level.getGameTime();
		// The keys are copied because releaseAll removes colonies from byColony while this loop
		// walks them.
		for (UUID colony : List.copyOf(data.byColony.keySet()))
		{
			if (record.witheredBy(colony, now))
			{
				releaseAll(level, colony);
			}
		}
	}

	/** Notes a loaded chunk; may be called off the server thread. */
	public static void chunkLoaded(ServerLevel level, ChunkAccess chunk)
	{
		LOADED.computeIfAbsent(level.dimension(), k -> new ConcurrentLinkedQueue<>())
			.add(chunk.getPos().toLong());
	}

	public static void clearLoaded()
	{
		LOADED.clear();
	}

	//====================================================================================================//
	// THE TICK

	/**
	 * Takes in the chunks reported loaded, writes queued sections up to the budget,
	 * and once a second resends changed chunks to players.
	 */
	public static void tick(ServerLevel level)
	{
		ColonyMiasmaBiome data = get(level);
		data.takeLoaded(level);

		int budget = data.budget();
		int written = 0;
		int looks = 0;
		// The look cap stops a queue full of sections that need no write from stalling the tick:
		// with a budget of 4, at most 32 entries are taken even if none writes. An entry whose
		// write returns false is still removed. A section of an unloaded chunk leaves the queue
		// here and comes back through queueChunk once the chunk is reported loaded.
		while (written < budget && looks < budget * LOOKS_PER_WRITE && !data.queue.isEmpty())
		{
			looks++;
			if (data.write(level, data.queue.removeFirstLong()))
			{
				written++;
			}
		}
		data.writtenLastTick = written;
		data.mostWrittenInATick = Math.max(data.mostWrittenInATick, written);

		// Resends run on game ticks that are multiples of 20, once a second.
		if (level.getGameTime() % 20 == 0)
		{
			data.resendSome(level);
		}
	}

	/** Moves reported chunks into `waiting`, and queues the sections of those now available. */
	private void takeLoaded(ServerLevel level)
	{
		ConcurrentLinkedQueue<Long> loaded = LOADED.get(level.dimension());
		long now = level.getGameTime();
		if (loaded != null)
		{
			Long chunk;
			while ((chunk = loaded.poll()) != null)
			{
				// putIfAbsent keeps the tick of the first report, so repeated reports of the same
				// chunk do not extend its wait.
				this.waiting.putIfAbsent(chunk.longValue(), now);
			}
		}
		if (this.waiting.isEmpty())
		{
			return;
		}
		ObjectIterator<Long2LongMap.Entry> it = this.waiting.long2LongEntrySet().fastIterator();
		while (it.hasNext())
		{
			Long2LongMap.Entry entry = it.next();
			long chunkKey = entry.getLongKey();
			// Only a chunk that is already loaded is returned; no chunk is loaded here.
			LevelChunk chunk = level.getChunkSource().getChunkNow(ChunkPos.getX(chunkKey), ChunkPos.getZ(chunkKey));
			if (chunk == null)
			{
				// A chunk still unavailable 100 ticks after it was noted is no longer waited for.
				// Its sections wait for the next report of that chunk.
				if (now - entry.getLongValue() > LOAD_WAIT_TICKS)
				{
					it.remove();
				}
				continue;
			}
			it.remove();
			this.queueChunk(chunk);
		}
	}

	/** Queues the sections of a chunk that we hold, or that already show the Miasma biome. */
	void queueChunk(LevelChunk chunk)
	{
		ChunkPos pos = chunk.getPos();
		for (int index = 0; index < chunk.getSectionsCount(); index++)
		{
			long key = SectionPos.asLong(pos.x, chunk.getSectionYFromSectionIndex(index), pos.z);
			if (this.sections.containsKey(key))
			{
				this.queue.add(key);
			}
			else if (chunk.getSection(index).getBiomes().maybeHas(biome -> biome.is(KEY)))
			{
				//Miasma not on record: hold the section so its biome is put back.
				this.sections.put(key, new Painted());
				this.queue.add(key);
			}
		}
	}

	/**
	 * @return whether the section's biomes were changed. A section that already
	 *         shows what it should is not written, nor is its chunk marked unsaved.
	 */
	boolean write(ServerLevel level, long key)
	{
		Painted painted = this.sections.get(key);
		if (painted == null)
		{
			return false;
		}
		int sx = SectionPos.x(key);
		int sy = SectionPos.y(key);
		int sz = SectionPos.z(key);
		LevelChunk chunk = level.getChunkSource().getChunkNow(sx, sz);
		if (chunk == null)
		{
			return false;
		}
		int index = chunk.getSectionIndexFromSectionY(sy);
		// A section whose y lies outside the level's height can never be written, so it is
		// dropped.
		if (index < 0 || index >= chunk.getSectionsCount())
		{
			this.forget(key);
			return false;
		}
		Registry<Biome> registry = level.registryAccess().registryOrThrow(Registries.BIOME);
		Holder<Biome> miasma = registry.getHolder(KEY).orElse(null);
		// Without the Miasma biome in the registry nothing is written, and the section stays held.
		if (miasma == null)
		{
			return false;
		}
		LevelChunkSection section = chunk.getSection(index);

		// With no masks, the union is 0 and every cell gets its original.
		long union = painted.masks.isEmpty() ? 0 : painted.union();
		int qx = QuartPos.fromSection(sx);
		int qy = QuartPos.fromSection(sy);
		int qz = QuartPos.fromSection(sz);

		//Before the first write, record the biomes under the section; Miasma or unkeyed cells
		//take the generator's biome instead.
		if (painted.originals == null)
		{
			// Nothing paints the section and it shows no Miasma, so there is nothing to record or
			// put back.
			if (union == 0 && !section.getBiomes().maybeHas(biome -> biome.is(KEY)))
			{
				this.forget(key);
				return false;
			}
			@SuppressWarnings("unchecked")
			ResourceKey<Biome>[] originals = (ResourceKey<Biome>[])new ResourceKey[64];
			for (int y = 0; y < 4; y++)
			for (int z = 0; z < 4; z++)
			for (int x = 0; x < 4; x++)
			{
				Holder<Biome> now = section.getNoiseBiome(x, y, z);
				// A cell that already shows Miasma, or has no key, records the generator's biome,
				// so Miasma is never stored as an original.
				if (now.is(KEY) || now.unwrapKey().isEmpty())
				{
					now = generated(level, qx + x, qy + y, qz + z);
				}
				// Plains is used only when the chosen biome has no key.
				originals[cell(x, y, z)] = now.unwrapKey().orElse(Biomes.PLAINS);
			}
			painted.originals = originals;
			this.setDirty();
		}

		//The biome each cell should show: Miasma where painted, the original elsewhere.
		@SuppressWarnings("unchecked")
		Holder<Biome>[] want = (Holder<Biome>[])new Holder[64];
		boolean differs = false;
		for (int y = 0; y < 4; y++)
		for (int z = 0; z < 4; z++)
		for (int x = 0; x < 4; x++)
		{
			int i = cell(x, y, z);
			Holder<Biome> to = (union & (1L << i)) != 0
				? miasma : original(level, registry, painted.originals[i], qx + x, qy + y, qz + z);
			want[i] = to;
			// Only keys are compared, so a section that already shows what it should skips the
			// write, the unsaved mark and the resend.
			if (!section.getNoiseBiome(x, y, z).unwrapKey().equals(to.unwrapKey()))
			{
				differs = true;
			}
		}
		if (differs)
		{
			// The filler receives absolute quart coordinates, so the section's first quart is
			// subtracted to get back to the 0..3 cell used for want. The sampler is only passed
			// through because the call needs one.
			section.fillBiomesFromNoise(
				(x, y, z, sampler) -> want[cell(x - qx, y - qy, z - qz)],
				level.getChunkSource().randomState().sampler(), qx, qy, qz);
			chunk.setUnsaved(true);
			this.resend.add(ChunkPos.asLong(sx, sz));
		}

		// The section is forgotten only after its originals are back. When the chunk was not
		// loaded, the method returned earlier and the section stays held.
		if (union == 0)
		{
			//Nothing paints it anymore: its original biomes are back, so it is no longer held.
			this.forget(key);
		}
		return differs;
	}

	private void forget(long key)
	{
		this.sections.remove(key);
		this.setDirty();
	}

	/**
	 * The biome the generator gives a cell, falling back to the level's biome and then
	 * to plains; never Miasma.
	 */
	static Holder<Biome> generated(ServerLevel level, int qx, int qy, int qz)
	{
		try
		{
			Holder<Biome> made = level.getChunkSource().getGenerator().getBiomeSource()
				.getNoiseBiome(qx, qy, qz, level.getChunkSource().randomState().sampler());
			if (made != null && !made.is(KEY))
			{
				return made;
			}
		}
		catch (RuntimeException cannotSay)
		{
			ObriRoMod.LOGGER.debug("The generator of {} could not say its biome at {}, {}, {}: {}",
				level.dimension().location(), qx, qy, qz, cannotSay.toString());
		}
		Holder<Biome> now = level.getNoiseBiome(qx, qy, qz);
		if (now != null && !now.is(KEY))
		{
			return now;
		}
		return level.registryAccess().registryOrThrow(Registries.BIOME).getHolderOrThrow(Biomes.PLAINS);
	}

	private static Holder<Biome> original(ServerLevel level, Registry<Biome> registry,
		ResourceKey<Biome> key, int qx, int qy, int qz)
	{
		// A missing or Miasma original is worked out again from the generator.
		Holder<Biome> holder = key == null || key.equals(KEY) ? null : registry.getHolder(key).orElse(null);
		return holder != null ? holder : generated(level, qx, qy, qz);
	}

	/** Sends the biomes of changed, loaded chunks to players again, up to the configured count. */
	private void resendSome(ServerLevel level)
	{
		List<ChunkAccess> chunks = new ArrayList<>();
		int most = resendsPerSecond();
		// Chunks no longer loaded are dropped from resend and do not count toward the limit.
		while (chunks.size() < most && !this.resend.isEmpty())
		{
			long chunkKey = this.resend.removeFirstLong();
			LevelChunk chunk = level.getChunkSource().getChunkNow(ChunkPos.getX(chunkKey), ChunkPos.getZ(chunkKey));
			if (chunk != null)
			{
				chunks.add(chunk);
			}
		}
		this.resentLastSecond = chunks.size();
		this.mostResentInASecond = Math.max(this.mostResentInASecond, chunks.size());
		if (!chunks.isEmpty())
		{
			level.getChunkSource().chunkMap.resendBiomesForChunks(chunks);
		}
	}

	//====================================================================================================//
	// QUERIES AND OBSERVATION

	/**
	 * The biome at a position as it was before painting: the recorded original where
	 * the section is held, otherwise the generator's biome.
	 */
	public static Holder<Biome> unpainted(ServerLevel level, BlockPos pos)
	{
		Holder<Biome> now = level.getBiome(pos);
		if (!now.is(KEY))
		{
			return now;
		}
		int qx = QuartPos.fromBlock(pos.getX());
		int qy = QuartPos.fromBlock(pos.getY());
		int qz = QuartPos.fromBlock(pos.getZ());
		Painted painted = get(level).sections.get(SectionPos.asLong(pos));
		if (painted != null && painted.originals != null)
		{
			return original(level, level.registryAccess().registryOrThrow(Registries.BIOME),
				painted.originals[cell(qx & 3, qy & 3, qz & 3)], qx, qy, qz);
		}
		Holder<Biome> own = level.getNoiseBiome(qx, qy, qz);
		// Miasma at a section that is not held: the generator's biome stands in.
		return own.is(KEY) ? generated(level, qx, qy, qz) : own;
	}

	public int paintedBy(UUID colony)
	{
		LongOpenHashSet mine = this.byColony.get(colony);
		return mine == null ? 0 : mine.size();
	}

	/** The chunks holding sections the colony paints. */
	public LongOpenHashSet paintedChunks(UUID colony)
	{
		LongOpenHashSet out = new LongOpenHashSet();
		LongOpenHashSet mine = this.byColony.get(colony);
		if (mine != null)
		{
			for (LongIterator it = mine.iterator(); it.hasNext(); )
			{
				long section = it.nextLong();
				out.add(ChunkPos.asLong(SectionPos.x(section), SectionPos.z(section)));
			}
		}
		return out;
	}

	public int held()
	{
		return this.sections.size();
	}

	public boolean holds(BlockPos pos)
	{
		return this.sections.containsKey(SectionPos.asLong(pos));
	}

	/** The biome recorded before painting at a position, or null if none is recorded. */
	@Nullable
	public net.minecraft.resources.ResourceKey<Biome> originalAt(BlockPos pos)
	{
		Painted painted = this.sections.get(SectionPos.asLong(pos));
		if (painted == null || painted.originals == null)
		{
			return null;
		}
		return painted.originals[cell(QuartPos.fromBlock(pos.getX()) & 3,
			QuartPos.fromBlock(pos.getY()) & 3, QuartPos.fromBlock(pos.getZ()) & 3)];
	}

	public int queued()
	{
		return this.queue.size();
	}

	public void budgetForTests(int sections)
	{
		this.budgetForTests = sections;
	}

	public int writtenLastTick()
	{
		return this.writtenLastTick;
	}

	public int mostWrittenInATick()
	{
		return this.mostWrittenInATick;
	}

	public int mostResentInASecond()
	{
		return this.mostResentInASecond;
	}

	public void resetCountsForTests()
	{
		this.mostWrittenInATick = 0;
		this.mostResentInASecond = 0;
	}

	//====================================================================================================//
	// SAVING

	public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries)
	{
		ListTag list = new ListTag();
		for (Long2ObjectMap.Entry<Painted> entry : this.sections.long2ObjectEntrySet())
		{
			Painted painted = entry.getValue();
			// A section with no originals and no masks carries nothing worth saving.
			if (painted.originals == null && painted.masks.isEmpty())
			{
				continue;
			}
			CompoundTag s = new CompoundTag();
			s.putLong("section", entry.getLongKey());
			if (painted.originals != null)
			{
				//A palette: a section nearly always holds only a few biomes.
				java.util.List<ResourceKey<Biome>> palette = new java.util.ArrayList<>();
				byte[] indexes = new byte[64];
				for (int i = 0; i < 64; i++)
				{
					// The palette never has more than 64 entries, so each index fits a byte;
					// loading reads it back with & 0xff.
					int at = palette.indexOf(painted.originals[i]);
					if (at < 0)
					{
						at = palette.size();
						palette.add(painted.originals[i]);
					}
					indexes[i] = (byte)at;
				}
				ListTag names = new ListTag();
				for (ResourceKey<Biome> key : palette)
				{
					names.add(StringTag.valueOf(key.location().toString()));
				}
				s.put("palette", names);
				s.putByteArray("cells", indexes);
			}
			ListTag colonies = new ListTag();
			for (Object2LongMap.Entry<UUID> mask : painted.masks.object2LongEntrySet())
			{
				CompoundTag one = new CompoundTag();
				one.putUUID("id", mask.getKey());
				one.putLong("mask", mask.getLongValue());
				colonies.add(one);
			}
			s.put("colonies", colonies);
			list.add(s);
		}
		tag.put("sections", list);
		return tag;
	}

	public static ColonyMiasmaBiome load(CompoundTag tag)
	{
		ColonyMiasmaBiome data = new ColonyMiasmaBiome();
		ListTag list = tag.getList("sections", Tag.TAG_COMPOUND);
		for (int n = 0; n < list.size(); n++)
		{
			CompoundTag s = list.getCompound(n);
			long key = s.getLong("section");
			Painted painted = new Painted();
			if (s.contains("cells", Tag.TAG_BYTE_ARRAY))
			{
				ListTag names = s.getList("palette", Tag.TAG_STRING);
				byte[] indexes = s.getByteArray("cells");
				// When cells or the palette do not match, originals stay null and are recorded
				// again at the next write.
				if (indexes.length == 64 && !names.isEmpty())
				{
					@SuppressWarnings("unchecked")
					ResourceKey<Biome>[] originals = (ResourceKey<Biome>[])new ResourceKey[64];
					for (int i = 0; i < 64; i++)
					{
						ResourceLocation id = ResourceLocation.tryParse(names.getString(
							Math.min(names.size() - 1, indexes[i] & 0xff)));
						// A name that cannot be parsed becomes plains.
						originals[i] = ResourceKey.create(Registries.BIOME, id == null ? Biomes.PLAINS.location() : id);
					}
					painted.originals = originals;
				}
			}
			ListTag colonies = s.getList("colonies", Tag.TAG_COMPOUND);
			for (int c = 0; c < colonies.size(); c++)
			{
				CompoundTag one = colonies.getCompound(c);
				// Zero masks paint nothing and are not loaded.
				if (one.hasUUID("id") && one.getLong("mask") != 0)
				{
					UUID colony = one.getUUID("id");
					painted.masks.put(colony, one.getLong("mask"));
					data.byColony.computeIfAbsent(colony, k -> new LongOpenHashSet()).add(key);
				}
			}
			// The section is held even without masks, so its next write can put its biomes back.
			data.sections.put(key, painted);
		}
		return data;
	}
}
