// Stand-in for Minecraft's net.minecraft.server.advancements.AdvancementVisibilityEvaluator: only what the mod calls.
package net.minecraft.server.advancements;

import net.minecraft.advancements.AdvancementNode;

/**
 * Only the callback; nothing evaluates visibility.
 */
public class AdvancementVisibilityEvaluator {
    /** Told, node by node, whether each advancement is shown. */
    public interface Output {
        void accept(AdvancementNode node, boolean visible);
    }
}
