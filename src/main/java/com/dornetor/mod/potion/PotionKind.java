/*
 * Defines every potion the mod offers as one enum constant, each bundling the item id, bottle
 * shape, liquid colour, instant-heal fraction, an optional status effect with its duration in
 * seconds, and the tooltip lines. All values are fixed in the constructor calls, so adding a
 * potion means adding one constant with all seven arguments in order. Callers read the public
 * fields directly and go through effect() for the status effect. family() derives a display group
 * from the shape string alone, not from the section a constant is listed under.
 */
package com.dornetor.mod.potion;

import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffects;

/**
 * Toutes les potions, d'un seul tenant :
 * id de l'objet, bouteille à afficher, couleur, soin immédiat, effet de statut, durée et texte d'infobulle.
 */
public enum PotionKind {

    // — Santé (soins instantanés / régénération).
    HEALING("healing_potion", "round", 0xE0303A, 0.30F, null, 0, List.of("Rend 30 % de la vie d'un coup")),
    /**
     * VITALITY and VITALITY_ELIXIR share colour 0xF06C9B and a similar name but differ in id
     * ("vitality_elixir" versus "elixir_of_vitality") and in effect holder, so colour cannot tell
     * kinds apart; use the constant or its id.
     */
    VITALITY("vitality_elixir", "round", 0xF06C9B, 0F, FoxEffects.VITALITY, 15, List.of("Vitalité pendant 15 s", "Rend 2 % de la vie chaque seconde")),
    /**
     * The enum supplies only the holder and 60 seconds; tooltip text is never derived from either,
     * so changing seconds leaves the "1 min" wording unchanged and the two must be edited
     * together.
     */
    ANTIDOTE("antidote_potion", "round", 0x8FD3A0, 0F, FoxEffects.ANTIDOTE, 60, List.of("Purge poison, faim, faiblesse, lenteur", "Immunisé à ces maux pendant 1 min")),
    /**
     * With heal 0.50 and a max of 20 health, the instant heal works out to 10 points; effect is
     * null and seconds is 0, so the digestion delay in the tooltip is not carried by any field
     * here.
     */
    SECOND_WIND("second_wind_potion", "round", 0xFF9A6A, 0.50F, null, 0, List.of("Rend 50 % de la vie d'un coup", "Mais 30 s de digestion : plus de repas")),
    /**
     * 180 seconds matches the "3 min" in the tooltip; the durations throughout are whole seconds,
     * never ticks.
     */
    SLOW_REGEN("slow_regen_potion", "round", 0xD86A8A, 0F, FoxEffects.SLOW_REGEN, 180, List.of("Régénération lente pendant 3 min", "Rend 1 % de la vie chaque seconde, même en combat")),
    // — Corps (résistance & gabarit).
    STONESKIN("stoneskin_potion", "square", 0xA89A80, 0F, FoxEffects.STONESKIN, 120, List.of("Peau de pierre pendant 2 min", "Dégâts subis réduits de 25 %")),
    /**
     * GIANT and TINY have the same 60-second duration and separate holders, so their size changes
     * come only from their own effects.
     */
    GIANT("giant_potion", "square", 0xD08A3A, 0F, FoxEffects.GIANT, 60, List.of("Géant pendant 1 min", "Ta taille augmente de moitié")),
    TINY("tiny_potion", "square", 0x9FE07A, 0F, FoxEffects.TINY, 60, List.of("Lutin pendant 1 min", "Ta taille diminue de moitié")),
    ICESKIN("iceskin_potion", "square", 0x9FD8F5, 0F, FoxEffects.ICESKIN, 120, List.of("Peau de glace pendant 2 min", "Qui te frappe est ralenti et gelé 3 s")),
    LEAP("leap_potion", "square", 0xB8E86A, 0F, FoxEffects.LEAP, 120, List.of("Bond pendant 2 min", "Saut bien plus haut, aucun dégât de chute")),
    SWIFT("swift_potion", "square", 0xF5E6A0, 0F, FoxEffects.SWIFT, 120, List.of("Souffle pendant 2 min", "Vitesse augmentée de 30 %")),
    // — Combat (enduits de lame).
    RAGE("rage_potion", "erlen", 0xF0662A, 0F, FoxEffects.RAGE, 60, List.of("Rage pendant 1 min", "Dégâts infligés augmentés de 20 %")),
    /**
     * The "3 charged hits" count is not stored in any field; this constant gives the holder a
     * 120-second duration only.
     */
    THUNDER("thunder_potion", "erlen", 0xF5E04A, 0F, FoxEffects.THUNDER, 120, List.of("Foudre : 3 coups chargés", "Chaque coup lance un éclair qui rebondit")),
    VENOM("venom_potion", "erlen", 0x6CB83A, 0F, FoxEffects.VENOM, 120, List.of("Venin de lame pendant 2 min", "Tes coups empoisonnent 4 s")),
    BERSERK("berserk_potion", "erlen", 0xB0202A, 0F, FoxEffects.BERSERK, 60, List.of("Berserk pendant 1 min", "Dégâts infligés +40 %, dégâts subis +20 %")),
    FROST("frost_potion", "erlen", 0x7FD0F0, 0F, FoxEffects.FROST, 120, List.of("Givre pendant 2 min", "Tes coups ralentissent 3 s")),
    // — Esprit (pouvoirs spéciaux).
    MOON_EYE("moon_eye_potion", "diamond", 0x8A86F5, 0F, FoxEffects.MOON_EYE, 120, List.of("Œil de lune pendant 2 min", "Voit dans le noir, révèle les monstres")),
    /**
     * The only constant with three tooltip lines besides CALM, BARRIER_FLASK, CONTAGION_FLASK and
     * TRANSFUSION_FLASK; lines can hold any number of entries.
     */
    SHADOW("shadow_potion", "diamond", 0x6B58A8, 0F, FoxEffects.SHADOW, 45, List.of("Ombre pendant 45 s", "Invisible, les monstres te perdent de vue", "Ta première attaque la brise")),
    SIXTH_SENSE("sixth_sense_potion", "diamond", 0xC8B0FF, 0F, FoxEffects.SIXTH_SENSE, 60, List.of("Sixième sens pendant 1 min", "Les filons et les coffres brillent à 32 blocs")),
    CLAIRVOYANCE("clairvoyance_potion", "diamond", 0xE0D0FF, 0F, FoxEffects.CLAIRVOYANCE, 120, List.of("Clairvoyance pendant 2 min", "Les monstres brillent à 40 blocs, à travers les murs")),
    CALM("calm_potion", "diamond", 0xA8C8E8, 0F, FoxEffects.CALM, 30, List.of("Calme pendant 30 s", "Les monstres ne t'agressent pas", "Cassé si tu frappes")),
    // — Métiers (élixirs).
    HARVEST("harvest_elixir", "flat", 0x7BC043, 0F, FoxEffects.HARVEST, 300, List.of("Récolteur pendant 5 min", "Récoltes plus grosses, plants plus rares")),
    MINER("miner_elixir", "flat", 0xC9A15A, 0F, FoxEffects.MINER, 180, List.of("Mineur pendant 3 min", "Casse les blocs 50 % plus vite")),
    LUMBERJACK("lumberjack_elixir", "flat", 0xA07040, 0F, FoxEffects.LUMBERJACK, 180, List.of("Bûcheron pendant 3 min", "Coupe 50 % plus vite, bûches en plus")),
    FISHER("fisher_elixir", "flat", 0x5AA8D8, 0F, FoxEffects.FISHER, 300, List.of("Pêcheur pendant 5 min", "Prises rares bien plus fréquentes")),
    ALCHEMIST("alchemist_elixir", "flat", 0xC070E0, 0F, FoxEffects.ALCHEMIST, 300, List.of("Préparation pendant 5 min", "Les supports d'ébullition près de toi bouillent 2 fois plus vite")),
    COOK("cook_elixir", "flat", 0xF0B860, 0F, FoxEffects.COOK, 300, List.of("Cuisinier pendant 5 min", "Les plats donnent 50 % de satiété en plus")),
    // — Voyage (utilitaire).
    FEATHER("feather_potion", "tube", 0xCFEFFF, 0F, FoxEffects.FEATHER, 180, List.of("Plume pendant 3 min", "Aucun dégât de chute")),
    WATERWALK("waterwalk_potion", "tube", 0x4AB8F0, 0F, FoxEffects.WATERWALK, 90, List.of("Marche-eau pendant 1 min 30", "Tu marches sur l'eau (accroupi : tu plonges)")),
    /**
     * RETURN gets neither a heal (0) nor an effect (null, 0 seconds), so nothing in this enum
     * describes the teleport named in its tooltip.
     */
    RETURN("return_vial", "tube", 0x7FE8FF, 0F, null, 0, List.of("Te ramène au spawn du serveur", "Dans un faisceau de lumière")),
    // — Tube : statuts vanilla (branchies, pare-feu) et pas de velours.
    GILLS("gills_potion", "tube", 0x3AA0A8, 0F, MobEffects.WATER_BREATHING, 180, List.of("Branchies pendant 3 min", "Tu respires sous l'eau")),
    /**
     * GILLS and FIREPROOF pass vanilla MobEffects holders, showing the effect field accepts any
     * Holder<MobEffect>, not just the mod's own.
     */
    FIREPROOF("fireproof_potion", "tube", 0xF07A2A, 0F, MobEffects.FIRE_RESISTANCE, 180, List.of("Pare-feu pendant 3 min", "Immunisé au feu et à la lave")),
    VELVET("velvet_potion", "tube", 0x9080A0, 0F, FoxEffects.VELVET, 120, List.of("Pas de velours pendant 2 min", "Les monstres ne te remarquent qu'à 10 blocs")),
    // — Potions ordinaires (bonus modérés).
    POWER_POTION("power_potion", "round", 0xE8743A, 0F, FoxEffects.POWER, 60, List.of("Puissance pendant 1 min", "+6 % de dégâts (physiques, magiques, à distance)")),
    PROTECTION_POTION("protection_potion", "round", 0x9FC8E8, 0F, FoxEffects.PROTECTION, 120, List.of("Protection pendant 2 min", "−8 % de dégâts subis")),
    VITALITY_POTION("vitality_potion", "round", 0xC8503A, 0F, FoxEffects.VIGOR, 180, List.of("Vitalité pendant 3 min", "+8 % de vie max")),
    VAMPIRISM_POTION("vampirism_potion", "round", 0x9A1A2A, 0F, FoxEffects.VAMPIRISM, 60, List.of("Vampirisme pendant 1 min", "Rend 4 % des dégâts infligés en vie")),
    CELERITY_POTION("celerity_potion", "round", 0xF5D35A, 0F, FoxEffects.CELERITY, 120, List.of("Célérité pendant 2 min", "+6 % de vitesse d'attaque")),
    // — Fioles de combat (12 min).
    PURIFICATION_FLASK("purification_flask", "flat", 0xB8E8D0, 0F, FoxEffects.PURIFICATION, 720, List.of("Purification pendant 12 min", "Effets négatifs reçus : −25 % de durée")),
    /**
     * Flasks use 720 seconds, which is the 12 minutes named in each tooltip.
     */
    RECOVERY_FLASK("recovery_flask", "flat", 0xF0A0B0, 0F, FoxEffects.RECOVERY, 720, List.of("Récupération pendant 12 min", "+20 % de régénération hors combat")),
    PROWLER_FLASK("prowler_flask", "flat", 0x6A7A5A, 0F, FoxEffects.PROWLER, 720, List.of("Rôdeur pendant 12 min", "Les monstres te repèrent de 30 % moins loin")),
    BARRIER_FLASK("barrier_flask", "flat", 0x8AB8F0, 0F, FoxEffects.BARRIER, 720, List.of("Barrière pendant 12 min", "Sous 50 % de vie : bouclier de 5 % de la vie max", "Une fois toutes les 90 s")),
    FRAGILITY_FLASK("fragility_flask", "flat", 0xC07AE0, 0F, FoxEffects.FRAGILITY, 720, List.of("Fragilité pendant 12 min", "Ta cible subit +3 % de dégâts pendant 3 s")),
    CONCENTRATION_FLASK("concentration_flask", "flat", 0x7A9AF0, 0F, FoxEffects.CONCENTRATION, 720, List.of("Concentration pendant 12 min", "−5 % de temps de recharge des compétences")),
    ANCHOR_FLASK("anchor_flask", "flat", 0x8A7A6A, 0F, FoxEffects.ANCHOR, 720, List.of("Ancrage pendant 12 min", "−50 % de recul subi")),
    GUARDIAN_FLASK("guardian_flask", "flat", 0xE8D07A, 0F, FoxEffects.GUARDIAN, 720, List.of("Gardien pendant 12 min", "+10 % de soins reçus")),
    RESILIENCE_FLASK("resilience_flask", "flat", 0x9AC0A0, 0F, FoxEffects.RESILIENCE, 720, List.of("Résilience pendant 12 min", "Ralentissements subis : −30 % de durée")),
    WEAKENING_FLASK("weakening_flask", "flat", 0x7A6A9A, 0F, FoxEffects.WEAKENING, 720, List.of("Affaiblissement pendant 12 min", "Ta cible inflige −5 % de dégâts pendant 3 s")),
    // — Fioles de métiers (15 min) et de combat (12 min).
    GROWER_FLASK("grower_flask", "flat", 0x7AC05A, 0F, FoxEffects.GROWER, 900, List.of("Cultivateur pendant 15 min", "−10 % de temps de croissance des cultures")),
    /**
     * Trade flasks use 900 seconds, the 15 minutes shown in their text; TRANSFUSION, ASSAULT and
     * CONTAGION below sit with them but keep 720.
     */
    HERBALIST_FLASK("herbalist_flask", "flat", 0x5AB08A, 0F, FoxEffects.HERBALIST, 900, List.of("Herboriste pendant 15 min", "−10 % de temps d'incubation")),
    ARTISAN_FLASK("artisan_flask", "flat", 0xB08A5A, 0F, FoxEffects.ARTISAN, 900, List.of("Artisan pendant 15 min", "−10 % de temps de traitement des machines")),
    TRAVELER_FLASK("traveler_flask", "flat", 0xE0E8A0, 0F, FoxEffects.TRAVELER, 900, List.of("Voyageur pendant 15 min", "+10 % de vitesse de déplacement")),
    TRANSFUSION_FLASK("transfusion_flask", "flat", 0xD04060, 0F, FoxEffects.TRANSFUSION, 720, List.of("Transfusion pendant 12 min", "25 % des soins en trop deviennent un bouclier", "(5 % de la vie max au plus)")),
    ASSAULT_FLASK("assault_flask", "flat", 0xF06040, 0F, FoxEffects.ASSAULT, 720, List.of("Assaut pendant 12 min", "Après 3 coups de suite, le suivant fait +10 %")),
    CONTAGION_FLASK("contagion_flask", "flat", 0x6AA03A, 0F, FoxEffects.CONTAGION, 720, List.of("Contagion pendant 12 min", "Un ennemi empoisonné qui meurt contamine 2 voisins", "Une fois toutes les 15 s")),
    SKINNER_FLASK("skinner_flask", "flat", 0xA05A4A, 0F, FoxEffects.SKINNER, 900, List.of("Dépeceur pendant 15 min", "+10 % de chances de matériaux rares")),
    DEEP_FISHER_FLASK("deep_fisher_flask", "flat", 0x3A6AA8, 0F, FoxEffects.DEEP_FISHER, 900, List.of("Pêcheur des profondeurs pendant 15 min", "+10 % de vitesse de pêche")),
    // — Élixirs (60 min).
    VITALITY_ELIXIR("elixir_of_vitality", "square", 0xF06C9B, 0F, FoxEffects.ELIXIR_VITALITY, 3600, List.of("Vitalité pendant 60 min", "+5 % de vie max")),
    /**
     * Elixirs use 3600 seconds, the 60 minutes in their tooltips.
     */
    POWER_ELIXIR("elixir_of_power", "square", 0xE8743A, 0F, FoxEffects.ELIXIR_POWER, 3600, List.of("Puissance pendant 60 min", "+5 % de dégâts (physiques, magiques, à distance)")),
    ROBUSTNESS_ELIXIR("elixir_of_robustness", "square", 0xA89A80, 0F, FoxEffects.ROBUSTNESS, 3600, List.of("Robustesse pendant 60 min", "−5 % de dégâts subis")),
    ARTISAN_ELIXIR("elixir_of_the_artisan", "square", 0xB08A5A, 0F, FoxEffects.ELIXIR_ARTISAN, 3600, List.of("Artisan pendant 60 min", "−5 % de temps de fabrication des machines")),
    PROSPECTOR_ELIXIR("elixir_of_the_prospector", "square", 0xC9A15A, 0F, FoxEffects.PROSPECTOR, 3600, List.of("Prospecteur pendant 60 min", "+5 % de rendement du minage")),
    ABUNDANCE_ELIXIR("elixir_of_abundance", "square", 0x7BC043, 0F, FoxEffects.ABUNDANCE, 3600, List.of("Abondance pendant 60 min", "+5 % de rendement des cultures (pas les plantes sauvages)")),
    CELERITY_ELIXIR("elixir_of_celerity", "square", 0xF5D35A, 0F, FoxEffects.ELIXIR_CELERITY, 3600, List.of("Célérité pendant 60 min", "+5 % de vitesse d'attaque")),
    PRECISION_ELIXIR("elixir_of_precision", "square", 0xE05050, 0F, FoxEffects.PRECISION, 3600, List.of("Précision pendant 60 min", "+5 % de dégâts critiques")),
    SERENITY_ELIXIR("elixir_of_serenity", "square", 0xA8E0F0, 0F, FoxEffects.SERENITY, 3600, List.of("Sérénité pendant 60 min", "+5 % de soins prodigués")),
    RAMPART_ELIXIR("elixir_of_the_rampart", "square", 0x8A9AB0, 0F, FoxEffects.RAMPART, 3600, List.of("Rempart pendant 60 min", "+5 % d'armure et de résistance magique")),
    HUNTER_ELIXIR("elixir_of_the_hunter", "square", 0xA05A4A, 0F, FoxEffects.HUNTER, 3600, List.of("Chasseur pendant 60 min", "+5 % de rendement du dépeçage")),
    BOTANY_ELIXIR("elixir_of_botany", "square", 0x5AB08A, 0F, FoxEffects.BOTANY, 3600, List.of("Botanique pendant 60 min", "−5 % de temps de croissance en serre")),
    MASTER_FISHER_ELIXIR("elixir_of_the_master_fisher", "square", 0x3A8AC8, 0F, FoxEffects.MASTER_FISHER, 3600, List.of("Maître pêcheur pendant 60 min", "+5 % de chances de prises rares")),
    /**
     * Declaration order sets ordinal() and the order of values(); appending new constants after
     * this one keeps existing ordinals, while inserting earlier shifts every later one.
     */
    CHEF_ELIXIR("elixir_of_the_chef", "square", 0xF0B860, 0F, FoxEffects.CHEF, 3600, List.of("Chef pendant 60 min", "+5 % de rendement des plats"));

    /** Identifiant de l'objet. */
    public final String id;
    /** Famille de bouteille : round, square, erlen, diamond, flat, tube. */
    public final String shape;
    /** Couleur RGB du liquide. */
    public final int color;
    /** Soins immédiats, en fraction de la vie max (0 = pas de soin instantané). */
    public final float heal;
    /**
     * Kept private and read through effect(); null for HEALING, SECOND_WIND and RETURN, which all
     * pass null with 0 seconds.
     */
    private final Holder<MobEffect> effect;

    /** Durée de l'effet en secondes (0 si aucun). */
    public final int seconds;
    /** Lignes d'infobulle, une par ligne affichée, tenues en français. */
    public final List<String> lines;

    /**
     * Enum constructors are implicitly private and run once per constant during class
     * initialisation, so each holder argument is read from FoxEffects or MobEffects at that moment
     * and stored as is.
     */
    PotionKind(String id, String shape, int color, float heal, Holder<MobEffect> effect,
               int seconds, List<String> lines) {
        this.id = id;
        this.shape = shape;
        this.color = color;
        this.heal = heal;
        this.effect = effect;
        this.seconds = seconds;
        // lines keeps the list passed in; every constant uses List.of, which yields an
        // unmodifiable list, so the public field cannot be changed through add or set.
        this.lines = lines;
    }

    /** L'effet de statut appliqué, ou null si la potion n'en a pas. */
    public Holder<MobEffect> effect() {
        // Returns the stored holder with no null check, so callers must test for null before
        // applying it.
        return effect;
    }

    /** Nom de la famille, selon la forme de bouteille. */
    public String family() {
        // A switch on a null String throws NullPointerException; every constant passes a non-null
        // literal, so this does not occur here.
        return switch (shape) {
            // Shape alone decides the family, so the ordinary potions such as POWER_POTION, also
            // "round", report "Santé", and the "square" elixirs report "Corps".
            case "round" -> "Santé";
            case "square" -> "Corps";
            case "erlen" -> "Combat";
            case "diamond" -> "Esprit";
            // "flat" covers the trade elixirs and every flask, so BARRIER_FLASK and
            // CONTAGION_FLASK also report "Métiers".
            case "flat" -> "Métiers";
            // The default catches "tube" and any other string; FEATHER ("tube") gives "Voyage",
            // and a misspelt shape would give "Voyage" too, with no error.
            default -> "Voyage";
        };
    }

}
