// Stand-in for Minecraft (net.minecraft.client.sounds.MusicManager): holds only what this mod calls.
package net.minecraft.client.sounds;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SoundInstance;

public class MusicManager {
    private final Minecraft minecraft;
    private SoundInstance currentMusic;

    public MusicManager(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    /**
     * The game takes a Music; this stub plays the instance given.
     */
    public void startPlaying(SoundInstance music) {
        currentMusic = music;
        minecraft.getSoundManager().play(music);
    }

    public void stopPlaying() {
        if (currentMusic != null) {
            minecraft.getSoundManager().stop(currentMusic);
            currentMusic = null;
        }
    }
}
