// Stand-in for Mojang's com.mojang.serialization.Codec: only what the mod calls.
package com.mojang.serialization;

import java.util.Map;
import java.util.Optional;

// A codec turns a value into a plain form (see DynamicOps) and back; read throws on a wrong form.
public interface Codec<A> {
    Codec<Boolean> BOOL = of(b -> b, o -> o instanceof Boolean b ? b : ((Number) o).intValue() != 0);
    Codec<Long> LONG = of(l -> l, o -> ((Number) o).longValue());

    Object write(A value);

    A read(Object plain);

    static <A> Codec<A> of(java.util.function.Function<A, Object> writer, java.util.function.Function<Object, A> reader) {
        return new Codec<>() {
            @Override
            public Object write(A value) { return writer.apply(value); }

            @Override
            public A read(Object plain) { return reader.apply(plain); }
        };
    }

    /**
     * Any RuntimeException from the writer, reader or ops becomes an error result carrying its
     * message here. DataFixerUpper's codecs do not catch exceptions; they report failures through
     * DataResult.
     */
    default <T> DataResult<T> encodeStart(DynamicOps<T> ops, A value) {
        try {
            return DataResult.success(ops.fromPlain(write(value)));
        } catch (RuntimeException e) {
            return DataResult.error(String.valueOf(e.getMessage()));
        }
    }

    default <T> DataResult<A> parse(DynamicOps<T> ops, T input) {
        try {
            return DataResult.success(read(ops.toPlain(input)));
        } catch (RuntimeException e) {
            return DataResult.error(String.valueOf(e.getMessage()));
        }
    }

    default MapCodec<A> fieldOf(String name) {
        return new MapCodec<>() {
            @Override
            public void write(A value, Map<String, Object> into) { into.put(name, Codec.this.write(value)); }

            @Override
            public A read(Map<String, Object> from) {
                if (!from.containsKey(name)) throw new IllegalArgumentException("No key " + name + " in " + from);
                return Codec.this.read(from.get(name));
            }
        };
    }

    default MapCodec<Optional<A>> optionalFieldOf(String name) {
        return new MapCodec<>() {
            @Override
            public void write(Optional<A> value, Map<String, Object> into) {
                value.ifPresent(v -> into.put(name, Codec.this.write(v)));
            }

            @Override
            public Optional<A> read(Map<String, Object> from) {
                return Optional.ofNullable(from.get(name)).map(Codec.this::read);
            }
        };
    }
}
