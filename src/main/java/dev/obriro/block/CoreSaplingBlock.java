/*
 * Builds a sapling that roots on blocks in ColonyVeins.TAG as well as on the parent's usual
 * ground. The TreeGrower passed in decides what it grows into.
 */
package dev.obriro.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.SaplingBlock;
import net.minecraft.world.level.block.grower.TreeGrower;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

/** A Core sapling, one per sapling kind; the grove plants it on the colony's veins. */
public final class CoreSaplingBlock extends SaplingBlock {
    public CoreSaplingBlock(TreeGrower tree, BlockBehaviour.Properties properties) {
        super(tree, properties);
    }

    /**
     * The tag is tested first. Every other block still falls through to SaplingBlock's own soil
     * rules.
     */
    @Override
    protected boolean mayPlaceOn(BlockState state, BlockGetter level, BlockPos pos) {
        // Vein ground holds it as well as dirt does.
        return state.is(ColonyVeins.TAG) || super.mayPlaceOn(state, level, pos);
    }
}
