/*
 * Builds the editor form for one NPC JSON document by passing the document and its nested
 * appearance, equipment, position, behavior and interaction objects to EditorForm field builders,
 * in a fixed section order. Which fields appear depends on values already stored (appearance type,
 * behavior mode, whether a schedule slot has coordinates), so a new choice only changes the layout
 * once the host rebuilds. Buttons change the JSON directly, from the local player's position or
 * equipment or by adding, moving and removing array entries, then call dirty, which marks the host
 * dirty and asks it to rebuild. The last section lists, read-only, the quests that name this NPC
 * as giver.
 */
package com.dornetor.mod.client.story.editor;

import com.dornetor.mod.client.story.StoryClient;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;

final class NpcForm {
    private NpcForm() {}

    /**
     * Reads each branching value right after emitting its own control, so the form shown always
     * matches the document as it stood when build was called.
     */
    static void build(EditorForm f, JsonObject doc, StoryEditorScreen screen) {
        // --- Identity ---
        f.section("Identité");
        // The id is editable only while the document is new; an existing NPC shows id, server and
        // world as plain text instead.
        if (screen.isNewDoc()) f.text("Identifiant", doc, "id", "ex : forgeron_port");
        else f.note("Identifiant : " + EditorForm.str(doc, "id")
                + "   ·   serveur " + EditorForm.str(doc, "server")
                + "   ·   monde " + EditorForm.str(doc, "world"));
        f.text("Nom affiché", doc, "name", "ex : Borin");
        f.text("Titre", doc, "title", "ex : Forgeron du port (optionnel)");
        f.toggle("Nom visible", doc, "nameVisible", true);

        // --- Appearance ---
        JsonObject app = EditorForm.obj(doc, "appearance");
        f.section("Apparence");
        f.cycle("Type", app, "type", new String[]{"player", "url", "model"},
                new String[]{"Skin de joueur", "Skin (URL)", "Modèle 3D"});
        // The switch below falls to default for "player", a missing type and any unknown value, so
        // those cases all show the Minecraft username field; "url" and "model" each get their own
        // fields.
        String type = EditorForm.str(app, "type", "player");
        switch (type) {
            case "url" -> {
                // Both the "url" and the default branch write to the same "skin" key, once as a
                // URL and once as a username.
                f.text("URL du skin", app, "skin", "https://…/skin.png (64×64)");
                f.toggle("Bras fins (Alex)", app, "slim", false);
            }
            case "model" -> {
                f.pick("Modèle", "Choisir un modèle 3D", Options::models, app, "model", false);
                f.text("Texture (option)", app, "texture", "déduite du modèle si vide");
                f.text("Animations (option)", app, "animations", "déduites du modèle si vide");
            }
            default -> f.text("Pseudo Minecraft", app, "skin", "le skin de ce compte est utilisé");
        }
        f.number("Taille", app, "scale", 1, false);

        // --- Equipment ---
        if (!"model".equals(type)) {
            // Equipment is skipped when the type is "model", so a 3D-model NPC keeps any equipment
            // already stored without showing it.
            JsonObject eq = EditorForm.obj(doc, "equipment");
            f.section("Équipement");
            f.buttons(EditorForm.Btn.of("Copier mon équipement actuel", () -> {
                LocalPlayer p = Minecraft.getInstance().player;
                // Without a local player there is nothing to copy, so the button does nothing and
                // does not mark the form dirty.
                if (p == null) return;
                copy(eq, "mainhand", p.getItemBySlot(EquipmentSlot.MAINHAND));
                copy(eq, "offhand", p.getItemBySlot(EquipmentSlot.OFFHAND));
                copy(eq, "head", p.getItemBySlot(EquipmentSlot.HEAD));
                copy(eq, "chest", p.getItemBySlot(EquipmentSlot.CHEST));
                copy(eq, "legs", p.getItemBySlot(EquipmentSlot.LEGS));
                copy(eq, "feet", p.getItemBySlot(EquipmentSlot.FEET));
                f.host().markDirty();
                f.host().rebuild();
            }));
            // Each pair is the JSON key and its on-screen label; the keys match those written by
            // the copy button above.
            String[][] slots = {
                    {"mainhand", "Main droite"}, {"offhand", "Main gauche"}, {"head", "Tête"},
                    {"chest", "Torse"}, {"legs", "Jambes"}, {"feet", "Pieds"}
            };
            for (String[] s : slots)
                f.pick(s[1], "Objet — " + s[1], Options::items, eq, s[0], true);
        }

        // --- Position ---
        JsonObject pos = EditorForm.obj(doc, "position");
        f.section("Position");
        f.position("Emplacement", pos, true, () -> {
            // currentWorldName reads the client level without a null check, so the level is tested
            // here first and EditorData.world() is used when no world is loaded.
            doc.addProperty("world", Minecraft.getInstance().level == null ? EditorData.world() : currentWorldName());
        });
        // Teleporting needs a stored id, so the button is hidden for a new document; it sends the
        // id under "npc" with the "editor.tp" request.
        if (!screen.isNewDoc()) {
            f.buttons(EditorForm.Btn.of("Me téléporter au PNJ", () -> {
                JsonObject o = new JsonObject();
                o.addProperty("npc", EditorForm.str(doc, "id"));
                StoryClient.send("editor.tp", o);
            }));
        }

        // --- Behavior ---
        JsonObject b = EditorForm.obj(doc, "behavior");
        f.section("Comportement");
        f.cycle("Mode", b, "mode", new String[]{"static", "wander", "patrol"},
                new String[]{"Fixe", "Déambule", "Patrouille"});
        f.toggle("Regarde les joueurs", b, "lookAtPlayers", true);
        // A missing mode counts as "static": speed is then hidden, shown for "wander" and
        // "patrol", and the radius only for "wander".
        String mode = EditorForm.str(b, "mode", "static");
        if (!"static".equals(mode))
            f.number("Vitesse (×)", b, "speed", 1, false);
        if ("wander".equals(mode))
            f.number("Rayon (blocs)", b, "wanderRadius", 6, true);
        if ("patrol".equals(mode)) {
            // The loop choice is stored as the boolean "patrolLoop" rather than a string; a
            // missing value reads as true, i.e. "loop".
            f.cycle("Parcours", new String[]{"loop", "pingpong"},
                    new String[]{"En boucle", "Aller-retour"},
                    () -> EditorForm.bool(b, "patrolLoop", true) ? "loop" : "pingpong",
                    v -> b.addProperty("patrolLoop", "loop".equals(v)));
            JsonArray pts = EditorForm.arr(b, "patrol");
            List<JsonObject> list = EditorForm.objects(pts);
            f.note(list.isEmpty()
                    ? "Aucun point : place-toi sur le chemin et ajoute des points dans l'ordre de marche."
                    : list.size() + " point(s) — le PNJ marche de point en point en suivant le terrain (pathfinding).");
            for (int i = 0; i < list.size(); i++) {
                // The loop index is copied into an effectively final local so the move and remove
                // lambdas can capture it.
                int idx = i;
                JsonObject pt = list.get(i);
                // Moving uses offsets of -1 and 1 on the patrol array, and every edit goes through
                // dirty so the cards are rebuilt with fresh indices.
                f.card(null, "Point " + (i + 1), "", EditorForm.Btn.of("↑", () -> { EditorForm.move(pts, idx, -1); dirty(f); }),
                        EditorForm.Btn.of("↓", () -> { EditorForm.move(pts, idx, 1); dirty(f); }),
                        EditorForm.Btn.danger("×", () -> { pts.remove(idx); dirty(f); }));
                // push and pop bracket the point's own fields so they belong to the card just
                // emitted.
                f.push();
                f.position("Position", pt, false, null);
                f.number("Pause (s)", pt, "wait", 0, true);
                f.pop();
            }
            f.buttons(EditorForm.Btn.primary("+ Ajouter ma position", () -> {
                LocalPlayer p = Minecraft.getInstance().player;
                if (p == null) return;
                JsonObject pt = new JsonObject();
                // Coordinates keep two decimals: 12.3456 becomes 1234.56, rounds to 1235, then
                // 12.35; for -3.456 the result is -3.46.
                pt.addProperty("x", Math.round(p.getX() * 100) / 100.0);
                pt.addProperty("y", Math.round(p.getY() * 100) / 100.0);
                pt.addProperty("z", Math.round(p.getZ() * 100) / 100.0);
                pt.addProperty("wait", 0);
                pts.add(pt);
                dirty(f);
            }));
        }

        // --- Schedule ---
        f.section("Emploi du temps");
        f.note("Heures du jeu (la journée commence à 6 h). Hors créneau : comportement ci-dessus. Un créneau peut passer minuit (22 → 6).",
                0xFF5C6370);
        // This JsonArray shadows no other variable; the earlier String[][] slots lived only inside
        // the equipment block.
        JsonArray slots = EditorForm.arr(b, "schedule");
        List<JsonObject> slotList = EditorForm.objects(slots);
        for (int i = 0; i < slotList.size(); i++) {
            int idx = i;
            JsonObject s = slotList.get(i);
            // The card title shows the raw hours, for example "22 h → 6 h", with "0" when a bound
            // is missing, and the subtitle shows the slot's mode.
            f.card(null, EditorForm.str(s, "from", "0") + " h → " + EditorForm.str(s, "to", "0") + " h",
                    EditorForm.str(s, "mode", "static"),
                    EditorForm.Btn.danger("×", () -> { slots.remove(idx); dirty(f); }));
            f.push();
            f.number("De (h)", s, "from", 8, true);
            f.number("À (h)", s, "to", 18, true);
            f.cycle("Activité", s, "mode", new String[]{"static", "wander", "patrol", "sleep"},
                    new String[]{"Reste à son poste", "Déambule", "Patrouille", "Dort"});
            // The "available" default depends on the mode, so a slot without that key reads as
            // talkable unless it is a "sleep" slot.
            f.toggle("On peut lui parler", s, "available", !"sleep".equals(EditorForm.str(s, "mode")));
            // The presence of "x" alone decides whether the slot has its own location; removing x,
            // y, z and yaw together sends the NPC back to its base position for that slot.
            if (s.has("x")) {
                f.position("Endroit du créneau", s, true, null);
                f.buttons(EditorForm.Btn.of("Revenir à sa position", () -> {
                    s.remove("x"); s.remove("y"); s.remove("z"); s.remove("yaw"); dirty(f);
                }));
            } else {
                f.buttons(EditorForm.Btn.of("+ Ici pendant ce créneau (ma position)", () -> {
                    LocalPlayer p = Minecraft.getInstance().player;
                    if (p == null) return;
                    s.addProperty("x", Math.round(p.getX() * 100) / 100.0);
                    s.addProperty("y", Math.round(p.getY() * 100) / 100.0);
                    s.addProperty("z", Math.round(p.getZ() * 100) / 100.0);
                    // The yaw is rounded to whole degrees, so 91.6 is stored as 92.
                    s.addProperty("yaw", Math.round(p.getYRot()));
                    dirty(f);
                }));
            }
            f.text("Bulle du créneau", s, "bubble", "vide = habituelle (dort : « Zzz... »)");
            f.text("Réponse si indisponible", s, "busyText", "vide = texte automatique");
            f.pop();
        }
        // Two presets: a day slot from 8 to 18, static and talkable, and a night slot from 22 to 6
        // that crosses midnight, sleeping and not talkable.
        f.buttons(EditorForm.Btn.primary("+ Créneau de journée", () -> {
            JsonObject s = new JsonObject();
            s.addProperty("from", 8);
            s.addProperty("to", 18);
            s.addProperty("mode", "static");
            s.addProperty("available", true);
            slots.add(s);
            dirty(f);
        }), EditorForm.Btn.of("+ Nuit (il dort)", () -> {
            JsonObject s = new JsonObject();
            s.addProperty("from", 22);
            s.addProperty("to", 6);
            s.addProperty("mode", "sleep");
            s.addProperty("available", false);
            slots.add(s);
            dirty(f);
        }));

        // --- Interaction ---
        JsonObject it = EditorForm.obj(doc, "interaction");
        f.section("Interaction");
        f.pick("Dialogue libre", "Dialogue du PNJ", Options::dialogues, it, "dialogue", true);
        f.text("Libellé « discuter »", it, "talkLabel", "Discuter");
        f.area("Phrase d'accueil (liste des sujets)", it, "greeting", 2);
        f.text("Bulle de proximité", it, "bubble", "au-dessus de sa tête quand on passe près — plusieurs phrases : a | b | c");
        f.cycle("Style de bulle", it, "bubbleStyle", new String[]{"speech", "thought"},
                new String[]{"Parole (il salue)", "Pensée"});
        f.number("Rayon de la bulle", it, "bubbleRadius", 5, true);

        // --- Quests given (reverse lookup, read-only) ---
        String id = EditorForm.str(doc, "id");
        // This reverse lookup is read-only: it lists every quest whose "giver" equals this id, and
        // an empty id matches no quest.
        List<JsonObject> given = EditorData.quests().stream()
                .filter(q -> !id.isEmpty() && id.equals(EditorForm.str(q, "giver"))).toList();
        // The heading carries the match count, for example "(2)", and the note below appears only
        // when there are none.
        f.section("Quêtes données (" + given.size() + ")");
        if (given.isEmpty()) f.note("Aucune. Choisis ce PNJ comme « donneur » dans une quête.", 0xFF5C6370);
        for (JsonObject q : given) {
            String qid = EditorForm.str(q, "id");
            // The quest id is captured before the lambda so each button jumps to its own quest on
            // the quests tab.
            f.buttons(EditorForm.Btn.of(EditorForm.str(q, "name") + "  ›", () -> screen.jumpTo(StoryEditorScreen.Tab.QUESTS, qid)));
        }
        f.spacer(10);
    }

    /** The level the player is presently in, mapped to a managed world name. */
    private static String currentWorldName() {
        // Maps the dimension path to a managed world name: "overworld" gives the first managed
        // world or "world" if the list is empty; "the_nether" and "the_end" give the first name
        // ending in "_nether" or "_the_end", for example "world_nether"; any other path is used as
        // is when managed; otherwise EditorData.world() is the fallback.
        ClientLevel lvl = Minecraft.getInstance().level;
        String path = lvl.dimension().location().getPath();
        return switch (path) {
            case "overworld" -> EditorData.worlds().isEmpty() ? "world" : EditorData.worlds().get(0);
            case "the_nether" -> EditorData.worlds().stream().filter(w -> w.endsWith("_nether")).findFirst().orElse(EditorData.world());
            case "the_end" -> EditorData.worlds().stream().filter(w -> w.endsWith("_the_end")).findFirst().orElse(EditorData.world());
            default -> EditorData.worlds().contains(path) ? path : EditorData.world();
        };
    }

    private static void copy(JsonObject eq, String key, ItemStack stack) {
        // An empty slot removes the key rather than storing an empty value; otherwise the item's
        // namespaced registry id, for example "minecraft:iron_sword", is written.
        if (stack.isEmpty()) eq.remove(key);
        else eq.addProperty(key, BuiltInRegistries.ITEM.getKey(stack.getItem()).toString());
    }

    /**
     * Shared by every add, move and remove button: it records the unsaved change and asks the host
     * to rebuild so the form reflects the edited JSON.
     */
    private static void dirty(EditorForm f) {
        f.host().markDirty();
        f.host().rebuild();
    }
}
