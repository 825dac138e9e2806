// Stand-in for Minecraft's net.minecraft.world.level.levelgen.structure.templatesystem.StructureProcessor: only what the mod calls.
package net.minecraft.world.level.levelgen.structure.templatesystem;

import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;

/** A step that changes a template's blocks as they are placed. */
public abstract class StructureProcessor {
    abstract BlockState process(BlockState state, RandomSource random);
}
