// Stand-in for Minecraft's net.minecraft.server.level.ChunkMap: only what the mod calls.
package net.minecraft.server.level;

import java.util.List;
import net.minecraft.world.level.chunk.ChunkAccess;

public class ChunkMap {
    /** Players are sent nothing by the stand-in. */
    public void resendBiomesForChunks(List<ChunkAccess> chunks) {
    }
}
