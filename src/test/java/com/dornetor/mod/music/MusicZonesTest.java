/*
 * Checks music zones from drawing through to playback on the client. The first test draws a
 * three-point zone with the admin wand, names it and gives it a playlist, then reads the zone back
 * from the client's copy. It walks the player in, checks that other music is held off, and deletes
 * the zone. The second test listens on the event bus for zone tracks that start while a short
 * departure tune plays and stops, to check that the zone starts a new track afterwards. Both tests
 * end by removing their zone.
 */
package com.dornetor.mod.music;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dornetor.mod.admin.AdminWand;
import com.dornetor.mod.client.music.DepartMusic;
import com.dornetor.mod.client.music.MusicZoneClient;
import com.google.gson.JsonObject;

import host.Booted;
import host.Start;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.client.event.sound.PlaySoundEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.junit.jupiter.api.Test;

/** /zonemusique: a zone drawn with the admin wand, closed, given a playlist, reaches the players. */
class MusicZonesTest {
    @Test
    void aDrawnZoneGetsItsPlaylistOnThePlayersSide() {
        Start s = Booted.get();
        s.player.teleportTo(40.5, 64, 1055.5);
        s.player.setItemInHand(InteractionHand.MAIN_HAND, AdminWand.create("musique"));
        // The wand marks one point per use on a ground block. After the first point it asks for at
        // least three.
        assertTrue(s.input("use 30 63 1030").contains("[action bar] §6Point 1 posé §7— pose au moins 3 points"));
        s.input("use 50 63 1030");
        // After the third point the zone can be named. Here the close command does that.
        assertTrue(s.input("use 40 63 1050").contains("[action bar] §6Point 3 posé §7— nomme la zone dans le menu (clic droit dans le vide)"));
        assertTrue(s.input("/zonemusique fermer place_c").contains("[chat] §6Zone « place_c » enregistrée (3 points)"));
        assertTrue(s.input("/zonemusique playlist place_c childhood").contains("[chat] §6Playlist de « place_c » : §fchildhood"));
        MusicZoneClient.Zone z = MusicZoneClient.zones().stream().filter(x -> x.id().equals("place_c")).findFirst().orElseThrow();
        assertEquals(List.of("childhood"), z.tracks());
        // The points (30, 1030), (50, 1030) and (40, 1050) make a triangle with base 20 and height
        // 20, so the area is 20 × 20 / 2 = 200.
        assertEquals(200, z.area(), 1e-9);
        // Le joueur entre dans la zone : sa musique l'emporte, toute autre musique se tait.
        s.input("walk 0 0 -15");
        s.input("tick 25");
        // A looping game music sound on the MUSIC source. The sound manager must refuse to make it
        // active while zone music plays.
        SoundInstance other = new SimpleSoundInstance(ResourceLocation.withDefaultNamespace("music.game"), SoundSource.MUSIC,
                1, 1, RandomSource.create(), true, 0, SoundInstance.Attenuation.NONE, 0, 0, 0, true);
        s.client.getSoundManager().play(other);
        assertFalse(s.client.getSoundManager().isActive(other));
        // An unknown track name is refused with a chat hint naming the tracks command.
        assertTrue(s.input("/zonemusique playlist place_c nope").contains("[chat] Piste inconnue : nope (/zonemusique pistes)"));
        assertTrue(s.input("/zonemusique supprimer place_c").contains("[chat] §7Zone « place_c » supprimée"));
        // After deletion, the client's zone list no longer holds place_c.
        assertTrue(MusicZoneClient.zones().stream().noneMatch(x -> x.id().equals("place_c")));
        s.player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
    }

    @Test
    void theZoneMusicComesBackWhenAShortDepartureTuneCutsItsTrack() {
        Start s = Booted.get();
        // This is the first zone's shape shifted 200 blocks east, so the two tests' zones are
        // apart.
        s.player.teleportTo(240.5, 64, 1055.5);
        s.player.setItemInHand(InteractionHand.MAIN_HAND, AdminWand.create("musique"));
        s.input("use 230 63 1030");
        s.input("use 250 63 1030");
        s.input("use 240 63 1050");
        s.input("/zonemusique fermer place_d");
        s.input("/zonemusique playlist place_d childhood");
        s.player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        List<SoundInstance> started = new ArrayList<>();
        // Records each start of the childhood track heard on the MUSIC source.
        Consumer<PlaySoundEvent> heard = e -> {
            // La musique de départ joue sur MASTER : seules les pistes de zone passent sur MUSIC.
            if (e.getSound() != null && e.getSound().getSource() == SoundSource.MUSIC
                    && e.getSound().getLocation().getPath().equals("music.childhood")) started.add(e.getSound());
        };
        JsonObject on = new JsonObject();
        try {
            // Le joueur entre dans la zone : sa piste démarre.
            s.input("walk 0 0 -15");
            s.input("tick 60");
            // The listener is added only after 60 ticks, so the track that started on entering the
            // zone is not counted. Only a restart after the departure tune is.
            NeoForge.EVENT_BUS.addListener(heard);
            // La musique de départ ne dure que 3 ticks : la piste de la zone finit son fondu après elle.
            on.addProperty("on", true);
            // DepartMusic.set takes the on flag from the JSON object. The same object is reused,
            // with its property overwritten, to switch the tune off.
            DepartMusic.set(on);
            s.input("tick 3");
            on.addProperty("on", false);
            DepartMusic.set(on);
            s.input("tick 200");
            // Exactly one start is expected within the 200 ticks after the tune stops.
            assertEquals(1, started.size(), "a new track of the zone starts after the pause");
        } finally {
            // The tune is switched off, the listener removed and the zone deleted even if the
            // assertion fails.
            on.addProperty("on", false);
            DepartMusic.set(on);
            NeoForge.EVENT_BUS.unregister(heard);
            s.input("/zonemusique supprimer place_d");
        }
    }
}
