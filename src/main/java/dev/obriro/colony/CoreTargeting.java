package dev.obriro.colony;

import dev.obriro.block.entity.CoreBlockEntity;
import dev.obriro.config.ColonyConfig;
import dev.obriro.entity.CoreBargeEntity;
import dev.obriro.entity.CoreTurretEntity;
import dev.obriro.entity.CoreWorkerEntity;
import dev.obriro.entity.ai.CoreKnownDrops;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.NeutralMob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.Sheep;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Decides which entities a colony mob treats as targets, depending on the core's {@link ColonyPhase},
 * and how far it searches for them.
 *
 * <p>{@link #shouldAttack} is the target gate; {@link #acquisitionArea} bounds the search.
 */
public final class CoreTargeting {

    private CoreTargeting() {
    }

    private static final int EARLY_CHUNK_RADIUS = 3;

    /** Early-phase new-fight radius, in blocks (config-driven). */
    private static double earlyNewTargetRadius() {
        return ColonyConfig.get(ColonyConfig.EARLY_FIGHT_RADIUS);
    }

    /** AWAKENING self-defence radius, in blocks (config-driven). */
    private static double awakeningDefenseRadius() {
        return ColonyConfig.get(ColonyConfig.PHASE3_DEFENSE_RADIUS);
    }

    /** REVELATION+ acquisition radius, in blocks (config-driven). */
    private static double revelationAcquisitionRadius() {
        return ColonyConfig.get(ColonyConfig.PHASE4_HUNT_RADIUS);
    }

    /** Per attacker, the targets it has given up on and the game time each entry expires. */
    private static final Map<Mob, Map<UUID, Long>> GIVEN_UP = new WeakHashMap<>();

    /** Remember, for {@code ticks} game ticks, that {@code attacker} has given up on {@code target}. */
    public static void giveUp(Mob attacker, LivingEntity target, long ticks) {
        // A second giveUp for the same target overwrites the expiry. For example, at game time
        // 1000 with ticks 100 the entry holds until 1100.
        GIVEN_UP.computeIfAbsent(attacker, m -> new HashMap<>())
                .put(target.getUUID(), attacker.level().getGameTime() + ticks);
    }

    /** Is {@code target} still on {@code attacker}'s given-up list? Expired entries are dropped. */
    public static boolean givenUp(Mob attacker, LivingEntity target) {
        var map = GIVEN_UP.get(attacker);
        if (map == null) return false;
        Long until = map.get(target.getUUID());
        if (until == null) return false;
        // The comparison is strict, so on the expiry tick itself the target counts as no longer
        // given up.
        if (until > attacker.level().getGameTime()) return true;
        // Expired entries are removed only when queried; entries that are never queried stay until
        // the attacker is collected from the weak map.
        map.remove(target.getUUID());
        return false;
    }

    /** Is {@code target} a fight this colony mob should have? */
    public static boolean shouldAttack(Mob attacker, LivingEntity target) {
        // Only a colony-linked mob on the server side can pick targets; anything else, itself, or
        // a dead target is refused before any colony state is read.
        if (!(attacker instanceof CoreLinked linked)
                || !(attacker.level() instanceof ServerLevel level)
                || target == attacker || !target.isAlive()) {
            return false;
        }
        if (target instanceof Player p && (p.isCreative() || p.isSpectator())) return false;
        if (target instanceof CoreLinked) return false; // colony allies don't friendly-fire
        // A tied captive is not fair game.
        if (ColonyCarry.isTied(target)) return false;
        if (SporeCompat.retreating(attacker)) return false;
        // A barge does not attack targets that are in water.
        if (attacker instanceof CoreBargeEntity && target.isInWater()) return false;
        var core = linked.obriRo$getCore(level);
        // During a death rush the fair-game rule replaces the phase rules.
        if (ColonyDeathRush.target(level, attacker, core.orElse(null)) != null) {
            return ColonyDeathRush.fairGame(target);
        }
        // With no core found, nothing is a target.
        return core.map(c -> shouldAttack(level, c, attacker, target)).orElse(false);
    }

    /**
     * Whether {@code attacker} should attack {@code target}, has not given up on it, and can
     * perceive it.
     */
    public static boolean canSeeThreat(Mob attacker, LivingEntity target) {
        // The rule checks run first, so line-of-sight or bolt reach is only tested for targets the
        // rules already allow.
        return shouldAttack(attacker, target) && !givenUp(attacker, target) && perceives(attacker, target);
    }

    /**
     * Whether {@code attacker} perceives {@code target}: a turret asks whether its bolt can reach
     * it, any other mob needs line of sight.
     */
    private static boolean perceives(Mob attacker, LivingEntity target) {
        return attacker instanceof CoreTurretEntity turret
                ? turret.boltCanReach(target)
                : attacker.getSensing().hasLineOfSight(target);
    }

    /**
     * The colony mob's best target right now: the highest-priority target it should attack, has
     * not given up on, and can perceive.
     */
    public static Optional<LivingEntity> nearestVisibleThreat(Mob attacker) {
        if (attacker instanceof CoreLinked linked && attacker.level() instanceof ServerLevel level) {
            var own = linked.obriRo$getCore(level);
            // During a death rush, search the hunt radius and rank by distance to the rush target.
            BlockPos rush = ColonyDeathRush.target(level, attacker, own.orElse(null));
            if (rush != null) {
                double r = revelationAcquisitionRadius();
                // The search reaches half as far vertically. For example, r = 32 gives 32 blocks
                // sideways and 16 up or down beyond the attacker's box.
                return level.getEntitiesOfClass(LivingEntity.class,
                                attacker.getBoundingBox().inflate(r, r * 0.5, r),
                                t -> shouldAttack(attacker, t) && !givenUp(attacker, t))
                        .stream()
                        .sorted(Comparator.comparingDouble((LivingEntity t) -> priorityDistance(rush, t))
                                .thenComparing(Entity::getUUID))
                        .filter(t -> perceives(attacker, t))
                        .findFirst();
            }
            return own.flatMap(c -> {
                Predicate<LivingEntity> fair = t -> shouldAttack(attacker, t)
                        && !givenUp(attacker, t)
                        && worthANewFight(c, attacker, t);

                // The search area, plus angry players within follow range outside it.
                Set<LivingEntity> pool = new LinkedHashSet<>(level.getEntitiesOfClass(LivingEntity.class,
                        acquisitionArea(attacker), fair));
                // Angry players outside the phase's search area can still be picked if they are
                // within follow range.
                pool.addAll(angryPlayersInReach(level, c, attacker, fair));

                return pool.stream()
                        .sorted(priority(attacker, c))
                        .filter(t -> perceives(attacker, t))
                        .findFirst();
            });
        }
        return Optional.empty();
    }

    /** Players within {@code attacker}'s follow range that the core is angry with and that pass {@code shouldAttack}. */
    private static List<Player> angryPlayersInReach(ServerLevel level, CoreBlockEntity c, Mob attacker,
                                                    Predicate<LivingEntity> shouldAttack) {
        // Nothing to find when no player angers the core and no vein anger is nearby.
        if (c.angryPlayers().isEmpty() && !c.veinAnger().anyNearby()) return List.of();
        double reach = attacker.getAttributeValue(Attributes.FOLLOW_RANGE);
        List<Player> out = new ArrayList<>();
        for (Player p : level.players()) {
            // Squared distances are compared to avoid a square root. For example, a follow range
            // of 16 allows distanceToSqr up to 256.
            if (p.distanceToSqr(attacker) <= reach * reach && angry(c, attacker, p) && shouldAttack.test(p)) {
                out.add(p);
            }
        }
        return out;
    }

    /** Whether the core is irritated by {@code p}, as seen from {@code attacker}. */
    static boolean angry(CoreBlockEntity c, Mob attacker, Player p) {
        return c.irritatedBy(p, attacker);
    }

    // --- Priority: players outrank non-players, nearness decides within those ---

    /**
     * How many blocks closer a player counts than a non-player at the same distance
     * (config-driven, {@link ColonyConfig#PLAYER_PRIORITY_BLOCKS}).
     */
    public static double playerPriorityBlocks() {
        return ColonyConfig.get(ColonyConfig.PLAYER_PRIORITY_BLOCKS);
    }

    /**
     * One target's priority distance from the core's seat: players count {@link #playerPriorityBlocks()}
     * closer than their raw distance. Used by both {@link #priority} and {@link #outranks}.
     */
    public static double priorityDistance(CoreBlockEntity core, LivingEntity target) {
        return priorityDistance(core.seat(), target);
    }

    public static double priorityDistance(BlockPos core, LivingEntity target) {
        double d = Math.sqrt(target.distanceToSqr(Vec3.atCenterOf(core)));
        // Subtracting makes a player rank nearer. For example, with 8 priority blocks a player at
        // 20 blocks scores 12 and beats a zombie at 15. The result can go negative.
        return target instanceof Player ? d - playerPriorityBlocks() : d;
    }

    /** Target-acquisition ordering: {@link #priorityDistance} nearest-first, lowest UUID breaks ties. */
    public static Comparator<LivingEntity> priority(Mob attacker, CoreBlockEntity core) {
        return Comparator.<LivingEntity>comparingDouble(t -> priorityDistance(core, t))
                .thenComparing(Entity::getUUID);
    }

    /** How much closer a challenger must be to dislodge the current target. */
    private static final double SWITCH_MARGIN = 0.5;

    /**
     * Does {@code challenger} outrank the current target enough to switch? It must be
     * {@link #SWITCH_MARGIN} closer by {@link #priorityDistance}.
     */
    public static boolean outranks(Mob attacker, LivingEntity challenger, LivingEntity current) {
        if (challenger == current) return false;
        // Two animal targets never displace each other.
        if (animal(challenger) && animal(current)) return false;
        if (attacker instanceof CoreLinked linked && attacker.level() instanceof ServerLevel level) {
            return linked.obriRo$getCore(level)
                    .map(core -> priorityDistance(core, challenger)
                            < priorityDistance(core, current) - SWITCH_MARGIN)
                    .orElse(false);
        }
        return false;
    }

    /** Neither a player nor a hostile mob. */
    private static boolean animal(LivingEntity target) {
        return !(target instanceof Player) && !(target instanceof Enemy);
    }

    /** Would engaging {@code target} as a new fight be worth it? */
    private static boolean worthANewFight(CoreBlockEntity c, Mob attacker, LivingEntity target) {
        // Turrets and phases past 2 take any fight.
        if (attacker instanceof CoreTurretEntity) {
            return true;
        }
        if (c.phase().number() > 2) {
            return true;
        }
        // && binds tighter than ||: an aggressor qualifies alone, while a player also needs anger
        // or recorded hostility.
        if (c.isAggressor(target) || target instanceof Player p
                && (angry(c, attacker, p) || c.hasRecordedHostility(p))) {
            return true;
        }
        // Early phases: an unprovoked target is only fought within EARLY_FIGHT_RADIUS of the seat.
        double dx = target.getX() - (c.seat().getX() + 0.5);
        double dz = target.getZ() - (c.seat().getZ() + 0.5);
        return dx * dx + dz * dz <= earlyNewTargetRadius() * earlyNewTargetRadius();
    }

    /**
     * The area this colony mob searches for targets: in the early phases the chunks within
     * {@link #EARLY_CHUNK_RADIUS} of the seat, at AWAKENING the defence radius around the seat,
     * from REVELATION on the hunt radius around the attacker; a turret also covers every claimed chunk.
     */
    public static AABB acquisitionArea(Mob attacker) {
        if (attacker instanceof CoreLinked linked && attacker.level() instanceof ServerLevel level) {
            return linked.obriRo$getCore(level).map(core -> {
                var area = switch (core.phase()) {
                    case DEVELOPMENT, INCUBATION -> earlyChunkArea(level, core.seat());
                    case AWAKENING -> new AABB(core.seat()).inflate(awakeningDefenseRadius());
                    // From REVELATION on, the box follows the attacker rather than the seat and
                    // reaches half as far vertically.
                    case REVELATION, HATCHING, SPREADING, SEEDING, GUARDIANS, RISING -> attacker.getBoundingBox()
                            .inflate(revelationAcquisitionRadius(), revelationAcquisitionRadius() * 0.5, revelationAcquisitionRadius());
                };
                if (attacker instanceof CoreTurretEntity) {
                    // minmax returns one box spanning both, so it can also cover unclaimed ground
                    // between the two.
                    area = area.minmax(claimedArea(level, core));
                }
                return area;
            }).orElse(attacker.getBoundingBox());
        }
        return attacker.getBoundingBox();
    }

    /** The horizontal extent of every claimed chunk, at full build height. */
    public static AABB claimedArea(ServerLevel level, CoreBlockEntity core) {
        int minX = Integer.MAX_VALUE;
        int minZ = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE;
        int maxZ = Integer.MIN_VALUE;
        for (ChunkPos c : core.claims().chunks()) {
            minX = Math.min(minX, c.x);
            maxX = Math.max(maxX, c.x);
            minZ = Math.min(minZ, c.z);
            maxZ = Math.max(maxZ, c.z);
        }
        // With no chunks, the minimum stays at MAX_VALUE and the maximum at MIN_VALUE, so minX >
        // maxX detects an empty claim set.
        if (minX > maxX) {
            return new AABB(core.seat()); // no claims recorded — treat the seat as the area
        }
        // Chunk coordinates times 16 give block edges, and max + 1 reaches the far edge. For
        // example, chunks 2..4 span blocks 32 to 80.
        return new AABB(minX * 16, level.getMinBuildHeight(), minZ * 16,
                (maxX + 1) * 16, level.getMaxBuildHeight(), (maxZ + 1) * 16);
    }

    // --- The phase-dependent target rules ---

    private static boolean shouldAttack(ServerLevel level, CoreBlockEntity core, Mob attacker, LivingEntity target) {
        // An aggressor, or a player the core is angry with, is fair game at every phase.
        if (core.isAggressor(target) || (target instanceof Player hit && angry(core, attacker, hit))) {
            return true;
        }
        // Recorded hostility counts while the colony is not yet revealed.
        if (target instanceof Player player && core.hasRecordedHostility(player) && !core.phase().revealed()) {
            return true;
        }

        // Turrets shoot any hostile mob.
        if (attacker instanceof CoreTurretEntity && target instanceof Enemy) {
            return true;
        }

        // Everything but workers attacks a rival infection's threats.
        if (!(attacker instanceof CoreWorkerEntity) && RivalInfections.threat(target)) {
            return true;
        }

        // From AWAKENING on, a turret fights a non-player only if it is an angry neutral mob.
        if (attacker instanceof CoreTurretEntity && core.phase().number() >= ColonyPhase.AWAKENING.number()
                && !(target instanceof Player)) {
            return target instanceof NeutralMob n && n.isAngry();
        }

        return switch (core.phase()) {
            // Early: non-players the colony hunts, or anything inside the early chunk square.
            case DEVELOPMENT, INCUBATION -> (!(target instanceof Player) && ColonyCarry.hunts(level, core, attacker, target))
                    || isInEarlyChunkSquare(core.seat(), target.blockPosition());
            // AWAKENING: only within the defence radius; players need recorded hostility, others an
            // unfulfilled drop or a hunt.
            case AWAKENING -> target.blockPosition().distSqr(core.seat()) <= awakeningDefenseRadius() * awakeningDefenseRadius()
                    && (target instanceof Player p
                            ? core.hasRecordedHostility(p)
                            : CoreKnownDrops.hasUnfulfilledDrop(level, core, target)
                                    || ColonyCarry.hunts(level, core, attacker, target));
            // REVELATION+: a player must be hostile to this core; a worker additionally only fights
            // the player that hurt it within the last 5 seconds. Non-players: wanted wool or a hunt.
            case REVELATION, HATCHING, SPREADING, SEEDING, GUARDIANS, RISING ->
                    target instanceof Player p
                            ? core.isPlayerHostile(p)
                                    && (!(attacker instanceof CoreWorkerEntity w)
                                        || (w.getLastHurtByMob() == p
                                            && w.tickCount - w.getLastHurtByMobTimestamp() <= 5 * 20))
                                    : woolWanted(core, attacker, target) || ColonyCarry.hunts(level, core, attacker, target);
        };
    }

    /** A worker wants an unsheared adult sheep on claimed land whose wool colour the core has requested. */
    private static boolean woolWanted(CoreBlockEntity core, Mob attacker, LivingEntity target) {
        return attacker instanceof CoreWorkerEntity
                && target instanceof Sheep sheep
                && !sheep.isSheared() && !sheep.isBaby()
                && core.claims().claimed(target.blockPosition())
                && core.hasUnfulfilledRequestFor(BuiltInRegistries.ITEM.get(ResourceLocation.withDefaultNamespace(sheep.getColor().getName() + "_wool")));
    }

    /** Is {@code pos} within {@link #EARLY_CHUNK_RADIUS} chunks of the core seat's chunk? */
    private static boolean isInEarlyChunkSquare(BlockPos corePos, BlockPos pos) {
        ChunkPos core = new ChunkPos(corePos);
        ChunkPos p = new ChunkPos(pos);
        // This is a square in chunk coordinates, not a circle. A radius of 3 gives 7 by 7 chunks
        // around the seat's chunk.
        return Math.abs(p.x - core.x) <= EARLY_CHUNK_RADIUS && Math.abs(p.z - core.z) <= EARLY_CHUNK_RADIUS;
    }

    /** The box covering the chunks within {@link #EARLY_CHUNK_RADIUS} of the core seat, full build height. */
    private static AABB earlyChunkArea(ServerLevel level, BlockPos corePos) {
        ChunkPos center = new ChunkPos(corePos);
        ChunkPos min = new ChunkPos(center.x - EARLY_CHUNK_RADIUS, center.z - EARLY_CHUNK_RADIUS);
        ChunkPos max = new ChunkPos(center.x + EARLY_CHUNK_RADIUS, center.z + EARLY_CHUNK_RADIUS);
        // The + 1 covers the last block of the far chunk. A radius of 3 spans 7 chunks, which is
        // 112 blocks on each axis.
        return new AABB(min.getMinBlockX(), level.getMinBuildHeight(), min.getMinBlockZ(),
                max.getMaxBlockX() + 1, level.getMaxBuildHeight(), max.getMaxBlockZ() + 1);
    }
}
