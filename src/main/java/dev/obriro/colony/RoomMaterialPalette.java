/*
 * Names the six blocks a room may be built from, one supplier per role, and turns each into its
 * default block state on request. There are two palettes. CORE uses the Core's own blocks, with
 * Core Shell for pillar, capital and lintel. QUARTZ_ACCENTED uses quartz and deepslate with a
 * plain chest.
 */
package dev.obriro.colony;

import dev.obriro.registry.ModBlocks;

import java.util.function.Supplier;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The blocks a room is built from; saved by name. Blocks are read when asked, since the mod's own
 * are registered after this class loads.
 */
public enum RoomMaterialPalette {
    /** The Core's own blocks. */
    CORE(() -> ModBlocks.INFESTED_GROUND, () -> ModBlocks.CORE_COBBLESTONE, () -> ModBlocks.CORE_SHELL,
            () -> ModBlocks.CORE_SHELL, () -> ModBlocks.CORE_SHELL, () -> ModBlocks.INFESTED_CHEST),
    /** Quartz pillars, capitals and lintels over a deepslate floor, with plain chests. */
    QUARTZ_ACCENTED(() -> ModBlocks.INFESTED_GROUND, () -> Blocks.DEEPSLATE_TILES, () -> Blocks.QUARTZ_PILLAR,
            () -> Blocks.CHISELED_QUARTZ_BLOCK, () -> Blocks.SMOOTH_QUARTZ, () -> Blocks.CHEST);

    /**
     * Each field is a supplier rather than a block, so no block is read until a state is asked
     * for.
     */
    private final Supplier<Block> foundation;
    private final Supplier<Block> floor;
    private final Supplier<Block> pillar;
    private final Supplier<Block> capital;
    private final Supplier<Block> lintel;
    private final Supplier<Block> storage;

    /**
     * The arguments follow the field order: foundation, floor, pillar, capital, lintel, storage.
     * So CORE floors with Core cobblestone and QUARTZ_ACCENTED with deepslate tiles.
     */
    RoomMaterialPalette(Supplier<Block> foundation, Supplier<Block> floor, Supplier<Block> pillar,
                        Supplier<Block> capital, Supplier<Block> lintel, Supplier<Block> storage) {
        this.foundation = foundation;
        this.floor = floor;
        this.pillar = pillar;
        this.capital = capital;
        this.lintel = lintel;
        this.storage = storage;
    }

    /** Roads, supports and footing. */
    public BlockState foundation() {
        // Each call reads the supplier again and returns the block's default state, with no
        // properties set.
        return foundation.get().defaultBlockState();
    }

    public BlockState floor() {
        return floor.get().defaultBlockState();
    }

    public BlockState pillar() {
        return pillar.get().defaultBlockState();
    }

    public BlockState capital() {
        return capital.get().defaultBlockState();
    }

    public BlockState lintel() {
        return lintel.get().defaultBlockState();
    }

    /** A chest state, carrying the chest's FACING. */
    public BlockState storage() {
        return storage.get().defaultBlockState();
    }
}
