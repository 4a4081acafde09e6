/*
 * Draws a custom health and satiety panel over the in-game HUD after each GUI render, skipping the
 * frame when there is no player, the interface is hidden, or a screen is open. Everything is drawn
 * inside one pose that is pushed, scaled by the factor from HudStyle, and popped, so layout maths
 * works in virtual width and height. Health comes from the player, rescaled to the true maximum in
 * HudState, and satiety, cooldown and food bonus values are also read from HudState. Two static
 * BarAnim instances keep each bar's displayed fraction and fading trail from frame to frame, using
 * wall-clock milliseconds. The public edge and row helpers repeat the layout formulas so other
 * code can align with the panel.
 */
package com.dornetor.mod.client.hud;

import com.dornetor.mod.client.kit.Kit;
import com.dornetor.mod.client.spell.SpellHud;

import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.world.entity.player.Player;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderGuiEvent;

/**
 * HUD DorneTor (coordonnées GUI mises à l'échelle).
 * Barres custom de vie et de faim (satiété) posées sur une plaque sombre au-dessus de la hotbar,
 * rendues via les sprites Kit, avec animation et traînée fantôme.
 */
@EventBusSubscriber(modid = "foxdeathmod", value = Dist.CLIENT)
public class HudRenderer {

    // --- géométrie (GUI) ---
    private static final int PLATE_PAD = 5;    // marge autour du bloc PV/faim
    /**
     * Also lifts the bar row above the plate: barY = plateTop - 6 - 8, i.e. 14 units above the
     * plate's top edge.
     */
    private static final int XP_H = 6;         // hauteur de la bande XP
    public static final int BAR_H = 8;         // hauteur des barres de vie/faim
    /**
     * Gives an octagon radius of 8 in emblem, with rings drawn at radii 9, 8 and 7.
     */
    private static final int EMB = 17;         // diamètre de l'emblème de niveau

    // --- palette sobre du HUD DorneTor ---
    private static final int GOLD = 0xFFF5BF7A;
    private static final int EDGE = 0xE0060910;
    private static final int HP_LIGHT = 0xFFFF8A80;
    private static final int HP_MID = 0xFFE5303A;
    private static final int HP_DARK = 0xFF7A0E16;
    private static final int HP_TRAIL = 0xFFF7C9B8;
    private static final int MP_LIGHT = 0xFF9ADCFF;
    private static final int MP_MID = 0xFF3A8EF0;
    private static final int MP_DARK = 0xFF123A80;
    private static final int MP_TRAIL = 0xFFC2E0FF;

    /**
     * HIGH priority makes this listener run before lower-priority listeners of the same Post
     * event.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onRenderHud(RenderGuiEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        // Every value below is read from the player, so a frame without one draws nothing.
        if (mc.player == null) return;
        if (mc.options.hideGui) return;   // F1 : masquer toute l'interface (vue cinématique)

        // Pas de HUD quand un écran est ouvert.
        if (mc.screen != null) return;

        GuiGraphics g = event.getGuiGraphics();
        Font font = mc.font;



        // sw and sh are the GUI size divided by V, so drawing within sw×sh under the scaled pose
        // fills the real GUI; for example a width of 480 with V = 1.5 gives sw = 320.
        var V = com.dornetor.mod.client.hud.HudStyle.scale(g.guiWidth(), g.guiHeight());
        int sw = Math.round(g.guiWidth() / V), sh = Math.round(g.guiHeight() / V);
        // Tout le bloc est dessiné à l'échelle virtuelle du HUD (HudStyle).
        g.pose().pushPose();
        // This push is matched by the pop at the end of the method, and every early return happens
        // before it.
        g.pose().scale(V, V, 1.0f);

        // The group is 198 units wide and centred; with sw = 320, groupLeft gives 62 and groupEnd
        // 260.
        int groupX = groupLeft(sw), groupEnd = groupX + 198;

        int plateTop = plateTop(sh);
        // Plaque sombre qui couvre le bloc bas, descendue jusqu'à sh + 12.
        int x0 = groupX - PLATE_PAD, x1 = groupEnd + PLATE_PAD, cx = (x0 + x1) / 2;
        // The plate starts 2 units above plateTop and runs down to sh + 12, past the bottom edge;
        // with x0 = 57 and x1 = 265 it is 210 wide.
        Kit.nine(g, Kit.PLATE_DARK, x0 - 1, plateTop - 2, (x1 - x0) + 2, (sh + 12) - plateTop, 0.20f);

        // Barre de VIE : référence en PV vrais si disponibles (sinon vanilla) ; la barre reste proportionnelle.
        Player player = mc.player;
        double vanillaMax = player.getMaxHealth();
        double trueMax = com.dornetor.mod.client.hud.HudState.getMaxHealthTrue();
        // If trueMax is unknown (≤ 0, such as HudState's -1 default), the vanilla maximum is used
        // and hp stays in vanilla units.
        float maxHp = (float) (trueMax > 0 ? trueMax : vanillaMax);
        // Vanilla health is rescaled into true units: 10 of 20 with trueMax 500 gives hp = 250. A
        // zero vanilla maximum shows the bar full.
        float hp = (float) (vanillaMax > 0 ? player.getHealth() / vanillaMax * maxHp : maxHp);
        long now = System.currentTimeMillis();
        // The animator works on a 0..1 fraction, and a zero maximum gives an empty target.
        HP_ANIM.update(maxHp > 0 ? hp / maxHp : 0f, now);
        int barY = barY(plateTop);

        // Barre de FAIM (satiété), à droite du centre.
        int gap = 2;   // espace central entre les barres vie / faim
        // Écart au centre : moitié du bloc de sort s'il existe, sinon gap.
        int half = SpellHud.blockWidth() / 2;
        // With a spell block 40 wide, half = 20 and sep = 22. Without one, both bars stop 2 units
        // from the centre.
        int sep = half > 0 ? half + 2 : gap;
        String hpLabel = format(hp) + " / " + format(maxHp);
        // Chaque barre s'élargit si besoin pour que son label (échelle 0.7) tienne.
        int full = (cx - gap) - (x0 + 1);
        // Each bar's minimum width is the larger of 75% of the plate half and its label width at
        // scale 0.7 plus 16.
        int hpMin = Math.max(Math.round(full * 0.75f), Math.round(font.width(hpLabel) * 0.7f) + 16);
        int satMin = Math.max(Math.round(full * 0.75f), Math.round(font.width("100 %") * 0.7f) + 16);
        // The outer edges can only move outwards from the plate's inner edge, while the inner
        // edges stay at cx ∓ sep. With x0 = 57, cx = 161 and sep = 22, full is 101 and hpMin is
        // 76, so cx - sep - hpMin = 63 and hpLeft stays 58.
        int hpLeft = Math.min(x0 + 1, cx - sep - hpMin);
        int satRight = Math.max(x1 - 1, cx + sep + satMin);
        kitBar(g, font, hpLeft, (cx - sep), barY, HP_ANIM, true, hpLabel);
        // hurt is passed so the heal-rate label appears only when health is more than 0.01 below
        // the maximum.
        satietyBar(g, font, (cx + sep), satRight, barY, hp < maxHp - 0.01f, now);

        g.pose().popPose();   // fin panneau à l'échelle virtuelle


    }

    /** Y de la bande XP, sous la ligne des barres de vie/faim. */
    private static int xpY(int plateTop) { return plateTop - XP_H - 5; }
    /** Y de la ligne des barres de vie/faim. */
    private static int barY(int plateTop) { return plateTop - XP_H - BAR_H; }

    // Palette des 3 barres de satiété (clair, moyen, foncé).
    private static final int[][] SAT_BAR = {
            {0xFFC8F0A0, 0xFF7CCB4A, 0xFF2F6A20},
            {0xFF9AE86A, 0xFF3FA82A, 0xFF1E5A14},
            {0xFFEEFF9A, 0xFFB8E040, 0xFF5A7A10}};
    /**
     * One trail colour per satiety tranche, in the same order as the rows of SAT_BAR.
     */
    private static final int[] SAT_TRAIL = {0xFFE4F7C8, 0xFFD2F0B4, 0xFFF4FACC};
    private static final int SAT_EMPTY = 0xFF0B0F18;

    /** Faim = jusqu'à 3 barres de SATIÉTÉ de 100 : la barre affiche la fraction de la tranche en cours. Le taux de soin
     *  n'est affiché que si la vie n'est pas pleine (rate > 0), au-dessus du bord droit. Cooldown = liseré en bas + chrono. */
    private static void satietyBar(GuiGraphics g, Font font, int xa, int xb, int y, boolean hurt, long now) {
        float sat = com.dornetor.mod.client.hud.HudState.getSatiety();
        // The epsilon keeps exact multiples of 100 in the lower tranche: sat = 100 gives bar 1 at
        // full, and sat = 150 gives bar 2. Above 300 the index stays at 3.
        int bar = (sat <= 0f) ? 0 : Math.min(3, (int) Math.ceil(sat / 100f - 0.0001f));   // tranche de 100 en cours (1..3)
        // sat = 150 gives (150 - 100) / 100 = 0.5. sat = 350 gives 1.5, which kitBar clamps to a
        // full bar.
        float frac = (bar == 0) ? 0f : (sat - (bar - 1) * 100f) / 100f;     // fraction de CETTE tranche
        // Crossing into a new tranche makes the target fall, for example from 1.0 at 100 to 0.01
        // at 101, so the animator plays it as a drop with a trail.
        SAT_ANIM.update(frac, now);
        int cd = com.dornetor.mod.client.hud.HudState.getMealCooldown();
        // cdFrac rises from near 0 to 1 as the cooldown runs out; 30 s left of 120 gives 0.75.
        // HudState keeps the divisor at 1 or more.
        float cdFrac = cd > 0 ? 1f - (float) cd / com.dornetor.mod.client.hud.HudState.getMealCooldownMax() : 1f;
        double t = now / 1000.0;

        // Le soin rapide s'affiche en `+X %/s`.
        float rate = com.dornetor.mod.client.hud.HudState.getSatietyHealRate();
        boolean healing = hurt && rate > 0f;

        // La satiété s'affiche en entier suivi de « % », centrée dans la barre.
        String mid = sat > 0f ? Math.round(sat) + " %" : "à jeun";
        kitBar(g, font, xa, xb, y, SAT_ANIM, false, mid);

        // Étiquettes au-dessus du bord droit : (optionnel) temps d'attente puis "+X %/s".
        float ts = 0.7f;   // ≈ 70 % de l'échelle de police, pour s'adapter à la largeur du bloc
        // rx is a cursor that moves leftwards. The timer ends at xb - 1, and the heal-rate text is
        // placed to its left, with a separator added when both are shown.
        float rx = xb - 1;
        if (cd > 0) { String tm = cd + " s"; rx -= font.width(tm) * ts; smallText(g, font, tm, rx, y - 8, ts, 0xFFFFE9A0); }
        if (healing) {
            String hl = "+" + pct(rate) + " %/s" + (cd > 0 ? "  ·  " : "");
            rx -= font.width(hl) * ts;
            smallText(g, font, hl, rx, y - 8, ts, 0xFF9CE07A);
        }

        // Cooldown sur le bord bas de la barre : liseré qui se remplit = "attente avant de re-manger".
        if (cd > 0) {
            int inner0 = xa + 1, inner1 = xb - 1;
            // The bottom pixel row fills in proportion to cdFrac; an inner width of 100 with
            // cdFrac 0.75 lights 75 pixels.
            int lw = Math.round((inner1 - inner0) * cdFrac);
            g.fill(inner0, y + BAR_H - 1, inner0 + lw, y + BAR_H, 0xFFFFFFFF);
        } else if (sat > 0f) {   // prête à manger → pulsation légère du bord droit
            // The colour swings between the two values at sin(t·3), a cycle of about 2.1 s, and is
            // drawn as a 2×2 square near the right edge.
            int spark = lerpColor(0xFF8A6A3A, 0xFFFFE9A0, (float) (0.5 + 0.5 * Math.sin(t * 3.0)));
            g.fill(xb - 5, y + BAR_H / 2 - 1, xb - 3, y + BAR_H / 2 + 1, spark);
        }

        // Bonus de nourriture actif (popup compact) au-dessus de la barre de faim, côté gauche :
        // pastille de couleur par famille + % d'augmentation + durée restante en minutes.
        int fedSecs = com.dornetor.mod.client.hud.HudState.getFedSecs();
        // The bonus popup needs both remaining time and a non-empty kind.
        if (fedSecs > 0 && !com.dornetor.mod.client.hud.HudState.getFedKind().isEmpty()) {
            String kind = com.dornetor.mod.client.hud.HudState.getFedKind();
            // Any kind other than "hp" or "dmg" is labelled as speed.
            String what = kind.equals("hp") ? "vie" : (kind.equals("dmg") ? "dégâts" : "vitesse");
            // Minutes are rounded up: 61 s shows 2 min and 60 s shows 1 min.
            String txt = "+" + pct(com.dornetor.mod.client.hud.HudState.getFedPct()) + " % " + what + " · " + ((fedSecs + 59) / 60) + " min";
            float fs = 0.55f;   // plus petit que les étiquettes (0.7)
            // The extra 9 covers the colour swatch and the padding around the scaled text.
            int tw = Math.round(font.width(txt) * fs) + 9;
            // During the last 60 s, the frame and text alternate about every 0.8 s, whenever
            // sin(t·4) is positive.
            boolean blink = fedSecs < 60 && Math.sin(t * 4.0) > 0.0;   // dernière minute → clignotement du cadre et du texte
            int px = xa, py = y - 12;   // au-dessus du coin haut-gauche de la barre de faim
            // The layers are an outer edge, a gold or dimmed frame, a dark fill and a 3×3 swatch
            // coloured by kind.
            g.fill(px - 1, py - 1, px + tw + 1, py + 8, EDGE);
            g.fill(px, py, px + tw, py + 7, blink ? 0xFF8A6A3A : GOLD);
            g.fill(px + 1, py + 1, px + tw - 1, py + 6, 0xFF1C1708);
            g.fill(px + 2, py + 2, px + 5, py + 5, kind.equals("hp") ? 0xFFFF6A6A : (kind.equals("dmg") ? 0xFFFFB24A : 0xFF7FD8FF));
            smallText(g, font, txt, px + 7, py + 1, fs, blink ? 0xFFC9A15A : 0xFFFFE9C2);
        }
    }

    /**
     * Whole values print without decimals (3.0 gives "3"). Others use the float's string form with
     * a comma: 2.5 gives "2,5".
     */
    private static String pct(float v) { return (v == Math.floor(v)) ? String.valueOf((int) v) : String.valueOf(v).replace('.', ','); }

    /** Dessine `s` à (x,y) à l'échelle `scale`, ombré. */
    private static void smallText(GuiGraphics g, Font font, String s, float x, float y, float scale, int col) {
        g.pose().pushPose();
        // Translating before scaling keeps the text origin at (x, y) while the glyphs shrink, and
        // the pop restores the caller's pose.
        g.pose().translate(x, y, 0f);
        g.pose().scale(scale, scale, 1f);
        g.drawString(font, s, 0, 0, col, true);
        g.pose().popPose();
    }

    /** Bord gauche du bloc HUD, en tenant compte de la moitié du bloc de sort. */
    public static int leftEdge(int vw) { return groupLeft(vw) - PLATE_PAD - SpellHud.blockWidth() / 2; }
    /** leftEdge converti en pixels GUI réels (même mise à l'échelle virtuelle que le panneau). */
    public static int leftEdgeGui(int guiW, int guiH) {
        float v = com.dornetor.mod.client.hud.HudStyle.scale(guiW, guiH);
        // This round-trips through virtual units: the GUI width is divided by the scale, the edge
        // is computed, and the result is multiplied back.
        return Math.round(leftEdge(Math.round(guiW / v)) * v);
    }
    /** top converti en pixels GUI réels (même mise à l'échelle virtuelle que le panneau). */
    public static int topGui(int guiW, int guiH) {
        float v = com.dornetor.mod.client.hud.HudStyle.scale(guiW, guiH);
        // This uses the same round-trip as leftEdgeGui, applied to the virtual height and top.
        return Math.round(top(Math.round(guiH / v)) * v);
    }
    /** Y du bord supérieur de la plaque à partir de la hauteur VIRTUELLE du GUI. */
    public static int plateTopOf(int vh) { return plateTop(vh); }

    /** Haut du bloc HUD (hauteur virtuelle). */
    public static int top(int vh) { return barY(plateTop(vh)) - 12; }
    /** Bord gauche du groupe de barres (198 de large, centré). */
    private static int groupLeft(int sw) { return sw / 2 - 99 + 1; }
    /** Bord droit du bloc HUD, en tenant compte de la moitié du bloc de sort. */
    public static int rightEdge(int vw) { return groupLeft(vw) + 198 + PLATE_PAD + SpellHud.blockWidth() / 2; }
    /**
     * This matches x0 in onRenderHud, as plateRight matches x1.
     */
    public static int plateLeft(int vw) { return groupLeft(vw) - PLATE_PAD; }
    public static int plateRight(int vw) { return groupLeft(vw) + 198 + PLATE_PAD; }
    /** Centre de la plaque. */
    public static int centerX(int vw) { return (plateLeft(vw) + plateRight(vw)) / 2; }
    /**
     * This matches barY in onRenderHud for the same virtual height.
     */
    public static int barRowY(int vh) { return barY(plateTop(vh)); }
    /**
     * With sh = 240, the plate top is 216, the bar row 202 and top() 190.
     */
    private static int plateTop(int sh) { return sh - 24; }

    /** Modèle d'animation de barre : la valeur AFFICHÉE rampe vers la cible ; une TRAÎNÉE
     *  fantôme garde l'ancienne valeur et ne descend qu'après un court délai, comme une
     *  barre de HP MMO. Montée / stabilité = fantôme collé ; descente = fantôme en retard. */
    private static final class BarAnim {
        /**
         * -1 marks a fresh animator, and the first update snaps both values to the target.
         */
        float shown = -1f, trail = -1f;
        long lastMs;
        /**
         * The trail stays frozen until this time after a drop starts.
         */
        long trailHoldUntil;
        void update(float target, long now) {
            if (shown < 0f) { shown = target; trail = target; lastMs = now; return; }
            // dt is capped at 0.1 s so a long gap between frames does not jump the bar.
            float dt = Math.min(0.1f, (now - lastMs) / 1000f); lastMs = now;
            // This is an exponential approach; at 60 fps, dt ≈ 0.0167, closing about 20% of the
            // gap each frame.
            shown += (target - shown) * Math.min(1f, dt * 12f);
            if (Math.abs(target - shown) < 0.001f) shown = target;
            // When the target is at or above the trail, the trail follows the shown value
            // directly.
            if (target >= trail) { trail = shown; return; }   // stable ou soin : fantôme collé
            // Dégâts : le délai ne démarre qu'au début d'une nouvelle baisse.
            if (target < shown - 0.001f && now >= trailHoldUntil) trailHoldUntil = now + 400;
            // After the hold, the trail falls at 0.6 per second and never drops below the shown
            // value.
            if (now >= trailHoldUntil) trail = Math.max(shown, trail - dt * 0.6f);
        }
    }

    /**
     * One static animator per bar, so the state carries across frames.
     */
    private static final BarAnim HP_ANIM = new BarAnim();
    private static final BarAnim SAT_ANIM = new BarAnim();
    // ------------------------------------------------------------------
    // Primitives
    // ------------------------------------------------------------------

    /** Barre procédurale : contour, liseré doré, remplissage en dégradé vertical avec strie
     *  animée, pointe ondulée si la barre n'est pas pleine et traînée fantôme translucide. */

    private static void energyBar(GuiGraphics g, Font font, int xa, int xb, int y, BarAnim anim,
                                  int light, int mid, int dark, int trail,
                                  float value, long now, boolean fromRight,
                                  boolean roundL, boolean roundR, float phase, String label /* null = nombre */) {
        // The frame extends one unit above and below the BAR_H-high fill area.
        int y0 = y - 1, y1 = y + BAR_H + 1;
        // Three nested fills form the frame: an outline with corner radius 2, a gold rim with
        // radius 1, and a dark square-cornered interior.
        rounded(g, xa - 1, y0 - 1, xb + 1, y1 + 1, 2, EDGE, roundL, roundR, false);   // contour
        rounded(g, xa, y0, xb, y1, 1, GOLD, roundL, roundR, false);                    // liseré doré
        rounded(g, xa + 1, y0 + 1, xb - 1, y1 - 1, 0, 0xFF0B0F18, roundL, roundR, false);

        float shown = clamp(anim.shown), tr = clamp(anim.trail);
        int inner0 = xa + 1, inner1 = xb - 1, w = inner1 - inner0;
        int fillW = Math.round(w * shown), trailW = Math.round(w * tr);
        boolean full = shown >= 0.999f;
        double t = now / 1000.0;
        double period = 4.0;
        // ph is the position within a 4-second cycle, offset by phase so that different bars sweep
        // out of step.
        double ph = (((t + phase) % period) / period);
        // The highlight sweeps from -6 to fillW + 6 over each cycle.
        float streak = (float) (ph * (fillW + 12) - 6.0);

        // The loop runs to the wider of fill and trail so trail-only columns also get drawn.
        for (int i = 0; i < Math.max(fillW, trailW); i++) {
            int x = fromRight ? (inner1 - 1 - i) : (inner0 + i);
            boolean isFill = i < fillW;
            int tipDist = fillW - 1 - i;
            int cut = 0;
            // The last three fill columns lose rows at the top and bottom, (2 - tipDist)·0.9 plus
            // a sine wobble, clamped to 0..3. At the tip with no wobble, the cut is round(1.8) =
            // 2.
            if (isFill && !full && tipDist < 3) {
                double f = Math.sin(t * 7.0 + phase + tipDist * 1.3);
                cut = (int) Math.round((2 - tipDist) * 0.9 + f);
                cut = Math.max(0, Math.min(3, cut));
            }
            for (int yy = y + cut; yy < y + BAR_H - cut; yy++) {
                // With radius 0 the inset is always 0, so this only checks the column range.
                if (!insideRounded(x, yy, inner0, y, inner1, y + BAR_H, 0, roundL, roundR)) continue;
                int col;
                if (!isFill) {
                    col = (trail & 0x00FFFFFF) | 0xA0000000;   // fantôme translucide
                } else {
                    // k is the row position scaled by 7: the top 35% blends light to mid, and the
                    // rest blends mid to dark.
                    float k = (yy - y) / 7.0f;
                    int base = k < 0.35f ? lerpColor(light, mid, k / 0.35f)
                            : lerpColor(mid, dark, (k - 0.35f) / 0.65f);
                    // The streak centre shifts 0.9 per row, so the highlight slants and brightens
                    // pixels within 3 columns by up to 40%.
                    float d = Math.abs(i - (streak - (yy - y) * 0.9f));
                    float lift = d < 3f ? (1f - d / 3f) * 0.40f : 0f;
                    col = lerpColor(base, 0xFFFFFFFF, lift);
                }
                g.fill(x, yy, x + 1, yy + 1, col);
            }
        }

        // An empty label draws no text, while null prints the formatted value.
        if (label != null && label.isEmpty()) return;  // label vide = pas de texte
        // Label centré ; sans label, la valeur se place près du bord selon le sens de remplissage.
        String v = label != null ? label : format(value);
        float s = 0.7f;
        float tw = font.width(v) * s;
        // With a label, the text is centred. Without one, the number sits 4 units inside the edge
        // opposite the fill's origin.
        float tx = label != null ? (xa + xb) / 2f - tw / 2f
                : (fromRight ? xa + 4 : xb - 4 - tw);
        g.pose().pushPose();
        g.pose().translate(tx, y + 1, 0);
        g.pose().scale(s, s, 1f);
        g.drawString(font, v, 0, 0, 0xFFFFFFFF, true);
        g.pose().popPose();
    }

    /** Barre KIT : sprites Kit.bar (piste + remplissage, traînée incluse) + label centré. */
    private static void kitBar(GuiGraphics g, net.minecraft.client.gui.Font font, int xa, int xb, int y, BarAnim anim, boolean hp, String label) {
        // The sprite box is 2 units wider on each side and 12 high starting at y - 2. The trail is
        // passed as max(shown, trail), so it never falls short of the fill.
        Kit.bar(g, hp ? Kit.HUD_HP_TRACK : Kit.HUD_FOOD_TRACK, hp ? Kit.HUD_HP : Kit.HUD_FOOD,
                xa - 2, y - 2, (xb - xa) + 4, 12, clamp(anim.shown), clamp(Math.max(anim.shown, anim.trail)));
        if (label == null || label.isEmpty()) return;
        float s = 0.7f;
        g.pose().pushPose();
        // The vertical offset (8 - 7·0.7) / 2 = 1.55 centres the 7-high glyphs, scaled to 0.7,
        // inside the 8-high bar.
        g.pose().translate((xa + xb) / 2f - font.width(label) * s / 2f, y + (8f - 7f * s) / 2f, 0f);
        g.pose().scale(s, s, 1f);
        g.drawString(font, label, 0, 0, 0xFFFFFFFF, true);
        g.pose().popPose();
    }

    /** Étroite bande de progression XP avec strie animée. */
    private static void xpBar(GuiGraphics g, int xa, int y, int xb, float pct) {
        int y0 = y - 1, y1 = y + XP_H + 1;
        rounded(g, xa - 1, y0 - 1, xb + 1, y1 + 1, 2, EDGE, true, true, false);
        rounded(g, xa, y0, xb, y1, 1, GOLD, true, true, false);
        rounded(g, xa + 1, y0 + 1, xb - 1, y1 - 1, 0, 0xFF0B0F18, true, true, false);
        int inner0 = xa + 1, inner1 = xb - 1;
        int fillW = Math.round((inner1 - inner0) * clamp(pct));
        // The highlight runs on a 6-second cycle, using the same sweep formula as energyBar.
        double ph = (System.currentTimeMillis() / 1000.0 % 6.0) / 6.0;
        float streak = (float) (ph * (fillW + 12) - 6.0);
        for (int i = 0; i < fillW; i++) for (int r = 0; r < XP_H; r++) {
            if (!insideRounded(inner0 + i, y + r, inner0, y, inner1, y + XP_H, 0, true, true)) continue;
            // The top row is a highlight, the middle rows the base green and the bottom row a
            // shade; lift peaks at 35%.
            int base = r == 0 ? 0xFFB6F27A : (r < XP_H - 1 ? 0xFF5FC83A : 0xFF2E7A1E);
            float d = Math.abs(i - (streak - r * 0.9f));
            int col = lerpColor(base, 0xFFFFFFFF, d < 3f ? (1f - d / 3f) * 0.35f : 0f);
            g.fill(inner0 + i, y + r, inner0 + i + 1, y + r + 1, col);
        }
    }

    /** Remplit un rectangle dont les coins sont arrondis (rayon c) à gauche et/ou à droite. */
    private static void rounded(GuiGraphics g, int x0, int y0, int x1, int y1, int c, int col, boolean left, boolean right, boolean topOnly) {
        int h = y1 - y0;
        for (int r = 0; r < h; r++) {
            // topOnly = arrondi seulement en HAUT (bas plat).
            int d = topOnly ? r : Math.min(r, h - 1 - r);
            int inset = Math.max(0, c - d);
            g.fill(x0 + (left ? inset : 0), y0 + r, x1 - (right ? inset : 0), y0 + r + 1, col);
        }
    }

    private static boolean insideRounded(int x, int y, int x0, int y0, int x1, int y1, int c, boolean left, boolean right) {
        int r = y - y0, h = y1 - y0;
        // This uses the same inset formula as rounded, so the hit test matches what rounded fills.
        int inset = Math.max(0, c - Math.min(r, h - 1 - r));
        return x >= x0 + (left ? inset : 0) && x < x1 - (right ? inset : 0);
    }

    /** Emblème de niveau octogonal avec le niveau au centre. */
    private static void emblem(GuiGraphics g, Font font, int cx, int cy, int level) {
        int r = EMB / 2;
        octagon(g, cx, cy, r + 1, EDGE);
        octagon(g, cx, cy, r, GOLD);
        octagon(g, cx, cy, r - 1, 0xFF151B28);
        String lv = String.valueOf(level);
        // The scale shrinks the number to fit EMB - 6 = 11 units and never enlarges it; Math.max
        // guards against a zero width.
        float s = Math.min(1f, (EMB - 3f * 2f) / Math.max(1, font.width(lv)));
        float ink = font.width(lv) - 1;
        g.pose().pushPose();
        // ink drops the final column from the width so the number is centred on its visible
        // pixels.
        g.pose().translate(cx - 0.5f - ink * s / 2f, cy - 0.5f - (7f - 3.5f) * s, 0f);
        g.pose().scale(s, s, 1f);
        g.drawString(font, lv, 0, 0, 0xFFFFE9C2, true);
        g.pose().popPose();
    }

    private static void octagon(GuiGraphics g, int cx, int cy, int r, int col) {
        // Octogone coupé à 2/5 du rayon ; les lignes du centre vont d'un bord plat à l'autre.
        int c = Math.max(1, r * 2 / 5);
        for (int dy = -r; dy < r; dy++) {
            int inset = Math.max(0, c - Math.min(r + dy, (r - 1) - dy));
            g.fill(cx - r + inset, cy + dy, cx + r - inset, cy + dy + 1, col);
        }
    }

    // ------------------------------------------------------------------
    // Formatage + couleurs + clamp
    // ------------------------------------------------------------------

    private static String format(float v) {
        long n = Math.round(v);
        // Rounding sends small positive values such as 0.3 to 1, never 0.
        if (n == 0 && v > 0.0f) n = 1;   // ne jamais afficher "0" pour une valeur non nulle
        // From 100,000 up, whole thousands are shown: 123,456 reads "123k".
        if (n >= 100_000) return (n / 1000) + "k";
        // The French locale writes a comma: 12,345 reads "12,3k".
        if (n >= 10_000) return String.format(Locale.FRANCE, "%.1fk", n / 1000.0f);
        return String.valueOf(n);
    }

    /**
     * Each RGB channel is interpolated with t clamped to 0..1, and the result's alpha is always
     * 0xFF, whatever the inputs' alpha. A red channel of 0 towards 255 at t = 0.5 gives
     * round(127.5) = 128.
     */
    private static int lerpColor(int a, int b, float t) {
        t = clamp(t);
        int ar = (a >> 16) & 0xFF, ag = (a >> 8) & 0xFF, ab = a & 0xFF;
        int br = (b >> 16) & 0xFF, bg = (b >> 8) & 0xFF, bb = b & 0xFF;
        return 0xFF000000
                | (Math.round(ar + (br - ar) * t) << 16)
                | (Math.round(ag + (bg - ag) * t) << 8)
                | Math.round(ab + (bb - ab) * t);
    }

    private static float clamp(float v) {
        return Math.max(0f, Math.min(1f, v));
    }
}
