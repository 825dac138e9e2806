/*
 * Keeps one UnitMind per entity in a weak map, created on the first report with both progress
 * clocks at now. Static report methods write to it, creating it if needed, while peek reads
 * without creating. Progress rests on two clocks: closerAt moves when the unit gets at least half
 * a block nearer its goal, does work or steps along a long route, and movedAt moves whenever it
 * shifts at all. stuckTicks and pinnedTicks are the ages of these clocks.
 */
package dev.obriro.colony;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;
import org.jetbrains.annotations.Nullable;

/**
 * What a colony unit thinks: its current thought and goal, a short history, its last blocker and
 * failure, when it last worked, and how long it has been no closer to its goal (stuck) or not
 * moved at all (pinned). Units report in; the Lens, traffic and movement read it.
 */
public final class UnitMind {
    public record Thought(String text, @Nullable BlockPos target, long since) {}

    public record Note(String text, long at) {}

    /**
     * Weak keys let an entity's mind be collected once the entity is gone; the map is not
     * synchronized, so all access must come from one thread.
     */
    private static final Map<Entity, UnitMind> MINDS = new WeakHashMap<>();
    /** Ten seconds no closer to the goal counts as stuck. */
    private static final long STUCK_TICKS = 200L;
    private static final int HISTORY = 8;

    private Thought current;
    /** Newest first. */
    private final List<Thought> history = new ArrayList<>();
    private BlockPos goal;
    /**
     * Starts at the maximum so the first observe after a new goal always counts as closer.
     */
    private double bestDistance = Double.MAX_VALUE;
    private long closerAt;
    private Vec3 lastPosition;
    private long movedAt;
    /**
     * Far past, halved so now - workedAt cannot overflow; a unit that never worked reads as idle
     * for a very long time.
     */
    private long workedAt = Long.MIN_VALUE / 2;
    private Note blocker;
    private Note failure;

    private UnitMind(long now) {
        closerAt = now;
        movedAt = now;
    }

    public static UnitMind of(Mob unit) {
        return mind(unit);
    }

    @Nullable
    public static UnitMind peek(Entity unit) {
        return MINDS.get(unit);
    }

    private static UnitMind mind(Entity unit) {
        return MINDS.computeIfAbsent(unit, ignored -> new UnitMind(unit.level().getGameTime()));
    }

    /** A new thought; repeating the current one keeps its start. A new target is a new goal. */
    public static void think(Entity unit, String text, @Nullable BlockPos target) {
        UnitMind mind = mind(unit);
        long now = unit.level().getGameTime();
        // An identical thought returns early, so its since and the history stay as they were.
        if (mind.current != null && mind.current.text().equals(text) && Objects.equals(mind.current.target(), target)) return;
        if (mind.current != null) {
            mind.history.add(0, mind.current);
            // After the insert the list holds at most nine; index HISTORY is the oldest, so eight
            // remain.
            if (mind.history.size() > HISTORY) mind.history.remove(HISTORY);
        }
        mind.current = new Thought(text, target == null ? null : target.immutable(), now);
        // Only a change of target resets the best distance and the stuck clock; new text with the
        // same target keeps them.
        if (!Objects.equals(mind.goal, target)) {
            mind.goal = mind.current.target();
            mind.bestDistance = Double.MAX_VALUE;
            mind.closerAt = now;
        }
    }

    public static void failed(Entity unit, String why) {
        mind(unit).failure = new Note(why, unit.level().getGameTime());
    }

    public static void blocked(Entity unit, String why) {
        mind(unit).blocker = new Note(why, unit.level().getGameTime());
    }

    /** Real work this tick: the unit is neither stuck nor blocked. */
    public static void worked(Entity unit) {
        UnitMind mind = mind(unit);
        long now = unit.level().getGameTime();
        mind.workedAt = now;
        // Work also counts as progress, so a unit working in place never becomes stuck.
        mind.closerAt = now;
        mind.blocker = null;
    }

    public static long sinceWorked(LivingEntity unit) {
        UnitMind mind = peek(unit);
        // A unit without a mind gets the same far-past default, so it reads as long idle.
        return unit.level().getGameTime() - (mind == null ? Long.MIN_VALUE / 2 : mind.workedAt);
    }

    /** A unit that is itself stuck is in traffic, not idle. */
    public static boolean inTraffic(Mob unit, long now) {
        UnitMind mind = peek(unit);
        return mind != null && mind.stuck(now);
    }

    /** Samples the unit's progress: closer to its goal, or moved at all. */
    public static void observe(Mob unit) {
        UnitMind mind = mind(unit);
        long now = unit.level().getGameTime();
        Vec3 at = unit.position();
        // Moves of 0.1 blocks or less (0.01 squared) do not count, so small jitter still builds up
        // pinned time.
        if (mind.lastPosition == null || mind.lastPosition.distanceToSqr(at) > 0.01) {
            mind.lastPosition = at;
            mind.movedAt = now;
        }
        double distance = mind.goal == null ? 0.0 : Vec3.atCenterOf(mind.goal).distanceTo(at);
        // Only half a block better than the best counts as closer, e.g. best 10.0 needs under 9.5.
        // Without a goal the clock is kept at now.
        if (mind.goal == null || distance < mind.bestDistance - 0.5) {
            mind.bestDistance = distance;
            mind.closerAt = now;
        }
    }

    /** A step along a long way counts as getting closer. */
    public static void steppedOnItsWay(Mob unit) {
        mind(unit).closerAt = unit.level().getGameTime();
    }

    @Nullable
    public Thought current() {
        return current;
    }

    public List<Thought> history() {
        return List.copyOf(history);
    }

    @Nullable
    public BlockPos goal() {
        return goal;
    }

    public boolean stuck(long now) {
        // Without a goal a unit is never stuck, however large stuckTicks is.
        return goal != null && stuckTicks(now) >= STUCK_TICKS;
    }

    /** How long the unit has been no closer to its goal. */
    public long stuckTicks(long now) {
        // Clamped at 0 so a clock set after now never gives a negative age.
        return Math.max(0L, now - closerAt);
    }

    /** How long the unit has not moved. */
    public long pinnedTicks(long now) {
        return Math.max(0L, now - movedAt);
    }

    @Nullable
    public Note blocker() {
        return blocker;
    }

    @Nullable
    public Note failure() {
        return failure;
    }
}
