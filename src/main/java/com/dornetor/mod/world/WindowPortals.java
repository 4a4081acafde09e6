/*
 * Teleports players who walk through fixed window openings between the Olympe dimension and the
 * tier dimensions, and assembles the map markers sent to each player. The server-tick handler
 * scans every Portal in ALL every other tick and tests each player's box against a thin passage at
 * the opening's center. It then applies a per-player cooldown kept in COOLDOWN, teleports the
 * player and notifies them. markers gathers dungeon entrances, portal doorways, registered
 * MarkerSource output and a fixed overworld entry, then fills in missing altitudes from groundY's
 * heightmap cache. sendMarkers adds player-specific markers and runs on login, on dimension change
 * or through refreshAll.
 */
package com.dornetor.mod.world;

import com.dornetor.mod.dungeon.DungeonDiscovery;
import com.dornetor.mod.dungeon.DungeonTheme;
import com.dornetor.mod.dungeon.NaturalDungeons;
import com.dornetor.mod.housing.Logements;
import com.dornetor.mod.islands.IslandGen;
import com.dornetor.mod.network.PortalFlashPacket;
import com.dornetor.mod.network.WorldMarkersPacket;
import com.dornetor.mod.ship.DockRegistry;
import com.dornetor.mod.tresor.Tresors;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.IntPredicate;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Window portals linking the Olympe with each tier map: walking through an
 * opening teleports the player to the fixed arrival point of the destination.
 *
 * <p>Also builds and sends the map markers of each dimension.
 */
public final class WindowPortals {

    private WindowPortals() {}

    /**
     * One window.
     *
     * @param dim    dimension where the opening is found
     * @param opening zone of the opening
     * @param dest   target dimension
     * @param ax,  ay,  az arrival point (in dest)
     * @param view   view key of the destination
     * @param label  label displayed on arrival
     */
    public record Portal(ResourceKey<Level> dim, AABB opening,
                          ResourceKey<Level> dest, double ax, double ay, double az,
                          String view, String label) {}

    /**
     * Additional markers: {@code void add(server, dim, list)} -- called each time
     * the markers of a dimension are built.
     */
    public interface MarkerSource {
        /**
         * Implementations append to out; they run after the dungeon and window markers and before
         * missing altitudes are filled, so a marker they add with y Integer.MIN_VALUE also gets
         * the ground height.
         */
        void add(MinecraftServer server,
                 ResourceKey<Level> dim, List<WorldMarkersPacket.Marker> out);
    }

    // Olympe -> tier maps
    public static final Portal OLYMPE_TO_T1 = new Portal(WorldTravel.OLYMPE,
        new AABB(-49, 207, 392, -48, 212, 395),
        WorldTravel.TIER1, 0.5, 74, 51.5, "tier1", "Map Tier 1");
    /**
     * This opening spans x -37..-34 and z 417..418, so it is thin along z, planeX is false, and
     * its passage is z 417.3..417.7 across the full width and height.
     */
    public static final Portal OLYMPE_TO_T2 = new Portal(WorldTravel.OLYMPE,
        new AABB(-37, 207, 417, -34, 212, 418),
        WorldTravel.TIER3, -23.5, 69, -41.5, "tier3", "Map Tier 2");
    public static final Portal OLYMPE_TO_T3 = new Portal(WorldTravel.OLYMPE,
        new AABB(-15, 207, 417, -12, 212, 418),
        WorldTravel.TIER2, -15.5, 69, -43.5, "tier2", "Map Tier 3");
    public static final Portal OLYMPE_TO_T4 = new Portal(WorldTravel.OLYMPE,
        new AABB(7, 207, 417, 10, 212, 418),
        WorldTravel.TIER4, 0.5, 71, 0.5, "tier4", "Map Tier 4");
    public static final Portal OLYMPE_TO_T5 = new Portal(WorldTravel.OLYMPE,
        new AABB(21, 207, 392, 22, 212, 395),
        WorldTravel.TIER5, 1716.5, 67, 40.5, "tier5", "Map Tier 5");

    // Tier maps -> Olympe
    public static final Portal T1_TO_OLYMPE = new Portal(WorldTravel.TIER1,
        new AABB(-1, 75, 46, 2, 80, 47),
        WorldTravel.OLYMPE, -45.5, 206, 393.5, "olympe", "Olympe");
    public static final Portal T2_TO_OLYMPE = new Portal(WorldTravel.TIER2,
        new AABB(-17, 70, -49, -14, 75, -48),
        WorldTravel.OLYMPE, -13.5, 206, 414.5, "olympe", "Olympe");
    public static final Portal T3_TO_OLYMPE = new Portal(WorldTravel.TIER3,
        new AABB(-25, 70, -47, -22, 75, -46),
        WorldTravel.OLYMPE, -35.5, 206, 414.5, "olympe", "Olympe");
    public static final Portal T4_TO_OLYMPE = new Portal(WorldTravel.TIER4,
        new AABB(-1, 72, -5, 2, 77, -4),
        WorldTravel.OLYMPE, 8.5, 206, 414.5, "olympe", "Olympe");
    public static final Portal T5_TO_OLYMPE = new Portal(WorldTravel.TIER5,
        new AABB(1715, 68, 35, 1718, 73, 36),
        WorldTravel.OLYMPE, 18.5, 206, 393.5, "olympe", "Olympe");

    /** All portals to scan. */
    public static final List<Portal> ALL = List.of(
        OLYMPE_TO_T1, OLYMPE_TO_T2, OLYMPE_TO_T3, OLYMPE_TO_T4, OLYMPE_TO_T5,
        T1_TO_OLYMPE, T2_TO_OLYMPE, T3_TO_OLYMPE, T4_TO_OLYMPE, T5_TO_OLYMPE);

    /** Olympe window leading to the given dimension, or null. */
    public static Portal into(ResourceKey<Level> dest) {
        // Only Olympe-side portals match, so into(OLYMPE) or an unlisted dimension returns null.
        for (Portal p : ALL)
            if (p.dest().equals(dest) && p.dim().equals(WorldTravel.OLYMPE)) return p;
        return null;
    }

    /** True if the portal's passable plane is X (thin opening). */
    public static boolean planeX(Portal p) {
        // The thinner horizontal side picks the plane; equal sizes give false and a plane across
        // z.
        return p.opening().getXsize() < p.opening().getZsize();
    }

    /** Tick of each player's last teleport, for the 40-tick cooldown. */
    private static final Map<UUID, Long> COOLDOWN = new HashMap<>();

    /** Passable plane: at the opening's center, 0.4 thick, full height. */
    private static AABB passage(Portal p) {
        // E.g. OLYMPE_TO_T1 spans x -49..-48, so it is thin along x, cx is -48.5, and the passage
        // runs from x -48.7 to -48.3 over the opening's full y and z extent.
        AABB o = p.opening();
        if (planeX(p)) {
            double cx = (o.minX + o.maxX) / 2;
            return new AABB(cx - 0.2, o.minY, o.minZ, cx + 0.2, o.maxY, o.maxZ);
        }
        double cz = (o.minZ + o.maxZ) / 2;
        return new AABB(o.minX, o.minY, cz - 0.2, o.maxX, o.maxY, cz + 0.2);
    }

    /**
     * Runs on even server ticks only. Each portal is scanned against its own level's players; a
     * player teleported earlier in the same call can show up in a later portal's scan, where the
     * cooldown just recorded skips them.
     */
    public static void onServerTick(ServerTickEvent.Post e) {
        MinecraftServer server = e.getServer();
        if (server.getTickCount() % 2 != 0) return;
        for (Portal p : ALL) {
            ServerLevel level = server.getLevel(p.dim());
            ServerLevel dest = server.getLevel(p.dest());
            if (level == null || dest == null || level.players().isEmpty()) continue;
            AABB box = passage(p);
            // The player list is copied because teleporting to another dimension removes the
            // player from this level while the loop is running.
            for (ServerPlayer sp : new ArrayList<>(level.players())) {
                if (sp.isSpectator() || !sp.getBoundingBox().intersects(box)) continue;
                long now = server.getTickCount();
                Long last = COOLDOWN.get(sp.getUUID());
                // Cooldown is counted in server ticks: a player teleported at tick 100 is ignored
                // until tick 140, the first even tick whose gap reaches 40.
                if (last != null && now - last < 40) continue;
                COOLDOWN.put(sp.getUUID(), now);

                PacketDistributor.sendToPlayer(sp, new PortalFlashPacket());
                // An empty relative-movement set makes the arrival point absolute, while the
                // player's current yaw and pitch are kept.
                sp.teleportTo(dest, p.ax(), p.ay(), p.az(), Set.of(), sp.getYRot(), sp.getXRot());
                // With a null player the sound is sent to everyone near the arrival point, the
                // traveler included.
                dest.playSound(null, p.ax(), p.ay(), p.az(),
                    SoundEvents.AMETHYST_BLOCK_RESONATE, SoundSource.PLAYERS, 1.0f, 0.8f);
                // The true flag shows the text on the action bar rather than in chat.
                sp.displayClientMessage(Component.literal(
                    p.dest().equals(WorldTravel.OLYMPE) ? "Olympe" : p.label()), true);
            }
        }
    }

    /** Markers of this dimension: dungeons, windows and extra sources. */
    public static List<WorldMarkersPacket.Marker> markers(
            MinecraftServer server, ResourceKey<Level> dim) {
        // Accepts every dungeon id, so no discovery filtering applies.
        return markers(server, dim, id -> true);
    }

    /** Same, but keeps only the dungeons accepted by {@code dungeons}. */
    public static List<WorldMarkersPacket.Marker> markers(
            MinecraftServer server, ResourceKey<Level> dim,
            IntPredicate dungeons) {
        List<WorldMarkersPacket.Marker> out = new ArrayList<>();
        // Entrance of each natural dungeon present in this dimension.
        String key = dim.location().toString();
        for (NaturalDungeons.Dungeon d : NaturalDungeons.all(server)) {
            // Dungeons store their dimension as a location string, so it is compared with the
            // key's string form.
            if (!d.dim.equals(key) || !dungeons.test(d.id)) continue;
            out.add(dungeonMarker(server, d));
        }
        // Floor rather than an int cast keeps negative centers on the right block: OLYMPE_TO_T1's
        // center x -48.5 becomes -49, and z 393.5 becomes 393.
        for (Portal p : ALL) {
            if (!p.dim().equals(dim)) continue;
            // Coords placed on the doorway itself (entrance center).
            out.add(new WorldMarkersPacket.Marker("portail", "PORTAIL",
                "Vers " + p.label(), (int) Math.floor(p.opening().getCenter().x),
                (int) Math.floor(p.opening().getCenter().z)));
        }
        for (MarkerSource src : EXTRA_MARKERS) src.add(server, dim, out);
        // Fixed entrance to the Olympe in the overworld.
        if (dim.equals(Level.OVERWORLD))
            out.add(new WorldMarkersPacket.Marker("portail", "PORTAIL", "Vers l'Olympe", 20, 40));
        // Markers published without an altitude take the one of the ground under them.
        ServerLevel lv = server.getLevel(dim);
        // Integer.MIN_VALUE marks a missing altitude; when groundY has no answer, such as an
        // unloaded column never read before or a missing level, the marker keeps that value.
        for (int i = 0; i < out.size(); i++) {
            WorldMarkersPacket.Marker m = out.get(i);
            if (m.y() != Integer.MIN_VALUE) continue;
            Integer gy = groundY(lv, m.x(), m.z());
            if (gy != null) out.set(i, m.withY(gy));
        }
        return out;
    }

    /** Last known ground altitude per column, used when the chunk is not loaded;
     *  while the chunk is loaded, its heightmap is read and the cache updated. */
    private static final Map<Long, Integer> GROUND = new ConcurrentHashMap<>();

    /**
     * Returns the surface height of column x, z in this level, or null when the level is null or
     * when the chunk is not loaded and no earlier read was cached.
     */
    public static Integer groundY(ServerLevel lv, int x, int z) {
        if (lv == null) return null;
        // The key joins the dimension name's hash, shifted left 40 bits, by XOR with x and z
        // packed into one long, so all dimensions share one map.
        long k = ((long) lv.dimension().location().hashCode() << 40)
            ^ ChunkPos.asLong(x, z);
        // The chunk test uses chunk coordinates, e.g. block x 37 is chunk 2; a loaded chunk
        // refreshes the cache on every call.
        if (lv.hasChunk(x >> 4, z >> 4)) {
            int y = lv.getHeight(Heightmap.Types.MOTION_BLOCKING, x, z);
            GROUND.put(k, y);
            return y;
        }
        return GROUND.get(k);
    }

    /** Extra marker sources, read each time markers are built. */
    public static final List<MarkerSource> EXTRA_MARKERS = new CopyOnWriteArrayList<>();

    /** Map marker for a natural dungeon.

    <p>The title is drawn from the theme when it is known, otherwise the theme id is used. */
    public static WorldMarkersPacket.Marker dungeonMarker(
            MinecraftServer server, NaturalDungeons.Dungeon d) {
        DungeonTheme t = DungeonTheme.get(server, d.theme);
        // Size stated from the room count.
        String size = d.rooms >= 20 ? "Grand donjon" : "Petit donjon";
        // Upper-casing with Locale.ROOT keeps the title independent of the server's default
        // locale; the state reads ouvert only for the exact string OPEN, and anything else shows
        // fermé.
        return new WorldMarkersPacket.Marker("donjon",
            (t != null ? t.title() : d.theme).toUpperCase(Locale.ROOT),
            size + "  ·  " + d.rooms + " salles  ·  "
            + (d.state.equals("OPEN") ? "ouvert" : "fermé"),
            d.anchor.getX(), d.anchor.getZ());
    }

    /** Pushes this player's map markers. */
    public static void sendMarkers(ServerPlayer sp) {
        // Dungeons are kept only when DungeonDiscovery.shows accepts them for this player, so this
        // part of the list depends on the player.
        List<WorldMarkersPacket.Marker> out =
            new ArrayList<>(markers(sp.server, sp.level().dimension(),
                id -> DungeonDiscovery.shows(sp, id)));
        // Island markers: creative players only.
        if (sp.isCreative()) out.addAll(IslandGen.markers(sp.server, sp.level().dimension()));
        // Treasure markers for this player.
        out.addAll(Tresors.markersFor(sp));
        // The player's own home, if it lies in this dimension.
        BlockPos home = Logements.doorOf(sp);
        String hd = Logements.dimOf(sp);
        // The home marker needs both a door position and a dimension name, and that name must
        // equal the current dimension's location string.
        if (home != null && hd != null && hd.equals(sp.level().dimension().location().toString()))
            out.add(new WorldMarkersPacket.Marker("maison:" + sp.getUUID() + ":" + sp.getGameProfile().getName(),
                "TA MAISON", Logements.describe(Logements.of(sp)), home.getX(), home.getZ(), home.getY()));
        // The player's own docks in this dimension.
        String here = sp.level().dimension().location().toString();
        // Docks are listed for this player's UUID and kept when their dimension string equals the
        // current one; the marker carries the dock's height.
        for (DockRegistry.Owned d : DockRegistry.docksOf(sp.server, sp.getUUID()))
            if (d.dim().equals(here))
                out.add(new WorldMarkersPacket.Marker("port", "TON PONTON", d.sub(),
                    d.pos().getX(), d.pos().getZ(), d.pos().getY()));
        PacketDistributor.sendToPlayer(sp, new WorldMarkersPacket(out));
    }

    /** Re-sends the markers of all online players. */
    public static void refreshAll(MinecraftServer server) {
        // Each player gets a full rebuild of their own list, so markers are gathered once per
        // online player.
        for (ServerPlayer sp : server.getPlayerList().getPlayers()) sendMarkers(sp);
    }

    /**
     * Sends the first marker list when a player joins.
     */
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent e) {
        if (e.getEntity() instanceof ServerPlayer sp) sendMarkers(sp);
    }

    /**
     * A new dimension needs its own markers, since every list built here is limited to the
     * player's current dimension.
     */
    public static void onChangedDimension(PlayerEvent.PlayerChangedDimensionEvent e) {
        if (e.getEntity() instanceof ServerPlayer sp) sendMarkers(sp);
    }
}
