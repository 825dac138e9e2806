/*
 * The centre block of a large sap web. It adds a SHOWN flag to the web's PLANE state and carries a
 * LargeWebBlockEntity. Placement code builds states through hub(). setPlacedBy covers a hub placed
 * with no strands: it tells the block entity the hub stands alone and flips SHOWN on.
 */
package dev.obriro.block;

import com.mojang.serialization.MapCodec;

import dev.obriro.block.entity.LargeWebBlockEntity;
import dev.obriro.registry.ModBlocks;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;

import org.jetbrains.annotations.Nullable;

/** The hub of a large sap web; it carries the web's block entity. */
public final class LargeSapWebHubBlock extends LargeSapWebBlock implements EntityBlock {
    public static final MapCodec<LargeSapWebHubBlock> CODEC = simpleCodec(LargeSapWebHubBlock::new);
    /**
     * Defaults to false; in this class only setPlacedBy turns it on.
     */
    public static final BooleanProperty SHOWN = BooleanProperty.create("shown");

    public LargeSapWebHubBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // Default state is a flat, unshown hub.
        registerDefaultState(stateDefinition.any()
            .setValue(PLANE, Plane.FLAT)
            .setValue(SHOWN, false));
    }

    @Override
    protected MapCodec<? extends Block> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        // Builds the whole definition without calling super, so PLANE has to be listed here as
        // well.
        builder.add(PLANE, SHOWN);
    }

    @Override
    @Nullable
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new LargeWebBlockEntity(pos, state);
    }

    /**
     * Builds a hub state with the given plane and visibility.
     */
    public static BlockState hub(Plane plane, boolean shown) {
        return ModBlocks.LARGE_SAP_WEB_HUB.defaultBlockState()
            .setValue(PLANE, plane)
            .setValue(SHOWN, shown);
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state,
            @Nullable LivingEntity placer, ItemStack stack) {
        super.setPlacedBy(level, pos, state, placer, stack);
        // Skipped on the client, when no LargeWebBlockEntity is at the position, and when the web
        // already has strands.
        if (level.isClientSide || !(level.getBlockEntity(pos) instanceof LargeWebBlockEntity web)
                || web.hasStrands())
            return;
        // A hub placed without strands stands alone and is shown.
        web.lone();
        // UPDATE_CLIENTS sends the new state to clients without neighbour updates.
        level.setBlock(pos, state.setValue(SHOWN, true), Block.UPDATE_CLIENTS);
    }
}
