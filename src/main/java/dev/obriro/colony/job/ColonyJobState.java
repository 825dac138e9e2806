/*
 * Defines the states a colony job moves through, and answers whether a state is final or whether a
 * unit currently holds the job.
 */
package dev.obriro.colony.job;

/** A job's lifecycle: open, waiting on earlier jobs, held by a unit, or finished one way or another. */
public enum ColonyJobState {
    PENDING, BLOCKED, CLAIMED, COMPLETED, CANCELLED, FAILED;

    public boolean isTerminal() {
        return this == COMPLETED || this == CANCELLED || this == FAILED;
    }

    public boolean hasActiveClaim() {
        return this == CLAIMED;
    }
}
