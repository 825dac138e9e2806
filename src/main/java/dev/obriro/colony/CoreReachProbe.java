/*
 * Checks whether a unit could work a block, first from where it stands and then by walking. It
 * gathers standpoints one and two blocks out in each horizontal direction, from one level below
 * the block to one level above. It keeps those the unit can stand on and reach from, builds paths
 * to at most the four nearest, and succeeds on the first full route.
 */
package dev.obriro.colony;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.Vec3;

/** An expensive probe: can the unit walk to a spot from which it can work the block? */
public final class CoreReachProbe {
    /** Routes built per probe, to the nearest standpoints first. */
    private static final int PATHS = 4;

    private CoreReachProbe() {
    }

    public static boolean canWork(Mob unit, BlockPos pos) {
        if (CoreHarvestReach.canReach(unit, pos)) return true;
        List<BlockPos> standpoints = new ArrayList<>();
        for (Direction direction : Direction.Plane.HORIZONTAL) {
            for (int distance = 1; distance <= 2; distance++) {
                for (int dy = -1; dy <= 1; dy++) {
                    // Four directions, two distances and three heights give 24 candidates at most.
                    BlockPos standpoint = pos.relative(direction, distance).offset(0, dy, 0);
                    if (CoreMovement.canStandForWork(unit, standpoint)
                            && CoreHarvestReach.canReachFrom(unit, standpoint, pos)) standpoints.add(standpoint);
                }
            }
        }
        // Candidates are sorted by squared distance from the unit to each spot's bottom centre, so
        // the few paths built go to the closest spots.
        standpoints.sort(Comparator.comparingDouble(spot -> unit.distanceToSqr(Vec3.atBottomCenterOf(spot))));
        for (BlockPos standpoint : standpoints.subList(0, Math.min(PATHS, standpoints.size()))) {
            Path path = unit.getNavigation().createPath(standpoint, 0);
            // Only a path that reaches the standpoint itself counts; a partial path is passed
            // over.
            if (path != null && path.canReach()) return true;
        }
        return false;
    }
}
