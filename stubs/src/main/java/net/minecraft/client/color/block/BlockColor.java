// Stand-in for Minecraft's net.minecraft.client.color.block.BlockColor: only what the mod calls.
package net.minecraft.client.color.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.state.BlockState;

/** A block's tint; the level and position are null outside a world. */
public interface BlockColor {
    /**
     * A level and position are passed as in Minecraft; nothing else here calls this.
     */
    int getColor(BlockState state, LevelReader level, BlockPos pos, int tintIndex);
}
