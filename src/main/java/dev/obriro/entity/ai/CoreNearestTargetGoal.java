/*
 * A target goal whose phases share the mob's target and targetMob. canUse scans on average once
 * per interval and keeps the threat in found, and start sets it. canContinueToUse drops the target
 * when CoreTargeting says to stop, or once it has gone unseen for the memory time. tick rescans at
 * the same random rate and switches to a challenger that outranks the current target.
 */
package dev.obriro.entity.ai;

import dev.obriro.colony.CoreTargeting;

import java.util.EnumSet;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.target.TargetGoal;

import org.jetbrains.annotations.Nullable;

/**
 * The colony's own target acquisition: takes the best threat {@link CoreTargeting} names, keeps it
 * while the colony should still fight it, and switches when a challenger outranks it.
 */
public final class CoreNearestTargetGoal extends TargetGoal {
    private final int interval;
    @Nullable private LivingEntity found;
    private int unseen;

    /** {@code interval}: on average, ticks between scans, as for the vanilla nearest-target goal. */
    public CoreNearestTargetGoal(Mob mob, int interval) {
        // mustSee is false because sight is judged by CoreTargeting.canSeeThreat instead.
        super(mob, false);
        this.interval = reducedTickDelay(interval);
        setFlags(EnumSet.of(Flag.TARGET));
    }

    @Override
    public boolean canUse() {
        // For example, with an interval of 10 a scan passes on a 1-in-10 roll, and an interval of
        // 0 or less scans on every call.
        if (interval > 0 && mob.getRandom().nextInt(interval) != 0) return false;
        found = CoreTargeting.nearestVisibleThreat(mob).orElse(null);
        return found != null;
    }

    @Override
    public void start() {
        mob.setTarget(found);
        targetMob = found;
        unseen = 0;
        super.start();
    }

    @Override
    public boolean canContinueToUse() {
        LivingEntity target = mob.getTarget();
        if (target == null || !CoreTargeting.shouldAttack(mob, target) || CoreTargeting.givenUp(mob, target)) return false;
        // Out of perception it is kept a little while, so a target that ducks behind a block is not dropped at once.
        unseen = CoreTargeting.canSeeThreat(mob, target) ? 0 : unseen + 1;
        // The inherited checks of the vanilla target goal, such as liveness, team and follow
        // range, still apply.
        return unseen < reducedTickDelay(unseenMemoryTicks) && super.canContinueToUse();
    }

    @Override
    public void tick() {
        LivingEntity current = mob.getTarget();
        if (current == null || interval > 0 && mob.getRandom().nextInt(interval) != 0) return;
        LivingEntity challenger = CoreTargeting.nearestVisibleThreat(mob).orElse(null);
        if (challenger != null && CoreTargeting.outranks(mob, challenger, current)) {
            mob.setTarget(challenger);
            targetMob = challenger;
            unseen = 0;
        }
    }
}
