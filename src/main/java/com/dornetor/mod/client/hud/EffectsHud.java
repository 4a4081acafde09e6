/*
 * Draws the player's shown effects as a row of cards in the bottom-left corner and reports the
 * height that row needs, so other HUD parts can stack above it. shown picks and orders the effects
 * for both render and reservedHeight, and the two must agree on when the row is hidden. render
 * lays out in logical pixels under a HudStyle scale, stops before the limit set by HudRenderer and
 * SkillXpHud, and draws each card as box, strip, icon, level and time.
 */
package com.dornetor.mod.client.hud;

import com.dornetor.mod.client.kit.Kit;
import com.dornetor.mod.client.screen.widget.PageStyle;
import com.dornetor.mod.client.skills.SkillXpHud;
import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.systems.RenderSystem;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.neoforged.neoforge.client.event.RenderGuiEvent;

/**
 * The bottom-left row of active potion effects: one card per effect with an
 * icon box and a strip in the category color (green = not harmful, red =
 * harmful), growing to the RIGHT from the left edge and stopping before the
 * bottom bars.
 *
 * The amplifier shows as a small roman numeral on the box, the remaining
 * time sits under it.
 */
public final class EffectsHud {
    private EffectsHud() {}

    /** Card geometry (gui-scaled px). */
    private static final int MARGIN_X = 4;      // left edge
    private static final int MARGIN_BOTTOM = 4;
    /** Height of the icon box. */
    private static final int CASE_H = 27;
    private static final int CARD_W = 24, CARD_H = 37;  // icon box + time below
    private static final int GAP = 3;

    /** The effects to show: those with a visible icon. */
    private static List<MobEffectInstance> shown(Minecraft mc) {
        if (mc.player == null) return List.of();
        List<MobEffectInstance> list = new ArrayList<>();
        for (MobEffectInstance e : mc.player.getActiveEffects()) {
            if (e.showIcon()) list.add(e);
        }
        // Beneficial first, then the rest; the soonest to expire first in each group.
        list.sort(Comparator
                .comparing((MobEffectInstance e) -> e.getEffect().value().getCategory() != MobEffectCategory.BENEFICIAL)
                .thenComparingInt(MobEffectInstance::getDuration));
        return list;
    }

    /**
     * The height the row reserves at the bottom (gui-scaled px): 0 when the
     * GUI is hidden or the player has no shown effect. Shares
     * {@link HudStyle#scale} with {@link #render}, so the stacking offset is exact.
     */
    public static int reservedHeight() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.options.hideGui || shown(mc).isEmpty()) return 0;
        Window w = mc.getWindow();
        // At scale 1 this is 37 + 2 * 4 = 45 px; it tests the same hideGui flag and effect list
        // that make render draw nothing.
        return Math.round((CARD_H + 2 * MARGIN_BOTTOM) * HudStyle.scale(w.getGuiScaledWidth(), w.getGuiScaledHeight()));
    }

    public static void render(RenderGuiEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.options.hideGui) return;
        List<MobEffectInstance> effects = shown(mc);
        if (effects.isEmpty()) return;

        GuiGraphics g = event.getGuiGraphics();
        Font font = mc.font;
        float sc = HudStyle.scale(g.guiWidth(), g.guiHeight());
        // Dividing by the scale and then scaling the pose by it keeps the layout in logical
        // pixels: a 480-wide GUI at scale 1.5 is laid out as 320 wide.
        int vw = Math.round(g.guiWidth() / sc);   // logical (gui-scaled) px
        int vh = Math.round(g.guiHeight() / sc);
        g.pose().pushPose();
        g.pose().scale(sc, sc, 1f);

        int y = vh - MARGIN_BOTTOM - CARD_H;
        int x = MARGIN_X;
        // Growing rightward we could meet the bottom bars: cut the list there.
        int maxX = Math.min(HudRenderer.leftEdge(vw) - 6, HudRenderer.plateLeft(vw) - 6 - SkillXpHud.reservedWidth(font));
        for (MobEffectInstance effect : effects) {
            if (x + CARD_W > maxX) break;
            boolean good = effect.getEffect().value().getCategory() != MobEffectCategory.HARMFUL;
            int edge = good ? 0xFF6EE7A0 : 0xFFE05A4A;

            Kit.image(g, Kit.HUD_EFFECT, x - 1, y, CARD_W + 2, CASE_H);
            // 1px strip in the category color near the bottom of the box.
            g.fill(x + 6, y + CASE_H - 4, x + CARD_W - 6, y + CASE_H - 3, edge);

            // The icon: the mob-effect sprite, 16².
            // Inside the last 10s the icon blinks, one blink per second.
            float alpha = 1f;
            if (!effect.isInfiniteDuration() && effect.getDuration() < 200) {
                // Durations are in ticks, so 200 is 10 seconds. With d ticks left, alpha is 1 at d
                // = 0 and at d = 10, and 0.45 at d = 5.
                alpha = 0.45f + 0.55f * (float) Math.abs(Math.cos(effect.getDuration() * Math.PI / 10.0));
            }
            // The flush sends earlier batched drawing out before the shader color changes, so only
            // the icon fades; the color is set back to opaque for everything drawn later.
            g.flush();
            RenderSystem.enableBlend();
            RenderSystem.setShaderColor(1f, 1f, 1f, alpha);
            g.blit(x + 4, y + 7, 0, 16, 16, mc.getMobEffectTextures().get(effect.getEffect()));
            RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
            RenderSystem.disableBlend();

            // The amplifier as a small roman numeral, right-aligned on the box.
            if (effect.getAmplifier() > 0) {
                String lvl = roman(effect.getAmplifier() + 1);
                PageStyle.small(g, font, lvl, x + CARD_W - 6 - Math.round(font.width(lvl) * 0.75f), y + 7, 0xFFFFD98A);
            }

            // The remaining time, under the box.
            String time = effect.isInfiniteDuration() ? "∞" : clock(effect.getDuration() / 20);
            HudTiles.label(g, font, time, x + CARD_W / 2, y + CASE_H + 1, good ? 0xFFF3E6CF : 0xFFF0A090, 0.75f);

            x += CARD_W + GAP;
        }
        g.pose().popPose();
    }

    /** M:SS clock (hours once it gets long). */
    private static String clock(int seconds) {
        // 125 seconds gives 2:05; from one hour on only whole hours show, so 7300 seconds gives
        // 2h.
        if (seconds >= 3600) return (seconds / 3600) + "h";
        return (seconds / 60) + String.format(":%02d", seconds % 60);
    }

    private static String roman(int n) {
        return switch (n) {
            case 2 -> "II";
            case 3 -> "III";
            case 4 -> "IV";
            case 5 -> "V";
            default -> String.valueOf(n);
        };
    }
}
