/*
 * Hands out exploration targets and tracks who holds them. need decides whether exploring is
 * wanted and for which item; begin gives a worker the nearest unclaimed chunk beside the land and
 * holds it as a trip; renew extends that hold, finish claims the chunk through ColonyClaims, and
 * abandon drops the trip and sets the chunk aside for a while. Both maps expire by game time, but
 * only need purges them and only need sets the clock that begin stamps trips with, so need should
 * run before begin.
 */
package dev.obriro.colony;

import dev.obriro.colony.job.ColonyJob;
import dev.obriro.colony.job.ColonyJobType;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ChunkPos;
import org.jetbrains.annotations.Nullable;

/**
 * Whether the colony needs exploring, and for what, and which worker explores which chunk next to
 * its land. A trip holds its chunk for a minute unless renewed; a chunk given up is not handed
 * out again for a while.
 */
public final class ColonyExploration {
    /**
     * In ticks: 1200 is one minute at 20 ticks a second, and a trip expires this long after begin
     * or the last renew.
     */
    private static final long TRIP_TICKS = 1200L;
    private static final long GIVEN_UP_TICKS = 1200L;
    /**
     * 6000 ticks, five minutes: an unreachable chunk is passed over five times longer than one
     * merely given up.
     */
    private static final long UNREACHABLE_TICKS = 6000L;

    private record Trip(ChunkPos chunk, long until) {}

    private final Map<UUID, Trip> trips = new HashMap<>();
    private final Map<ChunkPos, Long> skipped = new HashMap<>();
    /**
     * The game time given to the latest need call; begin dates new trips from it.
     */
    private long now;

    /** Items exploring can find: what the survey looks for. */
    public static boolean explorable(Item item) {
        return ColonyResourceSurvey.surveyed(item);
    }

    /**
     * The first explorable item an open order asks for that the land shows none of; a starving
     * Core with no log in its land wants logs.
     */
    @Nullable
    public Item need(long now, List<ColonyJob> jobs, ColonyResourceSurvey survey, boolean starving) {
        this.now = now;
        // A trip still counts on its until tick and is dropped after it, while a skip ends on the
        // tick it reaches.
        trips.values().removeIf(trip -> trip.until() < now);
        skipped.values().removeIf(until -> until <= now);
        for (ColonyJob job : jobs) {
            // Only open item orders that name an item are considered, in the order the list gives
            // them.
            if (job.type() != ColonyJobType.ITEM || job.state().isTerminal() || job.itemId() == null) continue;
            Item item = BuiltInRegistries.ITEM.get(job.itemId());
            // An unknown id looks up as air and is passed over; the first explorable item with no
            // known source wins.
            if (item != Items.AIR && explorable(item) && survey.sources(item).isEmpty()) return item;
        }
        // A null from nearestItem is taken to mean the land shows no log at all, so only then does
        // a starving Core ask for oak logs.
        return starving && survey.nearestItem(item -> new ItemStack(item).is(ItemTags.LOGS), BlockPos.ZERO) == null
                ? Items.OAK_LOG : null;
    }

    /** The unclaimed chunk beside the land nearest the worker that no one explores or gave up on. */
    @Nullable
    public ChunkPos begin(ServerLevel level, BlockPos seat, ColonyClaims claims, UUID worker, BlockPos workerPos) {
        Trip held = trips.get(worker);
        // A worker already on a trip gets the same chunk back, so asking again never takes a
        // second chunk.
        if (held != null) return held.chunk();
        ChunkPos from = new ChunkPos(workerPos);
        ChunkPos best = null;
        long bestDistance = Long.MAX_VALUE;
        for (ChunkPos land : claims.chunks()) {
            for (Direction side : Direction.Plane.HORIZONTAL) {
                // Each of the four horizontal directions gives one neighbour of a claimed chunk; a
                // neighbour shared by several claimed chunks is tested more than once.
                ChunkPos next = new ChunkPos(land.x + side.getStepX(), land.z + side.getStepZ());
                // Skips chunks already claimed, chunks set aside after being given up, and chunks
                // held by any worker's trip, so no two trips hold one chunk.
                if (claims.claimed(next) || skipped.containsKey(next)
                        || trips.values().stream().anyMatch(trip -> trip.chunk().equals(next))) continue;
                // Squared chunk distance in longs: a worker in chunk (0,0) and a candidate at
                // (3,-4) give 9 + 16 = 25. Ties keep the first found, which follows claim order.
                long distance = (long) (next.x - from.x) * (next.x - from.x) + (long) (next.z - from.z) * (next.z - from.z);
                if (distance < bestDistance) {
                    bestDistance = distance;
                    best = next;
                }
            }
        }
        // The expiry is counted from the clock set by need, not from any time passed to begin.
        if (best != null) trips.put(worker, new Trip(best, now + TRIP_TICKS));
        return best;
    }

    public boolean renew(ColonyClaims claims, UUID worker, ChunkPos chunk, long now) {
        Trip trip = trips.get(worker);
        // Fails once the chunk has been claimed, so a trip cannot be kept to land already taken.
        if (trip == null || !trip.chunk().equals(chunk) || claims.claimed(chunk)) return false;
        trips.put(worker, new Trip(chunk, now + TRIP_TICKS));
        return true;
    }

    /** The worker's report: its chunk joins the land. */
    public boolean finish(ColonyClaims claims, UUID worker, ChunkPos chunk) {
        Trip trip = trips.get(worker);
        // Only the worker holding a trip to this very chunk can claim it; a stale or foreign
        // report returns false and claims nothing.
        if (trip == null || !trip.chunk().equals(chunk)) return false;
        trips.remove(worker);
        claims.claim(chunk);
        return true;
    }

    public void abandon(UUID worker, ChunkPos chunk, long now, boolean unreachable) {
        trips.remove(worker);
        // The chunk is set aside even if the worker held a different chunk or no trip at all.
        skipped.put(chunk, now + (unreachable ? UNREACHABLE_TICKS : GIVEN_UP_TICKS));
    }
}
