/*
 * Keeps a server-side cache of each online player's Cubee instances: the owned list and the active
 * slots 1 and 2. The cache is loaded from the Survie API at login and dropped at logout. Every
 * change (equip, unequip, give, remove, inscribe, upgrade, tier) calls the API first. Then, on the
 * server thread via server.execute, it updates the cache, spawns or despawns followers through
 * CubeeSpawnManager, pushes a CubeeInstancesSyncPacket and recomputes enchant effects in refresh.
 * Combat hooks read the active slots, altar actions are accepted only near the last opened altar,
 * and commands and ServerBridge listeners route into the same methods.
 */
package com.dornetor.mod.server.survie;

import com.dornetor.mod.FoxBlocks;
import com.dornetor.mod.bridge.ServerBridge;
import com.dornetor.mod.cubees.CubeeEnchant;
import com.dornetor.mod.cubees.CubeeScrollItem;
import com.dornetor.mod.cubees.CubeeStoneItem;
import com.dornetor.mod.cubees.CubeeTypes;
import com.dornetor.mod.entity.CubeeEntity;
import com.dornetor.mod.entity.CubeeSpawnManager;
import com.dornetor.mod.entity.CubikEntity;
import com.dornetor.mod.faille.FailleManager;
import com.dornetor.mod.gear.GearScore;
import com.dornetor.mod.network.CubeeAltarPackets;
import com.dornetor.mod.network.CubeeInstancesSyncPacket;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import org.slf4j.Logger;

/**
 * Chaque exemplaire de Cubee vit cote API. Ce module charge/pousse les
 * exemplaires, fait apparaitre les cubees actifs qui suivent le joueur
 * (emplacements 1 et 2), applique leurs effets en combat, et traite les
 * actions de l'autel et des commandes.
 */
public final class SurvieCubees {

    /**
     * Only static members are used, so the class is never instantiated.
     */
    private SurvieCubees() {}

    private static final Logger LOG = LogUtils.getLogger();

    /** Un exemplaire possede. {@code stats} et {@code enchants} (ids du
     * catalogue) sont tenus cote API. */
    public record Inst(int id, String cubeeId, String rarity,
            Map<String, Integer> stats, List<String> enchants) {
        /**
         * Tier is always derived from rarity, so changing a cubee's tier means changing its
         * rarity. Because the record is immutable, upgrade and the tier command build a new Inst
         * and pass it to replace.
         */
        public int tier() { return CubeeEnchant.tierOf(rarity); }
    }

    /**
     * Owned instances per player, in API order at login, with give inserting new ones at index 0.
     * Entries are created in onLogin (or by give) and removed in onLogout, and the lists are only
     * mutated inside server.execute callbacks.
     */
    private static final Map<UUID, List<Inst>> owned = new ConcurrentHashMap<>();
    /** Emplacement (1-2) -> instance active. Instance absente = slot vide. */
    private static final Map<UUID, Map<Integer, Inst>> active = new ConcurrentHashMap<>();

    /**
     * Set by onServerStarted; the API callbacks, push and the bridge listeners all dereference it,
     * and only refresh tolerates it being null, so that event must fire before any player
     * activity.
     */
    private static MinecraftServer server;

    public static void onServerStarted(ServerStartedEvent e) {
        server = e.getServer();
        // Resets CubeeSpawnManager before any player can log in and trigger spawns for this server
        // run.
        CubeeSpawnManager.clearAll();
        // Pont arsenal : instanceId >= 0 equipe l'instance sur le slot ;
        // instanceId negatif libere le slot.
        ServerBridge.setCubeeEquipListener((id, slot, instanceId) ->
                server.execute(() -> {
                    // The bridge callback is re-dispatched onto the server thread; a player who
                    // left before it runs is looked up as null and the request is dropped.
                    ServerPlayer p = server.getPlayerList().getPlayer(id);
                    if (p == null) return;
                    if (instanceId < 0) {
                        unequip(p, slot, ok -> bar(p, ok
                                ? "Emplacement " + slot + " libéré" : "Échec", ok));
                    } else {
                        equip(p, slot, instanceId, ok -> bar(p, ok
                                ? "Cubee équipé" : "Impossible d'équiper ce Cubee", ok));
                    }
                }));
        // Don depuis l'ecran du giveui, reserve aux ops.
        ServerBridge.setCubeeGiveListener((id, cubeeId) ->
                server.execute(() -> {
                    ServerPlayer p = server.getPlayerList().getPlayer(id);
                    // Permission is re-read from the live player here because the listener only
                    // receives a UUID and a cubee id; requests for players below level 2 end
                    // silently.
                    if (p == null || !p.hasPermissions(2)) return;
                    // A null rarity makes give send "common" to the API.
                    give(p, cubeeId, null, inst -> bar(p,
                            inst == null ? "Échec du don" : describe(inst) + " reçu",
                            inst != null));
                }));
    }

    // ---- cycle de vie joueur -------------------------------------------

    public static void onLogin(PlayerEvent.PlayerLoggedInEvent e) {
        // With the API disabled nothing is loaded, so ownedOf returns an empty list, equippedSlot
        // returns 0 and magnitude returns 0 for this player.
        if (!(e.getEntity() instanceof ServerPlayer p) || !SurvieApi.enabled()) return;
        UUID id = p.getUUID();
        // The GET is asynchronous; the response is handled inside server.execute so the cache maps
        // and entities are only touched on the server thread.
        SurvieApi.call("GET", "/cubees/" + id, null).thenAccept(r -> server.execute(() -> {
            // On failure no cache entry is created and nothing retries, so equip and altar actions
            // find no instances until the next login; give can still create a list via
            // computeIfAbsent.
            if (!r.ok() || r.body() == null || !r.body().isJsonObject()) {
                LOG.warn("[Cubees] chargement de {} impossible ({})", p.getGameProfile().getName(), r.status());
                return;
            }
            JsonObject o = r.body().getAsJsonObject();
            List<Inst> list = new ArrayList<>();
            // The body must hold the arrays "owned" and "active"; each owned element goes through
            // parse, which requires id, cubeeId and rarity.
            for (JsonElement el : o.getAsJsonArray("owned")) list.add(parse(el.getAsJsonObject()));
            Map<Integer, Inst> slots = new ConcurrentHashMap<>();
            // Active entries refer to owned instances by id, and an id missing from owned is
            // dropped. Example: {slot:1, instanceId:7} with no #7 owned leaves slot 1 empty, so
            // active only ever holds objects from the owned list.
            for (JsonElement el : o.getAsJsonArray("active")) {
                JsonObject slotObj = el.getAsJsonObject();
                Inst inst = find(list, slotObj.get("instanceId").getAsInt());
                if (inst != null) slots.put(slotObj.get("slot").getAsInt(), inst);
            }
            // Both maps are replaced wholesale, discarding any earlier cache for this UUID.
            owned.put(id, list);
            active.put(id, slots);
            // refresh itself returns early when the player is offline; the check below also skips
            // spawning followers and sending the sync packet to a player who left while the
            // request was in flight.
            refresh(id);
            if (server.getPlayerList().getPlayer(id) == null) return;
            spawnAll(id);
            push(id);
        }));
    }

    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent e) {
        UUID id = e.getEntity().getUUID();
        // Followers are despawned before the cache is dropped, and CubeeEnchantEffects.forget
        // clears that module's state for the player.
        CubeeSpawnManager.despawnAll(id);
        owned.remove(id);
        active.remove(id);
        CubeeEnchantEffects.forget(id);
    }

    public static void onChangedDimension(PlayerEvent.PlayerChangedDimensionEvent e) {
        // Deferred to a later server task; spawnAll does nothing for a player without an active
        // map.
        server.execute(() -> spawnAll(e.getEntity().getUUID()));
    }

    public static void onRespawn(PlayerEvent.PlayerRespawnEvent e) {
        // Same deferred respawn as for a dimension change, using the cached active slots.
        server.execute(() -> spawnAll(e.getEntity().getUUID()));
    }

    // ---- requetes exposees (arsenal & API) -----------------------------

    public static List<Inst> ownedOf(UUID id) {
        // Returns the live cached list, not a copy, or an immutable empty list when nothing is
        // cached; changing the returned list changes the cache.
        return owned.getOrDefault(id, List.of());
    }

    /** Emplacement de cette instance (0 = libre). */
    public static int equippedSlot(UUID id, int instanceId) {
        // Scans at most two entries; 0 can mean "not equipped" because the only slots are 1 and 2.
        Map<Integer, Inst> slots = active.get(id);
        if (slots == null) return 0;
        for (Map.Entry<Integer, Inst> e : slots.entrySet())
            if (e.getValue().id == instanceId) return e.getKey();
        return 0;
    }

    // ---- actions utilisees (commande & API) ----------------------------

    /** Equipe l'instance sur l'emplacement (1-2), delogeant le doublon de
     * l'autre emplacement s'il y est (un cubee ne sert qu'une fois). */
    public static void equip(ServerPlayer p, int slot, int instanceId, Consumer<Boolean> done) {
        UUID id = p.getUUID();
        Inst inst = find(owned.getOrDefault(id, List.of()), instanceId);
        // Slots other than 1 and 2, and ids absent from the caller's cached owned list, are
        // refused before any API call, so a player can only equip their own loaded instances.
        if ((slot != 1 && slot != 2) || inst == null) { done.accept(false); return; }
        int ptier = playerTier(p);
        // A slot number above equipSlots(player tier) is refused unless the player is in creative.
        // Example: if equipSlots returns 1 for the player's tier, slot 1 is accepted and slot 2
        // refused.
        if (slot > CubeeEnchant.equipSlots(ptier) && !p.isCreative()) {
            done.accept(false);
            bar(p, "2e Cubee à partir du tier 3 (tu es tier " + ptier + ")", false);
            return;
        }
        // Pas de double emploi : un cubee qui habite un habitat ne s'equipe pas.
        if (SurvieHabitats.isInhabitant(server, id, instanceId)) {
            done.accept(false);
            bar(p, "Ce Cubee habite un habitat : renvoie-le d'abord (clic droit sur l'habitat)", false);
            return;
        }
        // The API is updated first; the local map, the follower entity and the effects change only
        // if it answers ok.
        SurvieApi.call("PUT", "/cubees/" + id + "/active/" + slot, SurvieApi.obj("instance_id", instanceId))
                .thenAccept(r -> server.execute(() -> {
                    if (r.ok()) {
                        Map<Integer, Inst> slots = active.computeIfAbsent(id, k -> new ConcurrentHashMap<>());
                        // If the same instance already sits in the other slot, it is moved rather
                        // than duplicated. Example: #5 in slot 1, equip #5 to slot 2, so slot 1 is
                        // emptied and its follower despawned before slot 2 takes #5.
                        int other = slot == 1 ? 2 : 1;
                        Inst o = slots.get(other);
                        if (o != null && o.id == instanceId) {
                            slots.remove(other);
                            CubeeSpawnManager.despawn(id, other);
                        }
                        slots.put(slot, inst);
                        // Spawns the follower for the new slot contents, then refresh recomputes
                        // enchant effects with the new active set.
                        spawn(id, slot, inst);
                        refresh(id);
                    }
                    // After the API answers, done runs on the server thread for both outcomes;
                    // validation failures above call it immediately with false.
                    done.accept(r.ok());
                }));
    }

    public static void unequip(ServerPlayer p, int slot, Consumer<Boolean> done) {
        UUID id = p.getUUID();
        // Only the slot range is checked locally; for an empty slot the DELETE is still sent and
        // the API's answer decides the result.
        if (slot != 1 && slot != 2) { done.accept(false); return; }
        SurvieApi.call("DELETE", "/cubees/" + id + "/active/" + slot, null)
                .thenAccept(r -> server.execute(() -> {
                    if (r.ok()) {
                        Map<Integer, Inst> slots = active.get(id);
                        // The local slot is cleared and its follower despawned only after the API
                        // succeeds; a missing active map is tolerated.
                        if (slots != null) slots.remove(slot);
                        CubeeSpawnManager.despawn(id, slot);
                        refresh(id);
                    }
                    done.accept(r.ok());
                }));
    }

    /** Cree un exemplaire cote API et l'ajoute en tete du cache. */
    public static void give(ServerPlayer target, String cubeeId, String rarity,
            Consumer<Inst> done) {
        UUID id = target.getUUID();
        // A null rarity is sent as "common", so callers can omit it.
        SurvieApi.call("POST", "/cubees/" + id + "/instances",
                        SurvieApi.obj("cubee_id", cubeeId,
                                "rarity", rarity == null ? "common" : rarity))
                .thenAccept(r -> server.execute(() -> {
                    // An error or an empty body yields done(null), which callers use as the
                    // failure signal.
                    if (!r.ok() || r.body() == null) { done.accept(null); return; }
                    Inst inst = parse(r.body().getAsJsonObject());
                    // Added at index 0 so the newest instance comes first in the list command and
                    // the sync packet; computeIfAbsent creates the list if the login load never
                    // filled it. No refresh is needed because a new instance is not active.
                    owned.computeIfAbsent(id, k -> new ArrayList<>()).add(0, inst);
                    push(id);
                    done.accept(inst);
                }));
    }

    /** Retrait d'un exemplaire. Le cubee disparait du monde tout de suite. */
    public static void remove(ServerPlayer target, int instanceId, Consumer<Boolean> done) {
        UUID id = target.getUUID();
        // The cache is only changed after the API confirms the deletion, and the instance is
        // removed from owned and from whichever slot holds it.
        SurvieApi.call("DELETE", "/cubees/" + id + "/instances/" + instanceId, null)
                .thenAccept(r -> server.execute(() -> {
                    if (r.ok()) {
                        List<Inst> list = owned.get(id);
                        if (list != null) list.removeIf(i -> i.id == instanceId);
                        Map<Integer, Inst> slots = active.get(id);
                        // Both slots are scanned, and each matching slot is emptied and its
                        // follower despawned.
                        if (slots != null) for (int s = 1; s <= 2; s++) {
                            Inst i = slots.get(s);
                            if (i != null && i.id == instanceId) {
                                slots.remove(s);
                                CubeeSpawnManager.despawn(id, s);
                            }
                        }
                        push(id);
                        refresh(id);
                    }
                    done.accept(r.ok());
                }));
    }

    // ---- effets en combat ----------------------------------------------

    /** Puissance de la capacite portee par les cubees EQUIPES (0 si
     * aucun) : les cubees en reserve ne travaillent pas. */
    public static double magnitude(UUID id, CubeeTypes.Ability ability) {
        // Only active slots count, and the strongest wins rather than a sum. Example: equipped
        // cubees with the same ability at 0.1 and 0.25 give 0.25. Types unknown to CubeeTypes are
        // ignored.
        Map<Integer, Inst> slots = active.get(id);
        if (slots == null) return 0.0;
        double best = 0.0;
        for (Inst i : slots.values()) {
            CubeeTypes.Type t = CubeeTypes.byId(i.cubeeId);
            if (t != null && t.ability() == ability) best = Math.max(best, t.magnitude());
        }
        return best;
    }

    /** Combat : chaque frappe portee par un joueur passe par
     * {@link CubeeEnchantEffects}, et ses cubees mythiques attaquent la
     * cible (sauf si c'est un Cubee). */
    public static void onDamage(LivingIncomingDamageEvent e) {
        // Only hits whose source entity is a ServerPlayer are handled, and hits a player deals to
        // themselves are skipped.
        if (!(e.getSource().getEntity() instanceof ServerPlayer attacker)) return;
        if (e.getEntity() == attacker) return;
        // Enchant effects run before the Cubee-target check, so they also apply to hits on Cubees;
        // only the mythic counter-attack is skipped for them.
        CubeeEnchantEffects.onOutgoing(e);
        if (e.getEntity() instanceof CubeeEntity) return;
        for (int slot = 1; slot <= 2; slot++) {
            // Uses the spawned entities, not the cache, and decides "mythic" from the entity's
            // model id; an empty slot or despawned follower yields null.
            CubeeEntity c = CubeeSpawnManager.find(attacker.getUUID(), slot);
            if (c != null && CubeeEnchant.isMythic(c.getModelId()))
                c.playAttack(e.getEntity());
        }
    }

    /** Recalcule les effets d'enchant des cubees equipes, dans la limite
     * des emplacements permis par le tier du joueur. */
    private static void refresh(UUID id) {
        // Does nothing before the server has started or while the player is offline.
        ServerPlayer p = server == null ? null : server.getPlayerList().getPlayer(id);
        if (p == null) return;
        // Creative players get both slots. Otherwise slots above equipSlots(tier) stay in active,
        // and their followers still spawn, but their enchants are left out. So a player whose gear
        // score drops keeps the cubee equipped without its effects.
        int allowed = p.isCreative() ? 2 : CubeeEnchant.equipSlots(playerTier(p));
        List<Inst> on = new ArrayList<>();
        // ConcurrentHashMap iteration order is unspecified, so the list passed to recompute is not
        // necessarily in slot order.
        active.getOrDefault(id, Map.of()).forEach((slot, inst) -> {
            if (slot <= allowed) on.add(inst);
        });
        CubeeEnchantEffects.recompute(p, on);
    }

    /** Niveaux d'enchant affiches sur la fiche d'un cubee (cles "ench:<id>"). */
    private static Map<String, Integer> display(Inst i) {
        // Keys are "ench:" plus the enchant id, in the instance's enchant order, and unknown ids
        // are skipped; the level depends on the instance tier, so an upgrade changes the displayed
        // levels.
        Map<String, Integer> m = new java.util.LinkedHashMap<>();
        for (String id : i.enchants()) {
            CubeeEnchant e = CubeeEnchant.byId(id);
            if (e != null) m.put("ench:" + e.id, e.level(i.tier()));
        }
        return m;
    }

    // ---- autel de Cubee ------------------------------------------------

    /** Tier du joueur, tire du gear score de son equipement. */
    public static int playerTier(ServerPlayer p) {
        // Recomputed on every call from currently equipped gear, so changing armour or weapons
        // changes the tier used by equip, refresh and upgrade.
        return FailleManager.tierForGs(GearScore.equipped(p));
    }

    /** Dernier autel utilise par chaque joueur (les actions recues sont
     * verifiees contre ce bloc, portee et existence). */
    private static final Map<UUID, net.minecraft.core.BlockPos> ALTAR = new ConcurrentHashMap<>();

    /** Ouvre l'ecran de l'autel (tier du joueur et emplacements permis). */
    public static void openAltar(ServerPlayer p, net.minecraft.core.BlockPos pos) {
        // Stores the position that altarAction later checks; immutable() keeps the stored key from
        // following a mutable position.
        ALTAR.put(p.getUUID(), pos.immutable());
        int tier = playerTier(p);
        // Creative players are told 2 slots, matching the creative bypass in equip and refresh.
        PacketDistributor.sendToPlayer(p, new CubeeAltarPackets.Open(pos, tier, p.isCreative() ? 2 : CubeeEnchant.equipSlots(tier)));
    }

    private static void fx(ServerPlayer p, String kind, int instanceId, boolean ok, String msg) {
        // The action kind and instance id are echoed so the altar screen can match the result to
        // its request.
        PacketDistributor.sendToPlayer(p, new CubeeAltarPackets.Fx(kind, instanceId, ok, msg));
    }

    /** Actions de l'autel : equip/inscribe/upgrade/unequip, refusees loin
     * de l'autel. */
    public static void altarAction(ServerPlayer p, String action, int instanceId, int arg) {
        net.minecraft.core.BlockPos pos = ALTAR.get(p.getUUID());
        // Three checks: an altar was opened, the block there is still a Cubee altar, and the
        // player is within 8 blocks of its centre (64 is the squared distance). Example: a player
        // 9 blocks away (81 > 64) is refused.
        if (pos == null || !p.level().getBlockState(pos).is(FoxBlocks.CUBEE_ALTAR.get())
                || p.distanceToSqr(pos.getX() + .5, pos.getY() + .5, pos.getZ() + .5) > 64) {
            fx(p, action, instanceId, false, "Reviens près de l'autel");
            return;
        }
        // Unequip is handled before the instance lookup because its arg is the slot and instanceId
        // is only echoed back in the fx packet.
        if (action.equals("unequip")) {
            unequip(p, arg, ok -> fx(p, action, instanceId, ok,
                    ok ? "Ton Cubee rentre se reposer" : "Échec"));
            return;
        }
        // Other actions need the instance in the cache. For "equip" arg is the target slot, for
        // "inscribe" it is an inventory slot, "upgrade" ignores it, and unknown actions do nothing
        // and send no fx.
        Inst inst = find(owned.getOrDefault(p.getUUID(), List.of()), instanceId);
        if (inst == null) { fx(p, action, instanceId, false, "Cubee introuvable"); return; }
        switch (action) {
            case "equip" -> equip(p, arg, instanceId, ok -> fx(p, action, instanceId, ok,
                    ok ? "Ton Cubee t'accompagne" : "Impossible de l'emmener"));
            case "inscribe" -> inscribe(p, inst, arg);
            case "upgrade" -> upgrade(p, inst);
            default -> {}
        }
    }

    /** Inscrit le parchemin du slot d'inventaire donne sur l'instance. */
    private static void inscribe(ServerPlayer p, Inst inst, int invSlot) {
        // An out-of-range inventory index is treated as an empty stack, and the type lookup then
        // decides whether a scroll is present.
        ItemStack stack = invSlot >= 0 && invSlot < p.getInventory().getContainerSize()
                ? p.getInventory().getItem(invSlot) : ItemStack.EMPTY;
        CubeeEnchant type = CubeeScrollItem.typeOf(stack);
        if (type == null) { fx(p, "inscribe", inst.id(), false, "Parchemin introuvable"); return; }
        // canInscribe returns a refusal message, or null when the inscription is allowed.
        String why = canInscribe(inst, type);
        if (why != null) { fx(p, "inscribe", inst.id(), false, why); return; }
        // The full new list, old enchants plus the scroll's id, is sent; the API receives the
        // whole list, not just the addition.
        List<String> next = new ArrayList<>(inst.enchants());
        next.add(type.id);
        // The scroll is taken before the request and given back if the API refuses; creative
        // players keep the scroll.
        ItemStack taken = p.isCreative() ? ItemStack.EMPTY : stack.split(1);
        SurvieApi.call("PUT", "/cubees/" + p.getUUID() + "/instances/" + inst.id() + "/enchants",
                enchantsBody(next)).thenAccept(r -> server.execute(() -> {
            if (!r.ok()) {
                if (!taken.isEmpty() && !p.getInventory().add(taken)) p.drop(taken, false);
                fx(p, "inscribe", inst.id(), false, "Échec de l'inscription");
                return;
            }
            // The enchant list is copied into an immutable list for the new record; replace then
            // updates owned and active, respawns the follower and pushes the sync.
            replace(p.getUUID(), new Inst(inst.id(), inst.cubeeId(), inst.rarity(),
                    inst.stats(), List.copyOf(next)));
            p.serverLevel().playSound(null, ALTAR.get(p.getUUID()),
                    net.minecraft.sounds.SoundEvents.ENCHANTMENT_TABLE_USE,
                    net.minecraft.sounds.SoundSource.PLAYERS, 1f, 1.2f);
            // The message shows the level this enchant has at the instance's current tier, in
            // Roman numerals.
            fx(p, "inscribe", inst.id(), true, type.title + " " + CubeeEnchant.roman(type.level(inst.tier())) + " inscrit");
        }));
    }

    /** Passe le cubee au tier suivant en consommant la pierre du palier. */
    private static void upgrade(ServerPlayer p, Inst inst) {
        // Tier 5 is the cap; no stone or API call is looked for beyond it.
        if (inst.tier() >= 5) { fx(p, "upgrade", inst.id(), false, "Ce Cubee est déjà au tier maximum"); return; }
        int target = inst.tier() + 1;
        int slot = -1;
        // Takes the first inventory slot holding a stone for exactly the next tier. Example: a
        // tier 2 cubee needs a stone whose targetTier is 3.
        for (int i = 0; i < p.getInventory().getContainerSize(); i++) {
            if (p.getInventory().getItem(i).getItem() instanceof CubeeStoneItem s && s.targetTier == target) { slot = i; break; }
        }
        // Creative players may upgrade without a stone, leaving slot at -1.
        if (slot < 0 && !p.isCreative()) { fx(p, "upgrade", inst.id(), false, "Il te faut une pierre " + stoneName(target)); return; }
        int ptier = playerTier(p);
        // The player's own tier must reach the target. Example: a tier 3 player can raise a cubee
        // to tier 3 but not to tier 4.
        if (ptier < target && !p.isCreative()) {
            fx(p, "upgrade", inst.id(), false, "Atteins d'abord le tier " + target + " (tu es tier " + ptier + ")");
            return;
        }
        // TIER_RARITIES is indexed by tier minus one, so target 3 reads index 2.
        String rarity = CubeeEnchant.TIER_RARITIES.get(target - 1);
        final int stoneSlot = slot;
        // The stone is taken by slot index before the request and given back if the API refuses;
        // -1 (creative with no stone) takes nothing.
        ItemStack stone = stoneSlot >= 0 && !p.isCreative() ? p.getInventory().getItem(stoneSlot).split(1) : ItemStack.EMPTY;
        SurvieApi.call("PUT", "/cubees/" + p.getUUID() + "/instances/" + inst.id() + "/rarity",
                SurvieApi.obj("rarity", rarity)).thenAccept(r -> server.execute(() -> {
            if (!r.ok()) {
                if (!stone.isEmpty() && !p.getInventory().add(stone)) p.drop(stone, false);
                fx(p, "upgrade", inst.id(), false, "Échec de l'amélioration");
                return;
            }
            replace(p.getUUID(), new Inst(inst.id(), inst.cubeeId(), rarity, inst.stats(), inst.enchants()));
            p.serverLevel().playSound(null, ALTAR.get(p.getUUID()),
                    net.minecraft.sounds.SoundEvents.PLAYER_LEVELUP,
                    net.minecraft.sounds.SoundSource.PLAYERS, 1f, 1.1f);
            fx(p, "upgrade", inst.id(), true, "Ton Cubee passe au tier " + target + " : " + CubeeTypes.rarityName(rarity));
        }));
    }

    /**
     * Names the stone the player lacks; upgrade asks for targets 2 to 5, and 5 (like any other
     * value) falls to "légendaire".
     */
    private static String stoneName(int target) {
        return switch (target) {
            case 2 -> "inhabituelle";
            case 3 -> "rare";
            case 4 -> "épique";
            default -> "légendaire";
        };
    }

    /** Cuboss vaincu : chaque joueur proche (50 blocs, hors spectateurs)
     * recoit une pierre selon son tier. */
    public static void cubossReward(ServerLevel level, Vec3 at) {
        // inflate(50) on a point gives a box reaching 50 blocks along each axis, a cube rather
        // than a sphere.
        for (ServerPlayer sp : level.getEntitiesOfClass(ServerPlayer.class,
                new AABB(at, at).inflate(50))) {
            if (sp.isSpectator()) continue;
            ItemStack stone = CubeeStoneItem.cubossReward(playerTier(sp), sp.getRandom());
            // An empty stack means no reward at that tier, and then no message is sent.
            if (stone.isEmpty()) continue;
            // If the inventory cannot take the stone, it is dropped at the player.
            if (!sp.getInventory().add(stone)) sp.drop(stone, false);
            sp.sendSystemMessage(Component.literal("Récompense du Cuboss : "
                    + stone.getHoverName().getString()).withStyle(ChatFormatting.LIGHT_PURPLE));
        }
    }

    /** null = inscription permise. */
    private static String canInscribe(Inst inst, CubeeEnchant type) {
        // The checks run in a fixed order that decides which message is shown: retired scroll,
        // wrong family, duplicate, second protection, then full slots.
        if (type.retired()) {
            return "Ce parchemin n'existe plus : les bonus de métier viendront des talents de métier";
        }
        if (type.family != CubeeEnchant.familyOf(inst.cubeeId())) {
            return type.family == CubeeEnchant.Family.COMBAT
                    ? "Ce parchemin va sur un Cubee de Combat" : "Ce parchemin va sur un Cubee de Métier";
        }
        if (inst.enchants().contains(type.id)) return "Ce Cubee porte déjà " + type.title;
        // Only one protection enchant per cubee: an existing protection blocks any new one;
        // unknown stored ids are skipped.
        for (String id : inst.enchants()) {
            CubeeEnchant other = CubeeEnchant.byId(id);
            if (other != null && other.isProtection() && type.isProtection())
                return "Une seule protection par Cubee";
        }
        // Capacity follows the instance tier. Example: if slots(tier) is 2 and the cubee already
        // has 2 enchants, it is refused.
        int slots = CubeeEnchant.slots(inst.tier());
        if (inst.enchants().size() >= slots)
            return "Emplacements pleins (" + slots + " au tier " + inst.tier() + ")";
        return null;
    }

    /**
     * Builds {"enchants": [...]} with the ids in list order.
     */
    private static JsonObject enchantsBody(List<String> list) {
        JsonObject o = new JsonObject();
        JsonArray arr = new JsonArray();
        list.forEach(arr::add);
        o.add("enchants", arr);
        return o;
    }

    /** Remplace une instance dans le cache, refait apparaitre l'eventuel
     * cubee equipe, puis repousse le sync. */
    private static void replace(UUID id, Inst inst) {
        List<Inst> list = owned.get(id);
        // Replaced by id in place, so the instance keeps its position in the owned list.
        if (list != null) list.replaceAll(i -> i.id() == inst.id() ? inst : i);
        Map<Integer, Inst> slots = active.get(id);
        if (slots != null) {
            for (Map.Entry<Integer, Inst> en : slots.entrySet()) {
                if (en.getValue().id() == inst.id()) {
                    // ConcurrentHashMap entries write through on setValue, so the active map now
                    // holds the new record.
                    en.setValue(inst);
                    // Despawn then spawn, so the follower picks up the new rarity and enchant
                    // display.
                    CubeeSpawnManager.despawn(id, en.getKey());
                    spawn(id, en.getKey(), inst);
                }
            }
        }
        // The client list is pushed and effects are recomputed, so both reflect the new tier or
        // enchants.
        push(id);
        refresh(id);
    }

    // ---- commande ------------------------------------------------------

    public static void registerCommands(RegisterCommandsEvent e) {
        // Suggestions for cubee ids are computed once, when commands are registered.
        List<String> ids = CubeeTypes.ALL.stream().map(CubeeTypes.Type::id).toList();
        // Bare /cubees and /cubees list show the caller's cubees, equip and unequip are open to
        // players, and listing another player plus gui, give, parchemin, tier and remove need
        // permission level 2.
        e.getDispatcher().register(Commands.literal("cubees")
                .executes(c -> list(c, c.getSource().getPlayerOrException()))
                .then(Commands.literal("list")
                        .executes(c -> list(c, c.getSource().getPlayerOrException()))
                        // Lister le grimoire d'un autre, OP seulement
                        .then(Commands.argument("joueur", EntityArgument.player())
                                .requires(s -> s.hasPermission(2))
                                .executes(c -> list(c, EntityArgument.getPlayer(c, "joueur")))))
                .then(Commands.literal("equip")
                        .then(Commands.argument("slot", IntegerArgumentType.integer(1, 2))
                                .then(Commands.argument("id", IntegerArgumentType.integer(1))
                                        .executes(c -> {
                                            ServerPlayer p = c.getSource().getPlayerOrException();
                                            int slot = IntegerArgumentType.getInteger(c, "slot");
                                            int inst = IntegerArgumentType.getInteger(c, "id");
                                            equip(p, slot, inst, ok -> reply(c, ok
                                                    ? "Exemplaire #" + inst + " équipé (emplacement " + slot + ")"
                                                    : "Échec : exemplaire inconnu, ou pas à toi (voir /cubees list)", ok));
                                            // Returns 1 right away; the real outcome is reported
                                            // later by reply when the API answers.
                                            return 1;
                                        }))))
                .then(Commands.literal("unequip")
                        .then(Commands.argument("slot", IntegerArgumentType.integer(1, 2))
                                .executes(c -> {
                                    ServerPlayer p = c.getSource().getPlayerOrException();
                                    int slot = IntegerArgumentType.getInteger(c, "slot");
                                    unequip(p, slot, ok -> reply(c, ok
                                            ? "Emplacement " + slot + " libéré" : "Échec", ok));
                                    // As with equip, success is reported asynchronously through
                                    // the callback.
                                    return 1;
                                })))
                // L'écran du giveui (réservé aux ops)
                .then(Commands.literal("gui").requires(s -> s.hasPermission(2))
                        .executes(c -> {
                            com.dornetor.mod.bridge.ServerBridge.openCubeeGiveScreen(
                                    c.getSource().getPlayerOrException().getUUID());
                            return 1;
                        }))
                .then(Commands.literal("give").requires(s -> s.hasPermission(2))
                        // sans argument : l'écran du giveui (réservé aux ops)
                        .executes(c -> {
                            // give without arguments opens the same screen as /cubees gui.
                            com.dornetor.mod.bridge.ServerBridge.openCubeeGiveScreen(
                                    c.getSource().getPlayerOrException().getUUID());
                            return 1;
                        })
                        .then(Commands.argument("cubee", StringArgumentType.word())
                                .suggests((c, b) -> SharedSuggestionProvider.suggest(ids, b))
                                .executes(c -> giveCmd(c, null, c.getSource().getPlayerOrException()))
                                .then(Commands.argument("rarete", StringArgumentType.word())
                                        .suggests((c, b) -> SharedSuggestionProvider.suggest(CubeeTypes.RARITIES, b))
                                        .executes(c -> giveCmd(c, StringArgumentType.getString(c, "rarete"),
                                                c.getSource().getPlayerOrException()))
                                        .then(Commands.argument("joueur", EntityArgument.player())
                                                .executes(c -> giveCmd(c, StringArgumentType.getString(c, "rarete"),
                                                        EntityArgument.getPlayer(c, "joueur")))))))
                .then(Commands.literal("parchemin").requires(s -> s.hasPermission(2))
                        .then(Commands.argument("type", StringArgumentType.word())
                                .suggests((c, b) -> SharedSuggestionProvider.suggest(
                                        CubeeEnchant.ALL.stream().map(x -> x.id), b))
                                .executes(c -> scrollCmd(c, c.getSource().getPlayerOrException()))
                                .then(Commands.argument("joueur", EntityArgument.player())
                                        .executes(c -> scrollCmd(c, EntityArgument.getPlayer(c, "joueur"))))))
                .then(Commands.literal("tier").requires(s -> s.hasPermission(2))
                        .then(Commands.argument("slot", IntegerArgumentType.integer(1, 2))
                                .then(Commands.argument("tier", IntegerArgumentType.integer(1, 5))
                                        .executes(c -> {
                                            ServerPlayer p = c.getSource().getPlayerOrException();
                                            // Acts on the instance in one of the caller's own
                                            // active slots and skips the stone and player-tier
                                            // requirements that the altar upgrade applies.
                                            Inst inst = active.getOrDefault(p.getUUID(), Map.of())
                                                    .get(IntegerArgumentType.getInteger(c, "slot"));
                                            if (inst == null) { reply(c, "Aucun Cubee à cet emplacement", false); return 0; }
                                            // The argument is limited to 1–5, so the index is
                                            // always 0–4.
                                            String rarity = CubeeEnchant.TIER_RARITIES.get(
                                                    IntegerArgumentType.getInteger(c, "tier") - 1);
                                            SurvieApi.call("PUT", "/cubees/" + p.getUUID() + "/instances/" + inst.id() + "/rarity",
                                                    SurvieApi.obj("rarity", rarity)).thenAccept(r -> server.execute(() -> {
                                                if (r.ok()) replace(p.getUUID(), new Inst(inst.id(), inst.cubeeId(),
                                                        rarity, inst.stats(), inst.enchants()));
                                                // The reported tier is recomputed from the new
                                                // rarity.
                                                reply(c, r.ok() ? "Cubee passé au tier " + CubeeEnchant.tierOf(rarity)
                                                        : "Échec (API)", r.ok());
                                            }));
                                            return 1;
                                        }))))
                .then(Commands.literal("remove").requires(s -> s.hasPermission(2))
                        .then(Commands.argument("joueur", EntityArgument.player())
                                .then(Commands.argument("id", IntegerArgumentType.integer(1))
                                        .executes(c -> {
                                            // The target player must be online for the argument to
                                            // resolve; the cache is updated only if the API
                                            // accepts the deletion.
                                            ServerPlayer target = EntityArgument.getPlayer(c, "joueur");
                                            int inst = IntegerArgumentType.getInteger(c, "id");
                                            remove(target, inst, ok -> reply(c, ok
                                                    ? "Exemplaire #" + inst + " retiré à " + target.getGameProfile().getName()
                                                    : "Échec : exemplaire introuvable chez ce joueur", ok));
                                            return 1;
                                        })))));
    }

    /** Les cubiks : /cubik pose [style], /cubik retire (le plus proche, <6b). */
    public static void registerCubikCommands(RegisterCommandsEvent e) {
        // Style words are used both for suggestions and for the error message listing the valid
        // styles.
        List<String> words = java.util.Arrays.stream(CubikEntity.Style.values())
                .map(s -> s.word).toList();
        e.getDispatcher().register(Commands.literal("cubik").requires(s -> s.hasPermission(2))
                .then(Commands.literal("pose")
                        .then(Commands.argument("style", StringArgumentType.word())
                                .suggests((c, b) -> SharedSuggestionProvider.suggest(words, b))
                                .executes(c -> {
                                    ServerPlayer p = c.getSource().getPlayerOrException();
                                    // byWord returning null means the typed word matched no style.
                                    CubikEntity.Style style = CubikEntity.Style.byWord(
                                            StringArgumentType.getString(c, "style"));
                                    if (style == null) {
                                        c.getSource().sendFailure(Component.literal(
                                                "Style inconnu : " + String.join(", ", words)));
                                        return 0;
                                    }
                                    CubikEntity cubik = new CubikEntity(com.dornetor.mod.FoxEntities.CUBIK.get(), p.serverLevel());
                                    // Pose dans l'alignement de la grille : orientation nord/sud/est/ouest
                                    float yaw = Math.round((p.getYRot() + 180f) / 90f) * 90f;
                                    // Centred on the player's block in x and z, at the player's
                                    // exact y.
                                    cubik.moveTo(p.getBlockX() + .5, p.getY(), p.getBlockZ() + .5, yaw, 0f);
                                    // Head and body rotation are set to the same snapped yaw so
                                    // the model faces that direction from its first tick.
                                    cubik.setYHeadRot(yaw);
                                    cubik.setYBodyRot(yaw);
                                    cubik.setStyle(style);
                                    p.serverLevel().addFreshEntity(cubik);
                                    reply(c, style.title + " posé", true);
                                    return 1;
                                })))
                .then(Commands.literal("retire").executes(c -> {
                    ServerPlayer p = c.getSource().getPlayerOrException();
                    // The search box is the player's bounding box grown by 6 on every axis;
                    // matches are sorted by squared distance so the nearest one is removed.
                    List<CubikEntity> near = p.serverLevel().getEntitiesOfClass(
                            CubikEntity.class, p.getBoundingBox().inflate(6));
                    near.sort(Comparator.comparingDouble(p::distanceToSqr));
                    if (near.isEmpty()) {
                        c.getSource().sendFailure(Component.literal("Aucun Cubik à moins de 6 blocs"));
                        return 0;
                    }
                    near.get(0).discard();
                    reply(c, "Cubik retiré", true);
                    return 1;
                })));
    }

    private static int list(CommandContext<CommandSourceStack> c, ServerPlayer target) {
        UUID id = target.getUUID();
        CommandSourceStack src = c.getSource();
        // Even though it only reads the cache, the listing is refused while the API is disabled.
        if (!SurvieApi.enabled()) {
            src.sendFailure(Component.literal("API Survie non branchée : Cubees indisponibles"));
            return 0;
        }
        src.sendSystemMessage(Component.literal("Cubees de " + target.getGameProfile().getName())
                .withStyle(ChatFormatting.GOLD));
        // Both slots are always printed, with "(vide)" for an empty one.
        Map<Integer, Inst> slots = active.getOrDefault(id, Map.of());
        for (int s = 1; s <= 2; s++) {
            Inst i = slots.get(s);
            src.sendSystemMessage(Component.literal("Emplacement " + s + " : "
                    + (i == null ? "(vide)" : "#" + i.id + " " + describe(i)))
                    .withStyle(ChatFormatting.GRAY));
        }
        // Lists the owned cache in its stored order, newest gives first.
        List<Inst> list = owned.getOrDefault(id, List.of());
        src.sendSystemMessage(Component.literal(list.size() + " exemplaire(s) possédé(s)")
                .withStyle(ChatFormatting.GOLD));
        for (Inst i : list) {
            src.sendSystemMessage(Component.literal("#" + i.id + "  " + describe(i))
                     .withStyle(ChatFormatting.GRAY));
        }
        return 1;
    }

    private static int scrollCmd(CommandContext<CommandSourceStack> c,
            ServerPlayer target) {
        CubeeEnchant type = CubeeEnchant.byId(StringArgumentType.getString(c, "type"));
        if (type == null) { c.getSource().sendFailure(Component.literal("Type inconnu")); return 0; }
        ItemStack s = CubeeScrollItem.of(type);
        // If the inventory cannot take the scroll, it is dropped at the target.
        if (!target.getInventory().add(s)) target.drop(s, false);
        reply(c, "Parchemin " + type.title + " donné à " + target.getGameProfile().getName(), true);
        return 1;
    }

    /** Commande de don : verifie le cubee et la rarete, puis cree
     * l'exemplaire cote API. */
    private static int giveCmd(CommandContext<CommandSourceStack> c, String rarity,
            ServerPlayer target) {
        String cubeeId = StringArgumentType.getString(c, "cubee");
        if (CubeeTypes.byId(cubeeId) == null) {
            c.getSource().sendFailure(Component.literal("Cubee inconnu : " + cubeeId));
            return 0;
        }
        // Rarity is optional; when given it must be one of CubeeTypes.RARITIES, otherwise null
        // lets give default to "common".
        if (rarity != null && !CubeeTypes.RARITIES.contains(rarity)) {
            c.getSource().sendFailure(Component.literal("Rareté invalide : "
                    + String.join(", ", CubeeTypes.RARITIES)));
            return 0;
        }
        give(target, cubeeId, rarity, inst -> {
            reply(c, inst == null ? "Échec du don (API Survie injoignable ?)"
                    : "#" + inst.id + " " + describe(inst) + " donné à "
                            + target.getGameProfile().getName(), inst != null);
            // The target is only notified on the action bar when it is not the command's source
            // entity.
            if (inst != null && target != c.getSource().getEntity()) {
                bar(target, "Nouveau Cubee : " + describe(inst), true);
            }
        });
        return 1;
    }

    // ---- rendu perso / spawn cosmetique --------------------------------

    /** Masque les cubees du joueur. */
    public static void hide(UUID id) {
        // Only removes the follower entities; the active cache is kept so show can bring them
        // back.
        CubeeSpawnManager.despawnAll(id);
    }

    /** Refait apparaitre les cubees du joueur. */
    public static void show(UUID id) {
        // Uses the cached active slots, so nothing appears for a player without a loaded cache.
        spawnAll(id);
    }

    // ---- spawn ---------------------------------------------------------

    private static void spawnAll(UUID id) {
        // Spawns every active slot, including one beyond the tier allowance; that limit only
        // applies to effects in refresh.
        Map<Integer, Inst> slots = active.get(id);
        if (slots == null) return;
        slots.forEach((slot, inst) -> spawn(id, slot, inst));
    }

    private static void spawn(UUID id, int slot, Inst inst) {
        // Passes the display map and instance id so the entity can show rarity and enchant levels.
        CubeeSpawnManager.spawn(id, inst.cubeeId, slot, inst.rarity, display(inst), inst.id);
    }

    private static void push(UUID id) {
        // Does nothing for an offline player; otherwise the whole owned list is resent on every
        // change.
        ServerPlayer p = server.getPlayerList().getPlayer(id);
        if (p == null) return;
        List<CubeeInstancesSyncPacket.Entry> entries = new ArrayList<>();
        for (Inst i : owned.getOrDefault(id, List.of()))
            entries.add(new CubeeInstancesSyncPacket.Entry(i.id, i.cubeeId, i.rarity, display(i)));
        PacketDistributor.sendToPlayer(p, new CubeeInstancesSyncPacket(entries));
    }

    /** Lit un exemplaire renvoye par l'API (cles camelCase). */
    private static Inst parse(JsonObject o) {
        // stats and enchants are optional and default to empty, while a missing id, cubeeId or
        // rarity makes Gson's get return null and the conversion throw.
        Map<String, Integer> stats = new java.util.LinkedHashMap<>();
        if (o.has("stats") && o.get("stats").isJsonObject())
            for (var e : o.getAsJsonObject("stats").entrySet())
                stats.put(e.getKey(), e.getValue().getAsInt());
        List<String> ench = new ArrayList<>();
        if (o.has("enchants") && o.get("enchants").isJsonArray())
            for (JsonElement el : o.getAsJsonArray("enchants")) ench.add(el.getAsString());
        // The enchant list is stored as an immutable copy; the stats map stays a mutable
        // LinkedHashMap.
        return new Inst(o.get("id").getAsInt(), o.get("cubeeId").getAsString(),
                o.get("rarity").getAsString(), stats, List.copyOf(ench));
    }

    private static Inst find(List<Inst> list, int id) {
        // Returns the first instance with that id, or null when none matches, which callers treat
        // as "unknown or not owned".
        for (Inst i : list) if (i.id == id) return i;
        return null;
    }

    private static String describe(Inst i) {
        CubeeTypes.Type t = CubeeTypes.byId(i.cubeeId);
        String name = t == null ? i.cubeeId : t.name();
        // Builds "name [rarity name · T<tier>]", adding " — " and the comma-separated enchant ids
        // when there are any; an unknown type shows its raw id.
        return name + " [" + CubeeTypes.rarityName(i.rarity) + " · T" + i.tier() + "]"
                + (i.enchants().isEmpty() ? "" : " — " + String.join(", ", i.enchants()));
    }

    private static void reply(CommandContext<CommandSourceStack> c, String text, boolean ok) {
        // Sends a chat line to the command source, green for success and red for failure.
        c.getSource().sendSystemMessage(Component.literal(text)
                .withStyle(ok ? ChatFormatting.GREEN : ChatFormatting.RED));
    }

    private static void bar(Player p, String text, boolean ok) {
        // The true flag shows the message on the action bar instead of in chat, green or red like
        // reply.
        p.displayClientMessage(Component.literal(text)
                .withStyle(ok ? ChatFormatting.GREEN : ChatFormatting.RED), true);
    }
}
