/*
 * Keeps at most one map waypoint per player in overworld saved data, in step with the player's
 * client and with the web site. Every change goes through set, which saves it, syncs the player if
 * online and, unless the change came from the site, posts it there. The site's changes arrive
 * through applyWeb, where the newer timestamp wins. A tick check clears a waypoint once its player
 * stands within 4 blocks horizontally in the same dimension.
 */
package com.dornetor.mod.server.map;

import com.dornetor.mod.server.survie.SurvieApi;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.saveddata.SavedData;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Waypoints posés depuis la carte en jeu ou depuis le site. Un par joueur, persisté ; synchronisé
 * au client. Retiré quand le joueur arrive à moins de 4 blocs.
 */
public final class Waypoints {
    private static final double ARRIVE = 4.0;

    /**
     * dim holds only the dimension path, as dimOf gives it; at is System.currentTimeMillis for
     * game waypoints and the site's value otherwise; from is "jeu" or "site".
     */
    public record Wp(String dim, double x, double z, long at, String from) {}

    private Waypoints() {}

    private static final class Data extends SavedData {
        final Map<UUID, Wp> wps = new HashMap<>();

        static Data load(CompoundTag tag, HolderLookup.Provider reg) {
            Data d = new Data();
            // Each key is a player UUID string; keys that UUID.fromString rejects are skipped
            // rather than failing the load.
            for (String k : tag.getAllKeys()) {
                CompoundTag c = tag.getCompound(k);
                try { d.wps.put(UUID.fromString(k), new Wp(c.getString("Dim"), c.getDouble("X"),
                        c.getDouble("Z"), c.getLong("At"), c.getString("From"))); }
                catch (IllegalArgumentException ignored) {}
            }
            return d;
        }

        @Override
        public CompoundTag save(CompoundTag tag, HolderLookup.Provider reg) {
            wps.forEach((u, w) -> {
                CompoundTag c = new CompoundTag();
                c.putString("Dim", w.dim());
                c.putDouble("X", w.x());
                c.putDouble("Z", w.z());
                c.putLong("At", w.at());
                c.putString("From", w.from());
                tag.put(u.toString(), c);
            });
            return tag;
        }
    }

    /**
     * Always stored in the overworld's data storage, whichever dimension the player is in.
     */
    private static Data data(MinecraftServer server) {
        return server.overworld().getDataStorage().computeIfAbsent(
                new SavedData.Factory<>(Data::new, Data::load, null), "dornetor_waypoints");
    }

    public static String dimOf(ServerPlayer sp) {
        return sp.level().dimension().location().getPath();
    }

    /** Pose / retire ; sync le joueur, pousse au site si le changement ne vient pas de lui. */
    public static void set(MinecraftServer server, UUID who, Wp wp, boolean web) {
        Data d = data(server);
        // Clearing a player who has no waypoint returns early: nothing is marked dirty, synced or
        // posted.
        if (wp == null) { if (d.wps.remove(who) == null) return; }
        else d.wps.put(who, wp);
        // setDirty is what gets the change written out with the world.
        d.setDirty();
        ServerPlayer sp = server.getPlayerList().getPlayer(who);
        if (sp != null) sync(sp);
        // Changes that came from the site are not posted back to it; the body carries either clear
        // or dim, x and z, but never at.
        if (!web) {
            Map<String, Object> b = new java.util.LinkedHashMap<>();
            b.put("uuid", who.toString());
            if (wp == null) b.put("clear", true);
            else {
                b.put("dim", wp.dim());
                b.put("x", wp.x());
                b.put("z", wp.z());
            }
            SurvieApi.side("POST", "/map/waypoint/game", b);
        }
    }

    // --- réseau ------------------------------------------------------------------------------

    public static void sync(ServerPlayer sp) {
        Wp w = data(sp.server).wps.get(sp.getUUID());
        // With no waypoint, a packet with the flag false and empty fields is sent, which is how
        // the client's marker gets cleared.
        PacketDistributor.sendToPlayer(sp, w == null
                ? new com.dornetor.mod.network.WaypointPacket(false, "", 0, 0, "")
                : new com.dornetor.mod.network.WaypointPacket(true, w.dim(), w.x(), w.z(), w.from()));
    }

    /**
     * A waypoint set in game takes the player's current dimension and the current time, which
     * applyWeb later compares against site timestamps.
     */
    public static void fromClient(ServerPlayer sp, boolean set, double x, double z) {
        set(sp.server, sp.getUUID(), set ? new Wp(dimOf(sp), x, z, System.currentTimeMillis(), "jeu") : null, false);
    }

    // --- le site -----------------------------------------------------------------------------

    /** Curseur : horodatage le plus récent reçu du site. */
    private static long webSince;

    /**
     * Kept only in memory: it starts at 0 on each server start and rises to the highest at seen by
     * applyWeb.
     */
    public static long webSince() { return webSince; }

    /** Waypoints posés / retirés depuis le site. Sans tableau « waypoints », rien n'est fait. */
    public static void applyWeb(MinecraftServer server, JsonElement body) {
        if (body == null || !body.isJsonObject() || !body.getAsJsonObject().has("waypoints")) return;
        for (JsonElement e : body.getAsJsonObject().getAsJsonArray("waypoints")) {
            JsonObject o = e.getAsJsonObject();
            UUID who;
            // The uuid may come with or without dashes; an entry whose uuid is missing or does not
            // parse is skipped.
            try { who = UUID.fromString(dashed(o.get("uuid").getAsString())); }
            catch (Exception x) { continue; }
            long at = o.get("at").getAsLong();
            // The cursor advances even for entries that are then skipped because the stored
            // waypoint is newer.
            webSince = Math.max(webSince, at);
            boolean clear = o.has("clear") && o.get("clear").getAsBoolean();
            // Example: a stored at of 1000 makes an incoming at of 900 be ignored, and 1000 too,
            // since ties go to the stored waypoint.
            Wp cur = data(server).wps.get(who);
            if (cur != null && cur.at() >= at) continue; // le jeu a posé depuis : il fait foi
            set(server, who, clear ? null
                    : new Wp(o.get("dim").getAsString(), o.get("x").getAsDouble(), o.get("z").getAsDouble(), at, "site"), true);
            ServerPlayer sp = server.getPlayerList().getPlayer(who);
            if (sp != null) sp.displayClientMessage(Component.literal(
                    clear ? "§7Waypoint retiré depuis le site" : "§bWaypoint posé depuis le site"), true);
        }
    }

    /** 32 hex → 8-4-4-4-12. */
    private static String dashed(String u) {
        // Any length other than 32 is returned unchanged and left for UUID.fromString to accept or
        // reject.
        if (u.length() != 32) return u;
        return u.substring(0, 8) + "-" + u.substring(8, 12) + "-" + u.substring(12, 16)
                + "-" + u.substring(16, 20) + "-" + u.substring(20);
    }

    // --- événements moteur -------------------------------------------------------------------

    public static void onLogin(net.neoforged.neoforge.event.entity.player.PlayerEvent.PlayerLoggedInEvent e) {
        if (e.getEntity() instanceof ServerPlayer sp) sync(sp);
    }

    public static void onServerTick(net.neoforged.neoforge.event.tick.ServerTickEvent.Post e) {
        net.minecraft.server.MinecraftServer server = e.getServer();
        if (server.getTickCount() % 10 != 3) return;
        Data d = data(server);
        if (d.wps.isEmpty()) return;
        for (net.minecraft.server.level.ServerPlayer sp : server.getPlayerList().getPlayers()) {
            Wp w = d.wps.get(sp.getUUID());
            if (w == null || !w.dim().equals(dimOf(sp))) continue;
            double dx = w.x() - sp.getX(), dz = w.z() - sp.getZ();
            // Distance is horizontal only and compared squared: 3 blocks east and 2 north (9 + 4 =
            // 13) counts as arrived, while 3 and 3 (18) does not. Arrival clears the waypoint
            // through set with web false, so the site is told as well.
            if (dx * dx + dz * dz > 16) continue; // 4 blocks
            set(server, sp.getUUID(), null, false);
            sp.playNotifySound(net.minecraft.sounds.SoundEvents.AMETHYST_BLOCK_CHIME, net.minecraft.sounds.SoundSource.PLAYERS, 1f, 1.2f);
            sp.displayClientMessage(Component.literal("§bWaypoint atteint"), true);
        }
    }
}
