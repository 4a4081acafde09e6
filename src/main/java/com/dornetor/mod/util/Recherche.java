/*
 * Makes text searchable: NFD splits each accented letter into a base letter plus combining marks,
 * the marks are stripped, and the result is lowercased with the root locale so matching does not
 * depend on the server's language.
 */
package com.dornetor.mod.util;

import java.text.Normalizer;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Normalisation de la saisie recherchée : accents retirés, casse basculée —
 * ainsi « dragon du pic » retrouve « Dragon du Pic ».
 */
public final class Recherche {
    /**
     * Diacritique combiné libre (NFD décompose les accents en lettre + marque).
     */
    private static final Pattern MARKS = Pattern.compile("\\p{M}+");

    private Recherche() {}

    /**
     * Forme cherchable d'un texte : sans accents, en minuscules ; {@code ""} si
     * absent.
     */
    public static String norm(String s) {
        if (s == null) return "";
        return MARKS.matcher(Normalizer.normalize(s, Normalizer.Form.NFD))
                .replaceAll("").toLowerCase(Locale.ROOT);
    }

    /**
     * @param requete Déjà passée par {@link #norm}.
     */
    public static boolean has(String texte, String requete) {
        // Only the text side is normalized here, so a query that still has accents or capitals
        // will not match.
        return norm(texte).contains(requete);
    }
}
