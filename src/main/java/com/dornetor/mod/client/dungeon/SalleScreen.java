/*
 * Shows what a captured dungeon piece contains, lets the player name it and set its rarity, its
 * always-present flag, its family and its own monster and loot settings, then sends everything as
 * a save message. The constructor turns the incoming JSON into problem lines, coloured notes and
 * prefilled values. init sizes the panel from the wrapped text and places the edit boxes. render
 * redraws the panel and rebuilds the list of clickable zones every frame. mouseClicked runs the
 * zone under the cursor, so a click always acts on what was last drawn.
 */
package com.dornetor.mod.client.dungeon;

import com.dornetor.mod.client.kit.KitGui;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;

/**
 * L'écran où le bâton range une pièce dans le donjon : on y voit ce qu'elle
 * contient et ce qu'il y a à corriger, puis on lui donne un nom, une rareté,
 * une famille et, pour une salle, ses propres réglages de monstres et de butin.
 */
public final class SalleScreen extends Screen {

	/**
	 * ARGB colours with full alpha, used for problems, warnings and good news.
	 */
	private static final int RED = 0xFFE0645A, YELLOW = 0xFFF0C050, GREEN = 0xFF8CD05A;

	/**
	 * Holds at least "cat" and "problems", which the constructor reads unconditionally; every
	 * other key is checked with has() or read only on branches where it is expected.
	 */
	private final com.google.gson.JsonObject info;
	private final String cat;
	/**
	 * Any entry here disables saving; render and init show only the first three.
	 */
	private final java.util.List<String> problems = new java.util.ArrayList<>();
	/** Constats sans rouge : pièce ouverte, forme libre, trappe du plafond, pièce déjà rangée ou reconnue. */
	private final java.util.List<String[]> notes = new java.util.ArrayList<>();

	private EditBox name;
	/**
	 * Piece rarity, kept between 1 and 20 by the − and + zones; an existing piece without "poids"
	 * also falls back to 6.
	 */
	private int weight = 6;
	private boolean must;
	private String fam = "";
	/**
	 * Weight shared by every piece of the family, sent as "famillePoids".
	 */
	private int famPoids = 6;
	private EditBox famBox;
	/**
	 * Set in init and reused by render so the drawn family row lines up with famBox.
	 */
	private int famY;
	private String prefill = "";
	/**
	 * Null means the piece uses the dungeon's settings; the ReglagesScreen callback replaces it.
	 */
	private com.google.gson.JsonObject own;
	/**
	 * room is true for every category except "porte" and "prefab"; hasProjet is false until a
	 * dungeon has been chosen.
	 */
	private final boolean hasProjet, room;
	/**
	 * Panel origin and size, inner margin, and the top of the name box, all recomputed by init.
	 */
	private int px, py, pw, ph, in, nameY;
	/**
	 * Scale passed to every KitGui helper, so header height and inset stay consistent.
	 */
	private final float k = 0.22f;
	/**
	 * Parallel to zoneActs: index i of both lists describes one clickable rectangle.
	 */
	private final java.util.List<int[]> zoneRects = new java.util.ArrayList<>();
	private final java.util.List<Runnable> zoneActs = new java.util.ArrayList<>();

	public SalleScreen(com.google.gson.JsonObject info) {
		super(Component.literal("Pièce de donjon"));
		this.info = info;
		cat = info.get("cat").getAsString();
		// Every category other than door and prefab counts as a room, which enables the door and
		// content summary, the open-shape notes and the own-settings button.
		room = !cat.equals("porte") && !cat.equals("prefab");
		hasProjet = info.has("projet");
		for (var e : info.getAsJsonArray("problems")) problems.add(e.getAsString());
		if (room) {
			if (info.has("trou"))
				notes.add(new String[] {"Pas fermée : le dehors entre vers " + info.get("trou").getAsString()
						+ " → copiée en boîte pleine", "y"});
			else if (info.has("dehors") && info.get("dehors").getAsInt() > 0)
				notes.add(new String[] {"Forme libre : " + info.get("dehors").getAsInt()
						+ " cases du dehors laissées au terrain", "g"});
			// La trappe du plafond : dit si quelque chose sous le trou permet de remonter.
			if (info.has("montees")) for (var e : info.getAsJsonArray("montees"))
				notes.add(e.getAsBoolean()
						? new String[] {"Trappe du plafond : l'échelle / l'escalier sous le trou sera prolongé à travers ton plafond et le sol d'en haut", "g"}
						: new String[] {"Trappe du plafond : rien pour monter juste dessous (échelle, ou dernière marche d'escalier sous le trou) : on pourra descendre, pas remonter", "y"});
		}
		// Values of a piece already stored in the dungeon take precedence over the gallery guess.
		if (info.has("existant")) {
			var ex = info.getAsJsonObject("existant");
			prefill = ex.get("nom").getAsString();
			weight = ex.has("poids") ? ex.get("poids").getAsInt() : 6;
			must = ex.has("obligatoire") && ex.get("obligatoire").getAsBoolean();
			if (ex.has("famille")) fam = ex.get("famille").getAsString();
			// Settings are taken only when they are a JSON object, so own stays null otherwise.
			if (ex.has("reglages") && ex.get("reglages").isJsonObject()) own = ex.getAsJsonObject("reglages");
			notes.add(new String[] {"Déjà dans le donjon (« " + prefill + " ») : elle sera mise à jour", "o"});
		} else if (info.has("devine")) {
			// Nom reconnu par la galerie : proposé, et modifiable ici.
			prefill = info.get("devine").getAsString();
			notes.add(new String[] {"Reconnue (galerie) : « " + prefill + " »", "o"});
		}
		// The family weight starts from the family's current weight if it already exists,
		// otherwise from the piece weight; for example, a family listed with poids 9 gives 9, and
		// a blank family gives weight.
		famPoids = famWeight(fam, weight);
	}

	/** Cette catégorie se range-t-elle dans une famille (salle / couloir) ? */
	private boolean fams() {
		return "salle".equals(cat) || "couloir".equals(cat);
	}

	/** Le poids de la famille dans le donjon (défaut si elle n'y est pas encore). */
	private int famWeight(String f, int def) {
		// The comparison trims the typed name and ignores case, so " crypte" finds "Crypte".
		if (f == null || f.isBlank() || !info.has("familles")) return def;
		for (var e : info.getAsJsonArray("familles")) {
			var o = e.getAsJsonObject();
			if (o.get("nom").getAsString().equalsIgnoreCase(f.trim())) return o.get("poids").getAsInt();
		}
		return def;
	}

	/** Choisir parmi les familles du donjon. */
	private void pickFamily() {
		// The first entry has an empty id, which the callback stores as "no family".
		java.util.List<PickerScreen.Entry> list = new java.util.ArrayList<>();
		list.add(new PickerScreen.Entry("", "Aucune (salle seule)", ItemStack.EMPTY));
		for (var e : info.getAsJsonArray("familles")) {
			var f = e.getAsJsonObject();
			int n = f.get("n").getAsInt();
			list.add(new PickerScreen.Entry(f.get("nom").getAsString(),
					f.get("nom").getAsString() + " (" + n + " pièce" + (n > 1 ? "s" : "") + ")",
					ItemStack.EMPTY));
		}
		// The current famPoids is passed as the default, so choosing a family that is not yet in
		// the dungeon keeps the value already set; famBox is updated so the field matches the
		// choice.
		minecraft.setScreen(new PickerScreen(this, "Famille de variantes", list, id -> {
			fam = id;
			famPoids = famWeight(id, famPoids);
			if (famBox != null) famBox.setValue(id);
		}));
	}

	private String catLabel() {
		return PiecesScreen.catLabel(cat);
	}

	@Override
	public boolean isPauseScreen() {
		// The game keeps running behind this screen.
		return false;
	}

	/**
	 * Left empty because render draws its own translucent overlay.
	 */
	@Override
	public void renderBackground(GuiGraphics g, int mx, int my, float pt) {
	}

	@Override
	protected void init() {
		in = KitGui.inset(k) + 6;
		// The panel is at most 330 wide and keeps 8 px free on each side on narrow windows.
		pw = Math.min(width - 16, 330);
		int tw = pw - 2 * in;
		// The three fixed summary rows; every case in render draws exactly three before the notes.
		int lines = 3;
		for (var n : notes) lines += font.split(Component.literal(n[0]), tw).size();
		if (problems.isEmpty()) lines++;
		for (int i = 0; i < Math.min(3, problems.size()); i++)
			lines += font.split(Component.literal("✖ " + problems.get(i)), tw).size();
		// Rows from top to bottom: header, text at 11 px each, name label and box, the rarity row,
		// the settings button for rooms, and three rows for halls and corridors (always-present,
		// family choice, family weight), then the bottom buttons and inset.
		ph = KitGui.headerH(k) + 8 + lines * 11 + 6 + 12 + 16 + 8 + 22
				+ (room ? 22 : 0)
				+ ((!"salle".equals(cat) && !"couloir".equals(cat)) ? 0 : 66)
				+ 8 + 22 + KitGui.inset(k) + 6;
		px = (width - pw) / 2;
		// Clamped at 4 so a panel taller than the window starts on screen instead of above it.
		py = Math.max(4, (height - ph) / 2);
		// render places the "Nom" label 12 px above this and its controls below, so both methods
		// must agree on this sum.
		nameY = py + KitGui.headerH(k) + 8 + lines * 11 + 6 + 12;
		// Garde le nom déjà tapé quand l'écran est réinitialisé.
		String keep = name == null ? prefill : name.getValue();
		name = new EditBox(font, px + in, nameY, pw - 2 * in, 16, Component.literal("Nom de la pièce"));
		name.setMaxLength(40);
		name.setValue(keep);
		name.setHint(Component.literal(
						cat.equals("prefab") ? "ex. Tas d'ossements"
								: cat.equals("porte") ? "ex. Herse rouillée" : "ex. Bibliothèque hantée")
				.withStyle(s -> s.withColor(0x707070)));
		// The box is always created because render and save read it, but it is shown only when a
		// dungeon exists.
		if (hasProjet) {
			addRenderableWidget(name);
			setInitialFocus(name);
		}
		// Champ de la famille, pour les salles et les couloirs.
		if (hasProjet && fams()) {
			// The name box (16), gap (8), rarity row (22) and always-present row (22) come before
			// the family row.
			famY = nameY + 16 + 8 + 22 + 22;
			// Leaves 52 px on the left for the "Famille" label and 72 px on the right for the 68
			// px "Choisir" button.
			famBox = new EditBox(font, px + in + 52, famY + 1, pw - 2 * in - 52 - 72, 16,
					Component.literal("Famille"));
			famBox.setMaxLength(24);
			famBox.setValue(fam);
			famBox.setHint(Component.literal("aucune (salle seule)").withStyle(s -> s.withColor(0x707070)));
			// Typing updates fam and picks up the weight of a matching existing family
			// immediately.
			famBox.setResponder(v -> {
				fam = v;
				famPoids = famWeight(v, famPoids);
			});
			addRenderableWidget(famBox);
		}
	}

	/**
	 * Registers an action for the current frame; render calls this right after drawing each
	 * button.
	 */
	private void zone(int x, int y, int w, int h, Runnable act) {
		zoneRects.add(new int[] {x, y, w, h});
		zoneActs.add(act);
	}

	private boolean hov(int x, int y, int w, int h, int mx, int my) {
		return mx >= x && mx < x + w && my >= y && my < y + h;
	}

	private void line(GuiGraphics g, String s, int x, int y, int w, int col) {
		// Long text is cut to the width, not wrapped, so each call uses exactly one line.
		g.drawString(font, font.plainSubstrByWidth(s, w), x, y, col, false);
	}

	@Override
	public void render(GuiGraphics g, int mx, int my, float pt) {
		// Cleared first so stale rectangles from the previous layout can never be clicked.
		zoneRects.clear();
		zoneActs.clear();
		g.fill(0, 0, width, height, 0x88000000);
		String sub = hasProjet ? info.getAsJsonObject("projet").get("nom").getAsString() : "Aucun donjon choisi";
		KitGui.panel(g, font, px, py, pw, ph, k, catLabel().toUpperCase(java.util.Locale.ROOT), sub);
		int x = px + in, w = pw - 2 * in;
		int y = py + KitGui.headerH(k) + 8;
		final int cream = 0xFFF3E6CF;

		if (!hasProjet) {
			for (FormattedCharSequence l : font.split(Component.literal(
					"Le bâton ne sait pas dans quel donjon ranger cette pièce : choisis ou crée d'abord un donjon."), w)) {
				g.drawString(font, l, x, y, YELLOW, false);
				y += 10;
			}
			y += 8;
			g.flush();
			KitGui.button(g, font, x, y, w, 20, "Choisir ou créer un donjon", 1, hov(x, y, w, 20, mx, my), false);
			// Asks the server for the dungeon list and opens the project screen to receive it.
			zone(x, y, w, 20, () -> {
				com.dornetor.mod.client.story.StoryClient.send("donjon.projets", new com.google.gson.JsonObject());
				minecraft.setScreen(new ProjetsScreen());
			});
			// Returning here skips super.render, which has no widgets to draw anyway because the
			// name box was not added.
			return;
		}
		line(g, "Taille : " + info.get("size").getAsString(), x, y, w, cream);
		y += 11;
		if (room) {
			StringBuilder ds = new StringBuilder();
			// The door sizes are joined with commas; the brackets are omitted when there are none.
			for (var e : info.getAsJsonArray("doorSizes")) ds.append(ds.isEmpty() ? "" : ", ").append(e.getAsString());
			line(g, "Portes " + info.get("doors").getAsInt() + (ds.isEmpty() ? "" : " (" + ds + ")"), x, y, w, cream);
			y += 11;
			// Ore veins are optional and count as 0; elite, boss and ore counts appear only when
			// above zero.
			int mobs = info.get("mobs").getAsInt(), el = info.get("elites").getAsInt(),
					boss = info.get("boss").getAsInt(), ores = info.has("minerais") ? info.get("minerais").getAsInt() : 0;
			line(g, "Coffres " + info.get("chests").getAsInt() + " · tonneaux " + info.get("barrels").getAsInt()
					+ " · monstres " + mobs + (el > 0 ? " · élites " + el : "") + (boss > 0 ? " · boss " + boss : "")
					+ (ores > 0 ? " · filons " + ores : ""), x, y, w, cream);
		} else if (cat.equals("porte")) {
			line(g, "Passage : " + (info.has("passage") ? info.get("passage").getAsString() : "?")
					+ " (raccorde les portes de cette taille)", x, y, w, cream);
			y += 11;
			line(g, "Posée à travers les deux murs, au hasard parmi les portes de la taille", x, y, w, 0xFFA0A8B8);
		} else {
			line(g, "Posé au hasard au sol des salles, jamais devant une porte", x, y, w, cream);
			y += 11;
			line(g, "Seuls ses blocs sont copiés (pas l'air autour)", x, y, w, 0xFFA0A8B8);
		}
		y += 11;
		// n[1] holds a colour code: "y" for a warning, "g" for good, "o" for an existing or
		// recognised piece, anything else grey.
		for (var n : notes) {
			int col = switch (n[1]) {
				case "y" -> YELLOW;
				case "g" -> GREEN;
				case "o" -> 0xFFFFD98A;
				default -> 0xFFA0A8B8;
			};
			for (FormattedCharSequence l : font.split(Component.literal(n[0]), w)) {
				g.drawString(font, l, x, y, col, false);
				y += 11;
			}
		}
		// Rappel du rôle de la catégorie quand il n'y a rien à corriger.
		if (problems.isEmpty()) {
			String hint = switch (cat) {
				case "entree" -> "Sa porte la plus haute donne sur le dehors, l'autre descend vers le donjon";
				case "couloir" -> "Portes à des hauteurs différentes : c'est un escalier";
				case "boss" -> "Fin du donjon ; ses monstres à tuer ouvrent la salle";
				case "tresor" -> "Derrière le boss, grille ouverte à sa mort";
				default -> "";
			};
			if (!hint.isEmpty()) line(g, hint, x, y, w, 0xFFA0A8B8);
		}
		// The same limit of three as in init, so the computed height covers exactly what is drawn.
		for (int i = 0; i < Math.min(3, problems.size()); i++)
			for (FormattedCharSequence l : font.split(Component.literal("✖ " + problems.get(i)), w)) {
				g.drawString(font, l, x, y, RED, false);
				y += 11;
			}
		g.drawString(font, "Nom", x, nameY - 12, 0xFFF5BF7A, false);

		// Jumps to a fixed position below the name box rather than following the text, matching
		// init's layout.
		y = nameY + 16 + 8;
		g.flush();
		g.drawString(font, fam.isBlank() ? "Rareté (plus c'est haut, plus elle sort)" : "Rareté dans sa famille",
				x, y + 5, 0xFFA0A8B8, false);
		int bw = 22;
		// The − button sits at w−70, the value is centred at w−35 and + starts at w−22; for w =
		// 298 these are 228, 263 and 276.
		KitGui.button(g, font, x + w - 2 * bw - 26, y, bw, 18, "−", 0, hov(x + w - 2 * bw - 26, y, bw, 18, mx, my), false);
		// Clamped to 1 at the low end and to 20 by the + zone.
		zone(x + w - 2 * bw - 26, y, bw, 18, () -> weight = Math.max(1, weight - 1));
		String n = String.valueOf(weight);
		g.drawString(font, n, x + w - bw - 13 - font.width(n) / 2, y + 5, cream, false);
		KitGui.button(g, font, x + w - bw, y, bw, 18, "+", 0, hov(x + w - bw, y, bw, 18, mx, my), false);
		zone(x + w - bw, y, bw, 18, () -> weight = Math.min(20, weight + 1));
		y += 22;

		// The always-present toggle exists only for halls and corridors, as the 66 px in init
		// assumes.
		if ("salle".equals(cat) || "couloir".equals(cat)) {
			String lm = must ? "Toujours présente : oui (une fois par donjon)"
					: "Toujours présente : non (tirée au hasard)";
			KitGui.button(g, font, x, y, w, 18, lm, must ? 1 : 0, hov(x, y, w, 18, mx, my), false);
			zone(x, y, w, 18, () -> must = !must);
			y += 22;
		}
		// La famille de variantes (salles et couloirs).
		if (fams()) {
			// y is reset to famY so the label and button line up with famBox, which init already
			// placed.
			y = famY;
			g.drawString(font, "Famille", x, y + 5, 0xFFA0A8B8, false);
			// With no families in the dungeon the button shows "(aucune)", never highlights and
			// gets no zone.
			boolean any = info.has("familles") && !info.getAsJsonArray("familles").isEmpty();
			KitGui.button(g, font, x + w - 68, y, 68, 18, any ? "Choisir" : "(aucune)", 0,
					any && hov(x + w - 68, y, 68, 18, mx, my), false);
			if (any) zone(x + w - 68, y, 68, 18, this::pickFamily);
			y += 22;
			if (fam.isBlank()) {
				g.drawString(font, "Sans famille : tirée seule", x, y + 5, 0xFFA0A8B8, false);
			} else {
				// Sa rareté est celle de la famille, partagée par ses pièces.
				g.drawString(font, "Rareté de la famille (partagée)", x, y + 5, 0xFFA0A8B8, false);
				int fb = 22;
				KitGui.button(g, font, x + w - 2 * fb - 26, y, fb, 18, "−", 0, hov(x + w - 2 * fb - 26, y, fb, 18, mx, my), false);
				zone(x + w - 2 * fb - 26, y, fb, 18, () -> famPoids = Math.max(1, famPoids - 1));
				String fs = String.valueOf(famPoids);
				g.drawString(font, fs, x + w - fb - 13 - font.width(fs) / 2, y + 5, cream, false);
				KitGui.button(g, font, x + w - fb, y, fb, 18, "+", 0, hov(x + w - fb, y, fb, 18, mx, my), false);
				zone(x + w - fb, y, fb, 18, () -> famPoids = Math.min(20, famPoids + 1));
			}
			// This advance is counted in init's 66 px whether or not the weight buttons are shown.
			y += 22;
		}

		if (room) {
			// Sans réglages propres, la pièce reprend ceux du donjon.
			String lab = "Monstres et butin : " + (own == null ? "comme le donjon" : "propres à la pièce");
			KitGui.button(g, font, x, y, w, 18, lab, own == null ? 0 : 1, hov(x, y, w, 18, mx, my), false);
			// The settings screen gets the piece name, or the category label if the name is blank,
			// plus the dungeon defaults and the tables; its result is stored in own.
			zone(x, y, w, 18, () -> minecraft.setScreen(ReglagesScreen.forPiece(this,
					name.getValue().isBlank() ? catLabel() : name.getValue(),
					info.getAsJsonObject("reglagesProjet"),
					own, info.getAsJsonArray("tables"), res -> own = res)));
			y += 22;
		}

		y += 8;
		int half = (w - 8) / 2;
		// Saving requires no problems and a non-blank name; otherwise the button explains what is
		// missing and has no zone.
		boolean ok = problems.isEmpty() && !name.getValue().isBlank();
		KitGui.button(g, font, x, y, half, 20, "Annuler", 0, hov(x, y, half, 20, mx, my), false);
		zone(x, y, half, 20, this::onClose);
		String go = info.has("existant") ? "Mettre à jour" : "Ranger dans « " + catLabel() + " »";
		KitGui.button(g, font, x + half + 8, y, half, 20, ok ? go : problems.isEmpty() ? "Donne-lui un nom" : "À corriger",
				ok ? 1 : 0, ok && hov(x + half + 8, y, half, 20, mx, my), false);
		if (ok) zone(x + half + 8, y, half, 20, this::save);
		// Drawn last so the edit boxes appear over the panel.
		super.render(g, mx, my, pt);
	}

	/**
	 * Sends the piece position, dungeon id, category, trimmed name, rarity and always-present flag
	 * under the "donjon.salle.enregistrer" key.
	 */
	private void save() {
		com.google.gson.JsonObject o = new com.google.gson.JsonObject();
		o.addProperty("x", info.get("x").getAsInt());
		o.addProperty("y", info.get("y").getAsInt());
		o.addProperty("z", info.get("z").getAsInt());
		o.addProperty("projet", info.getAsJsonObject("projet").get("id").getAsString());
		o.addProperty("cat", cat);
		o.addProperty("nom", name.getValue().trim());
		o.addProperty("poids", weight);
		o.addProperty("obligatoire", must);
		// Family fields are sent only for halls and corridors; a blank family is sent as an empty
		// string.
		if (fams()) {
			o.addProperty("famille", fam.trim());
			o.addProperty("famillePoids", famPoids);
		}
		// Own settings are sent only for rooms that have them, so the others keep the dungeon's
		// settings.
		if (room && own != null) o.add("reglages", own);
		com.dornetor.mod.client.story.StoryClient.send("donjon.salle.enregistrer", o);
		com.dornetor.mod.client.FoxSounds.play("ui.dialogue_choice");
		onClose();
	}

	@Override
	public boolean mouseClicked(double mx, double my, int b) {
		// Only the left button is handled, scanning from the last zone registered so the one drawn
		// on top wins where zones overlap.
		if (b == 0) for (int i = zoneRects.size() - 1; i >= 0; i--) {
			int[] z = zoneRects.get(i);
			if (mx >= z[0] && mx < z[0] + z[2] && my >= z[1] && my < z[1] + z[3]) {
				zoneActs.get(i).run();
				return true;
			}
		}
		// Clicks outside every zone reach the widgets, such as the edit boxes.
		return super.mouseClicked(mx, my, b);
	}
}
