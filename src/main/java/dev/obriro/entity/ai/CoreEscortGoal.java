/*
 * Assigns a core-linked guard mob to escort one of its core's workers and keeps it beside that
 * worker until danger passes or a fight starts. canUse scores every owned worker near the core by
 * risk, picks the best uncovered one and records an Assignment. canContinueToUse re-validates that
 * entry and renews its lease each call. tick either hands the guard a target or steers it to a
 * formation point, and stop drops the entry. The static ASSIGNMENTS map is shared by all guards in
 * a level and is keyed by guard UUID, so each guard holds at most one entry. Any entry not renewed
 * within its lease is swept by pruneAssignments.
 */
package dev.obriro.entity.ai;

import dev.obriro.block.entity.CoreBlockEntity;
import dev.obriro.colony.ColonyDeathRush;
import dev.obriro.colony.ColonySight;
import dev.obriro.colony.ColonySubCores;
import dev.obriro.colony.CoreLinked;
import dev.obriro.colony.CoreTargeting;
import dev.obriro.colony.SporeCompat;
import dev.obriro.entity.CoreBargeEntity;
import dev.obriro.entity.CoreWorkerEntity;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;

/**
 * Keeps Guards near Workers. Risk rises when a worker leaves the Core's safe radius,
 * has recently been hurt, a hostile player is close, or valuable/equipped cargo is being carried.
 * Two Guards may escort a high-risk worker; each role (melee or ranged Barge) is taken at most once.
 * Combat always outranks escort, and the assignment ends once the worker has stayed safe for a while.
 */
public final class CoreEscortGoal extends Goal {
    /**
     * Horizontal half-size of the box searched around the core seat; the vertical half-size is a
     * fixed 64.
     */
    private static final double SEARCH_RADIUS = 128.0D;
    private static final double SAFE_RADIUS = 12.0D;
    private static final double HOSTILE_PLAYER_RADIUS = 24.0D;
    /**
     * A worker is only picked when its risk is at least 32. Once escorted, the safe timer starts
     * only below RELEASE_RISK (20), so risk wavering between 20 and 32 neither picks up nor drops
     * an escort.
     */
    private static final double MINIMUM_RISK = 32.0D;
    private static final double RELEASE_RISK = 20.0D;
    /**
     * At or above 85 a second guard may join. Below it, a ranged guard gives way whenever a melee
     * guard already covers the worker.
     */
    private static final double PAIRED_ESCORT_RISK = 85.0D;
    /**
     * Ticks an entry stays valid without renewal. Each successful canContinueToUse pushes
     * expiresAt to now + 60.
     */
    private static final long ASSIGNMENT_LEASE = 60L;
    /**
     * Ticks the worker must stay below RELEASE_RISK before the escort ends.
     */
    private static final long SAFE_RELEASE_DELAY = 40L;
    // Per level: guard UUID -> the worker it currently escorts.
    private static final Map<ServerLevel, Map<UUID, Assignment>> ASSIGNMENTS = new WeakHashMap<>();

    private final Mob guard;
    /**
     * Fixed at construction: a CoreBargeEntity guard takes the ranged role, and every other mob
     * takes the melee role.
     */
    private final boolean ranged;
    private CoreWorkerEntity worker;
    /**
     * Level holding this guard's current entry, or null when it holds none; releaseAssignment
     * relies on it.
     */
    private ServerLevel assignmentLevel;
    /**
     * Last horizontal unit heading of the worker, kept while the worker stands still.
     */
    private Vec3 travelDirection = Vec3.ZERO;
    private long nextRepathAt;
    private long nextRiskCheckAt;
    /**
     * Game time when the worker was first seen below RELEASE_RISK, or -1 while it is not safe.
     */
    private long safeSince = -1L;

    public CoreEscortGoal(Mob guard) {
        this.guard = guard;
        this.ranged = guard instanceof CoreBargeEntity;
        this.setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
    }

    @Override
    public boolean canUse() {
        // Drops this guard's old entry first, so it is not counted by assignedCount or
        // hasAssignedRole against the candidates below.
        releaseAssignment();
        worker = null;
        if (ColonySubCores.isGuard(guard) || SporeCompat.busy(guard)) {
            return false;
        }
        // The random roll lets the search run only about once per reducedTickDelay(20) calls.
        if (!guard.isAlive() || guard.getTarget() != null
                || guard.getRandom().nextInt(reducedTickDelay(20)) != 0
                || !(guard instanceof CoreLinked linked)
                || !(guard.level() instanceof ServerLevel level)) {
            return false;
        }
        Optional<CoreBlockEntity> core = linked.obriRo$getCore(level);
        if (core.isEmpty() || !core.get().phase().revealed()
                || ColonyDeathRush.target(level, guard, core.get()) != null) {
            return false;
        }
        BlockPos corePos = core.get().seat();
        long now = level.getGameTime();
        // Prune before counting, so expired or invalid entries do not block a worker.
        pruneAssignments(level, now);
        Map<UUID, Assignment> assignments = assignments(level);
        List<ServerPlayer> hostilePlayers = hostilePlayers(level);
        AABB search = new AABB(corePos).inflate(SEARCH_RADIUS, 64.0D, SEARCH_RADIUS);
        double best = Double.NEGATIVE_INFINITY;
        for (CoreWorkerEntity candidate : level.getEntitiesOfClass(CoreWorkerEntity.class, search,
                entity -> entity.isAlive() && core.get().ownsUnit(entity))) {
            double risk = escortRisk(candidate, corePos, hostilePlayers);
            int assigned = assignedCount(assignments, candidate.getUUID());
            // Example: a ranged guard and a worker at risk 90 with one melee escort pass, since
            // the limit is 2 and the ranged role is free. The same worker at risk 60 is skipped
            // because its limit is 1.
            if (risk < MINIMUM_RISK
                    || hasAssignedRole(assignments, candidate.getUUID(), ranged)
                    || assigned >= (risk >= PAIRED_ESCORT_RISK ? 2 : 1)) {
                continue;
            }
            // Example: risk 90, 20 blocks away, one escort already gives 90 - 6 - 14 = 70.
            double distancePenalty = Math.sqrt(guard.distanceToSqr(candidate)) * 0.30D;
            double duplicateCoverage = assigned * 14.0D;
            double score = risk - distancePenalty - duplicateCoverage;
            if (score > best) {
                best = score;
                worker = candidate;
            }
        }
        if (worker != null) {
            // Recorded at once, so other guards running canUse in the same tick see this role as
            // taken.
            rememberAssignment(level, corePos, now);
        }
        return worker != null;
    }

    @Override
    public boolean canContinueToUse() {
        if (!guard.isAlive() || worker == null || !worker.isAlive()
                || guard.getTarget() != null || SporeCompat.busy(guard)
                || !(guard instanceof CoreLinked linked)
                || !(guard.level() instanceof ServerLevel level)
                || worker.level() != level
                || !Objects.equals(worker.obriRo$getCorePos(), linked.obriRo$getCorePos())) {
            return false;
        }
        Optional<CoreBlockEntity> core = linked.obriRo$getCore(level);
        if (core.isEmpty() || !core.get().phase().revealed()
                || worker != null && !core.get().ownsUnit(worker)
                || ColonyDeathRush.target(level, guard, core.get()) != null) {
            return false;
        }
        long now = level.getGameTime();
        pruneAssignments(level, now);
        // The entry can vanish through pruning (expiry, this guard gaining a target) or through
        // tick releasing it; either way the escort ends.
        Assignment assigned = assignments(level).get(guard.getUUID());
        if (assigned == null || !assigned.workerId().equals(worker.getUUID())) {
            return false;
        }
        // Risk is re-evaluated at most every 20 ticks, and safeSince only changes on these checks.
        if (now >= nextRiskCheckAt) {
            nextRiskCheckAt = now + 20L;
            double risk = escortRisk(worker, core.get().seat(), hostilePlayers(level));
            if (risk < RELEASE_RISK) {
                if (safeSince < 0L) safeSince = now;
            } else {
                safeSince = -1L;
            }
            if (ranged && risk < PAIRED_ESCORT_RISK
                    && hasAssignedRole(assignments(level), worker.getUUID(), false)) {
                return false;
            }
        }
        // Example: first seen safe at tick 1000, the escort ends on the first call at tick 1040 or
        // later.
        if (safeSince >= 0L && now - safeSince >= SAFE_RELEASE_DELAY) {
            return false;
        }
        // Renewing the lease here is what keeps the entry alive while the goal runs.
        rememberAssignment(level, core.get().seat(), now);
        return true;
    }

    @Override
    public void start() {
        // Zeroed so the first tick repaths at once and the first continuation check evaluates risk
        // immediately.
        nextRepathAt = 0L;
        nextRiskCheckAt = 0L;
        safeSince = -1L;
        travelDirection = Vec3.ZERO;
    }

    @Override
    public void tick() {
        if (!guard.isAlive() || worker == null || !worker.isAlive()
                || guard.getTarget() != null
                || !(guard instanceof CoreLinked linked)
                || !(guard.level() instanceof ServerLevel level)) {
            // Only the entry is dropped here. The next canContinueToUse finds no entry and ends
            // the goal.
            releaseAssignment();
            return;
        }
        guard.getLookControl().setLookAt(worker, 30.0f, 30.0f);
        // The worker's last attacker counts as the threat if the worker was hurt within the last
        // 200 ticks.
        LivingEntity threat = hasRecentDamage(worker) ? worker.getLastHurtByMob() : null;
        if (threat == null || !CoreTargeting.shouldAttack(guard, threat)) {
            Optional<CoreBlockEntity> core = linked.obriRo$getCore(level);
            ArrayList<LivingEntity> threats = new ArrayList<>();
            if (worker.getTarget() != null) threats.add(worker.getTarget());
            // Players count only within 24 blocks of the worker, and only if the guard may pick
            // them or the worker can see them.
            for (ServerPlayer player : hostilePlayers(level)) {
                if (worker.distanceToSqr(player) <= HOSTILE_PLAYER_RADIUS * HOSTILE_PLAYER_RADIUS
                        && (ColonySight.mayChoose(guard, player) || ColonySight.sees(worker, player))) {
                    threats.add(player);
                }
            }
            // The best threat is the minimum under CoreTargeting.priority; with no core there is
            // no threat.
            threat = core.isEmpty() ? null : threats.stream()
                    .filter(candidate -> CoreTargeting.shouldAttack(guard, candidate))
                    .min(CoreTargeting.priority(guard, core.get())).orElse(null);
        }
        if (threat != null && CoreTargeting.shouldAttack(guard, threat)) {
            // Releasing before setting the target frees the role for another guard at once.
            releaseAssignment();
            guard.setTarget(threat);
            return;
        }
        // Melee guards walk ahead of the worker, ranged ones trail behind it;
        // the side they keep is fixed by the guard's UUID.
        Vec3 heading = formationHeading(linked.obriRo$getCorePos());
        double forward = ranged ? -7.0D : 2.5D;
        double side = (guard.getUUID().getLeastSignificantBits() & 1L) == 0L ? 1.0D : -1.0D;
        // (-z, x) is the heading turned 90 degrees in the horizontal plane. Example: heading
        // (1,0,0) with side 1 puts a melee guard at worker + (2.5, 0, 0.75) and a ranged guard at
        // worker + (-7, 0, 1.5).
        Vec3 desired = worker.position().add(heading.scale(forward))
                .add(-heading.z * side * (ranged ? 1.5D : 0.75D), 0.0D,
                        heading.x * side * (ranged ? 1.5D : 0.75D));
        // The guard counts as in place within 2 blocks (ranged) or 1.5 blocks (melee).
        if (guard.distanceToSqr(desired) <= (ranged ? 4.0D : 2.25D)) {
            guard.getNavigation().stop();
        } else if (level.getGameTime() >= nextRepathAt) {
            nextRepathAt = level.getGameTime() + 10L;
            BlockPos standAt = findStandable(level, desired);
            // Beyond 14 blocks from the worker every guard hurries at 1.3.
            double speed = guard.distanceToSqr(worker) > 14.0D * 14.0D
                    ? 1.3D : (ranged ? 1.05D : 1.15D);
            boolean moving = standAt != null && guard.getNavigation()
                    .moveTo(standAt.getX() + 0.5D, standAt.getY(), standAt.getZ() + 0.5D, speed);
            // With no standable spot or no path, the guard heads straight for the worker only when
            // farther than 9 blocks (ranged) or 4 blocks (melee).
            if (!moving) {
                if (guard.distanceToSqr(worker) > (ranged ? 9.0D * 9.0D : 4.0D * 4.0D)) {
                    guard.getNavigation().moveTo(worker, speed);
                } else {
                    guard.getNavigation().stop();
                }
            }
        }
    }

    @Override
    public void stop() {
        releaseAssignment();
        worker = null;
        guard.getNavigation().stop();
    }

    /**
     * Example: a worker 32 blocks from the core with one diamond scores 16 + 8 = 24, not enough to
     * be picked. A hostile player 10 blocks away adds 45 + 28, bringing it to 97.
     */
    private double escortRisk(CoreWorkerEntity candidate, BlockPos corePos, List<ServerPlayer> hostilePlayers) {
        double distanceFromCore = candidate.position().distanceTo(Vec3.atCenterOf(corePos));
        boolean outside = distanceFromCore > SAFE_RADIUS;
        boolean hurt = hasRecentDamage(candidate);
        // Distance past the safe radius adds 0.8 per block, reaching the 70 cap at 99.5 blocks
        // out.
        double risk = Math.min(70.0D, Math.max(0.0D, distanceFromCore - SAFE_RADIUS) * 0.80D);
        if (outside) risk += cargoValue(candidate);
        if (hurt) risk += 80.0D;
        if (outside || hurt) {
            // Missing health adds up to 24; the max of 1 keeps the fraction finite if max health
            // is below 1.
            double healthFraction = candidate.getHealth() / Math.max(1.0D, candidate.getMaxHealth());
            risk += (1.0D - healthFraction) * 24.0D;
        }
        ServerPlayer hostile = nearestHostilePlayer(candidate, hostilePlayers);
        if (hostile != null) {
            double distance = candidate.distanceTo(hostile);
            // A hostile player adds 45 at the 24-block edge, rising to 93 when adjacent.
            risk += 45.0D + (HOSTILE_PLAYER_RADIUS - distance) * 2.0D;
        }
        return risk;
    }

    /**
     * Sums count times unit value per stack, times 1.5 if the stack is enchanted, capped at 70.
     * Example: 64 iron ingots give 44.8, an enchanted damageable item gives 9, and 64 of an
     * unlisted item give 1.6.
     */
    private static double cargoValue(CoreWorkerEntity candidate) {
        double total = 0.0D;
        for (int i = 0; i < candidate.inventory().getContainerSize(); i++) {
            ItemStack stack = candidate.inventory().getItem(i);
            if (stack.isEmpty()) continue;
            double unit = 0.025D;
            if (stack.is(Items.NETHERITE_INGOT) || stack.is(Items.NETHERITE_SCRAP)) unit = 24.0D;
            else if (stack.is(Items.DIAMOND_BLOCK) || stack.is(Items.EMERALD_BLOCK)) unit = 60.0D;
            else if (stack.is(Items.DIAMOND) || stack.is(Items.EMERALD)) unit = 8.0D;
            else if (stack.is(Items.IRON_BLOCK) || stack.is(Items.GOLD_BLOCK)) unit = 6.3D;
            else if (stack.is(Items.IRON_INGOT) || stack.is(Items.RAW_IRON)
                    || stack.is(Items.GOLD_INGOT) || stack.is(Items.RAW_GOLD)
                    || stack.is(Items.OBSIDIAN)) unit = 0.7D;
            else if (stack.is(Items.COPPER_INGOT) || stack.is(Items.RAW_COPPER)
                    || stack.is(Items.REDSTONE) || stack.is(Items.LAPIS_LAZULI)
                    || stack.is(Items.QUARTZ)) unit = 0.2D;
            else if (stack.isDamageableItem()) unit = 6.0D;
            total += stack.getCount() * unit * (stack.isEnchanted() ? 1.5D : 1.0D);
        }
        return Math.min(70.0D, total);
    }

    private static boolean hasRecentDamage(CoreWorkerEntity candidate) {
        // Counts as recent if the hurt animation is running, or there is a last attacker within
        // 200 ticks. A negative gap, with the timestamp ahead of tickCount, is ignored.
        int sinceHurt = candidate.tickCount - candidate.getLastHurtByMobTimestamp();
        return candidate.hurtTime > 0 || (candidate.getLastHurtByMob() != null
                && sinceHurt >= 0 && sinceHurt <= 200);
    }

    private List<ServerPlayer> hostilePlayers(ServerLevel level) {
        // Rebuilt on every call from all players in the level that CoreTargeting says the guard
        // should attack.
        return level.players().stream()
                .filter(player -> CoreTargeting.shouldAttack(guard, player))
                .toList();
    }

    private static ServerPlayer nearestHostilePlayer(CoreWorkerEntity candidate, List<ServerPlayer> players) {
        // Returns the closest player within 24 blocks of the worker, or null.
        return players.stream()
                .filter(player -> candidate.distanceToSqr(player) <= HOSTILE_PLAYER_RADIUS * HOSTILE_PLAYER_RADIUS)
                .min(Comparator.comparingDouble(candidate::distanceToSqr))
                .orElse(null);
    }

    private Vec3 formationHeading(BlockPos corePos) {
        Vec3 movement = worker.getDeltaMovement().multiply(1.0D, 0.0D, 1.0D);
        // Horizontal speed above 0.05 blocks per tick updates the heading. Otherwise the last
        // heading is kept, unless none is set yet.
        if (movement.lengthSqr() > 0.0025D) {
            travelDirection = movement.normalize();
        } else if (travelDirection.lengthSqr() < 0.5D) {
            // With no heading yet, the guard faces away from the core, or along the worker's look
            // if the core position is null. If that is near zero it uses +z.
            Vec3 outward = corePos == null ? worker.getLookAngle()
                    : worker.position().subtract(Vec3.atCenterOf(corePos));
            outward = outward.multiply(1.0D, 0.0D, 1.0D);
            travelDirection = outward.lengthSqr() > 0.01D ? outward.normalize() : new Vec3(0.0D, 0.0D, 1.0D);
        }
        return travelDirection;
    }

    private BlockPos findStandable(ServerLevel level, Vec3 desired) {
        BlockPos center = BlockPos.containing(desired);
        CollisionContext collision = CollisionContext.of(guard);
        BlockPos best = null;
        double bestDistance = Double.MAX_VALUE;
        // Scans a 3x5x3 box around the desired point for a spot with fluid-free, non-colliding
        // feet and head blocks over a floor with a sturdy top face. It returns the spot nearest
        // the point, or null; unloaded positions are skipped.
        for (BlockPos candidate : BlockPos.betweenClosed(
                center.offset(-1, -2, -1), center.offset(1, 2, 1))) {
            if (!level.hasChunkAt(candidate)) continue;
            BlockState feet = level.getBlockState(candidate);
            BlockState head = level.getBlockState(candidate.above());
            BlockPos floor = candidate.below();
            if (!feet.getFluidState().isEmpty() || !head.getFluidState().isEmpty()
                    || !feet.getCollisionShape(level, candidate, collision).isEmpty()
                    || !head.getCollisionShape(level, candidate.above(), collision).isEmpty()
                    || !level.getBlockState(floor).isFaceSturdy(level, floor, Direction.UP)) continue;
            double distance = Vec3.atBottomCenterOf(candidate).distanceToSqr(desired);
            if (distance < bestDistance) {
                bestDistance = distance;
                // betweenClosed reuses one mutable position, so the winner must be copied.
                best = candidate.immutable();
            }
        }
        return best;
    }

    private static Map<UUID, Assignment> assignments(ServerLevel level) {
        // Each level's map is created on first use. Weak keys let a level's map go when nothing
        // else holds that level.
        return ASSIGNMENTS.computeIfAbsent(level, ignored -> new HashMap<>());
    }

    private void rememberAssignment(ServerLevel level, BlockPos corePos, long now) {
        // Moving to another level first drops the entry left in the old one.
        if (assignmentLevel != null && assignmentLevel != level) releaseAssignment();
        assignmentLevel = level;
        assignments(level).put(guard.getUUID(), new Assignment(
                worker.getUUID(), corePos.immutable(), ranged, now + ASSIGNMENT_LEASE));
    }

    private void releaseAssignment() {
        if (assignmentLevel == null) return;
        // Removes only this guard's entry and discards the level's map once it is empty.
        Map<UUID, Assignment> level = ASSIGNMENTS.get(assignmentLevel);
        if (level != null) {
            level.remove(guard.getUUID());
            if (level.isEmpty()) ASSIGNMENTS.remove(assignmentLevel);
        }
        assignmentLevel = null;
    }

    private static void pruneAssignments(ServerLevel level, long now) {
        Map<UUID, Assignment> map = ASSIGNMENTS.get(level);
        if (map == null) return;
        // Removes an entry when it has expired; when its guard is missing, dead, fighting or
        // linked to another core position; or when its worker is missing, dead or on another core
        // id or position.
        map.entrySet().removeIf(entry -> {
            Assignment assignment = entry.getValue();
            if (assignment.expiresAt() <= now) return true;
            if (!(level.getEntity(entry.getKey()) instanceof Mob assignedGuard)
                    || !assignedGuard.isAlive() || assignedGuard.getTarget() != null
                    || !(assignedGuard instanceof CoreLinked assignedLinked)
                    || !Objects.equals(assignedLinked.obriRo$getCorePos(), assignment.corePos())) {
                return true;
            }
            return !(level.getEntity(assignment.workerId()) instanceof CoreWorkerEntity assignedWorker)
                    || !assignedWorker.isAlive()
                    || !Objects.equals(assignedWorker.obriRo$getCoreId(), assignedLinked.obriRo$getCoreId())
                    || !Objects.equals(assignedWorker.obriRo$getCorePos(), assignment.corePos());
        });
    }

    /**
     * Number of guards currently recorded for the worker, in either role.
     */
    private static int assignedCount(Map<UUID, Assignment> assignments, UUID workerId) {
        return (int) assignments.values().stream()
                .filter(assignment -> assignment.workerId().equals(workerId))
                .count();
    }

    /**
     * True if a guard in the given role already escorts the worker.
     */
    private static boolean hasAssignedRole(Map<UUID, Assignment> assignments, UUID workerId, boolean ranged) {
        return assignments.values().stream().anyMatch(assignment ->
                assignment.workerId().equals(workerId) && assignment.ranged() == ranged);
    }

    /**
     * Snapshot stored per guard: the escorted worker, the core seat at record time, the guard's
     * role and the game time when the lease lapses.
     */
    private record Assignment(UUID workerId, BlockPos corePos, boolean ranged, long expiresAt) {}
}
