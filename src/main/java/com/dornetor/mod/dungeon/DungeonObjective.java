/*
 * Every server tick, builds the objective line for each player standing inside an open natural
 * dungeon whose theme DungeonMobs supports. It sends the line only when the title or step text
 * changes. The step first counts the remaining key mobs, then reports whether the boss is alive.
 * After the scan, players not found in any dungeon lose their stored entry and, if online, receive
 * the empty objective.
 */
package com.dornetor.mod.dungeon;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;

public final class DungeonObjective {
    private DungeonObjective() {}

    /**
     * Last title|step sent per player. An entry exists only while the player is in a dungeon, and
     * it is removed on the first tick they are not.
     */
    private static final java.util.Map<java.util.UUID, String> last = new java.util.HashMap<>();

    public static void tick(MinecraftServer server) {
        java.util.Set<java.util.UUID> seen = new java.util.HashSet<>();
        for (var dg : NaturalDungeons.all(server)) {
            if (dg.bounds == null || !dg.state.equals("OPEN") || !DungeonMobs.supported(dg.theme)) continue;
            ServerLevel level = NaturalDungeons.levelOf(server, dg);
            for (ServerPlayer sp : level.players()) {
                if (sp.isSpectator() || !inside(dg, sp)) continue;
                seen.add(sp.getUUID());
                com.dornetor.mod.network.FailleObjectivePacket p = compute(level, dg);
                // Going from 3 guardians to 2 changes the step and therefore the key, which causes
                // one resend.
                String k = p.title() + "|" + p.step();
                if (k.equals(last.get(sp.getUUID()))) continue;
                last.put(sp.getUUID(), k);
                PacketDistributor.sendToPlayer(sp, p);
            }
        }
        // Players no longer in a dungeon get their objective cleared
        last.keySet().removeIf(id -> {
            if (seen.contains(id)) return false;
            ServerPlayer online = server.getPlayerList().getPlayer(id);
            if (online != null) PacketDistributor.sendToPlayer(online, com.dornetor.mod.network.FailleObjectivePacket.none());
            return true;
        });
    }

    private static boolean inside(NaturalDungeons.Dungeon dg, ServerPlayer sp) {
        BlockPos pos = sp.blockPosition();
        if (!dg.bounds.inflatedBy(1).isInside(pos)) return false;
        for (int i = 0; i < dg.boxes.size(); i++) {
            if (!dg.boxes.get(i).isInside(pos)) continue;
            // The entrance room only counts below the anchor, unless it holds mobs
            if (i == 0 && pos.getY() >= dg.anchor.getY() - 1 && !populatedEntrance(sp.server, dg)) continue;
            return true;
        }
        return false;
    }

    /**
     * manoir always counts as populated. Otherwise the first map room's title must match a
     * hand-made entrance room of the theme that has a marker of type 2 or below, which leaves out
     * type 3 ore markers. A missing theme, a null extra or an empty map gives false.
     */
    private static boolean populatedEntrance(MinecraftServer server, NaturalDungeons.Dungeon dg) {
        if (dg.theme.equals("manoir")) return true;
        com.dornetor.mod.dungeon.DungeonTheme th = com.dornetor.mod.dungeon.DungeonTheme.get(server, dg.theme);
        if (th == null || th.extra() == null || dg.map.isEmpty()) return false;
        String t0 = dg.map.get(0).title();
        for (var r : th.rooms())
            if (r.hand() && r.kind().equals("entrance") && r.title().equals(t0)
                    && r.mobs().stream().anyMatch(m -> m[3] <= 2))
                return true;
        return false;
    }

    private static com.dornetor.mod.network.FailleObjectivePacket compute(ServerLevel level, NaturalDungeons.Dungeon dg) {
        com.dornetor.mod.dungeon.DungeonTheme theme = com.dornetor.mod.dungeon.DungeonTheme.get(level.getServer(), dg.theme);
        String title = theme != null ? theme.title() : dg.theme;
        int left = dg.keyMobs.size();
        String step;
        if (left > 0) {
            boolean reveal = DungeonMobs.revealed(dg);
            // left > 1 chooses the plural. The suffix shows the highlight note when the mobs are
            // revealed, otherwise the sealed boss room note when bossSeal is not empty.
            step = "Vaincre les gardiens : " + left + (left > 1 ? " restants" : " restant")
                    + (reveal ? " (en surbrillance)" : !dg.bossSeal.isEmpty() ? " (la salle du boss est fermée)" : "");
        } else {
            step = DungeonMobs.bossAlive(level, dg)
                    ? "La salle du boss est ouverte : abats le boss"
                    : "Donjon terminé : le trésor t'attend";
        }
        return new com.dornetor.mod.network.FailleObjectivePacket(true, title, step, 0, 0, false, -1);
    }
}
