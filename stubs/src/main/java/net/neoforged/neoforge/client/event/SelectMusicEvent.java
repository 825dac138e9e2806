// Stand-in for NeoForge's net.neoforged.neoforge.client.event.SelectMusicEvent: only what the mod calls.
package net.neoforged.neoforge.client.event;

import net.minecraft.sounds.Music;
import net.neoforged.bus.api.Event;

/** Asks which music should play; null plays none. */
public class SelectMusicEvent extends Event {
    private Music music;

    public SelectMusicEvent(Music music) {
        this.music = music;
    }

    public Music getMusic() {
        return music;
    }

    public void setMusic(Music music) {
        this.music = music;
    }
}
