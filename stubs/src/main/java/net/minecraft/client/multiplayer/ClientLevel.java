// Stand-in for Minecraft's net.minecraft.client.multiplayer.ClientLevel: only what the mod calls.
package net.minecraft.client.multiplayer;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;

/** The level the client shows: in one process it reads the blocks and entities of the server's level it mirrors. */
public class ClientLevel extends Level {
    private final Level mirrored;

    public ClientLevel(Level mirrored) {
        super(mirrored.dimension(), true, 0L);
        this.mirrored = mirrored;
        sync();
    }

    /** Takes over the mirrored level's time and weather, as the server's updates would. */
    public void sync() {
        gameTime = mirrored.getGameTime();
        dayTime = mirrored.getDayTime();
        raining = mirrored.isRaining();
    }

    /** The client has no server of its own. */
    @Override
    public MinecraftServer getServer() {
        return null;
    }

    @Override
    public RegistryAccess registryAccess() {
        return mirrored.registryAccess();
    }

    @Override
    public LevelChunk getChunk(int chunkX, int chunkZ) {
        return mirrored.getChunk(chunkX, chunkZ);
    }

    @Override
    public Iterable<LevelChunk> chunks() {
        return mirrored.chunks();
    }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        return mirrored.getBlockState(pos);
    }

    @Override
    @Nullable
    public BlockEntity getBlockEntity(BlockPos pos) {
        return mirrored.getBlockEntity(pos);
    }

    @Override
    public int getHeight(Heightmap.Types type, int x, int z) {
        return mirrored.getHeight(type, x, z);
    }

    @Override
    public List<Entity> entityList() {
        return mirrored.entityList();
    }

    @Override
    public List<? extends Player> players() {
        return mirrored.players();
    }

    public Iterable<Entity> entitiesForRendering() {
        return entityList();
    }
}
