/*
 * A block with no behaviour of its own; whatever it does comes from the Properties given to its
 * constructor.
 */
package dev.obriro.block;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;

/** A strand of the lines that hold the suspended Core; it hangs in the air unsupported. */
public final class VeinStrandBlock extends Block {
    public VeinStrandBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }
}
