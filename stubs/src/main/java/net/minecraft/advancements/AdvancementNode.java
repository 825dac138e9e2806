// Stand-in for Minecraft's net.minecraft.advancements.AdvancementNode: only what the mod calls.
package net.minecraft.advancements;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AdvancementNode {
    private final AdvancementHolder holder;
    private final AdvancementNode parent;
    private final List<AdvancementNode> children = new ArrayList<>();

    public AdvancementNode(AdvancementHolder holder, AdvancementNode parent) {
        this.holder = holder;
        this.parent = parent;
        // The node adds itself to its parent here; in Minecraft, AdvancementTree adds children
        // through addChild.
        if (parent != null) parent.children.add(this);
    }

    public Advancement advancement() {
        return holder.value();
    }

    public AdvancementHolder holder() {
        return holder;
    }

    public AdvancementNode parent() {
        return parent;
    }

    public AdvancementNode root() {
        return parent == null ? this : parent.root();
    }

    public Iterable<AdvancementNode> children() {
        return Collections.unmodifiableList(children);
    }
}
