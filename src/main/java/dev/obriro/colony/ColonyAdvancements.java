package dev.obriro.colony;

import dev.obriro.ObriRoMod;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Grants Core Colony's advancements: directly from game events, and from periodic proximity and
 * line-of-sight checks run in {@link #tick}.
 */
public final class ColonyAdvancements {
    private ColonyAdvancements() {}

    public static final String GROWTH = "growth";
    public static final String GOOP = "goop";
    public static final String SHIELDS_UP = "shields_up";
    public static final String BLAST_PROOF = "blast_proof";
    public static final String FINDERS_KEEPERS = "finders_keepers";
    public static final String BLAST_SITE = "blast_site";
    public static final String ASCENSION = "ascension";
    public static final String SOMETHING_FROM_ANOTHER_WORLD = "something_from_another_world";
    public static final List<String> ALL = List.of(GROWTH, GOOP, SHIELDS_UP, BLAST_PROOF,
        FINDERS_KEEPERS, BLAST_SITE, ASCENSION, SOMETHING_FROM_ANOTHER_WORLD);
    /** The criterion name each of these advancements is granted through. */
    public static final String CRITERION = "granted";

    public static final String NEW_INFESTATION = "new_infestation";

    public static final String PHASE_ROOTING = "phase_rooting";
    public static final String PHASE_BUDDING = "phase_budding";
    public static final String PHASE_AWAKENING = "phase_awakening";
    public static final String PHASE_REVELATION = "phase_revelation";
    public static final String PHASE_HATCHING = "phase_hatching";
    public static final String PHASE_SPREADING = "phase_spreading";
    public static final String PHASE_SEEDING = "phase_seeding";
    public static final String SEEN_GARDENER = "seen_gardener";
    public static final String SEEN_WORM = "seen_worm";
    public static final String SEEN_MITE = "seen_mite";
    public static final String SEEN_ASCENDED_TREE = "seen_ascended_tree";
    public static final String SEEN_THRALL = "seen_thrall";
    public static final String SEEN_SUBCORE = "seen_subcore";
    public static final String SEEN_VINE = "seen_vine";
    public static final String SEEN_GUARDIAN = "seen_guardian";
    public static final String MADNESS = "madness";
    public static final String SEEDED = "seeded";
    public static final String HEART_HURT = "heart_hurt";
    public static final String VEIN_ANGER = "vein_anger";
    public static final String POD_FOUND = "pod_found";
    public static final String CAPSULE = "capsule";
    public static final String PHASE_FLOWERING = "phase_flowering";

    /** The chain of advancements, in order. */
    public static final List<String> SPINE = List.of(PHASE_ROOTING, PHASE_BUDDING, PHASE_AWAKENING,
        PHASE_REVELATION, PHASE_HATCHING, PHASE_SPREADING, PHASE_SEEDING, SEEN_GARDENER, SEEN_WORM,
        SEEN_MITE, SEEN_ASCENDED_TREE, SEEN_THRALL, SEEN_SUBCORE, SEEN_VINE, SEEN_GUARDIAN, MADNESS,
        SEEDED, HEART_HURT, VEIN_ANGER, POD_FOUND, CAPSULE, PHASE_FLOWERING);

    /** The phase advancements, indexed by phase number minus one; null where a phase grants none here. */
    public static final List<String> PHASES = java.util.Collections.unmodifiableList(java.util.Arrays.asList(
        PHASE_ROOTING, null, PHASE_AWAKENING, PHASE_REVELATION, PHASE_HATCHING, PHASE_SPREADING,
        PHASE_SEEDING, null, PHASE_FLOWERING));
    /** How close a player must be to a core to be granted its phase advancement. */
    public static final int PHASE_RANGE = 200;

    /** How close a creature must be to count as seen, and how often (in ticks) that is checked. */
    public static final int SEEN_RANGE = 24;
    public static final int SEEN_EVERY = 40;

    /** How far the sight checks look, and how often (in ticks) they run. */
    public static final int SIGHT_RANGE = 32;
    public static final int SIGHT_EVERY = 20;
    /** Half-angle, in degrees, of the view cone used by {@link #inView}. */
    public static final double SIGHT_HALF_ANGLE = 35.0;
    /** How many of the nearest visible dome cells get a line-of-sight raycast. */
    public static final int MOST_SIGHT_LINES = 32;

    public static final int HEARD_RANGE = 128;

    /** How close to a growth burst a player must stand for it to count as seen. */
    public static final int GROWTH_RANGE = 16;
    /** Half-angle, in degrees, of the view cone used by {@link #looksToward}. */
    public static final double GROWTH_HALF_ANGLE = 45.0;

    /** Beyond this distance from a core, the crash-site and loot checks are skipped. */
    public static final int NEAR_RANGE = 128;

    /** How close to a crashed core a player must come for {@link #BLAST_SITE}. */
    public static final int BLAST_SITE_RANGE = 16;

    public static ResourceLocation id(String name) {
        return ObriRoMod.id(name);
    }

    /** Grants the advancement's criterion unless the player already has it. */
    public static void award(ServerPlayer player, String name) {
        // Without a server there is no advancement registry to look the advancement up in.
        if (player.getServer() == null) return;
        AdvancementHolder holder = player.getServer().getAdvancements().get(id(name));
        // A missing advancement is logged and skipped rather than thrown, so one missing file does
        // not stop the other grants.
        if (holder == null) {
            ObriRoMod.LOGGER.warn("The advancement {} is missing", id(name));
            return;
        }
        // getOrStartProgress creates a progress record if the player has none, so this check never
        // meets a null.
        if (!player.getAdvancements().getOrStartProgress(holder).isDone()) {
            player.getAdvancements().award(holder, CRITERION);
        }
    }

    /** Grants the root advancement of the chapter. */
    public static void awardRoot(ServerPlayer player) {
        AdvancementHolder root = player.getServer() == null ? null
            : player.getServer().getAdvancements().get(dev.obriro.colony.NaturalArrival.ADVANCEMENT);
        if (root != null && !player.getAdvancements().getOrStartProgress(root).isDone()) {
            // The root advancement is granted through its own "arrived" criterion, not CRITERION.
            player.getAdvancements().award(root, "arrived");
        }
    }

    /** The advancement a phase grants, or null if it grants none. */
    public static @org.jetbrains.annotations.Nullable String phaseAdvancement(ColonyPhase phase) {
        // Phase numbers 1 to 9 map to PHASES indexes 0 to 8. Phase 2 maps to index 1, which holds
        // null, so budding is granted by the sight check in sights instead. Numbers outside 1 to 9
        // also give null.
        return phase.number() >= 1 && phase.number() <= PHASES.size()
            ? PHASES.get(phase.number() - 1) : null;
    }

    /** A core reached a new phase: every player within {@link #PHASE_RANGE} gets its advancement. */
    public static void phaseReached(ServerLevel level, dev.obriro.block.entity.CoreBlockEntity core) {
        String rung = phaseAdvancement(core.phase());
        if (rung == null) return;
        for (ServerPlayer player : level.players()) {
            if (player.isSpectator()) continue;
            // Compared squared, so no square root is taken; 200 is PHASE_RANGE.
            if (core.seat().distToCenterSqr(player.position()) <= PHASE_RANGE * PHASE_RANGE) {
                award(player, rung);
            }
        }
    }

    /** A player was given the colony's growth effect or its insanity. */
    public static void effectAdded(net.minecraft.world.entity.LivingEntity body,
                                   net.minecraft.world.effect.MobEffectInstance effect) {
        if (!(body instanceof ServerPlayer player)) return;
        if (effect.getEffect().is(CoreMustGrow.EFFECT)) award(player, SEEDED);
        if (effect.getEffect().is(dev.obriro.colony.ColonyInsanity.EFFECT)) award(player, MADNESS);
    }

    /** A player got caught in a web. */
    public static void caughtInWeb(ServerPlayer player) {
        if (!has(player, SEEN_GUARDIAN)) award(player, SEEN_GUARDIAN);
    }

    /** A meteor landed: every player within 128 blocks of the impact gets the advancement. */
    public static void meteorFell(ServerLevel level, Vec3 impact) {
        for (ServerPlayer player : level.players()) {
            if (player.isSpectator()) continue;
            // Squared comparison against a 128-block radius.
            if (player.position().distanceToSqr(impact) <= 128.0 * 128.0) {
                award(player, SOMETHING_FROM_ANOTHER_WORLD);
            }
        }
    }

    public static void podFound(net.minecraft.server.level.ServerPlayer player) {
        award(player, POD_FOUND);
    }

    public static void capsuleOpened(net.minecraft.server.level.ServerPlayer player) {
        award(player, CAPSULE);
    }

    /** Whether the player has already completed the advancement. */
    public static boolean has(ServerPlayer player, String name) {
        AdvancementHolder holder = player.getServer() == null ? null
            : player.getServer().getAdvancements().get(id(name));
        return holder != null && player.getAdvancements().getOrStartProgress(holder).isDone();
    }

    /**
     * A growth burst happened: granted to players within {@link #GROWTH_RANGE} of it who look
     * towards its middle and have a clear line of sight to it.
     */
    public static void growthBurst(ServerLevel level, Vec3 weapon, Vec3 core) {
        for (ServerPlayer player : level.players()) {
            if (player.isSpectator()) {
                continue;
            }
            // GROWTH_RANGE is measured from the weapon, while the view cone and the raycast aim at
            // the core.
            if (player.position().distanceTo(weapon) > ColonyAdvancements.GROWTH_RANGE
                || !ColonyAdvancements.looksToward(player, core)
                || !ColonyAdvancements.clearSight(level, player.getEyePosition(), core, pos -> false)) {
                continue;
            }
            award(player, GROWTH);
        }
    }

    /** Whether the point lies within {@link #GROWTH_HALF_ANGLE} of the player's view direction. */
    public static boolean looksToward(ServerPlayer player, Vec3 world) {
        Vec3 eye = player.getEyePosition();
        Vec3 toward = world.subtract(eye);
        // A point within about 0.001 blocks of the eye cannot be normalised, so it counts as in
        // view.
        if (toward.lengthSqr() < 1.0e-6) {
            return true;
        }
        Vec3 look = player.getViewVector(1.0F);
        // For unit vectors the dot product is the cosine of the angle between them. cos 45° ≈
        // 0.707, so anything at least that aligned is in view.
        return look.dot(toward.normalize()) >= Math.cos(Math.toRadians(GROWTH_HALF_ANGLE));
    }

    /** A living thing was hit by a bolt, facing it with a shield and/or taking the damage. */
    public static void boltHit(LivingEntity body, boolean onFront, boolean hurt) {
        if (!(body instanceof ServerPlayer player)) return;
        if (onFront) award(player, SHIELDS_UP);
        // Only a player wearing Blast Protection earns this.
        if (hurt) {
            // Both lookups throw rather than return null if Blast Protection is missing from the
            // registry.
            var enchantments = player.level().registryAccess()
                .registryOrThrow(net.minecraft.core.registries.Registries.ENCHANTMENT);
            net.minecraft.core.Holder<net.minecraft.world.item.enchantment.Enchantment> solution =
                enchantments.getHolderOrThrow(net.minecraft.world.item.enchantment.Enchantments.BLAST_PROTECTION);
            if (net.minecraft.world.item.enchantment.EnchantmentHelper.getEnchantmentLevel(solution, player) > 0) {
                award(player, BLAST_PROOF);
            }
        }
    }

    /** Runs the periodic seen, sight and proximity checks. */
    public static void tick(ServerLevel level) {
        long time = level.getGameTime();
        for (ServerPlayer player : level.players()) {
            if (player.isSpectator()) continue;
            // Offset by the player's id so players are not all checked on the same tick.
            if ((time + player.getId()) % SEEN_EVERY == 0L) {
                ColonyAdvancements.seen(level, player);
            }
            if ((time + player.getId()) % SIGHT_EVERY == 0L) {
                ColonyAdvancements.sights(level, player);
            }
        }
        // The per-core distance checks run once a second.
        if (time % 20L != 0L) return;
        java.util.List<dev.obriro.block.entity.CoreBlockEntity> active = dev.obriro.colony.LoadedCoreIndex.loaded(level);
        if (active.isEmpty()) return;
        for (ServerPlayer player : level.players()) {
            if (player.isSpectator()) continue;
            for (dev.obriro.block.entity.CoreBlockEntity core : active) {
                // The square root is taken once per core so the plain distance can be compared
                // against three ranges.
                double reach = Math.sqrt(core.seat().distToCenterSqr(player.position()));
                String rung = phaseAdvancement(core.phase());
                // A colony that is over no longer grants its phase advancement.
                if (rung != null && reach <= ColonyAdvancements.PHASE_RANGE && !core.colonyOver()) {
                    award(player, rung);
                }
                // PHASE_RANGE (200) is larger than NEAR_RANGE (128), so the phase grant has to
                // come before this skip.
                if (reach > ColonyAdvancements.NEAR_RANGE) {
                    continue;
                }
                if (core.crashSite() && reach <= ColonyAdvancements.BLAST_SITE_RANGE) {
                    award(player, BLAST_SITE);
                }
                // The check short-circuits, so settleOwed is not asked once the colony is over.
                // FINDERS_KEEPERS is granted only when it returns true.
                if (core.colonyOver() || !core.structureLoot().settleOwed(core, player.getUUID())) {
                    continue;
                }
                award(player, FINDERS_KEEPERS);
            }
        }
    }

    /** The seen advancement this entity counts for, or null if none. */
    private static @org.jetbrains.annotations.Nullable String seenKind(Entity entity) {
        if (entity instanceof dev.obriro.entity.CoreWorkerEntity
            || entity instanceof dev.obriro.entity.CoreBargeEntity
            || entity instanceof dev.obriro.entity.CoreBruteEntity) return SEEN_GARDENER;
        if (entity instanceof dev.obriro.entity.CoreWormEntity || entity instanceof dev.obriro.entity.CoreWormPart) return SEEN_WORM;
        if (entity instanceof dev.obriro.entity.CoreMiteEntity) return SEEN_MITE;
        if (entity instanceof dev.obriro.entity.InfectedCarcassEntity) return SEEN_ASCENDED_TREE;
        if (entity instanceof dev.obriro.entity.CoreSubCoreEntity) return SEEN_SUBCORE;
        if (dev.obriro.colony.ColonyThralls.is(entity)) return SEEN_THRALL;
        return null;
    }

    /** Every advancement {@link #seen} checks for in its entity scan. */
    private static final List<String> SEEN_KINDS = List.of(SEEN_GARDENER, SEEN_WORM, SEEN_MITE,
        SEEN_ASCENDED_TREE, SEEN_SUBCORE, SEEN_THRALL);

    /**
     * Grants the seen advancements for visible creatures nearby, and the root advancement once the
     * player has a clear view of a nearby core.
     */
    public static void seen(ServerLevel level, ServerPlayer player) {
        // Working only from the kinds still missing skips the scan entirely once all are held, and
        // ends it as soon as the last is found.
        java.util.Set<String> missing = new java.util.HashSet<>();
        for (String kind : SEEN_KINDS) if (!has(player, kind)) missing.add(kind);
        // This is SEEN_RANGE squared. The inflated bounding box is a cube, so this distance check
        // trims its corners.
        final double reach = SEEN_RANGE * SEEN_RANGE;
        if (!missing.isEmpty()) for (Entity entity : level.getEntities(player, player.getBoundingBox().inflate(SEEN_RANGE), Entity::isAlive)) {
            if (missing.isEmpty()) break;
            String kind = seenKind(entity);
            if (kind == null || !missing.contains(kind)) continue;
            // Invisible creatures never count, and neither do creatures hidden by blocks.
            if (entity.isInvisible() || entity.distanceToSqr(player.getEyePosition()) > reach || !player.hasLineOfSight(entity)) {
                continue;
            }
            award(player, kind);
            missing.remove(kind);
        }
        // Once the player has NEW_INFESTATION, the core-view scan is skipped.
        if (has(player, NEW_INFESTATION)) return;
        Vec3 eye = player.getEyePosition();
        for (var core : dev.obriro.colony.LoadedCoreIndex.loaded(level)) {
            Vec3 centre = Vec3.atCenterOf(core.seat());
            // Only cores whose centre is within 24 blocks of the eye are raycast to.
            if (centre.distanceToSqr(eye) > 24.0 * 24.0) continue;
            BlockPos seat = core.seat();
            // The core itself and its shell and mesh do not block the view of it.
            if (clearSight(level, eye, centre, pos -> pos.equals(seat)
                    || level.getBlockState(pos).is(dev.obriro.registry.ModBlocks.CORE_SHELL)
                    || level.getBlockState(pos).is(dev.obriro.registry.ModBlocks.CORE_MESH))) {
                awardRoot(player);
                // One core in view is enough; the remaining cores are not checked.
                return;
            }
        }
    }

    /** Runs the sight checks: a guardian in view, and a core's dome in view. */
    public static void sights(ServerLevel level, ServerPlayer player) {
        if (!has(player, SEEN_GUARDIAN)) {
            for (dev.obriro.entity.CoreGuardianEntity creature : level.getEntitiesOfClass(dev.obriro.entity.CoreGuardianEntity.class,
                player.getBoundingBox().inflate(SIGHT_RANGE), Entity::isAlive)) {
                // One guardian in view is enough, so the scan stops at the first.
                if (seesGuardian(player, creature)) { award(player, SEEN_GUARDIAN); break; }
            }
        }
        // The ownership check comes first so the dome scan and its raycasts run only while budding
        // is still missing.
        if (!has(player, PHASE_BUDDING) && seesShell(level, player)) award(player, PHASE_BUDDING);
    }

    /** Whether the point lies within {@link #SIGHT_HALF_ANGLE} of the player's view direction. */
    public static boolean inView(ServerPlayer player, Vec3 point) {
        Vec3 toward = point.subtract(player.getEyePosition());
        if (toward.lengthSqr() < 1.0e-6) return true;
        return player.getViewVector(1.0F).dot(toward.normalize())
            >= Math.cos(Math.toRadians(SIGHT_HALF_ANGLE));
    }

    /** Whether the player can see the guardian: alive, not lying in wait, within 32 blocks, in view and in line of sight. */
    public static boolean seesGuardian(ServerPlayer player, dev.obriro.entity.CoreGuardianEntity creature) {
        // A guardian lying in wait or invisible is never counted as seen.
        if (!creature.isAlive() || creature.lyingInWait() || creature.isInvisible()) return false;
        Vec3 body = creature.getBoundingBox().getCenter();
        // 32 is SIGHT_RANGE, squared.
        if (body.distanceToSqr(player.getEyePosition()) > SIGHT_RANGE * SIGHT_RANGE) return false;
        return inView(player, body) && player.hasLineOfSight(creature);
    }

    /** Whether the block is part of a core's dome: shell, glow pod or mesh. */
    private static boolean domeBlock(BlockState state) {
        return state.is(dev.obriro.registry.ModBlocks.CORE_SHELL)
            || state.is(dev.obriro.registry.ModBlocks.GLOW_POD)
            || state.is(dev.obriro.registry.ModBlocks.CORE_MESH);
    }

    /** Cached dome wall cells per core position; cleared once it holds more than 64 cores. */
    private static final Map<BlockPos, List<BlockPos>> SHELL_CELLS = new HashMap<>();

    private static List<BlockPos> shellCells(BlockPos core) {
        // The cache is cleared before the new entry is added, so it holds at most 65 cores.
        if (SHELL_CELLS.size() > 64) {
            SHELL_CELLS.clear();
        }
        // The key is made immutable so a mutable position changed later cannot break its lookup.
        return SHELL_CELLS.computeIfAbsent(core.immutable(), ColonyDome::wallCells);
    }

    /**
     * Whether the player can see any dome block of a core within 42 blocks: the nearest
     * {@link #MOST_SIGHT_LINES} loaded dome cells in view and within 32 blocks are raycast to.
     */
    public static boolean seesShell(ServerLevel level, ServerPlayer player) {
        Vec3 eye = player.getEyePosition();
        double reach = SIGHT_RANGE * SIGHT_RANGE;
        double onShell = 42.0 * 42.0;
        List<net.minecraft.core.BlockPos> face = new ArrayList<>();
        for (var core : dev.obriro.colony.LoadedCoreIndex.loaded(level)) {
            // Only cores within 42 blocks are scanned; their cells must then lie within 32 blocks
            // of the eye.
            if (Vec3.atCenterOf(core.seat()).distanceToSqr(eye) > onShell) continue;
            for (var at : shellCells(core.seat())) {
                Vec3 cell = Vec3.atCenterOf(at);
                if (cell.distanceToSqr(eye) > reach) continue;
                // The load check comes before the block is read, so cells in unloaded chunks are
                // skipped.
                if (level.isLoaded(at) && inView(player, cell)
                    && domeBlock(level.getBlockState(at))) face.add(at);
            }
        }
        // Nearest first, so the limited raycasts go to the most likely cells.
        face.sort(java.util.Comparator.comparingDouble(p -> Vec3.atCenterOf(p).distanceToSqr(eye)));
        // At most MOST_SIGHT_LINES raycasts per check, however many cells are in view.
        for (int i = 0; i < Math.min(MOST_SIGHT_LINES, face.size()); i++) {
            // Every dome block is ignored, so the ray reaches the target cell unless some non-dome
            // block stands in the way.
            if (clearSight(level, eye, Vec3.atCenterOf(face.get(i)), pos -> domeBlock(level.getBlockState(pos)))) return true;
        }
        return false;
    }

    /**
     * Raycast from one point to another by visual shapes. Positions the predicate accepts are
     * skipped; unloaded positions count as blocking.
     */
    public static boolean clearSight(Level level, Vec3 from, Vec3 to, java.util.function.Predicate<net.minecraft.core.BlockPos> ignore) {
        // traverseBlocks stops at the first non-null result. Returning null moves on to the next
        // block, and when no block answers the miss function's FALSE is used.
        Boolean blocked = BlockGetter.traverseBlocks(from, to, level, (world, pos) -> {
            if (ignore.test(pos)) return null;
            if (!world.isLoaded(pos)) return Boolean.TRUE;
            BlockState state = world.getBlockState(pos);
            VoxelShape shape = state.getVisualShape(world, pos, CollisionContext.empty());
            // A block with an empty visual shape never blocks. Otherwise it blocks only if the
            // segment actually crosses its shape, so a ray can pass over a slab in the same cell.
            return !shape.isEmpty() && shape.clip(from, to, pos) != null ? Boolean.TRUE : null;
        }, world -> Boolean.FALSE);
        return !blocked;
    }
}
