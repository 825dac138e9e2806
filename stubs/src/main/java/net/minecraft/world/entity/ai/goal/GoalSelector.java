// Stand-in for Minecraft's net.minecraft.world.entity.ai.goal.GoalSelector: only what the mod calls.
package net.minecraft.world.entity.ai.goal;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.function.Predicate;

public class GoalSelector {
    private final Set<WrappedGoal> availableGoals = new LinkedHashSet<>();

    public void addGoal(int priority, Goal goal) {
        // The same goal added twice gets two wrappers here, whereas Minecraft's wrappers are equal
        // by goal, so its set keeps one.
        availableGoals.add(new WrappedGoal(priority, goal));
    }

    public void removeGoal(Goal goal) {
        removeAllGoals(g -> g == goal);
    }

    public void removeAllGoals(Predicate<Goal> filter) {
        availableGoals.removeIf(wrapped -> {
            if (!filter.test(wrapped.getGoal())) return false;
            if (wrapped.isRunning()) wrapped.stop();
            return true;
        });
    }

    public Set<WrappedGoal> getAvailableGoals() {
        return Collections.unmodifiableSet(availableGoals);
    }

    // Stops goals that may not go on, starts the usable ones whose flags no running goal of
    // equal or better priority holds, then ticks every running one.
    public void tick() {
        for (WrappedGoal wrapped : availableGoals.toArray(new WrappedGoal[0])) {
            if (wrapped.isRunning() && !wrapped.getGoal().canContinueToUse()) wrapped.stop();
        }
        for (WrappedGoal wrapped : availableGoals.toArray(new WrappedGoal[0])) {
            if (wrapped.isRunning() || !free(wrapped) || !wrapped.getGoal().canUse()) continue;
            for (WrappedGoal other : availableGoals) {
                if (other.isRunning() && !Collections.disjoint(other.getGoal().getFlags(), wrapped.getGoal().getFlags())) other.stop();
            }
            wrapped.start();
        }
        tickRunningGoals(true);
    }

    public void tickRunningGoals(boolean tickAll) {
        for (WrappedGoal wrapped : availableGoals.toArray(new WrappedGoal[0])) {
            if (wrapped.isRunning() && (tickAll || wrapped.getGoal().requiresUpdateEveryTick())) wrapped.getGoal().tick();
        }
    }

    private boolean free(WrappedGoal candidate) {
        for (WrappedGoal other : availableGoals) {
            if (other.isRunning() && !Collections.disjoint(other.getGoal().getFlags(), candidate.getGoal().getFlags())
                    && (other.getPriority() <= candidate.getPriority() || !other.getGoal().isInterruptable())) {
                return false;
            }
        }
        return true;
    }
}
