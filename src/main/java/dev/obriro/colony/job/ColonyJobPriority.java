/*
 * Ranks urgency by declaration order, which claimNext uses as the enum's natural order, and maps
 * an old request priority by its name.
 */
package dev.obriro.colony.job;

import dev.obriro.colony.ColonyRequest;

/** A job's urgency, most urgent first: claimNext hands out CRITICAL work before the rest. */
public enum ColonyJobPriority {
    CRITICAL, DEVELOPMENT, CONVENIENCE;

    public static ColonyJobPriority fromLegacy(ColonyRequest.Priority priority) {
        return valueOf(priority.name());
    }
}
