/*
 * Drives the client miasma effects and the nausea. sync goes over a level's players, sets a shift
 * of 1 when the config allows it and the block at the player's eyes holds miasma and 0 otherwise,
 * and sends it only when it differs from the last value sent; left forgets a player. fogFar and
 * fogNear blend the fog toward fixed distances by the shift.
 */
package dev.obriro.colony;

import dev.obriro.config.ColonyConfig;
import dev.obriro.network.ColonyNetwork;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

/**
 * Warns players who breathe the miasma: their clients get the miasma level (the fog closes in and
 * the colours shift), and breathing it makes them sick.
 */
public final class ColonyMiasmaWarnings {
    /** Seconds of breathing before the nausea sets in. */
    static final int NAUSEA_AFTER = 3;
    /** Each second renews this much nausea. */
    static final int NAUSEA_TICKS = 80;
    /** At a full shift the fog ends this far away and starts this close. */
    static final float FOG_FAR = 48.0F;
    static final float FOG_NEAR = 4.0F;

    /** The level last sent to each player, so an unchanged level is not sent again. */
    private static final Map<UUID, Float> SENT = new HashMap<>();

    private ColonyMiasmaWarnings() {
    }

    /** Sends each player in the level whose miasma level changed its new level. */
    public static void sync(ServerLevel level) {
        boolean on = ColonyConfig.get(ColonyConfig.MIASMA_SHIFT);
        for (ServerPlayer player : level.players()) {
            // Spectators never get the shift, and with the config off every player gets 0.
            float shift = on && !player.isSpectator()
                    && CreateDivingGear.miasmaAt(level, BlockPos.containing(player.getEyePosition())) != null ? 1.0F : 0.0F;
            // Map.put returns the previous value, so one call both records the new level and gives
            // the old one to compare.
            Float sent = SENT.put(player.getUUID(), shift);
            // A player never sent anything is sent only a positive shift, so players outside the
            // miasma get no first message.
            if (sent == null ? shift > 0 : sent != shift) ColonyNetwork.send(player, new ColonyNetwork.MiasmaShift(shift));
        }
    }

    public static void left(UUID player) {
        // With the entry gone, the next sync treats the player as never sent.
        SENT.remove(player);
    }

    /** Called each second a body breathes the miasma; a player past the first seconds gets nausea. */
    public static void nausea(LivingEntity body, int seconds) {
        if (seconds >= NAUSEA_AFTER && body instanceof Player) {
            // Ambient, with particles hidden; 80 ticks renewed each second keeps the nausea going
            // while breathing lasts, and it ends four seconds after.
            body.addEffect(new MobEffectInstance(MobEffects.CONFUSION, NAUSEA_TICKS, 0, true, false));
        }
    }

    /** The fog's far end, drawn in by the shift. */
    public static float fogFar(float shift, float far) {
        // Example: shift 0.5 with far 192 gives 192 + 0.5 * (48 - 192) = 120; a far already under
        // 48 stays as it is, since the target is the smaller of far and 48.
        return Mth.lerp(Mth.clamp(shift, 0, 1), far, Math.min(far, FOG_FAR));
    }

    /** The fog's start, drawn in by the shift. */
    public static float fogNear(float shift, float near) {
        // The same blend toward 4, with the shift clamped to 0 to 1 first.
        return Mth.lerp(Mth.clamp(shift, 0, 1), near, Math.min(near, FOG_NEAR));
    }
}
