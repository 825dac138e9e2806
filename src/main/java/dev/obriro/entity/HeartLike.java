package dev.obriro.entity;

/** A beating heart the heart renderer can draw: the Core's heart and its sub-hearts. */
public interface HeartLike {
    /** Ticks on the beat clock, with the fraction of the current tick. */
    float beatTicks(float partialTick);

    /** Progress 0-1 of the current swipe, {@code -1} when none. */
    float lashProgress(float partialTick);

    /** The yaw the current swipe points to. */
    float lashYaw();
}
