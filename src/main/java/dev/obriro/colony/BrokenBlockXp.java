/*
 * Turns a unit-broken block's experience into orbs at the cell's centre; call it after the break
 * with the state from before it.
 */
package dev.obriro.colony;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/** The XP a block drops when a unit breaks it; destroyBlock alone spawns no orbs. */
public final class BrokenBlockXp {
    private BrokenBlockXp() {
    }

    /** After destroyBlock succeeded: the orbs pop where the block was, for the unit to pick up. */
    public static void afterBreak(ServerLevel level, BlockPos pos, BlockState state, Mob breaker) {
        // Asked with no block entity and an empty tool, so no enchantment on a held item raises
        // the amount.
        int xp = state.getExpDrop(level, pos, null, breaker, ItemStack.EMPTY);
        if (xp > 0) ExperienceOrb.award(level, Vec3.atCenterOf(pos), xp);
    }
}
