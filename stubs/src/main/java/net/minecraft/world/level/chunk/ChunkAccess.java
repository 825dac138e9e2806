// Stand-in for Minecraft's net.minecraft.world.level.chunk.ChunkAccess: only what the mod calls.
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;

public abstract class ChunkAccess implements LevelHeightAccessor {
    protected final ChunkPos chunkPos;
    protected final LevelChunkSection[] sections;
    private final LevelHeightAccessor height;
    private boolean unsaved;

    protected ChunkAccess(ChunkPos pos, LevelHeightAccessor height, LevelChunkSection[] sections) {
        this.chunkPos = pos;
        this.height = height;
        this.sections = sections;
    }

    public ChunkPos getPos() { return chunkPos; }

    public LevelChunkSection[] getSections() { return sections; }

    public LevelChunkSection getSection(int index) { return sections[index]; }

    /**
     * No member of this stub reads the flag back, while in Minecraft chunk saving checks it to
     * decide which chunks get written.
     */
    public void setUnsaved(boolean unsaved) { this.unsaved = unsaved; }

    @Override
    public int getMinBuildHeight() { return height.getMinBuildHeight(); }

    @Override
    public int getMaxBuildHeight() { return height.getMaxBuildHeight(); }
}
