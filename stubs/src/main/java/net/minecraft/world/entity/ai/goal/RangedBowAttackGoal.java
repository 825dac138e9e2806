// Stand-in for Minecraft's net.minecraft.world.entity.ai.goal.RangedBowAttackGoal: only what the mod calls.
package net.minecraft.world.entity.ai.goal;

import java.util.EnumSet;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.RangedAttackMob;

// Walks to within range of the target and keeps looking at it; in range and in sight it shoots
// (a full draw) once every attackIntervalMin ticks.
public class RangedBowAttackGoal<T extends Mob & RangedAttackMob> extends Goal {
    private final T mob;
    private final double speedModifier;
    private final int attackIntervalMin;
    private final float attackRadiusSqr;
    private int drawn;

    public RangedBowAttackGoal(T mob, double speedModifier, int attackIntervalMin, float attackRadius) {
        this.mob = mob;
        this.speedModifier = speedModifier;
        this.attackIntervalMin = attackIntervalMin;
        this.attackRadiusSqr = attackRadius * attackRadius;
        setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
    }

    @Override
    public boolean canUse() {
        // Minecraft's goal runs only while the mob holds a bow; this stub does not check.
        return mob.getTarget() != null && mob.getTarget().isAlive();
    }

    @Override
    public void stop() {
        mob.getNavigation().stop();
        drawn = 0;
    }

    @Override
    public void tick() {
        LivingEntity target = mob.getTarget();
        if (target == null) return;
        mob.getLookControl().setLookAt(target, 30.0F, 30.0F);
        boolean inRange = mob.distanceToSqr(target) <= attackRadiusSqr;
        // Minecraft's goal strafes around a close target instead of standing still.
        if (!inRange) mob.getNavigation().moveTo(target, speedModifier);
        else mob.getNavigation().stop();
        if (inRange && mob.hasLineOfSight(target)) {
            if (++drawn >= attackIntervalMin) {
                drawn = 0;
                mob.performRangedAttack(target, 1.0F);
            }
        } else {
            drawn = 0;
        }
    }
}
