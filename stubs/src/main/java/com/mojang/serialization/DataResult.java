// Stand-in for Mojang's com.mojang.serialization.DataResult: only what the mod calls.
package com.mojang.serialization;

import java.util.Optional;

public final class DataResult<R> {
    private final R value;
    private final String error;

    private DataResult(R value, String error) {
        this.value = value;
        this.error = error;
    }

    /**
     * These are package-private here; DataFixerUpper's success and error are public.
     */
    static <R> DataResult<R> success(R value) { return new DataResult<>(value, null); }
    static <R> DataResult<R> error(String message) { return new DataResult<>(null, message); }

    public Optional<R> result() { return error == null ? Optional.of(value) : Optional.empty(); }

    @Override
    public String toString() { return error == null ? "DataResult.success[" + value + "]" : "DataResult.error[" + error + "]"; }
}
