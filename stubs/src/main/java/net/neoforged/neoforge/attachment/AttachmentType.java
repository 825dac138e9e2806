// Stand-in for NeoForge's net.neoforged.neoforge.attachment.AttachmentType: only what the mod calls.
package net.neoforged.neoforge.attachment;

import com.mojang.serialization.Codec;
import io.netty.buffer.ByteBuf;
import java.util.function.Supplier;
import javax.annotation.Nullable;
import net.minecraft.network.codec.StreamCodec;

/** Data of type T that an entity or block entity can carry; saved with the codec, sent to clients with the stream codec. */
public final class AttachmentType<T> {
    private final Supplier<T> defaultValue;
    @Nullable
    private final Codec<T> codec;
    @Nullable
    private final StreamCodec<? super ByteBuf, T> streamCodec;

    private AttachmentType(Builder<T> builder) {
        this.defaultValue = builder.defaultValue;
        this.codec = builder.codec;
        this.streamCodec = builder.streamCodec;
    }

    public static <T> Builder<T> builder(Supplier<T> defaultValue) {
        return new Builder<>(defaultValue);
    }

    /** A fresh default, for a holder asked for data it does not have yet. */
    public T defaultValue() {
        return defaultValue.get();
    }

    /** How the data is saved, or null if it is not. */
    @Nullable
    public Codec<T> codec() {
        return codec;
    }

    /** How the data is sent to clients, or null if it is not. */
    @Nullable
    public StreamCodec<? super ByteBuf, T> streamCodec() {
        return streamCodec;
    }

    public static final class Builder<T> {
        private final Supplier<T> defaultValue;
        private Codec<T> codec;
        private StreamCodec<? super ByteBuf, T> streamCodec;

        private Builder(Supplier<T> defaultValue) {
            this.defaultValue = defaultValue;
        }

        public Builder<T> serialize(Codec<T> codec) {
            this.codec = codec;
            return this;
        }

        public Builder<T> sync(StreamCodec<? super ByteBuf, T> streamCodec) {
            this.streamCodec = streamCodec;
            return this;
        }

        public AttachmentType<T> build() {
            return new AttachmentType<>(this);
        }
    }
}
