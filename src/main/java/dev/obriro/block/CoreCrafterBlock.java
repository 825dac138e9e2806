/*
 * Builds the Grafting Root block, which owns a CoreCrafterBlockEntity ticked only on the server. A
 * player's right-click never opens anything; it only reports the player to the entity. When the
 * block is replaced by another block, every stack the entity returns from removeAllContents is
 * dropped into the world before the parent removes the entity.
 */
package dev.obriro.block;

import dev.obriro.block.entity.CoreCrafterBlockEntity;
import dev.obriro.registry.ModBlockEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Containers;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

import org.jetbrains.annotations.Nullable;

/** The Grafting Root: the colony's sealed crafter, worked by its Workers only. */
public final class CoreCrafterBlock extends Block implements EntityBlock {
    public CoreCrafterBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    @Nullable
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new CoreCrafterBlockEntity(pos, state);
    }

    @Override
    @Nullable
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state,
            BlockEntityType<T> type) {
        // Null on the client or for any other type, which makes the cast to CoreCrafterBlockEntity
        // safe to run.
        return level.isClientSide || type != ModBlockEntities.CORE_CRAFTER ? null
                : (l, pos, s, root) -> CoreCrafterBlockEntity.serverTick(l, pos, s, (CoreCrafterBlockEntity) root);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos,
            Player player, BlockHitResult hit) {
        // A player has no leave to touch the Root; its Core is told.
        if (player instanceof ServerPlayer server && level.getBlockEntity(pos) instanceof CoreCrafterBlockEntity root)
            root.onUnauthorizedInteraction(server);
        // sidedSuccess gives SUCCESS on the client and CONSUME on the server, so the click is
        // swallowed even when no report was sent, for example for a non-server player.
        return InteractionResult.sidedSuccess(level.isClientSide);
    }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState replacement, boolean moving) {
        // A broken Root spills everything it held.
        if (!replacement.is(this) && !level.isClientSide
                && level.getBlockEntity(pos) instanceof CoreCrafterBlockEntity root) {
            // This runs while the block entity still exists, before super.onRemove. Each stack is
            // dropped from the block's corner coordinates. A change to another state of this same
            // block skips the loop and keeps the contents.
            for (ItemStack stack : root.removeAllContents())
                Containers.dropItemStack(level, pos.getX(), pos.getY(), pos.getZ(), stack);
        }
        // The parent removes the block entity after the drops above.
        super.onRemove(state, level, pos, replacement, moving);
    }
}
