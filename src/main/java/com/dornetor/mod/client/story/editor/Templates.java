/*
 * Builds fresh JSON objects for the story editor: whole NPCs, quests and dialogues, plus the
 * nested stages, objectives, rewards, dialogue nodes and choices that go inside them. create picks
 * the npc, quest or dialogue template from the kind string, and each of those reserves its id
 * through uniqueId, which asks EditorData which ids are already taken. The NPC template and the
 * "reach" objective read the local player's name and position. With no client player present,
 * those fields are left empty or left out.
 */
package com.dornetor.mod.client.story.editor;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.util.Mth;

/**
 * Gabarits de création des objets de l'éditeur.
 */
final class Templates {

    private Templates() {}

    /** ID inédit « base_N » dans le genre. */
    static String uniqueId(String base, String kind) {
        // Counting starts at 1 and stops at the first base_N that EditorData.find reports absent.
        // If pnj_1 and pnj_2 exist, the result is pnj_3. A gap left by a deleted pnj_1 is handed
        // out again.
        int n = 1;
        while (EditorData.find(kind, base + "_" + n) != null) n++;
        return base + "_" + n;
    }

    /**
     * Any kind other than the three listed yields null, so callers must check the result before
     * using it.
     */
    static JsonObject create(String kind) {
        return switch (kind) {
            case "npcs" -> npc();
            case "quests" -> quest();
            case "dialogues" -> dialogue();
            default -> null;
        };
    }

    /** PNJ vierge à votre image : position et skin de votre compte. */
    static JsonObject npc() {
        LocalPlayer me = Minecraft.getInstance().player;
        JsonObject o = new JsonObject();
        o.addProperty("id", uniqueId("pnj", "npcs"));
        o.addProperty("server", EditorData.server());
        o.addProperty("world", EditorData.world());
        o.addProperty("name", "Nouveau PNJ");
        o.addProperty("title", "");
        o.addProperty("nameVisible", true);
        JsonObject ap = new JsonObject();
        ap.addProperty("type", "player");
        // Without a player the skin is an empty string rather than a missing property.
        ap.addProperty("skin", me != null ? me.getGameProfile().getName() : "");
        ap.addProperty("slim", false);
        ap.addProperty("scale", 1.0);
        o.add("appearance", ap);
        o.add("equipment", new JsonObject()); // aucun équipement
        JsonObject pos = new JsonObject();
        // Without a player the position stays an empty object. With one, each coordinate keeps two
        // decimals: x = 12.3456 becomes 1234.56, rounds to 1235 and ends as 12.35. The yaw is
        // wrapped into [-180, 180) and then rounded, so a player yaw of 90 gives 270, stored as
        // -90.
        if (me != null) {
            pos.addProperty("x", Math.round(me.getX() * 100.0) / 100.0);
            pos.addProperty("y", Math.round(me.getY() * 100.0) / 100.0);
            pos.addProperty("z", Math.round(me.getZ() * 100.0) / 100.0);
            // Yaw +180° par rapport au regard du joueur.
            pos.addProperty("yaw", Math.round(Mth.wrapDegrees(me.getYRot() + 180f)));
        }
        o.add("position", pos);
        JsonObject b = new JsonObject();
        b.addProperty("mode", "static");
        b.addProperty("lookAtPlayers", true);
        b.addProperty("wanderRadius", 6);
        b.addProperty("speed", 1.0);
        b.addProperty("patrolLoop", true);
        b.add("patrol", new JsonArray());
        o.add("behavior", b);
        JsonObject ia = new JsonObject();
        ia.addProperty("dialogue", "");
        ia.addProperty("greeting", "");
        ia.addProperty("bubble", "");
        ia.addProperty("bubbleRadius", 5);
        o.add("interaction", ia);
        return o;
    }

    static JsonObject quest() {
        JsonObject q = new JsonObject();
        q.addProperty("id", uniqueId("quete", "quests"));
        q.addProperty("name", "Nouvelle quête");
        q.addProperty("summary", "");
        q.addProperty("intro", "");
        q.addProperty("category", "side");
        q.addProperty("level", 1);
        q.addProperty("repeatable", "none");
        q.addProperty("giver", "");
        q.addProperty("offerDialogue", "");
        q.addProperty("autoTrack", true);
        q.addProperty("canAbandon", true);
        q.add("requires", new JsonArray());
        JsonArray stages = new JsonArray();
        // The first stage id is fixed, not drawn from uniqueId, because stage ids only need to be
        // distinct within their own quest.
        stages.add(stage("etape_1", "Première étape"));
        q.add("stages", stages);
        q.add("rewards", new JsonArray());
        return q;
    }

    static JsonObject stage(String id, String title) {
        JsonObject s = new JsonObject();
        s.addProperty("id", id);
        s.addProperty("title", title);
        s.addProperty("description", "");
        s.addProperty("ordered", false);
        s.addProperty("next", "");
        s.add("objectives", new JsonArray());
        s.add("rewards", new JsonArray());
        return s;
    }

    static JsonObject objective(String id, String type) {
        JsonObject o = new JsonObject();
        o.addProperty("id", id);
        o.addProperty("type", type);
        o.addProperty("label", "");
        o.addProperty("gps", true);
        switch (type) {
            // Case labels are matched as exact strings, so a type such as "Kill" gets no amount
            // and falls through to the empty default.
            case "kill", "collect", "deliver", "custom" -> o.addProperty("amount", 1);
            case "reach" -> {
                LocalPlayer me = Minecraft.getInstance().player;
                if (me != null) {
                    // Reach targets are rounded to whole blocks, unlike the NPC position, which
                    // keeps two decimals.
                    o.addProperty("x", Math.round(me.getX()));
                    o.addProperty("y", Math.round(me.getY()));
                    o.addProperty("z", Math.round(me.getZ()));
                }
                // Radius, server and world are set even when no player is present, so the
                // objective then has a radius but no coordinates.
                o.addProperty("radius", 4);
                o.addProperty("server", EditorData.server());
                o.addProperty("world", EditorData.world());
            }
            default -> {}
        }
        return o;
    }

    static JsonObject reward(String type) {
        JsonObject r = new JsonObject();
        r.addProperty("type", type);
        // "money" gives 100, "xp" or "skill_xp" give 50, and every other type gives 1.
        r.addProperty("amount", "money".equals(type) ? 100 : (("xp".equals(type) || "skill_xp".equals(type)) ? 50 : 1));
        return r;
    }

    static JsonObject dialogue() {
        JsonObject d = new JsonObject();
        d.addProperty("id", uniqueId("dialogue", "dialogues"));
        d.addProperty("name", "Nouveau dialogue");
        // The start value must name a key in nodes. "debut" matches the single node added below.
        d.addProperty("start", "debut");
        JsonObject nodes = new JsonObject();
        nodes.add("debut", node("Bonjour, {player}."));
        d.add("nodes", nodes);
        return d;
    }

    static JsonObject node(String text) {
        JsonObject n = new JsonObject();
        n.addProperty("speaker", "npc");
        n.addProperty("text", text);
        // An empty next, together with empty choices, leaves the node with no link to follow.
        n.addProperty("next", "");
        n.add("choices", new JsonArray());
        n.add("actions", new JsonArray());
        return n;
    }

    static JsonObject choice(String text) {
        JsonObject c = new JsonObject();
        c.addProperty("text", text);
        c.addProperty("next", "");
        c.addProperty("style", "normal");
        c.add("conditions", new JsonArray());
        c.add("actions", new JsonArray());
        return c;
    }
}
