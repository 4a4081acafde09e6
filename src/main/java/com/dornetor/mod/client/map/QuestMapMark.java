/*
 * Holds one quest objective in static fields and draws it as an icon on map views. set fills the
 * fields from a JSON object. active allows drawing only when the client's current dimension
 * matches the stored one. draw turns world coordinates into screen pixels around a view centre and
 * passes them to drawAt, which clamps the icon into a clip rectangle and can record where it drew.
 * pos instead asks a DioramaView for the screen position, choosing between the stored altitude and
 * the ground.
 */
package com.dornetor.mod.client.map;

import com.google.gson.JsonObject;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.multiplayer.ClientLevel;

/**
 * Marqueur d'objectif de quête affiché sur la grande carte, la mini-carte
 * et le diorama. Il n'est actif que lorsque le joueur se trouve dans la
 * dimension de l'objectif.
 */
public final class QuestMapMark {

    private static String dim; // dimension de l'objectif ; null si aucun objectif
    private static double x, z; // coords mondiales
    private static double y

            = Double.NaN; // altitude de l'objectif ; NaN si absente
    private static String label = ""; // nom de la quête
    private static String text = ""; // texte d'étape

    private QuestMapMark() {
    }

    public static void set(JsonObject o) {
        // A payload without "x" clears the objective. A null dim makes active() false for every
        // caller, while x, z, label and text keep their old values.
        if (!o.has("x")) { dim = null; return; }
        dim = o.has("dim") ? o.get("dim").getAsString() : "";
        // Gson's get returns null for a missing member, so a payload with "x" but no "z" throws
        // here. By then dim and x have already been overwritten.
        x = o.get("x").getAsDouble();
        z = o.get("z").getAsDouble();
        // NaN marks a missing altitude; pos() must test it with isNaN, because NaN never compares
        // equal to itself.
        y = o.has("y") ? o.get("y").getAsDouble() : Double.NaN;
        label = o.has("label") ? o.get("label").getAsString() : "Quête";
        text = o.has("text") ? o.get("text").getAsString() : "";
    }

    /** vrai ssi l'objectif actif est sur la dimension actuelle. */
    public static boolean active() {
        Minecraft mc = Minecraft.getInstance();
        // The full resource location string is compared, in namespace:path form, so dim must be
        // stored in that same form.
        return dim != null && mc.level != null
                && mc.level.dimension().location().toString().equals(dim);
    }

    public static double x() { return x; }
    public static double z() { return z; }
    public static String label() { return label; }
    public static String text() { return text; }

    /** Taille (px) de la marque sur la grande carte. */
    public static final int SIZE_MAP = 10;
    /** Taille (px) de la marque sur la mini-carte. */
    public static final int SIZE_MINI = 8;

    /** Position écran via la perspective du diorama : à l'altitude connue
     *  si le chunk de l'objectif n'est pas chargé, sinon au sol. */
    public static float[] pos(DioramaView v) {
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        // Block coordinates are floored before the shift to get chunk coordinates. For example, x
        // = -0.5 floors to -1, and -1 >> 4 gives chunk -1, whereas a plain cast would give 0.
        boolean loaded = level != null && level.getChunkSource().hasChunk(
                (int) Math.floor(x) >> 4, (int) Math.floor(z) >> 4);
        // The stored altitude is used only while the chunk is not loaded; once it loads, the mark
        // snaps to v.ground.
        if (!loaded && !Double.isNaN(y)) return v.at(x, y, z); // altitude connue
        return v.ground(x, z);
    }

    // Dernière pose de la marque enregistrée avec track=true.
    public static int lastX, lastY, lastSize;
    /**
     * lastDrawn is the only sign that lastX/lastY/lastSize describe the current frame, since
     * drawAt clears it at the start of every tracked call.
     */
    public static boolean lastDrawn;

    /**
     * Dessine l'icône de quête à la position écran donnée, bornée au
     * rectangle de découpe. Avec {@code track}, la pose dessinée est
     * mémorisée dans lastX/lastY/lastSize/lastDrawn.
     */
    public static void drawAt(GuiGraphics g, float sx, float sy, int size, boolean track, int clipX1, int clipY1, int clipX2, int clipY2) {
        // The reset comes before the active check, so an inactive objective leaves lastDrawn false
        // while the other last fields keep stale values.
        if (track)
            lastDrawn = false;
        if (!active())
            return;
        // The centre stays at least half a size plus one pixel inside each clip edge, so a far
        // objective is pinned to the border. For example, with size 10, clipX1 0, clipX2 100 and
        // sx -40, the result is max(6, min(94, -40)) = 6.
        int half = size / 2 + 1;
        sx = Math.max(clipX1 + half, Math.min(clipX2 - half, Math.round(sx)));
        sy = Math.max(clipY1 + half, Math.min(clipY2 - half, Math.round(sy)));
        MapIcons.draw(g, "quete_principale", (int) sx, (int) sy, size);
        if (!track)
            return;
        lastX = (int) sx;
        lastY = (int) sy;
        lastSize = size;
        lastDrawn = true;
    }

    /** Convertit la position monde en position écran (centre de vue +
     *  décalage monde × pixels par bloc) puis dessine la marque. */
    public static void draw(GuiGraphics g, double cx, double cy,
                            double px, double pz, float ppb, int size, boolean track,
                            int clipX1, int clipY1, int clipX2, int clipY2) {
        // Example: cx 100, x 20, px 10, ppb 2 gives a screen x of 100 + 10 × 2 = 120.
        drawAt(g, (float) (cx + (x - px) * ppb),
                  (float) (cy + (z - pz) * ppb), size, track,
                  clipX1, clipY1, clipX2, clipY2);
    }
}
