// Stand-in for Minecraft's net.minecraft.client.sounds.MusicManager: only what the mod calls.
package net.minecraft.client.sounds;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.sounds.Music;
import net.neoforged.neoforge.client.event.SelectMusicEvent;
import net.neoforged.neoforge.common.NeoForge;

/** Chooses the background music each client tick and plays it through the sound manager; no track ever ends here. */
public class MusicManager {
    @Nullable
    private SoundInstance playing;
    private int nextSongDelay = 100;

    /** The music the mods select (the stand-in's own situations have none) replaces the track playing, or starts after its least delay. */
    public void tick() {
        Music music = NeoForge.EVENT_BUS.post(new SelectMusicEvent(null)).getMusic();
        if (music == null) return;
        if (playing != null) {
            if (!music.replaceCurrentMusic() || playing.getLocation().equals(music.event().value().getLocation())) return;
            stopPlaying();
        }
        nextSongDelay = Math.min(nextSongDelay, music.minDelay());
        if (nextSongDelay-- > 0) return;
        playing = SimpleSoundInstance.forMusic(music.event().value());
        nextSongDelay = Integer.MAX_VALUE;
        Minecraft.getInstance().getSoundManager().play(playing);
    }

    public void stopPlaying() {
        // Only forgets the track; Minecraft's also stops it in the sound manager and adds 100
        // ticks to the wait.
        playing = null;
    }
}
