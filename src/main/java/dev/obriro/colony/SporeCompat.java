package dev.obriro.colony;

import dev.obriro.ObriRoMod;
import dev.obriro.block.entity.CoreBlockEntity;
import dev.obriro.config.ColonyConfig;
import dev.obriro.debug.ColonyLens;
import dev.obriro.entity.CoreBargeEntity;
import dev.obriro.entity.CoreBruteEntity;
import dev.obriro.entity.CoreTurretEntity;
import dev.obriro.mixin.AreaEffectCloudPotionAccessor;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.objects.Reference2ByteOpenHashMap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.tags.TagKey;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.AreaEffectCloud;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Compatibility with the Spore mod.
 *
 * <p>Holds which configured blocks are traps, which spore clouds are harmful,
 * which mobs belong to Spore, and how colony units react to infection and
 * marking: stepping out of hazards, retreating to the Core and regrouping
 * with defenders.
 *
 * <p>When there are no configured blocks, no learned spots and no harmful
 * clouds nearby, {@link #hazardsFor} returns {@code null} and callers can
 * skip the hazard checks.
 */
public final class SporeCompat {
    /* Trap kinds, as the map stores them. */
    static final byte NONE = 0;
    /** Ground that costs extra to cross. */
    static final byte BAD = 1;
    /** Dangerous ground worth walking around. */
    static final byte DANGER = 2;
    /** Blocks no route may pass through. */
    static final byte WALL = 3;

    /**
     * Only static helpers; never instantiated.
     */
    private SporeCompat() {
    }

    /** Spore's infection damage type, which is not learned from. */
    private static final ResourceLocation INFECTION_DAMAGE =
            ResourceLocation.fromNamespaceAndPath("spore", "mycelium_overtake");

    /**
     * The lists last used to build kinds, kept only to notice when the config changes.
     */
    private static List<?> seenWalls;
    private static List<?> seenDanger;
    private static List<?> seenBad;
    private static Reference2ByteOpenHashMap<Block> kinds = new Reference2ByteOpenHashMap<>();

    /**
     * Every configured spore block, as a map from the block to its kind.
     *
     * <p>Built from three lists — walls, danger and bad ground — and rebuilt
     * only when one of the lists changes. Only ids that resolve to a real
     * block land here; others are skipped quietly.
     */
    static Reference2ByteOpenHashMap<Block> kinds() {
        List<? extends String> walls = ColonyConfig.strings(ColonyConfig.SPORE_WALL_BLOCKS);
        List<? extends String> danger = ColonyConfig.strings(ColonyConfig.SPORE_DANGER_BLOCKS);
        List<? extends String> bad = ColonyConfig.strings(ColonyConfig.SPORE_BAD_BLOCKS);
        // The seen lists start null, so the first call always builds the map. A list that is the
        // same instance as, or equal to, the last one keeps the old map.
        if (!same(walls, seenWalls) || !same(danger, seenDanger) || !same(bad, seenBad)) {
            Reference2ByteOpenHashMap<Block> fresh = new Reference2ByteOpenHashMap<>();
            /* Least severe first, so a block that ends up on two lists keeps
             * the worse kind. */
            put(fresh, bad, BAD);
            put(fresh, danger, DANGER);
            put(fresh, walls, WALL);
            kinds = fresh;
            seenWalls = walls;
            seenDanger = danger;
            seenBad = bad;
        }
        return kinds;
    }

    /**
     * seen may be null. list.equals(null) is false, so a null seen list always counts as changed.
     */
    private static boolean same(List<?> list, @Nullable List<?> seen) {
        return list == seen || list.equals(seen);
    }

    private static void put(Reference2ByteOpenHashMap<Block> map, List<? extends String> ids, byte kind) {
        for (String id : ids) {
            ResourceLocation location = ResourceLocation.tryParse(id);
            if (location != null) {
                // Ids that do not parse or name no block are skipped. Air is never stored, so no
                // list can turn empty space into a trap.
                BuiltInRegistries.BLOCK.getOptional(location)
                        .filter(block -> block != Blocks.AIR)
                        .ifPresent(block -> map.put(block, kind));
            }
        }
    }

    /** The configured trap kind of a block state, or {@link #NONE}. */
    public static byte kindOf(BlockState state) {
        // A block missing from the map reads as the map's default, 0, which is NONE.
        return kinds().getByte(state.getBlock());
    }

    /** Spore's infection effect as configured, or null when it isn't registered. */
    @Nullable
    static Holder<MobEffect> infection() {
        String id = ColonyConfig.string(ColonyConfig.SPORE_INFECTION_EFFECT);
        // seenInfection starts null, so the first call resolves the id. After that it is looked up
        // again only when the configured id changes, and a null result stays cached until then.
        if (!id.equals(seenInfection)) {
            infection = effect(id);
            seenInfection = id;
        }
        return infection;
    }

    private static String seenInfection;
    private static String seenMarker;
    @Nullable
    private static Holder<MobEffect> infection;
    @Nullable
    private static Holder<MobEffect> marker;

    /** The marker effect as configured, or null when it isn't registered. */
    @Nullable
    static Holder<MobEffect> marker() {
        String id = ColonyConfig.string(ColonyConfig.SPORE_MARKER_EFFECT);
        // Cached the same way as the infection effect.
        if (!id.equals(seenMarker)) {
            marker = effect(id);
            seenMarker = id;
        }
        return marker;
    }

    @Nullable
    private static Holder<MobEffect> effect(String id) {
        ResourceLocation location = ResourceLocation.tryParse(id);
        return location == null ? null
                : BuiltInRegistries.MOB_EFFECT.getHolder(ResourceKey.create(Registries.MOB_EFFECT, location)).orElse(null);
    }

    /**
     * The Spore hazards for one mob: configured blocks resolved to kinds, the
     * spots its Core has learned, and the harmful clouds near it.
     */
    public static final class Hazards {
        private final Reference2ByteOpenHashMap<Block> kinds;
        @Nullable
        private final ColonySporeSpots learned;
        private final List<Cloud> clouds;
        private final float danger;
        private final float bad;
        private final float near;
        private final float cloud;

        Hazards(Reference2ByteOpenHashMap<Block> kinds, @Nullable ColonySporeSpots learned, List<Cloud> clouds) {
            this.kinds = kinds;
            this.learned = learned;
            this.clouds = clouds;
            // Costs are read from the config once per Hazards, so one set of checks sees fixed
            // costs.
            this.danger = (float) ColonyConfig.get(ColonyConfig.SPORE_DANGER_COST);
            this.bad = (float) ColonyConfig.get(ColonyConfig.SPORE_BAD_COST);
            this.near = (float) ColonyConfig.get(ColonyConfig.SPORE_NEAR_COST);
            this.cloud = (float) ColonyConfig.get(ColonyConfig.SPORE_CLOUD_COST);
        }

        /**
         * What a body of the given size costs standing with its feet at
         * {@code x0, y0, z0}: {@code width × depth} columns, from the block
         * under the feet up through {@code height} blocks of body.
         *
         * <p>{@code -1} when any of those blocks is a wall.
         */
        public float bodyCost(BlockGetter level, int x0, int y0, int z0, int width, int height, int depth, boolean withNear) {
            // Costs are not added together: the worst single hazard anywhere under the body sets
            // the cost.
            float cost = 0.0F;
            BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
            for (int i = 0; i < width; i++) {
                for (int k = 0; k < depth; k++) {
                    // j starts at -1 so the block under the feet is included. A 1×2×1 body with
                    // feet at y 64 checks y 63, 64 and 65.
                    for (int j = -1; j < height; j++) {
                        Block block = level.getBlockState(cursor.set(x0 + i, y0 + j, z0 + k)).getBlock();
                        byte kind = kinds.getByte(block);
                        // A wall ends the scan at once. The -1 also skips the cloud check, so
                        // callers always see the wall.
                        if (kind == WALL) {
                            return -1.0F;
                        }
                        if (kind == DANGER) {
                            cost = Math.max(cost, danger);
                        } else if (kind == BAD) {
                            cost = Math.max(cost, bad);
                        }
                        // A learned spot counts as danger only while the same block still stands
                        // there. Once that block is replaced, the spot no longer adds cost.
                        if (learned != null && learned.blockAt(cursor.asLong()) == block) {
                            cost = Math.max(cost, danger);
                        }
                    }
                    /* Danger next to the feet, only while it can still raise the cost. */
                    if (withNear && near > cost && !kinds.isEmpty()) {
                        // Only the four sides at feet height are checked, and only against
                        // configured kinds, so learned spots never add the near cost. WALL ranks
                        // above DANGER, so a wall beside the feet also adds it.
                        for (Direction side : Direction.Plane.HORIZONTAL) {
                            if (kinds.getByte(level.getBlockState(
                                    cursor.set(x0 + i + side.getStepX(), y0, z0 + k + side.getStepZ())).getBlock()) >= DANGER) {
                                cost = Math.max(cost, near);
                                break;
                            }
                        }
                    }
                }
            }
            /* Inside a harmful cloud costs the cloud cost, when that is higher. */
            if (cloud > 0.0F && cost < cloud) {
                // Clouds are tested from the centre of the footprint. For example, width 2 at x0
                // 10 tests x 11.0.
                double x = x0 + width / 2.0;
                double z = z0 + depth / 2.0;
                for (Cloud cloudHere : clouds) {
                    if (cloudHere.covers(x, y0, z, height)) {
                        return cloud;
                    }
                }
            }
            return cost;
        }

        /** {@link #bodyCost} under a body that is already somewhere. */
        public float boxCost(BlockGetter level, AABB box, boolean withNear) {
            int x0 = Mth.floor(box.minX);
            int z0 = Mth.floor(box.minZ);
            // The small nudges keep an edge lying exactly on a block boundary from reaching into
            // the next block. Example: minX 10.2 and maxX 11.0 give one column, and minY 64.0 with
            // maxY 65.8 gives a height of 2. A minY of 63.99999 still floors to 64.
            int y0 = Mth.floor(box.minY + 1.0E-4);
            int x1 = Mth.floor(box.maxX - 1.0E-4);
            int z1 = Mth.floor(box.maxZ - 1.0E-4);
            int y1 = Mth.floor(box.maxY - 1.0E-4);
            return bodyCost(level, x0, y0, z0, x1 - x0 + 1, y1 - y0 + 1, z1 - z0 + 1, withNear);
        }
    }

    /** A harmful cloud: where it hangs and its padded reach. */
    record Cloud(double x, double y, double z, double reach) {
        boolean covers(double atX, int feetY, double atZ, int height) {
            double dx = atX - x;
            double dz = atZ - z;
            // reach already includes one block of padding. Vertically, the feet must be at most
            // one block above the cloud, and the body top at least one block below it.
            return dx * dx + dz * dz <= reach * reach
                    && feetY <= y + 1.0
                    && feetY + height >= y - 1.0;
        }
    }

    /**
     * The hazards to reckon with for a mob, or {@code null} when there are
     * none — no configured blocks, nothing its Core has learned, and no
     * harmful cloud nearby.
     */
    @Nullable
    public static Hazards hazardsFor(Mob mob) {
        Reference2ByteOpenHashMap<Block> kinds = kinds();
        ColonySporeSpots learned = null;
        // anyLearned is checked first, so the Core lookup is skipped while nothing has been
        // learned anywhere.
        if (ColonySporeSpots.anyLearned() && mob instanceof CoreLinked linked
                && mob.level() instanceof ServerLevel level) {
            CoreBlockEntity core = linked.obriRo$getCore(level).orElse(null);
            if (core != null && !core.sporeSpots().isEmpty()) {
                learned = core.sporeSpots();
            }
        }
        List<Cloud> clouds = clouds(mob);
        // Returning null rather than an empty Hazards lets callers skip every cost check.
        if (kinds.isEmpty() && learned == null && clouds.isEmpty()) {
            return null;
        }
        return new Hazards(kinds, learned, clouds);
    }

    /**
     * Whether standing with feet at {@code pos} would put the mob's body in
     * or next to a hazard. The mob's current box is moved to that spot and
     * checked there.
     */
    public static boolean unsafeToStand(Mob mob, BlockPos pos) {
        Hazards hazards = hazardsFor(mob);
        if (hazards == null) {
            return false;
        }
        // The box keeps its size and is shifted so that its bottom centre sits at the bottom
        // centre of pos.
        AABB body = mob.getBoundingBox().move(Vec3.atBottomCenterOf(pos).subtract(mob.position()));
        // Any nonzero cost counts as unsafe, including the -1 of a wall.
        return hazards.boxCost(mob.level(), body, true) != 0.0F;
    }

    /* Area effect clouds seen joining the world, held weakly. Removed ones
     * are dropped when the set is next queried. */
    private static final Set<AreaEffectCloud> CLOUDS = Collections.newSetFromMap(new WeakHashMap<>());

    /** Remembers a cloud that joined the world. */
    public static void cloudJoined(AreaEffectCloud cloud) {
        CLOUDS.add(cloud);
    }

    /**
     * Whether a body is inside a cloud that carries an effect from the
     * configured Spore mod namespace.
     */
    public static boolean inSporeCloud(LivingEntity body) {
        if (CLOUDS.isEmpty()) {
            return false;
        }
        String mod = ColonyConfig.string(ColonyConfig.SPORE_MOD_ID);
        for (AreaEffectCloud cloud : CLOUDS) {
            // Unlike the cost check, this uses the bare radius and allows up to two blocks of
            // height difference either way.
            if (cloud.isRemoved() || cloud.level() != body.level()
                    || Math.abs(cloud.getY() - body.getY()) > 2.0) {
                continue;
            }
            double dx = cloud.getX() - body.getX();
            double dz = cloud.getZ() - body.getZ();
            double r = cloud.getRadius();
            if (dx * dx + dz * dz > r * r) {
                continue;
            }
            for (MobEffectInstance effect : ((AreaEffectCloudPotionAccessor) cloud).obriRo$potionContents().getAllEffects()) {
                // Effects without a registry key never match.
                if (effect.getEffect().unwrapKey()
                        .map(key -> key.location().getNamespace().equals(mod)).orElse(false)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static List<Cloud> clouds(Mob mob) {
        if (CLOUDS.isEmpty()
                || ColonyConfig.get(ColonyConfig.SPORE_CLOUD_COST) <= 0.0) {
            return List.of();
        }
        List<Cloud> near = new ArrayList<>(2);
        Iterator<AreaEffectCloud> iterator = CLOUDS.iterator();
        while (iterator.hasNext()) {
            AreaEffectCloud cloud = iterator.next();
            if (cloud.isRemoved()) {
                // Removed clouds are dropped from the set here through the iterator; inSporeCloud
                // only skips them.
                iterator.remove();
            } else if (cloud.level() == mob.level()
                    /* Only clouds within 48 blocks. */
                    && cloud.distanceToSqr(mob) <= 48.0 * 48.0
                    && harmful(cloud)) {
                // The reach is padded one block beyond the cloud's radius. The 48-block distance
                // is measured in three dimensions.
                near.add(new Cloud(cloud.getX(), cloud.getY(), cloud.getZ(), cloud.getRadius() + 1.0));
            }
        }
        return near;
    }

    /** Whether a cloud carries any harmful effect. */
    private static boolean harmful(AreaEffectCloud cloud) {
        for (MobEffectInstance effect : ((AreaEffectCloudPotionAccessor) cloud).obriRo$potionContents().getAllEffects()) {
            // One harmful effect is enough. Beneficial or neutral effects on their own leave the
            // cloud out.
            if (effect.getEffect().value().getCategory() == MobEffectCategory.HARMFUL) {
                return true;
            }
        }
        return false;
    }

    /** When each body was last logged, so it is logged at most once a minute. */
    private static final Map<LivingEntity, Long> MIASMA_LOGGED = new WeakHashMap<>();

    /**
     * Whether the Miasma keeps Spore's infection off this body.
     *
     * <p>Only when enabled, only while the body breathes inside the
     * {@link ColonyMiasmaBiome#KEY Miasma biome}, and never for Spore mobs or
     * the colony's own.
     */
    public static boolean miasmaBlocks(LivingEntity body, MobEffectInstance effect) {
        if (!(body.level() instanceof ServerLevel level)
                || !ColonyConfig.get(ColonyConfig.MIASMA_BLOCKS_SPORE_INFECTION)) {
            return false;
        }
        Holder<MobEffect> spores = infection();
        if (spores == null || !effect.getEffect().is(spores)
                || sporeMob(body) || PleasantSmell.colonyOwn(body)) {
            return false;
        }
        // The biome is read at the eye position, not at the feet.
        BlockPos breathes = BlockPos.containing(body.getEyePosition());
        if (level.getBiome(breathes).is(ColonyMiasmaBiome.KEY)) {
            long now = level.getGameTime();
            Long last = MIASMA_LOGGED.get(body);
            // 1200 ticks is one minute at 20 ticks a second. A time earlier than the stored one
            // also logs again and restarts the count.
            if (last == null || now - last >= 1200L || now < last) {
                MIASMA_LOGGED.put(body, now);
                ObriRoMod.LOGGER.debug("The Miasma keeps Spore's infection off {} at {}",
                        body.getName().getString(), breathes.toShortString());
            }
            return true;
        }
        return false;
    }

    /**
     * A colony unit hurt by its surroundings learns where that happened.
     *
     * <p>Only damage with no attacker counts, and common causes — falling,
     * drowning, fire, freezing, explosions, suffocation, cramming, starving,
     * wither, magic and the like — are skipped, as are Spore's infection
     * damage and this mod's own damage types.
     */
    public static void hurt(LivingEntity body, DamageSource source) {
        // Damage tied to any entity, direct or indirect, is not learned from.
        if (source.getEntity() != null || source.getDirectEntity() != null
                || !(body instanceof CoreLinked)) {
            return;
        }
        if (source.is(DamageTypeTags.IS_FALL) || source.is(DamageTypeTags.IS_DROWNING)
                || source.is(DamageTypeTags.IS_FIRE) || source.is(DamageTypeTags.IS_FREEZING)
                || source.is(DamageTypeTags.IS_EXPLOSION)
                || source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)
                || source.is(DamageTypes.IN_WALL) || source.is(DamageTypes.CRAMMING)
                || source.is(DamageTypes.STARVE) || source.is(DamageTypes.WITHER)
                || source.is(DamageTypes.MAGIC) || source.is(DamageTypes.DRY_OUT)
                || source.is(DamageTypes.FLY_INTO_WALL)) {
            return;
        }
        ResourceLocation type = source.typeHolder().unwrapKey()
                .map(ResourceKey::location).orElse(null);
        // A damage type with no registry key cannot be named, so it is skipped.
        if (type == null || type.equals(INFECTION_DAMAGE) || type.getNamespace().equals("core_colony")) {
            return;
        }
        learnFrom(body, "hurt (" + type + ")");
    }

    /**
     * A colony unit newly infected with no source entity learns where it was
     * standing.
     */
    public static void effectAdded(LivingEntity body, MobEffectInstance added,
                                   @Nullable MobEffectInstance old, @Nullable Entity source) {
        // An old instance means the effect was only refreshed, not newly added. An effect applied
        // by an entity is not learned from.
        if (old != null || source != null || !(body instanceof CoreLinked)) {
            return;
        }
        Holder<MobEffect> infection = infection();
        if (infection != null && added.is(infection)) {
            learnFrom(body, "newly infected");
        }
    }

    /**
     * Records the unknown blocks inside the body as bad spots for its Core.
     *
     * <p>Nothing happens when learning is off, the body has no Core, or the
     * Core's colony is over.
     */
    static void learnFrom(LivingEntity body, String why) {
        if (!ColonyConfig.get(ColonyConfig.SPORE_LEARN)) {
            return;
        }
        if (!(body instanceof CoreLinked linked) || !(body.level() instanceof ServerLevel level)) {
            return;
        }
        CoreBlockEntity core = linked.obriRo$getCore(level).orElse(null);
        if (core == null || core.colonyOver()) {
            return;
        }
        Reference2ByteOpenHashMap<Block> kinds = kinds();
        // Shrinking the box by a hair keeps out blocks it only touches at a face.
        AABB box = body.getBoundingBox().deflate(1.0E-4);
        boolean changed = false;
        for (BlockPos pos : BlockPos.betweenClosed(
                Mth.floor(box.minX), Mth.floor(box.minY), Mth.floor(box.minZ),
                Mth.floor(box.maxX), Mth.floor(box.maxY), Mth.floor(box.maxZ))) {
            BlockState state = level.getBlockState(pos);
            /* Air, and blocks already configured, are not learned. */
            if (state.isAir() || kinds.getByte(state.getBlock()) != NONE) {
                continue;
            }
            /* Only solid-free, non-replaceable, dry blocks that are not this
             * mod's own. */
            if (state.canBeReplaced() || !state.getFluidState().isEmpty()
                    || !state.getCollisionShape(level, pos).isEmpty()
                    || BuiltInRegistries.BLOCK.getKey(state.getBlock()).getNamespace().equals("core_colony")) {
                continue;
            }
            // learn returns true only for a spot not known before, so only new spots are logged.
            if (core.sporeSpots().learn(pos.immutable(), state.getBlock(), level.getGameTime())) {
                ObriRoMod.LOGGER.info("Core at {}: learned a bad spot at {} ({}): its {} was {} inside it",
                        core.seat().toShortString(), pos.toShortString(),
                        BuiltInRegistries.BLOCK.getKey(state.getBlock()), ColonyLens.shortName(body), why);
            }
            /* Marked changed even when the spot was already known. */
            changed = true;
        }
        // Marks the Core's block entity changed so that the learned spots are saved.
        if (changed) {
            core.setChanged();
        }
    }

    /** Entity type tags from the config, rebuilt when the list changes. */
    private static List<TagKey<EntityType<?>>> tags = List.of();

    /** Whether an entity is a Spore mob, by namespace or tag. Colony units never are. */
    public static boolean sporeMob(Entity entity) {
        // Colony units are excluded first, so no namespace or tag can turn them into Spore mobs.
        if (!(entity instanceof LivingEntity) || entity instanceof CoreLinked) {
            return false;
        }
        if (ColonyConfig.strings(ColonyConfig.SPORE_MOB_NAMESPACES)
                .contains(BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType()).getNamespace())) {
            return true;
        }
        List<? extends String> lines = ColonyConfig.strings(ColonyConfig.SPORE_MOB_TAGS);
        // seenTags starts null, so the first call builds the list. Lines that do not parse are
        // skipped.
        if (!same(lines, seenTags)) {
            List<TagKey<EntityType<?>>> fresh = new ArrayList<>();
            for (String line : lines) {
                ResourceLocation location = ResourceLocation.tryParse(line);
                if (location != null) {
                    fresh.add(TagKey.create(Registries.ENTITY_TYPE, location));
                }
            }
            tags = fresh;
            seenTags = lines;
        }
        for (TagKey<EntityType<?>> tag : tags) {
            if (entity.getType().is(tag)) {
                return true;
            }
        }
        return false;
    }

    private static List<?> seenTags;

    /**
     * Whether a target is a living Spore mob the colony should treat as a
     * threat: not tied, not a thrall, and not on the ignored list.
     */
    public static boolean threat(LivingEntity target) {
        return target.isAlive()
                && sporeMob(target)
                && !ColonyCarry.isTied(target)
                && !ColonyThralls.is(target)
                && !ColonyConfig.strings(ColonyConfig.SPORE_IGNORED_MOBS)
                .contains(BuiltInRegistries.ENTITY_TYPE.getKey(target.getType()).toString());
    }

    /** Infected units pulling back, with the game time they started. */
    private static final Map<Mob, Long> RETREATING = new WeakHashMap<>();

    /** A unit stepping out of a hazard. */
    private static final class Step {
        /** The cell it is heading for, or null while it is still choosing. */
        @Nullable
        BlockPos to;
        /**
         * Game time when the current cell was picked; patience counts from here.
         */
        long since;
        /** When stepping out began. */
        final long started;
        /** Cells given up on: unreachable, or tried without getting there. */
        final LongOpenHashSet letGo = new LongOpenHashSet();

        Step(long started) {
            this.started = started;
        }
    }

    private static final Map<Mob, Step> STEPPING = new WeakHashMap<>();
    /**
     * Game time until which a unit that gave up does not try stepping out again.
     */
    private static final Map<Mob, Long> STEP_RESTS = new WeakHashMap<>();

    /** Where a marked unit regroups (null to hold back), and until when that choice holds. */
    private record Regroup(@Nullable BlockPos to, long until) {}

    private static final Map<Mob, Regroup> REGROUPS = new WeakHashMap<>();

    public static boolean retreating(Mob unit) {
        return RETREATING.containsKey(unit);
    }

    /** Whether the unit is stepping out, retreating or regrouping. */
    public static boolean busy(Mob unit) {
        return STEPPING.containsKey(unit)
                || RETREATING.containsKey(unit)
                || REGROUPS.containsKey(unit);
    }

    /** Whether the body has Spore's infection. False when the effect isn't registered. */
    public static boolean infected(LivingEntity body) {
        Holder<MobEffect> holder = infection();
        return holder != null && body.hasEffect(holder);
    }

    /** Whether the body carries the marker effect. False when the effect isn't registered. */
    public static boolean marked(LivingEntity body) {
        Holder<MobEffect> holder = marker();
        return holder != null && body.hasEffect(holder);
    }

    /**
     * An estimate of the damage the infection has yet to deal: its remaining
     * duration over the tick interval, which shrinks with the amplifier.
     * {@link Float#MAX_VALUE} for an infinite one.
     */
    public static float damageToCome(LivingEntity body) {
        Holder<MobEffect> holder = infection();
        MobEffectInstance effect = holder == null ? null : body.getEffect(holder);
        if (effect == null) {
            return 0.0F;
        }
        if (effect.isInfiniteDuration()) {
            return Float.MAX_VALUE;
        }
        // The infection is taken to strike every 80 ticks, halving with each amplifier step down
        // to a floor of 10. Amplifier 0 gives 80, 1 gives 40, and 3 or more gives 10. The cap of 7
        // keeps the shift small. Example: 400 ticks left at amplifier 1 gives 400 / 40 = 10.
        int every = Math.max(10, 80 >> Math.min(effect.getAmplifier(), 7));
        return (float) effect.getDuration() / every;
    }

    /**
     * Lets a unit react to Spore this tick; true when it did and its other
     * goals should wait.
     *
     * <p>First it steps out of any hazard it stands in. An infected unit that
     * stands to lose enough of its health retreats — to healing ground, or to
     * its Core. A marked unit regroups with a defender away from the Core.
     */
    public static boolean react(Mob unit, ServerLevel level) {
        // Stepping out comes before anything else. A unit in a trap neither retreats nor regroups
        // until it is out or has given up.
        if (stepOut(unit, level)) {
            return true;
        }
        boolean infected = infected(unit);
        boolean marked = marked(unit);
        if (!infected) {
            // Retreat and regroup state end as soon as the matching effect is gone, whatever else
            // happens this tick.
            RETREATING.remove(unit);
        }
        if (!marked) {
            REGROUPS.remove(unit);
        }
        if (!infected && !marked) {
            return false;
        }
        CoreBlockEntity core = unit instanceof CoreLinked linked
                ? linked.obriRo$getCore(level).orElse(null) : null;
        // Example: with a retreat share of 0.5 and 20 health, a unit starts retreating once 10 or
        // more damage is still to come.
        if (core != null && !core.colonyOver()) {
            /* Once retreating, it keeps retreating while infected. */
            if (infected && (RETREATING.containsKey(unit)
                    || damageToCome(unit) >= ColonyConfig.get(ColonyConfig.SPORE_RETREAT_SHARE) * unit.getHealth())) {
                // putIfAbsent keeps the first start time across repeated ticks.
                RETREATING.putIfAbsent(unit, level.getGameTime());
                unit.setTarget(null);
                if (marked) {
                    /* Infected and marked: regroup, even near the Core. */
                    return regroup(unit, level, core, true);
                }
                if (ColonyBiomass.seekHealingGround(unit, core, null, 0.0)) {
                    return true;
                }
                /* Otherwise head for the Core and wait there. */
                BlockPos home = core.seat();
                double radius = ColonyConfig.get(ColonyConfig.SPORE_HOME_RADIUS);
                if (unit.distanceToSqr(Vec3.atCenterOf(home)) <= radius * radius) {
                    if (!unit.getNavigation().isDone()) {
                        unit.getNavigation().stop();
                    }
                    UnitMind.think(unit, "Infected: waiting it out at the Core", home);
                } else {
                    walkTo(unit, home);
                    UnitMind.think(unit, "Infected: pulling back to the Core instead of fighting on", home);
                }
                return true;
            }
            /* Marked only: regroup while it has no target. */
            if (marked && unit.getTarget() == null) {
                return regroup(unit, level, core, false);
            }
            return false;
        }
        /* No Core, or its colony is over: nothing to retreat to. */
        RETREATING.remove(unit);
        return false;
    }

    private static void walkTo(Mob unit, BlockPos to) {
        // Besides when idle, the path is renewed every 40 ticks. Adding the entity id spreads
        // these renewals so units do not all repath on the same tick.
        if (unit.getNavigation().isDone() || (unit.tickCount + unit.getId()) % 40 == 0) {
            unit.getNavigation().moveTo(to.getX() + 0.5, to.getY(), to.getZ() + 0.5, 1.2);
        }
    }

    /** {@link #stepOut(Mob, ServerLevel, long, boolean)} at the current time, looking every ten ticks. */
    private static boolean stepOut(Mob unit, ServerLevel level) {
        // The same staggering by entity id, on a ten-tick beat.
        return stepOut(unit, level, level.getGameTime(), (unit.tickCount + unit.getId()) % 10 == 0);
    }

    /**
     * Walks a unit out of a hazard it stands in; true while it is doing so.
     *
     * <p>New cells are only looked for on a {@code beat}. A cell that takes
     * too long or can't be reached is given up on and another is picked; when
     * nothing can be reached, or stepping out takes too long overall, the unit
     * gives up and rests before trying again.
     */
    public static boolean stepOut(Mob unit, ServerLevel level, long now, boolean beat) {
        Step step = STEPPING.get(unit);
        // Between beats, a unit that is not already stepping out returns without computing any
        // hazards.
        if (step == null && !beat) {
            return false;
        }
        Long rest = STEP_RESTS.get(unit);
        if (rest != null) {
            if (now < rest) {
                return false;
            }
            STEP_RESTS.remove(unit);
        }
        Hazards hazards = hazardsFor(unit);
        float here = hazards == null ? 0.0F : hazards.boxCost(level, unit.getBoundingBox(), false);
        // A zero cost means the body touches no hazard, so any step under way ends. A positive
        // cost with no step under way and the navigation still busy leaves the unit on its own
        // walk. Only a wall, whose cost is -1, interrupts a unit that is already heading
        // somewhere.
        if (here == 0.0F || (here > 0.0F && step == null && !unit.getNavigation().isDone())) {
            STEPPING.remove(unit);
            return false;
        }
        // Seconds are turned into ticks at 20 a second. The same length is also used as the rest
        // after giving up.
        long giveUp = Math.round(ColonyConfig.get(ColonyConfig.SPORE_STEP_OUT_GIVE_UP_SECONDS) * 20.0);
        if (step == null) {
            step = new Step(now);
            STEPPING.put(unit, step);
        } else if (now - step.started >= giveUp) {
            return giveUpStepping(unit, now, giveUp, "stepping out too long");
        }
        long patience = Math.round(ColonyConfig.get(ColonyConfig.SPORE_STEP_OUT_SECONDS) * 20.0);
        // Stuck means the chosen cell was not reached within the patience, or the navigation
        // stopped before getting there.
        boolean stuck = step.to != null && (now - step.since >= patience || unit.getNavigation().isDone());
        // With no cell chosen, a look waits for the beat. With a cell chosen, a look happens only
        // when stuck: a timed-out cell is dropped at once, but an idle navigation waits for the
        // next beat.
        if (step.to == null ? beat : stuck && (beat || now - step.since >= patience)) {
            if (step.to != null) {
                step.letGo.add(step.to.asLong());
            }
            step.to = null;
            BlockPos origin = unit.blockPosition();
            List<BlockPos> cells = new ArrayList<>();
            // Candidates lie within three blocks sideways and one block up or down of the unit's
            // block, 7 × 3 × 7 cells in all.
            for (BlockPos pos : BlockPos.betweenClosed(origin.offset(-3, -1, -3), origin.offset(3, 1, 3))) {
                if (!step.letGo.contains(pos.asLong())
                        && CoreMovement.canStandForWork(unit, pos)) {
                    cells.add(pos.immutable());
                }
            }
            if (cells.isEmpty()) {
                return giveUpStepping(unit, now, giveUp, "no safe cell it can get to");
            }
            /* Nearest first, ties broken by position, then probe a fixed number
             * of routes and take the shortest that reaches its cell. */
            cells.sort(Comparator.<BlockPos>comparingDouble(spot -> unit.distanceToSqr(Vec3.atBottomCenterOf(spot)))
                                         .thenComparingLong(BlockPos::asLong));
            int routes = ColonyConfig.get(ColonyConfig.SPORE_STEP_OUT_ROUTES_PER_LOOK);
            Path best = null;
            for (int i = 0; i < Math.min(routes, cells.size()); i++) {
                BlockPos cell = cells.get(i);
                /* Zero: the route has to end on the safe cell itself. */
                Path route = unit.getNavigation().createPath(cell, 0);
                if (route == null || !route.canReach()) {
                    /* Unreachable: not tried again this time round. */
                    step.letGo.add(cell.asLong());
                    continue;
                }
                // The comparison is strict, so among routes of equal length the earlier, nearer
                // cell wins.
                if (best == null || route.getNodeCount() < best.getNodeCount()) {
                    best = route;
                    step.to = cell;
                }
            }
            if (best != null) {
                // since is reset only when a route is taken, so patience counts from this choice.
                step.since = now;
                unit.getNavigation().moveTo(best, 1.2);
            }
            if (step.to == null && cells.size() <= routes) {
                /* Every candidate cell was probed and none can be reached.
                 * With more cells than were probed, the next look tries the rest. */
                return giveUpStepping(unit, now, giveUp, "no safe cell it can get to");
            }
        }
        // step.to can still be null here when every probed cell was unreachable but unprobed cells
        // remain. The unit stays in the stepping state and looks again on the next beat.
        UnitMind.think(unit, "Stepping out of a trap", step.to);
        return true;
    }

    private static boolean giveUpStepping(Mob unit, long now, long rest, String why) {
        STEPPING.remove(unit);
        // The rest lasts as long as the overall give-up time. Returning false lets the unit's
        // other goals run.
        STEP_RESTS.put(unit, now + rest);
        UnitMind.think(unit, "Gave up stepping out of a trap (" + why + "): carrying on", null);
        return false;
    }

    /** The cell the unit is stepping out to, or null. */
    @Nullable
    public static BlockPos steppingTo(Mob unit) {
        Step step = STEPPING.get(unit);
        return step == null ? null : step.to;
    }

    /** Clears a unit's stepping state and rest, for tests. */
    public static void forgetSteppingForTests(Mob unit) {
        STEPPING.remove(unit);
        STEP_RESTS.remove(unit);
    }

    private static boolean regroup(Mob unit, ServerLevel level, CoreBlockEntity core, boolean retreat) {
        /* A marked unit already far enough from the Core is left alone;
         * a retreating one regroups wherever it is. */
        double keepAway = ColonyConfig.get(ColonyConfig.SPORE_MARKED_CORE_KEEP_AWAY);
        Vec3 heart = Vec3.atCenterOf(core.seat());
        // Distances are compared squared, so the keep-away distance is squared too.
        if (!retreat && unit.distanceToSqr(heart) < keepAway * keepAway) {
            return false;
        }
        long now = level.getGameTime();
        Regroup regroup = REGROUPS.get(unit);
        // A new choice is made on the first call and whenever the last one has expired.
        if (regroup == null || now >= regroup.until()) {
            double range = ColonyConfig.get(ColonyConfig.SPORE_MARKED_REGROUP_RANGE);
            Mob best = null;
            double bestDistance = Double.MAX_VALUE;
            // Only brutes, barges and turrets of the same Core count. Marked or retreating ones
            // are left out, as are any within the keep-away distance of the Core.
            for (Mob other : level.getEntitiesOfClass(Mob.class,
                    unit.getBoundingBox().inflate(range),
                    candidate -> candidate != unit && candidate.isAlive()
                            && (candidate instanceof CoreBruteEntity || candidate instanceof CoreBargeEntity
                            || candidate instanceof CoreTurretEntity)
                            && ((CoreLinked) candidate).obriRo$getCore(level).orElse(null) == core
                            && !marked(candidate) && !retreating(candidate)
                            && candidate.distanceToSqr(heart) >= keepAway * keepAway)) {
                double distance = other.distanceToSqr(unit);
                if (distance < bestDistance) {
                    bestDistance = distance;
                    best = other;
                }
            }
            // The defender's block position is taken at the moment of choosing and held for 20
            // ticks. With no defender in range, the unit holds back.
            regroup = new Regroup(best == null ? null : best.blockPosition(), now + 20);
            REGROUPS.put(unit, regroup);
        }
        String why = retreat ? "Infected and marked" : "Marked";
        if (regroup.to() == null) {
            if (!unit.getNavigation().isDone()) {
                unit.getNavigation().stop();
            }
            UnitMind.think(unit, why + ": holding back, away from the Core", null);
        } else if (unit.distanceToSqr(Vec3.atBottomCenterOf(regroup.to())) <= 9.0) {
            /* Within three blocks of the defender: stop there. */
            if (!unit.getNavigation().isDone()) {
                unit.getNavigation().stop();
            }
            UnitMind.think(unit, why + ": staying by a defender", regroup.to());
        } else {
            walkTo(unit, regroup.to());
            UnitMind.think(unit, why + ": regrouping with a defender, away from the Core", regroup.to());
        }
        return true;
    }

    /** Where the unit is regrouping, or null. */
    @Nullable
    public static BlockPos regroupingTo(Mob unit) {
        Regroup regroup = REGROUPS.get(unit);
        return regroup == null ? null : regroup.to();
    }
}
