/*
 * Builds a declarative editor form: each builder method appends a Row, stamped with the current
 * push/pop depth, to a list that the Host lays out vertically. For each row the Host can ask for
 * its height, call build to place vanilla widgets through Host.add, call draw for native
 * decorations under them, and call click for clicks on empty row space. Fields read and write
 * their value through a getter/setter pair or a JsonObject key, using the static str/num/bool
 * helpers. Every edit calls markDirty, and choice widgets also call rebuild so the new widgets
 * show the new state. StyledButton paints each Btn in the colours of its style.
 */
package com.dornetor.mod.client.story.editor;

import com.dornetor.mod.client.screen.widget.CustomButton;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.MultiLineEditBox;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.narration.NarratableEntry;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

/**
 * Moteur de formulaire déclaratif + widgets custom.
 * <p>
 * Les éditeurs décrivent leurs champs comme une liste de lignes (section, texte,
 * nombre, bascule, choix, liste de cartes…) ; ce moteur les place à la verticale,
 * les dessine en natif Minecraft et les construit en widgets vanilla.
 */
public final class EditorForm {

	// Palette
	public static final int COL_GOLD = -671878;
	public static final int COL_GOLD_BRIGHT = -9846;
	public static final int COL_TEXT = -1644049;
	public static final int COL_DIM = -6248264;
	public static final int COL_FAINT = -10722448;
	public static final int INDENT = 14;

	private final Host host;
	/**
	 * Package-visible so code in this package can read the rows directly; rows() returns this same
	 * list, not a copy.
	 */
	final List<Row> rows = new ArrayList<>();
	/**
	 * Current nesting depth copied into each new row by add; push raises it and pop lowers it,
	 * never below zero.
	 */
	private int indent;

	/** L'éditeur-hôte implémente ceci. */
	public interface Host {
		<T extends GuiEventListener & Renderable & NarratableEntry> T add(T w);

		Font font();

		/** Recrée la liste des widgets. */
		void rebuild();

		/** Marque le contenu comme modifié. */
		void markDirty();

		/** Ouvre le sélecteur générique (popup liste filtrable). */
		void openPicker(String title, List<Option> options, Consumer<String> onPick);

		boolean collapsed(String key);

		void toggleCollapsed(String key);
	}

	/** Une option de sélecteur (id JSON + libellé + description optionnelle). */
	public record Option(String id, String label, String sub) {
		public static Option of(String id, String label) { return new Option(id, label, ""); }
	}

	/** Un bouton de carte/barre d'actions. */
	public record Btn(String label, Runnable action, int style) {
		public static final int NORMAL = 0;
		public static final int PRIMARY = 1;
		public static final int DANGER = 2;

		public static Btn of(String label, Runnable action) { return new Btn(label, action, NORMAL); }

		public static Btn primary(String label, Runnable action) { return new Btn(label, action, PRIMARY); }

		public static Btn danger(String label, Runnable action) { return new Btn(label, action, DANGER); }
	}

	/**
	 * Brique du formulaire : sait se mesurer, se construire (widgets) et se dessiner
	 * (natif).
	 */
	public abstract static class Row {
		/**
		 * Depth captured when the row was added; the row does not apply it itself.
		 */
		int indent;

		/**
		 * Vertical space in pixels for the given width, used to stack rows; draw and build must
		 * stay inside it.
		 */
		abstract int height(Font font, int availableWidth);

		void build(Host h, int x, int y, int w) {}

		void draw(GuiGraphics g, Font font, int x, int y, int w, int mx, int my) {}

		/**
		 * Returns true when the click was consumed; the default consumes nothing.
		 */
		boolean click(Host h, int x, int y, int w, double mx, double my) { return false; }
	}

	public EditorForm(Host host) {
		this.host = host;
	}

	/** Les lignes du formulaire (avec leur indentation). */
	public List<Row> rows() {
		return rows;
	}

	public Host host() {
		return host;
	}

	public void push() {
		indent++;
	}

	public void pop() {
		indent = Math.max(0, indent - 1);
	}

	private <R extends Row> R add(R r) {
		r.indent = indent;
		rows.add(r);
		return r;
	}

	/** Largeur de la colonne des libellés. */
	static int labelW(int w) { return Math.min(150, Math.max(90, (int) (w * 0.30f))); }

	// --- Lignes -----------------------------------------------------------------

	/** Titre de groupe doré. */
	public void section(String title) {
		add(new Row() {
			@Override
			int height(Font f, int w) { return 26; }

			@Override
			void draw(GuiGraphics g, Font f, int x, int y, int w, int mx, int my) {
				// The scale is applied inside a pushed pose, so it only affects the title and is
				// undone by popPose before the underline is filled.
				g.pose().pushPose();
				float s = 1.15f;
				g.pose().translate(x, y + 8, 0);
				g.pose().scale(s, s, 1);
				g.drawString(f, title, 0, 0, COL_GOLD_BRIGHT, true);
				g.pose().popPose();
				// One-pixel rule at y+22, inside the 26-pixel height.
				g.fill(x, y + 22, x + w, y + 23, 1358282618);
			}
		});
	}

	public void note(String text) { note(text, COL_DIM); }

	/** Ligne d'aide grisée (peut tenir sur plusieurs lignes). */
	public void note(String text, int color) {
		add(new Row() {
			@Override
			int height(Font f, int w) {
				// Wraps at the full width given: three wrapped lines give 3*10+4 = 34 pixels,
				// matching the 10-pixel step used in draw.
				return f.split(Component.literal(text), w).size() * 10 + 4;
			}

			@Override
			void draw(GuiGraphics g, Font f, int x, int y, int w, int mx, int my) {
				int ly = y + 2;
				for (var l : f.split(Component.literal(text), w)) {
					g.drawString(f, l, x, ly, color, false);
					ly += 10;
				}
			}
		});
	}

	/**
	 * Empty row that only takes h pixels of height.
	 */
	public void spacer(int h) { add(new Row() { @Override int height(Font f, int w) { return h; } }); }

	/** En-tête de carte de liste : étiquette + boutons d'action + repliage. */
	public void card(String key, String title, String subtitle, Btn... actions) {
		add(new Row() {
			@Override
			int height(Font f, int w) { return 22; }

			@Override
			void draw(GuiGraphics g, Font f, int x, int y, int w, int mx, int my) {
				g.fill(x, y + 1, x + w, y + 21, 1089847162);
				g.fill(x, y + 1, x + 2, y + 21, COL_GOLD);
				// A null key means no folding, so there is no arrow and click does nothing; the
				// collapsed state comes from the form's own host.
				boolean col = key != null && host.collapsed(key);
				String arrow = key == null ? "" : (col ? "+ " : "– ");
				String t = arrow + title;
				// Le titre s'arrête AVANT les boutons : les couloirs ne se chevauchent jamais.
				int btnW = actionsWidth(f);
				int maxT = w - btnW - 12;
				g.drawString(f, f.plainSubstrByWidth(t, maxT), x + 6, y + 7, COL_GOLD_BRIGHT, false);
				if (!subtitle.isBlank()) {
					int tw = f.width(f.plainSubstrByWidth(t, maxT));
					// The subtitle gets whatever width the truncated title leaves, floored at
					// zero, so a long title hides it completely.
					String sub = f.plainSubstrByWidth("  " + subtitle, Math.max(0, maxT - tw));
					g.drawString(f, sub, x + 6 + tw, y + 7, COL_DIM, false);
				}
			}

			int actionsWidth(Font f) {
				int total = 0;
				// Each button is its label width plus 10 of padding plus a 3-pixel gap, the same
				// sizes build uses, so this is the width of the button lane.
				for (var b : actions) total += f.width(b.label()) + 10 + 3;
				return total;
			}

			@Override
			void build(Host h, int x, int y, int w) {
				// Buttons are laid out from the right edge, less a 3-pixel margin, in reverse
				// order, so the last action ends up rightmost and the array order reads left to
				// right.
				int bx = x + w - 3;
				for (int i = actions.length - 1; i >= 0; i--) {
					Btn b = actions[i];
					int bw = h.font().width(b.label()) + 10;
					bx -= bw;
					h.add(new StyledButton(bx, y + 3, bw, 16, b));
					bx -= 3;
				}
			}

			@Override
			boolean click(Host h, int x, int y, int w, double mx, double my) {
				// Only clicks left of the button lane, with 6 more pixels of margin, fold the
				// card; clicks over the buttons go to the buttons themselves.
				if (key == null || mx > x + w - actionsWidth(h.font()) - 6) return false;
				h.toggleCollapsed(key);
				// Rebuild is needed because folding changes which rows the editor produces.
				h.rebuild();
				return true;
			}
		});
	}

	// --- Champs de saisie (texte / zone / nombre) -----------------------------

	public void text(String label, Supplier<String> get, Consumer<String> set, String hint) {
		add(new Row() {
			@Override
			int height(Font f, int w) { return 22; }

			@Override
			void draw(GuiGraphics g, Font f, int x, int y, int w, int mx, int my) {
				drawLabel(g, f, label, x, y, w);
				int lw = labelW(w);
				CustomButton.slot(g, x + lw, y + 2, w - lw, 18, false);
			}

			@Override
			void build(Host h, int x, int y, int w) {
				int lw = labelW(w);
				// The box sits inside the slot drawn in draw, inset 5 pixels and borderless, so
				// the slot works as its frame.
				EditBox box = new EditBox(h.font(), x + lw + 5, y + 7, w - lw - 8, 12, Component.literal(label));
				box.setBordered(false);
				box.setMaxLength(4000);
				box.setTextColor(COL_TEXT);
				// A null value shows as empty text.
				box.setValue(get.get() == null ? "" : get.get());
				// Shows the start of long values instead of their end.
				box.moveCursorToStart(false);
				if (hint != null)
					box.setHint(Component.literal(hint)
							.withStyle(s -> s.withColor(0x5C6370)));
				// setValue runs before the responder is attached, so the initial fill does not
				// write back; later, only text that differs from the stored value calls the setter
				// and markDirty.
				box.setResponder(v -> {
					if (!v.equals(get.get())) {
						set.accept(v);
						h.markDirty();
					}
				});
				h.add(box);
			}
		});
	}

	/** Version JSON directe (clé d'une string). */
	public void text(String label, JsonObject o, String key, String hint) {
		// Reads the key as a string, or empty when it is absent or not a primitive; any edit
		// stores a string property.
		text(label, () -> str(o, key), v -> o.addProperty(key, v), hint);
	}

	/** Zone de texte multiligne. */
	public void area(String label, Supplier<String> get, Consumer<String> set, int lines) {
		add(new Row() {
			@Override
			int height(Font f, int w) { return 14 + lines * 9 + 10; }

			@Override
			void draw(GuiGraphics g, Font f, int x, int y, int w, int mx, int my) {
				g.drawString(f, label, x, y + 2, COL_DIM, false);
			}

			@Override
			void build(Host h, int x, int y, int w) {
				MultiLineEditBox box = new MultiLineEditBox(h.font(), x, y + 13, w, lines * 9 + 8,
						Component.literal("…"), Component.literal(label));
				box.setCharacterLimit(8000);
				box.setValue(get.get() == null ? "" : get.get());
				box.setValueListener(v -> {
					if (!v.equals(get.get())) {
						set.accept(v);
						h.markDirty();
					}
				});
				h.add(box);
			}
		});
	}

	public void area(String label, JsonObject o, String key, int lines) {
		area(label, () -> str(o, key), v -> o.addProperty(key, v), lines);
	}

	public void number(String label, Supplier<Double> get, Consumer<Double> set, boolean integer) {
		add(new Row() {
			@Override
			int height(Font f, int w) { return 22; }

			@Override
			void draw(GuiGraphics g, Font f, int x, int y, int w, int mx, int my) {
				drawLabel(g, f, label, x, y, w);
				int lw = labelW(w);
				// The number slot is at most 120 pixels wide, however wide the row is.
				CustomButton.slot(g, x + lw, y + 2, Math.min(120, w - lw), 18, false);
			}

			@Override
			void build(Host h, int x, int y, int w) {
				int lw = labelW(w);
				EditBox box = new EditBox(h.font(), x + lw + 5, y + 7, Math.min(120, w - lw) - 8, 12,
						Component.literal(label));
				box.setBordered(false);
				box.setTextColor(COL_TEXT);
				// Allows up to nine digits with an optional minus sign; for decimals, up to three
				// places after a point. A bare "" or "-" is allowed so the user can type from
				// scratch.
				box.setFilter(s -> s.isEmpty() || s.equals("-")
						|| s.matches(integer ? "-?\\d{0,9}" : "-?\\d{0,9}(\\.\\d{0,3})?"));
				// A null value leaves the box empty.
				Double v0 = get.get();
				box.setValue(v0 == null ? "" : fmt(v0, integer));
				box.setResponder(v -> {
					try {
						// An empty box or a lone minus keeps the stored value unchanged.
						if (v.isEmpty() || v.equals("-")) return;
						set.accept(Double.parseDouble(v));
						h.markDirty();
					} catch (NumberFormatException ignored) {
						/* en cours de frappe */ }
				});
				h.add(box);
			}
		});
	}

	/** Version JSON directe (clé d'un number, défaut si absent). */
	public void number(String label, JsonObject o, String key, double def, boolean integer) {
		number(label, () -> num(o, key, def),
				v -> {
					// For integer fields the double is rounded to a long before storing: typing
					// 2.5 stores 3.
					if (integer) o.addProperty(key, Math.round(v));
					else o.addProperty(key, v);
				}, integer);
	}

	// --- Champs à choix --------------------------------------------------------

	/** Bascule Oui/Non. */
	public void toggle(String label, BooleanSupplier get, Consumer<Boolean> set) {
		add(new Row() {
			@Override
			int height(Font f, int w) { return 22; }

			@Override
			void draw(GuiGraphics g, Font f, int x, int y, int w, int mx, int my) {
				drawLabel(g, f, label, x, y, w);
			}

			@Override
			void build(Host h, int x, int y, int w) {
				int lw = labelW(w);
				// The state is read when the widgets are built, so the label and style stay stale
				// until the rebuild in the action.
				boolean on = get.getAsBoolean();
				h.add(new StyledButton(x + lw, y + 2, 70, 18,
						new Btn(on ? "Oui" : "Non", () -> {
							// Inverts the current stored value, not the value captured at build
							// time.
							set.accept(!get.getAsBoolean());
							h.markDirty();
							h.rebuild();
						}, on ? Btn.PRIMARY : Btn.NORMAL)));
			}
		});
	}

	public void toggle(String label, JsonObject o, String key, boolean def) {
		// Missing, non-boolean or unrecognised values display as def, and the first press writes
		// the opposite of what was displayed.
		toggle(label, () -> bool(o, key, def), v -> o.addProperty(key, v));
	}

	/**
	 * Choix exclusif sous forme de segments (valeurs affichées = {@code names}).
	 * Si les segments ne tiennent pas dans la largeur dispo, bascule en bouton cycle.
	 */
	public void cycle(String label, String[] values, String[] names, Supplier<String> get, Consumer<String> set) {
		add(new Row() {
			@Override
			int height(Font f, int w) { return 22; }

			@Override
			void draw(GuiGraphics g, Font f, int x, int y, int w, int mx, int my) {
				drawLabel(g, f, label, x, y, w);
			}

			@Override
			void build(Host h, int x, int y, int w) {
				int lw = labelW(w);
				String cur = get.get();
				// A value that matches nothing, or null, selects the first entry.
				int idx = 0;
				// names is indexed by the positions in values, so it must have at least as many
				// entries.
				for (int i = 0; i < values.length; i++)
					if (values[i].equals(cur)) idx = i;
				int bx = x + lw;
				int avail = w - lw;
				int total = 0;
				// Same sizing as each segment below: label + 12 padding + 3 gap.
				for (String n : names) total += h.font().width(n) + 12 + 3;
				// Example: three names of widths 20, 30, 25 need 32+42+37 = 111 pixels; with avail
				// 100 the row falls back to one cycling button.
				if (total <= avail) {
					for (int i = 0; i < values.length; i++) {
						String v = values[i];
						int bw = h.font().width(names[i]) + 12;
						h.add(new StyledButton(bx, y + 2, bw, 18,
								new Btn(names[i], () -> {
									set.accept(v);
									h.markDirty();
									h.rebuild();
								}, i == idx ? Btn.PRIMARY : Btn.NORMAL)));
						bx += bw + 3;
					}
				} else {
					// Wraps to the first value: with three values and idx 2, next is 0. values
					// must not be empty here.
					int next = (idx + 1) % values.length;
					// The cycling button fills the remaining width up to 160 pixels.
					h.add(new StyledButton(bx, y + 2, Math.min(avail, 160), 18,
							new Btn(names[idx] + "  ›", () -> {
								set.accept(values[next]);
								h.markDirty();
								h.rebuild();
							}, Btn.PRIMARY)));
				}
			}
		});
	}

	/** Enum persisté en JSON comme la string d'une constante. */
	public void cycle(String label, JsonObject o, String key, String[] values, String[] names) {
		// A missing key reads as values[0], so the first constant is the default.
		cycle(label, values, names, () -> str(o, key, values[0]), v -> o.addProperty(key, v));
	}

	/**
	 * Référence vers un élément : bouton qui ouvre le sélecteur filtrable.
	 * Vide autorisé via {@code allowNone}.
	 */
	public void pick(String label, String title, Supplier<List<Option>> options,
					 Supplier<String> get, Consumer<String> set, boolean allowNone) {
		add(new Row() {
			@Override
			int height(Font f, int w) { return 22; }

			@Override
			void draw(GuiGraphics g, Font f, int x, int y, int w, int mx, int my) {
				drawLabel(g, f, label, x, y, w);
			}

			@Override
			void build(Host h, int x, int y, int w) {
				int lw = labelW(w);
				String cur = get.get();
				String shown = cur == null || cur.isBlank() ? "— aucun —"
						: labelOf(options.get(), cur);
				// When a value can be cleared, 24 pixels are kept for the 21-pixel clear button
				// and a 3-pixel gap.
				int bw = w - lw - (allowNone && cur != null && !cur.isBlank() ? 24 : 0);
				h.add(new StyledButton(x + lw, y + 2, bw, 18,
						new Btn(h.font().plainSubstrByWidth(shown, bw - 20) + "  ▾", () -> {
							// The option list is fetched again on each press, so the picker sees
							// options as they are at that moment.
							List<Option> opts = new ArrayList<>();
							// The "none" entry has an empty id, the same value the clear button
							// stores.
							if (allowNone) opts.add(Option.of("", "— aucun —"));
							opts.addAll(options.get());
							h.openPicker(title, opts, v -> {
								set.accept(v);
								h.markDirty();
								h.rebuild();
							});
						}, Btn.NORMAL)));
				// The clear button only shows when there is a non-blank value and clearing is
				// allowed.
				if (allowNone && cur != null && !cur.isBlank())
					h.add(new StyledButton(x + w - 21, y + 2, 21, 18, Btn.danger("×", () -> {
						set.accept("");
						h.markDirty();
						h.rebuild();
					})));
			}
		});
	}

	/** Référence persistée en JSON (clé d'une string). */
	public void pick(String label, String title, Supplier<List<Option>> options,
					 JsonObject o, String key, boolean allowNone) {
		pick(label, title, options, () -> str(o, key), v -> o.addProperty(key, v), allowNone);
	}

	private static String labelOf(List<Option> options, String id) {
		for (Option o : options)
			if (o.id().equals(id))
				return o.label().equals(o.id()) ? o.id() : o.label() + "  (" + o.id() + ")";
		return id; // id inconnu : on l'affiche tel quel
	}

	// --- Rangées de boutons / position ----------------------------------------

	/** Rangée de boutons d'action globaux (largeur au contenu). */
	public void buttons(Btn... btns) {
		add(new Row() {
			@Override
			int height(Font f, int w) { return 22; }

			@Override
			void build(Host h, int x, int y, int w) {
				int bx = x;
				for (Btn b : btns) {
					// Buttons are sized to their label plus 16 with a 4-pixel gap, and nothing
					// limits the row to the available width.
					int bw = h.font().width(b.label()) + 16;
					h.add(new StyledButton(bx, y + 2, bw, 18, b));
					bx += bw + 4;
				}
			}
		});
	}

	/**
	 * Bloc position x/y/z (+yaw optionnel) avec bouton « Ma position » qui remplit
	 * les champs depuis le joueur. {@code after} = rappel après capture (ex. refresh).
	 */
	public void position(String label, JsonObject o, boolean withYaw, Runnable after) {
		add(new Row() {
			@Override
			int height(Font f, int w) { return 22; }

			@Override
			void draw(GuiGraphics g, Font f, int x, int y, int w, int mx, int my) {
				drawLabel(g, f, label, x, y, w);
				int lw = labelW(w);
				int fw = fieldW(w, lw);
				int n = withYaw ? 4 : 3;
				// Tag letters line up with the editable fields; the fourth is drawn only when
				// withYaw is set.
				String[] tags = {"x", "y", "z", "°"};
				for (int i = 0; i < n; i++) {
					int fx = x + lw + i * (fw + 3);
					CustomButton.slot(g, fx, y + 2, fw, 18, false);
					g.drawString(f, tags[i], fx + 4, y + 7, COL_FAINT, false);
				}
			}

			int fieldW(int w, int lw) {
				// Splits the width left after the label and about 92 pixels for the button, minus
				// a 3-pixel gap, clamped to 34..70. Example: w=400, lw=120, three fields gives
				// (400-120-92)/3-3 = 59.
				return Math.max(34, Math.min(70, (w - lw - 92) / (withYaw ? 4 : 3) - 3));
			}

			@Override
			void build(Host h, int x, int y, int w) {
				int lw = labelW(w);
				int fw = fieldW(w, lw);
				String[] keys = {"x", "y", "z", "yaw"};
				int n = withYaw ? 4 : 3;
				for (int i = 0; i < n; i++) {
					String k = keys[i];
					// The box starts 12 pixels into its slot so it clears the tag letter drawn at
					// fx+4.
					EditBox box = new EditBox(h.font(), x + lw + i * (fw + 3) + 12, y + 7, fw - 14, 12,
							Component.literal(k));
					box.setBordered(false);
					box.setTextColor(COL_TEXT);
					// Allows up to eight digits and two decimals, plus the empty and lone-minus
					// states while typing.
					box.setFilter(s -> s.isEmpty() || s.equals("-")
							|| s.matches("-?\\d{0,8}(\\.\\d{0,2})?"));
					// A missing coordinate shows as 0, formatted without a trailing ".0" when
					// whole.
					box.setValue(fmt(num(o, k, 0), false));
					box.setResponder(v -> {
						try {
							// "" and "-" fail to parse and are ignored, so the JSON keeps its last
							// valid number.
							o.addProperty(k, Double.parseDouble(v));
							h.markDirty();
						} catch (NumberFormatException ignored) {}
					});
					h.add(box);
				}
				int bx = x + lw + n * (fw + 3);
				// The button takes the rest of the row but is never narrower than 60 pixels, so on
				// narrow rows it can run past the right edge.
				h.add(new StyledButton(bx, y + 2, Math.max(60, x + w - bx), 18,
						Btn.primary("Ma position", () -> {
							var p = Minecraft.getInstance().player;
							// Does nothing without a client player, for example outside a world.
							if (p == null) return;
							// Coordinates are rounded to two decimals: 12.3456 is stored as 12.35.
							o.addProperty("x", Math.round(p.getX() * 100.0) / 100.0);
							o.addProperty("y", Math.round(p.getY() * 100.0) / 100.0);
							o.addProperty("z", Math.round(p.getZ() * 100.0) / 100.0);
							if (withYaw)
								o.addProperty("yaw", Math.round(Mth.wrapDegrees(p.getYRot())));
							// The callback runs after all keys are written and before markDirty
							// and rebuild.
							if (after != null) after.run();
							h.markDirty();
							h.rebuild();
						})));
			}
		});
	}

	// --- Helpers partagés -------------------------------------------------------

	static void drawLabel(GuiGraphics g, Font f, String label, int x, int y, int w) {
		// Labels are cut 8 pixels short of the label column.
		g.drawString(f, f.plainSubstrByWidth(label, labelW(w) - 8), x, y + 7, COL_DIM, false);
	}

	public static String fmt(double v, boolean integer) {
		// Whole values and integer fields print with no decimals: 2.0 gives "2", and with integer
		// set 2.6 gives "3". Otherwise the value is rounded to two places: 3.14159 gives "3.14".
		if (integer || v == Math.rint(v)) return String.valueOf((long) Math.rint(v));
		return String.valueOf(Math.round(v * 100.0) / 100.0);
	}

	public static String str(JsonObject o, String k) { return str(o, k, ""); }

	public static String str(JsonObject o, String k, String def) {
		// Only primitives are read, so objects, arrays and JSON null give the default; numbers and
		// booleans come back as their text.
		return o != null && o.has(k) && o.get(k).isJsonPrimitive()
				? o.get(k).getAsString() : def;
	}

	public static double num(JsonObject o, String k, double def) {
		// A primitive that is not numeric, such as "abc", makes getAsDouble throw, and the catch
		// returns def.
		try {
			return o != null && o.has(k) && o.get(k).isJsonPrimitive() ? o.get(k).getAsDouble() : def;
		} catch (Exception e) {
			return def;
		}
	}

	public static boolean bool(JsonObject o, String k, boolean def) {
		// Only true or false is read, as the server reads it; a number or another word gives the
		// default.
		String s = str(o, k, "");
		// && binds tighter than ||, so this reads as "true", or else def unless the value is
		// "false".
		return "true".equalsIgnoreCase(s) || !"false".equalsIgnoreCase(s) && def;
	}

	/** Sous-objet mutable créé à la demande. */
	public static JsonObject obj(JsonObject o, String k) {
		// An existing value that is not an object is replaced, so it is lost; the returned object
		// is the stored one, and edits to it land in o.
		if (!o.has(k) || !o.get(k).isJsonObject()) o.add(k, new JsonObject());
		return o.getAsJsonObject(k);
	}

	/** Tableau mutable créé à la demande. */
	public static JsonArray arr(JsonObject o, String k) {
		// Same as obj for arrays: a non-array value under k is replaced by an empty array.
		if (!o.has(k) || !o.get(k).isJsonArray()) o.add(k, new JsonArray());
		return o.getAsJsonArray(k);
	}

	/** Liste des objets d'un tableau. */
	public static List<JsonObject> objects(JsonArray a) {
		List<JsonObject> out = new ArrayList<>();
		// Non-object entries are skipped, so list positions can differ from array indexes when the
		// array is mixed.
		for (var e : a) if (e.isJsonObject()) out.add(e.getAsJsonObject());
		return out;
	}

	public static void move(JsonArray a, int index, int delta) {
		int to = index + delta;
		// Any out-of-range source or target is ignored, so moving the first item up or the last
		// item down does nothing.
		if (index < 0 || index >= a.size() || to < 0 || to >= a.size()) return;
		JsonElement e = a.get(index);
		// Swaps the two entries: index 2 with delta -1 exchanges entries 1 and 2.
		a.set(index, a.get(to));
		a.set(to, e);
	}

	// --- Widget bouton stylé ------------------------------------------------------

	public static final class StyledButton extends AbstractButton {
		private final Btn btn;

		public StyledButton(int x, int y, int w, int h, Btn btn) {
			super(x, y, w, h, Component.literal(btn.label()));
			this.btn = btn;
		}

		@Override
		public void onPress() {
			// Pressing only runs the action; any refresh is up to the action, as the form's own
			// actions do through rebuild.
			btn.action().run();
		}

		@Override
		protected void renderWidget(GuiGraphics g, int mx, int my, float pt) {
			boolean hov = isHovered();
			int bg;
			int border;
			int text;
			switch (btn.style()) {
				case Btn.PRIMARY -> {
					bg = hov ? -2513855 : -1067037666;
					border = -3562969;
					text = 0xFFFFFFFF;
				}
				case Btn.DANGER -> {
					bg = hov ? -6275024 : -1874847728;
					border = -1063239632;
					text = hov ? 0xFFFFFFFF : -2064272;
				}
				default -> {
					bg = hov ? -1070976186 : -1341123295;
					border = hov ? COL_GOLD : -2144718784;
					text = hov ? 0xFFFFFFFF : COL_TEXT;
				}
			}
			// Fills the background, then draws four one-pixel edges on top as the border.
			int x = getX(), y = getY(), w = getWidth(), h = getHeight();
			g.fill(x, y, x + w, y + h, bg);
			g.fill(x, y, x + w, y + 1, border);
			g.fill(x, y + h - 1, x + w, y + h, border);
			g.fill(x, y, x + 1, y + h, border);
			g.fill(x + w - 1, y, x + w, y + h, border);
			// Uses the client font directly, because the button does not keep the host's font.
			Font font = Minecraft.getInstance().font;
			// The label is cut 4 pixels short of the width and centred; the vertical offset
			// assumes an 8-pixel glyph height, so an 18-pixel button places text at y+5.
			g.drawCenteredString(font,
					font.plainSubstrByWidth(getMessage().getString(), w - 4),
					x + w / 2, y + (h - 8) / 2, text);
		}

		@Override
		protected void updateWidgetNarration(NarrationElementOutput out) {
			defaultButtonNarrationText(out);
		}
	}
}
