/*
 * Keeps named polygon zones, stored as x,z corner lists per dimension with an optional track list
 * and a kind that marks protection zones, and loads and saves them as JSON in the world root.
 * Permitted players build a per-player draft by right-clicking blocks with a tagged wand, then
 * commit it through the music.edit channel or the /zonemusique command, which also edit playlists
 * and delete zones. Each registry change calls save(), which bumps version and rewrites the file,
 * then syncAll(), which pushes the full list to every online player; draft changes go only to
 * their owner. Two public queries tell whether a dimension has any protection zone and whether an
 * x,z point lies in one.
 */
package com.dornetor.mod.music;

import com.dornetor.mod.admin.AdminWand;
import com.dornetor.mod.story.StoryNet;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.suggestion.SuggestionProvider;
import com.mojang.logging.LogUtils;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;

/**
 * Zones musicales polygonales trac\u00e9es au b\u00e2ton d'admin : chaque zone a une
 * playlist de pistes (MusicTracks). Les zones de type "protection" utilisent
 * le m\u00eame trac\u00e9. Canaux StoryNet :
 *   - "music.zones" (serveur->client) : toutes les zones
 *   - "music.draft" (serveur->client) : le brouillon de trac\u00e9 du joueur
 *   - "music.edit"  (client->serveur, r\u00e9serv\u00e9 aux admins) : actions du menu
 */
@EventBusSubscriber(modid = "foxdeathmod")
public final class MusicZones {
    private MusicZones() {}

    /**
     * File name resolved against the world root folder by file(), so each world keeps its own
     * zones.
     */
    private static final String FILE = "elvania_music_zones.json";
    /**
     * Pretty printing applies only to the saved file; network payloads are built by hand with
     * JsonObject and sent compact.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    /**
     * Also the Gson shape of the saved file: fields are read and written by name, so renaming one
     * leaves that key ignored in existing files.
     */
    public static final class Zone {
        String id;
        String dim;
        /**
         * Each entry is an {x, z} pair, at a block column centre when placed with the wand, in
         * polygon order; the last point joins back to the first when tested.
         */
        List<double[]> pts = new ArrayList<>();
        List<String> tracks = new ArrayList<>();
        /** Type : vide = zone musicale, "protection" = zone de protection. */
        String kind;
    }

    /** Y a-t-il une zone de protection dans cette dimension ? */
    public static boolean protectionAny(String dim) {
        // Linear scan of all zones; any zone whose kind is not "protection" is skipped.
        for (Zone z : zones.values()) {
            if ("protection".equals(z.kind) && z.dim.equals(dim)) {
                return true;
            }
        }
        return false;
    }

    /** Le point x,z de la dimension est-il dans une zone de protection ? */
    public static boolean protectionContains(String dim, double x, double z) {
        // Only the x,z position is tested, so a protection zone covers every height in its
        // dimension.
        for (Zone zo : zones.values()) {
            if ("protection".equals(zo.kind) && zo.dim.equals(dim) && inside(zo.pts, x, z)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Even-odd ray casting: each edge crossed by a ray from the point toward +x flips the result.
     * For the square (0,0),(10,0),(10,10),(0,10) and point (5,5), only the edge from (10,10) to
     * (10,0) passes both tests (it crosses at x=10 > 5), giving true; for (15,5) it fails and the
     * result is false. With fewer than three points every edge is counted twice or not at all, so
     * the answer is always false.
     */
    private static boolean inside(List<double[]> p, double x, double z) {
        boolean in = false;
        // j trails i by one and starts at the last index, so the pair (last, first) supplies the
        // closing edge.
        for (int i = 0, j = p.size() - 1; i < p.size(); j = i++) {
            double xi = p.get(i)[0];
            double zi = p.get(i)[1];
            double xj = p.get(j)[0];
            double zj = p.get(j)[1];
            // The first test keeps only edges straddling the horizontal line through z, which also
            // guarantees zj differs from zi, so the division never divides by zero; the second
            // compares x with where that edge crosses the line.
            if ((zi > z) != (zj > z) && x < (xj - xi) * (z - zi) / (zj - zi) + xi) {
                in = !in;
            }
        }
        return in;
    }

    /**
     * Keyed by zone id with insertion order kept, so listings and synced JSON follow creation
     * order and a re-saved id keeps its place; the whole map is replaced on load.
     */
    private static Map<String, Zone> zones = new LinkedHashMap<>();

    /** brouillon de trac\u00e9 en cours par joueur (x,z des points pos\u00e9s) */
    private static final Map<UUID, List<double[]>> drafts = new HashMap<>();
    /** nom de la zone en modification, par joueur (absent = cr\u00e9ation neuve) */
    private static final Map<UUID, String> editing = new HashMap<>();
    /** index du point qu'on est en train de d\u00e9placer, par joueur */
    private static final Map<UUID, Integer> held = new HashMap<>();
    /**
     * Set once the server has started; before that save() only counts the change, syncAll() does
     * nothing, and file() must not be called.
     */
    private static MinecraftServer server;
    /** compteur de mutations des zones */
    public static volatile int version;

    /**
     * Needs server to be set; it is only reached after the null check in save() and from
     * onServerStarted.
     */
    private static Path file() {
        return server.getWorldPath(LevelResource.ROOT).resolve(FILE);
    }

    @SubscribeEvent
    public static void onServerStarted(ServerStartedEvent e) {
        // Stored before reading because file() depends on it.
        server = e.getServer();
        zones = new LinkedHashMap<>();
        try {
            if (Files.exists(file())) {
                // Gson fills Zone objects by field name; an empty file yields null, handled below.
                Map<String, Zone> m = GSON.fromJson(Files.readString(file(), StandardCharsets.UTF_8),
                        new TypeToken<Map<String, Zone>>() {}.getType());
                // On a null result or an exception the map stays empty for this world.
                if (m != null) {
                    zones = new LinkedHashMap<>(m);
                }
            }
        } catch (Exception ex) {
            LogUtils.getLogger().error("[Zones musicales] lecture de {} impossible", FILE, ex);
        }
    }

    private static void save() {
        // Incremented before the null check, so every mutation is counted even when nothing can be
        // written yet.
        version++;
        if (server == null) {
            return;
        }
        try {
            // Rewrites the whole map, protection zones included; a write failure is only logged,
            // so memory and file differ until the next successful save.
            Files.writeString(file(), GSON.toJson(zones), StandardCharsets.UTF_8);
        } catch (Exception ex) {
            LogUtils.getLogger().error("[Zones musicales] \u00e9criture de {} impossible", FILE, ex);
        }
    }

    /** Zones musicales (sans les zones de protection) en JSON. */
    public static String adminJson() {
        // Same payload format as json(), minus protection zones.
        return json(true);
    }

    /** Playlist d'une zone \u2014 pistes connues seulement, sans doublon. */
    public static boolean adminSetTracks(String id, List<String> tracks) {
        // An unknown id returns false with nothing saved or synced.
        Zone z = zones.get(id);
        if (z == null) {
            return false;
        }
        List<String> l = new ArrayList<>();
        for (String t : tracks) {
            // Keeps the first occurrence of each known track in the given order: ["a","x","a","b"]
            // with x unknown gives ["a","b"].
            if (MusicTracks.ALL.containsKey(t) && !l.contains(t)) {
                l.add(t);
            }
        }
        z.tracks = l;
        save();
        syncAll();
        return true;
    }

    public static boolean adminDelete(String id) {
        // remove returns the old value, so null means the id was absent and nothing is saved or
        // synced.
        if (zones.remove(id) == null) {
            return false;
        }
        save();
        syncAll();
        return true;
    }

    private static String json() {
        return json(false);
    }

    /**
     * Builds {"zones":[{"id","dim","kind"?,"pts":[[x,z],…],"tracks":[…]}]}; kind is written only
     * when non-null, so music zones carry no kind key.
     */
    private static String json(boolean musicOnly) {
        JsonObject o = new JsonObject();
        JsonArray arr = new JsonArray();
        for (Zone z : zones.values()) {
            if (musicOnly && "protection".equals(z.kind)) {
                continue; // la config musicale n'\u00e9dite pas les zones de protection
            }
            JsonObject zo = new JsonObject();
            zo.addProperty("id", z.id);
            zo.addProperty("dim", z.dim);
            if (z.kind != null) {
                zo.addProperty("kind", z.kind);
            }
            JsonArray pts = new JsonArray();
            for (double[] p : z.pts) {
                JsonArray a = new JsonArray();
                a.add(p[0]);
                a.add(p[1]);
                pts.add(a);
            }
            zo.add("pts", pts);
            JsonArray tr = new JsonArray();
            z.tracks.forEach(tr::add);
            zo.add("tracks", tr);
            arr.add(zo);
        }
        o.add("zones", arr);
        return o.toString();
    }

    private static void syncAll() {
        if (server == null) {
            return;
        }
        // Built once and sent to every online player, so each receives the full list, protection
        // zones included.
        String j = json();
        for (ServerPlayer p : server.getPlayerList().getPlayers()) {
            StoryNet.send(p, "music.zones", j);
        }
    }

    /** pousse le brouillon de trac\u00e9 au joueur */
    private static void syncDraft(ServerPlayer p) {
        // Payload is {"pts":[[x,z],…],"editing"?,"held"?}; with no draft pts is an empty array,
        // which is how cancel and create clear the player's view.
        JsonObject o = new JsonObject();
        JsonArray pts = new JsonArray();
        for (double[] q : drafts.getOrDefault(p.getUUID(), List.of())) {
            JsonArray a = new JsonArray();
            a.add(q[0]);
            a.add(q[1]);
            pts.add(a);
        }
        o.add("pts", pts);
        if (editing.containsKey(p.getUUID())) {
            o.addProperty("editing", editing.get(p.getUUID()));
        }
        if (held.containsKey(p.getUUID())) {
            o.addProperty("held", held.get(p.getUUID()));
        }
        StoryNet.send(p, "music.draft", o.toString());
    }

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent e) {
        // A joining player receives only the zone list; a draft left under their UUID is not
        // pushed until their next wand click or menu action.
        if (e.getEntity() instanceof ServerPlayer p) {
            StoryNet.send(p, "music.zones", json());
        }
    }

    /** Clic droit sur un bloc avec le b\u00e2ton de zone musicale ou de
     *  protection : pose, prend/d\u00e9place, ins\u00e8re ou retire (Maj) un point
     *  du trac\u00e9 en cours, \u00e0 la position (x,z) du bloc cibl\u00e9. */
    @SubscribeEvent
    public static void onUse(PlayerInteractEvent.RightClickBlock e) {
        // Only items AdminWand.isWand accepts go further; other right-clicks are left untouched.
        if (!AdminWand.isWand(e.getItemStack())) {
            return;
        }
        // On the client the click is cancelled for any wand, before the tag test, so the targeted
        // block is not used from the client side.
        if (e.getLevel().isClientSide()) {
            // le b\u00e2ton ne doit pas utiliser le bloc cibl\u00e9
            e.setCanceled(true);
            e.setCancellationResult(InteractionResult.SUCCESS);
            return;
        }
        // seulement les b\u00e2tons tagu\u00e9s musique ou protection
        if (!AdminWand.is(e.getItemStack(), "musique") && !AdminWand.is(e.getItemStack(), "protection")) {
            return;
        }
        // Cancelled only after the tag test, so wands with other tags leave the server-side event
        // uncancelled here.
        e.setCanceled(true);
        if (!(e.getEntity() instanceof ServerPlayer p)) {
            return;
        }
        // Level 2, as for the command; lower players get the click cancelled with no change.
        if (!p.hasPermissions(2)) {
            return;
        }
        // The draft list is created on first use and edited in place, so the map always holds the
        // live list.
        List<double[]> d = drafts.computeIfAbsent(p.getUUID(), k -> new ArrayList<>());
        // Adding 0.5 centres the point on the block's column: a block at x=-3, z=7 gives (-2.5,
        // 7.5).
        double x = e.getPos().getX() + 0.5;
        double z = e.getPos().getZ() + 0.5;
        // aucun trac\u00e9 ni modification en cours : cliquer pr\u00e8s du contour d'une
        // zone existante de la m\u00eame dimension et du m\u00eame type la reprend
        // en modification
        if (d.isEmpty() && !editing.containsKey(p.getUUID())) {
            // The wand's tag must match the zone kind, so a music wand never reopens a protection
            // zone and the reverse.
            boolean prot = AdminWand.is(e.getItemStack(), "protection");
            String dim = p.level().dimension().location().toString();
            for (Zone zo : zones.values()) {
                // A zone is reopened when the click lands within 2 blocks of a corner or 2.5 of an
                // edge interior, closing edge included; the first match in map order wins, and its
                // points are copied so the draft never shares arrays with the stored zone.
                if (zo.dim.equals(dim) && ("protection".equals(zo.kind) == prot)
                        && zo.pts.size() >= 3
                        && (nearest(zo.pts, x, z, 2.0) >= 0 || nearestSegment(zo.pts, x, z, 2.5, true) >= 0)) {
                    for (double[] q : zo.pts) {
                        d.add(new double[] {q[0], q[1]});
                    }
                    // Recording the id makes the draft closed for the edge tests below. The click
                    // then falls through with the loaded points, so within 2 blocks of a corner it
                    // also takes that corner, and near an edge it inserts a point there.
                    editing.put(p.getUUID(), zo.id);
                    held.remove(p.getUUID());
                    p.sendSystemMessage(Component.literal("\u00a76Modification de \u00ab " + zo.id + " \u00bb \u00a77: clic sur un point = le prendre puis le poser, sur un trait = un point de plus, Maj = retirer ; puis \u00ab Enregistrer \u00bb dans le menu (clic droit dans le vide)"));
                    break;
                }
            }
        }
        // Computed on the draft as it stands now, possibly just loaded above.
        int near = nearest(d, x, z, 2.0);
        Integer h = held.get(p.getUUID());
        // A draft loaded from an existing zone counts as a closed polygon, so its last-to-first
        // edge can receive insertions; a fresh draft is open.
        boolean closed = editing.containsKey(p.getUUID());
        if (p.isShiftKeyDown()) {
            // Shift removes the point within 2 blocks, otherwise the last one placed; on an empty
            // draft k is -1 and nothing is removed. Any held index is dropped because removal
            // shifts later indexes.
            int k = near >= 0 ? near : d.size() - 1;
            if (k >= 0) {
                d.remove(k);
            }
            held.remove(p.getUUID());
            p.displayClientMessage(Component.literal("\u00a77Point retir\u00e9 (" + d.size() + " points)"), true);
        } else if (h != null && h < d.size()) {
            // un point est pris : le poser ici
            d.set((int) h, new double[] {x, z});
            // The h < d.size() test rejects an index left stale by a shorter draft; the new point
            // replaces the held one in place, keeping polygon order.
            held.remove(p.getUUID());
            p.displayClientMessage(Component.literal("\u00a76Point " + (h + 1) + " d\u00e9plac\u00e9"), true);
        } else if (near >= 0) {
            // prend le point proche pour le repositionner
            held.put(p.getUUID(), near);
            // Taking a point changes nothing yet; the next plain click places it.
            p.displayClientMessage(Component.literal("\u00a76Point " + (near + 1) + " pris \u00a77\u2014 clic droit o\u00f9 le poser (Maj + clic droit : le retirer)"), true);
        } else {
            // Edge insertion is offered only once a polygon exists (3 points) or when editing;
            // with one or two fresh points every click appends.
            int seg = closed || d.size() >= 3 ? nearestSegment(d, x, z, 3.0, closed) : -1;
            if (seg >= 0) {
                // seg is the index of the edge's first point, so the new point lands between seg
                // and seg+1; for the closing edge seg is the last index and the point is appended,
                // which still lies between the last and first points.
                d.add(seg + 1, new double[] {x, z});
                p.displayClientMessage(Component.literal("\u00a76Point ajout\u00e9 sur la ligne \u00a77(" + d.size() + " points)"), true);
            } else {
                d.add(new double[] {x, z});
                p.displayClientMessage(Component.literal("\u00a76Point " + d.size() + " pos\u00e9 \u00a77\u2014 " + (d.size() >= 3 ? "nomme la zone dans le menu (clic droit dans le vide)" : "pose au moins 3 points")), true);
            }
        }
        // Every accepted server-side click ends by pushing the draft, whichever branch ran.
        syncDraft(p);
    }

    /** index du point le plus proche dans les `max` blocs, sinon -1 */
    private static int nearest(List<double[]> d, double x, double z, double max) {
        // Compares squared distances, starting from max², e.g. 4 for 2 blocks; because the test is
        // <=, ties go to the later index.
        int best = -1;
        double bd = max * max;
        for (int i = 0; i < d.size(); i++) {
            double dx = d.get(i)[0] - x;
            double dz = d.get(i)[1] - z;
            double dd = dx * dx + dz * dz;
            if (dd <= bd) {
                bd = dd;
                best = i;
            }
        }
        return best;
    }

    /** index du segment le plus proche dans `max` blocs (l'ajout s'y
     *  intercale apr\u00e8s l'index) ; -1 si trop loin de tout trait. */
    private static int nearestSegment(List<double[]> d, double x, double z, double max, boolean closed) {
        int best = -1;
        double bd = max * max;
        int n = d.size();
        // An open draft with n points has n-1 edges; a closed one adds the last-to-first edge
        // through the modulo below. With no points nothing is tested.
        for (int i = 0; i < (closed ? n : n - 1); i++) {
            double[] a = d.get(i);
            double[] b = d.get((i + 1) % n);
            double vx = b[0] - a[0];
            double vz = b[1] - a[1];
            double l2 = vx * vx + vz * vz;
            // t is the click's projection onto the edge as a fraction of its length, clamped to
            // [0,1]. For a=(0,0), b=(10,0) and click (4.5,1.5), t=0.45, the foot is (4.5,0) and
            // dd=2.25, inside 3 blocks (9). Edges shorter than 0.001 get t=0 and are then rejected
            // by the endpoint test.
            double t = l2 < 1e-6 ? 0 : Math.max(0, Math.min(1, ((x - a[0]) * vx + (z - a[1]) * vz) / l2));
            double px = a[0] + t * vx - x;
            double pz = a[1] + t * vz - z;
            double dd = px * px + pz * pz;
            // les extr\u00e9mit\u00e9s du segment sont exclues : pr\u00e8s d'un point on ne
            // doit pas ins\u00e9rer un doublon
            if (dd <= bd && t > 0.02 && t < 0.98) {
                bd = dd;
                best = i;
            }
        }
        return best;
    }

    private static String create(ServerPlayer p, String id) {
        // The size check runs before the name check, so an empty draft reports the point count
        // first.
        List<double[]> d = drafts.getOrDefault(p.getUUID(), List.of());
        if (d.size() < 3) {
            return "§cIl faut au moins 3 points (bâton de zone musicale)";
        }
        // Ids are 1 to 24 characters of lowercase ASCII letters, digits and underscore; the
        // command's word argument is held to the same rule here.
        if (!id.matches("[a-z0-9_]{1,24}")) {
            return "§cNom invalide (lettres minuscules, chiffres, _)";
        }
        // Reusing the stored object keeps the playlist and kind of an existing zone with this id;
        // only id, dimension and points are replaced.
        Zone z = zones.getOrDefault(id, new Zone());
        z.id = id;
        z.dim = p.level().dimension().location().toString();
        z.pts = new ArrayList<>(d);
        // zone de protection si le trac\u00e9 est fait au b\u00e2ton tagu\u00e9 protection
        if (AdminWand.is(p.getMainHandItem(), "protection")) {
            // kind is only set here, never cleared, and reads the main hand at save time, not the
            // wand that drew the draft.
            z.kind = "protection";
        }
        zones.put(id, z);
        // Clearing all three maps ends the session; syncDraft then sends an empty draft.
        drafts.remove(p.getUUID());
        editing.remove(p.getUUID());
        held.remove(p.getUUID());
        save();
        syncAll();
        syncDraft(p);
        // Success messages start with §6 and errors with §c; the fermer command derives its result
        // from that prefix.
        return "§6Zone « " + id + " » enregistrée (" + z.pts.size() + " points)";
    }

    /** Canal music.edit : actions du menu (cr\u00e9er/modifier/supprimer/annuler/
     *  recharger/playlist). Renvoie false si le canal n'est pas le sien. */
    public static boolean onClient(ServerPlayer p, String channel, String json) {
        // Returning true even when permission fails or the payload is malformed marks the message
        // as handled; only another channel returns false.
        if (!"music.edit".equals(channel)) {
            return false;
        }
        if (!p.hasPermissions(2)) {
            return true;
        }
        try {
            JsonObject o = JsonParser.parseString(json).getAsJsonObject();
            String a = o.get("a").getAsString();
            // A missing id becomes the empty string, which matches no zone and fails the create
            // name check.
            String id = o.has("id") ? o.get("id").getAsString() : "";
            // Each action yields the status line shown on the action bar, or null for no message.
            String s = switch (a) {
                case "create" -> create(p, id);
                case "cancel" -> {
                    drafts.remove(p.getUUID());
                    editing.remove(p.getUUID());
                    held.remove(p.getUUID());
                    syncDraft(p);
                    yield "§7Tracé en cours effacé";
                }
                case "edit" -> {
                    Zone z = zones.get(id);
                    if (z == null) {
                        yield "§cZone inconnue";
                    }
                    List<double[]> copy = new ArrayList<>();
                    for (double[] q : z.pts) {
                        copy.add(new double[] {q[0], q[1]});
                    }
                    drafts.put(p.getUUID(), copy);
                    editing.put(p.getUUID(), id);
                    held.remove(p.getUUID());
                    syncDraft(p);
                    yield "§6Modification de « " + id + " » §7: clic droit sur un point = le prendre puis le poser ; sur une ligne = ajouter ; Maj = retirer";
                }
                case "delete" -> {
                    // The message is sent even when the id did not exist; save and sync run only
                    // on a real removal.
                    if (zones.remove(id) != null) {
                        save();
                        syncAll();
                    }
                    yield "§7Zone « " + id + " » supprimée";
                }
                case "tracks" -> {
                    Zone z = zones.get(id);
                    if (z == null) {
                        yield "§cZone inconnue";
                    }
                    // Unknown names are dropped and order kept; duplicates are not removed on this
                    // path. A missing or non-array tracks field throws and is swallowed below
                    // before z.tracks is assigned, leaving the zone unchanged.
                    List<String> l = new ArrayList<>();
                    for (JsonElement t : o.getAsJsonArray("tracks")) {
                        if (MusicTracks.ALL.containsKey(t.getAsString())) {
                            l.add(t.getAsString());
                        }
                    }
                    z.tracks = l;
                    save();
                    syncAll();
                    yield "§6« " + id + " » : §f" + (l.isEmpty() ? "pas de musique" : l.size() + " musique" + (l.size() > 1 ? "s" : ""));
                }
                // The returned text is shown like the others when it is non-null.
                case "reload" -> MusicLibrary.reloadFromMenu();
                default -> null;
            };
            if (s != null) {
                p.displayClientMessage(Component.literal(s), true);
            }
        } catch (Exception ignored) {
        }
        return true;
    }

    @SubscribeEvent
    public static void onCommands(RegisterCommandsEvent e) {
        SuggestionProvider<CommandSourceStack> tracks = (c, b) -> {
            // apr\u00e8s une virgule ou un espace, ne propose que les pistes
            // pas encore choisies dans la liste en cours de saisie
            String rem = b.getRemaining();
            // sp is the last space or comma, -1 if none; everything up to it is the list already
            // typed. For remaining text "a,b c", sp=3, used becomes {a,b} and suggestions replace
            // "c" from offset start+4. With no separator the prefix is empty and used holds only
            // "".
            int sp = Math.max(rem.lastIndexOf(' '), rem.lastIndexOf(','));
            Set<String> used = new HashSet<>(Arrays.asList(rem.substring(0, sp + 1).split("[ ,]+")));
            return SharedSuggestionProvider.suggest(
                    MusicTracks.ALL.keySet().stream().filter(t -> !used.contains(t)),
                    b.createOffset(b.getStart() + sp + 1));
        };
        SuggestionProvider<CommandSourceStack> names =
                (c, b) -> SharedSuggestionProvider.suggest(zones.keySet(), b);
        // The whole command tree requires permission level 2.
        e.getDispatcher().register(Commands.literal("zonemusique")
                .requires(s -> s.hasPermission(2))
                // /zonemusique fermer <nom> : enregistre le tracé en cours
                .then(Commands.literal("fermer").then(Commands.argument("nom", StringArgumentType.word())
                        .executes(c -> {
                            ServerPlayer p = c.getSource().getPlayerOrException();
                            String m = create(p, StringArgumentType.getString(c, "nom"));
                            c.getSource().sendSuccess(() -> Component.literal(m), false);
                            // 1 for success, 0 for any error, judged by the §6 prefix create()
                            // puts only on success.
                            return m.startsWith("§6") ? 1 : 0;
                        })))
                // /zonemusique playlist <nom> <p1,p2,…> : règle la playlist de la zone
                .then(Commands.literal("playlist").then(Commands.argument("nom", StringArgumentType.word())
                        .suggests(names)
                        .then(Commands.argument("pistes", StringArgumentType.greedyString())
                                .suggests(tracks)
                                .executes(c -> {
                                    String id = StringArgumentType.getString(c, "nom");
                                    Zone z = zones.get(id);
                                    if (z == null) {
                                        c.getSource().sendFailure(Component.literal("Zone inconnue : " + id));
                                        return 0;
                                    }
                                    List<String> l = new ArrayList<>();
                                    // Names may be separated by spaces, commas or both; a leading
                                    // separator yields an empty first token, skipped next.
                                    for (String t : StringArgumentType.getString(c, "pistes").split("[ ,]+")) {
                                        if (t.isBlank()) {
                                            continue;
                                        }
                                        // The first unknown name aborts the whole command before
                                        // the zone is touched, unlike the menu path, which drops
                                        // it.
                                        if (!MusicTracks.ALL.containsKey(t)) {
                                            c.getSource().sendFailure(Component.literal("Piste inconnue : " + t + " (/zonemusique pistes)"));
                                            return 0;
                                        }
                                        l.add(t);
                                    }
                                    // Order and duplicates are kept as typed.
                                    z.tracks = l;
                                    save();
                                    syncAll();
                                    c.getSource().sendSuccess(() -> Component.literal("§6Playlist de « " + id + " » : §f" + String.join(", ", l)), false);
                                    return 1;
                                }))))
                .then(Commands.literal("supprimer").then(Commands.argument("nom", StringArgumentType.word())
                        .suggests(names)
                        .executes(c -> {
                            String id = StringArgumentType.getString(c, "nom");
                            if (zones.remove(id) == null) {
                                c.getSource().sendFailure(Component.literal("Zone inconnue : " + id));
                                return 0;
                            }
                            save();
                            syncAll();
                            c.getSource().sendSuccess(() -> Component.literal("§7Zone « " + id + " » supprimée"), false);
                            return 1;
                        })))
                .then(Commands.literal("annuler").executes(c -> {
                    // Same reset as the menu's cancel action; getPlayerOrException makes the
                    // command fail for non-player sources.
                    ServerPlayer p = c.getSource().getPlayerOrException();
                    drafts.remove(p.getUUID());
                    editing.remove(p.getUUID());
                    held.remove(p.getUUID());
                    syncDraft(p);
                    c.getSource().sendSuccess(() -> Component.literal("§7Tracé en cours effacé"), false);
                    return 1;
                }))
                .then(Commands.literal("liste").executes(c -> {
                    // An empty map prints this line and the loop below sends nothing.
                    if (zones.isEmpty()) {
                        c.getSource().sendSuccess(() -> Component.literal("§7Aucune zone"), false);
                    }
                    // Protection zones are listed too, with their point count and dimension.
                    for (Zone z : zones.values()) {
                        c.getSource().sendSuccess(() ->
                                Component.literal("§6" + z.id + " §7(" + z.pts.size() + " points, " + z.dim + ") : §f"
                                        + (z.tracks.isEmpty() ? "pas de playlist" : String.join(", ", z.tracks))), false);
                    }
                    return 1;
                }))
                .then(Commands.literal("pistes").executes(c -> {
                    // One line per known track: its key, then its value's text form.
                    MusicTracks.ALL.forEach((k, v) ->
                            c.getSource().sendSuccess(() -> Component.literal("§6" + k + " §7— " + v), false));
                    return 1;
                })));
    }
}
