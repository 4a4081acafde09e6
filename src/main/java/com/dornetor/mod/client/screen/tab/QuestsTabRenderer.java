/*
 * Renders the quest journal tab each frame, with a filterable list column on the left and the
 * selected quest's detail column on the right, reading from QuestJournalState and QuestPins.
 * render recomputes the column geometry and rebuilds the rows, buttons, item hit boxes and filter
 * hit boxes, storing them in fields. mouseClicked, mouseScrolled and renderTooltip, called after a
 * render, then test exactly the rectangles that were drawn. The filter, selection, scroll offsets
 * and abandon confirmation persist between frames, and scroll offsets are clamped only on the next
 * render. Player actions go to the server as StoryClient messages that carry an optional quest id.
 */
package com.dornetor.mod.client.screen.tab;

import com.dornetor.mod.client.FoxSounds;
import com.dornetor.mod.client.kit.Kit;
import com.dornetor.mod.client.kit.KitGui;
import com.dornetor.mod.client.kit.KitPage;
import com.dornetor.mod.client.screen.ui.UICanvas;
import com.dornetor.mod.client.screen.widget.CustomButton;
import com.dornetor.mod.client.screen.widget.PageStyle;
import com.dornetor.mod.client.story.QuestJournalState;
import com.dornetor.mod.client.story.QuestPins;
import com.dornetor.mod.client.story.StoryClient;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.function.Predicate;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * Journal de quêtes — onglet : filtres Toutes / Journalières / Hebdomadaires /
 * Mensuelles / Terminées, liste à gauche, détail à droite (en-tête, objectifs,
 * récompenses en icônes réelles, histoire, chronique, actions GPS/Suivi/Abandon).
 */
public class QuestsTabRenderer {

    /**
     * Colours are ARGB ints as taken by GuiGraphics fill and drawString; DIVIDER carries a lower
     * alpha byte than the opaque text colours.
     */
    private static final int COL_SAGA = 0xFFB794F6;
    private static final int COL_GOLD = 0xFFF5BF7A;
    private static final int COL_GOLD_BRIGHT = 0xFFFFD98A;
    private static final int COL_TEXT = 0xFFE6E9EF;
    private static final int COL_BODY = 0xFFC9CFDA;
    private static final int COL_DIM = 0xFFA0A8B8;
    private static final int COL_FAINT = 0xFF5C6370;
    private static final int COL_DONE = 0xFF7BD88F;
    private static final int COL_MAIN = 0xFFF97316;
    private static final int COL_DAILY = 0xFF6CB4F0;
    private static final int COL_WEEKLY = 0xFFB667E8;
    private static final int COL_MONTHLY = 0xFFFFA84A;
    private static final int COL_FAIL = 0xFFE05A4A;
    private static final int COL_INK = 0xFF13202C;
    private static final int DIVIDER = 0x40F5BF7A;

    /**
     * Height of a list row, shared by drawing, hover, culling and click tests; rows are laid out
     * 26 px apart, leaving a 2 px gap between them.
     */
    private static final int ROW_H = 24;
    /** Échelle du titre du détail. */
    private static final float TITLE_SCALE = 2.0F;
    /**
     * Each reward takes a 58 px cell with a 32 px slot centred in it, an inset of (58-32)/2 = 13
     * px; the item inside is drawn at 1.5×, so 16 px becomes 24 px, placed 4 px inside the slot.
     */
    private static final int REWARD_CELL_W = 58;
    private static final int REWARD_SLOT = 32;

    /**
     * The declaration order is the left-to-right order of the filter icons. DONE keeps only
     * inactive quests, while the category filters keep both active and finished quests of their
     * category.
     */
    private enum Filter {
        ALL("Toutes les quêtes", q -> true),
        DAILY("Journalières", q -> "daily".equals(q.category())),
        WEEKLY("Hebdomadaires", q -> "weekly".equals(q.category())),
        MONTHLY("Mensuelles", q -> "monthly".equals(q.category())),
        DONE("Quêtes terminées", q -> !q.active());

        /**
         * Shown only as the tooltip of the filter icon.
         */
        final String label;
        final Predicate<QuestJournalState.Quest> test;

        Filter(String label, Predicate<QuestJournalState.Quest> test) {
            this.label = label;
            this.test = test;
        }
    }

    /** Ligne de la colonne : quête, en-tête de groupe ou saga (null x2). */
    private record Row(QuestJournalState.Quest quest, String header, QuestJournalState.Saga saga, int y) {}
    /**
     * Clickable rectangle recorded during render; mouseClicked runs the action of the first one
     * that contains the cursor.
     */
    private record Button(int x, int y, int w, int h, Runnable action) {}
    /**
     * Reward slot rectangle with its stack, used only by renderTooltip.
     */
    private record ItemHit(int x, int y, int size, ItemStack stack) {}
    /**
     * Filter icon rectangle, used by both mouseClicked and renderTooltip.
     */
    private record FilterHit(int x, int y, int w, int h, Filter filter) {}

    /**
     * Kept across frames and across reopenings, because onOpen does not reset it.
     */
    private Filter filter = Filter.ALL;
    /**
     * Id of the quest shown in the detail column; it may name a quest hidden by the current
     * filter, and it is re-picked only when the journal version changes and the id is no longer
     * present.
     */
    private String selectedId;
    /**
     * Scroll offsets in pixels. The mouse wheel bounds them only at zero, and the next renderList
     * or renderDetail clamps them to content height minus visible height.
     */
    private int listScroll;
    private int detailScroll;
    /**
     * Content heights measured in the last frame, used only for clamping and for the scrollbars.
     */
    private int listContentH;
    private int detailContentH;
    // Géométrie des colonnes (pour les clics et la molette).
    private int listX, listY, listW, listH;
    /**
     * Detail content rectangle, inset 22 px on each side of the right column.
     */
    private int detX, detY, detW, detH;
    /**
     * Screen y where list rows begin, 64 px below the column top; mouseClicked reuses it for row
     * hit tests.
     */
    private int listTop;
    /**
     * Visible band of the detail scroll area from the last render, used to limit reward tooltips.
     */
    private int detViewTop, detViewBottom;
    /**
     * These four lists are cleared and refilled during render, so clicks and tooltips always match
     * the last drawn frame; before the first render they are empty and no click is handled.
     */
    private final List<Row> rows = new ArrayList<>();
    private final List<Button> buttons = new ArrayList<>();
    private final List<ItemHit> itemHits = new ArrayList<>();
    private final List<FilterHit> filterHits = new ArrayList<>();
    /**
     * Last QuestJournalState.version() seen; the initial -1 forces the selection check on the
     * first render.
     */
    private long seenVersion = -1;
    /**
     * Two-step abandon: the first click arms it and the second sends the message. onOpen and
     * selecting another row both disarm it.
     */
    private boolean confirmAbandon;
    /**
     * Stored on each render so that renderList and renderDetail can set their scissor regions.
     */
    private UICanvas canvas;

    /** Ouverture de l'onglet : redemande le journal au serveur. */
    public void onOpen() {
        // Only sends the request; the reply updates QuestJournalState, and the resulting version
        // change drives the selection logic on a later render.
        StoryClient.send("journal.request");
        listScroll = 0;
        detailScroll = 0;
        confirmAbandon = false;
    }

    /**
     * mx and my share the coordinate space of the panel arguments, and all hit boxes are recorded
     * in that space, so mouseClicked and mouseScrolled must receive coordinates in the same space.
     */
    public void render(GuiGraphics g, int mx, int my,
                       int panelX, int panelW, int panelY, int panelH, UICanvas canvas) {
        this.canvas = canvas;
        Font font = Minecraft.getInstance().font;
        List<QuestJournalState.Quest> quests = QuestJournalState.quests();

        // Sélection initiale : quête suivie, sinon 1re active, sinon la 1re.
        if (seenVersion != QuestJournalState.version()) {
            seenVersion = QuestJournalState.version();
            // The current id is kept if it still exists. Otherwise the tracked id is used, then
            // the first active quest, then the first quest, then null. Example: quests [A
            // finished, B active] with nothing tracked gives B. The tracked id is taken without
            // checking that it is in the list.
            if (selectedId == null || quests.stream().noneMatch(q -> q.id().equals(selectedId))) {
                String t = QuestJournalState.trackedId();
                confirmAbandon = false;
                selectedId = t != null ? t
                        : quests.stream().filter(QuestJournalState.Quest::active).map(QuestJournalState.Quest::id)
                                .findFirst().orElse(quests.isEmpty() ? null : quests.get(0).id());
            }
        }

        PageStyle.backdrop(g, panelX, panelY, panelW, panelH);

        // ── Mise en page : liste à gauche, détail à droite ──
        final int M = 8;
        // List width is 27% of the panel clamped to [170, 240]: a panel of 800 gives 216, 500
        // gives 135 raised to 170, and 1000 gives 270 capped at 240.
        listW = Math.max(170, Math.min(240, Math.round(panelW * 0.27f)));
        listX = panelX + M;
        listY = panelY;
        listH = panelH - M;
        // The list draws its column frame and header; its rows then use fixed offsets below listY,
        // not the returned content top.
        KitPage.column(g, font, listX, listY, listW, listH, "QUÊTES");
        QuestJournalState.Quest selQ = null;
        // The selection is looked up before the right column is drawn so that its header can show
        // the quest's category.
        for (QuestJournalState.Quest q : quests) if (q.id().equals(selectedId)) selQ = q;
        // Le cartouche de la colonne de droite porte la catégorie de la quête ouverte.
        final int dX = listX + listW + M;
        // The right column fills the remaining width, minus an 8 px outer margin.
        final int dW = panelX + panelW - M - dX;
        // The returned value is the y where column content may begin; the detail area starts 8 px
        // above it.
        final int dTop = KitPage.column(g, font, dX, panelY, dW, panelH - M,
                selQ == null ? "JOURNAL" : categoryLabel(selQ));
        detX = dX + 22;
        detW = dW - 44;
        detY = dTop - 8;
        // columnBottom gives the inner bottom for the same column height, so detH is the usable
        // height under detY.
        detH = KitPage.columnBottom(panelY, panelH - M) - detY;

        // Fills rows and filterHits; it must run before the detail, which refills buttons and
        // itemHits below.
        renderList(g, font, mx, my, quests);

        QuestJournalState.Quest sel = null;
        for (QuestJournalState.Quest q : quests) if (q.id().equals(selectedId)) sel = q;
        // Cleared every frame so that buttons of a previously shown quest cannot be clicked; when
        // nothing is selected both lists stay empty.
        buttons.clear();
        itemHits.clear();
        if (sel == null) {
            g.drawCenteredString(font, quests.isEmpty() ? "Aucune quête pour l'instant" : "Choisis une quête",
                    detX + detW / 2, detY + detH / 2 - 10, COL_DIM);
            if (quests.isEmpty()) {
                g.drawCenteredString(font, "Journalières et hebdomadaires : à prendre au panneau de quêtes",
                        detX + detW / 2, detY + detH / 2 + 4, COL_FAINT);
            }
        } else {
            renderDetail(g, font, mx, my, sel);
        }
    }

    // ── Colonne liste ─────────────────────────────────────────────────────

    private void renderList(GuiGraphics g, Font font, int mx, int my,
                            List<QuestJournalState.Quest> quests) {
        // The filter row sits 37 px below the column top, the separator at 58 px and the rows from
        // 64 px.
        renderFilters(g, mx, my);
        // Filet sous les filtres.
        CustomButton.separator(g, listX + 10, listY + 58, listW - 20);
        rows.clear();

        // After filtering, quests are split by their active flag. The active list is then sorted
        // by categoryOrder; List.sort is stable, so quests of the same category keep journal
        // order. Finished quests stay in journal order.
        List<QuestJournalState.Quest> active = new ArrayList<>();
        List<QuestJournalState.Quest> done = new ArrayList<>();
        for (QuestJournalState.Quest q : quests) {
            if (filter.test.test(q)) (q.active() ? active : done).add(q);
        }
        active.sort(Comparator.comparingInt(a -> categoryOrder(a.category())));

        // y is relative to the top of the list content: headers take 14 px, entries 26 px, and
        // group gaps 6 px.
        int y = 0;
        listTop = listY + 64;
        // Visible height leaves 14 px free below the rows at the bottom of the column.
        int viewH = listH - 64 - 14;
        List<QuestJournalState.Saga> sagas = QuestJournalState.sagas();
        // Sagas are listed only under the ALL filter, and always above the quests.
        if (filter == Filter.ALL && !sagas.isEmpty()) {
            rows.add(new Row(null, "Sagas (" + sagas.size() + ")", null, y)); y += 14;
            for (QuestJournalState.Saga sg : sagas) { rows.add(new Row(null, null, sg, y)); y += 26; }
            y += 6;
        }
        if (!active.isEmpty()) { rows.add(new Row(null, "En cours (" + active.size() + ")", null, y)); y += 14; }
        for (QuestJournalState.Quest q : active) { rows.add(new Row(q, null, null, y)); y += 26; }
        if (!done.isEmpty()) {
            if (!active.isEmpty()) y += 6;
            rows.add(new Row(null, "Terminées (" + done.size() + ")", null, y)); y += 14;
        }
        for (QuestJournalState.Quest q : done) { rows.add(new Row(q, null, null, y)); y += 26; }

        // Example: 2 sagas, 3 active and 1 finished give 14+52+6 = 72, then 14+78 brings it to
        // 164, then 6+14+26 brings it to 210.
        listContentH = y;
        // Clamps to [0, contentH - viewH]; with contentH 210 and viewH 150 the scroll can reach at
        // most 60.
        listScroll = Math.max(0, Math.min(listScroll, Math.max(0, listContentH - viewH)));

        // Reached when the filter leaves no quests and either the filter is not ALL or there are
        // no sagas; the scissor and scrollbar are then skipped.
        if (rows.isEmpty()) {
            g.drawCenteredString(font, "Rien dans cette catégorie", listX + listW / 2, listTop + 20, COL_FAINT);
            return;
        }

        // Clips rows to the visible band, so rows that are partly scrolled out are cut at its
        // edges.
        canvas.scissor(g, listX, listTop, listX + listW, listTop + viewH);
        for (Row r : rows) {
            int ry = listTop + r.y() - listScroll;
            // Skips rows lying wholly outside the band, so the drawing work follows the number of
            // visible rows.
            if (ry + ROW_H < listTop || ry > listTop + viewH) continue;
            // A row carries a saga, a quest, or neither; with neither it is a group header drawn
            // in small caps.
            if (r.saga() != null) { renderSagaRow(g, font, r.saga(), ry); continue; }
            if (r.quest() == null) { small(g, font, r.header().toUpperCase(Locale.ROOT),
                    listX + 12, ry + 3, COL_DIM); continue; }
            QuestJournalState.Quest q = r.quest();
            boolean selected = q.id().equals(selectedId);
            // Hover also requires the cursor to be inside the visible band, so a row clipped at
            // the edge does not light up from outside the list.
            boolean hover = mx >= listX + 13 && mx < listX + listW - 13 && my >= ry && my < ry + ROW_H
                    && my >= listTop && my < listTop + viewH;
            CustomButton.slot(g, listX + 13, ry, listW - 26, ROW_H, selected);
            // Fond dégradé doré quand sélectionnée, voile clair au survol.
            if (selected) g.fillGradient(listX + 14, ry + 1, listX + listW - 14, ry + ROW_H - 1,
                    0x10F5BF7A, 0x38F5BF7A);
            else if (hover) g.fill(listX + 14, ry + 1, listX + listW - 14, ry + ROW_H - 1, 0x18FFFFFF);

            questBadge(g, q, listX + 25, ry + ROW_H / 2);

            // Leaves room for the badge on the left and the pin star on the right.
            int textW = listW - 64;
            g.drawString(font, font.plainSubstrByWidth(q.name(), textW), listX + 38, ry + 3,
                    q.active() ? COL_TEXT : COL_DIM, false);
            // Active quests show their current stage title; finished ones show failed or
            // completed, depending on status.
            String sub = q.active() ? q.stage().title()
                    : "failed".equals(q.status()) ? "Échouée" : "Terminée";
            // The subtitle is drawn at 0.8 scale, so its truncation width is divided by 0.8 to
            // fill the same screen width: textW 152 becomes 190 font pixels.
            g.pose().pushPose();
            g.pose().translate(listX + 38, ry + 14, 0);
            g.pose().scale(0.8F, 0.8F, 1.0F);
            g.drawString(font, font.plainSubstrByWidth(sub, Math.round(textW / 0.8F)),
                    0, 0, COL_FAINT, false);
            g.pose().popPose();

            // The star marks every quest pinned in QuestPins, not only the tracked one.
            if (QuestPins.has(q.id())) star(g, listX + listW - 24, ry + ROW_H / 2);
        }
        // The scissor is removed before the scrollbar is drawn at the column's right edge.
        g.disableScissor();
        scrollbar(g, listX + listW - 5, listTop, viewH, listContentH, listScroll);
    }

    /**
     * Saga rows have no selected or hover state, and mouseClicked skips them.
     */
    private void renderSagaRow(GuiGraphics g, Font font, QuestJournalState.Saga sg, int ry) {
        CustomButton.slot(g, listX + 13, ry, listW - 26, ROW_H, false);
        // Losange saga : couleur d'état, anneau sombre et cœur.
        int col = sg.done() ? COL_DONE : !sg.cooldown().isBlank() ? COL_FAIL : COL_SAGA;
        // The colour goes by priority: done, then a non-blank cooldown drawn in the failure
        // colour, then the saga colour. Three nested diamonds of radius 6, 4 and 2 form a ring
        // with a core.
        diamond(g, listX + 25, ry + ROW_H / 2, 6, col);
        diamond(g, listX + 25, ry + ROW_H / 2, 4, 0xFF151A24);
        diamond(g, listX + 25, ry + ROW_H / 2, 2, col);
        int tw = listW - 64;
        g.drawString(font, font.plainSubstrByWidth(sg.name(), tw), listX + 38, ry + 3, COL_TEXT, false);
        // The chapter shown is at least 1, so chapter 0 of 5 reads "Chapitre 1 / 5".
        String sub = sg.done() ? "Saga accomplie"
                : !sg.cooldown().isBlank() ? "Échouée — retentable dans " + sg.cooldown()
                : "Chapitre " + Math.max(1, sg.chapter()) + " / " + sg.total();
        g.pose().pushPose();
        g.pose().translate(listX + 32, ry + 14, 0);
        g.pose().scale(0.8F, 0.8F, 1.0F);
        g.drawString(font, font.plainSubstrByWidth(sub, Math.round(tw / 0.8F)), 0, 0,
                !sg.cooldown().isBlank() ? COL_FAIL : COL_FAINT, false);
        g.pose().popPose();
        // Progression : un petit carré par chapitre.
        int n = Math.min(12, sg.total());
        // Draws at most 12 squares, right-aligned, 3 px wide on a 5 px pitch; square i is lit when
        // i is below the chapter or the saga is done. Example: total 5 with chapter 2 lights the
        // first two and dims the last three.
        for (int i = 0; i < n; i++) {
            int px = listX + listW - 14 - (n - i) * 5;
            g.fill(px, ry + 5, px + 3, ry + 8, i >= sg.chapter() && !sg.done() ? 0xFF3A4150 : COL_SAGA);
        }
    }

    /** Filtres : 5 icônes, le courant souligné d'un filet doré. */
    private void renderFilters(GuiGraphics g, int mx, int my) {
        filterHits.clear();
        Filter[] all = Filter.values();
        // Icons are 20×16 on a 26 px step. The row is 5×26-6 = 124 px wide, so x0 is the column
        // centre minus 62.
        int step = 26, w = 20, h = 16;
        int x0 = listX + listW / 2 - (all.length * step - (step - w)) / 2;
        int y = listY + 37;
        for (int i = 0; i < all.length; i++) {
            Filter f = all[i];
            int x = x0 + i * step;
            boolean sel = f == filter;
            boolean hover = mx >= x && mx < x + w && my >= y && my < y + h;
            int col = sel ? COL_GOLD_BRIGHT : hover ? COL_DIM : COL_FAINT;
            // The selected filter gets a 2 px gold underline one pixel below its icon.
            if (sel) g.fill(x + 3, y + h + 1, x + w - 3, y + h + 3, COL_GOLD);
            filterIcon(g, f, x + w / 2, y + h / 2, col);
            // The hit box covers the whole icon cell and is recorded again every frame.
            filterHits.add(new FilterHit(x, y, w, h, f));
        }
    }

    /** Icônes pixel dessinées en fills. */
    private static void filterIcon(GuiGraphics g, Filter f, int cx, int cy, int col) {
        // Every icon is centred on (cx, cy) and built only from fills.
        switch (f) {
            case ALL -> { // neuf carrés — la grille classique
                // A 3×3 grid of 2×2 squares spaced 4 px apart.
                for (int i = -1; i <= 1; i++) for (int j = -1; j <= 1; j++)
                    g.fill(cx + i * 4 - 1, cy + j * 4 - 1, cx + i * 4 + 1, cy + j * 4 + 1, col);
            }
            case DAILY, WEEKLY, MONTHLY -> { // losange + initiale
                // La couleur de la catégorie s'impose sauf quand le filtre est muet.
                int c = col == COL_FAINT ? col
                        : categoryColor(f == Filter.DAILY ? "daily" : f == Filter.WEEKLY ? "weekly" : "monthly");
                // col equals COL_FAINT only when the filter is neither selected nor hovered; the
                // icon then stays grey, and otherwise it takes its category colour.
                diamond(g, cx, cy, 7, c);
                diamond(g, cx, cy, 5, 0xFF151A24);
                // One letter drawn at 0.55 scale inside the inner diamond; the offsets centre it
                // approximately.
                String l = f == Filter.DAILY ? "J" : f == Filter.WEEKLY ? "H" : "M";
                Font font = Minecraft.getInstance().font;
                g.pose().pushPose();
                g.pose().translate(cx, cy, 0);
                g.pose().scale(0.55F, 0.55F, 1.0F);
                g.drawString(font, l, -font.width(l) / 2 + 1, -4, c, false);
                g.pose().popPose();
            }
            case DONE -> check(g, cx, cy, col);
        }
    }

    // ── Colonne détail ────────────────────────────────────────────────────

    private static String categoryLabel(QuestJournalState.Quest q) {
        // Any category value other than those listed falls through to the secondary label.
        return switch (q.category()) {
            case "main" -> "QUÊTE PRINCIPALE";
            case "daily" -> "QUÊTE JOURNALIÈRE";
            case "weekly" -> "QUÊTE HEBDOMADAIRE";
            case "monthly" -> "QUÊTE MENSUELLE";
            case "once" -> "QUÊTE DE TIER";
            default -> "QUÊTE SECONDAIRE";
        };
    }

    /**
     * Periodic quests have no GPS button and no giver or GPS lines in the info column.
     */
    private static boolean periodic(QuestJournalState.Quest q) {
        return switch (q.category()) {
            case "daily", "weekly", "monthly", "once" -> true;
            default -> false;
        };
    }

    /**
     * Sort key for active quests; any other value, including "once", sorts last.
     */
    private static int categoryOrder(String c) {
        return switch (c) {
            case "main" -> 0;
            case "daily" -> 1;
            case "weekly" -> 2;
            case "monthly" -> 3;
            default -> 4;
        };
    }

    /** Badge de la liste : losange de catégorie, ✓/✗ pour les terminées. */
    private static void questBadge(GuiGraphics g, QuestJournalState.Quest q, int cx, int cy) {
        // A finished quest shows a cross when its status is "failed" and a check otherwise,
        // whatever its category.
        if (!q.active()) {
            if ("failed".equals(q.status())) cross(g, cx, cy, COL_FAIL);
            else check(g, cx, cy, COL_DONE);
            return;
        }
        // The diamonds are drawn from largest to smallest, each overwriting the middle of the
        // previous one, which produces rings.
        if ("main".equals(q.category())) { // losange facetté — principale
            diamond(g, cx, cy, 7, COL_GOLD_BRIGHT);
            diamond(g, cx, cy, 5, 0xFF151A24);
            diamond(g, cx, cy, 4, COL_MAIN);
            diamond(g, cx, cy, 1, COL_GOLD_BRIGHT);
        } else {
            int col = categoryColor(q.category());
            diamond(g, cx, cy, 6, col);
            diamond(g, cx, cy, 5, 0xFF151A24);
            diamond(g, cx, cy, 2, col);
        }
    }

    private static int categoryColor(String c) {
        return switch (c) {
            case "daily" -> COL_DAILY;
            case "weekly" -> COL_WEEKLY;
            case "monthly" -> COL_MONTHLY;
            default -> COL_GOLD;
        };
    }

    private void renderDetail(GuiGraphics g, Font font, int mx, int my, QuestJournalState.Quest q) {
        // Read once per frame; the Suivre lambda captures this value, so a click toggles relative
        // to the state that was drawn.
        boolean tracked = QuestPins.has(q.id());

        // ── Bannière centrée sur une plaque sombre légère ──
        int bx = detX, bw = detW;
        int by = detY + 6;
        // Titre doré à 2× : enroulé à la largeur disponible, deux lignes au plus.
        int maxLineW = Math.round((bw - 28) / TITLE_SCALE);
        // The wrap width is in unscaled font pixels because the title is drawn at 2×: detW 400
        // gives (400-28)/2 = 186.
        List<FormattedCharSequence> titleLines = font.split(
                Component.literal(q.name().toUpperCase(Locale.ROOT)), maxLineW);
        // Keeps only the first two wrapped lines; the rest is dropped.
        if (titleLines.size() > 2) titleLines = titleLines.subList(0, 2);
        List<String> subLines = new ArrayList<>();
        // Builds "Donnée par X   ·   Niveau N". The separator appears only when both parts exist,
        // and the string is empty when the giver is blank and the level is at most 0.
        String giverLine = (q.giver().isBlank() ? "" : "Donnée par " + q.giver())
                + (q.level() > 0 ? (q.giver().isBlank() ? "" : "   ·   ") + "Niveau " + q.level() : "");
        if (!giverLine.isEmpty()) subLines.add(giverLine);
        int lineH = Math.round(10 * TITLE_SCALE); // hauteur d'une ligne à 2×
        // 8 px top padding, 20 px per title line, 10 for the giver line, 10 for the saga line and
        // 8 px bottom. Example: two title lines with a giver and no saga give 8+40+10+8 = 66.
        int bannerH = 8 + titleLines.size() * lineH
                + (subLines.isEmpty() ? 0 : 10)
                + (q.saga() != null ? 10 : 0) + 8;
        Kit.darkPlate(g, bx, by, bw, bannerH, 0.32f);

        int ncx = bx + bw / 2;
        int ty = by + 8;
        for (FormattedCharSequence l : titleLines) {
            g.pose().pushPose();
            // Centres each line by its scaled width: it shifts left by width×2/2 before scaling.
            g.pose().translate(ncx - font.width(l) * TITLE_SCALE / 2f, ty, 0);
            g.pose().scale(TITLE_SCALE, TITLE_SCALE, 1.0F);
            g.drawString(font, l, 0, 0, COL_GOLD_BRIGHT, true);
            g.pose().popPose();
            ty += lineH;
        }
        ty += 2;
        for (String s : subLines) { smallCentered(g, font, s, ncx, ty, COL_DIM); ty += 10; }
        if (q.saga() != null) {
            smallCentered(g, font, "SAGA « " + q.saga().name().toUpperCase(Locale.ROOT)
                    + " »   ·   CHAPITRE " + q.saga().chapter() + " / " + q.saga().total(), ncx, ty, COL_SAGA);
        }
        // When the quest is pinned, a small ribbon overlaps the bottom right of the banner.
        if (tracked) { // statut explicite dans un bandeau translucide
            String rib = "SUIVIE"; int rw = font.width(rib) + 24; int rh = 13;
            int rx = bx + bw - rw + 6, ry = by + bannerH - 9;
            rx = bx + bw - rw - 6; // bord droit rentré
            Kit.nine(g, Kit.PLATE_BRONZE, rx, ry, rw, rh + 2, 0.18f);
            diamond(g, rx + 9, ry + rh / 2 + 1, 3, COL_GOLD_BRIGHT);
            g.drawString(font, rib, rx + 16, ry + 3, 0xFFF3E6CF, true);
        }

        // ── Zone défilable, puis actions en pied ──
        // Deux colonnes quand l'espace le permet : objectifs/histoire/chronique
        // à gauche, récompenses/infos à droite.
        int bottomBar = 30;
        // The scroll area starts 14 px below the banner and ends 6 px above the 30 px action bar.
        int top = by + bannerH + 14;
        int viewH = detY + detH - bottomBar - 6 - top;
        // Two columns appear from a detail width of 380. Column A gets 58% of the width minus the
        // gap: detW 480 gives round(454×0.58) = 263, leaving 480-263-26 = 191 for column B.
        boolean twoCols = detW >= 380;
        int gapCols = 26;
        int colAW = twoCols ? Math.round((detW - gapCols) * 0.58f) : detW;
        int colBX = detX + colAW + gapCols;
        int colBW = detW - colAW - gapCols;
        // The scissor is widened by 8 px on each side so that section dividers, which extend 4 px
        // past x, are not clipped.
        canvas.scissor(g, detX - 8, top, detX + detW + 8, top + viewH);
        detViewTop = top;
        detViewBottom = top + viewH;
        // Both columns start from the same scrolled y, so they scroll together.
        int y0 = top + 6 - detailScroll;
        int ya = y0;
        // Objectives appear only for active quests. In one column the rewards follow them; in two
        // columns the rewards and the info move to column B.
        if (q.active()) ya = objectives(g, font, q, detX, ya, colAW);
        if (!twoCols && !q.rewards().isEmpty()) ya = rewards(g, font, q, detX, ya, colAW);
        ya = story(g, font, q, detX, ya, colAW);
        if (!q.history().isEmpty()) ya = chronicle(g, font, q, detX, ya, colAW);
        int yb = y0;
        if (twoCols) {
            g.fill(colBX - gapCols / 2, top + 4, colBX - gapCols / 2 + 1, top + viewH - 4, 0x30F5BF7A);
            if (!q.rewards().isEmpty()) yb = rewards(g, font, q, colBX, yb, colBW);
            yb = info(g, font, q, colBX, yb, colBW);
        }
        // Uses the taller column plus 8 px, measured from y0, so the value does not depend on the
        // scroll.
        detailContentH = Math.max(ya, yb) - y0 + 8;
        g.disableScissor();
        // Clamps to [0, contentH - viewH] using the height measured in this frame.
        detailScroll = Math.max(0, Math.min(detailScroll, Math.max(0, detailContentH - viewH)));
        scrollbar(g, detX + detW + 4, top, viewH, detailContentH, detailScroll);

        // ── Actions en pied ──
        int barY = detY + detH - bottomBar;
        int barX0 = listX + listW + 1;
        int barX1 = detX + detW + (detX - barX0);
        // The divider spans the detail width plus 6 px on each side.
        g.fill(detX - 6, barY, detX + detW + 6, barY + 1, DIVIDER);
        // Centres the 18 px buttons in the 30 px bar: (30-18)/2 + 1 = 7.
        int by2 = barY + (bottomBar - 18) / 2 + 1;
        if (q.active()) {
            // Boutons alignés à droite, posés de droite à gauche.
            int rx = detX + detW;
            // Buttons are placed right to left from the detail's right edge, each call returning
            // the new left edge. The GPS lambda sends null to switch routing off, or this quest's
            // id to route to it.
            boolean gpsOn = q.id().equals(QuestJournalState.gpsId());
            if (!periodic(q)) {
                rx = buttonRightAligned(g, font, mx, my, rx, by2, gpsOn ? "Couper le GPS" : "Itinéraire GPS",
                        () -> send("gps.toggle", gpsOn ? null : q.id()), false);
            }
            buttonRightAligned(g, font, mx, my, rx - 6, by2, tracked ? "Ne plus suivre" : "Suivre",
                    () -> {
                        // Unpinning removes the quest locally. Only when it was the server's
                        // tracked quest is the server told to track the last entry of
                        // QuestPins.all(), or null when no pins remain. Pinning adds the quest
                        // locally and also makes it the tracked quest.
                        if (tracked) {
                            QuestPins.remove(q.id());
                            // Suivi retiré : on repointe une quête suivie restante
                            // (sinon plus rien n'est suivi).
                            if (q.id().equals(QuestJournalState.trackedId())) {
                                List<String> rest = QuestPins.all();
                                send("quest.track", rest.isEmpty() ? null : rest.get(rest.size() - 1));
                            }
                        } else { QuestPins.add(q.id()); send("quest.track", q.id()); }
                    }, false);
            // The abandon button is left-aligned and drawn in the danger style; its label changes
            // once the abandon is armed.
            if (q.canAbandon()) {
                button(g, font, mx, my, detX, by2,
                        confirmAbandon ? "Confirmer l'abandon" : "Abandonner", () -> {
                            // The first click only arms the abandon; the following frames draw the
                            // confirmation label until a second click sends.
                            if (!confirmAbandon) { confirmAbandon = true; return; }
                            confirmAbandon = false; send("quest.abandon", q.id());
                        }, true);
            }
        } else {
            // Finished quests have no actions; the bar shows only their outcome.
            boolean failed = "failed".equals(q.status());
            smallCentered(g, font, failed ? "QUÊTE ÉCHOUÉE" : "QUÊTE ACCOMPLIE",
                    detX + detW / 2, by2 + 6, failed ? COL_FAIL : COL_DONE);
        }
    }

    // ── Sections du détail ────────────────────────────────────────────────

    private int objectives(GuiGraphics g, Font font, QuestJournalState.Quest q, int x, int y, int inner) {
        // Returns the y that follows its closing divider.
        heading(g, font, "OBJECTIFS", x, y, inner);
        // Libellé d'étape compact, tronqué (échelle 3/4), aligné à droite du titre.
        String stage = q.stage().title();
        if (!stage.isBlank()) {
            // The stage label is truncated to inner minus 80 screen pixels, converted for the 0.75
            // scale: inner 263 gives 183/0.75 = 244 font pixels.
            String st = font.plainSubstrByWidth(stage, Math.round((inner - 80) / 0.75f));
            // Right-aligned to the section edge using its scaled width.
            small(g, font, st, x + inner - Math.round(font.width(st) * 0.75f), y - 1, COL_DIM);
        }
        y += 20;
        for (QuestJournalState.Objective o : q.objectives()) {
            int col = o.done() ? COL_DONE : COL_TEXT;
            diamond(g, x + 3, y + 4, 3, o.done() ? COL_DONE : COL_BODY);
            if (!o.done()) diamond(g, x + 3, y + 4, 2, 0xFF151A24);
            // Wraps 60 px short of the full width to leave room for the counter on the first line.
            List<FormattedCharSequence> lines = font.split(Component.literal(o.label()), inner - 60);
            for (int i = 0; i < lines.size(); i++) {
                g.drawString(font, lines.get(i), x + 12, y, col, false);
                // The counter appears only when max is above 1, and cur is shown capped at max:
                // cur 12 with max 10 reads "10 / 10".
                if (i == 0 && o.max() > 1) {
                    String prog = Math.min(o.cur(), o.max()) + " / " + o.max();
                    g.drawString(font, prog, x + inner - font.width(prog), y, col, false);
                }
                y += 10;
            }
            if (o.max() > 1) {
                int bw = inner - 12;
                g.fill(x + 12, y, x + 12 + bw, y + 3, 0xFF1C2230);
                // The fill ratio is capped at 1, and max is above 1 here, so there is no division
                // by zero. Example: cur 3, max 8 and inner 263 give bw 251 and round(251×0.375) =
                // 94 px filled.
                g.fill(x + 12, y, x + 12 + Math.round(bw * Math.min(1f, (float) o.cur() / o.max())), y + 3,
                        o.done() ? COL_DONE : COL_GOLD);
                y += 6;
            }
            // Each objective block is followed by a 4 px gap.
            y += 4;
        }
        return divider(g, x, y, inner);
    }

    private int rewards(GuiGraphics g, Font font, QuestJournalState.Quest q, int x, int y, int inner) {
        heading(g, font, "RÉCOMPENSES", x, y, inner);
        y += 21;
        // At least one cell per row even when inner is narrower than a cell: inner 191 gives 3 per
        // row, and inner 40 gives 1.
        int perRow = Math.max(1, inner / REWARD_CELL_W);
        int i = 0, rowMaxH = 0;
        for (QuestJournalState.Reward r : q.rewards()) {
            int col = i % perRow;
            // A new row starts below the tallest cell of the previous row, since label lines can
            // make cells uneven.
            if (col == 0 && i > 0) { y += rowMaxH; rowMaxH = 0; }
            int cx = x + col * REWARD_CELL_W;
            int sx = cx + (REWARD_CELL_W - REWARD_SLOT) / 2;
            CustomButton.slot(g, sx, y, REWARD_SLOT, REWARD_SLOT, false);
            ItemStack icon = icon(r);
            g.pose().pushPose();
            g.pose().translate(sx + 4, y + 4, 0);
            g.pose().scale(1.5F, 1.5F, 1.0F);
            g.renderItem(icon, 0, 0);
            // The count overlay appears only on registry items with an amount above 1.
            if (r.amount() > 1 && !r.item().isBlank()) {
                g.renderItemDecorations(font, icon, 0, 0, String.valueOf(r.amount()));
            }
            g.pose().popPose();
            // Only rewards with an item id get a tooltip box, recorded in unscaled slot
            // coordinates.
            if (!r.item().isBlank()) itemHits.add(new ItemHit(sx, y, REWARD_SLOT, icon));
            // Mini-label sous le slot : nom de l'item (ou libellé serveur).
            Component name = !r.item().isBlank() && !icon.isEmpty()
                    ? icon.getHoverName() : Component.literal(r.label());
            // The name is the stack's hover name when an item id is set and the icon is not empty,
            // otherwise the server label. It wraps at round(45×1.5) = 68 font pixels, about 54
            // screen pixels at 0.8 scale.
            List<FormattedCharSequence> lbl = font.split(name, Math.round((REWARD_CELL_W - 13) * 1.5f));
            int ly = y + REWARD_SLOT + 3;
            // At most two label lines, 8 px apart, each centred by 0.4 × its width, which is half
            // of the 0.8 scale.
            for (int k = 0; k < Math.min(2, lbl.size()); k++) {
                g.pose().pushPose();
                g.pose().translate(cx + REWARD_CELL_W / 2f - font.width(lbl.get(k)) * 0.4f, ly, 0);
                g.pose().scale(0.8F, 0.8F, 1.0F);
                g.drawString(font, lbl.get(k), 0, 0, COL_BODY, false);
                g.pose().popPose();
                ly += 8;
            }
            // Cell height is 32 + 3 + 8 per line + 4, so a two-line label gives 55.
            rowMaxH = Math.max(rowMaxH, ly - y + 4);
            i++;
        }
        // Draws the closing divider below the last row of cells.
        return divider(g, x, y + rowMaxH, inner);
    }

    /**
     * When there is neither a summary nor a stage description, y comes back unchanged, with no
     * heading and no divider.
     */
    private int story(GuiGraphics g, Font font, QuestJournalState.Quest q, int x, int y, int inner) {
        boolean wrote = false;
        if (!q.summary().isBlank()) {
            heading(g, font, "HISTOIRE", x, y, inner);
            y += 20;
            for (FormattedCharSequence l : font.split(Component.literal(q.summary()), inner)) {
                g.drawString(font, l, x, y, COL_BODY, false);
                y += 11;
            }
            wrote = true;
        }
        // The stage description is shown only for active quests, dimmer and with 10 px lines
        // instead of 11.
        if (q.active() && !q.stage().description().isBlank()) {
            if (wrote) y += 5;
            for (FormattedCharSequence l : font.split(Component.literal(q.stage().description()), inner)) {
                g.drawString(font, l, x, y, COL_DIM, false);
                y += 10;
            }
            wrote = true;
        }
        return wrote ? divider(g, x, y + 2, inner) : y;
    }

    /**
     * Each past stage gets a bullet, a title truncated to one line and a wrapped description. No
     * divider follows, because this is the last section of column A.
     */
    private int chronicle(GuiGraphics g, Font font, QuestJournalState.Quest q, int x, int y, int inner) {
        heading(g, font, "CHRONIQUE", x, y, inner);
        y += 20;
        for (QuestJournalState.Stage h : q.history()) {
            diamond(g, x + 3, y + 4, 2, COL_FAINT);
            g.drawString(font, font.plainSubstrByWidth(h.title(), inner - 10), x + 10, y, COL_DIM, false);
            y += 10;
            for (FormattedCharSequence l : font.split(Component.literal(h.description()), inner - 10)) {
                g.drawString(font, l, x + 10, y, COL_FAINT, false);
                y += 10;
            }
            y += 3;
        }
        return y;
    }

    /**
     * The giver and GPS lines are hidden for periodic quests, and the Suivi and GPS lines appear
     * only for active quests.
     */
    private int info(GuiGraphics g, Font font, QuestJournalState.Quest q, int x, int y, int inner) {
        heading(g, font, "INFORMATIONS", x, y, inner);
        y += 20;
        if (!periodic(q)) y = infoLine(g, font, "Donnée par", q.giver().isBlank() ? "—" : q.giver(), x, y, inner);
        if (q.level() > 0) y = infoLine(g, font, "Niveau conseillé", String.valueOf(q.level()), x, y, inner);
        if (q.saga() != null) {
            y = infoLine(g, font, "Saga", q.saga().name() + "  (" + q.saga().chapter() + "/" + q.saga().total() + ")",
                    x, y, inner);
        }
        String status = q.active() ? "En cours"
                : "failed".equals(q.status()) ? "Échouée" : "Terminée";
        y = infoLine(g, font, "Statut", status, x, y, inner);
        if (q.active()) {
            boolean tracked = QuestPins.has(q.id());
            boolean gps = q.id().equals(QuestJournalState.gpsId());
            y = infoLine(g, font, "Suivi", tracked ? "Oui" : "Non", x, y, inner);
            if (!periodic(q)) y = infoLine(g, font, "GPS", gps ? "Activé" : "Coupé", x, y, inner);
        }
        return y;
    }

    /** Ligne « clé … valeur » soulignée d'un filet. */
    private int infoLine(GuiGraphics g, Font font, String k, String v, int x, int y, int inner) {
        g.drawString(font, k, x, y, COL_DIM, false);
        // The value gets the width left after the key plus 10 px, but never less than 20, and is
        // right-aligned.
        String vv = font.plainSubstrByWidth(v, Math.max(20, inner - font.width(k) - 10));
        g.drawString(font, vv, x + inner - font.width(vv), y, COL_TEXT, false);
        // Filet sous la ligne.
        g.fill(x, y + 11, x + inner, y + 12, 0x18FFFFFF);
        // Each info line takes 15 px: 11 px of text, a 1 px rule and a 3 px gap.
        return y + 15;
    }

    /** Filet doré fin entre deux sections. */
    private int divider(GuiGraphics g, int x, int y, int inner) {
        // The line sits 3 px below y, and the next section starts 9 px below it, so 12 px after
        // the input y.
        y += 3;
        g.fill(x - 4, y, x + inner + 4, y + 1, DIVIDER);
        return y + 9;
    }

    // ── Primitives ────────────────────────────────────────────────────────

    /** Titre de section via le kit, décalé de 4 px vers le bas. */
    private static void heading(GuiGraphics g, Font font, String s, int x, int y, int w) {
        KitPage.heading(g, font, s, x, y + 4, w);
    }

    /** Bouton dont le bord droit est en {@code right} ; retourne son bord gauche. */
    private int buttonRightAligned(GuiGraphics g, Font font, int mx, int my, int right, int y, String label,
                                   Runnable action, boolean danger) {
        // Must use the same width formula as button, 12 px of padding per side, so that the right
        // edge lands on the given coordinate.
        int w = font.width(label) + 24;
        button(g, font, mx, my, right - w, y, label, action, danger);
        return right - w;
    }

    /** Retourne la coordonnée droite du bouton dessiné/enregistré. */
    private int button(GuiGraphics g, Font font, int mx, int my, int x, int y, String label,
                       Runnable action, boolean danger) {
        int w = font.width(label) + 24;
        int h = 18;
        // Hover uses the same rectangle that is recorded for clicks.
        boolean hover = mx >= x && mx < x + w && my >= y && my < y + h;
        // danger selects style 2, and 0 otherwise.
        KitGui.button(g, font, x, y, w, h, label, danger ? 2 : 0, hover, false);
        // Buttons are registered in drawing order, and mouseClicked runs the first one that
        // matches.
        buttons.add(new Button(x, y, w, h, action));
        return x + w;
    }

    /**
     * The body carries a "quest" property only when questId is not null; otherwise an empty object
     * is sent, which the GPS and tracking actions use to switch off.
     */
    private static void send(String channel, String questId) {
        JsonObject o = new JsonObject();
        if (questId != null) o.addProperty("quest", questId);
        StoryClient.send(channel, o);
    }

    /** Micro-texte à l'échelle 3/4. */
    private static void small(GuiGraphics g, Font font, String s, int x, int y, int col) {
        g.pose().pushPose();
        g.pose().translate(x, y, 0);
        g.pose().scale(0.75F, 0.75F, 1.0F);
        g.drawString(font, s, 0, 0, col, false);
        g.pose().popPose();
    }

    private static void smallCentered(GuiGraphics g, Font font, String s, int cx, int y, int col) {
        // Centres on cx using half of the width at 0.75 scale.
        small(g, font, s, cx - Math.round(font.width(s) * 0.75f / 2), y, col);
    }

    private static void scrollbar(GuiGraphics g, int x, int y, int viewH, int contentH, int scroll) {
        // Not drawn when the content fits in the view.
        if (contentH <= viewH) return;
        g.fill(x, y, x + 2, y + viewH, 0x30FFFFFF);
        // The thumb is proportional to the view over the content, with a minimum of 14: viewH 150
        // and contentH 300 give 75.
        int barH = Math.max(14, viewH * viewH / contentH);
        // The position follows scroll over the maximum scroll, and Math.max guards the division.
        // Scroll 60 of a maximum of 150 with a 75 px thumb gives y + round(75×0.4) = y + 30.
        int barY = y + Math.round((viewH - barH) * ((float) scroll / Math.max(1, contentH - viewH)));
        g.fill(x, barY, x + 2, barY + barH, COL_GOLD);
    }

    /** Losange plein en fills. */
    private static void diamond(GuiGraphics g, int cx, int cy, int r, int col) {
        // The row at dy has a half-width of r-|dy|, so the shape is 2r+1 rows tall: r = 2 gives
        // rows 1, 3, 5, 3 and 1 px wide.
        for (int dy = -r; dy <= r; dy++) {
            int w = r - Math.abs(dy);
            g.fill(cx - w, cy + dy, cx + w + 1, cy + dy + 1, col);
        }
    }

    private static void star(GuiGraphics g, int cx, int cy) {
        // An 11×11 plus sign with a radius-2 diamond on its centre.
        g.fill(cx - 5, cy, cx + 6, cy + 1, COL_GOLD_BRIGHT); // -
        g.fill(cx, cy - 5, cx + 1, cy + 6, COL_GOLD_BRIGHT); // |
        diamond(g, cx, cy, 2, COL_GOLD_BRIGHT);
    }

    private static void check(GuiGraphics g, int cx, int cy, int col) {
        // A short stroke of three 2×2 steps going down-right, then a long stroke of six steps
        // going up-right from near its end.
        for (int i = 0; i < 3; i++) g.fill(cx - 4 + i, cy + i - 1, cx - 2 + i, cy + i + 1, col);
        for (int i = 0; i < 6; i++) g.fill(cx - 1 + i, cy + 1 - i, cx + 1 + i, cy + 3 - i, col);
    }

    private static void cross(GuiGraphics g, int cx, int cy, int col) {
        // Two crossing diagonals, 2 px thick and 7 steps each.
        for (int i = -3; i <= 3; i++) {
            g.fill(cx + i, cy + i, cx + i + 2, cy + i + 1, col);
            g.fill(cx + i, cy - i, cx + i + 2, cy - i + 1, col);
        }
    }

    /** Résout l'icône réelle d'une récompense, sinon une icône d'après son libellé. */
    private static ItemStack icon(QuestJournalState.Reward r) {
        // The item id is used only when it parses and exists in the item registry; the amount is
        // clamped to 1..64 for the stack.
        if (!r.item().isBlank()) {
            ResourceLocation rl = ResourceLocation.tryParse(r.item());
            if (rl != null && BuiltInRegistries.ITEM.containsKey(rl)) {
                return new ItemStack(BuiltInRegistries.ITEM.get(rl),
                        Math.max(1, Math.min(64, r.amount())));
            }
        }
        // Otherwise the icon is picked by keywords in the lower-cased label, with paper as the
        // default.
        String l = r.label().toLowerCase(Locale.ROOT);
        if (l.contains("xp") || l.contains("expérience")) return new ItemStack(Items.EXPERIENCE_BOTTLE);
        if (l.contains("coin") || l.contains("pièce")) return new ItemStack(Items.GOLD_NUGGET);
        return new ItemStack(Items.PAPER);
    }

    // ── Interactions & tooltips ───────────────────────────────────────────

    public boolean mouseClicked(int mx, int my) {
        // Priority is buttons, then filters, then list rows; the first match consumes the click.
        for (Button b : buttons) {
            if (mx >= b.x() && mx < b.x() + b.w() && my >= b.y() && my < b.y() + b.h()) {
                b.action().run();
                return true;
            }
        }
        for (FilterHit f : filterHits) {
            if (mx >= f.x() && mx < f.x() + f.w() && my >= f.y() && my < f.y() + f.h()) {
                // Clicking the current filter changes nothing, but still consumes the click.
                if (filter != f.filter()) {
                    filter = f.filter();
                    listScroll = 0;
                    FoxSounds.play("ui.dialogue_choice");
                }
                return true;
            }
        }
        // Row hits require the cursor inside the list column and below listTop; header and saga
        // rows are skipped.
        if (mx >= listX && mx < listX + listW && my >= listTop && my < listTop + (listH - 64 - 14)) {
            for (Row r : rows) {
                if (r.quest() == null) continue;
                int ry = listTop + r.y() - listScroll;
                if (my >= ry && my < ry + ROW_H) {
                    // Selecting a quest also resets the detail scroll and disarms the abandon.
                    selectedId = r.quest().id();
                    detailScroll = 0;
                    confirmAbandon = false;
                    return true;
                }
            }
        }
        return false;
    }

    public boolean mouseScrolled(double mx, double my, double delta) {
        // Each wheel unit moves 18 px, and a positive delta scrolls up; the cast truncates, so a
        // delta of 0.5 moves 9 px. Only the lower bound applies here, and the next render clamps
        // the upper one.
        if (mx >= listX && mx < listX + listW && my >= listY && my < listY + listH) {
            listScroll = Math.max(0, listScroll - (int) (delta * 18));
            return true;
        }
        // The detail rectangle includes the action bar, so scrolling over the bar also scrolls the
        // detail.
        if (mx >= detX && mx < detX + detW && my >= detY && my < detY + detH) {
            detailScroll = Math.max(0, detailScroll - (int) (delta * 18));
            return true;
        }
        return false;
    }

    /** Tooltips des items de récompense / filtres (ancres virtuelles). */
    public void renderTooltip(GuiGraphics g, Font font, int mx, int my, int realMx, int realMy) {
        // mx and my are in the layout space of the hit boxes, while realMx and realMy position the
        // tooltip; rewards take precedence over filters.
        for (ItemHit h : itemHits) {
            if (mx >= h.x() && mx < h.x() + h.size() && my >= h.y() && my < h.y() + h.size()
                    && my >= detViewTop && my < detViewBottom) {
                g.renderTooltip(font, h.stack(), realMx, realMy);
                return;
            }
        }
        for (FilterHit f : filterHits) {
            if (mx >= f.x() && mx < f.x() + f.w() && my >= f.y() && my < f.y() + f.h()) {
                g.renderTooltip(font, Component.literal(f.filter().label), realMx, realMy);
                return;
            }
        }
    }
}
