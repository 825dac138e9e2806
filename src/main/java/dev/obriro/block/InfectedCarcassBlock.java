/*
 * A plain block with no behaviour of its own; it exists only so the registered block still
 * resolves.
 */
package dev.obriro.block;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;

/** The old carcass block; Ascended Trees are entities now. */
public final class InfectedCarcassBlock extends Block {
    public InfectedCarcassBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }
}
