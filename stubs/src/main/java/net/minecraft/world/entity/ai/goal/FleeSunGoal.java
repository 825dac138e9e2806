// Stand-in for Minecraft's net.minecraft.world.entity.ai.goal.FleeSunGoal: only what the mod calls.
package net.minecraft.world.entity.ai.goal;

import net.minecraft.world.entity.PathfinderMob;

// The stand-in has no sunlight to flee, so this goal never runs.
public class FleeSunGoal extends Goal {
    public FleeSunGoal(PathfinderMob mob, double speedModifier) {
    }

    @Override
    public boolean canUse() {
        return false;
    }
}
