// Stand-in for Minecraft's net.minecraft.server.level.ServerLevel: only what the mod calls.
package net.minecraft.server.level;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.commands.arguments.blocks.BlockStateParser;
import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.Difficulty;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

public class ServerLevel extends Level implements WorldGenLevel {
    private final MinecraftServer server;
    private final ServerChunkCache chunkSource = new ServerChunkCache(this);
    private final DimensionDataStorage dataStorage;
    private final Path blocksFile;
    private final Path entitiesFile;
    private final Path timeFile;
    private boolean loaded;
    private final StructureTemplateManager structureManager = new StructureTemplateManager();
    private final List<ServerPlayer> players = new ArrayList<>();
    private int clearWeatherTime;
    private int rainTime;

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension, long seed) {
        super(dimension, false, seed);
        this.server = server;
        Path dir = server.getWorldData().folder();
        ResourceLocation id = dimension.location();
        // Every other dimension goes under dimensions/namespace/path; Minecraft keeps the nether
        // in DIM-1 and the end in DIM1.
        if (dimension != OVERWORLD) dir = dir.resolve("dimensions").resolve(id.getNamespace()).resolve(id.getPath());
        this.dataStorage = new DimensionDataStorage(dir.resolve("data"), server.registryAccess());
        this.blocksFile = dir.resolve("blocks.dat");
        this.entitiesFile = dir.resolve("entities.dat");
        // Each level keeps its own time file, and the overworld's lies at the world folder's root;
        // Minecraft keeps one level.dat for the world, with the time inside its Data tag.
        this.timeFile = dir.resolve("level.dat");
    }

    @Override
    public MinecraftServer getServer() { return server; }

    @Override
    public ServerLevel getLevel() { return this; }

    @Override
    public RegistryAccess registryAccess() { return server.registryAccess(); }

    public ServerChunkCache getChunkSource() { return chunkSource; }

    public DimensionDataStorage getDataStorage() { return dataStorage; }

    public StructureTemplateManager getStructureManager() { return structureManager; }

    @Override
    public List<ServerPlayer> players() { return players; }

    @Override
    public boolean addFreshEntity(Entity entity) {
        return addEntity(entity, false);
    }

    private boolean addEntity(Entity entity, boolean loadedFromDisk) {
        if (NeoForge.EVENT_BUS.post(new EntityJoinLevelEvent(entity, this, loadedFromDisk)).isCanceled()) return false;
        if (entity instanceof ServerPlayer player && !players.contains(player)) {
            players.add(player);
            // A player who joins a level is online: the server's list holds them too.
            if (!server.getPlayerList().getPlayers().contains(player)) server.getPlayerList().getPlayers().add(player);
        }
        return super.addFreshEntity(entity);
    }

    /**
     * Once, as the world starts: what was saved at its last stop comes back, as the host loads its chunks: the level's game
     * and day time, then the blocks. The blocks are
     * set again without their hooks and their block entities, made by their blocks, load their saved tags; then the
     * entities join the level again, loaded from disk.
     */
    public void load() {
        loaded = true;
        CompoundTag time = read(timeFile);
        gameTime = time.getLong("Time");
        dayTime = time.getLong("DayTime");
        CompoundTag blocks = read(blocksFile);
        for (Tag entry : blocks.getList("Blocks", Tag.TAG_COMPOUND)) {
            BlockPos pos = BlockPos.of(((CompoundTag) entry).getLong("Pos"));
            BlockState state = BlockStateParser.parse(((CompoundTag) entry).getString("State"));
            if (state != null) getChunkAt(pos).setBlockState(pos, state);
        }
        for (Tag entry : blocks.getList("BlockEntities", Tag.TAG_COMPOUND)) {
            CompoundTag tag = (CompoundTag) entry;
            BlockPos pos = new BlockPos(tag.getInt("x"), tag.getInt("y"), tag.getInt("z"));
            BlockState state = getBlockState(pos);
            BlockEntity entity = state.getBlock() instanceof EntityBlock block ? block.newBlockEntity(pos, state) : null;
            if (entity == null) continue;
            entity.loadWithComponents(tag, registryAccess());
            setBlockEntity(entity);
        }
        for (Tag entry : read(entitiesFile).getList("Entities", Tag.TAG_COMPOUND)) {
            Entity entity = EntityType.loadEntityRecursive((CompoundTag) entry, this, e -> e);
            if (entity != null) addEntity(entity, true);
        }
    }

    /**
     * At stop, as the host saves its chunks: the block states that differ from the ground profile, every block entity with
     * its type's id and position, and the entities that are kept (players have left by then); then the saved data, which
     * saving them may have touched. The level's game and day time go with them.
     */
    public void save() {
        if (loaded) {
            ListTag states = new ListTag();
            ListTag blockEntities = new ListTag();
            for (LevelChunk chunk : chunks()) {
                chunk.changedStates().forEach((pos, state) -> {
                    CompoundTag block = new CompoundTag();
                    block.putLong("Pos", pos.asLong());
                    block.putString("State", BlockStateParser.serialize(state));
                    states.add(block);
                });
                for (BlockEntity entity : chunk.getBlockEntities().values()) {
                    CompoundTag tag = entity.saveWithoutMetadata(registryAccess());
                    ResourceLocation id = registryAccess().registryOrThrow(Registries.BLOCK_ENTITY_TYPE).getKey(entity.getType());
                    if (id != null) tag.putString("id", id.toString());
                    tag.putInt("x", entity.getBlockPos().getX());
                    tag.putInt("y", entity.getBlockPos().getY());
                    tag.putInt("z", entity.getBlockPos().getZ());
                    blockEntities.add(tag);
                }
            }
            CompoundTag blocks = new CompoundTag();
            blocks.put("Blocks", states);
            blocks.put("BlockEntities", blockEntities);
            write(blocks, blocksFile);
            ListTag entities = new ListTag();
            for (Entity entity : entityList()) {
                CompoundTag tag = new CompoundTag();
                if (entity.save(tag)) entities.add(tag);
            }
            CompoundTag file = new CompoundTag();
            file.put("Entities", entities);
            write(file, entitiesFile);
            CompoundTag time = new CompoundTag();
            time.putLong("Time", gameTime);
            time.putLong("DayTime", dayTime);
            write(time, timeFile);
        }
        dataStorage.save();
    }

    private static CompoundTag read(Path file) {
        try {
            return Files.exists(file) ? NbtIo.read(file) : new CompoundTag();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static void write(CompoundTag tag, Path file) {
        try {
            NbtIo.write(tag, file);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Only the entity itself joins; Minecraft adds each of its passengers as well.
     */
    public boolean addFreshEntityWithPassengers(Entity entity) { return addFreshEntity(entity); }

    public Iterable<Entity> getAllEntities() { return new ArrayList<>(entityList()); }

    /**
     * Always true here; Minecraft checks whether that chunk's entities are loaded.
     */
    public boolean areEntitiesLoaded(long chunkPos) { return true; }

    /**
     * Always true here; Minecraft checks the chunk's ticking status.
     */
    public boolean isPositionEntityTicking(BlockPos pos) { return true; }

    /**
     * A fixed point just above the ground at the origin; Minecraft reads the spawn from the
     * world's data.
     */
    public BlockPos getSharedSpawnPos() { return new BlockPos(0, GROUND_TOP + 1, 0); }

    /**
     * Always normal difficulty, with zero inhabited time and zero moon brightness; Minecraft uses
     * the world's difficulty, the chunk's inhabited time and the moon phase.
     */
    public DifficultyInstance getCurrentDifficultyAt(BlockPos pos) {
        return new DifficultyInstance(Difficulty.NORMAL, getDayTime(), 0L, 0.0F);
    }

    public void setDayTime(long time) { dayTime = time; }

    public void setWeatherParameters(int clearTime, int rainTime, boolean raining, boolean thundering) {
        this.clearWeatherTime = clearTime;
        this.rainTime = rainTime;
        this.raining = raining;
        this.thundering = thundering;
    }

    /**
     * Only whether the level is above zero is kept; Minecraft keeps the level itself as a float.
     */
    public void setRainLevel(float level) { raining = level > 0; }

    public void resetEmptyTime() {
    }

    /**
     * Does nothing; Minecraft queues the event so that the block handles it, and sends it to
     * nearby players.
     */
    public void blockEvent(BlockPos pos, Block block, int type, int data) {
    }

    public int sendParticles(ParticleOptions particle, double x, double y, double z, int count, double dx, double dy, double dz, double speed) {
        // Nothing is sent, and the particle count comes back; Minecraft returns the number of
        // players it sent the particles to.
        return count;
    }

    public boolean sendParticles(ServerPlayer player, ParticleOptions particle, boolean force, double x, double y, double z,
            int count, double dx, double dy, double dz, double speed) {
        // Always true; Minecraft returns whether the player was near enough to be sent the
        // particles.
        return true;
    }

    /** One tick: the level tick events around time, weather, block entity tickers, entities and players. */
    @SuppressWarnings("unchecked")
    public void tick() {
        NeoForge.EVENT_BUS.post(new LevelTickEvent.Pre(this));
        tickTime();
        List<BlockEntity> blockEntities = new ArrayList<>();
        for (LevelChunk chunk : chunks()) blockEntities.addAll(chunk.getBlockEntities().values());
        // Block entities tick before entities here; Minecraft ticks entities first.
        for (BlockEntity entity : blockEntities) {
            BlockState state = entity.getBlockState();
            if (entity.isRemoved() || !(state.getBlock() instanceof EntityBlock block)) continue;
            BlockEntityTicker<BlockEntity> ticker = block.getTicker(this, state, (BlockEntityType<BlockEntity>) entity.getType());
            if (ticker != null) ticker.tick(this, entity.getBlockPos(), state, entity);
        }
        for (Entity entity : new ArrayList<>(entityList())) {
            if (entity.isRemoved() || NeoForge.EVENT_BUS.post(new EntityTickEvent.Pre(entity)).isCanceled()) continue;
            entity.tick();
            if (entity instanceof Player player) NeoForge.EVENT_BUS.post(new PlayerTickEvent.Post(player));
        }
        players.removeIf(Entity::isRemoved);
        NeoForge.EVENT_BUS.post(new LevelTickEvent.Post(this));
    }

    private void tickTime() {
        gameTime++;
        if (getGameRules().getBoolean(GameRules.RULE_DAYLIGHT)) dayTime++;
        if (!getGameRules().getBoolean(GameRules.RULE_WEATHER_CYCLE)) return;
        // Weather never starts here: clear time only counts down, and once rain time reaches zero
        // rain and thunder both stop (with 0 clear and 2 rain, the second tick ends the rain).
        // Minecraft picks new random durations, switches rain on and off, and keeps a separate
        // thunder time.
        if (clearWeatherTime > 0) clearWeatherTime--;
        else if (rainTime > 0 && --rainTime == 0) raining = thundering = false;
    }
}
