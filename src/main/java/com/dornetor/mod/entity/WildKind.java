/*
 * Defines a fixed table of wildlife kinds, each constant holding its combat stats, hitbox and
 * scale, carcass-dressing and meat-drop values, hide type, sounds, voice pitch and spawn-egg
 * colors. All of these are passed positionally to one constructor and exposed as public final
 * fields. Tuning that only some kinds need, such as having a call, flee distance, aggro range and
 * leaping, is worked out by switching on the constant rather than stored in a field. byId maps a
 * stored string id back to its constant.
 */
package com.dornetor.mod.entity;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;

/**
 * Kinds of wildlife: big dangerous brawlers (aurochs, mammoth…), aggressive carnivores (lynx,
 * jaguar), big-game medium animals (ibex, reindeer, antelope), reptiles (lizard, cobra, crocodile)
 * and small birds.
 */
public enum WildKind {
    //        id            tier  beh                  hp    spd   dmg  size     dressHits  meat                       hide        big    ambient            hurt              death            pitch eggBg   eggFg
    AUROCHS  ("aurochs",  1, Behavior.CHARGER, 50, 0.22, 9, 1.6f, 2.0f, 1.2f, 5, Items.BEEF, 4, 6, Hide.FUR,   true,  SoundEvents.COW_AMBIENT, SoundEvents.COW_HURT, SoundEvents.COW_DEATH, 0.6f, 0x2C1E16, 0xB89A6A),
    BUFFALO  ("buffalo",  3, Behavior.CHARGER, 50, 0.21, 9, 1.6f, 1.8f, 1.25f,5, Items.BEEF, 4, 6, Hide.FUR,   true,  SoundEvents.COW_AMBIENT, SoundEvents.COW_HURT, SoundEvents.COW_DEATH, 0.5f, 0x444040, 0x9A948C),
    IBEX     ("ibex",     2, Behavior.CHARGER, 24, 0.27, 5, 0.9f, 1.3f, 1.0f, 3, Items.MUTTON, 2, 3, Hide.FUR,   false, SoundEvents.GOAT_AMBIENT, SoundEvents.GOAT_HURT, SoundEvents.GOAT_DEATH, 0.8f, 0x6E6050, 0xE4DCCC),
    ANTELOPE ("antelope", 3, Behavior.GRAZER,  18, 0.30, 0, 0.8f, 1.6f, 0.95f,3,Items.MUTTON, 2, 3, Hide.FUR,   false, SoundEvents.GOAT_AMBIENT, SoundEvents.GOAT_HURT, SoundEvents.GOAT_DEATH, 1.2f, 0xC08C50, 0xF6F0E4),
    REINDEER ("reindeer", 2, Behavior.GRAZER,  26, 0.26, 0, 1.0f, 1.7f, 1.0f, 4, Items.MUTTON, 3, 4, Hide.FUR,   false, SoundEvents.GOAT_AMBIENT, SoundEvents.GOAT_HURT, SoundEvents.GOAT_DEATH, 0.7f, 0x625648, 0xF0EBE2),

    MAMMOTH  ("mammoth",  2, Behavior.CHARGER, 140,0.20,16,2.6f, 3.4f, 1.6f, 8, Items.BEEF, 6,10, Hide.FUR,   true,  SoundEvents.RAVAGER_AMBIENT, SoundEvents.RAVAGER_HURT, SoundEvents.RAVAGER_DEATH, 0.6f, 0x6E4428, 0xF4EAD4),

    /**
     * Kinds with no meat item pass null together with zero minimum and maximum counts, so code
     * reading meat must check for null before using it.
     */
    LYNX     ("lynx",     1, Behavior.HUNTER,  22, 0.30, 5, 0.8f, 1.0f, 1.0f, 3, null,        0, 0, Hide.FUR,   false, SoundEvents.OCELOT_AMBIENT, SoundEvents.OCELOT_HURT, SoundEvents.OCELOT_DEATH, 0.7f, 0xA88C6C, 0x1E1A18),
    JAGUAR   ("jaguar",   3, Behavior.HUNTER,  30, 0.32, 7, 0.9f, 1.1f, 1.15f,4,null,        0, 0, Hide.FUR,   false, SoundEvents.OCELOT_AMBIENT, SoundEvents.OCELOT_HURT, SoundEvents.OCELOT_DEATH, 0.5f, 0xD09838, 0x2A1A10),
    HYENA    ("hyena",    3, Behavior.HUNTER,  22, 0.30, 5, 0.8f, 1.1f, 1.0f, 3, null,        0, 0, Hide.FUR,   false, SoundEvents.FOX_SCREECH,    SoundEvents.FOX_HURT,    SoundEvents.FOX_DEATH,    0.8f, 0xAA8C5E, 0x3A2A1C),

    CROCODILE("crocodile",3, Behavior.HUNTER,  40, 0.20, 9, 1.4f, 0.6f, 1.0f, 5, Items.BEEF, 2, 3, Hide.SCALY, true,  SoundEvents.TURTLE_AMBIENT_LAND, SoundEvents.TURTLE_HURT, SoundEvents.TURTLE_DEATH, 0.5f, 0x525A30, 0xD8D0A0),
    LIZARD   ("lizard",   3, Behavior.GRAZER,   6, 0.30, 0, 0.5f, 0.3f, 1.0f, 1, null,        0, 0, Hide.SCALY, false, SoundEvents.TURTLE_AMBIENT_LAND, SoundEvents.TURTLE_HURT, SoundEvents.TURTLE_DEATH, 1.6f, 0xC09C5C, 0x7A5E2E),
    COBRA    ("cobra",    3, Behavior.HUNTER,  12, 0.22, 3, 0.6f, 0.8f, 1.0f, 2, null,        0, 0, Hide.SCALY, false, SoundEvents.SILVERFISH_AMBIENT, SoundEvents.SILVERFISH_HURT, SoundEvents.SILVERFISH_DEATH, 0.6f, 0x524428, 0xE8D8A0),

    WALRUS   ("walrus",   2, Behavior.CHARGER, 60, 0.15, 8, 1.4f, 1.1f, 1.4f, 5, Items.BEEF, 3, 5, Hide.FUR,   true,  SoundEvents.HOGLIN_AMBIENT, SoundEvents.HOGLIN_HURT, SoundEvents.HOGLIN_DEATH, 0.6f, 0x8A6050, 0xF6EEDC),
    MONKEY   ("monkey",   3, Behavior.THIEF,   12, 0.32, 0, 0.6f, 1.0f, 0.9f, 2, null,        0, 0, Hide.NONE,  false, SoundEvents.FOX_AMBIENT,     SoundEvents.FOX_HURT,     SoundEvents.FOX_DEATH,    1.5f, 0x6E4628, 0xE4C4A4),

    PHEASANT ("pheasant", 1, Behavior.FLYER,    6, 0.22, 0, 0.5f, 0.7f, 0.9f, 1, Items.CHICKEN,1, 1, Hide.NONE,  false, SoundEvents.CHICKEN_AMBIENT, SoundEvents.CHICKEN_HURT, SoundEvents.CHICKEN_DEATH, 0.8f, 0xB05E24, 0x2A5048),
    SNOWY_OWL("snowy_owl",2, Behavior.FLYER,    8, 0.20, 0, 0.6f, 0.9f, 1.0f, 1, null,       0, 0, Hide.NONE,  false, SoundEvents.PARROT_AMBIENT,  SoundEvents.PARROT_HURT,  SoundEvents.PARROT_DEATH,  0.6f, 0xECEAE4, 0x2A2A2A),
    TOUCAN   ("toucan",   3, Behavior.FLYER,    6, 0.20, 0, 0.5f, 0.7f, 1.0f, 1, null,       0, 0, Hide.NONE,  false, SoundEvents.PARROT_AMBIENT,  SoundEvents.PARROT_HURT,  SoundEvents.PARROT_DEATH,  1.2f, 0x1C1C22, 0xF08C10);

    /**
     * Behavior is only a label here. The distance methods below switch on the constant, not on
     * this value, so two kinds with the same behavior can differ: LIZARD is a GRAZER that flees,
     * while ANTELOPE is a GRAZER with a larger flee distance.
     */
    public enum Behavior { GRAZER, CHARGER, HUNTER, FLYER, THIEF }

    /** Kind of hide the animal has. */
    public enum Hide { NONE, FUR, SCALY }

    /**
     * byId compares ids exactly and is case-sensitive. If two kinds shared an id, the one declared
     * first would always win.
     */
    public final String id;
    public final int tier;
    public final Behavior behavior;
    /**
     * Grazers, flyers and MONKEY pass a damage of 0.
     */
    public final double health, speed, damage;
    public final float width, height, scale;
    public final int dressHits;
    /**
     * Null for kinds that drop no meat. In those rows meatMin and meatMax are both 0.
     */
    public final Item meat;
    public final int meatMin, meatMax;
    public final Hide hide;
    public final boolean big;
    public final SoundEvent ambient, hurt, death;
    public final float pitch;
    public final int eggBg, eggFg;

    /**
     * Arguments arrive in the same order as each table row, and width, height and scale come
     * straight after damage. Adding a column therefore means changing every constant's argument
     * list in that position.
     */
    WildKind(String id, int tier, Behavior behavior, double health, double speed, double damage,
             float width, float height, float scale, int dressHits, Item meat, int meatMin, int meatMax,
             Hide hide, boolean big, SoundEvent ambient, SoundEvent hurt, SoundEvent death, float pitch,
             int eggBg, int eggFg) {
        this.id = id; this.tier = tier; this.behavior = behavior;
        this.health = health; this.speed = speed; this.damage = damage;
        this.width = width; this.height = height; this.scale = scale;
        this.dressHits = dressHits; this.meat = meat; this.meatMin = meatMin; this.meatMax = meatMax;
        this.hide = hide; this.big = big;
        this.ambient = ambient; this.hurt = hurt; this.death = death; this.pitch = pitch;
        this.eggBg = eggBg; this.eggFg = eggFg;
    }

    /** Whether this kind has a call. */
    public boolean hasCall() {
        // Only the first nine declared kinds, the large grazers, chargers and the three mammal
        // hunters, have a call. Reptiles, WALRUS, MONKEY and birds fall to the default and return
        // false.
        return switch (this) {
            case AUROCHS, BUFFALO, IBEX, ANTELOPE, REINDEER, MAMMOTH, LYNX, JAGUAR, HYENA -> true;
            default -> false;
        };
    }

    /** Distance at which this kind spooks and runs (0 = never). */
    public double fleeDistance() {
        // Only the listed prey kinds ever flee. For example, ANTELOPE starts running at 14.0,
        // while every charger and hunter returns the default 0.0.
        return switch (this) {
            case ANTELOPE -> 14.0;
            case REINDEER -> 10.0;
            case LIZARD -> 6.0;
            case PHEASANT -> 7.0;
            case SNOWY_OWL -> 9.0;
            case TOUCAN -> 6.0;
            default -> 0.0;
        };
    }

    /** Auto-aggro distance (0 = none); lynx, jaguar and hyena only aggro at night. */
    public double aggroRange(boolean night) {
        // The night flag only matters for the three leaping hunters. HYENA returns 18.0 at night
        // and 0.0 by day, while CROCODILE returns 6.0 either way. Kinds not listed never
        // auto-aggro, whatever their Behavior.
        return switch (this) {
            case LYNX, JAGUAR -> night ? 14.0 : 0.0;
            case HYENA -> night ? 18.0 : 0.0;
            case CROCODILE -> 6.0;
            case COBRA -> 4.0;
            case WALRUS -> 4.0;
            default -> 0.0;
        };
    }

    /**
     * This is exactly the set of kinds whose aggro range depends on night.
     */
    public boolean leaps() { return this == LYNX || this == JAGUAR || this == HYENA; }

    /**
     * Does a linear scan over a fresh values() array and returns null when nothing matches. A null
     * id also gives null, because equals(null) is false, so callers must handle null.
     */
    public static WildKind byId(String id) {
        for (WildKind k : values()) if (k.id.equals(id)) return k;
        return null;
    }
}
