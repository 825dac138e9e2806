// Stand-in for Minecraft's net.minecraft.world.item.BlockItem: only what the mod calls.
package net.minecraft.world.item;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.component.BlockItemStateProperties;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

public class BlockItem extends Item {
    private final Block block;

    public BlockItem(Block block, Properties properties) {
        super(properties);
        this.block = block;
        BY_BLOCK.put(block, this);
    }

    public Block getBlock() {
        return block;
    }

    // A player places the block into the clicked cell when it can be replaced, else beside the clicked face, in the
    // state the block picks for the click with the stack's block state values; the block hears who placed it, and
    // one item is used up outside creative.
    @Override
    public InteractionResult useOn(UseOnContext context) {
        Level level = context.getLevel();
        Player player = context.getPlayer();
        BlockPos clicked = context.getClickedPos();
        BlockPos at = level.getBlockState(clicked).canBeReplaced() ? clicked : clicked.relative(context.getClickedFace());
        // A null player places nothing here, while Minecraft places without one too.
        if (player == null || !level.getBlockState(at).canBeReplaced()) return InteractionResult.PASS;
        BlockHitResult hit = new BlockHitResult(context.getClickLocation(), context.getClickedFace(), at, false);
        // Always the main hand here; Minecraft uses the context's hand.
        BlockState state = block.getStateForPlacement(new BlockPlaceContext(player, InteractionHand.MAIN_HAND, context.getItemInHand(), hit));
        BlockItemStateProperties values = context.getItemInHand().get(DataComponents.BLOCK_STATE);
        if (state != null && values != null) state = values.apply(state);
        // No entity collision check, sound or block entity data here, unlike Minecraft.
        if (state == null || !state.canSurvive(level, at) || !level.setBlock(at, state, Block.UPDATE_ALL)) return InteractionResult.PASS;
        block.setPlacedBy(level, at, level.getBlockState(at), player, context.getItemInHand());
        if (!player.getAbilities().instabuild) context.getItemInHand().shrink(1);
        return InteractionResult.sidedSuccess(level.isClientSide);
    }
}
