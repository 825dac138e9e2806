// Stand-in for Minecraft's net.minecraft.world.entity.ai.navigation.PathNavigation: only what the mod calls.
package net.minecraft.world.entity.ai.navigation;

import java.util.Set;
import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.PathNavigationRegion;
import net.minecraft.world.level.pathfinder.NodeEvaluator;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.level.pathfinder.PathFinder;
import net.minecraft.world.level.pathfinder.PathType;
import net.minecraft.world.phys.Vec3;

public abstract class PathNavigation {
    protected final Mob mob;
    protected final Level level;
    @Nullable
    protected Path path;
    protected double speedModifier;
    protected int tick;
    protected NodeEvaluator nodeEvaluator;
    protected float maxDistanceToWaypoint = 0.5F;
    private final PathFinder pathFinder;
    private float maxVisitedNodesMultiplier = 1.0F;
    @Nullable
    private BlockPos targetPos;
    private int lastStuckCheck;
    private Vec3 lastStuckCheckPos = Vec3.ZERO;

    protected PathNavigation(Mob mob, Level level) {
        this.mob = mob;
        this.level = level;
        this.pathFinder = createPathFinder(Math.max(16, (int) (mob.getAttributeValue(Attributes.FOLLOW_RANGE) * 16)));
    }

    protected abstract PathFinder createPathFinder(int maxVisitedNodes);

    protected abstract boolean canUpdatePath();

    protected abstract Vec3 getTempMobPos();

    public void setMaxVisitedNodesMultiplier(float multiplier) {
        maxVisitedNodesMultiplier = multiplier;
    }

    @Nullable
    public BlockPos getTargetPos() {
        return targetPos;
    }

    public boolean canCutCorner(PathType type) {
        // Every path type may be cut here; Minecraft refuses fire, other danger and walkable
        // doors.
        return true;
    }

    public void setCanFloat(boolean canFloat) {
        nodeEvaluator.setCanFloat(canFloat);
    }

    public boolean canFloat() {
        return nodeEvaluator.canFloat();
    }

    private float followRange() {
        return (float) mob.getAttributeValue(Attributes.FOLLOW_RANGE);
    }

    @Nullable
    public Path createPath(BlockPos pos, int accuracy) {
        return createPath(Set.of(pos), 8, false, accuracy, followRange());
    }

    @Nullable
    public Path createPath(Entity entity, int accuracy) {
        return createPath(Set.of(entity.blockPosition()), 16, true, accuracy, followRange());
    }

    @Nullable
    protected Path createPath(Set<BlockPos> targets, int regionOffset, boolean offsetUpward, int accuracy, float followRange) {
        if (targets.isEmpty() || !canUpdatePath()) return null;
        if (path != null && !path.isDone() && targets.contains(targetPos)) return path;
        BlockPos start = offsetUpward ? mob.blockPosition().above() : mob.blockPosition();
        int range = (int) (followRange + regionOffset);
        PathNavigationRegion region = new PathNavigationRegion(level, start.offset(-range, -range, -range), start.offset(range, range, range));
        Path found = pathFinder.findPath(region, mob, targets, followRange, accuracy, maxVisitedNodesMultiplier);
        if (found != null && found.getTarget() != null) targetPos = found.getTarget();
        return found;
    }

    public boolean moveTo(double x, double y, double z, double speed) {
        return moveTo(createPath(BlockPos.containing(x, y, z), 1), speed);
    }

    public boolean moveTo(Entity entity, double speed) {
        Path found = createPath(entity, 1);
        return found != null && moveTo(found, speed);
    }

    public boolean moveTo(@Nullable Path newPath, double speed) {
        if (newPath == null) {
            path = null;
            return false;
        }
        path = newPath;
        if (isDone() || path.getNodeCount() <= 0) return false;
        speedModifier = speed;
        lastStuckCheck = tick;
        lastStuckCheckPos = getTempMobPos();
        return true;
    }

    @Nullable
    public Path getPath() {
        return path;
    }

    public void tick() {
        tick++;
        if (isDone()) return;
        if (canUpdatePath()) {
            followThePath();
        } else {
            // Falling or swimming: a node passed on the way down counts as reached.
            Vec3 at = getTempMobPos();
            Vec3 next = path.getNextEntityPos(mob);
            if (at.y > next.y && !mob.onGround() && Mth.floor(at.x) == Mth.floor(next.x) && Mth.floor(at.z) == Mth.floor(next.z)) {
                path.advance();
            }
        }
        if (!isDone()) {
            Vec3 next = path.getNextEntityPos(mob);
            mob.getMoveControl().setWantedPosition(next.x, getGroundY(next), next.z, speedModifier);
        }
    }

    protected double getGroundY(Vec3 pos) {
        return pos.y;
    }

    protected void followThePath() {
        Vec3 at = getTempMobPos();
        maxDistanceToWaypoint = mob.getBbWidth() > 0.75F ? mob.getBbWidth() / 2.0F : 0.75F - mob.getBbWidth() / 2.0F;
        BlockPos next = path.getNextNodePos();
        // A node counts only once the mob reaches it; Minecraft also advances early when
        // canCutCorner allows and the mob already heads past it.
        if (Math.abs(mob.getX() - (next.getX() + 0.5)) < maxDistanceToWaypoint
                && Math.abs(mob.getZ() - (next.getZ() + 0.5)) < maxDistanceToWaypoint
                && Math.abs(mob.getY() - next.getY()) < 1.0) {
            path.advance();
        }
        doStuckDetection(at);
    }

    // A path on which the mob moved less than a block and a half in five seconds is given up.
    protected void doStuckDetection(Vec3 at) {
        // The threshold is fixed here; Minecraft scales it with the mob's speed and also gives up
        // when one node takes too long.
        if (tick - lastStuckCheck > 100) {
            if (at.distanceToSqr(lastStuckCheckPos) < 2.25) stop();
            lastStuckCheck = tick;
            lastStuckCheckPos = at;
        }
    }

    public boolean isDone() {
        return path == null || path.isDone();
    }

    public void stop() {
        path = null;
    }
}
