package dev.obriro.colony;

import dev.obriro.block.entity.CoreBlockEntity;

import java.util.ArrayDeque;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;

/**
 * Makes a colonist that used a container stop at it, turn toward it and
 * show the lid opening, then go on to the next container it used in the
 * meantime. Anything that is not an AI-driven mob on the server shows the
 * opening at once.
 */
public final class UnitContainerUse {

    /** How long a colonist stays at a container after its lid has come up. */
    public static final long OPEN_TICKS = 20;
    /** How long a colonist will turn toward a container before opening it anyway (a stuck view must not stall the colony). */
    public static final long TURN_TICKS = 12;
    /** How close to square on to the container a colonist must be to count as facing it. */
    private static final float FACING_DEGREES = 15.0F;
    /** How fast a colonist turns its look toward the container, in degrees a tick. */
    private static final float TURN_SPEED = 30.0F;

    private UnitContainerUse() {
    }

    /** One stop of a visit with somewhere still to be: the container and the Core it belongs to. */
    private record Stop(BlockPos pos, CoreBlockEntity core) {
    }

    private static final class Visit {
        final BlockPos pos;
        /** The Core that shows this container's lid opening. */
        final CoreBlockEntity core;
        final long since;
        /**
         * -1 means the lid has not been opened yet; hold() tests for a negative value.
         */
        long openedAt = -1;
        /** The stops queued up behind this one, in the order they came in. */
        final ArrayDeque<Stop> next = new ArrayDeque<>();

        Visit(BlockPos pos, CoreBlockEntity core, long since) {
            this.pos = pos;
            this.core = core;
            this.since = since;
        }

        /** Whether this visit has the container in hand, opening it or still to open it. */
        boolean includes(BlockPos other) {
            if (pos.equals(other)) {
                return true;
            }
            for (Stop stop : next) {
                if (stop.pos().equals(other)) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Weak keys let a visit go once its mob is no longer referenced elsewhere.
     */
    private static final Map<Mob, Visit> VISITS = new WeakHashMap<>();

    /**
     * A colonist acted on a container: have it stand in front of it,
     * facing it, and open it there. Anything else gets its lid at once.
     * A colonist already on a visit adds the container to its queue
     * instead, unless it is there already.
     */
    public static void used(Entity unit, CoreBlockEntity core, BlockPos pos) {
        if (!(unit instanceof Mob mob) || mob.isNoAi() || mob.level().isClientSide) {
            core.showContainerUse(pos);
            return;
        }
        // A colonist holding an offering that acts on the Core's own seat gets no visit and no lid
        // at all; the offering hold in hold() covers it instead.
        if (pos.equals(core.seat()) && ColonyOffering.holding(mob)) {
            return;
        }
        Visit visit = VISITS.get(mob);
        if (visit != null) {
            // Repeated uses of a container already current or queued are dropped, so the queue
            // never holds a position twice.
            if (!visit.includes(pos)) {
                // The position is copied because a caller's mutable position may change after this
                // call returns.
                visit.next.add(new Stop(pos.immutable(), core));
            }
            return;
        }
        // since is the first use's game time; the turn deadline counts from here.
        VISITS.put(mob, new Visit(pos.immutable(), core, mob.level().getGameTime()));
        stand(mob);
    }

    /** Whether this colonist is on a container visit. */
    public static boolean visiting(Mob unit) {
        return VISITS.containsKey(unit);
    }

    /** The container this colonist is visiting now, or null. */
    public static BlockPos at(Mob unit) {
        Visit visit = VISITS.get(unit);
        return visit == null ? null : visit.pos;
    }

    /**
     * Stand there, turn to the container, and once the view is on it
     * (or the view will not come), open the lid. The colonist holds
     * still while it happens. Returns whether a colonist is (still)
     * held, so the caller stands its other duties by.
     */
    public static boolean hold(Mob unit) {
        // A hold from the offering comes before any container visit.
        if (ColonyOffering.holdUp(unit)) {
            return true;
        }
        Visit visit = VISITS.get(unit);
        if (visit == null) {
            return false;
        }
        // A colonist without AI, with a target or while hurt drops its visit.
        long now = unit.level().getGameTime();
        if (unit.isNoAi() || unit.getTarget() != null || unit.hurtTime > 0) {
            VISITS.remove(unit);
            return false;
        }
        // Skip the stops whose container is gone.
        while (gone(unit, visit)) {
            visit = onToTheNext(unit, visit, now);
            if (visit == null) {
                return false;
            }
        }
        stand(unit);
        Vec3 middle = Vec3.atCenterOf(visit.pos);
        unit.getLookControl().setLookAt(middle.x, middle.y, middle.z, TURN_SPEED, 90.0F);
        // No block breaking while the colonist stands at the container.
        UnitBlockBreaking.pause(unit);
        // The visit counts as work for the colonist.
        UnitMind.worked(unit);
        if (visit.openedAt < 0) {
            // The turn has a deadline: with since at 100, the lid opens at tick 112 at the latest,
            // even if the head never lines up.
            if (facing(unit, middle) || now - visit.since >= TURN_TICKS) {
                visit.openedAt = now;
                visit.core.showContainerUse(visit.pos);
            }
            return true;
        }
        // Stay while the lid is up, then go on to the next stop.
        if (now - visit.openedAt < OPEN_TICKS) {
            return true;
        }
        // Returns true while another stop is queued, so the colonist stays held this tick and
        // starts turning toward the next container on the following call.
        return onToTheNext(unit, visit, now) != null;
    }

    /**
     * A stop is done with when its Core has been removed, its chunk is
     * not loaded, or the block is air: there is nothing to open.
     */
    private static boolean gone(Mob unit, Visit visit) {
        return visit.core.isRemoved()
                || !unit.level().hasChunkAt(visit.pos)
                || unit.level().getBlockState(visit.pos).isAir();
    }

    /** Takes on the visit's next stop, carrying the queue with it, or null when there is none left. */
    private static Visit onToTheNext(Mob unit, Visit visit, long now) {
        Stop stop = visit.next.poll();
        if (stop == null) {
            VISITS.remove(unit);
            return null;
        }
        // The next stop starts its own clock at now, so each container gets the full TURN_TICKS to
        // be turned to. The rest of the queue moves across in the same order.
        Visit following = new Visit(stop.pos(), stop.core(), now);
        following.next.addAll(visit.next);
        VISITS.put(unit, following);
        return following;
    }

    /** Whether the colonist stands right at the point or its head is turned toward it. */
    public static boolean facing(Mob unit, Vec3 point) {
        double dx = point.x - unit.getX();
        double dz = point.z - unit.getZ();
        // Within 0.6 blocks horizontally the angle swings wildly with tiny moves, so being that
        // close counts as facing.
        if (dx * dx + dz * dz < 0.6 * 0.6) {
            return true;
        }
        // Minecraft's yaw 0 looks along +z, hence the 90 degree offset.
        float wanted = (float) (Mth.atan2(dz, dx) * Mth.RAD_TO_DEG) - 90.0f;
        // Wrapping keeps the difference within -180..180: wanted -90 against a head yaw of 265
        // gives -355, which wraps to 5 and counts as facing.
        return Math.abs(Mth.wrapDegrees(wanted - unit.getYHeadRot())) <= FACING_DEGREES;
    }

    /**
     * Drops any path and pins the move target to the current spot at speed 0, so the colonist
     * stops in place.
     */
    private static void stand(Mob unit) {
        unit.getNavigation().stop();
        unit.getMoveControl().setWantedPosition(unit.getX(), unit.getY(), unit.getZ(), 0.0);
    }
}
