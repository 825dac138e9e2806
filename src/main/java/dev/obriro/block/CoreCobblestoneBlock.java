/*
 * A plain block with no behaviour of its own; it exists only so the registered block still
 * resolves.
 */
package dev.obriro.block;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;

/** The old colony road block; older saves still hold it. */
public final class CoreCobblestoneBlock extends Block {
    public CoreCobblestoneBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }
}
