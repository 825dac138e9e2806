// Stand-in for Minecraft's net.minecraft.client.sounds.SoundManager: only what the mod calls.
package net.minecraft.client.sounds;

import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.resources.ResourceLocation;

/** Plays sounds; the stand-in loads no sound definitions and plays nothing. */
public class SoundManager {
    public void play(SoundInstance sound) {
    }

    /** The files behind a sound event: none are loaded here. */
    public WeighedSoundEvents getSoundEvent(ResourceLocation id) {
        return null;
    }
}
