/*
 * Builds one cell of a Guardian's growth. It offers the state that cells are placed in, and a
 * static dissolve that clears a cell with particles and a sound.
 */
package dev.obriro.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

/** A cell of the growth a Guardian ripens in. */
public final class GuardianGrowthBlock extends Block {
    public GuardianGrowthBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    /** The state a cell grows in. */
    public BlockState grown() {
        // The grown state is simply the default state; the block has no properties.
        return defaultBlockState();
    }

    /** Dissolves one cell: it goes with a squelch and a spray of itself. */
    public static void dissolve(ServerLevel level, BlockPos cell, BlockState state) {
        // The state is passed in rather than read back, because once the cell is air only the
        // caller's copy can texture the particles.
        level.removeBlock(cell, false);
        // Twelve block particles burst from the cell's centre, spread 0.3 on each axis; the sound
        // plays at volume and pitch 0.6 for every nearby player.
        level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, state),
                cell.getX() + 0.5, cell.getY() + 0.5, cell.getZ() + 0.5, 12, 0.3, 0.3, 0.3, 0.05);
        level.playSound(null, cell, SoundEvents.SLIME_BLOCK_BREAK, SoundSource.HOSTILE, 0.6f, 0.6f);
    }
}
