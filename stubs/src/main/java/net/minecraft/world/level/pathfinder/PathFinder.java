// Stand-in for Minecraft's net.minecraft.world.level.pathfinder.PathFinder: only what the mod calls.
package net.minecraft.world.level.pathfinder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.PriorityQueue;
import java.util.Set;
import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.PathNavigationRegion;

/** A* over the evaluator's nodes toward the nearest of several targets. */
public class PathFinder {
    private final NodeEvaluator nodeEvaluator;
    private final int maxVisitedNodes;
    private final Node[] neighbors = new Node[32];

    public PathFinder(NodeEvaluator nodeEvaluator, int maxVisitedNodes) {
        this.nodeEvaluator = nodeEvaluator;
        this.maxVisitedNodes = maxVisitedNodes;
    }

    /** The path to a target within accuracy blocks, or else to the node that came nearest one. */
    @Nullable
    public Path findPath(PathNavigationRegion region, Mob mob, Set<BlockPos> targets, float maxRange, int accuracy, float searchDepthMultiplier) {
        nodeEvaluator.prepare(region, mob);
        try {
            Node start = nodeEvaluator.getStart();
            return start == null || targets.isEmpty() ? null
                : search(start, targets, maxRange, accuracy, (int) (maxVisitedNodes * searchDepthMultiplier));
        } finally {
            nodeEvaluator.done();
        }
    }

    private Path search(Node start, Set<BlockPos> targets, float maxRange, int accuracy, int budget) {
        PriorityQueue<Node> open = new PriorityQueue<>((a, b) -> Float.compare(a.f, b.f));
        start.g = 0.0F;
        start.h = nearest(start, targets);
        start.f = start.h;
        open.add(start);
        Node best = start;
        int visited = 0;
        while (!open.isEmpty() && visited < budget) {
            Node current = open.poll();
            if (current.closed) continue;
            current.closed = true;
            visited++;
            // The first target in the set's iteration order that lies within accuracy Manhattan
            // blocks ends the search at once, whereas Minecraft gathers every target reached and
            // returns the path with the fewest nodes.
            for (BlockPos target : targets) {
                if (Math.abs(target.getX() - current.x) + Math.abs(target.getY() - current.y) + Math.abs(target.getZ() - current.z) <= accuracy)
                    return build(current, target, true);
            }
            if (current.h < best.h) best = current;
            if (current.walkedDistance >= maxRange) continue;
            int count = nodeEvaluator.getNeighbors(neighbors, current);
            for (int i = 0; i < count; i++) {
                Node next = neighbors[i];
                float step = current.distanceTo(next);
                float g = current.g + step + next.costMalus;
                if (next.closed || next.cameFrom != null && g >= next.g || next == start) continue;
                next.cameFrom = current;
                next.g = g;
                next.walkedDistance = current.walkedDistance + step;
                next.h = nearest(next, targets);
                next.f = g + next.h * 1.5F;
                open.add(next);
            }
        }
        // On failure this stub builds one path toward the target nearest the single node closest
        // to any target, whereas Minecraft keeps a best node per target and compares the paths it
        // builds from them.
        BlockPos closest = targets.iterator().next();
        for (BlockPos target : targets) if (best.distanceTo(target) < best.distanceTo(closest)) closest = target;
        return build(best, closest, false);
    }

    private static float nearest(Node node, Set<BlockPos> targets) {
        float least = Float.MAX_VALUE;
        for (BlockPos target : targets) least = Math.min(least, node.distanceTo(target));
        return least;
    }

    private static Path build(Node end, BlockPos target, boolean reached) {
        List<Node> nodes = new ArrayList<>();
        for (Node node = end; node != null; node = node.cameFrom) nodes.add(node);
        Collections.reverse(nodes);
        return new Path(nodes, target, reached);
    }
}
