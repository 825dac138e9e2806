/*
 * A Mixin accessor applied to Mob that returns its goalSelector field, so outside code can reach
 * the mob's goals.
 */
package dev.obriro.mixin;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.GoalSelector;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Lets a mob's goals be read.
 */
@Mixin(Mob.class)
public interface MobGoalsAccessor {
    @Accessor("goalSelector")
    GoalSelector obriRo$goals();
}
