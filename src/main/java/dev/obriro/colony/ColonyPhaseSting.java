/*
 * Plays the phase sting at the seat, loud enough to reach far across the land.
 */
package dev.obriro.colony;

import dev.obriro.registry.ModSounds;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;

/**
 * The sting played once each time a colony reaches a phase higher than any before.
 */
public final class ColonyPhaseSting {
    /** A variable-range sound is heard 16 blocks per unit of volume: 8 reaches 128 blocks. */
    static final float VOLUME = 8.0F;

    private ColonyPhaseSting() {
    }

    public static void sting(ServerLevel level, BlockPos seat) {
        // A null player leaves no one out of hearing it; pitch 1 plays it unshifted, on the
        // hostile sound channel.
        level.playSound(null, seat, ModSounds.PHASE_STING, SoundSource.HOSTILE, VOLUME, 1.0F);
    }
}
