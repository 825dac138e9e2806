// Stand-in for Minecraft's net.minecraft.sounds.Music: only what the mod calls.
package net.minecraft.sounds;

import net.minecraft.core.Holder;

public record Music(Holder<SoundEvent> event, int minDelay, int maxDelay, boolean replaceCurrentMusic) {
}
