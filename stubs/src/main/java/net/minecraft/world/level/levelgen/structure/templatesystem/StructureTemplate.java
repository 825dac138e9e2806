// Stand-in for Minecraft's net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate: only what the mod calls.
package net.minecraft.world.level.levelgen.structure.templatesystem;

import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.block.state.BlockState;

/** A saved build: block states by offset from its corner. */
public class StructureTemplate {
    private final Map<BlockPos, BlockState> blocks;

    public StructureTemplate(Map<BlockPos, BlockState> blocks) { this.blocks = blocks; }

    /** Sets each block, run through the settings' processors, at corner + offset; no rotation, so the pivot is unused. */
    public boolean placeInWorld(ServerLevelAccessor level, BlockPos corner, BlockPos pivot, StructurePlaceSettings settings,
            RandomSource random, int flags) {
        if (blocks.isEmpty()) return false;
        blocks.forEach((offset, state) -> {
            for (StructureProcessor processor : settings.processors) state = processor.process(state, random);
            // Places only states, while Minecraft also loads block entity data, spawns the
            // template's entities and updates neighbour shapes.
            level.getLevel().setBlock(corner.offset(offset), state, flags);
        });
        return true;
    }
}
