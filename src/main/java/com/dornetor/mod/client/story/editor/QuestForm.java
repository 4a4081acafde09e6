/*
 * Builds the editing form for one quest JSON object, with each widget bound to a key of that
 * object so edits are written straight into it. build lays out the quest fields, prerequisites,
 * the stage list, group settings, rewards and test buttons. Each stage is drawn by stage, which
 * draws its objectives through objective and the optional GPS zone through hint. Add, move and
 * remove buttons change the JsonArrays in place and then mark the form dirty. The test buttons
 * send the quest id and an action name to the server through StoryClient.
 */
package com.dornetor.mod.client.story.editor;

import com.dornetor.mod.client.story.StoryClient;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;

/**
 * Формы документа «Квест»: реквизиты, необходимые квесты, цепочка стадий — каждая карточка
 * раскрывается в полноценную форму (цели, свои награды и действия стадии), плюс кнопки
 * проверки на себе (start, complete, reset).
 */
final class QuestForm {
    private QuestForm() {}

    /** Типы целей и их подписи (индексы совпадают). */
    static final String[] OBJ_TYPES = {
            "kill", "collect", "talk", "deliver", "reach", "break", "place",
            "fish", "breed", "tame", "craft", "smelt", "consume", "enchant", "custom"};
    static final String[] OBJ_NAMES = {
            "Vaincre", "Récupérer", "Parler", "Remettre", "Aller à",
            "Récolter (casser)", "Poser", "Pêcher", "Faire se reproduire", "Apprivoiser",
            "Fabriquer", "Faire cuire", "Consommer", "Enchanter", "Personnalisé"};

    /**
     * q is edited in place. qid is read once here, so the prerequisite picker and the test buttons
     * use the id as it stood when this form was built.
     */
    static void build(EditorForm f, JsonObject q, StoryEditorScreen screen) {
        String qid = EditorForm.str(q, "id");

        f.section("Quête");
        // The id is only editable while the document is new. After that it is shown read-only,
        // because stage card keys, objective condition keys and test requests are all built from
        // it.
        if (screen.isNewDoc()) {
            f.text("Identifiant", q, "id", "ex : marteau_perdu");
        } else {
            f.note("Identifiant : " + qid);
        }
        f.text("Nom", q, "name", "ex : Le marteau perdu");
        f.area("Résumé (journal, carte de quête)", q, "summary", 3);
        f.area("Texte d'offre (dit par le PNJ)", q, "intro", 3);
        f.text("Rappel (quête en cours)", q, "reminder", "Alors, tu avances ?");
        f.cycle("Catégorie", q, "category",
                new String[]{"main", "side", "daily", "event"},
                new String[]{"Principale", "Secondaire", "Journalière", "Événement"});
        f.number("Niveau conseillé", q, "level", 1, true);
        f.number("Niveau requis (0 = aucun)", q, "minLevel", 0, true);
        f.cycle("Rejouable", q, "repeatable",
                new String[]{"none", "daily", "always"},
                new String[]{"Non", "Chaque jour", "Toujours"});
        f.pick("Donneur (PNJ)", "PNJ qui propose la quête",
                Options::npcs, q, "giver", true);
        f.pick("Dialogue d'offre", "Dialogue (optionnel)",
                Options::dialogues, q, "offerDialogue", true);
        f.note("Sans dialogue d'offre, le PNJ dit le texte d'offre et propose "
                + "Accepter / Refuser avec la carte de quête.", 0xFF5C6370);
        f.toggle("Suivie automatiquement", q, "autoTrack", true);
        f.toggle("Peut être abandonnée", q, "canAbandon", true);

        // ── Необходимые квесты ────────────────────────────────────────────────
        f.section("Prérequis");
        JsonArray req = EditorForm.arr(q, "requires");
        for (int i = 0; i < req.size(); i++) {
            // The loop index is copied into a final variable for the lambda. The × button removes
            // by that position, so it relies on the array still matching the order the cards were
            // drawn in.
            final int idx = i;
            String rid = req.get(i).getAsString();
            JsonObject rq = EditorData.find("quests", rid);
            // If no quest with this id is found, the raw id is shown, so a dangling prerequisite
            // still appears and can be removed.
            f.card(null, "Terminer : " + (rq == null ? rid : EditorForm.str(rq, "name")), rid,
                    EditorForm.Btn.danger("×", () -> { req.remove(idx); Blocks.dirty(f); }));
        }
        f.buttons(EditorForm.Btn.of("+ Quête prérequise", () -> f.host().openPicker(
                "Quête à avoir terminée", Options.quests(), v -> {
            // A blank pick or the quest's own id is ignored, so a quest cannot require itself.
            // Duplicates are not filtered, and markDirty runs even when nothing was added.
            if (!v.isBlank() && !v.equals(qid)) req.add(v);
            f.host().markDirty();
        })));
        f.note("Conditions supplémentaires (flags de choix passés, objets...) :", 0xFFA0A8B8);
        Blocks.conditions(f, EditorForm.arr(q, "conditions"), q);

        // ── Стадии ────────────────────────────────────────────────────────────
        JsonArray stages = EditorForm.arr(q, "stages");
        List<JsonObject> list = EditorForm.objects(stages);
        f.section("Étapes (" + list.size() + ")");
        f.note("Une étape se termine quand tous ses objectifs sont remplis ; le joueur passe alors "
                + "à l'étape suivante, ou la quête se termine si aucune n'est indiquée. Une étape "
                + "sans objectif se termine dès qu'on y entre (pratique pour les fins alternatives "
                + "déclenchées par un choix de dialogue).",
                0xFF5C6370);
        // Stages are drawn by array index, and that index feeds both the card's collapse key and
        // its move and remove buttons.
        for (int i = 0; i < list.size(); i++) stage(f, q, stages, list.get(i), i);
        f.buttons(EditorForm.Btn.primary("+ Ajouter une étape", () -> {
            // The id is the first free etape_N, but the title counts the current stages. With
            // stages etape_2 and etape_3, the new stage gets id etape_1 and title "Étape 3".
            String id = uniqueStageId(q);
            stages.add(Templates.stage(id, "Étape " + (stages.size() + 1)));
            Blocks.dirty(f);
        }));

        f.section("Groupe");
        f.toggle("Quête d'équipe (team)", q, "group", false);
        // The group fields are only shown while the toggle is on. Switching it off hides them but
        // leaves groupDeath, groupScaling and groupPercent in the JSON.
        if (EditorForm.bool(q, "group", false)) {
            f.note("Seul le capitaine la lance ; tous les membres la reçoivent, sur tous les serveurs. "
                    + "Avancée commune, visible dans le HUD de chacun ; les mobs d'une étape "
                    + "n'apparaissent qu'une fois pour l'équipe.", 0xFF5C6370);
            f.cycle("Si un membre meurt", q, "groupDeath",
                    new String[]{"all", "any"},
                    new String[]{"On continue tant qu'un membre se bat",
                            "Défi : un mort = l'équipe recommence"});
            f.toggle("Difficulté selon la taille du groupe", q, "groupScaling", false);
            if (EditorForm.bool(q, "groupScaling", false)) {
                f.number("% en plus par membre connecté en plus", q,
                        "groupPercent", 20, true);
                // The preview scales a target of 5 by 1 + (members − 1) × pct / 100 and rounds up.
                // pct is a double, so the division is not integer division. With pct = 30: two
                // members need ceil(6.5) = 7, three need 8, four need ceil(9.5) = 10.
                double pct = EditorForm.num(q, "groupPercent", 20);
                // Превью расчёта: сколько нужно при 2, 3 и 4 участниках.
                f.note("Exemple, 5 à faire : seul 5 · à 2 : "
                        + (int) Math.ceil(5 * (1 + pct / 100)) + " · à 3 : "
                        + (int) Math.ceil(5 * (1 + 2 * pct / 100)) + " · à 4 : "
                        + (int) Math.ceil(5 * (1 + 3 * pct / 100))
                        + " (aperçu détaillé par objectif dans le panel web).", 0xFFA0A8B8);
            }
        }

        f.section("Récompenses (toutes les fins)");
        // Quest-level rewards are stored under the quest's "rewards" key and are passed to
        // Blocks.rewards with the fixed key "q".
        Blocks.rewards(f, EditorForm.arr(q, "rewards"), "q");

        // Testing is only offered for a document that already exists, because the request names
        // the quest by its saved id.
        if (!screen.isNewDoc()) {
            f.section("Tester sur moi");
            f.buttons(
                    EditorForm.Btn.primary("Lancer la quête", () -> test(qid, "start")),
                    EditorForm.Btn.of("La terminer", () -> test(qid, "complete")),
                    EditorForm.Btn.danger("Réinitialiser ma progression", () -> test(qid, "reset")));
            f.note("Enregistre d'abord : le test utilise la version enregistrée.", 0xFF5C6370);
        }
        f.spacer(10);
    }

    // ── Карточка стадии (раскрываемая) ────────────────────────────────────────
    private static void stage(EditorForm f, JsonObject q, JsonArray stages,
                              JsonObject s, int idx) {
        // The key combines the quest id with the stage's position. After a stage is moved, its
        // stored collapse state stays with the position rather than with the stage.
        String key = "stage:" + EditorForm.str(q, "id") + ":" + idx;
        String next = EditorForm.str(s, "next");
        // Example subtitles: "etape_1  ·  2 obj.  →  etape_2", or "etape_1  ·  2 obj.  ·  fin"
        // when next is blank.
        String sub = EditorForm.str(s, "id") + "  ·  "
                + EditorForm.arr(s, "objectives").size() + " obj."
                + (next.isBlank() ? "  ·  fin" : "  →  " + next);
        f.card(key, "Étape " + (idx + 1) + " — " + EditorForm.str(s, "title"), sub,
                EditorForm.Btn.of("↑", () -> { EditorForm.move(stages, idx, -1); Blocks.dirty(f); }),
                EditorForm.Btn.of("↓", () -> { EditorForm.move(stages, idx, 1); Blocks.dirty(f); }),
                EditorForm.Btn.danger("×", () -> { stages.remove(idx); Blocks.dirty(f); }));
        // A collapsed stage shows only its card. The early return comes before push, so the push
        // and pop stay balanced.
        if (f.host().collapsed(key)) return;
        f.push();

        f.text("Identifiant d'étape", s, "id", "ex : trouver_marteau");
        f.text("Titre", s, "title", "ex : Retrouver le marteau");
        f.area("Description (journal)", s, "description", 2);
        f.toggle("Objectifs dans l'ordre", s, "ordered", false);
        // Стадия не может ссылаться сама на себя: такая ссылка сбрасывается, а в списке её нет.
        String selfId = EditorForm.str(s, "id");
        // A next value that points at the stage itself is cleared in the JSON during the build,
        // since the picker below does not list the stage's own id.
        if (selfId.equals(EditorForm.str(s, "next"))) s.addProperty("next", "");
        // The options are produced lazily by a supplier. The stage's own id is filtered out, and
        // Blocks.withNone adds an end-of-quest choice.
        f.pick("Étape suivante", "Étape suivante",
                () -> Blocks.withNone(Options.stages(q).stream()
                        .filter(o -> !o.id().equals(selfId)).toList(),
                        "Fin de la quête"), s, "next", false);
        f.pick("Si le joueur meurt", "Si le joueur meurt pendant cette étape",
                () -> {
                    // onDeath holds "" to keep going, "restart", or another stage's id. The own
                    // stage is left out of the stage list because "restart" already covers it.
                    ArrayList<EditorForm.Option> opts = new ArrayList<>();
                    opts.add(new EditorForm.Option("", "Rien (on continue)", ""));
                    opts.add(new EditorForm.Option("restart", "Recommencer cette étape",
                            "progression remise à zéro, actions rejouées"));
                    for (EditorForm.Option o : Options.stages(q))
                        if (!o.id().equals(selfId))
                            opts.add(new EditorForm.Option(o.id(), "Revenir à : " + o.label(), o.id()));
                    return opts;
                }, s, "onDeath", false);
        f.note("À la mort, les mobs personnels de la quête disparaissent et l'étape choisie "
                + "reprend au respawn.", 0xFF5C6370);

        // Цели стадии
        JsonArray objs = EditorForm.arr(s, "objectives");
        List<JsonObject> olist = EditorForm.objects(objs);
        // Objectives are drawn by index, like stages, and their move and remove buttons act on
        // that index.
        for (int j = 0; j < olist.size(); j++) objective(f, q, objs, olist.get(j), j);
        f.buttons(
                EditorForm.Btn.primary("+ Vaincre", () -> addObj(f, q, objs, "kill")),
                EditorForm.Btn.primary("+ Récupérer", () -> addObj(f, q, objs, "collect")),
                EditorForm.Btn.primary("+ Parler", () -> addObj(f, q, objs, "talk")),
                EditorForm.Btn.primary("+ Remettre", () -> addObj(f, q, objs, "deliver")),
                EditorForm.Btn.primary("+ Aller à", () -> addObj(f, q, objs, "reach")),
                EditorForm.Btn.primary("+ Récolter", () -> addObj(f, q, objs, "break")),
                EditorForm.Btn.of("+ Perso.", () -> addObj(f, q, objs, "custom")));

        // Свои награды стадии — раскрываемая секция
        String rk = key + ":rewards";
        // rk is derived from the stage key, so each stage's reward section collapses on its own.
        // It is also handed to Blocks.rewards as that block's key.
        f.card(rk, "Récompenses propres à cette fin",
                EditorForm.arr(s, "rewards").size() + " récompense(s)");
        if (!f.host().collapsed(rk)) {
            f.push();
            Blocks.rewards(f, EditorForm.arr(s, "rewards"), rk);
            f.pop();
        }
        // Действия при входе в стадию
        String ak = key + ":actions";
        f.card(ak, "Actions à l'entrée de l'étape", EditorForm.arr(s, "actions").size() + " action(s)");
        if (!f.host().collapsed(ak)) {
            f.push();
            Blocks.actions(f, EditorForm.arr(s, "actions"), q);
            f.pop();
        }
        // Closes the push made after the collapse check near the top of this method.
        f.pop();
    }

    // ── Карточка цели (раскрываемая) ──────────────────────────────────────────
    private static void objective(EditorForm f, JsonObject q, JsonArray objs,
                                  JsonObject o, int idx) {
        // The type falls back to kill when it is missing. t is read before the Type cycle is
        // drawn, so the fields for a newly chosen type only appear once the form is built again.
        String t = EditorForm.str(o, "type", "kill");
        String label = EditorForm.str(o, "label");
        f.card(null, Blocks.nameOf(OBJ_TYPES, OBJ_NAMES, t)
                        + (label.isBlank() ? "" : " — " + label),
                EditorForm.str(o, "id"),
                EditorForm.Btn.of("↑", () -> { EditorForm.move(objs, idx, -1); Blocks.dirty(f); }),
                EditorForm.Btn.of("↓", () -> { EditorForm.move(objs, idx, 1); Blocks.dirty(f); }),
                EditorForm.Btn.danger("×", () -> { objs.remove(idx); Blocks.dirty(f); }));
        f.push();

        // Тип цели решает форму: только релевантные поля.
        f.cycle("Type", o, "type", OBJ_TYPES, OBJ_NAMES);
        f.text("Libellé (journal)", o, "label", "automatique si vide");
        switch (t) {
            case "kill" -> {
                // Моб из списка сервера; если не выбран — тип существа и фильтр по имени.
                String[] mobIds = new String[Blocks.MOB_TYPES.length + 1];
                String[] mobNames = new String[Blocks.MOB_NAMES.length + 1];
                mobIds[0] = "";
                mobNames[0] = "Autre créature (par type)";
                System.arraycopy(Blocks.MOB_TYPES, 0, mobIds, 1, Blocks.MOB_TYPES.length);
                System.arraycopy(Blocks.MOB_NAMES, 0, mobNames, 1, Blocks.MOB_NAMES.length);
                f.cycle("Mob du serveur", o, "mob", mobIds, mobNames);
                // The creature and name filters only appear when no server mob is chosen. Values
                // already entered stay in the JSON when they are hidden.
                if (EditorForm.str(o, "mob").isBlank()) {
                    f.pick("Créature", "Type de créature", Options::entities, o, "entity", false);
                    f.text("Nom contient (option)", o, "name", "ex : un nom personnalisé");
                }
                f.number("Nombre", o, "amount", 1, true);
                f.toggle("Seulement les mobs de la quête", o, "onlyOwn", false);
                f.note("Ne compte que les mobs apparus pour CE joueur (action « Faire apparaître "
                        + "des mobs » réglée sur « personnels »).", 0xFF5C6370);
                hint(f, o);
            }
            case "break", "place" -> {
                f.text("Blocs", o, "block",
                        "ex : minecraft:iron_ore, deepslate_iron_ore ou #minecraft:logs "
                                + "— vide = tous");
                f.number("Nombre", o, "amount", 1, true);
                // The note about placed blocks and ripe crops is only shown for break, not for
                // place.
                if ("break".equals(t)) f.note("Les blocs posés par un joueur ne comptent pas ; "
                        + "les cultures seulement mûres.", 0xFF5C6370);
                hint(f, o);
            }
            case "breed", "tame" -> {
                f.pick("Animal", "Type d'animal", Options::entities, o, "entity", true);
                f.number("Nombre", o, "amount", 1, true);
                hint(f, o);
            }
            case "fish", "craft", "smelt", "consume", "enchant" -> {
                f.text("Objets", o, "item",
                        "ex : minecraft:cod ou #minecraft:fishes — vide = tous");
                f.number("Nombre", o, "amount", 1, true);
                hint(f, o);
            }
            case "collect" -> {
                Blocks.item(f, o, "Objet");
                f.number("Quantité", o, "amount", 1, true);
                f.toggle("Retirer à la fin de l'étape", o, "consume", false);
                hint(f, o);
            }
            case "talk" -> {
                f.pick("PNJ", "PNJ à qui parler", Options::npcs, o, "npc", false);
                f.pick("Dialogue", "Dialogue joué (optionnel)",
                        Options::dialogues, o, "dialogue", true);
                f.area("Réplique (sans dialogue)", o, "text", 2);
            }
            case "deliver" -> {
                f.pick("PNJ", "PNJ à qui remettre", Options::npcs, o, "npc", false);
                Blocks.item(f, o, "Objet");
                f.number("Quantité", o, "amount", 1, true);
                f.area("Réplique à la remise", o, "text", 2);
                f.pick("Dialogue après remise", "Dialogue (optionnel)", Options::dialogues, o, "dialogue", true);
            }
            case "reach" -> {
                // The reach, talk, deliver and custom cases do not call hint. For reach, the
                // position entered here is the destination itself.
                f.position("Destination", o, false, null);
                f.number("Rayon (blocs)", o, "radius", 4, true);
                f.text("Nom du lieu", o, "place", "affiché dans le GPS, ex : Mine abandonnée");
                f.text("Serveur", o, "server", "vide = n'importe lequel");
            }
            default -> {  // custom
                f.text("Événement", o, "event",
                        "clé déclenchée par un plugin : quests().trigger(joueur, clé, n)");
                f.number("Nombre", o, "amount", 1, true);
            }
        }
        f.toggle("Itinéraire GPS", o, "gps", true);
        f.toggle("Caché jusqu'à rempli", o, "hidden", false);
        // Условия цели (например, «только ночью») с напоминанием игроку в журнале.
        String ck = "objcond:" + EditorForm.str(q, "id") + ":" + EditorForm.str(o, "id");
        f.card(ck, "Conditions de l'objectif",
                EditorForm.arr(o, "conditions").size() + " condition(s) — ex. de nuit seulement");
        if (!f.host().collapsed(ck)) {
            f.push();
            f.text("Rappel au joueur", o, "conditionHint",
                    "ex : de nuit — affiché dans le journal tant que non remplie");
            Blocks.conditions(f, EditorForm.arr(o, "conditions"), q);
            f.pop();
        }
        f.pop();
    }

    private static void hint(EditorForm f, JsonObject o) {
        // The presence of "x" alone decides whether a zone exists. Removal clears x, y, z, server
        // and world together so that no partial zone is left behind.
        boolean has = o.has("x");
        if (has) {
            f.position("Zone (GPS)", o, false, null);
            f.text("Nom de la zone", o, "place", "ex : Forêt des loups");
            f.buttons(EditorForm.Btn.danger("Retirer la zone", () -> {
                o.remove("x"); o.remove("y"); o.remove("z");
                o.remove("server"); o.remove("world");
                Blocks.dirty(f);
            }));
        } else {
            f.buttons(EditorForm.Btn.of("+ Zone indicative pour le GPS", () -> {
                LocalPlayer p = Minecraft.getInstance().player;
                // If there is no local player, for example outside a world, the button does
                // nothing.
                if (p == null) return;
                // Math.round gives the nearest whole coordinate as a long rather than the floor.
                // For example, −12.6 becomes −13 and 40.4 becomes 40.
                o.addProperty("x", Math.round(p.getX()));
                o.addProperty("y", Math.round(p.getY()));
                o.addProperty("z", Math.round(p.getZ()));
                // Server and world names are stored next to the coordinates, taken from EditorData
                // at the moment of the click.
                o.addProperty("server", EditorData.server());
                o.addProperty("world", EditorData.world());
                Blocks.dirty(f);
            }));
        }
    }

    private static void addObj(EditorForm f, JsonObject q, JsonArray objs, String type) {
        // The new id is checked against Options.objectives(q) rather than only against this
        // stage's array.
        objs.add(Templates.objective(uniqueObjectiveId(q), type));
        Blocks.dirty(f);
    }

    private static String uniqueStageId(JsonObject q) {
        // Counts up from 1 and returns the first etape_N not used by any stage. With etape_1 and
        // etape_3 present, it returns etape_2. It expects every element of stages to be a JSON
        // object.
        for (int i = 1; ; i++) {
            String id = "etape_" + i;
            boolean used = false;
            for (JsonElement e : EditorForm.arr(q, "stages"))
                if (id.equals(EditorForm.str(e.getAsJsonObject(), "id"))) used = true;
            if (!used) return id;
        }
    }

    private static String uniqueObjectiveId(JsonObject q) {
        // Same scheme with obj_N, checked against the ids listed by Options.objectives(q).
        for (int i = 1; ; i++) {
            String id = "obj_" + i;
            boolean used = false;
            for (EditorForm.Option o : Options.objectives(q))
                if (o.id().equals(id)) used = true;
            if (!used) return id;
        }
    }

    /** Отправляет на сервер тестовое действие с квестом (editor.test). */
    private static void test(String quest, String action) {
        // Payload example: {"quest": "marteau_perdu", "action": "reset"}.
        JsonObject o = new JsonObject();
        o.addProperty("quest", quest);
        o.addProperty("action", action);
        StoryClient.send("editor.test", o);
    }
}
