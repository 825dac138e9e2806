package dev.obriro.colony;

import dev.obriro.block.entity.CoreBlockEntity;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntity;

/**
 * Finds the core whose seat is {@code pos}: the core block entity at that position if there
 * is one, otherwise whatever the loaded core index has for that seat.
 */
public final class ColonyLookup {
    private ColonyLookup() {}

    public static Optional<CoreBlockEntity> findCore(ServerLevel level, BlockPos pos) {
        // A null seat or an unloaded chunk gives empty without asking the index.
        if (pos == null || !level.hasChunkAt(pos)) return Optional.empty();
        BlockEntity blockEntity = level.getBlockEntity(pos);
        if (blockEntity instanceof CoreBlockEntity core) return Optional.of(core);
        // Used when the seat holds no core block entity.
        return LoadedCoreIndex.atSeat(level, pos);
    }
}
