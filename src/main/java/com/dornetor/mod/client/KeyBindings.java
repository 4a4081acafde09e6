/*
 * Declares the mod's key mappings, each with a translation key, a default GLFW key and a shared
 * category. register hands a chosen subset of them to the key-mapping registration event. Every
 * constant is built when the class loads, whether or not register passes it on.
 */
package com.dornetor.mod.client;

import net.minecraft.client.KeyMapping;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;

import org.lwjgl.glfw.GLFW;

/** Touches du mod. */
public final class KeyBindings {
    /**
     * Translation key for the controls-screen group shared by every mapping below.
     */
    private static final String CATEGORY = "key.categories.foxdeathmod";

    /**
     * Default K, under the open_spellbook translation key.
     */
    public static final KeyMapping OPEN_SPELLBOOK = new KeyMapping(
            "key.foxdeathmod.open_spellbook", GLFW.GLFW_KEY_K, CATEGORY);

    /** Ouvre le guide. */
    public static final KeyMapping OPEN_GUIDE = new KeyMapping(
            "key.foxdeathmod.open_guide", GLFW.GLFW_KEY_U, CATEGORY);

    /** Bascule du drakonin. */
    public static final KeyMapping DRAKONIN_TOGGLE = new KeyMapping(
            "key.foxdeathmod.drakonin_toggle", GLFW.GLFW_KEY_I, CATEGORY);

    /** Menu équipe (O). */
    public static final KeyMapping OPEN_TEAM = new KeyMapping(
            "key.foxdeathmod.open_team", GLFW.GLFW_KEY_O, CATEGORY);

    /** Ouvre la carte. */
    public static final KeyMapping OPEN_MAP = new KeyMapping(
            "key.foxdeathmod.open_map", GLFW.GLFW_KEY_M, CATEGORY);

    /** Ouvre le tableau des quêtes. */
    public static final KeyMapping OPEN_QUESTS = new KeyMapping(
            "key.foxdeathmod.open_quests", GLFW.GLFW_KEY_J, CATEGORY);

    /** Ouvre l'arbre de compétences. */
    public static final KeyMapping OPEN_SKILLS = new KeyMapping(
            "key.foxdeathmod.open_skills", GLFW.GLFW_KEY_Y, CATEGORY);

    /** Inventaire immersif. */
    public static final KeyMapping IMMERSIVE_INVENTORY = new KeyMapping(
            "key.foxdeathmod.immersive_inventory", GLFW.GLFW_KEY_RIGHT_BRACKET, CATEGORY);

    /** Vue capitaine. */
    public static final KeyMapping CAPTAIN_VIEW = new KeyMapping(
            "key.foxdeathmod.captain_view", GLFW.GLFW_KEY_H, CATEGORY);

    /** Compétence de métier. */
    public static final KeyMapping JOB_SKILL = new KeyMapping(
            "key.foxdeathmod.job_skill", GLFW.GLFW_KEY_N, CATEGORY);

    /** Fiche de butin. */
    public static final KeyMapping LOOT_SHEET = new KeyMapping(
            "key.foxdeathmod.loot_sheet", GLFW.GLFW_KEY_B, CATEGORY);

    /**
     * Les 5 emplacements de sorts, dans l'ordre des cases (0 à 4). Defaults R, G, V, Z and X, none
     * of which the keys above use.
     */
    public static final KeyMapping[] SPELL_SLOTS = {
            new KeyMapping("key.foxdeathmod.spell_slot_1", GLFW.GLFW_KEY_R, CATEGORY),
            new KeyMapping("key.foxdeathmod.spell_slot_2", GLFW.GLFW_KEY_G, CATEGORY),
            new KeyMapping("key.foxdeathmod.spell_slot_3", GLFW.GLFW_KEY_V, CATEGORY),
            new KeyMapping("key.foxdeathmod.spell_slot_4", GLFW.GLFW_KEY_Z, CATEGORY),
            new KeyMapping("key.foxdeathmod.spell_slot_5", GLFW.GLFW_KEY_X, CATEGORY)
    };

    private KeyBindings() {}

    /**
     * Registration order here is the call order. The defaults of the registered mappings (O, U, I,
     * M, J, Y, H, N, B) are all distinct from one another.
     */
    public static void register(RegisterKeyMappingsEvent event) {
        event.register(OPEN_TEAM);
        // OPEN_SPELLBOOK et IMMERSIVE_INVENTORY ne sont pas enregistrées ici.
        event.register(OPEN_GUIDE);
        event.register(DRAKONIN_TOGGLE);
        event.register(OPEN_MAP);
        event.register(OPEN_QUESTS);
        event.register(OPEN_SKILLS);
        event.register(CAPTAIN_VIEW);
        event.register(JOB_SKILL);
        event.register(LOOT_SHEET);
        for (KeyMapping key : SPELL_SLOTS) event.register(key);
    }
}
