/*
 * A pillar block with no behaviour of its own; RotatedPillarBlock supplies its axis property and
 * its placement.
 */
package dev.obriro.block;

import net.minecraft.world.level.block.RotatedPillarBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;

/** The husk of a log the tendrils drained; it keeps the log's axis. */
public final class DrainedLogBlock extends RotatedPillarBlock {
    public DrainedLogBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }
}
