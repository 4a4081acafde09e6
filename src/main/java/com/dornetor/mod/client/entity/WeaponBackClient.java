/*
 * Holds, on the client, the back-weapon state of other players as sent by the server, keyed by
 * entity id, and answers lookups from rendering. The local player's state is never stored here;
 * of() reads it live from the player. Entries stay until clear() empties the whole map.
 */
package com.dornetor.mod.client.entity;

import com.dornetor.mod.inventory.WeaponSlot;
import com.google.gson.JsonObject;
import com.mojang.serialization.JsonOps;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/** L'arme au dos, cote client : etat + arme des autres joueurs,
 * recus du serveur et gardes par id d'entite.
 */
public final class WeaponBackClient {

    private WeaponBackClient() {}

    /** Etat au dos d'un joueur : mode combat et arme. */
    public record State(boolean combat, ItemStack weapon) {}

    /**
     * A concurrent map, so writes from receive() and reads from of() may come from different
     * threads.
     */
    private static final Map<Integer, State> OTHERS = new ConcurrentHashMap<>();

    public static void receive(JsonObject o) {
        ClientLevel level =
                Minecraft.getInstance().level;
        // Without a level there is no registry access for decoding the item, so the message is
        // dropped.
        if (level == null) return;
        ItemStack w = ItemStack.EMPTY;
        // A missing "w" field and a failed parse both leave the weapon as EMPTY instead of
        // throwing.
        if (o.has("w"))
            w = ItemStack.CODEC.parse(level.registryAccess()
                            .createSerializationContext(JsonOps.INSTANCE), o.get("w"))
                    .result().orElse(ItemStack.EMPTY);
        // A later message for the same id replaces the earlier state.
        OTHERS.put(o.get("id").getAsInt(), new State(o.get("c").getAsBoolean(), w));
    }

    /** Etat d'un joueur : lu directement pour le joueur local, sinon recu du serveur. */
    public static State of(Player p) {
        Minecraft mc = Minecraft.getInstance();
        // For the local player, combat mode comes from WeaponSlot.selected and the weapon is
        // inventory index 8.
        if (p == mc.player) return new State(WeaponSlot.selected(p), p.getInventory().getItem(8));
        // Returns null for a player whose state has not been received yet.
        return OTHERS.get(p.getId());
    }

    public static void clear() { OTHERS.clear(); }

}
