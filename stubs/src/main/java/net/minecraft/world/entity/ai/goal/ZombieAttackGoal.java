// Stand-in for Minecraft's net.minecraft.world.entity.ai.goal.ZombieAttackGoal: only what the mod calls.
package net.minecraft.world.entity.ai.goal;

import net.minecraft.world.entity.monster.Zombie;

/**
 * A plain melee attack here, without Minecraft's arm-raising aggression timing.
 */
public class ZombieAttackGoal extends MeleeAttackGoal {
    public ZombieAttackGoal(Zombie zombie, double speedModifier, boolean followingTargetEvenIfNotSeen) {
        super(zombie, speedModifier, followingTargetEvenIfNotSeen);
    }
}
