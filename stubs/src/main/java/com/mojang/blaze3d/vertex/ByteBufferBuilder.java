// Stand-in for Mojang's libraries's com.mojang.blaze3d.vertex.ByteBufferBuilder: only what the mod calls.
package com.mojang.blaze3d.vertex;

public class ByteBufferBuilder {
    /**
     * Ignores capacity; the real builder allocates native memory of that size.
     */
    public ByteBufferBuilder(int capacity) {
    }
}
