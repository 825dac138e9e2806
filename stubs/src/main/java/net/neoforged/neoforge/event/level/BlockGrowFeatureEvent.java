// Stand-in for NeoForge's net.neoforged.neoforge.event.level.BlockGrowFeatureEvent: only what the mod calls.
package net.neoforged.neoforge.event.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.LevelAccessor;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

/** Posted before a sapling or the like grows into a feature; cancelling stops the growth. */
public class BlockGrowFeatureEvent extends Event implements ICancellableEvent {
    private final LevelAccessor level;
    private final BlockPos pos;

    public BlockGrowFeatureEvent(LevelAccessor level, BlockPos pos) {
        this.level = level;
        this.pos = pos;
    }

    public LevelAccessor getLevel() {
        return level;
    }

    public BlockPos getPos() {
        return pos;
    }
}
