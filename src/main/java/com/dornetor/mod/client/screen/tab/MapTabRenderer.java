/*
 * Draws the map tab and turns mouse input into view changes, waypoint edits and teleport requests.
 * Each frame, render() works out the view centre and the pixels-per-block scale: it fits the view
 * to the dungeon when one is active, otherwise it follows the player plus a manual offset. It
 * builds an isometric DioramaView only outside dungeons, then draws fog, terrain, route, markers
 * and the hovered marker, and finally native UI overlays scaled by the minimap scale. The area
 * rectangle, last projection, dview, uiS and the v* viewport are all written by render(), so the
 * click, drag, scroll and right-click handlers always act on the last rendered frame. The
 * right-click menu state is set by mouseRightClicked, drawn by renderContextMenu and consumed by
 * handleMenuClick.
 */
package com.dornetor.mod.client.screen.tab;

import com.dornetor.mod.client.KeyBindings;
import com.dornetor.mod.client.kit.Kit;
import com.dornetor.mod.client.map.BakedTiles;
import com.dornetor.mod.client.map.ClientMapOthers;
import com.dornetor.mod.client.map.ClientWaypointState;
import com.dornetor.mod.client.map.ClientWorldMarkers;
import com.dornetor.mod.client.map.DioramaView;
import com.dornetor.mod.client.map.DungeonMapDraw;
import com.dornetor.mod.client.map.MapClouds;
import com.dornetor.mod.client.map.MapIcons;
import com.dornetor.mod.client.map.MinimapHud;
import com.dornetor.mod.client.map.NpcMapMarks;
import com.dornetor.mod.client.map.PlayerHeadMarker;
import com.dornetor.mod.client.map.QuestMapMark;
import com.dornetor.mod.client.map.TeamArrowColors;
import com.dornetor.mod.client.screen.widget.KeyHint;
import com.dornetor.mod.client.screen.widget.WynxusStyle;
import com.dornetor.mod.client.story.QuestJournalState;
import com.dornetor.mod.client.story.RouteMapDraw;
import com.dornetor.mod.client.story.RouteState;
import com.dornetor.mod.dungeon.DungeonMap;
import com.dornetor.mod.network.MapOthersPacket;
import com.dornetor.mod.network.MapTeleportPacket;
import com.dornetor.mod.network.PartyStatsPacket;
import com.dornetor.mod.network.WaypointSetPacket;
import com.dornetor.mod.network.WorldMarkersPacket;
import com.mojang.blaze3d.systems.RenderSystem;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

import org.joml.Matrix4f;

/**
 * Onglet CARTE.
 * <p>
 * Hors donjon, le terrain est rendu en vue isométrique ({@link DioramaView}) et les marqueurs
 * sont projetés de la même façon ; en donjon, la carte du donjon est dessinée à plat.
 * Les overlays (fiche de lieu, raccourcis, survol, menu) restent en UI native.
 */
public final class MapTabRenderer {

    /* ------------------------------------------------------------------ */
    /*  État de navigation                                                  */
    /* ------------------------------------------------------------------ */

    private static final float MAP_BASE_PX_PER_BLOCK = 1.0f;
    /**
     * Bounds used by scroll() to clamp the zoom; starting from 1.0, seven notches up give 1.2^7 ≈
     * 3.58, which is clamped to 3.0.
     */
    private static final float MAP_ZOOM_MIN = 0.1f;
    private static final float MAP_ZOOM_MAX = 3.0f;

    // Décalage de vue par rapport à la position du joueur (en blocs)
    private double mapOffsetX = 0;
    private double mapOffsetZ = 0;

    // Facteur de zoom (1.0 = 1 bloc = 1 px à l'échelle GUI)
    private float mapZoom = 1.0f;

    // Pan à la souris en cours
    private boolean dragging = false;

    // Zone logique de la carte (coordonnées GUI), fixée par render().
    private int areaX, areaY, areaW, areaH;

    // Projection de la vue courante, mémorisée par render() pour le clic droit
    private double lastViewX, lastViewZ;
    /**
     * Kept so mouseRightClicked can invert the flat projection outside a render pass, using
     * exactly the numbers of the last drawn frame.
     */
    private float lastPxPerBlock;
    private int lastCenterPxX, lastCenterPxY;

    /* ------------------------------------------------------------------ */
    /*  Échelle d'affichage uniforme (textes/icônes à taille constante)     */
    /* ------------------------------------------------------------------ */

    private float uiS = 1f;
    // Viewport en unités UI, utilisé pour positionner textes et icônes.
    // Défini à chaque render() selon l'échelle du minimap du mod.
    private int vX, vY, vW, vH;
    // Marge haute : la zone interactive commence sous cette hauteur
    public int topInset;

    /* ------------------------------------------------------------------ */
    /*  Menu contextuel (clic droit), état partagé entre rendu et clics     */
    /* ------------------------------------------------------------------ */

    private static final int MENU_W = 130;
    /**
     * Each of the two entries is this high, so the menu is 32 units tall; handleMenuClick divides
     * by this height to find the clicked row.
     */
    private static final int MENU_ITEM_H = 16;
    /**
     * Menu colours in ARGB; the high byte is the alpha.
     */
    private static final int MENU_BG = 0xE6202329;
    private static final int MENU_BORDER = 0xFF454C58;
    private static final int MENU_TEXT = 0xFFE5E5E5;
    private static final int MENU_TEXT_OFF = 0xFF6B7280;
    /**
     * Half-width of the right-click hit box around the waypoint pin; the vertical tolerance is
     * this plus 2.
     */
    private static final int WAYPOINT_HIT_PX = 8;

    // État du menu dessiné (écran), partagé avec le hit-test des clics
    private boolean menuOpen;
    /**
     * World point that "Téléporter" and "Placer un waypoint" use; it is set once when the menu
     * opens and does not follow later view changes.
     */
    private double menuWorldX, menuWorldZ;   // point-monde visé par le menu
    /**
     * Stored in GUI coordinates (already clamped to the map area); renderContextMenu divides it by
     * uiS, and handleMenuClick compares raw GUI mouse coordinates against it.
     */
    private int menuScreenX, menuScreenY;
    /**
     * Picks both the label of the second entry and whether that entry clears or places the
     * waypoint.
     */
    private boolean menuOnWaypoint;

    /* ------------------------------------------------------------------ */
    /*  API publique                                                        */
    /* ------------------------------------------------------------------ */

    /**
     * Réinitialise la vue de la carte : recentre sur le joueur et remet le zoom à 1×.
     */
    public void reset() {
        // Only the view is reset; the drag flag and the context menu are left as they are.
        mapOffsetX = 0;
        mapOffsetZ = 0;
        mapZoom = 1.0f;
    }

    /* ------------------------------------------------------------------ */
    /*  Diorama isométrique                                                 */
    /* ------------------------------------------------------------------ */

    private final MapClouds clouds = new MapClouds();

    /**
     * Rebuilt on every render() and null while a dungeon is shown; every projection helper and the
     * drag, compass and right-click code branch on it.
     */
    private DioramaView dview;

    /** Vision activée : supprime le brouillard, la vignette et les overlays fixes. */
    public boolean vision;

    /**
     * Result of the final findHover pass of the last frame, read by drawHoverLabel; it is null
     * while dragging or while the menu is open.
     */
    private Hover hover;

    /* ------------------------------------------------------------------ */
    /*  Projection monde -> coordonnées écran                               */
    /* ------------------------------------------------------------------ */

    private int[] scr(double wx, double wz, double viewX, double viewZ, float ppb, int cX, int cY) {
        // In isometric mode the ground projection of dview is used and the view arguments are
        // ignored; the flat path is linear around the centre, e.g. wx=110, viewX=100, ppb=2,
        // cX=200 gives x=220, with Z also multiplied by DungeonMapDraw.zScale().
        if (dview != null) {
            float[] q = dview.ground(wx, wz);
            return new int[]{Math.round(q[0]), Math.round(q[1])};
        }
        return new int[]{cX + (int) Math.round((wx - viewX) * ppb),
                cY + (int) Math.round((wz - viewZ) * ppb * DungeonMapDraw.zScale())};
    }

    /**
     * Position écran d'un PNJ. Si son chunk est chargé, il est projeté au sol (dview.ground) ;
     * sinon à sa hauteur connue (dview.at).
     */
    private int[] npcPos(NpcMapMarks.Npc n, double viewX, double viewZ, float ppb, int cX, int cY) {
        // Without a diorama, NPCs go through the flat projection at the centre of their block.
        if (dview == null) return scr(n.x() + 0.5, n.z() + 0.5, viewX, viewZ, ppb, cX, cY);
        ClientLevel level = Minecraft.getInstance().level;
        // Shifting right by 4 turns block coordinates into chunk coordinates and floors negatives
        // (x=-1 gives chunk -1); with no level the NPC counts as unloaded.
        boolean loaded = level != null && level.getChunkSource().hasChunk(n.x() >> 4, n.z() >> 4);
        float[] q = loaded
                ? dview.ground(n.x() + 0.5, n.z() + 0.5)
                : dview.at(n.x() + 0.5, n.y(), n.z() + 0.5);
        // Projected floats are rounded to whole GUI pixels like every other marker position.
        return new int[]{Math.round(q[0]), Math.round(q[1])};
    }

    /**
     * Position écran d'un marqueur en MOUVEMENT (joueur, allié, navire) : projeté sur le terrain
     * via dview.onTerrain. Sans diorama, chemin scr().
     */
    private int[] scrMoving(double wx, double wz, double viewX, double viewZ, float ppb, int cX, int cY) {
        // Moving markers share the flat projection with static ones; only the isometric path
        // differs, using onTerrain instead of ground.
        if (dview == null) return scr(wx, wz, viewX, viewZ, ppb, cX, cY);
        float[] q = dview.onTerrain(wx, wz);
        return new int[]{Math.round(q[0]), Math.round(q[1])};
    }

    /* ------------------------------------------------------------------ */
    /*  Overlays permanents (UI native)                                     */
    /* ------------------------------------------------------------------ */

    public void renderOverlays(GuiGraphics g, int mouseX, int mouseY) {
        // Draws only the place card and key hints, reusing the uiS and viewport stored by the last
        // render() rather than computing new ones.
        Font font = Minecraft.getInstance().font;
        LocalPlayer p = Minecraft.getInstance().player;
        // vW stays 0 until render() has run once, so nothing is drawn against an unset viewport.
        if (p == null || vW <= 0) return; // onglet pas encore rendu

        g.pose().pushPose();
        g.pose().scale(uiS, uiS, 1f);

        drawPlaceCard(g, font, p);
        // Zeroing the quests tab width makes its hit rectangle empty, so handleOverlayClick finds
        // nothing there for this frame.
        qtW = 0;
        drawHints(g, font);

        // Pop matches the push above so the uiS scale does not leak into later drawing.
        g.pose().popPose();
    }

    /* ------------------------------------------------------------------ */
    /*  Rendu                                                               */
    /* ------------------------------------------------------------------ */

    public void render(GuiGraphics g, int panelX, int panelY, int panelW, int topPos, int imageHeight) {
        Font font = Minecraft.getInstance().font;
        // Souris en coordonnées GUI, lue directement depuis la fenêtre.
        Minecraft mc = Minecraft.getInstance();
        // Converts window pixels into GUI-scaled pixels; e.g. xpos 960 on a 1920-pixel window at a
        // GUI width of 480 gives 240.
        int mouseX = (int) ((mc.mouseHandler.xpos() * mc.getWindow().getGuiScaledWidth()) / mc.getWindow().getScreenWidth());
        int mouseY = (int) ((mc.mouseHandler.ypos() * mc.getWindow().getGuiScaledHeight()) / mc.getWindow().getScreenHeight());

        // Marges nulles : la carte occupe tout le panneau.
        final int insetTop = 0, insetRight = 0, insetBot = 0;
        // All insets are zero, so the box starts at the panel's corner and runs down to the bottom
        // of the screen image (topPos + imageHeight).
        int boxX = panelX + insetTop;
        int boxY = panelY + insetTop;
        int boxW = panelW - insetRight;
        int boxH = topPos + imageHeight - insetBot - boxY;
        // Every return up to here happens before enableScissor, so no scissor is ever left open.
        if (boxW <= 0 || boxH <= 0) return;

        LocalPlayer p = Minecraft.getInstance().player;
        if (p == null) return;

        // The area rectangle is shared with isWithin, fog, vignette and the menu clamp; it is set
        // before any of them run.
        areaX = boxX;
        areaY = boxY;
        areaW = boxW;
        areaH = boxH;
        if (areaW <= 0 || areaH <= 0) return;

        // Clips terrain, markers, fog and vignette to the map area until disableScissor below; the
        // UI overlays are drawn after that and are not clipped.
        g.enableScissor(areaX, areaY, areaX + areaW, areaY + areaH);

        // — Vue —
        // En donjon : vue fixée sur le donjon (centrée + auto-zoom). Dehors : suit le
        // joueur + zoom manuel.
        boolean dungeon = DungeonMapDraw.active();
        // Only read in the dungeon branch: index 0 and 1 become the view centre and index 2 the
        // base scale.
        double[] fitD = dungeon ? DungeonMapDraw.fit(areaX, areaY, areaW, areaH, 30) : null;
        // Example: a fitted scale of 4 px per block with zoom 1.5 gives 6 px per block; outside a
        // dungeon the scale is just 1.0 × zoom.
        float pxPerBlock = dungeon
                ? (float) (fitD[2] * mapZoom)
                : MAP_BASE_PX_PER_BLOCK * mapZoom;
        double viewX = (dungeon ? fitD[0] : p.getX()) + mapOffsetX;
        double viewZ = (dungeon ? fitD[1] : p.getZ()) + mapOffsetZ;
        // Screen centre of the area; the view point (viewX, viewZ) is drawn here.
        int centerPxX = areaX + areaW / 2;
        int centerPxY = areaY + areaH / 2;

        // These five values are what mouseRightClicked uses to turn a click back into world
        // coordinates.
        lastViewX = viewX;
        lastViewZ = viewZ;
        lastPxPerBlock = pxPerBlock;
        lastCenterPxX = centerPxX;
        lastCenterPxY = centerPxY;

        // Vue isométrique hors donjon seulement.
        dview = dungeon ? null : new DioramaView(centerPxX, centerPxY, viewX,
                DioramaView.groundLevel(p), viewZ, pxPerBlock);

        // Fog is drawn first so terrain and markers go on top of it; vision mode skips it.
        if (!vision) {
            drawFog(g, viewX, viewZ, pxPerBlock);
        }

        // — Terrain —
        if (dungeon) {
            // The dungeon is drawn flat with the same centre and scale that the flat scr()
            // projection uses.
            DungeonMapDraw.draw(g, centerPxX, centerPxY, viewX, viewZ, pxPerBlock, 14, true);
        } else {
            // Flushing sends the queued GUI geometry first, so the tile and cloud passes, which
            // draw with the raw pose matrix, land after the fog.
            g.flush();
            // Tiles and clouds both take the current pose matrix and the vertical centre
            // dview.centerV instead of viewZ.
            Matrix4f tileMat = g.pose().last().pose();
            BakedTiles.draw(tileMat, viewX, dview.centerV, pxPerBlock, centerPxX, centerPxY, areaX, areaY,
                    areaX + areaW, areaY + areaH, (float) mc.getWindow().getGuiScale(), true);
            clouds.draw(tileMat, viewX, dview.centerV, pxPerBlock, centerPxX, centerPxY, areaX, areaY,
                    areaX + areaW, areaY + areaH, true);
        }

        // Cible survolée résolue AVANT de dessiner les marqueurs, pour que la puce
        // survolée ne soit dessinée qu'une fois (à la taille hover, par findHover).
        int[] dot0 = dview != null
                ? new int[]{Math.round(dview.at(p.getX(), dview.camY, p.getZ())[0]),
                Math.round(dview.at(p.getX(), dview.camY, p.getZ())[1])}
                : scr(p.getX(), p.getZ(), viewX, viewZ, pxPerBlock, centerPxX, centerPxY);
        // First pass with draw=false only finds the key of the hovered marker; the quest and route
        // hit tests here still see the positions drawn in the previous frame, because the flags
        // are reset only below.
        Hover pre = (!dragging && !menuOpen)
                ? findHover(g, p, mouseX, mouseY, centerPxX, centerPxY, viewX, viewZ, pxPerBlock, dot0[0], dot0[1], false)
                : null;
        // "" matches no marker key, so nothing is skipped; keys look like "wp", "wm:<index>",
        // "n:<id>", "o:<uuid>", "t:<uuid>" or "self".
        String skip = pre == null ? "" : pre.key();
        // Cleared before the route is drawn, so it is true only if this frame really drew the
        // route target; findHover relies on it.
        RouteMapDraw.lastTargetDrawn = false;
        if (dview != null) {
            dview.drawRoute(g, p, areaX, areaY, areaX + areaW, areaY + areaH, 18);      // le trajet, sur le terrain
            // Radius in blocks comes from the larger side of the area; e.g. 400 px at 2 px per
            // block gives 200 blocks, then divided by SIN_E.
            dview.drawBorder(g, Math.max(areaW, areaH) / pxPerBlock / DioramaView.SIN_E,
                    areaX, areaY, areaX + areaW, areaY + areaH, 4);
            // Index of the hovered world marker (its position in ClientWorldMarkers.get(), as
            // counted by findHover), or -1 when none, so drawMarkers leaves out that one marker.
            dview.drawMarkers(g, areaX, areaY, areaX + areaW, areaY + areaH, markerSize(mapZoom),
                    skip.startsWith("wm:") ? Integer.parseInt(skip.substring(3)) : -1,
                    parcelSize(mapZoom), islandSize(mapZoom));
        } else {
            RouteMapDraw.draw(g, centerPxX, centerPxY, viewX, viewZ, pxPerBlock, areaX, areaY, areaX + areaW, areaY + areaH);
        }

        // Marqueur de quête posée, clampé au viewport par drawAt.
        if (QuestMapMark.active()) {
            // In isometric mode the quest mark projects itself through dview; in flat mode it uses
            // scr() at its own X/Z.
            int[] qq;
            if (dview != null) {
                float[] qf = QuestMapMark.pos(dview);
                qq = new int[]{Math.round(qf[0]), Math.round(qf[1])};
            } else {
                qq = scr(QuestMapMark.x(), QuestMapMark.z(), viewX, viewZ, pxPerBlock, centerPxX, centerPxY);
            }
            // drawAt clamps the mark to the area and remembers its position and size for the hover
            // test.
            QuestMapMark.drawAt(g, qq[0], qq[1], 10, true, areaX, areaY, areaX + areaW, areaY + areaH);
        } else {
            // Reset so findHover cannot hit a quest mark that was not drawn this frame.
            QuestMapMark.lastDrawn = false;
        }

        // The player dot is projected at the camera height dview.camY rather than on the ground,
        // the same as dot0 above.
        int[] dot = dview != null
        ? new int[]{Math.round(dview.at(p.getX(), dview.camY, p.getZ())[0]),
        Math.round(dview.at(p.getX(), dview.camY, p.getZ())[1])}
        : scr(p.getX(), p.getZ(), viewX, viewZ, pxPerBlock, centerPxX, centerPxY);
        int dotX = dot[0], dotY = dot[1];

        // PNJ et autres joueurs/navires (hors donjon).
        if (!dungeon) {
            // Effectively final local copies, needed because the lambdas below capture them.
            double vX = viewX, vZ = viewZ; float ppb = pxPerBlock; int cpx = centerPxX, cpy = centerPxY;
            int ax0 = areaX, ay0 = areaY, ax1 = areaX + areaW, ay1 = areaY + areaH;
            for (NpcMapMarks.Npc n : NpcMapMarks.here()) {
                // The hovered NPC is left out here because findHover draws it larger.
                if (skip.equals("n:" + n.id())) continue;
                // Only NPCs whose point lies at least 4 px inside the area are drawn; the others
                // are dropped, not clamped to the edge.
                int[] nq = npcPos(n, vX, vZ, ppb, cpx, cpy);
                // Hors champ (marge de 4 px) : non dessiné.
                if (nq[0] >= ax0 + 4 && nq[0] <= ax1 - 4 && nq[1] >= ay0 + 4 && nq[1] <= ay1 - 4)
                    NpcMapMarks.draw(g, n, nq[0], nq[1], Math.max(5, teamSize(mapZoom) - 1));
            }

            // ClientMapOthers draws with a projection callback, a base size, a ship size of at
            // least 14, a visibility test with a strict 4 px margin, and the UUID from an "o:" key
            // (or null) so the hovered one is skipped.
            ClientMapOthers.draw(g, (x, y, z) -> scrMoving(x, z, vX, vZ, ppb, cpx, cpy),
                    teamSize(mapZoom), Math.max(14, teamSize(mapZoom) + 6), 0f,
                    (qx, qy) -> qx > ax0 + 4 && qx < ax1 - 4 && qy > ay0 + 4 && qy < ay1 - 4,
                    skip.startsWith("o:") ? UUID.fromString(skip.substring(2)) : null);
        }

        // Coéquipiers : tête dans une flèche colorée.
        drawTeammateArrows(g, centerPxX, centerPxY, viewX, viewZ, pxPerBlock, mapZoom, skip);

        // Marqueur du joueur.
        if (!skip.equals("self")) PlayerHeadMarker.drawSelf(g, dotX, dotY, selfSize(mapZoom), p.getYRot());

        // Pin du waypoint personnel, caché s'il est survolé (dessiné en grand par findHover).
        if (ClientWaypointState.isSet()) {
            // The pin is drawn 7 px above its projected point, so all hit tests centre on wy - 7.
            int[] wq = scr(ClientWaypointState.x(), ClientWaypointState.z(), viewX, viewZ, pxPerBlock, centerPxX, centerPxY);
            int wx = wq[0], wy = wq[1];
            // Uses the same ±10 by ±11 box as findHover, so the small pin is hidden exactly when
            // findHover draws the large one.
            boolean wpHover = !dragging && !menuOpen && isWithin(mouseX, mouseY)
                    && Math.abs(mouseX - wx) <= 10 && Math.abs(mouseY - (wy - 7)) <= 11;
            if (!wpHover)
                MapIcons.draw(g, "waypoint_personnel", wx, wy - 7, 18);
        }

        // Survol final (dessine la puce survolée), sauf pendant un glissement ou avec le menu ouvert.
        hover = (!dragging && !menuOpen)
                ? findHover(g, p, mouseX, mouseY, centerPxX, centerPxY, viewX, viewZ, pxPerBlock, dotX, dotY, true)
                : null;

        // Vignette goes on last inside the scissor so it darkens the terrain and every marker.
        if (!vision) drawVignette(g);

        // Closes the clip opened above; the overlays that follow may reach outside the map area.
        g.disableScissor();

        // — Overlays UI native, à l'échelle du minimap —
        uiS = MinimapHud.scale(Minecraft.getInstance().getWindow().getGuiScaledWidth(),
                Minecraft.getInstance().getWindow().getGuiScaledHeight());
        // Turns the GUI-space area into UI units used under scale(uiS); e.g. areaX 100 with uiS
        // 0.8 gives 125.
        vX = Math.round(areaX / uiS);
        vY = Math.round(areaY / uiS);
        vW = Math.round(areaW / uiS);
        vH = Math.round(areaH / uiS);
        {
            // The top inset is taken off the top of the viewport, so with topInset 20 and uiS 0.8,
            // vY moves down 25 units and vH shrinks by 25.
            int undone = Math.round(topInset / uiS);
            vY += undone;
            vH -= undone;
        }
        // Everything up to popPose is drawn in UI units, which is why positions are divided by
        // uiS.
        g.pose().pushPose();
        g.pose().scale(uiS, uiS, 1f);

        if (!vision) {
            drawCompass(g, font);                            // points cardinaux
            drawPlaceCard(g, font, p);                       // fiche de lieu en haut à droite
            qtW = 0;
            drawHints(g, font);
        }
        // The hover label and the menu are drawn even in vision mode; only the compass, place card
        // and hints are hidden.
        drawHoverLabel(g, font);                         // étiquette de survol
        renderContextMenu(g, font);                      // menu contextuel
        g.pose().popPose();
    }

    /* ------------------------------------------------------------------ */
    /*  Survol des marqueurs                                                */
    /* ------------------------------------------------------------------ */

    /** Cible survolée : ancre en coords GUI, titre, sous-texte, couleur d'accent et clé de la puce. */
    private record Hover(int x, int y, String title, String sub, int color, String key) {
        /**
         * Hovers built without a key get "", which matches no skip check.
         */
        Hover(int x, int y, String title, String sub, int color) { this(x, y, title, sub, color, ""); }
        /**
         * Returns a copy with the marker key that render() uses to skip the normally sized marker.
         */
        Hover key(String k) { return new Hover(x, y, title, sub, color, k); }
    }

    /**
     * Détecte ce qui est sous le pointeur, par ordre de priorité ; si draw, dessine aussi
     * la puce survolée en grand.
     */
    private Hover findHover(GuiGraphics g, LocalPlayer p, int mx, int my, int cX, int cY,
                            double viewX, double viewZ, float pxPerBlock, int dotX, int dotY, boolean draw) {
        // Tests run in a fixed priority order and the first match wins: waypoint, quest mark,
        // route target, dungeon points, world markers, NPCs, other players and ships, teammates,
        // then the player last, so any marker over the player's own dot takes precedence.
        if (!isWithin(mx, my)) return null;
        // Waypoint personnel
        if (ClientWaypointState.isSet()) {
            double wxw = ClientWaypointState.x(), wzw = ClientWaypointState.z();
            int[] wq = scr(wxw, wzw, viewX, viewZ, pxPerBlock, cX, cY);
            int wx = wq[0], wy = wq[1];
            // Example: a pin projected at (200, 150) is hit for x in 190..210 and y in 132..154.
            if (Math.abs(mx - wx) <= 10 && Math.abs(my - (wy - 7)) <= 11) {
                if (draw) MapIcons.draw(g, "waypoint_personnel", wx, wy - 10, 24);
                // The label anchor sits 22 px above the projected point, over the enlarged 24 px
                // pin.
                return new Hover(wx, wy - 22, "WAYPOINT", "Ton repère  ·  " + dist(p, wxw, wzw), 0xFF7BD88F).key("wp");
            }
        }

        // Marqueur de quête : position et taille mémorisées par drawAt.
        if (QuestMapMark.lastDrawn) {
            int tx = QuestMapMark.lastX, ty = QuestMapMark.lastY, sz = QuestMapMark.lastSize;
            // Hit box of half-size sz/2 + 3; a mark of size 10 gives ±8 px.
            if (Math.abs(mx - tx) <= sz / 2 + 3 && Math.abs(my - ty) <= sz / 2 + 3) {
                // Enlarged draw size; a size of 10 becomes 15, and the label sits half of that
                // above the centre.
                int big = Math.round(sz * 1.5f);
                if (draw) MapIcons.draw(g, "quete_principale", tx, ty, big);
                String what = QuestMapMark.text();
                String sub = (what.isBlank() ? "" : what + "  ·  ") + dist(p, QuestMapMark.x(), QuestMapMark.z());
                return new Hover(tx, ty - big / 2, QuestMapMark.label().toUpperCase(Locale.ROOT), sub, 0xFFF97316);
            }
        }

        // Cible du trajet (quête suivie), position mémorisée par RouteMapDraw.
        if (RouteMapDraw.lastTargetDrawn) {
            int tx = RouteMapDraw.lastTargetX, ty = RouteMapDraw.lastTargetY, sz = RouteMapDraw.lastTargetSize;
            if (Math.abs(mx - tx) <= sz / 2 + 3 && Math.abs(my - ty) <= sz / 2 + 3) {
                // The icon depends on the followed quest id; the name falls back to "QUÊTE" if the
                // id is not in the journal.
                String qid = RouteState.questId();
                int big = Math.round(sz * 1.4f);
                if (draw) MapIcons.draw(g, MapIcons.questIcon(qid), tx, ty, big);
                String name = "QUÊTE";
                boolean main = false;
                // Scans the whole list with no break, so if ids repeat the last match sets the
                // name; a "main" category switches to the orange accent.
                for (QuestJournalState.Quest q : QuestJournalState.quests())
                    if (q.id().equals(qid)) { name = q.name().toUpperCase(Locale.ROOT); main = "main".equals(q.category()); }
                Vec3 t = RouteState.target();
                String place = RouteState.label();
                // A null or blank route label is shown as "Objectif".
                String sub = (place == null || place.isBlank() ? "Objectif" : place) + "  ·  " + dist(p, t.x, t.z);
                return new Hover(tx, ty - big / 2, name, sub, main ? 0xFFF97316 : 0xFFF5BF7A);
            }
        }

        // Points d'intérêt du donjon (boss/coffre/clé/…)
        if (DungeonMapDraw.active()) {
            for (DungeonMap.Poi x : DungeonMapDraw.current().pois()) {
                // Dungeon points are projected flat here; projY takes the point's height as well
                // as its Z, unlike scr().
                int ix = cX + (int) Math.round((x.pos().getX() + 0.5 - viewX) * pxPerBlock);
                int iy = cY + (int) Math.round(DungeonMapDraw.projY(x.pos().getY(), x.pos().getZ() + 0.5, viewZ) * pxPerBlock);
                if (Math.abs(mx - ix) <= 8 && Math.abs(my - iy) <= 8) {
                    if (draw) MapIcons.draw(g, DungeonMapDraw.poiIcon(x.kind()), ix, iy, 20);
                    // Each point kind maps to a title and subtitle; unknown kinds get a generic
                    // title and an empty subtitle.
                    var t = switch (x.kind()) {
                        case "boss" -> new String[]{"BOSS", "Le gardien de la faille"};
                        case "coffre" -> new String[]{"TRÉSOR", "Coffre de fin"};
                        case "cle" -> new String[]{"CLÉ", "Une clé pour la porte scellée"};
                        case "arrivee" -> new String[]{"ARRIVÉE", "Là où tu es entré"};
                        case "sortie" -> new String[]{"SORTIE", "Ramène au portail d'entrée"};
                        default -> new String[]{"POINT D'INTÉRÊT", ""};
                    };
                    String sub = t[1] + "  ·  " + dist(p, x.pos().getX() + 0.5, x.pos().getZ() + 0.5);
                    return new Hover(ix, iy - 8, t[0], sub, 0xFF8CD05A);
                }
            }
        }

        // Marqueurs du monde (hors donjon)
        if (!DungeonMapDraw.active()) {
            // Starts at -1 and is incremented at the top of the loop, so the first marker has
            // index 0, the same index drawMarkers receives through the "wm:" key.
            int wi = -1;
            for (WorldMarkersPacket.Marker m : ClientWorldMarkers.get()) {
                wi++;
                int ix, iy;
                if (dview != null) {
                    float[] gq = dview.markerPos(m);
                    ix = Math.round(gq[0]); iy = Math.round(gq[1]);
                } else {
                    int[] iq = scr(m.x() + 0.5, m.z() + 0.5, viewX, viewZ, pxPerBlock, cX, cY);
                    ix = iq[0]; iy = iq[1];
                }
                // World markers are hit within ±8 px of their projected point.
                if (Math.abs(mx - ix) <= 8 && Math.abs(my - iy) <= 8) {
                    // Taille de la puce survolée : parcelle, île, sinon 23.
                    if (draw) MapIcons.draw(g, m.kind(), ix, iy,
                            DioramaView.isParcel(m.kind()) ? parcelSize(mapZoom) + 5
                                    : DioramaView.isIsland(m.kind()) ? islandSize(mapZoom) + 6 : 23);
                    return new Hover(ix, iy - 11, m.title(),
                            m.sub() + "  ·  " + dist(p, m.x() + 0.5, m.z() + 0.5),
                            m.kind().equals("donjon") ? 0xFFE86A5A : 0xFFB48CF0).key("wm:" + wi);
                }
            }
        }

        // PNJ (hors donjon)
        if (!DungeonMapDraw.active())
            for (NpcMapMarks.Npc n : NpcMapMarks.here()) {
                int[] nq = npcPos(n, viewX, viewZ, pxPerBlock, cX, cY);
                // NPCs use a slightly tighter ±7 px box.
                if (Math.abs(mx - nq[0]) <= 7 && Math.abs(my - nq[1]) <= 7) {
                    if (draw) NpcMapMarks.draw(g, n, nq[0], nq[1], teamSize(mapZoom) + 2);
                    // A blank NPC title is shown as "Habitant".
                    String sub = (n.title().isBlank() ? "Habitant" : n.title()) + "  ·  " + dist(p, n.x() + 0.5, n.z() + 0.5);
                    return new Hover(nq[0], nq[1] - 10, n.name().toUpperCase(Locale.ROOT), sub, 0xFFC9A46A).key("n:" + n.id());
                }
            }

        // Autres joueurs et navires
        for (MapOthersPacket.Other o : ClientMapOthers.get()) {
            int[] oq = scrMoving(o.x(), o.z(), viewX, viewZ, pxPerBlock, cX, cY);
            if (Math.abs(mx - oq[0]) <= 8 && Math.abs(my - oq[1]) <= 8) {
                // Kind 1 is drawn and labelled as a ship; every other kind goes through the player
                // head path below.
                if (o.kind() == 1) {
                    if (draw) MapIcons.draw(g, "navire", oq[0], oq[1], Math.max(14, teamSize(mapZoom) + 6) + 4);
                    return new Hover(oq[0], oq[1] - 12, "NAVIRE · DRAPEAU HISSÉ",
                            o.name() + "  ·  " + dist(p, o.x(), o.z()), 0xFFE86A5A).key("o:" + o.id());
                }
                if (draw) PlayerHeadMarker.draw(g, o.id(), o.name(), oq[0], oq[1], teamSize(mapZoom) + 3,
                        0xFFC8C8C8, o.yaw());
                return new Hover(oq[0], oq[1] - 10, o.name().toUpperCase(Locale.ROOT),
                        "Joueur  ·  " + dist(p, o.x(), o.z()), 0xFFC8C8C8).key("o:" + o.id());
            }
        }

        // Coéquipiers
        List<PartyStatsPacket.Member> others = TeamArrowColors.otherMembers();
        for (int i = 0; i < others.size(); i++) {
            PartyStatsPacket.Member m = others.get(i);
            int[] aq = scrMoving(m.x(), m.z(), viewX, viewZ, pxPerBlock, cX, cY);
            int ax = aq[0], ay = aq[1];
            if (Math.abs(mx - ax) <= 8 && Math.abs(my - ay) <= 8) {
                if (draw) PlayerHeadMarker.draw(g, m.uuid(), m.username(), ax, ay, teamSize(mapZoom) + 3,
                        TeamArrowColors.colorFor(i), m.yaw());
                return new Hover(ax, ay - 10, m.username().toUpperCase(Locale.ROOT),
                        "Coéquipier  ·  " + dist(p, m.x(), m.z()), 0xFF6CB4F0).key("t:" + m.uuid());
            }
        }
        // Joueur (toi), en dernier
        if (Math.abs(mx - dotX) <= 8 && Math.abs(my - dotY) <= 8) {
            if (draw) PlayerHeadMarker.drawSelf(g, dotX, dotY, selfSize(mapZoom) + 3, p.getYRot());
            return new Hover(dotX, dotY - 10, "TOI",
                    "X " + (int) Math.floor(p.getX()) + "   Z " + (int) Math.floor(p.getZ()), 0xFFF5BF7A).key("self");
        }
        // Nothing under the pointer; render() then skips no marker and no label is drawn.
        return null;
    }

    /** Distance arrondie joueur→point cible (en blocs, projection horizontale). */
    private static String dist(LocalPlayer p, double x, double z) {
        // Horizontal distance only, rounded; e.g. dx=3, dz=4 gives "5 m".
        return Math.round(Math.hypot(x - p.getX(), z - p.getZ())) + " m";
    }

    /**
     * Affiche l'étiquette de survol au-dessus de la cible : titre, filet, puis sous-texte à 0.85.
     */
    private void drawHoverLabel(GuiGraphics g, Font font) {
        if (hover == null) return;
        Component title = WynxusStyle.wyn(hover.title());
        // Width covers the title or the 0.85-scaled subtitle, whichever is wider, plus 16; a title
        // of 60 and a subtitle of 100 give max(60, 85) + 16 = 101.
        int w = Math.max(font.width(title), Math.round(font.width(hover.sub()) * 0.85f)) + 16;
        int h = 31;
        // The anchor is in GUI coordinates, so it is divided by uiS; the box is centred on it and
        // sits h + 3 units above.
        int x = Math.round(hover.x() / uiS) - w / 2;
        int y = Math.round(hover.y() / uiS) - h - 3;
        // Clamped to stay 4 units inside the viewport on both sides, but only the top edge is
        // clamped vertically.
        x = Math.max(vX + 4, Math.min(vX + vW - w - 4, x));
        y = Math.max(vY + 4, y);
        // At a frame scale of 0.2 the background fill is inset by round(10 × 0.2) = 2 so it stays
        // inside the nine-slice frame.
        final float k = 0.2f; // échelle du cadre
        int in = Math.round(10f * k);
        g.fill(x + in, y + in, x + w - in, y + h - in, 0xF2121317);   // fond translucide
        Kit.nine(g, Kit.tooltip(0xFFFFFFFF), x, y, w, h, k);
        g.drawString(font, title, x + 8, y + 5, 0xFFF3E6CF, true);
        // Filet de séparation
        Kit.image(g, Kit.tooltipLine(0xFFFFFFFF), x + 4, y + 15, w - 8, 2);
        // Sous-texte (détail)
        g.pose().pushPose();
        // The subtitle is placed at the origin of a translated, 0.85-scaled pose so that only it
        // shrinks.
        g.pose().translate(x + 8, y + 20, 0f);
        g.pose().scale(0.85f, 0.85f, 1f);
        g.drawString(font, hover.sub(), 0, 0, 0xFFB8B0A2, false);
        g.pose().popPose();
    }

    /* ------------------------------------------------------------------ */
    /*  Brouillard + vignette                                               */
    /* ------------------------------------------------------------------ */

    private static final ResourceLocation FOG_TEX =
            ResourceLocation.fromNamespaceAndPath("foxdeathmod", "textures/gui/map_fog.png");
    /**
     * Tile sizes are passed as the texture dimensions to blit, and the offsets are wrapped modulo
     * them.
     */
    private static final int FOG_TILE_NEAR = 384;
    private static final int FOG_TILE_FAR = 704;    // couche de parallaxe, tuile plus grande

    // Onglet QUÊTES (rendu + zone de clic)
    private Runnable onOpenQuests;
    /**
     * Quests tab rectangle in UI units, compared against the mouse position after
     * handleOverlayClick divides it by uiS.
     */
    private int qtX, qtY, qtW, qtH;

    /**
     * Brouillard animé en deux couches qui défilent avec la vue et le temps ;
     * la seconde (parallaxe) est à 35 % d'opacité.
     */
    private void drawFog(GuiGraphics g, double viewX, double viewZ, float pxPerBlock) {
        // Seconds since the epoch, not wrapped: an hour's drift is no whole number of tiles, so a
        // wrap made the fog jump; a double keeps the sub-second steps at this size.
        double t = System.currentTimeMillis() / 1000.0;
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        try {
            // The near layer moves with 0.35 of the view's pixel position and drifts 2 px/s in X
            // and 0.8 px/s in Y.
            fogLayer(g, FOG_TILE_NEAR,
                    viewX * pxPerBlock * 0.35 + t * 2.0,
                    viewZ * pxPerBlock * 0.35 + t * 0.8);
            // The 35 % alpha applies only to the far layer; the finally block restores full colour
            // and disables blending even if drawing throws.
            RenderSystem.setShaderColor(1f, 1f, 1f, 0.35f);
            fogLayer(g, FOG_TILE_FAR,
                    viewX * pxPerBlock * 0.18 - t * 1.2,
                    viewZ * pxPerBlock * 0.18 + t * 0.5);
        } finally {
            RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
            RenderSystem.disableBlend();
        }
    }

    private void fogLayer(GuiGraphics g, int tile, double offX, double offY) {
        // floorMod keeps the offset in [0, tile) for negative values; e.g. offX=-10.5 floors to
        // -11, which becomes 373 for a tile of 384.
        float u = (float) Math.floorMod((long) Math.floor(offX), tile);
        float v = (float) Math.floorMod((long) Math.floor(offY), tile);
        // Covers the whole map area in one blit, starting the texture at the wrapped offset.
        g.blit(FOG_TEX, areaX, areaY, 0, u, v, areaW, areaH, tile, tile);
    }

    /** Vignette : assombrit les 4 bords de la carte, en fondu vers le centre. */
    private void drawVignette(GuiGraphics g) {
        // Profondeur ≈ 1/6 de la plus petite dimension, plafonnée à 48 px.
        int d = Math.min(48, Math.min(areaW, areaH) / 6);
        // Same dark colour, at alpha 0x38 and at zero, so the gradients fade to fully transparent.
        int clear = 0x00060A12, black = 0x38060A12;
        g.fillGradient(areaX, areaY, areaX + areaW, areaY + d, black, clear);                 // bande haute
        g.fillGradient(areaX, areaY + areaH - d, areaX + areaW, areaY + areaH, clear, black); // bande basse
        // Bords latéraux : bandes verticales à alpha décroissant.
        int steps = 16;
        // Example with d=48: strip 0 covers x 0..3 at alpha 56, strip 8 covers x 24..27 at alpha
        // 28, and the last strip is near zero.
        for (int i = 0; i < steps; i++) {
            int a = Math.round(0x38 * (1f - (float) i / steps)); // 0x38 au bord → 0 vers l'intérieur
            int x0 = i * d / steps, x1 = (i + 1) * d / steps;
            g.fill(areaX + x0, areaY, areaX + x1, areaY + areaH, (a << 24) | 0x060A12);          // gauche
            g.fill(areaX + areaW - x1, areaY, areaX + areaW - x0, areaY + areaH, (a << 24) | 0x060A12); // droite
        }
    }

    /* ------------------------------------------------------------------ */
    /*  Fiche de lieu, haut-droite : nom · coords · zoom                    */
    /* ------------------------------------------------------------------ */

    private void drawPlaceCard(GuiGraphics g, Font font, LocalPlayer p) {
        // En donjon, le nom du lieu = celui du donjon (au lieu du biome).
        String place = (DungeonMapDraw.active() ? DungeonMapDraw.current().title().toUpperCase(Locale.ROOT)
                : biomeName(p)).toUpperCase(Locale.ROOT);
        // String.format with no locale uses the default locale, so the zoom, e.g. ×1.20, may show
        // a comma as the decimal separator.
        String sub = String.format("X %d   Y %d   Z %d   ·   ×%.2f",
                (int) Math.floor(p.getX()), (int) Math.floor(p.getY()), (int) Math.floor(p.getZ()), mapZoom);
        float ts = 1.0f, ss = 0.8f; // échelles du nom et de la ligne de coordonnées
        // The card is as wide as the wider line plus 24; a name of 80 and coordinates of 150 give
        // max(80, 120) + 24 = 144.
        int w = Math.round(Math.max(font.width(place) * ts, font.width(sub) * ss)) + 24;
        int h = 28;
        // Anchored 8 units in from the viewport's top-right corner.
        int x = vX + vW - w - 8;
        int y = vY + 8;
        Kit.darkPlate(g, x, y, w, h, 0.3f);

        g.pose().pushPose();
        // Translated so the name ends 12 units before the card's right edge, right-aligning it.
        g.pose().translate(x + w - 12 - font.width(place) * ts, y + 6, 0f);
        g.pose().scale(ts, ts, 1f);
        g.drawString(font, place, 0, 0, 0xFFFFD98A, true);
        g.pose().popPose();

        g.pose().pushPose();
        // The coordinate line is right-aligned the same way, with its scaled width.
        g.pose().translate(x + w - 12 - font.width(sub) * ss, y + 17, 0f);
        g.pose().scale(ss, ss, 1f);
        g.drawString(font, sub, 0, 0, TEXT_DIM, true);
        g.pose().popPose();
    }

    private static String biomeName(LocalPlayer p) {
        // With no biome key the fallback name is returned.
        return p.level().getBiome(p.blockPosition()).unwrapKey()
                .map(k -> {
                    // Builds the "biome.<namespace>.<path>" translation key and uses it when a
                    // translation exists.
                    String key = Util.makeDescriptionId("biome", k.location());
                    if (I18n.exists(key)) {
                        return I18n.get(key);
                    }
                    // Sans entrée de langue : chemin de l'identifiant, mis en forme.
                    String path = k.location().getPath().replace('_', ' ');
                    // Example: a path of "dark_forest" with no translation gives "Dark forest"; an
                    // empty path gives the fallback.
                    return path.isEmpty() ? "Terres inconnues"
                            : Character.toUpperCase(path.charAt(0)) + path.substring(1);
                })
                .orElse("Terres inconnues");
    }

    // Action déclenchée par un clic sur l'onglet QUÊTES.
    public void setOnOpenQuests(Runnable r) { this.onOpenQuests = r; }

    // Onglet « QUÊTES » en bord gauche : cartouche, liserés, galon et raccourci.
    private void drawQuestsTab(GuiGraphics g, Font font, int mx, int my) {
        String key = KeyHint.keyName(KeyBindings.OPEN_QUESTS);
        qtW = KeyHint.width(font, "QUÊTES", key) + 22;
        qtH = 22; qtX = vX; qtY = vY + Math.round(vH * 0.36f);
        boolean hover = mx >= qtX && mx < qtX + qtW && my >= qtY && my < qtY + qtH;
        int bg = hover ? 0xF0222C40 : 0xE0151B28;
        g.fill(qtX, qtY, qtX + qtW - 2, qtY + qtH, bg);
        g.fill(qtX + qtW - 2, qtY + 2, qtX + qtW, qtY + qtH - 2, bg);            // coins coupés
        g.fill(qtX, qtY, qtX + qtW - 2, qtY + 1, 0xC0F5BF7A);                    // liseré haut
        g.fill(qtX, qtY + qtH - 1, qtX + qtW - 2, qtY + qtH, 0xC0F5BF7A);        // liseré bas
        g.fill(qtX + qtW - 2, qtY + 1, qtX + qtW - 1, qtY + qtH - 1, 0xC0F5BF7A); // bord droit
        g.fill(qtX, qtY + 1, qtX + 3, qtY + qtH - 1, 0xFFF5BF7A);                // galon
        KeyHint.draw(g, font, qtX + 12, qtY + (qtH - 11) / 2, "QUÊTES", key);
    }

    // Clic sur les overlays ; coordonnées GUI converties en unités UI. Vrai si consommé.
    public boolean handleOverlayClick(double mx, double my) {
        // Overlay rectangles are stored in UI units, so the GUI mouse position is divided by the
        // same scale used for drawing.
        mx /= uiS; my /= uiS;
        if (onOpenQuests != null && mx >= qtX && mx < qtX + qtW && my >= qtY && my < qtY + qtH) {
            onOpenQuests.run();
            return true;
        }
        return false;
    }

    /* ------------------------------------------------------------------ */
    /*  Raccourcis de touches (bas de la carte)                             */
    /* ------------------------------------------------------------------ */

    private void drawHints(GuiGraphics g, Font font) {
        // The hint row sits 21 units above the bottom of the viewport.
        int y = vY + vH - 11 - 10;
        KeyHint.draw(g, font, vX + 12, y, "Retour", "ÉCHAP");
        String[][] hints = {
                {"Déplacer", "GLISSER"},
                {"Zoom", "MOLETTE"},
                {"Waypoint", "CLIC DROIT"},
                {"Recentrer", "ESPACE"},
        };
        // Ne garde que les raccourcis qui tiennent dans la largeur disponible.
        int total = 0;
        // Greedy: hints are kept in order while their widths (each plus a 14 gap) fit in vW - 120,
        // which leaves room for the "Retour" hint at the left; the first one that does not fit
        // ends the list.
        int n = 0;
        for (String[] h : hints) {
            int wv = KeyHint.width(font, h[0], h[1]) + 14;
            if (total + wv > vW - 120) break;
            total += wv;
            n++;
        }
        // Cuts the array to the hints that fit.
        hints = Arrays.copyOf(hints, n);
        // Adding 14 back cancels the trailing gap counted in total, so the last hint ends 12 units
        // before the right edge.
        int x = vX + vW - 12 - total + 14; // alignés à droite (le dernier espacement de 14 est retiré)
        for (String[] h : hints) {
            x += KeyHint.draw(g, font, x, y, h[0], h[1]) + 14;
        }
    }

    /* ------------------------------------------------------------------ */
    /*  Menu contextuel (clic droit)                                       */
    /* ------------------------------------------------------------------ */

    private void renderContextMenu(GuiGraphics g, Font font) {
        if (!menuOpen) return;
        // The stored GUI corner is turned into UI units to match the scaled pose.
        int px = Math.round(menuScreenX / uiS), py = Math.round(menuScreenY / uiS); // coin haut-gauche du menu
        // Teleport is greyed out below permission level 2; handleMenuClick checks the same level
        // again before sending.
        boolean isOp = Minecraft.getInstance().player != null && Minecraft.getInstance().player.hasPermissions(2);

        String item0 = "Téléporter";
        String item1 = menuOnWaypoint ? "Supprimer" : "Placer un waypoint";
        int menuH = 32;

        // The height is fixed at two rows, which matches the hit test in handleMenuClick.
        g.fill(px, py, px + MENU_W, py + menuH, MENU_BG);
        g.renderOutline(px, py, MENU_W, menuH, MENU_BORDER);

        g.drawString(font, item0, px + 8, py + 5, isOp ? MENU_TEXT : MENU_TEXT_OFF, false);
        g.fill(px, py + MENU_ITEM_H, px + MENU_W, py + MENU_ITEM_H + 1, MENU_BORDER);
        g.drawString(font, item1, px + 8, py + MENU_ITEM_H + 5, MENU_TEXT, false);
    }

    /* ------------------------------------------------------------------ */
    /*  Points cardinaux                                                    */
    /* ------------------------------------------------------------------ */

    /** Couleur de la ligne de coordonnées de la fiche de lieu. */
    private static final int TEXT_DIM = 0xFFA0A8B8;
    /** Couleur des points cardinaux. */
    private static final int COMPASS_COL = 0xFF6B7280;

    private void drawCompass(GuiGraphics g, Font font) {
        // Centre of the viewport in UI units; both layouts place the letters relative to it.
        int cx = vX + vW / 2, cy = vY + vH / 2;
        if (dview != null) {
            // Chaque lettre est placée dans la direction écran du cardinal, ramenée au bord
            // du viewport (marge plus grande en bas).
            String[] names = {"N", "S", "O", "E"};
            int[][] dirs = {{0, -1}, {0, 1}, {-1, 0}, {1, 0}};
            for (int k = 0; k < 4; k++) {
                // Screen direction of a world axis; the letter is pushed along it until it reaches
                // the nearer of the side or top/bottom margins.
                float[] u = dview.dir(dirs[k][0], dirs[k][1]);
                // Letters pointing downward keep 30 units from the bottom (above the hint row);
                // upward ones keep 12.
                float room = u[1] < 0 ? (vH / 2f - 12f) : (vH / 2f - 30f);
                // The larger divisor avoids dividing by zero on axis-aligned directions; e.g. for
                // u=(0,-1) the horizontal term is huge, so t = vH/2 - 12 and "N" lands 12 units
                // from the top.
                float t = Math.min((vW / 2f - 10f) / Math.max(0.0001f, Math.abs(u[0])),
                        room / Math.max(0.0001f, Math.abs(u[1])));
                g.drawCenteredString(font, names[k], Math.round(cx + u[0] * t),
                        Math.round(cy + u[1] * t) - 4, COMPASS_COL);
            }
        } else { // vue à plat : lettres aux bords
            // In flat view the letters are fixed at the edges, with "S" lifted by 34 to clear the
            // hints.
            g.drawCenteredString(font, "N", cx, vY + 3, COMPASS_COL);
            g.drawCenteredString(font, "S", cx, vY + vH - 12 - 22, COMPASS_COL);
            g.drawString(font, "O", vX + 3, cy - 4, COMPASS_COL, false);
            g.drawString(font, "E", vX + vW - 3 - font.width("E"), cy - 4, COMPASS_COL, false);
        }
    }

    // Tailles des marqueurs selon le zoom, bornées.
    private static int selfSize(float zoom) { return teamSize(zoom); }
    /**
     * Example at zoom 1: marker 16, island 10, parcel 12, team 7; at zoom 0.5 the team size rounds
     * to 4 and is raised to 6; at zoom 3 it is capped at 9.
     */
    private static int markerSize(float zoom) { return Math.max(10, Math.min(16, Math.round(16 * zoom))); }
    private static int islandSize(float zoom) { return Math.max(7, Math.min(10, Math.round(10 * zoom))); }
    private static int parcelSize(float zoom) { return Math.max(9, Math.min(12, Math.round(12 * zoom))); }
    private static int teamSize(float zoom) { return Math.max(6, Math.min(9, Math.round(7 * zoom))); }

    /**
     * Coéquipiers : tête dans une flèche colorée pour chaque membre du groupe autre que soi,
     * avec la même projection que le reste de la carte.
     */
    private void drawTeammateArrows(GuiGraphics g, int centerPxX, int centerPxY,
                                    double viewX, double viewZ, float pxPerBlock, float zoom) {
        drawTeammateArrows(g, centerPxX, centerPxY, viewX, viewZ, pxPerBlock, zoom, "");
    }

    private void drawTeammateArrows(GuiGraphics g, int centerPxX, int centerPxY,
                                    double viewX, double viewZ, float pxPerBlock, float zoom, String skip) {
        // Order matches the order in findHover, so index i gives the same colour in both.
        List<PartyStatsPacket.Member> others = TeamArrowColors.otherMembers();
        for (int i = 0; i < others.size(); i++) {
            PartyStatsPacket.Member teammate = others.get(i);
            // A hovered teammate is left out here because findHover draws it enlarged.
            if (skip.equals("t:" + teammate.uuid())) continue; // survolé : dessiné par findHover
            int[] tq = scrMoving(teammate.x(), teammate.z(), viewX, viewZ, pxPerBlock, centerPxX, centerPxY);
            int tx = tq[0], ty = tq[1];
            PlayerHeadMarker.draw(g, teammate.uuid(), teammate.username(), tx, ty,
                    teamSize(zoom), TeamArrowColors.colorFor(i), teammate.yaw());
        }
    }

    /* ------------------------------------------------------------------ */
    /*  Utilitaires                                                         */
    /* ------------------------------------------------------------------ */

    /** Vrai si le couple (mx, my) est dans le rectangle de la carte (sous la marge haute). */
    public boolean isWithin(double mx, double my) {
        // Uses GUI coordinates; rows above areaY + topInset count as outside, so clicks and
        // scrolls there pass through.
        return mx >= areaX && mx < areaX + areaW && my >= areaY + topInset && my < areaY + areaH;
    }

    /**
     * Commence à glisser la vue si la souris est dans l'aire de la carte.
     * Renvoie vrai si le glissement a effectivement commencé.
     */
    public boolean startDragIfWithin(double mx, double my) {
        // Dragging starts only inside the area; drag() then moves the view even if the pointer
        // leaves it, until release().
        if (!isWithin(mx, my)) return false;
        dragging = true;
        return true;
    }

    /**
     * Déplace la vue du glissement de la souris.
     *
     * @return vrai si le glissement est pris en compte (false si pas de drag en cours).
     */
    public boolean drag(double dragX, double dragY) {
        // The offsets are subtracted so the map follows the pointer.
        if (!dragging) return false;

        if (dview != null) { // vue isométrique : delta converti en blocs par la vue
            // In isometric view the screen delta is turned into a world delta by dview.
            double[] d = dview.delta(dragX, dragY);
            mapOffsetX -= d[0];
            mapOffsetZ -= d[1];
            return true;
        }

        // Vue à plat : l'axe vertical est divisé par la même échelle qu'à l'affichage.
        float pxPerBlock = lastPxPerBlock;
        // Example: dragX=10 at 2 px per block moves the view 5 blocks west; the Z delta is also divided by
        // zScale.
        mapOffsetX -= dragX / pxPerBlock;
        mapOffsetZ -= dragY / (pxPerBlock * DungeonMapDraw.zScale()); // même échelle qu'à l'affichage
        return true;
    }

    /** Relâche le pan à la souris. */
    public void release() {
        // Only the drag flag is cleared; the offset stays where the drag left it.
        dragging = false;
    }

    /**
     * Zoom à la molette (~20 % par cran), borné entre MAP_ZOOM_MIN et MAP_ZOOM_MAX.
     */
    public boolean scroll(double mx, double my, double scrollY) {
        // A scroll of zero or a pointer outside the area is not consumed, so the caller can handle
        // it.
        if (!isWithin(mx, my) || scrollY == 0) return false;
        // Up multiplies by 1.2 and down by 5/6, which exactly undo each other: 1.0 → 1.2 → 1.0.
        mapZoom = Math.max(MAP_ZOOM_MIN, Math.min(MAP_ZOOM_MAX,
                mapZoom * (scrollY > 0 ? 1.2f : (5f / 6f))));
        return true;
    }

    /* ------------------------------------------------------------------ */
    /*  Gestion du menu contextuel (clic droit)                             */
    /* ------------------------------------------------------------------ */

    public boolean isMenuOpen() {
        // Lets the caller send left clicks to handleMenuClick while the menu is shown.
        return menuOpen;
    }

    /**
     * Clic droit sur la carte.
     * <p>
     * Si le menu est ouvert, le clic le ferme. Sinon le menu s'ouvre sur le point cliqué,
     * ou sur le waypoint s'il est visé (cf. {@link #handleMenuClick}).
     *
     * @return vrai si le clic a été consommé.
     */
    public boolean mouseRightClicked(double mx, double my) {
        // Any right click closes an open menu, wherever it lands.
        if (menuOpen) {
            menuOpen = false;
            return true;
        }

        if (!isWithin(mx, my)) return false;

        // Inverse of the flat scr(); e.g. mx 20 px right of centre at 2 px per block gives
        // lastViewX + 10.
        double worldX = lastViewX + (mx - lastCenterPxX) / lastPxPerBlock;
        double worldZ = lastViewZ + (my - lastCenterPxY) / (lastPxPerBlock * DungeonMapDraw.zScale()); // même échelle qu'à l'affichage

        // Vue isométrique : point-monde donné par la projection inverse.
        if (dview != null) {
            // In isometric view the inverse projection of dview replaces the flat estimate.
            double[] w = dview.toWorld(mx, my);
            worldX = w[0]; worldZ = w[1];
        }
        // Cleared on every opening so a previous waypoint target does not carry over.
        menuOnWaypoint = false;

        // Clic proche du waypoint : le menu le cible.
        if (ClientWaypointState.isSet()) {
            int[] wq = scr(ClientWaypointState.x(), ClientWaypointState.z(), lastViewX, lastViewZ, lastPxPerBlock, lastCenterPxX, lastCenterPxY);
            int wx = wq[0], wy = wq[1];
            // This box is ±8 wide and ±10 tall, a little smaller than the hover box, and centred
            // on the pin drawn 7 px above its point.
            if (Math.abs(mx - wx) <= WAYPOINT_HIT_PX && Math.abs(my - (wy - 7)) <= WAYPOINT_HIT_PX + 2) {
                menuOnWaypoint = true;
                // The target snaps to the exact waypoint coordinates so "Supprimer" acts on the
                // existing pin.
                worldX = ClientWaypointState.x();
                worldZ = ClientWaypointState.z();
            }
        }

        this.menuWorldX = worldX;
        this.menuWorldZ = worldZ;

        // Clamp à l'aire de la carte : le menu ne déborde pas.
        int menuH = MENU_ITEM_H * 2;
        // Menu size is multiplied by uiS to get GUI pixels; it is clamped so it stays inside the
        // area, and if the area is smaller than the menu the left/top edge wins.
        menuScreenX = (int) Math.max(areaX, Math.min(mx, areaX + areaW - MENU_W * uiS));
        menuScreenY = (int) Math.max(areaY, Math.min(my, areaY + areaH - menuH * uiS));
        // From here on render() skips hover detection until the menu is closed.
        menuOpen = true;
        return true;
    }

    /**
     * Clic gauche pendant que le menu est ouvert : ferme le menu et, si le clic tombe
     * sur une entrée, exécute « Téléporter » (opérateurs seulement) ou place/supprime le waypoint.
     *
     * @return vrai si le menu était ouvert.
     */
    public boolean handleMenuClick(double mx, double my) {
        if (!menuOpen) return false;

        // Any left click closes the menu; a click outside it is still consumed, with no action.
        menuOpen = false;
        int menuH = MENU_ITEM_H * 2;
        if (mx < menuScreenX || mx >= menuScreenX + MENU_W * uiS || my < menuScreenY || my >= menuScreenY + menuH * uiS) {
            return true;
        }

        // Row index from the vertical offset; e.g. 20 units down at uiS 1 gives 20 / 16 → row 1.
        int index = (int) ((my - menuScreenY) / (MENU_ITEM_H * uiS));

        if (index == 0) { // Téléporter
            LocalPlayer player = Minecraft.getInstance().player;
            // Nothing is sent without permission level 2.
            if (player != null && player.hasPermissions(2)) {
                PacketDistributor.sendToServer(new MapTeleportPacket(menuWorldX, menuWorldZ));
            }
        } else { // Supprimer ou placer le waypoint
            if (menuOnWaypoint) {
                // Local state changes at once, so the pin disappears or appears in the next frame,
                // and the server is told with a matching packet.
                ClientWaypointState.clear();
                PacketDistributor.sendToServer(new WaypointSetPacket(false, 0, 0));
            } else {
                ClientWaypointState.setLocal(menuWorldX, menuWorldZ);
                PacketDistributor.sendToServer(new WaypointSetPacket(true, menuWorldX, menuWorldZ));
            }
        }
        return true;
    }
}
