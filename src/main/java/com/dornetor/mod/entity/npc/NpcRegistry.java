/*
 * Holds the server's NPC definitions by id and keeps one live FoxNpcEntity per definition,
 * remembering its UUID in ENTITIES. sync replaces the whole set, and upsert and remove change one
 * entry. onServerTick spawns missing entities in loaded chunks, shows speech bubbles and
 * periodically discards duplicates. HIDDEN hides an NPC for everyone, while HIDDEN_FOR hides it
 * per player and re-runs tracking through NpcTracking. Clicks and attacks on an NPC are debounced
 * and offered to the intro and scene handlers, then forwarded to the bridge as "npc.interact".
 */
package com.dornetor.mod.entity.npc;

import com.dornetor.mod.FoxEntities;
import com.dornetor.mod.bridge.ServerBridge;
import com.dornetor.mod.story.StoryNet;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

public final class NpcRegistry {

    /**
     * Definitions by NPC id; ticks, the map, lookups and hiding all read from here.
     */
    private static final Map<String, NpcDefinition> DEFS = new ConcurrentHashMap<>();
    /**
     * UUID of the live entity spawned for each id. An entry can outlive its entity, so entity()
     * always checks the levels again.
     */
    private static final Map<String, java.util.UUID> ENTITIES = new ConcurrentHashMap<>();
    /**
     * Wall-clock millisecond time of each NPC's last bubble, by id.
     */
    private static final Map<String, Long> BUBBLE_COOLDOWN = new ConcurrentHashMap<>();
    /**
     * Wall-clock millisecond time of each player's last accepted NPC interaction, used for the 350
     * ms debounce.
     */
    private static final Map<java.util.UUID, Long> INTERACT_DEBOUNCE = new ConcurrentHashMap<>();

    private static final long BUBBLE_COOLDOWN_MS = 12_000L;

    private NpcRegistry() {
    }


    /**
     * Replaces the whole definition set from a JSON array. Each valid entry is upserted, every
     * known id absent from the array is removed, then stray entities are swept. An entry that
     * throws while parsing is logged and skipped, so it adds no id to keep, and an existing
     * definition it was meant to update is removed too. A top-level value that is not an array
     * throws before anything changes.
     */
    public static void sync(String jsonArray) {
        JsonArray arr = JsonParser.parseString(jsonArray).getAsJsonArray();
        Set<String> keep = new java.util.HashSet<>();
        for (JsonElement el : arr) {
            try {
                NpcDefinition def = NpcDefinition.parse(el.getAsJsonObject());
                if (def.id == null) {
                    continue;
                }
                keep.add(def.id);
                upsert(def);
            } catch (Exception ex) {
                System.out.println("[DorneTorMod/NpcRegistry] définition invalide ignorée : " + ex);
            }
        }
        for (String id : new ArrayList<>(DEFS.keySet())) {
            if (!keep.contains(id)) {
                remove(id);
            }
        }
        sweepOrphans(keep);
    }


    /**
     * Discards every live FoxNpcEntity in any level whose id is not in keep, which also catches
     * entities not registered in ENTITIES. Empty ids and ids starting "cine_" or ending "_intro"
     * or "_scene" are left alone, the same set sweepDuplicates skips.
     */
    private static void sweepOrphans(java.util.Set<String> keep) {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) {
            return;
        }
        for (ServerLevel level : server.getAllLevels()) {
            java.util.List<net.minecraft.world.entity.Entity> all = new ArrayList<>();
            level.getAllEntities().forEach(all::add);
            for (net.minecraft.world.entity.Entity e : all) {
                if (!(e instanceof com.dornetor.mod.entity.npc.FoxNpcEntity npc) || e.isRemoved()) {
                    continue;
                }
                String id = npc.getNpcId();
                if (id.isEmpty()
                        || id.startsWith("cine_")
                        || id.endsWith("_intro")
                        || id.endsWith("_scene")
                        || keep.contains(id)) {
                    continue;
                }
                npc.discard();
            }
        }
    }

    public static void upsert(String json) {
        upsert(NpcDefinition.parse(json));
    }

    /**
     * Stores the definition and brings its live entity in line. With no entity yet, it spawns one
     * right away through tickDefinition when a server is running. A change of dimension, position
     * or yaw counts as moved, and a first upsert with an existing entity always does. Within the
     * same dimension the entity is teleported and its navigation stopped. A move to another
     * dimension discards it and forgets its UUID, so a later tick spawns it in the new level.
     */
    private static void upsert(NpcDefinition def) {
        NpcDefinition old = DEFS.put(def.id, def);
        FoxNpcEntity entity = entity(def.id);
        if (entity == null) {
            MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
            if (server != null) {
                tickDefinition(server, def);
            }
            return;
        }
        boolean moved = old == null
                || !old.dimension.equals(def.dimension)
                || old.x != def.x || old.y != def.y || old.z != def.z
                || old.yaw != def.yaw;
        if (moved && entity.level().dimension().location().toString().equals(def.dimension)) {
            entity.moveTo(def.x, def.y, def.z, def.yaw, 0f);
            entity.setYHeadRot(def.yaw);
            entity.setYBodyRot(def.yaw);
            entity.getNavigation().stop();
        } else if (moved) {
            entity.discard();
            ENTITIES.remove(def.id);
            return;
        }
        entity.applyDefinition(def);
    }

    /**
     * Drops the definition and its registered entity, then scans all levels for any other entity
     * with the same id, so no copy survives the removal.
     */
    public static void remove(String id) {
        DEFS.remove(id);
        FoxNpcEntity entity = entity(id);
        if (entity != null) {
            entity.discard();
        }
        ENTITIES.remove(id);

        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) {
            return;
        }
        for (ServerLevel level : server.getAllLevels()) {
            java.util.List<net.minecraft.world.entity.Entity> all = new ArrayList<>();
            level.getAllEntities().forEach(all::add);
            for (net.minecraft.world.entity.Entity e : all) {
                if (e instanceof com.dornetor.mod.entity.npc.FoxNpcEntity npc
                        && !npc.isRemoved() && id.equals(npc.getNpcId())) {
                    npc.discard();
                }
            }
        }
    }

    public static void clear() {
        // Iterates over a copy of the keys because remove changes DEFS.
        for (String id : new ArrayList<>(DEFS.keySet())) {
            remove(id);
        }
    }

    public static void focus(String id, java.util.UUID player, int ticks) {
        FoxNpcEntity entity = entity(id);
        if (entity != null) {
            entity.focus(player, ticks);
        }
    }

    /**
     * Matches regardless of accents and case: both sides are NFD-normalised, stripped of combining
     * marks and lowercased, so "Café" matches a name containing "cafe". Names are tried first,
     * then ids not ending in "_intro". Among several matches the first in map iteration order
     * wins, and that order is unspecified.
     */
    public static NpcDefinition findByName(String fragment) {
        String needle = java.text.Normalizer.normalize(fragment, java.text.Normalizer.Form.NFD)
                .replaceAll("\\p{M}", "").toLowerCase(java.util.Locale.ROOT);
        for (NpcDefinition def : DEFS.values()) {
            String name = java.text.Normalizer.normalize(def.name == null ? "" : def.name,
                            java.text.Normalizer.Form.NFD)
                    .replaceAll("\\p{M}", "").toLowerCase(java.util.Locale.ROOT);
            if (name.contains(needle)) {
                return def;
            }
        }
        // Second passage : correspondance sur l'identifiant, hors PNJ d'intro.
        for (NpcDefinition def : DEFS.values()) {
            if (def.id != null
                    && def.id.toLowerCase(java.util.Locale.ROOT).contains(needle)
                    && !def.id.endsWith("_intro")) {
                return def;
            }
        }
        return null;
    }

    /**
     * Each entry reads "name (id)", in map iteration order.
     */
    public static java.util.List<String> names() {
        java.util.List<String> out = new java.util.ArrayList<>();
        for (NpcDefinition def : DEFS.values()) {
            out.add(def.name + " (" + def.id + ")");
        }
        return out;
    }

    /**
     * Resolves a numeric network entity id by probing each level and returns the NPC id of any
     * FoxNpcEntity found, whether it is registered or not.
     */
    public static String idOfEntity(int entityId) {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) {
            return null;
        }
        for (ServerLevel level : server.getAllLevels()) {
            net.minecraft.world.entity.Entity e = level.getEntity(entityId);
            if (e instanceof FoxNpcEntity npc) {
                return npc.getNpcId();
            }
        }
        return null;
    }

    /**
     * The live entity's level wins over the definition, so a moved NPC reports where it really is;
     * the result is null only when the id is unknown.
     */
    public static String dimensionOf(String id) {
        FoxNpcEntity e = entity(id);
        if (e != null) {
            return e.level().dimension().location().toString();
        }
        NpcDefinition def = DEFS.get(id);
        return def == null ? null : def.dimension;
    }

    /**
     * Uses the same preference as dimensionOf: live coordinates, else the definition's home, else
     * null.
     */
    public static double[] position(String id) {
        FoxNpcEntity e = entity(id);
        if (e != null) {
            return new double[]{e.getX(), e.getY(), e.getZ()};
        }
        NpcDefinition def = DEFS.get(id);
        return def == null ? null : new double[]{def.x, def.y, def.z};
    }

    /**
     * Returns -1 when no live entity is found.
     */
    public static int entityIdOf(String id) {
        FoxNpcEntity e = entity(id);
        return e == null ? -1 : e.getId();
    }


    /**
     * Called just before spawning, so leftover entities with this id in that level do not end up
     * beside the new one.
     */
    private static void discardAllWithId(ServerLevel level, String id) {
        java.util.List<net.minecraft.world.entity.Entity> all = new ArrayList<>();
        level.getAllEntities().forEach(all::add);
        for (net.minecraft.world.entity.Entity e : all) {
            if (e instanceof FoxNpcEntity npc && !npc.isRemoved() && id.equals(npc.getNpcId())) {
                npc.discard();
            }
        }
    }


    /**
     * Keeps at most one live entity per NPC id across all levels. The entity whose UUID is
     * registered in ENTITIES always survives; if none is registered, the first one found does. For
     * example, unregistered A followed by registered B sends A to extras and keeps B, while
     * registered A followed by B keeps A. Discards happen after the scan, not while the levels are
     * being iterated.
     */
    private static void sweepDuplicates(MinecraftServer server) {
        java.util.Map<String, FoxNpcEntity> keepers = new java.util.HashMap<>();
        java.util.List<FoxNpcEntity> extras = new java.util.ArrayList<>();
        for (ServerLevel level : server.getAllLevels()) {
            for (net.minecraft.world.entity.Entity e : level.getAllEntities()) {
                if (!(e instanceof FoxNpcEntity npc) || e.isRemoved()) {
                    continue;
                }
                String id = npc.getNpcId();
                if (id.isEmpty() || id.startsWith("cine_") || id.endsWith("_intro") || id.endsWith("_scene")) {
                    continue;
                }
                java.util.UUID registered = ENTITIES.get(id);
                FoxNpcEntity current = keepers.get(id);
                if (current == null) {
                    keepers.put(id, npc);
                } else if (npc.getUUID().equals(registered)) {
                    extras.add(current);
                    keepers.put(id, npc);
                } else {
                    extras.add(npc);
                }
            }
        }
        for (FoxNpcEntity e : extras) {
            System.out.println("[DorneTorMod/NpcRegistry] doublon supprimé : " + e.getNpcId());
            e.discard();
        }
    }

    /**
     * Ids hidden for everyone: tickDefinition never spawns them and visibleDefinitions leaves them
     * off the map.
     */
    private static final java.util.Set<String> HIDDEN = ConcurrentHashMap.newKeySet();

    /**
     * Hiding discards the live entity and forgets its UUID. Unhiding only clears the flag, and a
     * later server tick respawns the NPC once its chunk is loaded.
     */
    public static void hide(String id, boolean hidden) {
        if (id == null) {
            return;
        }
        if (hidden) {
            HIDDEN.add(id);
            FoxNpcEntity e = entity(id);
            if (e != null) {
                e.discard();
            }
            ENTITIES.remove(id);
        } else {
            HIDDEN.remove(id);
        }
    }

    /** PNJ masqués pour un joueur donné. */
    private static final java.util.Map<String, java.util.Set<java.util.UUID>> HIDDEN_FOR =
            new ConcurrentHashMap<>();

    /**
     * Adds or removes one player from the id's hidden set. After a change it asks NpcTracking to
     * re-run tracking of the live entity for that player, but only if the player is online and the
     * entity is loaded. An emptied set is removed with remove(key, value), so a set that was
     * replaced in the meantime is not dropped.
     */
    public static void hideFor(String id, java.util.UUID player, boolean hidden) {
        if (id == null || player == null) {
            return;
        }
        if (hidden) {
            // Seul un vrai basculement rafraîchit le suivi.
            if (!HIDDEN_FOR.computeIfAbsent(id, k -> ConcurrentHashMap.newKeySet())
                    .add(player)) {
                return;
            }
        } else {
            java.util.Set<java.util.UUID> s = HIDDEN_FOR.get(id);
            if (s == null || !s.remove(player)) {
                return;
            }
            if (s.isEmpty()) {
                HIDDEN_FOR.remove(id, s);
            }
        }
        // Rejoue le suivi de l'entité pour ce joueur seulement.
        net.minecraft.server.MinecraftServer server =
                ServerLifecycleHooks.getCurrentServer();
        ServerPlayer p = server == null ? null
                : server.getPlayerList().getPlayer(player);
        FoxNpcEntity e = entity(id);
        if (p != null && e != null) {
            NpcTracking.refresh(e, p);
        }
    }

    /** Oublie tous les masquages de ce joueur. Retourne le nombre de PNJ révélés. */
    public static int forgetPlayer(java.util.UUID player) {
        // Counts only sets that actually held the player and drops emptied sets through the
        // iterator; no tracking refresh is sent from here.
        int n = 0;
        java.util.Iterator<java.util.Map.Entry<String, java.util.Set<java.util.UUID>>> it =
                HIDDEN_FOR.entrySet().iterator();
        while (it.hasNext()) {
            java.util.Map.Entry<String, java.util.Set<java.util.UUID>> en = it.next();
            if (en.getValue().remove(player)) {
                n++;
            }
            if (en.getValue().isEmpty()) {
                it.remove();
            }
        }
        return n;
    }

    public static boolean hiddenFor(String id, java.util.UUID player) {
        // Returns false for a null id or for a player never hidden for that NPC.
        java.util.Set<java.util.UUID> s = id == null ? null : HIDDEN_FOR.get(id);
        return s != null && s.contains(player);
    }

    public static FoxNpcEntity entityOf(String id) {
        return entity(id);
    }

    public static NpcDefinition definition(String id) {
        return id == null ? null : DEFS.get(id);
    }


    /**
     * An NPC is visible when it is neither hidden for everyone nor flagged hidden in its own
     * definition; per-player hiding plays no part here.
     */
    public static java.util.List<NpcDefinition> visibleDefinitions() {
        java.util.List<NpcDefinition> out = new java.util.ArrayList<>();
        for (NpcDefinition d : DEFS.values()) {
            if (!HIDDEN.contains(d.id) && !d.hidden) {
                out.add(d);
            }
        }
        return out;
    }

    /**
     * Looks up the registered UUID in every level and returns only a live FoxNpcEntity. It returns
     * null when no UUID is registered, no server runs, or the entity is not loaded; a stale UUID
     * stays in ENTITIES.
     */
    private static FoxNpcEntity entity(String id) {
        java.util.UUID uuid = ENTITIES.get(id);
        if (uuid == null) {
            return null;
        }
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) {
            return null;
        }
        for (ServerLevel level : server.getAllLevels()) {
            net.minecraft.world.entity.Entity e = level.getEntity(uuid);
            if (e instanceof FoxNpcEntity npc && !npc.isRemoved()) {
                return npc;
            }
        }
        return null;
    }


    /**
     * Works only on every 20th tick and only while definitions exist, and every 200th tick it
     * sweeps duplicates first. Each definition is ticked in its own try, so one failing NPC does
     * not stop the rest.
     */
    public static void onServerTick(ServerTickEvent.Post event) {
        MinecraftServer server = event.getServer();
        if (server.getTickCount() % 20 != 0 || DEFS.isEmpty()) {
            return;
        }
        if (server.getTickCount() % 200 == 0) {
            sweepDuplicates(server);
        }
        for (NpcDefinition def : DEFS.values()) {
            try {
                tickDefinition(server, def);
            } catch (Throwable t) {
                System.out.println("[DorneTorMod/NpcRegistry] tick " + def.id + " : " + t);
            }
        }
    }

    /**
     * Proxied or globally hidden NPCs are skipped entirely: no entity is spawned or discarded for
     * them here.
     */
    private static void tickDefinition(MinecraftServer server, NpcDefinition def) {
        if (HIDDEN.contains(def.id)
                || (def.proxy != null && !def.proxy.isEmpty())) {
            return;
        }
        // A definition flagged hidden has its live entity discarded on every pass.
        if (def.hidden) {
            FoxNpcEntity was = entity(def.id);
            if (was != null) {
                was.discard();
            }
            ENTITIES.remove(def.id);
            return;
        }
        FoxNpcEntity entity = entity(def.id);
        // Spawning needs a known level and a loaded chunk at the home block; otherwise it is tried
        // again on a later tick.
        if (entity == null) {
            ServerLevel level = level(server, def.dimension);
            if (level == null) {
                return;
            }
            BlockPos home = BlockPos.containing(def.x, def.y, def.z);
            if (!level.hasChunkAt(home)) {
                return;
            }
            discardAllWithId(level, def.id);
            FoxNpcEntity npc = new FoxNpcEntity(FoxEntities.FOX_NPC.get(), level);
            npc.moveTo(def.x, def.y, def.z, def.yaw, 0f);
            npc.setYHeadRot(def.yaw);
            npc.setYBodyRot(def.yaw);
            npc.applyDefinition(def);
            // The UUID is registered only if the level accepted the entity, so a refused add is
            // retried later.
            if (level.addFreshEntity(npc)) {
                ENTITIES.put(def.id, npc.getUUID());
            }
            return;
        }
        // An existing entity only gets the bubble check; its position changes through upsert, not
        // here.
        tickBubble(entity, def);
    }

    /**
     * Chooses the text from the active slot's bubble, else "Zzz..." for a sleeping slot, else the
     * definition's bubble, then picks one "|"-separated phrase at random. A sleeping slot or the
     * "thought" style makes it a thought bubble without a wave.
     */
    private static void tickBubble(FoxNpcEntity entity, NpcDefinition def) {
        if (!(entity.level() instanceof ServerLevel level)) {
            return;
        }
        NpcDefinition.Slot slot = entity.activeSlot();
        String phrasesSrc = (slot != null && !slot.bubble().isBlank())
                ? slot.bubble()
                : (slot != null && "sleep".equals(slot.mode()) ? "Zzz..." : def.bubble);
        boolean thought = (slot != null && "sleep".equals(slot.mode()))
                || "thought".equals(def.bubbleStyle);
        if (phrasesSrc == null || phrasesSrc.isBlank()) {
            return;
        }
        long now = System.currentTimeMillis();
        Long last = BUBBLE_COOLDOWN.get(def.id);
        // Allows at most one bubble per NPC every 12 seconds, timed by wall clock.
        if (last != null && now - last < BUBBLE_COOLDOWN_MS) {
            return;
        }
        double r2 = def.bubbleRadius * def.bubbleRadius;
        boolean someoneClose = false;
        for (ServerPlayer player : level.players()) {
            // Only a non-spectator within bubbleRadius triggers a bubble. Once triggered, it goes
            // to every player within 32 blocks, spectators included.
            if (!player.isSpectator() && player.distanceToSqr(entity) <= r2) {
                someoneClose = true;
                break;
            }
        }
        if (!someoneClose) {
            return;
        }
        // The cooldown starts before the phrase is picked, so an empty pick, such as the middle of
        // "a||b", still uses up the 12 seconds.
        BUBBLE_COOLDOWN.put(def.id, now);
        JsonObject msg = new JsonObject();
        msg.addProperty("e", entity.getId());

        String[] phrases = phrasesSrc.split("\\|");
        String text = phrases[level.random.nextInt(phrases.length)].trim();
        if (text.isEmpty()) {
            return;
        }
        msg.addProperty("text", text);
        // Display time is 2000 ms plus 60 per character, clamped to 3500–9000: 10 characters gives
        // 2600, raised to 3500; 50 gives 5000; 150 gives 11000, cut to 9000.
        msg.addProperty("ms", Math.max(3500, Math.min(9_000, 2_000 + text.length() * 60)));
        msg.addProperty("style", thought ? "thought" : "speech");
        msg.addProperty("wave", !thought);
        for (ServerPlayer player : level.players()) {
            if (player.distanceToSqr(entity) <= 32 * 32.0) {
                StoryNet.send(player, "npc.bubble", msg.toString());
            }
        }
    }

    /**
     * A dimension string that cannot be parsed falls back to the overworld. A parseable one naming
     * no loaded level gives null, which makes tickDefinition skip spawning.
     */
    static ServerLevel level(MinecraftServer server, String dimension) {
        net.minecraft.resources.ResourceLocation rl =
                net.minecraft.resources.ResourceLocation.tryParse(dimension);
        if (rl == null) {
            return server.overworld();
        }
        ServerLevel level = server.getLevel(
                net.minecraft.resources.ResourceKey.create(
                        net.minecraft.core.registries.Registries.DIMENSION, rl));
        return level != null ? level : null;
    }


    /**
     * The debounce is per player and shared across all NPCs. Intro arrival, intro quests and story
     * scenes are asked in that order, and the first to return true consumes the click. Otherwise
     * the NPC id and network id go to the bridge.
     */
    public static void onInteract(ServerPlayer player, FoxNpcEntity npc) {
        long now = System.currentTimeMillis();
        Long last = INTERACT_DEBOUNCE.get(player.getUUID());
        if (last != null && now - last < 350) {
            return; // doublon clic droit / attaque qui déclenche les deux événements
        }
        INTERACT_DEBOUNCE.put(player.getUUID(), now);
        if (com.dornetor.mod.intro.IntroArrival.interact(player, npc)) {
            return; // intro d'arrivée
        }
        if (com.dornetor.mod.intro.IntroQuest.interact(player, npc)) {
            return; // PNJ des quêtes d'intro
        }
        if (com.dornetor.mod.story.server.StoryScenes.interact(player, npc)) {
            return; // PNJ pris en charge par une scène
        }
        JsonObject msg = new JsonObject();
        msg.addProperty("npc", npc.getNpcId());
        msg.addProperty("entity", npc.getId());
        ServerBridge.forwardStory(player.getUUID(), "npc.interact", msg.toString());
    }

    /**
     * Handles only server-side main-hand interactions, so the off-hand event for the same click is
     * ignored. The event is cancelled with SUCCESS, so no vanilla interaction follows.
     */
    public static void onEntityInteract(PlayerInteractEvent.EntityInteract event) {
        if (event.getLevel().isClientSide()
                || event.getHand() != InteractionHand.MAIN_HAND) {
            return;
        }
        if (!(event.getTarget() instanceof FoxNpcEntity npc)) {
            return;
        }
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        onInteract(player, npc);
        event.setCanceled(true);
        event.setCancellationResult(InteractionResult.SUCCESS);
    }

    /**
     * Attacks on an NPC are always cancelled, so it takes no damage; an attack by a server player
     * also counts as an interaction.
     */
    public static void onAttack(AttackEntityEvent event) {
        if (event.getTarget() instanceof FoxNpcEntity npc) {
            event.setCanceled(true);
            if (event.getEntity() instanceof ServerPlayer player) {
                onInteract(player, npc);
            }
        }
    }
}
