// Stand-in for Minecraft's net.minecraft.advancements.AdvancementProgress: only what the mod calls.
package net.minecraft.advancements;

import java.util.HashSet;
import java.util.Set;

/** Which of an advancement's criteria a player has met; done when all are. */
public class AdvancementProgress {
    private final Set<String> criteria;
    private final Set<String> granted = new HashSet<>();

    public AdvancementProgress(Set<String> criteria) {
        this.criteria = criteria;
    }

    public boolean grantProgress(String criterion) {
        return criteria.contains(criterion) && granted.add(criterion);
    }

    public boolean isDone() {
        // Every criterion is needed here; Minecraft's requirements can let any one of several
        // criteria suffice.
        return !criteria.isEmpty() && granted.containsAll(criteria);
    }
}
