// Stand-in for Minecraft's net.minecraft.world.level.block.entity.CampfireBlockEntity: only what the mod calls.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.NonNullList;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;

public class CampfireBlockEntity extends BlockEntity {
    private final NonNullList<ItemStack> items = NonNullList.withSize(4, ItemStack.EMPTY);

    /**
     * This is protected and takes a type, while Minecraft's public constructor takes only the
     * position and state.
     */
    protected CampfireBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) { super(type, pos, state); }

    public NonNullList<ItemStack> getItems() { return items; }
}
