/*
 * Draws a three-column skill-tree page and turns clicks into changes of in-memory state. The left
 * column lists classes and the point total, the centre lays out and draws the tree, and the right
 * column shows the selected node with an unlock button. render must run before mouseClicked and
 * renderTooltip, because each frame it rebuilds the hits list and the node positions that those
 * two methods read. A click can switch class, select a node, or spend one point to raise that
 * node's rank. Ranks and points are not keyed by class, so every class shares them.
 */
package com.dornetor.mod.client.screen.tab;

import com.dornetor.mod.client.FoxSounds;
import com.dornetor.mod.client.screen.ui.UICanvas;
import com.dornetor.mod.client.screen.widget.CustomButton;
import com.dornetor.mod.client.screen.widget.PageStyle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * Onglet Compétences — aperçu de l'arbre de talents (classes + arbre + détail d'un nœud).
 * État en mémoire uniquement.
 */
public class SkillTreeTabRenderer {

    // ── Palette ───────────────────────────────────────────────────────────
    private static final int COL_GOLD        = 0xFFF5BF7A;
    private static final int COL_GOLD_BRIGHT = 0xFFFFD98A;
    private static final int COL_TEXT        = 0xFFE6E9EF;
    private static final int COL_BODY        = 0xFFC9CFDA;
    private static final int COL_DIM         = 0xFFA0A8B8;
    private static final int COL_FAINT       = 0xFF5C6370;
    private static final int COL_LOCK        = 0xFF3A4150;
    private static final int COL_INK         = 0xFF13202C;
    /**
     * Same RGB as COL_GOLD but with alpha 0x40, so divider lines blend into the panel behind them;
     * the other palette entries are opaque ARGB.
     */
    private static final int DIVIDER         = 0x40F5BF7A;

    /** Accent de couleur par branche. */
    private static final int[] BRANCH_COL = {0xFF6CB4F0, 0xFF7BD88F, 0xFFF97316};
    /**
     * Parallel to BRANCH_COL and indexed by Node.branch, so every branch value must be 0, 1 or 2.
     */
    private static final String[] BRANCH_NAME = {"Protection", "Vitalité", "Puissance"};

    /**
     * Side in pixels of a regular node square; the tier-5 node is drawn at 32 instead, and 13
     * (half of 26) is the offset links use to reach node edges.
     */
    private static final int NODE = 26;
    /**
     * Height of one class row; rows advance by ROW_H + 3 = 27 px, so five classes end 175 px below
     * the column top.
     */
    private static final int ROW_H = 24;

    // ── Données (maquette — 5 classes × même structure) ────────────────────
    private record ClassDef(String id, String name, String role, ItemStack icon,
                            String ultimate, String ultimateDesc) {}
    /**
     * branch picks the column and accent colour, tier picks the row (0 to 5), requires holds
     * parent ids; tiers 0 and 5 ignore branch for placement.
     */
    private record Node(String id, String name, int branch, int tier, int maxRank,
                        ItemStack icon, String perRank, String desc, List<String> requires) {}

    /**
     * List position is the value stored in classIdx; only the label texts, icon and ultimate
     * wording differ between classes, since all of them draw the same TREE.
     */
    private static final List<ClassDef> CLASSES = List.of(
            new ClassDef("paladin", "Paladin", "Défenseur sacré", new ItemStack(Items.SHIELD),
                    "Rempart sacré", "Pendant 6 s, renvoie 30 % des dégâts subis aux ennemis proches."),
            new ClassDef("assassin", "Assassin", "Lame de l'ombre", new ItemStack(Items.IRON_SWORD),
                    "Danse des ombres", "Après une élimination, 3 s d'invisibilité et +40 % de dégâts critiques."),
            new ClassDef("berserk", "Berserk", "Fureur sauvage", new ItemStack(Items.IRON_AXE),
                    "Rage sanguinaire", "Sous 30 % de vie, chaque coup soigne de 8 % des dégâts infligés."),
            new ClassDef("cleric", "Clerc", "Soigneur de groupe", new ItemStack(Items.GOLDEN_APPLE),
                    "Aura bénie", "Les alliés à 8 blocs régénèrent 2 % de vie par seconde."),
            new ClassDef("mage", "Mage", "Arcaniste", new ItemStack(Items.BLAZE_ROD),
                    "Arcane suprême", "Le prochain sort après 10 s sans lancer coûte 0 mana et frappe deux fois."));

    /** Arbre maquette : racine (tier 0), 4 paliers ×3 branches, ultime (tier 5). */
    private static final List<Node> TREE = List.of(
            // tier 0 — racine
            new Node("root", "Éveil", 1, 0, 1, new ItemStack(Items.NETHER_STAR),
                    "Débloque l'arbre de la classe.", "Le premier pas sur la voie de ta classe.", List.of()),
            // tier 1
            new Node("p1", "Peau d'acier", 0, 1, 3, new ItemStack(Items.IRON_CHESTPLATE),
                    "+2 % d'armure", "Ton corps s'endurcit à chaque combat.", List.of("root")),
            new Node("v1", "Robustesse", 1, 1, 5, new ItemStack(Items.APPLE),
                    "+10 points de vie", "Plus de souffle, plus de cœur.", List.of("root")),
            new Node("f1", "Force brute", 2, 1, 5, new ItemStack(Items.IRON_SWORD),
                    "+2 % de dégâts", "Frappe plus fort, tout simplement.", List.of("root")),
            // tier 2
            new Node("p2", "Parade", 0, 2, 2, new ItemStack(Items.SHIELD),
                    "+3 % de chances de bloquer", "Un bouclier bien placé vaut mille potions.", List.of("p1")),
            new Node("v2", "Second souffle", 1, 2, 2, new ItemStack(Items.GLISTERING_MELON_SLICE),
                    "+1 vie/s hors combat", "Reprends des forces entre deux batailles.", List.of("v1")),
            new Node("f2", "Précision", 2, 2, 3, new ItemStack(Items.SPECTRAL_ARROW),
                    "+3 % de coup critique", "Vise les failles.", List.of("f1")),
            // tier 3
            new Node("p3", "Bastion", 0, 3, 3, new ItemStack(Items.OBSIDIAN),
                    "-4 % de dégâts subis", "Rien ne passe.", List.of("p2")),
            new Node("v3", "Cœur vaillant", 1, 3, 3, new ItemStack(Items.GOLDEN_APPLE),
                    "+5 % de vie max", "Ton cœur bat pour deux.", List.of("v2")),
            new Node("f3", "Brise-garde", 2, 3, 3, new ItemStack(Items.IRON_PICKAXE),
                    "Ignore 5 % d'armure", "Aucune armure n'est parfaite.", List.of("f2")),
            // tier 4
            new Node("p4", "Inébranlable", 0, 4, 1, new ItemStack(Items.ANVIL),
                    "Immunité au recul", "Les coups glissent sur toi comme la pluie.", List.of("p3")),
            new Node("v4", "Phénix", 1, 4, 1, new ItemStack(Items.TOTEM_OF_UNDYING),
                    "Survit à un coup fatal (10 min)", "Une fois, la mort recule.", List.of("v3")),
            new Node("f4", "Fureur", 2, 4, 1, new ItemStack(Items.BLAZE_POWDER),
                    "+15 % de dégâts sous 30 % de vie", "Acculé, tu deviens dangereux.", List.of("f3")),
            // tier 5 — ultime (dépend de 2 des 3 comp. de palier 4)
            new Node("ult", "", 1, 5, 1, new ItemStack(Items.DRAGON_BREATH),
                    "", "", List.of("p4", "v4", "f4"))
    );

    // ── État ──────────────────────────────────────────────────────────────
    private int classIdx = 0;
    /**
     * Id of the node shown in the detail column; node() maps an unknown id to the first TREE
     * entry.
     */
    private String selected = "root";
    /**
     * Copied into a HashMap because Map.of is immutable and unlocking writes through merge; an
     * absent id reads as rank 0 via rank().
     */
    private final Map<String, Integer> ranks = new HashMap<>(Map.of("root", 1, "v1", 2, "p1", 1));
    /**
     * Spent one per unlock; the unlock button only exists while available() sees points > 0, so
     * clicks cannot push it below zero.
     */
    private int points = 9;

    /** Boîtes cliquables — reconstruites à chaque frame. */
    private record Hit(int x, int y, int w, int h, Runnable action) {}
    /**
     * Appended in drawing order; mouseClicked scans from the end, so boxes drawn later win where
     * areas overlap.
     */
    private final List<Hit> hits = new ArrayList<>();

    // Géométrie de l'arbre.
    private final Map<String, int[]> nodePos = new HashMap<>(); // id → {cx, cy}
    private UICanvas canvas;

    // ── Rendu ─────────────────────────────────────────────────────────────
    public void render(GuiGraphics g, int mx, int my, int x0, int w, int y0, int h, UICanvas canvas) {
        // Keeps the canvas passed with the latest frame.
        this.canvas = canvas;
        Font font = Minecraft.getInstance().font;
        // Cleared first so boxes from the previous frame's layout or class cannot still react to
        // clicks.
        hits.clear();

        PageStyle.backdrop(g, x0, y0, w, h);

        // Side columns take a share of the width within fixed bounds: at w = 800 the list is 176
        // px and the detail 208 px, leaving 416 px for the tree.
        int listW = Math.max(150, Math.min(220, Math.round(w * 0.22f)));
        int detW = Math.max(170, Math.min(250, Math.round(w * 0.26f)));

        // Each side panel is a translucent dark fill with a 1 px gold line on the edge facing the
        // tree.
        g.fill(x0, y0, x0 + listW, y0 + h, 0x900A0E16);
        g.fill(x0 + listW - 1, y0, x0 + listW, y0 + h, 0x60F5BF7A);
        int detX = x0 + w - detW;
        g.fill(detX, y0, x0 + w, y0 + h, 0x900A0E16);
        g.fill(detX, y0, detX + 1, y0 + h, 0x60F5BF7A);

        // Call order fixes hit priority: class rows, then tree nodes, then the unlock button,
        // which ends up checked first on click.
        renderClasses(g, font, mx, my, x0, y0, listW, h);
        renderTree(g, font, mx, my, x0 + listW, y0, detX - (x0 + listW), h);
        renderDetail(g, font, mx, my, detX, y0, detW, h);
    }

    // ── Colonne gauche — classes + points ─────────────────────────────────
    private void renderClasses(GuiGraphics g, Font font, int mx, int my, int x, int y, int w, int h) {
        // Title drawn at 1.25 scale, centred on the column.
        scaledCentered(g, font, "CLASSES", x + w / 2, y + 10, 1.25f, COL_GOLD_BRIGHT, true);
        CustomButton.separator(g, x + 4, y + 30, w - 8);

        int ry = y + 40;
        for (int i = 0; i < CLASSES.size(); i++) {
            ClassDef c = CLASSES.get(i);
            boolean sel = (i == classIdx);
            // Hover uses the same 6 px inset as the slot and the hit box registered below.
            boolean hover = mx >= x + 6 && mx < x + w - 6 && my >= ry && my < ry + ROW_H;
            CustomButton.slot(g, x + 6, ry, w - 12, ROW_H, sel);
            if (sel) g.fillGradient(x + 7, ry + 1, x + w - 7, ry + ROW_H - 1, 0x10F5BF7A, 0x38F5BF7A);
            else if (hover) g.fill(x + 7, ry + 1, x + w - 7, ry + ROW_H - 1, 0x18FFFFFF);

            g.renderItem(c.icon(), x + 10, ry + 4);
            g.drawString(font, c.name(), x + 30, ry + 3, sel ? COL_TEXT : COL_DIM, false);
            small(g, font, c.role(), x + 30, ry + 14, COL_FAINT);

            // Copied into a local because the lambda can only capture an effectively final
            // variable.
            int idx = i;
            // Switching class resets the selection to the root, while ranks and points stay
            // untouched.
            hits.add(new Hit(x + 6, ry, w - 12, ROW_H, () -> { classIdx = idx; selected = "root"; }));
            ry += ROW_H + 3;
        }

        // Points de compétence
        int by = y + h - 64;
        // The points block is anchored 64 px above the column bottom, whatever the number of class
        // rows.
        CustomButton.separator(g, x + 4, by, w - 8);
        // Point total drawn at double scale.
        scaledCentered(g, font, String.valueOf(points), x + w / 2, by + 10, 2.0f, COL_GOLD_BRIGHT, true);
        smallCentered(g, font, "POINTS DE COMPÉTENCE", x + w / 2, by + 30, COL_DIM);
        smallCentered(g, font, "1 point par niveau de classe", x + w / 2, by + 40, COL_FAINT);
    }

    // ── Centre — arbre ────────────────────────────────────────────────────
    private void renderTree(GuiGraphics g, Font font, int mx, int my, int x, int y, int w, int h) {
        ClassDef cls = CLASSES.get(classIdx);

        // En-tête : nom de classe + étiquette aperçu.
        // Barre d'en-tête : fond dégradé + liseré, titre avec tirets en losange.
        int bx = x + 16, bw = w - 32, by = y + 14, bh = 30;
        // Header bar: a vertical gradient plus 1 px gold lines on its top and bottom edges.
        g.fillGradient(bx, by, bx + bw, by + bh, 0xD0101622, 0xD0202A3C);
        g.fill(bx, by, bx + bw, by + 1, 0xA0F5BF7A);
        g.fill(bx, by + bh - 1, bx + bw, by + bh, 0xA0F5BF7A);
        // Horizontal centre of the tree column; the header, the branch labels, the root and the
        // ultimate all align on it.
        int cx = bx + bw / 2;

        String chip = "ARBRE DE COMPÉTENCES — APERÇU";
        // The chip is centred on the header's top edge (chipY = by - 6, 13 px tall), so it
        // straddles that line; the 26 extra px leave 17 on the left for the marker and 9 on the
        // right.
        int chipW = font.width(chip) + 26, chipH = 13, chipX = cx - chipW / 2, chipY = by - chipH / 2;
        CustomButton.roundedFill(g, chipX, chipY, chipW, chipH, 0xFF151B28);
        CustomButton.roundedStroke(g, chipX, chipY, chipW, chipH, 0xC0F5BF7A);
        // A radius-3 gold diamond, then a radius-1 diamond in the chip's fill colour, gives a
        // hollow marker.
        diamond(g, chipX + 9, chipY + chipH / 2, 3, COL_GOLD);
        diamond(g, chipX + 9, chipY + chipH / 2, 1, 0xFF151B28);
        g.drawString(font, chip, chipX + 17, chipY + 3, COL_GOLD, false);

        scaledCentered(g, font, cls.name().toUpperCase(Locale.ROOT), cx, by + 10, 1.6f, COL_GOLD_BRIGHT, true);

        // Géométrie de l'arbre : colonnes en cascades symétriques de part et d'autre
        // du centre, une rangée par palier (espacée pour bien respirer).
        int top = by + bh + 14;
        // Column spacing is about w / 3.3, capped at 110: a 416 px tree column gives 126, capped
        // to 110, so the columns sit at cx - 110, cx and cx + 110.
        int colGap = Math.min(110, Math.round(w / 3.3f));
        // 18 px for the branch labels plus 13 px (half a node), so the root square's top edge sits
        // below the labels.
        int gy = top + 18 + 13;            // origine de la racine (y logique)
        // The remaining height is shared across five tier steps after margins for the bottom (14),
        // half a node (13) and the pips (6), then clamped to 28–46; y = 0, h = 400 gives 278 / 5 =
        // 55, clamped to 46.
        int rowGap = Math.max(28, Math.min(46, (y + h - 14 - gy - 13 - 6) / 5));

        // Étiquettes des branches.
        for (int b = 0; b < 3; b++) {
            // b - 1 maps branches 0, 1, 2 to offsets -1, 0, +1 columns.
            int lx = cx + (b - 1) * colGap;
            // Marker sits 7 px left of the label start, vertically near the middle of the text
            // line.
            diamond(g, lx - font.width(BRANCH_NAME[b]) / 2 - 7, top + 4, 3, BRANCH_COL[b]);
            g.drawString(font, BRANCH_NAME[b], lx - font.width(BRANCH_NAME[b]) / 2, top, BRANCH_COL[b], true);
        }

        // Positions des nœuds.
        nodePos.clear();
        for (Node n : TREE) {
            // Root and ultimate stay on the centre line whatever their branch value; every other
            // node takes its branch column.
            int nx = (n.tier() == 0 || n.tier() == 5) ? cx : cx + (n.branch() - 1) * colGap;
            int ny = gy + n.tier() * rowGap;
            nodePos.put(n.id(), new int[]{nx, ny});
        }
        // Liens (sous les nœuds) : coudes verticaux entre parent et enfant.
        for (Node n : TREE) {
            // Links are drawn in their own pass before the nodes, so the node squares cover the
            // link ends.
            int[] b = nodePos.get(n.id());
            for (String r : n.requires()) {
                int[] a = nodePos.get(r);
                // Gold when both ends have a rank, faint gold when only the parent has one, grey
                // otherwise; each of the ultimate's three links is coloured separately.
                boolean lit = rank(r) > 0 && rank(n.id()) > 0;
                boolean open = rank(r) > 0;
                int col = lit ? COL_GOLD : (open ? 0x90F5BF7A : 0x60525A6A);
                // Runs from 13 px below the parent centre to 13 px above the child centre, i.e.
                // edge to edge for 26 px nodes; for the 32 px ultimate the end falls inside its
                // square and is painted over.
                link(g, a[0], a[1] + 13, b[0], b[1] - 13, col);
            }
        }
        // Nœuds + hit.
        for (Node n : TREE) {
            int[] p = nodePos.get(n.id());
            drawNode(g, font, n, p[0], p[1], mx, my);
        }

    }

    /**
     * Elbow connector of 2 px strokes: a vertical from the parent down to the midpoint, a
     * horizontal spanning both x values, then a vertical down to the child; root (400, 102) to p1
     * (290, 122) bends at y = 112.
     */
    private static void link(GuiGraphics g, int x1, int y1, int x2, int y2, int col) {
        int mid = (y1 + y2) / 2;
        g.fill(x1 - 1, y1, x1 + 1, mid + 1, col);
        g.fill(Math.min(x1, x2) - 1, mid - 1, Math.max(x1, x2) + 1, mid + 1, col);
        g.fill(x2 - 1, mid, x2 + 1, y2, col);
    }

    private void drawNode(GuiGraphics g, Font font, Node n, int cx, int cy, int mx, int my) {
        int r = rank(n.id());
        // Available means a point is left, the rank is below max and the prerequisites are met.
        boolean avail = available(n);
        boolean sel = n.id().equals(selected);
        boolean ult = n.tier() == 5;
        int size = ult ? 32 : NODE;
        int x = cx - size / 2, y = cy - size / 2;
        boolean hover = mx >= x && mx < x + size && my >= y && my < y + size;
        // Root and ultimate use gold; other nodes use their branch colour.
        int accent = (n.tier() == 0 || ult) ? COL_GOLD : BRANCH_COL[n.branch()];

        // Halo pulsant : nœuds disponibles + nœud sélectionné.
        if (avail || sel) {
            // t swings between 0 and 1 on a sine of wall-clock time, one cycle about every 1.9 s;
            // the halo alpha then runs from 0x25 to 0x5A, while a selected node stays fixed at
            // 0x70.
            float t = (float) (0.5 + 0.5 * Math.sin(System.currentTimeMillis() / 300.0));
            int a = sel ? 0x70 : Math.round(0x25 + 0x35 * t);
            // The computed alpha replaces the accent's top byte.
            g.fill(x - 3, y - 3, x + size + 3, y + size + 3, (a << 24) | (accent & 0x00FFFFFF));
        }

        // Cadre + fond (chanfrein par fills imbriqués).
        int border = r > 0 ? accent : (avail ? 0xC0F5BF7A : COL_LOCK);
        // Three nested fills: a 1 px dark outline, a 1 px ring coloured by state (accent if
        // ranked, gold if available, lock grey otherwise), then the inner background.
        g.fill(x, y, x + size, y + size, 0xFF06090F);
        g.fill(x + 1, y + 1, x + size - 1, y + size - 1, border);
        g.fill(x + 2, y + 2, x + size - 2, y + size - 2, r > 0 ? 0xFF1D2639 : 0xFF111722);
        // Only ranked nodes get the accent-tinted gradient, darkest at the bottom.
        if (r > 0) g.fillGradient(x + 2, y + 2, x + size - 2, y + size - 2, 0x00000000, 0x40000000 | (accent & 0x00FFFFFF));

        // Icône de l'item, centrée.
        g.pose().pushPose();
        // Items render at 16×16, so translating by 8 × scale centres them; the ultimate's 1.25
        // scale makes a 20 px icon.
        float is = ult ? 1.25f : 1.0f;
        g.pose().translate(cx - 8f * is, cy - 8f * is, 0);
        g.pose().scale(is, is, 1f);
        g.renderItem(n.icon(), 0, 0);
        g.pose().popPose();

        // Voile : nœud non débloqué et indisponible.
        if (r == 0 && !avail) {
            g.pose().pushPose();
            // Moves the veil forward in depth so it covers the item icon drawn just before it
            // instead of sitting behind it.
            g.pose().translate(0, 0, 200);
            g.fill(x + 2, y + 2, x + size - 2, y + size - 2, 0x900A0E16);
            g.pose().popPose();
        }

        // Pips de rang sous le nœud.
        if (n.maxRank() > 1) {
            // Pips are 4 px wide with 2 px gaps: maxRank 5 gives 5·4 + 4·2 = 28 px, centred by
            // starting at cx - 14.
            int pw = 4, gap = 2, total = n.maxRank() * pw + (n.maxRank() - 1) * gap;
            int px = cx - total / 2, py = y + size + 2;
            for (int i = 0; i < n.maxRank(); i++) {
                // Pip i is filled with the accent while i is below the current rank.
                g.fill(px + i * (pw + gap), py, px + i * (pw + gap) + pw, py + 3,
                        i < r ? accent : COL_LOCK);
            }
        }

        // White outline on hover, one pixel outside the node square.
        if (hover) g.renderOutline(x - 1, y - 1, size + 2, size + 2, 0xFFFFFFFF);
        // Clicking a node only selects it; spending a point happens through the detail button.
        hits.add(new Hit(x, y, size, size, () -> selected = n.id()));
    }

    // ── Colonne droite — détail du nœud ───────────────────────────────────
    private void renderDetail(GuiGraphics g, Font font, int mx, int my, int x, int y, int w, int h) {
        ClassDef cls = CLASSES.get(classIdx);
        // Falls back to the root node if selected holds an unknown id.
        Node n = node(selected);
        boolean ult = (n.tier() == 5);
        // The tier-5 node has empty name and text of its own; both come from the current class.
        String name = ult ? cls.ultimate() : n.name();
        String desc = ult ? cls.ultimateDesc() : n.desc();
        int accent = (n.tier() == 0 || ult) ? COL_GOLD : BRANCH_COL[n.branch()];
        // 14 px padding on each side; inner is the wrapping width for the text blocks.
        int pad = 14, inner = w - pad * 2, cx = x + w / 2;

        int sy = y + 16;
        int ss = 40;
        // Slot pour l'icône du nœud.
        CustomButton.slot(g, cx - ss / 2, sy, ss, ss, true);
        g.pose().pushPose();
        // The icon is scaled 2× to 32 px, so x offset 16 centres it and y + 4 centres it in the 40
        // px slot.
        g.pose().translate(cx - 16, sy + 4, 0);
        g.pose().scale(2f, 2f, 1f);
        g.renderItem(n.icon(), 0, 0);
        g.pose().popPose();

        int ty = sy + ss + 8;
        // Nom (centré, enveloppé)
        List<FormattedCharSequence> nl =
                font.split(Component.literal(name.toUpperCase(Locale.ROOT)), Math.round(inner / 1.25f));
        for (FormattedCharSequence l : nl) {
            g.pose().pushPose();
            // 0.625 is half of the 1.25 scale, centring each scaled line on cx.
            g.pose().translate(cx - font.width(l) * 0.625f, ty, 0);
            g.pose().scale(1.25f, 1.25f, 1f);
            g.drawString(font, l, 0, 0, COL_GOLD_BRIGHT, true);
            g.pose().popPose();
            ty += 13;
        }
        // Branche
        String branch = n.tier() == 0 ? "RACINE"
                : ult ? "ULTIME DE CLASSE"
                : BRANCH_NAME[n.branch()].toUpperCase(Locale.ROOT) + "  ·  PALIER " + n.tier();
        // Label reads root, class ultimate, or branch name with its tier, in the node's accent
        // colour.
        smallCentered(g, font, branch, cx, ty + 1, accent);
        ty += 12;
        // Rang
        String rk = "RANG " + rank(n.id()) + " / " + n.maxRank();
        // Current rank over max rank, centred under the branch label.
        g.drawCenteredString(font, rk, cx, ty, COL_TEXT);
        ty += 14;

        g.fill(x + pad, ty, x + w - pad, ty + 1, DIVIDER);
        ty += 8;
        g.drawString(font, "EFFET", x + pad, ty, COL_GOLD, true);
        ty += 13;
        // For the ultimate the class description is the effect; other nodes show their per-rank
        // text, with " par rang" only when maxRank is above 1.
        String eff = ult ? desc : (n.perRank() + (n.maxRank() > 1 ? " par rang" : ""));
        for (FormattedCharSequence l : font.split(Component.literal(eff), inner)) {
            g.drawString(font, l, x + pad, ty, COL_TEXT, false);
            ty += 10;
        }
        // The running total only shows for multi-rank nodes with at least one rank, e.g. v1 at
        // rank 2 gives "2 × +10 points de vie".
        if (!ult && n.maxRank() > 1 && rank(n.id()) > 0) {
            ty += 2;
            small(g, font, "Actuellement : " + rank(n.id()) + " × " + n.perRank(), x + pad, ty, COL_DIM);
            ty += 10;
        }

        ty += 6;
        // Skipped for the ultimate, whose description already appeared as its effect, and for
        // blank descriptions.
        if (!ult && !desc.isBlank()) {
            for (FormattedCharSequence l : font.split(Component.literal(desc), inner)) {
                g.drawString(font, l, x + pad, ty, COL_DIM, false);
                ty += 10;
            }
            ty += 6;
        }

        g.fill(x + pad, ty, x + w - pad, ty + 1, DIVIDER);
        ty += 8;
        g.drawString(font, "CONDITIONS", x + pad, ty, COL_GOLD, true);
        ty += 13;
        // Only nodes with an empty requires list (the root) show no prerequisite line.
        if (n.requires().isEmpty()) {
            g.drawString(font, "Aucune", x + pad, ty, COL_DIM, false); ty += 10;
        } else {
            // Non-ultimate nodes show only their first prerequisite; every such node in TREE has
            // exactly one.
            String req = ult ? "2 des 3 compétences de palier 4"
                    : (node(n.requires().get(0)).name() + " (rang 1)");
            // Marker and text turn green and bright only when requiresMet passes.
            boolean ok = requiresMet(n);
            diamond(g, x + pad + 3, ty + 4, 3, ok ? BRANCH_COL[1] : COL_LOCK);
            // Cut to fit the width left after the 12 px marker.
            g.drawString(font, font.plainSubstrByWidth(req, inner - 12), x + pad + 12, ty,
                    ok ? COL_TEXT : COL_DIM, false);
            ty += 10;
        }
        // The cost line lights up while at least one point remains.
        diamond(g, x + pad + 3, ty + 4, 3, points > 0 ? BRANCH_COL[1] : COL_LOCK);
        g.drawString(font, "Coût : 1 point", x + pad + 12, ty, points > 0 ? COL_TEXT : COL_DIM, false);

        // Bouton "Débloquer".
        int barY = y + h - 30;
        // Button bar fills the bottom 30 px of the detail column, with a divider on top.
        g.fill(x + 1, barY, x + w, y + h, 0x80060A12);
        g.fill(x + 1, barY, x + w, barY + 1, DIVIDER);
        boolean can = available(n);
        // "Maîtrisé" takes precedence once the rank reaches max; otherwise availability picks the
        // label.
        String label = rank(n.id()) >= n.maxRank() ? "Maîtrisé" : (can ? "Débloquer" : "Verrouillé");
        int bw = w - pad * 2, bh = 18, bxx = x + pad, byy = barY + 6;
        // Hover highlight only applies when the node can be unlocked.
        boolean hover = can && mx >= bxx && mx < bxx + bw && my >= byy && my < byy + bh;
        CustomButton.roundedFill(g, bxx, byy, bw, bh, hover ? 0xFFC9A227 : (can ? 0x90000000 : 0x50000000));
        CustomButton.roundedStroke(g, bxx, byy, bw, bh, can ? 0x80F5BF7A : 0x40525A6A);
        g.drawCenteredString(font, label, bxx + bw / 2, byy + 5, hover ? 0xFFFFFFFF : can ? COL_GOLD : COL_FAINT);
        // The box is only registered when the node is available, so a locked or maxed button
        // ignores clicks.
        if (can) hits.add(new Hit(bxx, byy, bw, bh, () -> {
            // merge starts an absent id at 1 and adds 1 otherwise; the point is spent in the same
            // step.
            ranks.merge(n.id(), 1, Integer::sum); points--;
            FoxSounds.play("ui.dialogue_choice");
        }));
    }

    // ── Logique ───────────────────────────────────────────────────────────
    private int rank(String id) { return ranks.getOrDefault(id, 0); }

    /**
     * Linear search over TREE; an unknown id returns the root.
     */
    private Node node(String id) {
        for (Node n : TREE) if (n.id().equals(id)) return n;
        return TREE.get(0);
    }

    private boolean requiresMet(Node n) {
        // The ultimate needs at least two of its three tier-4 parents ranked, e.g. p4 and f4
        // ranked with v4 at 0 passes.
        if (n.tier() == 5) {                       // ultime : 2 des 3 comp. de palier 4
            int c = 0;
            for (String r : n.requires()) if (rank(r) > 0) c++;
            return c >= 2;
        }
        // Other nodes need every parent ranked; an empty list passes, which keeps the root always
        // eligible.
        for (String r : n.requires()) if (rank(r) == 0) return false;
        return true;
    }

    private boolean available(Node n) {
        // All three conditions are checked fresh on every call, so spending the last point makes
        // every node unavailable.
        return points > 0 && rank(n.id()) < n.maxRank() && requiresMet(n);
    }

    // ── Helpers de dessin ─────────────────────────────────────────────────
    private static void diamond(GuiGraphics g, int cx, int cy, int r, int col) {
        for (int dy = -r; dy <= r; dy++) {
            int hw = r - Math.abs(dy);
            g.fill(cx - hw, cy + dy, cx + hw + 1, cy + dy + 1, col);
        }
    }
    private static void small(GuiGraphics g, Font font, String s, int x, int y, int col) {
        // Draws text at 0.75 scale from the given top-left corner.
        g.pose().pushPose(); g.pose().translate(x, y, 0); g.pose().scale(0.75f, 0.75f, 1f);
        g.drawString(font, s, 0, 0, col, false); g.pose().popPose();
    }
    private static void smallCentered(GuiGraphics g, Font font, String s, int cx, int y, int col) {
        // 0.375 is half of the 0.75 scale, so the scaled text centres on cx.
        small(g, font, s, cx - Math.round(font.width(s) * 0.375f), y, col);
    }
    private static void scaledCentered(GuiGraphics g, Font font, String s, int cx, int y, float sc, int col, boolean shadow) {
        // Shifts left by half the scaled width so the text centres on cx at any scale.
        g.pose().pushPose(); g.pose().translate(cx - font.width(s) * sc / 2f, y, 0); g.pose().scale(sc, sc, 1f);
        g.drawString(font, s, 0, 0, col, shadow); g.pose().popPose();
    }

    // ── Entrées ───────────────────────────────────────────────────────────
    public boolean mouseClicked(int mx, int my) {
        // Scans newest first and stops at the first box containing the point, returning true so
        // the caller knows the click was used.
        for (int i = hits.size() - 1; i >= 0; i--) {
            Hit h = hits.get(i);
            if (mx >= h.x() && mx < h.x() + h.w() && my >= h.y() && my < h.y() + h.h()) { h.action().run(); return true; }
        }
        return false;
    }

    /** Infobulle du nœud survolé. */
    public void renderTooltip(GuiGraphics g, Font font, int mx, int my, int realMx, int realMy) {
        // Hit-tests against positions from the last render using mx/my, while the tooltip itself
        // is placed at realMx/realMy.
        for (Node n : TREE) {
            int[] p = nodePos.get(n.id());
            if (p == null) continue;
            int size = n.tier() == 5 ? 32 : NODE;
            // Inclusive distance test from the node centre, sized 32 for the ultimate and NODE
            // otherwise.
            if (Math.abs(mx - p[0]) <= size / 2 && Math.abs(my - p[1]) <= size / 2) {
                // As in the detail column, the ultimate's name comes from the current class.
                String name = n.tier() == 5 ? CLASSES.get(classIdx).ultimate() : n.name();
                g.renderTooltip(font, List.of(Component.literal(name).getVisualOrderText(),
                        Component.literal("Rang " + rank(n.id()) + " / " + n.maxRank()).getVisualOrderText()), realMx, realMy);
                // Stops at the first matching node, so at most one tooltip is drawn.
                return;
            }
        }
    }
}
