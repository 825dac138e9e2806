/*
 * Names the worker specialisations, turns a saved name back into a role, and lets a role filter
 * general jobs by type.
 */
package dev.obriro.colony;

import dev.obriro.colony.job.ColonyJob;
import dev.obriro.colony.job.ColonyJobType;

/**
 * A Gardener's specialisation. Grove jobs are split between Growers and Harvesters by the grove
 * itself; a Courier carries, so of the general jobs it takes only hauls.
 */
public enum WorkerRole {
    GENERAL, TREE_CUTTER, HARVESTER, COURIER, GROWER;

    /** An empty or unknown saved name gives GENERAL. */
    public static WorkerRole parse(String name) {
        for (WorkerRole role : values()) {
            if (role.name().equals(name)) return role;
        }
        return GENERAL;
    }

    public boolean prefers(ColonyJob job) {
        // Every role but COURIER takes any job; a courier takes only HAUL jobs.
        return this != COURIER || job.type() == ColonyJobType.HAUL;
    }
}
