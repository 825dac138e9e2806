/*
 * Generic A* over any node type with working equals and hashCode. The caller supplies the goal
 * test, heuristic and neighbour function. search returns the path to the goal, or, once the queue
 * empties or maxExpanded nodes have been expanded, the path to the expanded node with the smallest
 * heuristic. Costs and parents sit in hash maps, and the open set is a priority queue ordered by
 * cost plus heuristic, where outdated entries are skipped rather than removed.
 */
package dev.obriro.thirdparty.baritone;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.ToDoubleFunction;

/**
 * A* with a cap on expanded nodes. Without reaching the goal it returns the path to the node
 * nearest the goal by the heuristic.
 */
public final class BoundedAStarSearch {
    /** A step to a neighbour and what it costs. */
    public record Move<T>(T node, double cost) {}

    /** Whether the goal was reached, how many nodes were expanded, and the path from the start. */
    public record Result<T>(boolean reachedGoal, int expandedNodes, List<T> path) {}

    /**
     * One queue entry: the cost so far and cost plus heuristic; one node may have several entries
     * at once.
     */
    private record Open<T>(T node, double cost, double estimate) {}

    private BoundedAStarSearch() {
    }

    public static <T> Result<T> search(T start, Predicate<T> isGoal, ToDoubleFunction<T> heuristic,
                                       Function<T, ? extends Collection<Move<T>>> neighbours, int maxExpanded) {
        Map<T, Double> costs = new HashMap<>();
        Map<T, T> cameFrom = new HashMap<>();
        // Entries with equal estimates come out in the queue's own unspecified order.
        PriorityQueue<Open<T>> open = new PriorityQueue<>((a, b) -> Double.compare(a.estimate(), b.estimate()));
        costs.put(start, 0.0);
        open.add(new Open<>(start, 0.0, heuristic.applyAsDouble(start)));
        // best starts as the start node, so a budget of 0 returns a path of just the start.
        T best = start;
        double bestLeft = heuristic.applyAsDouble(start);
        int expanded = 0;
        while (!open.isEmpty() && expanded < maxExpanded) {
            Open<T> next = open.poll();
            // A stale entry: the node was reached more cheaply since it was queued.
            if (next.cost() > costs.get(next.node())) continue;
            // The goal is tested when polled, before counting, so a start that is a goal returns 0
            // expanded; the path is cheapest only when the heuristic never overestimates.
            if (isGoal.test(next.node())) return new Result<>(true, expanded, path(cameFrom, next.node()));
            expanded++;
            // Subtracting the cost recovers the heuristic: an estimate of 12 at cost 5 leaves 7.
            double left = next.estimate() - next.cost();
            if (left < bestLeft) {
                bestLeft = left;
                best = next.node();
            }
            for (Move<T> move : neighbours.apply(next.node())) {
                double cost = next.cost() + move.cost();
                Double known = costs.get(move.node());
                // An equal cost does not replace the known one, so the first parent found at that
                // cost stays.
                if (known != null && known <= cost) continue;
                costs.put(move.node(), cost);
                cameFrom.put(move.node(), next.node());
                open.add(new Open<>(move.node(), cost, cost + heuristic.applyAsDouble(move.node())));
            }
        }
        // Reached when the queue empties or the budget runs out.
        return new Result<>(false, expanded, path(cameFrom, best));
    }

    private static <T> List<T> path(Map<T, T> cameFrom, T end) {
        List<T> path = new ArrayList<>();
        // Walks parents back from the end; the start has no parent entry, which ends the walk, and
        // the reverse puts the start first.
        for (T node = end; node != null; node = cameFrom.get(node)) path.add(node);
        Collections.reverse(path);
        return path;
    }
}
