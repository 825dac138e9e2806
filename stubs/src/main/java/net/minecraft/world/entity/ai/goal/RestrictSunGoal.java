// Stand-in for Minecraft's net.minecraft.world.entity.ai.goal.RestrictSunGoal: only what the mod calls.
package net.minecraft.world.entity.ai.goal;

import net.minecraft.world.entity.PathfinderMob;

// The stand-in has no sunlight to shun, so this goal never runs.
public class RestrictSunGoal extends Goal {
    public RestrictSunGoal(PathfinderMob mob) {
    }

    @Override
    public boolean canUse() {
        return false;
    }
}
