/*
 * Builds a ChestBlock that makes InfestedChestBlockEntity instead of the vanilla chest entity.
 * Pairing, opening and shapes all come from the parent.
 */
package dev.obriro.block;

import dev.obriro.block.entity.InfestedChestBlockEntity;
import dev.obriro.registry.ModBlockEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

/** The colony's chest; it pairs into double chests like a vanilla one. */
public final class InfestedChestBlock extends ChestBlock {
    public InfestedChestBlock(BlockBehaviour.Properties properties) {
        // The supplier defers reading ModBlockEntities.INFESTED_CHEST until the parent asks for
        // it.
        super(properties, () -> ModBlockEntities.INFESTED_CHEST);
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        // Without this override the parent would build its own chest entity rather than the
        // infested one.
        return new InfestedChestBlockEntity(pos, state);
    }
}
