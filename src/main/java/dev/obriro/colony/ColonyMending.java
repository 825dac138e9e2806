package dev.obriro.colony;

import dev.obriro.ObriRoMod;
import dev.obriro.block.entity.CoreBlockEntity;
import dev.obriro.config.ColonyConfig;
import dev.obriro.entity.CoreBruteEntity;
import dev.obriro.entity.CoreWorkerEntity;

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
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Mending carcasses that have been cut off from the Core. For each cut-off carcass the Core sends one free Worker to
 * rebuild the gone trail cells at the gap and one free Brute to guard the carcass. An order ends once the carcass is
 * joined again or no longer cut off; it gives up after a while, and the carcass is then let go for some time.
 *
 * <p>Only free units are sent: units that are not fighting, carried, on fire duty, in a squad, guarding a sub-core or
 * withering. The Brute only attacks what comes near its carcass.
 */
public final class ColonyMending {

    /** How close to the gap a Worker must be to mend. */
    static final double REACH = 4.0D;
    /** The reach used when mending trail cells around the Worker. */
    static final double MEND_REACH = 6.0D;
    /** The length of one walking leg; within it the unit walks straight to its goal. */
    static final double LEG = 20.0D;
    /** How near the Brute stays to its carcass. */
    static final int HOME = 4;
    /** The radius around the guarded carcass in which the Brute looks for threats. */
    static final int GUARD_RANGE = 12;

    /** How long an order may last before it is given up. */
    static final long GIVE_UP_TICKS = 90L * 20L;

    /** How long a carcass is left alone after its order was given up. */
    static final long LET_GO_TICKS = 60L * 20L;

    /** Units are assigned on every this many ticks that see a cut-off carcass. */
    static final int ASSIGN_EVERY = 5;

    /**
     * Whether cut-off carcasses draw units.
     */
    public static boolean on() {
        return ColonyConfig.get(ColonyConfig.SEVERED_DRAWS_UNITS);
    }

    /** How far from a carcass units are called from. */
    public static int callRange() {
        return ColonyConfig.get(ColonyConfig.SEVERED_CALL_RANGE);
    }

    /** One cut-off carcass: the units sent to it, and when the order was made. */
    private static final class Order {
        final BlockPos carcass;
        final long since;
        /** The units sent to it, if any. */
        @Nullable UUID worker, brute;

        Order(final BlockPos carcass, final long since) {
            this.carcass = carcass;
            this.since = since;
        }
    }

    /** The open orders, by carcass position. */
    private final Map<Long, Order> orders = new HashMap<>();
    /** The carcass each sent unit belongs to, by unit. */
    private final Map<UUID, Long> byUnit = new HashMap<>();
    /** Carcasses that are let alone, with the game time until which they are. */
    private final Map<Long, Long> letGo = new HashMap<>();

    /** Counts the ticks that saw a cut-off carcass, to space out the assigning. */
    private int looks;

    /** How many trail cells have been mended in total. */
    private int cellsMended;

    /** How many cut-off carcasses have been joined again while an order was open. */
    private int mended;

    public int cellsMended() {
        return cellsMended;
    }

    public int mendedCount() {
        return mended;
    }

    public int orders() {
        return orders.size();
    }

    /** The carcass the unit has been sent to, or null. */
    @Nullable
    public BlockPos sentTo(final LivingEntity unit) {
        final Long key = this.byUnit.get(unit.getUUID());
        return key == null ? null : BlockPos.of(key);
    }

    /** The worker and brute sent to this carcass; either may be null. */
    public List<UUID> unitsAt(final BlockPos carcass) {
        final Order order = this.orders.get(carcass.asLong());
        // Always a two-element list, worker first and brute second, so callers can index it even
        // when no order exists.
        return order == null ? Arrays.asList(null, null) : Arrays.<UUID>asList(order.worker, order.brute);
    }

    /**
     * Updates the open orders against the currently cut-off carcasses, then sends more units.
     **/
    void tick(final CoreBlockEntity core, final ServerLevel level, final List<BlockPos> severed) {
        // Orders are measured in game time, so a paused or unloaded level does not run down their
        // time.
        final long now = level.getGameTime();
        final Set<Long> cut = new HashSet<>();
        // When the setting is off, nothing counts as cut off, so every open order is released and
        // every let-go entry is dropped below.
        if (on()) {
            for (final BlockPos pos : severed) {
                cut.add(pos.asLong());
            }
        }

        // The loop works on a copy because release removes from the orders map.
        for (final Order order : List.copyOf(this.orders.values())) {
            final long key = order.carcass.asLong();

            // A carcass that is no longer cut off ends its order either way, but it only counts as
            // mended if it is actually joined now.
            if (!cut.contains(key)) {
                if (core.carcasses().joinedNow(order.carcass)) {
                    this.mended++;
                    ObriRoMod.LOGGER.info("Core at {}: the cut-off carcass at {} is joined again: its units go back to work",
                            core.seat().toShortString(), order.carcass.toShortString());
                }

                release(order);
                continue;
            }

            /* An order that has lasted too long is given up and the carcass is let go for a while. */
            if (now - order.since > GIVE_UP_TICKS) {
                // The carcass is skipped until 1200 ticks (60 s) from now.
                this.letGo.put(key, now + LET_GO_TICKS);
                ObriRoMod.LOGGER.info("Core at {}: the cut-off carcass at {} could not be mended in {} s: let go for {} s",
                        core.seat().toShortString(), order.carcass.toShortString(),
                        GIVE_UP_TICKS / 20L, LET_GO_TICKS / 20L);

                release(order);
                continue;
            }

            /* Forget sent units that are no longer held, so others can be sent. */
            if (order.worker != null && !held(core, level, order.worker)) {
                this.byUnit.remove(order.worker);
                order.worker = null;
            }

            if (order.brute != null && !held(core, level, order.brute)) {
                this.byUnit.remove(order.brute);
                order.brute = null;
            }
        }

        /* Drop let-go entries that have run out or whose carcass is no longer cut off. */
        this.letGo.entrySet().removeIf(entry -> entry.getValue() <= now || !cut.contains(entry.getKey()));

        // The counter only advances on ticks that see a cut-off carcass, so quiet ticks do not
        // count toward the next assignment.
        if (cut.isEmpty()) {
            return;
        }

        /* Assign units only every few ticks. */
        this.looks++;
        // With ASSIGN_EVERY at 5, units are picked on the 5th, 10th, 15th... such tick.
        if (this.looks % ASSIGN_EVERY != 0) {
            return;
        }

        for (final long key : cut) {

            if (this.letGo.containsKey(key)) {
                continue;
            }

            final BlockPos carcass = BlockPos.of(key);
            // An existing order keeps its original time, so refilling a lost unit does not restart
            // the give-up clock.
            final Order order = this.orders.computeIfAbsent(key, k -> new Order(carcass, now));

            if (order.worker == null) {
                order.worker = pick(core, level, carcass, CoreWorkerEntity.class, order);
            }
            if (order.brute == null) {
                order.brute = pick(core, level, carcass, CoreBruteEntity.class, order);
            }

            /* A new order that found nobody is dropped again, so its time does not start yet. */
            if (order.worker == null && order.brute == null && now == order.since) {
                this.orders.remove(key);
            }
        }
    }

    /**
     * Removes the order and frees its units.
     */
    private void release(final Order order) {
        this.orders.remove(order.carcass.asLong());

        if (order.worker != null) {
            this.byUnit.remove(order.worker);
        }

        if (order.brute != null) {
            this.byUnit.remove(order.brute);
        }
    }

    /** Whether the sent unit still exists, is alive, belongs to the Core and is not carried or withering. */
    private static boolean held(final CoreBlockEntity core, final ServerLevel level, final UUID id) {
        return level.getEntity(id) instanceof Mob unit
                && unit.isAlive()
                && core.ownsUnit(unit)
                && ColonyCarry.carried(unit) == null
                && !core.subCores().carries(id)
                && !ColonyWithering.withering(unit);
    }

    /**
     * Picks the nearest free, unsent unit of this kind around the carcass and sends it there.
     */
    @Nullable
    private <T extends Mob> UUID pick(final CoreBlockEntity core, final ServerLevel level,
                                      final BlockPos carcass, final Class<T> kind, final Order order) {
        final Vec3 at = Vec3.atCenterOf(carcass);

        // The search is a box around the carcass, callRange blocks each way, not a sphere. Units
        // already sent anywhere are excluded, so one unit never serves two orders.
        final T unit = level.getEntitiesOfClass(kind, new AABB(carcass).inflate(callRange()),
                        each -> free(core, each) && !this.byUnit.containsKey(each.getUUID())).stream()
                .min(Comparator.comparingDouble(each -> each.distanceToSqr(at)))
                .orElse(null);

        if (unit == null) {
            return null;
        }

        this.byUnit.put(unit.getUUID(), carcass.asLong());

        ObriRoMod.LOGGER.info("Core at {}: a {} goes to the cut-off carcass at {} ({} blocks off) to {} it",
                core.seat().toShortString(), unit instanceof CoreWorkerEntity ? "Worker" : "Brute",
                carcass.toShortString(), (int) Math.sqrt(unit.distanceToSqr(at)),
                unit instanceof CoreWorkerEntity ? "mend" : "guard");

        return unit.getUUID();
    }

    /**
     * Whether the unit is free to be sent: alive, owned by the Core, without a target, not carried, not on fire duty
     * or in a squad, not guarding a sub-core and not withering.
     */
    static boolean free(final CoreBlockEntity core, final Mob unit) {
        return unit.isAlive()
                && core.ownsUnit(unit)
                && unit.getTarget() == null
                && ColonyCarry.carried(unit) == null
                && !core.subCores().carries(unit.getUUID())
                && core.fires().fireFor(unit) == null
                && !core.fires().inSquad(unit)
                && !ColonySubCores.isGuard(unit)
                && !ColonyWithering.withering(unit);
    }

    /**
     * Runs one step for a sent unit: a Worker mends the gap, a Brute guards the carcass. Returns whether the unit was
     * busy with it.
     */
    public static boolean mend(final Mob unit, final CoreBlockEntity core) {
        // A unit with a target returns not busy so its fighting takes over. A Brute that set a
        // threat below also ends up here until the target is cleared.
        if (!(unit.level() instanceof ServerLevel level) || unit.getTarget() != null) {
            return false;
        }

        final ColonyMending mending = core.carcasses().mending();
        final Long key = mending.byUnit.get(unit.getUUID());
        if (key == null) {
            return false;
        }

        final Order order = mending.orders.get(key);
        // The order was released but this unit's entry survived, so it is cleaned up here.
        if (order == null) {
            mending.byUnit.remove(unit.getUUID());
            return false;
        }

        // Adding the entity id offsets each unit's 20-tick and 10-tick cycles, so sent units do
        // not all act on the same tick.
        final int t = unit.tickCount + unit.getId(); // staggered per unit

        if (unit instanceof CoreWorkerEntity) {
            final BlockPos gap = core.carcasses().gapOf(level, order.carcass);
            // With no gap found, the Worker heads for the carcass itself but never mends there,
            // since mending needs a gap.
            final BlockPos goal = gap != null ? gap : order.carcass;
            final Vec3 middle = Vec3.atCenterOf(goal);
            final BlockPos stand = gap == null ? null : core.carcasses().mendSpot(level, order.carcass, gap);

            /* Mend only when near the gap, not standing in a gone trail cell, and at the mending spot if there is one. */
            final boolean inAGap = core.carcasses().goneTrailCell(level, order.carcass, CoreMovement.feet(unit))
                    || core.carcasses().goneTrailCell(level, order.carcass, CoreMovement.feet(unit).below());
            // REACH * REACH is 16, within 4 blocks of the gap's centre. 2.25 is 1.5 * 1.5, within
            // 1.5 blocks of the mending spot's floor centre.
            if (gap != null && unit.distanceToSqr(middle) <= REACH * REACH
                    && !inAGap
                    && (stand == null
                    || unit.position().distanceToSqr(Vec3.atBottomCenterOf(stand)) <= 2.25)) {
                unit.getNavigation().stop();
                unit.getLookControl().setLookAt(middle.x, middle.y, middle.z);

                // One mending pass every 20 ticks, once a second per Worker.
                if (t % 20 == 0) {
                    unit.swing(InteractionHand.MAIN_HAND);
                    mending.cellsMended += core.carcasses().mendTrail(core, level, order.carcass,
                            unit.position(), MEND_REACH);
                }

                UnitMind.think(unit, "Mending the trail of the cut-off carcass at " + order.carcass.toShortString(), goal);
                return true;
            }

            // Within one leg of the mending spot, the Worker paths straight to it. The path is
            // re-issued each second or when the last one finished.
            if (stand != null && unit.position().distanceTo(Vec3.atBottomCenterOf(stand)) <= LEG) {
                if (t % 20 == 0 || unit.getNavigation().isDone()) {
                    unit.getNavigation().moveTo(stand.getX() + 0.5, stand.getY(), stand.getZ() + 0.5, 1.0D);
                }
            } else {
                walk(level, unit, goal, t);
            }

            UnitMind.think(unit, "Going to mend the trail of the cut-off carcass at " + order.carcass.toShortString(),
                    goal);

            return true;
        }

        final Vec3 home = Vec3.atCenterOf(order.carcass);

        // Threats are looked for every 10 ticks. The box is trimmed to a 12-block sphere (144
        // squared) around the carcass.
        if (t % 10 == 0) {
            final LivingEntity threat = level.getEntitiesOfClass(LivingEntity.class,
                            new AABB(order.carcass).inflate(GUARD_RANGE),
                            other -> other.isAlive()
                                    && other.distanceToSqr(home) <= (double) GUARD_RANGE * GUARD_RANGE
                                    && CoreTargeting.shouldAttack(unit, other)
                                    && ColonySight.mayChoose(unit, other))
                    .stream().min(Comparator.comparingDouble(unit::distanceToSqr)).orElse(null);

            if (threat != null) {
                unit.setTarget(threat);
                return false;
            }
        }

        // Beyond 4 blocks (16 squared) the Brute walks back; inside it, it stands still.
        if (unit.distanceToSqr(home) > HOME * HOME) {
            walk(level, unit, order.carcass, t);
        } else {
            unit.getNavigation().stop();
        }

        UnitMind.think(unit, "Guarding the cut-off carcass at " + order.carcass.toShortString(), order.carcass);
        return true;
    }

    /**
     * Walk the unit towards a spot, LEG blocks per step.
     */
    static void walk(final ServerLevel level, final Mob unit, final BlockPos goal, final int t) {
        final Vec3 to = Vec3.atCenterOf(goal);
        final double distance = unit.position().distanceTo(to);

        // Within one leg, the normal work movement handles the whole way.
        if (distance <= LEG) {
            CoreMovement.moveToWorkPosition(unit, goal);
            return;
        }

        final BlockPos going = unit.getNavigation().getTargetPos();
        // The current path counts as elsewhere when its end is farther from the goal than the unit
        // is now, so it would not bring the unit closer.
        final boolean elsewhere = going == null || going.distToCenterSqr(to) > distance * distance;

        // A path that still leads toward the goal is only re-planned once a second or when it has
        // finished.
        if (t % 20 != 0 && !unit.getNavigation().isDone() && !elsewhere) {
            return;
        }

        // Moves LEG blocks along the straight line: at 50 blocks away the scale is 20 / 50 = 0.4,
        // a 20-block step.
        final Vec3 step = unit.position().add(to.subtract(unit.position()).scale(LEG / distance));
        // The step is lifted to the top motion-blocking block, ignoring leaves, so the path ends
        // on the surface rather than in the air or underground.
        final BlockPos ground = level.getHeightmapPos(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                BlockPos.containing(step));

        unit.getNavigation().moveTo(ground.getX() + 0.5, ground.getY(), ground.getZ() + 0.5, 1.0D);
    }

    /**
     * A status line for the Core panel, or empty when there are no orders.
     */
    String status() {
        if (this.orders.isEmpty()) {
            return "";
        }

        int workers = 0;
        int brutes = 0;

        for (final Order order : this.orders.values()) {
            if (order.worker != null) {
                workers++;
            }
            if (order.brute != null) {
                brutes++;
            }
        }

        return this.orders.size() + " cut off ("
                + ColonyNames.count(workers, "Gardener") + ", "
                + ColonyNames.count(brutes, "Brute Guard") + " sent)";
    }

    /* Introspection for tests. */

    public List<String> ordersForTests() {
        final ArrayList<String> out = new ArrayList<>();
        for (final Order order : this.orders.values()) {
            out.add(order.carcass.toShortString() + " " + order.worker + " " + order.brute);
        }
        return out;
    }
}
