/*
 * Draws a scrollable two-page guide book and handles its clicks, wheel and keys, laying everything
 * out in a fixed 590x332 reference space that the canvas scales onto the screen. Each render pass
 * draws the category ribbons, the book image, the chapter list on the left, the chapter content on
 * the right and the page arrows. While drawing, it records list rows, item hit boxes and the
 * scroll limits. Mouse and key handlers read these recorded values from the latest frame, so input
 * is only meaningful after at least one render. The open chapter lives in instance state and is
 * mirrored into a static field so the book reopens where it was left.
 */
package com.dornetor.mod.client.guide;

import com.dornetor.mod.client.KeyBindings;
import com.dornetor.mod.client.kit.Kit;
import com.dornetor.mod.client.screen.ui.UICanvas;
import com.dornetor.mod.client.screen.widget.PageStyle;
import com.dornetor.mod.client.screen.widget.WynxusStyle;
import com.mojang.blaze3d.systems.RenderSystem;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;
import org.lwjgl.glfw.GLFW;

/**
 * Livre guide : double page avec la liste des chapitres de la categorie a gauche,
 * le contenu du chapitre a droite, et des onglets rubans par categorie. Toute la
 * mise en page est definie en coordonnees de reference 590x332 puis mise a
 * l'echelle a l'ecran.
 */
public class GuideScreen extends Screen {

    /**
     * Reference layout size: every coordinate and constant below is in these units, and the canvas
     * converts them to and from screen pixels.
     */
    private static final int REF_W = 590, REF_H = 332;

    /**
     * Text scale factors: wrap divides the available width by them, so wrapped lines fill the
     * width once drawn at that scale.
     */
    private static final float TEXT = 0.8f, SMALL = 0.7f;
    /**
     * Height of one chapter row in the left list, also used as the distance of one mouse wheel
     * notch over that list.
     */
    private static final int ROW_H = 18;

    // Teintes d'encre
    private static final int INK    = 0xFF3B2414; // corps
    private static final int SOFT   = 0xFF6B5238; // texte secondaire, folios
    private static final int HEAD   = 0xFF6E2C12; // titres
    private static final int ACCENT = 0xFF9A5B1A; // puces
    private static final int LINE   = 0x40523A20; // filets

    // Images du livre
    private static final Kit.Piece BOOK    = new Kit.Piece("livre/livre_ouvert", 789, 436, 0, 0, 0, 0);
    private static final Kit.Piece FRAME   = new Kit.Piece("livre/cadre", 384, 226, 40, 40, 40, 40);
    private static final Kit.Piece SEP     = new Kit.Piece("livre/separateur", 289, 56, 0, 0, 0, 0);
    // Marque-page du chapitre selectionne dans la liste
    private static final Kit.Piece MARK    = new Kit.Piece("livre/ruban_petit", 59, 117, 0, 0, 0, 0);
    // Embleme pale, centre sous le texte de la page droite
    private static final Kit.Piece EMBLEM  = new Kit.Piece("livre/embleme", 179, 250, 0, 0, 0, 0);
    private static final Kit.Piece ARROW_L = new Kit.Piece("livre/fleche_g", 116, 110, 0, 0, 0, 0);
    private static final Kit.Piece ARROW_L_H = new Kit.Piece("livre/fleche_g_survol", 124, 112, 0, 0, 0, 0);
    private static final Kit.Piece ARROW_R = new Kit.Piece("livre/fleche_d", 119, 111, 0, 0, 0, 0);
    private static final Kit.Piece ARROW_R_H = new Kit.Piece("livre/fleche_d_survol", 117, 111, 0, 0, 0, 0);
    private static Kit.Piece ribbon(String c) { return new Kit.Piece("livre/ruban_" + c, 115, 210, 0, 0, 0, 0); }
    private static final Kit.Piece[] RIBBONS = {
            ribbon("orange"), ribbon("or"), ribbon("vert"), ribbon("brun"),
            ribbon("gris"), ribbon("bleu"), ribbon("rouge"), ribbon("violet"), ribbon("cyan") };

    // Dessin pleine page, en coordonnees de reference
    private static final int BW = 500;
    /**
     * Keeps the book image's 789:436 aspect ratio: 500 * 436 / 789 = 276.3, rounded to 276.
     */
    private static final int BH = Math.round(BW * 436f / 789f);   // 276
    private static final int BX = (REF_W - BW) / 2;               // 45: page centree
    private static final int BY = 40;                             // laisse la place aux rubans
    // Zones de texte des deux pages
    private static final int LX0 = BX + Math.round(BW * 0.085f), LX1 = BX + Math.round(BW * 0.465f);
    /**
     * Page text zones as fractions of the book width, with a gap in the middle for the binding.
     * RX1 - RX0 works out to 190 reference units.
     */
    private static final int RX0 = BX + Math.round(BW * 0.535f), RX1 = BX + Math.round(BW * 0.915f);
    /**
     * Vertical text bounds: 40 + round(276 * 0.095) = 66 and 40 + round(276 * 0.85) = 275.
     */
    private static final int PY0 = BY + Math.round(BH * 0.095f), PY1 = BY + Math.round(BH * 0.850f);

    // Onglets rubans, au-dessus du livre
    private static final int RIB_W = 19, RIB_H = 35;
    /**
     * First ribbon tab starts at 45 + 85 = 130, and tab k sits at 130 + 37k.
     */
    private static final int RIB_X0 = BX + Math.round(BW * 0.17f);
    /**
     * With tabs 19 wide, a step of 37 leaves 18 units between them; render and click both use this
     * formula, so they stay aligned.
     */
    private static final int RIB_STEP = 37;

    private static int lastChapter = 0;   // retient le chapitre ouvert d'une ouverture a l'autre

    /**
     * Owns the reference-to-screen mapping used for drawing, for mouse conversion and for scissor
     * rectangles.
     */
    private final UICanvas canvas = new UICanvas(REF_W, REF_H, 4.0f);
    private final List<GuideContent.Chapter> chapters = GuideContent.build();
    private int chapter = Math.min(lastChapter, chapters.size() - 1);
    private double scroll;
    private double listScroll;
    /**
     * Computed during rendering; the wheel and key handlers clamp against the values from the last
     * frame.
     */
    private int maxScroll, listMax;
    /**
     * Top-left of a 16x16 item area drawn in the last frame, tested against the mouse for
     * tooltips.
     */
    private record Hit(int x, int y, ItemStack stack) {}
    private final List<Hit> hits = new ArrayList<>();
    /**
     * A visible chapter row from the last frame, in scrolled reference coordinates, used to map
     * clicks to chapters.
     */
    private record Row(int y, int h, int chapter) {}
    private final List<Row> rows = new ArrayList<>();
    /**
     * Set when a chapter is opened so the next renderLeft scrolls the list to show it, then
     * cleared.
     */
    private boolean reveal = true; // descendre la liste pour montrer le chapitre ouvert

    // Fleches de page
    private static final int AW = 20, AH = 19;

    public GuideScreen() { super(Component.literal("Livre")); }

    /**
     * Re-run on every init, including window resizes, so the canvas scale follows the current
     * screen size.
     */
    @Override
    protected void init() { canvas.resize(width, height); }

    @Override
    public boolean isPauseScreen() { return false; }

    @Override
    public void renderBackground(GuiGraphics g, int mx, int my, float pt) {
        // Translucent dark wash over the world behind the book.
        g.fill(0, 0, width, height, 0xB0060910);
    }

    @Override
    public void render(GuiGraphics g, int realMx, int realMy, float pt) {
        // The background is drawn explicitly here, before the scaled content.
        renderBackground(g, realMx, realMy, pt);
        // Mouse position in reference units, truncated to int, so hover tests compare directly
        // with the layout constants.
        int mx = (int) canvas.toRefX(realMx), my = (int) canvas.toRefY(realMy);

        Font font = Minecraft.getInstance().font;
        // Hits are rebuilt every frame during drawing, so stale or scrolled-away items never show
        // tooltips.
        hits.clear();
        // Ribbons are drawn before the book, so the book image covers the lower part of each tab;
        // tabs sit at BY-27 down to BY-18 and are 35 high.
        canvas.withTransform(g, () -> {
            renderRibbons(g, font, mx, my);
            Kit.image(g, BOOK, BX, BY, BW, BH);
            renderLeft(g, font, mx, my);
            renderRight(g, font);
            renderArrows(g, font, mx, my);
            String close = KeyBindings.OPEN_GUIDE.getTranslatedKeyMessage().getString();
            PageStyle.smallCentered(g, font, "← → : tourner les pages  ·  " + close + " ou Échap : fermer",
                    REF_W / 2, BY + BH + 1, 0xFFCDBFA6);
        });
        // Infobulle de l'objet survole, dessinee hors transformation, en coordonnees ecran
        for (Hit h : hits)
            if (mx >= h.x() && mx < h.x() + 16 && my >= h.y() && my < h.y() + 16) {
                // Drawn after the transform with real screen coordinates, so the tooltip is not
                // scaled; only the first matching hit is shown.
                g.renderTooltip(font, h.stack(), realMx, realMy);
                break;
            }
    }

    /**
     * Linear scan that returns -1 when no chapter has the category. The left list relies on a
     * category's chapters being contiguous.
     */
    private int firstOf(String cat) {
        for (int i = 0; i < chapters.size(); i++) if (chapters.get(i).category().equals(cat)) return i;
        return -1;
    }

    // Depliage: franchement sorti du livre (-27), leger au survol (-21), replie juste au-dessus de la couverture (-18)
    private int ribbonY(int k, boolean open, boolean hover) { return BY - (open ? 27 : hover ? 21 : 18); }

    /**
     * One tab per category, with the ribbon images reused in a cycle when there are more than nine
     * categories.
     */
    private void renderRibbons(GuiGraphics g, Font font, int mx, int my) {
        String open = chapters.get(chapter).category();
        for (int k = 0; k < GuideContent.CATEGORIES.size(); k++) {
            String cat = GuideContent.CATEGORIES.get(k);
            int x = RIB_X0 + k * RIB_STEP;
            boolean isOpen = cat.equals(open);
            // Hover zone spans BY-28 to BY+4, so it covers the tab whether folded or raised;
            // mouseClicked uses the same bounds.
            boolean hover = mx >= x && mx < x + RIB_W && my >= BY - 28 && my < BY + 4;
            int y = ribbonY(k, isOpen, hover);
            Kit.image(g, RIBBONS[k % RIBBONS.length], x, y, RIB_W, RIB_H);
            if (hover || isOpen) {
                String n = cat; float s = 0.6f;
                // The label is centred on the tab using its scaled width: a 50-unit name at 0.6 is
                // 30 wide, so it starts at x + 9.5 - 15.
                int tw = Math.round(font.width(n) * s);
                g.pose().pushPose();
                g.pose().translate(x + (RIB_W / 2f) - tw / 2f, y - 7, 0);
                g.pose().scale(s, s, 1f);
                g.drawString(font, n, 0, 0, isOpen ? 0xFFF3E6CF : 0xFFCDBFA6, true);
                g.pose().popPose();
            }
        }
    }

    /**
     * Draws the category header frame, then the clipped, scrollable list of that category's
     * chapters, and records their rows for clicking.
     */
    private void renderLeft(GuiGraphics g, Font font, int mx, int my) {
        GuideContent.Chapter cur = chapters.get(chapter);
        String cat = cur.category();
        int fw = LX1 - LX0 - 8, fh = 30, fx = LX0 + 4, fy = PY0;
        Kit.nine(g, FRAME, fx, fy, fw, fh, 0.08f);
        Component t = WynxusStyle.wyn(cat.toUpperCase());
        // Shrinks the title only when it is too wide, never enlarges it. With fw - 16 = 166 and a
        // 200-wide title, ts = 0.83. The max(1, …) guards against dividing by zero on an empty
        // title.
        float ts = Math.min(1f, (fw - 16f) / Math.max(1, font.width(t)));
        g.pose().pushPose();
        g.pose().translate(fx + fw / 2f - font.width(t) * ts / 2f, fy + fh / 2f - 4f * ts, 0);
        g.pose().scale(ts, ts, 1f);
        g.drawString(font, t, 0, 0, HEAD, false);
        g.pose().popPose();

        // The list starts 38 below the page top, under the 30-high header frame, and ends 22 above
        // the bottom to leave room for the folio and arrows.
        int top = PY0 + 38, bottom = PY1 - 22;
        // Hover only counts inside the visible list box, so rows clipped by the scissor are never
        // highlighted.
        boolean inList = mx >= LX0 && mx < LX1 && my >= top && my < bottom;
        rows.clear();
        int selY = -1;
        canvas.scissor(g, LX0, top, LX1, bottom);
        // Rows are laid out from the scrolled origin; the scissor hides those above top or below
        // bottom.
        int y = top - (int) listScroll;
        // Starts at the category's first chapter and stops at the first chapter of another
        // category. When firstOf returns -1, the list is empty.
        for (int i = firstOf(cat); i >= 0 && i < chapters.size(); i++) {
            GuideContent.Chapter c = chapters.get(i);
            if (!c.category().equals(cat)) break;
            boolean sel = i == chapter;
            boolean h = inList && my >= y && my < y + ROW_H;
            if (sel) {
                // The scroll is added back so selY is in unscrolled list coordinates, which the
                // reveal step below compares with listScroll.
                selY = y + (int) listScroll;
                // Marque-page du chapitre ouvert
                Kit.image(g, MARK, LX0 + 2, y - 1, 8, 16);
            } else if (h)
                g.fill(LX0 + 12, y, LX1 - 4, y + ROW_H - 1, 0x22523A20);
            // Flushes pending batched fills before the item is rendered, so the highlight and
            // bookmark stay underneath the icon.
            g.flush();
            g.pose().pushPose();
            g.pose().translate(LX0 + 14, y + 1, 0);
            g.pose().scale(0.85f, 0.85f, 1f);
            g.renderItem(c.icon(), 0, 0);
            g.pose().popPose();
            text(g, font, c.title(), LX0 + 32, y + 5, TEXT, sel ? HEAD : (h ? ACCENT : INK));
            // Rows store the scrolled y actually drawn, which is what mouseClicked compares
            // against.
            rows.add(new Row(y, ROW_H, i));
            y += ROW_H;
        }
        g.disableScissor();

        // Total list height, for example 12 rows give 216. With a 149-unit view, that makes
        // listMax 67.
        int content = y + (int) listScroll - top;
        listMax = Math.max(0, content - (bottom - top));
        // Garde le chapitre ouvert visible (depuis la page precedente ou en ouvrant le livre)
        if (reveal && selY >= 0) {
            int view = bottom - top;
            if (selY - top < listScroll) listScroll = Math.max(0, selY - top);
            else if (selY - top + ROW_H > listScroll + view) listScroll = (selY - top) + ROW_H - view;
            reveal = false;
        }
        // The clamp runs after reveal, and also catches a shorter list after switching category.
        listScroll = Math.max(0, Math.min(listMax, listScroll));
        if (listMax > 0) scrollbar(g, LX1 - 2, top, bottom, listScroll, listMax);
    }

    private void renderRight(GuiGraphics g, Font font) {
        GuideContent.Chapter c = chapters.get(chapter);
        int w = RX1 - RX0;
        RenderSystem.setShaderColor(1f, 1f, 1f, 0.10f);
        // Keeps the emblem's 179:250 ratio: 96 * 250 / 179 rounds to 134.
        int ew = 96, eh = Math.round(ew * 250f / 179f);
        Kit.image(g, EMBLEM, RX0 + (w - ew) / 2, PY0 + (PY1 - PY0 - eh) / 2, ew, eh);
        RenderSystem.setShaderColor(1f, 1f, 1f, 1f);

        // Titre de chapitre, en majuscules
        Component t = WynxusStyle.wyn(c.title().toUpperCase());
        // Title scale is capped at 1.05 and otherwise shrinks to fit w - 10.
        float ts = Math.min(1.05f, (w - 10f) / Math.max(1, font.width(t)));
        g.pose().pushPose();
        g.pose().translate(RX0 + w / 2f - font.width(t) * ts / 2f, PY0 + 4, 0);
        g.pose().scale(ts, ts, 1f);
        g.drawString(font, t, 0, 0, HEAD, false);
        g.pose().popPose();

        // Separateur sous le titre
        int sw = Math.min(w - 40, 130), sh = Math.round(sw * 56f / 289f);
        // Once w - 40 reaches 130, the separator is 130 wide and round(130 * 56 / 289) = 25 high.
        Kit.image(g, SEP, RX0 + (w - sw) / 2, PY0 + 13, sw, sh);

        // Content starts just below the separator, so its top depends on the separator height.
        int top = PY0 + 16 + sh, bottom = PY1 - 20;
        canvas.scissor(g, RX0 - 2, top, RX1 + 2, bottom);
        int y = top - (int) scroll;
        // Each block draws at y and returns the y where the next one starts, so the blocks stack
        // in order.
        for (GuideContent.Block b : c.blocks()) y = draw(g, font, b, RX0 + 2, y, w - 8, top, bottom);
        g.disableScissor();

        int content = y + (int) scroll - top;
        // Adds a 4-unit bottom margin; scroll is clamped here because content height is only known
        // after drawing.
        maxScroll = Math.max(0, content - (bottom - top) + 4);
        scroll = Math.min(scroll, maxScroll);
        if (maxScroll > 0) scrollbar(g, RX1 - 1, top, bottom, scroll, maxScroll);

        // Page folios: chapter 0 shows 1 and 2, and chapter 5 shows 11 and 12.
        int leftPage = chapter * 2 + 1, rightPage = chapter * 2 + 2; // un chapitre par double page
        PageStyle.smallCentered(g, font, String.valueOf(leftPage), (LX0 + LX1) / 2, PY1 - 6, SOFT);
        PageStyle.smallCentered(g, font, String.valueOf(rightPage), (RX0 + RX1) / 2, PY1 - 6, SOFT);
    }

    /**
     * Thin vertical bar whose thumb shrinks as content grows, with a minimum of 14. For example,
     * track 149 and max 67 give 22201 / 216 = 102. Callers only call it when max > 0, so pos / max
     * is defined.
     */
    private static void scrollbar(GuiGraphics g, int x, int top, int bottom, double pos, int max) {
        int track = bottom - top, thumb = Math.max(14, track * track / (track + max));
        int ty = top + (int) ((track - thumb) * (pos / max));
        g.fill(x, top, x + 2, bottom, 0x30523A20);
        g.fill(x, ty, x + 2, ty + thumb, 0xC08A5A1C);
    }

    /**
     * Arrow positions are shared by drawing and clicking, so the hit boxes match the images.
     */
    private int[] arrowL() { return new int[] {LX0 - 2, PY1 - 14}; }

    private int[] arrowR() { return new int[] {RX1 - AW + 2, PY1 - 14}; }

    /**
     * Each arrow is drawn only when a neighbouring chapter exists, the same condition mouseClicked
     * and keyPressed test.
     */
    private void renderArrows(GuiGraphics g, Font font, int mx, int my) {
        int[] l = arrowL(), r = arrowR();
        if (chapter > 0) {
            boolean h = mx >= l[0] && mx < l[0] + AW && my >= l[1] && my < l[1] + AH;
            Kit.image(g, h ? ARROW_L_H : ARROW_L, l[0], l[1], AW, AH);
        }
        if (chapter < chapters.size() - 1) {
            boolean h = mx >= r[0] && mx < r[0] + AW && my >= r[1] && my < r[1] + AH;
            Kit.image(g, h ? ARROW_R_H : ARROW_R, r[0], r[1], AW, AH);
        }
    }

    /**
     * Draws one content block. Heading adds 4 above and occupies 17. Unknown block types take no
     * space and return y unchanged.
     */
    private int draw(GuiGraphics g, Font font, GuideContent.Block b, int x, int y, int w, int top, int bottom) {
        if (b instanceof GuideContent.Heading h) {
            y += 4;
            PageStyle.diamond(g, x + 3, y + 4, 2, ACCENT);
            text(g, font, h.text(), x + 10, y, 0.9f, HEAD);
            g.fill(x, y + 11, x + w, y + 12, LINE);                 // filet
            return y + 17;
        }
        if (b instanceof GuideContent.Para p) {
            // Each wrapped line advances 9 units, and a paragraph ends with a 4-unit gap.
            for (FormattedCharSequence l : wrap(font, p.text(), w, TEXT)) {
                text(g, font, l, x, y, TEXT, INK); y += 9;
            }
            return y + 4;
        }
        if (b instanceof GuideContent.Bullet bullet) {
            // The wrap width is reduced by 10 to leave room for the diamond bullet; the text is
            // indented 9.
            List<FormattedCharSequence> ls = wrap(font, bullet.text(), w - 10, TEXT);
            PageStyle.diamond(g, x + 3, y + 3, 1, ACCENT);
            for (FormattedCharSequence l : ls) { text(g, font, l, x + 9, y, TEXT, INK); y += 9; }
            return y + 2;
        }
        if (b instanceof GuideContent.Tip t) {
            List<FormattedCharSequence> ls = wrap(font, t.text(), w - 16, TEXT);
            // Box height fits the wrapped lines plus 8 padding, so 3 lines give 35, followed by a
            // 6-unit gap.
            int h = ls.size() * 9 + 8;
            g.fill(x, y, x + w, y + h, 0x26B07A2A);                 // fond teinte
            g.fill(x, y, x + 2, y + h, HEAD);
            int ty = y + 4;
            for (FormattedCharSequence l : ls) { text(g, font, l, x + 8, ty, TEXT, INK); ty += 9; }
            return y + h + 6;
        }
        if (b instanceof GuideContent.Entry e) {
            List<FormattedCharSequence> lines = new ArrayList<>();
            for (String s : e.lines()) lines.addAll(wrap(font, s, w - 32, SMALL));
            // The card is at least 24 high plus a 4 gap. For example, 2 lines with chips give 13 +
            // 16 + 13 = 42, so h = 46.
            int h = Math.max(24, 13 + lines.size() * 8 + (e.chips().isEmpty() ? 0 : 13)) + 4;
            // Cards entirely outside the visible area still advance y but skip drawing and hit
            // registration.
            if (y + h < top || y > bottom) return y + h;
            g.fill(x, y, x + w, y + h - 3, 0x14523A20);             // carte a peine teintee, filet
            g.renderOutline(x, y, w, h - 3, LINE);
            g.fill(x + 3, y + 3, x + 23, y + 23, 0x22523A20);
            g.renderOutline(x + 3, y + 3, 20, 20, 0x80523A20);
            g.flush();
            g.renderItem(e.icon(), x + 5, y + 5);
            // A tooltip hit is only registered when the whole icon lies inside the clipped area.
            if (y + 5 >= top && y + 21 <= bottom) hits.add(new Hit(x + 5, y + 5, e.icon()));
            text(g, font, e.title(), x + 28, y + 3, 0.85f, HEAD);
            int ly = y + 14;
            for (FormattedCharSequence l : lines) { text(g, font, l, x + 28, ly, SMALL, SOFT); ly += 8; }
            int cx = x + 28;
            for (GuideContent.Chip ch : e.chips()) {
                g.pose().pushPose();
                g.pose().translate(cx, ly, 0);
                g.pose().scale(0.65f, 0.65f, 1f);
                g.renderItem(ch.stack(), 0, 0);
                g.pose().popPose();
                if (ly >= top && ly + 10 <= bottom) hits.add(new Hit(cx, ly, ch.stack()));
                String n = "×" + ch.count();
                PageStyle.small(g, font, n, cx + 11, ly + 3, INK);
                // Next chip starts after the 13-unit icon slot, the count text at 0.75 of its
                // width, and a 6-unit gap.
                cx += 13 + Math.round(font.width(n) * 0.75f) + 6;
            }
            return y + h;
        }
        if (b instanceof GuideContent.Craft c) {
            // A 3x3 grid of 19-unit cells, 57 wide, with the ingredient list 8 units to its right.
            int cell = 19, gw = 3 * cell;
            int gx = x + 6, listX = gx + gw + 8;
            List<FormattedCharSequence> lines = new ArrayList<>();
            for (String s : c.lines()) lines.addAll(wrap(font, s, w - 32, SMALL));
            // Noms des pieces, enroules pour tenir dans leur colonne a cote de la grille
            List<FormattedCharSequence> needs = new ArrayList<>();
            List<Boolean> firsts = new ArrayList<>();
            for (String s : c.needs()) {
                // Ingredient names wrap to the space right of the grid, never narrower than 30.
                List<FormattedCharSequence> ws = wrap(font, s, Math.max(30, x + w - 4 - listX - 5), SMALL);
                // Records which wrapped lines begin a new ingredient, so only those get a bullet.
                for (int k = 0; k < ws.size(); k++) { needs.add(ws.get(k)); firsts.add(k == 0); }
            }
            // The grid sits under the title and description, which take at least 24.
            int gy = y + Math.max(24, 13 + lines.size() * 8) + 3;
            // Height is the header plus the taller of the grid and the ingredient list, plus 9.
            int h = (gy - y) + Math.max(gw, needs.size() * 8) + 6 + 3;
            if (y + h < top || y > bottom) return y + h;

            g.fill(x, y, x + w, y + h - 3, 0x14523A20);             // meme carte que <Entry>
            g.renderOutline(x, y, w, h - 3, LINE);
            g.fill(x + 3, y + 3, x + 23, y + 23, 0x22523A20);
            g.renderOutline(x + 3, y + 3, 20, 20, 0x80523A20);

            for (int i = 0; i < 9; i++) {                           // grille de craft 3x3
                int cx = gx + (i % 3) * cell, cy = gy + (i / 3) * cell;
                g.fill(cx, cy, cx + cell - 1, cy + cell - 1, 0x22523A20);
                g.renderOutline(cx, cy, cell - 1, cell - 1, 0x80523A20);
            }
            g.flush();
            g.renderItem(c.result(), x + 5, y + 5);                 // resultat dans la case d'icone
            // The count overlay is drawn only when the result makes more than one item.
            if (c.result().getCount() > 1) g.renderItemDecorations(font, c.result(), x + 5, y + 5);
            if (y + 5 >= top && y + 21 <= bottom) hits.add(new Hit(x + 5, y + 5, c.result()));

            // Les cases a plusieurs choix alternent chaque seconde
            long sec = Util.getMillis() / 1000L;
            for (int i = 0; i < 9; i++) {
                ItemStack[] alts = c.cells().get(i);
                if (alts.length == 0) continue;
                // Alternatives rotate by wall-clock second: with 3 choices at second 10, index 1
                // is shown. Empty cells are skipped above.
                ItemStack s = alts[(int) (sec % alts.length)];
                int ix = gx + (i % 3) * cell + 1, iy = gy + (i / 3) * cell + 1;
                g.renderItem(s, ix, iy);
                if (iy >= top && iy + 16 <= bottom) hits.add(new Hit(ix, iy, s));
            }

            text(g, font, c.title(), x + 28, y + 3, 0.85f, HEAD);
            int ly = y + 14;
            for (FormattedCharSequence l : lines) { text(g, font, l, x + 28, ly, SMALL, SOFT); ly += 8; }

            // Vertically centres the ingredient list beside the grid: 4 lines are 32 high, so they
            // start (57 - 32) / 2 = 12 below the grid top.
            int ny = gy + Math.max(0, (gw - needs.size() * 8) / 2);
            for (int k = 0; k < needs.size(); k++) {
                if (firsts.get(k)) PageStyle.diamond(g, listX + 1, ny + 3, 1, ACCENT);
                text(g, font, needs.get(k), listX + 5, ny, SMALL, INK);
                ny += 8;
            }
            return y + h;
        }
        return y;
    }

    /**
     * Converts a scaled width to unscaled font units: 100 at scale 0.8 wraps at 125.
     */
    private static List<FormattedCharSequence> wrap(Font font, String s, int w, float sc) {
        return font.split(Component.literal(s), Math.round(w / sc));
    }

    /**
     * Draws text scaled about its top-left corner, without shadow, restoring the pose afterwards.
     */
    private static void text(GuiGraphics g, Font font, String s, int x, int y, float sc, int col) {
        g.pose().pushPose();
        g.pose().translate(x, y, 0);
        g.pose().scale(sc, sc, 1f);
        g.drawString(font, s, 0, 0, col, false);
        g.pose().popPose();
    }
    private static void text(GuiGraphics g, Font font, FormattedCharSequence s, int x, int y, float sc, int col) {
        g.pose().pushPose(); g.pose().translate(x, y, 0); g.pose().scale(sc, sc, 1f);
        g.drawString(font, s, 0, 0, col, false); g.pose().popPose();
    }

    /**
     * Checks ribbons first, then arrows, then list rows, and returns on the first match.
     */
    @Override
    public boolean mouseClicked(double rmx, double rmy, int button) {
        double mx = canvas.toRefX(rmx), my = canvas.toRefY(rmy);
        String open = chapters.get(chapter).category();
        for (int k = 0; k < GuideContent.CATEGORIES.size(); k++) {
            int x = RIB_X0 + k * RIB_STEP;
            if (mx >= x && mx < x + RIB_W && my >= BY - 28 && my < BY + 4) {
                String cat = GuideContent.CATEGORIES.get(k);
                // Switching category opens its first chapter; a click on the current category's
                // tab is still consumed.
                if (!cat.equals(open)) open(firstOf(cat));
                return true;
            }
        }
        int[] l = arrowL(), r = arrowR();
        if (chapter > 0 && mx >= l[0] && mx < l[0] + AW && my >= l[1] && my < l[1] + AH) { open(chapter - 1); return true; }
        if (chapter < chapters.size() - 1 && mx >= r[0] && mx < r[0] + AW && my >= r[1] && my < r[1] + AH) { open(chapter + 1); return true; }
        // Same list box as renderLeft, so rows hidden by the scissor cannot be clicked.
        if (mx >= LX0 && mx < LX1 && my >= PY0 + 38 && my < PY1 - 22)
            for (Row row : rows)
                if (my >= row.y() && my < row.y() + row.h()) { open(row.chapter()); return true; }
        return super.mouseClicked(rmx, rmy, button);
    }

    /**
     * Out-of-range indexes, including firstOf's -1, are ignored. Reopening the same chapter keeps
     * its scroll but still plays the page sound.
     */
    private void open(int i) {
        if (i < 0 || i >= chapters.size()) return;
        if (i != chapter) {
            lastChapter = i;
            chapter = i;
            scroll = 0;
            reveal = true;
        }
        Minecraft.getInstance().getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.BOOK_PAGE_TURN, 1.0F));
    }

    @Override
    public boolean mouseScrolled(double rmx, double rmy, double sx, double sy) {
        // The midpoint between the two pages decides which side scrolls. One notch moves the list
        // by a row and the page by 27, and positive sy scrolls up.
        if (canvas.toRefX(rmx) < (LX1 + RX0) / 2.0)
            listScroll = Math.max(0, Math.min(listMax, listScroll - sy * ROW_H));
        else
            scroll = Math.max(0, Math.min(maxScroll, scroll - sy * 27));
        return true;
    }

    @Override
    public boolean keyPressed(int key, int scan, int mods) {
        // The same key that opens the guide closes it.
        if (KeyBindings.OPEN_GUIDE.matches(key, scan)) { onClose(); return true; }
        // Uses the maxScroll measured in the last frame.
        if (key == GLFW.GLFW_KEY_DOWN) { scroll = Math.min(maxScroll, scroll + 27); return true; }
        if (key == GLFW.GLFW_KEY_UP) { scroll = Math.max(0, scroll - 27); return true; }
        if (key == GLFW.GLFW_KEY_LEFT && chapter > 0) { open(chapter - 1); return true; }
        if (key == GLFW.GLFW_KEY_RIGHT && chapter < chapters.size() - 1) { open(chapter + 1); return true; }
        return super.keyPressed(key, scan, mods);
    }
}
