/*
 * Wraps the vanilla zombie melee in a jump phase held by jumped. When the brute is on the ground,
 * the attack is ready and the target is near, it jumps and skips the swing. While rising it waits,
 * and once falling or landed the vanilla check swings.
 */
package dev.obriro.entity.ai;

import dev.obriro.entity.CoreBruteEntity;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.ZombieAttackGoal;

/**
 * The brute's melee: the zombie's, but when its swing is ready and the target is near enough it
 * jumps first and strikes on the way down, so the hit lands as a {@link CoreBruteEntity#critical}.
 */
public final class CoreBruteAttackGoal extends ZombieAttackGoal {
    private final CoreBruteEntity brute;
    private boolean jumped;

    public CoreBruteAttackGoal(CoreBruteEntity brute) {
        super(brute, 1.0, true);
        this.brute = brute;
    }

    @Override
    protected void checkAndPerformAttack(LivingEntity target) {
        if (!jumped && brute.onGround() && isTimeToAttack() && brute.nearForAJump(target)) {
            brute.getJumpControl().jump();
            jumped = true;
            return;
        }
        // Rising: the swing waits for the fall.
        if (!brute.onGround() && brute.getDeltaMovement().y > 0.0) return;
        super.checkAndPerformAttack(target);
        // Once the swing has gone, the next one may jump again.
        if (!isTimeToAttack()) jumped = false;
    }
}
