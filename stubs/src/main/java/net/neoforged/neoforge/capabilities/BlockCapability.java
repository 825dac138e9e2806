// Stand-in for NeoForge's net.neoforged.neoforge.capabilities.BlockCapability: only what the mod calls.
package net.neoforged.neoforge.capabilities;

import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/** Names something a block can offer, of type T, asked for with a context C. */
public final class BlockCapability<T, C> {
    BlockCapability() {
    }

    /** No provider is registered on the stand-in (containers are reached as containers), so none is found. */
    @Nullable
    public T getCapability(Level level, BlockPos pos, BlockState state, @Nullable BlockEntity blockEntity, C context) {
        return null;
    }
}
