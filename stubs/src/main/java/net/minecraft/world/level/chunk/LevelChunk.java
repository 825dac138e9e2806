// Stand-in for Minecraft's net.minecraft.world.level.chunk.LevelChunk: only what the mod calls.
package net.minecraft.world.level.chunk;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/** A chunk of a level: its sections over the ground profile, and its block entities. */
public class LevelChunk extends ChunkAccess {
    private final Map<BlockPos, BlockEntity> blockEntities = new HashMap<>();
    private int highestChangedY = Integer.MIN_VALUE;

    public LevelChunk(Level level, ChunkPos pos) {
        super(pos, level, new LevelChunkSection[level.getSectionsCount()]);
        for (int i = 0; i < sections.length; i++) sections[i] = new LevelChunkSection(level, level.getSectionYFromSectionIndex(i) << 4);
    }

    public Map<BlockPos, BlockEntity> getBlockEntities() { return blockEntities; }

    public BlockState getBlockState(BlockPos pos) {
        // The height is not checked, so an index outside the section array throws, where Minecraft
        // returns air.
        return sections[getSectionIndex(pos.getY())].getBlockState(pos.getX() & 15, pos.getY() & 15, pos.getZ() & 15);
    }

    /** Stores the state at pos and returns the one it replaced. */
    public BlockState setBlockState(BlockPos pos, BlockState state) {
        if (!state.isAir()) highestChangedY = Math.max(highestChangedY, pos.getY());
        setUnsaved(true);
        // Returns the old state even when it is unchanged, where Minecraft returns null, and
        // updates no heightmaps or block entities.
        return sections[getSectionIndex(pos.getY())].setBlockState(pos.getX() & 15, pos.getY() & 15, pos.getZ() & 15, state);
    }

    /** The states written here that differ from the ground profile, by position: what a save of the chunk keeps. */
    public Map<BlockPos, BlockState> changedStates() {
        Map<BlockPos, BlockState> changed = new LinkedHashMap<>();
        for (LevelChunkSection section : sections) section.changedStates(chunkPos.getMinBlockX(), chunkPos.getMinBlockZ(), changed);
        return changed;
    }

    /** The highest y a non-air state was ever written at, for height scans. */
    public int highestChangedY() { return highestChangedY; }
}
