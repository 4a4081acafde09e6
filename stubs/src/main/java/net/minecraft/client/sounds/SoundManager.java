// Stand-in for Minecraft (net.minecraft.client.sounds.SoundManager): holds only what this mod calls.
// Nothing is heard: it keeps which sounds are playing and ticks the tickable ones until they stop.
package net.minecraft.client.sounds;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.neoforged.neoforge.client.event.sound.PlaySoundEvent;
import net.neoforged.neoforge.common.NeoForge;

public class SoundManager {
    private final List<SoundInstance> playing = new ArrayList<>();

    /** Starts a sound; a PlaySoundEvent listener may swap it or, with null, silence it. */
    public void play(SoundInstance original) {
        SoundInstance sound = NeoForge.EVENT_BUS.post(new PlaySoundEvent(original)).getSound();
        if (sound == null) {
            return;
        }
        sound.resolve(this);
        if (!playing.contains(sound)) {
            playing.add(sound);
        }
    }

    public void stop(SoundInstance sound) {
        playing.remove(sound);
    }

    public boolean isActive(SoundInstance sound) {
        return playing.contains(sound);
    }

    /** One client tick: tickable sounds tick and leave when stopped; one-shot sounds are done. */
    public void tick() {
        for (SoundInstance s : List.copyOf(playing)) {
            if (s instanceof AbstractTickableSoundInstance t) {
                t.tick();
                if (t.isStopped()) {
                    playing.remove(s);
                }
            } else if (!s.isLooping()) {
                playing.remove(s);
            }
        }
    }
}
