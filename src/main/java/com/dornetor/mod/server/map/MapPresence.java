/*
 * Decides, on every tenth server tick, which other players and ships each player sees on their
 * map, and pushes their raw positions to that client. Zones parsed once from the quartier.zones
 * property mark where players see one another and where player-versus-player damage is cancelled.
 * Ships enter a weak set through shipSeen. Each push records the last positions of owned ships,
 * prunes removed ships, and gathers flagged ships outside the zones together with the players
 * shipOf finds aboard. It then builds one packet per player, sending a single empty packet to
 * clear a map that had entries.
 */
package com.dornetor.mod.server.map;

import com.dornetor.mod.network.MapOthersPacket;
import com.dornetor.mod.server.survie.SurvieSocial;
import com.dornetor.mod.ship.ShipEntity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Présence sur la carte : des POSITIONS BRUTES de joueurs et de navires poussées au CLIENT, qui dessine.
 *   • Au quartier : les joueurs qui s'y trouvent se voient entre eux.
 *   • Navire drapeau LEVÉ HORS du quartier : visible de tous, avec son équipage.
 *   • En créatif : tous les joueurs et tous les navires.
 */
public final class MapPresence {
    private MapPresence() {
    }

    // =========================================================================
    // QUARTIER — zones lues dans la configuration (« quartier.zones ») ; le PvP y est coupé.
    // =========================================================================
    private record Zone(net.minecraft.resources.ResourceKey<net.minecraft.world.level.Level> dim,
                        int x0, int z0, int x1, int z1) {
        /**
         * Zone bounds are inclusive block coordinates: adding 1 to x1 and z1 covers the whole last
         * block, so x1 = -193 admits an entity x up to -192.0.
         */
        boolean has(net.minecraft.world.entity.Entity e) {
            return e.level().dimension().equals(dim)
                    && e.getX() >= x0 && e.getX() <= x1 + 1 && e.getZ() >= z0 && e.getZ() <= z1 + 1;
        }
    }

    private static java.util.List<Zone> zones;
    /**
     * Parsed on first use and kept in a static field, so a later change to the property is not
     * picked up.
     */
    private static java.util.List<Zone> zones() {
        if (zones != null) return zones;
        java.util.List<Zone> l = new java.util.ArrayList<>();
        // espace:chemin:x0:z0:x1:z1 ; plusieurs zones séparées par ; (entrées invalides ignorées)
        for (String part : com.dornetor.mod.server.survie.SurvieApi
                .property("quartier.zones", "foxdeathmod:quartier:-720:-320:-193:351").split(";")) {
            // An entry needs exactly six colon-separated fields (namespace, path, x0, z0, x1, z1);
            // a wrong count, or a number or location that fails to parse, drops only that entry.
            String[] k = part.trim().split(":");
            if (k.length != 6) continue;
            try { l.add(new Zone(net.minecraft.resources.ResourceKey.create(
                    net.minecraft.core.registries.Registries.DIMENSION,
                    net.minecraft.resources.ResourceLocation.fromNamespaceAndPath(k[0], k[1])),
                    Integer.parseInt(k[2]), Integer.parseInt(k[3]), Integer.parseInt(k[4]), Integer.parseInt(k[5]))); }
            catch (Exception ignored) {}
        }
        return zones = l;
    }

    /** Boîtes des zones du quartier : {x0, z0, x1, z1, index}. */
    public static java.util.List<int[]> zoneBoxes() {
        java.util.List<int[]> l = new java.util.ArrayList<>();
        java.util.List<Zone> z = zones();
        // The fifth value is the zone's position in the list, which is the index zoneDim expects.
        for (int i = 0; i < z.size(); i++) l.add(new int[]{z.get(i).x0(), z.get(i).z0(), z.get(i).x1(), z.get(i).z1(), i});
        return l;
    }

    /**
     * Throws IndexOutOfBoundsException for an index that zoneBoxes did not give.
     */
    public static net.minecraft.resources.ResourceKey<net.minecraft.world.level.Level> zoneDim(int i) {
        return zones().get(i).dim();
    }

    public static boolean inQuartier(net.minecraft.world.entity.Entity e) {
        for (Zone z : zones()) if (z.has(e)) return true;
        return false;
    }

    // =========================================================================
    // Navires : on GARDE la référence des entités vues (faible — WeakHashMap, aucune fuite).
    // =========================================================================
    private static final java.util.Set<com.dornetor.mod.ship.ShipEntity> SHIPS =
            java.util.Collections.newSetFromMap(new java.util.WeakHashMap<>());

    /**
     * Ships are held weakly: an entry goes away once the entity is garbage-collected, and the push
     * tick also drops removed or dead ships.
     */
    public static void shipSeen(com.dornetor.mod.ship.ShipEntity s) {
        SHIPS.add(s);
    }

    // Navires POSSÉDÉS : owner UUID → {dimension, x, y, z, yRot, entityUUID, nom}. La dernière position
    //  vue reste quand le navire est déchargé. Pas de persistance disque.
    private static final java.util.Map<java.util.UUID, Object[]> OWNED = new java.util.concurrent.ConcurrentHashMap<>();

    /**
     * Returns the live map, not a copy; each value is an Object[] of {dimension id string, x, y, z
     * as Double, yRot as Float, ship UUID, name}, one per owner.
     */
    public static java.util.Map<java.util.UUID, Object[]> ownedShips() { return OWNED; }

    /**
     * Records each owned ship's current position; when one owner has several ships in SHIPS, the
     * ship iterated last in the pass wins the entry.
     */
    private static void trackOwned() {
        for (com.dornetor.mod.ship.ShipEntity s : SHIPS) {
            java.util.UUID o = s.owner();
            if (o == null) continue;
            if (s.isRemoved()) {
                net.minecraft.world.entity.Entity.RemovalReason why = s.getRemovalReason();
                boolean unloaded = why == net.minecraft.world.entity.Entity.RemovalReason.UNLOADED_TO_CHUNK
                        || why == net.minecraft.world.entity.Entity.RemovalReason.UNLOADED_WITH_PLAYER;
                // Le déchargement seul n'efface rien (la dernière position vue reste).
                //  On n'efface QUE l'entrée de ce navire-là, pas celle d'un autre du même propriétaire.
                Object[] cur = OWNED.get(o);
                // Example: a ship destroyed while its owner's entry points at a second ship leaves
                // that entry untouched.
                if (!unloaded && cur != null && s.getUUID().equals(cur[5])) OWNED.remove(o);
                continue;
            }
            com.dornetor.mod.ship.ShipPlans.Plan plan = com.dornetor.mod.ship.ShipPlans.get(s.planId());
            // The name falls back to "Navire" when ShipPlans has no plan for the ship's plan id.
            OWNED.put(o, new Object[]{s.level().dimension().location().toString(),
                    s.getX(), s.getY(), s.getZ(), s.getYRot(), s.getUUID(),
                    plan != null ? plan.name() : "Navire"});
        }
    }

    /** Navires au DRAPEAU levé et HORS quartier, chacun avec la liste des noms de son équipage. */
    public static java.util.List<Object[]> flagged(net.minecraft.server.MinecraftServer server) {
        java.util.List<Object[]> out = new java.util.ArrayList<>();
        // The crew is found by running shipOf for every online player against each flagged ship,
        // so the cost grows with ships times players.
        for (com.dornetor.mod.ship.ShipEntity s : SHIPS) {
            if (!s.isRemoved() && s.flagUp() && !inQuartier(s)) {
                java.util.List<String> crew = new java.util.ArrayList<>();
                for (net.minecraft.server.level.ServerPlayer p : server.getPlayerList().getPlayers())
                    if (shipOf(p) == s) crew.add(p.getGameProfile().getName());
                out.add(new Object[]{s, crew});
            }
        }
        return out;
    }

    /** Le navire qui PORTE ce joueur (monté dessus, ou sur son pont) : recherche spatiale bornée
     *  (40 blocks), puis distance au rayon du navire et test du pont. */
    public static com.dornetor.mod.ship.ShipEntity shipOf(net.minecraft.server.level.ServerPlayer p) {
        // Riding a ship wins outright; otherwise the first nearby ship that passes both the range
        // test and the deck test is returned, in the order getEntitiesOfClass gives.
        if (p.getVehicle() instanceof com.dornetor.mod.ship.ShipEntity s) return s;
        for (com.dornetor.mod.ship.ShipEntity s : p.level().getEntitiesOfClass(com.dornetor.mod.ship.ShipEntity.class,
                p.getBoundingBox().inflate(40.0))) {
            // Cheap range check before the deck test: the squared distance must be at most (radius
            // + 3)² + 64; for example, radius 5 gives 128, about 11.3 blocks.
            if (p.distanceToSqr(s) <= (s.radius() + 3.0F) * (s.radius() + 3.0F) + 64.0F
                    && com.dornetor.mod.ship.ShipCollisions.overDeck(s, p, s.getX(), s.getY(), s.getZ(), s.getYRot(), 4.0))
                return s;
        }
        return null;
    }

    // =========================================================================
    // PvP au quartier
    // =========================================================================
    /** Dégâts entre deux joueurs distincts : annulés si l'un des deux est au quartier. */
    public static void onDamage(net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent e) {
        // Only damage whose source entity is a player and whose target is a player is considered;
        // self-inflicted damage passes through.
        if (!(e.getEntity() instanceof net.minecraft.server.level.ServerPlayer victim)) return;
        if (!(e.getSource().getEntity() instanceof net.minecraft.server.level.ServerPlayer attacker)) return;
        if (victim == attacker || !(inQuartier(victim) || inQuartier(attacker))) return;
        e.setCanceled(true);
    }

    // =========================================================================
    // Le PUSH
    // =========================================================================
    /** Cadence du push : tous les 10 ticks. */
    private static int tick;
    // Joueurs qui ont reçu une liste non vide : ils reçoivent encore une liste vide pour effacer leur carte.
    private static final Set<UUID> SENT = new HashSet<>();

    public static void onServerTick(net.neoforged.neoforge.event.tick.ServerTickEvent.Post e) {
        // tick is a single static counter, so pushes run on every tenth server tick counted from
        // class load.
        if (++tick % 10 != 0) return;
        net.minecraft.server.MinecraftServer server = e.getServer();
        java.util.List<net.minecraft.server.level.ServerPlayer> all = server.getPlayerList().getPlayers();
        // trackOwned runs before the prune, so ships removed since the last push are still seen
        // once with their removal reason.
        trackOwned();
        SHIPS.removeIf(s -> s.isRemoved() || !s.isAlive());

        // Navires drapeau levé hors quartier, avec les joueurs à bord.
        Map<ShipEntity, List<ServerPlayer>> flagged = new HashMap<>();
        // Every flagged ship outside the zones gets a key; its list stays empty unless someone is
        // found aboard.
        for (ShipEntity s : SHIPS) {
            if (s.flagUp() && !inQuartier(s)) flagged.put(s, new ArrayList<>());
        }
        Map<ServerPlayer, ShipEntity> aboard = new HashMap<>();
        // aboard maps each player on a flagged ship to that ship; it is what makes a player
        // visible to everyone outside the zones.
        if (!flagged.isEmpty()) {
            for (ServerPlayer p : all) {
                ShipEntity s = shipOf(p);
                if (s != null && flagged.containsKey(s)) {
                    flagged.get(s).add(p);
                    aboard.put(p, s);
                }
            }
        }
        // Vue créatif : tous les navires et leur équipage, calculée seulement si quelqu'un est en créatif.
        Map<ShipEntity, List<ServerPlayer>> crews = new HashMap<>();
        boolean anyCreative = false;
        for (net.minecraft.server.level.ServerPlayer p : all) if (p.isCreative()) { anyCreative = true; break; }
        if (anyCreative) {
            // Unlike flagged, crews has a key for every known ship, including ships in the zones
            // or with the flag down.
            for (ShipEntity s : SHIPS) crews.put(s, new ArrayList<>());
            for (ServerPlayer p : all) {
                ShipEntity s = shipOf(p);
                if (s != null && crews.containsKey(s)) crews.get(s).add(p);
            }
        }

        for (net.minecraft.server.level.ServerPlayer p : all) {
            boolean here = inQuartier(p);
            java.util.List<MapOthersPacket.Other> out = new java.util.ArrayList<>();
            for (net.minecraft.server.level.ServerPlayer o : all) {
                if (o == p || o.level() != p.level() || o.isSpectator()) continue; // autre DIMENSION = pas sur ta carte
                if (SurvieSocial.sameTeam(p.getUUID(), o.getUUID())) continue;    // même équipe : pas sur cette liste
                // créatif : tous ; quartier : ceux du quartier ; sinon : ceux à bord d'un navire drapeau levé
                boolean show = p.isCreative() || (here && inQuartier(o)) || aboard.containsKey(o);
                // A survival player in a zone sees other zone players plus anyone aboard a flagged
                // ship; outside the zones a player sees only the latter; a creative player sees
                // all. Type 0 marks a player entry and 1 a ship.
                if (show) out.add(new MapOthersPacket.Other(o.getUUID(), o.getGameProfile().getName(), 0,
                        o.getX(), o.getY(), o.getZ(), o.getYRot()));
            }
            for (java.util.Map.Entry<com.dornetor.mod.ship.ShipEntity, java.util.List<net.minecraft.server.level.ServerPlayer>> en
                    : (p.isCreative() ? crews : flagged).entrySet()) {
                com.dornetor.mod.ship.ShipEntity s = en.getKey();
                // A ship is skipped when it is in another dimension or the viewer is in its crew,
                // so no one gets a marker for the ship carrying them; the label joins crew names
                // with commas.
                if (s.level() != p.level() || en.getValue().contains(p)) continue;
                StringBuilder crew = new StringBuilder();
                for (net.minecraft.server.level.ServerPlayer c : en.getValue())
                    crew.append(crew.isEmpty() ? "" : ", ").append(c.getGameProfile().getName());
                out.add(new MapOthersPacket.Other(s.getUUID(),
                        crew.isEmpty() ? "Navire sans équipage" : crew.toString(),
                        1, s.getX(), s.getY(), s.getZ(), s.getYRot()));
            }
            // TON navire, s'il n'est pas déjà dans la liste : affiché à sa dernière position connue.
            Object[] mine = OWNED.get(p.getUUID());
            // The owned-ship marker is added only when the stored dimension string matches the
            // viewer's level, the ship is not already listed, and the viewer is not aboard it; it
            // uses the last recorded coordinates, so an unloaded ship still shows.
            if (mine != null && p.level().dimension().location().toString().equals(mine[0])) {
                java.util.UUID sid = (java.util.UUID) mine[5];
                com.dornetor.mod.ship.ShipEntity on = shipOf(p); // à bord : pas de marqueur
                boolean shown = out.stream().anyMatch(o -> o.id().equals(sid));
                if (!shown && (on == null || !on.getUUID().equals(sid))) out.add(new MapOthersPacket.Other(sid,
                        "Ton navire · " + mine[6], 1, (double) mine[1], (double) mine[2], (double) mine[3],
                        ((Float) mine[4]).floatValue()));
            }
            // Liste vide : un seul envoi, juste après une liste non vide.
            if (out.isEmpty() && !SENT.remove(p.getUUID())) continue;
            // SENT.remove is true only for a player whose previous send was non-empty; for
            // example, non-empty, empty, empty sends two packets, the second one clearing the map,
            // and skips the third.
            if (!out.isEmpty()) SENT.add(p.getUUID());
            PacketDistributor.sendToPlayer(p, new MapOthersPacket(out));
        }
    }
}
