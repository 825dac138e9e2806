// Stand-in for Minecraft's net.minecraft.world.entity.monster.RangedAttackMob: only what the mod calls.
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.LivingEntity;

// A mob that shoots: the bow goal calls this once a draw is done, with how far the bow was pulled (0..1).
public interface RangedAttackMob {
    void performRangedAttack(LivingEntity target, float pull);
}
