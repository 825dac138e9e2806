// Stand-in for Mojang's com.mojang.serialization.codecs.RecordCodecBuilder: only what the mod calls.
package com.mojang.serialization.codecs;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.function.Function;

// One field of a record: its map codec and how to get it from the record.
public final class RecordCodecBuilder<O, F> {
    private final MapCodec<F> codec;
    private final Function<O, F> getter;

    public RecordCodecBuilder(MapCodec<F> codec, Function<O, F> getter) {
        this.codec = codec;
        this.getter = getter;
    }

    @SuppressWarnings("unchecked")
    public static <O> Codec<O> create(Function<Instance<O>, RecordCodecBuilder<O, O>> builder) {
        MapCodec<O> record = builder.apply(new Instance<>()).codec;
        return Codec.of(value -> {
            Map<String, Object> map = new LinkedHashMap<>();
            record.write(value, map);
            return map;
        }, plain -> {
            if (!(plain instanceof Map<?, ?> map)) throw new IllegalArgumentException("Not a map: " + plain);
            return record.read((Map<String, Object>) map);
        });
    }

    private void writeField(O record, Map<String, Object> into) { codec.write(getter.apply(record), into); }

    // Builds the record's codec from its fields and a constructor taking their values in order.
    @SuppressWarnings("unchecked")
    private static <O> RecordCodecBuilder<O, O> record(List<RecordCodecBuilder<O, ?>> fields, Function<Object[], O> make) {
        MapCodec<O> codec = new MapCodec<>() {
            @Override
            public void write(O value, Map<String, Object> into) { fields.forEach(f -> f.writeField(value, into)); }

            @Override
            public O read(Map<String, Object> from) {
                return make.apply(fields.stream().map(f -> f.codec.read(from)).toArray());
            }
        };
        return new RecordCodecBuilder<>(codec, Function.identity());
    }

    public interface Function3<A, B, C, R> {
        R apply(A a, B b, C c);
    }

    /**
     * Only two- and three-field groups exist in this stub, while DataFixerUpper's Instance groups
     * up to sixteen fields.
     */
    public static final class Instance<O> {
        public <A, B> P2<O, A, B> group(RecordCodecBuilder<O, A> a, RecordCodecBuilder<O, B> b) { return new P2<>(a, b); }

        public <A, B, C> P3<O, A, B, C> group(RecordCodecBuilder<O, A> a, RecordCodecBuilder<O, B> b, RecordCodecBuilder<O, C> c) {
            return new P3<>(a, b, c);
        }
    }

    public record P2<O, A, B>(RecordCodecBuilder<O, A> a, RecordCodecBuilder<O, B> b) {
        /**
         * This stub ignores the instance argument, unlike DataFixerUpper, where it is the
         * applicative that combines the fields.
         */
        @SuppressWarnings("unchecked")
        public RecordCodecBuilder<O, O> apply(Instance<O> instance, BiFunction<A, B, O> make) {
            return record(List.of(a, b), v -> make.apply((A) v[0], (B) v[1]));
        }
    }

    public record P3<O, A, B, C>(RecordCodecBuilder<O, A> a, RecordCodecBuilder<O, B> b, RecordCodecBuilder<O, C> c) {
        @SuppressWarnings("unchecked")
        public RecordCodecBuilder<O, O> apply(Instance<O> instance, Function3<A, B, C, O> make) {
            return record(List.of(a, b, c), v -> make.apply((A) v[0], (B) v[1], (C) v[2]));
        }
    }
}
