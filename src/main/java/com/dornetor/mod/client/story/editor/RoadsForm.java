/*
 * Renders the road-network panel for the current world. Each button sends a roads.cmd message that
 * carries a single op field, then rebuilds the form. What the panel shows (edit mode, recording,
 * nearby nodes, the selected node) is read from RouteState and EditorData each time it is built.
 * While edit mode is off, only the toggle button and a hint are shown.
 */
package com.dornetor.mod.client.story.editor;

import com.dornetor.mod.client.story.RouteState;
import com.dornetor.mod.client.story.StoryClient;
import com.google.gson.JsonObject;

/**
 * Режим «Дороги» в редакторе: сеть путей для GPS. Кнопки шлют на сервер команды roads.cmd
 * (режим редактирования, запись, узлы и связи вокруг игрока).
 */
final class RoadsForm {
    private RoadsForm() {}

    static void build(EditorForm f, StoryEditorScreen screen) {
        // Edit mode counts as active if either the client-side road debug flag or the editor data
        // reports it.
        boolean editing = RouteState.roadDebug() || EditorData.roadEditing();
        f.section("Réseau de routes — monde " + EditorData.world());
        f.note("Le GPS des quêtes suit les routes que tu traces ici, puis finit le trajet à pied "
                + "(pathfinding) jusqu'à la destination. Trace les chemins principaux : routes "
                + "entre villages, rues, ponts, sentiers de montagne.");
        f.spacer(4);

        // Both buttons send the same "toggle" op, and editing only decides which label and style
        // is shown.
        f.buttons(editing
                ? EditorForm.Btn.danger("Quitter le mode édition", () -> cmd(f, "toggle"))
                : EditorForm.Btn.primary("Activer le mode édition", () -> cmd(f, "toggle")));
        if (!editing) {
            f.note("Active le mode édition pour voir le réseau autour de toi.", 0xFF5C6370);
            return;
        }

        f.section("Tracer en marchant");
        f.note("Lance l'enregistrement puis marche le long de la route : un nœud est posé tous "
                + "les ~7 blocs et relié au précédent. Passer sur un nœud existant crée un "
                + "carrefour.");
        // Recording is also started and stopped with one op, "record", and RouteState decides
        // which of the two buttons appears.
        f.buttons(RouteState.roadRecording()
                ? EditorForm.Btn.danger("Arrêter l'enregistrement", () -> cmd(f, "record"))
                : EditorForm.Btn.primary("Démarrer l'enregistrement", () -> cmd(f, "record")));

        f.section("Retouches (autour de toi, 6 blocs)");
        f.buttons(
                EditorForm.Btn.of("Poser un nœud ici", () -> cmd(f, "add")),
                EditorForm.Btn.of("Sélectionner le plus proche", () -> cmd(f, "select")));
        f.buttons(
                EditorForm.Btn.of("Relier la sélection au plus proche", () -> cmd(f, "link")),
                EditorForm.Btn.of("Délier", () -> cmd(f, "unlink")));
        f.buttons(EditorForm.Btn.danger("Supprimer le nœud le plus proche", () -> cmd(f, "remove")));

        // The count is the size of the node list RouteState holds when the form is built. The
        // selection suffix only appears when a node is selected.
        f.note(RouteState.roadNodes().size() + " nœud(s) affiché(s) autour de toi"
                + (RouteState.roadSelected() != null
                ? " · sélection : #" + RouteState.roadSelected() : ""), 0xFFA0A8B8);
        f.note("Astuce : ferme l'éditeur pour marcher, les commandes "
                + "/story roads record|add|remove|select|link font la même chose sans rouvrir ce menu. "
                + "Tout est enregistré automatiquement.",
                0xFF5C6370);
    }

    private static void cmd(EditorForm f, String op) {
        JsonObject o = new JsonObject();
        o.addProperty("op", op);
        StoryClient.send("roads.cmd", o);
        // The rebuild runs right after the send and reads RouteState at that moment.
        f.host().rebuild(); // перестроить форму после команды
    }
}
