// Stand-in for Minecraft's net.minecraft.server.ServerAdvancementManager: only what the mod calls.
package net.minecraft.server;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import javax.annotation.Nullable;
import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.advancements.AdvancementNode;
import net.minecraft.advancements.TreeNodePosition;
import net.minecraft.resources.ResourceLocation;

/** The loaded advancements by id; the start fills it from the mod's data files, then builds their trees. */
public class ServerAdvancementManager {
    private final Map<ResourceLocation, AdvancementHolder> advancements = new HashMap<>();
    private final Map<ResourceLocation, AdvancementNode> nodes = new HashMap<>();

    @Nullable
    public AdvancementHolder get(ResourceLocation id) { return advancements.get(id); }

    /**
     * The trees are not rebuilt here; Minecraft builds its tree within the reload itself.
     */
    public void add(AdvancementHolder holder) { advancements.put(holder.id(), holder); }

    /** As a reload ends: every advancement joins its parent's tree (in id order), and each shown root's tree is laid out. */
    public void buildTree() {
        nodes.clear();
        List<AdvancementHolder> all = new ArrayList<>(advancements.values());
        all.sort(Comparator.comparing(holder -> holder.id().toString()));
        for (AdvancementHolder holder : all) node(holder);
        for (AdvancementNode node : nodes.values()) {
            if (node.parent() == null && node.advancement().display().isPresent()) TreeNodePosition.run(node);
        }
    }

    @Nullable
    private AdvancementNode node(AdvancementHolder holder) {
        AdvancementNode known = nodes.get(holder.id());
        if (known != null) return known;
        AdvancementNode parent = null;
        if (holder.value().parent().isPresent()) {
            AdvancementHolder above = advancements.get(holder.value().parent().get());
            // An advancement whose parent is missing is left out of the trees.
            if (above == null || (parent = node(above)) == null) return null;
        }
        AdvancementNode node = new AdvancementNode(holder, parent);
        nodes.put(holder.id(), node);
        return node;
    }
}
