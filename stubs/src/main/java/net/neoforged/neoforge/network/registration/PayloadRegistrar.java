// Stand-in for NeoForge's net.neoforged.neoforge.network.registration.PayloadRegistrar: only what the mod calls.
package net.neoforged.neoforge.network.registration;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

/** Keeps each payload's stream codec and handler; both sides run in one process, so one table serves them. */
public class PayloadRegistrar {
    private static final Map<CustomPacketPayload.Type<?>, Entry<?>> PAYLOADS = new HashMap<>();

    public <T extends CustomPacketPayload> PayloadRegistrar playToClient(CustomPacketPayload.Type<T> type,
            StreamCodec<? super ByteBuf, T> codec, IPayloadHandler<T> handler) {
        // This stub drops the direction: either method serves both sides, and a later registration
        // of the same type replaces the earlier one; NeoForge keeps the two directions apart.
        PAYLOADS.put(type, new Entry<>(codec, handler));
        return this;
    }

    public <T extends CustomPacketPayload> PayloadRegistrar playToServer(CustomPacketPayload.Type<T> type,
            StreamCodec<? super ByteBuf, T> codec, IPayloadHandler<T> handler) {
        PAYLOADS.put(type, new Entry<>(codec, handler));
        return this;
    }

    /** Encodes the payload into a buffer, decodes it back and runs its handler for the receiving player. */
    public static void deliver(CustomPacketPayload payload, Player receiver) {
        Entry<?> entry = PAYLOADS.get(payload.type());
        if (entry == null) throw new IllegalStateException("Unregistered payload " + payload.type().id());
        entry.deliver(payload, receiver);
    }

    private record Entry<T extends CustomPacketPayload>(StreamCodec<? super ByteBuf, T> codec, IPayloadHandler<T> handler) {
        @SuppressWarnings("unchecked")
        void deliver(CustomPacketPayload payload, Player receiver) {
            ByteBuf buffer = Unpooled.buffer();
            codec.encode(buffer, (T) payload);
            handler.handle(codec.decode(buffer), () -> receiver);
        }
    }
}
