// Stand-in for Minecraft's net.minecraft.server.network.Filterable: only what the mod calls.
package net.minecraft.server.network;

import java.util.Optional;

/** A text as written, and as filtered where a filter changed it. */
public record Filterable<T>(T raw, Optional<T> filtered) {
    public static <T> Filterable<T> passThrough(T value) { return new Filterable<>(value, Optional.empty()); }
}
