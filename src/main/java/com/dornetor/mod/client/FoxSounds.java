/*
 * Plays client-side sounds from the foxdeathmod namespace, looked up by event path. The string
 * constants are the paths that callers pass to play. The one-argument form uses full volume and
 * normal pitch.
 */
package com.dornetor.mod.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;

/** Helper for playing UI sounds (money pickup, dialogue open / choice,
 *  menu toggle, map tab change) from the {@code foxdeathmod} namespace. */
public final class FoxSounds {

    public static final String MONEY            = "ui.money";
    public static final String DIALOGUE_OPEN    = "ui.dialogue_open";
    public static final String DIALOGUE_CHOICE  = "ui.dialogue_choice";
    public static final String MENU_OPEN        = "ui.menu_open";
    public static final String MENU_CLOSE       = "ui.menu_close";
    public static final String MAP_OPEN         = "ui.map_open_tab";
    public static final String MAP_CLOSE        = "ui.map_close_tab";

    private FoxSounds() {}

    public static void play(String event) {
        play(event, 1f, 1f);
    }

    public static void play(String event, float volume, float pitch) {
        Minecraft mc = Minecraft.getInstance();
        // If the client has no sound manager, the method returns and nothing is played.
        if (mc.getSoundManager() == null) return;
        // A new event object is built on every call instead of fetching a registered one, and only
        // its location is used below.
        SoundEvent se = SoundEvent.createVariableRangeEvent(
                ResourceLocation.fromNamespaceAndPath("foxdeathmod", event));
        // The sound is non-looping on the MASTER channel, with Attenuation NONE and relative
        // positioning at 0,0,0, so it plays at the same level wherever the player stands.
        mc.getSoundManager().play(new SimpleSoundInstance(
                se.getLocation(), SoundSource.MASTER, volume, pitch,
                RandomSource.create(), false, 0, SoundInstance.Attenuation.NONE,
                0.0, 0.0, 0.0, true));
    }
}
