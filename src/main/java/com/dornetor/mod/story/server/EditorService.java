/*
 * Keeps admins' live content editor panels in step with the story catalog. Edits go to the remote
 * web store, and local state changes only after the store confirms. Incoming editor messages are
 * routed by onMessage to save, delete, teleport, hand-item and quest-test handlers. Each write
 * follows the same order: an async HTTP call, then a hop back to the server thread, then a catalog
 * update, NPC registry sync, view invalidation, a reply and a refresh of every open panel.
 */
package com.dornetor.mod.story.server;

import com.dornetor.mod.entity.npc.NpcRegistry;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;
import java.util.regex.Pattern;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * Éditeur de contenu live pour les administrateurs. Toutes les modifications
 * passent par l'API web survie ; ici on maintient les vues locales cohérentes
 * une fois l'enregistrement confirmé.
 */
public final class EditorService {
    /**
     * Ids are 1 to 64 lowercase letters, digits, underscores or hyphens: "forge_master-2" passes,
     * while "Forge" or an empty string fails.
     */
    private static final Pattern ID = Pattern.compile("^[a-z0-9_-]{1,64}$");
    /**
     * Only these four document kinds can be saved, imported or deleted; any other kind is dropped.
     */
    private static final Set<String> KINDS = Set.of("npcs", "quests", "dialogues", "sagas");

    private final StoryServer story;
    /**
     * UUIDs of players whose editor panel is open; refreshAll resends data to them and drops those
     * no longer online.
     */
    private final Set<UUID> open = new HashSet<>();

    EditorService(StoryServer story) {
        this.story = story;
    }

    /**
     * The same permission-level-2 check gates opening the panel and every editor message.
     */
    public static boolean allowed(ServerPlayer p) {
        return p.hasPermissions(2);
    }

    /**
     * Registers the player before sending the data, so a refresh triggered by a concurrent save
     * also reaches this panel.
     */
    public void open(ServerPlayer p) {
        if (!allowed(p)) {
            QuestEngine.msg(p, "§cRéservé aux administrateurs.");
            return;
        }
        open.add(p.getUUID());
        story.send(p, "editor.open", new JsonObject());
        sendData(p);
    }

    /** Après un changement de catalogue : rafraîchit les panneaux ouverts. */
    public void refreshAll() {
        // Iterates over a copy because offline players are removed from the set inside the loop.
        for (UUID id : new HashSet<>(open)) {
            ServerPlayer p = story.online(id);
            if (p == null) {
                open.remove(id);
                continue;
            }
            sendData(p);
        }
    }

    /**
     * Sends a full snapshot, not a diff: server id, the player's current dimension, every loaded
     * level key and every NPC, quest and dialogue document in the catalog.
     */
    private void sendData(ServerPlayer p) {
        JsonObject o = new JsonObject();
        o.addProperty("server", story.serverId());
        o.addProperty("world", p.level().dimension().location().toString());
        JsonArray worlds = new JsonArray();
        for (ResourceKey<Level> k : story.server.levelKeys()) worlds.add(k.location().toString());
        o.add("worlds", worlds);
        JsonArray npcs = new JsonArray(), quests = new JsonArray(), dialogues = new JsonArray();
        story.catalog().npcs().values().forEach(npcs::add);
        story.catalog().quests().values().forEach(quests::add);
        story.catalog().dialogues().values().forEach(dialogues::add);
        o.add("npcs", npcs);
        o.add("quests", quests);
        o.add("dialogues", dialogues);
        // L'édition des routes (GPS) est désactivée sur la survie.
        o.addProperty("roadEditing", false);
        story.send(p, "editor.data", o);
    }

    public boolean onMessage(ServerPlayer p, String channel, JsonObject o) {
        // Returns false only for channels it does not own, so other handlers can take them; any
        // editor or roads message counts as consumed.
        if (!channel.startsWith("editor.") && !channel.equals("roads.cmd")) return false;
        // Unauthorised senders get no reply, yet the message is still reported as handled.
        if (!allowed(p)) return true;
        switch (channel) {
            case "editor.request" -> { open.add(p.getUUID()); sendData(p); }
            case "editor.closed" -> open.remove(p.getUUID());
            case "editor.save" -> save(p, J.str(o, "kind"), J.obj(o, "data"));
            case "editor.delete" -> delete(p, J.str(o, "kind"), J.str(o, "id"));
            case "editor.tp" -> teleportToNpc(p, J.str(o, "npc"));
            case "editor.hand" -> sendHandItem(p);
            case "editor.test" -> test(p, J.str(o, "quest"), J.str(o, "action"));
            case "roads.cmd" -> result(p, false, "Le réseau de routes (GPS) n'est pas encore sur la survie");
            default -> {}
        }
        return true;
    }

    /**
     * Validates the kind and id, fills NPC defaults, writes the document off-thread, then applies
     * it locally only if the store accepted it.
     */
    private void save(ServerPlayer p, String kind, JsonObject data) {
        String id = J.str(data, "id");
        // An unknown kind is ignored with no reply to the client.
        if (!KINDS.contains(kind)) return;
        if (!ID.matcher(id).matches()) {
            result(p, false, "Identifiant invalide (a-z, 0-9, _ et - uniquement)");
            return;
        }
        if ("npcs".equals(kind)) {
            // NPCs saved without a server or world are bound to this server and the editor's
            // current dimension, so modDefinition in NpcService will keep them here.
            if (!J.has(data, "server")) data.addProperty("server", story.serverId());
            if (!J.has(data, "world")) data.addProperty("world", p.level().dimension().location().toString());
        }
        // Serialised on the server thread before the async hop, so the HTTP body is fixed at this
        // point.
        String json = data.toString();
        CompletableFuture.supplyAsync(() -> StoryApi.putDoc(kind, id, json))
                .thenAccept(ok -> story.server.execute(() -> {
                    if (!ok) {
                        result(p, false, "Échec de l'enregistrement (API survie injoignable ?)");
                        return;
                    }
                    story.catalog().upsert(kind, data);
                    if ("npcs".equals(kind)) story.npcs().push(data);
                    markAllViews();
                    result(p, true, "Enregistré : " + id);
                    refreshAll();
                }));
    }

    /** Import d'un document : même enregistrement web que l'éditeur.
     * Résultat livré via le callback, sans panneau d'éditeur requis. */
    public void importDoc(String kind, JsonObject data, Consumer<String> done) {
        // Same write path as save, but the outcome goes to the callback instead of a panel, and no
        // NPC server or world defaults are added; validation failures call the callback at once on
        // the caller's thread.
        String id = J.str(data, "id");
        if (!KINDS.contains(kind)) { done.accept("Type inconnu : " + kind + " (npcs, quests, dialogues, sagas)"); return; }
        if (!ID.matcher(id).matches()) { done.accept("Identifiant invalide : " + id); return; }
        String json = data.toString();
        CompletableFuture.supplyAsync(() -> StoryApi.putDoc(kind, id, json))
                .thenAccept(ok -> story.server.execute(() -> {
                    if (!ok) { done.accept("Échec de l'enregistrement de " + id + " (API survie injoignable ?)"); return; }
                    story.catalog().upsert(kind, data);
                    if ("npcs".equals(kind)) story.npcs().push(data);
                    markAllViews();
                    refreshAll();
                    done.accept("Enregistré : " + kind + " " + id);
                }));
    }

    /**
     * A blank id or unknown kind is silently ignored; on success the NPC is taken straight out of
     * NpcRegistry by id.
     */
    private void delete(ServerPlayer p, String kind, String id) {
        if (!KINDS.contains(kind) || id.isBlank()) return;
        CompletableFuture.supplyAsync(() -> StoryApi.deleteDoc(kind, id))
                .thenAccept(ok -> story.server.execute(() -> {
                    if (!ok) {
                        result(p, false, "Échec de la suppression");
                        return;
                    }
                    story.catalog().remove(kind, id);
                    if ("npcs".equals(kind)) NpcRegistry.remove(id);
                    markAllViews();
                    result(p, true, "Supprimé : " + id);
                    refreshAll();
                }));
    }

    /**
     * Flags every online player's story view as stale after any catalog change; players without a
     * PlayerStory are skipped.
     */
    private void markAllViews() {
        for (ServerPlayer o : story.server.getPlayerList().getPlayers()) {
            PlayerStory ps = story.player(o);
            if (ps != null) ps.markView();
        }
    }

    /**
     * Requires both a live registry position and a catalog entry; the target level comes from the
     * NPC's world, so only dimensions on this server are reachable.
     */
    private void teleportToNpc(ServerPlayer p, String npcId) {
        double[] pos = NpcRegistry.position(npcId);
        // Le PNJ peut vivre dans un autre monde du MÊME serveur uniquement.
        JsonObject npc = story.catalog().npc(npcId);
        if (pos == null || npc == null) {
            result(p, false, "PNJ introuvable sur ce serveur");
            return;
        }
        // A missing world defaults to "world", which NpcService.dimension maps to the overworld.
        ServerLevel lv = story.server.getLevel(ResourceKey.create(Registries.DIMENSION,
                ResourceLocation.parse(NpcService.dimension(J.str(npc, "world", "world")))));
        // If the resolved dimension is not loaded, the coordinates are applied in the player's
        // current level instead.
        if (lv == null) lv = p.serverLevel();
        p.teleportTo(lv, pos[0], pos[1], pos[2], p.getYRot(), p.getXRot());
    }

    /**
     * Replies on the shared result channel with a hand flag; item id and amount are left out when
     * the main hand is empty.
     */
    private void sendHandItem(ServerPlayer p) {
        ItemStack hand = p.getMainHandItem();
        JsonObject o = new JsonObject();
        o.addProperty("ok", true);
        o.addProperty("hand", true);
        if (!hand.isEmpty()) {
            o.addProperty("item", BuiltInRegistries.ITEM.getKey(hand.getItem()).toString());
            o.addProperty("amount", hand.getCount());
        }
        story.send(p, "editor.result", o);
    }

    /**
     * Runs quest lifecycle actions on the admin themself for testing; unknown actions are ignored.
     */
    private void test(ServerPlayer p, String questId, String action) {
        switch (action) {
            // The reported ok flag is whatever the quest engine's start returns.
            case "start" -> result(p, story.quests().start(p, questId, true), "Quête lancée (test)");
            case "complete" -> {
                story.quests().complete(p, questId, null);
                result(p, true, "Quête terminée (test)");
            }
            case "reset" -> {
                PlayerStory ps = story.player(p);
                if (ps != null) {
                    // Progress is deleted first, then onStateChanged lets the quest engine react
                    // to the new state; the confirmation is sent even when the player has no
                    // PlayerStory.
                    ps.deleteQuest(questId);
                    story.quests().onStateChanged(p);
                }
                result(p, true, "Progression réinitialisée pour " + questId);
            }
            default -> {}
        }
    }

    /**
     * Common reply shape for editor actions: an ok flag plus a human-readable message.
     */
    private void result(ServerPlayer p, boolean ok, String message) {
        JsonObject o = new JsonObject();
        o.addProperty("ok", ok);
        o.addProperty("message", message);
        story.send(p, "editor.result", o);
    }
}
