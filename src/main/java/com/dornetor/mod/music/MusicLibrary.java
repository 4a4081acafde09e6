/*
 * Maintains a server-side catalog of extra music tracks read from a folder beside the server,
 * merged into the shared MusicTracks.ALL map and advertised to clients. reload first converts
 * other audio formats with ffmpeg, then drops the previous additions, scans the .ogg files in
 * sorted name order, records each one's size and SHA-1, and pushes the JSON list to every
 * connected player. A client then asks for a track by id on the fetch channel and receives its
 * bytes Base64-encoded with the hash. TRACKS is the state shared by reload, the list builder, the
 * fetch handler and the admin commands. reload runs at server start, by command and from the menu.
 */
package com.dornetor.mod.music;

import com.dornetor.mod.story.StoryNet;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.logging.LogUtils;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.text.Normalizer;
import java.util.Base64;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;

/**
 * Bibliothèque de musiques AJOUTABLES : on dépose des fichiers dans le dossier
 * {@code <serveur>/elvania_music} puis on les ajoute au soundtrack via la commande
 * {@code /musique recharger} ou via {@link #reloadFromMenu()}.
 *
 * Seuls les .ogg sont lus. Si ffmpeg est présent, les .mp3/.wav/.flac/.m4a sont
 * convertis automatiquement en .ogg.
 *
 * Chaque fichier est accompagné de son SHA-1 dans la liste envoyée aux joueurs ; le
 * serveur envoie les octets à la demande (channel "music.fetch").
 *
 * Le dossier est relu à CHAQUE appel de {@code reload} : inutile de redémarrer. Les
 * musiques intégrées ne sont jamais écrasées par un fichier portant le même nom.
 */
@EventBusSubscriber(modid = "foxdeathmod")
public final class MusicLibrary {

    private MusicLibrary() {}

    /** Une musique ajoutée au dossier (id = slug du titre tiré du nom de fichier). */
    public record Entry(String id, String title, Path file, long size, String sha1) {}

    /**
     * Keyed by id in insertion order, which is the sorted file order of the last scan, so both the
     * JSON list and the command listing follow file names.
     */
    private static final Map<String, Entry> TRACKS = new LinkedHashMap<>();
    /** Poids max d'un fichier pris en compte. */
    private static final long MAX = 16_777_216L; // 16 Mo
    /** Compteur de version, incrémenté à chaque rechargement. */
    public static volatile int version = 0;

    /**
     * Returns the live map rather than a copy, so callers see its contents change on the next
     * reload.
     */
    public static Map<String, Entry> tracks() { return TRACKS; }

    /** Dossier de musiques AJOUTABLES (hors musiques intégrées). */
    public static Path folder(MinecraftServer s) { return dir(s); }

    private static Path dir(MinecraftServer s) {
        // Resolved against the server directory, so the folder sits next to the server files, not
        // inside a world.
        return s.getServerDirectory().resolve("elvania_music");
    }

    /** id dérivé du nom : minuscules sans accents, [a-z0-9_], 40 caractères au plus. */
    static String idOf(String name) {
        // Example: "Été Calme - 2" becomes "ete_calme_2". NFD splits é into e plus a combining
        // accent and \p{M} removes the accent. Each run of other characters becomes one
        // underscore, and leading or trailing underscores are stripped. A name with no Latin
        // letters or digits yields an empty id, which reload skips.
        String n = Normalizer.normalize(name, Normalizer.Form.NFD).replaceAll("\\p{M}", "")
                .toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]+", "_").replaceAll("^_+|_+$", "");
        // Truncation comes after stripping. Two titles that share their first 40 id characters get
        // the same id, and the later file in sorted order replaces the earlier one.
        return n.length() > 40 ? n.substring(0, 40) : n;
    }

    /** Relit le dossier, convertit les autres formats en .ogg, met à jour
     *  MusicTracks.ALL et notifie les clients connectés. Retourne le nombre ajouté. */
    public static synchronized int reload(MinecraftServer s) {
        // Incremented before any work, even when the folder cannot be created and 0 is returned.
        version++;
        Path d = dir(s);
        // On failure the previous additions stay in TRACKS and ALL, and nothing is broadcast.
        try { Files.createDirectories(d); } catch (Exception e) { return 0; }
        // Conversion runs first so that freshly produced .ogg files are picked up by the scan in
        // the same call.
        convertOthers(d);
        // Purge les ajouts précédents (garde les intégrées), puis relit le dossier.
        for (String id : TRACKS.keySet()) MusicTracks.ALL.remove(id);
        TRACKS.clear();
        try (java.util.stream.Stream<Path> files = Files.list(d)) {
            // sorted() orders paths by name, which fixes the order of TRACKS and of the additions
            // in ALL.
            for (Path f : (Iterable<Path>) files.sorted()::iterator) {
                String fn = f.getFileName().toString();
                if (!fn.toLowerCase(Locale.ROOT).endsWith(".ogg")) continue;
                // The extension test ignores case, so ".OGG" counts too. "My_Song.ogg" gives the
                // title "My Song" and the id "my_song".
                String title = fn.substring(0, fn.length() - 4).replace('_', ' ').trim();
                String id = idOf(title);
                long size = Files.size(f);
                // Skips empty ids, files over 16 MiB, and ids that clash with a built-in, so
                // built-ins are never replaced.
                if (id.isEmpty() || size > MAX || MusicTracks.BUILTIN.containsKey(id)) continue;
                // The whole file is read into memory for hashing; MAX bounds how much.
                byte[] all = Files.readAllBytes(f);
                // Yields 40 lowercase hex characters, the value clients receive as sha1.
                String sha = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(all));
                TRACKS.put(id, new Entry(id, title, f, size, sha));
                MusicTracks.ALL.put(id, title);
            }
        } catch (Exception e) {
            // An exception stops the loop, but entries added before it are kept and still
            // broadcast below.
            LogUtils.getLogger().warn("Musiques : lecture de {} impossible", d, e);
        }
        // Runs even after a failed scan, so clients always get the current list.
        broadcast(s);
        // Counts additions only, not built-ins.
        return TRACKS.size();
    }

    /** Convertit .mp3/.wav/.flac/.m4a en .ogg via ffmpeg, puis met la source de côté
     *  (sous-dossier "convertis") pour ne pas la reconvertir. Silencieux si ffmpeg absent. */
    private static void convertOthers(Path d) {
        try (java.util.stream.Stream<Path> files = Files.list(d)) {
            for (Path f : (Iterable<Path>) files::iterator) {
                String fn = f.getFileName().toString();
                String low = fn.toLowerCase(Locale.ROOT);
                if (!(low.endsWith(".mp3") || low.endsWith(".wav") || low.endsWith(".flac") || low.endsWith(".m4a")))
                    continue;
                // lastIndexOf takes the final dot, so "a.b.mp3" becomes "a.b.ogg"; -y overwrites
                // an existing .ogg of that name.
                Path out = d.resolve(fn.substring(0, fn.lastIndexOf('.')) + ".ogg");
                // Drops any video stream, downmixes to two channels and encodes Vorbis at quality
                // 4.
                Process p = new ProcessBuilder("ffmpeg", "-y", "-loglevel", "error", "-i", f.toString(),
                        "-vn", "-ac", "2", "-c:a", "libvorbis", "-q:a", "4", out.toString())
                        .redirectErrorStream(true).start();
                // waitFor blocks the reload until each conversion ends. Only a zero exit moves the
                // source away, so a failed file is tried again on every reload.
                if (p.waitFor() == 0) {
                    Path done = d.resolve("convertis");
                    Files.createDirectories(done);
                    // Moving the source out of the scanned folder keeps it from being converted
                    // again; a same-named file already in "convertis" is replaced.
                    Files.move(f, done.resolve(fn), StandardCopyOption.REPLACE_EXISTING);
                }
            }
        } catch (Exception ignored) {
            // ffmpeg absent ou erreur d'énumération : on se contente des .ogg déjà présents.
        }
    }

    /**
     * Builds {"tracks":[{id,title,size,sha1},...]} in TRACKS order, without file paths or bytes.
     */
    private static String libJson() {
        JsonArray a = new JsonArray();
        for (Entry e : TRACKS.values()) {
            JsonObject o = new JsonObject();
            o.addProperty("id", e.id());
            o.addProperty("title", e.title());
            o.addProperty("size", e.size());
            o.addProperty("sha1", e.sha1());
            a.add(o);
        }
        JsonObject o = new JsonObject();
        o.add("tracks", a);
        return o.toString();
    }

    /** Pousse la liste courante (noms + SHA-1, jamais les octets) à tous les joueurs. */
    private static void broadcast(MinecraftServer s) {
        String j = libJson();
        // The JSON is built once and sent unchanged to each player online at that moment.
        for (ServerPlayer p : s.getPlayerList().getPlayers()) StoryNet.send(p, "music.lib", j);
    }

    // --------------------------------------------------------------------
    // Réseau : serveur envoie la liste à la connexion + répond aux demandes de fichier
    // --------------------------------------------------------------------

    /** Intercepte "music.fetch" (renvoie les octets). Retourne false pour les autres channels. */
    public static boolean onClient(ServerPlayer p, String channel, String json) {
        // False lets the caller route other channels elsewhere; true means handled, even when no
        // reply is sent.
        if (!"music.fetch".equals(channel)) return false;
        try {
            // Expects {"id":"..."}. Malformed JSON or a missing id throws and is silently
            // swallowed below.
            String id = JsonParser.parseString(json).getAsJsonObject().get("id").getAsString();
            Entry e = TRACKS.get(id);
            // An id unknown since the last reload gets no reply at all.
            if (e == null) return true;
            JsonObject o = new JsonObject();
            o.addProperty("id", id);
            o.addProperty("sha1", e.sha1());
            // The file is reread from disk on every request and sent whole as Base64.
            o.addProperty("data", Base64.getEncoder().encodeToString(Files.readAllBytes(e.file())));
            StoryNet.send(p, "music.file", o.toString());
        } catch (Exception ignored) {}
        return true;
    }

    /**
     * The first scan at server start fills TRACKS before anyone can join.
     */
    @SubscribeEvent public static void onStarted(ServerStartedEvent e) { reload(e.getServer()); }
    @SubscribeEvent public static void onLogin(PlayerEvent.PlayerLoggedInEvent e) {
        // A player who joins later gets the current list here, since reload broadcasts only reach
        // players already online.
        if (e.getEntity() instanceof ServerPlayer p) StoryNet.send(p, "music.lib", libJson());
    }

    // --------------------------------------------------------------------
    // Commande admin /musique recharger | liste
    // --------------------------------------------------------------------

    @SubscribeEvent
    public static void onCommands(RegisterCommandsEvent e) {
        // Permission level 2 gates both subcommands.
        e.getDispatcher().register(Commands.literal("musique")
                .requires(s -> s.hasPermission(2))
                .then(Commands.literal("recharger").executes(c -> {
                    int n = reload(c.getSource().getServer());
                    // Plural endings apply only when n > 1, so 0 and 1 read as singular.
                    c.getSource().sendSuccess(() -> Component.literal("§6" + n + " musique"
                            + (n > 1 ? "s" : "") + " ajoutée" + (n > 1 ? "s" : "")
                            + " §7(dossier elvania_music) — en plus des "
                            + MusicTracks.BUILTIN.size() + " intégrées"), true);
                    return n;
                }))
                .then(Commands.literal("liste").executes(c -> {
                    // Walks all of ALL, built-ins first, and marks ids that are also in TRACKS as
                    // added.
                    MusicTracks.ALL.forEach((k, v) -> c.getSource().sendSuccess(
                            () -> Component.literal("§6" + k + " §7— " + v
                                    + (TRACKS.containsKey(k) ? " §8(ajoutée)" : "")), false));
                    return MusicTracks.ALL.size();
                })));
    }

    /** Relance le rescan sur le serveur courant et renvoie un libellé à afficher
     *  (null s'il n'y a pas de serveur). */
    public static String reloadFromMenu() {
        net.minecraft.server.MinecraftServer s = net.neoforged.neoforge.server.ServerLifecycleHooks.getCurrentServer();
        // Null also covers the case where no server is running, so callers must handle it.
        if (s == null) return null;
        int n = reload(s);
        // Example: n = 3 gives "...rechargées : 3 ajoutées".
        return "§6Musiques rechargées : " + n + " ajoutée" + (n > 1 ? "s" : "");
    }
}
