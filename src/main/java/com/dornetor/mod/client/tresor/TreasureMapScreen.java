/*
 * Shows a treasure map screen built from a JSON object: name, rarity, hint, colour, mask width and
 * height, cross position, and a Base64 mask with one byte per pixel, row by row. The constructor
 * validates the mask size and paints it into one shared dynamic texture, so open constructs the
 * screen before setting it. render lays out a kit-style panel and stretches the texture into a
 * parchment area. It then draws the cross, the north marker, the title and the wrapped hint at
 * fixed sizes.
 */
package com.dornetor.mod.client.tresor;

import com.dornetor.mod.client.kit.KitGui;
import com.dornetor.mod.client.screen.widget.WynxusStyle;
import com.google.gson.JsonObject;
import com.mojang.blaze3d.platform.NativeImage;

import java.util.Base64;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;

/**
 * Carte au tresor -- rendu 2D. L'ile est un masque recu (0 = ocean, autres valeurs =
 * types de terrain). Le masque est peint a son echelle native dans une texture
 * dynamique, puis mis a l'echelle au rendu. La croix rouge et l'indicateur du nord
 * sont dessines en GUI, a taille fixe quel que soit le zoom.
 */
public class TreasureMapScreen extends Screen {
    private static final ResourceLocation TEX = ResourceLocation.fromNamespaceAndPath(
            "foxdeathmod", "dynamic/tresor_carte");
    /**
     * Shared across instances. Each paint closes the previous texture before registering the new
     * one under the same TEX location, so only one map texture is kept.
     */
    private static DynamicTexture texture;

    private final String name;
    private final String rarity;
    private final String hint;
    private final int color;
    private final int mw;
    private final int mh;
    /**
     * Cross position in mask pixel units; render multiplies it by the same scale as the image.
     */
    private final float mx;
    private final float mz;

    private TreasureMapScreen(JsonObject o) {
        super(Component.literal("Carte au trésor"));
        this.name = o.get("name").getAsString();
        this.rarity = o.get("rarity").getAsString();
        this.hint = o.get("hint").getAsString();
        this.color = o.get("color").getAsInt();
        this.mw = o.get("w").getAsInt();
        this.mh = o.get("h").getAsInt();
        this.mx = o.get("mx").getAsFloat();
        this.mz = o.get("mz").getAsFloat();
        byte[] mask = Base64.getDecoder().decode(o.get("mask").getAsString());
        // The product is computed as a long so a huge width and height cannot overflow past the
        // check; extra mask bytes are allowed and ignored.
        if (mw <= 0 || mh <= 0 || (long) mw * mh > mask.length) {
            throw new IllegalArgumentException("Masque de carte incoherent : " + mw + "x" + mh);
        }
        paint(mask);
    }

    /** Ouvre la carte a partir des champs recus. */
    public static void open(JsonObject o) {
        TreasureMapScreen screen;
        try {
            screen = new TreasureMapScreen(o);
        } catch (IllegalArgumentException e) {
            return; // masque incoherent : pas de carte
        }
        Minecraft.getInstance().setScreen(screen);
    }

    /**
     * Peint le masque a l'echelle native : lisere clair sur l'ocean pres des terres,
     * vagues discretes, bord sombre de 1px sur les terres, et leger grain a l'interieur.
     */
    private void paint(byte[] mask) {
        NativeImage img = new NativeImage(mw, mh, false);
        for (int j = 0; j < mh; j++) {
            for (int i = 0; i < mw; i++) {
                // Row-major index: pixel (i, j) is at j * mw + i.
                int v = mask[j * mw + i];
                int rgb;
                if (v == 0) {
                    boolean coast = near(mask, i, j, 1);
                    // Wave dots follow a fixed arithmetic pattern, so the sea looks the same on
                    // every paint; for example, (0,0) matches because both sums are 0.
                    boolean wave = !coast && (((i * 7 + j * 13) % 23 == 0) || (i + j * 3) % 31 == 0);
                    rgb = coast ? 0xC9B48A : wave ? 0xCDBB92 : 0xDCCCA4;
                } else {
                    boolean edge = near(mask, i, j, 0);
                    // Land values other than 1 and 2 all take the third shade.
                    rgb = edge ? 0x6B4E2E
                            : v == 1 ? 0xCFB27A : v == 2 ? 0xB08F5C : 0x8A6A40;
                    // grain leger, deterministe par pixel
                    int grain = ((i * 92821 + j * 68917) >>> 4) & 7;
                    // grain runs from 0 to 7, so the factor runs from 0.94 to 1.024; edge pixels
                    // keep their exact shade.
                    if (!edge) rgb = shade(rgb, 0.94f + grain * 0.012f);
                }
                // Repacks 0xRRGGBB with red moved to the low byte and blue to bits 16-23, plus
                // full alpha, which is the byte order setPixelRGBA takes.
                img.setPixelRGBA(i, j, 0xFF000000 | (rgb & 0xFF) << 16 | (rgb & 0xFF00) | (rgb >> 16 & 0xFF));
            }
        }
        if (texture != null) texture.close();
        texture = new DynamicTexture(img);
        Minecraft.getInstance().getTextureManager().register(TEX, texture);
    }

    /** what : 1 = a 1 px d'une terre, 0 = a 1 px d'un ocean (le bord du masque compte comme ocean). */
    private boolean near(byte[] m, int i, int j, int what) {
        // The 3x3 window includes the pixel itself, which never matches because callers only ask
        // for the type opposite to the pixel.
        for (int dj = -1; dj <= 1; dj++) for (int di = -1; di <= 1; di++) {
            int a = i + di, b = j + dj;
            // Out-of-bounds neighbours count as ocean: they return true when looking for ocean and
            // are skipped when looking for land, so land on the mask border always gets the dark
            // edge.
            if (a < 0 || b < 0 || a >= mw || b >= mh) { if (what == 0) return true; continue; }
            boolean land = m[b * mw + a] != 0;
            if ((what == 0) ? !land : land) return true;
        }
        return false;
    }

    /** Eclaircit/assombrit un RGB (k<1 assombrit, k>1 eclaircit), clamp a 255. */
    private static int shade(int rgb, float k) {
        // Multiplying can exceed 255 when k > 1, so each channel is clamped; the int cast
        // truncates toward zero.
        int r = Math.min(255, (int) (((rgb >> 16) & 0xFF) * k));
        int g = Math.min(255, (int) (((rgb >> 8) & 0xFF) * k));
        int b = Math.min(255, (int) ((rgb & 0xFF) * k));
        return (r << 16) | (g << 8) | b;
    }

    /** L'ecran ne met pas le jeu en pause. */
    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    public void renderBackground(GuiGraphics g, int mouseX, int mouseY, float pt) {
        // le fond est dessine dans render()
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float pt) {
        g.fill(0, 0, width, height, 0x88000000);
        // The panel is laid out at 560x470 design units scaled by k, capped at 0.55; a 960x540 GUI
        // gives k = 0.55 and a 308x259 panel at (326, 140).
        float k = Math.min(0.55f, Math.min(width / 560f, height / 470f));
        int pw = Math.round(560 * k);
        int ph = Math.round(470 * k);
        int px = (width - pw) / 2;
        int py = (height - ph) / 2;
        KitGui.panel(g, font, px, py, pw, ph, k, "Carte au trésor", rarity);

        // le parchemin sous le cadre de kit
        int in = Math.round(34 * k);
        int top = py + Math.round(64 * k);   // sous l'en-tete du panneau
        int textH = 46;                     // place du nom + phrase d'indication
        int ax = px + in;
        int ay = top;
        int aw = pw - 2 * in;
        // The map area leaves the bottom inset and textH below it for the title and hint; in the
        // 960x540 example aw = 270 and ah = 159.
        int ah = py + ph - in - top - textH;
        g.fill(ax, ay, ax + aw, ay + ah, 0xFF6B4E2E); // bord parchemin
        g.fill(ax + 1, ay + 1, ax + aw - 1, ay + ah - 1, 0xFFDCCCA4);
        // on flushe le quad du parchemin avant de dessiner la texture de l'ile par-dessus
        g.flush();

        // Largest uniform scale that fits the mask inside the area with 6 pixels of margin per
        // side; a 64x64 mask there gives s of about 2.297 and a 147-pixel square.
        float s = Math.min((float) (aw - 12) / mw, (float) (ah - 12) / mh);
        int iw = Math.round(mw * s);
        int ih = Math.round(mh * s);
        int ix = ax + (aw - iw) / 2;
        int iy = ay + (ah - ih) / 2;
        // Draws the whole mw x mh texture stretched to iw x ih.
        g.blit(TEX, ix, iy, iw, ih, 0.0F, 0.0F, mw, mh, mw, mh);

        // la croix rouge, en GUI : taille constante quel que soit le zoom
        int cx = ix + Math.round(mx * s);
        int cy = iy + Math.round(mz * s);
        int r = 4;
        for (int d = -r; d <= r; d++) {
            // Each step paints a 2x2 square on both diagonals, giving an X nine steps across
            // whatever s is.
            g.fill(cx + d - 1, cy + d - 1, cx + d + 1, cy + d + 1, 0xFFA3171B);
            g.fill(cx + d - 1, cy - d - 1, cx + d + 1, cy - d + 1, 0xFFA3171B);
        }

        // l'indicateur du nord, dans le coin du parchemin
        int rx = ax + aw - 14;
        int ry = ay + 14;
        // An 18-pixel vertical bar and a 19-pixel horizontal bar cross at (rx, ry), with the N
        // drawn above them.
        g.fill(rx, ry - 9, rx + 1, ry + 9, 0xFF6B4E2E);
        g.fill(rx - 9, ry, rx + 10, ry + 1, 0xFF6B4E2E);
        g.drawString(font, "N", rx - 2, ry - 19, 0xFF6B4E2E, false);

        int ty = ay + ah + 5;
        var title = WynxusStyle.wyn(name);
        // Full alpha is forced so the title draws opaque whatever the top byte of color holds.
        g.drawString(font, title, px + (pw - font.width(title)) / 2, ty, 0xFF000000 | color, true);
        List<FormattedCharSequence> lines = font.split(
                Component.literal(hint + " Creuse à la pelle sous la croix."),
                pw - 2 * in - 8);
        // The hint is wrapped to the parchment width less 8 pixels, and each line is centred on
        // the panel, 10 pixels below the previous one.
        int ly = ty + 12;
        for (var l : lines) {
            g.drawString(font, l, px + (pw - font.width(l)) / 2, ly, 0xFFF3E6CF, false);
            ly += 10;
        }
    }

    @Override
    public void removed() {
        super.removed();
    }
}
