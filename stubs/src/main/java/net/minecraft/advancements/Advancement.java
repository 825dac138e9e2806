// Stand-in for Minecraft's net.minecraft.advancements.Advancement: only what the mod calls.
package net.minecraft.advancements;

import java.util.Optional;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;

/** An advancement as loaded: its parent, what it shows, and the criteria that all complete it. */
public record Advancement(Optional<ResourceLocation> parent, Optional<DisplayInfo> display, Set<String> criteria) {
}
