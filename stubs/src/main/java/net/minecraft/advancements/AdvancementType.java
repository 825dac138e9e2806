// Stand-in for Minecraft's net.minecraft.advancements.AdvancementType: only what the mod calls.
package net.minecraft.advancements;

import java.util.Locale;

public enum AdvancementType {
    TASK,
    CHALLENGE,
    GOAL;

    public String getSerializedName() {
        return name().toLowerCase(Locale.ROOT);
    }
}
