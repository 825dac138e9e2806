/*
 * Adds a target goal to wild monsters so they pick the nearest colony growth pod as prey. addTo
 * runs as each entity joins the level. It skips mobs linked to a colony and mobs that already
 * carry the goal.
 */
package dev.obriro.entity.ai;

import dev.obriro.colony.CoreLinked;
import dev.obriro.entity.CoreGrowthEntity;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.monster.Monster;

/** Lets wild monsters hunt the colony's growth pods as they would any other prey. */
public final class GrowthHuntGoal extends NearestAttackableTargetGoal<CoreGrowthEntity> {
    private GrowthHuntGoal(Mob mob) {
        // 10 is the random interval between target scans, true requires line of sight, false drops
        // the reach check, and null adds no further filter.
        super(mob, CoreGrowthEntity.class, 10, true, false, null);
    }

    /** Gives a monster joining the level the goal; goals are not saved, so this runs on every join, once per mob. */
    public static void addTo(Entity entity) {
        // The scan of existing goals keeps a mob that joins again, for example after its chunk
        // reloads, from stacking a second copy.
        if (!(entity instanceof Monster mob) || entity instanceof CoreLinked
                || mob.targetSelector.getAvailableGoals().stream().anyMatch(goal -> goal.getGoal() instanceof GrowthHuntGoal)) {
            return;
        }
        // Target priority 3 in the mob's target selector.
        mob.targetSelector.addGoal(3, new GrowthHuntGoal(mob));
    }
}
