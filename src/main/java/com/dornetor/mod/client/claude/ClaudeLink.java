/*
 * Runs a local HTTP endpoint through which an outside program can read the client's state and
 * drive its input. start reads claude-link.json (a required token, an optional port and player
 * list), binds a socket on loopback and runs acceptLoop on a daemon thread. handle parses each
 * request, checks the token header and the logged-in user name, then either waits on IconExport
 * for /icons or queues dispatch on the game thread and waits for its JSON. Timed key presses go
 * into HELD and are counted down by onTick, so movement continues after the reply is sent.
 */
package com.dornetor.mod.client.claude;

import com.dornetor.mod.item.BagItem;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.MouseHandler;
import net.minecraft.client.Screenshot;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.tooltip.ClientTooltipComponent;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.tooltip.TooltipComponent;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.ClientHooks;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.common.NeoForge;

/**
 * Pilotage du jeu par Claude — côté client.
 *
 * <p>Un serveur HTTP local écoute uniquement sur 127.0.0.1 et exige le jeton
 * lu dans claude-link.json (en-tête X-Claude-Token). Désactivé si
 * claude-link.json est absent.
 */
public final class ClaudeLink {
    /**
     * One shared Gson both parses the config file and serialises every response.
     */
    private static final Gson GSON = new Gson();

    /**
     * Stays null until start reads the config; while it is null, handle answers every request with
     * 401.
     */
    private static volatile String token;
    /**
     * Allowed user names; an empty set lets any logged-in user through.
     */
    private static volatile Set<String> players = Set.of();

    /** Touches encore pressées par Claude, avec leur durée restante en ticks. */
    private static final Map<KeyMapping, Integer> HELD = new ConcurrentHashMap<>();

    private ClaudeLink() {}

    public static void onClientSetup(FMLClientSetupEvent event) {
        // enqueueWork defers start to the main thread, where the game options it changes are read
        // and written.
        event.enqueueWork(ClaudeLink::start);
    }

    public static void start() {
        Minecraft mc = Minecraft.getInstance();
        Path cfg = mc.gameDirectory.toPath().resolve("claude-link.json");
        // Without the file no socket is opened, and onTick only advances IconExport over an
        // always-empty HELD.
        if (!Files.exists(cfg)) {
            // Pas de configuration : lien désactivé.
            return;
        }
        try {
            JsonObject o = GSON.fromJson(Files.readString(cfg), JsonObject.class);
            // A config without "token" makes o.get return null, and the resulting exception lands
            // in the catch before any socket is bound.
            token = o.get("token").getAsString();
            int port = o.has("port") ? o.get("port").getAsInt() : 47913;
            Set<String> names = new HashSet<>();
            if (o.has("players")) {
                o.getAsJsonArray("players").forEach(e -> names.add(e.getAsString()));
            }
            // The set is published before the listener thread starts, so every request sees the
            // complete list.
            players = names;

            // Backlog of 8 pending connections, bound to the loopback address so only local
            // processes can connect.
            ServerSocket server = new ServerSocket(port, 8, InetAddress.getByName("127.0.0.1"));
            Thread t = new Thread(() -> acceptLoop(server), "ClaudeLink");
            // Daemon thread, so the blocking accept never keeps the JVM alive at exit.
            t.setDaemon(true);
            t.start();
            // Pas de pause à la perte de focus ; le réglage d'origine est rétabli à la fermeture du jeu.
            boolean original = mc.options.pauseOnLostFocus;
            mc.options.pauseOnLostFocus = false;
            // original is captured before the change so the hook can put it back.
            Runtime.getRuntime().addShutdownHook(new Thread(() -> {
                mc.options.pauseOnLostFocus = original;
                mc.options.save();
            }));
            System.out.println("[DorneTorMod/ClaudeLink] actif sur 127.0.0.1:" + port);
        } catch (Exception e) {
            // Any failure (bad JSON, missing token, port in use) leaves the link off and is only
            // logged.
            System.out.println("[DorneTorMod/ClaudeLink] désactivé : " + e);
        }
    }

    /** Relâche les touches maintenues après leur durée. */
    public static void onTick(ClientTickEvent.Pre event) {
        // IconExport advances on every tick, even when no key is held.
        IconExport.onTick();
        if (HELD.isEmpty()) return;
        // Decrement first, then release: a key put with 20 ticks reads 19 on the next tick, stays
        // pressed, and is released on the tick its count reaches 0, twenty ticks after the
        // request.
        HELD.replaceAll((k, v) -> v - 1);
        HELD.entrySet().removeIf(e -> {
            if (e.getValue() <= 0) {
                e.getKey().setDown(false);
                return true;
            }
            // The pressed state is set again on every tick, so a state cleared elsewhere between
            // ticks is restored.
            e.getKey().setDown(true);
            return false;
        });
    }

    /**
     * Connections are served one at a time, so a slow command delays later clients.
     * try-with-resources closes each socket after the reply, and any exception is logged without
     * stopping the loop.
     */
    private static void acceptLoop(ServerSocket server) {
        while (true) {
            try (Socket s = server.accept()) {
                // A 15 s read timeout bounds how long a client that never finishes its headers can
                // hold the only worker.
                s.setSoTimeout(15_000);
                handle(s);
            } catch (Exception e) {
                System.out.println("[DorneTorMod/ClaudeLink] requête en erreur : " + e);
            }
        }
    }

    /**
     * Minimal HTTP: only the request line and headers are read, never a body, so every parameter
     * must travel in the query string.
     */
    private static void handle(Socket s) throws Exception {
        BufferedReader in = new BufferedReader(
                new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
        String requestLine = in.readLine();
        if (requestLine == null) return;

        // En-têtes : on ne lit que l'authentification.
        String auth = null;
        String h;
        // Headers end at the first empty line; a connection closed early ends the loop on null.
        while ((h = in.readLine()) != null && !h.isEmpty()) {
            int c = h.indexOf(':');
            // The header name is matched case-insensitively and the value is trimmed; if the
            // header repeats, the last value wins.
            if (c > 0 && h.substring(0, c).trim().equalsIgnoreCase("X-Claude-Token")) {
                auth = h.substring(c + 1).trim();
            }
        }

        // For "GET /look?yaw=90 HTTP/1.1" the target is "/look?yaw=90", the path "/look" and the
        // query {yaw=90}. The method is ignored, and a request line without a space falls back to
        // "/".
        String[] parts = requestLine.split(" ");
        String target = parts.length > 1 ? parts[1] : "/";
        String path = target.contains("?") ? target.substring(0, target.indexOf('?')) : target;
        Map<String, String> q = query(target.contains("?") ? target.substring(target.indexOf('?') + 1) : "");

        JsonObject res;
        int code = 200;
        // The token is checked before any game state is touched.
        if (token == null || !token.equals(auth)) {
            code = 401;
            res = error("clé absente ou fausse");
        } else {
            Minecraft mc = Minecraft.getInstance();
            String name = mc.getUser().getName();
            // The name checked is the client's logged-in user, not anything sent by the caller.
            if (!players.isEmpty() && !players.contains(name)) {
                code = 403;
                res = error("pseudo « " + name + " » non autorisé");
            } else if (path.equals("/icons")) {
                // La page d'icônes est produite par IconExport pendant le tick client.
                int page;
                try {
                    page = Integer.parseInt(q.getOrDefault("page", "0"));
                } catch (NumberFormatException e) {
                    page = 0;
                }
                // The wait happens on this socket thread because the export runs during client
                // ticks. A timeout throws to acceptLoop, which logs it, and no reply is written.
                res = IconExport.request(page).get(60, TimeUnit.SECONDS);
            } else {
                // Les autres commandes s'exécutent sur le thread du jeu.
                CompletableFuture<JsonObject> f = new CompletableFuture<>();
                // World and GUI objects are used only on the game thread. Catching Throwable
                // ensures the future always completes with JSON, so the waiter never hangs until
                // the timeout.
                mc.execute(() -> {
                    try {
                        f.complete(dispatch(mc, path, q));
                    } catch (Throwable t) {
                        f.complete(error(t.toString()));
                    }
                });
                // After 10 s a TimeoutException reaches acceptLoop and the socket closes without a
                // response, while the queued task may still run later.
                res = f.get(10, TimeUnit.SECONDS);
            }
        }

        // Content-Length counts UTF-8 bytes, which differ from the character count because the
        // messages contain accented letters.
        byte[] body = GSON.toJson(res).getBytes(StandardCharsets.UTF_8);
        OutputStream out = s.getOutputStream();
        out.write(("HTTP/1.1 " + code + " OK\r\nContent-Type: application/json; charset=utf-8\r\n"
                + "Content-Length: " + body.length + "\r\nConnection: close\r\n\r\n")
                .getBytes(StandardCharsets.UTF_8));
        out.write(body);
        out.flush();
    }

    /**
     * Splits on "&", then on the first "=", and URL-decodes both sides: "a=1&b&c=x%20y" gives
     * {a=1, b="", c="x y"}. Empty pieces are skipped, and a repeated key keeps its last value.
     */
    private static Map<String, String> query(String qs) {
        Map<String, String> m = new HashMap<>();
        for (String kv : qs.split("&")) {
            if (kv.isEmpty()) continue;
            int i = kv.indexOf('=');
            String k = i < 0 ? kv : kv.substring(0, i);
            String v = i < 0 ? "" : kv.substring(i + 1);
            m.put(java.net.URLDecoder.decode(k, StandardCharsets.UTF_8),
                    java.net.URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return m;
    }

    /**
     * Shape shared by every failure: ok=false plus the message under "erreur".
     */
    private static JsonObject error(String msg) {
        JsonObject o = new JsonObject();
        o.addProperty("ok", false);
        o.addProperty("erreur", msg);
        return o;
    }

    /**
     * Base object for successes; commands add their own fields to it.
     */
    private static JsonObject ok() {
        JsonObject o = new JsonObject();
        o.addProperty("ok", true);
        return o;
    }

    /**
     * Runs on the game thread only. Numbers read through f fall back to 0 or a case default on bad
     * input. Cases that call parseInt or parseFloat directly throw instead, and handle turns that
     * into an error response.
     */
    private static JsonObject dispatch(Minecraft mc, String path, Map<String, String> q) {
        switch (path) {
            case "/state":
                return state(mc);

            case "/quickmove": {
                // shift-clic sur une case du menu ouvert
                if (mc.player == null || mc.gameMode == null) return error("pas en jeu");
                // A missing slot parses as 0, so the shift-click goes to slot 0 of the open menu.
                int n = (int) f(q, "slot");
                mc.gameMode.handleInventoryMouseClick(
                        mc.player.containerMenu.containerId, n, 0, ClickType.QUICK_MOVE, mc.player);
                return ok();
            }

            case "/slotclick": {
                // clic sur une case (0 = gauche, 1 = droite) ; renvoie l'objet
                // porté et le contenu des cases du menu.
                if (mc.player == null || mc.gameMode == null) return error("pas en jeu");
                AbstractContainerMenu menu = mc.player.containerMenu;
                // Without slot nothing is clicked, which turns the case into a read-only view of
                // the carried stack and the slots.
                if (q.containsKey("slot")) {
                    mc.gameMode.handleInventoryMouseClick(menu.containerId,
                            (int) f(q, "slot"), (int) f(q, "button"), ClickType.PICKUP, mc.player);
                }
                JsonObject o = ok();
                o.addProperty("porte", menu.getCarried().toString());
                JsonArray cases = new JsonArray();
                // At most "max" slots are listed (default 64), capped at the menu size; a menu of
                // 46 slots with max=100 lists 46.
                int to = Math.min(menu.slots.size(), (int) (q.containsKey("max") ? f(q, "max") : 64));
                for (int i = 0; i < to; i++) cases.add(menu.slots.get(i).getItem().toString());
                o.add("cases", cases);
                return o;
            }

            case "/icons":
                try {
                    // filet de sécurité (le chemin normal passe par IconExport.request)
                    return IconExport.page(
                            mc, q.containsKey("page") ? Integer.parseInt(q.get("page")) : 0);
                } catch (Exception e) {
                    return error("export : " + e);
                }

            case "/screenshot": {
                // Capture du rendu du jeu, fichier horodaté dans screenshots/.
                String file = "claude_" + System.currentTimeMillis() + ".png";
                // The callback discards the game's message. The returned path is built to match
                // where grab writes under screenshots/, and the millisecond suffix keeps names
                // distinct between requests.
                Screenshot.grab(mc.gameDirectory, file, mc.getMainRenderTarget(), msg -> {});
                JsonObject o = ok();
                o.addProperty("fichier", mc.gameDirectory.toPath()
                        .resolve("screenshots").resolve(file).toString());
                return o;
            }

            case "/panorama": {
                // Panorama du jeu dans screenshots/ ; renvoie le message affiché par le jeu.
                int size = q.containsKey("size") ? Integer.parseInt(q.get("size")) : 1024;
                net.minecraft.network.chat.Component msg =
                        mc.grabPanoramixScreenshot(mc.gameDirectory, size, size);
                JsonObject o = ok();
                o.addProperty("message", msg.getString());
                o.addProperty("dossier", mc.gameDirectory.toPath().resolve("screenshots").toString());
                return o;
            }

            case "/panoquartier": {
                // Panorama de quartier à l'œil fixe (6 vues quartier_0..5.png).
                if (!com.dornetor.mod.client.screen.LastPanorama.captureFixed()) {
                    return error("impossible (pas en jeu, fenêtre réduite ou déjà en cours)");
                }
                JsonObject o = ok();
                o.addProperty("dossier", com.dornetor.mod.client.screen.LastPanorama.folder());
                o.addProperty("note", "6 vues quartier_0..5.png dans ~1 s ; aperçu immédiat au menu");
                return o;
            }

            case "/hidegui": {
                // Any value except "0" hides the GUI, and a missing "on" also hides it.
                mc.options.hideGui = !"0".equals(q.getOrDefault("on", "1"));
                return ok();
            }

            case "/look": {
                if (mc.player == null) return error("pas en jeu");
                // An absolute yaw or pitch wins over dyaw or dpitch; with neither, f returns 0 and
                // the angle is unchanged.
                float yaw = q.containsKey("yaw") ? Float.parseFloat(q.get("yaw"))
                        : mc.player.getYRot() + f(q, "dyaw");
                float pitch = q.containsKey("pitch") ? Float.parseFloat(q.get("pitch"))
                        : mc.player.getXRot() + f(q, "dpitch");
                mc.player.setYRot(yaw);
                // Only pitch is clamped: pitch=120 becomes 90, while yaw is stored as given.
                mc.player.setXRot(Math.max(-90F, Math.min(90F, pitch)));
                // Setting the previous-frame rotation to the new angle keeps rendering from
                // interpolating from the old one, so the view snaps instead of sweeping.
                mc.player.yRotO = mc.player.getYRot();
                mc.player.xRotO = mc.player.getXRot();
                return state(mc);
            }

            case "/move": {
                // Clamped to 1..200 with a default of 20: ticks=500 gives 200 and ticks=0 gives 1.
                int ticks = (int) Math.max(1, Math.min(200, f(q, "ticks", 20)));
                // Unknown names are ignored. A key that is already held gets its countdown
                // replaced, not extended.
                for (String k : q.getOrDefault("keys", "forward").split(",")) {
                    KeyMapping km = switch (k.trim()) {
                        case "forward" -> mc.options.keyUp;
                        case "back" -> mc.options.keyDown;
                        case "left" -> mc.options.keyLeft;
                        case "right" -> mc.options.keyRight;
                        case "jump" -> mc.options.keyJump;
                        case "sneak" -> mc.options.keyShift;
                        case "sprint" -> mc.options.keySprint;
                        default -> null;
                    };
                    if (km != null) {
                        km.setDown(true);
                        HELD.put(km, ticks);
                    }
                }
                return ok();
            }

            case "/hold": {
                // utilisation ou attaque maintenue
                KeyMapping km = "attack".equals(q.get("button")) ? mc.options.keyAttack : mc.options.keyUse;
                km.setDown(true);
                HELD.put(km, (int) Math.max(1, Math.min(200, f(q, "ticks", 20))));
                return ok();
            }

            case "/use":
                // click records one press of the bound key, which the game's own input handling
                // consumes on a later tick.
                KeyMapping.click(mc.options.keyUse.getKey());
                return ok();

            case "/attack":
                KeyMapping.click(mc.options.keyAttack.getKey());
                return ok();

            case "/slot": {
                if (mc.player == null) return error("pas en jeu");
                // Clamped to the hotbar range: n=12 selects 8, and a missing n selects 0.
                mc.player.getInventory().selected = (int) Math.max(0, Math.min(8, f(q, "n")));
                return ok();
            }

            case "/chat":
                if (mc.player == null) return error("pas en jeu");
                mc.player.connection.sendChat(q.getOrDefault("msg", ""));
                return ok();

            case "/command": {
                if (mc.player == null) return error("pas en jeu");
                String cmd = q.getOrDefault("cmd", "");
                // The leading slash is stripped, so "/time set day" and "time set day" send the
                // same command; spaces arrive as "%20" or "+" after decoding.
                mc.player.connection.sendCommand(cmd.startsWith("/") ? cmd.substring(1) : cmd);
                return ok();
            }

            case "/key": {
                // déclenche une touche liée, désignée par son nom de KeyMapping
                String name = q.getOrDefault("name", "");
                for (KeyMapping km : mc.options.keyMappings) {
                    // Matches the mapping's exact name, such as "key.inventory"; the first match
                    // wins.
                    if (km.getName().equals(name)) {
                        KeyMapping.click(km.getKey());
                        return ok();
                    }
                }
                return error("touche inconnue : " + name);
            }

            case "/click": {
                Screen sc = mc.screen;
                if (sc == null) return error("aucun écran ouvert");
                // x and y are GUI-scaled coordinates, the same units as the size /state reports
                // under "fenetre".
                double x = f(q, "x"), y = f(q, "y");
                int b = (int) f(q, "button");
                // ScreenEvent.MouseButtonPressed.Pre est posté avant
                // Screen.mouseClicked, et peut annuler le clic.
                ScreenEvent.MouseButtonPressed.Pre pre =
                        new ScreenEvent.MouseButtonPressed.Pre(sc, x, y, b);
                // Posting the Pre event mirrors the normal mouse path, so listeners see the
                // synthetic click and may cancel it.
                if (!NeoForge.EVENT_BUS.post(pre).isCanceled()) {
                    sc.mouseClicked(x, y, b);
                }
                // Relâchement seulement si le clic n'a pas changé d'écran.
                if (mc.screen == sc) sc.mouseReleased(x, y, b);
                return ok();
            }

            case "/carte": {
                // Diagnostic des tuiles de carte cuites.
                JsonObject o = new JsonObject();
                o.addProperty("ok", true);
                o.addProperty("info", com.dornetor.mod.client.map.BakedTiles.debug());
                return o;
            }

            case "/scroll": {
                // molette dans l'écran ouvert
                Screen sc = mc.screen;
                if (sc == null) return error("aucun écran ouvert");
                // Horizontal scroll is always 0; dy is passed through with its sign.
                sc.mouseScrolled(f(q, "x"), f(q, "y"), 0.0, f(q, "dy"));
                return ok();
            }

            case "/keypress": {
                // touche envoyée à l'écran ouvert
                int key = (int) f(q, "code");
                // Scan code and modifiers are 0. With no screen open the key is dropped, yet ok is
                // still returned.
                if (mc.screen != null) mc.screen.keyPressed(key, 0, 0);
                return ok();
            }

            case "/type": {
                // caractères envoyés un à un à l'écran ouvert
                if (mc.screen == null) return error("aucun écran ouvert");
                for (char c : q.getOrDefault("text", "").toCharArray()) {
                    // Each char is sent with no modifiers, so characters outside the BMP arrive as
                    // two surrogate chars.
                    mc.screen.charTyped(c, 0);
                }
                return ok();
            }

            case "/mouse": {
                // Place le curseur du jeu : coordonnées GUI converties en pixels
                // de fenêtre, écrites par réflexion dans MouseHandler.
                double scale = mc.getWindow().getGuiScale();
                try {
                    java.lang.reflect.Field fx = MouseHandler.class.getDeclaredField("xpos");
                    java.lang.reflect.Field fy = MouseHandler.class.getDeclaredField("ypos");
                    fx.setAccessible(true);
                    fy.setAccessible(true);
                    fx.setDouble(mc.mouseHandler, f(q, "x") * scale);
                    fy.setDouble(mc.mouseHandler, f(q, "y") * scale);
                } catch (Exception e) {
                    // A missing field or denied access ends as an error response instead of an
                    // exception.
                    return error("souris : " + e);
                }
                return ok();
            }

            case "/tooltipdiag": {
                // Composants de tooltip des sacs de l'inventaire.
                if (mc.player == null) return error("pas en jeu");
                JsonObject o = ok();
                JsonArray arr = new JsonArray();
                // Only the main inventory list is scanned, and only stacks whose item is a BagItem
                // are reported.
                for (ItemStack st : mc.player.getInventory().items) {
                    if (!(st.getItem() instanceof BagItem)) continue;
                    JsonObject e = new JsonObject();
                    e.addProperty("objet", st.getHoverName().getString());
                    Optional<TooltipComponent> img = st.getTooltipImage();
                    e.addProperty("image", img.map(c1 -> c1.getClass().getSimpleName()).orElse("aucune"));
                    try {
                        // Builds the component list the tooltip renderer would use, with mouse x 0
                        // and the current GUI size, so the heights match a real tooltip. A failure
                        // is recorded on that bag's entry and the scan continues.
                        List<ClientTooltipComponent> comps = ClientHooks.gatherTooltipComponents(
                                st, Screen.getTooltipFromItem(mc, st), img, 0,
                                mc.getWindow().getGuiScaledWidth(), mc.getWindow().getGuiScaledHeight(), mc.font);
                        StringBuilder names = new StringBuilder();
                        for (ClientTooltipComponent c1 : comps) {
                            names.append(c1.getClass().getSimpleName()).append(" h=").append(c1.getHeight()).append("; ");
                        }
                        e.addProperty("composants", names.toString());
                    } catch (Throwable t) {
                        e.addProperty("erreur", t.toString());
                    }
                    arr.add(e);
                }
                o.add("sacs", arr);
                return o;
            }

            case "/pause":
                // The pause menu opens only when no screen is open; otherwise nothing happens,
                // though ok is still returned.
                if (mc.screen == null) mc.pauseGame(false);
                return ok();

            case "/close":
                // onClose lets the screen run its own closing logic.
                if (mc.screen != null) mc.screen.onClose();
                return ok();

            default:
                return error("commande inconnue : " + path);
        }
    }

    private static float f(Map<String, String> q, String k) {
        return f(q, k, 0);
    }

    /**
     * A missing key or unparsable text gives def: "ticks=abc" yields 20 in /move. Callers cast to
     * int, which truncates, so "slot=3.9" becomes 3.
     */
    private static float f(Map<String, String> q, String k, float def) {
        try {
            return q.containsKey(k) ? Float.parseFloat(q.get(k)) : def;
        } catch (NumberFormatException e) {
            return def;
        }
    }

    /**
     * User name, window size and screen are always reported; the world section is added only when
     * both player and level exist, and en_jeu tells which case applies.
     */
    private static JsonObject state(Minecraft mc) {
        JsonObject o = ok();
        o.addProperty("pseudo", mc.getUser().getName());
        o.addProperty("fenetre", mc.getWindow().getGuiScaledWidth() + "x"
                + mc.getWindow().getGuiScaledHeight() + " (GUI)");
        o.addProperty("ecran", mc.screen == null ? "aucun"
                : mc.screen.getClass().getSimpleName() + " « " + mc.screen.getTitle().getString() + " »");

        if (mc.player == null || mc.level == null) {
            o.addProperty("en_jeu", false);
            return o;
        }
        LocalPlayer p = mc.player;
        o.addProperty("en_jeu", true);
        // Null server data means an integrated single-player world.
        o.addProperty("serveur", mc.getCurrentServer() == null ? "solo" : mc.getCurrentServer().ip);
        // Locale.ROOT keeps a dot as the decimal separator whatever the system locale is.
        o.addProperty("position", String.format(Locale.ROOT, "%.2f %.2f %.2f", p.getX(), p.getY(), p.getZ()));
        o.addProperty("regard", String.format(Locale.ROOT, "yaw %.1f pitch %.1f", p.getYRot(), p.getXRot()));
        o.addProperty("vie", p.getHealth() + " / " + p.getMaxHealth());
        o.addProperty("accroupi", p.isShiftKeyDown());
        o.addProperty("mode", mc.gameMode == null ? "?" : mc.gameMode.getPlayerMode().getName());

        o.addProperty("case_selectionnee", p.getInventory().selected);
        JsonArray hotbar = new JsonArray();
        for (int i = 0; i < 9; i++) {
            hotbar.add(describe(p.getInventory().getItem(i)));
        }
        o.add("hotbar", hotbar);

        HitResult hit = mc.hitResult;
        // The type check excludes MISS results, which are also BlockHitResult instances.
        if (hit instanceof BlockHitResult bh && hit.getType() == HitResult.Type.BLOCK) {
            BlockPos bp = bh.getBlockPos();
            o.addProperty("vise", "bloc " + mc.level.getBlockState(bp) + " en "
                    + bp.getX() + " " + bp.getY() + " " + bp.getZ() + " face " + bh.getDirection());
        } else if (hit instanceof EntityHitResult eh) {
            o.addProperty("vise", "entité " + eh.getEntity().getType().toShortString()
                    + " « " + eh.getEntity().getName().getString() + " »");
        } else {
            o.addProperty("vise", "rien");
        }

        JsonArray near = new JsonArray();
        // Covers entities within 12 blocks of the player's box on every axis, the player excluded.
        // The first 15 in returned order are kept, not the nearest 15.
        for (Entity e : mc.level.getEntities(p, p.getBoundingBox().inflate(12.0))) {
            if (near.size() >= 15) break;
            near.add(e.getType().toShortString() + " « " + e.getName().getString() + " » à "
                    + String.format(Locale.ROOT, "%.1f", e.distanceTo(p)));
        }
        o.add("autour", near);
        return o;
    }

    private static String describe(ItemStack s) {
        // An empty stack gives ""; otherwise a string such as "16× Oak Planks
        // (minecraft:oak_planks)".
        if (s.isEmpty()) return "";
        return s.getCount() + "× " + s.getHoverName().getString()
                + " (" + BuiltInRegistries.ITEM.getKey(s.getItem()) + ")";
    }
}
