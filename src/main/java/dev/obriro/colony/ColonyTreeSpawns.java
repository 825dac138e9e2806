package dev.obriro.colony;

import dev.obriro.ObriRoMod;
import dev.obriro.block.ColonyVeins;
import dev.obriro.block.entity.CoreBlockEntity;
import dev.obriro.config.ColonyConfig;

import it.unimi.dsi.fastutil.longs.Long2LongOpenHashMap;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.biome.MobSpawnSettings;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.EventHooks;

import org.jetbrains.annotations.Nullable;

/**
 * Creature spawns around the colony's Ascended Trees: every few seconds each
 * tree gets a roll, as long as no player is near and there is room left under
 * both the local cap and the colony-wide cap. A spawn lands on natural ground
 * outside the Dome, picked from the cell's own biome creature table (Plains
 * for a miasma cell, or when the table is empty), and carries a persistent-data
 * stamp so the colony cap can tell its spawns from the wild's.
 */
public final class ColonyTreeSpawns {

    /** Persistent-data key holding the id of the Core whose tree spawned a mob. */
    public static final String TAG = "core_colony_tree_spawn";

    /**
     * Horizontal radius, in blocks, in which any non-spectator player blocks a roll.
     */
    static final int PLAYER_RANGE = 128;
    /**
     * Sphere radius for the local creature count that feeds cap().
     */
    static final int COUNT_RANGE = 24;
    /**
     * Random columns tried per roll before giving up on a spot.
     */
    static final int TRIES = 8;
    /**
     * At most this many trees are looked at per tick, so a large colony spreads its rolls over
     * several ticks.
     */
    static final int PER_TICK = 4;

    /** tree position → game time of its next roll. */
    private final Long2LongOpenHashMap next = new Long2LongOpenHashMap();
    /**
     * Round-robin index into the tree list, always reduced modulo the current size, so a shrinking
     * list cannot push it out of range.
     */
    private int cursor;
    /** This colony's tree spawns, counted once per second and topped up by our own rolls. */
    private long countedAt = -1;
    /**
     * Reset by the rescan once per game second; rolls in the same second add their spawns here, so
     * several trees rolling together cannot overshoot the colony cap.
     */
    private int counted;

    /** Test-mode override of the roll interval; -1 follows the config (tests/debug). */
    public int testSeconds = -1;

    public static boolean on() {
        return ColonyConfig.get(ColonyConfig.TREE_SPAWNS);
    }

    public static int cap() {
        return ColonyDifficulty.forPlayers(ColonyConfig.get(ColonyConfig.TREE_SPAWN_CAP));
    }

    public static int colonyCap() {
        return ColonyDifficulty.forPlayers(ColonyConfig.get(ColonyConfig.TREE_SPAWN_COLONY_CAP));
    }

    public static boolean spawnedBy(Entity mob, UUID coreId) {
        CompoundTag data = mob.getPersistentData();
        return data.hasUUID(TAG) && coreId.equals(data.getUUID(TAG));
    }

    /** One tick: a few trees in turn get their roll when it is due. */
    void tick(CoreBlockEntity core, ServerLevel level, List<ColonyCarcasses.Entry> trees) {
        // A test interval (testSeconds >= 0) ignores the doMobSpawning rule.
        if (trees.isEmpty() || !on()
                || testSeconds < 0 && !level.getGameRules().getBoolean(GameRules.RULE_DOMOBSPAWNING)) {
            return;
        }
        long now = level.getGameTime();
        // Floored at 20 ticks, so even testSeconds 0 rolls at most once a second per tree.
        long every = Math.max(20, (testSeconds >= 0 ? testSeconds * 20L : ColonyConfig.ticks(ColonyConfig.TREE_SPAWN_SECONDS)));
        // Forget the slots of trees that are no longer in the list.
        if (next.size() > trees.size() * 2 + 16) {
            next.keySet().removeIf(cell -> trees.stream().noneMatch(other -> other.pos.asLong() == cell));
        }
        // Never more iterations than trees, so no tree is visited twice in one tick.
        for (int i = Math.min(PER_TICK, trees.size()); i > 0; i--) {
            BlockPos tree = trees.get(cursor = (cursor + 1) % trees.size()).pos;
            // Long.MIN_VALUE marks a tree with no slot yet.
            long due = next.getOrDefault(tree.asLong(), Long.MIN_VALUE);
            if (due == Long.MIN_VALUE) {
                // The map is not saved, so after every load each tree first waits a full interval
                // instead of all rolling at once.
                next.put(tree.asLong(), now + every); // first sight: let it wait its turn
            } else if (now >= due) {
                // Rescheduled before trying, so a roll that fails still waits a full interval.
                next.put(tree.asLong(), now + every);
                tryAt(core, level, tree);
            }
        }
    }

    private void tryAt(CoreBlockEntity core, ServerLevel level, BlockPos tree) {
        // No roll for an unticked tree, or once the carcass count reaches
        // ColonyThralls.carcassMax().
        if (!level.isPositionEntityTicking(tree) || core.carcasses().count() >= ColonyThralls.carcassMax()) return;
        Vec3 at = Vec3.atBottomCenterOf(tree);
        // No roll while a non-spectator player is within PLAYER_RANGE blocks horizontally.
        for (Player player : level.players()) {
            double dx = player.getX() - at.x;
            double dz = player.getZ() - at.z;
            // Squared distances: 128 blocks compares against 16384.
            if (!player.isSpectator() && dx * dx + dz * dz < PLAYER_RANGE * PLAYER_RANGE) return;
        }
        // Headroom under both caps; negative when already over either.
        int room = Math.min(cap() - near(level, at), colonyCap() - spawned(level, core.coreId()));
        if (room <= 0) return;
        BlockPos spot = spot(level, core, tree, level.random);
        if (spot == null) return;
        // One or two mobs, never more than the room left.
        int made = spawn(level, core.coreId(), spot, Math.min(room, 1 + level.random.nextInt(2)), level.random);
        // Keeps the cached count current until the next per-second rescan.
        counted += made;
    }

    /** Living creatures within COUNT_RANGE of the point, the colony's own excluded. */
    static int near(ServerLevel level, Vec3 at) {
        double range = COUNT_RANGE;
        // The box is a 48-block cube; the distance filter trims it to the sphere, and only
        // CREATURE mobs count.
        return level.getEntitiesOfClass(Mob.class, AABB.ofSize(at, range * 2, range * 2, range * 2), mob ->
                mob.isAlive() && mob.getType().getCategory() == MobCategory.CREATURE
                        && !PleasantSmell.colonyOwn(mob) && mob.distanceToSqr(at) <= range * range).size();
    }

    private int spawned(ServerLevel level, UUID coreId) {
        // Whole game seconds, so the full-level scan below runs at most once per second.
        long second = level.getGameTime() / 20;
        if (countedAt != second) {
            countedAt = second;
            counted = 0;
            for (Entity entity : level.getAllEntities()) {
                if (entity instanceof Mob mob && mob.isAlive()
                        && mob.getType().getCategory() == MobCategory.CREATURE && spawnedBy(mob, coreId)) {
                    counted++;
                }
            }
        }
        return counted;
    }

    /** A spot near the tree: the column's surface, within worm range, on good ground with two free blocks. */
    @Nullable
    static BlockPos spot(ServerLevel level, CoreBlockEntity core, BlockPos tree, RandomSource random) {
        int range = ColonyCarcasses.wormRange();
        for (int i = 0; i < TRIES; i++) {
            // Uniform in [-range, range]; the disc test below rejects the corners and the 3x3
            // around the trunk.
            int dx = random.nextInt(range * 2 + 1) - range;
            int dz = random.nextInt(range * 2 + 1) - range;
            if (dx * dx + dz * dz > range * range || Math.abs(dx) <= 1 && Math.abs(dz) <= 1) continue;
            BlockPos column = tree.offset(dx, 0, dz);
            if (!level.isPositionEntityTicking(column)) continue;
            // The heightmap gives the first Y above the top motion-blocking non-leaf block, so
            // canopies are never taken as ground.
            BlockPos feet = new BlockPos(column.getX(),
                    level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, column.getX(), column.getZ()),
                    column.getZ());
            // The vertical offset is bounded by the same worm range.
            if (Math.abs(feet.getY() - tree.getY()) > range || !ground(level, core, feet)) continue;
            return feet;
        }
        return null;
    }

    /** Outside the Dome and in build height: a sturdy, dry, natural block under the feet,
        and the feet and head cells free of fluid and collision. */
    public static boolean ground(ServerLevel level, CoreBlockEntity core, BlockPos feet) {
        // The head cell is checked below, so it too must be within build height.
        if (ColonyCarcasses.insideTheDome(core.seat(), feet) || level.isOutsideBuildHeight(feet.above())) return false;
        BlockPos below = feet.below();
        BlockState state = level.getBlockState(below);
        // Waterlogged or fluid ground is refused, as is any block without a sturdy top face.
        if (!state.getFluidState().isEmpty() || !(natural(state))
                || !state.isFaceSturdy(level, below, Direction.UP)) return false;
        for (BlockPos cell : new BlockPos[] {feet, feet.above()}) {
            BlockState there = level.getBlockState(cell);
            // Both the feet and head cells must be free of fluid and collision.
            if (!there.getFluidState().isEmpty() || !there.getCollisionShape(level, cell).isEmpty()) return false;
        }
        return true;
    }

    /** Natural ground: the colony's veins, animal-spawnable blocks, dirt, sand, overworld
        stone, terracotta, gravel or snow blocks. */
    static boolean natural(BlockState state) {
        return state.is(ColonyVeins.TAG) || state.is(BlockTags.ANIMALS_SPAWNABLE_ON)
                || state.is(BlockTags.DIRT) || state.is(BlockTags.SAND)
                || state.is(BlockTags.BASE_STONE_OVERWORLD) || state.is(BlockTags.TERRACOTTA)
                || state.is(Blocks.GRAVEL) || state.is(Blocks.SNOW_BLOCK);
    }

    /** Finalized spawns at the spot from the cell's biome table; returns how many were made. */
    static int spawn(ServerLevel level, UUID coreId, BlockPos feet, int most, RandomSource random) {
        Holder<Biome> biome = level.getBiome(feet);
        // A miasma cell spawns from the Plains table.
        MobSpawnSettings settings = biome.is(ColonyMiasmaBiome.KEY)
                ? level.registryAccess().registryOrThrow(Registries.BIOME).getOrThrow(Biomes.PLAINS)
                        .getMobSettings()
                : biome.value().getMobSettings();
        Optional<MobSpawnSettings.SpawnerData> pick = settings.getMobs(MobCategory.CREATURE)
                .getRandom(random);
        // An empty table falls back to Plains; if that is empty too, nothing spawns.
        if (pick.isEmpty()) pick = level.registryAccess().registryOrThrow(Registries.BIOME)
                .getOrThrow(Biomes.PLAINS).getMobSettings().getMobs(MobCategory.CREATURE).getRandom(random);
        if (pick.isEmpty()) return 0;
        EntityType<?> type = pick.get().type;
        SpawnGroupData group = null;
        int made = 0;
        for (int i = 0; i < most; i++) {
            // Stops at the first type that is not a Mob; mobs already added stay.
            if (!(type.create(level) instanceof Mob mob)) return made;
            // The first mob stands at the block centre, later ones jitter up to 0.3 blocks on each
            // axis.
            mob.moveTo(feet.getX() + 0.5 + (i == 0 ? 0 : (random.nextDouble() * 0.6 - 0.3)), feet.getY(),
                    feet.getZ() + 0.5 + (i == 0 ? 0 : (random.nextDouble() * 0.6 - 0.3)),
                    random.nextFloat() * 360.0F, 0.0F);
            // A blocked mob is never added, but it still uses up one of the tries.
            if (!level.noCollision(mob)) continue;
            // Group data passes from mob to mob, as in a natural group spawn.
            group = EventHooks.finalizeMobSpawn(mob, level, level.getCurrentDifficultyAt(feet), MobSpawnType.NATURAL, group);
            // Stamped before the mob joins the level, so spawned() counts it from its first tick.
            mob.getPersistentData().putUUID(TAG, coreId);
            level.addFreshEntityWithPassengers(mob);
            made++;
            ObriRoMod.LOGGER.debug("Ascended Tree spawn: a {} at {}", type.toShortString(),
                    feet.toShortString());
        }
        return made;
    }
}
