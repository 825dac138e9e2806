package dev.obriro.colony;

import dev.obriro.ObriRoMod;
import dev.obriro.block.ColonyVeins;
import dev.obriro.block.entity.CoreBlockEntity;
import dev.obriro.registry.ModBlocks;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.world.Container;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.FallingBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FlowingFluid;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.level.pathfinder.PathType;
import net.minecraft.world.level.pathfinder.WalkNodeEvaluator;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;

import org.jetbrains.annotations.Nullable;

/**
 * Shared movement helpers for Core members: hazard avoidance, work positioning, footing
 * recovery, escapes from walls, water and fire, and the road speed bonus.
 */
public final class CoreMovement {
    /**
     * Both road modifiers share this id, so at most one is present at a time.
     */
    private static final ResourceLocation ROAD_SPEED_ID = ObriRoMod.id("road_speed");
    /** The floor tile each mob last stood on, to report road travel when it changes. */
    private static final Map<Mob, BlockPos> LAST_ROAD_TILE = new WeakHashMap<>();

    /**
     * ADD_MULTIPLIED_TOTAL scales the final speed by 1 + bonus, so a base of 0.3 becomes 0.375.
     */
    public static final double ROAD_SPEED_BONUS = 0.25;
    private static final AttributeModifier ROAD_SPEED = new AttributeModifier(
            ROAD_SPEED_ID, ROAD_SPEED_BONUS, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
    /** Road bonus while the core's biomass grants fast roads. */
    private static final double FED_ROAD_SPEED_BONUS = 0.3;
    /**
     * Fed roads scale speed by 1.3, replacing the plain road modifier under the same id.
     */
    private static final AttributeModifier FED_ROAD_SPEED = new AttributeModifier(
            ROAD_SPEED_ID, FED_ROAD_SPEED_BONUS, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);

    private record ChestFooting(Vec3 position, int sinceTick, boolean escaping) {}

    private record WorkWalk(BlockPos target, long at, Vec3 from, boolean found) {}

    /** A controlled fall already committed to this landing (see {@link #commitDrop}). */
    private record Drop(BlockPos landing, long until) {}

    private static final Map<Mob, ChestFooting> CHEST_FOOTING = new WeakHashMap<>();
    private static final Map<Mob, Long> BESIDE_FIRE_SINCE = new WeakHashMap<>();
    private static final Map<Mob, Long> NO_ESCAPE_UNTIL = new WeakHashMap<>();
    private static final Map<Mob, Long> BESIDE_FIRE_LAST = new WeakHashMap<>();

    /** How long a unit may keep trying to get away from fire beside it before giving up. */
    private static final long BESIDE_FIRE_TICKS = 200;
    /** After giving up, how long such escapes stay suspended. */
    private static final long NO_ESCAPE_TICKS = 600;
    /** How long a unit must be away from fire before its beside-fire timer resets. */
    private static final long BESIDE_FIRE_GONE_TICKS = 60;
    /** The last work walk each mob attempted and whether a full route was found. */
    private static final Map<Mob, WorkWalk> WORK_WALKS = new WeakHashMap<>();
    /** A movement-owned drop-down in progress; see {@link #commitDrop}. */
    private static final Map<Mob, Drop> DROPS = new WeakHashMap<>();
    /** When each mob last stepped along a floor seam; see {@link #recoverEdgeFooting}. */
    private static final Map<Mob, Long> FOOTING_STEPS = new WeakHashMap<>();

    private CoreMovement() {}

    /** Configure fire hazards as impassable for freely navigated Core members. */
    public static void configureHazardAvoidance(Mob mob) {
        // A negative malus makes the path finder treat these cells as impassable.
        mob.setPathfindingMalus(PathType.DAMAGE_FIRE, -1.0F);
        mob.setPathfindingMalus(PathType.DANGER_FIRE, -1.0F);
    }

    /**
     * Whether removing this block would undermine a column of falling blocks above it
     * (up to 16 high) in which some block is holding back fluid.
     */
    public static boolean undermines(Level level, BlockPos pos) {
        BlockPos upper = pos.above();
        // Scans at most 16 falling blocks above, stopping at the first block that cannot fall; the
        // block at pos itself is not checked.
        for (int i = 0; i < 16 && level.getBlockState(upper).getBlock() instanceof FallingBlock; i++) {
            if (holdsBackFluid(level, upper)) return true;
            upper = upper.above();
        }
        return false;
    }

    /** Whether fluid sits directly above this position or beside it horizontally. */
    public static boolean holdsBackFluid(Level level, BlockPos pos) {
        // Fluid below does not count.
        if (!level.getFluidState(pos.above()).isEmpty()) return true;
        for (Direction side : Direction.Plane.HORIZONTAL) {
            if (!level.getFluidState(pos.relative(side)).isEmpty()) return true;
        }
        return false;
    }

    /**
     * Whether the mob can stand at this position to work: loaded surroundings, solid floor,
     * no fluid, no fire, lava or other damaging path type, and room for its body.
     */
    public static boolean canStandForWork(Mob mob, BlockPos pos) {
        Level level = mob.level();
        // An unloaded cell in the 3 x 3 ring at this height always rejects the position.
        for (BlockPos neighbor : BlockPos.betweenClosed(pos.offset(-1, 0, -1), pos.offset(1, 0, 1))) {
            if (!level.hasChunkAt(neighbor)) return false;
        }
        if (level.getBlockState(pos.below()).getCollisionShape(level, pos.below(), CollisionContext.of(mob)).isEmpty())
            return false;
        if (!level.getFluidState(pos).isEmpty()) return false;
        PathType type = WalkNodeEvaluator.getPathTypeStatic(mob, pos);
        if (type == PathType.DAMAGE_FIRE || type == PathType.DANGER_FIRE || type == PathType.LAVA
                || type == PathType.DAMAGE_OTHER || type == PathType.DANGER_OTHER) return false;
        if (SporeCompat.unsafeToStand(mob, pos)) return false;
        // Shifts the mob's current box so its bottom centre sits at the bottom centre of pos.
        AABB footprint = mob.getBoundingBox().move(Vec3.atBottomCenterOf(pos).subtract(mob.position()));
        return level.noCollision(mob, footprint);
    }

    /** The walkable cell a unit is standing on, robust to slab/fence-height floating. */
    public static BlockPos feet(Mob mob) {
        // Raising by 0.2 keeps partial-height floors in the cell the mob stands in. For example, y
        // = 64.5 on a slab gives 64.7, cell 64.
        return BlockPos.containing(mob.getX(), mob.getY() + 0.2, mob.getZ());
    }

    /** Whether a mob standing at {@code spot} has a clear line from its eyes to the target's centre. */
    static boolean seesFrom(Mob mob, BlockPos spot, BlockPos target) {
        Vec3 eye = new Vec3(spot.getX() + 0.5, spot.getY() + mob.getEyeHeight(), spot.getZ() + 0.5);
        BlockHitResult hit = mob.level().clip(new ClipContext(
                eye, Vec3.atCenterOf(target),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, mob));
        // Hitting the target block itself also counts as seeing it.
        return hit.getType() == HitResult.Type.MISS || hit.getBlockPos().equals(target);
    }

    /** Path toward a work block, aiming at a standpoint in front of it, never inside it. */
    public static void moveToWorkPosition(Mob mob, BlockPos target) {
        if (target == null || !mob.level().hasChunkAt(target)) return;
        // While walking, re-plan only once a second.
        if (!mob.getNavigation().isDone() && mob.tickCount % 20 != 0) return;
        long now = mob.level().getGameTime();
        WorkWalk previous = WORK_WALKS.get(mob);
        // A recent failed search from about the same place is not repeated yet.
        if (previous != null && !previous.found() && target.equals(previous.target())
                && now - previous.at() < 20 && mob.position().distanceToSqr(previous.from()) <= 1.5 * 1.5) return;
        // A route just found from about the same place is not re-solved for a few ticks.
        if (previous != null && previous.found() && target.equals(previous.target())
                && now - previous.at() < 5 && now >= previous.at()
                && mob.position().distanceToSqr(previous.from()) <= 0.25 * 0.25) return;
        // Recorded as not found before searching, so every exit below except a full route leaves
        // found false. noRoute and the 20-tick skip above read that flag.
        WORK_WALKS.put(mob, new WorkWalk(target.immutable(), now, mob.position(), false));
        List<BlockPos> standpoints = new ArrayList<>();
        boolean inventory = mob.level().getBlockEntity(target) instanceof Container;
        // When the mob's own body overlaps the target, only stand-back positions are usable.
        boolean occupiedBySelf = mob.getBoundingBox().intersects(new AABB(target).inflate(0.1));
        List<BlockPos> southPole = new ArrayList<>();
        CoreBlockEntity dome = mob instanceof CoreLinked linked && mob.level() instanceof ServerLevel server
                ? linked.obriRo$getCore(server).orElse(null) : null;
        for (Direction direction : Direction.Plane.HORIZONTAL) {
            for (int distance = 1; distance <= 2; distance++) {
                // Level, one block down and one block up.
                for (int dy = -1; dy <= 1; dy++) {
                    // The distance check sits inside the height loop, so all three heights at
                    // distance 1 are skipped.
                    if (occupiedBySelf && distance < 2) continue;
                    BlockPos standpoint = target.relative(direction, distance).offset(0, dy, 0);
                    // Containers must be visible from a two-block stand-back.
                    if (distance == 2 && inventory && !seesFrom(mob, standpoint, target)) continue;
                    // Cells whose floor is a block entity are never used as standpoints.
                    if (canStandForWork(mob, standpoint)
                            && mob.level().getBlockEntity(standpoint.below()) == null
                            && CoreTraffic.available(mob, standpoint)) {
                        // Standpoints on the dome's protected floor are only used as a fallback.
                        if (dome != null && standpoint.getY() == dome.seat().getY() - 1
                                && dome.initialSphere().protectsGround(dome.seat(), standpoint)) {
                            southPole.add(standpoint);
                        } else {
                            standpoints.add(standpoint);
                        }
                    }
                }
            }
        }
        List<BlockPos> restingPole = new ArrayList<>(southPole);
        // Two blocks below beside the target, as a further fallback.
        if (!occupiedBySelf) {
            for (Direction direction : Direction.Plane.HORIZONTAL) {
                BlockPos standpoint = target.relative(direction).below(2);
                if (canStandForWork(mob, standpoint)
                        && mob.level().getBlockEntity(standpoint.below()) == null
                        && CoreTraffic.available(mob, standpoint)) restingPole.add(standpoint);
            }
        }
        // Fallbacks are used as primary standpoints only when no regular standpoint passed.
        if (standpoints.isEmpty()) standpoints.addAll(restingPole);
        standpoints.sort(Comparator.comparingDouble(pos -> mob.distanceToSqr(Vec3.atBottomCenterOf(pos))));
        Path partial = null;
        Vec3 center = Vec3.atBottomCenterOf(target);
        // Starts at the mob's own squared distance, so a partial path is kept only if it ends
        // closer to the target than the mob is now.
        double partialDistance = mob.distanceToSqr(center);
        for (BlockPos standpoint : standpoints) {
            Path path = mob.getNavigation().createPath(standpoint, 0);
            if (path == null) continue;
            if (path.canReach()) {
                CoreTraffic.reserve(mob, standpoint);
                mob.getNavigation().moveTo(path, 1.05);
                WORK_WALKS.put(mob, new WorkWalk(target.immutable(), now, mob.position(), true));
                return;
            }
            // Remember the partial path that ends closest to the target, if it gets meaningfully closer.
            if (path.getNodeCount() <= 1) continue;
            Vec3 end = Vec3.atBottomCenterOf(path.getEndNode().asBlockPos());
            double remaining = end.distanceToSqr(center);
            // Squared distances: the path must end more than one block from the mob and improve
            // the remaining distance by more than 1.
            if (mob.distanceToSqr(end) > 1.0 && remaining + 1.0 < partialDistance) {
                partial = path;
                partialDistance = remaining;
            }
        }
        // Fallbacks are tried here only when regular standpoints existed; otherwise they were
        // already tried in the loop above. A reachable fallback beats a partial path.
        for (BlockPos standpoint : restingPole) {
            if (standpoints.contains(standpoint)) continue;
            Path path = mob.getNavigation().createPath(standpoint, 0);
            if (path == null || !path.canReach()) continue;
            CoreTraffic.reserve(mob, standpoint);
            mob.getNavigation().moveTo(path, 1.05);
            WORK_WALKS.put(mob, new WorkWalk(target.immutable(), now, mob.position(), true));
            return;
        }
        if (partial != null) {
            mob.getNavigation().moveTo(partial, 1.05);
            return;
        }
        // No way there: ask traffic to clear the site and stand still.
        CoreTraffic.requestClearance(mob, target);
        mob.getNavigation().stop();
    }

    /** Whether the last work walk toward this target found no route and the mob is not moving. */
    public static boolean noRoute(Mob mob, BlockPos target) {
        WorkWalk walk = WORK_WALKS.get(mob);
        // Requiring the navigation to be done keeps a mob still walking a partial path from
        // counting as routeless.
        return walk != null && !walk.found() && target.equals(walk.target()) && mob.getNavigation().isDone();
    }

    /**
     * Commit the mob to a controlled drop onto {@code landing} for up to {@code ticks} ticks,
     * steered by its move control rather than the navigator.
     */
    public static void commitDrop(Mob mob, BlockPos landing, int ticks) {
        DROPS.put(mob, new Drop(landing.immutable(), mob.level().getGameTime() + ticks));
        continueDrop(mob);
    }

    /**
     * Drive an in-progress committed drop; it ends when its time runs out or the mob has
     * landed at the landing height.
     *
     * @return {@code true} while a drop is in progress.
     */
    public static boolean continueDrop(Mob mob) {
        Drop drop = DROPS.get(mob);
        if (drop == null) return false;
        long now = mob.level().getGameTime();
        // The drop lasts through the tick equal to until, and ends early once grounded within 0.01
        // of the landing height.
        if (now > drop.until() || (mob.onGround() && Math.abs(mob.getY() - drop.landing().getY()) < 0.01)) {
            DROPS.remove(mob);
            return false;
        }
        Vec3 landing = Vec3.atBottomCenterOf(drop.landing());
        // The navigation is stopped on every tick so it cannot override the move control target.
        mob.getNavigation().stop();
        mob.getMoveControl().setWantedPosition(landing.x, landing.y, landing.z, 0.8);
        return true;
    }

    /**
     * Step an idle, grounded mob that is standing somewhere it cannot work onto a neighbouring
     * cell under its body where it can stand, if its body can slide there with support all the way.
     */
    public static boolean recoverEdgeFooting(Mob mob) {
        if (continueDrop(mob)) return true;
        BlockPos foot = mob.blockPosition();
        // Acts only when idle, grounded, and standing at a whole-block height within 0.01.
        if (!mob.getNavigation().isDone() || !mob.onGround()
                || Math.abs(mob.getY() - Math.rint(mob.getY())) > 0.01) return false;
        Level rec = mob.level();
        long now = rec.getGameTime();
        Long lastStep = FOOTING_STEPS.get(mob);
        // Unless it stepped recently, check once a second on full blocks and four times a second otherwise.
        if (lastStep == null || now - lastStep > 20) {
            BlockPos below = mob.blockPosition().below();
            boolean swptimed = rec.getBlockState(below).isCollisionShapeFullBlock(rec, below)
                    ? Math.floorMod(mob.tickCount + mob.getId(), 20) == 0
                    : Math.floorMod(mob.tickCount + mob.getId(), 5) == 0;
            if (!swptimed) return false;
        }
        if (canStandForWork(mob, mob.blockPosition())) {
            FOOTING_STEPS.remove(mob);
            return false;
        }
        // Candidate floors must lie under the body's current box, lowered by 0.01.
        AABB support = mob.getBoundingBox().move(0.0, -0.01, 0.0);
        List<BlockPos> candidates = new ArrayList<>();
        for (BlockPos node : BlockPos.betweenClosed(
                foot.offset(-1, 0, -1), foot.offset(1, 0, 1))) {
            if (support.intersects(new AABB(node.below()))
                    && canStandForWork(mob, node) && CoreTraffic.available(mob, node)) {
                candidates.add(node.immutable());
            }
        }
        candidates.sort(Comparator.comparingDouble(pos -> mob.distanceToSqr(Vec3.atBottomCenterOf(pos))));
        for (BlockPos node : candidates) {
            Vec3 center = Vec3.atBottomCenterOf(node);
            Vec3 correction = center.subtract(mob.position());
            // The body must stay free and supported at every eighth of the way there.
            boolean passable = true;
            // Eight samples: each must be free of collisions and have some block collision just
            // below the box.
            for (int step = 1; step <= 8; step++) {
                AABB swept = mob.getBoundingBox().move(correction.scale(step / 8.0));
                if (!rec.noCollision(mob, swept)
                        || !rec.getBlockCollisions(mob, swept.move(0.0, -0.01, 0.0)).iterator().hasNext()) {
                    passable = false;
                    break;
                }
            }
            if (!passable) continue;
            CoreTraffic.reserve(mob, node);
            mob.getNavigation().stop();
            mob.getMoveControl().setWantedPosition(center.x, center.y, center.z, 0.8);
            // Recording the step makes the next calls check at once.
            FOOTING_STEPS.put(mob, now);
            return true;
        }
        return false;
    }

    /**
     * Get a mob stuck in a wall out: break the diggable blocks at eye level (never unbreakable
     * blocks, block entities or this mod's blocks), or else move it to a nearby free spot on
     * sturdy ground.
     *
     * @return {@code true} while the mob is in a wall.
     */
    public static boolean escapeWall(Mob mob) {
        if (!(mob.level() instanceof ServerLevel level) || !mob.isInWall()) return false;
        // The probe is a flat square at eye height, 80% of the body width.
        float w = mob.getBbWidth() * 0.8F;
        AABB probe = AABB.ofSize(mob.getEyePosition(), w, 1.0e-6, w);
        boolean opened = false;
        for (BlockPos pos : BlockPos.betweenClosed(
                BlockPos.containing(probe.minX, probe.minY, probe.minZ),
                BlockPos.containing(probe.maxX, probe.maxY, probe.maxZ))) {
            BlockState state = level.getBlockState(pos);
            if (state.isAir() || !state.isSuffocating(level, pos)) continue;
            // A negative destroy speed marks an unbreakable block.
            if (state.getDestroySpeed(level, pos) < 0.0F) continue;
            if (level.getBlockEntity(pos) != null) continue;
            if (state.getBlock().builtInRegistryHolder().key().location().getNamespace().equals("core_colony")) continue;
            level.destroyBlock(pos.immutable(), true, mob);
            opened = true;
        }
        // Breaking anything returns at once; whether the mob is still in a wall is checked on the
        // next call.
        if (opened || !mob.isInWall()) return true;
        BlockPos feet = mob.blockPosition();
        // Ring 2 rescans ring 1's cells, and the first free cell in scan order is used, not the
        // nearest.
        for (int ring = 1; ring <= 2; ring++) {
            for (BlockPos cell : BlockPos.betweenClosed(
                    feet.offset(-ring, -1, -ring), feet.offset(ring, 1, ring))) {
                Vec3 stand = Vec3.atBottomCenterOf(cell);
                if (!level.noCollision(mob, mob.getBoundingBox().move(stand.subtract(mob.position())))) continue;
                if (!level.getBlockState(cell.below()).isFaceSturdy(level, cell.below(), Direction.UP)) continue;
                mob.moveTo(stand.x, stand.y, stand.z, mob.getYRot(), mob.getXRot());
                mob.getNavigation().stop();
                return true;
            }
        }
        // Still in a wall with no free spot found: this still reports true.
        return true;
    }

    /** Jump to stay afloat in deep water or lava, except while a planned swim is heading down or level. */
    public static void keepAfloat(Mob mob) {
        // No jumping while a planned swim heads down or level with the head under, so the jump
        // does not fight the swim.
        if (swimmingUnder(mob)) return;
        boolean deepWater = mob.isInWater() && mob.getFluidHeight(FluidTags.WATER) > mob.getFluidJumpThreshold();
        // A jump is attempted on 80% of calls.
        if ((deepWater || mob.isInLava()) && mob.getRandom().nextFloat() < 0.8F) {
            mob.getJumpControl().jump();
        }
    }

    private record Afloat(Vec3 anchor, long since) {}

    /** Where each mob started its current bout in water, and since when. */
    private static final Map<Mob, Afloat> AFLOAT_AT = new WeakHashMap<>();

    /**
     * How long the mob has been in water within two blocks of where this bout started; moving
     * further away starts a new bout.
     */
    public static long afloatTicks(Mob mob, long now) {
        if (!mob.isInWater()) {
            AFLOAT_AT.remove(mob);
            return 0L;
        }
        Afloat bout = AFLOAT_AT.get(mob);
        // 4.0 is two blocks squared. Drifting further restarts the bout at the current position
        // and time.
        if (bout == null || mob.position().distanceToSqr(bout.anchor()) > 4.0) {
            AFLOAT_AT.put(mob, new Afloat(mob.position(), now));
            return 0L;
        }
        return now - bout.since();
    }

    /** Consecutive idle wet ticks without a usable land route. */
    private static final Map<Mob, Integer> AFLOAT_IDLE = new WeakHashMap<>();

    /**
     * Get the mob out of the water: follow a planned swim, plan one when carrying or when stuck
     * afloat, or path to a nearby shore while idle. A carrier that stays in the water too long
     * lets go of its load.
     */
    public static boolean leaveWater(Mob mob) {
        if (!(mob.level() instanceof ServerLevel level)) return false;
        long now = level.getGameTime();
        boolean carrying = ColonyCarry.carried(mob) != null;
        // The sentinel makes now - wetSince negative, so the carry-swim check below fails unless a
        // wet bout is running.
        long wetSince = Long.MAX_VALUE;
        // A carrier wading on the ground in water no deeper than its jump threshold is not counted
        // as wet.
        if (carrying && mob.isInWater()
                && (!mob.onGround() || mob.getFluidHeight(FluidTags.WATER) > mob.getFluidJumpThreshold())) {
            wetSince = CARRY_WET.computeIfAbsent(mob, ignored -> now);
            // 600 ticks is 30 s at 20 ticks per second, matching the message.
            if (now - wetSince >= CARRY_WATER_TICKS) {
                CARRY_WET.remove(mob);
                ColonyCarry.letGo(mob, "it could not get it out of the water in 30 s");
                carrying = false;
                wetSince = Long.MAX_VALUE;
            }
        } else {
            CARRY_WET.remove(mob);
        }
        SwimOut swim = SWIMS.get(mob);
        if (swim != null) {
            if (mob.onGround() && !mob.isInWater()) {
                SWIMS.remove(mob); // landed: the swim is over
            } else if (followSwim(level, mob, swim, now)) {
                return true;
            } else {
                SWIMS.remove(mob);
            }
        }
        if (!mob.isInWater()) {
            AFLOAT_IDLE.remove(mob);
            return false;
        }
        // The Long.MIN_VALUE / 2 default keeps now minus it from overflowing while still passing
        // the 20-tick spacing at once.
        if (carrying && now - wetSince >= CARRY_SWIM_TICKS
                && now - SWIM_TRIED.getOrDefault(mob, Long.MIN_VALUE / 2) >= 20) {
            SWIM_TRIED.put(mob, now);
            List<BlockPos> plane = swimOut(level, mob, SWIM_BANKS_CARRYING);
            if (plane != null) {
                CoreWayfinder.stop(mob);
                // The swim expires after 40 ticks plus 20 per cell, so a 5-cell plan gets 140
                // ticks.
                SWIMS.put(mob, swim = new SwimOut(plane, 0, now + 40 + 20L * plane.size()));
                return followSwim(level, mob, swim, now);
            }
        }
        UnitMind mind = UnitMind.peek(mob);
        boolean noWaterRoute = mob.getNavigation().isDone() || mind == null || mind.stuck(now);
        // A swim is planned for an unladen mob only when it is afloat (not grounded), has no
        // route, has been in this bout for SWIM_PINNED_TICKS, and has been away from work for as
        // long.
        if (!mob.onGround() && noWaterRoute
                && afloatTicks(mob, now) >= SWIM_PINNED_TICKS && UnitMind.sinceWorked(mob) >= SWIM_PINNED_TICKS
                && now - SWIM_TRIED.getOrDefault(mob, Long.MIN_VALUE / 2) >= 20) {
            SWIM_TRIED.put(mob, now);
            List<BlockPos> plane = swimOut(level, mob, SWIM_BANKS);
            if (plane != null) {
                CoreWayfinder.stop(mob);
                SWIMS.put(mob, swim = new SwimOut(plane, 0, now + 40 + 20L * plane.size()));
                return followSwim(level, mob, swim, now);
            }
        }
        // Any active navigation or wayfinding resets the idle count, so the shore search runs only
        // after 20 consecutive idle wet calls.
        if (!mob.getNavigation().isDone() || CoreWayfinder.engaged(mob)) {
            AFLOAT_IDLE.remove(mob);
            return false;
        }
        int idle = AFLOAT_IDLE.merge(mob, 1, Integer::sum);
        if (idle % 20 != 0) return false;
        BlockPos feet = mob.blockPosition();
        List<BlockPos> shores = new ArrayList<>();
        // Searches a 17 x 6 x 17 box (1734 cells) for dry cells over dry floor.
        for (BlockPos cell : BlockPos.betweenClosed(feet.offset(-8, -2, -8), feet.offset(8, 3, 8))) {
            if (!level.hasChunkAt(cell) || !level.getFluidState(cell).isEmpty()
                    || !level.getFluidState(cell.below()).isEmpty() || !canStandForWork(mob, cell)) continue;
            shores.add(cell.immutable());
        }
        shores.sort(Comparator.comparingDouble(pos -> mob.distanceToSqr(Vec3.atBottomCenterOf(pos))));
        // At most three path searches are made, nearest shore first.
        for (int i = 0; i < Math.min(3, shores.size()); i++) {
            Path shorePath = mob.getNavigation().createPath(shores.get(i), 0);
            if (shorePath != null && shorePath.canReach()) {
                mob.getNavigation().moveTo(shorePath, 1.1);
                return true;
            }
        }
        return false;
    }

    private record SwimOut(List<BlockPos> plane, int next, long until) {}

    /** A committed, planned swim out of the water. */
    private static final Map<Mob, SwimOut> SWIMS = new WeakHashMap<>();
    /** When each mob last planned a swim, so planning is retried at most once a second. */
    private static final Map<Mob, Long> SWIM_TRIED = new WeakHashMap<>();
    /** How long a mob must be stuck afloat (and idle from work) before a swim is planned for it. */
    private static final long SWIM_PINNED_TICKS = 60;
    /** How long a carrier is in the water before a swim out is planned. */
    static final long CARRY_SWIM_TICKS = 10;
    /** How long a carrier may stay in the water before it lets go of its load. */
    static final long CARRY_WATER_TICKS = 600;
    private static final Map<Mob, Long> CARRY_WET = new WeakHashMap<>();
    /** Cell ceiling for the swim search. */
    private static final int SWIM_SEARCH_CELLS = 2000;
    /** Horizontal and vertical reach of the swim search. */
    private static final int SWIM_ACROSS = 12;
    private static final int SWIM_DOWN = 6;
    private static final int SWIM_UP = 6;
    /** Dry landings weighed by the swim search, unladen and carrying. */
    private static final int SWIM_BANKS = 12;
    private static final int SWIM_BANKS_CARRYING = 48;
    /** Cell ceiling for the search toward breathable air. */
    private static final int AIR_SEARCH_CELLS = 768;

    /** The next cell of the mob's planned swim, if any. */
    @Nullable
    public static BlockPos swimmingTo(Mob mob) {
        SwimOut swim = SWIMS.get(mob);
        return swim == null || swim.next() >= swim.plane().size() ? null : swim.plane().get(swim.next());
    }

    /** Whether the mob's head is underwater and its next swim cell is at or below its feet. */
    private static boolean swimmingUnder(Mob mob) {
        SwimOut swim = SWIMS.get(mob);
        return swim != null && swim.next() < swim.plane().size()
                && swim.plane().get(swim.next()).getY() <= mob.blockPosition().getY()
                && mob.isEyeInFluid(FluidTags.WATER);
    }

    /**
     * Cheapest-first search through water for dry footing, within the mob's breath. Among the
     * first {@code banksToTake} dry cells found, the one with the lowest cost plus distance to
     * the mob's goal wins; the returned list runs from the first step to that cell.
     */
    @Nullable
    private static List<BlockPos> swimOut(ServerLevel level, Mob mob, int banksToTake) {
        BlockPos start = mob.blockPosition();
        int height = Math.max(1, Mth.ceil(mob.getBbHeight()));
        // The breath budget is one search step per 10 air. For example, an air supply of 300
        // allows 30 steps with the head under.
        int air = Math.max(1, mob.getAirSupply() / 10);
        HashMap<BlockPos, Integer> dist = new HashMap<>();
        HashMap<BlockPos, Integer> depth = new HashMap<>();
        HashMap<BlockPos, BlockPos> prev = new HashMap<>();
        // The queue orders by the cost stored in dist. Each position's cost is written once, when
        // first discovered (see the containsKey check), so a queued entry's priority never
        // changes.
        PriorityQueue<BlockPos> queue = new PriorityQueue<>(Comparator.comparingInt(dist::get));
        dist.put(start, 0);
        depth.put(start, 0);
        queue.add(start);
        UnitMind mind = UnitMind.peek(mob);
        BlockPos exitGoal = mind != null && mind.goal() != null ? mind.goal()
                : !mob.getNavigation().isDone() ? mob.getNavigation().getTargetPos() : null;
        BlockPos foundPlane = null;
        double planeScore = Double.MAX_VALUE;
        int banks = 0;
        // The cell ceiling counts discovered cells, not expanded ones, so a search can stop with
        // cells still queued.
        while (!queue.isEmpty() && dist.size() < SWIM_SEARCH_CELLS) {
            BlockPos cell = queue.poll();
            // Dry cells are scored but never expanded, and the start cell is never taken as a
            // landing even when it is dry.
            if (!cell.equals(start) && dryFooting(level, mob, cell)) {
                // The score is path cost plus straight-line distance to the goal. For example, a
                // cost of 6 with the goal 8 blocks away gives 14. With no goal, cost alone
                // decides.
                double score = dist.get(cell) + (exitGoal == null ? 0.0 : Math.sqrt(cell.distSqr(exitGoal)));
                if (foundPlane == null || score < planeScore) {
                    foundPlane = cell;
                    planeScore = score;
                }
                if (++banks >= banksToTake) break;
                continue;
            }
            if (!level.getFluidState(cell).is(FluidTags.WATER)) continue;
            List<BlockPos> nexts = new ArrayList<>(10);
            for (Direction d : Direction.values()) nexts.add(cell.relative(d));
            // At the surface the mob can also climb out onto a block one higher.
            if (!level.getFluidState(cell.above()).is(FluidTags.WATER))
                for (Direction d : Direction.Plane.HORIZONTAL) nexts.add(cell.relative(d).above());
            for (BlockPos next : nexts) {
                if (dist.containsKey(next)
                        || Math.abs(next.getX() - start.getX()) > SWIM_ACROSS
                        || Math.abs(next.getZ() - start.getZ()) > SWIM_ACROSS
                        || next.getY() < start.getY() - SWIM_DOWN || next.getY() > start.getY() + SWIM_UP
                        || !swimmable(level, next, height)) continue;
                FluidState neighbourFluid = level.getFluidState(next);
                boolean water = neighbourFluid.is(FluidTags.WATER);
                // Climbing sideways needs headroom above the current cell.
                if ((!water && !dryFooting(level, mob, next))
                        || next.getY() > cell.getY() && next.getX() != cell.getX()
                        && !swimmable(level, cell.above(), height)
                        || next.getY() > cell.getY() && next.getZ() != cell.getZ()
                        && !swimmable(level, cell.above(), height)) continue;
                // Counts consecutive steps with the top cell of the body column under water,
                // starting from the parent's count, and resets to 0 once the head is out. It is
                // compared with the breath budget below.
                int headUnder = level.getFluidState(next.above(height - 1)).is(FluidTags.WATER)
                        ? depth.get(cell) + 1 : 0;
                if (headUnder > air) continue;
                boolean falling = water && neighbourFluid.hasProperty(FlowingFluid.FALLING)
                        && neighbourFluid.getValue(FlowingFluid.FALLING);
                // The search never rises into falling water.
                if (falling && next.getY() > cell.getY()) continue;
                // Against the current means the flow vector points back along the step, with a dot
                // product below -0.5.
                boolean against = water && !neighbourFluid.isSource()
                        && neighbourFluid.getFlow(level, next).dot(Vec3.atLowerCornerOf(next.subtract(cell))) < -0.5;
                // Flowing water, falling water and swimming against the current cost extra.
                int step = 1 + (water && !neighbourFluid.isSource() ? 1 : 0)
                        + (falling ? 4 : 0) + (against ? 3 : 0);
                dist.put(next, dist.get(cell) + step);
                depth.put(next, headUnder);
                prev.put(next, cell);
                queue.add(next);
            }
        }
        if (foundPlane == null) return null;
        ArrayList<BlockPos> chain = new ArrayList<>();
        // The chain is rebuilt backwards from the landing through prev and excludes the start
        // cell, so its first element is the first step.
        for (BlockPos step = foundPlane; !step.equals(start); step = prev.get(step)) chain.add(0, step);
        return chain;
    }

    /** A dry cell over a dry floor where the mob can stand. */
    private static boolean dryFooting(ServerLevel level, Mob mob, BlockPos pos) {
        return level.getFluidState(pos).isEmpty() && level.getFluidState(pos.below()).isEmpty()
                && canStandForWork(mob, pos);
    }

    /**
     * Steer one tick along a planned swim, advancing to the next cell once the current one is
     * reached. Returns {@code false} when the swim is over, expired or the mob drifted too far off.
     */
    private static boolean followSwim(ServerLevel level, Mob mob, SwimOut swim, long now) {
        if (now > swim.until() || swim.next() >= swim.plane().size()) return false;
        BlockPos target = swim.plane().get(swim.next());
        BlockPos at = mob.blockPosition();
        Vec3 middle = Vec3.atBottomCenterOf(target);
        double across = Math.sqrt(Math.pow(mob.getX() - middle.x, 2.0) + Math.pow(mob.getZ() - middle.z, 2.0));
        // A cell counts as reached when the mob is in it, or within 0.35 of its centre
        // horizontally and 0.6 vertically.
        if (!at.equals(target) && (across >= 0.35 || Math.abs(mob.getY() - target.getY()) >= 0.6)) {
            // Drifting more than 3 blocks off abandons the swim. Clearing SWIM_TRIED lets a new
            // plan be made on the next call instead of waiting a second.
            if (across > 3.0 || Math.abs(mob.getY() - target.getY()) > 3.0) {
                SWIM_TRIED.remove(mob);
                return false;
            }
        } else {
            // Reaching the last cell ends the swim; the caller then drops the entry.
            if (swim.next() + 1 >= swim.plane().size()) return false;
            SWIMS.put(mob, swim = new SwimOut(swim.plane(), swim.next() + 1, swim.until()));
            target = swim.plane().get(swim.next());
            middle = Vec3.atBottomCenterOf(target);
        }
        mob.getNavigation().stop();
        mob.getMoveControl().strafe(0.0F, 0.0F);
        // The height is left at the mob's own, and the jump and push below handle vertical motion.
        // The speed is divided by the movement speed attribute, so the product the move control
        // applies stays near 1. The 0.05 floor caps the multiplier at 20.
        mob.getMoveControl().setWantedPosition(middle.x, mob.getY(), middle.z,
                1.0 / Math.max(0.05, mob.getAttributeValue(Attributes.MOVEMENT_SPEED)));
        boolean surface = !level.getFluidState(target.above()).is(FluidTags.WATER);
        // The mob jumps to climb to a higher cell, or to clear the surface when the next cell has
        // no water above it.
        if (target.getY() > at.getY() || (target.getY() == at.getY() && surface)) {
            mob.getJumpControl().jump();
        } else if (target.getY() < at.getY()) {
            mob.setDeltaMovement(mob.getDeltaMovement().add(0.0, -0.04, 0.0));
        }
        return true;
    }

    /**
     * Save a mob underwater with half its air or less: dig through a ceiling when low on air,
     * swim toward the nearest breathable cell, or head for nearby open air.
     */
    public static boolean escapeDrowning(Mob mob) {
        // Acts only with the eyes in water and at most half the maximum air left.
        if (!(mob.level() instanceof ServerLevel level)
                || !mob.isEyeInFluid(FluidTags.WATER) || mob.getAirSupply() > mob.getMaxAirSupply() / 2) return false;
        // A planned swim keeps control until air gets really low.
        if (SWIMS.containsKey(mob) && mob.getAirSupply() > mob.getMaxAirSupply() / 6) return false;
        BlockPos overhead = BlockPos.containing(mob.getEyePosition()).above();
        // Below a quarter of maximum air, a diggable block right above the head is broken when
        // that cell holds no fluid.
        if (mob.getAirSupply() < mob.getMaxAirSupply() / 4 && level.getFluidState(overhead).isEmpty()
                && diggableCeiling(level, overhead)) {
            mob.getJumpControl().jump();
            level.destroyBlock(overhead, true, mob);
            return true;
        }
        BlockPos swim = stepTowardAir(level, mob);
        if (swim != null) {
            if (swim.getY() >= mob.blockPosition().getY()) mob.getJumpControl().jump();
            mob.getNavigation().stop();
            mob.getMoveControl().strafe(0.0F, 0.0F);
            mob.getMoveControl().setWantedPosition(swim.getX() + 0.5, mob.getY(), swim.getZ() + 0.5, 1.3);
            return true;
        }
        mob.getJumpControl().jump();
        BlockPos origin = mob.blockPosition();
        BlockPos best = null;
        double nearest = Double.MAX_VALUE;
        // The nearest two-high air column is chosen by squared block distance, within 8 across, 2
        // below and 12 above.
        for (BlockPos pos : BlockPos.betweenClosed(origin.offset(-8, -2, -8), origin.offset(8, 12, 8))) {
            if (level.hasChunkAt(pos) && level.getBlockState(pos).isAir()
                    && level.getBlockState(pos.above()).isAir()) {
                double distance = pos.distSqr(origin);
                if (distance < nearest) {
                    nearest = distance;
                    best = pos.immutable();
                }
            }
        }
        Path path = best == null ? null : mob.getNavigation().createPath(best, 0);
        if (path != null && path.canReach()) {
            mob.getNavigation().moveTo(path, 1.3);
            return true;
        }
        // Look up to four cells above the head for the first non-fluid block to dig through.
        BlockPos above = BlockPos.containing(mob.getEyePosition()).above();
        // Skips up to four fluid cells above the head to find the ceiling block.
        for (int step = 0; step < 4 && !level.getFluidState(above).isEmpty(); step++) above = above.above();
        if (mob.getAirSupply() < mob.getMaxAirSupply() / 4 && diggableCeiling(level, above)) {
            level.destroyBlock(above, true, mob);
            return true;
        }
        // Without a reachable path, the mob is steered straight toward that air column.
        if (best != null) {
            mob.getNavigation().stop();
            mob.getMoveControl().setWantedPosition(best.getX() + 0.5, best.getY(), best.getZ() + 0.5, 1.3);
        }
        return true;
    }

    /** Breadth-first search for the nearest breathable cell; returns the first step toward it. */
    @Nullable
    private static BlockPos stepTowardAir(ServerLevel level, Mob mob) {
        BlockPos origin = mob.blockPosition();
        int height = Math.max(1, Mth.ceil(mob.getBbHeight()));
        HashMap<BlockPos, BlockPos> cameFrom = new HashMap<>();
        ArrayDeque<BlockPos> queue = new ArrayDeque<>();
        // The origin maps to itself, so the walk back stops at the origin's direct neighbour, the
        // first step.
        cameFrom.put(origin, origin);
        queue.add(origin);
        while (!queue.isEmpty()) {
            BlockPos cell = queue.poll();
            if (!cell.equals(origin) && breathable(level, cell)) {
                BlockPos step = cell;
                while (!cameFrom.get(step).equals(origin)) step = cameFrom.get(step);
                return step;
            }
            for (Direction d : Direction.values()) {
                BlockPos next = cell.relative(d);
                if (cameFrom.containsKey(next)
                        || Math.abs(next.getX() - origin.getX()) > 8
                        || Math.abs(next.getZ() - origin.getZ()) > 8
                        || next.getY() < origin.getY() - 2 || next.getY() > origin.getY() + 12
                        || !swimmable(level, next, height)) continue;
                // The search gives up once AIR_SEARCH_CELLS cells are recorded, even with cells
                // still queued.
                if (cameFrom.size() >= AIR_SEARCH_CELLS) return null;
                cameFrom.put(next, cell);
                queue.add(next);
            }
        }
        return null;
    }

    /** This cell and the one above are free of fluid and collision. */
    private static boolean breathable(ServerLevel level, BlockPos pos) {
        for (BlockPos cell : new BlockPos[]{pos, pos.above()}) {
            BlockState state = level.getBlockState(cell);
            if (!state.getFluidState().isEmpty() || !state.getCollisionShape(level, cell).isEmpty()) return false;
        }
        return true;
    }

    /** A loaded column of {@code height} cells with no lava and no collision. */
    private static boolean swimmable(ServerLevel level, BlockPos pos, int height) {
        for (int dy = 0; dy < height; dy++) {
            BlockPos cell = pos.above(dy);
            if (!level.hasChunkAt(cell)) return false;
            BlockState state = level.getBlockState(cell);
            // Water is swimmable; lava and anything with a collision shape are not.
            if (state.getFluidState().is(FluidTags.LAVA)) return false;
            if (!state.getCollisionShape(level, cell).isEmpty()) return false;
        }
        return true;
    }

    /** A solid, breakable, fluid-free block without a block entity that is not one of this mod's blocks. */
    private static boolean diggableCeiling(ServerLevel level, BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        return !state.isAir() && state.getFluidState().isEmpty() && state.getDestroySpeed(level, pos) >= 0.0F
                && level.getBlockEntity(pos) == null && !state.getCollisionShape(level, pos).isEmpty()
                && !state.getBlock().builtInRegistryHolder().key().location().getNamespace().equals("core_colony");
    }

    /**
     * Move the mob away from fire it stands in or beside, and off chest edges it is stuck on.
     * Standing beside fire too long suspends these escapes for a while.
     *
     * @return {@code true} while an escape is in progress.
     */
    public static boolean escapeFire(Mob mob) {
        BlockPos origin = mob.blockPosition();
        for (BlockPos pos : BlockPos.betweenClosed(origin.offset(-1, 0, -1), origin.offset(1, 0, 1))) {
            if (!mob.level().hasChunkAt(pos)) return false;
        }
        PathType current = WalkNodeEvaluator.getPathTypeStatic(mob, origin);
        if (current != PathType.DAMAGE_FIRE && current != PathType.DANGER_FIRE) {
            // Resting at a fractional height over a chest: step off if it has not moved for two seconds.
            if (mob.onGround() && Math.abs(mob.getY() - Math.floor(mob.getY())) > 0.01 && touchesChestFootprint(mob)) {
                ChestFooting previous = CHEST_FOOTING.get(mob);
                // Within 0.5 block (0.25 squared) of where it was first seen counts as not having
                // moved.
                if (previous != null
                        && (previous.escaping() || mob.position().distanceToSqr(previous.position()) <= 0.25)) {
                    // 40 ticks is two seconds.
                    if (!previous.escaping() && mob.tickCount - previous.sinceTick() < 40) return false;
                    // Once escaping, the record stays escaping whether or not the mob moves, until
                    // it leaves the chest footprint.
                    CHEST_FOOTING.put(mob, new ChestFooting(previous.position(), previous.sinceTick(), true));
                    List<BlockPos> exits = new ArrayList<>();
                    for (BlockPos pos : BlockPos.betweenClosed(origin.offset(-3, 0, -3), origin.offset(3, 0, 3))) {
                        if (canStandForWork(mob, pos)) exits.add(pos.immutable());
                    }
                    exits.sort(Comparator.comparingDouble(pos -> mob.distanceToSqr(Vec3.atBottomCenterOf(pos))));
                    mob.getNavigation().stop();
                    return stepOffFireCorner(mob, exits);
                }
                CHEST_FOOTING.put(mob, new ChestFooting(mob.position(), mob.tickCount, false));
                return false;
            }
            if (!touchesChestFootprint(mob)) CHEST_FOOTING.remove(mob);
            // The MIN_VALUE / 2 default avoids overflow. The beside-fire timer resets after 60
            // ticks without fire beside the mob.
            if (mob.level().getGameTime() - BESIDE_FIRE_LAST.getOrDefault(mob, Long.MIN_VALUE / 2)
                    > BESIDE_FIRE_GONE_TICKS) {
                BESIDE_FIRE_SINCE.remove(mob);
            }
            return false;
        }
        long now = mob.level().getGameTime();
        // Fire beside the mob (DANGER_FIRE) while not burning is escaped for a limited time only.
        // Standing in fire, or burning, always escapes and clears both timers.
        if (current == PathType.DANGER_FIRE && !mob.isOnFire()) {
            BESIDE_FIRE_LAST.put(mob, now);
            if (CoreWayfinder.engaged(mob)) return false;
            if (NO_ESCAPE_UNTIL.getOrDefault(mob, 0L) > now) return false;
            long since = BESIDE_FIRE_SINCE.computeIfAbsent(mob, ignored -> now);
            // 200 ticks is 10 s of trying. Giving up suspends these escapes for the next 600
            // ticks.
            if (now - since >= BESIDE_FIRE_TICKS) {
                BESIDE_FIRE_SINCE.remove(mob);
                NO_ESCAPE_UNTIL.put(mob, now + NO_ESCAPE_TICKS);
                UnitMind.failed(mob,
                        "Could not get away from the fire or lava beside it: back to its work, which finds or builds a way");
                mob.getNavigation().stop();
                return false;
            }
        } else {
            BESIDE_FIRE_SINCE.remove(mob);
            BESIDE_FIRE_LAST.remove(mob);
        }
        // While walking, candidates are re-searched only every 10 ticks; true keeps the escape
        // counted as in progress.
        if (!mob.getNavigation().isDone() && mob.tickCount % 10 != 0) return true;
        List<BlockPos> candidates = new ArrayList<>();
        for (BlockPos pos : BlockPos.betweenClosed(origin.offset(-4, -1, -4), origin.offset(4, 1, 4))) {
            if (canStandForWork(mob, pos)) candidates.add(pos.immutable());
        }
        candidates.sort(Comparator.comparingDouble(pos -> mob.distanceToSqr(Vec3.atBottomCenterOf(pos))));
        if (mob.onGround() && Math.abs(mob.getY() - Math.floor(mob.getY())) > 0.01
                && fireContact(mob, mob.getBoundingBox()) > 0.0) {
            mob.getNavigation().stop();
            if (stepOffFireCorner(mob, candidates)) return true;
        }
        // Temporarily allow paths near fire, but never one through it.
        float dangerMalus = mob.getPathfindingMalus(PathType.DANGER_FIRE);
        float fireMalus = mob.getPathfindingMalus(PathType.DAMAGE_FIRE);
        mob.setPathfindingMalus(PathType.DANGER_FIRE, 8.0F);
        mob.setPathfindingMalus(PathType.DAMAGE_FIRE, 16.0F);
        try {
            int attempts = 0;
            for (BlockPos target : candidates) {
                // At most 24 path searches, nearest candidates first.
                if (++attempts > 24) break;
                Path path = mob.getNavigation().createPath(target, 0);
                if (path == null || !path.canReach()) continue;
                boolean crossesFire = false;
                // Node 0 is skipped because it is the mob's own cell, which may be in fire.
                for (int node = 1; node < path.getNodeCount(); node++) {
                    if (WalkNodeEvaluator.getPathTypeStatic(mob, path.getNode(node).asBlockPos())
                            == PathType.DAMAGE_FIRE) {
                        crossesFire = true;
                        break;
                    }
                }
                if (!crossesFire) {
                    mob.getNavigation().moveTo(path, 1.25);
                    return true;
                }
            }
        } finally {
            mob.setPathfindingMalus(PathType.DANGER_FIRE, dangerMalus);
            mob.setPathfindingMalus(PathType.DAMAGE_FIRE, fireMalus);
        }
        mob.getNavigation().stop();
        // Its result is ignored; the escape still reports in progress.
        stepOffFireCorner(mob, candidates);
        return true;
    }

    /** Whether any cell at the bottom of the mob's box holds a chest. */
    private static boolean touchesChestFootprint(Mob mob) {
        AABB bounds = mob.getBoundingBox();
        for (BlockPos pos : BlockPos.betweenClosed(BlockPos.containing(bounds.minX, bounds.minY, bounds.minZ),
                BlockPos.containing(bounds.maxX, bounds.minY, bounds.maxZ))) {
            if (mob.level().getBlockState(pos).getBlock() instanceof ChestBlock) return true;
        }
        return false;
    }

    /**
     * Steer straight to the first level candidate within three blocks whose way there never
     * increases fire contact, stays out of fluid and collisions, and keeps a floor underfoot.
     */
    private static boolean stepOffFireCorner(Mob mob, List<BlockPos> candidates) {
        Level level = mob.level();
        double initialContact = fireContact(mob, mob.getBoundingBox());
        if (!Double.isFinite(initialContact)) return false;
        for (BlockPos target : candidates) {
            if (target.getY() != mob.getBlockY()) continue;
            Vec3 delta = new Vec3(target.getX() + 0.5 - mob.getX(), 0.0, target.getZ() + 0.5 - mob.getZ());
            double distance = delta.length();
            if (distance < 0.1 || distance > 3.0) continue;
            // One sample per quarter block, so a 2.3-block step takes 10 samples.
            int samples = (int) Math.ceil(distance * 4.0);
            double previousContact = initialContact;
            boolean clear = true;
            for (int sample = 1; sample <= samples; sample++) {
                Vec3 offset = delta.scale((double) sample / samples);
                // The slight deflation keeps a box that only touches a neighbour from counting as
                // a collision.
                AABB bounds = mob.getBoundingBox().move(offset).deflate(1e-05);
                BlockPos footing = BlockPos.containing(mob.position().add(offset));
                double contact = fireContact(mob, bounds);
                // Contact may never grow beyond a 1e-05 tolerance at any sample, and the floor and
                // fluid are checked at each sampled position.
                if (!Double.isFinite(contact) || contact > previousContact + 1e-05
                        || !level.getFluidState(footing).isEmpty()
                        || level.getBlockCollisions(mob, bounds).iterator().hasNext()
                        || level.getBlockState(footing.below())
                        .getCollisionShape(level, footing.below(), CollisionContext.of(mob)).isEmpty()) {
                    clear = false;
                    break;
                }
                previousContact = contact;
            }
            if (clear) {
                mob.getMoveControl().setWantedPosition(target.getX() + 0.5, mob.getY(), target.getZ() + 0.5, 1.25);
                return true;
            }
        }
        return false;
    }

    /**
     * Horizontal area of the box's bottom layer overlapping fire cells; infinite over lava,
     * other damage, or unloaded surroundings.
     */
    private static double fireContact(Mob mob, AABB bounds) {
        double contact = 0.0;
        for (BlockPos pos : BlockPos.betweenClosed(BlockPos.containing(bounds.minX, bounds.minY, bounds.minZ),
                BlockPos.containing(bounds.maxX, bounds.minY, bounds.maxZ))) {
            // An unloaded cell next to any bottom cell makes the contact infinite, which
            // stepOffFireCorner treats as not stepping.
            for (BlockPos neighbor : BlockPos.betweenClosed(pos.offset(-1, 0, -1), pos.offset(1, 0, 1))) {
                if (!mob.level().hasChunkAt(neighbor)) return Double.POSITIVE_INFINITY;
            }
            PathType type = WalkNodeEvaluator.getPathTypeStatic(mob, pos);
            // Only LAVA and DAMAGE_OTHER make the contact infinite; DANGER_OTHER adds nothing.
            if (type == PathType.LAVA || type == PathType.DAMAGE_OTHER) return Double.POSITIVE_INFINITY;
            if (type == PathType.DAMAGE_FIRE) {
                // Overlap area of the box with the fire cell. For example, x 10.2 to 10.8 over
                // cell 10 gives 0.6, and z likewise 0.6, so 0.36.
                contact += Math.max(0.0, Math.min(bounds.maxX, pos.getX() + 1.0) - Math.max(bounds.minX, pos.getX()))
                        * Math.max(0.0, Math.min(bounds.maxZ, pos.getZ() + 1.0) - Math.max(bounds.minZ, pos.getZ()));
            }
        }
        return contact;
    }

    /** Report road travel to the core and apply or remove the road speed modifier. */
    public static void updateRoadSpeed(Mob mob) {
        if (mob.onGround() && mob.level() instanceof ServerLevel level && mob instanceof CoreLinked linked) {
            BlockPos floor = mob.getOnPos();
            // The first observation only records the tile. After that, every change of floor tile
            // is reported, road or not.
            BlockPos previous = LAST_ROAD_TILE.put(mob, floor.immutable());
            if (previous != null && !previous.equals(floor)) {
                linked.obriRo$getCore(level).ifPresent(core -> core.recordRoadTravel(mob, floor));
            }
        }
        AttributeInstance movement = mob.getAttribute(Attributes.MOVEMENT_SPEED);
        if (movement == null) return;
        boolean onRoad = onRoad(mob.getBlockStateOn());
        AttributeModifier present = movement.getModifier(ROAD_SPEED_ID);
        // On a road the modifier is rechecked once a second in case the fed bonus changed.
        if (onRoad && (present == null || mob.tickCount % 20 == 0)) {
            AttributeModifier wanted = roadSpeed(mob);
            // An attribute keeps one modifier per id, so the old one is removed before the new
            // amount is added.
            if (present == null || present.amount() != wanted.amount()) {
                if (present != null) movement.removeModifier(ROAD_SPEED_ID);
                movement.addTransientModifier(wanted);
            }
        } else if (!onRoad && present != null) {
            movement.removeModifier(ROAD_SPEED_ID);
        }
    }

    /** Colony veins and core cobblestone count as road. */
    public static boolean onRoad(BlockState state) {
        return state.is(ColonyVeins.TAG) || state.is(ModBlocks.CORE_COBBLESTONE);
    }

    /**
     * The fed bonus needs a server level, a linked core that can be found, and that core's biomass
     * granting fast roads.
     */
    private static AttributeModifier roadSpeed(Mob mob) {
        if (mob.level() instanceof ServerLevel level && mob instanceof CoreLinked linked
                && linked.obriRo$getCore(level).map(core -> core.biomass().fastRoads()).orElse(false)) {
            return FED_ROAD_SPEED;
        }
        return ROAD_SPEED;
    }
}
