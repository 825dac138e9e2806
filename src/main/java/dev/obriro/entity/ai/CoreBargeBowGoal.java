/*
 * Reuses the vanilla skeleton bow goal with its own numbers: normal move speed, a shot at most
 * every 20 ticks, and targets within 24 blocks.
 */
package dev.obriro.entity.ai;

import dev.obriro.entity.CoreBargeEntity;

import net.minecraft.world.entity.ai.goal.RangedBowAttackGoal;

/**
 * The barge's bow attack: the skeleton's, out to its longer reach. Each shot goes through
 * {@link CoreBargeEntity#performRangedAttack}, which leads a moving target.
 */
public final class CoreBargeBowGoal extends RangedBowAttackGoal<CoreBargeEntity> {
    private static final int SHOT_TICKS = 20;
    private static final float RANGE = 24.0F;

    public CoreBargeBowGoal(CoreBargeEntity barge) {
        super(barge, 1.0, SHOT_TICKS, RANGE);
    }
}
