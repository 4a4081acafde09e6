/*
 * Client cache of the job list, filled from server JSON. sync() replaces the whole list, and xp()
 * updates one job's progress and then reports the gain to SkillXpHud outside the lock. get() and
 * all() read the list for the HUDs; all() copies the list, but the Skill objects are shared and
 * later xp() calls change them in place. Every access to SKILLS holds the class lock.
 */
package com.dornetor.mod.client.skills;

import com.dornetor.mod.item.EvolutiveTools;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;

/**
 * Cache client des métiers, alimenté par les données du serveur via {@link #sync}
 * et {@link #xp}.
 */
public final class SkillsClientState {

    private SkillsClientState() {}

    /**
     * A job perk: the level it unlocks at, its text, and a preview icon, which may be an empty
     * stack.
     */
    public record Passive(int level, String text, ItemStack icon) {}

    /** Un métier tel que le serveur l'a décrit — prêt à afficher, rien à recalculer. */
    public static final class Skill {
        public final String id;
        public String name = "";
        /**
         * color holds RGB only; argb() adds the alpha.
         */
        public int color = 0xF5BF7A;
        public ItemStack icon = new ItemStack(Items.BOOK);
        public int level;
        public long xp;
        public long xpIn;
        /**
         * Defaults to 100 until the server sends values, so a fresh skill shows an empty bar.
         */
        public long xpNext = 100;
        public List<String> sources = List.of();
        public List<Passive> passives = List.of();

        Skill(String id) {
            this.id = id;
        }

        /** 0..1 — part de l'XP du niveau en cours ; la barre visualise ceci. */
        public float progress() {
            // With xpIn 30 and xpNext 120 this gives 0.25. An xpNext of 0 or less shows a full
            // bar, and the result is capped at 1.
            return xpNext <= 0 ? 1F : Math.min(1F, (float) xpIn / xpNext);
        }

        public int argb() {
            return 0xFF000000 | color;
        }
    }

    private static final List<Skill> SKILLS = new ArrayList<>();

    public static synchronized List<Skill> all() {
        // Callers get a snapshot of the list, not of the skills in it.
        return List.copyOf(SKILLS);
    }

    public static synchronized Skill get(String id) {
        // A linear search that returns null for an unknown id.
        for (Skill s : SKILLS) if (s.id.equals(id)) return s;
        return null;
    }

    /** Remplace toute la liste des métiers (sources et paliers compris). */
    public static synchronized void sync(JsonObject d) {
        // Clearing first means jobs missing from the payload disappear. The id, name, color, icon,
        // sources, passives and progress fields are read without checks, so all are required.
        SKILLS.clear();
        for (JsonElement e : d.getAsJsonArray("skills")) {
            JsonObject o = e.getAsJsonObject();
            Skill s = new Skill(o.get("id").getAsString());
            s.name = o.get("name").getAsString();
            s.color = o.get("color").getAsInt();
            s.icon = icon(o.get("icon").getAsString());
            List<String> src = new ArrayList<>();
            for (JsonElement se : o.getAsJsonArray("sources")) src.add(se.getAsString());
            s.sources = src;
            List<Passive> pas = new ArrayList<>();
            for (JsonElement pe : o.getAsJsonArray("passives")) {
                JsonObject po = pe.getAsJsonObject();
                // A passive's icon is optional; without one it gets an empty stack and no tier.
                ItemStack pi = po.has("icon") ? icon(po.get("icon").getAsString()) : ItemStack.EMPTY;
                // A tier is applied only to a real icon with a tier above 0.
                if (!pi.isEmpty() && po.has("tier") && po.get("tier").getAsInt() > 0) {
                    int tier = po.get("tier").getAsInt();
                    // L'icône d'aperçu prend l'apparence du palier
                    CustomData.update(DataComponents.CUSTOM_DATA, pi,
                            t -> t.putInt("elvania:evo_tier", tier));
                    // The tier tag is always written, but setTier also needs a loaded level for
                    // registry access, so it is skipped when there is none.
                    ClientLevel lv = Minecraft.getInstance().level;
                    if (lv != null)
                        EvolutiveTools.setTier(pi,
                                EvolutiveTools.kindOf(pi.getItem()),
                                tier, lv.registryAccess());
                }
                pas.add(new Passive(po.get("level").getAsInt(), po.get("text").getAsString(), pi));
            }
            s.passives = pas;
            progress(s, o);
            SKILLS.add(s);
        }
    }

    /** Met à jour la progression d'un métier et signale le gain au HUD. */
    public static void xp(JsonObject d) {
        Skill s;
        synchronized (SkillsClientState.class) {
            // get() takes the same class lock again, which is allowed because Java locks are
            // reentrant.
            s = get(d.get("id").getAsString());
            if (s == null) return;
            progress(s, d);
        }
        // Hors du verrou : le HUD prend son propre verrou.
        SkillXpHud.onGain(s, d.get("gained").getAsLong());
    }

    private static void progress(Skill s, JsonObject o) {
        // All four progress fields are required in both the sync and xp payloads.
        s.level = o.get("level").getAsInt();
        s.xp = o.get("xp").getAsLong();
        s.xpIn = o.get("xpIn").getAsLong();
        s.xpNext = o.get("xpNext").getAsLong();
    }

    private static ItemStack icon(String rl) {
        // A malformed string or an unknown item id both fall back to a book.
        ResourceLocation id = ResourceLocation.tryParse(rl);
        if (id != null && BuiltInRegistries.ITEM.containsKey(id)) {
            return new ItemStack(BuiltInRegistries.ITEM.get(id));
        }
        return new ItemStack(Items.BOOK);
    }
}
