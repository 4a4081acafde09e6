/*
 * Draws a jobs screen in three columns: a scrollable list of the client's skills, a centre panel
 * for the selected skill, and a right column. The right column shows the skill's level tiers or,
 * when talents apply, a 30-level grid of permanent talent choices. Each call to render rebuilds
 * the click and tooltip hit lists and records the scroll viewport bounds. mouseClicked,
 * renderTooltip and mouseScrolled only act on what the last frame drew, so render must run before
 * them. Both right-column views share one scroll position, its maximum and the one-shot
 * auto-scroll flag.
 */
package com.dornetor.mod.client.screen.tab;

import com.dornetor.mod.client.KeyBindings;
import com.dornetor.mod.client.kit.KitPage;
import com.dornetor.mod.client.screen.ui.UICanvas;
import com.dornetor.mod.client.screen.widget.CustomButton;
import com.dornetor.mod.client.screen.widget.PageStyle;
import com.dornetor.mod.client.skills.SkillsClientState;
import com.dornetor.mod.client.skills.TalentsClient;
import com.dornetor.mod.talent.TalentCatalog;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;

/**
 * Onglet « Métiers » : liste des métiers à gauche, podium du métier
 * sélectionné au centre, colonne de droite avec les paliers ou, pour les
 * métiers suivis par le module de talents, les choix de talents.
 */
public class JobsTabRenderer {

    /**
     * Height of one list row; each row advances by ROW_H + 4, and the same value sizes the list's
     * scroll range.
     */
    private static final int ROW_H = 30;

    /**
     * Id of the selected skill; null until the first render with data, which falls back to the
     * first skill.
     */
    private String selected;
    /**
     * Scroll offset of the right column, shared by the tiers and talents views and clamped to
     * passiveMax after each render.
     */
    private double passiveScroll;
    /**
     * When true, the next right-column render jumps the scroll to its anchor row once and then
     * clears the flag; selecting a skill or switching view sets it again.
     */
    private boolean autoScroll = true;
    /**
     * Largest scroll offset of the right column from the last render; 0 when the content fits.
     */
    private int passiveMax;
    /**
     * Right-column viewport recorded during render so mouseScrolled can test the wheel position
     * against it.
     */
    private int pX, pY, pW, pH;
    /**
     * Scroll offset of the skill list, clamped to listMax.
     */
    private double listScroll;
    private int listMax;
    /**
     * List viewport recorded during render for mouseScrolled.
     */
    private int lX, lY, lW, lH;
    /**
     * Clickable rectangles from the last frame, cleared at the start of each render.
     */
    private final List<Hit> hits = new ArrayList<>();
    private record ItemHit(int x, int y, ItemStack stack) {}
    /**
     * Item icons drawn in the last frame, used by renderTooltip.
     */
    private final List<ItemHit> itemHits = new ArrayList<>();
    /** Choix en 2 temps sur un talent : 1er clic = « confirmer ? », 2e = pose. */
    private String pendingKey; // job|level|pick
    /**
     * Time in milliseconds when pendingKey was armed; the key lapses after 4000 ms.
     */
    private long pendingAt;

    /** Vue de la colonne de droite : talents (défaut) ou paliers. */
    private boolean talentsView = true;

    /**
     * Renders the whole tab and rebuilds the hit lists. With no skills it shows only a centred
     * placeholder and registers no hits, so clicks and tooltips do nothing until data arrives.
     */
    public void render(GuiGraphics g, int mx, int my,
                       int x0, int w, int y0, int h, UICanvas canvas) {
        Font font = Minecraft.getInstance().font;
        hits.clear();
        itemHits.clear();
        PageStyle.backdrop(g, x0, y0, w, h);
        List<SkillsClientState.Skill> skills = SkillsClientState.all();
        if (skills.isEmpty()) {
            PageStyle.titleCentered(g, font, "MÉTIERS", x0 + w / 2, y0 + h / 2 - 20, 1.6F, 0xFFFFD98A, true);
            PageStyle.smallCentered(g, font, "Tes métiers s'afficheront ici une fois connecté à un serveur Elvania.",
                    x0 + w / 2, y0 + h / 2 + 4, 0xFFA0A8B8);
            return;
        }
        // A null selection is looked up as an empty id. A missed lookup, such as a selected job
        // that is no longer present, falls back to the first skill and stores its id.
        SkillsClientState.Skill sel = SkillsClientState.get(selected == null ? "" : selected);
        if (sel == null) { sel = skills.get(0); selected = sel.id; }

        int M = 8;
        // Side columns take 27 % of the width, clamped to 170..250: w = 800 gives 216, w = 500
        // gives 170, w = 1000 gives 250.
        int detW = Math.max(170, Math.min(250, Math.round(w * 0.27F)));
        int listW = detW;
        int detX = x0 + w - detW - M;

        // --- 3 colonnes-registre ---
        KitPage.column(g, font, x0 + M, y0, listW, h - M, "MÉTIERS");
        // The talents view is offered only when the talent module is enabled and the catalog
        // tracks this job; otherwise the tiers fill the whole column with no toggle.
        boolean tal = TalentsClient.enabled()
                && TalentCatalog.tracks(sel.id);
        KitPage.column(g, font, detX, y0, detW, h - M,
                tal && talentsView ? "TALENTS" : "PALIERS");

        renderList(g, font, mx, my, skills, x0 + M, y0, listW, h - M, canvas);
        // The centre panel takes whatever width remains between the list and the right column.
        renderCenter(g, font, sel, x0 + M + listW, y0, detX - (x0 + M + listW), h - M);
        if (tal) {
            talentToggle(g, font, mx, my, sel, detX, y0, detW);
            // With the toggle shown, content starts 18 px lower to leave room for the toggle row.
            if (talentsView) renderTalents(g, font, mx, my, sel, detX, y0 + 18, detW, h - M - 18, canvas);
            else renderPassives(g, font, sel, detX, y0 + 18, detW, h - M - 18, canvas);
        } else {
            renderPassives(g, font, sel, detX, y0, detW, h - M, canvas);
        }
    }

    /** Sélecteur PALIERS | TALENTS en tête de la colonne de droite. */
    private void talentToggle(GuiGraphics g, Font font, int mx, int my,
                              SkillsClientState.Skill s, int x, int y, int w) {
        // Two buttons split the row at its midpoint with a 2 px gap on each side; the row is 14 px
        // tall and sits 34 px below the column top.
        int top = y + 34, bx0 = x + 14, bx1 = x + w - 14, mid = (bx0 + bx1) / 2;
        // Counts the reached levels still unpicked, which is shown on the TALENTS label as a
        // reminder.
        int open = TalentCatalog.unspent(
                TalentsClient.picks(s.id), s.level);
        String[] labels = { "PALIERS", open > 0 ? "TALENTS (" + open + ")" : "TALENTS" };
        for (int i = 0; i < 2; i++) {
            int a = i == 0 ? bx0 : mid + 2, b = i == 0 ? mid - 2 : bx1;
            // Button 0 (tiers) is lit when talentsView is false and button 1 (talents) when it is
            // true.
            boolean on = (i == 1) == talentsView;
            boolean hover = mx >= a && mx < b && my >= top && my < top + 14;
            g.fill(a, top, b, top + 14, on ? 0x50F5BF7A : hover ? 0x28FFFFFF : 0x30000000);
            g.renderOutline(a, top, b - a, 14, on ? 0xC0F5BF7A : 0x50F5BF7A);
            int col = on ? 0xFFFFD98A : (i == 1 && open > 0) ? 0xFFF5BF7A : 0xFFA0A8B8;
            PageStyle.smallCentered(g, font, labels[i], (a + b) / 2, top + 4, col);
            // The index is copied into a final local so the lambda can capture it.
            boolean toTalents = i == 1;
            // Switching view resets the shared scroll and re-arms auto-scroll, so the new view
            // jumps to its own anchor.
            hits.add(new Hit(a, top, b - a, 14, () -> {
                    talentsView = toTalents; passiveScroll = 0; autoScroll = true; }));
        }
    }

    /** Résumé d'effet d'un code de statistique. */
    private static String shortEffect(String job, char c) {
        // Maps a stat code to its one-line effect; the 'V' text depends on the job, and unknown
        // codes give an empty line.
        return switch (c) {
            case 'D' -> "-2 % usure";
            case 'R' -> "+1,5 % rendement";
            case 'V' -> job.equals("farming") ? "+2 % pousse" : "+2 % vitesse";
            default  -> "";
        };
    }

    /** Colonne des talents : résumé des bonus cumulés, puis les 30 paliers —
     *  majeurs en pleine largeur (1 parmi 2), ordinaires en paires de cases. */
    private void renderTalents(GuiGraphics g, Font font, int mx, int my,
                               SkillsClientState.Skill s, int x, int y, int w, int h, UICanvas canvas) {
        // Records the viewport for wheel handling. This also updates the bounds that ordinaryRow
        // and majorRow use to clip hover and hit areas.
        int top = y + 34, bottom = KitPage.columnBottom(y, h);
        pX = x; pY = top; pW = w; pH = bottom - top;
        String job = s.id;
        String picks = TalentsClient.picks(job);
        int lvl = s.level;
        long now = System.currentTimeMillis();
        // Drops a pending confirmation older than 4 s, so the blinking "Confirmer ?" state clears
        // even without a second click.
        if (pendingKey != null && now - pendingAt > 4000) pendingKey = null;

        canvas.scissor(g, x, top, x + w, bottom);
        // Content starts 40 px below y and moves up by the scroll offset; the scissor clips
        // whatever leaves the viewport.
        int py = y + 40 - (int) passiveScroll;
        // bonus cumulés (défilent avec les cases)
        int v = TalentCatalog.count(picks, lvl, 'V');
        int r = TalentCatalog.count(picks, lvl, 'R');
        int d = TalentCatalog.count(picks, lvl, 'D');
        String sum = (job.equals("farming") ? "Pousse +" : "Vitesse +") + (2 * v) + " %"
                + "  ·  Rendement " + fmtPct(1.5f * r) + "  ·  Usure -" + (2 * d) + " %";
        PageStyle.smallCentered(g, font, sum, x + w / 2, py, 0xFFC9CFDA);
        int open = TalentCatalog.unspent(picks, lvl);
        // The key name is upper-cased with Locale.ROOT so the result does not depend on the user's
        // locale rules.
        String key = KeyBindings.JOB_SKILL
                .getTranslatedKeyMessage().getString().toUpperCase(java.util.Locale.ROOT);
        PageStyle.smallCentered(g, font, open > 0
                        ? open + " choix à faire (définitifs)" : "Choix définitifs",
                x + w / 2, py + 10, open > 0 ? 0xFFF5BF7A : 0xFF5C6370);
        PageStyle.smallCentered(g, font, "Compétences : touche " + key + " (outil en main)",
                x + w / 2, py + 20, 0xFF5C6370);
        // The three summary lines take 34 px before the first level row.
        py += 34;

        // Content-relative offset of the row to scroll to; -1 until one is found.
        int anchor = -1;
        for (int l = 1; l <= 30; l++) {
            boolean reached = lvl >= l;
            // picks holds one character per level, with '.' meaning not yet chosen; it must have
            // at least 30 characters or charAt throws.
            char c = picks.charAt(l - 1);
            boolean isOpen = reached && c == '.';
            // The anchor is the first row that is either open or at the current level, clamped to
            // 1..30. For level 0 with nothing to pick, that is level 1. Adding the scroll back
            // makes the offset independent of the current scroll.
            if (anchor < 0 && (isOpen || l == Math.max(1, Math.min(30, lvl)))) {
                anchor = py + (int) passiveScroll - (y + 40);
            }
            boolean major = TalentCatalog.major(l);
            // Major rows grow with their wrapped descriptions, while ordinary rows always take 26
            // px.
            int rowH = major
                    ? majorRow(g, font, mx, my, s, x, py, w, l, c, reached, top, bottom)
                    : ordinaryRow(g, font, mx, my, s, x, py, w, l, c, reached, top, bottom);
            // rail vertical entre les paliers, au centre de la lozange
            if (l < 30) {
                // The rail segment under a level is tinted once that level has a pick.
                g.fill(x + 19, py + 16, x + 20, py + rowH,
                        reached && c != '.' ? 0x90F5BF7A : 0x402A3040);
            }
            py += rowH;
        }
        g.disableScissor();

        // Total content height, rebuilt from the final py by undoing the scroll and the start
        // offset.
        int content = py + (int) passiveScroll - (y + 40);
        // The 10 px pad lets the last row scroll fully clear of the bottom edge.
        passiveMax = Math.max(0, content - (bottom - top) + 10);
        // Runs after drawing, so the jump shows from the next frame on. Subtracting 20 keeps a
        // little of the row above the anchor in view.
        if (autoScroll && anchor >= 0) {
            passiveScroll = Math.max(0, anchor - 20);
            autoScroll = false;
        }
        passiveScroll = Math.min(passiveScroll, passiveMax);
        if (passiveMax > 0) {
            int trackH = bottom - top;
            // The thumb is proportional to the visible share, with a minimum of 14 px: a 200 px
            // track with passiveMax 300 gives 200*200/500 = 80 px.
            int thumb = Math.max(14, trackH * trackH / (trackH + passiveMax));
            // The thumb travels the free track length in proportion to scroll/passiveMax;
            // passiveMax > 0 here, so the division is defined.
            int ty0 = top + (int) ((trackH - thumb) * (passiveScroll / passiveMax));
            g.fill(x + w - 4, top, x + w - 2, bottom, 0x40000000);
            g.fill(x + w - 4, ty0, x + w - 2, ty0 + thumb, 0xC0F5BF7A);
        }
    }

    private static String fmtPct(float v) {
        // Whole values print without decimals, others with one decimal in French format: 3.0 gives
        // "3 %" and 4.5 gives "4,5 %".
        return (v == Math.floor(v) ? String.valueOf((int) v)
                : String.format(java.util.Locale.FRANCE, "%.1f", v)) + " %";
    }

    /** Lozange de niveau du palier, couleur selon l'état : choisi / libre / autre. */
    private void levelBadge(GuiGraphics g, Font font, SkillsClientState.Skill s, int x, int py,
                            int l, boolean reached, char c) {
        // The diamond is tinted with the skill colour when the level has a pick, the accent colour
        // when it is reached but still open, and grey when it is not reached.
        boolean open = reached && c == '.';
        int badge = reached && c != '.' ? s.argb()
                : open ? 0xFFF5BF7A : 0xFF3A4150;
        // Three stacked diamonds (outer rim, tinted ring, dark core) with the level number drawn
        // at 0.62 scale on top.
        PageStyle.diamond(g, x + 19, py + 8, 9, 0xFF06090F);
        PageStyle.diamond(g, x + 19, py + 8, 8, badge);
        PageStyle.diamond(g, x + 19, py + 8, 6, 0xFF151B28);
        centeredNumber(g, font, String.valueOf(l), x + 19.5f, py + 8.5f, 0.62f,
                reached ? 0xFFFFD98A : 0xFFA0A8B8);
    }

    /** 1er clic = confirmation demandée, 2e clic (même case, <= 4 s) = pose. */
    private void clickChoice(String job, int l, char pick) {
        // The key includes the choice, so clicking the other option of the same level arms that
        // option instead of confirming the first.
        String k = job + "|" + l + "|" + pick;
        long now = System.currentTimeMillis();
        // A confirmed choice is sent through TalentsClient and the pending state is cleared; any
        // other click arms a new 4 s window.
        if (k.equals(pendingKey) && now - pendingAt <= 4000) {
            TalentsClient.choose(job, l, pick);
            pendingKey = null;
        } else { pendingKey = k; pendingAt = now; }
    }

    /** Palier ordinaire : lozange puis une paire de cases côte à côte.
     *  Renvoie la hauteur consommée. */
    private int ordinaryRow(GuiGraphics g, Font font, int mx, int my,
                            SkillsClientState.Skill s, int x, int py, int w,
                            int l, char c, boolean reached, int top, int bottom) {
        // The two characters of pair are the stat codes of the left and right boxes.
        String pair = TalentCatalog.pair(s.id, l);
        levelBadge(g, font, s, x, py, l, reached, c);
        // Width left after the 34 px badge column, a 12 px right margin and a 4 px gap, split in
        // two: w = 216 gives boxes 83 px wide.
        int bx = x + 34, bw = (w - 34 - 12 - 4) / 2, by = py - 1, bh = 20;
        for (int i = 0; i < 2; i++) {
            char stat = pair.charAt(i);
            int ax = bx + i * (bw + 4);
            // other marks the option not taken on a level that already has a pick, and greys it
            // out.
            boolean chosen = c == stat, other = c != '.' && !chosen;
            boolean open = reached && c == '.';
            boolean pending = (s.id + "|" + l + "|" + stat).equals(pendingKey);
            // Hover needs the level to be open and the cursor inside the visible viewport, so rows
            // scrolled under the clip do not highlight.
            boolean hover = open && mx >= ax && mx < ax + bw && my >= by
                    && my < by + bh && my >= top && my < bottom;
            // A pending box blinks between two alphas every 250 ms.
            int fill = chosen ? 0x60F5BF7A
                    : pending ? ((System.currentTimeMillis() / 250) % 2 == 0 ? 0x70F5BF7A : 0x40F5BF7A)
                    : hover ? 0x30FFFFFF : open ? 0x22F5BF7A : 0x28000000;
            g.fill(ax, by, ax + bw, by + bh, fill);
            g.renderOutline(ax, by, bw, bh, chosen || pending ? 0xE0F5BF7A
                    : open ? 0x90F5BF7A : 0x30F5BF7A);
            int c1 = chosen ? 0xFFFFD98A : other ? 0xFF5C6370 : reached ? 0xFFE6E9EF : 0xFF5C6370;
            PageStyle.smallCentered(g, font,
                    TalentCatalog.statName(stat), ax + bw / 2, by + 3, c1);
            String line2 = pending ? "Confirmer ?" : shortEffect(s.id, stat);
            PageStyle.smallCentered(g, font, line2, ax + bw / 2, by + 11,
                    pending ? 0xFFFFD98A : chosen ? 0xFFF5BF7A : 0xFF5C6370);
            // Only open levels get a hit, and the rectangle is clipped to [top, bottom). This
            // keeps half-hidden boxes from taking clicks outside the viewport.
            if (open && by + bh > top && by < bottom) {
                String job = s.id; int lv = l;
                hits.add(new Hit(ax, Math.max(by, top), bw,
                        Math.min(by + bh, bottom) - Math.max(by, top), () -> clickChoice(job, lv, stat)));
            }
        }
        // Fixed height, matching the badge and one row of boxes.
        return 26;
    }

    /** Palier majeur : lozange + ligne « TALENT MAJEUR », puis les deux
     *  talents empilés en pleine largeur (1 parmi 2). Renvoie la hauteur
     *  consommée. */
    private int majorRow(GuiGraphics g, Font font, int mx, int my,
                         SkillsClientState.Skill s, int x, int py, int w,
                         int l, char c, boolean reached, int top, int bottom) {
        // The code reads entries 0 and 1, so majors must return at least two entries.
        TalentCatalog.Major[] ms =
                TalentCatalog.majors(s.id, l);
        levelBadge(g, font, s, x, py, l, reached, c);
        PageStyle.small(g, font, "TALENT MAJEUR · 1 parmi 2", x + 34, py + 4,
                reached ? 0xFFF5BF7A : 0xFF5C6370);
        int cy = py + 16, cx = x + 34, cw = w - 34 - 12;
        // texte en échelle 0,7 : largeur de découpe = (cw - 10) / 0,7
        int textW = Math.round((cw - 10) / 0.7f);
        for (int i = 0; i < 2; i++) {
            TalentCatalog.Major m = ms[i];
            // Major picks are stored as '1' or '2' in the picks string, unlike the stat letters of
            // ordinary levels.
            char pick = (char) ('1' + i);
            boolean chosen = c == pick, other = c != '.' && !chosen;
            boolean open = reached && c == '.';
            boolean pending = (s.id + "|" + l + "|" + pick).equals(pendingKey);
            // While pending, the confirmation prompt replaces the description, so the card height
            // follows the prompt's line count.
            List<FormattedCharSequence> lines = font.split(Component.literal(pending
                            ? "Clique encore pour confirmer ce talent (définitif)." : m.desc()), textW);
            // Card height is 16 px for the name plus 7 px per scaled text line.
            int ch = 16 + lines.size() * 7;
            boolean hover = open && mx >= cx && mx < cx + cw && my >= cy
                    && my < cy + ch && my >= top && my < bottom;
            int fill = chosen ? 0x60F5BF7A
                    : pending ? ((System.currentTimeMillis() / 250) % 2 == 0 ? 0x70F5BF7A : 0x40F5BF7A)
                    : hover ? 0x30FFFFFF : open ? 0x22F5BF7A : 0x28000000;
            g.fill(cx, cy, cx + cw, cy + ch, fill);
            g.renderOutline(cx, cy, cw, ch, chosen || pending ? 0xE0F5BF7A
                    : open ? 0x90F5BF7A : 0x30F5BF7A);
            int nameCol = chosen ? 0xFFFFD98A : other ? 0xFF5C6370
                    : reached ? 0xFFE6E9EF : 0xFF5C6370;
            PageStyle.small(g, font, m.name() + (m.active() ? "  · compétence" : ""),
                    cx + 5, cy + 4, nameCol);
            int ty = cy + 13;
            for (FormattedCharSequence l2 : lines) {
                g.pose().pushPose();
                g.pose().translate(cx + 5, ty, 0);
                g.pose().scale(0.7f, 0.7f, 1f);
                g.drawString(font, l2, 0, 0, pending ? 0xFFFFD98A
                        : chosen ? 0xFFC9CFDA : other ? 0xFF5C6370
                        : reached ? 0xFFA0A8B8 : 0xFF5C6370, false);
                g.pose().popPose();
                ty += 7;
            }
            // As for ordinary boxes, the hit area exists only for open levels and is clipped to
            // the viewport.
            if (open && cy + ch > top && cy < bottom) {
                String job = s.id; int lv = l;
                hits.add(new Hit(cx, Math.max(cy, top), cw,
                        Math.min(cy + ch, bottom) - Math.max(cy, top), () -> clickChoice(job, lv, pick)));
            }
            cy += ch + 4;
        }
        // Height used: the 16 px header, each card plus a 4 px gap, and 6 px of padding. Two
        // 2-line cards give 16 + 34 + 34 + 6 = 90.
        return (cy - py) + 6;
    }

    // --- colonne gauche : liste ----------------------------------------

    private void renderList(GuiGraphics g, Font font, int mx, int my,
                            List<SkillsClientState.Skill> skills, int x, int y, int w, int h, UICanvas canvas) {
        int top = y + 34, bottom = KitPage.columnBottom(y, h);
        // Records the list viewport for mouseScrolled.
        lX = x; lY = top; lW = w; lH = bottom - top;
        // Rows take ROW_H + 4 each plus 8 px of padding: 10 skills in a 300 px viewport give 348 -
        // 300 = 48.
        listMax = Math.max(0, skills.size() * (ROW_H + 4) + 8 - (bottom - top));
        // Clamps an old offset when the list has shrunk.
        listScroll = Math.min(listScroll, listMax);

        int ry = y + 38 - (int) listScroll;
        canvas.scissor(g, x, top, x + w, bottom);
        for (SkillsClientState.Skill s : skills) {
            boolean sel = s.id.equals(selected);
            boolean hover = mx >= x + 13 && mx < x + w - 13 && my >= ry && my < ry + ROW_H;
            CustomButton.slot(g, x + 13, ry, w - 26, ROW_H, sel);
            if (sel) g.fillGradient(x + 14, ry + 1, x + w - 14, ry + ROW_H - 1, 0x10F5BF7A, 0x38F5BF7A);
            else if (hover) g.fill(x + 14, ry + 1, x + w - 14, ry + ROW_H - 1, 0x18FFFFFF);
            // pastille de la couleur du métier
            g.fill(x + 14, ry + 1, x + 16, ry + ROW_H - 1, s.argb());
            // Flushes the batched fills before the item is drawn, so draw order stays as written.
            g.flush();
            g.renderItem(s.icon, x + 19, ry + 5);
            g.drawString(font, s.name, x + 40, ry + 5, sel ? 0xFFE6E9EF : 0xFFC9CFDA, false);
            String lvl = String.valueOf(s.level);
            g.drawString(font, lvl, x + w - 20 - font.width(lvl), ry + 5,
                    sel ? 0xFFFFD98A : 0xFFA0A8B8, true);
            // barre de progression
            int bx0 = x + 40, bx1 = x + w - 20, by = ry + 19;
            g.fill(bx0, by, bx1, by + 3, 0xFF1A2130);
            // The bar fill is the bar width scaled by the skill's progress value.
            g.fill(bx0, by, bx0 + Math.round((bx1 - bx0) * s.progress()), by + 3, s.argb());
            String id = s.id;
            if (ry + ROW_H > top && ry < bottom) {
                // The clickable area is wider than the drawn slot (x + 6 with width w - 12) and is
                // clipped to the viewport. Selecting a skill resets the right-column scroll and
                // re-arms auto-scroll.
                hits.add(new Hit(x + 6, Math.max(ry, top), w - 12,
                        Math.min(ry + ROW_H, bottom) - Math.max(ry, top), () -> {
                            selected = id; passiveScroll = 0; autoScroll = true; }));
            }
            ry += ROW_H + 4;
        }
        // The scrollbar below uses the same proportional thumb formula as the right column.
        g.disableScissor();
        if (listMax > 0) {
            int trackH = bottom - top;
            int thumb = Math.max(14, trackH * trackH / (trackH + listMax));
            int ty0 = top + (int) ((trackH - thumb) * (listScroll / listMax));
            g.fill(x + w - 4, top, x + w - 2, bottom, 0x40000000);
            g.fill(x + w - 4, ty0, x + w - 2, ty0 + thumb, 0xC0F5BF7A);
        }
    }

    // --- colonne milieu : podium du métier sélectionné ------------------

    private void renderCenter(GuiGraphics g, Font font, SkillsClientState.Skill s,
                              int x, int y, int w, int h) {
        int cx = x + w / 2;

        // bannière au nom du métier
        int bannerW = Math.min(w - 40, 320);
        // namePlate returns its height, which places everything below it.
        int bH = KitPage.namePlate(g, font, cx, y + 14, bannerW,
                "MÉTIER", s.argb(), s.name.toUpperCase(java.util.Locale.ROOT), 1.4f);

        // podium avec l'icône du métier qui flotte
        int top = y + 14 + bH + 10, floor = top + 78;
        PageStyle.spotlight(g, cx, top, floor);
        KitPage.socle(g, cx, floor, 44);
        // A sine of time gives a ±2 px bob with a period of about 3.8 s (2π × 600 ms).
        float bob = (float) Math.sin(System.currentTimeMillis() / 600.0) * 2f;
        g.flush();
        g.pose().pushPose();
        // The item is drawn at z 50 and scale 3, so a 16 px icon becomes 48 px; cx - 24 centres it
        // horizontally.
        g.pose().translate(cx - 24, floor - 58 + bob, 50);
        g.pose().scale(3f, 3f, 1f);
        g.renderItem(s.icon, 0, 0);
        g.pose().popPose();

        // niveau — lozange teinté + barre de progression
        int ly = floor + 22;
        PageStyle.diamond(g, cx, ly + 8, 13, 0xFF06090F); // rim
        PageStyle.diamond(g, cx, ly + 8, 12, s.argb());
        PageStyle.diamond(g, cx, ly + 8, 10, 0xFF151B28);
        String lvl = String.valueOf(s.level);
        // Multi-digit levels shrink to 0.85 scale to stay inside the diamond.
        centeredNumber(g, font, lvl, cx + 0.5f, ly + 8.5f, lvl.length() > 1 ? 0.85f : 1.0f, 0xFFFFD98A);
        PageStyle.smallCentered(g, font, "NIVEAU", cx, ly + 25, 0xFFA0A8B8);

        int barW = Math.min(w - 60, 260);
        int barX = cx - barW / 2, barY = ly + 38;
        g.fill(barX - 1, barY - 1, barX + barW + 1, barY + 9, 0xFF06090F);
        g.fill(barX, barY, barX + barW, barY + 8, 0xFF1A2130);
        int fill = Math.round(barW * s.progress());
        if (fill > 0) {
            g.fill(barX, barY, barX + fill, barY + 8, s.argb());
            g.fill(barX, barY, barX + fill, barY + 2, 0x50FFFFFF);
        }
        g.renderOutline(barX - 1, barY - 1, barW + 2, 10, 0x80F5BF7A);
        // The remaining XP is floored at 0, so the text never shows a negative amount.
        PageStyle.smallCentered(g, font, fmt(s.xpIn) + " / " + fmt(s.xpNext) + " XP"
                + "  ·  encore " + fmt(Math.max(0L, s.xpNext - s.xpIn)) + " pour le niveau " + (s.level + 1),
                cx, barY + 13, 0xFFC9CFDA);
        PageStyle.smallCentered(g, font, "Total : " + fmt(s.xp) + " XP", cx, barY + 23, 0xFF5C6370);

        // --- comment progresser, puis le prochain palier s'il y en a un
        int sy = barY + 42;
        int colW = Math.min(w - 40, 300), sx = cx - colW / 2;
        KitPage.heading(g, font, "COMMENT PROGRESSER", sx, sy + 3, colW);
        int ty = sy + 20;
        for (String line : s.sources) {
            PageStyle.diamond(g, sx + 4, ty + 3, 1, s.argb());
            PageStyle.small(g, font, line, sx + 10, ty, 0xFFC9CFDA);
            ty += 10;
        }
        SkillsClientState.Passive next = nextPassive(s);
        if (next != null) {
            ty += 6; int tx = sx;
            // Only tiers with an icon get the framed item and a tooltip entry, and the text then
            // shifts right by 26 px.
            if (!next.icon().isEmpty()) {
                g.fill(sx, ty - 2, sx + 20, ty + 18, 0xC0060910);
                g.renderOutline(sx, ty - 2, 20, 20, 0x80F5BF7A);
                g.flush();
                g.renderItem(next.icon(), sx + 2, ty);
                // The centre column does not scroll, so this icon is always registered for a
                // tooltip.
                itemHits.add(new ItemHit(sx + 2, ty, next.icon()));
                tx = sx + 26;
            }
            PageStyle.small(g, font, "Prochain palier · niveau " + next.level(), tx, ty + 1, 0xFFF5BF7A);
            PageStyle.small(g, font, next.text(), tx, ty + 10, 0xFFA0A8B8);
        }
    }

    // --- colonne droite : paliers ---------------------------------------

    /**
     * Le panneau de paliers : une timeline (lozanges + rail entre les
     * paliers), défilante. Les tooltips d'icônes ne sont retenus que pour
     * les icônes entièrement visibles.
     */
    private void renderPassives(GuiGraphics g, Font font, SkillsClientState.Skill s,
                                int x, int y, int w, int h, UICanvas canvas) {
        int top = y + 34, bottom = KitPage.columnBottom(y, h);
        // Records the viewport; the icon visibility check below reads these fields.
        pX = x; pY = top; pW = w; pH = bottom - top;

        int py = y + 42 - (int) passiveScroll;
        canvas.scissor(g, x, top, x + w, bottom);
        // With no tiers the column shows a placeholder and passiveMax becomes 0. The scissor must
        // be disabled before this early return.
        if (s.passives.isEmpty()) {
            // aucun palier reçu pour ce métier
            PageStyle.smallCentered(g, font, "Paliers à venir",
                    x + w / 2, py + 4, 0xFFA0A8B8);
            PageStyle.smallCentered(g, font, "Les bonus de ce métier arrivent bientôt.",
                    x + w / 2, py + 16, 0xFF5C6370);
            g.disableScissor();
            passiveMax = 0;
            return;
        }
        SkillsClientState.Passive next = nextPassive(s);
        // Text is drawn at 0.75 scale, so the wrap width is (w - 70) / 0.75 in unscaled units.
        int textW = Math.round((w - 70) / 0.75f);
        // When every tier is reached there is no next tier, and the last index stands in for it.
        int nextIdx = next == null ? s.passives.size() - 1 : s.passives.indexOf(next);
        int anchor = -1;
        for (int i = 0; i < s.passives.size(); i++) {
            SkillsClientState.Passive p = s.passives.get(i);
            // The anchor is the tier just before the next one. With tiers at levels 5, 10 and 15
            // and skill level 7, the next tier is 10 at index 1, so the anchor is index 0. At
            // level 20 the anchor is index 1.
            if (i == Math.max(0, nextIdx - 1)) {
                anchor = py + (int) passiveScroll - (y + 42); // palier juste avant le prochain
            }
            boolean got = s.level >= p.level();
            boolean isNext = p == next;
            List<FormattedCharSequence> lines = font.split(Component.literal(p.text()), textW);
            int textH = lines.size() * 9;
            // Rows are at least 30 px tall and otherwise 16 px plus 9 px per wrapped line.
            int rowH = Math.max(30, 16 + textH);

            // surbrillance douce sous le prochain palier uniquement
            if (isNext) g.fillGradient(x + 6, py - 3, x + w - 6, py + rowH - 5, 0x10F5BF7A, 0x30F5BF7A);

            // rail vertical entre les paliers, au centre de la lozange
            if (i < s.passives.size() - 1) {
                g.fill(x + 19, py + 16, x + 20, py + rowH, got ? 0x90F5BF7A : 0x402A3040);
            }
            // lozange de niveau, teinte selon l'état
            int badge = got ? s.argb() : isNext ? 0xFFF5BF7A : 0xFF3A4150;
            PageStyle.diamond(g, x + 19, py + 8, 9, 0xFF06090F);
            PageStyle.diamond(g, x + 19, py + 8, 8, badge);
            PageStyle.diamond(g, x + 19, py + 8, 6, 0xFF151B28);
            centeredNumber(g, font, String.valueOf(p.level()), x + 19.5f, py + 8.5f, 0.62f,
                    got ? 0xFFFFD98A : 0xFFA0A8B8);

            // icône de l'objet du palier (survol → tooltip), assombrie si non atteinte
            if (!p.icon().isEmpty()) {
                int ix = x + w - 28, iy = py - 1;
                g.fill(ix - 2, iy - 2, ix + 18, iy + 18, 0xC0060910);
                g.renderOutline(ix - 2, iy - 2, 20, 20, got ? 0x90F5BF7A : 0x402A3040);
                g.flush();
                g.renderItem(p.icon(), ix, iy);
                if (!got) {
                    // voile sombre au-dessus de l'item (décalage Z, sinon le
                    // fill se retrouve SOUS la texture d'item)
                    g.pose().pushPose();
                    g.pose().translate(0, 0, 200);
                    g.fill(ix - 1, iy - 1, ix + 17, iy + 17, 0x700B0F18);
                    g.pose().popPose();
                }
                // Tooltips are kept only for icons fully inside the viewport, so clipped icons
                // cannot show one.
                if (iy >= pY && iy + 16 <= pY + pH)
                    itemHits.add(new ItemHit(ix, iy, p.icon()));
            }

            String state = got ? "Débloqué"
                    : isNext ? "Prochain — niveau " + p.level() : "Niveau " + p.level();
            PageStyle.small(g, font, state, x + 34, py, got ? 0xFF6EE7A0 : isNext ? 0xFFF5BF7A : 0xFF5C6370);
            int ty = py + 10;
            for (FormattedCharSequence l : lines) {
                g.pose().pushPose();
                g.pose().translate(x + 34, ty, 0);
                g.pose().scale(0.75f, 0.75f, 1.0f);
                g.drawString(font, l, 0, 0, got ? 0xFFE6E9EF : 0xFFA0A8B8, false);
                g.pose().popPose();
                ty += 9;
            }
            py += rowH;
        }
        g.disableScissor();

        int content = py + (int) passiveScroll - (y + 42);
        passiveMax = Math.max(0, content - (bottom - top) + 10);
        // Unlike the talents view, the anchor row is placed right at the top, with no 20 px
        // margin.
        if (autoScroll && anchor >= 0) {
            passiveScroll = anchor;
            autoScroll = false;
        }
        passiveScroll = Math.min(passiveScroll, passiveMax);
        if (passiveMax > 0) {
            int trackH = bottom - top;
            int thumb = Math.max(14, trackH * trackH / (trackH + passiveMax));
            int ty0 = top + (int) ((trackH - thumb) * (passiveScroll / passiveMax));
            g.fill(x + w - 4, top, x + w - 2, bottom, 0x40000000);
            g.fill(x + w - 4, ty0, x + w - 2, ty0 + thumb, 0xC0F5BF7A);
        }
    }

    // --- défilement + clic ----------------------------------------------

    public boolean mouseScrolled(double mx, double my, double dy) {
        // The list gets the wheel first. Each wheel unit moves 24 px, and a positive dy scrolls
        // towards the top.
        if (mx >= lX && mx < lX + lW && my >= lY && my < lY + lH) {
            listScroll = Math.max(0, Math.min(listMax, listScroll - dy * 24));
            return true;
        }
        // Outside both recorded viewports the event is left unhandled for the caller.
        if (mx < pX || mx >= pX + pW || my < pY || my >= pY + pH) return false;
        passiveScroll = Math.max(0, Math.min(passiveMax, passiveScroll - dy * 24));
        return true;
    }

    // --- helpers ---------------------------------------------------------

    /** Chiffre centré sur (cx, cy), à l'échelle `s`. */
    private static void centeredNumber(GuiGraphics g, Font font, String n,
                                       float cx, float cy, float s, int col) {
        g.pose().pushPose();
        g.pose().translate(cx, cy, 0);
        g.pose().scale(s, s, 1f);
        // Half the text width is subtracted so the string centres on (cx, cy) after scaling; it is
        // drawn with a shadow.
        g.drawString(font, n, -font.width(n) / 2f + 0.5f, -3.5f, col, true);
        g.pose().popPose();
    }

    /** Tooltip de l'item survolé parmi les icônes retenues au dernier rendu. */
    public void renderTooltip(GuiGraphics g, Font font, int mx, int my, int realMx, int realMy) {
        for (ItemHit h : itemHits) {
            if (mx >= h.x() && mx < h.x() + 16 && my >= h.y() && my < h.y() + 16) {
                g.renderTooltip(font, h.stack(), realMx, realMy);
                return;
            }
        }
    }

    private static SkillsClientState.Passive nextPassive(SkillsClientState.Skill s) {
        // Returns the first tier in list order above the current level, or null when every tier is
        // reached or there are none.
        for (SkillsClientState.Passive p : s.passives) if (s.level < p.level()) return p;
        return null;
    }

    private static String fmt(long v) {
        // French grouping uses a no-break or narrow no-break space; both become plain spaces, so
        // 1234567 prints as "1 234 567".
        return String.format(java.util.Locale.FRANCE, "%,d", v)
                .replace('\u202F', ' ').replace('\u00A0', ' ');
    }

    public boolean mouseClicked(int mx, int my) {
        // Hits are tested from last to first, so among overlapping rectangles the one added latest
        // takes the click. The action runs before the click sound plays.
        for (int i = hits.size() - 1; i >= 0; i--) {
            Hit h = hits.get(i);
            if (mx >= h.x() && mx < h.x() + h.w() && my >= h.y() && my < h.y() + h.h()) {
                h.action().run();
                Minecraft.getInstance().getSoundManager().play(
                        SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK, 1.2f));
                return true;
            }
        }
        return false;
    }

    /**
     * A clickable rectangle from the last frame and the action it runs.
     */
    private record Hit(int x, int y, int w, int h, Runnable action) {}
}
