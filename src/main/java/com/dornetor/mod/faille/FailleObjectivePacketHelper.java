/*
 * Builds the faille objective HUD payload and pushes it to players only when its visible content
 * changes. compute treats a key as found once nothing at its position still holds a dungeon key.
 * It treats the door as open once any key door is unlocked or open, then picks step text by
 * priority. send always pushes and records what it sent. tick recomputes for every player inside a
 * live instance of the given dimension. It sends none() to tracked players not seen there. The
 * last map is shared by both and holds the last content key per player UUID.
 */
package com.dornetor.mod.faille;

import com.dornetor.mod.FoxItems;
import com.dornetor.mod.loot.LootChestBlockEntity;
import com.dornetor.mod.network.FailleObjectivePacket;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.neoforge.network.PacketDistributor;

/** Calcul de l'objectif de faille (clés trouvées, porte, étape) et envoi aux joueurs quand il change. */
final class FailleObjectivePacketHelper {
    /**
     * Maps each player to the last key string sent; tick removes an entry once that player is not
     * seen in an active instance.
     */
    private static final Map<UUID, String> last = new HashMap<>();

    private FailleObjectivePacketHelper() {
    }

    static FailleObjectivePacket compute(ServerLevel dim, FailleManager.Instance inst, boolean banner) {
        // A key position counts as found even when its block entity is gone or is not a container,
        // since only a positive match keeps it unfound.
        int need = inst.keys.size(), found = 0;
        for (BlockPos k : inst.keys) {
            BlockEntity be = dim.getBlockEntity(k);
            // Loot chests are asked through stillHolds, while any other Container is searched with
            // hasAnyMatching for the dungeon key.
            boolean still = be instanceof LootChestBlockEntity lc
                    ? lc.stillHolds(s -> s.is(FoxItems.DUNGEON_KEY.get()))
                    : be instanceof Container c && c.hasAnyMatching(s -> s.is(FoxItems.DUNGEON_KEY.get()));
            if (!still) found++;
        }
        // With no key doors, the door counts as open from the start. Otherwise one unlocked or
        // open door is enough.
        boolean doorOpen = inst.keyDoors.isEmpty();
        for (BlockPos d : inst.keyDoors) {
            if (dim.getBlockEntity(d) instanceof LockDoorBlockEntity be && (be.unlocked() || be.isOpen()))
                doorOpen = true;
        }
        com.dornetor.mod.faille.FailleTheme ft = com.dornetor.mod.faille.FailleTheme.of(inst.theme);
        String step;
        // CLEARED takes priority, then an open door, then missing keys. Example: need 3, found 1,
        // door shut gives "Trouve les 3 " plus the plural key name. A leading "La "/"Le " in the
        // boss name is lowercased to fit mid-sentence.
        if (inst.state.equals("CLEARED")) step = "Prends ton trésor, puis repars par le portail du fond";
        else if (doorOpen) step = "Abats " + ft.bossName().replaceFirst("^La ", "la ").replaceFirst("^Le ", "le ");
        else if (found < need) step = need > 1 ? "Trouve les " + need + " " + ft.keys() : "Trouve la " + ft.key();
        else step = "Ouvre la porte scellée avec les clés";
        // Titre = nom du thème + tier + étoiles.
        String title = com.dornetor.mod.faille.FailleManager.THEMES.getOrDefault(inst.theme, inst.theme);
        // getOrDefault returned the id itself, so the theme is unknown to THEMES and a fixed title
        // is used.
        if (title.equals(inst.theme)) title = "Les Ruines engouffrées";
        // At least one star is shown. Example: tier 2 with 0 stars appends "  T2 ★".
        title += "  T" + inst.tier + " " + "★".repeat(Math.max(1, inst.stars));
        // keysNeeded is sent as 0 once the door is open, while keysFound keeps its count.
        return new FailleObjectivePacket(true, title, step, doorOpen ? 0 : need, found, banner, inst.lives);
    }

    static void send(ServerPlayer sp, ServerLevel dim, FailleManager.Instance inst, boolean banner) {
        FailleObjectivePacket p = compute(dim, inst, banner);
        // Recording the key before sending stops the next tick from resending the same content.
        last.put(sp.getUUID(), key(p));
        PacketDistributor.sendToPlayer(sp, p);
    }

    static void tick(MinecraftServer server, ServerLevel dim) {
        Set<UUID> seen = new HashSet<>();
        for (FailleManager.Instance inst : FailleManager.all(server)) {
            // Skipped instances add no one to seen, so their players are sent none() by the
            // cleanup below.
            if (inst.bounds == null || inst.state.equals("CLOSED") || inst.state.equals("FAILED")) continue;
            for (ServerPlayer sp : FailleManager.playersIn(dim, inst)) {
                seen.add(sp.getUUID());
                FailleObjectivePacket p = compute(dim, inst, false);
                String k = key(p);
                // The key leaves out the banner flag, so a change of banner alone never causes a
                // resend.
                if (k.equals(last.get(sp.getUUID()))) continue;
                last.put(sp.getUUID(), k);
                PacketDistributor.sendToPlayer(sp, p);
            }
        }
        // Each tracked player not seen this tick is removed; if still online, they first get a
        // none() packet to clear the HUD.
        last.keySet().removeIf(id -> {
            if (seen.contains(id)) return false;
            ServerPlayer sp = server.getPlayerList().getPlayer(id);
            if (sp != null) PacketDistributor.sendToPlayer(sp, FailleObjectivePacket.none());
            return true;
        });
    }

    /**
     * Covers title, step, key counts and lives, which are the fields whose change justifies a new
     * packet.
     */
    private static String key(FailleObjectivePacket p) {
        return p.title() + "|" + p.step() + "|" + p.keysNeeded() + "|" + p.keysFound() + "|" + p.lives();
    }
}
