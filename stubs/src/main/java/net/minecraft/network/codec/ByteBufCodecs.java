// Stand-in for Minecraft's net.minecraft.network.codec.ByteBufCodecs: only what the mod calls.
package net.minecraft.network.codec;

import java.util.ArrayList;
import java.util.List;

import io.netty.buffer.ByteBuf;

public class ByteBufCodecs {
    public static final StreamCodec<ByteBuf, Boolean> BOOL = new StreamCodec<>() {
        public Boolean decode(ByteBuf buffer) {
            return buffer.readBoolean();
        }

        public void encode(ByteBuf buffer, Boolean value) {
            buffer.writeBoolean(value);
        }
    };
    public static final StreamCodec<ByteBuf, Float> FLOAT = new StreamCodec<>() {
        public Float decode(ByteBuf buffer) {
            return buffer.readFloat();
        }

        public void encode(ByteBuf buffer, Float value) {
            buffer.writeFloat(value);
        }
    };
    public static final StreamCodec<ByteBuf, Integer> VAR_INT = new StreamCodec<>() {
        public Integer decode(ByteBuf buffer) {
            return (int) readVar(buffer, 5);
        }

        public void encode(ByteBuf buffer, Integer value) {
            writeVar(buffer, value & 0xFFFFFFFFL);
        }
    };
    public static final StreamCodec<ByteBuf, Long> VAR_LONG = new StreamCodec<>() {
        public Long decode(ByteBuf buffer) {
            return readVar(buffer, 10);
        }

        public void encode(ByteBuf buffer, Long value) {
            writeVar(buffer, value);
        }
    };

    /** A list of at most {@code max} elements, preceded by its length as a var-int. */
    public static <B extends ByteBuf, V> StreamCodec.CodecOperation<B, V, List<V>> list(int max) {
        return element -> new StreamCodec<>() {
            public List<V> decode(B buffer) {
                int size = VAR_INT.decode(buffer);
                // Throws IllegalStateException for a bad size; Minecraft throws Netty's
                // DecoderException here and EncoderException when writing.
                if (size < 0 || size > max) throw new IllegalStateException(size + " elements exceeded max size of: " + max);
                List<V> list = new ArrayList<>(size);
                for (int i = 0; i < size; i++) list.add(element.decode(buffer));
                return list;
            }

            public void encode(B buffer, List<V> value) {
                if (value.size() > max) throw new IllegalStateException(value.size() + " elements exceeded max size of: " + max);
                VAR_INT.encode(buffer, value.size());
                for (V v : value) element.encode(buffer, v);
            }
        };
    }

    // Seven bits a byte, low bits first; the top bit says another byte follows.
    private static void writeVar(ByteBuf buffer, long value) {
        while ((value & ~0x7FL) != 0) {
            buffer.writeByte((int) (value & 0x7F) | 0x80);
            value >>>= 7;
        }
        buffer.writeByte((int) value);
    }

    private static long readVar(ByteBuf buffer, int maxBytes) {
        long value = 0;
        for (int i = 0; i < maxBytes; i++) {
            byte b = buffer.readByte();
            value |= (long) (b & 0x7F) << (7 * i);
            if ((b & 0x80) == 0) return value;
        }
        throw new IllegalStateException("Var number too big");
    }
}
