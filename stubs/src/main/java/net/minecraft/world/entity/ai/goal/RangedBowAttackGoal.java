// Stand-in for Minecraft's net.minecraft.world.entity.ai.goal.RangedBowAttackGoal: only what the mod calls.
package net.minecraft.world.entity.ai.goal;

public class RangedBowAttackGoal {
}
