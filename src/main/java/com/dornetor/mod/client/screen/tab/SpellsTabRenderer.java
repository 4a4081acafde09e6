/*
 * Draws a spells tab with three parts: a clickable list of every cleric spell, a detail card for
 * the spell being viewed, and a bottom bar with five loadout slots and their keys. Each `render`
 * call rebuilds the `hits` and `slotHits` rectangles, and `handleClick` and `renderTooltip` test
 * the mouse against them afterwards. So those two methods only match the layout from the most
 * recent frame. Clicking a list row changes `viewedId`. Clicking a slot writes that spell into
 * `ClientSpellLoadout` and sends a `SpellSlotAssignPacket` to the server for each slot that
 * changed.
 */
package com.dornetor.mod.client.screen.tab;

import com.dornetor.mod.client.FoxSounds;
import com.dornetor.mod.client.KeyBindings;
import com.dornetor.mod.client.screen.ui.UICanvas;
import com.dornetor.mod.client.screen.widget.CustomButton;
import com.dornetor.mod.client.screen.widget.KeyHint;
import com.dornetor.mod.client.screen.widget.PageStyle;
import com.dornetor.mod.client.spell.ClientSpellLoadout;
import com.dornetor.mod.client.spell.SpellData;
import com.dornetor.mod.network.SpellSlotAssignPacket;
import com.mojang.blaze3d.systems.RenderSystem;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Onglet « Sorts » : à gauche la liste de tous les sorts de clerc, à droite la fiche du sort
 * affiché, en bas la barre de sorts (5 emplacements) avec les touches configurées au-dessous.
 * Cliquer une case y place le sort affiché ; recliquer la case qui le contient la vide.
 */
public final class SpellsTabRenderer {

    private static final int MANA_COL = 0xFF6CC4F0;
    private static final int CD_COL = 0xFFB794F6;

    /**
     * Height of one list row; rows are stacked every ROW_H + 3 pixels.
     */
    private static final int ROW_H = 28;
    private static final int SLOT = 40;
    private static final int SLOT_GAP = 14;
    /**
     * The bar takes the bottom BAR_H pixels of the tab, and the detail area ends 8 pixels above
     * it.
     */
    private static final int BAR_H = 86; // hauteur du bandeau du bas

    /**
     * Clickable rectangle from the last frame, with the action to run when it is clicked.
     */
    private record Hit(int x, int y, int w, int h, Runnable action) {}

    /**
     * Top-left corner of a bar slot; its size is always SLOT by SLOT.
     */
    private record SlotHit(int x, int y, int slot) {}

    /**
     * Starts on the first cleric spell, so `CLERIC_SPELLS` must hold at least one entry or
     * `get(0)` throws during construction.
     */
    private String viewedId = SpellData.CLERIC_SPELLS.get(0).id();

    private final List<Hit> hits = new ArrayList<>();
    private final List<SlotHit> slotHits = new ArrayList<>();

    public void render(GuiGraphics g, int mx, int my,
                       int x0, int w, int y0, int h, UICanvas canvas) {
        Font font = Minecraft.getInstance().font;
        // Cleared before drawing so clicks and tooltips only match rectangles laid out in this
        // frame.
        hits.clear();
        slotHits.clear();
        PageStyle.backdrop(g, x0, y0, w, h);

        // The list takes 27% of the width, clamped to 170–240 px: w=800 gives 216, and w=1000
        // gives 270, which becomes 240.
        int listW = Math.max(170, Math.min(240, Math.round(w * 0.27f)));
        PageStyle.column(g, x0, y0, listW, h, true);
        renderList(g, font, mx, my, x0, y0, listW, h);

        // Side margin is 5% of the width left over, at least 16 px: w=800 with listW=216 gives
        // round(29.2)=29.
        int margin = Math.max(16, Math.round((w - listW) * 0.05f));
        int mainX = x0 + listW + margin;
        int mainW = w - listW - margin * 2;
        int barY = y0 + h - BAR_H;
        // Detail height runs from y0+14 down to 8 px above the bar.
        renderDetail(g, font, mainX, y0 + 14, mainW, barY - (y0 + 14) - 8);
        // The bar starts 1 px right of the list column so it does not cover the column edge.
        renderBar(g, font, mx, my, x0 + listW + 1, barY, w - listW - 1);
    }

    /** Liste de tous les sorts de clerc ; la touche s'affiche si le sort est déjà sur la barre de sorts. */
    private void renderList(GuiGraphics g, Font font, int mx, int my, int x, int y, int w, int h) {
        PageStyle.scaledCentered(g, font, "GRIMOIRE", x + w / 2, y + 10, 1.25f, 0xFFFFD98A, true);
        PageStyle.smallCentered(g, font, "SORTS DE CLERC", x + w / 2, y + 26, 0xFFA0A8B8);
        CustomButton.separator(g, x + 4, y + 40, w - 8);

        int ry = y + 48;
        for (SpellData s : SpellData.CLERIC_SPELLS) {
            boolean sel = s.id().equals(viewedId);
            // Half-open bounds, so a pixel on the shared edge of two rows belongs to only one of
            // them.
            boolean hover = mx >= x + 6 && mx < x + w - 6 && my >= ry && my < ry + ROW_H;
            CustomButton.slot(g, x + 6, ry, w - 12, ROW_H, sel);
            if (sel) {
                g.fillGradient(x + 7, ry + 1, x + w - 7, ry + ROW_H - 1, 0x10F5BF7A, 0x38F5BF7A);
            } else if (hover) {
                g.fill(x + 7, ry + 1, x + w - 7, ry + ROW_H - 1, 0x18FFFFFF);
            }
            icon(g, s, x + 11, ry + 4, 20);
            int slot = slotOf(s.id());
            // La touche se dessine au bord droit ; le nom est tronqué pour ne jamais la toucher.
            int keyW = slot < 0 ? 0 : KeyHint.keyWidth(font, keyName(slot)) + 6;
            // 52 px are reserved for the icon, padding and right inset (the text starts at x+36),
            // minus the key's width when the spell is assigned.
            int tw = w - 52 - keyW;
            g.drawString(font, font.plainSubstrByWidth(s.name(), tw), x + 36, ry + 5,
                    sel ? 0xFFE6E9EF : 0xFFA0A8B8, false);
            PageStyle.small(g, font, s.manaCost() + " mana  ·  " + seconds(s) + " de recharge",
                    x + 36, ry + 17, 0xFF5C6370);
            if (slot >= 0) {
                // Right-aligns the key 12 px inside the row, drawn with alpha 220.
                KeyHint.key(g, font, x + w - 12 - keyW + 6, ry + 8, keyName(slot), 220);
            }
            // The lambda captures this row's spell, so a click sets `viewedId` and the next render
            // shows that spell's card.
            hits.add(new Hit(x + 6, ry, w - 12, ROW_H, () -> viewedId = s.id()));
            ry += ROW_H + 3;
        }
    }

    /** Fiche complete du sort affiche : icone, nom, cartes mana/recharge/touche, description. */
    private void renderDetail(GuiGraphics g, Font font, int x, int y, int w, int h) {
        SpellData s = SpellData.byId(viewedId);
        // An id missing from `SpellData` leaves the detail area empty.
        if (s == null) return;
        // Whether a spell is ultimate comes only from its description text starting with "Ultime".
        boolean ultimate = s.description().startsWith("Ultime");

        String title = s.name().toUpperCase(Locale.ROOT);
        // Scales the title to fit w-24, capped at 1.6. With w=400 and a 200 px title:
        // 376/200=1.88, capped to 1.6. `max(1, …)` avoids division by zero on an empty name.
        float ts = Math.min(1.6f, (float) (w - 24) / Math.max(1, font.width(title)));
        int bh = PageStyle.banner(g, font, x, y, w,
                ultimate ? "SORT ULTIME" : "SORT DE CLERC",
                ultimate ? 0xFFF97316 : 0xFFF5BF7A, title, ts);
        int top = y + bh + 16;

        // Grande icone du sort.
        int big = 64;
        CustomButton.slot(g, x, top, big, big, true);
        g.fill(x - 2, top - 2, x + big + 2, top + big + 2, 0x20F5BF7A);
        icon(g, s, x + 8, top + 8, big - 16);

        // 3 cartes de caractéristiques.
        int cardsX = x + big + 16;
        int cardsW = w - big - 16;
        // Three cards share the width minus two 8 px gaps; the stepping below adds cardW+8 for
        // each card.
        int cardW = (cardsW - 16) / 3;
        int cardH = 40;
        int slot = slotOf(s.id());
        statCard(g, font, cardsX, top, cardW, cardH, "MANA", String.valueOf(s.manaCost()), MANA_COL);
        statCard(g, font, cardsX + (cardW + 8), top, cardW, cardH, "RECHARGE", seconds(s), CD_COL);
        statCard(g, font, cardsX + 2 * (cardW + 8), top, cardW, cardH, "TOUCHE",
                slot < 0 ? "—" : keyName(slot), slot < 0 ? 0xFF5C6370 : 0xFFFFD98A);

        int ty = top + cardH + 8;
        PageStyle.small(g, font, slot < 0 ? "Pas encore dans ta barre de sorts" : "Emplacement " + (slot + 1) + " de ta barre de sorts",
                cardsX, ty, slot < 0 ? 0xFF5C6370 : 0xFFA0A8B8);

        // Description.
        int dy = top + big + 18;
        // The description starts 18 px below the big icon, under a 1 px divider.
        g.fill(x, dy, x + w, dy + 1, 0x40F5BF7A);
        dy += 9;
        g.drawString(font, "DESCRIPTION", x, dy, 0xFFF5BF7A, true);
        dy += 14;
        for (FormattedCharSequence l : font.split(Component.literal(s.description()), w)) {
            // Stops wrapping once a line would come within 10 px of the bottom; each line advances
            // 11 px.
            if (dy > y + h - 10) break;
            g.drawString(font, l, x, dy, 0xFFC9CFDA, false);
            dy += 11;
        }
    }

    private static void statCard(GuiGraphics g, Font font, int x, int y, int w, int h,
                                 String label, String value, int col) {
        g.fill(x, y, x + w, y + h, 0xA00E131E);
        g.renderOutline(x, y, w, h, 0x40F5BF7A);
        // Top accent line keeps the card colour's RGB but forces alpha to 0xC0.
        g.fill(x, y, x + w, y + 1, (col & 0x00FFFFFF) | 0xC0000000);
        PageStyle.smallCentered(g, font, label, x + w / 2, y + 6, 0xFFA0A8B8);
        PageStyle.scaledCentered(g, font, value, x + w / 2, y + 18, 1.5f, col, true);
    }

    /** Barre du bas : 5 cases cliquables pour placer / retirer le sort affiché + touches. */
    private void renderBar(GuiGraphics g, Font font, int mx, int my, int x, int y, int w) {
        // Bandeau sombre semi-transparent.
        g.fill(x, y, x + w, y + BAR_H, 0x80060A12);
        g.fill(x, y, x + w, y + 1, 0x40F5BF7A);
        g.drawString(font, "BARRE DE SORTS", x + 14, y + 8, 0xFFF5BF7A, true);
        SpellData viewed = SpellData.byId(viewedId);
        String hint = viewed == null ? ""
                : "Clique une case pour y placer « " + viewed.name() + " » — reclique pour la vider";
        // The hint is cut to a width of (w-140)/0.75; with w=600 that is round(613.3)=613.
        PageStyle.small(g, font, font.plainSubstrByWidth(hint, Math.round((w - 140) / 0.75f)),
                x + 120, y + 10, 0xFFA0A8B8);

        int n = 5;
        // 5×40 + 4×14 = 256 px; the row of slots is centred in the bar.
        int total = n * SLOT + (n - 1) * SLOT_GAP;
        int sx0 = x + (w - total) / 2;
        int sy = y + 24;
        // Sine mapped to 0..1 with a period of 2π×280 ms, about 1.76 s.
        float pulse = (float) (Math.sin(System.currentTimeMillis() / 280.0) * 0.5 + 0.5);

        for (int i = 0; i < n; i++) {
            int sx = sx0 + i * (SLOT + SLOT_GAP);
            boolean hover = mx >= sx && mx < sx + SLOT && my >= sy && my < sy + SLOT;
            String assignedId = ClientSpellLoadout.get(i);
            // An empty id means an empty slot; an unknown id is treated the same way.
            SpellData assigned = assignedId.isEmpty() ? null : SpellData.byId(assignedId);
            boolean holdsViewed = assigned != null && assigned.id().equals(viewedId);

            // Halo : fixe au survol ou sur la case du sort affiché, pulsé sinon.
            int alpha = hover ? 0x60 : (holdsViewed ? 0x45 : Math.round(0x10 + 0x18 * pulse));
            // Alpha goes in the top byte. The pulse alone ranges from 0x10 to 0x28; hover (0x60)
            // and holding the viewed spell (0x45) override it.
            g.fill(sx - 3, sy - 3, sx + SLOT + 3, sy + SLOT + 3, (alpha << 24) | 0xF5BF7A);

            CustomButton.slot(g, sx, sy, SLOT, SLOT, holdsViewed || hover);
            if (assigned != null) {
                icon(g, assigned, sx + 4, sy + 4, 32);
            } else {
                PageStyle.diamond(g, sx + SLOT / 2, sy + SLOT / 2, 3, 0xFF3A4150);
            }

            String key = keyName(i);
            KeyHint.key(g, font, sx + (SLOT - KeyHint.keyWidth(font, key)) / 2,
                    sy + SLOT + 5, key, 0xFF);
            slotHits.add(new SlotHit(sx, sy, i));
        }
    }

    private static void icon(GuiGraphics g, SpellData s, int x, int y, int size) {
        // Flushes the batched draws first, so the blend state set here only affects this blit. The
        // icon is read as a full 32×32 texture and scaled to `size`.
        g.flush();
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        g.blit(s.icon(), x, y, size, size, 0, 0, 32, 32, 32, 32);
        RenderSystem.disableBlend();
    }

    private static int slotOf(String id) {
        // Scans the five slots and returns the first one holding the id, or -1 if none does.
        for (int i = 0; i < 5; i++) {
            if (id.equals(ClientSpellLoadout.get(i))) return i;
        }
        return -1;
    }

    private static String keyName(int slot) {
        // `slot` indexes `SPELL_SLOTS` directly, so it must be within that array.
        return KeyHint.keyName(KeyBindings.SPELL_SLOTS[slot]);
    }

    private static String seconds(SpellData s) {
        // 20 ticks make one second: 40 ticks gives "2 s", 30 ticks gives "1.5 s".
        double sec = s.cooldownTicks() / 20.0;
        return (sec == Math.floor(sec) ? String.valueOf((int) sec) : String.format(Locale.ROOT, "%.1f", sec)) + " s";
    }

    /**
     * Slots are tested before list rows, against the rectangles from the last render. Returns true
     * once a click is consumed.
     */
    public boolean handleClick(double mx, double my) {
        // Case de la barre de sorts : place le sort affiché dedans, ou la vide si déjà là.
        for (SlotHit sh : slotHits) {
            if (mx >= sh.x() && mx < sh.x() + SLOT && my >= sh.y() && my < sh.y() + SLOT) {
                int i = sh.slot();
                // Clicking the slot that already holds the viewed spell empties it; any other slot
                // receives the viewed spell.
                String newId = viewedId.equals(ClientSpellLoadout.get(i)) ? "" : viewedId;
                // Déplacement : ce sort n'occupe alors qu'UN emplacement — ses éventuels autres
                // doublons sont vidés, aussi côté serveur.
                if (!newId.isEmpty()) {
                    // Every other slot with the same spell is emptied, locally and on the server,
                    // before the target slot is written.
                    for (int j = 0; j < 5; j++) {
                        if (j != i && newId.equals(ClientSpellLoadout.get(j))) {
                            ClientSpellLoadout.set(j, "");
                            PacketDistributor.sendToServer(new SpellSlotAssignPacket(j, ""));
                        }
                    }
                }
                // Updates the local copy right away, then sends the same assignment to the server.
                ClientSpellLoadout.set(i, newId);
                PacketDistributor.sendToServer(new SpellSlotAssignPacket(i, newId));
                FoxSounds.play("ui.dialogue_choice");
                return true;
            }
        }
        // Only reached when no slot matched; a row click changes only the viewed spell.
        for (Hit h : hits) {
            if (mx >= h.x() && mx < h.x() + h.w() && my >= h.y() && my < h.y() + h.h()) {
                h.action().run();
                return true;
            }
        }
        // False lets the caller handle clicks outside this tab's rectangles.
        return false;
    }

    /** Infobulle d'une case de la barre de sorts (sort + mana + recharge). */
    public void renderTooltip(GuiGraphics g, Font font, int mx, int my, int realMx, int realMy) {
        for (SlotHit sh : slotHits) {
            // The hit test uses the layout coordinates, while the tooltip is drawn at
            // `realMx`/`realMy`.
            if (mx >= sh.x() && mx < sh.x() + SLOT && my >= sh.y() && my < sh.y() + SLOT) {
                String id = ClientSpellLoadout.get(sh.slot());
                SpellData s = id.isEmpty() ? null : SpellData.byId(id);
                List<Component> lines = new ArrayList<>();
                if (s == null) {
                    // Slot numbers are shown from 1, so index 0 reads "Emplacement 1".
                    lines.add(Component.literal("Emplacement " + (sh.slot() + 1) + " — vide"));
                } else {
                    lines.add(Component.literal(s.name()).withStyle(st -> st.withColor(0xFFFFD98A)));
                    lines.add(Component.literal(s.manaCost() + " mana  ·  " + seconds(s))
                            .withStyle(st -> st.withColor(0xFFA0A8B8)));
                }
                g.renderComponentTooltip(font, lines, realMx, realMy);
                return;
            }
        }
    }
}
