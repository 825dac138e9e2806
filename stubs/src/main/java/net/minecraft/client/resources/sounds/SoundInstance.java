// Stand-in for Minecraft's net.minecraft.client.resources.sounds.SoundInstance: only what the mod calls.
package net.minecraft.client.resources.sounds;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundSource;

/** A sound being played: which, in what category, and where (unless it follows the listener). */
public interface SoundInstance {
    ResourceLocation getLocation();

    SoundSource getSource();

    boolean isRelative();

    double getX();

    double getY();

    double getZ();
}
