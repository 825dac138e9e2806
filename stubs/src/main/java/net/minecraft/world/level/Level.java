// Stand-in for Minecraft's net.minecraft.world.level.Level: only what the mod calls.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;
import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.capabilities.BlockCapability;

/** A flat level: ground from a fixed column profile, changes kept per chunk, entities in a list. */
public abstract class Level implements LevelAccessor {
    public static final ResourceKey<Level> OVERWORLD = key("overworld");
    public static final ResourceKey<Level> NETHER = key("the_nether");
    public static final ResourceKey<Level> END = key("the_end");
    /** Top of the ground profile: bedrock at -64, stone to 59, dirt to 62, grass at 63. */
    public static final int GROUND_TOP = 63;

    public final boolean isClientSide;
    public final RandomSource random;
    private final ResourceKey<Level> dimension;
    private final Map<Long, LevelChunk> chunks = new HashMap<>();
    protected final List<Entity> entities = new ArrayList<>();
    protected long gameTime;
    protected long dayTime;
    protected boolean raining;
    protected boolean thundering;
    private DamageSources damageSources;

    protected Level(ResourceKey<Level> dimension, boolean clientSide, long seed) {
        this.dimension = dimension;
        this.isClientSide = clientSide;
        this.random = RandomSource.create(seed);
    }

    private static ResourceKey<Level> key(String id) {
        return ResourceKey.create(Registries.DIMENSION, ResourceLocation.withDefaultNamespace(id));
    }

    public static BlockState profile(int y) {
        Block block = y == -64 ? Blocks.BEDROCK : y < 60 ? Blocks.STONE : y < GROUND_TOP ? Blocks.DIRT
            : y == GROUND_TOP ? Blocks.GRASS_BLOCK : Blocks.AIR;
        return block.defaultBlockState();
    }

    public ResourceKey<Level> dimension() { return dimension; }

    public boolean isClientSide() { return isClientSide; }

    public RandomSource getRandom() { return random; }

    public net.minecraft.world.TickRateManager tickRateManager() { return TICK_RATE; }

    /**
     * One instance is shared by every level in the process, whereas Minecraft keeps one per server
     * or client.
     */
    private static final net.minecraft.world.TickRateManager TICK_RATE = new net.minecraft.world.TickRateManager();

    public net.minecraft.util.profiling.ProfilerFiller getProfiler() { return net.minecraft.util.profiling.ProfilerFiller.NONE; }

    public abstract MinecraftServer getServer();

    public abstract RegistryAccess registryAccess();

    public GameRules getGameRules() { return getServer().getGameRules(); }

    public DamageSources damageSources() {
        if (damageSources == null) damageSources = new DamageSources(registryAccess());
        return damageSources;
    }

    /**
     * Fixed for every dimension, here and at the max below, while Minecraft reads the bounds from
     * the dimension type, so the nether and end get overworld heights.
     */
    @Override
    public int getMinBuildHeight() { return -64; }

    @Override
    public int getMaxBuildHeight() { return 320; }

    public long getGameTime() { return gameTime; }

    public long getDayTime() { return dayTime; }

    /**
     * Only the time of day counts here, while Minecraft judges by sky darkness, which rain and
     * thunder raise, and never calls a fixed-time dimension day.
     */
    public boolean isDay() { return dayTime % 24000L < 12300L; }

    public boolean isRaining() { return raining; }

    // Chunks and blocks

    @Override
    public boolean hasChunk(int chunkX, int chunkZ) { return true; }

    public boolean hasChunksAt(BlockPos from, BlockPos to) { return true; }

    public boolean isLoaded(BlockPos pos) { return !isOutsideBuildHeight(pos); }

    public LevelChunk getChunk(int chunkX, int chunkZ) {
        return chunks.computeIfAbsent(ChunkPos.asLong(chunkX, chunkZ), k -> new LevelChunk(this, new ChunkPos(chunkX, chunkZ)));
    }

    public LevelChunk getChunkAt(BlockPos pos) { return getChunk(pos.getX() >> 4, pos.getZ() >> 4); }

    /** Chunks made so far: those with changes, block entities or looked-at sections. */
    public Iterable<LevelChunk> chunks() { return chunks.values(); }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        if (isOutsideBuildHeight(pos)) return Blocks.VOID_AIR.defaultBlockState();
        LevelChunk chunk = chunks.get(ChunkPos.asLong(pos.getX() >> 4, pos.getZ() >> 4));
        return chunk == null ? profile(pos.getY()) : chunk.getBlockState(pos);
    }

    @Override
    public FluidState getFluidState(BlockPos pos) { return getBlockState(pos).getFluidState(); }

    @Override
    @Nullable
    public BlockEntity getBlockEntity(BlockPos pos) {
        LevelChunk chunk = chunks.get(ChunkPos.asLong(pos.getX() >> 4, pos.getZ() >> 4));
        return chunk == null ? null : chunk.getBlockEntities().get(pos);
    }

    @Nullable
    public <T, C> T getCapability(BlockCapability<T, C> capability, BlockPos pos, @Nullable C context) {
        return capability.getCapability(this, pos, getBlockState(pos), getBlockEntity(pos), context);
    }

    public void setBlockEntity(BlockEntity entity) {
        BlockPos pos = entity.getBlockPos().immutable();
        entity.clearRemoved();
        entity.setLevel(this);
        BlockEntity old = getChunkAt(pos).getBlockEntities().put(pos, entity);
        if (old != null && old != entity) old.setRemoved();
    }

    public boolean setBlockAndUpdate(BlockPos pos, BlockState state) { return setBlock(pos, state, Block.UPDATE_ALL); }

    /** Stores the state, runs the removal and placing hooks, keeps block entities in step and tells the neighbours. */
    @Override
    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        if (isOutsideBuildHeight(pos)) return false;
        BlockPos at = pos.immutable();
        LevelChunk chunk = getChunkAt(at);
        BlockState old = chunk.setBlockState(at, state);
        if (old == state) return false;
        if (!isClientSide) old.onRemove(this, at, state, false);
        BlockEntity entity = chunk.getBlockEntities().get(at);
        if (entity != null && (!state.hasBlockEntity() || !old.is(state.getBlock()))) {
            chunk.getBlockEntities().remove(at);
            entity.setRemoved();
            entity = null;
        }
        if (entity != null) entity.setBlockState(state);
        else if (state.getBlock() instanceof EntityBlock maker) {
            BlockEntity made = maker.newBlockEntity(at, state);
            if (made != null) setBlockEntity(made);
        }
        if (!isClientSide) state.onPlace(this, at, old, false);
        if ((flags & 1) != 0) updateNeighborsAt(at, state.getBlock());
        if ((flags & Block.UPDATE_KNOWN_SHAPE) == 0) state.updateNeighbourShapes(this, at, flags);
        return true;
    }

    public boolean removeBlock(BlockPos pos, boolean moving) {
        // The moving flag is ignored and air is always placed, whereas Minecraft puts the
        // position's fluid back, leaving water where a waterlogged block stood.
        return setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
    }

    /** Breaks the block; with drop, its item falls where it stood. */
    public boolean destroyBlock(BlockPos pos, boolean drop, @Nullable Entity breaker) {
        BlockState state = getBlockState(pos);
        if (state.isAir()) return false;
        if (drop) Block.dropResources(state, this, pos, getBlockEntity(pos), breaker, ItemStack.EMPTY);
        // Air replaces the block even when it held fluid, unlike Minecraft, which leaves the fluid
        // behind and also sends the break effect event.
        return setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
    }

    public boolean destroyBlock(BlockPos pos, boolean drop) { return destroyBlock(pos, drop, null); }

    public void updateNeighborsAt(BlockPos pos, Block from) {
        for (Direction side : Direction.values()) {
            BlockPos next = pos.relative(side);
            if (!isOutsideBuildHeight(next)) getBlockState(next).handleNeighborChanged(this, next, from, pos, false);
        }
    }

    public void blockUpdated(BlockPos pos, Block from) { updateNeighborsAt(pos, from); }

    /**
     * Does nothing, unlike Minecraft, which sends the change to watching clients or marks it for
     * re-rendering.
     */
    public void sendBlockUpdated(BlockPos pos, BlockState old, BlockState now, int flags) {
    }

    @Override
    public int getHeight(Heightmap.Types type, int x, int z) {
        LevelChunk chunk = chunks.get(ChunkPos.asLong(x >> 4, z >> 4));
        int top = chunk == null ? GROUND_TOP : Math.max(GROUND_TOP, chunk.highestChangedY());
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int y = Math.min(top, getMaxBuildHeight() - 1); y >= getMinBuildHeight(); y--) {
            if (type.isOpaque().test(getBlockState(pos.set(x, y, z)))) return y + 1;
        }
        return getMinBuildHeight();
    }

    public boolean canSeeSky(BlockPos pos) {
        // Minecraft tests for full sky light here; this stub compares with the motion-blocking
        // height, so a block under glass counts as open sky only if glass does not block motion.
        return pos.getY() >= getHeight(Heightmap.Types.MOTION_BLOCKING, pos.getX(), pos.getZ());
    }

    @Override
    public Holder<Biome> getNoiseBiome(int quartX, int quartY, int quartZ) {
        int sectionY = Math.max(getMinSection(), Math.min(getMaxSection() - 1, quartY >> 2));
        return getChunk(quartX >> 2, quartZ >> 2).getSection(getSectionIndexFromSectionY(sectionY))
            .getNoiseBiome(quartX & 3, quartY & 3, quartZ & 3);
    }

    /** The biome a section shows where nothing was painted. */
    public Holder<Biome> defaultBiome() {
        return registryAccess().registryOrThrow(Registries.BIOME).getHolderOrThrow(Biomes.PLAINS);
    }

    // Entities

    public boolean addFreshEntity(Entity entity) {
        // Always returns true and skips the same object silently, while Minecraft's server level
        // returns false when an entity with that UUID is already present.
        if (!entities.contains(entity)) entities.add(entity);
        return true;
    }

    /** Every entity in the level, the removed ones dropped first. */
    public List<Entity> entityList() {
        entities.removeIf(Entity::isRemoved);
        return entities;
    }

    @Nullable
    public Entity getEntity(int id) {
        for (Entity entity : entityList()) if (entity.getId() == id) return entity;
        return null;
    }

    @Nullable
    public Entity getEntity(@Nullable UUID id) {
        if (id == null) return null;
        for (Entity entity : entityList()) if (id.equals(entity.getUUID())) return entity;
        return null;
    }

    public List<Entity> getEntities(@Nullable Entity except, AABB box, Predicate<? super Entity> filter) {
        List<Entity> out = new ArrayList<>();
        for (Entity entity : entityList())
            if (entity != except && entity.getBoundingBox().intersects(box) && filter.test(entity)) out.add(entity);
        return out;
    }

    public <T extends Entity> List<T> getEntities(EntityTypeTest<Entity, T> test, AABB box, Predicate<? super T> filter) {
        List<T> out = new ArrayList<>();
        for (Entity entity : entityList()) {
            T cast = test.tryCast(entity);
            if (cast != null && entity.getBoundingBox().intersects(box) && filter.test(cast)) out.add(cast);
        }
        return out;
    }

    /** Adds matches to {@code into} until it holds {@code limit}. */
    public <T extends Entity> void getEntities(EntityTypeTest<Entity, T> test, AABB box, Predicate<? super T> filter, List<? super T> into,
            int limit) {
        for (T found : getEntities(test, box, filter)) {
            if (into.size() >= limit) return;
            into.add(found);
        }
    }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box, Predicate<? super T> filter) {
        return getEntities(EntityTypeTest.forClass(type), box, filter);
    }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box) {
        return getEntitiesOfClass(type, box, e -> true);
    }

    public abstract List<? extends Player> players();

    @Nullable
    public Player getNearestPlayer(double x, double y, double z, double range, Predicate<Entity> filter) {
        Player nearest = null;
        for (Player player : players()) {
            double distance = player.distanceToSqr(x, y, z);
            if ((range < 0 || distance < range * range) && filter.test(player)
                    && (nearest == null || distance < nearest.distanceToSqr(x, y, z))) nearest = player;
        }
        return nearest;
    }

    @Nullable
    public Player getPlayerByUUID(UUID id) {
        for (Player player : players()) if (player.getUUID().equals(id)) return player;
        return null;
    }

    // Effects the stand-in does not show

    public void playSound(@Nullable Player except, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) {
    }

    public void playSound(@Nullable Player except, Entity at, SoundEvent sound, SoundSource source, float volume, float pitch) {
    }

    public void playSound(@Nullable Player except, double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch) {
    }

    public void addParticle(ParticleOptions particle, double x, double y, double z, double dx, double dy, double dz) {
    }

    public void levelEvent(@Nullable Player except, int type, BlockPos pos, int data) {
    }

    public void destroyBlockProgress(int breakerId, BlockPos pos, int progress) {
    }

    public void levelEvent(int type, BlockPos pos, int data) { levelEvent(null, type, pos, data); }
}
