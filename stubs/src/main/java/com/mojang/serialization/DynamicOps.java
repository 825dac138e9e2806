// Stand-in for Mojang's com.mojang.serialization.DynamicOps: turns a codec's plain form
// (Boolean, Number, String, int[]/long[]/byte[], Map<String, Object>, List<Object>) into T and back.
package com.mojang.serialization;

public interface DynamicOps<T> {
    T fromPlain(Object plain);

    Object toPlain(T value);
}
