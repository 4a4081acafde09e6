package com.dornetor.mod.client.screen.menu;

import com.dornetor.mod.client.screen.widget.CustomButton;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

/**
 * Boutons du lobby : deux écritures visuelles distinctes.
 *  • HERO  — l'action principale : bloc dégradé, liseré doré, halo chaud au survol.
 *  • GHOST — le reste : invisible au repos, simple teinte et liseré dorés au survol.
 *
 * Le survol s'écrit en douceur (lissage au delta-time) : soulèvement à peine
 * perceptible, lueur qui s'intensifie.
 */
public class MenuButton extends Button {

    public enum Style { HERO, GHOST }

    private static final int GOLD = 0xFFF5BF7A;
    /** Or très clair, couleur cible du texte au survol. */
    private static final int GOLD_BRIGHT = 0xFFFFD98A;
    private static final int TEXT = 0xFFD8DEE9;

    private final Style style;
    private float hover;
    private long lastNanos = -1L;

    public MenuButton(Style style, int x, int y, int w, int h, Component label, OnPress onPress) {
        super(x, y, w, h, label, onPress, DEFAULT_NARRATION);
        this.style = style;
    }

    @Override
    public void renderWidget(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        advanceHover();
        // HERO rises up to 2 px and GHOST up to 1 px. The lift is rounded, so the button only
        // starts moving once hover passes 0.25 (HERO) or 0.5 (GHOST).
        int lift = Math.round(hover * (style == Style.HERO ? 2f : 1f));
        int x = getX(), y = getY() - lift;
        int w = this.width, h = this.height;
        Font font = Minecraft.getInstance().font;

        if (style == Style.HERO) {
            // Halo chaud — joue le rôle de l'ombre flottante.
            int halo = Math.round(hover * 3f);
            if (halo > 0) {
                // Alpha goes up to 42 of 255 when hover is 1. It is shifted into the top byte and
                // ORed with the RGB below.
                int a = Math.round(hover * 42f) << 24;
                CustomButton.roundedFill(g, x - halo, y - halo, w + halo * 2, h + halo * 2, a | 0x00F5BF7A);
            }

            int top = blend(0xFF2A2013, 0xFF4A3617, hover);
            int bot = blend(0xFF171208, 0xFF2A1F0D, hover);
            CustomButton.roundedFillGradient(g, x, y, w, h, top, bot);

            // Un seul liseré doré, un peu plus vif au survol.
            CustomButton.roundedStroke(g, x, y, w, h, blend(0xFF8A6B33, GOLD_BRIGHT, hover));

            // Grand libellé centré et ombré, agrandi par la pose.
            String label = getMessage().getString();
            int labelColor = blend(0xFFF5BF7A, GOLD_BRIGHT, hover); // or plein au survol
            float s = 1.35f;
            g.pose().pushPose();
            // The label is 8 px tall before scaling, so 8*s is its drawn height. Translating to
            // the centre before scaling keeps the centring in screen pixels.
            g.pose().translate(x + w / 2f, y + (h - 8f * s) / 2f, 0);
            g.pose().scale(s, s, 1f);
            // The x offset is in pre-scale units because the pose is already scaled. Half the
            // unscaled width therefore centres the scaled text.
            g.drawString(font, label, -font.width(label) / 2, 0, labelColor, true);
            g.pose().popPose();
        } else {
            // Tertiaire : invisible au repos, un fin liseré et une teinte au survol.
            if (hover > 0.01f) {
                // The dark tint reaches alpha 150 when hover is 1, while the gold stroke reaches
                // full opacity.
                CustomButton.roundedFill(g, x, y, w, h, ((Math.round(hover * 150f)) << 24) | 0x000E121A);
                CustomButton.roundedStroke(g, x, y, w, h, (Math.round(hover * 255f) << 24) | 0x00F5BF7A);
            }
            int color = blend(TEXT, GOLD_BRIGHT, hover);
            g.drawCenteredString(font, getMessage(), x + w / 2, y + (h - 8) / 2, color);
        }
    }

    /** Lissage exponentiel — indépendant du taux d'images. */
    private void advanceHover() {
        long now = System.nanoTime();
        // The first frame after construction gets dt 0, and dt is capped at 0.1 s so a long stall
        // cannot make the hover jump in one step.
        float dt = lastNanos < 0 ? 0f : Math.min((now - lastNanos) / 1_000_000_000f, 0.1f);
        lastNanos = now;
        float target = isHovered() ? 1f : 0f;
        // Exponential approach at rate 12/s. At 60 fps, dt is about 0.0167, so each frame closes
        // about 20% of the remaining gap. The factor is clamped to 1 so the hover never overshoots
        // its target.
        hover += (target - hover) * Math.min(1f, dt * 12f);
    }

    /**
     * Interpolates each ARGB byte, alpha included, by t clamped to [0,1]. For example, blending
     * 0x00 with 0xFF at t=0.5 gives 0x80 in that channel.
     */
    private static int blend(int a, int b, float t) {
        t = Math.max(0f, Math.min(1f, t));
        int out = 0;
        for (int shift = 0; shift <= 24; shift += 8) {
            int ca = (a >> shift) & 0xFF, cb = (b >> shift) & 0xFF;
            out |= (Math.round(ca + (cb - ca) * t) & 0xFF) << shift;
        }
        return out;
    }
}
