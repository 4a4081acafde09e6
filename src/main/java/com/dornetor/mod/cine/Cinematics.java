/*
 * Stores named camera sequences in a JSON tree that is cached in memory and written to a file at
 * the world root. Level-2 players build them with a wand, where each click appends the eye
 * position and view angles to the current shot, or through editor operations sent from the client.
 * Playback saves the player's place, dimension and game mode in a Play entry keyed by UUID and
 * switches the player to spectator. A server tick handler then advances a tick counter and
 * teleports the camera along the shot points until the total is reached, and stop restores the
 * player and runs the continuation. A shot with a "choice" key freezes the counter until a
 * "cine.choice" message picks a branch, which changes the shot list and the total.
 */
package com.dornetor.mod.cine;

import com.dornetor.mod.admin.AdminWand;
import com.dornetor.mod.story.StoryNet;
import com.dornetor.mod.voice.VoiceMute;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.brigadier.arguments.StringArgumentType;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Cinématiques nommées, montées à la main en jeu.
 *
 *  L'admin pose des points de caméra avec la baguette "cinematique" (clic droit ; accroupi =
 * ouvrir l'éditeur), règle la durée et le texte de chaque plan. À la lecture, le joueur passe
 * en spectateur et suit les points au fil du temps, puis revient à sa place.
 *
 *  Un plan peut appartenir à une branche ("branch") et un plan peut porter un choix ("choice") :
 * le film s'arrête à la fin de ce plan jusqu'à ce que le joueur choisisse une branche.
 *
 * Stockage : un fichier JSON dans les données du monde (dornetor_cinematiques.json).
 */
@EventBusSubscriber(modid = "foxdeathmod")
public final class Cinematics {

    /**
     * Only static members; the class is never instantiated.
     */
    private Cinematics() {}

    // ===================== Données (fichier du monde) =====================

    private static JsonObject data;

    /** File the cached tree was read from, so another world reloads its own scenes. */
    private static Path dataFile;

    /** True while the existing file could not be read, so it is copied aside before it is overwritten. */
    private static boolean unreadable;

    /**
     * Resolves against the world's root folder, so each world keeps its own scenes; the path is
     * rebuilt on every read and write.
     */
    private static Path file(MinecraftServer s) {
        return s.getWorldPath(LevelResource.ROOT).resolve("dornetor_cinematiques.json");
    }

    private static JsonObject data(MinecraftServer s) {
        // Loads the world's whole file on first use and then returns the same object, so every
        // edit mutates this shared tree and save writes all of it back.
        if (data == null || !file(s).equals(dataFile)) {
            dataFile = file(s);
            unreadable = false;
            try {
                data = JsonParser.parseString(Files.readString(file(s),
                        StandardCharsets.UTF_8)).getAsJsonObject();
            } catch (Exception e) {
                // A missing file, unreadable text, or a top-level value that is not an object all
                // fall back to an empty object, so a first run starts with no scenes. An existing
                // file that cannot be read is copied aside (".illisible") before the next save.
                unreadable = Files.exists(file(s));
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
            System.out.println("[DorneTorMod/Cinematics] copie : " + e);
            return false;
        }
    }

    private static void save(MinecraftServer s) {
        try {
            // Overwrites the file with the entire tree; a failure is only printed, so edits stay
            // in memory even if they are not on disk.
            JsonObject d = data(s);
            if (unreadable && !copyAside(file(s))) return;
            unreadable = false;
            Files.writeString(file(s), d.toString(), StandardCharsets.UTF_8);
        } catch (Exception e) {
            System.out.println("[DorneTorMod/Cinematics] enregistrement : " + e);
        }
    }

    /** Une cinématique de ce nom existe-t-elle ? */
    public static boolean exists(MinecraftServer s, String id) { return data(s).has(id); }

    /** Le joueur a-t-il une cinématique en cours ? */
    public static boolean playing(ServerPlayer p) { return PLAYS.containsKey(p.getUUID()); }

    public static void importCine(MinecraftServer s, String id, JsonObject c) {
        // Stores a deep copy so later changes to the caller's object do not reach the saved data;
        // an existing scene with the same id is replaced, and the file is written at once.
        data(s).add(id, c.deepCopy());
        save(s);
    }

    public static JsonObject exportCine(MinecraftServer s, String id) {
        // Returns a deep copy, so callers cannot alter the cache; the result is null for an
        // unknown id.
        return data(s).has(id) ? data(s).getAsJsonObject(id).deepCopy() : null;
    }

    /** { dim, speaker?, noskip?, shots: [ { duration, text, name?, branch?, choice?, far?,
     *  points: [[x,y,z,yaw,pitch]...] } ] } */
    private static JsonObject cine(MinecraftServer s, String id, boolean create, String dim) {
        JsonObject d = data(s);
        // With create false an unknown id gives null; with create true an empty scene is added
        // with the given dimension string but not saved, so callers save afterwards.
        if (!d.has(id)) {
            if (!create) return null;
            JsonObject c = new JsonObject();
            c.addProperty("dim", dim);
            c.add("shots", new JsonArray());
            d.add(id, c);
        }
        return d.getAsJsonObject(id);
    }

    private static JsonObject newShot() {
        // A new shot has no branch key, so it is common to every playback path.
        JsonObject sh = new JsonObject();
        sh.add("points", new JsonArray());
        sh.addProperty("duration", 4.0);
        sh.addProperty("text", "");
        return sh;
    }

    private static float duration(JsonObject sh) {
        // A missing duration means 4 s, and stored values below 0.5 are raised to 0.5, so every
        // shot takes time and the division in cameraAt never sees zero; a stored 0.2 plays as 0.5
        // s.
        return sh.has("duration") ? Math.max(0.5f, sh.get("duration").getAsFloat()) : 4f;
    }

    /** Un plan est gardé si l'embranchement est 0 (commun) ou quand son numéro est le choix fait. */
    private static boolean kept(JsonObject sh, int choice) {
        // A missing branch counts as 0. While choice is still 0, only branch-0 shots pass. With
        // branches [0,0,1,2,0] and choice 2, indices 0, 1, 3 and 4 are kept.
        int b = sh.has("branch") ? sh.get("branch").getAsInt() : 0;
        return b == 0 || b == choice;
    }

    /** Plans communs et ceux de la branche choisie, dans l'ordre. */
    private static List<JsonObject> effective(Play r) {
        // The list is rebuilt from r.shots on every call, so a changed r.choice takes effect
        // immediately.
        java.util.List<JsonObject> l = new java.util.ArrayList<>();
        for (JsonElement el : r.shots) {
            JsonObject sh = el.getAsJsonObject();
            if (kept(sh, r.choice)) l.add(sh);
        }
        return l;
    }

    // ===================== Édition en jeu (baguette) =====================

    /** Par admin en édition : id de la cinématique + numéro de plan courant. */
    private static final Map<UUID, String[]> EDIT = new HashMap<>();

    private static String[] edit(ServerPlayer p) {
        // Element 0 is the open scene id, where empty means none is open, and element 1 is the
        // shot index stored as text and parsed wherever it is used. The array is kept in the map,
        // so writes to it persist between calls.
        return EDIT.computeIfAbsent(p.getUUID(), k -> new String[]{"", "0"});
    }

    /** Envoie l'état de l'éditeur (noms, cinématique et plan courants, plans) au client. */
    public static void sendEditor(ServerPlayer p) {
        String[] e = edit(p);
        com.google.gson.JsonObject o = new com.google.gson.JsonObject();
        JsonArray names = new JsonArray();
        for (String k : data(p.server).keySet()) names.add(k);
        o.add("names", names);
        o.addProperty("id", e[0]);
        o.addProperty("shot", Integer.parseInt(e[1]));
        // If the open id no longer names a scene, for example after a delete, the client receives
        // only the name list, id and shot index.
        JsonObject c = e[0].isEmpty() ? null : cine(p.server, e[0], false, "");
        if (c != null) {
            o.add("shots", c.getAsJsonArray("shots"));
            o.addProperty("speaker", c.has("speaker") ? c.get("speaker").getAsString() : "");
        }
        StoryNet.send(p, "cine.edit", o.toString());
    }

    /** Clic droit avec la baguette : pose un point de caméra. */
    private static void addPoint(ServerPlayer p) {
        String[] e = edit(p);
        // With nothing open, the first click names a scene after the scene count plus one, so with
        // 3 scenes stored it becomes cinematique_4. If that name already exists, cine returns the
        // existing scene and the point is added there.
        if (e[0].isEmpty()) { e[0] = "cinematique_" + (data(p.server).size() + 1); e[1] = "0"; }
        // A newly created scene takes the clicker's current dimension; an existing one keeps its
        // stored dim.
        JsonObject c = cine(p.server, e[0], true, p.level().dimension().location().toString());
        JsonArray shots = c.getAsJsonArray("shots");
        // Guarantees a shot exists so the very first click has somewhere to go.
        if (shots.isEmpty()) shots.add(newShot());
        // A stale index is clamped to the last shot without rewriting e[1]: index 5 with 3 shots
        // writes into shot 2, shown as plan 3.
        int si = Math.min(Integer.parseInt(e[1]), shots.size() - 1);
        JsonObject sh = shots.get(si).getAsJsonObject();
        JsonArray pt = new JsonArray();
        net.minecraft.world.phys.Vec3 eye = p.getEyePosition();
        // Points are [x, y, z, yaw, pitch] at eye height. Coordinates are rounded to 2 decimals
        // and angles to 1, so 12.3456 becomes 12.35. Playback subtracts the eye height again
        // because teleportTo places the feet.
        pt.add(Math.round(eye.x * 100) / 100.0);
        pt.add(Math.round(eye.y * 100) / 100.0);
        pt.add(Math.round(eye.z * 100) / 100.0);
        pt.add(Math.round(p.getYRot() * 10) / 10.0);
        pt.add(Math.round(p.getXRot() * 10) / 10.0);
        sh.getAsJsonArray("points").add(pt);
        save(p.server);
        int n = sh.getAsJsonArray("points").size();
        // The true flag shows the message in the action bar instead of the chat.
        p.displayClientMessage(Component.literal("Cinématique « " + e[0] + " » · plan " + (si + 1)
                + " : point " + n + " posé" + (n == 1 ? " (pose le suivant ailleurs, la caméra ira de l'un à l'autre)" : "")).withStyle(ChatFormatting.GOLD), true);
        p.playNotifySound(net.minecraft.sounds.SoundEvents.UI_BUTTON_CLICK.value(),
                net.minecraft.sounds.SoundSource.PLAYERS, 0.5f, 1.5f);
    }

    // ===================== Opérations d'édition =====================

    /** Opérations émises par l'éditeur client (ou par /cine editer). */
    private static void onOp(ServerPlayer p, String json) {
        // Checked here as well as on the wand, because client messages and /cine editer also
        // arrive at this method.
        if (!p.hasPermissions(2)) return;
        JsonObject o;
        // A malformed or non-object payload is ignored without refreshing the editor.
        try { o = JsonParser.parseString(json).getAsJsonObject(); } catch (Exception ex) { return; }
        String op = o.has("op") ? o.get("op").getAsString() : "";
        String[] e = edit(p);
        MinecraftServer s = p.server;
        switch (op) {
            case "open" -> {
                // An id that is empty after clean does nothing except refresh the editor. An
                // unknown id is created in the player's current dimension, and the shot selection
                // resets to 0.
                String id = clean(o.has("id") ? o.get("id").getAsString() : "");
                if (id.isEmpty()) break;
                cine(s, id, true, p.level().dimension().location().toString());
                e[0] = id; e[1] = "0"; save(s);
            }
            // Negative indices become 0 and there is no upper bound here, because addPoint and the
            // shot operations below handle out-of-range values. Nothing is saved because only
            // editor state changes.
            case "select" -> e[1] = String.valueOf(Math.max(0, o.get("shot").getAsInt()));
            case "rename" -> {
                String to = clean(o.has("id") ? o.get("id").getAsString() : "");
                // Refuses an empty, unchanged or already used target, and also refuses when the
                // open scene is gone, so a rename never overwrites another scene. The scene is
                // removed and added again under the new key.
                if (to.isEmpty() || e[0].isEmpty() || to.equals(e[0]) || data(s).has(to)
                        || !data(s).has(e[0])) break;
                JsonObject c = data(s).remove(e[0]).getAsJsonObject();
                data(s).add(to, c);
                e[0] = to; save(s);
            }
            default -> {
                // Every remaining operation needs an open scene that still exists.
                JsonObject c = e[0].isEmpty() ? null : cine(s, e[0], false, "");
                if (c == null) break;
                JsonArray shots = c.getAsJsonArray("shots");
                // A "shot" in the message overrides the editor's index. sh is null when that index
                // is out of range, and the shot-level operations then change nothing.
                int si = o.has("shot") ? o.get("shot").getAsInt() : Integer.parseInt(e[1]);
                JsonObject sh = (si >= 0 && si < shots.size()) ? shots.get(si).getAsJsonObject() : null;
                switch (op) {
                    // Appends a default shot and selects it.
                    case "newshot" -> { shots.add(newShot()); e[1] = String.valueOf(shots.size() - 1); }
                    // Clamped to 0.5–60 s, so 90 is stored as 60 and 0.1 as 0.5.
                    case "duration" -> { if (sh != null) sh.addProperty("duration", Math.max(0.5,
                            Math.min(60, o.get("value").getAsDouble()))); }
                    case "text" -> { if (sh != null) sh.addProperty("text", o.get("value").getAsString()); }
                    case "shotname" -> { if (sh != null) sh.addProperty("name", o.get("value").getAsString()); }
                    case "speaker" -> c.addProperty("speaker", o.get("value").getAsString());
                    // Removes only the most recent point of the shot.
                    case "undo" -> { if (sh != null && !sh.getAsJsonArray("points").isEmpty())
                        sh.getAsJsonArray("points").remove(sh.getAsJsonArray("points").size() - 1); }
                    // Keeps the same index if it still exists, otherwise the new last shot,
                    // otherwise 0. Deleting index 2 of 3 shots selects index 1.
                    case "delshot" -> { if (sh != null) { shots.remove(si); e[1] = String.valueOf(
                        Math.max(0, Math.min(si, shots.size() - 1))); } }
                    // Teleports the editor to the shot's first point in the scene's dimension,
                    // with the feet lowered by the eye height so the eyes land on the point.
                    case "goto" -> { if (sh != null && !sh.getAsJsonArray("points").isEmpty()) {
                        JsonArray pt = sh.getAsJsonArray("points").get(0).getAsJsonArray();
                        ServerLevel lv = level(s, c.get("dim").getAsString());
                        if (lv != null) p.teleportTo(lv, pt.get(0).getAsDouble(),
                                pt.get(1).getAsDouble() - p.getEyeHeight(), pt.get(2).getAsDouble(),
                                pt.get(3).getAsFloat(), pt.get(4).getAsFloat());
                    } }
                    // Closes the client editor and plays with no continuation; it returns before
                    // the save and the editor refresh below.
                    case "preview" -> { StoryNet.send(p, "cine.editclose", "{}"); play(p, e[0], null, "");
                        return; }
                    // Removes the scene and clears the editor state, so the next wand click starts
                    // a new scene.
                    case "delete" -> { data(s).remove(e[0]); e[0] = ""; e[1] = "0"; }
                }
                // Runs after every operation in this branch, even when sh was null and nothing
                // changed.
                save(s);
            }
        }
        // Every path that reaches here, including the ignored cases, sends the editor state back.
        sendEditor(p);
    }

    private static String clean(String id) {
        // The root locale keeps lower-casing independent of the server language. Every character
        // outside a-z, 0-9, underscore and hyphen becomes an underscore, so "Intro Scène" becomes
        // "intro_sc_ne".
        return id.trim().toLowerCase(java.util.Locale.ROOT).replaceAll("[^a-z0-9_\\-]", "_");
    }

    private static ServerLevel level(MinecraftServer s, String dim) {
        // tryParse gives null for malformed text, and getLevel gives null for a well-formed id
        // that names no loaded dimension; both end as null here.
        net.minecraft.resources.ResourceLocation rl = net.minecraft.resources.ResourceLocation.tryParse(dim);
        return rl == null ? null : s.getLevel(net.minecraft.resources.ResourceKey.create(
                net.minecraft.core.registries.Registries.DIMENSION, rl));
    }

    // ===================== Lecture (jouer la cinématique) =====================

    private static int totalTicks(Play r) {
        // Sums the kept durations plus the fade at 20 ticks per second: shots of 4 s and 2.5 s
        // give (6.5 + 0.6) × 20 = 142 ticks. The sum depends on choice, so it is recomputed once a
        // branch is picked.
        float secs = 0; for (JsonObject sh : effective(r)) secs += duration(sh);
        return Math.round((secs + FADE) * 20);
    }

    /** Instant (sec) où le film s'arrête au choix non résolu (-1 si déjà résolu ou pas de choix). */
    private static float choiceEnd(Play r) {
        // The first kept shot with a "choice" key stops the film, whatever that key's value is.
        // With durations 4 and 3 and the key on the second shot, this returns 7 s, which is 140
        // ticks.
        if (r.choice != 0) return -1;
        float acc = 0;
        for (JsonObject sh : effective(r)) {
            acc += duration(sh);
            if (sh.has("choice")) return acc;
        }
        return -1;
    }

    /** Durée du fondu (s), envoyée au client et ajoutée à la durée totale du film. */
    private static final float FADE = 0.6f;

    private static final class Play {
        String id;
        String dim;
        /**
         * pos, yaw, pitch, mode and fromDim are captured at start so stop can return the player
         * exactly.
         */
        net.minecraft.world.phys.Vec3 pos;
        float yaw, pitch;
        GameType mode;
        ResourceKey<Level> fromDim;
        /**
         * The filtered copy that holds only shots with points; the client receives this same list,
         * so indices agree on both sides.
         */
        JsonArray shots;
        /**
         * t is the elapsed tick count and total the tick at which the film ends.
         */
        int t, total;
        /**
         * Runs only when stop is called with runThen true, that is on natural end or skip.
         */
        Runnable then;
        boolean noskip;
        int choice;        // 0 = pas encore choisi ; sinon numéro de la branche choisie
        boolean waiting;   // le temps s'arrête sur un choix non résolu
        int follow;        // ticks depuis le dernier changement de plan
        int lastShot = -1; // dernier plan appliqué
    }

    /**
     * Holds at most one entry per player, because play stops any previous film first.
     */
    private static final Map<UUID, Play> PLAYS = new HashMap<>();

    /**
     * Joue une cinématique nommée pour un joueur ; then s'exécute à la fin (ou si le film est
     * passé). false si introuvable, sans point de caméra ou si sa dimension n'existe pas.
     */
    public static boolean play(ServerPlayer p, String id, Runnable then, String speaker) {
        ServerLevel lv;
        JsonObject c = cine(p.server, id, false, "");
        if (c == null) {
            p.sendSystemMessage(Component.literal("§cCinématique « " + id + " » introuvable."));
            return false;
        }
        // Les plans sans la moindre caméra ne jouent pas.
        JsonArray shots = new JsonArray();
        // Shots with no points are dropped first, along with any branch or choice keys they carry.
        for (JsonElement el : c.getAsJsonArray("shots")) {
            if (el.isJsonObject() && !el.getAsJsonObject().getAsJsonArray("points").isEmpty())
                shots.add(el);
        }
        if (shots.isEmpty()) {
            p.sendSystemMessage(Component.literal("§cLa cinématique « " + id
                    + " » n'a encore aucun point de caméra."));
            return false;
        }
        // An unresolvable dimension aborts without a message, unlike the two failures above.
        lv = level(p.server, c.get("dim").getAsString());
        if (lv == null) return false;
        // Ends any running film without its continuation and restores the player before the state
        // is recorded below, so pos and mode are the player's real ones rather than the previous
        // film's spectator state.
        stop(p, false); // une seule à la fois

        Play r = new Play();
        r.id = id;
        r.dim = c.get("dim").getAsString();
        r.pos = p.position();
        r.yaw = p.getYRot();
        r.pitch = p.getXRot();
        r.mode = p.gameMode.getGameModeForPlayer();
        r.fromDim = p.level().dimension();
        r.shots = shots;
        r.then = then;
        r.noskip = c.has("noskip") && c.get("noskip").getAsBoolean();
        // Computed with choice 0, so the total covers only common shots until a choice arrives.
        r.total = totalTicks(r);
        PLAYS.put(p.getUUID(), r);
        VoiceMute.add(p.getUUID(), "cine"); // voix coupées pendant la cinématique

        JsonArray first = shots.get(0).getAsJsonObject().getAsJsonArray("points").get(0)
                .getAsJsonArray();
        p.setGameMode(GameType.SPECTATOR); // spectateur pendant le film
        // The player keeps their current yaw and pitch, not the point's angles.
        p.teleportTo(lv, first.get(0).getAsDouble(), first.get(1).getAsDouble() - p.getEyeHeight(),
                first.get(2).getAsDouble(), r.yaw, r.pitch);

        com.google.gson.JsonObject o1 = new com.google.gson.JsonObject();
        o1.addProperty("id", id);
        o1.add("shots", shots);
        // Qui « parle » : l'argument s'il est renseigné, sinon le préréglage de la cinématique.
        String who = speaker != null && !speaker.isBlank() ? speaker
                : (c.has("speaker") ? c.get("speaker").getAsString() : "");
        o1.addProperty("speaker", who);
        o1.addProperty("fade", FADE);
        o1.addProperty("noskip", r.noskip);
        // Drapeaux de présentation stockés avec la scène, transmis tels quels.
        for (String k : new String[]{"typewriter", "music", "musicVolume", "musicThen", "musicKeep"}) {
            // These keys are never read on the server; they are forwarded only if present.
            if (c.has(k)) o1.add(k, c.get(k));
        }
        StoryNet.send(p, "cine.play", o1.toString());
        return true;
    }

    /** Index du plan effectif en cours à la seconde {@code sec} du film. */
    private static int shotAt(Play r, float sec) {
        // Returns the first shot whose end time is at or after sec, and the last index past the
        // end. With durations 4 and 3, sec 4.0 gives 0 and 4.05 gives 1.
        float acc = 0;
        List<JsonObject> eff = effective(r);
        for (int i = 0; i < eff.size(); i++) {
            acc += duration(eff.get(i));
            if (sec <= acc) return i;
        }
        return eff.size() - 1;
    }

    /** Position caméra à la seconde {@code sec} du film : le point du plan le plus proche de l'avancement. */
    private static net.minecraft.world.phys.Vec3 cameraAt(Play r, float sec) {
        // Picks a stored point instead of interpolating. The fraction through the shot is scaled
        // to the point range and rounded: in a 4 s shot with 3 points, sec 0.9 gives 0.45, so
        // index 0, and sec 1.0 gives 0.5, so index 1. Only x, y and z are returned.
        float acc = 0;
        List<JsonObject> eff = effective(r);
        for (JsonObject sh : eff) {
            float d = duration(sh);
            if (sec <= acc + d) {
                JsonArray pts = sh.getAsJsonArray("points");
                float f = Math.max(0, Math.min(1, (sec - acc) / d));
                int i = Math.min(pts.size() - 1, Math.round(f * (pts.size() - 1)));
                JsonArray pt = pts.get(i).getAsJsonArray();
                return new net.minecraft.world.phys.Vec3(pt.get(0).getAsDouble(),
                        pt.get(1).getAsDouble(), pt.get(2).getAsDouble());
            }
            acc += d;
        }
        // Past every shot, this returns the last point of the last kept shot.
        JsonArray pts = eff.get(eff.size() - 1).getAsJsonArray("points");
        JsonArray pt = pts.get(pts.size() - 1).getAsJsonArray();
        return new net.minecraft.world.phys.Vec3(pt.get(0).getAsDouble(),
                pt.get(1).getAsDouble(), pt.get(2).getAsDouble());
    }

    private static void stop(ServerPlayer p, boolean runThen) {
        // Removing the entry first makes a repeated call do nothing. If the origin dimension is
        // gone, the teleport is skipped but the game mode is still restored. The continuation runs
        // last, after the player is back.
        Play r = PLAYS.remove(p.getUUID());
        if (r == null) return;
        VoiceMute.remove(p.getUUID(), "cine");
        ServerLevel back = p.server.getLevel(r.fromDim);
        if (back != null) p.teleportTo(back, r.pos.x, r.pos.y, r.pos.z, r.yaw, r.pitch);
        p.setGameMode(r.mode);
        StoryNet.send(p, "cine.end", "{}");
        if (runThen && r.then != null) r.then.run();
    }

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post e) {
        // No lookups happen while nothing is playing.
        if (PLAYS.isEmpty()) return;
        MinecraftServer s = e.getServer();
        // Iterates over a copy because stop and the removal below change PLAYS during the loop.
        for (var en : new java.util.ArrayList<>(PLAYS.entrySet())) {
            ServerPlayer p = s.getPlayerList().getPlayer(en.getKey());
            Play r = en.getValue();
            // An offline player's entry is dropped without a teleport, a mode restore or the
            // continuation.
            if (p == null) { PLAYS.remove(en.getKey()); continue; }
            // Time does not advance while waiting.
            if (!r.waiting) r.t++;
            // Le temps s'arrête à la fin du plan portant un choix non résolu.
            float ce = choiceEnd(r);
            // Holds t at the end of the choice shot, for example 140 for a 7 s choice end.
            // choiceEnd returns -1 once a choice is set, so this no longer applies after a pick.
            if (ce >= 0 && r.t >= Math.round(ce * 20)) { r.t = Math.round(ce * 20); r.waiting = true; }
            // Fin du film (+ petite marge) : retour du joueur, puis la suite.
            if (r.t >= r.total + 4) { stop(p, true); continue; }

            float now = r.t / 20f;
            // « far » : on quitte ce plan FADE s plus tôt pour poser déjà la caméra sur le suivant.
            List<JsonObject> effS = effective(r);
            int cur = shotAt(r, now);
            int nxt = shotAt(r, now + FADE);
            // A shot with far true switches early, while other shots switch 0.4 s late. After a 4
            // s shot, a far shot hands over once now passes 3.4 s (now + 0.6 > 4), and a normal
            // one once now passes 4.4 s.
            boolean leaveFar = nxt != cur
                    && effS.get(cur).has("far") && effS.get(cur).get("far").getAsBoolean();
            int si = leaveFar ? nxt : shotAt(r, Math.max(0, now - 0.4f)); // léger retard sur le changement de plan
            ServerLevel lvF = level(s, r.dim);
            // lastShot starts at -1, so the first tick always places the camera.
            if (si != r.lastShot) {
                // Changement de plan : on pose la caméra pile au point du (nouveau) plan.
                r.lastShot = si;
                r.follow = 0;
                var c = cameraAt(r, leaveFar ? now + FADE : now);
                // The player's own view angles are kept; a missing level skips the move.
                if (lvF != null) p.teleportTo(lvF, c.x, c.y - p.getEyeHeight(), c.z, p.getYRot(), p.getXRot());
            } else if (++r.follow % 10 == 0 && shotAt(r, now) == si) {
                // Toutes les 10 ticks, on suit les points du plan avec 0,5 s d'avance (sans déborder du plan).
                var c = shotAt(r, now + 0.5f) == si ? cameraAt(r, now + 0.5f) : cameraAt(r, now);
                // During the lag after a boundary, shotAt(now) already names the next shot while
                // si still names the old one, so follow moves pause until the change is applied.
                if (lvF != null) p.teleportTo(lvF, c.x, c.y - p.getEyeHeight(), c.z, p.getYRot(), p.getXRot());
            }
        }
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent e) {
        // Ends without the continuation, putting the player back before the logout completes, and
        // discards any editor state.
        if (e.getEntity() instanceof ServerPlayer sp) stop(sp, false);
        EDIT.remove(e.getEntity().getUUID());
        LAST_WAND.remove(e.getEntity().getUUID());
    }

    // ===================== Baguette de l'éditeur de cinématiques =====================

    /** Last accepted wand click time per player. */
    private static final Map<UUID, Long> LAST_WAND = new HashMap<>();

    /**
     * HIGH priority makes this run before normal-priority listeners, and SUCCESS marks the click
     * as handled.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onUseBlock(PlayerInteractEvent.RightClickBlock e) {
        if (e.getHand() == InteractionHand.MAIN_HAND
                && AdminWand.is(e.getItemStack(), "cinematique")) {
            e.setCanceled(true);
            e.setCancellationResult(net.minecraft.world.InteractionResult.SUCCESS);
            // Both sides cancel the click, but only a server player acts.
            if (e.getEntity() instanceof ServerPlayer sp) wand(sp);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onUseItem(PlayerInteractEvent.RightClickItem e) {
        if (e.getHand() == InteractionHand.MAIN_HAND
                && AdminWand.is(e.getItemStack(), "cinematique")) {
            e.setCanceled(true);
            e.setCancellationResult(net.minecraft.world.InteractionResult.SUCCESS);
            if (e.getEntity() instanceof ServerPlayer sp) wand(sp);
        }
    }

    private static void wand(ServerPlayer sp) {
        // The permission is checked here, after cancelling, so a wand held by a non-admin still
        // does nothing.
        if (!sp.hasPermissions(2)) return;
        long now = System.currentTimeMillis();
        if (now - LAST_WAND.getOrDefault(sp.getUUID(), 0L) < 200) return; // un clic = une action (anti-doublon)
        LAST_WAND.put(sp.getUUID(), now);

        // Sneaking opens the editor; a plain click adds a point.
        if (sp.isShiftKeyDown()) sendEditor(sp);
        else addPoint(sp);
    }

    // ===================== Enregistrement =====================

    private static boolean handlers;

    @SubscribeEvent
    public static void onCommands(RegisterCommandsEvent e) {
        // The flag fills the handler map only once, while the commands are registered on every
        // event.
        if (!handlers) {
            handlers = true;
            StoryNet.HANDLERS.put("cine.op", Cinematics::onOp);
            // Accepts the message and does nothing with it.
            StoryNet.HANDLERS.put("cine.alive", (sp, json) -> {});
            StoryNet.HANDLERS.put("cine.skip", (sp, json) -> {
                // Passer le film (si autorisé) : termine comme si la fin avait été atteinte.
                Play pl = PLAYS.get(sp.getUUID());
                // Ignored when the scene is marked noskip; otherwise it ends like a natural
                // finish, continuation included.
                if (pl != null && !pl.noskip) stop(sp, true);
            });
            // Choix du joueur : le film reprend sur la branche choisie.
            StoryNet.HANDLERS.put("cine.choice", (sp, json) -> {
                Play pl = PLAYS.get(sp.getUUID());
                // The choice is accepted once per film, whether or not the film is waiting yet.
                if (pl == null || pl.choice != 0) return; // pas de film en cours / déjà résolu
                int c;
                try { c = com.google.gson.JsonParser.parseString(json).getAsJsonObject().get("c").getAsInt(); }
                catch (RuntimeException ex) { return; }
                // Values outside 1–9 and payloads without a numeric "c" are ignored.
                if (c < 1 || c > 9) return; // choix de 1 à 9
                pl.choice = c;
                pl.waiting = false;
                // Setting choice changes the kept shots, so the end tick is recomputed while t
                // keeps its value.
                pl.total = totalTicks(pl);
            });
        }
        // Every subcommand requires level 2; jouer without joueur plays for the caller, and each
        // returns 0 when play fails.
        e.getDispatcher().register(
            Commands.literal("cine").requires(s -> s.hasPermission(2))
                .then(Commands.literal("liste").executes(c -> {
                    // Names are listed in the tree's key order.
                    String names = String.join(", ",
                            data(c.getSource().getServer()).keySet());
                    c.getSource().sendSuccess(() -> Component.literal("Cinématiques : "
                            + (names.isEmpty() ? "aucune" : names)), false);
                    return 1;
                }))
                .then(Commands.literal("editer")
                    .then(Commands.argument("nom", StringArgumentType.word())
                        .suggests((c, b) -> SharedSuggestionProvider.suggest(
                                data(c.getSource().getServer()).keySet(), b))
                        .executes(c -> {
                            ServerPlayer p = c.getSource().getPlayerOrException();
                            JsonObject op = new JsonObject();
                            op.addProperty("op", "open");
                            op.addProperty("id", StringArgumentType.getString(c, "nom"));
                            // Goes through onOp, so the name is cleaned and the permission is
                            // checked the same way as for client messages.
                            onOp(p, op.toString());
                            return 1;
                        })))
                .then(Commands.literal("jouer")
                    .then(Commands.argument("nom", StringArgumentType.word())
                        .suggests((c, b) -> SharedSuggestionProvider.suggest(
                                data(c.getSource().getServer()).keySet(), b))
                        .executes(c -> play(c.getSource().getPlayerOrException(),
                                StringArgumentType.getString(c, "nom"), null, "") ? 1 : 0)
                        .then(Commands.argument("joueur", EntityArgument.player())
                            .executes(c -> play(EntityArgument.getPlayer(c, "joueur"),
                                    StringArgumentType.getString(c, "nom"), null, "") ? 1 : 0))))
        );
    }
}
