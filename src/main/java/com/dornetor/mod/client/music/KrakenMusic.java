/*
 * Plays Kraken fight music while a living Kraken in phase 1 or 2 is within range of the player,
 * polling for such a Kraken every ten client ticks. A new Track is started when the fight begins
 * or when the sound engine has dropped the old one. When the fight ends, the track is told to fade
 * and stops itself. If the fight comes back during the fade, the same track fades back in. Vanilla
 * music is blocked only while the track is playing and not fading.
 */
package com.dornetor.mod.client.music;

import com.dornetor.mod.client.reglages.Reglages;
import com.dornetor.mod.entity.KrakenEntity;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.sound.PlaySoundEvent;

/**
 * Musique de combat du Kraken, jouée tant qu'un Kraken vivant en phase 1 ou 2 est à portée.
 * Coupe toute la musique vanilla (PlaySoundEvent) tant qu'elle joue, volume plafonné à 0.15.
 * Fondu de sortie quand le combat s'arrête, arrêt net hors d'un monde.
 */
@EventBusSubscriber(modid = "foxdeathmod", value = Dist.CLIENT)
public final class KrakenMusic {

    private static final float VOLUME = 0.15F; // plafond ; * musique slider
    private static final double RANGE = 128.0;
    /**
     * The single active fight track, or null.
     */
    private static Track playing;
    private static int tick;

    private KrakenMusic() {}

    public static boolean active() {
        // A fading track no longer counts as active, so vanilla music may start again during the
        // fade out.
        return playing != null && !playing.isStopped() && !playing.fading;
    }

    /**
     * Like the start-up track, it uses the MASTER source with no attenuation, so onSound never
     * cancels it and the music setting is applied inside tick().
     */
    private static final class Track extends AbstractTickableSoundInstance {
        // niveau de fondu entre 0 et 1, ajusté à chaque tick
        float level;
        boolean fading;

        Track() {
            super(SoundEvent.createVariableRangeEvent(
                            ResourceLocation.fromNamespaceAndPath("foxdeathmod", "music.kraken_blockbuster_8")),
                    SoundSource.MASTER,
                    SoundInstance.createUnseededRandom());
            this.looping = true;
            this.delay = 0;
            this.relative = true;
            this.attenuation = Attenuation.NONE;
            this.x = this.y = this.z = 0.0;
            this.volume = 0.002F;
        }

        @Override
        public void tick() {
            // Rising resumes from the current level, so a fade out that is interrupted halfway
            // takes about 20 ticks to return to full.
            float dir = fading ? -0.05F / 4 : 0.025F; // montée en 40 ticks, descente en 80
            level = Math.max(0F, Math.min(1F, level + dir));
            volume = Math.max(0.002F, level * VOLUME * Reglages.musique);
            if (fading && level <= 0F) stop();
        }

        @Override
        public boolean canStartSilent() {
            return true;
        }
    }

    @SubscribeEvent
    public static void onTick(ClientTickEvent.Post e) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.level == null) {
            // Outside a world the sound is cut at once, with no fade.
            if (playing != null) mc.getSoundManager().stop(playing);
            playing = null;
            return;
        }
        if (++tick % 10 != 0) return;
        boolean fight = false;
        for (KrakenEntity k : mc.level.getEntitiesOfClass(KrakenEntity.class,
                mc.player.getBoundingBox().inflate(RANGE))) {
            if (k.isAlive() && (k.phase() == 1 || k.phase() == 2)) {
                fight = true;
                break;
            }
        }
        if (fight) {
            // A track that the engine stopped or never started is replaced by a fresh one that
            // starts again at zero level.
            if (playing == null || playing.isStopped() || !mc.getSoundManager().isActive(playing)) {
                playing = new Track();
                // jamais deux musiques : coupe la musique en cours
                mc.getMusicManager().stopPlaying();
                mc.getSoundManager().play(playing);
            } else if (playing.fading) {
                playing.fading = false; // le combat a repris avant la fin du fondu
            }
        } else if (playing != null) {
            if (playing.isStopped()) {
                // The fade has finished, so the reference is dropped and the next fight starts a
                // new track.
                playing = null;
            } else {
                // plus de combat : fondu de sortie
                playing.fading = true;
            }
        }
    }

    /** Le vanilla reste coupé tant que notre musique vit. */
    @SubscribeEvent
    public static void onSound(PlaySoundEvent e) {
        // Cancels every new sound in the MUSIC category while the fight track is active.
        if (active() && e.getSound() != null && e.getSound().getSource() == SoundSource.MUSIC) {
            e.setSound(null);
        }
    }
}
