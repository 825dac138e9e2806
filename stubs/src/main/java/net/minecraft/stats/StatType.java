// Stand-in for Minecraft's net.minecraft.stats.StatType: only what the mod calls.
package net.minecraft.stats;

import java.util.HashMap;
import java.util.Map;

/** A kind of statistic with one stat per value, made once and kept. */
public class StatType<T> {
    private final Map<T, Stat<T>> stats = new HashMap<>();

    public Stat<T> get(T value) {
        return stats.computeIfAbsent(value, v -> new Stat<>(this, v));
    }
}
