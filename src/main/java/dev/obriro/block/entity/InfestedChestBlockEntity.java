/*
 * A chest block entity registered under its own INFESTED_CHEST type, so the infested chest block
 * can own it. Storage, opening and pairing all come from ChestBlockEntity.
 */
package dev.obriro.block.entity;

import dev.obriro.registry.ModBlockEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/** An infested chest's contents; a chest in every other way. */
public final class InfestedChestBlockEntity extends ChestBlockEntity {
    public InfestedChestBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.INFESTED_CHEST, pos, state);
    }
}
