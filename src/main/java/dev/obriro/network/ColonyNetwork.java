package dev.obriro.network;

import dev.obriro.ObriRoMod;

import io.netty.buffer.ByteBuf;

import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/**
 * Custom payloads: client-facing effects sent from the server, plus the
 * vine struggle sent from the client.
 */
public final class ColonyNetwork {

    private ColonyNetwork() {}

    /**
     * Both sides register under this version; change it whenever a payload or codec below changes
     * its wire layout.
     */
    private static final String VERSION = "7";

    public static void register(RegisterPayloadHandlersEvent event) {
        PayloadRegistrar registrar = event.registrar(VERSION);

        registrar.playToClient(ScreenShake.TYPE, ScreenShake.STREAM_CODEC,
                (payload, context) -> OnClient.shake(payload));

        registrar.playToClient(CoreMarker.TYPE, CoreMarker.STREAM_CODEC,
                (payload, context) -> OnClient.mark(payload));

        // Only the target is stored here; the client moves toward it elsewhere.
        registrar.playToClient(MiasmaShift.TYPE, MiasmaShift.STREAM_CODEC,
                (payload, context) -> OnClient.miasmaTarget = payload.level());

        registrar.playToClient(MadnessSense.TYPE, MadnessSense.STREAM_CODEC,
                (payload, context) -> OnClient.sense(payload));

        registrar.playToClient(ClaimedChests.TYPE, ClaimedChests.STREAM_CODEC,
                (payload, context) -> OnClient.claimed(payload));

        registrar.playToClient(BloomState.TYPE, BloomState.STREAM_CODEC,
                (payload, context) -> OnClient.bloom(payload));

        // Sent by the client of a player held inside a vine.
        registrar.playToServer(VineStruggle.TYPE, VineStruggle.STREAM_CODEC,
                (payload, context) -> {
                    // Only a server player can struggle; a payload with any other sender is
                    // ignored.
                    if (context.player() instanceof net.minecraft.server.level.ServerPlayer sp) {
                        dev.obriro.entity.CoreVineEntity.struggleFromInside(sp);
                    }
                });
    }

    /** Whether this player's client has registered our channels. */
    public static boolean hasClient(net.minecraft.server.level.ServerPlayer player) {
        // All our channels register together under one version, so the struggle channel stands for
        // all of them.
        return player.connection != null
                && player.connection.hasChannel(VineStruggle.TYPE);
    }

    /** The most recent payloads sent to each player, capped at {@link #KEPT};
     *  weak keys let entries go with the player. */
    private static final Map<net.minecraft.server.level.ServerPlayer,
            java.util.List<net.minecraft.network.protocol.common.custom.CustomPacketPayload>>
            SENT = new java.util.WeakHashMap<>();
    /**
     * Log length per player; the oldest payload is dropped past this.
     */
    private static final int KEPT = 16;

    /** Records the payload for this player, then sends it if the player's
     *  client has the payload's channel. */
    public static void send(net.minecraft.server.level.ServerPlayer player,
            net.minecraft.network.protocol.common.custom.CustomPacketPayload payload) {
        // Locked because sentTo reads the same map; the payload is recorded even if the client
        // lacks the channel.
        synchronized (SENT) {
            java.util.List<CustomPacketPayload> log =
                    SENT.computeIfAbsent(player, p -> new java.util.ArrayList<>());
            log.add(payload);
            // With KEPT at 16, the 17th payload evicts the first.
            if (log.size() > KEPT) log.remove(0);
        }
        // Sent outside the lock; clients without this payload's channel are skipped, and the
        // record above still stands.
        if (player.connection != null
                && player.connection.hasChannel(payload)) {
            net.neoforged.neoforge.network.PacketDistributor.sendToPlayer(player, payload);
        }
    }

    /** The payloads recorded for this player, most recent last. */
    public static java.util.List<net.minecraft.network.protocol.common.custom.CustomPacketPayload>
            sentTo(net.minecraft.server.level.ServerPlayer player) {
        synchronized (SENT) {
            // Returns a copy so callers neither see later writes nor alter the log; an unknown
            // player gives an empty list.
            return java.util.List.copyOf(SENT.getOrDefault(player, java.util.List.of()));
        }
    }

    /** A screen shake from an origin, with a strength and a duration in ticks. */
    public record ScreenShake(BlockPos origin, float strength, int ticks)
            implements CustomPacketPayload {

        public static final Type<ScreenShake> TYPE =
                new Type<>(ObriRoMod.id("screen_shake"));

        /**
         * Field order here is the wire order; sender and receiver must agree, so reordering needs
         * a new VERSION.
         */
        public static final StreamCodec<ByteBuf, ScreenShake> STREAM_CODEC =
                StreamCodec.composite(
                        BlockPos.STREAM_CODEC, ScreenShake::origin,
                        ByteBufCodecs.FLOAT, ScreenShake::strength,
                        ByteBufCodecs.VAR_INT, ScreenShake::ticks,
                        ScreenShake::new);

        @Override
        public Type<ScreenShake> type() {
            return TYPE;
        }
    }

    /** Where a core stands and in which dimension, shown for a number of ticks. */
    public record CoreMarker(ResourceLocation dimension, BlockPos core, int ticks)
            implements CustomPacketPayload {

        public static final Type<CoreMarker> TYPE =
                new Type<>(ObriRoMod.id("core_marker"));

        /**
         * The dimension travels with the marker so the client can tell which dimension the core is
         * in.
         */
        public static final StreamCodec<ByteBuf, CoreMarker> STREAM_CODEC =
                StreamCodec.composite(
                        ResourceLocation.STREAM_CODEC, CoreMarker::dimension,
                        BlockPos.STREAM_CODEC, CoreMarker::core,
                        ByteBufCodecs.VAR_INT, CoreMarker::ticks,
                        CoreMarker::new);

        @Override
        public Type<CoreMarker> type() {
            return TYPE;
        }
    }

    /** The miasma level the client should move toward. */
    public record MiasmaShift(float level) implements CustomPacketPayload {

        public static final Type<MiasmaShift> TYPE =
                new Type<>(ObriRoMod.id("miasma_shift"));

        public static final StreamCodec<ByteBuf, MiasmaShift> STREAM_CODEC =
                StreamCodec.composite(
                        ByteBufCodecs.FLOAT, MiasmaShift::level,
                        MiasmaShift::new);

        @Override
        public Type<MiasmaShift> type() {
            return TYPE;
        }
    }

    /** The madness sense: distance to a core, and whether the player is rooted
     *  or hurting. */
    public record MadnessSense(float coreDistance, boolean rooted, boolean hurting)
            implements CustomPacketPayload {

        /** The {@link #coreDistance} value meaning no core nearby. */
        public static final float NO_CORE = -1f;

        public static final Type<MadnessSense> TYPE =
                new Type<>(ObriRoMod.id("madness_sense"));

        public static final StreamCodec<ByteBuf, MadnessSense> STREAM_CODEC =
                StreamCodec.composite(
                        ByteBufCodecs.FLOAT, MadnessSense::coreDistance,
                        ByteBufCodecs.BOOL, MadnessSense::rooted,
                        ByteBufCodecs.BOOL, MadnessSense::hurting,
                        MadnessSense::new);

        @Override
        public Type<MadnessSense> type() {
            return TYPE;
        }
    }

    /**
     * The chests claimed by a core. An empty {@code chests} clears that core's
     * entry on the client.
     */
    public record ClaimedChests(BlockPos core, List<BlockPos> chests)
            implements CustomPacketPayload {

        /** Wire cap on the number of chests in one payload. */
        public static final int MAX = 128;

        public static final Type<ClaimedChests> TYPE =
                new Type<>(ObriRoMod.id("claimed_chests"));

        /**
         * A chests list longer than MAX fails to encode or decode, so senders must keep each
         * payload within it.
         */
        public static final StreamCodec<ByteBuf, ClaimedChests> STREAM_CODEC =
                StreamCodec.composite(
                        BlockPos.STREAM_CODEC, ClaimedChests::core,
                        BlockPos.STREAM_CODEC.apply(ByteBufCodecs.list(MAX)),
                                ClaimedChests::chests,
                        ClaimedChests::new);

        @Override
        public Type<ClaimedChests> type() {
            return TYPE;
        }
    }

    /**
     * The bloom's state: the bulb position, its top, how many ticks it stays
     * hushed ({@code hushTicks == 0} means not hushed), and its awakening value.
     */
    public record BloomState(BlockPos bulb, int top, int hushTicks, int awakening)
            implements CustomPacketPayload {

        public static final Type<BloomState> TYPE =
                new Type<>(ObriRoMod.id("bloom_state"));

        public static final StreamCodec<ByteBuf, BloomState> STREAM_CODEC =
                StreamCodec.composite(
                        BlockPos.STREAM_CODEC, BloomState::bulb,
                        ByteBufCodecs.VAR_INT, BloomState::top,
                        ByteBufCodecs.VAR_INT, BloomState::hushTicks,
                        ByteBufCodecs.VAR_INT, BloomState::awakening,
                        BloomState::new);

        @Override
        public Type<BloomState> type() {
            return TYPE;
        }
    }

    /** A player held by a vine struggling against it. */
    public record VineStruggle() implements CustomPacketPayload {

        /**
         * Carries no data: the unit codec writes nothing and every decode yields INSTANCE.
         */
        public static final VineStruggle INSTANCE = new VineStruggle();
        public static final Type<VineStruggle> TYPE =
                new Type<>(ObriRoMod.id("vine_struggle"));

        public static final StreamCodec<ByteBuf, VineStruggle> STREAM_CODEC =
                StreamCodec.unit(INSTANCE);

        @Override
        public Type<VineStruggle> type() {
            return TYPE;
        }
    }

    /**
     * Client-side state set by the received payloads.
     */
    public static final class OnClient {

        private OnClient() {}

        public static float shakeStrength;
        public static int shakeTicks;
        public static int shakeAge;

        /**
         * Keeps the stronger of the running shake and the new one.
         */
        static void shake(ScreenShake payload) {
            // A weaker shake doesn't replace a stronger one still in progress.
            float current = shakeTicks <= 0
                    ? 0f
                    : shakeStrength * (1f - (float) shakeAge / shakeTicks);
            if (payload.strength() < current) return;
            shakeStrength = payload.strength();
            shakeTicks = payload.ticks();
            // A replacing shake starts over from age 0.
            shakeAge = 0;
        }

        public static ResourceLocation markerDimension;
        public static BlockPos markerCore;
        public static int markerTicksLeft;

        /**
         * The newest marker replaces any earlier one, whatever its dimension.
         */
        static void mark(CoreMarker payload) {
            markerDimension = payload.dimension();
            markerCore = payload.core();
            markerTicksLeft = payload.ticks();
        }

        // The miasma level from the last payload, and the current shift.
        public static float miasmaTarget;
        public static float miasmaShift;

        public static BlockPos bloomBulb;
        public static int bloomTop;
        /**
         * Holds -1 until the first BloomState arrives.
         */
        public static int bloomAwakening = -1;
        public static long bloomHushUntil;
        public static long bloomAt;

        // Client tick counter used to time-stamp received payloads.
        public static long clientTicks;

        // Claimed chests per core, and the client tick each entry arrived.
        public static final java.util.Map<BlockPos, List<BlockPos>> claimedChests =
                new java.util.HashMap<>();
        public static final java.util.Map<BlockPos, Long> claimedAt = new java.util.HashMap<>();

        public static MadnessSense madness;
        public static long madnessAt;

        static void claimed(ClaimedChests payload) {
            // An empty list is the clear signal, so both maps drop the core together and stay
            // keyed alike.
            if (payload.chests().isEmpty()) {
                claimedChests.remove(payload.core());
                claimedAt.remove(payload.core());
            } else {
                // Stores an immutable copy, so the map doesn't share the decoded payload's list.
                claimedChests.put(payload.core(), List.copyOf(payload.chests()));
                claimedAt.put(payload.core(), clientTicks);
            }
        }

        static void bloom(BloomState payload) {
            bloomBulb = payload.bulb();
            bloomTop = payload.top();
            // hushTicks arrives relative and becomes an absolute client tick, e.g. arriving at
            // tick 1000 with 40 gives 1040; 0 stays 0, meaning not hushed.
            bloomHushUntil = payload.hushTicks() > 0 ? clientTicks + payload.hushTicks() : 0L;
            bloomAwakening = payload.awakening();
            // Time-stamped with the client tick, as with claimed chests and the madness sense.
            bloomAt = clientTicks;
        }

        static void sense(MadnessSense payload) {
            madness = payload;
            madnessAt = clientTicks;
        }
    }
}
