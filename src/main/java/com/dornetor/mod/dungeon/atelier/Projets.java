/*
 * Keeps every dungeon project of a world in one JSON file whose root object holds a "projets"
 * array; each project has an id, nom, theme, flags, a "reglages" settings object and a "pieces"
 * array. Callers load the whole tree with readAll, edit it through the lookup and creation
 * helpers, and save it back with writeAll, which also clears the DungeonTheme cache. A project is
 * either a calque that adds pieces to a base dungeon or a handmade project keyed by the fm_ prefix
 * that stands alone. missing decides whether a project may be published, and publishedTheme,
 * merged and theme turn a published project into a DungeonTheme for the generator.
 */
package com.dornetor.mod.dungeon.atelier;

import com.dornetor.mod.dungeon.DungeonTheme;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.logging.LogUtils;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.storage.LevelResource;

/**
 * ATELIER DE CONSTRUCTION — projets de donjons. Les projets (pièces, portes,
 * préfabs, réglages) sont stockés dans un JSON à la racine du monde, puis
 * convertis en {@code DungeonTheme} pour le générateur.
 */
public final class Projets {
	/**
	 * Private constructor: the class only holds static helpers and is never instantiated.
	 */
	private Projets() {
	}

	/** Catégories de pièce. */
	public static final List<String> CATS = List.of("entree", "salle", "boss", "couloir", "tresor", "porte", "prefab");

	/**
	 * Maps a category key from CATS to its display label; any other string, including an unknown
	 * category, is returned unchanged.
	 */
	public static String catLabel(String c) {
		return switch (c) {
			case "entree" -> "Entrée";
			case "salle" -> "Salle";
			case "boss" -> "Salle de boss";
			case "couloir" -> "Couloir";
			case "tresor" -> "Trésor";
			case "porte" -> "Porte";
			case "prefab" -> "Préfab";
			default -> c;
		};
	}

	/** Préfixe des « donjons fait main » (clefs de thème / ids de projet). */
	public static final String MAISON = "fm_";

	/**
	 * Display label for a base theme key; handmade fm_ keys and any unknown key fall through to
	 * the default and are shown raw.
	 */
	public static String themeLabel(String t) {
		return switch (t) {
			case "manoir" -> "Manoir";
			case "crypt" -> "Crypte";
			case "mine" -> "Mine";
			case "catacombes" -> "Catacombes";
			case "fort" -> "Fort";
			case "temple" -> "Temple";
			case "crystal" -> "Cristal";
			default -> t; // un donjon fait main : on montre son nom brut
		};
	}

	/**
	 * Every read and write goes through this single path under the world root, so all projects of
	 * one world share one file.
	 */
	static Path file(MinecraftServer s) {
		return s.getWorldPath(LevelResource.ROOT).resolve("dornetor_donjons_projets.json");
	}

	/** Lit tout le JSON (structure vide si absent ou illisible). */
	public static synchronized JsonObject readAll(MinecraftServer s) {
		try {
			Path f = file(s);
			if (Files.exists(f)) {
				// Malformed text or a non-object root throws here and the catch turns it into an
				// empty structure; a parsed object without "projets" also falls through to the
				// empty one.
				JsonObject o = JsonParser.parseString(Files.readString(f)).getAsJsonObject();
				if (o.has("projets"))
					return o;
			}
		} catch (Exception e) {
			LogUtils.getLogger().error("[Atelier] projets illisibles", e);
		}
		// This fallback is only returned, never saved, so a missing or unreadable file stays
		// untouched until writeAll runs.
		JsonObject o = new JsonObject();
		o.add("projets", new JsonArray());
		return o;
	}

	/** Écrit tout (atomique) + invalide le cache des thèmes : la prochaine
	 *  création lit le projet frais. */
	public static synchronized void writeAll(MinecraftServer s, JsonObject root) {
		try {
			Path f = file(s);
			// Writing to a sibling temp file and then moving it over the target with ATOMIC_MOVE
			// means a crash during the write leaves the previous file whole instead of a truncated
			// one.
			Path tmp = f.resolveSibling(f.getFileName() + ".tmp");
			Files.writeString(tmp, new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create().toJson(root));
			Files.move(tmp, f, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
		} catch (Exception e) {
			LogUtils.getLogger().error("[Atelier] projets non écrits", e);
		}
		// Runs even when the write threw, so cached themes are dropped after every save attempt.
		DungeonTheme.clearCache();
	}

	/** Retrouve un projet par id (ou null). */
	public static JsonObject find(JsonObject root, String id) {
		// A null id short-circuits to null without scanning.
		if (id == null)
			return null;
		// Linear scan where the first project with a matching id wins; create and createMaison
		// keep ids distinct by suffixing.
		for (JsonElement e : root.getAsJsonArray("projets"))
			if (e.getAsJsonObject().get("id").getAsString().equals(id))
				return e.getAsJsonObject();
		return null;
	}

	/** Retrouve une pièce dans un projet (ou null). */
	public static JsonObject piece(JsonObject projet, String id) {
		// Same first-match scan as find, over the project's "pieces" array, which must exist.
		for (JsonElement e : projet.getAsJsonArray("pieces"))
			if (e.getAsJsonObject().get("id").getAsString().equals(id))
				return e.getAsJsonObject();
		return null;
	}

	/** Le modèle (template) stocké pour une pièce. */
	public static ResourceLocation template(String projet, String piece) {
		// Templates sit under the foxdeathmod namespace at projet/<project id>/<piece id>, so a
		// pair of ids names one stored structure; fromNamespaceAndPath rejects characters not
		// allowed in a resource path.
		return ResourceLocation.fromNamespaceAndPath("foxdeathmod", "projet/" + projet + "/" + piece);
	}

	/** Crée un projet vide, renvoie son id. */
	public static String create(MinecraftServer s, String nom, String theme, String author) {
		JsonObject root = readAll(s);
		// The id starts from the slug of the name and a counter from 2 is appended on collision,
		// e.g. if "crypte" is taken the loop tries "crypte_2", then "crypte_3".
		String base = Atelier.slug(nom);
		String id = base;
		for (int i = 2; find(root, id) != null; i++)
			id = base + "_" + i;
		JsonObject p = new JsonObject();
		p.addProperty("id", id);
		p.addProperty("nom", nom);
		p.addProperty("theme", theme);
		p.addProperty("publie", false);
		p.addProperty("auteur", author);
		// Timestamp in ISO local form with the fractional seconds cut off.
		p.addProperty("date", java.time.LocalDateTime.now().withNano(0).toString());
		p.addProperty("origine", true);
		p.add("reglages", defaults(theme)); // chances démarrent saines
		p.add("pieces", new JsonArray());
		root.getAsJsonArray("projets").add(p);
		// Saving at once also clears the theme cache through writeAll.
		writeAll(s, root);
		LogUtils.getLogger().info("[Atelier] donjon fait main « {} » ({}) créé par {}", nom, theme, author);
		return id;
	}

	// ── Donjons existants DANS l'Atelier (calques) ─────────────────────────

	/** Le projet d'un donjon : celui dont l'id est la clef prime, sinon le
	 *  premier projet du thème (ou null). */
	public static JsonObject ofDungeon(JsonObject root, String key) {
		// Among projects of this theme, one whose id equals the key is returned at once; otherwise
		// the first one in file order is kept. Example: key "crypt" with projects crypt_copy and
		// then crypt, both themed crypt, returns crypt.
		JsonObject first = null;
		for (JsonElement e : root.getAsJsonArray("projets")) {
			JsonObject p = e.getAsJsonObject();
			if (!p.get("theme").getAsString().equals(key))
				continue;
			if (p.get("id").getAsString().equals(key))
				return p;
			if (first == null)
				first = p;
		}
		return first;
	}

	/**
	 * Ouvre un donjon à l'Atelier : crée le projet CALQUE de son thème au
	 * premier accès (réglages par défaut du thème), sinon le réutilise.
	 * Renvoie l'id.
	 */
	public static String forDungeon(MinecraftServer s, String key, String author) {
		JsonObject root = readAll(s);
		JsonObject p = ofDungeon(root, key);
		// An existing project of this theme is reused, whatever its kind, so repeated opens of the
		// same dungeon add nothing.
		if (p != null)
			return p.get("id").getAsString();
		p = new JsonObject();
		// The new calque takes the theme key as its id, which ofDungeon prefers on later lookups.
		p.addProperty("id", key);
		p.addProperty("nom", themeLabel(key));
		p.addProperty("theme", key);
		p.addProperty("publie", false);
		p.addProperty("origine", true); // calque sur donjon de base
		p.addProperty("auteur", author);
		p.addProperty("date", java.time.LocalDateTime.now().withNano(0).toString());
		p.add("reglages", defaults(key)); // chances de depart de CE donjon
		p.add("pieces", new JsonArray());
		root.getAsJsonArray("projets").add(p);
		writeAll(s, root);
		LogUtils.getLogger().info("[Atelier] donjon « {} » ouvert à l'atelier par {}", key, author);
		return key;
	}

	/** Ce projet est le calque d'un donjon de base ? (champ absent = vrai). */
	public static boolean origine(JsonObject p) {
		// Un donjon « fait main » n'hérite jamais : rien ne vient d'un donjon
		// de base qu'il ne possède pas.
		return !maison(p) && (!p.has("origine") || p.get("origine").getAsBoolean());
	}

	// ── Donjons « faits main » : nés et pensés dans l'Atelier ──────────────

	/** Clef du thème d'un donjon fait main (elle porte le préfixe). */
	public static boolean isMaisonKey(String key) {
		// A null key never counts as handmade.
		return key != null && key.startsWith(MAISON);
	}

	/** Le projet veut-il une salle de boss ? Défaut : oui SAUF pour la mine. */
	public static boolean wantBoss(JsonObject p) {
		// Reads the salle_boss setting, falling back to the rule in flag.
		return flag(p, "salle_boss");
	}

	/** Le projet veut-il une salle aux trésors ? Même défaut que {@link #wantBoss}. */
	public static boolean wantTreasure(JsonObject p) {
		return flag(p, "salle_tresor");
	}

	/**
	 * A present key in reglages wins; a missing or non-object reglages, or a missing key, gives
	 * true for every theme except "mine". Example: a mine project without salle_boss gets no boss
	 * room, a temple project gets one.
	 */
	private static boolean flag(JsonObject p, String k) {
		JsonObject r = p.has("reglages") && p.get("reglages").isJsonObject()
				? p.getAsJsonObject("reglages") : null;
		if (r != null && r.has(k))
			return r.get(k).getAsBoolean();
		// Every project must carry a "theme" field for this fallback.
		return !p.get("theme").getAsString().equals("mine");
	}

	/** Ce projet est un donjon fait main NÉ A L'ATELIER ? (drapeau explicite,
	 *  ou thème portant le préfixe). */
	public static boolean maison(JsonObject p) {
		// Either test suffices, so an fm_ theme marks the project handmade even with an explicit
		// "maison": false.
		return (p.has("maison") && p.get("maison").getAsBoolean())
				|| isMaisonKey(p.get("theme").getAsString());
	}

	/** Les donjons faits main. */
	public static List<JsonObject> maisons(JsonObject root) {
		// Keeps the file order of projects.
		List<JsonObject> out = new ArrayList<>();
		for (JsonElement e : root.getAsJsonArray("projets"))
			if (maison(e.getAsJsonObject()))
				out.add(e.getAsJsonObject());
		return out;
	}

	/** Crée un donjon FAIT MAIN (id = préfixe + slug du nom), vierge, jamais
	 *  publié. Renvoie son id. NOUVEAU projet à chaque appel (même nom ⇒ id
	 *  suffixé). */
	public static String createMaison(MinecraftServer s, String nom, String author) {
		JsonObject root = readAll(s);
		String base = MAISON + Atelier.slug(nom);
		String id = base;
		for (int i = 2; find(root, id) != null; i++)
			id = base + "_" + i; // « donjon », « donjon_2 » : tous distincts
		JsonObject p = new JsonObject();
		p.addProperty("id", id);
		p.addProperty("nom", nom);
		// Theme equals id, so each handmade project is its own theme key for publishedTheme and
		// ofDungeon.
		p.addProperty("theme", id);
		p.addProperty("maison", true);
		p.addProperty("publie", false);
		p.addProperty("origine", false); // ne prend RIEN d'un donjon de base
		p.addProperty("auteur", author);
		p.addProperty("date", java.time.LocalDateTime.now().withNano(0).toString());
		// An fm_ id matches no named case in defaults, so handmade projects always start from the
		// default mob pool.
		p.add("reglages", defaults(id));
		p.add("pieces", new JsonArray());
		root.getAsJsonArray("projets").add(p);
		writeAll(s, root);
		LogUtils.getLogger().info("[Atelier] NOUVEAU donjon fait main « {} » ({}) créé par {}",
				nom, id, author);
		return id;
	}

	// ── Réglages (chances) ──────────────────────────────────────────────────

	/**
	 * Réglages de départ par thème : mobs pondérés, nombres de mobs, couloirs,
	 * élites, coffres, tonneaux, préfabs et tables de butin.
	 */
	public static JsonObject defaults(String theme) {
		// Only the mob pool and the elites value depend on the theme; every count and loot table
		// below is shared by all themes.
		JsonObject o = new JsonObject();
		JsonArray mobs = new JsonArray();
		// Each row is {entity path, weight}; weights are written as strings and parsed in the loop
		// below.
		String[][] pool = switch (theme) {
			case "mine" -> new String[][] {
					{ "zombie", "1" }, { "skeleton", "1" }, { "cave_spider", "2" },
					{ "creeper", "1" }, { "silverfish", "1" } };
			case "temple" -> new String[][] {
					{ "husk", "2" }, { "skeleton", "1" }, { "witch", "1" },
					{ "silverfish", "1" }, { "spider", "1" } };
			case "fort" -> new String[][] {
					{ "zombie", "1" }, { "skeleton", "1" }, { "pillager", "2" },
					{ "vindicator", "1" }, { "spider", "1" } };
			case "crystal" -> new String[][] {
					{ "skeleton", "1" }, { "stray", "2" }, { "spider", "1" },
					{ "enderman", "1" }, { "creeper", "1" } };
			case "manoir" -> new String[][] {
					{ "pillager", "5" }, { "vindicator", "4" }, { "evoker", "1" } };
			case "catacombes" -> new String[][] {
					{ "zombie", "5" }, { "skeleton", "4" }, { "husk", "3" },
					{ "stray", "2" } };
			// Used for every theme not listed, including every fm_ key.
			default -> new String[][] {
					{ "zombie", "2" }, { "skeleton", "2" }, { "spider", "1" },
					{ "witch", "1" } };
		};
		for (String[] m : pool) {
			JsonObject e = new JsonObject();
			// Paths get the minecraft namespace, so every default mob is a vanilla entity.
			e.addProperty("type", "minecraft:" + m[0]);
			e.addProperty("poids", Integer.parseInt(m[1]));
			mobs.add(e);
		}
		o.add("mobs", mobs);
		o.addProperty("min", 2);
		o.addProperty("max", 4);
		o.addProperty("couloir", 60);
		// Only manoir and catacombes start with a nonzero elites value, 30; all other themes start
		// at 0.
		o.addProperty("elites", (theme.equals("manoir") || theme.equals("catacombes")) ? 30 : 0);
		o.addProperty("coffres_min", 1);
		o.addProperty("coffres_max", 2);
		o.addProperty("tonneaux_min", 0);
		o.addProperty("tonneaux_max", 3);
		o.addProperty("coffres_donjon", 10);
		o.addProperty("prefabs_min", 0);
		o.addProperty("prefabs_max", 1);
		o.addProperty("coffre", "foxdeathmod:chests/dungeon_supplies");
		o.addProperty("tonneau", "foxdeathmod:chests/dungeon_barrel");
		o.addProperty("epique", "foxdeathmod:chests/dungeon_treasure");
		return o;
	}

	/** Lit les réglages d'un projet en {@code Settings} (null si absent). */
	public static DungeonTheme.Settings settings(JsonObject r) {
		// Null reglages gives null settings, which theme passes on for rooms that have no settings
		// of their own.
		if (r == null)
			return null;
		List<DungeonTheme.MobEntry> mobs = new ArrayList<>();
		if (r.has("mobs"))
			for (JsonElement e : r.getAsJsonArray("mobs")) {
				JsonObject m = e.getAsJsonObject();
				mobs.add(new DungeonTheme.MobEntry(
						m.get("type").getAsString(), Math.max(1, m.get("poids").getAsInt())));
			}
		int min = r.has("min") ? r.get("min").getAsInt() : 2;
		int max = r.has("max") ? r.get("max").getAsInt() : 4;
		// Minimums are clamped to 0 and each maximum is raised to at least its minimum, e.g.
		// coffres_min 3 with coffres_max 1 gives 3 and 3. Loot tables missing from reglages become
		// "" through str. An explicit ev_mur false forces the last value to 0; otherwise
		// mur_secret_pct applies, default 50.
		return new DungeonTheme.Settings(mobs, Math.max(0, min), Math.max(min, max),
				r.has("couloir") ? r.get("couloir").getAsInt() : 60,
				r.has("elites") ? r.get("elites").getAsInt() : 0,
				str(r, "coffre"), str(r, "tonneau"), str(r, "epique"),
				num(r, "coffres_min", 1), Math.max(num(r, "coffres_min", 1), num(r, "coffres_max", 2)),
				num(r, "tonneaux_min", 0), Math.max(num(r, "tonneaux_min", 0), num(r, "tonneaux_max", 3)),
				num(r, "coffres_donjon", 10),
				num(r, "prefabs_min", 0), Math.max(num(r, "prefabs_min", 0), num(r, "prefabs_max", 1)),
				(r.has("ev_mur") && !r.get("ev_mur").getAsBoolean()) ? 0 : num(r, "mur_secret_pct", 50));
	}

	/**
	 * An absent key gives the default as is; a present value is clamped to 0 or more.
	 */
	private static int num(JsonObject o, String k, int def) {
		return o.has(k) ? Math.max(0, o.get(k).getAsInt()) : def;
	}

	/**
	 * Absent keys give the empty string rather than null.
	 */
	private static String str(JsonObject o, String k) {
		return o.has(k) ? o.get(k).getAsString() : "";
	}

	// ── Injection en live ───────────────────────────────────────────────────

	/** La pièce du projet prise à ces coordonnées, avec cette taille, dans
	 *  cette dimension (une pièce sans dimension convient). Null si aucune. */
	public static JsonObject pieceAt(JsonObject projet, String dim, int[] min, int[] size) {
		// A match needs all three source corner coordinates and all three sizes to be equal;
		// pieces lacking source or size are skipped.
		for (JsonElement e : projet.getAsJsonArray("pieces")) {
			JsonObject p = e.getAsJsonObject();
			if (!p.has("source") || !p.has("size"))
				continue;
			JsonArray s = p.getAsJsonArray("source");
			JsonArray z = p.getAsJsonArray("size");
			// A piece that stores a dim must match the given one; a piece without dim matches any
			// dimension.
			if (p.has("dim") && !p.get("dim").getAsString().equals(dim))
				continue;
			if (s.get(0).getAsInt() == min[0] && s.get(1).getAsInt() == min[1]
					&& s.get(2).getAsInt() == min[2] && z.get(0).getAsInt() == size[0]
					&& z.get(1).getAsInt() == size[1] && z.get(2).getAsInt() == size[2])
				return p;
		}
		return null;
	}

	/** Id libre pour une nouvelle pièce d'un projet. */
	public static String newPieceId(JsonObject projet, String cat, String nom) {
		// Same suffixing as create, but within the project's pieces and prefixed by category, e.g.
		// cat salle and slug hall give salle_hall, then salle_hall_2.
		String base = cat + "_" + Atelier.slug(nom);
		String id = base;
		for (int i = 2; piece(projet, id) != null; i++)
			id = base + "_" + i;
		return id;
	}

	// ── Publication & injection monde ───────────────────────────────────────

	/** Ce qui manque pour publier (liste vide = publiable). */
	public static List<String> missing(JsonObject projet) {
		// Picks the calque or handmade checklist from the project's own origine value.
		return missing(projet, origine(projet));
	}

	/**
	 * Checklist de publication.
	 * <ul>
	 *  <li>Calque d'origine : UNE pièce active.</li>
	 *  <li>FAIT MAIN : une entrée, une salle de boss si elle est voulue, et au
	 *      moins 3 pièces « salle ».</li>
	 * </ul>
	 */
	public static List<String> missing(JsonObject projet, boolean origine) {
		if (origine) {
			// For a calque, one active piece of any category suffices, and a piece without actif
			// counts as active.
			for (JsonElement e : projet.getAsJsonArray("pieces")) {
				JsonObject p = e.getAsJsonObject();
				if (!p.has("actif") || p.get("actif").getAsBoolean())
					return new ArrayList<>();
			}
			return new ArrayList<>(List.of("au moins une pièce active"));
		}
		// Counters are indexed like CATS, so n[0] is entree, n[1] salle and n[2] boss; inactive
		// pieces and categories outside CATS are not counted.
		int[] n = new int[CATS.size()];
		for (JsonElement e : projet.getAsJsonArray("pieces")) {
			JsonObject p = e.getAsJsonObject();
			if (p.has("actif") && !p.get("actif").getAsBoolean())
				continue;
			int i = CATS.indexOf(p.get("cat").getAsString());
			if (i >= 0)
				n[i]++;
		}
		// Entries are French UI text and an empty list means publishable; with one entry, a wanted
		// boss present and one salle, the list holds only "2 salles de plus (3 au moins)".
		List<String> out = new ArrayList<>();
		if (n[0] == 0)
			out.add("une entrée");
		// Les OPTIONS ne bloquent que si c'est l'option qui a été demandée.
		if (n[2] == 0 && wantBoss(projet)) // salle de boss VOULUE mais absente
			out.add("une salle de boss");
		// Au moins trois salles.
		if (n[1] < 3)
			out.add((3 - n[1]) + " salle" + (3 - n[1] > 1 ? "s" : "") + " de plus (3 au moins)");
		return out;
	}

	/**
	 * Le DONJON publié du thème s'il existe (et a une entrée), sinon null ;
	 * construit via {@link #merged}.
	 */
	public static DungeonTheme publishedTheme(MinecraftServer s, String key, DungeonTheme orig) {
		try {
			// Reads the file again on every call; projects of this theme are tried in file order,
			// and the first published one whose built theme has an entrance room wins.
			for (JsonElement e : readAll(s).getAsJsonArray("projets")) {
				JsonObject p = e.getAsJsonObject();
				if (p.get("theme").getAsString().equals(key)
						&& p.has("publie") && p.get("publie").getAsBoolean()) {
					DungeonTheme t = merged(p, orig);
					// Un donjon sans salle d'entrée est ignoré.
					if (t.rooms().stream().anyMatch(r -> r.kind().equals("entrance")))
						return t;
				}
			}
			return null;
		} catch (Exception ex) {
			// An exception from any project, such as a missing required field, ends the whole
			// search with null instead of trying later projects.
			LogUtils.getLogger().error("[Atelier] donjon publié illisible ({})", key, ex);
			return null;
		}
	}

	/** Un calque s'ajoute aux pièces du donjon d'origine ; sinon le projet
	 *  seul (scellé par {@code orig.seal}, ou des briques de pierre). */
	public static DungeonTheme merged(JsonObject p, DungeonTheme orig) {
		// The project is always converted first; without a base theme the seal falls back to stone
		// bricks.
		DungeonTheme t = theme(p, orig != null ? orig.seal() : "minecraft:stone_bricks");
		// A handmade project is never a calque, so it is returned alone even when orig is given.
		if (orig != null && origine(p)) {
			// Calque : les pièces d'origine SAUF celles des rôles que les
			// réglages écartent.
			List<DungeonTheme.RoomDef> rooms = new ArrayList<>(orig.rooms());
			// Base boss and treasure rooms are dropped when the project's settings turn those
			// roles off, as theme does for the project's own pieces.
			rooms.removeIf(r -> (r.kind().equals("boss") && !wantBoss(p))
					|| (r.kind().equals("treasure") && !wantTreasure(p)));
			// Project rooms come after the base rooms; the result keeps the base key, title, seal,
			// props and replaced values and takes only the project's Extra.
			rooms.addAll(t.rooms());
			return new DungeonTheme(orig.key(), orig.title(), orig.seal(), rooms,
					orig.props(), orig.replaced(), t.extra());
		}
		return t;
	}

	/** Familles du projet : {nom, poids, n} — n = nombre de variantes. */
	public static JsonArray familles(JsonObject p) {
		// LinkedHashMap keeps families in the order they first appear, and every piece is counted,
		// active or not.
		Map<String, Integer> n = new java.util.LinkedHashMap<>();
		for (JsonElement e : p.getAsJsonArray("pieces")) {
			JsonObject r = e.getAsJsonObject();
			if (r.has("famille"))
				n.merge(r.get("famille").getAsString(), 1, Integer::sum);
		}
		JsonObject fo = p.has("familles") && p.get("familles").isJsonObject()
				? p.getAsJsonObject("familles") : new JsonObject();
		JsonArray out = new JsonArray();
		for (var en : n.entrySet()) {
			JsonObject f = new JsonObject();
			f.addProperty("nom", en.getKey());
			// A weight stored in the project's familles object is used as is; a family without one
			// shows 6.
			f.addProperty("poids", fo.has(en.getKey()) ? fo.get(en.getKey()).getAsInt() : 6);
			f.addProperty("n", en.getValue());
			out.add(f);
		}
		return out;
	}

	/** Le projet converti en {@code DungeonTheme} (pour le générateur). */
	public static DungeonTheme theme(JsonObject p, String seal) {
		// pid is the folder of every piece template through template(pid, id).
		String pid = p.get("id").getAsString();
		List<DungeonTheme.RoomDef> rooms = new ArrayList<>();
		List<DungeonTheme.DoorDesign> doors = new ArrayList<>();
		List<DungeonTheme.Prefab> prefabs = new ArrayList<>();
		Map<String, String> fam = new HashMap<>();
		Map<String, Integer> famW = new HashMap<>();
		// Stored family weights are clamped to at least 1 before they reach the theme.
		if (p.has("familles") && p.get("familles").isJsonObject())
			for (var en : p.getAsJsonObject("familles").entrySet())
				famW.put(en.getKey(), Math.max(1, en.getValue().getAsInt()));
		for (JsonElement e : p.getAsJsonArray("pieces")) {
			JsonObject r = e.getAsJsonObject();
			if (r.has("actif") && !r.get("actif").getAsBoolean())
				continue; // coupée à l'Atelier : jamais posée
			String cat = r.get("cat").getAsString();
			String id = r.get("id").getAsString();
			// RÔLE OPTIONNEL : celui que les réglages écartent ne naît
			// jamais, son template reste au projet.
			if ((cat.equals("boss") && !wantBoss(p))
					|| (cat.equals("tresor") && !wantTreasure(p)))
				continue;
			// Every kept piece needs a three-element size array, read as x, y, z.
			JsonArray size = r.getAsJsonArray("size");
			int sx = size.get(0).getAsInt(), sy = size.get(1).getAsInt(), sz = size.get(2).getAsInt();
			// Pieces without poids weigh 6, the same default familles shows for families.
			int weight = r.has("poids") ? r.get("poids").getAsInt() : 6;
			ResourceLocation tpl = template(pid, id);
			switch (cat) {
				case "porte" -> {
					JsonObject ps = r.getAsJsonObject("passage");
					// A door design reads its passage object: the first character of axe and the
					// a0, y0, w and h integers, plus the piece size and weight.
					doors.add(new DungeonTheme.DoorDesign(id, tpl, sx, sy, sz,
							ps.get("axe").getAsString().charAt(0),
							ps.get("a0").getAsInt(), ps.get("y0").getAsInt(),
							ps.get("w").getAsInt(), ps.get("h").getAsInt(), weight));
				}
				// The sol flag is false when absent.
				case "prefab" -> prefabs.add(new DungeonTheme.Prefab(id, tpl, sx, sy, sz, weight,
						r.has("sol") && r.get("sol").getAsBoolean()));
				default -> { // entrée / salle / boss / trésor / couloir
					List<DungeonTheme.Door> ds = new ArrayList<>();
					// ymin and ymax track only non-secret horizontal doors, so they keep their
					// sentinels when there are none.
					int ymin = Integer.MAX_VALUE, ymax = Integer.MIN_VALUE;
					boolean vertical = false;
					for (JsonElement de : r.getAsJsonArray("doors")) {
						JsonObject d = de.getAsJsonObject();
						int y = d.get("y").getAsInt();
						Direction sd = side(d.get("side").getAsString());
						// Une porte SECRÈTE n'entre pas dans le calcul des
						// hauteurs de porte.
						boolean secret = d.has("secret") && d.get("secret").getAsBoolean();
						if (sd.getAxis() == Direction.Axis.Y)
							vertical = true; // un puits est un ESCALIER
						else if (!secret) {
							ymin = Math.min(ymin, y);
							ymax = Math.max(ymax, y);
						}
						// Doors default to 3 wide and 4 high; level "surface" sets the boolean,
						// and any other or missing level leaves it false.
						ds.add(new DungeonTheme.Door(sd, d.get("pos").getAsInt(), y,
								d.has("level") && d.get("level").getAsString().equals("surface"),
								d.has("w") ? d.get("w").getAsInt() : 3,
								d.has("h") ? d.get("h").getAsInt() : 4,
								secret));
					}
					// Une pièce sans porte ordinaire (aucune, ou toutes
					// secrètes) ne raccorde rien : on l'ignore.
					if (ds.stream().allMatch(DungeonTheme.Door::secret))
						continue;
					// Le RÔLE se déduit de la catégorie (et des portes pour un couloir).
					String kind = switch (cat) {
						// Couloir example: doors at y 0 and y 0 give corridor; doors at y 0 and y
						// 4, or any up or down door, give stairs; with only vertical doors ymax
						// stays below ymin and the vertical flag alone decides.
						case "entree" -> "entrance";
						case "boss" -> "boss";
						case "tresor" -> "treasure";
						// un raccord en hauteur ou vertical = un ESCALIER
						case "couloir" -> (ymax <= ymin && !vertical) ? "corridor" : "stairs";
						default -> "room"; // salle ordinaire
					};
					// A missing obligatoire means the room is not required.
					boolean must = r.has("obligatoire") && r.get("obligatoire").getAsBoolean();
					// Only salle and couloir pieces join a family; a famille on any other category
					// is ignored here.
					if (r.has("famille") && (cat.equals("salle") || cat.equals("couloir")))
						fam.put(id, r.get("famille").getAsString());
					// Per-room arrays are cut or zero-padded by ints to fixed widths: chests 3,
					// mobs 4, barrels 3, evenements 5.
					rooms.add(new DungeonTheme.RoomDef(id, r.get("nom").getAsString(),
							kind, weight, sx, sy, sz, false,
							ds,
							must, true,
							ints(r, "chests", 3), ints(r, "mobs", 4), tpl,
							ints(r, "barrels", 3),
							// réglages propres à la salle, s'il y en a
							r.has("reglages") && r.get("reglages").isJsonObject()
									? settings(r.getAsJsonObject("reglages")) : null,
							ints(r, "evenements", 5)));
				}
			}
		}
		// Project themes carry empty props and replaced lists; the project's reglages feed the
		// Extra settings, so a project without reglages gets null settings through settings(null).
		return new DungeonTheme(p.get("theme").getAsString(), p.get("nom").getAsString(), seal,
				rooms, List.of(), List.of(), new DungeonTheme.Extra(pid, doors, prefabs,
						settings(p.getAsJsonObject("reglages")), fam, famW));
	}

	/**
	 * Each inner array is copied into an int[n]; extra values are dropped and missing ones stay 0,
	 * e.g. n 3 with [5] gives {5, 0, 0}. An absent key gives an empty list.
	 */
	private static List<int[]> ints(JsonObject r, String k, int n) {
		List<int[]> out = new ArrayList<>();
		if (!r.has(k))
			return out;
		for (JsonElement e : r.getAsJsonArray(k)) {
			JsonArray a = e.getAsJsonArray();
			int[] v = new int[n];
			for (int i = 0; i < n && i < a.size(); i++)
				v[i] = a.get(i).getAsInt();
			out.add(v);
		}
		return out;
	}

	/**
	 * Single-letter side codes; anything unrecognised becomes NORTH.
	 */
	static Direction side(String s) {
		return switch (s) {
			case "n" -> Direction.NORTH;
			case "s" -> Direction.SOUTH;
			case "e" -> Direction.EAST;
			case "w" -> Direction.WEST;
			case "u" -> Direction.UP;
			case "d" -> Direction.DOWN;
			default -> Direction.NORTH;
		};
	}

	/**
	 * Inverse of side; DOWN and any other direction map to "d".
	 */
	static String sideKey(Direction d) {
		return switch (d) {
			case NORTH -> "n";
			case SOUTH -> "s";
			case EAST -> "e";
			case WEST -> "w";
			case UP -> "u";
			default -> "d";
		};
	}

	/** Résumé pour la liste de l'UI (compteurs par catégorie). */
	public static JsonObject summary(JsonObject p) {
		// Compact view for the list UI: identity fields, both flags, per-category counts and the
		// publication checklist.
		JsonObject o = new JsonObject();
		o.addProperty("id", p.get("id").getAsString());
		o.addProperty("nom", p.get("nom").getAsString());
		o.addProperty("theme", p.get("theme").getAsString());
		o.addProperty("publie", p.has("publie") && p.get("publie").getAsBoolean());
		o.addProperty("origine", origine(p));
		JsonObject n = new JsonObject();
		// Every category starts at 0 so the UI always sees all keys; inactive pieces are counted
		// too, while categories outside CATS are not.
		for (String c : CATS)
			n.addProperty(c, 0);
		for (JsonElement e : p.getAsJsonArray("pieces")) {
			String c = e.getAsJsonObject().get("cat").getAsString();
			if (n.has(c))
				n.addProperty(c, n.get(c).getAsInt() + 1);
		}
		o.add("n", n);
		JsonArray miss = new JsonArray();
		// missing picks the checklist from the project's own origine value.
		for (String m : missing(p))
			miss.add(m);
		o.add("manque", miss);
		return o;
	}

	static String lower(String s) {
		return s.toLowerCase(Locale.ROOT);
	}
}
