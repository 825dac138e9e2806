/*
 * Lists the kinds of work a colony job can stand for.
 */
package dev.obriro.colony.job;

/** What kind of work a job is. */
public enum ColonyJobType {
    ITEM, HAUL, BUILD, MINE, CRAFT, SMELT
}
