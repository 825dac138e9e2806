// Stand-in for Mojang's com.mojang.serialization.MapCodec: only what the mod calls.
package com.mojang.serialization;

import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Supplier;

// Writes a value as entries of a plain map (see DynamicOps) and reads it back.
public abstract class MapCodec<A> {
    public abstract void write(A value, Map<String, Object> into);

    public abstract A read(Map<String, Object> from);

    // Writes no entries and reads back a fresh value.
    public static <A> MapCodec<A> unit(Supplier<A> value) {
        return new MapCodec<>() {
            @Override
            public void write(A a, Map<String, Object> into) {}

            @Override
            public A read(Map<String, Object> from) { return value.get(); }
        };
    }

    public <O> RecordCodecBuilder<O, A> forGetter(Function<O, A> getter) { return new RecordCodecBuilder<>(this, getter); }
}
