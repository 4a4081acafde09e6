/*
 * Chains briefings into sagas that lock each chapter until the one before it is completed, and
 * applies a per-saga failure policy. All per-player saga state is kept as strings in the player's
 * flag table under prefixed keys: a cooldown end time, a fail counter and a completion marker,
 * each followed by the saga id. QuestEngine asks availability before offering a quest, and calls
 * onFailed or onCompleted afterwards. onFailed erases chapter progress, sets a cooldown and
 * notifies the player, while onCompleted pays the saga rewards once after the final chapter.
 * journalView rebuilds the same state as JSON for the journal.
 */
package com.dornetor.mod.story.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.level.ServerPlayer;

/**
 * Sagas de briefings : chaînes de brèves avec verrouillage séquentiel par joueur
 * (chapitre N+1 verrouillé tant que N n'est pas terminé), politique d'échec
 * configurable (on remonte quelques chapitres en arrière ou on repart du début — par
 * défaut du début) et cooldown avant de réessayer (avec annonce de temps restant).
 * Réussir la dernière brève déclenche la récompense de saga.
 */
public final class StorySagas {
    /** Marqueurs dans la table de flags du joueur. */
    static final String CD = "_saga_cd:";   // date (ms) jusqu'à laquelle on n'a pas le droit
    /**
     * Holds a decimal count of failures, which is parsed leniently.
     */
    static final String FAILS = "_saga_fails:"; // compteur d'échecs
    /**
     * Holds the completion time; the key's presence alone blocks a second reward.
     */
    static final String DONE = "_saga_done:";   // saga terminée (une fois)

    private final StoryServer story;

    public StorySagas(StoryServer story) {
        this.story = story;
    }

    /** Définition de saga contenant ce briefing, ou null s'il n'est pas en saga. */
    public JsonObject sagaOf(String questId) {
        // This is a linear scan over every saga; if a quest is listed in several sagas, the first
        // one iterated wins.
        if (questId == null) return null;
        for (JsonObject s : story.catalog().sagas().values())
            for (JsonElement e : J.arr(s, "quests"))
                if (questId.equals(e.getAsString())) return s;
        return null;
    }

    /** Index du briefing dans sa saga. */
    public static int chapter(JsonObject saga, String questId) {
        // Returns -1 when the quest is not in the list; callers then skip chapter locking and
        // erasure.
        JsonArray qs = J.arr(saga, "quests");
        for (int i = 0; i < qs.size(); i++)
            if (questId.equals(qs.get(i).getAsString())) return i;
        return -1;
    }

    /** Millisecondes restantes de cooldown (0 si libre). */
    public long cooldownLeft(PlayerStory ps, JsonObject saga) {
        // The flag stores an absolute end time in epoch milliseconds, so the remaining time is
        // derived on each call. A missing or unparsable value counts as no cooldown.
        String v = ps.flags.get(CD + J.str(saga, "id"));
        if (v == null) return 0;
        try {
            return Math.max(0, Long.parseLong(v) - System.currentTimeMillis());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Disponibilité d'un briefing de saga pour ce joueur : {@link QuestEngine.Availability#COOLDOWN}
     * pendant l'attente suite à un échec, {@code LOCKED} si une brève précédente manque, {@code null}
     * s'il est accessible (ou s'il n'est pas en saga → règles classiques).
     */
    public QuestEngine.Availability availability(PlayerStory ps, JsonObject quest) {
        JsonObject saga = sagaOf(J.str(quest, "id"));
        if (saga == null) return null;
        // The cooldown is checked before chapter locking, so a saga in cooldown reports COOLDOWN
        // even for chapters that are otherwise unlocked.
        if (cooldownLeft(ps, saga) > 0) return QuestEngine.Availability.COOLDOWN;
        int i = chapter(saga, J.str(quest, "id"));
        // Chapter 0 is never locked. Any later chapter needs the immediately preceding quest to
        // exist with status "completed".
        if (i > 0) {
            PlayerStory.QuestState prev =
                    ps.quest(J.arr(saga, "quests").get(i - 1).getAsString());
            if (prev == null || !"completed".equals(prev.status))
                return QuestEngine.Availability.LOCKED;
        }
        return null;
    }

    /** Appelé quand une brève est ratée dans une saga → retour chapitre + cooldown. */
    public void onFailed(ServerPlayer p, String questId) {
        JsonObject saga = sagaOf(questId);
        PlayerStory ps = story.player(p);
        if (saga == null || ps == null) return;
        // The mode defaults to "restart". Any value other than "none" or "back" behaves as
        // restart.
        String mode = J.str(saga, "onFail", "restart"); // restart | back | none
        if ("none".equals(mode)) return;
        String sid = J.str(saga, "id");
        int i = chapter(saga, questId);
        // For "back", negative backSteps are treated as 0 and the result is clamped at chapter 0:
        // failing chapter 4 with backSteps 2 gives from = 2. Restart always uses 0.
        int from = "back".equals(mode) ? Math.max(0, i - Math.max(0, J.integer(saga, "backSteps", 1))) : 0;
        // Efface le parcours depuis le chapitre de retour jusqu'à l'échec inclus.
        JsonArray qs = J.arr(saga, "quests");
        // Deletes the quests from the target chapter up to the failed one inclusive; in the
        // example above, chapters 2, 3 and 4.
        for (int k = from; k <= i && k < qs.size(); k++) {
            ps.deleteQuest(qs.get(k).getAsString());
        }
        // Cooldown avant de pouvoir retenter.
        double hours = Math.max(0, J.num(saga, "cooldownHours", 24));
        if (hours > 0)
            ps.flags.put(CD + sid, String.valueOf(System.currentTimeMillis()
                    + (long) (hours * 3_600_000L)));
        // The stored counter is incremented, and an unparsable value restarts it at 1.
        int fails = 1;
        try {
            fails += Integer.parseInt(ps.flags.getOrDefault(FAILS + sid, "0"));
        } catch (NumberFormatException ignored) {}
        ps.flags.put(FAILS + sid, String.valueOf(fails));
        // Marks the player data as changed after the flag edits above.
        ps.markMeta();
        String name = J.str(saga, "name", sid);
        // Chapter numbers shown to the player are 1-based, so from = 2 reads "au chapitre 3".
        String chapterName = from == 0 ? "au tout début" : "au chapitre " + (from + 1);
        String text = J.str(saga, "failText");
        if (text.isBlank())
            text = "Mauvais choix... La saga « " + name + " » reprend " + chapterName + ".";
        QuestEngine.msg(p, "§c» §7" + text.replace("{player}", p.getGameProfile().getName()));
        if (hours > 0)
            QuestEngine.msg(p, "§c» §7Tu pourras retenter dans §f"
                    + formatDuration((long) (hours * 3_600_000L)) + "§7.");
        story.quests().toast(p, "failed", name, "Saga interrompue — retour " + chapterName);
        // Sent after the quest deletions so that listeners see the rolled-back state.
        story.quests().onStateChanged(p);
    }

    /** Appelé quand un briefing est réussi : si c'était le dernier → saga accomplie (une fois). */
    public void onCompleted(ServerPlayer p, String questId) {
        JsonObject saga = sagaOf(questId);
        PlayerStory ps = story.player(p);
        if (saga == null || ps == null) return;
        JsonArray qs = J.arr(saga, "quests");
        // Only completing the last listed quest counts; earlier chapters only unlock the next one
        // through availability.
        if (qs.isEmpty() || !questId.equals(qs.get(qs.size() - 1).getAsString())) return;
        String sid = J.str(saga, "id");
        // Completion is recorded before the rewards are given, so a second call with the same
        // quest returns here without rewarding again.
        if (ps.flags.containsKey(DONE + sid)) return; // déjà récompensée
        ps.flags.put(DONE + sid, PlayerStory.now());
        ps.markMeta();
        List<JsonObject> rewards = new ArrayList<>();
        for (JsonElement e : J.arr(saga, "rewards")) rewards.add(e.getAsJsonObject());
        QuestEngine.msg(p, "§6» §eSaga accomplie : §f" + J.str(saga, "name", sid));
        story.quests().giveRewardsPublic(p, rewards);
        story.quests().toast(p, "saga", J.str(saga, "name", sid), "Saga accomplie !");
    }

    /** Texte de garde envoyé à un joueur en cooldown qui veut retenter (avec temps restant). */
    public String cooldownText(JsonObject saga, long leftMs) {
        // Only {time} is replaced here; any {player} placeholder is left in the returned text.
        String t = J.str(saga, "cooldownText");
        if (t.isBlank())
            t = "Tu as échoué, {player}... Laisse les choses se tasser. Reviens me voir dans {time}.";
        return t.replace("{time}", formatDuration(leftMs));
    }

    /** Vue journal des sagas engagées par ce joueur. */
    public JsonArray journalView(PlayerStory ps) {
        JsonArray out = new JsonArray();
        for (JsonObject saga : story.catalog().sagas().values()) {
            String sid = J.str(saga, "id");
            JsonArray qs = J.arr(saga, "quests");
            // Progression : plus haut chapitre atteint (a au moins commencé).
            int reached = -1;
            for (int i = 0; i < qs.size(); i++)
                if (ps.quest(qs.get(i).getAsString()) != null) reached = i;
            long cd = cooldownLeft(ps, saga);
            boolean done = ps.flags.containsKey(DONE + sid);
            // Sagas with no records, no active cooldown, no completion and no fail counter are
            // omitted, so a saga stays listed after a restart has erased all its chapters.
            if (reached < 0 && cd <= 0 && !done
                    && !ps.flags.containsKey(FAILS + sid)) continue; // saga jamais entamée
            JsonObject s = new JsonObject();
            s.addProperty("id", sid);
            s.addProperty("name", J.str(saga, "name", sid));
            // The chapter is reported 1-based, so 0 means the saga is listed but no chapter is
            // currently recorded.
            s.addProperty("chapter", reached + 1);
            s.addProperty("total", qs.size());
            s.addProperty("done", done);
            if (cd > 0) s.addProperty("cooldown", formatDuration(cd));
            s.addProperty("fails", parse(ps.flags.get(FAILS + sid)));
            out.add(s);
        }
        return out;
    }

    /**
     * Returns 0 for a missing or malformed counter instead of throwing.
     */
    private static int parse(String v) {
        try {
            return v == null ? 0 : Integer.parseInt(v);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** «2 j 3 h», «3 h 20 min» ou «20 min» selon la durée restante. */
    public static String formatDuration(long ms) {
        // Milliseconds are rounded up to whole minutes with a floor of 1: 90 000 ms gives 2 min
        // and 0 ms gives 1 min. 3 060 minutes gives d = 2, h = 3 and m = 0, which is shown as "2 j
        // 3 h". With days present the minutes are dropped.
        long min = Math.max(1, (ms + 59_999) / 60_000);
        long d = min / (60 * 24);
        long h = (min % (60 * 24)) / 60;
        long m = min % 60;
        if (d > 0) return d + " j" + (h > 0 ? " " + h + " h" : "");
        if (h > 0) return h + " h" + (m > 0 ? " " + m + " min" : "");
        return m + " min";
    }
}
