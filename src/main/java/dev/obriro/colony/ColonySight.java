package dev.obriro.colony;

import dev.obriro.block.entity.CoreBlockEntity;
import dev.obriro.config.ColonyConfig;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;

/**
 * Line of sight for the colony's units: what a unit can see, what the colony as a whole has
 * seen, and when a chase is given up. It only applies while
 * {@link ColonyConfig#UNITS_NEED_LINE_OF_SIGHT} is on.
 */
public final class ColonySight {

    /** The reach at which a chasing unit re-checks its quarry. */
    public static final double KEEP_RANGE = 128.0D;

    /** At most this many of the nearest eyes are asked whether they see a target. */
    static final int MOST_EYES = 8;

    /** A chaser asks for line of sight at most every this many ticks. */
    static final int LOOK_EVERY = 4;

    /** How many blocks closer to the last sighting a chaser must get for it to count as progress. */
    static final double CLOSER_BY = 1.0;

    /** After a failed colony-wide look, the same target is not looked for again for this many ticks. */
    static final long ASK_AGAIN_TICKS = 10L;

    private ColonySight() {
    }

    /** Is line of sight required? */
    public static boolean on() {
        return ColonyConfig.get(ColonyConfig.UNITS_NEED_LINE_OF_SIGHT);
    }

    /** The sight range (config {@link ColonyConfig#SIGHT_RANGE}). */
    public static double range() {
        return ColonyConfig.get(ColonyConfig.SIGHT_RANGE);
    }

    /** {@link #lost}' sight leash in ticks (config {@link ColonyConfig#LOSE_SIGHT_SECONDS}). */
    public static long loseTicks() {
        return ColonyConfig.ticks(ColonyConfig.LOSE_SIGHT_SECONDS);
    }

    /** The unreachable-target leash in ticks (config {@link ColonyConfig#GIVE_UP_UNREACHABLE_SECONDS}). */
    public static long giveUpTicks() {
        return ColonyConfig.ticks(ColonyConfig.GIVE_UP_UNREACHABLE_SECONDS);
    }

    /** Could {@code looker} see {@code target} at the sight range? */
    public static boolean sees(LivingEntity looker, Entity target) {
        return sees(looker, target, range());
    }

    /** Could {@code looker} see {@code target} within {@code range}? */
    public static boolean sees(LivingEntity looker, Entity target, double range) {
        if (looker == null || target == null || looker == target || looker.level() != target.level()
                || !looker.isAlive() || target.isRemoved()) {
            return false;
        }
        // Squares are compared to skip the root. A range of 16 means more than 256 is out.
        if (looker.distanceToSqr(target) > range * range) {
            return false;
        }
        // A mob with AI asks its sensing; anything else checks line of sight directly.
        return looker instanceof Mob mob && !mob.isNoAi() ? mob.getSensing().hasLineOfSight(target)
                : looker.hasLineOfSight(target);
    }

    /** Whether {@code chooser} may pick {@code target}: always when the rule is off, else only if it sees it. */
    public static boolean mayChoose(LivingEntity chooser, Entity target) {
        return !on() || sees(chooser, target);
    }

    /**
     * Does any of {@code core}'s own units, guardians or vines currently see {@code target}?
     * Only the nearest {@link #MOST_EYES} are asked. A sighting is remembered for {@link #colonyKnows}.
     */
    public static boolean colonySees(CoreBlockEntity core, ServerLevel level, LivingEntity target) {
        if (!on()) {
            return true;
        }
        double range = range();
        // The box is a cube, so eyes in its corners can still be out of range. sees then rejects
        // them.
        List<LivingEntity> eyes =
                new ArrayList<>(level.getEntitiesOfClass(LivingEntity.class,
                        target.getBoundingBox().inflate(range),
                        e -> e != target && e.isAlive() && core.ownsUnit(e)));
        // Guardians and vines are added wherever they are. sees drops any beyond range.
        for (UUID id : core.phase8Creatures().guardians()) {
            if (level.getEntity(id) instanceof LivingEntity e && e.isAlive()) {
                eyes.add(e);
            }
        }
        for (UUID id : core.phase8Creatures().vines()) {
            if (level.getEntity(id) instanceof LivingEntity e && e.isAlive()) {
                eyes.add(e);
            }
        }
        // The nearest eyes are asked first.
        eyes.sort(Comparator.comparingDouble(target::distanceToSqr));
        long now = level.getGameTime();
        // Only the nearest few are asked. If they all fail, the target counts as unseen even when
        // a farther eye could see it.
        for (int i = 0; i < Math.min(MOST_EYES, eyes.size()); i++) {
            if (sees(eyes.get(i), target, range)) {
                // A sighting also counts as a look, so both stamps move to now.
                long[] entry = sightings(core).computeIfAbsent(target.getUUID(), id -> new long[2]);
                entry[0] = now;
                entry[1] = now;
                return true;
            }
        }
        return false;
    }

    /**
     * Does the colony know where {@code target} is? True if it was seen within {@link #loseTicks()};
     * after a failed look the colony does not look again for {@link #ASK_AGAIN_TICKS}.
     */
    public static boolean colonyKnows(CoreBlockEntity core, ServerLevel level, LivingEntity target) {
        if (!on()) {
            return true;
        }
        long now = level.getGameTime();
        Map<UUID, long[]> seen = sightings(core);
        long[] entry = seen.get(target.getUUID());
        // While within the leash, the colony knows without a new look.
        if (entry != null && now - entry[0] <= loseTicks()) {
            return true;
        }
        // With the last look at tick 100, a call at 105 returns false and a call at 110 looks
        // again. A stamp ahead of now never blocks a look.
        if (entry != null && now >= entry[1] && now - entry[1] < ASK_AGAIN_TICKS) {
            return false;
        }
        if (colonySees(core, level, target)) {
            return true;
        }
        // A target never seen gets half of Long.MIN_VALUE. now minus that is far past any leash,
        // yet the subtraction cannot overflow.
        seen.computeIfAbsent(target.getUUID(), id -> new long[]{Long.MIN_VALUE / 2, 0L})[1] = now;
        return false;
    }

    /** Per Core and target: {@code [0]} the last sighting, {@code [1]} the last colony-wide look. */
    private static final Map<CoreBlockEntity, Map<UUID, long[]>> SIGHTINGS = new WeakHashMap<>();

    private static Map<UUID, long[]> sightings(CoreBlockEntity core) {
        Map<UUID, long[]> seen = SIGHTINGS.computeIfAbsent(core, c -> new HashMap<>());
        // Pruning runs only past 128 targets. 1200 ticks is one minute at 20 ticks a second.
        if (seen.size() > 128 && core.getLevel() != null) {
            // prune entries untouched for a minute
            long now = core.getLevel().getGameTime();
            seen.values().removeIf(e -> now - Math.max(e[0], e[1]) > 1200L);
        }
        return seen;
    }

    /** One unit's chase: what it is after, where it last saw it, and how its approach is going. */
    private static final class Pursuit {
        final UUID target;
        long seen;
        Vec3 seenAt;
        /** The closest the chaser has been to the last sighting. */
        double closest;
        /** The last tick the chaser got closer by at least {@link #CLOSER_BY}. */
        long closer;
        /**
         * Half of Long.MIN_VALUE makes the first look due at once, without overflow in now minus
         * looked.
         */
        long looked = Long.MIN_VALUE / 2;

        Pursuit(UUID target, long now, Vec3 at, double distance) {
            this.target = target;
            this.seen = now;
            this.seenAt = at;
            this.closest = distance;
            this.closer = now;
        }
    }

    /** Pursuit state per unit, not saved. */
    private static final Map<LivingEntity, Pursuit> PURSUITS = new WeakHashMap<>();

    /**
     * Has {@code chaser} lost {@code target}? True once it has neither seen the target nor got
     * closer to where it last saw it for {@link #loseTicks()}.
     */
    public static boolean lost(LivingEntity chaser, Entity target) {
        if (!on() || chaser == null || target == null || chaser.level() != target.level()) {
            return false;
        }
        long now = chaser.level().getGameTime();
        Pursuit mind = PURSUITS.get(chaser);
        // Game time running backwards also restarts the clock. The first call for a target is
        // never lost.
        if (mind == null
                || !mind.target.equals(target.getUUID())
                || now < mind.seen) {
            // A new or changed target starts its clock.
            mind = new Pursuit(target.getUUID(), now, target.position(), chaser.position().distanceTo(target.position()));
            PURSUITS.put(chaser, mind);
            return false;
        }
        // Sight is checked at most every LOOK_EVERY ticks. A tick earlier than the last look
        // forces a check.
        if (now - mind.looked >= LOOK_EVERY || now < mind.looked) {
            mind.looked = now;
            // Once chasing, the unit holds its quarry out to KEEP_RANGE, not just the sight range.
            if (sees(chaser, target, KEEP_RANGE)) {
                mind.seen = now;
                mind.seenAt = target.position();
                mind.closest = chaser.position().distanceTo(mind.seenAt);
                mind.closer = now;
                return false;
            }
        }
        double distance = chaser.position().distanceTo(mind.seenAt);
        // Progress must beat the best distance by more than CLOSER_BY. From a best of 10, a
        // distance of 8.9 counts and 9.0 does not.
        if (distance < mind.closest - CLOSER_BY) {
            mind.closest = distance;
            mind.closer = now;
        }
        // The leash runs from the later of the last sighting and the last progress.
        if (now - Math.max(mind.seen, mind.closer) <= loseTicks()) {
            return false;
        }
        // Dropped, so a new chase of the same target starts a fresh clock.
        PURSUITS.remove(chaser);
        return true;
    }

    /** {@link #lost}, and says what was given up. */
    public static boolean lostAndSaid(LivingEntity chaser, Entity target) {
        if (!lost(chaser, target)) {
            return false;
        }
        // Twenty ticks make a second.
        UnitMind.failed(chaser, "Lost sight of " + target.getName().getString() + " for " + loseTicks() / 20 + " s: gave it up");
        return true;
    }

    /** Clears the unit's target if it has been lost; returns whether it was. */
    public static boolean dropIfLost(Mob unit) {
        LivingEntity mark = unit.getTarget();
        if (mark != null && lostAndSaid(unit, mark)) {
            unit.setTarget(null);
            return true;
        }
        return false;
    }

    /** Tick at which the unit last saw its target, or {@link Long#MIN_VALUE} for a unit not chasing. */
    public static long lastSeenForTests(LivingEntity chaser) {
        Pursuit mind = PURSUITS.get(chaser);
        return mind == null ? Long.MIN_VALUE : mind.seen;
    }
}
