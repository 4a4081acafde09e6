/*
 * Draws and drives a three-column page for Cubee companions: a searchable, scrollable grid of
 * owned instances, two shoulder-slot cards, and a detail scene for the selected instance. In
 * Vision 3D mode it uses a stacked layout on kit panels instead. Each frame, render stores the
 * search, grid, card and scene geometry in fields. renderPreviews3D, the mouse and key handlers
 * and renderTooltip then reuse that geometry, so render must run first in every frame. Equipped
 * state is read from nearby entities owned by the local player, and changes are only requested
 * from the server with CubeeEquipPacket.
 */
package com.dornetor.mod.client.screen.tab;

import com.dornetor.mod.FoxEntities;
import com.dornetor.mod.client.FoxSounds;
import com.dornetor.mod.client.cubees.CubeeCatalog;
import com.dornetor.mod.client.cubees.CubeeInstanceCache;
import com.dornetor.mod.client.kit.Kit;
import com.dornetor.mod.client.kit.KitGui;
import com.dornetor.mod.client.kit.KitPage;
import com.dornetor.mod.client.screen.ui.UICanvas;
import com.dornetor.mod.client.screen.widget.CustomButton;
import com.dornetor.mod.client.screen.widget.KeyHint;
import com.dornetor.mod.client.screen.widget.PageStyle;
import com.dornetor.mod.cubees.CubeeEnchant;
import com.dornetor.mod.entity.CubeeEntity;
import com.dornetor.mod.network.CubeeEquipPacket;
import com.dornetor.mod.network.CubeeInstancesSyncPacket;
import com.dornetor.mod.util.Recherche;
import com.mojang.blaze3d.systems.RenderSystem;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.TextColor;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.network.PacketDistributor;

import org.joml.Quaternionf;
import org.joml.Vector3f;

public final class CubeesTabRenderer {

    private static final int SEARCH_H = 16;
    /**
     * Grid pitch: each cell is drawn at CELL - 2 pixels, leaving a 2-pixel gutter that
     * hoveredGridEntry also rejects.
     */
    private static final int CELL = 34;      // grille serrée
    private static final int GRID_ICON = 24; // icône dans une case
    /**
     * Height of the hint strip at the bottom of the centre column; the detail area's height is
     * reduced by the same amount.
     */
    private static final int HINTS_H = 22;

    /**
     * One preview entity per model id, created lazily in renderPreview and never removed, so each
     * distinct model drawn keeps one instance alive for this renderer's lifetime.
     */
    private final Map<String, CubeeEntity> previewEntities = new HashMap<>();
    /** Clock origin for preview animation, so derived tick counts stay small. */
    private final long previewStartMillis = System.currentTimeMillis();
    /**
     * Set by render; renderPreviews3D returns early while it is still null, because it needs it to
     * map pure coordinates to real ones.
     */
    private UICanvas canvas;

    /** Mode Vision 3D actif. */
    public boolean vision3d;
    /** Géométrie du dernier rendu. */
    public int lastX0, lastW, lastColW;

    // ── Géométrie mémorisée (placement + coordonnées souris de la grille) ──
    private int searchX, searchY, searchW;
    /**
     * Written by renderCollection and read by hoveredGridEntry, mouseScrolled and maxScroll; they
     * are all zero before the first render, so every grid hit test fails until then.
     */
    private int gridX, gridY, gridW, gridH, gridCols;
    /**
     * Arrays of 3 so that slots 1 and 2 index them directly and index 0 is unused; a cardH of 0
     * means that card was never drawn, and cardAt and renderPreviews3D then skip it.
     */
    private final int[] cardX = new int[3], cardY = new int[3], cardW = new int[3], cardH = new int[3];
    /**
     * Centre scene anchor written by renderDetail; a detailScale of 0 marks "no selected entry"
     * and suppresses the centre preview.
     */
    private int detailCx, detailFloor, detailScale;

    // ── État de la page ───────────────────────────────────────────────
    private String searchQuery = "";
    /**
     * While true, charTyped and keyPressed consume typing and isTyping reports the keyboard as
     * captured.
     */
    private boolean searchFocused = false;
    /**
     * Pixel offset into the grid, kept within 0..maxScroll by renderCollection and mouseScrolled.
     */
    private int scrollY = 0;
    private boolean dragging = false;
    private CubeeInstancesSyncPacket.Entry draggedEntry;
    /**
     * When this matches no owned entry, selectedEntry falls back to the first entry of the sorted
     * collection.
     */
    private int selectedId = -1;

    /**
     * Replaced on every render with the instance ids of the equipped entities, so filteredEntries
     * can hide those instances from the grid.
     */
    private Set<Integer> equippedInstanceIds = Set.of();
    /**
     * Slot occupancy as of the last render; the click handlers use it to decide between removing
     * and equipping.
     */
    private boolean slot1Occupied = false;
    private boolean slot2Occupied = false;
    /**
     * Scale factor for the kit panels; it is also used to derive KIT_BOTTOM.
     */
    private static final float KIT_K = 0.22F;

    // ══════════════════════════════════════════════════════════════════════
    //  Données & helpers statiques
    // ══════════════════════════════════════════════════════════════════════

    private static String rarityLabel(String rarity) {
        // Unknown rarities fall back to the common label. The tier suffix comes from
        // CubeeEnchant.tierOf, so "epic" becomes "Épique · T" followed by that tier.
        String r = switch (rarity) {
            case "uncommon" -> "Inhabituel";
            case "rare"     -> "Rare";
            case "epic"     -> "Épique";
            case "legendary"-> "Légendaire";
            case "mythic"   -> "Mythique";
            default         -> "Commun";
        };
        // Suffixe "· T<n>" : palier d'enchantement de la rareté.
        return r + " · T" + CubeeEnchant.tierOf(rarity);
    }

    /** Couleur ARGB associée à une rareté. */
    public static int rarityColor(String rarity) {
        // Every colour has full alpha; callers that need plain RGB mask with 0xFFFFFF.
        return switch (rarity) {
            case "uncommon"  -> 0xFF5CC85C;
            case "rare"      -> 0xFF4A9EFF;
            case "epic"      -> 0xFFB35CFF;
            case "legendary" -> 0xFFFFB020;
            case "mythic"    -> 0xFFFF4560;
            default          -> 0xFFCCCCCC;
        };
    }

    /**
     * Sort key only: higher means rarer, and unknown rarities rank 0, the same as common.
     */
    private static int rarityRank(String rarity) {
        return switch (rarity) {
            case "mythic" -> 4; case "legendary" -> 3; case "epic" -> 2; case "rare" -> 1; default -> 0;
        };
    }

    /**
     * Linear scan of the catalog; an unknown id is returned unchanged, so it is displayed and
     * searched by its raw id.
     */
    private static String catalogName(String cubeeId) {
        for (var e : CubeeCatalog.ALL) if (e.id().equals(cubeeId)) return e.displayName();
        return cubeeId;
    }

    public static ResourceLocation iconFor(String cubeeId) {
        for (CubeeCatalog.Entry e : CubeeCatalog.ALL)
            if (e.id().equals(cubeeId)) return e.icon();
        // Unknown ids fall back to the icon of the first catalog entry.
        return CubeeCatalog.ALL.get(0).icon();
    }

    /** Cadre de rareté autour d'une case (2 px). */
    public static void rarityFrame(GuiGraphics g, int x, int y, int size, String rarity) {
        // Four 2-pixel strips drawn just outside the square, so an icon blitted afterwards at the
        // same x, y and size sits inside the frame; for size 24 at (10,10) the frame spans 8..36.
        int c = rarityColor(rarity);
        g.fill(x - 2, y - 2, x + size + 2, y, c);
        g.fill(x - 2, y + size, x + size + 2, y + size + 2, c);
        g.fill(x - 2, y - 2, x, y + size + 2, c);
        g.fill(x + size, y - 2, x + size + 2, y + size + 2, c);
    }

    /** Icône du Cubee (sprite réel) blittée à une taille donnée. */
    public static void icon(GuiGraphics g, String cubeeId, int x, int y, int size) {
        // Flushes pending batched draws before blending is switched on, then maps the whole 64×64
        // texture onto a size×size square.
        g.flush();
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        g.blit(iconFor(cubeeId), x, y, size, size, 0, 0, 64, 64, 64, 64);
        RenderSystem.disableBlend();
    }

    /**
     * Sorts a copy of the owned list by negated rank, so rarer comes first, then by display name;
     * a mythic precedes a legendary, and two rares follow name order.
     */
    private static List<CubeeInstancesSyncPacket.Entry> ownedSorted() {
        List<CubeeInstancesSyncPacket.Entry> out = new ArrayList<>(CubeeInstanceCache.getOwned());
        out.sort(Comparator
                .comparingInt((CubeeInstancesSyncPacket.Entry e) -> -rarityRank(e.rarity()))
                .thenComparing(e -> catalogName(e.cubeeId())));
        return out;
    }

    /** Cubees possédés, non équipés, filtrés par recherche, triés par rareté décroissante. */
    private List<CubeeInstancesSyncPacket.Entry> filteredEntries() {
        // A blank query disables filtering. Otherwise the query is normalised once with
        // Recherche.norm and matched against each display name with Recherche.has.
        String q = searchQuery.isBlank() ? null : Recherche.norm(searchQuery);
        List<CubeeInstancesSyncPacket.Entry> out = new ArrayList<>();
        for (var e : ownedSorted()) {
            if (equippedInstanceIds.contains(e.id())) continue;
            if (q != null && !Recherche.has(catalogName(e.cubeeId()), q)) continue;
            out.add(e);
        }
        return out;
    }

    private CubeeInstancesSyncPacket.Entry selectedEntry() {
        List<CubeeInstancesSyncPacket.Entry> owned = ownedSorted();
        // Looks in the full sorted list, not the filtered one, so the selection can remain an
        // instance that is equipped or hidden by the search.
        for (var e : owned) if (e.id() == selectedId) return e;
        return owned.isEmpty() ? null : owned.get(0);
    }

    private int maxScroll(int count) {
        // Ceiling division into rows; for example, 10 entries in 5 columns give 2 rows = 68 px,
        // and with gridH 50 the maximum scroll is 18.
        int rows = (count + gridCols - 1) / Math.max(1, gridCols);
        return Math.max(0, rows * CELL - gridH);
    }

    // ══════════════════════════════════════════════════════════════════════
    //  Rendu principal : 3 colonnes (collection | détail | compagnons)
    // ══════════════════════════════════════════════════════════════════════

    public void render(GuiGraphics g, int mx, int my,
                       int x0, int w, int y0, int h, UICanvas canvas) {
        this.canvas = canvas;
        Minecraft mc = Minecraft.getInstance();
        Font font = mc.font;
        LocalPlayer player = mc.player;
        if (player == null) return;

        // Rebuilds the equipped snapshot each frame; the grid filter and the click handlers rely
        // on these fields until the next render.
        Map<Integer, CubeeEntity> equipped = findEquipped(player);
        Set<Integer> ids = new HashSet<>();
        for (var c : equipped.values()) ids.add(c.getInstanceId());
        this.equippedInstanceIds = ids;
        this.slot1Occupied = equipped.containsKey(1);
        this.slot2Occupied = equipped.containsKey(2);

        // Colonnes externes proportionnelles (le détail garde une belle largeur).
        int colW = Math.max(170, Math.min(230, Math.round(w * 0.27f)));
        // Exposed so other code can reuse this frame's layout.
        lastX0 = x0;
        lastW = w;
        lastColW = colW;
        if (vision3d) {
            // Mode Vision 3D : panneaux du kit.
            kit = true;
            // Sets the kit flag so that header uses the compact kit style for the collection and
            // companions only; it is cleared before the detail is drawn.
            Kit.invPanel(g, x0, y0, colW, h, KIT_K);
            renderCollection(g, font, mx, my, x0, y0, colW, h);
            int rx = x0 + w - colW;
            Kit.invPanel(g, rx, y0, colW, h, KIT_K);
            // The right kit panel is split at 47% of its height: companions on top, the detail
            // below a separator, shortened by KIT_BOTTOM plus 24.
            int half = Math.round(h * 0.47f);
            renderCompanions(g, font, mx, my, rx, y0, colW, half, equipped);
            kit = false;
            CustomButton.separator(g, rx + 10, y0 + half, colW - 20);
            renderDetail(g, font, rx + 8, y0 + half + 20, colW - 16, h - half - KIT_BOTTOM - 24, equipped);
        } else {
            PageStyle.backdrop(g, x0, y0, w, h);
            PageStyle.column(g, x0, y0, colW, h, true);            // collection (gauche)
            renderCollection(g, font, mx, my, x0, y0, colW, h);

            int rx = x0 + w - colW;
            PageStyle.column(g, rx, y0, colW, h, false);            // compagnons (droite)
            renderCompanions(g, font, mx, my, rx, y0, colW, h, equipped);

            // Détail (centre) : scène + statistiques, sur toute la hauteur.
            int cx0 = x0 + colW;
            // The centre takes the width left between the two columns, inset by 6% on each side
            // with at least 12; for example, cw 368 gives a margin of 22.
            int cw = w - 2 * colW;
            int margin = Math.max(12, Math.round(cw * 0.06f));
            // The detail height leaves room for the hint strip plus 6 px, so its bottom-anchored
            // stat cards stay clear of the hints.
            renderDetail(g, font, cx0 + margin, y0 + 14, cw - 2 * margin, h - 14 - HINTS_H - 6, equipped);

            renderHints(g, font, cx0, y0 + h - HINTS_H, cw);
        }

        // Item fantôme qui suit la souris pendant le glisser.
        if (dragging && draggedEntry != null)
            icon(g, draggedEntry.cubeeId(), mx - 12, my - 12, GRID_ICON);
    }

    /** Marge basse réservée sous les panneaux du kit. */
    private static final int KIT_BOTTOM = Math.round(Kit.INV_PANEL.b() * KIT_K) + 8;
    /**
     * Read only by header; render keeps it true only while the two kit-mode columns are drawn.
     */
    private boolean kit;

    private void header(GuiGraphics g, Font font, String title, String sub, int x, int y, int w) {
        // Kit style uses a fixed title band, scale 1 and no separator. The default style uses
        // scale 1.25 and a separator at y + 40, just above the search bar at y + 48.
        if (kit) {
            int band = y + Math.round(21.56f);
            PageStyle.titleCentered(g, font, title, x + w / 2, band - 5, 1f, 0xFFFFD98A, true);
            PageStyle.smallCentered(g, font, sub, x + w / 2, y + 33, 0xFFA0A8B8);
            return;
        }
        PageStyle.titleCentered(g, font, title, x + w / 2, y + 10, 1.25f, 0xFFFFD98A, true);
        PageStyle.smallCentered(g, font, sub, x + w / 2, y + 26, 0xFFA0A8B8);
        CustomButton.separator(g, x + 4, y + 40, w - 8);
    }

    // ── Colonne gauche : collection ───────────────────────────────────────

    private void renderCollection(GuiGraphics g, Font font, int mx, int my,
                                  int x, int y, int w, int h) {
        int owned = CubeeInstanceCache.getOwned().size();
        header(g, font, "CUBEES", "MA COLLECTION  ·  " + owned, x, y, w);

        // The search rectangle is stored so mouseClicked can test focus against exactly what was
        // drawn.
        searchX = x + 8;
        searchY = y + 48;
        searchW = w - 16;
        renderSearchBar(g, font);

        gridY = searchY + SEARCH_H + 8;
        gridH = y + h - 8 - gridY;
        // Fits as many whole cells as the width allows, minus 12, and centres them; w 216 gives
        // 204/34 = 6 columns, a 204-px grid and a 6-px left offset.
        gridCols = Math.max(1, (w - 12) / CELL);
        gridW = gridCols * CELL;
        gridX = x + (w - gridW) / 2;

        List<CubeeInstancesSyncPacket.Entry> entries = filteredEntries();
        // Clamps the scroll when the list shrinks, for instance after an equip or a narrower
        // search.
        scrollY = Math.min(scrollY, maxScroll(entries.size()));

        if (entries.isEmpty()) {
            // Distinguishes an empty collection, everything equipped, and a search with no match.
            String msg = owned == 0 ? "Aucun Cubee pour l'instant"
                    : (searchQuery.isBlank() ? "Tous tes Cubees sont équipés" : "Aucun résultat");
            PageStyle.smallCentered(g, font, msg, x + w / 2, gridY + 10, 0xFF5C6370);
            return;
        }

        CubeeInstancesSyncPacket.Entry sel = selectedEntry();
        // Clips drawing to the grid rectangle; the scissor is released after the loop, and nothing
        // returns in between.
        canvas.scissor(g, gridX, gridY, gridX + gridW, gridY + gridH);
        for (int i = 0; i < entries.size(); i++) {
            int cx = gridX + (i % gridCols) * CELL;
            int cy = gridY + (i / gridCols) * CELL - scrollY;
            // Skips rows entirely outside the clipped area; partially visible rows are still drawn
            // and clipped.
            if (cy + CELL < gridY || cy > gridY + gridH) continue; // hors scissor

            CubeeInstancesSyncPacket.Entry e = entries.get(i);
            boolean isSel = sel != null && sel.id() == e.id();
            // Hover also requires the cursor to be inside the grid's vertical range, so a clipped
            // part of a cell outside the grid never highlights.
            boolean hover = mx >= cx && mx < cx + CELL - 2 && my >= cy
                    && my < cy + CELL - 2 && my >= gridY && my < gridY + gridH;

            CustomButton.slot(g, cx, cy, CELL - 2, CELL - 2, isSel || hover);
            if (isSel) g.fillGradient(cx + 1, cy + 1, cx + CELL - 3, cy + CELL - 3,
                    0x10F5BF7A, 0x40F5BF7A);

            int pad = (CELL - 2 - GRID_ICON) / 2; // 4 : case 32 px, icône 24
            rarityFrame(g, cx + pad, cy + pad, GRID_ICON, e.rarity());
            icon(g, e.cubeeId(), cx + pad, cy + pad, GRID_ICON);
        }
        g.disableScissor();
    }

    private void renderSearchBar(GuiGraphics g, Font font) {
        CustomButton.slot(g, searchX, searchY, searchW, SEARCH_H, searchFocused);
        int tx = searchX + 5;
        // Centres text vertically assuming 8-px glyphs: (16 - 8) / 2 = 4.
        int ty = searchY + (SEARCH_H - 8) / 2;
        if (searchQuery.isEmpty() && !searchFocused) {
            g.drawString(font, "Rechercher…", tx, ty, 0xFF5C6370, false);
        } else {
            g.drawString(font, searchQuery, tx, ty, 0xFFE6E9EF, false);
            // The caret blinks by toggling every 500 ms of wall-clock time.
            if (searchFocused && (System.currentTimeMillis() / 500) % 2 == 0) {
                int caretX = tx + font.width(searchQuery) + 1;
                g.fill(caretX, searchY + 3, caretX + 1, searchY + SEARCH_H - 3, 0xFFE6E9EF);
            }
        }
    }

    // ── Colonne droite : emplacements d'équipement ───────────────────────

    private void renderCompanions(GuiGraphics g, Font font, int mx, int my,
                                  int x, int y, int w, int h,
                                  Map<Integer, CubeeEntity> equipped) {
        header(g, font, "COMPAGNONS", "ÉQUIPÉS  ·  " + equipped.size() + " / 2", x, y, w);

        int top = y + 50;
        int gap = 8;
        // Two side-by-side cards in a 10-px inset with an 8-px gap; w 216 gives (216 - 28) / 2 =
        // 94 px each.
        int cw = (w - 20 - gap) / 2;        // 2 cartes verticales, épaule gauche/droite
        // The card height targets cw + 11 (room for the label band), capped by the space left and
        // at least 56; cw 94 gives 105 if space allows.
        int ch = Math.max(56, Math.min(cw + 11, y + h - 10 - top));

        for (int slot = 1; slot <= 2; slot++) {
            int cx = x + 10 + (slot - 1) * (cw + gap);
            renderCompanionCard(g, font, mx, my, slot, cx, top, cw, ch, equipped.get(slot));
        }
    }

    private void renderCompanionCard(GuiGraphics g, Font font, int mx, int my, int slot,
                                     int x, int y, int w, int h, CubeeEntity c) {
        // Stores the card rectangle, label band included, for cardAt and for the 3D previews drawn
        // later in the frame.
        cardX[slot] = x; cardY[slot] = y; cardW[slot] = w; cardH[slot] = h;
        boolean over = mx >= x && mx < x + w && my >= y && my < y + h;
        // Only a card under the cursor during a drag is highlighted as a drop target.
        boolean dropTarget = dragging && over;

        // Bandeau d'en-tête : nom de l'emplacement + état.
        PageStyle.diamond(g, x + 3, y + 4, 2, c != null ? 0xFFF5BF7A : 0xFF3A4150);
        PageStyle.small(g, font, slot == 1 ? "ÉPAULE GAUCHE" : "ÉPAULE DROITE",
                x + 9, y + 1, c != null ? 0xFFF5BF7A : 0xFFA0A8B8);

        // An 11-px label band sits above the card body; the body starts below it.
        int by = y + 11;
        int bh = h - 11;
        // Fond de la carte.
        g.fill(x, by, x + w, by + bh, 0xB00E131E);
        int edge = dropTarget ? 0xFFFFD98A : (over ? 0x90F5BF7A : 0x40F5BF7A);
        g.renderOutline(x, by, w, bh, edge);
        if (dropTarget) g.fill(x + 1, by + 1, x + w - 1, by + bh - 1, 0x30F5BF7A);

        if (c == null) {
            PageStyle.diamond(g, x + w / 2, by + bh / 2 - 6, 4, 0xFF3A4150);
            PageStyle.smallCentered(g, font,
                    dragging ? "Lâche ici" : "Glisse un Cubee",
                    x + w / 2, by + bh / 2 + 4, dragging ? 0xFFF5BF7A : 0xFF5C6370);
            return;
        }

        // Slot équipé : socle + nom + marqueur de rareté.
        int floor = by + bh - 22;
        if (vision3d)
            KitPage.socle(g, x + w / 2, floor,
                    Math.min(34, w / 3));
        else
            PageStyle.pedestal(g, x + w / 2, floor, Math.min(34, w / 3), 6);
        // A 1-px top strip in the rarity colour, with its alpha replaced by 0xC0.
        g.fill(x + 1, by + 1, x + w - 1, by + 2, rarityColor(c.getRarity()) & 0xFFFFFF | 0xC0000000);

        String name = catalogName(c.getModelId()).toUpperCase(Locale.ROOT);
        // Trims two characters and appends an ellipsis, a net loss of one character per pass,
        // until the name at 0.75 scale fits the card width minus 8 or only 3 characters remain.
        while (name.length() > 3 && font.width(name) * 0.75f > w - 8)
            name = name.substring(0, name.length() - 2) + "…";
        PageStyle.smallCentered(g, font, name, x + w / 2, by + bh - 11, rarityColor(c.getRarity()));

        // The removal hint shows only when hovering without a drag in progress, matching
        // mouseClicked's removal path.
        if (over && !dragging)
            PageStyle.smallCentered(g, font, "Clic : retirer", x + w / 2, by + 5, 0xFFA0A8B8);
    }

    // ── Colonne centrale : détail du Cubee sélectionné ───────────────────

    private void renderDetail(GuiGraphics g, Font font, int x, int y, int w, int h,
                              Map<Integer, CubeeEntity> equipped) {
        CubeeInstancesSyncPacket.Entry e = selectedEntry();
        // With no entry, detailScale is set to 0 so renderPreviews3D draws no centre model.
        if (e == null) {
            detailScale = 0;
            int bh = vision3d
                    ? KitPage.namePlate(g, font, x + w / 2, y, w, "COLLECTION", 0xFFF5BF7A, "AUCUN CUBEE", 1.3f)
                    : PageStyle.banner(g, font, x, y, w, "COLLECTION", 0xFFF5BF7A, "AUCUN CUBEE", 1.4f);
            int ly = y + bh + 24;
            // Wraps the message to the column width minus 16, but never narrower than 60, with
            // 11-px line spacing.
            for (var line : font.split(
                    Component.literal("Les Cubees se gagnent dans les caisses et les quêtes."), Math.max(60, w - 16))) {
                g.drawString(font, line, x + w / 2 - font.width(line) / 2, ly, 0xFFA0A8B8, false);
                ly += 11;
            }
            return;
        }

        String name = catalogName(e.cubeeId()).toUpperCase(Locale.ROOT);
        // The name scale fits the width minus 24 and is capped at 1.6; for example, w 300 and a
        // name width of 100 give 2.76, capped to 1.6.
        float ts = Math.min(1.6f, (float) (w - 24) / Math.max(1, font.width(name)));
        int rc = rarityColor(e.rarity());
        int bh = vision3d
                ? KitPage.namePlate(g, font, x + w / 2, y, w, rarityLabel(e.rarity()).toUpperCase(Locale.ROOT), rc, name, Math.min(1.35f, ts))
                : PageStyle.banner(g, font, x, y, w, rarityLabel(e.rarity()).toUpperCase(Locale.ROOT), rc, name, ts);

        // Finds the slot holding this instance by matching instance ids; it stays 0 when the
        // instance is not equipped.
        int slot = 0;
        for (var en : equipped.entrySet())
            if (en.getValue().getInstanceId() == e.id()) slot = en.getKey();
        PageStyle.smallCentered(g, font,
                slot > 0 ? "Équipé  ·  emplacement " + slot : "Dans ta collection",
                x + w / 2, y + bh + 8, slot > 0 ? 0xFFF5BF7A : 0xFFA0A8B8);

        // ── Cartes de statistiques (stats + enchants), ancrées en bas ──
        List<Map.Entry<String, Integer>> stats = new ArrayList<>(e.stats().entrySet());
        // Up to 4 cards per row. For example, 6 stats give perRow 4 and 2 rows, so cardsH = 2×28 +
        // 5 = 61, anchored to the bottom.
        int perRow = Math.min(4, Math.max(1, stats.size()));
        int rows = stats.isEmpty() ? 0 : (stats.size() + perRow - 1) / perRow;
        int cardHgt = 28;
        int gap = 5;
        int cardsH = rows == 0 ? 0 : rows * cardHgt + (rows - 1) * gap;
        int cardsY = y + h - cardsH;                  // ancrées en bas
        // Cards are capped at 70 px and otherwise share the width evenly after the gaps.
        int cwid = Math.min(70, (w - (perRow - 1) * gap) / perRow);
        for (int i = 0; i < stats.size(); i++) {
            int r = i / perRow;
            int col = i % perRow;
            // Each row is centred using its own count, so a 6-stat layout centres its second row
            // of 2 cards separately.
            int inRow = Math.min(perRow, stats.size() - r * perRow);
            int rowW = inRow * cwid + (inRow - 1) * gap;
            int sx = x + (w - rowW) / 2 + col * (cwid + gap);
            var st = stats.get(i);
            PageStyle.statCard(g, font, sx, cardsY + r * (cardHgt + gap), cwid, cardHgt,
                    statLabel(st.getKey()).toUpperCase(Locale.ROOT),
                    st.getKey().startsWith("ench:")
                            ? CubeeEnchant.roman(st.getValue())
                            : String.valueOf(st.getValue()),
                    null, rc);
        }

        // ── Scène du Cubee (entre le nom et les cartes) ──────────
        int sceneTop = y + bh + 20;
        // The scene floor sits 14 px above the cards, or above the bottom when there are none. The
        // model scale is half the scene height, clamped to 24..64; the model itself is drawn later
        // by renderPreviews3D.
        detailFloor = (rows == 0 ? y + h : cardsY) - 14;
        detailCx = x + w / 2;
        detailScale = Math.max(24, Math.min(64, (detailFloor - sceneTop) / 2));
        PageStyle.spotlight(g, detailCx, sceneTop, detailFloor);
        if (vision3d)
            KitPage.socle(g, detailCx, detailFloor,
                    Math.min(60, w / 4));
        else
            PageStyle.pedestal(g, detailCx, detailFloor, Math.min(60, w / 4), 9);
    }

    /** Vision 3D uniquement : indications de touches en bas de l'écran. */
    public void renderHintsBottom(GuiGraphics g, int screenW, int screenH) {
        if (!vision3d) return;
        Font font = Minecraft.getInstance().font;
        String[][] hints = {{"Choisir", "CLIC"}, {"Équiper", "CLIC DROIT"}, {"Placer", "GLISSER"}};
        int gap = 18;
        // Starting from -gap cancels the gap added after the last hint; for widths of 50, 80 and
        // 60 the total is 190 + 3×18 - 18 = 226.
        int total = -gap;
        for (String[] h : hints) total += KitGui.keyHintWidth(font, h[0], h[1]) + gap;
        // The row is centred horizontally and placed 21 px above the screen bottom.
        int hx = (screenW - total) / 2, hy = screenH - 15 - 6;
        for (String[] h : hints) hx += KitGui.keyHint(g, font, hx, hy, h[0], h[1]) + gap;
    }

    private void renderHints(GuiGraphics g, Font font, int x, int y, int w) {
        g.fill(x + 1, y, x + w - 1, y + HINTS_H, 0x80060A12);
        g.fill(x + 1, y, x + w - 1, y + 1, 0x40F5BF7A);
        String[][] hints = {{"Choisir", "CLIC"}, {"Équiper", "CLIC DROIT"}, {"Placer", "GLISSER"}};
        int total = 0;
        // Same centring idea as renderHintsBottom: 14 px is added after each hint and the trailing
        // one is subtracted once.
        for (var p : hints) total += KeyHint.width(font, p[0], p[1]) + 14;
        int hx = x + (w - (total - 14)) / 2;
        int hy = y + 5;
        for (var p : hints) hx += KeyHint.draw(g, font, hx, hy, p[0], p[1]) + 14;
    }

    // ══════════════════════════════════════════════════════════════════════
    //  Aperçus 3D (canvas : positions en PUR, rendus en RÉEL)
    // ══════════════════════════════════════════════════════════════════════

    /**
     * Aperçus 3D des Cubees (équipés + sélectionné), rendus en coordonnées réelles.
     * Les positions provenant des axes purs sont remappées via le canvas ; la
     * résolution du rendu d'entité s'adapte donc à l'échelle UI.
     */
    public void renderPreviews3D(GuiGraphics g) {
        LocalPlayer player = Minecraft.getInstance().player;
        // Requires a prior render, both for the canvas and for the card and scene geometry.
        if (player == null || canvas == null) return;

        // Queries the equipped entities again rather than reusing render's snapshot, so the
        // previews reflect the world at draw time.
        Map<Integer, CubeeEntity> equipped = findEquipped(player);

        // 2 compagnons équipés — sur le fond de chaque carte.
        for (int slot = 1; slot <= 2; slot++) {
            CubeeEntity c = equipped.get(slot);
            if (c != null && cardH[slot] > 0) {
                // Equals by + bh - 22 from renderCompanionCard, because by + bh = cardY + cardH,
                // so the model stands on the drawn pedestal.
                int floor = cardY[slot] + 11 + (cardH[slot] - 11) - 22;
                // The scale is 2/5 of the smaller card-body dimension, clamped to 14..40; a 94×94
                // body gives 37.
                int scale = Math.max(14, Math.min(40,
                        Math.min(cardW[slot], cardH[slot] - 11) * 2 / 5));
                renderReal(g, c.getModelId(), cardX[slot] + cardW[slot] / 2, floor, scale);
            }
        }

        CubeeInstancesSyncPacket.Entry e = selectedEntry();
        if (e != null && detailScale > 0)
            renderReal(g, e.cubeeId(), detailCx, detailFloor, detailScale);
    }

    /** Remappe un couple (x, bas-de-scène, échelle) pur → réel et rend l'aperçu. */
    private void renderReal(GuiGraphics g, String cubeeId, int refX, int refY, int refScale) {
        // Positions are computed in pure canvas units and converted to real screen pixels just
        // before entity rendering.
        int px = (int) Math.round(canvas.toRealX(refX));
        int py = (int) Math.round(canvas.toRealY(refY));
        // canvas.scale() lu à chaque frame.
        int scale = Math.round(refScale * canvas.scale());
        renderPreview(g, cubeeId, px, py, scale);
    }

    /**
     * Rend un modèle de Cubee via le rendu d'entité d'inventaire. Une entité
     * d'aperçu est gardée par modèle ; son tickCount suit l'horloge pour
     * animer le modèle, et le modèle tourne sur lui-même.
     */
    private void renderPreview(GuiGraphics g, String cubeeId, int px, int py, int scale) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return;

        // The preview entity is created once per model id in the current level and then reused for
        // every later frame.
        CubeeEntity entity = previewEntities.computeIfAbsent(cubeeId, id -> {
            CubeeEntity e = new CubeeEntity(FoxEntities.CUBEE.get(), mc.level);
            e.setModelId(id);
            return e;
        });
        // Derives tickCount from the clock at one tick per 50 ms since this renderer was created,
        // so the model animates without being ticked in the world.
        entity.tickCount = (int) ((System.currentTimeMillis() - previewStartMillis) / 50L);

        g.flush();
        // Depth testing is off while the model draws, so it is not hidden by depth left from the
        // UI, and it is restored right after.
        RenderSystem.disableDepthTest();
        // The Z rotation of π turns the model upright for inventory rendering; the Y angle
        // advances one degree every 30 ms, a full turn in 10.8 s.
        InventoryScreen.renderEntityInInventory(
                g, px, py, scale,
                new Vector3f(0f, 0f, 0f),
                new Quaternionf().rotateZ((float) Math.PI)
                        .rotateY((float) Math.toRadians(
                                (System.currentTimeMillis() / 30L) % 360L)),
                null, entity);
        RenderSystem.enableDepthTest();
    }

    // ══════════════════════════════════════════════════════════════════════
    //  Hit-testing & interactions (coordonnées souris pures)
    // ══════════════════════════════════════════════════════════════════════

    private Map<Integer, CubeeEntity> findEquipped(LocalPlayer player) {
        Map<Integer, CubeeEntity> result = new HashMap<>();
        if (player.level() == null) return result;
        // Searches a box inflated by 16 blocks around the player; an owned Cubee farther away is
        // treated as not equipped.
        AABB area = player.getBoundingBox().inflate(16.0);
        for (CubeeEntity cubee : player.level().getEntitiesOfClass(
                CubeeEntity.class, area,
                c -> c.getOwner() == player))
            result.put(cubee.getSlot(), cubee);
        return result;
    }

    private CubeeInstancesSyncPacket.Entry hoveredGridEntry(int mx, int my) {
        // The cursor must fall inside the stored grid rectangle.
        if (mx < gridX || mx >= gridX + gridW || my < gridY || my >= gridY + gridH) return null;
        int col = (mx - gridX) / CELL;
        // Adds the scroll offset before dividing; with my - gridY = 10 and scrollY 40, row = 50 /
        // 34 = 1.
        int row = (my - gridY + scrollY) / CELL;
        int idx = row * gridCols + col;
        List<CubeeInstancesSyncPacket.Entry> entries = filteredEntries();
        // Indices past the last filtered entry return null, so clicks on empty trailing cells do
        // nothing.
        if (col >= gridCols || idx < 0 || idx >= entries.size()) return null;
        int cellX = gridX + col * CELL;
        int cellY = gridY + row * CELL - scrollY;
        // Rejects the 2-px gutter at each cell's right and bottom edges, matching the drawn cell
        // size.
        if (mx >= cellX + CELL - 2 || my >= cellY + CELL - 2) return null;
        return entries.get(idx);
    }

    /** Indice d'emplacement (1/2) de la carte survolée, ou 0. */
    private int cardAt(int mx, int my) {
        for (int slot = 1; slot <= 2; slot++) {
            // Cards never drawn have height 0 and are ignored.
            if (cardH[slot] <= 0) continue;
            if (mx >= cardX[slot] && mx < cardX[slot] + cardW[slot]
                    && my >= cardY[slot] && my < cardY[slot] + cardH[slot]) return slot;
        }
        return 0;
    }

    public boolean mouseClicked(int mx, int my) {
        // Barre de recherche
        boolean onSearch = mx >= searchX && mx < searchX + searchW
                && my >= searchY && my < searchY + SEARCH_H;
        // Any click moves focus: onto the search bar if it was hit, off it otherwise.
        searchFocused = onSearch;
        if (onSearch) return true;

        // Case de la grille → commence un glisser-déposer
        CubeeInstancesSyncPacket.Entry hovered = hoveredGridEntry(mx, my);
        // Pressing a cell selects it and starts a drag; equipping happens only on release, in
        // mouseReleased.
        if (hovered != null) {
            selectedId = hovered.id();
            dragging = true;
            draggedEntry = hovered;
            FoxSounds.play("ui.dialogue_choice");
            return true;
        }

        // Clic sur un emplacement occupé → retirer
        int slot = cardAt(mx, my);
        // Occupancy comes from the last render; an occupied card first becomes the selection and
        // is then asked to be emptied.
        if (slot > 0 && (slot == 1 ? slot1Occupied : slot2Occupied)) {
            LocalPlayer p = Minecraft.getInstance().player;
            if (p != null) {
                CubeeEntity c = findEquipped(p).get(slot);
                if (c != null) selectedId = c.getInstanceId();
            }
            // Instance id -1 is the value sent for removal.
            sendEquip(slot, -1);
            return true;
        }
        return false;
    }

    /** Clic droit sur une case : équipe vers le premier slot libre. */
    public boolean mouseRightClicked(int mx, int my) {
        CubeeInstancesSyncPacket.Entry hovered = hoveredGridEntry(mx, my);
        if (hovered == null) return false;
        selectedId = hovered.id();
        // Fills slot 1 first, then slot 2; when both are occupied nothing is sent, but the click
        // still counts as handled.
        if (!slot1Occupied) sendEquip(1, hovered.id());
        else if (!slot2Occupied) sendEquip(2, hovered.id());
        return true;
    }

    public boolean mouseReleased(int mx, int my) {
        if (!dragging) return false;
        // Releasing anywhere ends the drag; an equip request is sent only when released over a
        // card.
        dragging = false;
        if (draggedEntry != null) {
            int slot = cardAt(mx, my);
            if (slot > 0) sendEquip(slot, draggedEntry.id());
        }
        draggedEntry = null;
        return true;
    }

    private void sendEquip(int slot, int instanceId) {
        PacketDistributor.sendToServer(new CubeeEquipPacket(slot, instanceId));
    }

    public boolean mouseScrolled(double mx, double my, double delta) {
        if (mx < gridX || mx >= gridX + gridW || my < gridY || my >= gridY + gridH) return false;
        // Moves 17 px per unit of wheel delta; a positive delta scrolls toward the top. The result
        // is then clamped.
        scrollY -= (int) (delta * 17);
        scrollY = Math.max(0, Math.min(scrollY, maxScroll(filteredEntries().size())));
        return true;
    }

    public boolean charTyped(char c) {
        if (!searchFocused) return false;
        // Accepts at most 24 characters, limited to letters, digits, space, hyphen and apostrophe;
        // every accepted key resets the scroll so results start at the top.
        if (searchQuery.length() < 24 && (Character.isLetterOrDigit(c) || c == ' ' || c == '-' || c == '\''))
            { searchQuery = searchQuery + c; scrollY = 0; }
        return true;
    }

    /** Vrai tant que la recherche capte le clavier. */
    public boolean isTyping() {
        return searchFocused;
    }

    public boolean keyPressed(int keyCode) {
        if (!searchFocused) return false;
        // Other keys return false so they can propagate even while the search is focused.
        if (keyCode == 259) { // Backspace
            if (!searchQuery.isEmpty()) { searchQuery = searchQuery.substring(0, searchQuery.length() - 1); scrollY = 0; }
            return true;
        }
        if (keyCode == 256 || keyCode == 257 /* Esc / Enter */) { searchFocused = false; return true; }
        return false;
    }

    public void renderTooltip(GuiGraphics g, Font font, int mx, int my,
                              int realMx, int realMy) {
        // No tooltip during a drag, so the ghost icon stays unobstructed.
        if (dragging) return;
        CubeeInstancesSyncPacket.Entry hovered = hoveredGridEntry(mx, my);
        // Hit tests use pure coordinates, while the tooltip is placed at the real cursor position.
        if (hovered != null) {
            g.renderComponentTooltip(font,
                    statTooltip(catalogName(hovered.cubeeId()), hovered.rarity(), hovered.stats()),
                    realMx, realMy);
            return;
        }
        int slot = cardAt(mx, my);
        LocalPlayer player = Minecraft.getInstance().player;
        // Any click on a card consumes the tooltip check, even when that slot is empty.
        if (slot != 0 && player != null) {
            CubeeEntity c = findEquipped(player).get(slot);
            if (c != null) {
                g.renderComponentTooltip(font,
                        statTooltip(catalogName(c.getModelId()), c.getRarity(), c.getStats()),
                        realMx, realMy);
            }
            return;
        }

    }

    // ══════════════════════════════════════════════════════════════════════
    //  Tooltip de rareté + libellés de statistiques
    // ══════════════════════════════════════════════════════════════════════

    private static String statLabel(String key) {
        // Strips the 5-character "ench:" prefix and looks up the enchant title; an unknown enchant
        // shows its raw id.
        if (key.startsWith("ench:")) {
            CubeeEnchant e = CubeeEnchant.byId(key.substring(5));
            return e == null ? key.substring(5) : e.title;
        }
        // Unlisted stat keys are shown raw.
        return switch (key) {
            case "health" -> "Vie";
            case "speed" -> "Vitesse";
            case "damage" -> "Dégâts";
            case "defense" -> "Défense";
            case "luckBonus" -> "Chance";
            case "miningEfficiency" -> "Minage";
            case "fortune" -> "Fortune";
            case "dropRate" -> "Butin";
            default -> key;
        };
    }

    private static List<Component> statTooltip(String name, String rarity, Map<String, Integer> stats) {
        // Alpha is masked off because TextColor takes plain RGB.
        TextColor rarityCol = TextColor.fromRgb(rarityColor(rarity) & 0xFFFFFF);
        TextColor dimCol = TextColor.fromRgb(0xA0A8B8);
        List<Component> lines = new ArrayList<>();
        lines.add(Component.literal(name));
        lines.add(Component.literal(rarityLabel(rarity)).withStyle(s -> s.withColor(rarityCol)));
        // Stats appear in the map's iteration order; enchant lines use a Roman numeral, and other
        // lines use "label : value".
        for (Map.Entry<String, Integer> e : stats.entrySet())
            lines.add(Component.literal(e.getKey().startsWith("ench:")
                    ? statLabel(e.getKey()) + " " + CubeeEnchant.roman(e.getValue())
                    : statLabel(e.getKey()) + " : " + e.getValue())
                    .withStyle(s -> s.withColor(dimCol)));
        return lines;
    }

}
