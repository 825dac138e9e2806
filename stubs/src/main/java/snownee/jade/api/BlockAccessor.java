// Stand-in for Jade's API's snownee.jade.api.BlockAccessor: only what the mod calls.
package snownee.jade.api;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.BlockHitResult;

public interface BlockAccessor extends Accessor<BlockHitResult> {
    BlockPos getPosition();
}
