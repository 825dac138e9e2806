// Stand-in for Minecraft's net.minecraft.world.level.block.entity.BarrelBlockEntity: only what the mod calls.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.block.state.BlockState;

public class BarrelBlockEntity extends NineByThreeBlockEntity {
    public BarrelBlockEntity(BlockPos pos, BlockState state) { super(BlockEntityType.BARREL, pos, state); }

    @Override
    protected Component getDefaultName() { return Component.translatable("container.barrel"); }
}
