package com.dornetor.mod.music;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dornetor.mod.client.music.MusicLibraryClient;

import host.Booted;
import host.Start;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

/** /musique: a track dropped in the server's elvania_music folder reaches the players. */
class MusicLibraryTest {
    @Test
    void aDroppedTrackIsListedAndSentToThePlayer() throws Exception {
        Start s = Booted.get();
        byte[] bytes = "OggS une piste".getBytes();
        Path f = MusicLibrary.folder(s.server).resolve("Chanson d'Été.ogg");
        Files.createDirectories(f.getParent());
        Files.write(f, bytes);
        assertTrue(s.input("/musique recharger").contains("[chat] §61 musique ajoutée §7(dossier elvania_music) — en plus des 5 intégrées"));
        assertTrue(s.input("/musique liste").contains("[chat] §6chanson_d_ete §7— Chanson d'Été §8(ajoutée)"));
        // Le client a reçu la liste, demandé la piste et l'a gardée en cache.
        assertArrayEquals(bytes, Files.readAllBytes(MusicLibraryClient.file("chanson_d_ete")));
        Files.delete(f);
        s.input("/musique recharger");
        assertNull(MusicLibraryClient.file("chanson_d_ete"));
    }
}
