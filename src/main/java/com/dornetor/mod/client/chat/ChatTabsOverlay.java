/*
 * Draws a replacement chat HUD on the left of the screen and handles the mouse and send events
 * that go with it. render runs every GUI frame: it wraps the active tab's lines from ChatTabsState
 * into bubble blocks and lays out the panel, tabs, tool buttons, emoji grid, reply banner and
 * context menu. It also records every clickable rectangle in static lists. onScreenClick and
 * onScreenScroll read those lists and update the shared static state (menu, reply target, scroll
 * offset, highlight, emoji toggle), which the next render applies, so hit tests always use the
 * previous frame's geometry. onClientChat consumes the pending reply when a message is sent,
 * encoding shared items and adding the reply prefix.
 */
package com.dornetor.mod.client.chat;

import com.dornetor.mod.chat.ChatGlyphs;
import com.dornetor.mod.client.hud.EffectsHud;
import com.dornetor.mod.client.hud.HudRenderer;
import com.dornetor.mod.mixin.ChatScreenAccessor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.neoforge.client.event.ClientChatEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.event.ScreenEvent;

import org.jetbrains.annotations.Nullable;

/**
 * HUD du chat : onglets + lignes qui fondent (puis historique défilant quand on ouvre le chat).
 */
public final class ChatTabsOverlay {

    /**
     * Holds only static members; the private constructor keeps it from being instantiated.
     */
    private ChatTabsOverlay() {}

    // Largeur : ~25 % de la fenêtre, bornée
    private static final int LOG_WIDTH_MIN = 260, LOG_WIDTH_MAX = 440;
    /**
     * Closed width is round(scaledWidth * 0.25) clamped to [260, 440]; at a scaled width of 960
     * that gives 240, so the minimum of 260 wins.
     */
    private static final float LOG_WIDTH_FRACTION = 0.25F;
    // Ouvert (historique) : un peu plus large (~28 %)
    private static final int LOG_WIDTH_MIN_OPEN = 300, LOG_WIDTH_MAX_OPEN = 480;
    /**
     * Same rule while the chat screen is open: at 960 wide, round(268.8) = 269 is raised to 300.
     */
    private static final float LOG_WIDTH_FRACTION_OPEN = 0.28F;
    private static final int LOG_INSET = 3;                // marge intérieure du panneau
    /**
     * Pixel height of one text row; block heights, scroll steps and the visible capacity are all
     * multiples of it.
     */
    private static final int LINE_H = 10;
    /**
     * Capacity is measured in pixels (12 * LINE_H = 120), not in messages, since one bubble can
     * span several rows.
     */
    private static final int MAX_VISIBLE = 12;             // fermé : lignes visibles max
    private static final int MAX_VISIBLE_OPEN = 15;        // ouvert : historique plus grand
    /**
     * MARGIN_BOTTOM is only the default gap above the screen bottom; render can raise it to clear
     * other HUD elements.
     */
    private static final int MARGIN_X = 4, MARGIN_BOTTOM = 26;  // ancré au-dessus de la hotbar (écarté)
    private static final int TAB_H = 14, TAB_PAD = 7;
    private static final int TAB_GAP = 0;                  // onglets accolés
    /**
     * Also drives the alpha ramp: closed-chat lines fade during the last 1.5 s before this age and
     * are dropped once they reach it.
     */
    private static final long FADE_AFTER_MS = 12_000L;     // délai avant disparition (chat fermé)
    // Couleurs du panneau du log (fond fermé / ouvert, bordure)
    public static final int LOG_BG_CLOSED = 0x900E131E, LOG_BG_OPEN = 0xE00E131E, LOG_BORDER = 0x70F5BF7A;
    private static final int TAB_TEXT_ACTIVE = 0xFFFFE9C2, TAB_TEXT_IDLE = 0xFF8C96A6, TAB_UNDERLINE = 0xFFF5BF7A, WHITE = 0xFFFFFFFF;
    private static final int UNREAD_DOT = 4, UNREAD_DOT_COL = 0xFFF97316;
    // Hauteur minimale 4 lignes seulement quand le chat est ouvert (pour parler à l'aise)
    private static final int MIN_LINES_OPEN = 4;

    /**
     * Screen position of one drawn text row, kept only while the chat is open so getClickedStyleAt
     * can map the cursor to a text style.
     */
    private record RenderedLine(FormattedCharSequence content, int x, int y, int width, int height) {}

    /**
     * Rebuilt each frame and only filled while the chat is open with more than one visible tab, so
     * tab clicks can match nothing otherwise.
     */
    private static final Map<ChatTabsState.Tab, int[]> tabBounds = new HashMap<>(); // tab -> {x,y,w,h}
    /**
     * Measured in pixels, not lines: how far the history is pushed up from the newest message.
     * onScreenScroll cuts negative values to 0, and render applies the upper bound.
     */
    private static int scrollOffset = 0; // 0 = bas (récent)
    private static final List<RenderedLine> renderedLines = new ArrayList<>();

    // Bulles de chat : marges, en-tête, bandeau de réponse, menu
    private static final int BUB_PAD_X = 3, BUB_PAD_Y = 1, BUB_GAP = 3;
    /**
     * HEAD_H is the extra height of a bubble with a reply header, REPLY_H the reply banner height,
     * and MENU_ITEM_H the row height of the context menu.
     */
    private static final int HEAD_H = 9, REPLY_H = 12, MENU_ITEM_H = 13;
    private static final int BUB_HOVER = 0x14FFFFFF;           // survol bulle (translucide)
    /**
     * Duration of the amber halo after jumping to a quoted message; its opacity falls linearly
     * over this span.
     */
    private static final long HIGHLIGHT_MS = 2600L;
    /**
     * Height of the dark gradient laid over the top of the panel while older history is hidden
     * above it.
     */
    private static final int FADE_H = 10;

    // Bulle de chat : corps + en-tête (réponse, italique/dim) cliquable pour aller au message + fondu
    private record Block(ChatTabsState.Line line, List<FormattedCharSequence> body,
                         @Nullable FormattedCharSequence head, long age) {
        /**
         * Pixel height is header (9 if present) + body rows * 10 + 2 of vertical padding; two rows
         * with a header give 9 + 20 + 2 = 31, and one row without a header gives 12.
         */
        int height() { return (head == null ? 0 : HEAD_H) + body.size() * LINE_H + BUB_PAD_Y * 2; }
    }

    /**
     * Hit box of a drawn bubble; headY0 and headY1 bound its header row and stay -1 when there is
     * no header, so a header click cannot match it.
     */
    private record RenderedBlock(ChatTabsState.Line line, int x, int y, int w, int h, int headY0, int headY1) {}

    /**
     * The label doubles as the action key: onScreenClick compares it with "Répondre" to choose
     * between replying and copying.
     */
    private record MenuItem(String label, int x, int y, int w, int h) {}

    private static final List<RenderedBlock> renderedBlocks = new ArrayList<>();
    private static final List<MenuItem> menuItems = new ArrayList<>();

    /**
     * Line whose context menu is shown; the menu is drawn at menuX/menuY, which onScreenClick sets
     * to the cursor position plus 2 pixels.
     */
    @Nullable private static ChatTabsState.Line menuLine; // menu contextuel ouvert (écran chat)
    private static int menuX, menuY;
    /**
     * Set by reply only for lines with an id on the GENERAL tab. Cleared by a closed-chat frame, a
     * tab switch, a click on the banner cross, and sending any message.
     */
    @Nullable private static ChatTabsState.Line replyTo;   // réponse en cours (préfixe ↩id)
    /**
     * Hit box {x, y, w, h} of the banner's cross; null whenever the banner was not drawn in the
     * last frame.
     */
    @Nullable private static int[] replyClose;             // croix du bandeau de réponse
    /**
     * scrollToId is a one-shot request: render centres that message once and resets it to -1,
     * while highlightId keeps the halo until highlightUntil.
     */
    private static int highlightId = -1, scrollToId = -1;  // bulle « référencée » (clic sur réponse)
    private static long highlightUntil;
    /**
     * kind 0 toggles the emoji grid; kind 1 starts ChatItemShare.
     */
    private static final List<int[]> toolButtons = new ArrayList<>(); // {x,y,w,h,kind}: 0=emoji 1=item
    private static final List<int[]> emojiCells = new ArrayList<>();   // {x,y,w,h,index}
    /**
     * Reset to false by any frame rendered with the chat closed.
     */
    private static boolean emojiOpen;
    private static final ItemStack SHARE_ICON = new ItemStack(Items.IRON_SWORD);

    // Lignes affichées jusqu'à FADE_AFTER_MS puis masquées quand le chat est fermé ;
    // historique complet quand il est ouvert.
    public static void render(RenderGuiEvent.Post event) {
        // Skips drawing when there is no player, when the HUD is hidden, or when any screen other
        // than chat is open; the chat screen itself still lets the overlay draw.
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.options.hideGui) return;
        if (mc.screen != null && !(mc.screen instanceof ChatScreen)) return;

        boolean chatOpen = mc.screen instanceof ChatScreen;
        // N'affiche que les onglets visibles.
        List<ChatTabsState.Tab> tabs = new ArrayList<>();
        for (ChatTabsState.Tab t : ChatTabsState.all()) {
            if (t.isVisible()) tabs.add(t);
        }
        // Falls back to the first visible tab when the active one is hidden, so the history shown
        // always comes from a visible tab.
        if (!ChatTabsState.getActiveTab().isVisible()) ChatTabsState.setActiveTab(tabs.get(0));
        GuiGraphics g = event.getGuiGraphics();
        Font font = mc.font;
        // All geometry below is in GUI-scaled coordinates, the same space the mouse positions are
        // converted into.
        int sh = mc.getWindow().getGuiScaledHeight();
        int sw = mc.getWindow().getGuiScaledWidth();
        // Bornes selon l'état (chat OUVERT : un peu plus large + historique plus grand)
        int logWidthMin = chatOpen ? LOG_WIDTH_MIN_OPEN : LOG_WIDTH_MIN;
        int logWidthMax = chatOpen ? LOG_WIDTH_MAX_OPEN : LOG_WIDTH_MAX;
        float logWidthFraction = chatOpen ? LOG_WIDTH_FRACTION_OPEN : LOG_WIDTH_FRACTION;
        int maxVisible = chatOpen ? MAX_VISIBLE_OPEN : MAX_VISIBLE;
        int logWidth = Math.max(logWidthMin, Math.min(logWidthMax, Math.round(sw * logWidthFraction)));
        // Wrapping width is the panel minus 3 px of bubble padding and 3 px of inset on each side,
        // e.g. 260 - 6 - 6 = 248.
        int textMaxW = logWidth - BUB_PAD_X * 2 - LOG_INSET * 2;

        List<ChatTabsState.Line> lines = ChatTabsState.lines(ChatTabsState.getActiveTab());
        long now = System.currentTimeMillis();

        // Chat fermé : réinitialise réponse, menu et défilement
        if (!chatOpen) { replyTo = null; menuLine = null; scrollOffset = 0; }

        // Découpage des blocs (en-tête + texte)
        List<Block> blocks = new ArrayList<>();
        // Lines arrive oldest first, and each one becomes one Block in the same order.
        for (ChatTabsState.Line line : lines) {
            long age = now - line.addedAtMs();
            // With the chat closed, lines at least 12 s old are skipped entirely; an open chat
            // shows every line regardless of age.
            if (!chatOpen && age >= FADE_AFTER_MS) continue;
            List<FormattedCharSequence> body = font.split(line.body(), textMaxW);
            FormattedCharSequence head = null;
            if (line.header() != null) {
                // En-tête de réponse : texte brut en italique, tronqué à une ligne
                Component plain = Component.literal(ChatFormatting.stripFormatting(line.header().getString()))
                        .withStyle(ChatFormatting.ITALIC);
                // Using 4 px less than the body width leaves room for the amber bar drawn left of
                // the header; only the first wrapped row is kept.
                List<FormattedCharSequence> h = font.split(plain, textMaxW - 4);
                if (!h.isEmpty()) head = h.get(0);
            }
            blocks.add(new Block(line, body, head, age));
        }
        int totalH = 0;
        // Total content height, with a 3 px gap between blocks; three one-row bubbles give 12 + 15
        // + 15 = 42.
        for (int k = 0; k < blocks.size(); k++) totalH += blocks.get(k).height() + (k == 0 ? 0 : BUB_GAP);

        // Défilement par blocs : dessine de bas en haut, coupé au panneau (scissor)
        int maxContent = maxVisible * LINE_H;                  // capacité visible (MAX_VISIBLE / MAX_VISIBLE_OPEN)
        // contentH is the visible height, capped at the capacity; maxOffset is how much history
        // stays hidden, e.g. totalH 200 with a capacity of 120 gives 80.
        int contentH = Math.min(maxContent, totalH);
        int maxOffset = Math.max(0, totalH - contentH);
        if (scrollToId >= 0) { // centre le message référencé (clic sur réponse)
            int above = 0;
            // Walks from the newest block upward, adding each newer block's height and gap into
            // above, then places the target's midpoint at the window's midpoint; with above 60, a
            // 12 px block and contentH 120, the offset is 60 + 6 - 60 = 6.
            for (int k = blocks.size() - 1; k >= 0; k--) {
                Block b = blocks.get(k);
                if (b.line.id() == scrollToId) { scrollOffset = above + b.height() / 2 - contentH / 2; break; }
                above += b.height() + BUB_GAP;
            }
            scrollToId = -1;
        }
        // Clamps both wheel scrolling and the centring result into [0, maxOffset].
        scrollOffset = Math.max(0, Math.min(scrollOffset, maxOffset));
        List<Block> shown = new ArrayList<>(blocks);
        Collections.reverse(shown); // dessin : plus récent en bas

        // Panneau collé à GAUCHE (x=2), au-dessus de la hotbar
        int panelX = 2;
        int minH = chatOpen ? LINE_H * MIN_LINES_OPEN : 0;
        // Closed and empty gives a height of 0, which hides the panel; an open chat keeps at least
        // 4 rows, so an empty open chat is 40 + 6 = 46 px tall.
        int panelH = (blocks.isEmpty() && !chatOpen) ? 0 : Math.max(minH, contentH) + LOG_INSET * 2;
        // Remonte le panneau s'il chevauche le HUD
        int bottomMargin = MARGIN_BOTTOM;
        // When the panel's right edge reaches past HudRenderer.leftEdgeGui, the bottom margin is
        // raised to sit 2 px above HudRenderer.topGui.
        if (panelX + logWidth > HudRenderer.leftEdgeGui(sw, sh))
            bottomMargin = Math.max(MARGIN_BOTTOM, sh - HudRenderer.topGui(sw, sh) + 2);
        // Réserve aussi la place de l'EffectsHud
        bottomMargin = Math.max(bottomMargin, EffectsHud.reservedHeight());
        // Computed before the banner space is added, so the banner sits where the panel's bottom
        // would have been and the panel moves up by REPLY_H + 1 instead.
        int replyY = sh - bottomMargin - REPLY_H;                 // bandeau de réponse (chat ouvert)
        if (chatOpen && replyTo != null) bottomMargin += REPLY_H + 1;
        int panelY = sh - bottomMargin - panelH;
        // The tabs and the tool buttons share the TAB_H strip directly above the panel.
        int tabY = panelY - TAB_H;

        // Onglets au-dessus du log (chat ouvert) ; chat fermé : indicateurs compacts des onglets non lus.
        tabBounds.clear();
        // The tab strip only appears with two or more visible tabs; otherwise tabBounds stays
        // empty.
        if (chatOpen && tabs.size() > 1) {
            fadedPanel(g, panelX, tabY, logWidth, TAB_H + 1, 0xD0, false);
            int x = panelX + 1;
            for (ChatTabsState.Tab tab : tabs) {
                String label = tab.label.toUpperCase(Locale.ROOT);
                // Each tab is sized to its upper-cased label plus 7 px on each side, and tabs are
                // laid out left to right with no gap.
                int w = font.width(label) + TAB_PAD * 2;
                boolean active = tab == ChatTabsState.getActiveTab();
                if (active) {
                    g.fillGradient(x, tabY + 1, x + w, tabY + TAB_H, 0x00F5BF7A, 0x30F5BF7A);
                    g.fill(x + 2, tabY + TAB_H - 1, x + w - 2, tabY + TAB_H + 1, TAB_UNDERLINE);
                }
                g.drawString(font, label, x + TAB_PAD, tabY + (TAB_H - 8) / 2 + 1,
                        active ? TAB_TEXT_ACTIVE : TAB_TEXT_IDLE, active); // ombre si actif
                if (tab.hasUnread())
                    g.fill(x + w - UNREAD_DOT - 1, tabY + 2, x + w - 1, tabY + 2 + UNREAD_DOT, UNREAD_DOT_COL);
                // Recorded for onScreenClick; hidden tabs never get a rectangle.
                tabBounds.put(tab, new int[]{x, tabY, w, TAB_H});
                x += w + TAB_GAP;
            }
        } else if (!chatOpen) {
            // Onglets non lus compacts juste au-dessus du log
            int x = panelX, py = (panelH == 0 ? sh - bottomMargin : panelY) - 11;
            for (ChatTabsState.Tab tab : tabs) {
                // Indicateur d'onglet non lu (hors onglet actif)
                if (tab == ChatTabsState.getActiveTab() || !tab.hasUnread()) continue;
                // The label names the chat key as currently bound in the options.
                String label = tab.label + " — nouveau message (" + mc.options.keyChat.getTranslatedKeyMessage().getString() + ")";
                int w = font.width(label) + TAB_PAD * 2;
                fadedPanel(g, x, py, w, 11, 0xB0, false);
                g.fill(x + 4, py + 4, x + 7, py + 7, UNREAD_DOT_COL);
                g.drawString(font, label, x + 10, py + 2, TAB_TEXT_ACTIVE, false);
                x += w + 3;
            }
        }

        // Boutons émojis + partage d'item, EN HAUT À DROITE du panneau (chat ouvert)
        toolButtons.clear();
        emojiCells.clear();
        // Converts the raw window cursor position into GUI-scaled coordinates; Math.max avoids
        // dividing by a zero window size.
        double tmx = mc.mouseHandler.xpos() * sw / Math.max(1, mc.getWindow().getScreenWidth());
        double tmy = mc.mouseHandler.ypos() * sh / Math.max(1, mc.getWindow().getScreenHeight());
        if (!chatOpen) emojiOpen = false;
        if (chatOpen) {
            int bw = 16;
            // Places two 16 px buttons flush with the panel's right edge, starting at panelX +
            // logWidth - 33.
            int tx = panelX + logWidth - bw * 2 - 1;
            // Without a tab strip, a small backing is drawn just behind the two buttons.
            if (tabs.size() <= 1) fadedPanel(g, tx - 1, tabY, bw * 2 + 2, TAB_H + 1, 0xD0, false);
            for (int k = 0; k < 2; k++) { // 0 = émojis, 1 = item du joueur
                int bx = tx + k * bw;
                boolean over = tmx >= bx && tmx < bx + bw && tmy >= tabY && tmy < tabY + TAB_H;
                // The emoji button also stays lit while its grid is open.
                if (over || (k == 0 && emojiOpen)) g.fill(bx, tabY + 1, bx + bw, tabY + TAB_H, 0x30F5BF7A);
                toolButtons.add(new int[]{bx, tabY, bw, TAB_H, k});
            }
            // The first button shows the first glyph of ChatGlyphs.EMOJIS; the second shows
            // SHARE_ICON scaled to 0.65.
            g.drawString(font, ChatGlyphs.EMOJIS.get(0).text(), tx + 4, tabY + 3, WHITE, false);
            g.pose().pushPose();
            g.pose().translate(tx + bw + 3, tabY + 2, 0);
            g.pose().scale(0.65f, 0.65f, 1f);
            g.renderItem(SHARE_ICON, 0, 0);
            g.pose().popPose();
            // Tooltips au survol (proches, côté gauche pour rester dans l'écran)
            for (int[] b : toolButtons) {
                if (tmx >= b[0] && tmx < b[0] + b[2] && tmy >= b[1] && tmy < b[1] + b[3]) {
                    String tip = b[4] == 0 ? "Émojis" : "Montrer un objet de ton inventaire";
                    int tw = font.width(tip) + 8;
                    // The tooltip starts at the button's left edge but is pulled left when it
                    // would run past the screen's right edge minus 2 px.
                    int ttx = Math.min(b[0], sw - tw - 2);
                    g.pose().pushPose();
                    // A Z offset of 300 puts the tooltip in front of what was drawn earlier,
                    // including the item icon.
                    g.pose().translate(0, 0, 300);
                    g.fill(ttx, b[1] - 13, ttx + tw, b[1] - 1, 0xF0161D2B);
                    g.drawString(font, tip, ttx + 4, b[1] - 11, TAB_TEXT_ACTIVE, false);
                    g.pose().popPose();
                }
            }
        }
        // Panneau d'émojis (grille cliquable au-dessus des boutons)
        if (chatOpen && emojiOpen) {
            List<ChatGlyphs.Glyph> list = ChatGlyphs.EMOJIS;
            // Rows round up: 20 glyphs give (20 + 7) / 8 = 3 rows, making a 118 by 60 px grid that
            // includes the 12 px caption strip.
            int cols = 8, cell = 14, rows = (list.size() + cols - 1) / cols;
            int ew = cols * cell + 6, eh = rows * cell + 6 + 12;
            // Right-aligned with the panel and placed 2 px above the tab strip.
            int ex = panelX + logWidth - ew, ey = tabY - eh - 2;
            g.pose().pushPose();
            g.pose().translate(0, 0, 300);
            g.fill(ex - 1, ey - 1, ex + ew + 1, ey + eh + 1, 0xFF0B0F18);
            g.fill(ex, ey, ex + ew, ey + eh, 0xF0161D2B);
            g.fill(ex, ey, ex + ew, ey + 1, LOG_BORDER);
            String label = "Clique pour ajouter";
            for (int i = 0; i < list.size(); i++) {
                int cx = ex + 3 + (i % cols) * cell, cy = ey + 3 + (i / cols) * cell;
                boolean over = tmx >= cx && tmx < cx + cell && tmy >= cy && tmy < cy + cell;
                // The caption at the bottom switches from the hint to the hovered glyph's label.
                if (over) { g.fill(cx, cy, cx + cell, cy + cell, 0x30F5BF7A); label = list.get(i).label(); }
                g.drawString(font, list.get(i).text(), cx + 2, cy + 3, WHITE, false);
                // The cell index is stored so the click handler can insert
                // ChatGlyphs.EMOJIS.get(index).
                emojiCells.add(new int[]{cx, cy, cell, cell, i});
            }
            g.drawString(font, label, ex + 4, ey + eh - 11, 0xFF9AA3B2, false);
            g.pose().popPose();
        }

        // Bandes de texte pour hover/clic inline (recalculées en absolu à chaque frame)
        renderedLines.clear();
        // Cleared every frame and only refilled while the chat is open, so with the chat closed no
        // row or bubble can be hit.
        renderedBlocks.clear();
        double mx = mc.mouseHandler.xpos() * sw / Math.max(1, mc.getWindow().getScreenWidth());
        double my = mc.mouseHandler.ypos() * sh / Math.max(1, mc.getWindow().getScreenHeight());

        if (panelH > 0) {
            fadedPanel(g, panelX, panelY, logWidth, panelH, chatOpen ? 0xC8 : 0x88, true);
            g.enableScissor(panelX, panelY, panelX + logWidth, panelY + panelH); // ne dépasse JAMAIS les onglets
            int bx0 = panelX + LOG_INSET;
            // Narrows the bubble area by 3 px when a scrollbar is drawn, so hover fills stay clear
            // of it.
            int bx1 = panelX + logWidth - LOG_INSET - (maxOffset > 0 ? 3 : 0);
            // y starts at the bottom inner edge shifted down by scrollOffset, and bubbles are
            // stacked upward newest first, so a larger offset reveals older ones.
            int y = panelY + panelH - LOG_INSET + scrollOffset;
            int winTop = panelY + LOG_INSET;
            for (Block b : shown) {
                int h = b.height();
                y -= h;
                // Once a bubble's bottom is above the top inner edge, every older bubble is too,
                // so the loop stops.
                if (y + h < winTop) break;
                // Bubbles lying wholly below the panel after scrolling are skipped, but y still
                // moves past their gap.
                if (y > panelY + panelH) { y -= BUB_GAP; continue; }

                int alpha = 255;
                if (!chatOpen) { // fondu sur les 1,5 dernières secondes
                    long left = FADE_AFTER_MS - b.age;
                    // Alpha ramps down over the last 1.5 s: 750 ms left gives round(255 * 750 /
                    // 1500) = 128, and it never drops below 8.
                    if (left < 1500L) alpha = Math.max(8, Math.round(255L * left / 1500f));
                }
                // The hover fill needs an open chat and a bubble that isPlayer accepts; the bubble
                // whose menu is open stays lit as well.
                boolean hover = chatOpen && isPlayer(b.line) && mx >= bx0 && mx < bx1 && my >= y && my < y + h;
                if (hover || b.line == menuLine) g.fill(bx0, y, bx1, y + h, scaleAlpha(BUB_HOVER, alpha));
                // Bulle « référencée » (clic sur réponse) : halo ambré qui s'éteint après 2.6 s
                if (b.line.id() >= 0 && b.line.id() == highlightId && now < highlightUntil) {
                    // k runs from 1 at the click down to 0; the fill starts at alpha 112 and the 2
                    // px left bar at 255, and both fade with k.
                    float k = (highlightUntil - now) / (float) HIGHLIGHT_MS;
                    g.fill(bx0, y, bx1, y + h, (Math.round(112f * k) << 24) | 0xF5BF7A);
                    g.fill(bx0, y, bx0 + 2, y + h, (Math.round(255f * k) << 24) | 0xF5BF7A);
                }

                int ty = y + BUB_PAD_Y;
                int headY0 = -1, headY1 = -1;
                if (b.head != null) { // en-tête italique, cliquable → saute au message cité
                    // The header band covers the bubble's first HEAD_H pixels; onScreenClick uses
                    // it to detect a click on the quoted header.
                    headY0 = ty - BUB_PAD_Y;
                    headY1 = ty + HEAD_H - BUB_PAD_Y;
                    boolean hh = chatOpen && my >= headY0 && my < headY1 && mx >= bx0 && mx < bx1;
                    g.fill(bx0 + BUB_PAD_X, ty, bx0 + BUB_PAD_X + 1, ty + HEAD_H - 2, scaleAlpha(0xE0F5BF7A, alpha));
                    g.drawString(font, b.head, bx0 + BUB_PAD_X + 4, ty, scaleAlpha(hh ? 0xFFFFE9C2 : 0xFFC9D0DA, alpha), false);
                    ty += HEAD_H;
                }
                for (FormattedCharSequence seq : b.body) {
                    g.drawString(font, seq, bx0 + BUB_PAD_X, ty + 1, (alpha << 24) | 0xFFFFFF, true);
                    // Item thumbnails are drawn only while the row is more than about half opaque,
                    // so they disappear early in the fade.
                    if (alpha > 0x8C) // vignettes d'item
                        ChatItemIcon.draw(g, font, seq, bx0 + BUB_PAD_X, ty + 1);
                    // Records the row at its drawn y; getClickedStyleAt tests from y - 1 to match
                    // the 1 px text offset.
                    if (chatOpen) renderedLines.add(new RenderedLine(seq, bx0 + BUB_PAD_X, ty + 1, textMaxW, LINE_H));
                    ty += LINE_H;
                }
                if (chatOpen) renderedBlocks.add(new RenderedBlock(b.line, bx0, y, bx1 - bx0, h, headY0, headY1));
                y -= BUB_GAP;
            }
            // Fondu haut : voile sombre dégradé en haut du panneau
            if (maxOffset > scrollOffset) { // historique non tout en haut (sinon la 1re bulle reste entière)
                // The gradient starts at the panel's own background alpha and fades to fully
                // transparent over FADE_H pixels.
                int bgA = chatOpen ? 0xC8 : 0x88;
                g.fillGradient(panelX, panelY, panelX + logWidth, panelY + FADE_H,
                        (bgA << 24) | (LOG_BG_CLOSED & 0x00FFFFFF), LOG_BG_CLOSED & 0x00FFFFFF);
            }
            g.disableScissor(); // fin du clip : le reste (onglets, barre de défilement) n'est plus rogné
            // ── Barre de défilement
            if (maxOffset > 0) {
                int trackY = panelY + LOG_INSET, trackH = panelH - LOG_INSET * 2;
                // Thumb height is the track scaled by the visible share, at least 6 px; contentH
                // 120 of totalH 240 on a 120 px track gives 60.
                int thumbH = Math.max(6, trackH * contentH / Math.max(1, totalH));
                float posFrac = (float) scrollOffset / maxOffset; // 0 bas (récent) → 1 haut
                // An offset of 0 puts the thumb at the bottom; scrollOffset 60 of 120 gives
                // posFrac 0.5 and thumbY = trackY + 30.
                int thumbY = trackY + Math.round((trackH - thumbH) * (1f - posFrac));
                int barX = panelX + logWidth - LOG_INSET;                       // collée au bord droit du panneau
                g.fill(barX, trackY, barX + 1, trackY + trackH, 0x30FFFFFF);   // rail discret
                g.fill(barX, thumbY, barX + 2, thumbY + thumbH, TAB_UNDERLINE); // curseur ambré
            }
        }

        // ── Bandeau de réponse (au-dessus du log, chat ouvert) ─────────────────
        replyClose = null;
        if (chatOpen && replyTo != null) {
            fadedPanel(g, panelX, replyY, logWidth, REPLY_H, 0xE0, false);
            g.fill(panelX, replyY, panelX + 2, replyY + REPLY_H, TAB_UNDERLINE);
            String who = replyTo.sender() == null ? "…" : replyTo.sender();
            String label = "↩ Réponse à " + who + " : ";
            String quote = plainText(replyTo);
            // Room left for the quote after the label, with 22 px kept for padding and the cross;
            // the truncation always gets at least 10 px.
            int room = logWidth - 22 - font.width(label);
            g.drawString(font, label, panelX + 6, replyY + (REPLY_H - 8) / 2, TAB_TEXT_ACTIVE, false);
            g.drawString(font, font.plainSubstrByWidth(quote, Math.max(10, room)),
                    panelX + 6 + font.width(label), replyY + (REPLY_H - 8) / 2, 0xFF9AA3B2, false);
            int cx = panelX + logWidth - 11;
            boolean over = mx >= cx - 2 && mx < cx + 9 && my >= replyY && my < replyY + REPLY_H;
            g.drawString(font, "✕", cx, replyY + (REPLY_H - 8) / 2, over ? 0xFFFF8A84 : TAB_TEXT_IDLE, false);
            // The hit box is a little wider than the glyph: it starts at cx - 2, is 11 px wide and
            // spans the full banner height.
            replyClose = new int[]{cx - 2, replyY, 11, REPLY_H};
        }

        // ── Menu contextuel (clic droit sur une bulle, chat ouvert) ─────────────
        menuItems.clear();
        if (chatOpen && menuLine != null) {
            List<String> items = new ArrayList<>();
            // "Répondre" is only offered when canReply accepts the line; copying is always
            // offered.
            if (canReply(menuLine)) items.add("Répondre");
            items.add("Copier le message");
            int w = 0;
            for (String s : items) w = Math.max(w, font.width(s));
            w += 16;
            int h = items.size() * MENU_ITEM_H + 4;
            // Shifts the menu so it stays 2 px inside the right, top and bottom screen edges.
            int x = Math.min(menuX, sw - w - 2);
            int y = Math.max(2, Math.min(menuY, sh - h - 2));
            g.pose().pushPose();
            g.pose().translate(0, 0, 300);
            g.fill(x - 1, y - 1, x + w + 1, y + h + 1, 0xFF0B0F18);
            g.fill(x, y, x + w, y + h, 0xF0161D2B);
            g.fill(x, y, x + w, y + 1, LOG_BORDER);
            for (int i = 0; i < items.size(); i++) {
                int iy = y + 2 + i * MENU_ITEM_H;
                boolean over = mx >= x && mx < x + w && my >= iy && my < iy + MENU_ITEM_H;
                if (over) g.fill(x + 1, iy, x + w - 1, iy + MENU_ITEM_H, 0x30F5BF7A);
                g.drawString(font, items.get(i), x + 8, iy + 3, over ? TAB_TEXT_ACTIVE : 0xFFD6DCE6, false);
                // The rectangles recorded here are what onScreenClick tests on the next click.
                menuItems.add(new MenuItem(items.get(i), x, iy, w, MENU_ITEM_H));
            }
            g.pose().popPose();
        }
    }

    // ── Helpers d'opacité (fondu des bulles) ───────────────────────────────
    /** Multiplie le canal alpha d'une couleur ARGB par {@code alpha}/255. */
    private static int scaleAlpha(int argb, int alpha) {
        // Example: a base alpha of 0xE0 (224) at alpha 128 gives 224 * 128 / 255 = 112, and the
        // colour bits are kept unchanged.
        int a = ((argb >>> 24) * alpha) / 255;
        return (a << 24) | (argb & 0x00FFFFFF);
    }

    /** Bulle d'un joueur (identifiant ou auteur connu) : seules celles-ci ont un menu. */
    private static boolean isPlayer(ChatTabsState.Line line) {
        // Lines with a negative id and no sender count as system lines: they get no hover fill and
        // no context menu.
        return line.id() >= 0 || line.sender() != null;
    }

    /** Répondable si l'auteur est connu ou si le message a un identifiant ({@code id >= 0}). */
    private static boolean canReply(ChatTabsState.Line line) {
        return line.sender() != null || line.id() >= 0;
    }

    // Fond uni du panneau (fadeTop ignoré).
    public static void fadedPanel(GuiGraphics g, int x, int y, int w, int h, int alpha, boolean fadeTop) {
        // Only the alpha varies; the value is shifted into the top byte, so it must stay within 0
        // to 255.
        g.fill(x, y, x + w, y + h, (alpha << 24) | 0x0E131E);
    }

    /** Rectangle plein avec bordure d'un pixel. */
    public static void flatPanel(GuiGraphics g, int x, int y, int w, int h, int fillCol, int borderCol) {
        // Paints the fill first, then four 1 px edges on top of it, all inside the w by h box.
        g.fill(x, y, x + w, y + h, fillCol);
        g.fill(x, y, x + w, y + 1, borderCol);
        g.fill(x, y + h - 1, x + w, y + h, borderCol);
        g.fill(x, y, x + 1, y + h, borderCol);
        g.fill(x + w - 1, y, x + w, y + h, borderCol);
    }

    // ── Hover / clic inline ──
    /** Style du texte sous le curseur (lignes rendues, chat ouvert), ou null. */
    @Nullable
    public static Style getClickedStyleAt(double mouseX, double mouseY) {
        // Scans the rows recorded in the last open-chat frame and returns the style for the first
        // row whose band holds the cursor.
        for (RenderedLine line : renderedLines) {
            if (mouseX >= line.x() && mouseX < line.x() + line.width()
                    && mouseY >= line.y() - 1 && mouseY < line.y() - 1 + line.height()) {
                // Pixel offset from the start of the row, used to find the style at that width.
                int relX = Mth.floor(mouseX) - line.x();
                Style st = Minecraft.getInstance().font.getSplitter()
                        .componentStyleAtWidth(line.content(), relX);
                // Retire l'insertion technique « foxchat: » pour qu'elle ne soit pas insérée
                // dans le champ de saisie.
                if (st != null && st.getInsertion() != null && st.getInsertion().startsWith("foxchat:"))
                    st = st.withInsertion(null);
                return st;
            }
        }
        return null;
    }

    /**
     * Clics du chat ouvert : menu contextuel, outils, émojis, bandeau de réponse, bulles
     * (clic droit → menu ; clic gauche sur l'en-tête d'une réponse → saut au message cité), onglets.
     */
    public static void onScreenClick(ScreenEvent.MouseButtonPressed.Pre event) {
        // Only handles presses on the chat screen; the handlers below run in priority order, and
        // the first hit cancels the event and returns.
        if (!(event.getScreen() instanceof ChatScreen screen)) return;
        Minecraft mc = Minecraft.getInstance();
        double mx = event.getMouseX(), my = event.getMouseY();
        // 1) Menu contextuel ouvert → clic sur un item
        if (menuLine != null) {
            ChatTabsState.Line line = menuLine;
            menuLine = null; // un clic ferme toujours le menu
            // If the click misses every item, handling continues, so the same click can still
            // reach a button, bubble or tab.
            for (MenuItem it : menuItems) {
                if (mx >= it.x() && mx < it.x() + it.w() && my >= it.y() && my < it.y() + it.h()) {
                    // Any item other than "Répondre" copies the line's plain text to the
                    // clipboard.
                    if (it.label().equals("Répondre")) reply(screen, line);
                    else mc.keyboardHandler.setClipboard(plainText(line));
                    event.setCanceled(true);
                    return;
                }
            }
        }
        // 1b) Boutons émojis / partage d'item en haut à droite du panneau
        for (int[] b : toolButtons) {
            if (mx >= b[0] && mx < b[0] + b[2] && my >= b[1] && my < b[1] + b[3]) {
                // kind 0 toggles the grid; kind 1 closes the grid and hands over to
                // ChatItemShare.start.
                if (b[4] == 0) { emojiOpen = !emojiOpen; } else {
                    emojiOpen = false;
                    ChatItemShare.start(screen);
                }
                event.setCanceled(true);
                return;
            }
        }
        // 1c) Panneau d'émojis : clic sur une case → insère le glyphe au curseur
        if (emojiOpen) {
            for (int[] c : emojiCells) {
                if (mx >= c[0] && mx < c[0] + c[2] && my >= c[1] && my < c[1] + c[3]) {
                    ((ChatScreenAccessor) screen)
                            .foxdeathmod$insertText(ChatGlyphs.EMOJIS.get(c[4]).text(), false);
                    event.setCanceled(true);
                    return;
                }
            }
            emojiOpen = false; // clic hors panneau : ferme
        }
        // 2) Croix du bandeau de réponse
        if (replyClose != null && mx >= replyClose[0] && mx < replyClose[0] + replyClose[2]
                && my >= replyClose[1] && my < replyClose[1] + replyClose[3]) {
            replyTo = null;
            event.setCanceled(true);
            return;
        }
        // 3) Bulles : clic droit → menu ; clic SUR le pseudo d'une réponse → saut au message cité
        for (RenderedBlock b : renderedBlocks) {
            // Only the first bubble under the cursor is considered; a click that is neither a
            // right click on a player bubble nor a left click on a reply header leaves the event
            // uncancelled.
            if (mx >= b.x() && mx < b.x() + b.w() && my >= b.y() && my < b.y() + b.h()) {
                if (event.getButton() == 1 && isPlayer(b.line())) {
                    menuLine = b.line();
                    // Offsets the menu 2 px from the cursor; render later clamps it on screen.
                    menuX = (int) mx + 2;
                    menuY = (int) my + 2;
                    event.setCanceled(true);
                    return;
                }
                else if (event.getButton() == 0 && b.line().replyTo() >= 0
                        && my >= b.headY0() && my < b.headY1()) {
                    // Sets a 2.6 s highlight and requests centring; the next frame looks the
                    // target up by id, and nothing scrolls if the id is not among the active tab's
                    // lines.
                    highlightId = b.line().replyTo();
                    highlightUntil = System.currentTimeMillis() + HIGHLIGHT_MS;
                    scrollToId = highlightId;
                    event.setCanceled(true);
                    return;
                }
                break;
            }
        }
        // 4) Clic sur un onglet → bascule d'historique
        for (java.util.Map.Entry<ChatTabsState.Tab, int[]> entry : tabBounds.entrySet()) {
            int[] b = entry.getValue();
            if (mx >= b[0] && mx < b[0] + b[2] && my >= b[1] && my < b[1] + b[3]) {
                // Switching tabs also returns the scroll to the newest message and drops any
                // pending reply.
                ChatTabsState.setActiveTab(entry.getKey());
                scrollOffset = 0;          // nouvel onglet → retour en bas
                replyTo = null;            // annule la réponse en cours
                event.setCanceled(true);
                return;
            }
        }
    }

    /** Texte plat d'une ligne (codes serveur retirés, préfixe « Auteur » enlevé). */
    private static String plainText(ChatTabsState.Line line) {
        // Example: body "Fox » hi" with sender "Fox": the marker is removed, "Fox » " is found at
        // index 0, and "hi" remains.
        String t = ChatFormatting.stripFormatting(line.body().getString());
        if (t == null) return "";
        t = t.replace(Character.toString(0xE2FF), ""); // caractère marqueur (zone privée U+E2FF)
        if (line.sender() != null)
            for (String sep : new String[]{" » ", ": ", "> "}) {
                int i = t.indexOf(line.sender() + sep);
                // The sender prefix is removed only when it starts within the first 12 characters,
                // and only the first matching separator is used.
                if (i >= 0 && i < 12) { t = t.substring(i + line.sender().length() + sep.length()); break; }
            }
        // Any leading "» " that remains is then dropped, and whitespace is trimmed.
        return t.replaceFirst("^» ", "").trim();
    }

    /** Prépare la réponse : préfixe ↩id (réponse marquée) ou @pseudo (réponse simple). */
    private static void reply(ChatScreen screen, ChatTabsState.Line line) {
        // Marked replies need an id and the GENERAL tab; otherwise a known sender gets an "@name "
        // mention typed into the input, and lines with neither get no action.
        if (line.id() >= 0 && ChatTabsState.getActiveTab() == ChatTabsState.Tab.GENERAL) {
            replyTo = line; // appliqué à l'envoi (ClientChatEvent)
        } else if (line.sender() != null) {
            ((ChatScreenAccessor) screen)
                    .foxdeathmod$insertText("@" + line.sender() + " ", false);
        }
    }

    /**
     * À l'envoi : encode les objets partagés et ajoute le préfixe de réponse ↩id (onglet Général).
     * Ne touche pas aux commandes.
     */
    public static void onClientChat(ClientChatEvent event) {
        // The pending reply is taken and cleared before anything else, so even a command sent
        // while the banner shows drops it.
        ChatTabsState.Line r = replyTo;
        replyTo = null;
        if (event.getMessage().startsWith("/")) return; // commandes : jamais de préfixe/glyphes
        // Shared item tokens are encoded before the reply prefix is added.
        String msg = ChatItemShare.encode(event.getMessage());
        // The prefix is only added if the active tab is still GENERAL at send time; id 42 with
        // "ok" gives "↩42 ok".
        if (r != null && r.id() >= 0 && ChatTabsState.getActiveTab() == ChatTabsState.Tab.GENERAL)
            msg = "↩" + r.id() + " " + msg; // préfixe de réponse
        // The cap applies after the prefix, so a long message loses its tail rather than the
        // prefix.
        if (msg.length() > 256) msg = msg.substring(0, 256); // tronque à 256 caractères
        // The event's message is only replaced when something changed.
        if (!msg.equals(event.getMessage())) event.setMessage(msg);
    }

    /** Molette sur l'historique (chat ouvert) : défile les lignes du tab actif (par bloc). */
    public static void onScreenScroll(ScreenEvent.MouseScrolled.Pre event) {
        if (!(event.getScreen() instanceof ChatScreen)) return;
        // Each notch moves 20 px; a positive delta raises the offset to reveal older messages, and
        // a negative one moves toward the newest.
        scrollOffset += (int) Math.signum(event.getScrollDeltaY()) * 2 * LINE_H; // 2 lignes/cran
        if (scrollOffset < 0) scrollOffset = 0;       // borne haute appliquée au rendu
        // Scrolling closes any open context menu, since its bubble moves.
        menuLine = null;
        event.setCanceled(true); // consomme la molette
    }
}
