/*
 * Plays one start-up music track while the server asks for it, and suppresses vanilla music for
 * that whole time. set() records the request and its start time, and the client tick handler
 * checks every ten ticks that a Track is playing. If the sound engine has dropped the Track,
 * onTick builds a new one that starts at the song's current position, measured from the trigger
 * time. Each Track drives its own fade in and fade out, and stops itself once a fade out reaches
 * silence. Logging out clears the request and stops the sound at once.
 */
package com.dornetor.mod.client.music;

import com.dornetor.mod.client.reglages.Reglages;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

import javax.sound.sampled.AudioFormat;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.Sound;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.sounds.AudioStream;
import net.minecraft.client.sounds.SoundBufferLibrary;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.sound.PlaySoundEvent;

/**
 * Musique de départ, activée ou coupée par le serveur via set().
 *
 * Tant qu'elle est demandée, elle coupe toute la musique vanilla (PlaySoundEvent). Volume
 * plafonné à 0.22, multiplié par le réglage musique. Si la piste s'arrête, elle est relancée
 * à la position temporelle courante depuis le déclenchement.
 */
@EventBusSubscriber(modid = "foxdeathmod", value = Dist.CLIENT)
public final class DepartMusic {

    private static final float VOLUME = 0.22F; // plafond ; * musique slider
    private static final long LENGTH_MS = 192_050L; // 3:12

    /**
     * The server's current request; onTick and onSound act only while this is true.
     */
    private static boolean wanted;
    /**
     * Client clock time of the last off-to-on switch, used to work out where in the song playback
     * should be.
     */
    private static long startMs;
    /**
     * The sound currently handed to the sound manager; it may still be fading out after wanted
     * turns false.
     */
    private static Track playing;
    /**
     * Tick counter that onTick uses to act only on every tenth client tick.
     */
    private static int tick;

    private DepartMusic() {}

    /** Vrai tant que la musique est demandée. */
    public static boolean active() {
        return wanted;
    }

    /** Active ou coupe la musique selon le champ "on". */
    public static void set(JsonObject o) {
        // A missing "on" field counts as off, and repeated on or off messages are ignored, so a
        // repeated "on" never restarts the song.
        boolean on = o.has("on") && o.get("on").getAsBoolean();
        if (on && !wanted) {
            // A track still fading out from an earlier request is cut off so that the new one
            // starts alone.
            if (playing != null) Minecraft.getInstance().getSoundManager().stop(playing);
            playing = null;
            wanted = true;
            startMs = Util.getMillis(); // chaque déclenchement repart du début du morceau
            // onTick increments before it tests, so 9 becomes 10 and 10 % 10 == 0 passes on the
            // very next tick.
            tick = 9;                   // la piste part dès le prochain tick
        } else if (!on && wanted) {
            wanted = false;
            // The track is not stopped here; its own tick() lowers the volume until it calls
            // stop().
            if (playing != null) playing.fading = true; // fondu de sortie
        }
    }

    /**
     * Placed relative to the listener at the origin with no attenuation, so it plays at the same
     * level wherever the player is. It uses the MASTER source, which keeps onSound from cancelling
     * it, so the music setting is applied by hand in tick().
     */
    private static final class Track extends AbstractTickableSoundInstance {
        final long offsetMs;
        final float fadeIn;
        float level;
        boolean fading;

        Track(long offsetMs, int fadeInTicks) {
            super(SoundEvent.createVariableRangeEvent(
                            ResourceLocation.fromNamespaceAndPath("foxdeathmod", "music.childhood")),
                    SoundSource.MASTER,
                    SoundInstance.createUnseededRandom());
            this.looping = true;
            this.delay = 0;
            this.relative = true;
            this.attenuation = Attenuation.NONE;
            this.x = this.y = this.z = 0.0;
            this.volume = 0.002F;
            this.offsetMs = offsetMs;
            // Volume step per tick as a fraction of full level: 40 ticks gives 0.025 and 10 ticks
            // gives 0.1, and the max stops a division by zero.
            this.fadeIn = 1.0F / Math.max(1, fadeInTicks);
        }

        @Override
        public CompletableFuture<AudioStream> getStream(SoundBufferLibrary buffers, Sound s, boolean loop) {
            CompletableFuture<AudioStream> f = super.getStream(buffers, s, loop);
            // rejoindre en cours de route : saute les octets de la position temporelle.
            if (offsetMs <= 0L) return f;
            return f.thenApplyAsync(st -> {
                try {
                    AudioFormat fmt = st.getFormat();
                    // Bytes to skip are whole frames times frame size; for example 30,000 ms at
                    // 44,100 Hz with 4-byte frames gives 1,323,000 frames, which is 5,292,000
                    // bytes.
                    long need = (long) ((offsetMs / 1000.0) * fmt.getSampleRate()) * Math.max(1, fmt.getFrameSize());
                    while (need > 0L) {
                        // Reads in chunks of at most 64 KiB, off the render thread on the
                        // non-critical IO pool.
                        ByteBuffer b = st.read((int) Math.min(need, 65_536L));
                        int n = b == null ? 0 : b.remaining();
                        // If the stream ends or returns nothing, skipping stops early and the
                        // stream is returned where it is.
                        if (n <= 0) break;
                        need -= n;
                    }
                } catch (IOException e) {
                    // Wrapped so that the returned future completes exceptionally.
                    throw new CompletionException(e);
                }
                return st;
            }, Util.nonCriticalIoPool());
        }

        @Override
        public void tick() {
            // The fade out falls by 0.0125 per tick, which takes 80 ticks from full level to
            // silence.
            float dir = fading ? -0.05F / 4 : fadeIn;
            level = Math.max(0F, Math.min(1F, level + dir));
            // The level is clamped to 0..1 and scaled by the cap and the music setting, with a
            // small floor so the volume never reaches zero while the track runs.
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
        // Drops a finished track so that it is not reused or stopped twice.
        if (playing != null && playing.isStopped()) playing = null;
        // Once the request ends, a fading track keeps being ticked by the sound manager until it
        // stops itself.
        if (!wanted || mc.player == null || mc.level == null) {
            return;
        }
        if (++tick % 10 != 0) return;
        if (playing == null || !mc.getSoundManager().isActive(playing)) {
            // Elapsed time wraps over the song length, so 200,000 ms after the trigger resumes at
            // 7,950 ms.
            long off = (Util.getMillis() - startMs) % LENGTH_MS;
            // premier lancement tout juste après le déclenchement : départ au début du morceau
            // avec une montée plus longue, sinon reprise à la position courante.
            boolean first = playing == null && off < 1_500L;
            playing = new Track(first ? 0L : off, first ? 40 : 10);
            // Stops any vanilla music already playing, since onSound only blocks new ones.
            mc.getMusicManager().stopPlaying();
            mc.getSoundManager().play(playing);
        }
    }

    @SubscribeEvent
    public static void onSound(PlaySoundEvent e) {
        // Cancels every new sound in the MUSIC category while the start-up music is requested.
        if (wanted && e.getSound() != null && e.getSound().getSource() == SoundSource.MUSIC) {
            e.setSound(null);
        }
    }

    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut e) {
        wanted = false;
        if (playing != null) Minecraft.getInstance().getSoundManager().stop(playing);
        playing = null;
    }
}
