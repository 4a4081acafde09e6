/*
 * Animates a season-dependent menu backdrop and, in the festive season, draws hanging light
 * garlands. The season is chosen once from the current date. A fixed pool of particles lives in
 * parallel static arrays that persist across frames, so every call to backdrop moves each particle
 * by the real time elapsed since the previous call. All particles are batched into one triangle
 * mesh and drawn with the position-colour shader. The garlands in front use only GuiGraphics fills
 * and draw nothing outside the festive season.
 */
package com.dornetor.mod.client.screen;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.time.LocalDate;
import java.time.MonthDay;
import java.util.Random;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.GameRenderer;

/**
 * Saisons du menu — un vivant discret, jamais intrusif :
 * <ul>
 *   <li><b>Automne (23 sept → 30 nov)</b> : des feuilles tombent lentement,
 *       tournent sur elles-mêmes et dérivent au vent.</li>
 *   <li><b>Hiver (7 janv → 19 mars)</b> : une neige fine descend et vire de côté.</li>
 *   <li><b>Printemps (20 mars → 20 juin)</b> : pétales roses qui flottent en tournoyant.</li>
 *   <li><b>Été (21 juin → 22 sept)</b> : lucioles jaunes qui clignotent et montent.</li>
 *   <li><b>Fêtes (1er déc → 6 janv)</b> : neige légère + guirlandes lumineuses suspendues
 *       sur le bord haut du menu, chaque ampoule pulsant à son rythme.</li>
 * </ul>
 *
 * Aucune texture : tout est dessiné en triangles de couleur. Les guirlandes sont
 * dessinées par {@link #front}, le reste par {@link #backdrop}.
 */
final class MenuSeasons {

    /**
     * Static-only holder; never instantiated.
     */
    private MenuSeasons() {}

    enum Kind { AUTOMNE, HIVER, PRINTEMPS, ETE, NOEL }

    /**
     * Particle pool size; every array below is indexed from 0 to N-1, and index i across all of
     * them describes one particle.
     */
    private static final int N = 70;

    private static final float[] X = new float[N];
    private static final float[] Y = new float[N];
    /**
     * X and Y are GUI-scaled pixels; VX, VY and SPIN are per second, because backdrop multiplies
     * them by dt in seconds.
     */
    private static final float[] VX = new float[N];   // dérive horizontale
    private static final float[] VY = new float[N];   // chute
    private static final float[] ROT = new float[N];  // angle de rotation des feuilles
    private static final float[] SPIN = new float[N]; // vitesse de rotation (°/s)
    private static final float[] SIZE = new float[N];
    /**
     * Random phase between 0 and about 2π that offsets each particle's sway and, in summer, its
     * blinking.
     */
    private static final float[] PH = new float[N];
    private static final int[] COL = new int[N];
    /**
     * init becomes true after the first full spawn; last holds the previous frame's nanoTime, and
     * 0 means no previous frame.
     */
    private static boolean init;
    private static long last;
    /**
     * Null until the first kind() call, then fixed for the rest of the run.
     */
    private static Kind kind;

    /** La saison courante (mémorisée : ne change pas en cours de partie). */
    static Kind kind() {
        // MonthDay ignores the year, so the festive range wraps across New Year: Dec 1 is after
        // Nov 30 and Jan 6 is before Jan 7, so both give NOEL. Jan 7 falls through to HIVER, and
        // Sept 23 reaches AUTOMNE.
        if (kind == null) {
            LocalDate d = LocalDate.now();
            MonthDay md = MonthDay.from(d);
            if (md.isAfter(MonthDay.of(11, 30)) || md.isBefore(MonthDay.of(1, 7))) {
                kind = Kind.NOEL; // 1er déc. → 6 janv.
            } else if (md.isBefore(MonthDay.of(3, 20))) {
                kind = Kind.HIVER;
            } else if (md.isBefore(MonthDay.of(6, 21))) {
                kind = Kind.PRINTEMPS;
            } else if (md.isBefore(MonthDay.of(9, 23))) {
                kind = Kind.ETE;
            } else {
                kind = Kind.AUTOMNE;
            }
        }
        return kind;
    }

    /**
     * 0xRRGGBB colours without alpha; alpha is chosen separately in backdrop.
     */
    private static final int[] LEAVES = {0xD2632A, 0xB8432A, 0xE8AE34, 0xC24A1E, 0x9A5A2A, 0xE08A30};
    private static final int[] PETALS = {0xF4B8CF, 0xF7C9DA, 0xEFA3C0, 0xFFFFFF};

    /**
     * With anywhere set, the particle is scattered over the whole screen, which is used for the
     * first fill. Otherwise it starts just off screen on the side it travels from.
     */
    private static void spawn(Random r, int i, float w, float h, boolean anywhere) {
        Kind k = kind();
        X[i] = r.nextFloat() * w;
        // Fireflies start at h+6 because they rise. The others start between -8 and -38, inside
        // backdrop's -40 and h+10 limits, so a fresh particle is not respawned again at once.
        Y[i] = anywhere ? r.nextFloat() * h : (k == Kind.ETE ? h + 6 : -8 - r.nextFloat() * 30);
        PH[i] = r.nextFloat() * 6.28f;
        ROT[i] = r.nextFloat() * 360;
        switch (k) {
            case AUTOMNE -> {
                VY[i] = 10 + r.nextFloat() * 14;
                // (r - 0.4) × 10 spans -4 to 6, so the drift leans rightwards.
                VX[i] = (r.nextFloat() - 0.4f) * 10;
                SPIN[i] = (r.nextFloat() - 0.5f) * 160;   // tourne sur elle-même
                SIZE[i] = 2.2f + r.nextFloat() * 2f;       // feuilles un peu plus grandes
                COL[i] = LEAVES[r.nextInt(LEAVES.length)];
            }
            case PRINTEMPS -> {
                VY[i] = 7 + r.nextFloat() * 9;   // pétale plus léger, chute douce
                VX[i] = (r.nextFloat() - 0.4f) * 10;
                SPIN[i] = (r.nextFloat() - 0.5f) * 200;
                SIZE[i] = 1.4f + r.nextFloat() * 1.4f;
                COL[i] = PETALS[r.nextInt(PETALS.length)];
            }
            case ETE -> {
                VY[i] = -(3 + r.nextFloat() * 5); // monte lentement
                VX[i] = (r.nextFloat() - 0.5f) * 4;
                SPIN[i] = 0;
                SIZE[i] = 0.8f + r.nextFloat() * 0.9f;
                COL[i] = 0xFFE27A;
            }
            // Covers both HIVER and NOEL, so the festive season reuses the winter snow.
            default -> {                          // HIVER / NOEL : neige fine
                VY[i] = 6 + r.nextFloat() * 10;
                VX[i] = 1 + r.nextFloat() * 3;    // dérive vers la droite
                SPIN[i] = 0;
                SIZE[i] = 0.7f + r.nextFloat() * 1.3f;
                COL[i] = 0xF2F6FF;                // blanc-bleuté
            }
        }
    }

    /** Décor animé de fond : feuilles, pétales, neige ou lucioles selon la saison. */
    static void backdrop(float t) {
        Minecraft mc = Minecraft.getInstance();
        // The size is read every frame, so respawns follow a resized window, while existing
        // particles keep their coordinates.
        float w = mc.getWindow().getGuiScaledWidth();
        float h = mc.getWindow().getGuiScaledHeight();
        Random r = new Random();
        if (!init) {
            for (int i = 0; i < N; i++) {
                spawn(r, i, w, h, true);
            }
            init = true;
        }
        long now = System.nanoTime();
        // The first frame gets dt = 0. Long gaps are capped at 0.1 s, so a 250 ms stall moves
        // particles as if only 100 ms had passed instead of making them jump.
        float dt = last == 0 ? 0 : Math.min(0.1f, (now - last) / 1e9f);
        last = now;

        Kind k = kind();
        RenderSystem.disableDepthTest();
        RenderSystem.depthMask(false);
        // Culling is off because mirrored leaf halves (side = -1) have the opposite winding and
        // would otherwise be dropped.
        RenderSystem.disableCull();
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.setShader(GameRenderer::getPositionColorShader);
        // Every helper below appends vertices in groups of three to this single TRIANGLES buffer.
        BufferBuilder b = Tesselator.getInstance()
                .begin(VertexFormat.Mode.TRIANGLES, DefaultVertexFormat.POSITION_COLOR);

        for (int i = 0; i < N; i++) {
            // Dérive au vent + tombée/ascension.
            float sway = (float) Math.sin(t * 1.3f + PH[i]);
            // Sinusoidal sway is added to the base drift, with an amplitude of 9 px/s in autumn
            // and 4 px/s otherwise.
            X[i] += (VX[i] + sway * (k == Kind.AUTOMNE ? 9 : 4)) * dt;
            Y[i] += VY[i] * dt;
            ROT[i] += SPIN[i] * dt;
            // Hors de l'écran (n'importe quel bord) : la particule renaît.
            if (Y[i] > h + 10 || Y[i] < -40 || X[i] > w + 12 || X[i] < -12) {
                spawn(r, i, w, h, false);
            }

            float s = SIZE[i];
            int c = COL[i];
            // Firefly alpha oscillates between 120 (sin = -1) and 230 (sin = 1); snow stays at
            // 200, leaves and petals at 220.
            int a = switch (k) {
                case HIVER, NOEL -> 200;   // neige fine
                case ETE -> Math.round(120 + 110 * (0.5f + 0.5f * (float) Math.sin(t * 3f + PH[i])));
                default -> 220;            // feuilles / pétales opaques + visibles
            };
            // Automne et Printemps dessinent des feuilles/pétales tournants (2 tons) ;
            // la neige et les lucioles sont de petits carrés.
            if (k == Kind.AUTOMNE || k == Kind.PRINTEMPS) {
                leaf(b, X[i], Y[i], s, ROT[i], c, a, k == Kind.AUTOMNE);
            } else {
                dot(b, X[i], Y[i], s, c, a, k == Kind.ETE);
            }
        }
        // build() can return null when no vertices were added; in that case nothing is uploaded.
        MeshData mesh = b.build();
        if (mesh != null) {
            BufferUploader.drawWithShader(mesh);
        }
        RenderSystem.disableBlend();
        RenderSystem.enableCull();
        RenderSystem.depthMask(true);
    }

    // ---- Silhouette de feuille : une moitié (unité), l'autre est son miroir ----
    // {x, y} dans une boîte ~0.6x1.8, de la pointe (y = -1) à la base (y = 0.78).
    private static final float[][] OUTLINE = {
            { 0f, -1.0f }, { 0.42f, -0.72f }, { 0.62f, -0.30f }, { 0.60f, 0.12f },
            { 0.42f, 0.50f }, { 0f, 0.78f }
    };

    /**
     * Feuille (ou pétale) orientée par {@code rotDeg}, avec la largeur qui « se
     * retourne » (effet 3D qui tourne). Les deux moitiés ont des teintes différentes ;
     * en automne, un petit pétiole sombre s'ajoute sous la feuille.
     */
    private static void leaf(BufferBuilder b, float x, float y, float s, float rotDeg, int c, int a, boolean autumn) {
        double ro = Math.toRadians(rotDeg);
        // Width factor from 0.30 to 1.0: rot 0° gives 1.0, while rot ≈128.6° makes cos(90°) = 0
        // and gives 0.30. The 0.7 factor keeps this cycle out of step with the rotation.
        float flip = 0.30f + 0.70f * Math.abs((float) Math.cos(ro * 0.7)); // largeur 3D
        // Autumn leaves are longer and narrower than spring petals.
        float len = s * (autumn ? 1.7f : 1.15f);
        float wid = s * (autumn ? 1.15f : 1.30f) * flip;
        float cs = (float) Math.cos(ro);
        float sn = (float) Math.sin(ro);
        int r = (c >> 16) & 0xFF;
        int g = (c >> 8) & 0xFF;
        int bl = c & 0xFF;
        // deux moitiés (teintes alternées pour éviter l'aspect mono)
        for (int side = -1; side <= 1; side += 2) {
            // The left half is darkened to 76%, so a red channel of 0xD2 (210) becomes 160.
            float f = side > 0 ? 1.0f : 0.76f;
            int rr = Math.round(r * f);
            int gg = Math.round(g * f);
            int bb = Math.round(bl * f);
            // Fans triangles from the centre (0,0) across each consecutive pair of outline points,
            // giving five per half.
            for (int k = 0; k < OUTLINE.length - 1; k++) {
                // éventail depuis le centre, un triangle par arête
                tri(b, x, y, cs, sn, 0, 0,
                        OUTLINE[k][0] * wid * side, OUTLINE[k][1] * len,
                        OUTLINE[k + 1][0] * wid * side, OUTLINE[k + 1][1] * len, rr, gg, bb, a);
                if (k == 0) {
                    // ferme la pointe
                    tri(b, x, y, cs, sn, 0, 0, 0, -len,
                            OUTLINE[1][0] * wid * side, OUTLINE[1][1] * len, rr, gg, bb, a);
                }
            }
            // ferme la base
            tri(b, x, y, cs, sn, 0, 0,
                    OUTLINE[OUTLINE.length - 1][0] * wid * side, OUTLINE[OUTLINE.length - 1][1] * len,
                    0, 0.78f * len, rr, gg, bb, a);
        }
        if (autumn) {
            // pétiole (petit triangle sombre sous la base)
            int sr = Math.round(r * 0.55f);
            int sg = Math.round(g * 0.55f);
            int sb = Math.round(bl * 0.55f);
            // Petiole half-width is at least 0.25 px; it reaches from 0.70·len to 1.15·len along
            // the leaf axis, coloured at 55% of the leaf tint.
            float t = Math.max(0.25f, s * 0.12f);
            tri(b, x, y, cs, sn, -t, 0.70f * len, t, 0.70f * len, 0, 1.15f * len, sr, sg, sb, a);
        }
    }

    /** Émet un triangle tourné (point local → écran via rotation + translation). */
    private static void tri(BufferBuilder b, float x, float y, float cs, float sn,
                            float ax, float ay, float bx, float by, float cx, float cy,
                            int r, int g, int bl, int a) {
        // Each local point is rotated by the precomputed cos/sin and then translated to the
        // particle centre (x, y).
        b.addVertex(x + ax * cs - ay * sn, y + ax * sn + ay * cs, 0).setColor(r, g, bl, a);
        b.addVertex(x + bx * cs - by * sn, y + bx * sn + by * cs, 0).setColor(r, g, bl, a);
        b.addVertex(x + cx * cs - cy * sn, y + cx * sn + cy * cs, 0).setColor(r, g, bl, a);
    }

    private static void dot(BufferBuilder b, float x, float y, float s, int c, int a, boolean glow) {
        int r = (c >> 16) & 0xFF;
        int g = (c >> 8) & 0xFF;
        int bl = c & 0xFF;
        // The halo is added first so the core square is drawn over it; it is 2.6× larger at one
        // sixth of the alpha, so a = 230 gives 38.
        if (glow) {
            square(b, x, y, s * 2.6f, r, g, bl, a / 6); // halo
        }
        square(b, x, y, s, r, g, bl, a);
    }

    /** Petit carré plein (2 triangles). */
    private static void square(BufferBuilder b, float x, float y, float s, int r, int g, int bl, int a) {
        // s is a half-size: the square spans 2s per side, split into two triangles along the
        // diagonal from (x-s, y-s) to (x+s, y+s).
        b.addVertex(x - s, y - s, 0).setColor(r, g, bl, a);
        b.addVertex(x - s, y + s, 0).setColor(r, g, bl, a);
        b.addVertex(x + s, y + s, 0).setColor(r, g, bl, a);
        b.addVertex(x - s, y - s, 0).setColor(r, g, bl, a);
        b.addVertex(x + s, y + s, 0).setColor(r, g, bl, a);
        b.addVertex(x + s, y - s, 0).setColor(r, g, bl, a);
    }

    /** Couleurs des ampoules (chaleureuses + couleurs froides, pour l'ambiance). */
    private static final int[] BULBS = {0xE5484D, 0xFFC94A, 0x4FA9E0, 0x7BD88F, 0xF06FA0};

    /**
     * Guirlandes lumineuses (saison des fêtes) : des fils suspendus sur le bord haut
     * du menu, ponctués d'ampoules dont l'éclat bat à son propre rythme (chaque
     * ampoule a sa phase). La neige tombe déjà en {@link #backdrop}.
     */
    static void front(GuiGraphics g, int w, int h, float t) {
        if (kind() != Kind.NOEL) {
            return;
        }
        // At least three spans, otherwise one per 90 px: w = 400 gives 4 spans of 100 px each.
        int spans = Math.max(3, w / 90);   // un arc par « travée »
        float sw = w / (float) spans;
        for (int k = 0; k < spans; k++) {
            float x0 = k * sw;
            // Flèche du fil, alternée d'une travée à l'autre.
            float sag = 10 + (k % 2) * 3;
            int prevX = -1;
            int prevY = -1;
            for (int i = 0; i <= 24; i++) {
                float u = i / 24f;
                int x = Math.round(x0 + u * sw);
                // Parabola 2 + 4·sag·u(1-u): 2 at both ends and 2 + sag at the middle (u = 0.5).
                int y = Math.round(2 + sag * 4f * u * (1f - u)); // 0 aux bouts, max au centre
                if (prevX >= 0) {
                    // fill's second corner is exclusive, so min/max order the segment's corners
                    // and the +1 keeps every segment at least one pixel thick.
                    g.fill(Math.min(prevX, x), Math.min(prevY, y), Math.max(prevX, x) + 1, Math.max(prevY, y) + 1, 0xC0142018);
                }
                prevX = x;
                prevY = y;
            }
            // 5 ampoules par fil, chacune à sa position et à sa phase d'éclat.
            for (int i = 1; i < 6; i++) {
                float u = i / 6f;
                int x = Math.round(x0 + u * sw);
                int y = Math.round(2 + sag * 4f * u * (1f - u)) + 2;
                // With five colours, k·5 adds nothing modulo 5, so every span shows the same
                // sequence: i = 1…5 picks indices 1, 2, 3, 4, 0.
                int c = BULBS[(k * 5 + i) % BULBS.length];
                // on ranges from 0.10 to 1.0, giving a halo alpha from 7 to 70 and a core alpha
                // from 163 to 255; the k and i terms give each bulb its own phase.
                float on = 0.55f + 0.45f * (float) Math.sin(t * 2.4f + k * 1.7f + i * 2.1f);
                int glowA = Math.round(70 * on);
                // 7×7 px halo behind a 3×3 px core, each with its alpha shifted into the top byte
                // of the ARGB colour.
                g.fill(x - 3, y - 2, x + 4, y + 5, (glowA << 24) | c);
                g.fill(x - 1, y, x + 2, y + 3, (Math.round(255 * (0.6f + 0.4f * on)) << 24) | c);
            }
        }
    }
}
