/*
 * Edits a dungeon project's settings, or a single piece's, through buttons, steppers and pickers
 * that write into a working JSON copy `r`. Every frame, render redraws the whole panel and
 * rebuilds the parallel lists of clickable rectangles and actions. mouseClicked runs the action of
 * the last registered rectangle under the cursor, so a click only changes `r` or a flag, and the
 * next frame shows the result. The centre area scrolls inside a scissor band, and zone() clips
 * each rectangle to that band. In piece mode, done hands `r` or null to the callback. Otherwise it
 * passes id, settings, origine and publie to StoryClient.send.
 */
package com.dornetor.mod.client.dungeon;

import com.dornetor.mod.FoxItems;
import com.dornetor.mod.client.FoxSounds;
import com.dornetor.mod.client.kit.Kit;
import com.dornetor.mod.client.kit.KitGui;
import com.dornetor.mod.client.kit.KitPage;
import com.dornetor.mod.client.story.StoryClient;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.SpawnEggItem;

/**
 * Panneau guidé des réglages du donjon : monstres, butin et publication,
 * sans JSON.
 */
public final class ReglagesScreen extends Screen {
    /** Monstres proposés au sélecteur (hostiles usuels, pas de boss). */
    private static final String[] HOSTILES = {
            "zombie", "husk", "drowned", "zombie_villager", "skeleton", "stray",
            "bogged", "wither_skeleton", "spider", "cave_spider", "creeper",
            "witch", "slime", "magma_cube", "silverfish", "endermite",
            "enderman", "pillager", "vindicator", "evoker", "ravager", "blaze",
            "breeze", "piglin_brute", "zombified_piglin", "hoglin", "phantom",
            "guardian", "vex"};
    /**
     * Screen restored by onClose and done; open() leaves it null when the dungeon wand is not
     * held, so closing then just clears the screen.
     */
    private final Screen parent;
    /**
     * Empty when the input has no "id"; only read by done when it builds the save message.
     */
    private final String projetId;
    private final String projetNom;
    /** Réglage des monstres/butin d'une seule pièce. */
    private final boolean pieceMode;
    /** Réglages du projet (héritage des pièces « comme le donjon »). */
    private final JsonObject projetReglages;
    /**
     * Only given by forPiece; project mode never calls it.
     */
    private final Consumer<JsonObject> onDone;
    /**
     * Loot table ids offered by pickTable; stays empty if the input has no "tables" array.
     */
    private final List<String> tables = new ArrayList<>();
    /** Éléments manquants pour publier. */
    private final List<String> manque = new ArrayList<>();
    /** Motifs de publication quand les salles d'origine sont gardées. */
    private final List<String> manqueG = new ArrayList<>();
    /** Motifs de publication quand les salles d'origine sont remplacées. */
    private final List<String> manqueR = new ArrayList<>();
    /** Réglages en cours d'édition. */
    private JsonObject r;
    /** Pièce seulement : a-t-elle SES réglages propres (sinon elle hérite). */
    private boolean perso;
    /**
     * Publication toggle; render only allows switching it on when nothing is missing, but
     * switching it off is always allowed.
     */
    private boolean publie;
    /** Publication : les salles d'origine du donjon sont gardées. */
    private boolean origine = true;
    /** Donjon fait main : les salles d'origine sont remplacées, sans choix. */
    private boolean maison;
    /** Thème du projet : sert de défaut aux cases boss/trésor des mines. */
    private String theme = "";

    /**
     * Panel rectangle and inner inset, recomputed by init on every resize and used by render for
     * all layout.
     */
    private int px;
    private int py;
    private int pw;
    private int ph;
    private int in;
    /**
     * Scale passed to every KitGui size helper and to the panel, so the header height and insets
     * all derive from it.
     */
    private final float k = 0.22F;

    /** Zones cliquables collectées au rendu (rect = x, y, w, h). */
    private final List<int[]> zoneRects = new ArrayList<>();
    /**
     * Parallel to zoneRects: the action at index i belongs to the rectangle at index i.
     */
    private final List<Runnable> zoneActs = new ArrayList<>();
    // ---- défilement de la zone centrale ----
    private double scroll;
    /**
     * Set at the end of each render; zero means the content fits, and the mouse wheel is then
     * passed to the superclass.
     */
    private int maxScroll;
    /**
     * Screen-space vertical band of the scrolling area, stored so zone() can clip rectangles drawn
     * during render.
     */
    private int viewTop;
    private int viewBot;
    /**
     * True only while the scrolled content is drawn; zone() then treats y as a content coordinate.
     */
    private boolean clip;

    /** Ouvre l'écran ; avec la baguette de donjon en main, le retour mène
     * au menu de l'Atelier. */
    public static void open(JsonObject o) {
        Minecraft mc = Minecraft.getInstance();
        // Checks only the main hand; with no player the parent stays null.
        boolean wand = mc.player != null
                && mc.player.getMainHandItem().is(
                FoxItems.DUNGEON_WAND.get());
        mc.setScreen(new ReglagesScreen(
                wand ? new AtelierMenuScreen() : null, o, false, null, null));
    }

    /**
     * Réglages d'une seule pièce : mêmes cases que pour le donjon.
     * « Comme le donjon » = la pièce hérite.
     */
    public static ReglagesScreen forPiece(Screen parent, String pieceNom,
            JsonObject projetReglages, JsonObject own, JsonArray tables,
            Consumer<JsonObject> onDone) {
        // Builds the same input shape the constructor reads, so a piece without its own settings
        // starts by showing a copy of the project's values.
        JsonObject o = new JsonObject();
        o.addProperty("nom", pieceNom);
        o.add("reglages", own != null ? own.deepCopy()
                : projetReglages.deepCopy());
        o.add("tables", tables);
        ReglagesScreen s = new ReglagesScreen(parent, o, true,
                projetReglages, onDone);
        // Set after construction because the constructor cannot tell whether the settings came
        // from the piece or from the project.
        s.perso = own != null;
        return s;
    }

    private ReglagesScreen(Screen parent, JsonObject o, boolean pieceMode,
            JsonObject projetReglages, Consumer<JsonObject> onDone) {
        super(Component.literal("Réglages du donjon"));
        this.parent = parent;
        this.pieceMode = pieceMode;
        this.projetReglages = projetReglages;
        this.onDone = onDone;
        // The input must hold a "reglages" object, since the copy below reads it unconditionally;
        // other keys are optional and get defaults.
        this.projetId = o.has("id") ? o.get("id").getAsString() : "";
        this.projetNom = o.has("nom") ? o.get("nom").getAsString() : "";
        // Edits go to this deep copy, so the caller's object is untouched until done hands the
        // result back.
        this.r = o.getAsJsonObject("reglages").deepCopy();
        if (o.has("tables")) {
            for (JsonElement e : o.getAsJsonArray("tables")) {
                tables.add(e.getAsString());
            }
        }
        // Three lists of missing items: a generic one and one for each publication mode; render
        // chooses which to show.
        if (o.has("manque")) {
            for (JsonElement e : o.getAsJsonArray("manque")) {
                manque.add(e.getAsString());
            }
        }
        if (o.has("manque_garde")) {
            for (JsonElement e : o.getAsJsonArray("manque_garde")) {
                manqueG.add(e.getAsString());
            }
        }
        if (o.has("manque_remplace")) {
            for (JsonElement e : o.getAsJsonArray("manque_remplace")) {
                manqueR.add(e.getAsString());
            }
        }
        // Defaults: not published, original rooms kept, not hand-made.
        this.publie = o.has("publie") && o.get("publie").getAsBoolean();
        this.origine = !o.has("origine") || o.get("origine").getAsBoolean();
        this.maison = o.has("maison") && o.get("maison").getAsBoolean();
        this.theme = o.has("theme") ? o.get("theme").getAsString() : "";
        // A hand-made dungeon always reports its original rooms as replaced, whatever "origine"
        // said.
        if (maison) {
            origine = false;
        }
    }

    /** Nom lisible d'un type de monstre, avec repli sur l'identifiant. */
    static String mobName(String id) {
        // Malformed ids give null here and are shown as is; well-formed ids missing from the
        // entity registry also fall back to the raw id.
        ResourceLocation rl = ResourceLocation.tryParse(id);
        if (rl == null) {
            return id;
        }
        return BuiltInRegistries.ENTITY_TYPE
                .getOptional(rl)
                .map(t -> t.getDescription().getString())
                .orElse(id);
    }

    /** Œuf de spawn du monstre, icône de la ligne (repli : crâne). */
    static ItemStack egg(String id) {
        ResourceLocation rl = ResourceLocation.tryParse(id);
        if (rl == null) {
            return ItemStack.EMPTY;
        }
        EntityType<?> t = BuiltInRegistries.ENTITY_TYPE
                .getOptional(rl).orElse(null);
        // An unknown type and a type without a spawn egg both end up with the zombie head; only an
        // unparsable id gives an empty stack.
        SpawnEggItem e = t == null ? null : SpawnEggItem.byId(t);
        return e == null
                ? new ItemStack(Items.ZOMBIE_HEAD)
                : new ItemStack(e);
    }

    /** Nom lisible d'une table de loot : entrées connues en clair, sinon le
     * chemin nettoyé. */
    static String tableName(String id) {
        if (id == null || id.isEmpty()) {
            return "(aucune)";
        }
        // Drops the namespace. Example: "minecraft:chests/simple_dungeon" gives p =
        // "chests/simple_dungeon", matches no case, and returns "vanilla · simple dungeon".
        String p = id.contains(":") ? id.substring(id.indexOf(':') + 1) : id;
        // Known paths match whatever their namespace.
        String n = switch (p) {
            case "chests/dungeon_supplies" -> "Provisions de donjon";
            case "chests/dungeon_treasure" -> "Trésor de donjon (épique)";
            case "chests/dungeon_barrel" -> "Tonneau de donjon";
            case "chests/ile_cache" -> "Cache des îles (tonneaux)";
            default -> null;
        };
        if (n != null) {
            return n;
        }
        return (id.startsWith("minecraft:") ? "vanilla · " : "")
                + p.replace("chests/", "").replace("butin/", "")
                .replace('_', ' ');
    }

    private int geti(String key, int def) {
        return r.has(key) ? r.get(key).getAsInt() : def;
    }

    private String gets(String key) {
        return r.has(key) ? r.get(key).getAsString() : "";
    }

    /**
     * Creates the array on first use and stores it in `r`, so additions made through the returned
     * array are saved with the settings.
     */
    private JsonArray mobs() {
        if (!r.has("mobs")) {
            r.add("mobs", new JsonArray());
        }
        return r.getAsJsonArray("mobs");
    }

    /** Pièce : valeurs affichées comme modifiables seulement si elle a ses
     * réglages propres. */
    private boolean editable() {
        return !pieceMode || perso;
    }

    /** Toute modification d'une pièce lui donne ses réglages propres. */
    private Runnable ed(Runnable act) {
        // Flips a piece to its own settings before the change runs; `r` already holds the
        // inherited copy, so the first edit starts from the values on screen.
        return () -> {
            if (pieceMode && !perso) {
                perso = true;
            }
            act.run();
        };
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    public void renderBackground(GuiGraphics g, int mx, int my, float pt) {
        // Fond dessiné dans render.
    }

    @Override
    protected void init() {
        // Panel is at most 460×340, keeps an 8 px margin on each side of a smaller window, and is
        // centred.
        this.in = KitGui.inset(k) + 8;
        this.pw = Math.min(this.width - 16, 460);
        this.ph = Math.min(this.height - 16, 340);
        this.px = (this.width - pw) / 2;
        this.py = (this.height - ph) / 2;
    }

    /**
     * Example with clip on: y = 100, h = 16, scroll = 30, viewTop = 80 gives sy = 70, y0 = 80 and
     * y1 = 86, so only a 6 px strip stays clickable; rectangles wholly out of view are skipped.
     */
    private void zone(int x, int y, int w, int h, Runnable act) {
        if (clip) {
            int sy = y - (int) scroll;
            int y0 = Math.max(sy, viewTop);
            int y1 = Math.min(sy + h, viewBot);
            if (y1 <= y0) {
                return;
            }
            zoneRects.add(new int[]{x, y0, w, y1 - y0});
        } else {
            zoneRects.add(new int[]{x, y, w, h});
        }
        zoneActs.add(act);
    }

    private static boolean over(int[] z, double mx, double my) {
        // Half-open bounds, so touching buttons never both match one point.
        return mx >= z[0] && mx < z[0] + z[2] && my >= z[1] && my < z[1] + z[3];
    }

    private boolean hover(int x, int y, int w, int h, int mx, int my) {
        return mx >= x && mx < x + w && my >= y && my < y + h;
    }

    private void btn(GuiGraphics g, int x, int y, int w, int h, String s,
            int style, int mx, int my, Runnable act) {
        // A null action draws the button without hover and registers no zone, which is how buttons
        // are disabled.
        boolean on = act != null;
        KitGui.button(g, font, x, y, w, h, s, style,
                on && hover(x, y, w, h, mx, my), false);
        if (on) {
            zone(x, y, w, h, act);
        }
    }

    /** Ligne « libellé  [-]  valeur  [+] ». */
    private void stepper(GuiGraphics g, int x, int y, int w, String label,
            String value, int mx, int my, Runnable minus, Runnable plus) {
        g.drawString(font, label, x, y + 5, 0xFFF3E6CF, false);
        int bw = 16;
        boolean ed = editable();
        // Controls are laid out from the right edge: [-] 44 px left of [+], with the value centred
        // between them.
        btn(g, x + w - 2 * bw - 44, y, bw, 16, "-", 0, mx, my, ed(minus));
        g.drawString(font, value,
                x + w - bw - 22 - font.width(value) / 2, y + 4,
                ed ? 0xFFFFD98A : 0xFFA0A8B8, false);
        btn(g, x + w - bw, y, bw, 16, "+", 0, mx, my, ed(plus));
    }

    /** Paire « min à max » : deux steppers, le min ne dépasse pas le max. */
    private void range(GuiGraphics g, int x, int y, int w, String label,
            String kMin, String kMax, int dMin, int dMax, int mx, int my) {
        // The shown max is raised to the min when stored values are inverted, so the pair never
        // reads "min above max".
        int lo = geti(kMin, dMin);
        int hi = Math.max(lo, geti(kMax, dMax));
        boolean ed = editable();
        int bw = 13;
        int vw = 14;
        int e = x + w;
        int xMaxP = e - bw;               // [+] du max, collé au bord droit
        int xMaxV = xMaxP - vw;           // valeur du max
        int xMaxM = xMaxV - bw;           // [-] du max
        int xA = xMaxM - 12;               // « à » centré dans l'entre-deux
        int xMinP = xA - bw;              // [+] du min
        int xMinV = xMinP - vw;           // valeur du min
        int xMinM = xMinV - bw;           // [-] du min, collé au libellé
        g.drawString(font, font.plainSubstrByWidth(label,
                        xMinM - x - 3), x, y + 4, 0xFFA0A8B8, false);
        // Lambdas capture lo and hi from this frame; that is correct because the next frame
        // re-reads them from `r` after any click.
        btn(g, xMinM, y, bw, 15, "-", 0, mx, my,
                ed(() -> r.addProperty(kMin, Math.max(0, lo - 1))));
        String a = String.valueOf(lo);
        String b = String.valueOf(hi);
        g.drawString(font, a, xMinV + vw / 2 - font.width(a) / 2, y + 4,
                ed ? 0xFFFFD98A : 0xFFA0A8B8, false);
        btn(g, xMinP, y, bw, 15, "+", 0, mx, my,
                ed(() -> {
                    // Both bounds are capped at 8. Example: lo = hi = 3, and [+] on the min writes
                    // 4 to both keys.
                    r.addProperty(kMin, Math.min(8, lo + 1));
                    if (lo + 1 > hi) {
                        r.addProperty(kMax, Math.min(8, lo + 1));
                    }
                }));
        g.drawString(font, "à", xA + 6 - font.width("à") / 2, y + 4,
                0xFFA0A8B8, false);
        btn(g, xMaxM, y, bw, 15, "-", 0, mx, my,
                ed(() -> {
                    // Lowering the max below the min pulls the min down with it; both stay at 0 or
                    // above.
                    r.addProperty(kMax, Math.max(0, hi - 1));
                    if (hi - 1 < lo) {
                        r.addProperty(kMin, Math.max(0, hi - 1));
                    }
                }));
        g.drawString(font, b, xMaxV + vw / 2 - font.width(b) / 2, y + 4,
                ed ? 0xFFFFD98A : 0xFFA0A8B8, false);
        btn(g, xMaxP, y, bw, 15, "+", 0, mx, my,
                ed(() -> r.addProperty(kMax, Math.min(8, hi + 1))));
    }

    @Override
    public void render(GuiGraphics g, int mx, int my, float pt) {
        // Cleared every frame; otherwise clicks would also run actions captured from earlier
        // frames with stale values.
        zoneRects.clear();
        zoneActs.clear();
        g.fill(0, 0, this.width, this.height, 0x99000000);
        KitGui.panel(g, font, px, py, pw, ph, k,
                pieceMode ? "MONSTRES ET BUTIN" : "RÉGLAGES DU DONJON",
                projetNom);
        g.flush();

        int top = py + KitGui.headerH(k) + 8;
        int colW = (pw - 2 * in - 14) / 2;
        int xl = px + in;
        int xr = xl + colW + 14;
        int by = py + ph - KitGui.inset(k) - 22;
        int half = (pw - 2 * in - 8) / 2;

        int viewTop2 = py + KitGui.headerH(k) - 2;
        // Piece mode keeps more room above the buttons for its hint line.
        int viewBot2 = pieceMode ? by - 16 : by - 6;
        viewTop = viewTop2;
        viewBot = viewBot2;
        // Dans la zone défilante, la souris suit le contenu décalé ; hors
        // de cette zone, rien n'y est survolé.
        int myScreen = my;
        // Only my is shifted into content coordinates for hover tests; outside the band it is set
        // far away so no scrolled control is highlighted. mx needs no change.
        my = myScreen >= viewTop2 && myScreen < viewBot2
                ? myScreen + (int) scroll : -10000;
        g.enableScissor(px + 4, viewTop2, px + pw - 4, viewBot2);
        g.pose().pushPose();
        // Scrolling moves the drawing up, while zone() shifts the click rectangles the same
        // amount, so the two stay aligned.
        g.pose().translate(0, -(int) scroll, 0);
        clip = true;
        int y = top;
        if (pieceMode) {
            // Héritage : la pièce suit le donjon tant qu'elle n'a pas ses
            // réglages propres.
            btn(g, xl, y, half, 16, "Comme le donjon",
                    perso ? 0 : 1, mx, my, () -> {
                        // Not wrapped in ed: drops any piece edits by taking a fresh copy of the
                        // project settings.
                        perso = false;
                        r = projetReglages.deepCopy();
                    });
            btn(g, xl + half + 8, y, half, 16, "Réglages de cette pièce",
                    perso ? 1 : 0, mx, my, () -> perso = true);
            y += 22;
        }
        // Kept so the right column starts level with the left one.
        int y0 = y;
        // ---- colonne gauche : monstres + dosage ----
        KitPage.heading(g, font, "MONSTRES", xl, y, colW);
        y += 14;
        JsonArray mobs = mobs();
        int total = 0;
        for (JsonElement e : mobs) {
            // Weights below 1 count as 1, so the total is never zero when mobs exist.
            total += Math.max(1, e.getAsJsonObject().get("poids").getAsInt());
        }
        for (int i = 0; i < mobs.size(); i++) {
            JsonObject m = mobs.get(i).getAsJsonObject();
            final int idx = i;
            // Plaque sombre, œuf de spawn, nom lisible, part, poids, croix.
            // Le nom se tronque avant les contrôles pour ne pas passer
            // dessous.
            Kit.darkPlate(g, xl, y, colW, 16, 0.15F);
            g.renderItem(egg(m.get("type").getAsString()), xl + 1, y);
            int w = m.get("poids").getAsInt();
            String cs = Math.max(1, w) + " sur " + total;
            // Width of the "w sur total" label at its 0.75 drawing scale, used both to cut the
            // name and to place the label.
            float cw = font.width(cs) * 0.75f;
            g.drawString(font, font.plainSubstrByWidth(
                            mobName(m.get("type").getAsString()),
                            (int) (colW - 74 - 22 - cw)),
                    xl + 20, y + 4, 0xFFF3E6CF, false);
            g.pose().pushPose();
            g.pose().translate(xl + colW - 74 - cw, y + 5, 0);
            g.pose().scale(0.75f, 0.75f, 1f);
            g.drawString(font, cs, 0, 0, 0xFFA0A8B8, false);
            g.pose().popPose();
            boolean ed = editable();
            // Weight stays within 1 to 20.
            btn(g, xl + colW - 70, y, 16, 16, "-", 0, mx, my,
                    ed(() -> m.addProperty("poids", Math.max(1, w - 1))));
            String ws = "×" + w;
            g.drawString(font, ws, xl + colW - 44 - font.width(ws) / 2, y + 4,
                    ed ? 0xFFFFD98A : 0xFFA0A8B8, false);
            btn(g, xl + colW - 34, y, 16, 16, "+", 0, mx, my,
                    ed(() -> m.addProperty("poids", Math.min(20, w + 1))));
            btn(g, xl + colW - 16, y, 16, 16, "x", 2, mx, my,
                    mobs.size() > 1 ? ed(() -> mobs.remove(idx)) : null);
            y += 18;
        }
        btn(g, xl, y, colW, 16, "+ Ajouter un monstre", 0, mx, my,
                this::pickMob);
        y += 22;
        // Defaults are read again every frame; a stepper writes the key only when clicked.
        int min = geti("min", 2);
        int max = geti("max", 4);
        stepper(g, xl, y, colW, "Par salle (min.)", String.valueOf(min), mx, my,
                () -> r.addProperty("min", Math.max(0, min - 1)),
                () -> {
                    r.addProperty("min", Math.min(12, min + 1));
                    if (min + 1 > max) {
                        r.addProperty("max", Math.min(12, min + 1));
                    }
                });
        y += 20;
        stepper(g, xl, y, colW, "Par salle (max.)", String.valueOf(max), mx, my,
                () -> {
                    r.addProperty("max", Math.max(0, max - 1));
                    if (max - 1 < min) {
                        r.addProperty("min", Math.max(0, max - 1));
                    }
                },
                () -> r.addProperty("max", Math.min(12, max + 1)));
        y += 20;
        // Corridor share defaults to 60 % and moves by 10; elites default to 0 % and move by 5;
        // both stay within 0 to 100.
        int cor = geti("couloir", 60);
        int eli = geti("elites", 0);
        stepper(g, xl, y, colW, "Couloir, escalier", cor + " %", mx, my,
                () -> r.addProperty("couloir", Math.max(0, cor - 10)),
                () -> r.addProperty("couloir", Math.min(100, cor + 10)));
        y += 20;
        stepper(g, xl, y, colW, "Élites", eli + " %", mx, my,
                () -> r.addProperty("elites", Math.max(0, eli - 5)),
                () -> r.addProperty("elites", Math.min(100, eli + 5)));
        y += 20;
        // Prefabs per room default to 0..1, limited to 8 by range.
        range(g, xl, y, colW, "Préfabs par salle",
                "prefabs_min", "prefabs_max", 0, 1, mx, my);
        y += 20;
        // ---- moyenne par salle, en mots ----
        StringBuilder avg = new StringBuilder("Une salle : ")
                .append(min == max ? String.valueOf(min)
                        : min + " à " + max)
                .append(" monstres, en moyenne ");
        // Example: min 2, max 4 gives per = 3; weights 2 and 1 (total 3) give 2.0 and 1.0, printed
        // "2,0" and "1,0" in French format and shortened to "2" and "1".
        double per = (min + max) / 2.0;
        for (int i = 0; i < mobs.size(); i++) {
            JsonObject m = mobs.get(i).getAsJsonObject();
            double v = per * Math.max(1, m.get("poids").getAsInt())
                    / Math.max(1, total);
            String vs = String.format(Locale.FRANCE, "%.1f", v)
                    .replace(",0", "");
            avg.append(i == 0 ? "" : ", ").append(vs).append(' ')
                    .append(mobName(m.get("type").getAsString())
                            .toLowerCase(Locale.FRANCE));
        }
        int leftEnd;
        {
            // Texte à 80 % : la largeur de coupe est agrandie d'autant.
            g.pose().pushPose();
            g.pose().translate(xl, y, 0);
            g.pose().scale(0.8f, 0.8f, 1f);
            int ay = 0;
            for (FormattedCharSequence line
                    : font.split(Component.literal(avg.toString()),
                    (int) (colW / 0.8f))) {
                g.drawString(font, line, 0, ay, 0xFFA0A8B8, false);
                ay += 10;
            }
            g.pose().popPose();
            // Bottom of the left column in content coordinates, used below to size the scroll
            // area.
            leftEnd = y + (int) (ay * 0.8f);
        }

        // ---- colonne droite : butin ----
        y = y0;
        KitPage.heading(g, font, "BUTIN", xr, y, colW);
        y += 16;
        // Each row is a settings key and its label; the key also selects the picker icon.
        String[][] loot = {{"coffre", "Coffres"}, {"tonneau", "Tonneaux"},
                {"epique", "Coffre épique (salle du trésor)"}};
        for (String[] l : loot) {
            if (l[0].equals("epique")) {
                // Salle du trésor : pas de nombre par pièce à régler.
                g.drawString(font, l[1], xr, y, 0xFFA0A8B8, false);
                y += 10;
            } else {
                boolean c = l[0].equals("coffre");
                // Chests default to 1..2 per piece, barrels to 0..3.
                range(g, xr, y, colW, l[1] + " par pièce",
                        c ? "coffres_min" : "tonneaux_min",
                        c ? "coffres_max" : "tonneaux_max",
                        c ? 1 : 0, c ? 2 : 3, mx, my);
                y += 18;
            }
            String key = l[0];
            // Shows "(aucune)" when the key is missing; a choice is stored by pickTable's
            // callback.
            btn(g, xr, y, colW, 16, tableName(gets(key)), 0, mx, my,
                    () -> pickTable(key, l[1]));
            y += 22;
        }
        if (!pieceMode) {
            // Plafond du projet (0 = sans limite).
            int tot = geti("coffres_donjon", 10);
            stepper(g, xr, y, colW, "Coffres, tout le donjon",
                    tot == 0 ? "sans limite" : "max. " + tot, mx, my,
                    () -> r.addProperty("coffres_donjon", Math.max(0, tot - 1)),
                    () -> r.addProperty("coffres_donjon", Math.min(60, tot + 1)));
            y += 20;
        }
        String note = "Tirés parmi les places marquées "
                + "(salle du trésor à part) · contenu des tables : "
                + "admin web";
        g.pose().pushPose();
        g.pose().translate(xr, y, 0);
        g.pose().scale(0.8f, 0.8f, 1f);
        int hy = 0;
        for (FormattedCharSequence line : font.split(
                Component.literal(note), (int) (colW / 0.8f))) {
            // Only wrapped lines at offsets 0 and 10 are drawn.
            if (hy > 10) { // au plus deux lignes
                break;
            }
            g.drawString(font, line, 0, hy, 0xFFA0A8B8, false);
            hy += 10;
        }
        g.pose().popPose();
        y += 22;
        // ---- publication ----
        if (!pieceMode) {
            KitPage.heading(g, font, "DANS LE MONDE", xr, y, colW);
            y += 16;
            // Hand-made dungeons get no origine toggle, matching the constructor forcing origine
            // off.
            if (maison) {
                // Donjon fait main : les salles d'origine sont remplacées,
                // rien à choisir.
                for (FormattedCharSequence line
                        : font.split(Component.literal("Donjon fait main : "
                        + "seulement tes pièces (entrée, salles, boss, "
                        + "trésor)"), colW)) {
                    g.drawString(font, line, xr, y, 0xFFA0A8B8, false);
                    y += 10;
                }
            } else {
                btn(g, xr, y, colW, 18,
                        origine ? "Salles d'origine : gardées"
                                : "Salles d'origine : remplacées", 0, mx, my,
                        () -> origine = !origine);
                y += 21;
                for (FormattedCharSequence line
                        : font.split(Component.literal(origine
                        ? "Tes pièces s'ajoutent aux salles du donjon"
                        : "Le donjon n'a plus que tes pièces"), colW)) {
                    g.drawString(font, line, xr, y, 0xFFA0A8B8, false);
                    y += 10;
                }
            }
            y += 3;
            // Sans valeur explicite : pas de salle de boss ni de trésor
            // pour le thème mine.
            boolean wb = !r.has("salle_boss") ? !theme.equals("mine")
                    : r.get("salle_boss").getAsBoolean();
            boolean wt = !r.has("salle_tresor") ? !theme.equals("mine")
                    : r.get("salle_tresor").getAsBoolean();
            int hw = (colW - 6) / 2;
            btn(g, xr, y, hw, 16, wb ? "Boss : oui" : "Boss : non",
                    wb ? 1 : 0, mx, my,
                    () -> r.addProperty("salle_boss", !wb));
            btn(g, xr + hw + 6, y, hw, 16,
                    wt ? "Trésor : oui" : "Trésor : non", wt ? 1 : 0, mx, my,
                    () -> r.addProperty("salle_tresor", !wt));
            y += 20;
            // Publier exige qu'il ne manque rien (motifs selon le mode de
            // remplacement) ; dé-publier reste toujours possible.
            List<String> miss = new ArrayList<>(
                    manqueG.isEmpty() && manqueR.isEmpty()
                            ? manque : origine ? manqueG : manqueR);
            // Without a boss room, every reason that mentions the boss is dropped.
            if (!wb) { // salle boss désactivée : pas de boss à demander
                miss.removeIf(m -> m.contains("boss"));
            }
            boolean can = miss.isEmpty();
            btn(g, xr, y, colW, 18, publie ? "Publié : oui" : "Publié : non",
                    publie ? 1 : 0, mx, my,
                    can || publie ? () -> publie = !publie : null);
            y += 22;
            if (!can) {
                for (FormattedCharSequence line
                        : font.split(Component.literal("Pour publier, il "
                        + "manque " + String.join(", ", miss)), colW)) {
                    g.drawString(font, line, xr, y, 0xFFE0A050, false);
                    y += 10;
                }
            } else if (publie) {
                for (FormattedCharSequence line
                        : font.split(Component.literal(origine
                        ? "Les prochains donjons « " + projetNom
                        + " » auront aussi tes pièces"
                        : "Les prochains donjons « " + projetNom
                        + " » seront faits de tes pièces seulement"), colW)) {
                    g.drawString(font, line, xr, y, 0xFFA0A8B8, false);
                    y += 10;
                }
            }
        }

        clip = false;
        g.pose().popPose();
        g.disableScissor();
        my = myScreen;
        // Example: band 200 px tall and content 260 px tall give maxScroll = 60.
        int contentH = Math.max(leftEnd, y) + 6 - viewTop2;
        maxScroll = Math.max(0, contentH - (viewBot2 - viewTop2));
        // Clamps after the content shrinks, for instance when a mob is removed, so the view never
        // scrolls past the end.
        scroll = Math.max(0, Math.min(scroll, maxScroll));
        if (maxScroll > 0) {
            int trackX = px + pw - KitGui.inset(k) + 1;
            int trackH = viewBot2 - viewTop2;
            // Bar height is proportional to the visible share, at least 14 px. Example: trackH 200
            // and contentH 260 give 153, and the bar moves over the remaining 47 px.
            int barH = Math.max(14, trackH * trackH / Math.max(1, contentH));
            int barY = viewTop2
                    + (int) ((trackH - barH) * (scroll / maxScroll));
            g.fill(trackX, viewTop2, trackX + 3, viewBot2, 0x55000000);
            g.fill(trackX, barY, trackX + 3, barY + barH, 0xFFF3E6CF);
        }

        // Drawn outside the scissor at a raised depth; the scale below shrinks it only when it is
        // wider than the panel.
        if (pieceMode) {
            // Indication réduite si besoin pour tenir sur la largeur du
            // panneau.
            String hint = perso
                    ? "Cette pièce a ses propres monstres et son butin"
                    : "Ce sont les réglages du donjon : change une valeur "
                    + "pour que cette pièce ait les siens";
            float hs = Math.min(1f, (pw - 2f * in)
                    / Math.max(1, font.width(hint)));
            g.pose().pushPose();
            g.pose().translate(px + pw / 2f - font.width(hint) * hs / 2f,
                    by - 13, 300);
            g.pose().scale(hs, hs, 1f);
            g.drawString(font, hint, 0, 0,
                    perso ? 0xFFF5BF7A : 0xFFA0A8B8, false);
            g.pose().popPose();
        }
        if (pieceMode) {
            // Footer buttons are drawn after clip is off and my is restored, so their zones use
            // plain screen coordinates.
            btn(g, xl, by, half, 20, "Annuler", 0, mx, my, this::onClose);
            btn(g, xl + half + 8, by, half, 20, "OK", 1, mx, my, this::done);
        } else {
            int third = (pw - 2 * in - 16) / 3;
            btn(g, xl, by, third, 20, "Retour", 0, mx, my, this::onClose);
            btn(g, xl + third + 8, by, third, 20, "Événements", 0, mx, my,
                    () -> minecraft.setScreen(new EvenementsScreen(this, r)));
            btn(g, xl + 2 * (third + 8), by, third, 20, "Enregistrer", 1,
                    mx, my, this::done);
        }
    }

    private void pickMob() {
        List<PickerScreen.Entry> list = new ArrayList<>();
        // Candidates always get the "minecraft:" namespace.
        for (String h : HOSTILES) {
            list.add(new PickerScreen.Entry("minecraft:" + h,
                    mobName("minecraft:" + h), egg("minecraft:" + h)));
        }
        minecraft.setScreen(new PickerScreen(this, "Ajouter un monstre", list,
                id -> {
                    // A type already in the list is ignored, and nothing changes.
                    for (JsonElement e : mobs()) {
                        if (e.getAsJsonObject().get("type").getAsString().equals(id)) {
                            return; // déjà dans les monstres
                        }
                    }
                    if (pieceMode) {
                        perso = true;
                    }
                    JsonObject m = new JsonObject();
                    m.addProperty("type", id);
                    m.addProperty("poids", 1);
                    mobs().add(m);
                }));
    }

    private void pickTable(String key, String label) {
        List<PickerScreen.Entry> list = new ArrayList<>();
        // Barrel icon for barrels, ender chest for the treasure chest, chest otherwise; every
        // table gets the same icon.
        ItemStack icon = new ItemStack(
                key.equals("tonneau") ? Items.BARREL
                        : key.equals("epique")
                        ? Items.ENDER_CHEST
                        : Items.CHEST);
        for (String t : tables) {
            list.add(new PickerScreen.Entry(t, tableName(t), icon));
        }
        minecraft.setScreen(new PickerScreen(this, label, list, id -> {
            if (pieceMode) {
                perso = true;
            }
            // Stores the chosen table id under the row's key, replacing any earlier choice.
            r.addProperty(key, id);
        }));
    }

    private void done() {
        FoxSounds.play("ui.dialogue_choice");
        if (pieceMode) {
            // A piece that never got its own settings yields null, meaning it inherits; the parent
            // is then shown without the send path.
            onDone.accept(perso ? r : null); // non perso : la pièce hérite
            minecraft.setScreen(parent);
            return;
        }
        JsonObject o = new JsonObject();
        o.addProperty("id", projetId);
        // `r` is added as is; origine is false for a hand-made dungeon because of the constructor.
        o.add("reglages", r);
        o.addProperty("origine", origine);
        o.addProperty("publie", publie);
        StoryClient.send("donjon.reglages.sauver", o);
        // Returns to the parent screen after the message is handed off.
        onClose();
    }

    @Override
    public boolean mouseClicked(double mx, double my, int b) {
        if (b == 0) {
            // Searches from the last zone registered, so later-drawn controls win where rectangles
            // overlap; only the left button is handled here.
            for (int i = zoneRects.size() - 1; i >= 0; i--) {
                if (over(zoneRects.get(i), mx, my)) {
                    zoneActs.get(i).run();
                    return true;
                }
            }
        }
        return super.mouseClicked(mx, my, b);
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double sx, double sy) {
        if (maxScroll <= 0) {
            return super.mouseScrolled(mx, my, sx, sy);
        }
        // Each wheel notch moves 20 px. Example: sy = 1 scrolls up by 20, and the result stays
        // within 0..maxScroll.
        scroll = Math.max(0, Math.min(maxScroll, scroll - sy * 20));
        return true;
    }

    @Override
    public void onClose() {
        minecraft.setScreen(parent);
    }
}
