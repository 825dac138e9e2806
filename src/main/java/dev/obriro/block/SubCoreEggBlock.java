package dev.obriro.block;

import dev.obriro.block.entity.CoreBlockEntity;
import dev.obriro.colony.ColonySubCores;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

/**
 * The SubCore egg: placed between twelve blocks and
 * {@link ColonySubCores#maxOut()} blocks from a hatched Core Tree, it is
 * adopted by that Tree; anywhere else it stays a plain block.
 */
public final class SubCoreEggBlock extends Block {
    /** Crack stage, 0 to 3. */
    public static final IntegerProperty CRACK = IntegerProperty.create("crack", 0, 3);
    /** Light levels for the four crack stages. */
    public static final int[] LIGHT = {2, 4, 6, 8};

    /** Ten pixels wide and deep, ten tall, centred on the block. */
    private static final VoxelShape SHAPE = Block.box(3, 0, 3, 13, 10, 13);

    public SubCoreEggBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // Every egg starts uncracked. The setValue works only because createBlockStateDefinition
        // registers CRACK.
        registerDefaultState(stateDefinition.any().setValue(CRACK, 0));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        // Without CRACK here, the setValue in the constructor has no such property to set and
        // fails.
        builder.add(CRACK);
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) {
        // One shape serves all four crack stages.
        return SHAPE;
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state,
                            @Nullable LivingEntity placer, ItemStack stack) {
        super.setPlacedBy(level, pos, state, placer, stack);
        // Adoption happens only on the server; on the client the method ends after the base call.
        if (!(level instanceof ServerLevel sl)) return;
        Optional<CoreBlockEntity> mother = ColonySubCores.takerOf(sl, pos);
        mother.ifPresent(core -> {
            // The Tree in range adopts the egg at this position.
            core.subCores().adoptEgg(core, pos);
        });
        // A placer that is not a player, or no placer at all, still lets the egg be adopted but
        // gets no message.
        if (!(placer instanceof Player player)) return;
        player.displayClientMessage(Component.literal(mother.isPresent()
                ? "The SubCore egg is the Core Tree at "
                        + mother.get().seat().toShortString() + "'s: it cracks open in 30 s"
                : "No hatched Core Tree within 12 to " + ColonySubCores.maxOut()
                        + " blocks: the egg stays a block"), true);
    }
}
