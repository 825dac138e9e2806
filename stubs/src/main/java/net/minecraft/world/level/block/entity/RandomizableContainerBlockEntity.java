// Stand-in for Minecraft's net.minecraft.world.level.block.entity.RandomizableContainerBlockEntity: only what the mod calls.
package net.minecraft.world.level.block.entity;

import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.loot.LootTable;

/** A container block entity whose items may still be an unrolled loot table. */
public abstract class RandomizableContainerBlockEntity extends BaseContainerBlockEntity {
    @Nullable
    protected ResourceKey<LootTable> lootTable;

    /**
     * Item access here does not unpack a pending table first, as Minecraft's does.
     */
    protected RandomizableContainerBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) { super(type, pos, state); }

    @Nullable
    public ResourceKey<LootTable> getLootTable() { return lootTable; }

    /** Rolling a table needs loot data the stand-in has not, so unpacking only forgets it. */
    public void unpackLootTable(@Nullable Player player) { lootTable = null; }
}
