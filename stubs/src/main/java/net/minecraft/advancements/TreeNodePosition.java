// Stand-in for Minecraft's net.minecraft.advancements.TreeNodePosition: only what the mod calls.
package net.minecraft.advancements;

/** Lays out a tree of advancements: columns by depth, rows in the order the tree is walked. */
public class TreeNodePosition {
    public static void run(AdvancementNode root) {
        place(root, 0, new int[1]);
    }

    /**
     * Plain walk order here; Minecraft's Walker-style layout centres each parent between its
     * children.
     */
    private static void place(AdvancementNode node, int depth, int[] row) {
        node.advancement().display().ifPresent(display -> display.setLocation(depth, row[0]));
        boolean leaf = true;
        for (AdvancementNode child : node.children()) {
            if (!leaf) row[0]++;
            place(child, depth + 1, row);
            leaf = false;
        }
    }
}
