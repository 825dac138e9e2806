/*
 * A block with a living/dead flag. Dead stalks are dug at a speed set by DEAD_HARDNESS instead of
 * the block's own hardness, while living ones use the normal calculation.
 */
package dev.obriro.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;

/** A stalk that can be living or dead. */
public class StalkBlock extends Block {
    public static final BooleanProperty DEAD = BooleanProperty.create("dead");

    /** Hardness used when digging a dead stalk. */
    public static final float DEAD_HARDNESS = 0.5f;

    public StalkBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any().setValue(DEAD, false));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(DEAD);
    }

    public static boolean dead(BlockState state) {
        // The instanceof test lets callers pass any state without the DEAD lookup failing.
        return state.getBlock() instanceof StalkBlock && state.getValue(DEAD);
    }

    /** Dead stalks break at a fixed hardness instead of the block's own. */
    @Override
    protected float getDestroyProgress(BlockState state, Player player,
            BlockGetter level, BlockPos pos) {
        if (!state.getValue(DEAD))
            return super.getDestroyProgress(state, player, level, pos);
        // Uses the shape speed / hardness / 30 with no tool penalty. With dig speed 1 this gives 1
        // / 0.5 / 30 ≈ 0.067 progress per tick, so the stalk breaks in about 15 ticks.
        return player.getDigSpeed(state, pos) / DEAD_HARDNESS / 30;
    }
}
