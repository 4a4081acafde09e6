/*
 * Lists the Drakonin kinds, each with a lookup id, a name suffix and an RGB tint. byIndex wraps
 * any integer onto the values, and byId matches the string id.
 */
package com.dornetor.mod.drakonin;

/**
 * Les 8 types de Drakonins : identifiant, suffixe du nom et teinte.
 */
public enum DrakoninType {
    FIRE("fire", "de feu", 0xE8582A),
    DARK("dark", "d'ombre", 0x6B4FA8),
    WATER("water", "des eaux", 0x3A8FE0),
    CLOUD("cloud", "des nuages", 0xD8E4F0),
    VOLCANIC("volcanic", "volcanique", 0xB0402A),
    POISON("poison", "venimeux", 0x7CC040),
    FOREST("forest", "sylvestre", 0x5A9A3A),
    NIGHT("night", "de la nuit", 0x2A3A70);

    public final String id;
    /** Suffixe du nom. */
    public final String suffix;
    /** Teinte RGB. */
    public final int color;

    DrakoninType(String id, String suffix, int color) {
        this.id = id;
        this.suffix = suffix;
        this.color = color;
    }

    /** Type par index (modulo). */
    public static DrakoninType byIndex(int i) {
        DrakoninType[] v = values();
        // floorMod keeps negative input in range: with 8 values, byIndex(-1) gives index 7 and
        // byIndex(9) gives 1.
        return v[Math.floorMod(i, v.length)];
    }

    /** Type par identifiant ; {@code null} si inconnu. */
    public static DrakoninType byId(String id) {
        for (DrakoninType t : values()) if (t.id.equals(id)) return t;
        // Callers must handle null for an unknown id. A null id also ends here, because
        // equals(null) is false.
        return null;
    }
}
