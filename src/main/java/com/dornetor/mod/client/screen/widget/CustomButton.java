package com.dornetor.mod.client.screen.widget;

import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

/** Translucent accent-colored button: rounded corners, hover highlight, white text on hover. */
public class CustomButton extends Button {

    private static final int COL_BG = 0x80000000;       // semi-transparent black
    private static final int COL_BG_HOVER = 0xFFF97316; // vibrant orange on hover
    private static final int COL_TEXT = 0xFFA0A8B8;     // grey (visible on translucent bg)
    private static final int COL_TEXT_HOVER = 0xFFFFFFFF;

    private static final int PANEL_FILL = 0x70282521;   // dark fill, ~44% opacity
    /** Toolbar / accent gold. */
    public static final int GOLD_ACCENT = 0xFFF5BF7A;
    /** Outer panel edge — near-black to frame the gold line. */
    public static final int PANEL_STROKE_OUTER = 0xFF0A0E16;
    /** Inner panel edge — the gold accent line. */
    public static final int PANEL_STROKE_INNER = 0xFFF5BF7A;
    /**
     * Panel frame ({@code textures/gui/panel_bg9.png}, 501x605), drawn as a 9-slice:
     * corners of {@link #PANEL_BG9_SRC_CAP} px on the texture become
     * {@link #PANEL_BG9_DEST_CAP} px on screen, edges and center stretch.
     */
    private static final ResourceLocation PANEL_BG9_TEX =
            ResourceLocation.fromNamespaceAndPath("foxdeathmod", "textures/gui/panel_bg9.png");
    /** Texture pixel size (px). */
    private static final int PANEL_BG9_W = 501;
    private static final int PANEL_BG9_H = 605;
    /** Corner width on the texture (px). */
    private static final int PANEL_BG9_SRC_CAP = 24;
    /** Corner width on screen (px) — used when the panel is more than {@code 2 * DEST_CAP} wide and tall. */
    private static final int PANEL_BG9_DEST_CAP = 10;

    /**
     * Separator sprite ({@code textures/gui/separator.png}, 971x25).
     * Stretches to {@link #SEPARATOR_WIDTH_FRACTION} of the available width,
     * centered, preserving aspect ratio (height scales with width).
     */
    private static final ResourceLocation SEPARATOR_TEX =
            ResourceLocation.fromNamespaceAndPath("foxdeathmod", "textures/gui/separator.png");
    /** Texture pixel size (px). */
    private static final int SEPARATOR_TEX_W = 971;
    private static final int SEPARATOR_TEX_H = 25;
    /** Fraction of available inner width to span — 0.70 = 70%, leaves 15% margin on each side. */
    private static final float SEPARATOR_WIDTH_FRACTION = 0.70f;

    /**
     * Level-bar sprites (HUD): {@code levelbar_frame.png} and {@code levelbar_fill.png},
     * both drawn flat (800x30).
     * If the proportions change — update {@link #LEVELBAR_TEX_W}/{@link #LEVELBAR_TEX_H}.
     */
    private static final ResourceLocation LEVELBAR_FRAME_TEX =
            ResourceLocation.fromNamespaceAndPath("foxdeathmod", "textures/gui/levelbar_frame.png");
    private static final ResourceLocation LEVELBAR_FILL_TEX =
            ResourceLocation.fromNamespaceAndPath("foxdeathmod", "textures/gui/levelbar_fill.png");
    /** Shared texture pixel size (px) for both level-bar sprites. */
    private static final int LEVELBAR_TEX_W = 800;
    private static final int LEVELBAR_TEX_H = 30;

    /** Card fill — translucent dark slate. */
    private static final int SLOT_FILL = 0xC00E121A;          // ~75% opacity
    /** Card border — subtle slate. */
    private static final int SLOT_BORDER = 0xC02A3040;        // ~75% opacity
    /** Selected card fill — translucent dark blue. */
    private static final int SLOT_SELECTED_FILL = 0xC01C2233; // ~75% opacity
    /** Selected card border — gold accent. */
    private static final int SLOT_SELECTED_BORDER = 0xFFC9A227; // opaque gold

    public CustomButton(int x, int y, int width, int height, Component text, OnPress onPress) {
        super(x, y, width, height, text, onPress, DEFAULT_NARRATION);
    }

    @Override
    public void renderWidget(GuiGraphics g, int mouseX, int mouseY, float delta) {
        boolean hov = isHovered();
        int bg = hov ? COL_BG_HOVER : COL_BG;
        int text = hov ? COL_TEXT_HOVER : COL_TEXT;
        // Reads the live widget bounds on every frame, so moving or resizing the button needs no
        // extra bookkeeping here.
        int x = getX(), y = getY(), w = width, h = height;

        roundedFill(g, x, y, w, h, bg);

        Minecraft mc = Minecraft.getInstance();
        // The 8 is the font line height: (h - 8) / 2 centers the glyphs vertically, e.g. h = 20
        // puts text 6 px below the top.
        g.drawCenteredString(mc.font, getMessage(), x + w / 2, y + (h - 8) / 2, text);
    }

    /** Filled rectangle with cut-off corners (pixel-art look). */
    public static void roundedFill(GuiGraphics g, int x, int y, int w, int h, int col) {
        // Three overlapping fills build the cut corners: the first spans full height inset 2 px,
        // the second inset 1 px both ways, the third full width inset 2 px vertically. Each corner
        // then loses a 3-pixel L, giving the stepped look; w and h below 4 leave some fills empty.
        g.fill(x + 2, y, x + w - 2, y + h, col);
        g.fill(x + 1, y + 1, x + w - 1, y + h - 1, col);
        g.fill(x, y + 2, x + w, y + h - 2, col);
    }

    /** Stroke along the {@link #roundedFill} perimeter. Caller fills the interior. */
    public static void roundedStroke(GuiGraphics g, int x, int y, int w, int h, int col) {
        // top edge (cut corners excluded)
        g.fill(x + 2, y,         x + w - 2, y + 1, col);
        // bottom edge
        g.fill(x + 2, y + h - 1, x + w - 2, y + h, col);
        // left edge
        g.fill(x,     y + 2,     x + 1,     y + h - 2, col);
        // right edge
        g.fill(x + w - 1, y + 2, x + w,     y + h - 2, col);
        // four cut-off corners — one pixel each
        g.fill(x + 1, y + 1,     x + 2,     y + 2,     col);
        // Corner dots sit one pixel in from each edge, matching the single pixel that roundedFill
        // keeps at (1,1) from each corner.
        g.fill(x + w - 2, y + 1, x + w - 1, y + 2,     col);
        g.fill(x + 1, y + h - 2, x + 2,     y + h - 1, col);
        g.fill(x + w - 2, y + h - 2, x + w - 1, y + h - 1, col);
    }

    /**
     * Panel backdrop — 9-slice of {@code textures/gui/panel_bg9.png}.
     * The {@code texture}, {@code texSize} and {@code border} arguments are ignored;
     * the built-in panel sprite and its caps are always used.
     */
    public static void texturedPanel(GuiGraphics g, ResourceLocation texture,
                                     int x, int y, int w, int h, int texSize, int border) {
        // Always draws the built-in sprite; the passed texture, texSize and border never reach the
        // blit.
        imagePanel9(g, PANEL_BG9_TEX, PANEL_BG9_W, PANEL_BG9_H,
                PANEL_BG9_SRC_CAP, PANEL_BG9_DEST_CAP, x, y, w, h);
    }

    /**
     * 9-slice panel rendering for any sprite (HUDs, panels, etc).
     * @param srcCap corner width on the source texture (px)
     * @param destCap corner width on screen (px) — used when {@code w > 2*destCap} AND
     *                {@code h > 2*destCap}; otherwise falls back to flat scale
     */
    public static void imagePanel9(GuiGraphics g, ResourceLocation tex,
                                   int texW, int texH, int srcCap, int destCap,
                                   int x, int y, int w, int h) {
        // Blend must be on for the sprite's alpha to show through; the finally block turns it off
        // again even if a blit throws, so later draws are not left blending.
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();

        try {
            imagePanel9Blits(g, tex, texW, texH, srcCap, destCap, x, y, w, h);
        } finally {
            RenderSystem.disableBlend();
        }
    }

    /**
     * Separator sprite, drawn flat (NOT 9-slice). Spans {@link #SEPARATOR_WIDTH_FRACTION}
     * of {@code availW}, horizontally centered and vertically centered on {@code centerY}.
     */
    public static void separator(GuiGraphics g, int x, int centerY, int availW) {
        // Example: availW = 200 gives w = 140 and h = round(140 * 25 / 971) = 4; drawX = x + 30,
        // leaving 30 px on each side.
        int w = Math.round(availW * SEPARATOR_WIDTH_FRACTION);
        // Clamped to at least 1 so a narrow area still draws a visible hairline instead of a
        // zero-height blit.
        int h = Math.max(1, Math.round(w * (float) SEPARATOR_TEX_H / SEPARATOR_TEX_W));
        int drawX = x + (availW - w) / 2;
        int drawY = centerY - h / 2;

        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        try {
            // The whole texture (0,0 to 971x25) is squeezed into w x h; no slicing.
            g.blit(SEPARATOR_TEX, drawX, drawY, w, h, 0f, 0f,
                    SEPARATOR_TEX_W, SEPARATOR_TEX_H, SEPARATOR_TEX_W, SEPARATOR_TEX_H);
        } finally {
            RenderSystem.disableBlend();
        }
    }

    /** HUD level-bar frame — drawn flat (NOT 9-slice); size picked by the caller. */
    public static void levelBarFrame(GuiGraphics g, int x, int y, int w, int h) {
        blitBlended(g, LEVELBAR_FRAME_TEX, x, y, w, h, LEVELBAR_TEX_W, LEVELBAR_TEX_H);
    }

    /** HUD level-bar fill — drawn flat; size picked by the caller. */
    public static void levelBarFill(GuiGraphics g, int x, int y, int w, int h) {
        blitBlended(g, LEVELBAR_FILL_TEX, x, y, w, h, LEVELBAR_TEX_W, LEVELBAR_TEX_H);
    }

    /** Flat PNG blit with alpha blending enabled for the duration. */
    private static void blitBlended(GuiGraphics g, ResourceLocation tex,
                                    int x, int y, int w, int h, int texW, int texH) {
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        try {
            // Source region equals the full texture, so the sprite is scaled to w x h regardless
            // of its aspect ratio.
            g.blit(tex, x, y, w, h, 0f, 0f, texW, texH, texW, texH);
        } finally {
            RenderSystem.disableBlend();
        }
    }

    private static void imagePanel9Blits(GuiGraphics g, ResourceLocation tex,
                                         int texW, int texH, int srcCap, int destCap,
                                         int x, int y, int w, int h) {
        // Uses <= so a panel exactly 2 * destCap wide would have a zero-width middle; in that
        // case, and anything smaller, the whole sprite is scaled flat instead.
        if (w <= destCap * 2 || h <= destCap * 2) {
            // Too small for 9-slice — flat scale.
            g.blit(tex, x, y, w, h, 0, 0, texW, texH, texW, texH);
            return;
        }

        // Example with the panel sprite and a 100x80 panel: midW = 80, midH = 60, srcMidW = 453,
        // srcMidH = 557.
        int midW = w - 2 * destCap;
        int midH = h - 2 * destCap;
        int srcMidW = texW - 2 * srcCap;
        int srcMidH = texH - 2 * srcCap;

        // Corners.
        g.blit(tex, x,            y,            destCap, destCap, 0,       0,        srcCap, srcCap, texW, texH);
        // Right and bottom corners sample from texW - srcCap / texH - srcCap so each corner reads
        // its own patch of the texture.
        g.blit(tex, x + w - destCap, y,         destCap, destCap, texW-srcCap, 0,   srcCap, srcCap, texW, texH);
        g.blit(tex, x,            y + h - destCap, destCap, destCap, 0, texH-srcCap, srcCap, srcCap, texW, texH);
        g.blit(tex, x + w - destCap, y + h - destCap, destCap, destCap, texW-srcCap, texH-srcCap, srcCap, srcCap, texW, texH);

        // Edges (one axis fixed at the cap, the other stretched).
        g.blit(tex, x + destCap,  y,            midW, destCap, srcCap, 0,        srcMidW, srcCap,  texW, texH);
        // Edges keep the cap size on one axis and stretch the middle strip of the source to midW
        // or midH on the other.
        g.blit(tex, x + destCap,  y + h - destCap, midW, destCap, srcCap, texH-srcCap, srcMidW, srcCap,  texW, texH);
        g.blit(tex, x,            y + destCap, destCap, midH, 0,        srcCap, srcCap,    srcMidH, texW, texH);
        g.blit(tex, x + w - destCap, y + destCap, destCap, midH, texW-srcCap, srcCap,  srcCap,    srcMidH, texW, texH);

        // Center fill.
        g.blit(tex, x + destCap,  y + destCap, midW, midH, srcCap, srcCap, srcMidW, srcMidH, texW, texH);
    }

    /** Vertical gradient {@link #roundedFill}. */
    public static void roundedFillGradient(GuiGraphics g, int x, int y, int w, int h, int colTop, int colBottom) {
        // Same three-rectangle layering as roundedFill; overlapping areas are drawn more than
        // once, so translucent colors look denser toward the middle.
        g.fillGradient(x + 2, y, x + w - 2, y + h, colTop, colBottom);
        g.fillGradient(x + 1, y + 1, x + w - 1, y + h - 1, colTop, colBottom);
        g.fillGradient(x, y + 2, x + w, y + h - 2, colTop, colBottom);
    }

    /**
     * Card with a 1px border.
     * Inner fill is translucent dark slate, border is subtle; when {@code selected}
     * the border turns gold and the fill shifts to a dark blue.
     */
    public static void slot(GuiGraphics g, int x, int y, int w, int h, boolean selected) {
        int fill = selected ? SLOT_SELECTED_FILL : SLOT_FILL;
        int border = selected ? SLOT_SELECTED_BORDER : SLOT_BORDER;
        // The fill covers the whole card first; the four 1 px border strips then overdraw its
        // outer ring, so translucent borders blend over the fill.
        g.fill(x, y, x + w, y + h, fill);
        g.fill(x, y, x + w, y + 1, border);
        g.fill(x, y + h - 1, x + w, y + h, border);
        g.fill(x, y, x + 1, y + h, border);
        g.fill(x + w - 1, y, x + w, y + h, border);
    }
}
