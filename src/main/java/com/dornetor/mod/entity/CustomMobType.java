/*
 * Defines a fixed table of custom mob kinds; each constant carries a display name, base stats, an
 * Ability category and up to four animation names. Per-kind lookups add a hitbox, melee reach,
 * flying and ranged positioning. Callers read the stats through the getters and turn a stored
 * string back into a constant with byId, which matches the lowercased constant name that id()
 * produces. Baby elites share rules with their adults through elite(), which derives the adult
 * constant from the name, so the ELITE_BABY_ and ELITE_ prefixes carry behaviour. Several lookups
 * compare against specific constants, so a new constant gets only defaults until it is added to
 * those checks.
 */
package com.dornetor.mod.entity;

import java.util.Locale;

/**
 * The custom monsters of this mod. Each one stores its base stats and the
 * animation names used for its actions.
 */
public enum CustomMobType {
    //                       name                    hp    dmg  speed  follow  ability      attack        attack2       ability-anim    spawn
    /** Melee skeleton grunt. */
    SKELETON_GRUNT    ("Squelette",               30,   4,   0.23, 8,  Ability.MELEE,              "attack",     null,         null,            "spawn"),
    /** Ranged archer. */
    SKELETON_ARCHER   ("Squelette archer",        22,   3,   0.22, 12, Ability.RANGED_ARROW,       "attack",     null,         null,            "spawn"),
    /** Bandit with a gas bomb ability. */
    SKELETON_BANDIT   ("Squelette bandit",        26,   5,   0.28, 8,  Ability.POISON_ON_HIT,      "attack",     "attack2",    "gasbomb",       "spawn"),
    /** Spell-casting mage. */
    SKELETON_MAGE     ("Squelette mage",          20,   4,   0.20, 10, Ability.SPELL_CAST,         null,         null,         "ice cast",      "spawn"),
    /** Shield-bearer with a resistance buff. */
    SKELETON_SHIELD_BEARER("Squelette porte-bouclier", 50, 3, 0.18, 8, Ability.SELF_BUFF_RESISTANCE, "attack",     null,         "shieldbuff",    "spawn"),
    /** Warrior with a speed buff. */
    SKELETON_WARRIOR  ("Squelette guerrier",      40,   6,   0.25, 8,  Ability.SELF_BUFF_SPEED,        "attack",     null,         "rage",          "spawn"),
    /** Necromancer that summons minions. */
    NECROMANCER       ("Nécromancien",            60,   5,   0.20, 10, Ability.SUMMON,             "attack",     null,         "summon",        "spawn"),
    /** Rooted mushroom creature. */
    SHROOMLING        ("Shroomling",              25,   5,   0.00, 6,  Ability.ROOTED_ATTACK,      "attack",     null,         null,            null),

    // ---- Elite mobs ----
    ELITE_ZOMBIE      ("Zombie élite",            120,  9,  0.26, 30, Ability.ELITE,      "attack_1",   "attack_3",   null,            "spawn"),
    /**
     * Attack animation names differ between kinds ("attack_1", "attack1", "attack1_stage1") and
     * are returned verbatim by the getters, so each row must hold the exact string wanted; a null
     * slot makes the matching getter return null.
     */
    ELITE_HUSK        ("Husk élite",              120, 12,  0.30, 30, Ability.ELITE,      "attack1_stage1", "attack1_stage2", null,        "spawn"),
    ELITE_STRAY       ("Vagabond élite",           80,  8,  0.24, 30, Ability.ELITE,      "attack_1",   null,         null,            "spawn"),
    ELITE_BOGGED      ("Bogged élite",             60,  8,  0.28, 30, Ability.ELITE,      "attack_1",   null,         null,            "spawn"),
    ELITE_PARCHED     ("Desséché élite",            80,  6,  0.28, 30, Ability.ELITE,      "attack_1",   "attack_2",   null,            "spawn"),
    ELITE_PILLAGER    ("Pillard élite",             80, 10,  0.28, 15, Ability.ELITE,       "attack1",   "attack2",     null,            "spawn"),
    ELITE_VINDICATOR  ("Vindicateur élite",         80, 14,  0.25, 25, Ability.ELITE,       "attack1",   "attack2",           null,            "spawn"),
    ELITE_EVOKER      ("Évocateur élite",           80, 12,  0.28, 12, Ability.ELITE,       "attack_1",   null,         null,            "spawn"),
    ELITE_ILLUSIONER  ("Illusionniste élite",       120, 15,  0.30, 30, Ability.ELITE,       "attack1",   null,         null,            "spawn"),
    /**
     * Not a baby, so elite() returns this constant itself, but isElite() is true through its
     * ELITE_ prefix; getHitbox() gives it the same size as ELITE_ILLUSIONER.
     */
    ELITE_ILLUSIONER_SHADOW("Ombre d'illusionniste", 80,   5,  0.30, 30, Ability.ELITE,       "attack1",   null,         null,            "spawn"),
    ELITE_RAVAGER     ("Ravageur élite",            120,  8,  0.30, 20, Ability.ELITE,       "attack2",   "attack3",    null,            "spawn"),

    // ---- Baby variants of the elites: ELITE_BABY_X maps to ELITE_X via elite() ----
    ELITE_BABY_ZOMBIE  ("Bébé zombie élite",          60,  5,  0.33, 30, Ability.ELITE, "attack_1",       "attack_3",         null, "spawn"),
    /**
     * Every baby row needs an adult ELITE_ row with the same suffix, because elite() finds the
     * adult with valueOf and throws IllegalArgumentException when none exists.
     */
    ELITE_BABY_HUSK    ("Bébé Husk élite",            60,  7,  0.38, 30, Ability.ELITE, "attack1_stage1", "attack1_stage2",   null, "spawn"),
    ELITE_BABY_STRAY   ("Bébé vagabond élite",        40,  5,  0.30, 30, Ability.ELITE, "attack_1",       null,               null, "spawn"),
    ELITE_BABY_BOGGED  ("Bébé Bogged élite",          30,  5,  0.35, 30, Ability.ELITE, "attack_1",       null,               null, "spawn"),
    ELITE_BABY_PARCHED ("Bébé desséché élite",        40,  4,  0.35, 30, Ability.ELITE, "attack_1",       "attack_2",         null, "spawn"),
    ELITE_BABY_PILLAGER("Bébé pillard élite",          40,  6,  0.35, 15, Ability.ELITE, "attack1",        "attack2",          null, "spawn"),
    ELITE_BABY_VINDICATOR("Bébé vindicateur élite",    40,  8,  0.31, 25, Ability.ELITE, "attack1",        "attack2",          null, "spawn"),
    ELITE_BABY_EVOKER  ("Bébé évocateur élite",        40,  7,  0.35, 12, Ability.ELITE, "attack_1",       null,               null, "spawn"),
    ELITE_BABY_ILLUSIONER("Bébé illusionniste élite",  60,  9,  0.38, 30, Ability.ELITE, "attack1",        null,               null, "spawn"),
    /**
     * Only the baby ravager has its own case in getHitbox(); the other babies fall through to the
     * shared 0.6 by 1.3 default.
     */
    ELITE_BABY_RAVAGER ("Bébé ravageur élite",         60,  5,  0.38, 20, Ability.ELITE, "attack2",        "attack3",          null, "spawn"),

    // ---- Plant mobs ----
    PLANT_AWAKENED_SHRUB ("Buisson éveillé",        20,  3,  0.24, 20, Ability.ELITE, "skill",  null,      null, null),
    /**
     * From here on the kinds use Ability.ELITE but lack the ELITE_ prefix, so isElite() and
     * isBaby() are false for them and elite() returns them unchanged.
     */
    PLANT_VINE_GUARDIAN  ("Gardien de lianes",      45,  6,  0.22, 20, Ability.ELITE, "skill",  "skill2",  null, null),
    /**
     * Base speed is 0.00 here, as it is for SHROOMLING, the mutant flower, its vine and
     * GHOUL_SLENDER; getSpeed() returns it unchanged.
     */
    PLANT_THORN_SPITTER  ("Cracheur d'épines",      30,  4,  0.00, 16, Ability.ELITE, "skill",  null,      null, null),
    /**
     * All four stored animation names are null, so every animation getter except idle and walk
     * returns null for this kind.
     */
    PLANT_MUTANT_FLOWER  ("Fleur mutante",         150,  8,  0.00, 22, Ability.ELITE, null,     null,      null, null),
    /**
     * The only plant kind with a spawn animation name; the others return null from getSpawnAnim().
     */
    PLANT_MUTANT_FLOWER_VINE("Liane mutante",       15,  6,  0.00,  8, Ability.ELITE, "skill",  null,      null, "spawn"),
    PLANT_BUG_SWARM      ("Essaim d'aiguillons",    20,  2,  0.30, 16, Ability.ELITE, "skill",  null,      null, null),

    // ---- Dwarf mobs ----
    DWARF_KNIGHT         ("Chevalier nain",         50,  6,  0.25, 20, Ability.ELITE, "attack",    null, null, null),
    DWARF_HUNTSMAN       ("Chasseur nain",          40,  7,  0.25, 18, Ability.ELITE, "attack",    null, null, null),
    DWARF_CLERIC         ("Clerc nain",             45,  6,  0.25, 18, Ability.ELITE, "attack",    null, null, null),
    DWARF_BLACKSMITH     ("Forgeron nain",         400, 10,  0.27, 24, Ability.ELITE, "attack_1","attack_2",null, null),

    // ---- Skeleton mobs ----
    SKEL_WARRIOR         ("Guerrier squelette",     50,  4,  0.25, 20, Ability.ELITE, "attack",    null, null, null),
    SKEL_ARCHER          ("Archer squelette",       40,  5,  0.25, 20, Ability.ELITE, "attack",    null, null, null),
    SKEL_SHAMAN          ("Chaman squelette",       45,  3,  0.25, 20, Ability.ELITE, "attack",    null, null, null),
    SKEL_LICH_KING       ("Roi-liche",             400,  6,  0.22, 30, Ability.ELITE, "attack_basic","attack_spin",null,null),

    // ---- Slime mobs ----
    SLIME_COMMON         ("Slime",                25,  3,  0.25, 20, Ability.ELITE, "attack",    null, null, null),
    SLIME_FROST          ("Slime de givre",       25,  3,  0.25, 20, Ability.ELITE, "attack",    null, null, null),
    SLIME_LAVA           ("Slime de lave",        25,  3,  0.25, 20, Ability.ELITE, "attack",    null, null, null),
    SLIME_HEALER         ("Slime soigneur",       25,  2,  0.25, 20, Ability.ELITE, "attack",    null, null, null),
    SLIME_WARRIOR        ("Slime guerrier",       25,  5,  0.25, 20, Ability.ELITE, "attack",    null, null, null),
    SLIME_TRIPLE         ("Triple slime",         60,  3,  0.25, 20, Ability.ELITE, "attack",    null, null, null),
    SLIME_MAGE           ("Slime mage",           25,  5,  0.25, 20, Ability.ELITE, "attack",    null, null, null),
    SLIME_WINGED         ("Slime ailé",           25,  5,  0.20, 20, Ability.ELITE, "attack",    null, null, null),
    /**
     * Has a single attack animation name; getMeleeReachBonus() gives it the 1.2 bonus shared with
     * the other 400-health kinds.
     */
    SLIME_KING           ("Roi slime",           400,  6,  0.12, 30, Ability.ELITE, "leap_slam",  null, null, null),

    // ---- Ghoul mobs ----
    GHOUL_GHOUL          ("Goule",                50,  8,  0.28, 30, Ability.ELITE, "attack",    null, null, null),
    GHOUL_DOG            ("Chien-goule",          20,  4,  0.27, 20, Ability.ELITE, "spit",      null, null, null),
    GHOUL_GHOST          ("Spectre",              30,  4,  0.22, 24, Ability.ELITE, "attack_start",null,null, null),
    GHOUL_SLENDER        ("Longiligne",           50, 15,  0.00, 30, Ability.ELITE, "attack",    null, null, null),
    GHOUL_BOSS           ("Fossoyeur",           500, 15,  0.25, 30, Ability.ELITE, "attack_peak","attack_smash",null,null);

    /** How a mob's attack works. */
    public enum Ability {
        /** Plain melee. */
        MELEE,
        /** Fires arrows from range. */
        RANGED_ARROW,
        /** Poisons on hit. */
        POISON_ON_HIT,
        /** Casts spells from range. */
        SPELL_CAST,
        /** Resistance buff. */
        SELF_BUFF_RESISTANCE,
        /** Speed buff. */
        SELF_BUFF_SPEED,
        /** Summons minions. */
        SUMMON,
        /** Attacks without moving. */
        ROOTED_ATTACK,
        /** Elite mob. */
        ELITE
    }

    private final String displayName;
    /**
     * Stored as doubles although every row gives whole numbers, e.g. 30 health and 4 damage for
     * SKELETON_GRUNT.
     */
    private final double health;
    private final double damage;
    /** Base movement speed. */
    private final double speed;
    /** Follow/detection range. */
    private final double followRange;
    /**
     * A coarse category: most kinds share Ability.ELITE and are told apart only by the
     * per-constant checks in the methods below.
     */
    private final Ability ability;

    /**
     * Any of these four names may be null and no fallback replaces it, so callers must check
     * before using one.
     */
    private final String attackAnim;
    private final String attackAnim2;
    private final String abilityAnim;
    private final String spawnAnim;

    /**
     * Takes the ten values in the column order of the header comment above the constants; two
     * swapped double arguments still compile, so each row must keep that order.
     */
    CustomMobType(String displayName, double health, double damage, double speed, double followRange,
                  Ability ability, String attackAnim, String attackAnim2, String abilityAnim, String spawnAnim) {
        this.displayName = displayName;
        this.health = health;
        this.damage = damage;
        this.speed = speed;
        this.followRange = followRange;
        this.ability = ability;
        this.attackAnim = attackAnim;
        this.attackAnim2 = attackAnim2;
        this.abilityAnim = abilityAnim;
        this.spawnAnim = spawnAnim;
    }

    public String getDisplayName() { return displayName; }
    public double getHealth() { return health; }
    public double getDamage() { return damage; }
    public double getSpeed() { return speed; }
    public double getFollowRange() { return followRange; }
    public Ability getAbility() { return ability; }
    /**
     * Narrower than usesRangedPositioning(): only RANGED_ARROW counts, so SKELETON_MAGE is false
     * here yet still keeps its distance.
     */
    public boolean isRanged() { return ability == Ability.RANGED_ARROW; }
    /** True for mobs that keep their distance while fighting. */
    public boolean usesRangedPositioning() {
        // The pillager and evoker are checked through elite(), so their babies qualify too, e.g.
        // ELITE_BABY_EVOKER maps to ELITE_EVOKER and returns true; the other kinds must match
        // exactly.
        return ability == Ability.RANGED_ARROW || ability == Ability.SPELL_CAST
                || elite() == ELITE_PILLAGER || elite() == ELITE_EVOKER
                || this == DWARF_HUNTSMAN || this == PLANT_THORN_SPITTER
                || this == SKEL_ARCHER || this == SKEL_SHAMAN
                || this == SLIME_MAGE || this == SLIME_HEALER
                || this == GHOUL_DOG;
    }

    /** True for flying mobs. */
    public boolean flies() {
        // Only these two constants count as flying; every other kind returns false.
        return this == SLIME_WINGED || this == GHOUL_GHOST;
    }
    public String getAttackAnim() { return attackAnim; }
    public String getAttackAnim2() { return attackAnim2; }
    public String getAbilityAnim() { return abilityAnim; }
    public String getSpawnAnim() { return spawnAnim; }

    /**
     * Idle and walk names are the same for every kind, so they are not stored per row.
     */
    public String getIdleAnim() { return "idle"; }
    public String getWalkAnim() { return "walk"; }

    public String id() { return name().toLowerCase(Locale.ROOT); }

    public static CustomMobType byId(String id) {
        // Scans all constants with an exact, case-sensitive match against id(), so "Necromancer"
        // or a null id matches nothing and yields null rather than an exception.
        for (CustomMobType t : values()) if (t.id().equals(id)) return t;
        return null;
    }

    /**
     * Hitbox (width, height) in blocks; {@code null} keeps the default.
     */
    public float[] getHitbox() {
        // Builds a new array on every call, so a caller that changes the result does not affect
        // later calls.
        return switch (this) {
            case ELITE_ZOMBIE      -> new float[]{1.0f, 2.5f};
            case ELITE_HUSK        -> new float[]{1.0f, 2.0f};
            case ELITE_STRAY       -> new float[]{1.2f, 2.4f};
            case ELITE_BOGGED      -> new float[]{1.0f, 2.3f};
            case ELITE_PARCHED     -> new float[]{0.9f, 2.1f};
            case ELITE_PILLAGER    -> new float[]{1.0f, 2.6f};
            case ELITE_VINDICATOR  -> new float[]{0.9f, 2.5f};
            case ELITE_EVOKER      -> new float[]{0.9f, 2.6f};
            case ELITE_ILLUSIONER, ELITE_ILLUSIONER_SHADOW -> new float[]{0.9f, 2.1f};
            case ELITE_RAVAGER     -> new float[]{2.2f, 4.6f};
            case ELITE_BABY_RAVAGER -> new float[]{1.3f, 3.0f};
            case PLANT_AWAKENED_SHRUB -> new float[]{0.9f, 0.9f};
            case PLANT_VINE_GUARDIAN -> new float[]{1.0f, 3.0f};
            case PLANT_THORN_SPITTER -> new float[]{1.6f, 2.2f};
            case PLANT_MUTANT_FLOWER -> new float[]{3.0f, 4.6f};
            case PLANT_MUTANT_FLOWER_VINE -> new float[]{0.9f, 4.6f};
            case PLANT_BUG_SWARM   -> new float[]{0.8f, 1.1f};
            case DWARF_KNIGHT      -> new float[]{0.9f, 2.2f};
            case DWARF_HUNTSMAN    -> new float[]{0.9f, 2.0f};
            case DWARF_CLERIC      -> new float[]{0.9f, 1.7f};
            case DWARF_BLACKSMITH  -> new float[]{1.5f, 3.2f};
            case SKEL_WARRIOR, SKEL_ARCHER -> new float[]{0.9f, 2.4f};
            case SKEL_SHAMAN       -> new float[]{0.9f, 2.8f};
            case SKEL_LICH_KING    -> new float[]{1.4f, 4.4f};
            case SLIME_COMMON      -> new float[]{0.9f, 0.8f};
            case SLIME_FROST, SLIME_HEALER, SLIME_WARRIOR, SLIME_WINGED -> new float[]{0.9f, 1.0f};
            case SLIME_LAVA, SLIME_MAGE -> new float[]{1.0f, 1.2f};
            case SLIME_TRIPLE      -> new float[]{1.0f, 1.8f};
            case SLIME_KING        -> new float[]{3.6f, 4.4f};
            case GHOUL_GHOUL       -> new float[]{1.0f, 2.0f};
            case GHOUL_DOG         -> new float[]{0.8f, 1.3f};
            case GHOUL_GHOST       -> new float[]{1.0f, 1.6f};
            case GHOUL_SLENDER     -> new float[]{1.0f, 2.3f};
            case GHOUL_BOSS        -> new float[]{2.4f, 4.6f};
            // Babies without their own case get 0.6 by 1.3; every other unlisted kind, such as
            // SKELETON_GRUNT or NECROMANCER, returns null.
            default                -> isBaby() ? new float[]{0.6f, 1.3f} : null;
        };
    }

    /** True for the baby variants of the elites. */
    public boolean isBaby() { return name().startsWith("ELITE_BABY_"); }

    /** The adult elite type: babies map to ELITE_X by name, all others return themselves. */
    public CustomMobType elite() {
        if (!isBaby()) return this;
        // Strips the ELITE_BABY_ prefix and prepends ELITE_, e.g. ELITE_BABY_HUSK gives "HUSK" and
        // then ELITE_HUSK.
        return valueOf("ELITE_" + name().substring("ELITE_BABY_".length()));
    }

    /** True for all ELITE_ types, babies included. */
    public boolean isElite() { return name().startsWith("ELITE_"); }

    /** Extra melee reach in blocks beyond the hitbox. */
    public double getMeleeReachBonus() {
        // Checks run in order and the first match wins; this one compares exact constants, so
        // ELITE_BABY_RAVAGER skips the 1.2 bonus and reaches the 0.5 case further down.
        if (this == ELITE_RAVAGER || this == DWARF_BLACKSMITH || this == SKEL_LICH_KING
                || this == SLIME_KING) return 1.2;
        if (this == GHOUL_BOSS) return 1.6;
        if (this == SKEL_WARRIOR || this == SLIME_WARRIOR || this == GHOUL_GHOUL
                || this == GHOUL_SLENDER) return 0.6;
        if (this == PLANT_VINE_GUARDIAN || this == DWARF_KNIGHT
                || this == DWARF_CLERIC)               return 0.8;
        // Covers husk, parched and vindicator adults and babies through elite(), plus the baby
        // ravager; babies get 0.5 and adults 0.8, e.g. ELITE_BABY_VINDICATOR 0.5 and
        // ELITE_VINDICATOR 0.8.
        if (elite() == ELITE_HUSK || elite() == ELITE_PARCHED
                || elite() == ELITE_VINDICATOR || this == ELITE_BABY_RAVAGER) return isBaby() ? 0.5 : 0.8;
        if (this == SKELETON_BANDIT) return 1.4;
        if (this == NECROMANCER) return 1.0;
        // Every kind matched by none of the checks above gets no extra reach, e.g. ELITE_ZOMBIE
        // and its baby.
        return 0.0;
    }
}
