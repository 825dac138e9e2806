/*
 * Exercises BoundedAStarSearch on a small grid. steps supplies unit-cost moves and toGoal the
 * Manhattan distance to the goal. The search runs twice: once with room to finish, and once with
 * an expansion budget of 5. With the budget of 5 it must report no goal and return the path to the
 * best cell it reached.
 */
package dev.obriro.thirdparty.baritone;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class BoundedAStarSearchTest {
    /** A 10 by 10 grid, a cell x * 10 + y, with a wall at x 5 open only at y 9. */
    private static List<BoundedAStarSearch.Move<Integer>> steps(int cell) {
        List<BoundedAStarSearch.Move<Integer>> moves = new ArrayList<>();
        // A cell number splits into x = cell / 10 and y = cell % 10, so 59 is x 5, y 9, the wall's
        // only gap.
        int x = cell / 10, y = cell % 10;
        for (int[] d : new int[][] {{1, 0}, {-1, 0}, {0, 1}, {0, -1}}) {
            int nx = x + d[0], ny = y + d[1];
            // The bounds keep moves on the grid; cells at x 5 with y below 9 are the wall.
            if (nx >= 0 && nx < 10 && ny >= 0 && ny < 10 && !(nx == 5 && ny < 9)) moves.add(new BoundedAStarSearch.Move<>(nx * 10 + ny, 1.0));
        }
        return moves;
    }

    private static double toGoal(int cell) {
        // Manhattan distance to cell 90, which is x 9, y 0. With unit-cost moves to four
        // neighbours it never overestimates.
        return Math.abs(9 - cell / 10) + Math.abs(cell % 10);
    }

    @Test
    void findsTheShortestWayRoundAWallAndWhenCutShortTheWayToTheNearestCellReached() {
        var found = BoundedAStarSearch.search(0, cell -> cell == 90, BoundedAStarSearchTest::toGoal,
                BoundedAStarSearchTest::steps, 1000);
        assertTrue(found.reachedGoal());
        // 28 cells make 27 moves: 9 up to y 9, 9 across through the gap, and 9 back down to y 0.
        assertEquals(28, found.path().size());
        assertEquals(List.of(0, 90), List.of(found.path().get(0), found.path().get(27)));
        assertTrue(found.path().contains(59));

        // Five expansions walk straight at the wall: the path ends beside it at 4 0.
        var cut = BoundedAStarSearch.search(0, cell -> cell == 90, BoundedAStarSearchTest::toGoal,
                BoundedAStarSearchTest::steps, 5);
        assertFalse(cut.reachedGoal());
        assertEquals(5, cut.expandedNodes());
        // Cell 40 (x 4, y 0) has toGoal 5 + 0 = 5, lower than any other cell reached within the
        // budget, so the cut path leads there.
        assertEquals(List.of(0, 10, 20, 30, 40), cut.path());
    }
}
