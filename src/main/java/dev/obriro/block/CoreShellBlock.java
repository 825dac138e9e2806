/*
 * Builds the dome's shell block, which carries a boolean SOCKET flag. Its two static checks let
 * other code tell an occupied socket apart, and compare a placed dome cell against its planned
 * state while ignoring only the shell's SOCKET value.
 */
package dev.obriro.block;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;

/** The dome's shell. A turret sitting on it takes it as its socket. */
public final class CoreShellBlock extends Block {
    /** True while a turret sits on this block. */
    public static final BooleanProperty SOCKET = BooleanProperty.create("socket");

    public CoreShellBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any().setValue(SOCKET, false));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(SOCKET);
    }

    /** Whether the state is a shell slot a turret sits in. */
    public static boolean isSlot(BlockState state) {
        // The block is checked first, because getValue(SOCKET) throws on a state that lacks the
        // property.
        return state.getBlock() instanceof CoreShellBlock && state.getValue(SOCKET);
    }

    /**
     * Whether a dome cell stands as planned: shell whatever its socket, mesh only facing the
     * planned way.
     */
    public static boolean matchesPlan(BlockState actual, BlockState planned) {
        // A shell with SOCKET true still matches a planned shell with SOCKET false. A mesh facing
        // east does not match a planned mesh facing north, because block states are shared
        // instances and == compares every property.
        return actual.is(planned.getBlock()) && (actual.getBlock() instanceof CoreShellBlock || actual == planned);
    }
}
