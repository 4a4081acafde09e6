/*
 * Once a second, works out which dungeon map each online player should see and sends a
 * DungeonMapPacket only when that choice changes. Players outside FailleManager.DIM are matched
 * against natural dungeons, and players inside it against the instance at their position. A
 * per-player key string records what was last sent, so an unchanged map costs no packet. A player
 * who leaves a dungeon gets the empty packet once.
 */
package com.dornetor.mod.dungeon;

import com.dornetor.mod.faille.FailleManager;
import com.dornetor.mod.network.DungeonMapPacket;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;

public final class DungeonMapTracker {
    private DungeonMapTracker() {}

    /**
     * Last key sent per player. A missing entry counts as the empty key, so a player who has never
     * been in a dungeon is never sent the empty packet.
     */
    private static final Map<UUID, String> current = new HashMap<>();

    public static void tick(MinecraftServer server) {
        // Runs on one tick in twenty, so a map change can reach the client up to that many ticks
        // late.
        if (server.getTickCount() % 20 != 0) return;
        for (ServerPlayer sp : server.getPlayerList().getPlayers()) {
            String key = "";
            var packet = DungeonMapPacket.none();
            BlockPos pos = sp.blockPosition();
            if (!sp.level().dimension().equals(FailleManager.DIM)) {
                for (var d : NaturalDungeons.all(server)) {
                    if (!d.dim.equals(sp.level().dimension().location().toString())) continue;
                    // The cheap inflated-bounds test comes first. A position then counts only if
                    // it also lies in one of the room boxes, so gaps between rooms inside the
                    // bounds show no map.
                    if (d.bounds == null || !d.bounds.inflatedBy(1).isInside(pos) || d.map.isEmpty()) continue;
                    boolean inside = false;
                    for (var b : d.boxes) if (b.isInside(pos)) { inside = true; break; }
                    if (!inside) continue;
                    // Each pass reports whether it changed the stored map, and only then is the
                    // dungeon list marked dirty.
                    if (DungeonMap.fillBlocks(d.map, (ServerLevel) sp.level())) NaturalDungeons.markDirty(server);
                    if (DungeonMap.splitFloors(d.map, (ServerLevel) sp.level())) NaturalDungeons.markDirty(server);
                    // notOpened builds a fresh list, so the removeIf below never touches d.pois.
                    List<DungeonMap.Poi> pois = notOpened(sp, d.pois);
                    // Every point dropped, whether opened or hidden, raises the o count in the
                    // key. For example, id 7, generation 3 and 5 points with 2 dropped give
                    // d7g3o2.
                    pois.removeIf(x -> DungeonEvents.hiddenAt(server, "d" + d.id, x.pos()));
                    // The key changes whenever the map content or the number of hidden points changes
                    key = "d" + d.id + "g" + d.generation + "o" + (d.pois.size() - pois.size());
                    DungeonTheme t = DungeonTheme.get(server, d.theme);
                    // Falls back to the raw theme name when the theme is unknown. The flag is
                    // false here and true in the instance branch.
                    packet = new DungeonMapPacket(d.id, (t != null ? t.title() : d.theme) + " #" + d.id, d.theme,
                            false, d.map, pois);
                    // Only the first matching dungeon is used.
                    break;
                }
            } else {
                var inst = com.dornetor.mod.faille.FailleManager.instanceAt(server, pos);
                if (inst != null && !inst.rooms_map.isEmpty()) {
                    // Here a change reported by fillBlocks is not recorded, and the key has no
                    // generation part. The key therefore moves only when the instance or the
                    // filtered point count changes.
                    DungeonMap.fillBlocks(inst.rooms_map, (ServerLevel) sp.level());
                    List<DungeonMap.Poi> pois = notOpened(sp, inst.pois);
                    key = "f" + inst.id + "o" + (inst.pois.size() - pois.size());
                    packet = new DungeonMapPacket(inst.id,
                            com.dornetor.mod.faille.FailleManager.THEMES.getOrDefault(inst.theme, inst.theme),
                            inst.theme, true, inst.rooms_map, pois);
                }
            }
            String before = current.get(sp.getUUID());
            // Leaving a dungeon turns the key back to empty, which differs from the stored key, so
            // the fallback DungeonMapPacket.none() is sent once.
            if (key.equals(before == null ? "" : before)) continue;
            current.put(sp.getUUID(), key);
            PacketDistributor.sendToPlayer(sp, packet != null ? packet : DungeonMapPacket.none());
        }
    }

    /**
     * Dropping both entries makes the next tick treat the player as having seen nothing.
     */
    public static void forget(UUID player) { current.remove(player); tilesSent.remove(player); }

    /**
     * Leaves out coffre points whose chest this player has opened. The isLoaded test comes first,
     * so a chest in an unloaded chunk is kept rather than looked up.
     */
    private static List<DungeonMap.Poi> notOpened(ServerPlayer sp, List<DungeonMap.Poi> pois) {
        List<DungeonMap.Poi> out = new ArrayList<>(pois.size());
        for (DungeonMap.Poi x : pois) {
            if ("coffre".equals(x.kind()) && sp.level().isLoaded(x.pos())
                    && sp.level().getBlockEntity(x.pos()) instanceof com.dornetor.mod.loot.LootChestBlockEntity be
                    && be.openedBy(sp.getUUID())) continue;
            out.add(x);
        }
        return out;
    }

    private static final Map<UUID, String> tilesSent = new HashMap<>();

    /**
     * Clearing forces a resend on the next tick to every player whose key is not empty.
     */
    public static void invalidateAll() { current.clear(); tilesSent.clear(); }

    /**
     * Always returns an immutable empty list.
     */
    public static List<DungeonMap.Room> none() { return List.of(); }
}
