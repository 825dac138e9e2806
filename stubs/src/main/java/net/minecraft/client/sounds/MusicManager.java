// Stand-in for Minecraft's net.minecraft.client.sounds.MusicManager: only what the mod calls.
package net.minecraft.client.sounds;

/** Chooses and plays background music; none plays here. */
public class MusicManager {
    public void stopPlaying() {
    }
}
