/*
 * A ground block whose only state is a dead/living flag. The flag chooses which configured odds it
 * burns and catches fire with, which item a pick-block gives, and whether it reacts to fire beside
 * it. The living and dead tests delegate to ColonyVeins, which also covers vein blocks without the
 * flag. When a neighbour changes into fire, living ground passes its own position and the fire's
 * position to ColonyFires, on the server only.
 */
package dev.obriro.block;

import dev.obriro.colony.ColonyFires;
import dev.obriro.config.ColonyConfig;
import dev.obriro.registry.ModBlocks;

import java.util.function.BiConsumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.levelgen.feature.configurations.TreeConfiguration;

public final class InfestedGroundBlock extends Block {
    /**
     * ColonyVeins reads this through hasProperty, so any tagged vein block lacking it counts as
     * living.
     */
    public static final BooleanProperty DEAD =
        BooleanProperty.create("dead");
    public static final int LOG_BURN = 5;
    public static final int LOG_CATCH = 5;

    public InfestedGroundBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // Newly placed ground starts out living.
        registerDefaultState(stateDefinition.any().setValue(DEAD, false));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(DEAD);
    }

    public static boolean dead(BlockState state) {
        return ColonyVeins.dead(state);
    }

    @Override
    public ItemStack getCloneItemStack(LevelReader level, BlockPos pos, BlockState state) {
        // Dead ground picks as the item from ModBlocks.greyVein; living ground picks as its normal
        // block item.
        return state.getValue(DEAD)
            ? ModBlocks.greyVein(asItem())
            : super.getCloneItemStack(level, pos, state);
    }

    // Both odds come from the config and depend on whether the ground is dead.

    public static int burnOdds(BlockState state) {
        // Both odds methods read ColonyConfig on every call, so a config reload changes fire
        // behaviour straight away.
        return ColonyConfig.get(state.getValue(DEAD)
            ? ColonyConfig.VEIN_FIRE_BURN_DEAD
            : ColonyConfig.VEIN_FIRE_BURN_LIVING);
    }

    public static int igniteOdds(BlockState state) {
        return ColonyConfig.get(state.getValue(DEAD)
            ? ColonyConfig.VEIN_FIRE_IGNITE_DEAD
            : ColonyConfig.VEIN_FIRE_IGNITE_LIVING);
    }

    /**
     * NeoForge fire logic calls these two: flammability takes the burn odds and spread speed takes
     * the ignite odds. Face and position are ignored.
     */
    @Override
    public int getFlammability(BlockState state, BlockGetter level, BlockPos pos, Direction face) {
        return burnOdds(state);
    }

    @Override
    public int getFireSpreadSpeed(BlockState state, BlockGetter level, BlockPos pos, Direction face) {
        return igniteOdds(state);
    }

    public static boolean living(BlockState state) {
        return ColonyVeins.living(state);
    }

    /** Trees growing on it leave the block as it is. */
    @Override
    public boolean onTreeGrow(BlockState state, LevelReader level,
            BiConsumer<BlockPos, BlockState> placeFunction, RandomSource random,
            BlockPos soilPos, TreeConfiguration config) {
        // Returning true reports the soil as already handled, so tree growth does not swap it for
        // dirt as it would under plain ground.
        return true;
    }

    /** Living ground reacts to fire appearing next to it. */
    @Override
    protected void neighborChanged(BlockState state, Level level,
            BlockPos pos, Block neighbor, BlockPos neighborPos, boolean moved) {
        super.neighborChanged(state, level, pos, neighbor, neighborPos, moved);
        // This runs only on the server and only while the ground is living. The neighbour's
        // current state is checked, so an update that leaves no fire there does nothing.
        if (level instanceof ServerLevel server && !state.getValue(DEAD)
                && ColonyFires.fire(level.getBlockState(neighborPos)))
            ColonyFires.felt(server, pos, neighborPos);
    }
}
