package dev.obriro.colony;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;

import org.jetbrains.annotations.Nullable;

/**
 * What the colony senses in the ground it has claimed. It walks the claimed chunks over many ticks,
 * nearest first and a fixed number of chunk sections per tick, and records the ores and fluid
 * sources it finds.
 */
public final class ColonyWorldSense {
    /** What it has noticed in its land. */
    public enum Kind {
        IRON, COAL, COPPER, GOLD, REDSTONE, LAPIS, DIAMOND, EMERALD, LAVA, WATER
    }

    /** Chunk sections scanned per tick. */
    private static final int SECTIONS_PER_TICK = 6;
    /**
     * Once a kind reaches this many finds in a lap, further finds of it are dropped. Since chunks
     * are walked nearest first, the kept ones lean toward the seat.
     */
    private static final int MAX_PER_KIND = 512;

    private final Lap<Kind> lap = new Lap<>(ColonyWorldSense::kindOf);

    /**
     * Shared by all colonies. Optional.empty caches "nothing here", because a ConcurrentHashMap
     * cannot hold null values. Entries keep the tags as they were when first classified, so clear
     * them after tags change.
     */
    private static final Map<BlockState, Optional<Kind>> KINDS = new ConcurrentHashMap<>();

    /** Drops the cached block state classifications. */
    public static void forgetKinds() {
        KINDS.clear();
    }

    /** What, if anything, is worth noticing in a block. */
    @Nullable
    public static Kind kindOf(BlockState state) {
        return KINDS.computeIfAbsent(state, key -> Optional.ofNullable(classify(key))).orElse(null);
    }

    @Nullable
    private static Kind classify(BlockState state) {
        // First match wins, so the order of these checks decides the kind of a block that matches
        // several.
        if (state.is(BlockTags.IRON_ORES) || state.is(Blocks.RAW_IRON_BLOCK)) return Kind.IRON;
        if (state.is(BlockTags.COAL_ORES)) return Kind.COAL;
        if (state.is(BlockTags.COPPER_ORES)) return Kind.COPPER;
        if (state.is(BlockTags.GOLD_ORES)) return Kind.GOLD;
        if (state.is(BlockTags.REDSTONE_ORES)) return Kind.REDSTONE;
        if (state.is(BlockTags.LAPIS_ORES)) return Kind.LAPIS;
        if (state.is(BlockTags.DIAMOND_ORES)) return Kind.DIAMOND;
        if (state.is(BlockTags.EMERALD_ORES)) return Kind.EMERALD;
        // Only source blocks count. Flowing lava and water are ignored.
        if (state.getFluidState().is(FluidTags.LAVA) && state.getFluidState().isSource()) return Kind.LAVA;
        if (state.getFluidState().is(FluidTags.WATER) && state.getFluidState().isSource()) return Kind.WATER;
        return null;
    }

    /** The walk over the claimed land and what it found, by key; ColonyResourceSurvey walks the same way. */
    static final class Lap<K> {
        private final Function<BlockState, K> classify;
        /**
         * Results of the last finished lap. They are replaced by next only when a lap ends.
         */
        private Map<K, List<BlockPos>> known = new HashMap<>();
        /**
         * The lap in progress. It fills as sections are scanned.
         */
        private Map<K, List<BlockPos>> next = new HashMap<>();
        private List<ChunkPos> order = List.of();
        /**
         * Starting at -1 makes the first tick build the order for any revision other than -1.
         */
        private int claimsRevision = -1;
        private int chunkIndex;
        private int sectionIndex;
        private boolean completed;

        Lap(Function<BlockState, K> classify) {
            this.classify = classify;
        }

        /** One small slice of the land, a few chunk sections per tick. */
        void tick(ServerLevel level, BlockPos core, ColonyClaims claims) {
            // A new lap restarts the walk, but known and completed are kept. Until the new lap ends,
            // sensed answers with the old land.
            if (claims.revision() != claimsRevision) {
                // New claims: start a fresh lap, nearest land first.
                claimsRevision = claims.revision();
                ChunkPos seat = new ChunkPos(core);
                List<ChunkPos> chunks = new ArrayList<>(claims.chunks());
                // Manhattan distance in chunks from the seat. The sort is stable, so ties keep the
                // order the claims gave.
                chunks.sort(Comparator.comparingInt((ChunkPos chunk) ->
                        Math.abs(chunk.x - seat.x) + Math.abs(chunk.z - seat.z)));
                order = List.copyOf(chunks);
                chunkIndex = 0;
                sectionIndex = 0;
                next = new HashMap<>();
            }
            // With no claims there is nothing to walk, and order.get(0) would throw.
            if (order.isEmpty()) {
                return;
            }
            int budget = SECTIONS_PER_TICK;
            while (budget > 0) {
                ChunkPos chunk = order.get(chunkIndex);
                LevelChunk loaded = level.getChunkSource().getChunkNow(chunk.x, chunk.z);
                // An unloaded chunk still costs one unit of budget.
                if (loaded != null && sectionIndex < loaded.getSectionsCount()) {
                    scan(level, loaded, sectionIndex, next);
                }
                budget--;
                // Advance even through chunks that are not loaded right now: waiting on them would stall the whole lap.
                if (loaded == null || ++sectionIndex >= loaded.getSectionsCount()) {
                    sectionIndex = 0;
                    if (++chunkIndex >= order.size()) {
                        chunkIndex = 0;
                        known = next;
                        next = new HashMap<>();
                        completed = true;
                    }
                }
            }
        }

        private void scan(ServerLevel level, LevelChunk chunk, int sectionIndex, Map<K, List<BlockPos>> into) {
            LevelChunkSection section = chunk.getSection(sectionIndex);
            // The palette check skips a section outright when none of its possible states is of
            // interest.
            if (section.hasOnlyAir() || !section.maybeHas(state -> classify.apply(state) != null)) {
                return;
            }
            // Section coordinate to block Y. Example: section Y -4 gives block Y -64.
            int baseY = level.getSectionYFromSectionIndex(sectionIndex) << 4;
            int baseX = chunk.getPos().getMinBlockX();
            int baseZ = chunk.getPos().getMinBlockZ();
            for (int y = 0; y < 16; y++) {
                for (int z = 0; z < 16; z++) {
                    for (int x = 0; x < 16; x++) {
                        K kind = classify.apply(section.getBlockState(x, y, z));
                        if (kind != null) {
                            List<BlockPos> list = into.computeIfAbsent(kind, ignored -> new ArrayList<>());
                            if (list.size() < MAX_PER_KIND) {
                                list.add(new BlockPos(baseX + x, baseY + y, baseZ + z));
                            }
                        }
                    }
                }
            }
        }

        List<BlockPos> sensed(K kind) {
            // Until a lap has completed, answer with the one in progress.
            return (completed ? known : next).getOrDefault(kind, List.of());
        }

        /** The nearest sensed block that is usable, looking at no more than the nearest few. */
        @Nullable
        BlockPos nearest(K kind, BlockPos from, Predicate<BlockPos> usable, int checks) {
            // The copy keeps the sort from reordering or failing on the stored list, which may be
            // immutable.
            List<BlockPos> sorted = new ArrayList<>(sensed(kind));
            sorted.sort(Comparator.comparingDouble(pos -> pos.distSqr(from)));
            // A checks of zero or less always gives null.
            for (int i = 0; i < sorted.size() && i < checks; i++) {
                if (usable.test(sorted.get(i))) {
                    return sorted.get(i);
                }
            }
            return null;
        }

        /** A whole chunk at once, into what is answered now. */
        void scanNow(ServerLevel level, LevelChunk chunk) {
            for (int index = 0; index < chunk.getSectionsCount(); index++) {
                scan(level, chunk, index, completed ? known : next);
            }
        }

        /** The key of the nearest sensed block among the keys that match. */
        @Nullable
        K nearestKey(Predicate<K> matching, BlockPos from) {
            K best = null;
            double bestDistance = Double.MAX_VALUE;
            for (Map.Entry<K, List<BlockPos>> entry : (completed ? known : next).entrySet()) {
                if (!matching.test(entry.getKey())) continue;
                for (BlockPos pos : entry.getValue()) {
                    if (pos.distSqr(from) < bestDistance) {
                        bestDistance = pos.distSqr(from);
                        best = entry.getKey();
                    }
                }
            }
            return best;
        }
    }

    /** One small slice of the land, a few chunk sections per tick. */
    public void tick(ServerLevel level, BlockPos core, ColonyClaims claims) {
        lap.tick(level, core, claims);
    }

    /** A full lap of its land has finished. */
    public boolean completedPass() {
        return lap.completed;
    }

    /** Whether any neighbour of the position is water. */
    public static boolean inWater(Level level, BlockPos pos) {
        for (Direction dir : Direction.values()) {
            BlockPos next = pos.relative(dir);
            // An unloaded neighbour counts as dry, and checking it loads nothing. Flowing water
            // counts here too.
            if (level.hasChunkAt(next) && level.getFluidState(next).is(FluidTags.WATER)) {
                return true;
            }
        }
        return false;
    }

    public List<BlockPos> sensed(Kind kind) {
        return lap.sensed(kind);
    }

    /** The nearest sensed block that is usable, looking at no more than the nearest few. */
    @Nullable
    public BlockPos nearest(Kind kind, BlockPos from, Predicate<BlockPos> usable, int checks) {
        return lap.nearest(kind, from, usable, checks);
    }

    /** "iron to the north-east, about 80 blocks away". */
    @Nullable
    public String direction(Kind kind, BlockPos core) {
        // Nearest of all, with no usability test.
        BlockPos nearest = nearest(kind, core, pos -> true, 1);
        if (nearest == null) {
            return null;
        }
        int dx = nearest.getX() - core.getX();
        int dz = nearest.getZ() - core.getZ();
        int dy = nearest.getY() - core.getY();
        return kind.name().toLowerCase(java.util.Locale.ROOT) + " to the " + compass(dx, dz)
                + ", about " + (int) Math.sqrt(dx * dx + dz * dz) + " blocks away"
                + (dy < -3 ? " and " + (-dy) + " deep" : dy > 3 ? " and " + dy + " up" : "");
    }

    public static String compass(int dx, int dz) {
        // Closer than 2 blocks horizontally, e.g. dx 1, dz 1, has no useful bearing.
        if (dx * dx + dz * dz < 4) {
            return "right here";
        }
        // North is -z, hence -dz. The angle lies in (-180, 180].
        double angle = Math.toDegrees(Math.atan2(dx, -dz)); // 0 = north, east = +90
        String[] names = {"north", "north-east", "east", "south-east", "south", "south-west", "west", "north-west"};
        // floorMod folds negative sectors. Example: -90° gives -2, which maps to 6, "west". 180°
        // gives 4, "south".
        return names[Math.floorMod(Math.round(angle / 45.0), 8)];
    }

    /** One short line of what it has noticed. */
    public String summary(ServerLevel level, BlockPos core) {
        List<String> parts = new ArrayList<>();
        for (Kind kind : new Kind[] { Kind.IRON, Kind.COAL, Kind.DIAMOND }) {
            String line = direction(kind, core);
            if (line != null) {
                parts.add(line);
            }
        }
        int wet = 0;
        // Every sensed ore of these three kinds is tested, up to 3 × 512 positions.
        for (Kind kind : new Kind[] { Kind.IRON, Kind.COAL, Kind.DIAMOND }) {
            for (BlockPos pos : sensed(kind)) {
                if (inWater(level, pos)) {
                    wet++;
                }
            }
        }
        if (wet > 0) {
            parts.add(wet + " ore" + (wet == 1 ? "" : "s") + " in water, skipped");
        }
        if (!sensed(Kind.LAVA).isEmpty()) {
            parts.add("lava " + sensed(Kind.LAVA).size() + " places");
        }
        // The box reaches 48 blocks around the core block on every axis.
        long hostiles = level.getEntitiesOfClass(net.minecraft.world.entity.Mob.class,
                new net.minecraft.world.phys.AABB(core).inflate(48),
                mob -> mob.isAlive() && (mob.getType().getCategory() == net.minecraft.world.entity.MobCategory.MONSTER
                        || RivalInfections.creature(mob))).size();
        if (hostiles > 0) {
            parts.add(hostiles + " hostile mob" + (hostiles == 1 ? "" : "s") + " nearby");
        }
        return parts.isEmpty() ? (lap.completed ? "nothing of note in its land" : "still sensing its land")
                : String.join("; ", parts);
    }
}
