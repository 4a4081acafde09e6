/*
 * Keeps each player's quest state in step with the JSON quest catalog. Availability checks gate a
 * start, and start and setStage enter a stage by running its actions. setProgress, fed by world
 * events, ticks and dialogue actions, raises objective counters until checkStage consumes items,
 * runs onComplete and moves on to the next stage or completes the quest. All per-quest state lives
 * in PlayerStory.QuestState, whose progress map holds the objective counters next to the reserved
 * _run, _seq and _mul keys. Changes are flagged through markQuest, markMeta and markView, and from
 * the same state the engine builds the journal, the NPC markers and the map mark for the client.
 */
package com.dornetor.mod.story.server;

import com.dornetor.mod.intro.IntroSequence;
import com.dornetor.mod.server.survie.SurvieJobs;
import com.dornetor.mod.server.survie.SurviePocket;
import com.dornetor.mod.succes.Succes;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;

/**
 * Moteur de quêtes : machine à états par joueur (étapes linéaires ou en
 * branches), exécution des actions, quêtes répétables (avec cooldown),
 * journal, marqueurs de PNJ.
 *
 * État par quête (PlayerStory.QuestState.progress), clés réservées :
 *  - "_run" : identifiant de la tentative courante ;
 *  - "_seq" : nombre d'entrées dans une étape ;
 *  - "<id>" : compteurs des objectifs ;
 *  - "_mul" : multiplicateur de difficulté appliqué aux objectifs
 *    comptables, en millièmes (1000 = x1).
 */
public final class QuestEngine {
    /**
     * Single link to the rest of the story system: catalog, player states, sagas, dialogues, the
     * Minecraft server and client messages all go through it.
     */
    private final StoryServer story;

    public QuestEngine(StoryServer story) { this.story = story; }

    /**
     * Fetched from the story on every call, so the engine keeps no catalog reference of its own.
     */
    private StoryCatalog catalog() { return story.catalog(); }

    /**
     * Reserved keys share the progress map with objective counters, so no objective id may reuse
     * them. clearProgress keeps RUN, rewrites SEQ and drops MUL like any counter.
     */
    static final String RUN = "_run";
    static final String SEQ = "_seq";
    static final String MUL = "_mul"; // multiplicateur de difficulté (millièmes)

    // =========================================================================
    // Disponibilité
    // =========================================================================

    public enum Availability { AVAILABLE, ACTIVE, DONE, LOCKED, COOLDOWN }

    /** Fuseau du changement de jour (répétables « daily »). */
    private static final java.time.ZoneId ZONE = java.time.ZoneId.of("Europe/Paris");

    /**
     * The checks run in a fixed order: an active run wins, then the repeat rules for a finished or
     * failed state, then required quests, then the saga's verdict, then the quest's own
     * conditions. Any repeatable value other than always or daily makes a quest with existing
     * state DONE for good, even if it failed. For daily, a run finished today gives COOLDOWN. fail
     * also stamps completedAt, so a daily quest failed today is on cooldown too.
     */
    public Availability availability(ServerPlayer p, PlayerStory ps, JsonObject quest) {
        String id = J.str(quest, "id");
        PlayerStory.QuestState st = ps.quest(id);
        if (st != null && st.active()) return Availability.ACTIVE;
        if (st != null) {
            // A missing repeatable field reads as "none", the one-shot case.
            String rep = J.str(quest, "repeatable", "none");
            if (!"always".equals(rep)) {
                if (!"daily".equals(rep)) return Availability.DONE; // une seule fois
                // « daily » : la quête s'ouvre à nouveau chaque jour.
                if (st.completedAt != null && sameDay(st.completedAt)) return Availability.COOLDOWN;
            }
        }
        // Each id in requires must be completed. A required quest that is only active or has
        // failed locks this one.
        for (JsonElement r : J.arr(quest, "requires")) {
            PlayerStory.QuestState req = ps.quest(r.getAsString());
            if (req == null || !"completed".equals(req.status)) return Availability.LOCKED;
        }
        // A non-null saga answer is returned as is, so the quest's own conditions are only checked
        // when the saga has no opinion.
        Availability saga = story.sagas().availability(ps, quest);
        if (saga != null) return saga;
        if (!conditions(p, ps, J.arr(quest, "conditions"))) return Availability.LOCKED;
        return Availability.AVAILABLE;
    }

    /** Vrai si cet instant (ISO) tombe dans la journée courante (fuseau Paris). */
    private static boolean sameDay(String iso) {
        // Both dates are taken in the same zone. Example: completed at 23:30 and checked at 00:10
        // the next day gives two different LocalDates, so the daily quest reopens. An unparsable
        // timestamp counts as not today and never causes a cooldown.
        try {
            return java.time.LocalDate.ofInstant(java.time.Instant.parse(iso), ZONE)
                    .equals(java.time.LocalDate.now(ZONE));
        } catch (Exception e) { return false; }
    }

    // =========================================================================
    // Conditions
    // =========================================================================

    public boolean conditions(ServerPlayer p, PlayerStory ps, JsonArray conds) {
        // Logical AND over the array. Non-object entries are skipped and an empty array is true.
        // The not flag inverts one result before the check, so a negated unrecognised type, which
        // condition treats as true, always fails.
        for (JsonElement e : conds) {
            if (!e.isJsonObject()) continue;
            JsonObject c = e.getAsJsonObject();
            boolean ok = condition(p, ps, c);
            if (J.bool(c, "not", false)) ok = !ok;
            if (!ok) return false;
        }
        return true;
    }

    /**
     * Dispatches on the condition's type. The quest field is read up front even for types that
     * ignore it. A type with no case yields true, so it never blocks.
     */
    private boolean condition(ServerPlayer p, PlayerStory ps, JsonObject c) {
        String quest = J.str(c, "quest");
        PlayerStory.QuestState st = ps.quest(quest);
        return switch (J.str(c, "type")) {
            case "quest_status" -> switch (J.str(c, "status")) {
                case "completed" -> st != null && "completed".equals(st.status);
                case "active" -> st != null && st.active();
                case "not_started" -> st == null;
                case "failed" -> st != null && "failed".equals(st.status);
                // Re-enters availability for the named quest; an id missing from the catalog gives
                // false.
                case "available" -> {
                    JsonObject q = catalog().quest(quest);
                    yield q != null && availability(p, ps, q) == Availability.AVAILABLE;
                }
                default -> false;
            };
            // Une quête est « passée » si elle est terminée OU si elle est en
            // cours à l'une des étapes listées.
            case "quest_any" -> {
                // stages and quests are comma-separated lists, trimmed with blanks dropped.
                // Example: quests "q1, q2" with stages "s3" passes when q1 or q2 is completed, or
                // when either is active at stage s3.
                Set<String> stages = new HashSet<>();
                for (String s : J.str(c, "stages").split(",")) if (!s.isBlank()) stages.add(s.trim());
                boolean any = false;
                for (String raw : J.str(c, "quests").split(",")) {
                    if (raw.isBlank()) continue;
                    PlayerStory.QuestState q = ps.quest(raw.trim());
                    if (q != null && ("completed".equals(q.status)
                            || (q.active() && stages.contains(q.stage)))) { any = true; break; }
                }
                yield any;
            }
            // True only while the quest is active at exactly this stage; once the quest is
            // completed it no longer matches.
            case "quest_stage" -> st != null && st.active() && J.str(c, "stage").equals(st.stage);
            // isObjectiveDone looks only at the quest's current stage, and its target includes the
            // _mul multiplier.
            case "objective_done" -> st != null && isObjectiveDone(p, st, catalog().quest(quest), J.str(c, "objective"));
            case "flag" -> {
                String v = ps.flags.get(J.str(c, "key"));
                String want = J.str(c, "value");
                // An empty wanted value asks only that the key exists. Otherwise the stored string
                // must be equal, case included.
                yield want.isEmpty() ? v != null : want.equals(v);
            }
            // An amount below 1 is raised to 1, so the player needs at least one matching item.
            case "has_item" -> StoryItems.count(p, c) >= Math.max(1, J.integer(c, "amount", 1));
            // Depends only on the player's permission level; nothing in the condition object is
            // read.
            case "permission" -> p.hasPermissions(2);
            case "level" -> true; // toujours satisfaite
            // Période du jour (nuit : 13000 à 23000).
            case "time" -> {
                // Day time is taken modulo 24000 so the test works on any day. Example: 37000
                // gives 13000, which is night. period defaults to night, and any other value asks
                // for day.
                long t = p.level().getDayTime() % 24000;
                boolean night = t >= 13000 && t < 23000;
                yield "night".equals(J.str(c, "period", "night")) == night;
            }
            // An unrecognised skill leaves found false, so the condition passes. A known job needs
            // a level of at least min (default 1). The loop keeps going after a match, but only
            // one job id can match.
            case "job" -> {
                boolean found = false; boolean ok = false;
                for (com.dornetor.mod.server.survie.SurvieJobs.Job job : com.dornetor.mod.server.survie.SurvieJobs.Job.values()) {
                    if (job.id.equalsIgnoreCase(J.str(c, "skill"))) { found = true;
                        ok = com.dornetor.mod.server.survie.SurvieJobs.level(p.getUUID(), job) >= J.integer(c, "min", 1); }
                }
                yield !found || ok;
            }
            // Compares the pocket balance with amount, which defaults to 0, so a condition without
            // an amount always passes.
            case "money" -> com.dornetor.mod.server.survie.SurviePocket.get(p.getUUID()) >= J.integer(c, "amount", 0);
            // "aucune" asks for no active class; any other value must equal the active class id
            // exactly.
            case "class" -> {
                com.dornetor.mod.gear.PlayerClass pc = com.dornetor.mod.gear.PlayerClass.active(p);
                String want = J.str(c, "class");
                yield "aucune".equals(want) ? pc == null : pc != null && want.equals(pc.id);
            }
            // state defaults to clear. rain and thunder read the level's flags; every other value
            // means not raining.
            case "weather" -> switch (J.str(c, "state", "clear")) {
                case "rain" -> p.level().isRaining();
                case "thunder" -> p.level().isThundering();
                default -> !p.level().isRaining();
            };
            default -> true;
        };
    }

    /**
     * Finds the objective in the player's current stage only, so an id from another stage counts
     * as not done. The target comes from required with the quest state, so _mul applies.
     */
    private boolean isObjectiveDone(ServerPlayer p, PlayerStory.QuestState st, JsonObject quest, String objId) {
        JsonObject stage = StoryCatalog.stage(quest, st.stage);
        JsonObject obj = StoryCatalog.objective(stage, objId);
        return obj != null && st.progress(objId) >= required(obj, st);
    }

    // =========================================================================
    // Actions
    // =========================================================================

    public void runActions(ServerPlayer p, JsonArray actions) {
        // Without a quest context, spawn_mobs falls back to the action's own quest field.
        runActions(p, actions, null);
    }

    /**
     * @param questCtx quête en cours d'exécution, utilisée par « spawn_mobs »
     * quand l'action ne nomme pas de quête.
     */
    public void runActions(ServerPlayer p, JsonArray actions, String questCtx) {
        // Returns at once when the player has no story state. Actions run in array order, and many
        // of them recurse into start, setStage or completeObjective, so a later action may see a
        // different stage than the first one did.
        PlayerStory ps = story.player(p);
        if (ps == null) return;
        for (JsonElement e : actions) {
            if (!e.isJsonObject()) continue;
            JsonObject a = e.getAsJsonObject();
            // Empty when absent. Several actions use it as the target quest and the rest ignore
            // it.
            String quest = J.str(a, "quest");
            // Each action has its own try block: a failure is logged with the action JSON and the
            // loop goes on with the next action.
            try {
                switch (J.str(a, "type")) {
                    // force ignores prerequisites and cooldown, but start still refuses a quest
                    // that is already active.
                    case "start_quest" -> start(p, quest, true);
                    case "set_stage" -> setStage(p, quest, J.str(a, "stage"));
                    case "complete_objective" -> completeObjective(p, quest, J.str(a, "objective"));
                    // With no ending stage given, complete uses the quest's current stage for its
                    // extra rewards and the toast title.
                    case "complete_quest" -> complete(p, quest, null);
                    case "fail_quest" -> fail(p, quest);
                    case "set_flag" -> {
                        String v = J.str(a, "value");
                        // An empty value removes the key, which is how a flag is cleared from the
                        // data.
                        if (v.isEmpty()) ps.flags.remove(J.str(a, "key"));
                        else ps.flags.put(J.str(a, "key"), v);
                        ps.markMeta();
                        // A flag may satisfy another quest's conditions; the view refresh lets
                        // markers and the journal reflect that.
                        onStateChanged(p); // un drapeau peut débloquer une quête
                    }
                    case "give_item" -> {
                        // The amount is raised to at least 1, and an item StoryItems cannot build
                        // (null stack) is skipped without an error.
                        ItemStack s = StoryItems.stack(a, Math.max(1, J.integer(a, "amount", 1)));
                        if (s != null) StoryItems.give(p, s);
                    }
                    case "take_item" -> StoryItems.take(p, a, Math.max(1, J.integer(a, "amount", 1)));
                    case "learn_spell" -> com.dornetor.mod.gear.SpellTreeTabs.learn(p, J.integer(a, "spell", 1));
                    case "class_weapon" -> { // arme de la classe du joueur
                        // rarity defaults to 1. An empty stack means no weapon could be built, and
                        // nothing is given.
                        ItemStack w = com.dornetor.mod.intro.IntroQuest.classWeapon(p, J.integer(a, "rarity", 1));
                        if (!w.isEmpty()) StoryItems.give(p, w);
                    }
                    case "give_money" -> giveMoney(p, J.integer(a, "amount", 0));
                    // {player} becomes the player's name before the command runs with server
                    // rights. Example: "/tp {player} 0 64 0" runs as "tp <name> 0 64 0".
                    case "command" -> command(J.str(a, "command").replace("{player}", p.getGameProfile().getName()));
                    case "track_quest" -> track(p, quest);
                    // The action's own quest takes precedence over the running quest passed in as
                    // context.
                    case "spawn_mobs" -> spawnMobs(p, a, quest.isBlank() ? questCtx : quest);
                    case "cinematic" -> story.dialogues().playCinematic(p, a);
                    // The placeholder is replaced first, then every & becomes a § formatting code.
                    case "message" -> msg(p, color(J.str(a, "text").replace("{player}", p.getGameProfile().getName())));
                    case "sound" -> playSound(p, J.str(a, "sound"), J.str(a, "category"));
                    // Attribution du logement : message, étiquette dans la barre
                    // d'action, puis objectif éventuel.
                    case "assign_housing" -> {
                        // A null home means none could be assigned: the player gets a message and
                        // no objective is completed.
                        com.dornetor.mod.housing.Logements.Home h = com.dornetor.mod.housing.Logements.assign(p);
                        if (h == null) msg(p, "§6Aucun logement libre pour l'instant : Gary te fera signe.");
                        else {
                            String where = com.dornetor.mod.housing.Logements.describe(h);
                            msg(p, "§6Ta maison §7— " + where + ". Tu peux construire à l'intérieur ;"
                                    + " les murs et le toit ne se touchent pas.");
                            // The true flag sends this text to the action bar instead of chat.
                            p.displayClientMessage(net.minecraft.network.chat.Component
                                    .literal("§6Ta maison : §f" + where), true); // l'étiquette indicatrice
                            // L'objectif n'est validé que s'il est nommé.
                            if (!quest.isBlank() && !J.str(a, "objective").isBlank())
                                completeObjective(p, quest, J.str(a, "objective"));
                        }
                    }
                    // Retrait d'argent (montant jamais négatif).
                    case "take_money" -> com.dornetor.mod.server.survie.SurviePocket.take(
                            p.getUUID(), Math.max(0, J.integer(a, "amount", 0)));
                    // Attribution du poste d'amarrage ; en cas d'échec, la
                    // conversation s'interrompt ici.
                    case "assign_dock" -> {
                        // On success an optional objective is completed. On failure the open
                        // dialogue is ended, so no later step of the conversation depends on a
                        // missing dock.
                        if (com.dornetor.mod.intro.IntroArrival.assignDock(p, a)) {
                            if (!quest.isBlank() && !J.str(a, "objective").isBlank())
                                completeObjective(p, quest, J.str(a, "objective"));
                        } else story.dialogues().end(p);
                    }
                    // Mises en scène de PNJ.
                    case "scene_npc" -> StoryScenes.start(p, a);
                    case "scene_move" -> StoryScenes.move(p, J.str(a, "move", "approach"));
                    // Écran interactif ouvert côté client.
                    case "open_screen" -> {
                        // Working on a deep copy keeps the catalog's action unchanged. Every field
                        // except type is forwarded, with text overwritten by its
                        // placeholder-substituted form.
                        JsonObject o = a.deepCopy();
                        o.remove("type");
                        o.addProperty("text", J.str(a, "text").replace("{player}", p.getGameProfile().getName()));
                        story.send(p, "tuto.open", o);
                    }
                    default -> {}
                }
            } catch (Exception ex) {
                // Only the message is logged, which may be null for some exceptions; there is no
                // stack trace.
                StoryServer.LOG.warn("[Story] action {} : {}", a, ex.getMessage());
            }
        }
    }

    /**
     * Replaces every &, including one meant literally in the text.
     */
    private static String color(String s) { return s.replace('&', '§'); }

    /** Action « spawn_mobs » : non disponible en survie, elle est seulement consignée. */
    private void spawnMobs(ServerPlayer p, JsonObject a, String questId) {
        StoryServer.LOG.warn("[Story] action spawn_mobs ({}) pas encore disponible en survie", questId);
    }

    /** Exécute une commande avec les droits du serveur. */
    private void command(String cmd) {
        // A leading slash is stripped because the dispatcher expects the bare command. Example:
        // "/say hi" runs as "say hi". Only one leading slash is removed.
        net.minecraft.server.MinecraftServer server = story.server;
        server.getCommands().performPrefixedCommand(
                server.createCommandSourceStack(), cmd.replaceFirst("^/", ""));
    }

    private static void playSound(ServerPlayer p, String sound, String category) {
        // An id that does not parse skips the sound silently. A category matching no SoundSource
        // name, compared without case, leaves MASTER.
        net.minecraft.resources.ResourceLocation rl = net.minecraft.resources.ResourceLocation.tryParse(sound);
        if (rl == null) return;
        net.minecraft.sounds.SoundSource src = net.minecraft.sounds.SoundSource.MASTER;
        if (!category.isBlank()) {
            for (net.minecraft.sounds.SoundSource c : net.minecraft.sounds.SoundSource.values())
                if (c.getName().equalsIgnoreCase(category)) src = c;
        }
        // Envoyé directement au joueur : seul lui l'entend.
        p.connection.send(new net.minecraft.network.protocol.game.ClientboundSoundPacket(
                net.minecraft.core.Holder.direct(net.minecraft.sounds.SoundEvent.createVariableRangeEvent(rl)),
                src, p.getX(), p.getY(), p.getZ(), 1f, 1f, p.getRandom().nextLong()));
    }

    /**
     * System chat line to one player; § codes in the text are kept as formatting.
     */
    static void msg(ServerPlayer p, String text) { p.sendSystemMessage(Component.literal(text)); }

    // =========================================================================
    // Démarrage / étapes / fin
    // =========================================================================

    /** Démarre une quête si elle n'est pas déjà active. @param force ignore les prérequis. */
    public boolean start(ServerPlayer p, String questId, boolean force) {
        // Refuses when the player state or quest is missing, when a run is active (even with
        // force), when a start without force finds anything but AVAILABLE, or when the quest has
        // no first stage. The new QuestState replaces any earlier one, carrying over only the
        // completion count, so earlier history and progress are dropped.
        PlayerStory ps = story.player(p);
        JsonObject quest = catalog().quest(questId);
        if (ps == null || quest == null) return false;
        Availability av = availability(p, ps, quest);
        if (av == Availability.ACTIVE) return false;
        if (!force && av != Availability.AVAILABLE) return false;
        JsonObject first = StoryCatalog.firstStage(quest);
        if (first == null) return false;
        PlayerStory.QuestState prev = ps.quest(questId);
        PlayerStory.QuestState st = new PlayerStory.QuestState();
        st.status = "active";
        st.stage = J.str(first, "id");
        st.startedAt = PlayerStory.now();
        st.completions = prev == null ? 0 : prev.completions;
        // Run id: epoch seconds wrapped into the positive int range. Two starts within the same
        // second get the same value.
        st.progress.put(RUN, (int) (System.currentTimeMillis() / 1000 % Integer.MAX_VALUE));
        ps.quests.put(questId, st);
        ps.markQuest(questId);
        // Silent quests neither toast nor take tracking.
        if (!silent(quest)) toast(p, "started", J.str(quest, "name"), J.str(first, "title"));
        // autoTrack defaults to true. A quest with autoTrack false still becomes tracked when
        // nothing else is, and the GPS follows the tracked quest.
        if (!silent(quest) && (ps.tracked == null || J.bool(quest, "autoTrack", true))) {
            ps.tracked = questId;
            ps.gps = questId;
            ps.markMeta();
        }
        // The state is stored and tracked before the stage actions run, because those actions may
        // re-enter setStage or complete on this quest. The first stage is entered without
        // clearProgress, so _seq is absent there and setStage entries count from 1.
        enterStage(p, ps, quest, first);
        return true;
    }

    /**
     * Wipes every counter, _mul included, but keeps the run id. _seq goes up by one for a new
     * stage entry and stays the same otherwise. Example: _seq 2 becomes 3 on setStage and stays 2
     * on completion.
     */
    private static void clearProgress(PlayerStory.QuestState st, boolean newEntry) {
        Integer run = st.progress.get(RUN);
        int seq = st.progress.getOrDefault(SEQ, 0);
        st.progress.clear();
        if (run != null) st.progress.put(RUN, run);
        st.progress.put(SEQ, newEntry ? seq + 1 : seq);
    }

    /**
     * Nesting depth of setStage on this engine instance, shared across every player it serves.
     */
    private int stageDepth = 0;

    /** Passe à une étape donnée (démarre la quête si besoin). La profondeur
     *  des appels imbriqués est bornée pour couper les boucles d'étapes. */
    public void setStage(ServerPlayer p, String questId, String stageId) {
        // Once the depth passes 16, the innermost call is dropped with a warning while the outer
        // calls unwind normally.
        if (stageDepth > 16) { // boucle d'étapes => on coupe court
            StoryServer.LOG.warn("[Story] boucle d'étapes détectée dans {} ({})", questId, stageId);
            return;
        }
        stageDepth++;
        // The finally block lowers the depth even if a stage step throws, so later calls are not
        // refused.
        try { setStageInner(p, questId, stageId); } finally { stageDepth--; }
    }

    /**
     * An inactive quest is force-started first. That enters its first stage and runs that stage's
     * actions before the switch to the requested one.
     */
    private void setStageInner(ServerPlayer p, String questId, String stageId) {
        PlayerStory ps = story.player(p);
        JsonObject quest = catalog().quest(questId);
        if (ps == null || quest == null) return;
        PlayerStory.QuestState st = ps.quest(questId);
        if (st == null || !st.active()) {
            if (!start(p, questId, true)) return;
            st = ps.quest(questId);
        }
        JsonObject stage = StoryCatalog.stage(quest, stageId);
        // An unknown stage id is only logged. A quest force-started just above stays running at
        // its first stage.
        if (stage == null) {
            StoryServer.LOG.warn("[Story] étape inconnue {}/{}", questId, stageId);
            return;
        }
        // History records the old stage only when it differs, so re-entering the same stage
        // restarts it without a new history entry.
        if (st.stage != null && !st.stage.equals(stageId)) st.history.add(st.stage);
        st.stage = stageId;
        clearProgress(st, true);
        ps.markQuest(questId);
        if (!silent(quest)) toast(p, "stage", J.str(quest, "name"), J.str(stage, "title"));
        enterStage(p, ps, quest, stage);
    }

    /** Remet une étape à zéro SANS effet de bord pour le joueur : pas d'action
     *  d'entrée, pas de déclenchement des transitions, pas de toast. */
    public boolean resetStageSilently(ServerPlayer p, String questId, String stageId) {
        // Returns false when the player state, quest, active run or target stage is missing;
        // unlike setStage it never starts the quest. Like setStage it appends history and bumps
        // _seq, but it does not call onStateChanged.
        PlayerStory ps = story.player(p);
        JsonObject quest = catalog().quest(questId);
        PlayerStory.QuestState st = ps == null ? null : ps.quest(questId);
        if (quest == null || st == null || !st.active()
                || StoryCatalog.stage(quest, stageId) == null) return false;
        if (st.stage != null && !st.stage.equals(stageId)) st.history.add(st.stage);
        st.stage = stageId;
        clearProgress(st, true);
        ps.markQuest(questId);
        return true;
    }

    private void enterStage(ServerPlayer p, PlayerStory ps, JsonObject quest, JsonObject stage) {
        // Stage actions run with the quest id as context for spawn_mobs.
        runActions(p, J.arr(stage, "actions"), J.str(quest, "id"));
        // Les actions ont pu relancer la quête ou changer d'étape : on ne
        // poursuit que si cette étape est toujours en cours.
        PlayerStory.QuestState st = ps.quest(J.str(quest, "id"));
        // Compares against a freshly read state because the actions may have completed the quest,
        // failed it or moved to another stage.
        if (st == null || !st.active() || !J.str(stage, "id").equals(st.stage)) return;
        // Passive objectives are filled before checkStage, so a stage whose items are already held
        // completes at once. Example: collect 5 while holding 5 gives progress 5, and checkStage
        // then advances.
        refreshPassive(p, ps, quest, st);
        checkStage(p, ps, quest, st);
        onStateChanged(p);
    }

    /** Si tous les objectifs sont atteints : consommation, onComplete, puis
     *  étape suivante ou fin de la quête. */
    private void checkStage(ServerPlayer p, PlayerStory ps, JsonObject quest, PlayerStory.QuestState st) {
        // A stage with no objectives passes the loop at once, so it completes as soon as it is
        // entered. Targets use required with the state, so _mul raises them.
        JsonObject stage = StoryCatalog.stage(quest, st.stage);
        if (stage == null) return;
        for (JsonElement e : J.arr(stage, "objectives")) { // étape complétée ?
            // Each objective must be a JSON object; getAsJsonObject throws otherwise.
            JsonObject o = e.getAsJsonObject();
            if (st.progress(J.str(o, "id")) < required(o, st)) return;
        }
        // Objets « collect » consommés à la complétion, puis on choisit la suite.
        for (JsonElement e : J.arr(stage, "objectives")) {
            JsonObject o = e.getAsJsonObject();
            // Only collect objectives marked consume take items, and they take the target amount
            // (after _mul), not everything the player holds.
            if ("collect".equals(J.str(o, "type")) && J.bool(o, "consume", false))
                StoryItems.take(p, o, required(o, st));
        }
        runActions(p, J.arr(stage, "onComplete"), J.str(quest, "id"));
        // onComplete peut avoir changé d'étape ou achevé la quête : inutile
        // d'aller plus loin, sinon on re-complète.
        if (!st.active() || !J.str(stage, "id").equals(st.stage)) return;
        // A blank next, a self-reference or an unknown stage id ends the quest with this stage as
        // its ending. Otherwise setStage advances, counting toward the nesting limit.
        String next = J.str(stage, "next");
        if (next.isBlank() || next.equals(J.str(stage, "id")) || StoryCatalog.stage(quest, next) == null)
            complete(p, J.str(quest, "id"), stage);
        else
            setStage(p, J.str(quest, "id"), next);
    }

    public void complete(ServerPlayer p, String questId, JsonObject endingStage) {
        // Returns unless the quest has an active run. The order matters: state is finalised,
        // rewards are paid, tracking moves and sagas are told last, so a saga reacting to the
        // completion sees the quest already completed.
        PlayerStory ps = story.player(p);
        JsonObject quest = catalog().quest(questId);
        if (ps == null || quest == null) return;
        PlayerStory.QuestState st = ps.quest(questId);
        if (st == null || !st.active()) return;
        if (endingStage == null) endingStage = StoryCatalog.stage(quest, st.stage);
        // The final stage goes into history, which lastStage later reads to rebuild the ending
        // rewards in the journal.
        if (st.stage != null) st.history.add(st.stage);
        st.status = "completed";
        st.completions++;
        // Only non-silent quests count toward the quests achievement.
        if (!silent(quest)) Succes.add(p, "quetes", 1);
        st.completedAt = PlayerStory.now();
        // Counters are wiped but _run and _seq stay; status and stage are left as they were, so
        // the journal can still show the final stage.
        clearProgress(st, false);
        ps.markQuest(questId);
        // Quest-level rewards come first, then the ending stage's own rewards.
        List<JsonObject> rewards = new ArrayList<>();
        for (JsonElement e : J.arr(quest, "rewards")) rewards.add(e.getAsJsonObject());
        if (endingStage != null)
            for (JsonElement e : J.arr(endingStage, "rewards")) rewards.add(e.getAsJsonObject());
        giveRewards(p, rewards);
        String ending = endingStage == null ? "" : J.str(endingStage, "title");
        if (!silent(quest)) toast(p, "completed", J.str(quest, "name"), ending);
        releaseTracking(ps, questId);
        onStateChanged(p);
        story.sagas().onCompleted(p, questId);
    }

    public void fail(ServerPlayer p, String questId) {
        // Unlike complete, progress is kept, no rewards are paid and the completion count is
        // unchanged. completedAt is still stamped, which drives the daily cooldown in
        // availability.
        PlayerStory ps = story.player(p);
        JsonObject quest = catalog().quest(questId);
        if (ps == null || quest == null) return;
        PlayerStory.QuestState st = ps.quest(questId);
        if (st == null || !st.active()) return;
        if (st.stage != null) st.history.add(st.stage);
        st.status = "failed";
        st.completedAt = PlayerStory.now();
        ps.markQuest(questId);
        if (!silent(quest)) toast(p, "failed", J.str(quest, "name"), "");
        releaseTracking(ps, questId);
        onStateChanged(p);
        story.sagas().onFailed(p, questId);
    }

    /** Abandonne une quête active, si elle l'autorise. */
    public void abandon(ServerPlayer p, String questId) {
        // canAbandon defaults to true, and a quest missing from the catalog can still be
        // abandoned.
        PlayerStory ps = story.player(p);
        if (ps == null) return;
        PlayerStory.QuestState st = ps.quest(questId);
        if (st == null || !st.active()) return;
        JsonObject quest = catalog().quest(questId);
        if (quest != null && !J.bool(quest, "canAbandon", true)) return;
        abandonLocal(p, ps, quest, questId, st);
    }

    private void abandonLocal(ServerPlayer p, PlayerStory ps, JsonObject quest, String questId,
                              PlayerStory.QuestState st) {
        // A quest completed in an earlier run goes back to completed with all progress wiped, so
        // quests requiring it stay unlocked. A never-completed quest loses its state entirely and
        // reads as not_started again.
        if (st.completions > 0) { st.status = "completed"; st.progress.clear(); ps.markQuest(questId); } // déjà terminée auparavant
        else ps.deleteQuest(questId);
        releaseTracking(ps, questId);
        msg(p, "§7Quête abandonnée : §f" + (quest == null ? questId : J.str(quest, "name")));
        onStateChanged(p);
    }

    /**
     * Tracking passes to the first active quest in the map's iteration order, or to null. The GPS
     * follows only if it pointed at the released quest.
     */
    private void releaseTracking(PlayerStory ps, String questId) {
        if (questId.equals(ps.tracked)) {
            ps.tracked = ps.quests.entrySet().stream()
                    .filter(en -> en.getValue().active()).map(Map.Entry::getKey).findFirst().orElse(null);
            ps.markMeta();
        }
        if (questId.equals(ps.gps)) ps.gps = ps.tracked;
    }

    public void track(ServerPlayer p, String questId) {
        // A null id or a quest without an active run clears both tracking and GPS.
        PlayerStory ps = story.player(p);
        if (ps == null) return;
        PlayerStory.QuestState st = questId == null ? null : ps.quest(questId);
        ps.tracked = st != null && st.active() ? questId : null;
        ps.gps = ps.tracked;
        ps.markMeta();
        onStateChanged(p);
    }

    public void toggleGps(ServerPlayer p, String questId) {
        // Changes only the GPS. If nothing is tracked, the GPS quest also becomes tracked, and
        // only then is the meta state marked.
        PlayerStory ps = story.player(p);
        if (ps == null) return;
        PlayerStory.QuestState st = questId == null ? null : ps.quest(questId);
        ps.gps = st != null && st.active() ? questId : null;
        if (ps.gps != null && ps.tracked == null) { ps.tracked = ps.gps; ps.markMeta(); }
        ps.markView();
    }

    // =========================================================================
    // Objectifs
    // =========================================================================

    /** Cible d'un objectif, multipliée par « _mul » (millièmes). Les relevés
     *  de position (talk/reach/leave) échappent au multiplicateur. */
    public static int required(JsonObject obj, PlayerStory.QuestState st) {
        // Example: amount 10 with _mul 1500 gives ceil(15.0) = 15, and with _mul 1333 gives
        // ceil(13.33) = 14. A _mul at or below 1000 returns the base, so the multiplier can only
        // raise targets.
        int base = required(obj);
        String t = J.str(obj, "type");
        if (st == null || "talk".equals(t) || "reach".equals(t) || "leave".equals(t)) return base;
        int mul = st.progress.getOrDefault(MUL, 1000);
        return mul <= 1000 ? base : (int) Math.ceil(base * mul / 1000.0);
    }

    /** Cible d'un objectif (les objectifs sans compteur valent 1). */
    public static int required(JsonObject obj) {
        // Counted types read amount with a floor of 1. Every other type (talk, reach, leave, dock,
        // home, quest_done and so on) has a target of 1.
        return switch (J.str(obj, "type")) {
            case "kill", "collect", "deliver", "custom", "break", "place",
                 "fish", "breed", "tame", "craft", "smelt", "consume", "enchant",
                 "cast_spell" -> Math.max(1, J.integer(obj, "amount", 1));
            default -> 1;
        };
    }

    /** Objectifs actuellement actionnables d'une étape (ordonnée => le premier). */
    public List<JsonObject> activeObjectives(PlayerStory.QuestState st, JsonObject quest) {
        // Unfinished objectives in declared order, recomputed on each call into a new list. An
        // unknown stage gives an empty list.
        JsonObject stage = StoryCatalog.stage(quest, st.stage);
        List<JsonObject> out = new ArrayList<>();
        if (stage == null) return out;
        boolean ordered = J.bool(stage, "ordered", false);
        for (JsonElement e : J.arr(stage, "objectives")) {
            JsonObject o = e.getAsJsonObject();
            if (st.progress(J.str(o, "id")) >= required(o, st)) continue;
            out.add(o);
            if (ordered) break; // objectifs liés : un seul à la fois
        }
        return out;
    }

    /** Complète directement un objectif (dialogue, action, commande). */
    public void completeObjective(ServerPlayer p, String questId, String objId) {
        // Sets the objective straight to its full target. An objective that is not in the current
        // stage, or a quest without an active run, is ignored.
        PlayerStory ps = story.player(p);
        JsonObject quest = catalog().quest(questId);
        if (ps == null || quest == null) return;
        PlayerStory.QuestState st = ps.quest(questId);
        if (st == null || !st.active()) return;
        JsonObject obj = StoryCatalog.objective(StoryCatalog.stage(quest, st.stage), objId);
        if (obj == null) return;
        setProgress(p, ps, quest, st, obj, required(obj, st));
    }

    private void setProgress(ServerPlayer p, PlayerStory ps, JsonObject quest, PlayerStory.QuestState st,
                             JsonObject obj, int value) {
        // Single entry point for progress changes; all progress updates here go through
        // setProgressLocal.
        setProgressLocal(p, ps, quest, st, obj, value);
    }

    private void setProgressLocal(ServerPlayer p, PlayerStory ps, JsonObject quest, PlayerStory.QuestState st,
                                  JsonObject obj, int value) {
        // The value is clamped to the range 0 to target. Example: target 5, old 3, new 9 is stored
        // as 5, and the toast fires because old was below 5. An unchanged value returns before
        // checkStage.
        String id = J.str(obj, "id");
        int req = required(obj, st);
        int old = st.progress(id);
        value = Math.max(0, Math.min(req, value));
        if (value == old) return;
        st.progress.put(id, value);
        ps.markQuest(J.str(quest, "id"));
        // The toast fires only on the crossing into done, never again while the value stays at the
        // target.
        if (value >= req && old < req && !silent(quest))
            toast(p, "objective", label(obj), J.str(quest, "name"));
        // checkStage may advance the stage or complete the quest inside this call, so callers
        // re-read state instead of trusting what they held.
        checkStage(p, ps, quest, st);
        onStateChanged(p);
    }

    /** Recalcule les objectifs passifs (objets possédés, position) à l'entrée d'une étape. */
    private void refreshPassive(ServerPlayer p, PlayerStory ps, JsonObject quest, PlayerStory.QuestState st) {
        // Writes progress directly without setProgress, so no per-objective checkStage runs here;
        // enterStage calls checkStage right after.
        for (JsonObject o : activeObjectives(st, quest)) {
            switch (J.str(o, "type")) {
                // Collect progress follows the inventory both ways and can go down if items were
                // dropped. It is capped at the target and never toasts here.
                case "collect" -> {
                    int have = StoryItems.count(p, o);
                    if (have != st.progress(J.str(o, "id"))) {
                        st.progress.put(J.str(o, "id"), Math.min(have, required(o, st)));
                        ps.markQuest(J.str(quest, "id"));
                    }
                }
                case "reach", "leave" -> { // relevé de position à l'entrée d'étape
                    boolean there = "leave".equals(J.str(o, "type")) ? awayFrom(p, o) : atLocation(p, o);
                    // Unlike collect, a reached location toasts at once. An objective whose
                    // conditions fail is left at 0 for the tick loop to retry.
                    if (there && conditions(p, ps, J.arr(o, "conditions"))) {
                        st.progress.put(J.str(o, "id"), 1);
                        ps.markQuest(J.str(quest, "id"));
                        if (!silent(quest)) toast(p, "objective", label(o), J.str(quest, "name"));
                    }
                }
                default -> {}
            }
        }
    }

    /** Quête silencieuse : ni toast, ni suivi automatique, ni entrée au journal. */
    static boolean silent(JsonObject quest) {
        // A null quest is never silent.
        return quest != null && J.bool(quest, "silent", false);
    }

    /** Vrai si le joueur s'est éloigné d'un lieu (PNJ ou coordonnées),
     *  objectif « leave ». Autre dimension => déjà parti. */
    private boolean awayFrom(ServerPlayer p, JsonObject o) {
        // The radius is at least 1 (default 6). The vertical tolerance is at least 6 blocks.
        double r = Math.max(1, J.num(o, "radius", 6));
        String here = p.level().dimension().location().toString();
        double x, y, z; String dim;
        String npc = J.str(o, "npc");
        if (!npc.isBlank()) {
            double[] pos = com.dornetor.mod.entity.npc.NpcRegistry.position(npc);
            // An NPC with no known position counts as not away, and so does an objective with
            // neither npc nor x.
            if (pos == null) return false;
            x = pos[0]; y = pos[1]; z = pos[2];
            dim = com.dornetor.mod.entity.npc.NpcRegistry.dimensionOf(npc);
        } else if (o.has("x")) {
            x = J.num(o, "x", 0); y = J.num(o, "y", 0); z = J.num(o, "z", 0);
            dim = J.str(o, "world").isBlank() ? here : NpcService.dimension(J.str(o, "world"));
        } else return false;
        // A null dimension skips this test and falls through to the distance check.
        if (dim != null && !dim.equals(here)) return true; // un autre monde = parti
        double dx = p.getX() - x, dy = p.getY() - y, dz = p.getZ() - z;
        // Example with r 6: a player 7 blocks east has 49 > 36 and is away; a player 3 blocks east
        // but 10 above is also away, since 10 > 6.
        return dx * dx + dz * dz > r * r || Math.abs(dy) > Math.max(6, r);
    }

    /** Démarre automatiquement les quêtes disponibles marquées « autoStart »
     *  qui ne sont pas répétables en continu. */
    private void autoStart(ServerPlayer p, PlayerStory ps) {
        // Iterates over a copy, so starting quests cannot disturb the loop over the catalog's map.
        for (JsonObject q : new ArrayList<>(catalog().quests().values())) {
            if (!J.bool(q, "autoStart", false)) continue;
            // always-repeatable quests are never auto-started. Daily ones can restart here each
            // day once their cooldown ends.
            if ("always".equals(J.str(q, "repeatable", "none"))) continue;
            // Checked here before start because start without force also refuses anything not
            // AVAILABLE.
            if (availability(p, ps, q) == Availability.AVAILABLE) start(p, J.str(q, "id"), false);
        }
    }

    private boolean atLocation(ServerPlayer p, JsonObject o) {
        // A named server must equal this server's id, and a named world is converted to a
        // dimension id before comparing.
        String server = J.str(o, "server");
        if (!server.isBlank() && !server.equals(story.serverId())) return false;
        String world = J.str(o, "world");
        // « world » est converti en identifiant de dimension avant comparaison.
        if (!world.isBlank() && !NpcService.dimension(world)
                .equals(p.level().dimension().location().toString())) return false;
        // The radius is at least 1 (default 4) and the vertical tolerance at least 4. Example with
        // r 4: dx 3 and dz 3 give 18 > 16, so the player is not there yet.
        double r = Math.max(1, J.num(o, "radius", 4));
        double dx = p.getX() - J.num(o, "x", 0), dy = p.getY() - J.num(o, "y", 0), dz = p.getZ() - J.num(o, "z", 0);
        return dx * dx + dz * dz <= r * r && Math.abs(dy) <= Math.max(4, r);
    }

    /** Vrai si le joueur est près de son poste d'amarrage. */
    private static boolean nearOwnDock(ServerPlayer p, double r) {
        // Squared block distance against r squared; false when no dock is assigned.
        net.minecraft.core.BlockPos b = com.dornetor.mod.intro.IntroArrival.postOf(p);
        return b != null && p.blockPosition().distSqr(b) <= r * r;
    }

    /** Vrai si le joueur est près de la porte de son logement. */
    private static boolean nearOwnHome(ServerPlayer p, double r) {
        // Also requires the player to be in the home's dimension; false when no home or dimension
        // is known.
        net.minecraft.core.BlockPos b = com.dornetor.mod.housing.Logements.doorOf(p);
        String d = com.dornetor.mod.housing.Logements.dimOf(p);
        return b != null && d != null && d.equals(p.level().dimension().location().toString())
                && p.blockPosition().distSqr(b) <= r * r;
    }

    /** Dernier marqueur carte envoyé par joueur : il n'est diffusé que
     *  quand il change. */
    private final java.util.Map<java.util.UUID, String> lastMark = new java.util.HashMap<>();

    /**
     * Only the tracked quest is scanned. The first unfinished objective with gps not set to false
     * and a resolvable position gives the mark; objectives whose NPC or dock cannot be found are
     * passed over.
     */
    private void updateMapMark(ServerPlayer p, PlayerStory ps) {
        JsonObject mark = null;
        String qid = ps.tracked;
        PlayerStory.QuestState st = qid == null ? null : ps.quest(qid);
        JsonObject quest = qid == null ? null : catalog().quest(qid);
        if (st != null && st.active() && quest != null) {
            for (JsonObject o : activeObjectives(st, quest)) {
                if (!J.bool(o, "gps", true)) continue;
                // NaN marks a missing height, so y is left out of the mark.
                double x, z, y = Double.NaN; String dim, label;
                switch (J.str(o, "type")) {
                    case "talk", "deliver" -> {
                        double[] pos = com.dornetor.mod.entity.npc.NpcRegistry.position(J.str(o, "npc"));
                        if (pos == null) continue; // PNJ introuvable : objectif suivant
                        x = pos[0]; z = pos[2]; y = pos[1];
                        dim = com.dornetor.mod.entity.npc.NpcRegistry.dimensionOf(J.str(o, "npc"));
                        label = catalog().npcName(J.str(o, "npc"));
                    }
                    case "reach", "cast_spell" -> {
                        if (!o.has("x")) continue;
                        x = J.num(o, "x", 0); z = J.num(o, "z", 0);
                        if (o.has("y")) y = J.num(o, "y", 0);
                        dim = J.str(o, "world").isBlank() ? p.level().dimension().location().toString()
                                : NpcService.dimension(J.str(o, "world"));
                        label = J.str(quest, "name");
                    }
                    case "dock" -> { // le poste d'amarrage du joueur
                        net.minecraft.core.BlockPos b = com.dornetor.mod.intro.IntroArrival.postOf(p);
                        if (b == null) continue; // poste pas encore attribué
                        // +0.5 centres the mark on the block, and +1 puts it just above the post.
                        x = b.getX() + 0.5; z = b.getZ() + 0.5; y = b.getY() + 1;
                        dim = com.dornetor.mod.intro.IntroArrival.Q2.location().toString();
                        label = "Ton poste d'amarrage";
                    }
                    case "home" -> { // le logement du joueur
                        net.minecraft.core.BlockPos b = com.dornetor.mod.housing.Logements.doorOf(p);
                        if (b == null) continue;
                        x = b.getX() + 0.5; z = b.getZ() + 0.5; y = b.getY();
                        dim = com.dornetor.mod.housing.Logements.dimOf(p);
                        label = "Ta maison";
                    }
                    // Other objective types never produce a map mark.
                    default -> { continue; }
                }
                mark = new JsonObject();
                mark.addProperty("dim", dim == null ? "" : dim);
                mark.addProperty("x", x);
                mark.addProperty("z", z);
                if (!Double.isNaN(y)) mark.addProperty("y", y);
                mark.addProperty("label", label);
                mark.addProperty("text", label(o));
                break;
            }
        }
        // Rappel du logement tant que le joueur ne s'en est pas approché
        // (6 blocs) ; une fois atteint, le rappel s'éteint définitivement.
        net.minecraft.core.BlockPos home = com.dornetor.mod.housing.Logements.doorOf(p);
        if (home != null && !p.getPersistentData().getBoolean("dornetor_maison_vue")) {
            String hd = com.dornetor.mod.housing.Logements.dimOf(p);
            if (hd != null && hd.equals(p.level().dimension().location().toString())
                    && p.blockPosition().distSqr(home) <= 36) {
                p.getPersistentData().putBoolean("dornetor_maison_vue", true);
            } else if (mark == null) { // un objectif GPS a priorité sur le rappel du logement
                mark = new JsonObject();
                mark.addProperty("dim", hd == null ? "" : hd);
                mark.addProperty("x", home.getX() + 0.5);
                mark.addProperty("z", home.getZ() + 0.5);
                mark.addProperty("y", home.getY());
                mark.addProperty("label", "Ta maison");
                mark.addProperty("text", "Va voir ta maison");
            }
        }
        // The first call for a player session with no mark still sends an empty object, because no
        // earlier key exists for that session.
        String key = System.identityHashCode(p) + ":" + (mark == null ? "" : mark.toString());
        if (key.equals(lastMark.get(p.getUUID()))) return;
        lastMark.keySet().removeIf(u -> story.server.getPlayerList().getPlayer(u) == null);
        lastMark.put(p.getUUID(), key);
        story.send(p, "map.quest", mark == null ? new JsonObject() : mark);
    }

    // =========================================================================
    // Tick : localisation, auto-démarrage
    // =========================================================================

    public void tickPlayer(ServerPlayer p) {
        // Does nothing until the player's story state is loaded.
        PlayerStory ps = story.player(p);
        if (ps == null || !ps.loaded) return;
        // Alternance sur chaque seconde : marqueur carte, puis démarrage auto.
        if ((p.tickCount % 20) < 10) updateMapMark(p, ps);
        else autoStart(p, ps);
        // Avancement des objectifs basé sur le monde / les autres quêtes.
        for (Map.Entry<String, PlayerStory.QuestState> e : new ArrayList<>(ps.quests.entrySet())) {
            PlayerStory.QuestState st = e.getValue();
            if (!st.active()) continue;
            JsonObject quest = catalog().quest(e.getKey());
            if (quest == null) continue;
            boolean changed = false;
            // Each tick changes at most one objective per quest. After a change, the stage may
            // have moved and the list would be stale.
            for (JsonObject o : activeObjectives(st, quest)) {
                String type = J.str(o, "type");
                if ("collect".equals(type)) {
                    // The count is capped at the target and written whenever it differs, so
                    // progress also drops when items leave the inventory.
                    int have = Math.min(StoryItems.count(p, o), required(o, st));
                    if (have != st.progress(J.str(o, "id"))) { setProgress(p, ps, quest, st, o, have); changed = true; }
                } else if ("reach".equals(type) && atLocation(p, o) && conditions(p, ps, J.arr(o, "conditions"))) {
                    setProgress(p, ps, quest, st, o, 1); changed = true;
                } else if ("dock".equals(type) && nearOwnDock(p, J.num(o, "radius", 7))) {
                    setProgress(p, ps, quest, st, o, 1); changed = true;
                } else if ("home".equals(type)
                        && (com.dornetor.mod.housing.Logements.doorOf(p) == null
                            || nearOwnHome(p, J.num(o, "radius", 5)))) {
                    // Sans logement, l'objectif est validé d'office.
                    setProgress(p, ps, quest, st, o, 1); changed = true;
                } else if ("leave".equals(type) && awayFrom(p, o) && conditions(p, ps, J.arr(o, "conditions"))) {
                    setProgress(p, ps, quest, st, o, 1); changed = true; // a quitté les lieux
                } else if ("quest_done".equals(type)) {
                    PlayerStory.QuestState q = ps.quest(J.str(o, "quest"));
                    // Checks the other quest's status every tick; it completes once that quest has
                    // ever been completed and is not currently rerunning.
                    if (q != null && "completed".equals(q.status)) { setProgress(p, ps, quest, st, o, 1); changed = true; }
                }
                if (changed) break;
            }
        }
    }

    // =========================================================================
    // Événements monde
    // =========================================================================

    public void onKill(ServerPlayer killer, Entity victim) {
        // For each quest with an active run, the first matching kill objective gains 1; later kill
        // objectives of that quest wait for another kill.
        PlayerStory ps = story.player(killer);
        if (ps == null) return;
        for (Map.Entry<String, PlayerStory.QuestState> e : new ArrayList<>(ps.quests.entrySet())) {
            PlayerStory.QuestState st = e.getValue();
            if (!st.active()) continue;
            JsonObject quest = catalog().quest(e.getKey());
            if (quest == null) continue;
            for (JsonObject o : activeObjectives(st, quest)) {
                if (!"kill".equals(J.str(o, "type"))) continue;
                if (!killMatches(killer, victim, o)) continue;
                if (!conditions(killer, ps, J.arr(o, "conditions"))) continue;
                // One more than the stored count, clamped to the target by setProgressLocal.
                setProgress(killer, ps, quest, st, o, st.progress(J.str(o, "id")) + 1);
                break; // un objectif par kill
            }
        }
    }

    private static boolean killMatches(ServerPlayer killer, Entity victim, JsonObject o) {
        // onlyOwn requires the victim's recorded owner to be the killer.
        if (J.bool(o, "onlyOwn", false)) {
            if (!killer.getUUID().equals(StoryItems.mobOwner(victim))) return false;
        }
        String mob = J.str(o, "mob");
        // With a mob field, a typed mob is matched by its type, and an untyped one by its custom
        // name; a mob with neither fails.
        if (!mob.isBlank()) {
            // Mobs typés => filtre sur le type.
            String type = StoryItems.mobType(victim);
            if (type != null) return StoryItems.anyOf(mob, type);
            // Mobs renommés.
            net.minecraft.network.chat.Component name = victim.getCustomName();
            return name != null && StoryItems.customMobName(mob, name.getString());
        }
        // Without a mob field, matching falls back to the generic entity filter on the objective.
        return StoryItems.entityMatches(victim, o);
    }

    /** Avancement pour un type d'objectif (break/place/fish/breed/tame/craft/smelt…). */
    public void progress(ServerPlayer p, String type, java.util.function.Predicate<JsonObject> matches, int amount) {
        // Zero or negative amounts and players whose state is not yet loaded are ignored. The
        // matches predicate decides on each objective's own filters, such as block or item.
        PlayerStory ps = story.player(p);
        if (ps == null || !ps.loaded || amount <= 0) return;
        for (Map.Entry<String, PlayerStory.QuestState> e : new ArrayList<>(ps.quests.entrySet())) {
            PlayerStory.QuestState st = e.getValue();
            if (!st.active()) continue;
            JsonObject quest = catalog().quest(e.getKey());
            if (quest == null) continue;
            for (JsonObject o : activeObjectives(st, quest)) {
                if (!type.equals(J.str(o, "type"))) continue;
                if (!matches.test(o)) continue;
                if (!conditions(p, ps, J.arr(o, "conditions"))) continue;
                setProgress(p, ps, quest, st, o, st.progress(J.str(o, "id")) + amount);
                // Only the first matching objective of each quest takes the amount.
                break;
            }
        }
    }

    /** Événement nommé : incrémente les objectifs « custom » en écoute. */
    public void trigger(ServerPlayer p, String event, int amount) {
        // The event name must match exactly, case included. The result is clamped to 0 to target
        // by setProgressLocal.
        PlayerStory ps = story.player(p);
        if (ps == null) return;
        for (Map.Entry<String, PlayerStory.QuestState> e : new ArrayList<>(ps.quests.entrySet())) {
            PlayerStory.QuestState st = e.getValue();
            if (!st.active()) continue;
            JsonObject quest = catalog().quest(e.getKey());
            if (quest == null) continue;
            for (JsonObject o : activeObjectives(st, quest)) {
                if (!"custom".equals(J.str(o, "type"))) continue;
                if (!event.equals(J.str(o, "event"))) continue;
                setProgress(p, ps, quest, st, o, st.progress(J.str(o, "id")) + amount);
                break;
            }
        }
    }

    /** Objectifs « talk »/« deliver » en cours qui visent ce PNJ, avec l'id de leur quête. */
    public List<Map.Entry<String, JsonObject>> npcObjectives(PlayerStory ps, String npcId) {
        // Pairs each match with its quest id. In an ordered stage only the current objective can
        // appear.
        List<Map.Entry<String, JsonObject>> out = new ArrayList<>();
        for (Map.Entry<String, PlayerStory.QuestState> e : ps.quests.entrySet()) {
            if (!e.getValue().active()) continue;
            JsonObject quest = catalog().quest(e.getKey());
            if (quest == null) continue;
            for (JsonObject o : activeObjectives(e.getValue(), quest)) {
                String t = J.str(o, "type");
                if ((!"talk".equals(t) && !"deliver".equals(t)) || !npcId.equals(J.str(o, "npc"))) continue;
                out.add(Map.entry(e.getKey(), o));
            }
        }
        return out;
    }

    // =========================================================================
    // Récompenses
    // =========================================================================

    /** Accès public à la distribution des récompenses. */
    public void giveRewardsPublic(ServerPlayer p, java.util.List<JsonObject> rewards) {
        // Same distribution as on completion, including the chat line for each reward.
        giveRewards(p, rewards);
    }

    private void giveRewards(ServerPlayer p, List<JsonObject> rewards) {
        // Every reward amount is raised to at least 1. Each reward is followed by a chat line with
        // its label, even for unlock and cubee, which only log.
        for (JsonObject r : rewards) {
            int amount = Math.max(1, J.integer(r, "amount", 1));
            switch (J.str(r, "type")) {
                case "money" -> giveMoney(p, amount);
                case "xp" -> p.giveExperiencePoints(amount);
                case "item" -> { ItemStack s = StoryItems.stack(r, amount); if (s != null) StoryItems.give(p, s); }
                case "skill_xp" -> giveSkillXp(p, J.str(r, "skill"), amount);
                case "cubee" -> giveCubee(p, J.str(r, "cubee"), J.str(r, "rarity"));
                // Pas d'apparences en survie : l'identifiant est seulement consigné.
                case "unlock" -> StoryServer.LOG.warn(
                        "[Story] récompense « apparence » pas disponible en survie : {}", J.str(r, "item"));
                case "command" -> command(J.str(r, "command")
                        .replace("{player}", p.getGameProfile().getName()));
                default -> {}
            }
            msg(p, "§6  + §f" + rewardLabel(r));
        }
    }

    /** Crédite la bourse, joue son son et affiche le montant gagné. */
    private void giveMoney(ServerPlayer p, long amount) {
        // Zero or negative amounts do nothing, not even the sound or title.
        if (amount <= 0) return;
        SurviePocket.add(p.getUUID(), amount);
        SurviePocket.sound(p);
        IntroSequence.moneyTitle(p, "+" + amount + " pièces");
    }

    /** Cubee non disponible en survie : l'identifiant est seulement consigné. */
    private void giveCubee(ServerPlayer p, String cubeeId, String rarity) {
        if (!cubeeId.isBlank()) StoryServer.LOG.warn("[Story] récompense Cubee {} pas disponible en survie", cubeeId);
    }

    /** Ajoute de l'XP au métier nommé (sans tenir compte de la casse) ; métier inconnu consigné. */
    private void giveSkillXp(ServerPlayer p, String skill, long amount) {
        // The job id is compared without case, and only the first match receives the XP.
        for (SurvieJobs.Job job : SurvieJobs.Job.values()) {
            if (job.id.equalsIgnoreCase(skill)) { SurvieJobs.add(p, job, amount); return; }
        }
        StoryServer.LOG.warn("[Story] métier inconnu pour skill_xp : {}", skill);
    }

    // ---- libellés de récompense ---------------------------------------------

    public static String rewardLabel(JsonObject r) {
        // An explicit label wins. Otherwise the amount is at least 1. Example: money with amount
        // 50 gives "50 Coins", and an item reward names its item through StoryItems.pretty.
        String label = J.str(r, "label");
        if (!label.isBlank()) return label;
        int amount = Math.max(1, J.integer(r, "amount", 1));
        return switch (J.str(r, "type")) {
            case "money" -> amount + " Coins";
            case "xp" -> amount + " XP";
            case "item" -> amount + " × " + StoryItems.pretty(J.str(r, "item"));
            case "skill_xp" -> amount + " XP " + StoryItems.pretty(J.str(r, "skill"));
            // The cubee_ prefix is stripped before prettifying, and the rarity is added in
            // brackets only when present.
            case "cubee" -> "Cubee " + StoryItems.pretty(J.str(r, "cubee").replace("cubee_", ""))
                    + (J.str(r, "rarity").isBlank() ? "" : " (" + J.str(r, "rarity") + ")");
            case "unlock" -> "Apparence : " + StoryItems.pretty(J.str(r, "item"));
            default -> "Récompense spéciale";
        };
    }

    /** Icône affichée pour une récompense : l'item lui-même, un objet
     *  symbolique par type, sinon son « icon » (par défaut « minecraft:paper »). */
    public static String rewardIcon(JsonObject r) {
        // An item reward shows its own item id; types with no icon of their own use icon, or
        // minecraft:paper.
        return switch (J.str(r, "type")) {
            case "item" -> J.str(r, "item");
            case "money" -> "minecraft:gold_nugget";
            case "xp", "skill_xp" -> "minecraft:experience_bottle";
            case "cubee" -> "minecraft:heart_of_the_sea";
            case "unlock" -> "minecraft:armor_stand";
            default -> J.str(r, "icon", "minecraft:paper");
        };
    }

    /**
     * Serveur d'un objectif : son « server » explicite, sinon celui de son
     * PNJ, sinon, pour un objectif à coordonnées, celui du donneur de la quête.
     */
    public String objectiveServer(JsonObject quest, JsonObject o) {
        // An empty result means no server is named; the journal only shows a server when it
        // differs from this one.
        String server = J.str(o, "server");
        if (!server.isBlank()) return server;
        String npc = J.str(o, "npc");
        if (!npc.isBlank()) {
            // An NPC id missing from the catalog gives an empty server.
            JsonObject def = catalog().npc(npc);
            return def == null ? "" : J.str(def, "server");
        }
        // Coordinate objectives need both x and z, and take the server of the quest's giver when
        // that NPC is known.
        if (o.has("x") && o.has("z") && quest != null) {
            JsonObject giver = catalog().npc(J.str(quest, "giver"));
            if (giver != null) return J.str(giver, "server");
        }
        return "";
    }

    /** Libellé lisible d'un objectif. */
    public String label(JsonObject o) {
        // Uses required without the quest state, so the count shown in the label ignores _mul,
        // while the journal's max includes it. Example: kill with amount 3 gives "Vaincre 3 × "
        // followed by the mob or entity name.
        String l = J.str(o, "label");
        if (!l.isBlank()) return l;
        int n = required(o);
        return switch (J.str(o, "type")) {
            case "kill" -> "Vaincre " + n + " × " + (!J.str(o, "mob").isBlank()
                    ? StoryItems.customMobLabel(J.str(o, "mob"))
                    : J.str(o, "name").isBlank() ? StoryItems.pretty(J.str(o, "entity")) : J.str(o, "name"));
            case "break" -> "Récolter " + n + " × " + StoryItems.prettyList(J.str(o, "block"), "bloc");
            case "place" -> "Poser " + n + " × " + StoryItems.prettyList(J.str(o, "block"), "bloc");
            case "fish" -> "Pêcher " + n + " × " + StoryItems.prettyList(J.str(o, "item"), "prise");
            case "breed" -> "Faire se reproduire " + n + " × " + StoryItems.prettyList(J.str(o, "entity"), "animal");
            case "tame" -> "Apprivoiser " + n + " × " + StoryItems.prettyList(J.str(o, "entity"), "animal");
            case "craft" -> "Fabriquer " + n + " × " + StoryItems.prettyList(J.str(o, "item"), "objet");
            case "smelt" -> "Faire cuire " + n + " × " + StoryItems.prettyList(J.str(o, "item"), "objet");
            case "consume" -> "Consommer " + n + " × " + StoryItems.prettyList(J.str(o, "item"), "objet");
            case "enchant" -> "Enchanter " + n + " × " + StoryItems.prettyList(J.str(o, "item"), "objet");
            case "collect" -> "Récupérer " + n + " × " + StoryItems.label(o);
            case "deliver" -> "Remettre " + n + " × " + StoryItems.label(o) + " à " + catalog().npcName(J.str(o, "npc"));
            case "talk" -> "Parler à " + catalog().npcName(J.str(o, "npc"));
            case "reach" -> "Se rendre à destination";
            case "dock" -> "Aller à ton poste d'amarrage"; // validé près du poste
            case "home" -> "Aller voir ta maison"; // validé à la PORTE du logement
            case "quest_done" -> {
                JsonObject q = catalog().quest(J.str(o, "quest"));
                yield "Terminer « " + (q == null ? J.str(o, "quest") : J.str(q, "name")) + " »";
            }
            case "leave" -> J.str(o, "npc").isBlank() ? "Quitter les lieux"
                    : "Sortir de chez " + catalog().npcName(J.str(o, "npc"));
            // n above 1 gives a plural; nearDummy adds the dummy wording.
            case "cast_spell" -> "Lancer " + (n > 1 ? n + " sorts" : "un sort")
                    + (J.bool(o, "nearDummy", false) ? " près d'un mannequin" : "");
            default -> "Objectif";
        };
    }

    // =========================================================================
    // Notifications
    // =========================================================================

    /** kind = started / stage / objective / completed / failed */
    public void toast(ServerPlayer p, String kind, String title, String sub) {
        // A null subtitle is sent as an empty string.
        JsonObject o = new JsonObject();
        o.addProperty("kind", kind);
        o.addProperty("title", title);
        o.addProperty("sub", sub == null ? "" : sub);
        story.send(p, "quest.toast", o);
    }

    /** Marque les vues du joueur comme à renvoyer. */
    public void onStateChanged(ServerPlayer p) {
        // Only flags the views for resend.
        PlayerStory ps = story.player(p);
        if (ps != null) ps.markView();
    }

    // =========================================================================
    // Vues client (journal / marqueurs)
    // =========================================================================

    public JsonObject journal(ServerPlayer p, PlayerStory ps) {
        // Quests missing from the catalog or marked silent are left out. Every remaining quest
        // carries its status, any saga information, its current stage, its history and the visible
        // rewards.
        JsonObject out = new JsonObject();
        if (ps.tracked != null) out.addProperty("tracked", ps.tracked);
        if (ps.gps != null) out.addProperty("gps", ps.gps);
        JsonArray list = new JsonArray();
        for (Map.Entry<String, PlayerStory.QuestState> e : ps.quests.entrySet()) {
            JsonObject quest = catalog().quest(e.getKey());
            if (quest == null || silent(quest)) continue;
            PlayerStory.QuestState st = e.getValue();
            JsonObject q = new JsonObject();
            q.addProperty("id", e.getKey());
            q.addProperty("name", J.str(quest, "name", e.getKey()));
            q.addProperty("category", J.str(quest, "category", "side"));
            q.addProperty("status", st.status);
            q.addProperty("level", J.integer(quest, "level", 0));
            q.addProperty("summary", J.str(quest, "summary"));
            q.addProperty("giver", J.has(quest, "giver") ? catalog().npcName(J.str(quest, "giver")) : "");
            q.addProperty("canAbandon", J.bool(quest, "canAbandon", true));
            JsonObject saga = story.sagas().sagaOf(e.getKey());
            if (saga != null) {
                JsonObject sg = new JsonObject();
                sg.addProperty("name", J.str(saga, "name", J.str(saga, "id")));
                sg.addProperty("chapter", StorySagas.chapter(saga, e.getKey()) + 1);
                sg.addProperty("total", J.arr(saga, "quests").size());
                q.add("saga", sg);
            }
            JsonObject stage = StoryCatalog.stage(quest, st.stage);
            // Only an active run lists objectives. A finished or failed quest shows just the stage
            // it stopped on.
            if (st.active() && stage != null) {
                JsonObject s = new JsonObject();
                s.addProperty("title", J.str(stage, "title"));
                s.addProperty("description", J.str(stage, "description"));
                q.add("stage", s);
                JsonArray objs = new JsonArray();
                boolean ordered = J.bool(stage, "ordered", false);
                boolean blocked = false;
                for (JsonElement oe : J.arr(stage, "objectives")) {
                    JsonObject o = oe.getAsJsonObject();
                    // Objectif caché : montré seulement une fois atteint.
                    if (J.bool(o, "hidden", false) && st.progress(J.str(o, "id")) < required(o, st)) continue;
                    // In an ordered stage, everything after the first unfinished objective is
                    // hidden.
                    if (ordered && blocked) break; // étape ordonnée : rien après le premier objectif en cours
                    JsonObject jo = new JsonObject();
                    int req = required(o, st);
                    int cur = st.progress(J.str(o, "id"));
                    String hint = J.str(o, "conditionHint");
                    // The hint is added only when one is given, the objective is unfinished and
                    // its conditions currently fail. Example: "Parler à X  (hint)".
                    boolean blockedNow = !hint.isBlank() && cur < req && !conditions(p, ps, J.arr(o, "conditions"));
                    jo.addProperty("label", label(o) + (blockedNow ? "  (" + hint + ")" : ""));
                    jo.addProperty("cur", cur);
                    jo.addProperty("max", req);
                    jo.addProperty("done", cur >= req);
                    jo.addProperty("gps", J.bool(o, "gps", true));
                    String oServer = objectiveServer(quest, o);
                    if (!oServer.isBlank() && !oServer.equals(story.serverId())) jo.addProperty("server", oServer);
                    objs.add(jo);
                    if (cur < req) blocked = true;
                }
                q.add("objectives", objs);
            } else if (stage != null) {
                JsonObject s = new JsonObject();
                s.addProperty("title", J.str(stage, "title"));
                s.addProperty("description", J.str(stage, "description"));
                q.add("stage", s);
            }
            JsonArray hist = new JsonArray();
            for (String sid : st.history) {
                JsonObject hs = StoryCatalog.stage(quest, sid);
                if (hs == null) continue;
                JsonObject h = new JsonObject();
                h.addProperty("title", J.str(hs, "title"));
                h.addProperty("description", J.str(hs, "description"));
                hist.add(h);
            }
            q.add("history", hist);
            // An active run lists only the quest-level rewards. A finished or failed one adds the
            // rewards of the stage it ended on.
            q.add("rewards", rewardsView(quest, st.active() ? null : StoryCatalog.stage(quest, lastStage(st))));
            list.add(q);
        }
        out.add("quests", list);
        out.add("sagas", story.sagas().journalView(ps));
        return out;
    }

    /** Dernière étape traversée, sinon l'étape courante. */
    private static String lastStage(PlayerStory.QuestState st) {
        // After complete or fail, the last history entry is the final stage, so the ending rewards
        // can be rebuilt.
        return st.history.isEmpty() ? st.stage : st.history.get(st.history.size() - 1);
    }

    /** Récompenses visibles de la quête et de son étape finale. */
    public JsonArray rewardsView(JsonObject quest, JsonObject endingStage) {
        // Hidden rewards are skipped. The amount is only meaningful for items; other types carry
        // it in their label, so they report 1.
        JsonArray out = new JsonArray();
        List<JsonElement> all = new ArrayList<>();
        J.arr(quest, "rewards").forEach(all::add);
        if (endingStage != null) J.arr(endingStage, "rewards").forEach(all::add);
        for (JsonElement e : all) {
            JsonObject r = e.getAsJsonObject();
            if (J.bool(r, "hidden", false)) continue;
            JsonObject v = new JsonObject();
            v.addProperty("label", rewardLabel(r));
            v.addProperty("item", rewardIcon(r));
            v.addProperty("amount", "item".equals(J.str(r, "type")) ? Math.max(1, J.integer(r, "amount", 1)) : 1);
            out.add(v);
        }
        return out;
    }

    // =========================================================================
    // Marqueurs de PNJ pour le client
    // =========================================================================

    public JsonObject markers(ServerPlayer p, PlayerStory ps) {
        // First pass: NPCs with a talk objective, or a delivery whose items are already held,
        // become turnin; other deliveries become progress. Second pass: per catalog NPC, turnin
        // wins, then the best available quest it gives, then progress.
        JsonObject out = new JsonObject();
        Set<String> turnIn = new HashSet<>();
        Set<String> progress = new HashSet<>();
        for (Map.Entry<String, PlayerStory.QuestState> e : ps.quests.entrySet()) {
            if (!e.getValue().active()) continue;
            JsonObject quest = catalog().quest(e.getKey());
            if (quest == null || silent(quest)) continue;
            for (JsonObject o : activeObjectives(e.getValue(), quest)) {
                String npc = J.str(o, "npc");
                if (npc.isBlank()) continue;
                String type = J.str(o, "type");
                // À rendre : dialogue, ou livraison dont les objets sont déjà réunis.
                if ("talk".equals(type)
                        || ("deliver".equals(type) && StoryItems.count(p, o) >= required(o, e.getValue())))
                    turnIn.add(npc);
                else if ("deliver".equals(type)) progress.add(npc);
            }
        }
        for (String npcId : catalog().npcs().keySet()) {
            if (turnIn.contains(npcId)) { out.addProperty(npcId, "turnin"); continue; }
            String best = null;
            for (JsonObject q : catalog().questsGivenBy(npcId)) {
                // Availability is recomputed for every quest each NPC gives, each time markers are
                // built.
                if (availability(p, ps, q) != Availability.AVAILABLE) continue;
                String kind = "main".equals(J.str(q, "category")) ? "main"
                        : !"none".equals(J.str(q, "repeatable", "none")) ? "repeatable" : "available";
                // Priorité : main, puis available, puis repeatable.
                if (best != null && !"main".equals(kind) && (!"available".equals(kind) || !"repeatable".equals(best))) continue;
                best = kind;
            }
            // An NPC with nothing to offer and nothing to turn in gets no entry.
            if (best != null) out.addProperty(npcId, best);
            else if (progress.contains(npcId)) out.addProperty(npcId, "progress");
        }
        return out;
    }
}
