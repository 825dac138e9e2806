package dev.obriro.colony;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Predicate;

import net.minecraft.advancements.AdvancementNode;
import net.minecraft.advancements.DisplayInfo;
import net.minecraft.server.advancements.AdvancementVisibilityEvaluator;

/**
 * Lays out this mod's advancements as one flowing map, rather than one column per tier.
 *
 * <p>The spine is found by name from {@link #SPINE} and runs left to right. The other children of
 * each spine step are stacked above and below it:
 *
 * <ul>
 *   <li>{@link #RIGHT_UP} and {@link #RIGHT_DOWN} grow rightward from the spine.</li>
 *   <li>{@link #LEFT_UP} and {@link #LEFT_DOWN} grow leftward.</li>
 *   <li>The root's branches may use all four stacks; later spine steps only grow rightward.</li>
 * </ul>
 */
public final class ColonyAdvancementMap {
    /** The trunk, in order, by advancement path. */
    public static final List<String> SPINE = List.of(
            "new_infestation",
            "phase_rooting",
            "phase_budding",
            "phase_awakening",
            "phase_revelation",
            "phase_hatching",
            "phase_spreading",
            "phase_seeding",
            "seen_guardian",
            "phase_flowering"
    );

    /** The directions a stack of branches can grow. */
    public static final int RIGHT_UP = 0;
    /**
     * These values index the used array in plan. The two rightward stacks must stay at 0 and 1,
     * because emptiest(used, 2) only chooses among indices below 2.
     */
    public static final int RIGHT_DOWN = 1;
    public static final int LEFT_UP = 2;
    public static final int LEFT_DOWN = 3;

    /** Fixed stacks for the root's branches. */
    private static final Map<String, Integer> ROOT_STACK = Map.ofEntries(
            Map.entry("something_from_another_world", LEFT_UP),
            Map.entry("blast_site", LEFT_UP),
            Map.entry("capsule", LEFT_UP),
            Map.entry("growth", LEFT_DOWN),
            Map.entry("finders_keepers", LEFT_DOWN),
            Map.entry("ascension", LEFT_DOWN),
            Map.entry("shields_up", RIGHT_DOWN),
            Map.entry("blast_proof", RIGHT_DOWN),
            Map.entry("pod_found", RIGHT_DOWN)
    );

    /** Sibling order; paths not listed come after, sorted by id. */
    private static final List<String> ORDER = List.of(
            "something_from_another_world",
            "blast_site",
            "capsule",
            "growth",
            "goop",
            "finders_keepers",
            "ascension",
            "shields_up",
            "blast_proof",
            "pod_found",
            "seen_gardener",
            "vein_anger",
            "seen_worm",
            "heart_hurt",
            "seen_mite",
            "seen_ascended_tree",
            "seen_subcore",
            "seeded",
            "madness",
            "seen_thrall",
            "seen_vine"
    );

    public static final String PHASE_FLOWERING = "phase_flowering";

    private ColonyAdvancementMap() {
    }

    public static boolean ours(AdvancementNode node) {
        // Only advancements in the core_colony namespace count as ours.
        return "core_colony".equals(node.holder().id().getNamespace());
    }

    /** Sets {@code root}'s whole tree onto the map, if it is our root. */
    public static void layout(AdvancementNode root) {
        // Only our root is laid out, so the whole tree is placed once from the top.
        if (!ours(root) || root.parent() != null) {
            return;
        }
        // Nodes without a display, such as a hidden root, are skipped.
        plan(root).forEach((node, grid) -> node.advancement().display()
                .ifPresent(display -> display.setLocation(grid[0], grid[1])));
    }

    /**
     * Grid positions for the tree, shifted so the smallest column and row are 0. The tree is only
     * read, never written.
     */
    public static Map<AdvancementNode, int[]> plan(AdvancementNode root) {
        Map<AdvancementNode, int[]> at = new LinkedHashMap<>();
        List<AdvancementNode> spine = new ArrayList<>();
        spine.add(root);
        // The root is the first spine step whatever its name. The walk stops at the first missing
        // step, and later SPINE names are then unused.
        for (int i = 1; i < SPINE.size(); i++) {
            AdvancementNode next = child(spine.get(spine.size() - 1), SPINE.get(i));
            if (next == null) {
                break;
            }
            spine.add(next);
        }

        int column = 0;
        for (int i = 0; i < spine.size(); i++) {
            AdvancementNode node = spine.get(i);
            AdvancementNode next = i + 1 < spine.size() ? spine.get(i + 1) : null;
            at.put(node, new int[] {column, 0});

            // Rows already taken in each of the four stacks around this spine step.
            int[] used = new int[4];
            int rightDepth = 0;
            for (AdvancementNode branch : shownChildren(node)) {
                if (branch == next) {
                    continue;
                }
                Integer fixed = i == 0 ? ROOT_STACK.get(branch.holder().id().getPath()) : null;
                // At the root, an unlisted branch takes the emptiest of all four stacks. At later
                // steps it takes the emptier rightward one.
                int stack = fixed != null ? fixed : emptiest(used, i == 0 ? 4 : 2);
                int across = stack == RIGHT_UP || stack == RIGHT_DOWN ? 1 : -1;
                int down = stack == LEFT_UP || stack == RIGHT_UP ? -1 : 1;
                // The first branch in a stack sits one row off the spine. Each later branch goes
                // past the previous subtree: a first RIGHT_DOWN subtree of height 2 fills rows 1
                // and 2, so the next starts at row 3.
                used[stack] += place(branch, column + across, down * (used[stack] + 1), across, down, at);
                // Leftward subtrees grow into negative columns, so they do not push the next spine
                // step.
                if (across > 0) {
                    rightDepth = Math.max(rightDepth, depth(branch));
                }
            }
            // A right subtree of depth 2 at column 0 puts the next spine step at column 3.
            column += 1 + rightDepth; // Next spine step clears the deepest rightward subtree.
        }

        // Shift so no position is negative.
        int left = at.values().stream().mapToInt(grid -> grid[0]).min().orElse(0);
        // If the smallest column is -2, every node moves right by 2.
        int top = at.values().stream().mapToInt(grid -> grid[1]).min().orElse(0);
        for (int[] grid : at.values()) {
            grid[0] -= left;
            grid[1] -= top;
        }
        return at;
    }

    /** Places {@code node}'s subtree growing from {@code (column, row)} and returns its height in rows. */
    private static int place(
            AdvancementNode node,
            int column,
            int row,
            int across,
            int down,
            Map<AdvancementNode, int[]> at
    ) {
        at.put(node, new int[] {column, row});
        int used = 0;
        for (AdvancementNode child : shownChildren(node)) {
            // The first child shares its parent's row. Each later child is offset by the rows its
            // earlier siblings used.
            used += place(child, column + across, row + down * used, across, down, at);
        }
        // A leaf still takes one row.
        return Math.max(1, used);
    }

    private static int depth(AdvancementNode node) {
        int deepest = 0;
        for (AdvancementNode child : shownChildren(node)) {
            deepest = Math.max(deepest, depth(child));
        }
        // The count includes the node itself, so a leaf has depth 1.
        return 1 + deepest;
    }

    private static int emptiest(int[] used, int stacks) {
        int best = 0;
        for (int stack = 1; stack < stacks; stack++) {
            // Ties keep the lower index, so RIGHT_UP is chosen before RIGHT_DOWN.
            if (used[stack] < used[best]) {
                best = stack;
            }
        }
        return best;
    }

    private static AdvancementNode child(AdvancementNode node, String path) {
        for (AdvancementNode child : node.children()) {
            // A step with no display ends the spine as if it were missing.
            if (child.holder().id().getPath().equals(path) && child.advancement().display().isPresent()) {
                return child;
            }
        }
        return null;
    }

    /**
     * The children that have a display, in a fixed order: by {@link #ORDER}, then by id.
     */
    static List<AdvancementNode> shownChildren(AdvancementNode node) {
        List<AdvancementNode> shown = new ArrayList<>();
        for (AdvancementNode child : node.children()) {
            if (child.advancement().display().isPresent()) {
                shown.add(child);
            }
        }
        shown.sort(Comparator
                .comparingInt((AdvancementNode child) -> {
                    int at = ORDER.indexOf(child.holder().id().getPath());
                    // Unlisted paths all sort after listed ones, then by full id. This keeps the
                    // layout independent of children() order.
                    return at < 0 ? ORDER.size() : at;
                })
                .thenComparing(child -> child.holder().id().toString()));
        return shown;
    }

    /**
     * Shows the whole tree once anything in it has been earned. A hidden advancement shows only once
     * it or something below it has been earned.
     *
     * @return whether the tree is ours, so the rule applied
     */
    public static boolean wholeMap(
            AdvancementNode any,
            Predicate<AdvancementNode> earned,
            AdvancementVisibilityEvaluator.Output output
    ) {
        // Whichever node is asked about, the decision covers its whole tree.
        AdvancementNode root = any.root();
        if (!ours(root)) {
            return false;
        }
        List<AdvancementNode> all = new ArrayList<>();
        collect(root, all);
        // Before anything in the tree is earned, nothing in it is shown.
        boolean begun = all.stream().anyMatch(earned);
        for (AdvancementNode node : all) {
            Optional<DisplayInfo> display = node.advancement().display();
            // Nodes without a display are never shown.
            output.accept(node, begun && display.isPresent()
                    && (!display.get().isHidden() || earnedHereOrBelow(node, earned)));
        }
        return true;
    }

    private static void collect(AdvancementNode node, List<AdvancementNode> into) {
        into.add(node);
        for (AdvancementNode child : node.children()) {
            collect(child, into);
        }
    }

    /** Whether {@code node} or anything below it has been earned. */
    private static boolean earnedHereOrBelow(AdvancementNode node, Predicate<AdvancementNode> earned) {
        if (earned.test(node)) {
            return true;
        }
        for (AdvancementNode child : node.children()) {
            if (earnedHereOrBelow(child, earned)) {
                return true;
            }
        }
        return false;
    }
}
