// Stand-in for Minecraft's net.minecraft.server.PlayerAdvancements: only what the mod calls.
package net.minecraft.server;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.advancements.AdvancementProgress;

/** One player's progress on each advancement. */
public class PlayerAdvancements {
    private final Map<AdvancementHolder, AdvancementProgress> progress = new HashMap<>();

    public AdvancementProgress getOrStartProgress(AdvancementHolder holder) {
        return progress.computeIfAbsent(holder, h -> new AdvancementProgress(h.value().criteria()));
    }

    public boolean award(AdvancementHolder holder, String criterion) {
        // Only the criterion is granted; Minecraft also gives rewards, announces and fires events.
        return getOrStartProgress(holder).grantProgress(criterion);
    }
}
