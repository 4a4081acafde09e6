/*
 * Stores named walking paths as lists of standing points per dimension in one JSON file cached in
 * memory, and lets operators edit them with a wand and a client editor. Right-clicks go through
 * wand, which either appends a point through addPoint or pushes the editor state through
 * sendEditor. Editor actions arrive as JSON through the StoryNet handler registered in onCommands
 * and are applied by onOp, which saves and resends the state. Every 10 ticks the server draws the
 * paths of each viewer's dimension as particles for wand-holding operators. Other code reads the
 * paths through points and dense.
 */
package com.dornetor.mod.paths;

import com.dornetor.mod.admin.AdminWand;
import com.dornetor.mod.story.StoryNet;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.brigadier.arguments.StringArgumentType;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.joml.Vector3f;

/**
 * Éditeur de chemins par baguette admin (OP niveau 2) :
 *   - clic droit sur un bloc : pose un point du chemin sur le bloc visé.
 *     Le 1er point = départ (vert), le dernier = arrivée (rouge). On pose
 *     donc les points dans le sens de la marche.
 *   - Maj + clic droit (dans le monde) : ouvre l'éditeur (liste, annuler,
 *     réinitialiser, inverser, renommer, supprimer, téléporter).
 * Tracé en particules (marqueurs départ/arrivée, segments entre les points)
 * pour les admins tenant la baguette, dans la dimension du chemin.
 *
 * Données : dornetor_chemins.json à la racine du monde :
 *   { "le_ravin": { "dim": "minecraft:overworld", "pts": [[x,y,z], ...] } }
 */
@EventBusSubscriber(modid = "foxdeathmod")
public final class Chemins {

    private Chemins() {}

    /**
     * Whole file contents, loaded lazily by data() and kept for the server's life. Every edit
     * changes this object in place and save writes it out, so any JsonObject returned by path is a
     * live view of it.
     */
    private static JsonObject data;
    /** File that data was loaded from, so another world's file is read afresh. */
    private static Path dataFile;
    /** True while the existing file could not be read, so it is copied aside before it is overwritten. */
    private static boolean unreadable;
    /**
     * Path id each player is editing, keyed by UUID. An entry may still name a path that has since
     * been deleted, so callers look the id up again instead of trusting it.
     */
    private static final Map<UUID, String> EDIT = new HashMap<>();
    /**
     * Guards the one-time registration of the editor handler, since the command event can fire
     * more than once.
     */
    private static boolean handlers;
    /** Millisecond time of each player's last accepted wand use. */
    private static final Map<UUID, Long> LAST_WAND = new HashMap<>();

    // ---- Particules -----------------------------------------------------
    private static final DustParticleOptions CUR   = new DustParticleOptions(new Vector3f(1.0f, 0.55f, 0.10f), 1.0f);
    private static final DustParticleOptions OTHER = new DustParticleOptions(new Vector3f(0.35f, 0.60f, 1.0f), 0.8f);
    private static final DustParticleOptions START = new DustParticleOptions(new Vector3f(0.30f, 1.0f, 0.35f), 1.6f);
    private static final DustParticleOptions END   = new DustParticleOptions(new Vector3f(1.0f, 0.25f, 0.20f), 1.6f);
    private static final DustParticleOptions POINT = new DustParticleOptions(new Vector3f(1.0f, 0.85f, 0.40f), 1.3f);

    // ---- Données --------------------------------------------------------

    private static Path file(MinecraftServer s) {
        // Stored at the world root, so each save folder has its own paths.
        return s.getWorldPath(LevelResource.ROOT).resolve("dornetor_chemins.json");
    }

    private static JsonObject data(MinecraftServer s) {
        // Read once per world file. A missing, unreadable or non-object file yields an empty
        // object; an unreadable one is copied aside (".illisible") before the next save.
        Path f = file(s);
        if (data == null || !f.equals(dataFile)) {
            dataFile = f;
            unreadable = false;
            try {
                data = JsonParser.parseString(Files.readString(f, StandardCharsets.UTF_8))
                        .getAsJsonObject();
            } catch (Exception e) {
                unreadable = Files.exists(f);
                data = new JsonObject();
            }
        }
        return data;
    }

    private static boolean copyAside(Path f) {
        try {
            Files.copy(f, f.resolveSibling(f.getFileName() + "." + System.currentTimeMillis() + ".illisible"));
            return true;
        } catch (Exception e) {
            System.out.println("[DorneTorMod/Chemins] copie : " + e);
            return false;
        }
    }

    private static void save(MinecraftServer s) {
        // Rewrites the whole file from the cached object. On failure the in-memory edits survive,
        // and the next save writes them all again.
        try {
            JsonObject d = data(s);
            if (unreadable && !copyAside(file(s))) return;
            unreadable = false;
            Files.writeString(file(s), d.toString(), StandardCharsets.UTF_8);
        } catch (Exception e) {
            System.out.println("[DorneTorMod/Chemins] enregistrement : " + e);
        }
    }

    /**
     * Returns the live entry for id, or null when it is absent and create is false. dim is only
     * written when the entry is created, so an existing path keeps its dimension.
     */
    private static JsonObject path(MinecraftServer s, String id, boolean create, String dim) {
        JsonObject d = data(s);
        if (!d.has(id)) {
            if (!create) return null;
            JsonObject c = new JsonObject();
            c.addProperty("dim", dim);
            c.add("pts", new JsonArray());
            d.add(id, c);
        }
        return d.getAsJsonObject(id);
    }

    /** Points d'un chemin (null s'il n'existe pas). Si [dim] est donnée et
     *  différente de celle du chemin, null aussi. Serveur uniquement. */
    public static List<Vec3> points(MinecraftServer s, String name, String dim) {
        // The empty dim passed to path is unused because create is false.
        JsonObject c = s == null ? null : path(s, name, false, "");
        if (c == null || (dim != null && !dim.equals(c.get("dim").getAsString()))) return null;
        List<Vec3> out = new ArrayList<>();
        // Each stored point is a three-number array [x, y, z].
        for (var e : c.getAsJsonArray("pts")) {
            JsonArray a = e.getAsJsonArray();
            out.add(new Vec3(a.get(0).getAsDouble(), a.get(1).getAsDouble(), a.get(2).getAsDouble()));
        }
        return out;
    }

    /** Points densifiés (un toutes les [step] blocs au plus). */
    public static List<Vec3> dense(List<Vec3> pts, double step) {
        List<Vec3> out = new ArrayList<>();
        if (pts == null || pts.isEmpty()) return out;
        // The first point is kept as is. Each loop pass then adds the interior points and the end
        // of one segment, so no point appears twice at a join.
        out.add(pts.get(0));
        for (int i = 1; i < pts.size(); i++) {
            Vec3 a = pts.get(i - 1), b = pts.get(i);
            // Each segment is split into n equal steps, at least one. A 2.5-block segment with
            // step 1 gives n = 3 and adds points at 1/3, 2/3 and the end. A zero-length segment
            // still adds its end again, so duplicate points stay duplicated.
            int n = Math.max(1, (int) Math.ceil(a.distanceTo(b) / step));
            for (int k = 1; k <= n; k++) out.add(a.lerp(b, k / (double) n));
        }
        return out;
    }

    // ---- Éditeur --------------------------------------------------------

    private static String clean(String id) {
        // Trims, lower-cases, then turns every character outside a-z, 0-9, underscore and hyphen
        // into an underscore, so " Le Ravin!" becomes "le_ravin_". A blank name stays empty, which
        // callers treat as no name.
        return id.trim().toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_\\-]", "_");
    }

    private static ServerLevel level(MinecraftServer s, String dim) {
        // Null for a malformed dimension id. getLevel also gives null for a dimension the server
        // does not have.
        var rl = ResourceLocation.tryParse(dim);
        return rl == null ? null : s.getLevel(ResourceKey.create(
                Registries.DIMENSION, rl));
    }

    private static String open(ServerPlayer p) {
        // An empty string means no path is open.
        return EDIT.getOrDefault(p.getUUID(), "");
    }

    /**
     * Sends the editor state on the chemin.edit channel: all path names and the open id, plus, for
     * an open path, its point count, dimension and total length rounded to whole blocks.
     */
    public static void sendEditor(ServerPlayer p) {
        JsonObject o = new JsonObject();
        JsonArray names = new JsonArray();
        for (String k : data(p.server).keySet()) names.add(k);
        o.add("names", names);
        String id = open(p);
        JsonObject c = id.isEmpty() ? null : path(p.server, id, false, "");
        // id is sent empty when the remembered path no longer exists, so the client shows no path
        // open.
        o.addProperty("id", c == null ? "" : id);
        if (c != null) {
            JsonArray pts = c.getAsJsonArray("pts");
            o.addProperty("count", pts.size());
            o.addProperty("dim", c.get("dim").getAsString());
            // Sums the straight distances between consecutive points; points (0,64,0) and (3,68,0)
            // add 5.
            double len = 0;
            for (int i = 1; i < pts.size(); i++) {
                JsonArray a = pts.get(i - 1).getAsJsonArray();
                JsonArray b = pts.get(i).getAsJsonArray();
                len += Math.sqrt(Math.pow(a.get(0).getAsDouble() - b.get(0).getAsDouble(), 2)
                        + Math.pow(a.get(1).getAsDouble() - b.get(1).getAsDouble(), 2)
                        + Math.pow(a.get(2).getAsDouble() - b.get(2).getAsDouble(), 2));
            }
            o.addProperty("length", Math.round(len));
        }
        StoryNet.send(p, "chemin.edit", o.toString());
    }

    /** Position de pose : sur le sommet de la forme de collision du bloc visé (au plus +1.5). */
    private static Vec3 standOn(ServerLevel lv, BlockPos pos) {
        BlockState st = lv.getBlockState(pos);
        VoxelShape sh = st.getCollisionShape(lv, pos);
        // Empty collision shapes such as flowers give 0, so the point sits on the block's bottom
        // face. A slab gives 0.5 and a full block 1, and taller shapes such as fences are capped
        // at 1.5.
        double top = sh.isEmpty() ? 0 : sh.max(Direction.Axis.Y);
        return new Vec3(pos.getX() + 0.5, pos.getY() + Math.min(1.5, top), pos.getZ() + 0.5);
    }

    private static void addPoint(ServerPlayer p, BlockPos pos) {
        ServerLevel lv = p.serverLevel();
        String dim = lv.dimension().location().toString();
        String id = open(p);
        JsonObject c = id.isEmpty() ? null : path(p.server, id, false, "");
        // Points are only added in the path's own dimension, and the open path is left unchanged.
        if (c != null && !dim.equals(c.get("dim").getAsString())) {
            p.displayClientMessage(Component.literal("Le chemin « " + id
                    + " » est dans une autre dimension : ouvre-en un autre (Maj + clic droit)")
                    .withStyle(ChatFormatting.RED), true);
            return;
        }
        if (c == null) { // 1er point sans chemin ouvert : on en crée un
            // Picks the first free chemin_N, starting from the entry count + 1. With two paths and
            // chemin_3 already taken, the new path is chemin_4.
            int n = data(p.server).size() + 1;
            while (data(p.server).has("chemin_" + n)) n++;
            id = "chemin_" + n;
            c = path(p.server, id, true, dim);
            EDIT.put(p.getUUID(), id);
        }
        Vec3 v = standOn(lv, pos);
        JsonArray pt = new JsonArray();
        // y is rounded to two decimals; x and z are already exact half-block values.
        pt.add(v.x); pt.add(Math.round(v.y * 100) / 100.0); pt.add(v.z);
        c.getAsJsonArray("pts").add(pt);
        // Every added point is written to disk at once.
        save(p.server);
        int n = c.getAsJsonArray("pts").size();
        p.displayClientMessage(Component.literal("Chemin « " + id + " » : point " + n + " posé"
                + (n == 1 ? " (le départ ; pose les suivants dans l'ordre de la marche)" : ""))
                .withStyle(ChatFormatting.GOLD), true);
        p.playNotifySound(SoundEvents.UI_BUTTON_CLICK.value(), SoundSource.PLAYERS, 0.5f, 1.6f);
    }

    private static void onOp(ServerPlayer p, String json) {
        // Editor packets from players below permission level 2 are ignored, and so is malformed
        // JSON. In both cases no state is sent back.
        if (!p.hasPermissions(2)) return;
        JsonObject o;
        try { o = JsonParser.parseString(json).getAsJsonObject(); } catch (Exception ex) { return; }
        String op = o.has("op") ? o.get("op").getAsString() : "";
        MinecraftServer s = p.server;
        // id is the path open before this operation; open and rename change it.
        String id = open(p);
        switch (op) {
            case "open" -> {
                String to = clean(o.has("id") ? o.get("id").getAsString() : "");
                if (to.isEmpty()) break;
                // Creates the path in the player's current dimension if it doesn't exist. Opening
                // an existing path keeps its stored dimension.
                path(s, to, true, p.level().dimension().location().toString());
                EDIT.put(p.getUUID(), to);
                save(s);
            }
            case "rename" -> {
                String to = clean(o.has("id") ? o.get("id").getAsString() : "");
                // Rename needs a non-empty new name that differs from the current one and is not
                // already used, plus an open path that still exists. The entry object is moved
                // under the new key, so its points and dimension carry over.
                if (!to.isEmpty() && !id.isEmpty() && !to.equals(id) && !data(s).has(to)
                        && data(s).has(id)) {
                    data(s).add(to, data(s).remove(id));
                    EDIT.put(p.getUUID(), to);
                    save(s);
                }
            }
            default -> {
                // The remaining ops act on the open path and do nothing if none is open or if it
                // was deleted.
                JsonObject c = id.isEmpty() ? null : path(s, id, false, "");
                if (c == null) break;
                JsonArray pts = c.getAsJsonArray("pts");
                switch (op) {
                    // undo drops the last placed point; on an empty path it does nothing.
                    case "undo" -> { if (!pts.isEmpty()) pts.remove(pts.size() - 1); }
                    case "clear" -> c.add("pts", new JsonArray());
                    // Reversing swaps start and end, since the first point is the start.
                    case "reverse" -> {
                        JsonArray r = new JsonArray();
                        for (int i = pts.size() - 1; i >= 0; i--) r.add(pts.get(i));
                        c.add("pts", r);
                    }
                    case "goto" -> {
                        // Teleports to the first point, the start, in the path's stored dimension
                        // and keeps the player's facing. It is skipped if that dimension isn't
                        // loaded or the path has no points.
                        ServerLevel lv = level(s, c.get("dim").getAsString());
                        if (lv == null || pts.isEmpty()) break;
                        JsonArray a = pts.get(0).getAsJsonArray();
                        p.teleportTo(lv, a.get(0).getAsDouble(), a.get(1).getAsDouble(),
                                a.get(2).getAsDouble(), p.getYRot(), p.getXRot());
                    }
                    // Deleting also closes the path for this player. Other players who had it open
                    // keep a stale id.
                    case "delete" -> { data(s).remove(id); EDIT.remove(p.getUUID()); }
                }
                // Reached for every op in this branch, including goto and unknown ops, so the file
                // is rewritten each time.
                save(s);
            }
        }
        // The editor is resent after every accepted packet, so the client always shows the result.
        sendEditor(p);
    }

    // ---- Rendu permanent ------------------------------------------------

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post e) {
        MinecraftServer s = e.getServer();
        // Runs every 10th server tick, which is twice a second at the normal 20 ticks per second.
        if (s.getTickCount() % 10 != 0) return; // ~2 Hz
        // Avoids loading the file until some player holds the wand. Once it is loaded, the loop
        // runs every 10 ticks.
        if (data == null && !anyWand(s)) return;
        for (ServerPlayer p : s.getPlayerList().getPlayers()) {
            // Only operators holding the chemins wand in the main hand see the paths, and only
            // those of their current dimension.
            if (!AdminWand.is(p.getMainHandItem(), "chemins") || !p.hasPermissions(2)) continue;
            String dim = p.level().dimension().location().toString();
            String cur = open(p);
            for (var en : data(s).entrySet()) {
                JsonObject c = en.getValue().getAsJsonObject();
                if (!dim.equals(c.get("dim").getAsString())) continue;
                // points re-parses the path from the JSON for every draw.
                draw(p, points(s, en.getKey(), dim), en.getKey().equals(cur));
            }
        }
    }

    private static boolean anyWand(MinecraftServer s) {
        for (ServerPlayer p : s.getPlayerList().getPlayers())
            if (AdminWand.is(p.getMainHandItem(), "chemins")) return true;
        return false;
    }

    private static void draw(ServerPlayer p, List<Vec3> pts, boolean current) {
        if (pts == null || pts.isEmpty()) return;
        ServerLevel lv = p.serverLevel();
        // Point remarquable = une colonne verticale de particules au-dessus du point.
        Vec3 me = p.position();
        // Markers are drawn within 64 blocks of the viewer. Segments are drawn when either end is
        // within that range.
        double r2 = 64.0 * 64.0;
        // Caps particles per viewer per call at about 900. A marker costs 4 whether it sends 2 or
        // 4 particles, and each segment particle costs 1. Once the budget runs out, the remaining
        // points are skipped.
        int budget = 900;
        for (int i = 0; i < pts.size() && budget > 0; i++) {
            Vec3 a = pts.get(i);
            if (a.distanceToSqr(me) < r2) {
                // The open path gets green start, red end and yellow middle markers; other paths
                // use one blue colour throughout.
                DustParticleOptions mark = !current ? OTHER
                        : i == 0 ? START
                        : (i == pts.size() - 1 ? END : POINT);
                for (int k = 0; k < (current ? 4 : 2); k++)
                    lv.sendParticles(p, mark, true, a.x, a.y + 0.25 + k * 0.35, a.z, 1, 0, 0, 0, 0);
                budget -= 4;
            }
            if (i == 0) continue;
            Vec3 b = pts.get(i - 1);
            if (a.distanceToSqr(me) > r2 && b.distanceToSqr(me) > r2) continue;
            // Places segment particles every 0.6 blocks, leaving out both ends, so a 3-block
            // segment gives n = 5 and 4 particles. Each segment is drawn from the previous point
            // towards this one.
            int n = Math.max(1, (int) Math.ceil(a.distanceTo(b) / 0.6));
            for (int k = 1; k < n && budget > 0; k++, budget--) {
                Vec3 v = b.lerp(a, k / (double) n);
                lv.sendParticles(p, current ? CUR : OTHER, true, v.x, v.y + 0.15, v.z, 1, 0, 0, 0, 0);
            }
        }
    }

    // ---- Evénements : déco, baguette, commandes -------------------------

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent e) {
        // Drops the player's open path so the map doesn't keep players who have left.
        EDIT.remove(e.getEntity().getUUID());
        LAST_WAND.remove(e.getEntity().getUUID());
    }

    /**
     * Runs at high priority and cancels the event, so the wand never performs the clicked block's
     * normal action. The event is cancelled on both sides, but only the server player reaches
     * wand.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onUseBlock(PlayerInteractEvent.RightClickBlock e) {
        if (e.getHand() != InteractionHand.MAIN_HAND) return;
        if (!AdminWand.is(e.getItemStack(), "chemins")) return;
        e.setCanceled(true);
        e.setCancellationResult(InteractionResult.SUCCESS);
        if (e.getEntity() instanceof ServerPlayer sp) wand(sp, e.getPos());
    }

    /**
     * Handles a right-click in the air. wand then gets no position, so it can only open the editor
     * or show a hint.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onUseItem(PlayerInteractEvent.RightClickItem e) {
        if (e.getHand() != InteractionHand.MAIN_HAND) return;
        if (!AdminWand.is(e.getItemStack(), "chemins")) return;
        e.setCanceled(true);
        e.setCancellationResult(InteractionResult.SUCCESS);
        if (e.getEntity() instanceof ServerPlayer sp) wand(sp, null);
    }

    private static void wand(ServerPlayer sp, BlockPos pos) {
        if (!sp.hasPermissions(2)) return;
        long now = System.currentTimeMillis();
        if (now - LAST_WAND.getOrDefault(sp.getUUID(), 0L) < 200) return; // les deux usages partagent le cooldown
        LAST_WAND.put(sp.getUUID(), now);
        // Sneaking opens the editor even when a block is targeted, so points are only added while
        // not sneaking.
        if (sp.isShiftKeyDown()) sendEditor(sp);
        else if (pos != null) addPoint(sp, pos);
        else sp.displayClientMessage(Component.literal("Vise un bloc du sol pour poser un point du chemin")
                .withStyle(ChatFormatting.GRAY), true);
    }

    @SubscribeEvent
    public static void onCommands(RegisterCommandsEvent e) {
        if (!handlers) {
            handlers = true;
            // Editor packets named chemin.op are routed to onOp.
            StoryNet.HANDLERS.put("chemin.op", Chemins::onOp);
        }
        // All subcommands require permission level 2.
        e.getDispatcher().register(Commands.literal("chemin")
            .requires(s -> s.hasPermission(2))
            .then(Commands.literal("liste").executes(c -> {
                // Names are listed in the order of the file's keys.
                String names = String.join(", ", data(c.getSource().getServer()).keySet());
                c.getSource().sendSuccess(() -> Component.literal(
                        "Chemins : " + (names.isEmpty() ? "aucun" : names)), false);
                return 1;
            }))
            .then(Commands.literal("editer")
                .then(Commands.argument("nom", StringArgumentType.word())
                    .suggests((c, b) -> SharedSuggestionProvider.suggest(
                            data(c.getSource().getServer()).keySet(), b))
                    .executes(c -> {
                        // Fails with an exception for sources that are not players.
                        ServerPlayer p = c.getSource().getPlayerOrException();
                        JsonObject op = new JsonObject();
                        op.addProperty("op", "open");
                        op.addProperty("id", StringArgumentType.getString(c, "nom"));
                        // Goes through onOp, so the name is cleaned, created in the player's
                        // dimension if missing, opened and sent to the client like an editor open.
                        onOp(p, op.toString());
                        // Calls AdminWand.give with the same chemins tag that the event handlers
                        // check.
                        AdminWand.give(p, "chemins");
                        return 1;
                    }))));
    }
}
