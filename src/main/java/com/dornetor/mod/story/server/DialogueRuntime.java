/*
 * Runs server-side NPC conversations for each player. An interaction or scripted scene creates a
 * Session keyed by player UUID, builds a hub of quest topics, and walks dialogue graphs node by
 * node, sending each node to the client as a dialogue.show message. Client picks come back through
 * onChoose, which rechecks conditions and typed answers, runs the choice's actions and follows its
 * next target; special targets such as @end, @hub, @topic:i and @dialogue:id move between hub,
 * topics and dialogues. A cinematic requested during a conversation either waits until the session
 * closes or, when resumable, suspends the session into the resuming map, which tick later
 * restores; tick also ends sessions whose player went offline or walked away.
 */
package com.dornetor.mod.story.server;

import com.dornetor.mod.cine.Cinematics;
import com.dornetor.mod.entity.npc.EstateAgentEntity;
import com.dornetor.mod.entity.npc.NpcRegistry;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

public final class DialogueRuntime {

    /**
     * Horizontal radius, in blocks, for registry-tracked NPCs that have no actor entity; it is
     * compared squared against x/z distance only, so height difference is ignored.
     */
    private static final double MAX_DISTANCE = 8.0;

    private final StoryServer story;

    /**
     * One open conversation per player UUID. Presence here is what inDialogue and busy test, and
     * removing the entry is how a conversation ends.
     */
    private final Map<UUID, Session> sessions = new HashMap<>();

    /**
     * Per-player conversation state. nodeId and shown must stay in step with the last node sent,
     * because onChoose looks the node up by nodeId and indexes into shown.
     */
    private static final class Session {
        /**
         * Cinematic started only once the session ends or the client closes it.
         */
        JsonObject pendingCinematic;
        /**
         * Cinematic that suspends the dialogue after the current node's or choice's actions, then
         * lets it resume at the recorded step.
         */
        JsonObject resumeCine;
        String npcId;
        JsonObject npc;

        List<JsonObject> hub = new ArrayList<>();

        JsonObject dialogue;
        String nodeId;

        /**
         * Raw choice objects in the order the client numbered them; only choices that were sent
         * are kept, locked-but-shown ones included.
         */
        final List<JsonObject> shown = new ArrayList<>();
        /**
         * Quest and objective completed when a talk objective's dialogue finishes, unless the
         * player left through a leave or decline choice.
         */
        String talkQuest;
        String talkObjective;
        /**
         * Set by a leave or decline choice so that completeTalk skips completing the talk
         * objective.
         */
        boolean leaving;
        /**
         * Entity playing the NPC in a scripted scene. When set, distance is measured to it and its
         * id is sent as the NPC entity.
         */
        Entity actor;
    }

    /**
     * Starts a scripted scene with an explicit actor entity. It refuses when the story isn't
     * loaded, the NPC or dialogue is unknown, or the player is busy. The requested node is used
     * only if it names a non-empty node of that dialogue; otherwise the dialogue's start is used.
     * Returns true once the session is stored, even if the dialogue then closes at once.
     */
    public boolean openScene(ServerPlayer p, String npcId, Entity actor, String dialogueId, String nodeId) {
        PlayerStory ps = story.player(p);
        JsonObject npc = story.catalog().npc(npcId);
        JsonObject dlg = story.catalog().dialogue(dialogueId);
        if (ps == null || !ps.loaded || npc == null || dlg == null || busy(p)) return false;

        Session s = new Session();
        s.npcId = npcId;
        s.npc = npc;
        s.actor = actor;
        // Stored before runDialogue, because goTo stops after a node's actions when the player has
        // no session.
        sessions.put(p.getUUID(), s);
        String start = nodeId != null && !nodeId.isBlank()
                && !J.obj(J.obj(dlg, "nodes"), nodeId).entrySet().isEmpty() ? nodeId : null;
        runDialogue(p, s, dlg, start);
        return true;
    }

    public DialogueRuntime(StoryServer story) {
        this.story = story;
    }

    private QuestEngine quests() {
        return story.quests();
    }

    /**
     * Entry point when a player interacts with an NPC. It does nothing if the story isn't loaded
     * or the NPC is unknown, and shows a busy or sleep bubble instead when the current schedule
     * slot is unavailable. Otherwise it opens a fresh session, replacing any earlier one for this
     * player, focuses the NPC on the player, and picks what to show: a direct objective, a lone
     * quest topic, the default dialogue, or the hub.
     */
    public void onNpcInteract(ServerPlayer p, String npcId) {
        PlayerStory ps = story.player(p);
        JsonObject npc = story.catalog().npc(npcId);
        if (ps == null || npc == null || !ps.loaded) return;
        if (unavailable(p, npcId, npc)) return;

        Session s = new Session();
        s.npcId = npcId;
        s.npc = npc;
        sessions.put(p.getUUID(), s);
        // 2400 is passed as the focus length; end and onClose release the focus by passing null
        // and 0.
        NpcRegistry.focus(npcId, p.getUUID(), 2400);

        JsonObject wave = new JsonObject();
        wave.addProperty("e", NpcRegistry.entityIdOf(npcId));
        story.send(p, "npc.wave", wave);

        s.hub = buildHub(p, ps, s);
        // The first objective topic whose objective is direct skips the hub. A quest with category
        // main passes true as the direct fallback, so its objectives open immediately unless they
        // set direct to false.
        for (JsonObject t : s.hub) {
            if (!"objective".equals(J.str(t, "topic"))) continue;
            JsonObject q = story.catalog().quest(J.str(t, "quest"));
            PlayerStory.QuestState qs = q == null ? null : ps.quest(J.str(q, "id"));
            JsonObject o2 = qs == null ? null : StoryCatalog.objective(StoryCatalog.stage(q, qs.stage),
                    J.str(t, "objective"));
            if (o2 == null || !J.bool(o2, "direct", "main".equals(J.str(q, "category")))) continue;
            enterTopic(p, s, t);
            return;
        }

        JsonObject def = story.catalog().dialogue(J.str(J.obj(npc, "interaction"), "dialogue"));
        // Counts every non-talk topic. Example: hub [offer] with no default dialogue enters the
        // offer directly; hub [talk] alone gives 0 and runs the default dialogue; hub [offer,
        // talk] gives 1 but a dialogue exists, so the hub is shown.
        long questTopics = s.hub.stream().filter(h -> !"talk".equals(J.str(h, "topic"))).count();
        if (questTopics == 1 && def == null) {
            enterTopic(p, s, s.hub.get(0));
        } else if (questTopics == 0 && def != null) {
            runDialogue(p, s, def, null);
        } else {
            showHub(p, s);
        }
    }

    /**
     * Returns true, after sending a bubble over the NPC with 3500 as its ms, when the slot
     * covering the current hour is marked unavailable. No matching slot never blocks the
     * interaction. Sleep mode uses the thought style and its own fallback text; {player} is
     * replaced in custom text.
     */
    private boolean unavailable(ServerPlayer p, String npcId, JsonObject npc) {
        JsonObject slot = activeSlot(npc, p.level().getDayTime());
        if (slot == null || J.bool(slot, "available", true)) return false;
        boolean sleep = "sleep".equals(J.str(slot, "mode"));
        String text = J.str(slot, "busyText");
        if (text.isBlank()) text = sleep ? "Zzz... (il dort profond\u00e9ment)"
                : "Pas maintenant, je suis occup\u00e9. Reviens plus tard !";
        JsonObject b = new JsonObject();
        b.addProperty("e", NpcRegistry.entityIdOf(npcId));
        b.addProperty("text", text.replace("{player}", p.getGameProfile().getName()));
        b.addProperty("ms", 3500);
        b.addProperty("style", sleep ? "thought" : "speech");
        story.send(p, "npc.bubble", b);
        return true;
    }

    /**
     * Maps world day time to a clock hour, with tick 0 as hour 6, 24000 ticks per day and 1000 per
     * hour. Example: dayTime 18000 gives 18 + 6 = 24, wrapped to hour 0. Slots are tested in order
     * and the first match wins.
     */
    public static JsonObject activeSlot(JsonObject npc, long dayTime) {
        int h = (int) ((dayTime % 24000L / 1000L + 6) % 24);
        for (JsonElement e : J.arr(J.obj(npc, "behavior"), "schedule")) {
            if (!e.isJsonObject()) continue;
            JsonObject s = e.getAsJsonObject();
            int from = J.integer(s, "from", 0) % 24;
            int to = J.integer(s, "to", 0) % 24;
            // A slot covers from (inclusive) to to (exclusive). When from is after to it wraps
            // past midnight, so 22 to 6 covers 22–23 and 0–5; from equal to to covers the whole
            // day.
            boolean in = from == to || (from < to ? h >= from && h < to : h >= from || h < to);
            if (in) return s;
        }
        return null;
    }

    private List<JsonObject> buildHub(ServerPlayer p, PlayerStory ps, Session s) {
        List<JsonObject> out = new ArrayList<>();

        for (Map.Entry<String, JsonObject> e : quests().npcObjectives(ps, s.npcId)) {
            JsonObject quest = story.catalog().quest(e.getKey());
            JsonObject t = topic("objective", J.str(quest, "name"), "turnin");
            t.addProperty("quest", e.getKey());
            t.addProperty("objective", J.str(e.getValue(), "id"));
            out.add(t);
        }

        for (JsonObject q : story.catalog().questsGivenBy(s.npcId)) {
            if (quests().availability(p, ps, q) != QuestEngine.Availability.AVAILABLE) continue;
            JsonObject t = topic("offer", J.str(q, "name"), "main".equals(J.str(q, "category")) ? "main" : "quest");
            t.addProperty("quest", J.str(q, "id"));
            out.add(t);
        }

        // At most one cooldown topic per saga, and only when this quest is on cooldown, the player
        // has no state for it, and time remains on the saga's cooldown.
        Set<String> sagasSeen = new HashSet<>();
        for (JsonObject q : story.catalog().questsGivenBy(s.npcId)) {
            JsonObject saga = story.sagas().sagaOf(J.str(q, "id"));
            if (saga == null || sagasSeen.contains(J.str(saga, "id"))) continue;
            if (quests().availability(p, ps, q) != QuestEngine.Availability.COOLDOWN
                    || ps.quest(J.str(q, "id")) != null
                    || story.sagas().cooldownLeft(ps, saga) <= 0) continue;
            sagasSeen.add(J.str(saga, "id"));
            JsonObject t = topic("cooldown", J.str(saga, "name", J.str(saga, "id")), "normal");
            t.addProperty("saga", J.str(saga, "id"));
            out.add(t);
        }

        // Quests already represented by an earlier topic get no extra info topic.
        Set<String> covered = new HashSet<>();
        out.forEach(t -> covered.add(J.str(t, "quest")));
        for (JsonObject q : story.catalog().questsGivenBy(s.npcId)) {
            String id = J.str(q, "id");
            PlayerStory.QuestState st = ps.quest(id);
            if (st == null || !st.active() || covered.contains(id)) continue;
            JsonObject t = topic("info", J.str(q, "name"), "normal");
            t.addProperty("quest", id);
            out.add(t);
        }

        // A talk topic appears only when the NPC's default dialogue exists, labelled by talkLabel
        // or Discuter.
        if (story.catalog().dialogue(J.str(J.obj(s.npc, "interaction"), "dialogue")) != null) {
            out.add(topic("talk", J.str(J.obj(s.npc, "interaction"), "talkLabel", "Discuter"), "normal"));
        }
        return out;
    }

    private static JsonObject topic(String kind, String label, String style) {
        JsonObject t = new JsonObject();
        t.addProperty("topic", kind);
        t.addProperty("label", label);
        t.addProperty("style", style);
        return t;
    }

    private void showHub(ServerPlayer p, Session s) {
        JsonObject it = J.obj(s.npc, "interaction");
        String greeting = J.str(it, "greeting");
        if (greeting.isBlank()) greeting = s.hub.isEmpty() ? "Bonne journ\u00e9e, {player}." : "Que puis-je faire pour toi, {player} ?";

        JsonObject node = new JsonObject();
        node.addProperty("text", greeting);
        JsonArray choices = new JsonArray();
        for (int i = 0; i < s.hub.size(); i++) {
            JsonObject t = s.hub.get(i);
            JsonObject c = new JsonObject();
            c.addProperty("text", J.str(t, "label"));
            c.addProperty("style", J.str(t, "style"));
            c.addProperty("next", "@topic:" + i);
            choices.add(c);
        }
        JsonObject bye = new JsonObject();
        bye.addProperty("text", "Au revoir.");
        bye.addProperty("style", "leave");
        bye.addProperty("next", "@end");
        choices.add(bye);
        node.add("choices", choices);
        runDialogue(p, s, synthetic(node), null);
    }

    /**
     * Dispatches on topic kind. An objective missing from the quest's current stage ends the
     * conversation; deliver objectives go through the item check and any other type is treated as
     * a talk objective. Cooldown topics show the saga's remaining-time text with a single leave
     * choice.
     */
    private void enterTopic(ServerPlayer p, Session s, JsonObject t) {
        PlayerStory ps = story.player(p);
        String questId = J.str(t, "quest");
        JsonObject quest = story.catalog().quest(questId);
        switch (J.str(t, "topic")) {
            case "objective" -> {
                PlayerStory.QuestState st = ps.quest(questId);
                JsonObject obj = st == null ? null
                        : StoryCatalog.objective(StoryCatalog.stage(quest, st.stage), J.str(t, "objective"));
                if (obj == null) { end(p); return; }
                if ("deliver".equals(J.str(obj, "type"))) deliverTopic(p, s, quest, st, obj);
                else talkTopic(p, s, quest, obj);
            }
            case "offer" -> offerTopic(p, s, quest);
            case "cooldown" -> {
                JsonObject saga = story.catalog().sagas().get(J.str(t, "saga"));
                JsonObject node = new JsonObject();
                node.addProperty("text", fill(p, s, story.sagas().cooldownText(saga,
                        story.sagas().cooldownLeft(ps, saga))));
                JsonArray choices = new JsonArray();
                JsonObject ok = new JsonObject();
                ok.addProperty("text", "Je reviendrai.");
                ok.addProperty("style", "leave");
                ok.addProperty("next", "@end");
                choices.add(ok);
                node.add("choices", choices);
                runDialogue(p, s, synthetic(node), null);
            }
            case "info" -> infoTopic(p, s, quest);
            case "talk" -> runDialogue(p, s, story.catalog().dialogue(J.str(J.obj(s.npc, "interaction"), "dialogue")), null);
            default -> end(p);
        }
    }

    private void talkTopic(ServerPlayer p, Session s, JsonObject quest, JsonObject obj) {
        s.talkQuest = J.str(quest, "id");
        s.talkObjective = J.str(obj, "id");
        s.leaving = false;
        JsonObject dlg = story.catalog().dialogue(J.str(obj, "dialogue"));
        if (dlg != null) {
            runDialogue(p, s, dlg, null);
            return;
        }

        JsonObject node = new JsonObject();
        String text = J.str(obj, "text");
        node.addProperty("text", text.isBlank() ? "Te voilà, {player}. J'attendais de tes nouvelles." : text);
        node.add("choices", new JsonArray());
        runDialogue(p, s, synthetic(node), null);
    }

    /**
     * Compares items held against the amount the objective requires. With enough, the node offers
     * a give choice carrying an internal _deliver action and then moves to the objective's
     * dialogue or back to the hub; the card says turnin only if this delivery would end the quest.
     * Example: need 5, have 3 shows a shortfall of 2 and 3/5, with only a leave choice to the hub.
     */
    private void deliverTopic(ServerPlayer p, Session s, JsonObject quest, PlayerStory.QuestState st, JsonObject obj) {
        int need = QuestEngine.required(obj, st);
        int have = StoryItems.count(p, obj);

        JsonObject node = new JsonObject();
        JsonArray choices = new JsonArray();
        boolean finishesQuest = finishesQuest(quest, st, obj);

        if (have >= need) {

            String text = J.str(obj, "text");
            node.addProperty("text", text.isBlank() ? "Tu as ce que je t'ai demandé ?" : text);
            node.addProperty("quest", J.str(quest, "id"));
            node.addProperty("questMode", finishesQuest ? "turnin" : "info");

            JsonObject give = new JsonObject();
            give.addProperty("text", "Remettre " + need + " × " + StoryItems.label(obj));
            give.addProperty("style", "accept");
            JsonArray acts = new JsonArray();
            JsonObject deliver = new JsonObject();
            // _deliver is intercepted in onChoose, which takes the items and completes the
            // objective before the whole action list goes to the quest engine.
            deliver.addProperty("type", "_deliver");
            deliver.addProperty("quest", J.str(quest, "id"));
            deliver.addProperty("objective", J.str(obj, "id"));
            acts.add(deliver);
            give.add("actions", acts);

            JsonObject dlg = story.catalog().dialogue(J.str(obj, "dialogue"));
            // The follow-up dialogue is referenced by id and looked up again when the target is
            // followed.
            give.addProperty("next", dlg != null ? "@dialogue:" + J.str(dlg, "id") : "@hub");
            choices.add(give);
            JsonObject later = new JsonObject();
            later.addProperty("text", "Plus tard.");
            later.addProperty("style", "leave");
            later.addProperty("next", "@hub");
            choices.add(later);
        } else {
            node.addProperty("text", "Il me faut encore " + (need - have) + " × " + StoryItems.label(obj)
                    + ". Reviens quand tu les auras (" + have + "/" + need + ").");
            JsonObject ok = new JsonObject();
            ok.addProperty("text", "Je m'en occupe.");
            ok.addProperty("style", "leave");
            ok.addProperty("next", "@hub");
            choices.add(ok);
        }
        node.add("choices", choices);
        runDialogue(p, s, synthetic(node), null);
    }

    /**
     * True when the current stage names no next stage and every other objective in it already has
     * its required progress, so completing obj would complete the quest. obj is skipped by
     * reference identity, not by id.
     */
    private boolean finishesQuest(JsonObject quest, PlayerStory.QuestState st, JsonObject obj) {
        JsonObject stage = StoryCatalog.stage(quest, st.stage);
        if (stage == null || !J.str(stage, "next").isBlank()) return false;
        for (JsonElement e : J.arr(stage, "objectives")) {
            JsonObject o = e.getAsJsonObject();
            if (o == obj) continue;
            if (st.progress(J.str(o, "id")) < QuestEngine.required(o, st)) return false;
        }
        return true;
    }

    /**
     * Uses the quest's offerDialogue when it exists. Otherwise it builds an offer node whose text
     * is the intro, falling back to the summary. Accept runs a start_quest action; both accept and
     * decline return to the hub, which is rebuilt so the quest's new state shows.
     */
    private void offerTopic(ServerPlayer p, Session s, JsonObject quest) {
        JsonObject dlg = story.catalog().dialogue(J.str(quest, "offerDialogue"));
        if (dlg != null) {
            runDialogue(p, s, dlg, null);
            return;
        }

        JsonObject node = new JsonObject();
        String intro = J.str(quest, "intro");
        node.addProperty("text", intro.isBlank() ? J.str(quest, "summary") : intro);
        node.addProperty("quest", J.str(quest, "id"));
        node.addProperty("questMode", "offer");

        JsonArray choices = new JsonArray();
        JsonObject accept = new JsonObject();
        accept.addProperty("text", "J'accepte.");
        accept.addProperty("style", "accept");
        JsonArray acts = new JsonArray();
        JsonObject start = new JsonObject();
        start.addProperty("type", "start_quest");
        start.addProperty("quest", J.str(quest, "id"));
        acts.add(start);
        accept.add("actions", acts);
        accept.addProperty("next", "@hub");
        choices.add(accept);
        JsonObject decline = new JsonObject();
        decline.addProperty("text", "Pas maintenant.");
        decline.addProperty("style", "decline");
        decline.addProperty("next", "@hub");
        choices.add(decline);
        node.add("choices", choices);
        runDialogue(p, s, synthetic(node), null);
    }

    /**
     * Reminder node for an active quest this NPC gave, with an info-mode quest card and a single
     * choice back to the hub.
     */
    private void infoTopic(ServerPlayer p, Session s, JsonObject quest) {
        JsonObject node = new JsonObject();
        String text = J.str(quest, "reminder");
        node.addProperty("text", text.isBlank() ? "Alors, tu avances ?" : text);
        node.addProperty("quest", J.str(quest, "id"));
        node.addProperty("questMode", "info");
        JsonArray choices = new JsonArray();
        JsonObject ok = new JsonObject();
        ok.addProperty("text", "J'y travaille.");
        ok.addProperty("style", "leave");
        ok.addProperty("next", "@hub");
        choices.add(ok);
        node.add("choices", choices);
        runDialogue(p, s, synthetic(node), null);
    }

    /**
     * Wraps one node into a dialogue whose start node is n. Generated screens then go through the
     * same runDialogue and goTo path as catalog dialogues, and onChoose can find the node again
     * through nodeId.
     */
    private static JsonObject synthetic(JsonObject node) {
        JsonObject d = new JsonObject();
        d.addProperty("id", "_synthetic");
        d.addProperty("start", "n");
        JsonObject nodes = new JsonObject();
        nodes.add("n", node);
        d.add("nodes", nodes);
        return d;
    }

    /**
     * Switches the session to a dialogue and enters the given node or the dialogue's start node; a
     * missing dialogue closes the conversation.
     */
    private void runDialogue(ServerPlayer p, Session s, JsonObject dialogue, String nodeId) {
        if (dialogue == null) { end(p); return; }
        s.dialogue = dialogue;
        goTo(p, s, nodeId != null ? nodeId : J.str(dialogue, "start"));
    }

    private void goTo(ServerPlayer p, Session s, String next) {
        if (next == null || next.isBlank()) { finish(p, s); return; }
        if ("@end".equals(next)) {
            completeTalk(p, s);
            end(p);
            return;
        }
        if ("@hub".equals(next)) {
            backToHub(p, s);
            return;
        }
        if (next.startsWith("@topic:")) {
            // 7 is the length of @topic:, so @topic:2 gives index 2; an out-of-range index closes
            // the conversation.
            int i = Integer.parseInt(next.substring(7));
            if (i >= 0 && i < s.hub.size()) enterTopic(p, s, s.hub.get(i));
            else end(p);
            return;
        }
        if (next.startsWith("@dialogue:")) {
            // 10 is the length of @dialogue:.
            runDialogue(p, s, story.catalog().dialogue(next.substring(10)), null);
            return;
        }

        JsonObject node = J.obj(J.obj(s.dialogue, "nodes"), next);
        if (node.entrySet().isEmpty()) { finish(p, s); return; }
        // Set before the actions run, so that onChoose and a resumed cinematic refer to this node.
        s.nodeId = next;
        quests().runActions(p, J.arr(node, "actions"));

        // Actions can close the conversation; if the session is gone the node is not sent.
        if (!sessions.containsKey(p.getUUID())) return;

        // A resumable cinematic queued for this session pauses after the node's actions. On resume
        // the node is only shown, since its actions already ran.
        if (s.resumeCine != null) {
            pauseForCinematic(p, s, next, true);
            return;
        }
        send(p, s, node);
    }

    /**
     * End of a dialogue branch: completes a pending talk objective, then returns to the hub or
     * closes.
     */
    private void finish(ServerPlayer p, Session s) {
        completeTalk(p, s);
        backToHub(p, s);
    }

    /**
     * Always clears the talk fields and the leaving flag. An objective is completed at most once
     * per talkTopic, and a leave in one branch does not carry into later ones.
     */
    private void completeTalk(ServerPlayer p, Session s) {
        if (s.talkQuest != null && !s.leaving) quests().completeObjective(p, s.talkQuest, s.talkObjective);
        s.talkQuest = null;
        s.talkObjective = null;
        s.leaving = false;
    }

    /**
     * Rebuilds the hub from current quest state and shows it only if an objective or offer topic
     * remains. With only info, cooldown or talk topics left, the conversation closes instead of
     * looping back.
     */
    private void backToHub(ServerPlayer p, Session s) {
        PlayerStory ps = story.player(p);
        if (ps == null) { end(p); return; }
        s.hub = buildHub(p, ps, s);

        boolean anyQuestTopic = s.hub.stream().anyMatch(h -> {
            String t = J.str(h, "topic");
            return "objective".equals(t) || "offer".equals(t);
        });
        if (!anyQuestTopic) {
            end(p);
            return;
        }
        showHub(p, s);
    }

    /**
     * Builds the dialogue.show payload for one node: the NPC block, the speaker, filled text,
     * visible choices and an optional quest card. It resets s.shown to exactly the choices sent,
     * in the order of their i values, which onChoose relies on.
     */
    private void send(ServerPlayer p, Session s, JsonObject node) {
        PlayerStory ps = story.player(p);
        JsonObject out = new JsonObject();

        JsonObject npc = new JsonObject();
        npc.addProperty("id", s.npcId);
        String speakerName = J.str(node, "speakerName").trim();
        String who = J.str(node, "speaker", "npc");
        // A speakerName on a line spoken by this NPC hides its identity: entity -1 and the filled
        // speakerName replace the NPC's entity id and name.
        boolean unknown = !speakerName.isEmpty() && ("npc".equals(who) || who.isBlank());
        npc.addProperty("entity", unknown ? -1
                : s.actor != null ? s.actor.getId() : NpcRegistry.entityIdOf(s.npcId));
        npc.addProperty("name", unknown ? fill(p, s, speakerName) : J.str(s.npc, "name"));
        out.add("npc", npc);

        String speaker = J.str(node, "speaker", "npc");
        // speaker is player, another NPC id, or npc or blank for this NPC. An id missing from the
        // catalog is shown as raw text but still gets the registry entity for that id.
        if ("player".equals(speaker)) {
            out.addProperty("speaker", p.getGameProfile().getName());
            out.addProperty("speakerIsPlayer", true);
        } else if (!"npc".equals(speaker) && !speaker.isBlank()) {
            JsonObject other = story.catalog().npc(speaker);
            out.addProperty("speaker", other != null ? J.str(other, "name") : speaker);
            if (other != null) out.addProperty("speakerTitle", J.str(other, "title"));
            out.addProperty("speakerEntity", NpcRegistry.entityIdOf(speaker));
        } else {
            out.addProperty("speaker", J.str(s.npc, "name"));
            out.addProperty("speakerTitle", J.str(s.npc, "title"));
        }

        // speakerName overrides any non-player speaker label and drops the title; an entity sent
        // for another NPC becomes -1.
        if (!speakerName.isEmpty() && !"player".equals(speaker)) {
            out.addProperty("speaker", fill(p, s, speakerName));
            out.remove("speakerTitle");
            if (out.has("speakerEntity")) out.addProperty("speakerEntity", -1);
        }

        out.addProperty("text", fill(p, s, J.str(node, "text")));
        if (J.bool(node, "thought", false)) out.addProperty("thought", true);

        s.shown.clear();
        JsonArray choices = new JsonArray();
        int idx = 0;
        for (JsonElement e : J.arr(node, "choices")) {
            JsonObject c = e.getAsJsonObject();
            // Choices failing their conditions are hidden unless showLocked is set, in which case
            // they are sent locked with a hint. i counts only sent choices, so it can differ from
            // the position in the node's choices array.
            boolean ok = quests().conditions(p, ps, J.arr(c, "conditions"));
            if (!ok && !J.bool(c, "showLocked", false)) continue;

            JsonObject v = new JsonObject();
            v.addProperty("i", idx++);
            v.addProperty("text", fill(p, s, J.str(c, "text")));
            v.addProperty("style", J.str(c, "style", "normal"));
            v.addProperty("locked", !ok);

            // Choices naming an item carry shop fields: price, subtitle, colour and an optional
            // label.
            if (!J.str(c, "item").isBlank()) {
                v.addProperty("item", J.str(c, "item"));
                v.addProperty("price", J.integer(c, "price", 0));
                v.addProperty("sub", fill(p, s, J.str(c, "sub")));
                v.addProperty("color", J.integer(c, "color", 0xF3E6CF));
                if (!J.str(c, "label").isBlank()) v.addProperty("label", fill(p, s, J.str(c, "label")));
            }
            if (!ok) v.addProperty("hint", J.str(c, "lockedHint", "Condition non remplie"));
            // Input choices ask the client for free text, checked by answerMatches when picked.
            if (J.bool(c, "input", false)) {
                v.addProperty("input", true);
                v.addProperty("placeholder", J.str(c, "placeholder", "Écris ta réponse…"));
            }
            choices.add(v);
            s.shown.add(c);
        }
        out.add("choices", choices);

        // A quest id on the node attaches a quest card, shaped by the node's questMode.
        String questId = J.str(node, "quest");
        JsonObject quest = story.catalog().quest(questId);
        if (quest != null) {
            out.add("quest", questCard(p, ps, quest, J.str(node, "questMode")));
        }
        story.send(p, "dialogue.show", out);
    }

    /**
     * Summarizes a quest for the card. Without an explicit mode it shows info for an active quest
     * and offer otherwise. Offer lists the first stage's objectives; info or turnin on an active
     * quest lists active objectives, with progress like (2/5) when more than one is required. Only
     * turnin passes the current stage to rewardsView.
     */
    private JsonObject questCard(ServerPlayer p, PlayerStory ps, JsonObject quest, String mode) {
        PlayerStory.QuestState st = ps.quest(J.str(quest, "id"));
        if (mode.isBlank()) mode = st != null && st.active() ? "info" : "offer";

        JsonObject card = new JsonObject();
        card.addProperty("name", J.str(quest, "name"));
        card.addProperty("category", J.str(quest, "category", "side"));
        card.addProperty("level", J.integer(quest, "level", 0));
        card.addProperty("summary", J.str(quest, "summary"));
        card.addProperty("mode", mode);
        JsonArray objs = new JsonArray();
        if ("offer".equals(mode)) {

            JsonObject first = StoryCatalog.firstStage(quest);
            for (JsonElement e : J.arr(first, "objectives")) objs.add(quests().label(e.getAsJsonObject()));
        } else if (st != null && st.active()) {
            for (JsonObject o : quests().activeObjectives(st, quest)) {
                int req = QuestEngine.required(o, st);
                objs.add(quests().label(o) + (req > 1
                        ? "  (" + st.progress(J.str(o, "id")) + "/" + req + ")" : ""));
            }
        }
        card.add("objectives", objs);

        JsonObject ending = st != null && st.active() && "turnin".equals(mode)
                ? StoryCatalog.stage(quest, st.stage) : null;
        card.add("rewards", quests().rewardsView(quest, ending));
        return card;
    }

    /**
     * Replaces {player} with the player's profile name and {npc} with this session's NPC name;
     * other placeholders stay as written.
     */
    private String fill(ServerPlayer p, Session s, String text) {
        return text.replace("{player}", p.getGameProfile().getName()).replace("{npc}", J.str(s.npc, "name"));
    }

    /**
     * Accepts a typed answer whose normalized form is within floor(tolerance × length) edits of
     * any normalized expected answer, with 0.20 passed as the fallback tolerance. Example:
     * expected Renard becomes RENARD (6 letters), allowing floor(1.2) = 1 edit, so renart matches
     * and ranart does not. An answer that normalizes to empty never matches.
     */
    static boolean answerMatches(JsonObject choice, String answer) {
        String got = normAnswer(answer);
        if (got.isEmpty()) return false;
        double tol = J.num(choice, "tolerance", 0.20);
        for (JsonElement e : J.arr(choice, "answers")) {
            String want = normAnswer(e.getAsString());
            if (want.isEmpty()) continue;
            if (levenshtein(got, want) <= Math.floor(tol * want.length())) return true;
        }
        return false;
    }

    /**
     * Decomposes accented letters and drops combining marks (é becomes E), uppercases with the
     * root locale, expands the Œ and Æ ligatures, then keeps only A–Z and digits, so spaces and
     * punctuation never cost edits. Null gives an empty string.
     */
    private static String normAnswer(String s) {
        if (s == null) return "";
        String n = Normalizer.normalize(s, Normalizer.Form.NFD)
                .replaceAll("\\p{M}", "");
        return n.toUpperCase(Locale.ROOT)
                .replace("Œ", "OE").replace("Æ", "AE")
                .replaceAll("[^A-Z0-9]", "");
    }

    /**
     * Edit distance with a single row: prev holds the previous row, and diag the up-left value
     * saved before it was overwritten. Each cell is the minimum of deletion, insertion, and
     * substitution or match; memory grows only with the length of b.
     */
    private static int levenshtein(String a, String b) {
        int[] prev = new int[b.length() + 1];
        for (int j = 0; j <= b.length(); j++) prev[j] = j;
        for (int i = 1; i <= a.length(); i++) {
            int diag = prev[0];
            prev[0] = i;
            for (int j = 1; j <= b.length(); j++) {
                int tmp = prev[j];
                prev[j] = Math.min(Math.min(prev[j] + 1, prev[j - 1] + 1),
                        diag + (a.charAt(i - 1) == b.charAt(j - 1) ? 0 : 1));
                diag = tmp;
            }
        }
        return prev[b.length()];
    }

    /**
     * Pick without typed text; an input choice then never matches, because an empty answer is
     * rejected.
     */
    public void onChoose(ServerPlayer p, int index) {
        onChoose(p, index, "");
    }

    /**
     * Handles a client pick. It is ignored without a session or dialogue, and the conversation
     * ends if the player is too far. A negative index means continue on a node with no choices and
     * is ignored when the node has choices. Non-negative indices refer to s.shown from the last
     * send.
     */
    public void onChoose(ServerPlayer p, int index, String answer) {
        Session s = sessions.get(p.getUUID());
        if (s == null || s.dialogue == null) return;
        if (tooFar(p, s)) { end(p); return; }
        JsonObject node = J.obj(J.obj(s.dialogue, "nodes"), s.nodeId);

        if (index < 0) {
            if (!J.arr(node, "choices").isEmpty()) return;
            goTo(p, s, J.str(node, "next"));
            return;
        }
        if (index >= s.shown.size()) return;
        JsonObject c = s.shown.get(index);

        // Conditions are rechecked at pick time, so locked choices, and choices whose conditions
        // changed since display, do nothing.
        if (!quests().conditions(p, story.player(p), J.arr(c, "conditions"))) return;

        // A wrong typed answer either re-sends the same node, which also rebuilds s.shown, or
        // follows wrongNext; the choice's actions do not run.
        if (J.bool(c, "input", false) && !answerMatches(c, answer)) {
            String wrong = J.str(c, "wrongNext");
            if (wrong.isBlank()) send(p, s, node);
            else goTo(p, s, wrong);
            return;
        }

        String style = J.str(c, "style");
        // Marked before the actions run, so that leaving through this choice does not complete a
        // talk objective.
        if ("leave".equals(style) || "decline".equals(style)) s.leaving = true;

        JsonArray actions = J.arr(c, "actions");
        for (JsonElement e : actions) {
            JsonObject a = e.getAsJsonObject();
            if ("_deliver".equals(J.str(a, "type"))) {
                deliver(p, J.str(a, "quest"), J.str(a, "objective"));
            }
        }
        quests().runActions(p, actions);

        if (!sessions.containsKey(p.getUUID())) return;

        // A resumable cinematic queued during the actions pauses the session first; on resume the
        // choice's next target is followed normally.
        if (s.resumeCine != null) {
            pauseForCinematic(p, s, J.str(c, "next"), false);
            return;
        }
        goTo(p, s, J.str(c, "next"));
    }

    /**
     * Takes the required items and completes the objective only if the quest is still active, the
     * objective still exists in its current stage, and the take succeeds.
     */
    private void deliver(ServerPlayer p, String questId, String objId) {
        PlayerStory ps = story.player(p);
        PlayerStory.QuestState st = ps == null ? null : ps.quest(questId);
        if (st == null || !st.active()) return;
        JsonObject obj = StoryCatalog.objective(
                StoryCatalog.stage(story.catalog().quest(questId), st.stage), objId);
        if (obj == null) return;
        if (StoryItems.take(p, obj, QuestEngine.required(obj, st)))
            quests().completeObjective(p, questId, objId);
    }

    /**
     * Builds a cinematic description from an action, targeting the player's position unless x, y
     * and z are given, and clamping duration into 3..20. During a conversation it is only queued:
     * resumable with an id becomes resumeCine, checked after actions; otherwise it becomes
     * pendingCinematic, played when the session ends or is closed. With no session it starts at
     * once.
     */
    public void playCinematic(ServerPlayer p, JsonObject action) {
        JsonObject c = new JsonObject();
        JsonArray target = new JsonArray();
        target.add(J.num(action, "x", p.getX()));
        target.add(J.num(action, "y", p.getY()));
        target.add(J.num(action, "z", p.getZ()));
        c.add("target", target);
        c.addProperty("title", J.str(action, "title"));
        c.addProperty("subtitle", J.str(action, "subtitle"));
        c.addProperty("text", J.str(action, "text").replace("{player}", p.getGameProfile().getName()));
        c.addProperty("duration", Math.max(3.0, Math.min(20.0, J.num(action, "duration", 8.0))));
        c.addProperty("cineId", J.str(action, "id"));
        for (String k : new String[]{"mode", "radius", "height", "sweep", "startAngle", "lookHeight"}) {
            if (action.has(k)) c.add(k, action.get(k));
        }
        Session s = sessions.get(p.getUUID());
        if (s != null) {
            c.addProperty("speaker", J.str(s.npc, "name"));

            if (J.bool(action, "resume", false) && !J.str(action, "id").isBlank()) {
                s.resumeCine = c;
            } else {
                s.pendingCinematic = c;
            }
        } else {
            startCinematic(p, c);
        }
    }

    /**
     * Only cinematics with a cineId can play; one without is logged as a warning with its title
     * and skipped.
     */
    private void startCinematic(ServerPlayer p, JsonObject c) {
        String id = J.str(c, "cineId");
        if (!id.isBlank()) {
            Cinematics.play(p, id, null, J.str(c, "speaker"));
            return;
        }
        StoryServer.LOG.warn("[Story] survol de zone pas encore disponible en survie ({}) : donne le nom d'une cinématique faite au bâton",
                J.str(c, "title"));
    }

    /**
     * Suspends the session: removes it from sessions, closes the client dialogue and plays the
     * cinematic with a callback that files a Resume, filed at once if play returns false. The same
     * Session object is kept, so dialogue, node and talk state survive the cinematic.
     */
    private void pauseForCinematic(ServerPlayer p, Session s, String next, boolean showOnly) {
        JsonObject c = s.resumeCine;
        s.resumeCine = null;
        sessions.remove(p.getUUID());
        story.send(p, "dialogue.close", new JsonObject());
        UUID u = p.getUUID();
        // The callback only records the resume; the dialogue restarts on the next tick rather than
        // inside the cinematic code.
        Runnable back = () -> resuming.put(u, new Resume(s, next, showOnly));
        if (!Cinematics.play(p, J.str(c, "cineId"), back, J.str(c, "speaker"))) back.run();
    }

    /**
     * Restores suspended sessions. The map is copied and cleared first, so a resume that
     * immediately pauses again files a new entry without being lost or handled twice in this pass.
     * Players no longer online are dropped.
     */
    private void resumeAfterCinematics() {
        if (resuming.isEmpty()) return;
        List<Map.Entry<UUID, Resume>> list = new ArrayList<>(resuming.entrySet());
        resuming.clear();
        for (Map.Entry<UUID, Resume> en : list) {
            ServerPlayer p = story.online(en.getKey());
            if (p == null) continue;
            Resume r = en.getValue();
            sessions.put(p.getUUID(), r.s());
            NpcRegistry.focus(r.s().npcId, p.getUUID(), 2400);
            // showOnly resumes on a node whose actions already ran, so it is re-sent without
            // running them; otherwise the stored target is followed.
            if (r.showOnly()) {
                JsonObject node = J.obj(J.obj(r.s().dialogue, "nodes"), r.next());
                if (node.entrySet().isEmpty()) finish(p, r.s());
                else send(p, r.s(), node);
            } else {
                goTo(p, r.s(), r.next());
            }
        }
    }

    private record Resume(Session s, String next, boolean showOnly) {}

    /**
     * Sessions waiting to restart after a cinematic; busy counts them, so no new scene opens
     * meanwhile.
     */
    private final Map<UUID, Resume> resuming = new HashMap<>();
    /**
     * Radius for scene actors, compared against full 3D squared distance.
     */
    private static final double SCENE_DISTANCE = 24.0;

    /**
     * Client-initiated close: drops the session and releases the NPC focus without sending
     * dialogue.close back, then plays any pending cinematic. A pending talk objective is not
     * completed.
     */
    public void onClose(ServerPlayer p) {
        Session s = sessions.remove(p.getUUID());
        if (s != null) {
            NpcRegistry.focus(s.npcId, null, 0);

            if (s.pendingCinematic != null) startCinematic(p, s.pendingCinematic);
        }
    }

    /**
     * Server-initiated close: releases the focus, always tells the client to close even with no
     * session, then plays any pending cinematic.
     */
    public void end(ServerPlayer p) {
        Session s = sessions.remove(p.getUUID());
        if (s != null) NpcRegistry.focus(s.npcId, null, 0);
        story.send(p, "dialogue.close", new JsonObject());

        if (s != null && s.pendingCinematic != null) startCinematic(p, s.pendingCinematic);
    }

    public boolean inDialogue(ServerPlayer p) {
        return sessions.containsKey(p.getUUID());
    }

    /**
     * Also true while the player waits to resume or is watching any cinematic, which is what
     * blocks openScene.
     */
    public boolean busy(ServerPlayer p) {
        return sessions.containsKey(p.getUUID()) || resuming.containsKey(p.getUUID())
                || Cinematics.playing(p);
    }

    /**
     * Resumes suspended sessions first, then walks a copy of the keys because end removes from
     * sessions. Sessions of offline players are removed without a close message or focus release.
     */
    public void tick() {
        resumeAfterCinematics();
        for (UUID id : new ArrayList<>(sessions.keySet())) {
            ServerPlayer p = story.online(id);
            if (p == null) { sessions.remove(id); continue; }
            if (tooFar(p, sessions.get(id))) end(p);
        }
    }

    /**
     * Three checks by session kind. An actor must still exist, be in the player's level and lie
     * within 24 blocks; an NPC with a proxy needs some EstateAgentEntity within 12 blocks of the
     * player's bounding box; otherwise the registry position must lie within 8 blocks
     * horizontally. An NPC with no known position never counts as too far.
     */
    private boolean tooFar(ServerPlayer p, Session s) {
        if (s.actor != null) {

            return s.actor.isRemoved() || s.actor.level() != p.level()
                    || p.distanceToSqr(s.actor) > SCENE_DISTANCE * SCENE_DISTANCE;
        }

        if (!J.str(s.npc, "proxy").isEmpty()) {
            return p.serverLevel().getEntitiesOfClass(EstateAgentEntity.class,
                    p.getBoundingBox().inflate(12.0)).isEmpty();
        }
        double[] pos = NpcRegistry.position(s.npcId);
        if (pos == null) return false;
        double dx = p.getX() - pos[0];
        double dz = p.getZ() - pos[2];
        return dx * dx + dz * dz > MAX_DISTANCE * MAX_DISTANCE;
    }
}
