/*
 * Catalogues every processing, generator and crafting machine as one enum constant that carries a
 * fixed row of data: id, French display label, action verb, base ticks per job, whether it burns
 * fuel, xp per job and a Kind. Behaviour questions are answered by methods that match on the
 * constant itself, not on stored fields: build tier, upgrade and energy traits, water need, and
 * which skill group it belongs to. job() and trade() turn that group into the credited
 * SurvieJobs.Job and a trade label.
 */
package com.dornetor.mod.mining;

import com.dornetor.mod.server.survie.SurvieJobs;

/** Every machine type: id, display label, action verb, base ticks per job,
 *  whether it burns fuel, xp per job and its Kind. */
public enum Machine {
    /**
     * Kind SIMPLE is used only by CRUSHER and SMELTER; every other job-running machine is QUEUE or
     * AUTO, so alloyLike() is true for all of them.
     */
    CRUSHER("crusher", "Broyeur", "Broyage", 100, false, 2, Kind.SIMPLE),
    SMELTER("smelter", "Four", "Fonte", 80, true, 2, Kind.SIMPLE),
    ALLOY_FURNACE("alloy_furnace", "Four à alliage", "Alliage", 160, true, 5, Kind.QUEUE),
    BLAST_FURNACE("blast_furnace", "Haut-fourneau", "Coulée", 6000, true, 8, Kind.AUTO),
    CONVERTER("converter", "Convertisseur", "Affinage", 4800, false, 8, Kind.AUTO),
    /**
     * Every NONE and GENERATOR machine has 0 ticks and 0 xp, since they run no jobs of their own.
     */
    BLOWER("blower", "Soufflerie", "Soufflage", 0, false, 0, Kind.NONE),
    FORGE("forge", "Forge", "Forgeage", 400, true, 6, Kind.QUEUE),
    QUENCH_TANK("quench_tank", "Bac de trempe", "Trempe", 2400, false, 8, Kind.AUTO),
    ELECTROLYZER("electrolyzer", "Électrolyseur", "Purification", 1200, false, 8, Kind.AUTO),
    COAL_GENERATOR("coal_generator", "Générateur à charbon", "Production", 0, true, 0, Kind.GENERATOR),
    SOLAR_PANEL("solar_panel", "Panneau solaire", "Production", 0, false, 0, Kind.NONE),
    // Tailoring line
    SPINNING_WHEEL("spinning_wheel", "Rouet", "Filage", 3600, false, 12, Kind.AUTO),
    WEAVING_LOOM("weaving_loom", "Métier à tisser", "Tissage", 4800, false, 16, Kind.AUTO),
    ARCANE_INFUSER("arcane_infuser", "Infuseur arcanique", "Infusion", 4800, false, 20, Kind.AUTO),
    TEXTILE_PRESS("textile_press", "Presse de renforcement", "Renforcement", 12000, false, 40, Kind.AUTO),
    ELECTRIC_WEAVER("electric_weaver", "Tisseuse électrique", "Tissage composite", 2400, false, 40, Kind.AUTO),
    // Leatherworking chain
    DRYING_RACK("drying_rack", "Séchoir", "Séchage", 7200, false, 12, Kind.AUTO),
    TANNING_VAT("tanning_vat", "Cuve de tannage", "Tannage", 9600, false, 16, Kind.AUTO),
    CURRYING_PRESS("currying_press", "Presse de corroyage", "Corroyage", 7200, false, 30, Kind.AUTO),
    LAMINATION_PRESS("lamination_press", "Presse de stratification", "Stratification", 7200, false, 40, Kind.AUTO),
    // Herbalist chain
    INCUBATOR("incubator", "Incubateur", "Incubation", 2400, false, 4, Kind.AUTO),
    GREENHOUSE("greenhouse", "Serre", "Croissance", 4800, false, 3, Kind.AUTO),
    PREPARER("preparer", "Préparateur", "Préparation", 600, false, 2, Kind.AUTO),
    ALEMBIC("alembic", "Alambic", "Distillation", 1200, false, 6, Kind.QUEUE),
    FLASK_MIXER("flask_mixer", "Machine à flasques", "Mélange", 6000, false, 14, Kind.QUEUE),
    ATHANOR("athanor", "Athanor", "Grand œuvre", 14400, false, 30, Kind.QUEUE),
    // Woodworking chain
    SAWMILL("sawmill", "Scierie", "Sciage", 200, false, 4, Kind.QUEUE),
    WOOD_KILN("wood_kiln", "Séchoir à bois", "Séchage", 2400, false, 8, Kind.AUTO),
    CARPENTER_BENCH("carpenter_bench", "Établi de menuisier", "Menuiserie", 20, false, 4, Kind.QUEUE),
    TAILOR_BENCH("tailor_bench", "Établi de couturier", "Couture", 1200, false, 6, Kind.QUEUE),
    TANNER_BENCH("tanner_bench", "Établi du tanneur", "Tannerie", 1200, false, 6, Kind.QUEUE),
    STEAM_ENGINE("steam_engine", "Machine à vapeur", "Vapeur", 0, true, 0, Kind.GENERATOR),
    // Engineering chain
    WIRE_BENCH("wire_bench", "Banc à fil", "Tréfilage", 800, false, 4, Kind.QUEUE),
    LATHE_PRESS("lathe_press", "Tour-presse", "Usinage", 800, false, 4, Kind.QUEUE),
    ASSEMBLY_BENCH("assembly_bench", "Établi d'assemblage", "Assemblage", 1200, false, 6, Kind.QUEUE),
    PRECISION_BENCH("precision_bench", "Poste de précision", "Précision", 1200, false, 8, Kind.QUEUE),
    STEAM_WORKSHOP("steam_workshop", "Atelier de vapeur", "Construction", 2400, false, 12, Kind.QUEUE);

    /**
     * minTier() can return 4 for the steam machines, so it is not bounded by this constant.
     */
    public static final int MAX_TIER = 3;

    /** Energy master switch; ships off. */
    public static final boolean ELECTRICITY = false;

    /**
     * Of these values, only UPGRADED_CAPACITY is read inside this enum, by energyCapacity().
     */
    public static final int GENERATOR_POWER = 40;
    public static final int GENERATOR_TICKS_PER_CHARGE = 200;
    public static final int SOLAR_POWER = 10;
    public static final int ELECTROLYZER_USE = 20;
    public static final int UPGRADED_USE = 20;
    public static final int UPGRADED_HEAT_USE = 30;
    public static final int UPGRADED_CAPACITY = 4000;

    /**
     * Kind sets how a machine handles jobs; only alloyLike() and queued() test it here.
     */
    public enum Kind { SIMPLE, QUEUE, AUTO, NONE, GENERATOR }

    public final String id;
    public final String label;
    public final String verb;
    /**
     * Base duration of one job in ticks; 0 for machines that run no jobs.
     */
    public final int ticks;
    public final boolean fuel;
    public final int xp;
    public final Kind kind;

    /** Minimum tier required to build this machine. */
    public int minTier() {
        return switch (this) {
            case CRUSHER -> 3;
            case ALLOY_FURNACE, TEXTILE_PRESS, CURRYING_PRESS, FLASK_MIXER, PRECISION_BENCH -> 2;
            case ATHANOR -> 3;
            case STEAM_ENGINE, STEAM_WORKSHOP -> 4;
            default -> 1;
        };
    }

    /** Blast furnace slot count for a tier, with the tier clamped to 1..3. */
    public static int blastSlots(int tier) {
        // Clamping before the formula gives 4 slots at tier 1, 6 at tier 2 and 8 at tier 3; tier 0
        // or negative counts as 1 (4 slots) and tier 7 counts as 3 (8 slots).
        return 2 + 2 * Math.max(1, Math.min(3, tier));
    }

    Machine(String id, String label, String verb, int ticks,
            boolean fuel, int xp, Kind kind) {
        this.id = id;
        this.label = label;
        this.verb = verb;
        this.ticks = ticks;
        this.fuel = fuel;
        this.xp = xp;
        this.kind = kind;
    }

    /** Alloy-flow machine: recipe-driven queue OR latched auto job. */
    public boolean alloyLike() {
        // True for every machine except CRUSHER, SMELTER, BLOWER, SOLAR_PANEL and the two
        // generators.
        return kind == Kind.QUEUE || kind == Kind.AUTO;
    }

    /** Recipe-driven queue. */
    public boolean queued() {
        return kind == Kind.QUEUE;
    }

    /** Only the Blast Furnace is heated. */
    public boolean heated() {
        return this == BLAST_FURNACE;
    }

    /** Machines that run on energy. */
    public boolean electric() {
        // The same three machines get UPGRADED_CAPACITY from energyCapacity(); keep both lists in
        // step when adding one.
        return this == ELECTROLYZER || this == ELECTRIC_WEAVER || this == LAMINATION_PRESS;
    }

    /** Offers the upgrade option. */
    public boolean upgradable() {
        // The electricSpeed() test adds the six machines with a factor above 1, from
        // SPINNING_WHEEL through CURRYING_PRESS, to the four named ones.
        return this == SMELTER || this == BLAST_FURNACE || this == FORGE
                || this == ALLOY_FURNACE
                || electricSpeed() > 1.0f;
    }

    /**
     * Per-machine factor, 1 for every unlisted machine; TANNING_VAT's 8/3 is about 2.667, and any
     * value above 1 also makes the machine upgradable().
     */
    public float electricSpeed() {
        return switch (this) {
            case SPINNING_WHEEL, WEAVING_LOOM, ARCANE_INFUSER, TEXTILE_PRESS -> 2.0f;
            case DRYING_RACK -> 3.0f;
            case TANNING_VAT -> 8f / 3f;
            case CURRYING_PRESS -> 1.5f;
            default -> 1f;
        };
    }

    /** Needs water in the tank. */
    public boolean needsWater() {
        return this == QUENCH_TANK || this == TANNING_VAT
                || this == STEAM_ENGINE;
    }

    /** Energy producers. */
    public boolean producer() {
        // Matches by identity, not by Kind, so STEAM_ENGINE, though Kind.GENERATOR, is not a
        // producer here.
        return this == COAL_GENERATOR || this == SOLAR_PANEL;
    }

    public boolean smithing() {
        return this == BLAST_FURNACE || this == CONVERTER
                || this == FORGE || this == QUENCH_TANK
                || this == ELECTROLYZER;
    }

    public boolean tailoring() {
        return this == SPINNING_WHEEL || this == WEAVING_LOOM
                || this == ARCANE_INFUSER || this == TEXTILE_PRESS
                || this == ELECTRIC_WEAVER
                || this == TAILOR_BENCH;
    }

    public boolean leatherworking() {
        return this == DRYING_RACK || this == TANNING_VAT
                || this == CURRYING_PRESS || this == LAMINATION_PRESS
                || this == TANNER_BENCH;
    }

    public boolean herbalism() {
        return this == INCUBATOR || this == GREENHOUSE
                || this == PREPARER || this == ALEMBIC
                || this == FLASK_MIXER || this == ATHANOR;
    }

    public boolean woodworking() {
        return this == SAWMILL || this == WOOD_KILN || this == CARPENTER_BENCH;
    }

    /**
     * GREENHOUSE is the only machine for which this holds.
     */
    public boolean keepsInput() {
        return this == GREENHOUSE;
    }

    /**
     * STEAM_ENGINE is counted here even though it is a GENERATOR.
     */
    public boolean engineering() {
        return this == WIRE_BENCH || this == LATHE_PRESS
                || this == ASSEMBLY_BENCH || this == PRECISION_BENCH
                || this == STEAM_WORKSHOP || this == STEAM_ENGINE;
    }

    /** The job every craft done through this machine credits. */
    public SurvieJobs.Job job() {
        // The six group predicates have no machine in common, so the order of tests picks nothing
        // yet; if one machine is added to two groups, the earlier test wins. Any machine in no
        // group, such as CRUSHER, SMELTER or BLOWER, credits MINING.
        return engineering() ? SurvieJobs.Job.ENGINEERING
                : smithing() ? SurvieJobs.Job.SMITHING
                : herbalism() ? SurvieJobs.Job.HERBALISM
                : woodworking() ? SurvieJobs.Job.WOODWORKING
                : tailoring() ? SurvieJobs.Job.TAILORING
                : leatherworking() ? SurvieJobs.Job.LEATHERWORKING
                : SurvieJobs.Job.MINING;
    }

    /** Buffer size for stored energy. */
    public int energyCapacity() {
        // Electric machines get 4000, COAL_GENERATOR 40000 and SOLAR_PANEL 20000; every other
        // machine stores 0.
        return switch (this) {
            case ELECTROLYZER, ELECTRIC_WEAVER, LAMINATION_PRESS -> UPGRADED_CAPACITY;
            case COAL_GENERATOR -> 40000;
            case SOLAR_PANEL -> 20000;
            default -> 0;
        };
    }

    /** Trade label. */
    public String trade() {
        // Producers share FORGERON with smithing machines. Anything matching no test, including
        // COAL_GENERATOR's siblings outside producer() such as CRUSHER, falls to MINAGE.
        return herbalism() ? "HERBORISTE"
                : woodworking() ? "MENUISIER"
                : tailoring() ? "TAILLEUR"
                : leatherworking() ? "TRAVAIL DU CUIR"
                : smithing() || producer() ? "FORGERON"
                : "MINAGE";
    }
}
