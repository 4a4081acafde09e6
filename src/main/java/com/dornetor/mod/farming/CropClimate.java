/*
 * Classifies the biome at a block position into one of five farming zones, each with a tier from 1
 * to 3, and lists for every crop kind the zones where it grows. at() tries biome tags first and
 * falls back on base temperature and precipitation. zones() is a fixed table per kind, and label()
 * turns a kind's zone set into the text shown on seed tooltips.
 */
package com.dornetor.mod.farming;

import java.util.EnumSet;
import java.util.Set;
import java.util.StringJoiner;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.tags.BiomeTags;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;

/**
 * Le climat des cultures : chaque espèce pousse dans certaines zones de biome,
 * et chaque zone correspond à un palier (T1 à T3).
 */
public final class CropClimate {
    private CropClimate() {}

    /** Zones DE MÉTIER (Agriculture) — palier à atteindre pour l'espèce. */
    public enum Zone {
        /**
         * Declaration order matters: EnumSet iterates in this order, so label() always lists
         * temperate first and jungle last.
         */
        TEMPERATE("tempéré", 1),
        COLD("froid", 2),
        DESERT("désert", 3),
        SAVANNA("savane", 3),
        JUNGLE("jungle", 3);
        public final String label;
        public final int tier;
        Zone(String label, int tier) { this.label = label; this.tier = tier; }
    }

    /** Zone du biome de la position (jamais null). */
    public static Zone at(Level level, BlockPos pos) {
        // The tag checks run in a fixed order, so a biome with several tags gets the first match:
        // jungle wins over savanna, and savanna wins over badlands or desert.
        Holder<Biome> biome = level.getBiome(pos);
        if (biome.is(BiomeTags.IS_JUNGLE)) return Zone.JUNGLE;
        if (biome.is(BiomeTags.IS_SAVANNA)) return Zone.SAVANNA;
        if (biome.is(BiomeTags.IS_BADLANDS) || biome.is(Biomes.DESERT)) return Zone.DESERT;
        // Untagged biomes fall back on base temperature: 1.0 or more is hot, below 0.35 is cold,
        // and anything between is temperate. For example, 2.0 with precipitation gives SAVANNA,
        // 2.0 without gives DESERT, 0.2 gives COLD and 0.8 gives TEMPERATE.
        float t = biome.value().getBaseTemperature();
        // Biome chaud : savane s'il pleut, sinon désert.
        if (t >= 1.0f) return biome.value().hasPrecipitation() ? Zone.SAVANNA : Zone.DESERT;
        if (t < 0.35f) return Zone.COLD;
        return Zone.TEMPERATE;
    }

    /**
     * One-letter aliases keep the zones() table below on a few lines.
     */
    private static final Zone T = Zone.TEMPERATE, C = Zone.COLD,
            D = Zone.DESERT, S = Zone.SAVANNA, J = Zone.JUNGLE;

    /** Zones où l'espèce pousse. */
    public static Set<Zone> zones(CropKind k) {
        // This is a switch expression over the enum with no default, so every CropKind constant
        // needs a case and a new kind will not compile until it is placed here. Each call returns
        // a new EnumSet.
        return switch (k) {
            // -- TEMPÉRÉ + FROID --
            case CARROT, ANCIENT_WHEAT, PUMPKIN, RADISH,
                    LETTUCE, STRAWBERRY, BLUEBERRY, PEAR, HOPS -> EnumSet.of(T, C);
            // -- TEMPÉRÉ + CHAUD LÉGER : savane, jungle --
            case TOMATO, CORN, SWEET_POTATO, BASIL, PEACH, GRAPE -> EnumSet.of(T, S, J);
            // -- TRANSITION : melon et thym (+ désert) --
            case MELON -> EnumSet.of(T, D, S, J);
            case THYME -> EnumSet.of(T, D, S, J);
            // -- TOUS les biomes --
            case ONION, GARLIC, CAVE_MUSHROOM -> EnumSet.allOf(Zone.class);
            case RICE -> EnumSet.of(T, J);
            // -- CHAUDES : désert, savane, jungle --
            case CHILI, EMBER_FLOWER, COTTON -> EnumSet.of(D, S, J);
            case LEMON, DAWN_LIGHT, BLOOD_ROOT -> EnumSet.of(S, J);
            // -- tempéré seulement --
            case TRUFFLE, JUTE, ROSEHEART, GOLD_CLOVER,
                    HEART_FLOWER, MIST_THORN, DREAM_VEIL -> EnumSet.of(T);
            // -- FROIDES --
            case MOONBERRY, HEMP, TITAN_ROOT, MOON_SAGE, WIND_MOSS,
                    FROST_BELL, ETHER_MUSHROOM, RYE, CABBAGE, SUGAR_BEET,
                    TURNIP, LINGONBERRY, SNOW_MUSHROOM -> EnumSet.of(C);
            // -- DÉSERTIQUES --
            case DATE, PRICKLY_PEAR, ALOE, SAFFRON -> EnumSet.of(D);
            case SORGHUM, CHICKPEA, SESAME, POMEGRANATE -> EnumSet.of(D, S);
            case PEANUT, MILLET -> EnumSet.of(S);
            // -- tropicales --
            case CACAO, BANANA, PINEAPPLE, COFFEE -> EnumSet.of(J);
        };
    }

    /** "tempéré (T1), désert (T3)" — "partout (T1 à T3)" si toutes les zones. */
    public static String label(CropKind k) {
        Set<Zone> z = zones(k);
        // Only a set covering all five zones gets the short wording; MELON has four zones and
        // prints "tempéré (T1), désert (T3), savane (T3), jungle (T3)".
        if (z.size() == Zone.values().length) return "partout (T1 à T3)";
        var j = new StringJoiner(", ");
        for (Zone zz : z) j.add(zz.label + " (T" + zz.tier + ")");
        return j.toString();
    }
}
