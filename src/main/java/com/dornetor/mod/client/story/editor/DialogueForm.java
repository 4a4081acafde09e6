/*
 * Builds the editor form for one dialogue JSON document: its header fields, then a collapsible
 * card for each node, and inside each node a card for each player choice with its conditions and
 * actions. build walks the "nodes" object and calls node for each object entry, and node calls
 * choice for each choice object. All three read and write the shared JsonObject d and its nested
 * objects directly, and every button that changes the tree then calls Blocks.dirty(f). Card keys
 * grow along the path, from "node:<dialogue id>:<node id>" to ":c<index>", ":cond", ":act" or
 * ":actions", so f.host().collapsed remembers each card's state separately.
 */
package com.dornetor.mod.client.story.editor;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Arbre de nœuds d'un dialogue. */
final class DialogueForm {

    private DialogueForm() {}

    /**
     * STYLES and STYLE_NAMES are parallel arrays given to f.cycle, so entry i of one labels entry
     * i of the other; both must keep the same length and order.
     */
    static final String[] STYLES = {"normal", "quest", "main", "accept", "decline", "turnin", "leave"};
    static final String[] STYLE_NAMES = {"Normal", "Quête", "Principale", "Accepter", "Refuser", "Rendre", "Partir"};

    static void build(EditorForm f, JsonObject d, StoryEditorScreen screen) {
        String did = EditorForm.str(d, "id");
        f.section("Dialogue");
        // Only a new document gets an editable id; for other documents the id is shown as a note,
        // since every node card key includes it.
        if (screen.isNewDoc()) {
            f.text("Identifiant", d, "id", "ex : borin_intro");
        } else {
            f.note("Identifiant : " + did);
        }
        f.text("Nom (éditeur)", d, "name", "ex : Borin — première rencontre");
        f.pick("Nœud de départ", "Premier nœud", () -> Options.nodes(d, false), d, "start", false);
        f.note("Variables : {player} = nom du joueur, {npc} = nom du PNJ.", 0xFF5C6370);

        JsonObject nodes = EditorForm.obj(d, "nodes");
        // The section title counts every entry in this copy, including non-object entries that the
        // loop below skips.
        List<Map.Entry<String, JsonElement>> ns = new ArrayList<>(nodes.entrySet());
        f.section("Nœuds (" + ns.size() + ")");
        String start = EditorForm.str(d, "start");
        for (var e : ns) {
            if (!e.getValue().isJsonObject()) continue;
            node(f, d, nodes, e.getKey(), e.getValue().getAsJsonObject(), e.getKey().equals(start));
        }
        f.buttons(EditorForm.Btn.primary("+ Nœud", () -> {
            String id = uniqueNodeId(nodes);
            nodes.add(id, Templates.node(""));
            // A new node becomes the start node only when "start" is blank, so the first node
            // added to an empty dialogue becomes its start.
            if (EditorForm.str(d, "start").isBlank()) d.addProperty("start", id);
            Blocks.dirty(f);
        }));
        f.spacer(10);
    }

    private static String uniqueNodeId(JsonObject nodes) {
        // Scans upward from 1 and returns the first missing key; with n1 and n3 present it returns
        // n2.
        int i = 1;
        while (nodes.has("n" + i)) i++;
        return "n" + i;
    }

    private static void node(EditorForm f, JsonObject d, JsonObject nodes, String id, JsonObject n, boolean isStart) {
        String nk = "node:" + EditorForm.str(d, "id") + ":" + id;
        String text = EditorForm.str(n, "text");
        JsonArray choices = EditorForm.arr(n, "choices");
        // A non-start node with no choices and next "n4" gets the subtitle "→ n4"; with a blank
        // next it gets "fin", and with 2 choices it gets "2 choix".
        String sub = (isStart ? "départ  ·  " : "")
                + (choices.isEmpty()
                    ? (EditorForm.str(n, "next").isBlank() ? "fin" : "→ " + EditorForm.str(n, "next"))
                    : choices.size() + " choix");
        f.card(nk, id + "  —  " + (text.length() > 50 ? text.substring(0, 50) + "…" : text), sub,
            isStart ? EditorForm.Btn.of("départ", () -> {}) : EditorForm.Btn.of("Départ", () -> {
                d.addProperty("start", id); Blocks.dirty(f);
            }),
            EditorForm.Btn.danger("×", () -> { nodes.remove(id); Blocks.dirty(f); }));
        // A collapsed node shows only its header, and the early return comes before push so that
        // push and pop stay balanced.
        if (f.host().collapsed(nk)) return;
        f.push();

        String speaker = EditorForm.str(n, "speaker", "npc");
        // Any speaker other than "npc" or "player" counts as another NPC's id. Choosing "Autre
        // PNJ" keeps that id if one is already set, or else stores "", which still counts as other
        // on the next build, so the NPC picker appears.
        boolean other = !"npc".equals(speaker) && !"player".equals(speaker);
        f.cycle("Qui parle", new String[]{"npc", "player", "other"}, new String[]{"Le PNJ", "Le joueur", "Autre PNJ"},
                () -> other ? "other" : speaker,
                v -> n.addProperty("speaker", "other".equals(v) ? (other ? speaker : "") : v));
        if (other) f.pick("PNJ qui parle", "PNJ", Options::npcs, n, "speaker", false);

        f.area("Réplique", n, "text", 3);
        f.toggle("Réplique pensée (italique)", n, "thought", false);
        f.pick("Carte de quête", "Quête présentée (optionnel)", Options::quests, n, "quest", true);
        if (!EditorForm.str(n, "quest").isBlank()) {
            f.cycle("Présentée comme", n, "questMode", new String[]{"", "offer", "info", "turnin"},
                    new String[]{"Auto", "Offre", "En cours", "À rendre"});
            f.note("Pour une offre : ajoute un choix « Accepter » avec l'action « Lancer une quête ».",
                    0xFF5C6370);
        }

        // Nœud suivant direct si aucun choix joueur.
        List<JsonObject> cs = EditorForm.objects(choices);
        // The direct "next" picker appears only when the node has no choice objects; otherwise
        // each choice's own "next" decides where the dialogue goes.
        if (cs.isEmpty()) f.pick("Ensuite", "Nœud suivant (bouton Continuer)", () -> Options.nodes(d, true), n, "next", false);

        // Index i sets the card key suffix ":c<i>" and is also the position the move and delete
        // buttons use in choices.
        for (int i = 0; i < cs.size(); i++) choice(f, d, nodes, choices, cs.get(i), i, nk);

        f.buttons(EditorForm.Btn.primary("+ Choix", () -> {
            choices.add(Templates.choice("…")); Blocks.dirty(f);
        }), EditorForm.Btn.of("+ Choix vers un nouveau nœud", () -> {
            // Adds a new empty node and a choice whose "next" already points to it, in one step.
            String nid = uniqueNodeId(nodes);
            nodes.add(nid, Templates.node(""));
            JsonObject c = Templates.choice("…");
            c.addProperty("next", nid);
            choices.add(c);
            Blocks.dirty(f);
        }));

        String ak = nk + ":actions";
        f.card(ak, "Actions quand ce nœud s'affiche", EditorForm.arr(n, "actions").size() + " action(s)");
        if (!f.host().collapsed(ak)) {
            f.push();
            Blocks.actions(f, EditorForm.arr(n, "actions"), null);
            f.pop();
        }
        f.pop();
    }

    private static void choice(EditorForm f, JsonObject d, JsonObject nodes, JsonArray choices, JsonObject c, int idx, String nk) {
        String ck = nk + ":c" + idx;
        String next = EditorForm.str(c, "next");
        int nc = EditorForm.arr(c, "conditions").size();
        int na = EditorForm.arr(c, "actions").size();
        // For example, next "n2" with 1 condition and no actions gives "→ n2  ·  1 cond.".
        String sub = (next.isBlank() ? "fin" : "→ " + next)
                + (nc > 0 ? "  ·  " + nc + " cond." : "")
                + (na > 0 ? "  ·  " + na + " action(s)" : "");
        f.card(ck, "Choix " + (idx + 1) + " : " + EditorForm.str(c, "text"), sub,
                EditorForm.Btn.of("↑", () -> { EditorForm.move(choices, idx, -1); Blocks.dirty(f); }),
                EditorForm.Btn.of("↓", () -> { EditorForm.move(choices, idx, 1); Blocks.dirty(f); }),
                EditorForm.Btn.danger("×", () -> { choices.remove(idx); Blocks.dirty(f); }));
        if (f.host().collapsed(ck)) return;
        f.push();
        f.text("Texte", c, "text", "ce que le joueur répond");
        f.cycle("Style", c, "style", STYLES, STYLE_NAMES);
        f.pick("Mène à", "Nœud suivant", () -> Options.nodes(d, true), c, "next", false);
        f.toggle("Visible si verrouillé", c, "showLocked", false);
        // The lock reason field is shown only when showLocked is true, and showLocked defaults to
        // false.
        if (EditorForm.bool(c, "showLocked", false)) f.text("Raison du verrou", c, "lockedHint", "ex : Il te faut 10 pièces d'or");

        String cond = ck + ":cond";
        f.card(cond, "Conditions", EditorForm.arr(c, "conditions").size() + " condition(s)");
        if (!f.host().collapsed(cond)) { f.push(); Blocks.conditions(f, EditorForm.arr(c, "conditions"), null); f.pop(); }

        String act = ck + ":act";
        f.card(act, "Actions", EditorForm.arr(c, "actions").size() + " action(s)");
        if (!f.host().collapsed(act)) { f.push(); Blocks.actions(f, EditorForm.arr(c, "actions"), null); f.pop(); }
        f.pop();
    }
}
