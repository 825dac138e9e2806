package dev.obriro.colony;

import dev.obriro.colony.job.ColonyActor;

import org.jetbrains.annotations.Nullable;

import net.minecraft.resources.ResourceLocation;

/**
 * A standing stock request: keep targetCount of the item for this reason. The requester is null
 * when the colony itself asks. Each row is kept in stock by ITEM jobs.
 */
public record ColonyRequest(ResourceLocation itemId, int targetCount, Priority priority, String reason,
                            @Nullable ColonyActor requester) {
    /** Mapped by name onto ColonyJobPriority. */
    public enum Priority { CRITICAL, DEVELOPMENT, CONVENIENCE }
}
