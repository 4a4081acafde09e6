/*
 * Draws a slowly drifting, tiled map behind the main menu, with heads for players who are on the
 * server, and keeps everything it downloads on disk. The first call to render or ready runs start,
 * which loads the tile index on the IO pool and polls the live player list every two seconds. Each
 * frame, layer requests missing tiles on the IO pool. loadTile decodes them into READY, and upload
 * turns at most three per frame into textures in TEX on the render thread. The login handler drops
 * all textures and request marks so the next menu visit starts fresh.
 */
package com.dornetor.mod.client.screen;

import com.dornetor.mod.client.map.PlayerHeadMarker;
import com.dornetor.mod.client.map.TeamArrowColors;
import com.dornetor.mod.server.map.bake.MapBaker;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.io.ByteArrayInputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.FileTime;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;

import org.joml.Matrix4f;

/**
 * Carte utilisée en toile de fond du menu principal : tuiles précuites mises
 * en cache, une couche grossière dessinée d'abord et une couche plus fine
 * par-dessus selon le zoom, posée à droite de l'écran, avec les têtes des
 * joueurs connectés suivant le live du serveur.
 * Les tuiles que l'index ne liste pas ne sont jamais demandées, une tuile déjà
 * demandée ne l'est plus avant la prochaine mise à jour d'index, et tout ce qui
 * a été téléchargé est gardé sur le disque pour la prochaine ouverture du jeu.
 */
@EventBusSubscriber(modid = "foxdeathmod", value = Dist.CLIENT)
public final class MenuCarte {

	// ==== Projection et domaine de la carte ====
	private static final String DIM = "quartier2";
	/**
	 * Map-unit bounds of the area the menu frames. render scales so U1-U0 (1700) by V1-V0 (1070)
	 * fits, and parseIndex keeps only tiles within a margin of it.
	 */
	private static final double U0 = -810, U1 = 890, V0 = -620, V1 = 450;
	private static final int SEA = 0xFF006BA6; // eau derrière la carte
	private static final int UNITS = 128; // une tuile niveau 0 = 128 unités
	private static final int COARSE = 3; // niveau de la couche grossière dessinée sous les autres

	private MenuCarte() {
	}

	/**
	 * Shared with MapBaker so player heads use the same projection as the baked tiles beneath
	 * them.
	 */
	private static final float SIN = MapBaker.SIN;
	private static final float COS = MapBaker.COS;

	/**
	 * These paths and URLs are set once by start and read by the IO and live threads afterwards.
	 */
	private static String siteMap;
	private static String api;
	private static Path dir; // menu/<serveur>
	private static Path ticketFile;
	private static boolean started;
	/**
	 * Written by the render thread and read by pollLive on the LIVE thread, hence volatile.
	 */
	private static volatile long lastRender;

	/**
	 * Two daemon threads handle index and tile loading, so disk and network work never blocks
	 * rendering or keeps the JVM alive at exit.
	 */
	private static final ExecutorService IO = Executors.newFixedThreadPool(2, r -> {
		var t = new Thread(r, "Carte du menu");
		t.setDaemon(true);
		return t;
	});
	private static final ScheduledExecutorService LIVE = Executors.newSingleThreadScheduledExecutor(r -> {
		var t = new Thread(r, "Carte du menu (joueurs)");
		t.setDaemon(true);
		return t;
	});
	/**
	 * One shared client for index, tile and live requests. The 8 s connect limit and the 15 s
	 * request limit in get keep a dead server from tying up the two IO threads for long.
	 */
	private static final HttpClient HTTP = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(8))
			.version(HttpClient.Version.HTTP_1_1).followRedirects(HttpClient.Redirect.NORMAL).build();

	/** niveau d'arbre → (u<<32 | v) → date de précuisson ; une clé absente = tuile vide.
	 * {@code null} = index introuvable */
	private static volatile Map<Integer, Map<Long, Long>> index;

	// ==== Textures : upload GL réservé au thread de rendu ====
	private record Img(long key, NativeImage img) {
	}

	/**
	 * Decoded images cross from IO threads to the render thread here. Only upload and onLogin
	 * drain it, since GL textures must be created on the render thread.
	 */
	private static final ConcurrentLinkedQueue<Img> READY = new ConcurrentLinkedQueue<>();
	/**
	 * Tile key to registered texture. It is touched only by the render-side methods and the login
	 * handler, so a plain HashMap is used.
	 */
	private static final Map<Long, ResourceLocation> TEX = new HashMap<>();
	/**
	 * Keys already submitted for loading, so a tile is queued once per session. IO threads and
	 * loadIndex remove entries to allow a retry, so it must be concurrent.
	 */
	private static final Set<Long> ASKED = ConcurrentHashMap.newKeySet();

	/**
	 * Packs the level above bit 58 and u and v into 29 bits each. For example, key(2, -1, 3) gives
	 * 2<<58 | 0x1FFFFFFF<<29 | 3. Coordinates outside ±2^28 would alias.
	 */
	private static long key(int lod, int u, int v) {
		return ((long) lod << 58) | (((long) u & 0x1FFFFFFFL) << 29) | (v & 0x1FFFFFFFL);
	}

	/**
	 * Index key with u in the high 32 bits and v in the low 32. loadIndex recovers u with >>32 and
	 * v with intValue, so negative values round-trip.
	 */
	private static long uv(int u, int v) {
		return ((long) u << 32) | (v & 0xFFFFFFFFL);
	}

	// ==== Joueurs : le serveur envoie des positions, le rendu du menu glisse ====
	private record Snap(UUID id, String name, double x, double z, double g, float yaw) {
	}

	/**
	 * Replaced as a whole by pollLive, never mutated. snapshotAt changes with every replacement so
	 * players can tell a new one arrived.
	 */
	private static volatile List<Snap> snapshot = List.of();
	private static volatile long snapshotAt;
	/** nombre de joueurs sur le serveur (≠ joueurs sur la carte) ; -1 = inconnu */
	private static volatile int online = -1;
	/**
	 * The snapshotAt value last merged into PLAYERS. Render thread only.
	 */
	private static long merged;

	/**
	 * Per-head animated state: x, z, g and yaw ease toward the t-prefixed targets from the latest
	 * snapshot, and alpha fades in from 0 or out once gone is set.
	 */
	private static final class Live {
		final UUID id;
		String name;
		double x, z, g;
		double tx, tz, tg;
		float yaw, tyaw, alpha;
		boolean gone;

		Live(Snap s) {
			this.id = s.id();
			this.name = s.name();
			this.x = this.tx = s.x();
			this.z = this.tz = s.z();
			this.g = this.tg = s.g();
			this.yaw = this.tyaw = s.yaw();
		}
	}

	private static final Map<UUID, Live> PLAYERS = new HashMap<>();
	private static long lastFrame;

	/** Nombre de joueurs sur le serveur, ou -1 si inconnu (hors-ligne). */
	public static int online() {
		return online;
	}

	/**
	 * Runs once. Later calls with a different server address change nothing until the game
	 * restarts.
	 */
	private static void start(String serverIp) {
		if (started)
			return;
		started = true;
		// An address ending in this port selects the development site and API instead of the
		// production ones.
		boolean dev = serverIp.endsWith(":25571");
		siteMap = "https://site.example/" + (dev ? "map-dev" : "map") + "/" + DIM + "/";
		api = dev ? "https://api-dev.example" : "https://api.example";
		Path game = Minecraft.getInstance().gameDirectory.toPath();
		// One cache folder per server, with unsafe characters replaced: "play.host:25565" becomes
		// the folder "play.host_25565".
		dir = game.resolve("dornetor_map").resolve("menu")
				.resolve(serverIp.replaceAll("[^A-Za-z0-9.-]", "_"));
		ticketFile = game.resolve("dornetor-ticket.txt");
		IO.submit(MenuCarte::loadIndex);
		// The first poll is immediate. Polls while the menu is not shown return early inside
		// pollLive.
		LIVE.scheduleWithFixedDelay(MenuCarte::pollLive, 0, 2, TimeUnit.SECONDS);
	}

	/** Vrai quand il y a une image à montrer. Démarre le téléchargement ;
	 *  ne dessine rien. */
	public static boolean ready(String serverIp) {
		start(serverIp);
		lastRender = System.currentTimeMillis();
		// True as soon as an index exists, even before any tile texture is ready, or when only
		// cached tiles loaded without an index.
		return index != null || !TEX.isEmpty() || !READY.isEmpty();
	}

	/** Dessine la carte à droite du menu. {@code time} pilote le zoom et la dérive. */
	public static void render(GuiGraphics g, int width, int height, float time, String serverIp) {
		start(serverIp);
		lastRender = System.currentTimeMillis();
		Minecraft mc = Minecraft.getInstance();
		upload(mc);

		// Emplacement à droite du menu ; l'échelle fait tenir le domaine
		// U0..U1 × V0..V1 dans la zone visible.
		float cx = width * 0.66f, cy = height * 0.50f;
		// Pixels per map unit. At 960×540: min(576/1700, 464.4/1070) = min(0.339, 0.434) = 0.339,
		// so width limits.
		double ppu = Math.min(width * 0.60 / (U1 - U0), height * 0.86 / (V1 - V0));
		// Un léger souffle de zoom et une dérive lente pour que la carte ne soit
		// jamais une image figée.
		ppu *= 1.0 + 0.05 * Math.sin(time * 0.04);
		double viewU = 40 + 34 * Math.sin(time * 0.023);
		double viewV = -85 + 20 * Math.sin(time * 0.031 + 1.3);

		// Fond : l'eau, visible partout où aucune tuile n'est posée.
		g.fill(0, 0, width, height, SEA);
		// vider le lot de dessin avant le rendu GL direct : sinon l'eau
		// ci-dessus passerait par-dessus les tuiles.
		g.flush();

		Matrix4f m = g.pose().last().pose();
		RenderSystem.setShader(GameRenderer::getPositionTexShader);
		RenderSystem.enableBlend();
		RenderSystem.defaultBlendFunc();
		// La carte est plate : pas de tri de profondeur (les couches se peignent
		// dans l'ordre), et les tuiles retournées ne doivent pas se faire jeter.
		RenderSystem.disableDepthTest();
		RenderSystem.disableCull();

		// GUI units per map unit converted to real screen pixels. fine is log2(4/real) clamped to
		// 0..COARSE, so at real 0.5 it is 3 and only the coarse layer draws, and at real 2 it is
		// 1.
		double real = ppu * mc.getWindow().getGuiScale();
		int fine = (int) Math.max(0, Math.min(COARSE,
				Math.floor(Math.log(4.0 / real) / Math.log(2) + 0.001)));
		// The coarse layer goes first so any gap in the finer layer, whether an empty tile or one
		// not yet loaded, shows coarse imagery instead of water.
		layer(m, COARSE, width, height, cx, cy, ppu, viewU, viewV);
		if (fine != COARSE)
			layer(m, fine, width, height, cx, cy, ppu, viewU, viewV);

		MenuSeasons.backdrop(time);

		// Restored before the heads, which go through the normal GUI path.
		RenderSystem.enableCull();
		RenderSystem.enableDepthTest();

		players(g, mc, width, height, cx, cy, ppu, viewU, viewV);
	}

	private static void layer(Matrix4f m, int lod, int w, int h, float cx, float cy, double ppu,
			double viewU, double viewV) {
		Map<Integer, Map<Long, Long>> idx = index;
		// set is null either when there is no index at all or when the index lacks this level. In
		// the second case nothing is requested or drawn except tiles already in TEX.
		Map<Long, Long> set = idx == null ? null : idx.get(lod);
		double span = UNITS << lod;
		// The tile range covering the screen: the view centre in map units minus or plus the
		// screen distance divided by ppu, then divided by the tile span of 128<<lod.
		int u0 = (int) Math.floor((viewU - cx / ppu) / span), u1 = (int) Math.floor((viewU + (w - cx) / ppu) / span);
		int v0 = (int) Math.floor((viewV - cy / ppu) / span), v1 = (int) Math.floor((viewV + (h - cy) / ppu) / span);
		for (int v = v0; v <= v1; v++)
			for (int u = u0; u <= u1; u++) {
				long k = key(lod, u, v);
				final int fu = u, fv = v;
				if (set != null) {
					Long t = set.get(uv(u, v));
					if (t == null)
						continue; // l'index sait qu'elle est vide
					// The index timestamp goes to loadTile so a cached copy older than it is
					// replaced.
					if (ASKED.add(k)) IO.submit(() -> loadTile(lod, fu, fv, t));
				} else if (idx == null && ASKED.add(k))
					// index absent : tenter la tuile du cache disque (sans horodatage)
					IO.submit(() -> loadTile(lod, fu, fv, -1));
				ResourceLocation rl = TEX.get(k);
				if (rl == null)
					continue;
				// Screen position is cx + (mapU - viewU)·ppu. The half-pixel growth on each side
				// makes neighbouring tiles overlap.
				float x0 = (float) (cx + (u * span - viewU) * ppu) - 0.5f; // joint, pas de trait
				float x1 = (float) (cx + ((u + 1) * span - viewU) * ppu) + 0.5f;
				float y0 = (float) (cy + (v * span - viewV) * ppu) - 0.5f;
				float y1 = (float) (cy + ((v + 1) * span - viewV) * ppu) + 0.5f;
				RenderSystem.setShaderTexture(0, rl);
				BufferBuilder b = Tesselator.getInstance()
						.begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_TEX);
				// Texture v=0 maps to the top edge y0, so image row 0 is drawn at the tile's
				// smaller v.
				b.addVertex(m, x0, y1, 0).setUv(0, 1);
				b.addVertex(m, x1, y1, 0).setUv(1, 1);
				b.addVertex(m, x1, y0, 0).setUv(1, 0);
				b.addVertex(m, x0, y0, 0).setUv(0, 0);
				BufferUploader.drawWithShader(b.buildOrThrow());
			}
	}

	private static void upload(Minecraft mc) {
		for (int i = 0; i < 3; i++) { // borné : trois textures par image au plus
			Img d = READY.poll();
			if (d == null)
				return;
			DynamicTexture tex = new DynamicTexture(d.img());
			// Linear filtering, no mipmaps.
			tex.setFilter(true, false);
			// Clamp aux bords : le filtrage ne mélange pas le bord opposé de la tuile.
			tex.bind();
			GlStateManager._texParameter(org.lwjgl.opengl.GL11.GL_TEXTURE_2D,
					org.lwjgl.opengl.GL11.GL_TEXTURE_WRAP_S, org.lwjgl.opengl.GL33.GL_CLAMP_TO_EDGE);
			GlStateManager._texParameter(org.lwjgl.opengl.GL11.GL_TEXTURE_2D,
					org.lwjgl.opengl.GL11.GL_TEXTURE_WRAP_T, org.lwjgl.opengl.GL33.GL_CLAMP_TO_EDGE);
			// The texture name comes from the hex tile key, so each tile has one stable name.
			ResourceLocation rl = ResourceLocation.fromNamespaceAndPath("foxdeathmod",
					"menu_carte/" + Long.toHexString(d.key()));
			mc.getTextureManager().register(rl, tex);
			ResourceLocation old = TEX.put(d.key(), rl);
			if (old != null && !old.equals(rl))
				mc.getTextureManager().release(old);
		}
	}

	private static void players(GuiGraphics g, Minecraft mc, int w, int h, float cx, float cy, double ppu,
			double viewU, double viewV) {
		long now = System.currentTimeMillis();
		// First frame gets dt 0. The 0.2 s cap keeps a long stall from jumping fades and movement.
		float dt = lastFrame == 0 ? 0 : Math.min(0.2f, (now - lastFrame) / 1000f);
		lastFrame = now;
		// Fusion du dernier instantané (interrogé toutes les 2 s) dans l'état
		// glissant : les têtes se déplacent, elles ne sautent pas.
		if (snapshotAt != merged) {
			merged = snapshotAt;
			Map<UUID, Snap> in = new HashMap<>();
			for (Snap s : snapshot)
				in.put(s.id(), s);
			for (Live l : PLAYERS.values())
				l.gone = !in.containsKey(l.id);
			for (Snap s : in.values()) {
				Live l = PLAYERS.get(s.id());
				if (l == null)
					PLAYERS.put(s.id(), new Live(s));
				else {
					l.name = s.name();
					l.tx = s.x();
					l.tz = s.z();
					l.tg = s.g();
					l.tyaw = s.yaw();
					l.gone = false;
				}
			}
		}
		// Fraction of the remaining distance covered this frame. At 60 fps dt≈0.0167 gives
		// k≈0.036, and about 63% of a gap closes in 0.45 s.
		float k = 1 - (float) Math.exp(-dt * 2.2); // rattrapage du serveur, fluide mais pas mou
		Iterator<Live> it = PLAYERS.values().iterator();
		while (it.hasNext()) {
			Live l = it.next();
			// Fades at 2 per second, so a full fade in or out takes 0.5 s. A removed player stays
			// until alpha reaches 0.
			l.alpha = Math.max(0, Math.min(1, l.alpha + (l.gone ? -dt : dt) * 2));
			if (l.gone && l.alpha <= 0) {
				it.remove();
				continue;
			}
			// A jump of more than 64 units on x or z skips easing so the head does not glide
			// across the map.
			if (Math.abs(l.tx - l.x) > 64 || Math.abs(l.tz - l.z) > 64) { // téléportation : saut direct
				l.x = l.tx; l.z = l.tz; l.g = l.tg;
			}
			l.x += (l.tx - l.x) * k;
			l.z += (l.tz - l.z) * k;
			l.g += (l.tg - l.g) * k;
			// wrapDegrees makes 350°→10° turn by +20° rather than -340°.
			l.yaw += Mth.wrapDegrees(l.tyaw - l.yaw) * k;
		}
		if (PLAYERS.isEmpty())
			return;
		Font font = mc.font;
		for (Live l : PLAYERS.values()) {
			// z and the g value combine with SIN and COS into the screen's vertical axis, then get
			// the same view offset and scale as the tiles.
			float sx = (float) (cx + (l.x - viewU) * ppu), sy = (float) (cy + (l.z * SIN - l.g * COS - viewV) * ppu);
			// Heads more than 20 px off screen or almost invisible are skipped.
			if (sx < -20 || sy < -20 || sx > w + 20 || sy > h + 20 || l.alpha <= 0.02f)
				continue;
			// The colour depends only on the UUID hash, so a player keeps the same colour between
			// polls.
			int color = TeamArrowColors.colorFor(Math.abs(l.id.hashCode()));
			g.pose().pushPose();
			g.pose().translate(sx, sy, 0);
			RenderSystem.setShaderColor(1, 1, 1, l.alpha);
			PlayerHeadMarker.draw(g, l.id, l.name, 0, 0, 9, color, l.yaw);
			// vider le lot avant de déplacer le repère ci-dessous, pour que la
			// tête déjà dessinée ne bouge pas avec lui.
			g.flush();
			// Pseudo réduit sous la tête, avec ombre pour rester lisible sur fond clair.
			float s = 0.62f;
			g.pose().translate(-font.width(l.name) * s / 2f, 7.5f, 0);
			g.pose().scale(s, s, 1);
			// Alpha moved into the top byte of the ARGB text colour, since setShaderColor is not
			// relied on for the text.
			int a = Math.round(l.alpha * 255) << 24;
			g.drawString(font, l.name, 0, 0, a | 0xFFFFFF, true);
			g.flush();
			// Reset so later GUI drawing is not faded by this head's alpha.
			RenderSystem.setShaderColor(1, 1, 1, 1);
			g.pose().popPose();
		}
	}

	@SubscribeEvent
	public static void onLogin(ClientPlayerNetworkEvent.LoggingIn e) {
		Minecraft mc = Minecraft.getInstance();
		for (ResourceLocation rl : TEX.values())
			mc.getTextureManager().release(rl);
		TEX.clear();
		ASKED.clear();
		Img d;
		while ((d = READY.poll()) != null)
			d.img().close();
		PLAYERS.clear();
	}

	/**
	 * Returns the body only on status 200. Any other status, timeout or exception gives null, and
	 * callers treat that as offline.
	 */
	private static byte[] get(String url, String ticket) {
		try {
			var b = HttpRequest.newBuilder(URI.create(url)).timeout(Duration.ofSeconds(15))
					.header("User-Agent", "CarteMenu");
			if (ticket != null)
				b.header("X-Game-Ticket", ticket);
			HttpResponse<byte[]> r = HTTP.send(b.GET().build(),
					HttpResponse.BodyHandlers.ofByteArray());
			return r.statusCode() == 200 ? r.body() : null;
		} catch (Exception ignored) {
			return null;
		}
	}

	/**
	 * Reads the disk copy first so the map can appear without the server, then replaces it with
	 * the downloaded index when one arrives and parses.
	 */
	private static void loadIndex() {
		Path f = dir.resolve("index.json");
		try { // d'abord le cache disque : la carte s'ouvre même serveur parti
			if (Files.exists(f))
				index = parseIndex(Files.readString(f));
		} catch (Exception ignored) {
		}
		// paramètre changé chaque minute : l'index n'est pas servi depuis un cache plus ancien
		byte[] data = get(siteMap + "index.json?t=" + System.currentTimeMillis() / 60000, null);
		if (data == null)
			return; // hors-ligne : le cache disque fait foi
		try {
			// Parsing happens before writing, so a response that fails to parse never overwrites
			// the cached file.
			Map<Integer, Map<Long, Long>> idx = parseIndex(new String(data, StandardCharsets.UTF_8));
			Files.createDirectories(dir);
			Path tmp = dir.resolve("index.json.part");
			Files.write(tmp, data);
			// Written to a .part file and then moved atomically, so a crash never leaves a
			// half-written index.json.
			Files.move(tmp, f, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
			Map<Integer, Map<Long, Long>> old = index;
			index = idx;
			// Les tuiles plus récentes que dans l'ancien index doivent être
			// redemandées : la session les croit déjà chargées. Les autres restent.
			if (old != null)
				for (var en : idx.entrySet()) {
					Map<Long, Long> o = old.get(en.getKey());
					if (o == null)
						continue;
					for (var t : en.getValue().entrySet()) {
						Long before = o.get(t.getKey());
						// Only tiles whose timestamp grew are unmarked, and layer then resubmits
						// them on the next frame. A tile with 0 in either index is left alone.
						if (before != null && before < t.getValue())
							ASKED.remove(key(en.getKey(), (int) (t.getKey() >> 32), t.getKey().intValue()));
					}
				}
		} catch (Exception ignored) {
			// index corrompu / JSON inattendu : on garde le cache disque s'il existe,
			// et on ne plante pas le menu.
		}
	}

	/** {@code {"baked":{lod:[[u,v],..]},"times":{"b0:u,v":epoch}}} → index, limité
	 *  aux tuiles proches du domaine de la carte. */
	private static Map<Integer, Map<Long, Long>> parseIndex(String json) {
		JsonObject o = JsonParser.parseString(json).getAsJsonObject();
		JsonObject baked = o.getAsJsonObject("baked");
		// Missing timestamps become 0 below, meaning any cached copy is accepted.
		JsonObject times = o.has("times") ? o.getAsJsonObject("times") : new JsonObject();
		Map<Integer, Map<Long, Long>> out = new HashMap<>();
		if (baked == null)
			return out;
		for (var en : baked.entrySet()) {
			int lod = Integer.parseInt(en.getKey());
			// Only levels 0..COARSE are ever drawn, so coarser ones are dropped.
			if (lod > COARSE) continue; // les couches plus grossières ne servent pas
			Map<Long, Long> set = new HashMap<>();
			for (JsonElement e : en.getValue().getAsJsonArray()) {
				JsonArray a = e.getAsJsonArray();
				int u = a.get(0).getAsInt(), v = a.get(1).getAsInt();
				double span = UNITS << lod;
				// The margin is 600 units on u and 400 on v. At level 3 (span 1024), u=-2 ends at
				// -1024, inside -1410, and is kept, while u=-3 ends at -2048 and is dropped.
				if ((u + 1) * span < U0 - 600 || u * span > U1 + 600 || (v + 1) * span < V0 - 400 || v * span > V1 + 400)
					continue;
				JsonElement t = times.get("b" + lod + ":" + u + "," + v);
				set.put(uv(u, v), t == null ? 0 : t.getAsLong()); // absent = version inconnue → on la demandera
			}
			out.put(lod, set);
		}
		return out;
	}

	/**
	 * time is -1 without an index (cache only, never download), 0 for an unknown version (any
	 * cached file, download without setting mtime), or epoch seconds otherwise.
	 */
	private static void loadTile(int lod, int u, int v, long time) {
		Path f = dir.resolve(String.valueOf(lod)).resolve(u + "_" + v + ".png");
		byte[] data = null;
		try { // le cache sert s'il n'est pas plus ancien que la version de l'index
			// A cached file counts as current when its modification time in ms is at least
			// time·1000. For time=1000, that is an mtime of 1,000,000 ms or later.
			if (Files.exists(f) && (time <= 0 || Files.getLastModifiedTime(f).toMillis() >= time * 1000L))
				data = Files.readAllBytes(f);
		} catch (Exception ignored) {
		}
		// téléchargement seulement si l'index connaît la tuile (time >= 0)
		if (data == null && time >= 0) {
			// The version parameter makes a new tile timestamp bypass any HTTP cache holding the
			// old image.
			data = get(siteMap + "baked/" + lod + "/" + u + "_" + v + ".png?v=" + time, null);
			if (data != null)
				try {
					Files.createDirectories(f.getParent());
					Path tmp = f.resolveSibling(f.getFileName() + ".part");
					Files.write(tmp, data);
					Files.move(tmp, f, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
					// The file's mtime is set to the server's timestamp so the freshness test
					// above passes on the next launch without downloading again.
					if (time > 0) // mtime = celle du serveur
						Files.setLastModifiedTime(f, FileTime.fromMillis(time * 1000L));
				} catch (Exception ignored) {
				}
		}
		try {
			// Reached when the cached file was stale and the download failed, so the stale copy is
			// shown.
			if (data == null && Files.exists(f))
				data = Files.readAllBytes(f); // téléchargement raté : l'ancienne copie du cache vaut mieux que rien
		} catch (Exception ignored) {
		}
		if (data == null) {
			if (time < 0) ASKED.remove(key(lod, u, v)); // sans index : réessayer plus tard
			return;
		}
		try {
			// Images that fail to decode are dropped while their key stays in ASKED, so they are
			// not requested again this session.
			READY.add(new Img(key(lod, u, v), NativeImage.read(new ByteArrayInputStream(data))));
		} catch (Exception ignored) {
		}
	}

	/** Interroge le live seulement si le menu a dessiné la carte dans les
	 * 5 dernières secondes, et seulement avec un ticket de jeu. */
	private static void pollLive() {
		// No network traffic while the menu is hidden. ready and render refresh lastRender every
		// frame.
		if (System.currentTimeMillis() - lastRender > 5000)
			return;
		String ticket = null;
		try {
			if (Files.exists(ticketFile))
				ticket = Files.readString(ticketFile).trim();
		} catch (Exception ignored) {
		}
		if (ticket == null || ticket.isEmpty()) {
			// The snapshot is left as it is here, so heads already shown stay put.
			online = -1; // sans ticket : compteur inconnu
			return;
		}
		byte[] data = get(api + "/map/live", ticket);
		if (data == null) {
			online = -1;
			// An empty snapshot with a new timestamp makes every current head fade out.
			snapshot = List.of();
			snapshotAt = System.nanoTime();
			return;
		}
		try {
			JsonObject o = JsonParser.parseString(new String(data, StandardCharsets.UTF_8)).getAsJsonObject();
			// If online is false, the count is 0 whatever the players array holds.
			boolean on = o.has("online") && o.get("online").getAsBoolean();
			JsonArray ps = o.has("players") ? o.getAsJsonArray("players") : new JsonArray();
			List<Snap> list = new ArrayList<>();
			for (JsonElement e : ps) {
				JsonObject p = e.getAsJsonObject();
				// Players in other dimensions are left off the map but still counted in online.
				if (!DIM.equals(p.has("dim") ? p.get("dim").getAsString() : ""))
					continue;
				// Uses gy when present and not null, otherwise y. It becomes Snap.g.
				double y = p.has("gy") && !p.get("gy").isJsonNull() ? p.get("gy").getAsDouble() : p.get("y").getAsDouble();
				list.add(new Snap(UUID.fromString(p.get("uuid").getAsString()), p.get("name").getAsString(),
						p.get("x").getAsDouble(), p.get("z").getAsDouble(), y,
						p.has("yaw") ? p.get("yaw").getAsFloat() : 0f));
			}
			online = on ? ps.size() : 0; // compte serveur : toutes dimensions
			snapshot = list;
			snapshotAt = System.nanoTime();
		} catch (Exception ex) {
			// A malformed response keeps the previous snapshot, so heads stay where they were.
			online = -1;
		}
	}
}
