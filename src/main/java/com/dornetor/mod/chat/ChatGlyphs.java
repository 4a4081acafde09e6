/*
 * Holds fixed tables of chat glyphs, each pairing a lookup key and display label with a Private
 * Use Area codepoint: emojis run from 0xE100 to 0xE117 and badges from 0xE200 to 0xE208, with
 * ITEM_SLOT apart at 0xE2FF. Both tables are unmodifiable List.of constants, and badge() resolves
 * a badge key against its table.
 */
package com.dornetor.mod.chat;

import java.util.List;

/**
 * Caractères spéciaux du chat : émojis et badges.
 * <p>
 * Les codepoints sont dans la Private Use Area.
 */
public final class ChatGlyphs {

    /** Codepoint du "slot d'item". */
    public static final int ITEM_SLOT = 0xE2FF;

    public record Glyph(String key, String label, int codepoint) {
        /**
         * Builds the string for the codepoint; every codepoint here is in the BMP, so 0xE100 gives
         * a one-char string.
         */
        public String text() { return Character.toString(codepoint); }
    }

    /**
     * Private so the class is never instantiated; everything in it is static.
     */
    private ChatGlyphs() {
    }

    /**
     * Keeps declaration order, so position 0 is "sourire" at 0xE100; key uniqueness is not
     * checked.
     */
    public static final List<Glyph> EMOJIS = List.of(
            new Glyph("sourire", "Sourire", 0xE100),
            new Glyph("rire", "Rire", 0xE101),
            new Glyph("mdr", "Mort de rire", 0xE102),
            new Glyph("clin", "Clin d'œil", 0xE103),
            new Glyph("langue", "Langue", 0xE104),
            new Glyph("cool", "Cool", 0xE105),
            new Glyph("amoureux", "Amoureux", 0xE106),
            new Glyph("surpris", "Surpris", 0xE107),
            new Glyph("neutre", "Neutre", 0xE108),
            new Glyph("triste", "Triste", 0xE109),
            new Glyph("pleure", "Pleure", 0xE10A),
            new Glyph("colere", "Colère", 0xE10B),
            new Glyph("coeur", "Cœur", 0xE10C),
            new Glyph("pouce", "Pouce", 0xE10D),
            new Glyph("feu", "Feu", 0xE10E),
            new Glyph("etoile", "Étoile", 0xE10F),
            new Glyph("crane", "Crâne", 0xE110),
            new Glyph("gg", "GG", 0xE111),
            new Glyph("kevin", "Kévin", 0xE112),
            new Glyph("kevin_rire", "Kévin rigole", 0xE113),
            new Glyph("kevin_triste", "Kévin triste", 0xE114),
            new Glyph("kevin_colere", "Kévin fâché", 0xE115),
            new Glyph("kevin_cool", "Kévin cool", 0xE116),
            new Glyph("kevin_choque", "Kévin choqué", 0xE117)
    );

    public static final List<Glyph> BADGES = List.of(
            new Glyph("admin", "Administrateur", 0xE200),
            new Glyph("paladin", "Paladin", 0xE201),
            new Glyph("clerc", "Prêtre", 0xE202),
            new Glyph("voleur", "Voleur", 0xE203),
            new Glyph("guerrier", "Guerrier", 0xE204),
            new Glyph("archer", "Archer", 0xE205),
            new Glyph("mage_feu", "Mage de feu", 0xE206),
            new Glyph("mage_givre", "Mage de givre", 0xE207),
            new Glyph("mage_arcanes", "Mage des arcanes", 0xE208)
    );

    /**
     * Scans BADGES in order and returns the first exact, case-sensitive key match, so "admin"
     * gives 0xE200 but "Admin" matches nothing.
     */
    public static Glyph badge(String key) {
        for (Glyph g : BADGES) {
            if (g.key().equals(key)) return g;
        }
        // Reached for any unknown key, including null, since equals(null) is false, so callers
        // must handle a null result.
        return null;
    }
}
