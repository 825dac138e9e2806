// Stand-in for Minecraft's net.minecraft.sounds.SoundSource: only what the mod calls.
package net.minecraft.sounds;

/**
 * Fewer sources than Minecraft's.
 */
public enum SoundSource {
    BLOCKS,
    HOSTILE,
    NEUTRAL,
    PLAYERS,
    AMBIENT
}
