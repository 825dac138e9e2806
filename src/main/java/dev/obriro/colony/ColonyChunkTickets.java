package dev.obriro.colony;

import dev.obriro.block.entity.CoreBlockEntity;
import dev.obriro.config.ColonyConfig;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

/**
 * Lets a Core's creatures hold chunks outside the Core's own square. Each creature standing outside it can be granted
 * the 3 × 3 band around its chunk, all of them sharing one {@code core_entity_chunk_cap}; when the cap runs short,
 * the creatures toward the nearest Player are served first.
 */
public final class ColonyChunkTickets {
    /** Ticks between re-asks for the chunk a granted creature stands in. */
    public static final int REFRESH_TICKS = 100;

    public static final int LOOK_TICKS = 20;
    /** Ticks a creature goes unseen before it is dropped from its colony. */
    static final int FORGET_TICKS = 40;
    /** Ticks after the last look before a colony no longer grants anything. */
    static final int STALE_TICKS = 60;
    /** Chunks one grant carries: its own and the eight around it. */
    private static final int AREA = 9;

    private ColonyChunkTickets() {}

    /**
     * Per-Core state. It is created only by look, so keepAt ignores a Core until it has been
     * looked at once, and every look replaces the defaults below.
     */
    private static final class Colony {
        /** Every creature seen lately, by its id. */
        final Map<UUID, Member> members = new HashMap<>();
        ResourceKey<Level> dimension;
        ChunkPos core = ChunkPos.ZERO;
        int radius = 4;
        // Half of Long.MIN_VALUE, so "now - lookedAt" cannot overflow.
        long lookedAt = Long.MIN_VALUE / 2;
        /**
         * extra is chunks held beyond the square. wanted is chunks all bands together would need.
         * without is creatures whose band reaches out but is not held. All three are zero while
         * the feature is off.
         */
        int extra, wanted, without;
        /**
         * Name of the player nearest at the last look, or null when there is none or the feature
         * is off.
         */
        @Nullable String toward;
        /** Chunk tickets asked for this colony so far. */
        int asks;
    }

    /** Every colony looked at, by its Core's id. */
    private static final Map<UUID, Colony> COLONIES = new HashMap<>();

    /**
     * One creature of a colony. Its chunk starts at Long.MIN_VALUE, so its first sighting always
     * counts as a move, which can grant it and asks for its chunk.
     */
    private static final class Member {
        /** The chunk it stood in when last seen, and when that was. */
        long chunk = Long.MIN_VALUE, seenAt;
        /** When its chunk was last asked for; half of Long.MIN_VALUE, so "now - askedAt" cannot overflow. */
        long askedAt = Long.MIN_VALUE / 2;
        /** Whether it holds the chunks around it. */
        boolean granted;
    }

    /**
     * The outcome of one pick.
     *
     * @param kept   the centres whose bands are held
     * @param extra  chunks held beyond the Core's square
     * @param wanted chunks beyond the square that all centres together would hold
     * @param left   centres refused for lack of cap
     */
    public record Pick(LongOpenHashSet kept, int extra, int wanted, int left) {}

    public static boolean on() {
        return ColonyConfig.get(ColonyConfig.CORE_ENTITIES_LOAD_CHUNKS);
    }

    public static int cap() {
        return ColonyConfig.get(ColonyConfig.CORE_ENTITY_CHUNK_CAP);
    }

    public static void clear() {
        COLONIES.clear();
    }

    public static void forget(UUID coreId) {
        COLONIES.remove(coreId);
    }

    /**
     * Ignores creatures without a Core, dead ones, and any not in a server level.
     */
    public static void keep(Entity e, @Nullable UUID coreId) {
        if (coreId == null || !(e.level() instanceof ServerLevel here) || !e.isAlive()) return;
        keepAt(here, coreId, e.getUUID(), e.blockPosition());
    }

    /**
     * Records where a creature of a running colony stands. A creature stepping outside the Core's square is granted
     * its band on the spot if the cap still has room; a granted creature has its chunk asked for whenever it moves,
     * and every {@link #REFRESH_TICKS} otherwise.
     */
    public static void keepAt(ServerLevel here, @Nullable UUID coreId, UUID memberId, BlockPos at) {
        if (coreId == null) return;
        Colony it = COLONIES.get(coreId);
        if (it == null) return;
        long now = here.getGameTime();
        // Nothing is recorded for a colony in another dimension or not looked at within
        // STALE_TICKS, so its creatures also age out of members.
        if (it.dimension != here.dimension() || now - it.lookedAt > STALE_TICKS) return;
        // Shifting by 4 floors toward negative infinity: block x = -1 lands in chunk -1, and x =
        // 15 in chunk 0.
        long chunk = ChunkPos.asLong(at.getX() >> 4, at.getZ() >> 4);
        Member m = it.members.get(memberId);
        if (m == null) {
            m = new Member();
            it.members.put(memberId, m);
        }
        m.seenAt = now;
        boolean moved = m.chunk != chunk;
        m.chunk = chunk;
        // This counts a full AREA even where the band overlaps the square or other bands, so it
        // can only overstate the use, and the next look replaces extra with the exact count. With
        // a cap of 20 and extra 9, one more creature fits (18), and a third waits for the look
        // (27).
        if (moved && !m.granted && on() && wants(it.core, it.radius, chunk) && it.extra + AREA <= cap()) {
            m.granted = true;
            it.extra += AREA;
        }
        if (!m.granted) return;
        if (moved || now - m.askedAt >= REFRESH_TICKS) {
            CoreChunkResidency.keepFlyerTicking(here, new ChunkPos(chunk));
            m.askedAt = now;
            it.asks++;
        }
    }

    /**
     * Settles the whole colony at once: drops creatures not seen lately, picks which of them hold their bands under
     * the cap, and hands the kept centres to {@link CoreChunkResidency}.
     */
    public static void look(CoreBlockEntity core, ServerLevel here) {
        long now = here.getGameTime();
        // The colony is created here, and setting lookedAt opens keepAt to it for the next
        // STALE_TICKS.
        Colony it = COLONIES.computeIfAbsent(core.coreId(), x -> new Colony());
        it.dimension = here.dimension();
        it.core = new ChunkPos(core.seat());
        it.radius = CoreChunkResidency.radius();
        it.lookedAt = now;
        // Last seen at tick 100, a creature survives a look at tick 140 and is dropped at tick
        // 141.
        it.members.values().removeIf(m -> now - m.seenAt > FORGET_TICKS);
        // With the feature off, every grant is withdrawn and an empty set releases any centres
        // held before.
        if (!on()) {
            for (Member m : it.members.values()) m.granted = false;
            it.without = it.wanted = it.extra = 0;
            it.toward = null;
            CoreChunkResidency.get(here).holdCentres(core.coreId(), new LongOpenHashSet());
            return;
        }
        var over = nearestPlayer(here, core);
        List<ChunkPos> centres = new ArrayList<>(it.members.size());
        for (Member m : it.members.values()) {
            centres.add(new ChunkPos(m.chunk));
        }
        // Creatures sharing a chunk give the same centre more than once, and pick counts it once.
        Pick p = pick(it.core, it.radius, over == null ? null : over.chunkPosition(), centres, cap());
        int without = 0;
        for (Member m : it.members.values()) {
            // Holding goes by chunk, so every creature in a kept chunk holds. A newly held
            // creature has its chunk asked for at once; ones already granted rely on keepAt's
            // refresh.
            boolean held = p.kept().contains(m.chunk);
            if (held && !m.granted) {
                CoreChunkResidency.keepFlyerTicking(here, new ChunkPos(m.chunk));
                m.askedAt = now;
                it.asks++;
            }
            m.granted = held;
            // Counts creatures, not chunks, and only those whose band reaches outside the square.
            if (!held && wants(it.core, it.radius, m.chunk)) without++;
        }
        it.without = without;
        // The exact count, replacing the overestimates keepAt added since the last look.
        it.extra = p.extra();
        it.wanted = p.wanted();
        it.toward = over == null ? null : over.getGameProfile().getName();
        CoreChunkResidency.get(here).holdCentres(core.coreId(), p.kept());
    }

    /** The living, non-spectating player nearest the Core, if any. */
    @Nullable private static Player nearestPlayer(ServerLevel here, CoreBlockEntity core) {
        Player best = null;
        double bd = Double.MAX_VALUE;
        for (Player pl : here.players()) {
            if (pl.isSpectator() || !pl.isAlive()) continue;
            // Squared distance to the centre of the seat block; on a tie the first player listed
            // wins.
            double d = pl.distanceToSqr(core.seat().getCenter());
            if (d < bd) { bd = d; best = pl; }
        }
        return best;
    }

    /** Whether the band around this chunk reaches outside the Core's square. */
    static boolean wants(ChunkPos core, int r, long chunk) {
        int x = ChunkPos.getX(chunk), z = ChunkPos.getZ(chunk);
        // Chebyshev distance plus the band's one ring, against r. With r = 4, a chunk 3 away gives
        // 4 and stays inside, while one 4 away gives 5 and reaches out.
        return Math.max(Math.abs(x - core.x), Math.abs(z - core.z)) + 1 > r;
    }

    /**
     * Grants bands greedily by coneScore, then distance from the Core, then chunk key, so the
     * order of centres does not matter. Each band pays only for chunks outside the square not yet
     * held, so overlapping bands cost less. extra never exceeds cap, and a cap of zero or less
     * refuses every band needing a chunk.
     */
    public static Pick pick(ChunkPos core, int r, @Nullable ChunkPos over, Collection<ChunkPos> centres, int cap) {
        LongOpenHashSet counted = new LongOpenHashSet();
        LongOpenHashSet heldByRules = new LongOpenHashSet();
        List<ChunkPos> asked = new ArrayList<>();
        // One ring around the centre gives the 3 × 3 band that AREA counts.
        int ring = 1;
        // Only centres whose band reaches outside the square ask for anything.
        for (ChunkPos centre : centres) {
            if (!counted.add(centre.toLong())) continue;
            boolean paid = false;
            for (int rx = -ring; rx <= ring; rx++)
                for (int rz = -ring; rz <= ring; rz++) {
                    if (!inSquare(core, r, centre.x + rx, centre.z + rz)) {
                        heldByRules.add(ChunkPos.asLong(centre.x + rx, centre.z + rz));
                        paid = true;
                    }
                }
            if (paid) asked.add(centre);
        }
        asked.sort(Comparator.comparingDouble((ChunkPos c) -> coneScore(core, over, c))
                .thenComparingDouble(c -> squared(c.x - core.x, c.z - core.z)).thenComparingLong(ChunkPos::toLong));
        LongOpenHashSet granted = new LongOpenHashSet(), members = new LongOpenHashSet();
        boolean closed = false;
        int left = 0;
        for (ChunkPos c : asked) {
            // With a cap of 12, a band wholly outside takes 9, and a neighbour sharing six of
            // those takes 3 more for 12. The next band needing even one new chunk is refused.
            int need = 0;
            for (int rx = -ring; rx <= ring; rx++)
                for (int rz = -ring; rz <= ring; rz++)
                    if (!inSquare(core, r, c.x + rx, c.z + rz) && !members.contains(ChunkPos.asLong(c.x + rx, c.z + rz))) need++;
            // A band wholly covered by earlier ones costs nothing and is granted even after the
            // order closes.
            if (need == 0) { granted.add(c.toLong()); continue; }
            // Once one band no longer fits, every later band needing new chunks is refused too.
            if (closed || members.size() + need > cap) { closed = true; left++; continue; }
            for (int rx = -ring; rx <= ring; rx++)
                for (int rz = -ring; rz <= ring; rz++)
                    if (!inSquare(core, r, c.x + rx, c.z + rz)) members.add(ChunkPos.asLong(c.x + rx, c.z + rz));
            granted.add(c.toLong());
        }
        // wanted counts every distinct chunk outside the square over all bands, granted or not.
        return new Pick(granted, members.size(), heldByRules.size(), left);
    }

    /**
     * Orders chunks by how well they lie toward the player: low scores lie close to the line from the Core to the
     * player, the closer to the player the narrower. Without a player it is the plain distance from the Core.
     */
    public static double coneScore(ChunkPos center, @Nullable ChunkPos over, ChunkPos c) {
        double rx = c.x - center.x, rz = c.z - center.z;
        if (over == null) return Math.sqrt(squared(rx, rz));
        double px = over.x - center.x, pz = over.z - center.z, len = Math.sqrt(squared(px, pz));
        // Chunk coordinates are whole numbers, so this only catches a player in the Core's own
        // chunk.
        if (len < 1e-6) return Math.sqrt(squared(rx, rz));
        // With the Core at (0, 0) and the player at (10, 0), chunk (5, 2) scores 2 × 10 / 5 = 4,
        // (1, 1) about 1.1, and (9, 1) 10. Behind the Core or past the player, (-2, 0) and (12, 0)
        // both score 10 + 2 = 12.
        double along = (rx * px + rz * pz) / len;
        double perp = Math.abs(rx * pz - rz * px) / len;
        if (along < 0) return len + Math.sqrt(squared(rx, rz));
        if (along >= len) return len + Math.sqrt(squared(c.x - over.x, c.z - over.z));
        // along < len here, so the divisor is positive.
        return perp * len / (len - along);
    }

    static boolean inSquare(ChunkPos center, int r, int x, int z) {
        return Math.abs(x - center.x) <= r && Math.abs(z - center.z) <= r;
    }

    private static double squared(double a, double b) {
        return a * a + b * b;
    }

    public static String status(CoreBlockEntity core) {
        int r = CoreChunkResidency.radius();
        // With r = 4 the square is 9 × 9 = 81 chunks, shown as e.g. "81 + 18 of 40".
        int square = (2 * r + 1) * (2 * r + 1);
        if (!on()) return square + " (its creatures hold none: core_entities_load_chunks is off)";
        Colony it = COLONIES.get(core.coreId());
        int extra = it == null ? 0 : it.extra;
        String held = square + " + " + extra + " of " + cap();
        if (it != null && it.without > 0)
            held += " (" + it.without + " left without, "
                    + (it.toward == null ? "the farthest from the Core" : "outside the cone toward " + it.toward) + ")";
        return held;
    }

    /** Chunks this colony holds beyond the Core's square. */
    public static int extra(UUID coreId) {
        Colony it = COLONIES.get(coreId);
        return it == null ? 0 : it.extra;
    }

    /** Whether this creature holds the chunks around it. */
    public static boolean holds(UUID coreId, Entity e) {
        return holds(coreId, e.getUUID());
    }

    public static boolean holds(UUID coreId, UUID monster) {
        Colony it = COLONIES.get(coreId);
        Member m = it == null ? null : it.members.get(monster);
        return m != null && m.granted;
    }

    /** Whether the colony counts this creature at all. */
    public static boolean counted(UUID coreId, UUID monster) {
        Colony it = COLONIES.get(coreId);
        return it != null && it.members.containsKey(monster);
    }

    /** Creatures of the colony holding chunks right now. */
    public static int holding(UUID coreId) {
        Colony it = COLONIES.get(coreId);
        if (it == null) return 0;
        int n = 0;
        for (Member m : it.members.values()) if (m.granted) n++;
        return n;
    }

    /** Chunk tickets asked for this colony so far. */
    public static int asks(UUID coreId) {
        Colony it = COLONIES.get(coreId);
        return it == null ? 0 : it.asks;
    }

    /** Whether the colony was looked at in this dimension recently enough to grant chunks. */
    public static boolean running(ServerLevel here, UUID coreId) {
        Colony it = COLONIES.get(coreId);
        // The same test keepAt applies before recording anything.
        return it != null && it.dimension == here.dimension()
                && here.getGameTime() - it.lookedAt <= STALE_TICKS;
    }

}
