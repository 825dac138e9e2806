package dev.obriro.colony;

import dev.obriro.block.entity.CoreBlockEntity;
import dev.obriro.entity.CoreHeartEntity;
import dev.obriro.entity.CoreWorkerEntity;
import dev.obriro.entity.OfferingTendrilEntity;

import it.unimi.dsi.fastutil.ints.Int2LongOpenHashMap;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

/**
 * How food offered by a unit reaches the Core: a tendril reaches out from the Core to take it, while the unit stands
 * still and holds the food up toward the Core.
 *
 * <p>It also keeps a record of which units were recently seen holding food up.
 */
public final class ColonyOffering {

    public static final int HOLD_AFTER = 4;

    /** How fast a holding unit turns to look at the tendril's source. */
    private static final float TURN_SPEED = 30.0F;

    private ColonyOffering() {
    }

    /**
     * The tendril taking a unit's food, and the point the unit looks toward.
     */
    private record Hold(OfferingTendrilEntity tendril, Vec3 toward) {
    }

    /**
     * Keys are held weakly, so a mob no longer referenced elsewhere drops out without an explicit
     * remove.
     */
    private static final Map<Mob, Hold> HOLDS = new WeakHashMap<>();


    /**
     * Offers living matter to the Core through a tendril. Returns whether the food was taken.
     */
    public static boolean offer(final CoreBlockEntity core, final Entity unit, final ItemStack food) {
        // Food that is not living matter, or a core outside a server level, is refused and left
        // with the unit.
        if (!ColonyBiomass.isLivingMatter(food) || !(core.getLevel() instanceof ServerLevel server)) {
            return false;
        }

        /* A tendril already taking this unit's food takes more if it can. */
        final Hold hold = unit instanceof Mob mob ? HOLDS.get(mob) : null;
        // Reusing a live tendril keeps one tendril per unit. If it refuses the food, a second
        // tendril is sent.
        if (hold != null && hold.tendril().isAlive() && hold.tendril().add(food)) {
            return true;
        }

        /* Otherwise a new tendril reaches for the unit. */
        final Vec3 from = source(core);
        final OfferingTendrilEntity tendril = OfferingTendrilEntity.reachFor(server, core, from, unit, food);
        // When spawning fails, the result of feeding the Core directly is what is returned.
        if (!server.addFreshEntity(tendril)) {
            // The tendril could not be spawned; feed the Core directly.
            return core.feed(food);
        }
        if (unit instanceof Mob mob) {
            HOLDS.put(mob, new Hold(tendril, from));
            // Units without AI still get a hold recorded but are not stopped.
            if (!mob.isNoAi()) {
                stand(mob);
            }
        }
        return true;
    }

    /** Where tendrils start: the middle of the heart, or above the Core's seat if there is no heart. */
    public static Vec3 source(final CoreBlockEntity core) {
        final CoreHeartEntity heart = core.heart();
        // Half the heart's bounding height gives its middle. Without a heart, the centre of the
        // seat block plus 0.5 is the top face of that block.
        return heart != null
                ? heart.position().add(0.0D, heart.getBbHeight() * 0.5D, 0.0D)
                : Vec3.atCenterOf(core.seat()).add(0.0D, 0.5D, 0.0D);
    }

    /* --- Holding food up -------------- */

    /**
     * Keeps the unit standing and looking toward the tendril's source while its tendril is young. Returns whether
     * the unit is holding food up; the hold ends when the unit has no AI, a target, was hurt or the tendril is gone
     * or too old.
     */
    public static boolean holdUp(final Mob unit) {
        final Hold hold = HOLDS.get(unit);
        if (hold == null) {
            return false;
        }
        // Any one of these ends the hold and removes it, so the unit goes back to normal behaviour
        // on the same call.
        if (unit.isNoAi() || unit.getTarget() != null || unit.hurtTime > 0
                || !hold.tendril().isAlive() || hold.tendril().age() > 20) {
            HOLDS.remove(unit);
            return false;
        }

        stand(unit);
        // Yaw turns at most 30 degrees per tick. Pitch may turn up to 90.
        unit.getLookControl().setLookAt(hold.toward().x, hold.toward().y, hold.toward().z,
                TURN_SPEED, 90.0F);
        UnitBlockBreaking.pause(unit);
        UnitMind.worked(unit);
        UnitMind.think(unit, "Holding food up for the Core's tendril", null);
        return true;
    }

    /** Whether the unit has an open hold. */
    public static boolean holding(final Mob unit) {
        return HOLDS.containsKey(unit);
    }

    /** Stops the unit where it is. */
    private static void stand(final Mob unit) {
        unit.getNavigation().stop();
        unit.getMoveControl().setWantedPosition(unit.getX(), unit.getY(), unit.getZ(), 0.0D);
    }

    /**
     * Where the unit's hands are, for placing the held food.
     */
    public static Vec3 hands(final Entity unit, final float partialTicks) {
        final Vec3 at = unit.getPosition(partialTicks);
        // Body yaw is interpolated between the last and current tick to match the rendered frame.
        // Entities that are not living use their plain yaw.
        final float yaw = unit instanceof LivingEntity living
                ? Mth.rotLerp(partialTicks, living.yBodyRotO, living.yBodyRot)
                : unit.getYRot();
        // Pitch 0 gives a horizontal forward vector, so the vertical offset below is the only
        // height change.
        final Vec3 forward = Vec3.directionFromRotation(0.0F, yaw);

        if (unit instanceof CoreWorkerEntity) {
            // A Worker holds the food above its head: 0.2 above its bounding box and 0.3 forward.
            return at.add(forward.scale(0.3D)).add(0.0D, unit.getBbHeight() + 0.2D, 0.0D);
        }
        /* Other units hold the food in front of them, a little below eye height. */
        return at.add(forward.scale(0.55D)).add(0.0D, unit.getEyeHeight() - 0.35D, 0.0D);
    }

    /* --- Units seen holding food up --------------------- */

    /** The game time each unit, by id, was last seen holding food up. */
    private static final Int2LongOpenHashMap SEEN = new Int2LongOpenHashMap();

    /** Records that the unit was seen holding food up at this game time. */
    public static void seenHolding(final int unitId, final long gameTime) {
        // Negative ids are never recorded.
        if (unitId < 0) {
            return;
        }
        // put here and the read-then-remove in holdingUp share one lock so they do not interleave.
        synchronized (SEEN) {
            SEEN.put(unitId, gameTime);
        }
    }

    /* Whether the unit was seen holding food up within the last two ticks; stale entries are removed. */
    public static boolean holdingUp(final Entity unit) {
        synchronized (SEEN) {
            if (!SEEN.containsKey(unit.getId())) {
                return false;
            }
            // Seen at time 100, the unit counts as holding up through 102. At 103 the entry is
            // removed.
            if (unit.level().getGameTime() - SEEN.get(unit.getId()) <= 2L) {
                return true;
            }
            SEEN.remove(unit.getId());
            return false;
        }
    }
}
