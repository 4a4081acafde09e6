/*
 * Every five ticks each server player's combat flag and the stack at inventory index 8 are turned
 * into a change key, and when that key differs from the one kept in LAST, a JSON message goes out
 * on the "weapon.back" StoryNet channel to the other players in the same level who are under 160
 * blocks away. When a viewer starts tracking a player, that viewer alone gets the same message at
 * once, whatever the stored key. Logout drops the player's key.
 */
package com.dornetor.mod.server;

import com.dornetor.mod.inventory.WeaponSlot;
import com.dornetor.mod.story.StoryNet;
import com.google.gson.JsonObject;
import com.mojang.serialization.JsonOps;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/**
 * Synchro de l'arme vers les autres joueurs : à chaque changement (et au début du
 * tracking), on émet un paquet simple — *qui est en combat* + *l'ItemStack de la case
 * d'arme*.
 */
public final class WeaponBackSync {
    private WeaponBackSync() {}

    /**
     * Last change key sent per player UUID; an absent entry means the next tick always sends.
     */
    private static final Map<UUID, String> LAST = new ConcurrentHashMap<>();

    public static void onPlayerTick(PlayerTickEvent.Post e) {
        if (!(e.getEntity() instanceof ServerPlayer p)) return;
        if (p.tickCount % 5 != 0) return; // ralenti : l'arme ne bouge pas toutes les frames
        boolean combat = WeaponSlot.selected(p);
        ItemStack w = p.getInventory().getItem(8);
        // Example: in combat with one item gives "true|<hash>x1", and an empty slot gives just
        // "true|" or "false|", so a count change alone still counts as a change.
        String key = combat + "|" + (w.isEmpty() ? "" : ItemStack.hashItemAndComponents(w) + "x" + w.getCount());
        // put stores the new key and returns the previous one in a single call; the first call
        // returns null, which never equals the key, so the first check always broadcasts.
        if (key.equals(LAST.put(p.getUUID(), key))) return;
        String json = message(p, combat, w);
        for (ServerPlayer other : p.serverLevel().players()) {
            // The squared distance is compared with 160 × 160 = 25600, keeping viewers strictly
            // under 160 blocks; the moving player is skipped.
            if (other == p || other.distanceToSqr(p) >= 160.0 * 160) continue;
            StoryNet.send(other, "weapon.back", json);
        }
    }

    public static void onStartTracking(net.neoforged.neoforge.event.entity.player.PlayerEvent.StartTracking e) {
        if (!(e.getTarget() instanceof ServerPlayer target) || !(e.getEntity() instanceof ServerPlayer viewer)) {
            return;
        }
        StoryNet.send(viewer, "weapon.back", message(target, WeaponSlot.selected(target),
                target.getInventory().getItem(8)));
    }

    public static void onLogout(net.neoforged.neoforge.event.entity.player.PlayerEvent.PlayerLoggedOutEvent e) {
        LAST.remove(e.getEntity().getUUID());
    }

    /**
     * JSON carries "id" (entity id) and "c" (combat flag); "w" is left out when the stack is
     * empty, not weapon-like, or fails to encode.
     */
    private static String message(ServerPlayer p, boolean combat, ItemStack w) {
        JsonObject o = new JsonObject();
        o.addProperty("id", p.getId());
        o.addProperty("c", combat);
        if (!w.isEmpty() && WeaponSlot.isWeaponLike(w)) {
            ItemStack.CODEC.encodeStart(p.registryAccess().createSerializationContext(JsonOps.INSTANCE), w)
                    .result().ifPresent(j -> o.add("w", j));
        }
        return o.toString();
    }
}
