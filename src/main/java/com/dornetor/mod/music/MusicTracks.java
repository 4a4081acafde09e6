/*
 * Holds the built-in track ids with their display labels, plus a combined map seeded from them.
 * MusicLibrary later adds and removes its own entries in ALL, while BUILTIN keeps only the entries
 * set here.
 */
package com.dornetor.mod.music;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Liste COMMUNE des musiques disponibles.
 * <p>
 * @see MusicLibrary Ajout de musiques à chaud via un dossier (sans recompiler).
 * Les musiques AJOUTÉES au dossier s'ajoutent à {@link #ALL}.
 */
public final class MusicTracks {

    /** id (minuscules) → libellé affiché. Musiques intégrées. */
    public static final Map<String, String> BUILTIN = new LinkedHashMap<>();
    /** Intégrées + ajoutées (sans écraser). Complété par MusicLibrary à chaque rechargement. */
    public static final Map<String, String> ALL;

    static {
        BUILTIN.put("epic_intro_2018", "Epic Intro 2018 (Short Non Percussive) · Sascha Ende");
        BUILTIN.put("epic_intro_2015", "Epic Intro 2015 (Non Percussive Very Short) · Sascha Ende");
        BUILTIN.put("kraken_blockbuster_8", "Blockbuster Atmosphere 8 (Action) · Sascha Ende");
        BUILTIN.put("epic_intro_2014", "Epic Intro 2014 V2 (Xtra long) · Sascha Ende");
        BUILTIN.put("childhood", "Childhood · Sascha Ende");
        // The copy is made after all puts, so ALL starts with every built-in in the same order.
        // Later changes to ALL never touch BUILTIN.
        ALL = new LinkedHashMap<>(BUILTIN);
    }

    private MusicTracks() {}
}
