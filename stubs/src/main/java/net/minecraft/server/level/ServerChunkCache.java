// Stand-in for Minecraft's net.minecraft.server.level.ServerChunkCache: only what the mod calls.
package net.minecraft.server.level;

import java.util.HashSet;
import java.util.Set;
import javax.annotation.Nullable;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.RandomState;

/** The level's chunks as the mod sees them: every chunk is at hand; tickets are only kept. */
public class ServerChunkCache {
    public final ChunkMap chunkMap = new ChunkMap();
    private final ServerLevel level;
    private final ChunkGenerator generator;
    private final RandomState randomState = new RandomState();
    private final Set<Ticket> tickets = new HashSet<>();

    record Ticket(TicketType<?> type, ChunkPos pos, int distance, Object key, boolean forced) {
    }

    ServerChunkCache(ServerLevel level) {
        this.level = level;
        this.generator = new ChunkGenerator(level);
    }

    /**
     * Minecraft gives null for a chunk not fully loaded; here it is whatever the level's getChunk
     * gives.
     */
    @Nullable
    public LevelChunk getChunkNow(int chunkX, int chunkZ) { return level.getChunk(chunkX, chunkZ); }

    public ChunkGenerator getGenerator() { return generator; }

    public RandomState randomState() { return randomState; }

    public <T> void addRegionTicket(TicketType<T> type, ChunkPos pos, int distance, T key) { addRegionTicket(type, pos, distance, key, false); }

    public <T> void addRegionTicket(TicketType<T> type, ChunkPos pos, int distance, T key, boolean forceLoad) {
        tickets.add(new Ticket(type, pos, distance, key, forceLoad));
    }

    public <T> void removeRegionTicket(TicketType<T> type, ChunkPos pos, int distance, T key) { removeRegionTicket(type, pos, distance, key, false); }

    public <T> void removeRegionTicket(TicketType<T> type, ChunkPos pos, int distance, T key, boolean forceLoad) {
        tickets.remove(new Ticket(type, pos, distance, key, forceLoad));
    }

    /**
     * Sends nothing; Minecraft sends the packet to the players tracking the entity.
     */
    public void broadcast(Entity entity, Packet<?> packet) {
    }
}
