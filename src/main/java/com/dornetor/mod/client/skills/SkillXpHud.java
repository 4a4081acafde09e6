/*
 * Shows recent job XP gains as up to three rows at the bottom of the screen, to the left of the
 * HUD plate. SkillsClientState.xp() calls onGain(), which merges gains for the same job into one
 * Entry, moves new entries to the end of ENTRIES and drops the oldest. render() removes expired
 * entries, copies the rest under the class lock, and draws from newest at the bottom upward.
 * reservedWidth() reports how wide the visible rows are, so other HUD code can keep clear. ENTRIES
 * is only touched while holding the class lock.
 */
package com.dornetor.mod.client.skills;

import com.dornetor.mod.client.hud.HudRenderer;
import com.dornetor.mod.client.hud.HudStyle;
import com.dornetor.mod.client.kit.Kit;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.util.Mth;
import net.neoforged.neoforge.client.event.RenderGuiEvent;

/**
 * Retours d'XP groupés en bas, à gauche de la plaque du HUD : icône, « +N XP » et
 * barre de progression, une ligne par métier (3 au plus), la plus récente en bas.
 * Les gains d'un même métier se cumulent dans une fenêtre de 3 s.
 */
public final class SkillXpHud {

    /**
     * A row stays fully visible for HOLD_MS after its last gain, then fades out over FADE_MS.
     */
    private static final long HOLD_MS = 2500L;
    private static final long FADE_MS = 500L;
    private static final int TILE = 14;
    /**
     * Vertical step between rows: the tile height plus a 3 px gap.
     */
    private static final int ROW = TILE + 3;
    private static final float TEXT = 0.75F;

    /**
     * gained is the running total shown, lastAt drives expiry and fading, popAt drives the pop
     * animation, and shown is the bar value easing toward real progress.
     */
    private static final class Entry {
        SkillsClientState.Skill skill;
        long gained;
        long lastAt;
        long popAt;
        float shown;
    }

    /** Insertion-ordered (LinkedHashMap natif) : le plus récent en dernier. */
    private static final Map<String, Entry> ENTRIES = new LinkedHashMap<>();

    private SkillXpHud() {}

    static synchronized void onGain(SkillsClientState.Skill sk, long gained) {
        long t = System.currentTimeMillis();
        Entry e = ENTRIES.get(sk.id);
        // Gains within 3000 ms of the previous one add to the same row; otherwise a fresh row
        // starts.
        if (e == null || t - e.lastAt > HOLD_MS + FADE_MS) {
            e = new Entry();
            // The bar starts at the skill's current progress, which xp() has already updated for
            // this gain.
            e.shown = sk.progress();
            // Nouvelle popup → en fin de liste (plus récente)
            ENTRIES.remove(sk.id);
            ENTRIES.put(sk.id, e);
        }
        e.skill = sk;
        // Gains of 5 and then 8 inside the window show as "+13 XP".
        e.gained += gained;
        e.lastAt = t;
        // Every gain restarts the pop, even on a merged row.
        e.popAt = t;
        // Au plus 3 lignes : la plus ancienne sort
        while (ENTRIES.size() > 3) {
            // The first key in insertion order is the oldest row.
            ENTRIES.remove(ENTRIES.keySet().iterator().next());
        }
    }

    /** Largeur réservée par les popups XP encore visibles. */
    public static synchronized int reservedWidth(Font font) {
        long t = System.currentTimeMillis();
        int w = 0;
        for (Entry e : ENTRIES.values()) {
            // Only rows not yet fully faded count toward the width.
            if (t - e.lastAt <= HOLD_MS + FADE_MS) {
                w = Math.max(w, width(font, e));
            }
        }
        // Adds a 4 px gap when anything is visible, and returns 0 otherwise.
        return w == 0 ? 0 : w + 4;
    }

    private static int width(Font font, Entry e) {
        // The width is the tile, a 3 px gap, and the label scaled by TEXT.
        return TILE + 3 + Math.round(font.width("+" + e.gained + " XP") * TEXT);
    }

    public static void render(RenderGuiEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        // Rows are also hidden while any screen is open.
        if (mc.player == null || mc.options.hideGui || mc.screen != null) return;
        long now = System.currentTimeMillis();
        List<Entry> list;
        synchronized (SkillXpHud.class) {
            // Expired rows are dropped here. The copy lets drawing happen outside the lock.
            ENTRIES.values().removeIf(e -> now - e.lastAt > HOLD_MS + FADE_MS);
            if (ENTRIES.isEmpty()) return;
            list = new ArrayList<>(ENTRIES.values());
        }
        GuiGraphics g = event.getGuiGraphics();
        Font font = mc.font;
        float s = HudStyle.scale(g.guiWidth(), g.guiHeight());
        int vw = Math.round(g.guiWidth() / s);
        int vh = Math.round(g.guiHeight() / s);
        g.pose().pushPose();
        g.pose().scale(s, s, 1F);
        // right is the rows' right edge in virtual units, 4 left of the plate.
        int right = HudRenderer.plateLeft(vw) - 4; // virtuel
        int base = vh - 4 - TILE; // ancrage : le plus récent en bas, les autres montent
        int y = base;
        // Affichage du plus récent au plus ancien (d'en bas en haut), chacun à son rang.
        for (int idx = list.size() - 1; idx >= 0; idx--) {
            Entry e = list.get(idx);
            long life = now - e.lastAt;
            // alpha is 1 during the hold, then falls linearly: 2750 ms after the last gain it is
            // 0.5.
            float alpha = 1F - Mth.clamp((life - HOLD_MS) / (float) FADE_MS, 0F, 1F);
            // Skipping before y moves means a faded row leaves no gap.
            if (alpha <= 0.02F) continue;

            // La barre rejoint la progression réelle en douceur.
            e.shown += (e.skill.progress() - e.shown) * 0.12F;

            String gain = "+" + e.gained + " XP";
            int w = width(font, e);
            int left = right - w;
            // Pop : 1.25 au gain, retour linéaire à 1.0 en 160 ms
            float u = (now - e.popAt) / 160F;
            // At 80 ms after a gain, u = 0.5 and pop = 1.125; after 160 ms it stays at 1.
            float pop = 1F + 0.25F * Math.max(0F, 1F - u);
            // Case 14x14 centrée, item réduit à 12 px
            int itemC = 12 / 2;
            g.pose().pushPose();
            // Translating to the tile centre before scaling makes the pop grow around the centre.
            g.pose().translate(left + TILE / 2f, y + TILE / 2f, 0F);
            g.pose().scale(pop, pop, 1F);
            // Fond de case du kit
            Kit.nine(g, Kit.SLOT, -TILE / 2, -TILE / 2, TILE, TILE, 0.16F);
            // itemC is an integer, so the item lands on whole pixels.
            g.pose().translate(-itemC, -itemC, 0F); // intégrale : pixels item nets
            // Shrinks the 16 px item to 12 px inside the 14 px tile.
            g.pose().scale(12F / 16F, 12F / 16F, 1F);
            g.renderItem(e.skill.icon, 0, 0);
            g.pose().popPose();

            // The job's RGB combined with the fading alpha; the label and the bar fill use it.
            int col = (Math.round(alpha * 255) << 24) | (e.skill.argb() & 0xFFFFFF);
            int tx = left + TILE + 3;
            // « +N XP » en petit, ombré
            g.pose().pushPose();
            g.pose().translate(tx, y + 2, 0F);
            g.pose().scale(TEXT, TEXT, 1F);
            g.drawString(font, gain, 0, 0, col, true);
            g.pose().popPose();
            // Mini-barre de progression du métier
            int bx1 = right;
            int by = y + TILE - 4;
            // The track's alpha tops out at 0x90, so it stays dimmer than the fill.
            g.fill(tx, by, bx1, by + 1, (Math.round(alpha * 0x90) << 24) | 0x2A3040);
            // shown moves 12% of the way to real progress each frame, so the fill slides rather
            // than jumps.
            int fill = Math.round((bx1 - tx) * Mth.clamp(e.shown, 0F, 1F));
            if (fill > 0) g.fill(tx, by, tx + fill, by + 1, col);
            // The next older row goes one ROW higher.
            y -= ROW;
        }
        g.pose().popPose();
    }
}
