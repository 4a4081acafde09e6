/*
 * Fixed palette of six plumage colors, each with an English id for commands, a French name for
 * messages and an RGB value for tinting chat text.
 */
package com.dornetor.mod.yokibird;

/** Les 6 couleurs de plumage. id = identifiant, fr = nom français ; byId accepte les deux. */
public enum YokibirdColor {
    ORANGE("orange", "orange", 0xF09A3E),
    BLUE("blue", "bleu", 0x3A7FD8),
    YELLOW("yellow", "jaune", 0xF0D040),
    GREEN("green", "vert", 0x6AB848),
    BLACK("black", "noir", 0x4A4A5A),
    WHITE("white", "blanc", 0xE8EEF4);

    public final String id;
    public final String fr;
    public final int color;

    YokibirdColor(String id, String fr, int color) {
        this.id = id;
        this.fr = fr;
        this.color = color;
    }

    public static YokibirdColor byIndex(int i) {
        YokibirdColor[] v = values();
        // floorMod wraps any int into range, so -1 gives WHITE and 7 gives BLUE.
        return v[Math.floorMod(i, v.length)];
    }

    public static YokibirdColor byId(String id) {
        for (YokibirdColor c : values()) if (c.id.equals(id) || c.fr.equals(id)) return c;
        // Returns null when neither name matches, so callers must check.
        return null;
    }
}
