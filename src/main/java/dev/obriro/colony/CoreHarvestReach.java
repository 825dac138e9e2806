/*
 * Decides whether a mob can work a block: it must be within 4.5 blocks from its eyes to the
 * block's centre and able to see the block. This is measured either from where the mob stands or
 * from a chosen standpoint. When the block is out of reach, approach and moveToFooting start
 * navigation toward a standpoint or an exact footing and report whether a route was found.
 * moveToFooting also reserves the footing through CoreTraffic before it starts walking.
 */
package dev.obriro.colony;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.Vec3;

/** Reach for work: near enough and in sight, from where a unit stands or could stand. */
public final class CoreHarvestReach {
    /** From the eyes to the block's centre, as far as a player reaches. */
    private static final double REACH = 4.5;

    private CoreHarvestReach() {
    }

    public static boolean canReach(Mob unit, BlockPos target) {
        return canReachFrom(unit, CoreMovement.feet(unit), target);
    }

    public static boolean canReachFrom(Mob unit, BlockPos standAt, BlockPos target) {
        // The eye sits above the middle of the standpoint block at the unit's own eye height,
        // whatever the unit's real position.
        Vec3 eye = new Vec3(standAt.getX() + 0.5, standAt.getY() + unit.getEyeHeight(), standAt.getZ() + 0.5);
        // Squared distances are compared, so no square root is taken: the limit is 4.5 squared,
        // which is 20.25.
        return eye.distanceToSqr(Vec3.atCenterOf(target)) <= REACH * REACH
                && CoreMovement.seesFrom(unit, standAt, target);
    }

    /** Walks toward a standpoint for the target; false when no way to one was found. */
    public static boolean approach(Mob unit, BlockPos target) {
        CoreMovement.moveToWorkPosition(unit, target);
        return !CoreMovement.noRoute(unit, target);
    }

    /** Walks onto this footing, unless no full route leads there. */
    public static boolean moveToFooting(Mob unit, BlockPos footing) {
        // A walk already under way to the same footing counts as success, so repeated calls do not
        // rebuild the path.
        if (!unit.getNavigation().isDone() && footing.equals(unit.getNavigation().getTargetPos())) return true;
        Path path = unit.getNavigation().createPath(footing, 0);
        // A path that ends short of the footing is refused, as is no path at all.
        if (path == null || !path.canReach()) return false;
        CoreTraffic.reserve(unit, footing);
        unit.getNavigation().moveTo(path, 1.05);
        return true;
    }
}
