/*
 * Builds the reusable editor blocks: an item picker, and editable lists of rewards, conditions and
 * actions, each writing straight into Gson objects and arrays through an EditorForm. Each list
 * walks its array and emits one card per entry, with a delete button and, for actions, move
 * buttons. It then pushes an indented section holding a type cycle and the fields for that entry's
 * type, and pops back. Structural edits such as add, remove, move or hand pick change the JSON
 * first, then call dirty so the host is marked modified and the whole form is rebuilt from the
 * data. The id catalogues are parallel arrays of stored values and display labels, read by nameOf
 * and the cycles. Quest, stage and objective pickers find the quest being referred to through
 * questOf, which prefers the quest currently open in the editor.
 */
package com.dornetor.mod.client.story.editor;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

/**
 * Bibliothèques de blocs réutilisables, partagées par tous les éditeurs : choisir un objet (et
 * copier son nom/lore), liste déroulante de récompenses / conditions / actions, et leurs
 * catalogues de types. Chaque bloc s'inscrit dans un {@link EditorForm}.
 */
final class Blocks {

    /**
     * Only static members are used, so the class is never instantiated.
     */
    private Blocks() {
    }

    // --- Catalogues -------------------------------------------------------------------------

    static final String[] REWARD_TYPES = {"money", "xp", "item", "skill_xp", "command", "cubee", "unlock"};
    static final String[] REWARD_NAMES = {"Coins", "XP", "Objet", "XP de métier", "Commande", "Cubee",
            "Apparence (catalogue)"};

    /**
     * Parallel to CUBEE_NAMES; used by the cubee reward cycle and by summary to show a readable
     * name.
     */
    static final String[] CUBEE_IDS = {"cubee_unicorn", "cubee_yeti", "cubee_cerberus",
            "cubee_kumiho", "cubee_chimera", "cubee_crescent_guard", "cubee_kirin",
            "cubee_maneki_neko", "cubee_evil", "cubee_fire", "cubee_good"};
    static final String[] CUBEE_NAMES = {"Licorne", "Yeti", "Cerbère", "Kumiho", "Chimère",
            "Garde Lunaire", "Kirin", "Maneki-Neko", "Cubee Maléfique", "Cubee de Feu",
            "Cubee Angélique"};

    /**
     * Parallel to COND_NAMES; a type added here also needs a case in conditions, or it falls into
     * the flag fields.
     */
    static final String[] COND_TYPES = {"quest_status", "quest_stage", "objective_done", "flag",
            "has_item", "permission", "time", "weather", "level", "money", "class", "quest_any"};
    static final String[] COND_NAMES = {"État d'une quête", "Étape d'une quête", "Objectif rempli",
            "Flag (choix passé)", "Possède un objet", "Permission", "Jour / nuit", "Météo",
            "Niveau du joueur", "Coins en poche (au moins)", "Classe du joueur",
            "Une de ces quêtes terminée"};
    /**
     * Parallel to CLASS_NAMES; the last entry is stored like any other class id.
     */
    static final String[] CLASS_IDS = {"guerrier", "paladin", "clerc", "voleur", "archer",
            "mage_feu", "mage_givre", "mage_arcanes", "aucune"};
    static final String[] CLASS_NAMES = {"Guerrier", "Paladin", "Prêtre", "Voleur", "Archer", "Mage de feu",
            "Mage de givre", "Mage des arcanes", "Aucune classe"};
    // Types de mobs proposés pour spawn_mobs.
    static final String[] MOB_TYPES = {"skeleton_grunt", "skeleton_archer", "skeleton_bandit",
            "skeleton_mage", "skeleton_shield_bearer", "skeleton_warrior", "necromancer",
            "shroomling"};
    static final String[] MOB_NAMES = {"Squelette", "Squelette archer", "Squelette bandit",
            "Squelette mage", "Squelette porte-bouclier", "Squelette guerrier", "Nécromancien",
            "Shroomling"};

    /**
     * Parallel to ACTION_NAMES, 23 entries each; a type added here without a case in actions is
     * edited with the set_flag fields.
     */
    static final String[] ACTION_TYPES = {"start_quest", "set_stage", "complete_objective",
            "complete_quest", "fail_quest", "set_flag", "give_item", "take_item", "give_money",
            "track_quest", "message", "sound", "command", "spawn_mobs", "cinematic", "take_money",
            "assign_dock", "assign_housing", "class_weapon", "learn_spell", "scene_npc",
            "scene_move", "open_screen"};
    static final String[] ACTION_NAMES = {"Lancer une quête", "Aller à l'étape", "Valider un objectif",
            "Terminer la quête", "Faire échouer la quête", "Poser un flag", "Donner un objet",
            "Retirer un objet", "Donner des coins", "Suivre la quête", "Message (chat)", "Son",
            "Commande console", "Faire apparaître des mobs", "Cinématique (faite au bâton, ou survol)",
            "Retirer des coins", "Donner un poste d'amarrage (+ bateau)", "Donner un logement",
            "Donner l'arme de la classe", "Apprendre un sort (T1)",
            "Scène : faire venir un PNJ", "Scène : le PNJ s'approche / s'en va",
            "Écran d'explication"};

    /**
     * Linear scan that returns the label of the first matching id. An unknown id falls back to
     * itself, so a stored type "teleport" is shown as "teleport". A null t matches nothing and is
     * returned unchanged.
     */
    static String nameOf(String[] types, String[] names, String t) {
        for (int i = 0; i < types.length; i++) if (types[i].equals(t)) return names[i];
        return t;
    }

    /** Marque modifié + redessine — même effet qu'une modification de champ. */
    static void dirty(EditorForm f) {
        // Called after every change made outside a field widget (array add, remove, move, hand
        // pick) so the saved state and the redrawn cards follow the new JSON.
        f.host().markDirty();
        f.host().rebuild();
    }

    // --- Choix d'un objet -------------------------------------------------------------------

    /**
     * L'id d'un objet + un bouton « tenu en main » qui remplit le champ et, si le retour contient
     * une copie exacte (nom/lore), la garde dans « itemData ».
     */
    static void item(EditorForm f, JsonObject o, String label) {
        // The getter reads "item" again each time it is called, so the picker always shows the
        // current value. The setter writes the new id and drops any exact copy.
        f.pick(label, "Choisir un objet", Options::items, (Supplier<String>) () -> EditorForm.str(o, "item"),
                v -> {
                    o.addProperty("item", v);
                    o.remove("itemData"); // une copie exacte se rapportait à l'objet précédent
                }, false);
        // Read once while the form is built. The forget button below appears only when a copy was
        // present at that moment, and the dirty call after any change rebuilds the form so this
        // flag is recomputed.
        boolean exact = !EditorForm.str(o, "itemData").isBlank();
        EditorForm.Btn hand = EditorForm.Btn.of("Objet tenu en main", () ->
                EditorData.requestHand(r -> {
                    if (!r.has("item")) return; // main vide : rien ne change
                    o.addProperty("item", EditorForm.str(r, "item"));
                    if (r.has("itemData")) o.addProperty("itemData", EditorForm.str(r, "itemData"));
                    else o.remove("itemData");
                    dirty(f);
                }));
        if (exact) {
            // The forget button removes only the copy; the item id stays, so the entry falls back
            // to a plain item of that id.
            f.buttons(hand, EditorForm.Btn.danger("Oublier la copie exacte (nom/lore)", () -> {
                o.remove("itemData");
                dirty(f);
            }));
        } else {
            f.buttons(hand);
        }
    }

    // --- Liste de récompenses ---------------------------------------------------------------

    /** Liste éditable de récompenses (un JsonArray d'objets {type, ...}). */
    static void rewards(EditorForm f, JsonArray arr, String key) {
        // idx is the entry's position and is used as the array index for deletion. dirty rebuilds
        // right after each removal, so the remaining cards get fresh indices instead of stale
        // ones.
        List<JsonObject> list = EditorForm.objects(arr);
        for (int i = 0; i < list.size(); i++) {
            final int idx = i;
            JsonObject r = list.get(i);
            // A missing type is shown and edited as money, the first catalogue entry.
            final String t = EditorForm.str(r, "type", "money");
            // The card subtitle is summary(r), so the collapsed card stays readable without
            // opening its fields.
            f.card(null, nameOf(REWARD_TYPES, REWARD_NAMES, t), summary(r),
                    EditorForm.Btn.danger("×", () -> {
                        arr.remove(idx);
                        dirty(f);
                    }));
            f.push();
            f.cycle("Type", r, "type", REWARD_TYPES, REWARD_NAMES);
            // t was read before the cycle line, so the fields below match the type stored when the
            // form was built. The default branch serves both money and xp, which share the
            // "amount" field with a default of 100.
            switch (t) {
                case "item" -> {
                    item(f, r, "Objet");
                    f.number("Quantité", r, "amount", 1.0, true);
                }
                case "skill_xp" -> {
                    f.text("Métier", r, "skill", "ex : mining, farming…");
                    f.number("Montant", r, "amount", 50.0, true);
                }
                case "command" -> f.text("Commande", r, "command", "give {player} …  ({player} = le joueur)");
                case "cubee" -> {
                    f.cycle("Cubee", r, "cubee", CUBEE_IDS, CUBEE_NAMES);
                    // The first rarity option is stored as an empty value and labelled as random.
                    f.cycle("Rareté", r, "rarity", new String[]{"", "common", "rare", "epic", "legendary", "mythic"},
                            new String[]{"Au hasard", "Commun", "Rare", "Épique", "Légendaire", "Mythique"});
                }
                case "unlock" -> {
                    // The catalogue id reuses the "item" key, which is why summary's unlock branch
                    // reads "item".
                    f.text("Identifiant du catalogue", r, "item", "id de la fiche Équipement, ex : parure_des_rois");
                    f.cycle("Type", r, "itemType", new String[]{"armor", "mount", "pet"},
                            new String[]{"Armure / parure", "Monture", "Familier"});
                }
                default -> f.number("Montant", r, "amount", 100.0, true);
            }
            // A non-blank label overrides the computed text that summary would show.
            f.text("Libellé affiché", r, "label", "déduit automatiquement si vide");
            f.pop();
        }
        // Only five types have quick-add buttons. Cubee and unlock rewards are made by adding one
        // of these and changing its type with the cycle.
        f.buttons(
                EditorForm.Btn.primary("+ Coins", () -> {
                    arr.add(Templates.reward("money"));
                    dirty(f);
                }),
                EditorForm.Btn.of("+ XP", () -> {
                    arr.add(Templates.reward("xp"));
                    dirty(f);
                }),
                EditorForm.Btn.of("+ Objet", () -> {
                    arr.add(Templates.reward("item"));
                    dirty(f);
                }),
                EditorForm.Btn.of("+ Métier", () -> {
                    arr.add(Templates.reward("skill_xp"));
                    dirty(f);
                }),
                EditorForm.Btn.of("+ Commande", () -> {
                    arr.add(Templates.reward("command"));
                    dirty(f);
                }));
    }

    /**
     * Returns the label when set. Otherwise it builds a short text from the amount, which defaults
     * to 1 and is cast to long, truncating decimals. For example, {type:"item", amount:3.7,
     * item:"minecraft:apple"} gives "3 × minecraft:apple", and {type:"xp", amount:50} gives "50
     * XP". Command and unknown types show the command text.
     */
    private static String summary(JsonObject r) {
        String label = EditorForm.str(r, "label");
        if (!label.isBlank()) return label;
        long a = (long) EditorForm.num(r, "amount", 1.0);
        return switch (EditorForm.str(r, "type")) {
            case "money" -> a + " coins";
            case "xp" -> a + " XP";
            case "item" -> a + " × " + EditorForm.str(r, "item");
            case "skill_xp" -> a + " XP " + EditorForm.str(r, "skill");
            case "cubee" -> "Cubee " + nameOf(CUBEE_IDS, CUBEE_NAMES, EditorForm.str(r, "cubee"));
            case "unlock" -> "Apparence " + EditorForm.str(r, "item");
            default -> EditorForm.str(r, "command");
        };
    }

    // --- Liste de conditions ----------------------------------------------------------------

    /** Liste éditable de conditions d'apparition. {@code contextQuest} sert aux choix d'étape/objectif. */
    static void conditions(EditorForm f, JsonArray arr, JsonObject contextQuest) {
        // Same card, push, fields and pop layout as rewards, with an empty subtitle and no
        // reordering, since a list of conditions is edited without any order controls.
        List<JsonObject> list = EditorForm.objects(arr);
        for (int i = 0; i < list.size(); i++) {
            final int idx = i;
            JsonObject c = list.get(i);
            // A missing type is treated as flag, matching both the default branch and what the add
            // button creates.
            final String t = EditorForm.str(c, "type", "flag");
            // An inverted condition gets the "NON — " prefix in its title, so negation is visible
            // without opening the card.
            f.card(null, (EditorForm.bool(c, "not", false) ? "NON — " : "") + nameOf(COND_TYPES, COND_NAMES, t),
                    "", EditorForm.Btn.danger("×", () -> {
                        arr.remove(idx);
                        dirty(f);
                    }));
            f.push();
            f.cycle("Type", c, "type", COND_TYPES, COND_NAMES);
            switch (t) {
                case "quest_status" -> {
                    questPick(f, c);
                    f.cycle("État", c, "status", new String[]{"not_started", "available", "active", "completed", "failed"},
                            new String[]{"Pas commencée", "Disponible", "En cours", "Terminée", "Échouée"});
                }
                case "quest_stage" -> {
                    questPick(f, c);
                    stagePick(f, c, contextQuest);
                }
                // The quest picker comes first, and the objective list is built from the quest
                // resolved by questOf.
                case "objective_done" -> {
                    questPick(f, c);
                    // q is resolved when the form is built, so the objective options follow the
                    // quest stored at that moment. If the quest changes, they are refreshed by the
                    // next rebuild.
                    JsonObject q = questOf(c, contextQuest);
                    f.pick("Objectif", "Objectif", () -> Options.objectives(q), c, "objective", false);
                }
                case "has_item" -> {
                    item(f, c, "Objet");
                    f.number("Quantité", c, "amount", 1.0, true);
                }
                case "permission" -> f.text("Permission", c, "permission", "ex : elvania.vip");
                case "time" -> f.cycle("Moment", c, "period", new String[]{"night", "day"},
                        new String[]{"La nuit", "Le jour"});
                case "level" -> f.number("Niveau minimum", c, "min", 1.0, true);
                case "money" -> f.number("Coins (au moins)", c, "amount", 100.0, true);
                case "class" -> f.cycle("Classe", c, "class", CLASS_IDS, CLASS_NAMES);
                // Several quests are entered as one comma-separated text field rather than a list.
                case "quest_any" -> f.text("Quêtes (une suffit)", c, "quests",
                        "ex : maitre_paladin, maitre_clerc, maitre_archer");
                case "weather" -> f.cycle("Météo", c, "state", new String[]{"clear", "rain", "thunder"},
                        new String[]{"Dégagé", "Pluie", "Orage"});
                // Catches flag and any unknown type, so an unrecognised condition still shows
                // editable key and value fields.
                default -> { // flag
                    f.text("Flag", c, "key", "ex : allie_bandits");
                    f.text("Valeur", c, "value", "vide = le flag existe, quelle que soit sa valeur");
                }
            }
            // The inversion toggle is added for every type, after its specific fields.
            f.toggle("Inverser (NON)", c, "not", false);
            f.pop();
        }
        // A new condition is a bare flag object with no key, edited in place after the rebuild.
        f.buttons(EditorForm.Btn.of("+ Condition", () -> {
            JsonObject c = new JsonObject();
            c.addProperty("type", "flag");
            arr.add(c);
            dirty(f);
        }));
    }

    // --- Liste d'actions --------------------------------------------------------------------

    /** Liste éditable d'actions (effets). {@code contextQuest} sert aux choix d'étape/objectif. */
    static void actions(EditorForm f, JsonArray arr, JsonObject contextQuest) {
        // Same layout as the other lists, plus up and down buttons, because actions are stored as
        // an ordered array.
        List<JsonObject> list = EditorForm.objects(arr);
        for (int i = 0; i < list.size(); i++) {
            final int idx = i;
            JsonObject a = list.get(i);
            // A missing type is treated as set_flag, matching the default branch and the add
            // button.
            final String t = EditorForm.str(a, "type", "set_flag");
            f.card(null, nameOf(ACTION_TYPES, ACTION_NAMES, t), "",
                    EditorForm.Btn.of("↑", () -> {
                        // move shifts the entry by one position in arr, and dirty redraws the list
                        // in its new order.
                        EditorForm.move(arr, idx, -1);
                        dirty(f);
                    }),
                    EditorForm.Btn.of("↓", () -> {
                        EditorForm.move(arr, idx, 1);
                        dirty(f);
                    }),
                    EditorForm.Btn.danger("×", () -> {
                        arr.remove(idx);
                        dirty(f);
                    }));
            f.push();
            f.cycle("Type", a, "type", ACTION_TYPES, ACTION_NAMES);
            switch (t) {
                // These four actions only need the quest they target.
                case "start_quest", "complete_quest", "fail_quest", "track_quest" -> questPick(f, a);
                case "set_stage" -> {
                    questPick(f, a);
                    stagePick(f, a, contextQuest);
                }
                case "complete_objective" -> {
                    questPick(f, a);
                    JsonObject q = questOf(a, contextQuest);
                    f.pick("Objectif", "Objectif", () -> Options.objectives(q), a, "objective", false);
                }
                case "give_item", "take_item" -> {
                    item(f, a, "Objet");
                    f.number("Quantité", a, "amount", 1.0, true);
                }
                // Both coin actions store their value under "amount", so switching between give
                // and take keeps the number.
                case "give_money" -> f.number("Coins", a, "amount", 100.0, true);
                case "take_money" -> f.number("Coins", a, "amount", 100.0, true);
                // The stored values are the strings "1" and "2", not numbers.
                case "learn_spell" -> f.cycle("Sort", a, "spell", new String[]{"1", "2"},
                        new String[]{"Le 1er sort du tier 1", "Les 2 sorts du tier 1"});
                // Rarity is stored as the strings "0" to "4", in the order of the labels.
                case "class_weapon" -> f.cycle("Rareté", a, "rarity", new String[]{"0", "1", "2", "3", "4"},
                        new String[]{"Commune", "Peu commune", "Rare", "Épique", "Légendaire"});
                case "assign_housing" -> {
                    questPick(f, a);
                    JsonObject q = questOf(a, contextQuest);
                    f.pick("Objectif validé si c'est fait", "Objectif", () -> Options.objectives(q), a, "objective", true);
                    f.note("Un logement libre tiré au hasard devient au joueur, gratuitement ; s'il en a déjà un, il le garde (logements : /logements, bâton mode « Logements »).", 0xFF5C6370);
                }
                case "assign_dock" -> {
                    f.text("Bateau (plan)", a, "plan", "ex : peche_1");
                    f.number("Prix (coins)", a, "price", 200.0, true);
                    questPick(f, a);
                    JsonObject q = questOf(a, contextQuest);
                    f.pick("Objectif validé si c'est fait", "Objectif", () -> Options.objectives(q), a, "objective", true);
                    f.note("Paie le prix, donne le plus petit poste libre qui accepte ce bateau (pêche d'abord), où le bateau se construit, et le marque sur la carte. Plus de poste libre : rien n'est pris, le dialogue se ferme.", 0xFF5C6370);
                }
                case "scene_npc" -> {
                    f.pick("PNJ", "PNJ de la scène", Options::npcs, a, "npc", false);
                    f.pick("Dialogue", "Dialogue de la scène", Options::dialogues, a, "dialogue", true);
                    f.cycle("Il apparaît", a, "from", new String[]{"tree", "behind", "path"},
                            new String[]{"Derrière l'arbre le plus proche", "Dans le dos du joueur",
                                    "Au début d'un chemin du bâton"});
                    // The arrival-path field appears only when "from" is "path". A missing value
                    // counts as "tree", the first option, so the field stays hidden until path is
                    // chosen and the form is rebuilt.
                    if ("path".equals(EditorForm.str(a, "from", "tree")))
                        f.text("Chemin d'arrivée (bâton)", a, "path", "ex : bebert_arrivee");
                    f.cycle("Le dialogue s'ouvre", a, "talk", new String[]{"arrive", "start"},
                            new String[]{"Quand il arrive devant le joueur", "Tout de suite (il reste caché)"});
                    f.number("Délai avant d'apparaître (ticks)", a, "delay", 10.0, true);
                    f.text("Bulle à l'apparition", a, "bubble", "optionnel");
                    f.pick("Repart derrière la maison de", "PNJ repère (sa maison)", Options::npcs, a, "anchor", true);
                    f.text("Ou chemin de départ (bâton)", a, "leavePath", "optionnel, prioritaire sur la maison");
                    f.text("Flag « c'est fait »", a, "doneFlag", "ex : yokibird_offert — tant qu'il manque, la scène revient");
                    f.text("Nœud si on lui reparle", a, "resumeNode", "ex : cadeau (dialogue fermé avant la fin)");
                    f.text("Bulle s'il attend le joueur", a, "waitBubble", "Hé ! Attends, j'ai un truc pour toi !");
                    f.toggle("Dialogue obligatoire", a, "mandatory", false);
                    // The radius is shown only when the mandatory toggle was on at build time.
                    if (EditorForm.bool(a, "mandatory", false)) {
                        f.number("Rayon (blocs)", a, "radius", 7.0, true);
                        f.note("Tant que le flag « c'est fait » manque, le joueur qui s'éloigne à plus de ce rayon voit le dialogue revenir.", 0xFF5C6370);
                    }
                    f.note("Le PNJ (fiche « Seulement dans les scènes » conseillée) apparaît pour ce joueur seul, joue le dialogue, puis repart et disparaît dès qu'on ne le voit plus. « Tout de suite » : ajoute dans le dialogue l'action « Scène : le PNJ s'approche » au moment où il sort de sa cachette. Dialogue fermé avant la fin (flag absent) : il attend à côté du joueur (clic droit pour lui reparler) ; joueur parti ou déconnecté : la scène revient plus tard.", 0xFF5C6370);
                    // The nested "after" list is edited by calling actions recursively inside an
                    // indented section, so nested scenes can hold their own follow-up actions at
                    // any depth. contextQuest is passed down so new nested actions get the same
                    // quest.
                    f.card(null, "Quand il a disparu", EditorForm.arr(a, "after").size() + " action(s)");
                    f.push();
                    actions(f, EditorForm.arr(a, "after"), contextQuest);
                    f.pop();
                }
                case "scene_move" -> f.cycle("Le PNJ de la scène", a, "move",
                        new String[]{"approach", "leave"},
                        new String[]{"S'approche du joueur (sort de sa cachette)",
                                "S'en va et disparaît"});
                case "open_screen" -> {
                    f.cycle("Écran", a, "screen", new String[]{"monture"},
                            new String[]{"Nouvelle monture"});
                    f.text("Créature (modèle 3D)", a, "entity",
                            "ex : foxdeathmod:yokibird");
                    f.text("Titre", a, "title", "Nouvelle monture");
                    f.text("Sous-titre", a, "sub", "ex : Yokibird");
                    f.area("Texte", a, "text", 6);
                    f.text("Bouton", a, "button", "Compris");
                    f.note("Paragraphes séparés par une ligne vide ; vraies touches du joueur : "
                            + "{touche:monture}, {touche:inventaire}, {touche:sprint}, "
                            + "{touche:accroupi}, {touche:carte}, {touche:quetes}, "
                            + "{touche:guide}, {touche:amis}. Texte vide : le texte prévu pour "
                            + "cet écran.", 0xFF5C6370);
                }
                case "message" -> f.text("Message", a, "text", "&6Couleurs & codes acceptés, {player}");
                case "sound" -> f.text("Son", a, "sound", "ex : entity.player.levelup");
                case "command" -> f.text("Commande", a, "command", "exécutée par la console, {player} = le joueur");
                case "spawn_mobs" -> {
                    f.cycle("Mob", a, "mob", MOB_TYPES, MOB_NAMES);
                    f.number("Nombre", a, "count", 1.0, true);
                    f.number("Niveau", a, "level", 1.0, true);
                    // The spawn centre uses the position widget and is not stored under a named
                    // key in this call.
                    f.position("Autour de", a, false, null);
                    f.number("Dispersion (blocs)", a, "spread", 5.0, true);
                    f.toggle("Personnels (réservés au joueur)", a, "personal", false);
                    f.note("Personnels : seul ce joueur peut les frapper, ils n'attaquent que lui, "
                            + "et ils disparaissent à la fin de la quête.", 0xFF5C6370);
                }
                // The id field decides between a named cinematic and a fly-over of the position
                // below. The text and duration fields serve the fly-over.
                case "cinematic" -> {
                    f.text("Cinématique faite au bâton (nom)", a, "id", "ex : visite_ile");
                    f.note("Avec un nom : joue cette cinématique (plans, textes). Sans nom : "
                            + "le survol de la zone ci-dessous.", 0xFF5C6370);
                    f.position("Zone à montrer", a, false, null);
                    f.text("Nom du lieu", a, "title", "ex : Ruines de Morn-Kael");
                    f.text("Sous-titre", a, "subtitle", "optionnel");
                    f.area("Texte affiché", a, "text", 2);
                    f.number("Durée (s)", a, "duration", 8.0, true);
                    f.toggle("Reprendre le dialogue après", a, "resume", false);
                    f.note("Sans reprise : jouée à la fin de la conversation. Avec reprise "
                            + "(cinématique faite au bâton) : jouée tout de suite, puis le PNJ "
                            + "reprend au nœud suivant.", 0xFF5C6370);
                }
                // Catches set_flag and any unknown action type.
                default -> { // set_flag
                    f.text("Flag", a, "key", "ex : allie_bandits");
                    f.text("Valeur", a, "value", "vide = efface le flag");
                }
            }
            f.pop();
        }
        // A new action starts as set_flag. When a quest is open, its id is copied into "quest" so
        // quest-based types picked later already point at it; without one, no quest key is
        // written.
        f.buttons(EditorForm.Btn.of("+ Action", () -> {
            JsonObject a = new JsonObject();
            a.addProperty("type", "set_flag");
            // Pré-remplit « quête » avec la quête éditée.
            if (contextQuest != null) a.addProperty("quest", EditorForm.str(contextQuest, "id"));
            arr.add(a);
            dirty(f);
        }));
    }

    // --- Pickers quête / étape (partagés conditions & actions) ------------------------------

    private static void questPick(EditorForm f, JsonObject o) {
        // Shared quest picker writing the "quest" key; its options come from Options.quests.
        f.pick("Quête", "Choisir une quête", Options::quests, o, "quest", false);
    }

    /** Liste déroulante d'étape, alimentée par la quête prévue au champ « quest ». */
    private static void stagePick(EditorForm f, JsonObject o, JsonObject contextQuest) {
        // The stage list is taken from the quest resolved when the form is built, so it matches
        // the "quest" value stored then.
        JsonObject q = questOf(o, contextQuest);
        f.pick("Étape", "Choisir une étape", () -> Options.stages(q), o, "stage", false);
    }

    /**
     * Quête référencée par {@code o} : {@code contextQuest} si l'id est vide ou correspond,
     * sinon celle trouvée dans les données de l'éditeur.
     */
    private static JsonObject questOf(JsonObject o, JsonObject contextQuest) {
        // With contextQuest id "intro", a blank quest or "intro" returns contextQuest itself,
        // which still holds unsaved edits, while "other" is looked up with
        // EditorData.find("quests", "other"). With no contextQuest, the lookup always goes through
        // find, even for a blank id.
        String id = EditorForm.str(o, "quest");
        if (contextQuest != null && (id.isBlank() || id.equals(EditorForm.str(contextQuest, "id"))))
            return contextQuest;
        return EditorData.find("quests", id);
    }

    // --- Helpers callables depuis les éditeurs ----------------------------------------------

    /** Ajoute en tête d'une liste une option de valeur vide = pas de choix. */
    static List<EditorForm.Option> withNone(List<EditorForm.Option> in, String noneLabel) {
        // Builds a new list, leaving the input unchanged, with the empty-value option first so it
        // is also the first choice shown.
        List<EditorForm.Option> out = new ArrayList<>();
        out.add(EditorForm.Option.of("", noneLabel));
        out.addAll(in);
        return out;
    }
}
