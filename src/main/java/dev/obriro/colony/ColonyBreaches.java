package dev.obriro.colony;

import dev.obriro.ObriRoMod;
import dev.obriro.block.entity.CoreBlockEntity;
import dev.obriro.config.ColonyConfig;
import dev.obriro.entity.CoreBargeEntity;
import dev.obriro.entity.CoreBruteEntity;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * When a colony's flesh is broken, a creature is caught in its Sap Web, or
 * an intruder is sighted, the Core sends a squad of Brutes and Barges to
 * guard the spot until it has been quiet for {@link #guardTicks()}.
 */
public final class ColonyBreaches {

    /** Whether any vein the colony grew counts as its flesh, not only SubCore cords. */
    public static boolean anyVein() {
        return ColonyConfig.get(ColonyConfig.BREACH_ANY_VEIN);
    }

    /** Brutes sent per call. */
    public static int squadBrutes() { return ColonyConfig.get(ColonyConfig.BREACH_SQUAD_BRUTES); }

    /** Barges sent per call. */
    public static int squadBarges() { return ColonyConfig.get(ColonyConfig.BREACH_SQUAD_BARGES); }

    /** How far from the spot units are called from. */
    public static int callRange() { return ColonyConfig.get(ColonyConfig.BREACH_CALL_RANGE); }

    /** How long a squad stays after the last disturbance. */
    public static long guardTicks() { return ColonyConfig.ticks(ColonyConfig.BREACH_GUARD_SECONDS); }

    static final double JOIN_RANGE = 16.0;
    /**
     * Within 4 blocks of the spot a guarding unit stops walking. This is compared squared, 4 * 4 =
     * 16.
     */
    static final int HOME = 4;
    static final int GUARD_RANGE = 12;

    /** How close counts as having arrived at the spot. */
    static final double ARRIVED = 6.0;

    /** After this long, a unit counts as being there even if it never arrived. */
    static final long GIVE_UP_TICKS = 1800L;

    /**
     * One call: the dispatched squad and the spot it guards. A call ends
     * when its squad is gone, or {@link #guardTicks} after the last
     * disturbance.
     */
    private static final class Order {
        final BlockPos spot;
        /**
         * After GIVE_UP_TICKS (1800 ticks, 90 s) from here, units count as waiting even if they
         * never arrived.
         */
        final long since;
        /**
         * Reset by every fresh disturbance near the spot and by every tick on which the squad is
         * still busy.
         */
        long quietSince;
        final Set<UUID> units = new LinkedHashSet<>();
        /** Who has reached the spot. */
        final Set<UUID> arrived = new HashSet<>();
        /** Per unit: the closest distance so far and when progress was last made. */
        final Map<UUID, double[]> progress = new HashMap<>();
        /** What is guarded: the breach, the Sap Web, an intruder. */
        final String what;
        final String thought;

        Order(BlockPos spot, long now, String what) {
            this(spot, now, what, "Guarding " + what);
        }

        Order(BlockPos spot, long now, String what, String thought) {
            this.spot = spot;
            this.since = now;
            this.quietSince = now;
            this.what = what;
            this.thought = thought;
        }
    }

    private final List<Order> orders = new ArrayList<>();
    /**
     * Every UUID in an order's units maps here to that order. end, giveUp and tick remove from
     * both, which keeps them in step.
     */
    private final Map<UUID, Order> byUnit = new HashMap<>();
    private int breaches;
    private int sent;
    private int gaveUp;
    /**
     * Units that gave an order up: unit &rarr; the spot and the time until
     * which they are not sent near it again.
     */
    private final Map<UUID, Unreachable> unreachable = new HashMap<>();
    private record Unreachable(BlockPos spot, long until) {}

    /** How long a unit that gave up is not sent to the same spot again. */
    static final long LET_GO_TICKS = 60L * 20L;

    public int orders() { return orders.size(); }

    public int breaches() { return breaches; }

    public int gaveUp() { return gaveUp; }

    /** The spot this unit is guarding, or null when it has no order. */
    public @Nullable BlockPos sentTo(LivingEntity unit) {
        Order order = byUnit.get(unit.getUUID());
        return order == null ? null : order.spot;
    }

    /** The units currently dispatched for a breach within 16 blocks, if any. */
    public List<UUID> unitsAt(BlockPos breach) {
        Order order = near(breach);
        return order == null ? List.of() : List.copyOf(order.units);
    }

    private @Nullable Order near(BlockPos spot) {
        Order best = null;
        // 16 blocks, squared to 256. Because the test is <=, a later order at the same distance
        // wins.
        double bestDistance = 16.0 * 16.0;
        for (Order order : orders) {
            double distance = order.spot.distSqr(spot);
            if (distance <= bestDistance) {
                best = order;
                bestDistance = distance;
            }
        }
        return best;
    }

    /**
     * The colony whose flesh this block is, if any: a conduit of a SubCore's
     * cord or — when {@link #anyVein} — a block its veins grew. Of several,
     * the one whose seat is closest.
     */
    public static Optional<CoreBlockEntity> ownerOf(ServerLevel level, BlockPos pos) {
        // Colonies that are over never own a block. With several owners, the closest seat is
        // chosen.
        return LoadedCoreIndex.loaded(level).stream()
                .filter(core -> !core.colonyOver()
                        && (core.subCores().conduitAt(core, pos)
                        || (anyVein() && core.tendrils().grew(pos))))
                .min(Comparator.comparingDouble(
                        core -> core.seat().distSqr(pos)));
    }

    /**
     * A player broke this colony's flesh. A call already running near the
     * spot is refreshed; otherwise a new squad is sent to guard it.
     */
    public void broken(CoreBlockEntity core, ServerLevel level, BlockPos pos, Player breaker) {
        // Called on every break, including ones that only refresh a running call.
        core.onFleshMined(breaker);

        // Counts every break, including refreshes and calls that found no units.
        breaches++;
        long now = level.getGameTime();
        Order order = near(pos);
        // A call within 16 blocks is only refreshed. No extra units are sent.
        if (order != null) {
            order.quietSince = now;
            return;
        }

        order = new Order(pos.immutable(), now, "the breach");
        // Brutes are picked before Barges. free() checks byUnit, so no unit joins twice.
        int brutes = pick(core, level, order, CoreBruteEntity.class, squadBrutes());
        int barges = pick(core, level, order, CoreBargeEntity.class, squadBarges());
        ObriRoMod.LOGGER.info("Core at {}: {} broke {} at {}: {} Brute(s) and {} Barge(s) sent to guard the breach",
                core.seat().toShortString(), breaker.getName().getString(),
                core.subCores().conduitAt(core, pos)
                        ? "its SubCore's cord" : "its veins", pos.toShortString(), brutes, barges);
        // A call with no units is logged and counted but not kept.
        if (order.units.isEmpty()) return;

        orders.add(order);
        sent += order.units.size();
    }

    /**
     * Something is caught in this colony's Sap Web: answered like a breach.
     *
     * <p>Returns the squad size; a spot already guarded returns the size of
     * the squad already there.</p>
     */
    public int webCatch(CoreBlockEntity core, ServerLevel level, BlockPos pos, LivingEntity diver) {
        long now = level.getGameTime();
        Order order = near(pos);
        if (order != null) {
            order.quietSince = now;
            return order.units.size();
        }
        order = new Order(pos.immutable(), now, "the Sap Web");
        int brutes = pick(core, level, order, CoreBruteEntity.class, squadBrutes());
        int barges = pick(core, level, order, CoreBargeEntity.class, squadBarges());
        ObriRoMod.LOGGER.info(
                "Core at {}: {} is caught in its Sap Web at {}: {} Brute(s) and {} Barge(s) sent",
                core.seat().toShortString(), diver.getName().getString(), pos.toShortString(),
                brutes, barges);
        if (order.units.isEmpty()) return 0;
        orders.add(order);
        sent += order.units.size();
        return order.units.size();
    }

    /**
     * A rival infection's unit was sighted: a squad is sent to the spot.
     *
     * @return the squad size; zero when the spot was already guarded or no
     *         unit could be sent
     */
    public int rivalSighted(CoreBlockEntity core, ServerLevel level, BlockPos pos, LivingEntity intruder) {
        long now = level.getGameTime();
        Order order = near(pos);
        if (order != null) {
            order.quietSince = now;
            // Unlike webCatch, a spot that is already guarded reports 0 here.
            return 0;
        }
        order = new Order(pos.immutable(), now, INTRUDER, INTRUDER_THOUGHT);
        int brutes = pick(core, level, order, CoreBruteEntity.class, squadBrutes());
        int barges = pick(core, level, order, CoreBargeEntity.class, squadBarges());
        // Unlike the other calls, nothing is logged when no unit could be sent.
        if (order.units.isEmpty()) return 0;
        ObriRoMod.LOGGER.info(
                "Core at {}: a rival infection's {} at {}: {} Brute(s) and {} Barge(s) sent",
                core.seat().toShortString(), intruder.getName().getString(), pos.toShortString(),
                brutes, barges);
        orders.add(order);
        sent += order.units.size();
        return order.units.size();
    }

    public static final String INTRUDER = "an intruder";
    public static final String INTRUDER_THOUGHT = "Guarding against an intruder";

    /**
     * Up to {@code count} free units of one kind within {@link #callRange()},
     * closest first, assigned to the order.
     */
    private <T extends Mob> int pick(CoreBlockEntity core, ServerLevel level, Order order,
                                     Class<T> kind, int count) {
        // A count of zero or less sends nothing and leaves the give-up list untouched.
        if (count <= 0) return 0;
        Vec3 from = Vec3.atCenterOf(order.spot);
        // The box from inflate is trimmed to a sphere of callRange() using squared distance.
        double range = (double) callRange() * callRange();
        // Forget expired give-ups before picking.
        long now = level.getGameTime();
        // Expired give-ups are only cleared here, when a squad is picked.
        unreachable.values().removeIf(u -> u.until() <= now);
        List<T> candidates = level.getEntitiesOfClass(kind, new AABB(order.spot).inflate(callRange()),
                        unit -> unit.distanceToSqr(from) <= range
                                && free(core, unit) && !couldNotReach(unit, order.spot)).stream()
                .sorted(Comparator.comparingDouble(unit -> unit.distanceToSqr(from)))
                .limit(count)
                .toList();
        for (T unit : candidates) {
            order.units.add(unit.getUUID());
            byUnit.put(unit.getUUID(), order);
        }
        return candidates.size();
    }

    /** Whether this unit recently gave up an order within 16 blocks of the spot. */
    private boolean couldNotReach(Mob unit, BlockPos spot) {
        Unreachable blocked = unreachable.get(unit.getUUID());
        // A give-up blocks any spot within 16 blocks of the one abandoned, not just that spot.
        return blocked != null && blocked.spot().distSqr(spot) <= 16.0 * 16.0;
    }

    private boolean free(CoreBlockEntity core, Mob unit) {
        return ColonyMending.free(core, unit)
                // One assignment at a time.
                && !byUnit.containsKey(unit.getUUID())
                && core.carcasses().mending().sentTo(unit) == null;
    }

    public void tick(CoreBlockEntity core, ServerLevel level) {
        if (orders.isEmpty()) return;
        long now = level.getGameTime();
        // Iterates over a copy because end() removes from orders.
        for (Order order : List.copyOf(orders)) {
            // A colony that is over ends every call at once.
            if (core.colonyOver()) {
                end(core, order, "the colony is over");
                continue;
            }
            boolean threat = false;
            for (UUID unitId : List.copyOf(order.units)) {
                // Drops units that are dead, not loaded, no longer owned, carried or withering.
                // This frees them for other work.
                if (!(level.getEntity(unitId) instanceof Mob unit) || !unit.isAlive()
                        || !core.ownsUnit(unit) || ColonyCarry.carried(unit) != null
                        || ColonyWithering.withering(unit)) {
                    order.units.remove(unitId);
                    byUnit.remove(unitId);
                    continue;
                }
                // Arrival is remembered once reached.
                if (unit.distanceToSqr(Vec3.atCenterOf(order.spot)) <= ARRIVED * ARRIVED) {
                    order.arrived.add(unitId);
                }
                // A unit still on its way, or fighting, keeps the order busy.
                boolean waiting = order.arrived.contains(unitId)
                        || now - order.since >= GIVE_UP_TICKS;
                // Any unit with a target, or any unit still travelling, keeps the whole call from
                // going quiet.
                if (unit.getTarget() != null || !waiting) threat = true;
            }
            if (order.units.isEmpty()) {
                end(core, order, "its squad is gone");
                continue;
            }
            if (threat) {
                // Still busy: the quiet time starts over.
                order.quietSince = now;
                continue;
            }
            // The reason text turns ticks into seconds at 20 per second. For example, 600 ticks
            // reads as "30 s".
            if (now - order.quietSince >= guardTicks()) {
                end(core, order, "nothing came for " + guardTicks() / 20L + " s");
            }
        }
    }

    private void end(CoreBlockEntity core, Order order, String why) {
        orders.remove(order);
        // Removing these entries makes the units free to be picked for new calls.
        for (UUID unitId : order.units) byUnit.remove(unitId);
        ObriRoMod.LOGGER.info("Core at {}: the squad at {} at {} goes back to work ({})",
                core.seat().toShortString(), order.what, order.spot.toShortString(), why);
    }

    /**
     * A unit that made no progress towards the spot drops its order and is
     * not sent near that spot again for {@link #LET_GO_TICKS}.
     */
    private void giveUp(CoreBlockEntity core, Order order, Mob unit, long now) {
        UUID unitId = unit.getUUID();
        order.units.remove(unitId);
        order.progress.remove(unitId);
        byUnit.remove(unitId);
        // Only one give-up is remembered per unit. A newer one replaces the old spot.
        unreachable.put(unitId, new Unreachable(order.spot, now + LET_GO_TICKS));
        gaveUp++;

        unit.getNavigation().stop();
        // The time shown is ColonySight.giveUpTicks() at 20 ticks per second, not GIVE_UP_TICKS.
        long seconds = ColonySight.giveUpTicks() / 20L;
        UnitMind.failed(unit, order.thought + " at " + order.spot.toShortString()
                + ": got no closer for " + seconds + " s, gave it up and went back");
        ObriRoMod.LOGGER.info(
                "Core at {}: a {} sent to {} at {} got no closer for {} s: it gives the order up",
                core.seat().toShortString(), unit.getType().toShortString(),
                order.what, order.spot.toShortString(), seconds);

        if (order.units.isEmpty()) {
            end(core, order, "none of its squad could get there");
        }
    }

    /**
     * The squad's own tick: walk to the spot and attack whatever comes near
     * it. Returns true while the unit is guarding this tick; false when it
     * has no order, has a target, or gave up.
     *
     * <p>A unit that makes no progress for {@link ColonySight#giveUpTicks()}
     * gives the order up (see {@link #giveUp}).</p>
     */
    public static boolean guard(Mob unit, CoreBlockEntity core) {
        if (!(unit.level() instanceof ServerLevel level)) return false;
        ColonyBreaches breaches = core.breaches();
        Order order = breaches.byUnit.get(unit.getUUID());
        if (order == null) return false;

        long now = level.getGameTime();
        Vec3 at = Vec3.atCenterOf(order.spot);
        double gap = Math.sqrt(unit.distanceToSqr(at));
        // The first guard tick stores the current gap and time as the baseline.
        double[] best = order.progress.computeIfAbsent(unit.getUUID(),
                k -> new double[]{gap, now});
        // Progress: a block closer, fighting, or having arrived.
        if (unit.getTarget() != null || order.arrived.contains(unit.getUUID())
                || gap < best[0] - 1.0 || now < best[1]) {
            best[0] = Math.min(best[0], gap);
            best[1] = now;
        }

        // A unit with a target is left to its own combat, but the call stays assigned.
        if (unit.getTarget() != null) return false;
        // With no progress for giveUpTicks(), the unit leaves the call and may end it.
        if (now - (long) best[1] >= ColonySight.giveUpTicks()) {
            breaches.giveUp(core, order, unit, now);
            return false;
        }
        // Adding the entity id spreads the target scan across ticks. Each unit scans on every
        // tenth tick.
        int t = unit.tickCount + unit.getId();
        if (t % 10 == 0) {
            // Look for something to attack near the guarded spot.
            double reach = GUARD_RANGE * GUARD_RANGE;
            // The 12 blocks are measured from the guarded spot. Among the matches, the target
            // closest to the unit is chosen.
            LivingEntity nearby = level.getEntitiesOfClass(LivingEntity.class,
                            new AABB(order.spot).inflate(GUARD_RANGE),
                            target -> target.isAlive() && target.distanceToSqr(at) <= reach
                                    && CoreTargeting.shouldAttack(unit, target)
                                    && ColonySight.mayChoose(unit, target))
                    .stream().min(Comparator.comparingDouble(unit::distanceToSqr)).orElse(null);
            if (nearby != null) {
                unit.setTarget(nearby);
                return false;
            }
        }
        // Walks only when more than HOME blocks away, and otherwise stands still so the squad
        // holds the spot.
        if (unit.distanceToSqr(at) > HOME * HOME) {
            ColonyMending.walk(level, unit, order.spot, t);
        } else {
            unit.getNavigation().stop();
        }
        UnitMind.think(unit, order.thought + " at " + order.spot.toShortString(), order.spot);
        return true;
    }

    /** A summary of the guarded spots and their squads. */
    public String status(ServerLevel level) {
        // An empty string when nothing is guarded.
        if (orders.isEmpty()) return "";
        int brutes = 0, barges = 0;
        for (Order order : orders) {
            for (UUID unitId : order.units) {
                // Units that are not loaded, or are of neither kind, are left out of the counts.
                if (level.getEntity(unitId) instanceof CoreBruteEntity) brutes++;
                else if (level.getEntity(unitId) instanceof CoreBargeEntity) barges++;
            }
        }
        return orders.size() + (orders.size() == 1 ? " breach" : " breaches") + " guarded"
                + " (" + ColonyNames.count(brutes, "Brute Guard") + ", "
                        + ColonyNames.count(barges, "Scout Guard") + ")";
    }
}
