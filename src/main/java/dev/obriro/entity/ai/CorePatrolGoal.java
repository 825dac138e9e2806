/*
 * Sends an idle colony mob to a random reachable spot around its core's seat. canUse checks that
 * the mob is linked to a core, has no target and is not busy, stores a destination, and then start
 * hands that destination to navigation. canContinueToUse repeats most of those checks until
 * navigation finishes, and stop clears the destination. While the initial sphere is being built,
 * spots within ten blocks of the seat are refused.
 */
package dev.obriro.entity.ai;

import dev.obriro.block.entity.CoreBlockEntity;
import dev.obriro.colony.ColonyBiomass;
import dev.obriro.colony.ColonyDeathRush;
import dev.obriro.colony.ColonyInitialSphere;
import dev.obriro.colony.ColonyPhase;
import dev.obriro.colony.ColonySubCores;
import dev.obriro.colony.CoreLinked;
import dev.obriro.colony.CoreMovement;
import dev.obriro.colony.SporeCompat;
import dev.obriro.entity.CoreBargeEntity;
import dev.obriro.entity.CoreBruteEntity;

import java.util.EnumSet;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.level.pathfinder.Path;

/** Sends idle or distant colony mobs to roam around their core. */
public final class CorePatrolGoal extends Goal {
    /**
     * Compared with a horizontal distance, so height is ignored; it only counts when the core is
     * not constructing.
     */
    private static final double RETURN_DISTANCE_SQR = 81.0; // nine blocks horizontally from the seat.
    private static final int DOME_RADIUS = 8;
    private static final double SITE_RADIUS_SQR = 100.0; // ten blocks: construction sites stay off patrol paths.
    private static final int PATROL_RADIUS = 6;
    private final Mob mob;
    /**
     * Set by canUse, used by start and cleared by stop; null means no patrol is under way.
     */
    private BlockPos destination;

    public CorePatrolGoal(Mob mob) {
        this.mob = mob;
        setFlags(EnumSet.of(Flag.MOVE));
    }

    @Override
    public boolean canUse() {
        if (ColonySubCores.isGuard(mob)) return false;
        if (ColonyBiomass.seeking(mob)) return false;
        if (SporeCompat.busy(mob)) return false;
        if (mob.getTarget() != null) return false;
        if (!(mob instanceof CoreLinked linked) || !(mob.level() instanceof ServerLevel level)) return false;
        Optional<CoreBlockEntity> optional = linked.obriRo$getCore(level);
        if (optional.isEmpty()) return false;
        CoreBlockEntity core = optional.get();
        // During incubation only barges get through; every other mob stops here.
        boolean pausedBarge = core.phase() == ColonyPhase.INCUBATION && pausedGuard(core);
        if (core.phase() == ColonyPhase.INCUBATION && !pausedBarge) return false;
        if (busy(core)) return false;
        if (ColonyDeathRush.target(level, mob, core) != null) return false;
        boolean nearSite = excluded(core, mob.blockPosition());
        boolean beyondDome = !constructing(core)
            && horizontalDistanceSqr(mob.blockPosition(), core.seat()) > RETURN_DISTANCE_SQR;
        // Near a site the goal starts with a chance of about one in reducedTickDelay(10). Beyond
        // the dome it starts on every check. Otherwise the chance is about one in
        // reducedTickDelay(80), so idle roaming stays rare.
        if (nearSite ? mob.getRandom().nextInt(reducedTickDelay(10)) != 0
            : beyondDome ? false
            : mob.getRandom().nextInt(reducedTickDelay(80)) != 0) return false;
        // The flag only enables the shortcut straight to the seat for mobs more than 48 blocks
        // away; excluded candidates are refused either way.
        destination = findInteriorDestination(level, core, beyondDome || nearSite);
        return destination != null;
    }

    @Override
    public boolean canContinueToUse() {
        // isDone ends the goal once the mob arrives or the path gives out, so the next canUse
        // picks a fresh spot.
        if (destination == null || mob.getTarget() != null || mob.getNavigation().isDone()) return false;
        if (ColonyBiomass.seeking(mob)
            || SporeCompat.busy(mob)) return false;
        if (!(mob instanceof CoreLinked linked) || !(mob.level() instanceof ServerLevel level)) return false;
        return linked.obriRo$getCore(level)
            .map(core -> (core.phase() != ColonyPhase.INCUBATION || pausedGuard(core))
                && !busy(core) && ColonyDeathRush.target(level, mob, core) == null)
            .orElse(false);
    }

    /** Barges may keep patrolling while the core is incubating. */
    private boolean pausedGuard(CoreBlockEntity core) {
        return mob instanceof CoreBargeEntity;
    }

    @Override
    public void start() {
        // Aims at the block centre in x and z at normal speed.
        mob.getNavigation().moveTo(destination.getX() + 0.5D, destination.getY(), destination.getZ() + 0.5D, 1.0D);
    }

    @Override
    public void stop() {
        destination = null;
    }

    private boolean busy(CoreBlockEntity core) {
        // Any claimed job, carried item or pending work search takes priority over patrolling.
        return core.claimedJob(mob).isPresent()
            || mob instanceof CoreBargeEntity barge && !barge.inventory().isEmpty()
            || mob instanceof CoreBruteEntity brute && (!brute.inventory().isEmpty() || brute.seekingWork())
            || mob instanceof CoreBargeEntity seekingBarge && seekingBarge.seekingWork();
    }

    private BlockPos findInteriorDestination(ServerLevel level, CoreBlockEntity core, boolean excludeSite) {
        BlockPos center = core.seat();
        boolean constructing = constructing(core);

        // Mobs returning from far away head straight for a standable spot above the core.
        if (!constructing && excludeSite && horizontalDistanceSqr(mob.blockPosition(), center) > 48.0 * 48.0) {
            BlockPos nearCorePatrolTarget = findStandable(level, center.above());
            if (nearCorePatrolTarget != null) return nearCorePatrolTarget;
        }
        // Offsets are drawn from a square and kept only inside the circle, so x=30, z=20 gives
        // 1300 > 1024 and is skipped.
        int radius = 32;
        for (int attempt = 0; attempt < 12; attempt++) {
            int x = mob.getRandom().nextInt(radius * 2 + 1) - radius;
            int z = mob.getRandom().nextInt(radius * 2 + 1) - radius;
            if (x * x + z * z > radius * radius) continue;
            BlockPos candidate = findStandable(level, center.offset(x, 1, z));
            if (candidate == null || excluded(core, candidate)) continue;
            // Only accept candidates the navigation can actually reach.
            Path path = mob.getNavigation().createPath(candidate, 0);
            if (path == null || !path.canReach()) continue;
            return candidate;
        }
        // During construction the seat itself is excluded (distance 0, constructing), so the goal
        // returns null and does not start.
        return constructing ? null : findStandable(level, center.above());
    }

    private static boolean constructing(CoreBlockEntity core) {
        // True from AWAKENING onward until the initial sphere reaches COMPLETE.
        return core.phase().number() >= ColonyPhase.AWAKENING.number()
            && core.initialSphere().stage() != ColonyInitialSphere.Stage.COMPLETE;
    }

    private static boolean excluded(CoreBlockEntity core, BlockPos pos) {
        // Within the site radius, positions are off-limits while constructing or when below the seat.
        if (horizontalDistanceSqr(pos, core.seat()) > SITE_RADIUS_SQR) return false;
        // For example, a spot 6 blocks out horizontally (36 ≤ 100) and one block below the seat is
        // refused even after construction finishes.
        return constructing(core) || pos.getY() < core.seat().getY();
    }

    private BlockPos findStandable(ServerLevel level, BlockPos origin) {
        // Checks 13 heights from six above down to six below, so the highest standable spot wins.
        for (int dy = 6; dy >= -6; dy--) {
            BlockPos pos = origin.offset(0, dy, 0);
            if (CoreMovement.canStandForWork(mob, pos)) return pos.immutable();
        }
        return null;
    }

    private static double horizontalDistanceSqr(BlockPos first, BlockPos second) {
        double x = first.getX() - second.getX();
        double z = first.getZ() - second.getZ();
        return x * x + z * z;
    }
}
