/*
 * Builds a light pod that faces one of six directions and stands on the block behind its facing.
 * Placement points it out from the clicked face. canSurvive needs that block's facing side to be
 * sturdy, and updateShape turns the pod to air once that support fails. A server player touching
 * the pod triggers the pod-found advancement hook.
 */
package dev.obriro.block;

import dev.obriro.colony.ColonyAdvancements;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DirectionProperty;

/** A light pod, grown on the dome and along the arms; it points away from what it hangs on. */
public final class LightPodBlock extends Block {
    public static final DirectionProperty FACING = BlockStateProperties.FACING;

    public LightPodBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // The default faces UP, which means the pod rests on the block below.
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.UP));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING);
    }

    /** A pod pointing this way, held by the block behind it. */
    public BlockState pointing(Direction facing) {
        return defaultBlockState().setValue(FACING, facing);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // The clicked face points out of the block that was clicked on, so clicking the top of a
        // block gives UP, and the support is the block below.
        return pointing(context.getClickedFace());
    }

    @Override
    protected boolean canSurvive(BlockState state, LevelReader level, BlockPos pos) {
        Direction facing = state.getValue(FACING);
        BlockPos support = pos.relative(facing.getOpposite());
        // For FACING UP, the support is pos.below(), and its top face must be sturdy. A pod facing
        // NORTH needs the south block's north face.
        return level.getBlockState(support).isFaceSturdy(level, support, facing);
    }

    /**
     * Only a change on the support's side re-tests survival; changes on any other side go straight
     * to the parent.
     */
    @Override
    protected BlockState updateShape(BlockState state, Direction direction, BlockState neighbour,
            LevelAccessor level, BlockPos pos, BlockPos neighbourPos) {
        // A pod whose support goes falls with it.
        return direction == state.getValue(FACING).getOpposite() && !state.canSurvive(level, pos)
                ? Blocks.AIR.defaultBlockState()
                : super.updateShape(state, direction, neighbour, level, pos, neighbourPos);
    }

    /**
     * This runs on both sides while an entity overlaps the pod, but only a server player reaches
     * the hook.
     */
    @Override
    protected void entityInside(BlockState state, Level level, BlockPos pos, Entity entity) {
        // A player who walks into a pod has found one.
        if (entity instanceof ServerPlayer player) ColonyAdvancements.podFound(player);
    }
}
