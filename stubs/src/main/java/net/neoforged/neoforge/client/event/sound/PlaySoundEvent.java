// Stand-in for NeoForge (net.neoforged.neoforge.client.event.sound.PlaySoundEvent): holds only what this mod calls.
package net.neoforged.neoforge.client.event.sound;

import net.minecraft.client.resources.sounds.SoundInstance;

/** A sound is about to play; the mod may replace it, or set null to silence it. */
public class PlaySoundEvent extends net.neoforged.bus.api.Event {
    private SoundInstance sound;

    public PlaySoundEvent(SoundInstance sound) {
        this.sound = sound;
    }

    public SoundInstance getSound() {
        return sound;
    }

    public void setSound(SoundInstance sound) {
        this.sound = sound;
    }
}
