package dev.obriro.colony;

import dev.obriro.ObriRoMod;
import dev.obriro.block.ColonyVeins;
import dev.obriro.block.InfestedGroundBlock;
import dev.obriro.block.entity.CoreBlockEntity;
import dev.obriro.config.ColonyConfig;
import dev.obriro.entity.CoreGuardianEntity;

import it.unimi.dsi.fastutil.longs.Long2DoubleOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.objects.ReferenceOpenHashSet;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.SectionPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.ModList;

import org.jetbrains.annotations.Nullable;

/**
 * Other mods' infections on a core's land.
 *
 * <p>Rival creatures in reach of a core's land that the colony can see are answered by the
 * core's breaches and hunted by its guardians. Rival growth blocks on the core's land and its
 * painted Miasma are swept away over time, and veins refuse to be converted into them.</p>
 */
public final class RivalInfections {

    private RivalInfections() {
    }

    // ---------------------------------------------------------------- the creatures --

    private static List<String> loaded = List.of();
    private static Set<String> modSet = Set.of();
    private static List<?> seenMods;

    /** Rebuilds the mod lists when the configured list changes. */
    private static void mods() {
        final List<? extends String> ids = ColonyConfig.strings(ColonyConfig.RIVAL_INFECTION_MODS);
        // A reference check before paying for a comparison.
        if (ids == seenMods || ids.equals(seenMods)) return;
        final var found = new ArrayList<String>();
        final Set<String> all = new HashSet<>();
        for (final String id : ids) {
            final String mod = id.trim();
            // Blank entries and this mod's own id are dropped, and a repeated id counts once.
            if (mod.isEmpty() || mod.equals("core_colony")) continue;
            if (!all.add(mod)) continue;
            // modSet keeps every configured id, installed or not, while loaded keeps only the
            // installed ones.
            if (ModList.get() == null || !ModList.get().isLoaded(mod)) continue;
            found.add(mod);
        }
        loaded = List.copyOf(found);
        modSet = Set.copyOf(all);
        // This is stored last, after both lists are set, and marks which config list they were
        // built from.
        seenMods = ids;
    }

    /** The configured mods that are installed alongside us. */
    public static List<String> modsLoaded() {
        mods();
        return loaded;
    }

    /** Is this namespace one of the configured mods? */
    static boolean rivalMod(String namespace) {
        mods();
        return modSet.contains(namespace);
    }

    private static List<TagKey<EntityType<?>>> creatureTags = List.of();
    private static List<?> seenCreatureTags;

    /**
     * Is this a rival creature: a spore mob, a mob of one of the configured mods, or a mob in one
     * of the configured entity tags? A mob linked to a core never is.
     */
    public static boolean creature(Entity entity) {
        // A core-linked mob is never a rival, even when its mod or tags would match.
        if (!(entity instanceof LivingEntity) || entity instanceof CoreLinked) return false;
        if (SporeCompat.sporeMob(entity)) return true;
        if (rivalMod(BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType()).getNamespace())) return true;

        final List<? extends String> lines = ColonyConfig.strings(ColonyConfig.RIVAL_CREATURE_TAGS);
        if (lines != seenCreatureTags && !lines.equals(seenCreatureTags)) {
            final var fresh = new ArrayList<TagKey<EntityType<?>>>();
            for (final String line : lines) {
                final ResourceLocation id = ResourceLocation.tryParse(line);
                // Lines that do not parse as an id are dropped without notice.
                if (id != null) fresh.add(TagKey.create(Registries.ENTITY_TYPE, id));
            }
            creatureTags = fresh;
            seenCreatureTags = lines;
        }
        for (final TagKey<EntityType<?>> tag : creatureTags) if (entity.getType().is(tag)) return true;
        return false;
    }

    /**
     * Is this one to answer for? A living rival creature that is not tied, not a thrall and not
     * one of the {@linkplain ColonyConfig#SPORE_IGNORED_MOBS ignored mobs}.
     */
    public static boolean threat(LivingEntity target) {
        return target.isAlive() && !target.isRemoved()
                && creature(target)
                && !ColonyCarry.isTied(target) && !ColonyThralls.is(target)
                && !ColonyConfig.strings(ColonyConfig.SPORE_IGNORED_MOBS)
                        .contains(BuiltInRegistries.ENTITY_TYPE.getKey(target.getType()).toString());
    }

    /**
     * The rival creatures seen joining a level. Weak, so a mob that goes away drops out of the
     * set on its own.
     */
    private static final Set<LivingEntity> SEEN = Collections.newSetFromMap(new WeakHashMap<>());

    public static void joined(Entity entity) {
        // The creature test is made only at join time. Watch re-tests each mob with threat, so a
        // config change takes effect on mobs already seen.
        if (entity instanceof LivingEntity mob && creature(mob)) SEEN.add(mob);
    }

    // ---------------------------------------------------------------- the land, and beyond it --

    /**
     * Is that spot on this core's land, or within {@link ColonyConfig#RIVAL_REACH_BEYOND_LAND}
     * blocks of one of its claimed chunks?
     */
    public static boolean inReach(final CoreBlockEntity core, final BlockPos pos) {
        final var claims = core.claims();
        if (claims.claimed(pos)) return true;
        final int reach = ColonyConfig.get(ColonyConfig.RIVAL_REACH_BEYOND_LAND);
        if (reach <= 0) return false;

        // This rounds the reach up to whole chunks. For example, a reach of 20 checks 2 chunks
        // each way.
        final int chunks = (reach + 15) >> 4;
        final int cx = pos.getX() >> 4;
        final int cz = pos.getZ() >> 4;
        for (int dx = -chunks; dx <= chunks; ++dx) {
            for (int dz = -chunks; dz <= chunks; ++dz) {
                if (!claims.claimed(new ChunkPos(cx + dx, cz + dz))) continue;

                final int x0 = (cx + dx) << 4;
                final int z0 = (cz + dz) << 4;
                // This is the gap on x from pos to the nearest column of the chunk, and it is 0
                // when pos lies within it. For example, x = 40 against a chunk spanning 16 to 31
                // gives 9.
                final int ox = pos.getX() < x0 ? x0 - pos.getX() : Math.max(0, pos.getX() - (x0 + 15));
                final int oz = pos.getZ() < z0 ? z0 - pos.getZ() : Math.max(0, pos.getZ() - (z0 + 15));
                // Round distance to the nearest point of the claimed chunk.
                if (ox * ox + oz * oz <= reach * reach) return true;
            }
        }
        return false;
    }

    /** How many rivals each core answered for, last {@linkplain #watch watch}. */
    private static final Map<CoreBlockEntity, Integer> ANSWERED = new WeakHashMap<>();

    public static int answeredLastWatch(final CoreBlockEntity core) {
        return ANSWERED.getOrDefault(core, 0);
    }

    /** Answer every rival threat in reach of this core that the colony can see; returns how many. */
    public static int watch(final CoreBlockEntity core, final ServerLevel level) {
        // A colony that is over, or a world with no rivals seen, clears the last count.
        if (SEEN.isEmpty() || core.colonyOver()) {
            ANSWERED.remove(core);
            return 0;
        }
        int answered = 0;
        // A snapshot, so the set may change while the rivals are answered.
        for (final LivingEntity mob : List.copyOf(SEEN)) {
            // Dead or removed mobs are dropped here. Mobs in other levels stay in the set for
            // their own cores.
            if (mob.isRemoved() || !mob.isAlive()) {
                SEEN.remove(mob);
                continue;
            }
            if (mob.level() != level) continue;
            if (!threat(mob)) continue;
            if (!inReach(core, mob.blockPosition())) continue;
            if (!ColonySight.colonySees(core, level, mob)) continue;

            ++answered;
            core.breaches().rivalSighted(core, level, mob.blockPosition(), mob);
            CoreGuardianEntity.huntRival(level, core, mob);
        }
        // The map holds only cores with a nonzero count, so an absent core reads as 0.
        if (answered > 0) ANSWERED.put(core, answered);
        else ANSWERED.remove(core);
        return answered;
    }

    // ---------------------------------------------------------------- the blocks --

    /** The built block sets, replaced in one reference write. */
    private volatile static BlockSets blocks = new BlockSets(Set.of(), Set.of(), -1, null, null, null, null, null, null);

    /** Bumped by {@link #forgetBlocks}, so the sets are built again. */
    private volatile static int tagsVersion;

    /**
     * The rival growth blocks to sweep, the blocks a vein refuses to be converted into, and the
     * tag version and config lists they were built from.
     */
    private record BlockSets(Set<Block> growths, Set<Block> converting, int version,
                             @Nullable List<?> mods, @Nullable List<?> tags,
                             @Nullable List<?> spared, @Nullable List<?> sporeGrowths,
                             @Nullable List<?> sporeReclaim, @Nullable Boolean byMod) {
    }

    /** Forget the built sets; they are built again the next time anyone asks. */
    public static void forgetBlocks() {
        ++tagsVersion;
    }

    private static BlockSets blocks() {
        BlockSets now = blocks;
        final List<? extends String> mods = ColonyConfig.strings(ColonyConfig.RIVAL_INFECTION_MODS);
        final List<? extends String> tags = ColonyConfig.strings(ColonyConfig.RIVAL_GROWTH_TAGS);
        final List<? extends String> spared = ColonyConfig.strings(ColonyConfig.RIVAL_GROWTH_SPARED);
        final List<? extends String> sporeGrowths = ColonyConfig.strings(ColonyConfig.SPORE_GROWTH_BLOCKS);
        final List<? extends String> sporeReclaim = ColonyConfig.strings(ColonyConfig.SPORE_RECLAIM_BLOCKS);
        final boolean byMod = ColonyConfig.get(ColonyConfig.RIVAL_GROWTH_BY_MOD);
        // The version starts at -1 and byMod at null, so the first call always builds. After that,
        // any config list that is not the same or equal, or a forgetBlocks call, forces a rebuild.
        if (now.version() == tagsVersion
                && same(mods, now.mods())
                && same(tags, now.tags())
                && same(spared, now.spared())
                && same(sporeGrowths, now.sporeGrowths())
                && same(sporeReclaim, now.sporeReclaim())
                && Boolean.valueOf(byMod).equals(now.byMod())) {
            return now;
        }

        final var growths = new ReferenceOpenHashSet<Block>();
        final var converting = new ReferenceOpenHashSet<Block>();

        final List<TagKey<Block>> growthTags = new ArrayList<>();
        for (final String line : tags) {
            final ResourceLocation id = ResourceLocation.tryParse(line);
            if (id != null) growthTags.add(TagKey.create(Registries.BLOCK, id));
        }
        // Blocks listed as spared are never counted as growths by their mod.
        final Set<Block> sparedSet = ids(spared);
        final String spore = ColonyConfig.string(ColonyConfig.SPORE_MOD_ID);

        for (final Block block : BuiltInRegistries.BLOCK) {
            if (block == Blocks.AIR || block == Blocks.CAVE_AIR || block == Blocks.VOID_AIR) continue;

            boolean growth = false;
            for (final TagKey<Block> tag : growthTags) {
                if (block.builtInRegistryHolder().is(tag)) { growth = true; break; }
            }
            // Tag membership wins over every by-mod rule. A tagged block is a growth even if it is
            // spared, has a block entity or is unbreakable.
            if (!growth && byMod) {
                final String namespace = BuiltInRegistries.BLOCK.getKey(block).getNamespace();
                growth = !namespace.equals(spore)
                        && !namespace.equals("core_colony")
                        && rivalMod(namespace)
                        // Blocks with a block entity are never swept by mod.
                        && !(block instanceof EntityBlock)
                        // Nor are unbreakable blocks.
                        && block.defaultDestroyTime() >= 0
                        && !sparedSet.contains(block);
            }
            if (!growth) continue;
            growths.add(block);
        }
        // Spore growth blocks are added after the filters, so the spared list and the by-mod rules
        // do not apply to them.
        growths.addAll(ids(sporeGrowths));
        converting.addAll(growths);
        // Every growth also refuses conversion, and reclaim blocks only refuse conversion without
        // being swept.
        converting.addAll(ids(sporeReclaim));

        final BlockSets fresh = new BlockSets(Collections.unmodifiableSet(growths),
                Collections.unmodifiableSet(converting), tagsVersion,
                mods, tags, spared, sporeGrowths, sporeReclaim, byMod);
        // The record is built whole before this single volatile write, so readers see either the
        // old sets or the new ones, never a mix.
        blocks = fresh;
        return fresh;
    }

    /** Is this list the one these sets came from? */
    private static boolean same(List<?> list, @Nullable List<?> seen) {
        return list == seen || list.equals(seen);
    }

    private static Set<Block> ids(final List<? extends String> ids) {
        final var set = new ReferenceOpenHashSet<Block>();
        for (final String id : ids) {
            final ResourceLocation resource = ResourceLocation.tryParse(id);
            if (resource != null) BuiltInRegistries.BLOCK.getOptional(resource)
                    .filter(b -> b != Blocks.AIR)
                    .ifPresent(set::add);
        }
        return set;
    }

    /** Is this a block to sweep out of a core's land? */
    public static boolean growth(final BlockState state) {
        final Set<Block> set = blocks().growths();
        return !set.isEmpty() && set.contains(state.getBlock());
    }

    /** Is there anything to sweep at all? */
    public static boolean anyGrowths() {
        return !blocks().growths().isEmpty();
    }

    /** How many vein conversions have been refused. */
    public static int CONVERSIONS_REFUSED;

    /**
     * Will the living vein at that spot refuse to be converted into that block? Only when the
     * block is a growth or reclaim block and {@link ColonyConfig#RIVAL_VEIN_CONVERSION_FAILS} is
     * on.
     */
    public static boolean refusesConversion(final Level level, final BlockPos pos, final BlockState to) {
        final BlockSets known = blocks;
        // A build is forced here only while no sets have ever been built. Otherwise the last built
        // sets are used as they stand, even if the config or tags have changed since.
        final Set<Block> set = (known.version() < 0 ? blocks() : known).converting();
        // The set is tested before the config flag and the world read, so a block that is not
        // listed costs no block lookup.
        if (set.isEmpty() || !set.contains(to.getBlock())) return false;
        if (!ColonyConfig.get(ColonyConfig.RIVAL_VEIN_CONVERSION_FAILS)) return false;
        final BlockState was = level.getBlockState(pos);
        if (!was.is(ColonyVeins.TAG) || InfestedGroundBlock.dead(was)) return false;

        // This is counted only when a conversion is actually refused.
        ++CONVERSIONS_REFUSED;
        return true;
    }

    // ---------------------------------------------------------------- the sweep --

    /**
     * Per core: how much clearing each chunk is owed, and a resume point for its scan. Weak: a
     * core that unloads takes nothing with it, and reloads with nothing owed.
     */
    private static final Map<CoreBlockEntity, Sweep> SWEEPS = new WeakHashMap<>();

    private static final class Sweep {
        final Long2DoubleOpenHashMap owed = new Long2DoubleOpenHashMap();
        final Long2IntOpenHashMap cursor = new Long2IntOpenHashMap();
        int cleared;
    }

    /** Growth blocks this core has torn out of its land and its Miasma so far. */
    public static int clearedBy(final CoreBlockEntity core) {
        final Sweep sweep = SWEEPS.get(core);
        return sweep == null ? 0 : sweep.cleared;
    }

    /** The most growth blocks one scan of a chunk weighs. */
    static final int MOST_WEIGHED = 128;

    /**
     * Tear the rival growth out of this core's land and the Miasma painted for it.
     *
     * <p>Each loaded chunk accrues one unit per call, and a growth block is taken out of it once
     * the accrual reaches the cadence its ring sets ({@link ColonyConfig#RIVAL_CLEAR_SECONDS_NEAR}/
     * {@link ColonyConfig#RIVAL_CLEAR_SECONDS_EDGE}). Returns how many blocks were destroyed.</p>
     */
    public static int sweep(final CoreBlockEntity core, final ServerLevel level) {
        if (core.colonyOver() || !anyGrowths()) return 0;

        final double near = ColonyConfig.get(ColonyConfig.RIVAL_CLEAR_SECONDS_NEAR);
        final double edge = ColonyConfig.get(ColonyConfig.RIVAL_CLEAR_SECONDS_EDGE);
        // If only one cadence is positive, the rings that fall to the other one are skipped below,
        // not the whole sweep.
        if (near <= 0 && edge <= 0) return 0;

        final Set<Block> set = blocks().growths();
        final Sweep sweep = SWEEPS.computeIfAbsent(core, $ -> new Sweep());
        final ChunkPos seat = new ChunkPos(core.seat());

        // The chunks of the colony's land, and the chunks painted with its Miasma.
        final var chunks = new LongOpenHashSet();
        // landRadius is the Chebyshev distance in chunks from the seat to the farthest claimed
        // chunk, never less than 1. Painted chunks outside the land do not widen it.
        int landRadius = 1;
        for (ChunkPos pos : core.claims().chunks()) {
            chunks.add(pos.toLong());
            landRadius = Math.max(landRadius, Math.max(Math.abs(pos.x - seat.x), Math.abs(pos.z - seat.z)));
        }
        chunks.addAll(ColonyMiasmaBiome.get(level).paintedChunks(core.coreId()));

        // Debts and cursors of chunks that are no longer land or painted Miasma are dropped. If
        // such a chunk comes back, it starts at 0.
        sweep.owed.keySet().retainAll(chunks);
        sweep.cursor.keySet().retainAll(chunks);

        int cleared = 0;
        for (final long key : chunks) {
            final int x = ChunkPos.getX(key);
            final int z = ChunkPos.getZ(key);
            final LevelChunk chunk = level.getChunkSource().getChunkNow(x, z);
            // getChunkNow never loads a chunk, so the sweep does not pull chunks into memory.
            if (chunk == null) continue; // not loaded

            final int ring = Math.max(Math.abs(x - seat.x), Math.abs(z - seat.z));
            final boolean claimed = core.claims().claimed(new ChunkPos(x, z));
            final double every = secondsFor(near, edge, ring, landRadius, claimed);
            if (every <= 0) continue; // this ring is not swept

            // A chunk that is unloaded, or whose ring is not swept, gains nothing this call. Debt
            // only grows while the chunk is loaded.
            final double owed = sweep.owed.get(key) + 1.0;
            // For example, with every = 2.5, owed runs 1, 2, then 3, which clears and leaves 0.5;
            // then 1.5, then 2.5, which clears and leaves 0. A chunk gives up at most one block
            // per call.
            if (owed < every) {
                sweep.owed.put(key, owed); // not due yet
                continue;
            }
            final BlockPos at = find(level, chunk, set, sweep, key);
            if (at == null) {
                // Nothing found: the debt is capped at one clearing rather than stored up.
                sweep.owed.put(key, Math.min(owed, every));
                continue;
            }
            // The remainder carries over, so fractional cadences average out across clearings.
            sweep.owed.put(key, owed - every);
            destroy(level, at);
            ++cleared;
        }

        if (cleared > 0) {
            sweep.cleared += cleared;
            ObriRoMod.LOGGER.info("Core at {}: destroyed {} rival growth block{} in its land and its Miasma",
                    core.seat().toShortString(), cleared, cleared == 1 ? "" : "s");
        }
        return cleared;
    }

    /**
     * The seconds between clearings for a chunk {@code ring} chunks out: the near cadence close to
     * the seat, easing linearly toward the edge cadence across the claimed land, and the edge
     * cadence for unclaimed chunks and the outermost ring.
     */
    static double secondsFor(final double near, final double edge, final int ring,
                             final int landRadius, final boolean claimed) {
        // This check comes first, so with landRadius 1 the ring-1 chunks take the edge cadence and
        // only the seat chunk takes near.
        if (!claimed || ring >= landRadius) return edge;
        if (ring <= 1) return near;

        // For example, near 5, edge 30, landRadius 5 and ring 3 give toward = 2 / 4 = 0.5, which
        // means 17.5 seconds between clearings.
        final double toward = (ring - 1) / (double) Math.max(1, landRadius - 1);
        return near + (edge - near) * toward;
    }

    /**
     * Scan a chunk from its resume point for a growth block to destroy, reading at most
     * {@link #SECTION} blocks and weighing at most {@link #MOST_WEIGHED} growths. A growth is only
     * taken if its biome is the colony's Miasma or it touches a living vein.
     */
    @Nullable
    private static BlockPos find(final ServerLevel level, final LevelChunk chunk,
                                 final Set<Block> set, final Sweep sweep, final long key) {
        final LevelChunkSection[] sections = chunk.getSections();
        final int total = sections.length * SECTION;
        // The cursor defaults to 0 for a chunk never scanned. floorMod keeps a stored cursor
        // inside the chunk if its section count has shrunk since.
        int at = Math.floorMod(sweep.cursor.get(key), Math.max(1, total));
        int skipped = 0;
        // Two budgets: blocks read, and growth blocks weighed. Sections that are empty or cannot
        // hold a growth are skipped whole without being read.
        int weighed = 0;
        int read = 0;
        final var at3 = new BlockPos.MutableBlockPos();
        // skipped counts every position passed, read or jumped, so a scan stops after one full lap
        // of the chunk. read caps block reads at one section's worth, and weighed caps growths
        // tested against biome and veins.
        while (skipped < total && read < SECTION && weighed < MOST_WEIGHED) {
            final int index = at >> 12;
            final LevelChunkSection section = sections[index];
            if (section != null && !section.hasOnlyAir()
                    && section.maybeHas(s -> set.contains(s.getBlock()))) {
                // Position order inside a section is x in the low 4 bits, then z, then y in the
                // high 4. For example, i = 300 gives lx 12, lz 2, ly 1.
                final int i = at & (SECTION - 1);
                final int lx = i & 15;
                final int lz = (i >> 4) & 15;
                final int ly = i >> 8;
                final BlockState state = section.getBlockState(lx, ly, lz);
                ++skipped;
                ++read;
                // The cursor moves past the block before it is tested, so a returned growth is not
                // found again at the start of the next scan.
                at = (at + 1) % total;
                if (!set.contains(state.getBlock())) continue;

                ++weighed;
                final int y = SectionPos.sectionToBlockCoord(chunk.getSectionYFromSectionIndex(index)) + ly;
                at3.set(chunk.getPos().getMinBlockX() + lx, y, chunk.getPos().getMinBlockZ() + lz);
                // Painted Miasma, or a living vein beside it.
                if (!level.getBiome(at3).is(ColonyMiasmaBiome.KEY) && !touchesLivingVein(level, at3)) {
                    continue;
                }

                // The next scan resumes just past this block.
                sweep.cursor.put(key, at);
                return at3.immutable();
            }

            // Nothing in this section the search wants: move past the rest of it in one step.
            final int left = SECTION - (at & (SECTION - 1));
            skipped += left;
            at = (at + left) % total;
        }
        sweep.cursor.put(key, at);
        return null;
    }

    /** Blocks in a chunk section. */
    private static final int SECTION = 4096;

    /** Is this block pressed up against our living veins? */
    private static boolean touchesLivingVein(final ServerLevel level, final BlockPos pos) {
        final BlockPos.MutableBlockPos at = new BlockPos.MutableBlockPos();
        for (final Direction direction : Direction.values()) {
            final BlockState state = level.getBlockState(at.setWithOffset(pos, direction));
            if (state.is(ColonyVeins.TAG) && !InfestedGroundBlock.dead(state)) return true;
        }
        return false;
    }

    /** Replace the block with air, with a puff of particles and a sound. */
    static void destroy(final ServerLevel level, final BlockPos pos) {
        ColonyDome.put(level, pos, Blocks.AIR.defaultBlockState());
        final Vec3 centre = Vec3.atCenterOf(pos);
        level.sendParticles(ParticleTypes.SCULK_CHARGE_POP, centre.x, centre.y, centre.z,
                3, 0.3, 0.3, 0.3, 0.02);
        // A null player means the sound is sent to every player in range.
        level.playSound(null, pos, SoundEvents.SCULK_BLOCK_BREAK, SoundSource.BLOCKS, 0.5f, 0.8f);
    }
}
