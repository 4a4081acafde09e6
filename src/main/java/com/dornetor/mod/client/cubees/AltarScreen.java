/*
 * Client-side altar screen that lists the Cubee instances owned by the player, taken from
 * CubeeInstanceCache, filters them with a search string and sends actions on the selected one to
 * the server as CubeeAltarPackets.Action messages. The screen draws almost nothing itself: render
 * only passes the mouse to HoloAltarMenu, and a left click turns into a string id from
 * HoloAltarMenu.hovered() that click3d dispatches. The selection is kept as an instance id and
 * resolved against the cache on every call through current(), so no entry outlives a cache update.
 * rebuild() pushes the selected Cubee to AltarView and records its rarity, and tick() calls it
 * again when that rarity or the summoned slot changes. Leaving the screen closes the AltarView
 * preview.
 */
package com.dornetor.mod.client.cubees;

import com.dornetor.mod.client.screen.widget.CustomButton;
import com.dornetor.mod.client.screen.widget.PageStyle;
import com.dornetor.mod.entity.CubeeEntity;
import com.dornetor.mod.network.CubeeAltarPackets;
import com.dornetor.mod.network.CubeeInstancesSyncPacket;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Autel des Cubees.
 * <p>Les Cubees possédés viennent de {@link CubeeInstanceCache}.
 * Les actions agissent sur le Cubee actuellement scruté.</p>
 */
public class AltarScreen extends Screen {

    // ===== Layout =====
    private static final int  COL_W    = 232;
    private static final int  ROW_H    = 24;
    /**
     * Side in pixels of one head cell in the selector strip, including a 2-pixel gap; visibleHeads
     * divides the free width by it.
     */
    private static final int  HEAD     = 26;
    /**
     * Height of the search field; text and caret are drawn 3 pixels inside it.
     */
    private static final int  SEARCH_H = 14;
    // Aperçu 3D actif.
    static final boolean USE_3D = true;

    // Rareté du Cubee affiché, exposée en statique.
    private static String currentRarity = "common";
    /**
     * Set only by rebuild; tick compares the selected entry's rarity with it to notice a
     * server-side upgrade. It stays "common" until the first rebuild that finds a Cubee.
     */
    public static String currentRarity() { return currentRarity; }

    /**
     * Builds a fresh filtered list on each call: the trimmed query is normalised by
     * Recherche.norm; an empty query keeps every owned entry in cache order, otherwise only
     * entries whose display name from nameOf passes Recherche.has are kept.
     */
    List<CubeeInstancesSyncPacket.Entry> list() {
        String q = com.dornetor.mod.util.Recherche.norm(search.trim());
        List<CubeeInstancesSyncPacket.Entry> out = new ArrayList<>();
        for (CubeeInstancesSyncPacket.Entry e : CubeeInstanceCache.getOwned()) {
            if (!q.isEmpty() && !com.dornetor.mod.util.Recherche.has(nameOf(e.cubeeId()), q)) continue;
            out.add(e);
        }
        return out;
    }

    /** Le Cubee actuellement scruté (fallback sur le 1er possédé). */
    CubeeInstancesSyncPacket.Entry current() {
        // Résolu sur le cache à chaque appel, jamais sur une entrée retenue.
        List<CubeeInstancesSyncPacket.Entry> all = CubeeInstanceCache.getOwned();
        // The full owned list is searched first, so a selected Cubee stays current even while the
        // search text hides it.
        for (CubeeInstancesSyncPacket.Entry e : all) if (e.id() == selectedId) return e;
        List<CubeeInstancesSyncPacket.Entry> l = list();
        // When the filter matches nothing, the first owned entry is shown without changing
        // selectedId; null is returned only when nothing is owned.
        if (l.isEmpty()) return all.isEmpty() ? null : all.get(0);
        // Otherwise the first filtered entry becomes the selection, which is how the initial id of
        // -1 gets replaced on the first call.
        selectedId = l.get(0).id();
        return l.get(0);
    }

    /**
     * Moves the selection d places through the filtered list and wraps around; if the selected id
     * is not in the list, i stays 0 and the step starts from the first entry. Example: 3 entries,
     * selection at index 0, d = -1 gives floorMod(-1, 3) = 2, the last entry. The picker is closed
     * and the preview rebuilt.
     */
    private void step(int d) {
        List<CubeeInstancesSyncPacket.Entry> l = list();
        if (l.isEmpty()) return;
        int i = 0;
        for (int k = 0; k < l.size(); k++) if (l.get(k).id() == selectedId) i = k;
        selectedId = l.get(Math.floorMod(i + d, l.size())).id();
        picking = false;
        rebuild();
    }

    // ===== État =====
    private int selectedId = -1;
    private int headScroll;
    /**
     * Starts at -1, which differs from the 0 that equippedSlot returns for a Cubee that is not
     * summoned.
     */
    private int lastEquipState = -1;   // dernier emplacement d'invocation connu
    /**
     * True while the scroll picker is open; set by a "slot:" click and cleared by send, step,
     * "pickcancel", a head click and key 256. Hover highlights on enchant rows and heads are off
     * while it is set.
     */
    private boolean picking;
    /**
     * Set whenever the clicked id is "search" and cleared by any other click; while true,
     * charTyped and keyPressed feed the search text.
     */
    private boolean searchFocused;
    /**
     * Raw search text; charTyped stops adding characters at 24.
     */
    private String search = "";

    // Géométrie mémorisée pour le hit-test
    private final List<int[]> slotRows = new ArrayList<>();   // x,y,w
    /**
     * The fourth value is the inventory slot of the scroll drawn on that row.
     */
    private final List<int[]> pickRows = new ArrayList<>();   // x,y,w,scrollSlot
    /**
     * The third value is the instance id of the Cubee drawn in that cell.
     */
    private final List<int[]> heads    = new ArrayList<>();   // x,y,id
    /**
     * Rectangle of the search field, recomputed on every renderSelector call.
     */
    private int searchX, searchY, searchW;

    // Dimensions de référence
    private static final float MIN_W = 640.0F;
    private static final float MIN_H = 360.0F;
    /**
     * Divisor applied to mouse coordinates in the overridden mouse handlers; init sets it to 1.
     */
    private float uiScale = 1.0F;

    public AltarScreen() { super(Component.literal("Autel des Cubees")); }

    // ===== Clics 3D : la souris est passée sur l'aperçu holographique =====
    // Les étiquettes rendues sur le panneau sont les boutons : on agit sur l'id.
    @Override
    public boolean isPauseScreen() { return false; }

    /**
     * Package-private read-only access to the screen state for other classes in this package.
     */
    boolean picking() { return picking; }
    boolean searchFocused() { return searchFocused; }
    String search() { return search; }
    int selectedId() { return selectedId; }
    /**
     * Clamps headScroll to the range 0..size-vis, then shifts it so the selected head is inside
     * the visible window. Example: 10 entries, vis 4, headScroll 8 is clamped to 6; a selection at
     * index 2 then moves it to 2, and a selection at index 9 gives 9 - 4 + 1 = 6.
     */
    int clampScroll(int vis) {
        List<CubeeInstancesSyncPacket.Entry> l = list();
        headScroll = Math.max(0, Math.min(headScroll, Math.max(0, l.size() - vis)));
        for (int k = 0; k < l.size(); k++) if (l.get(k).id() == selectedId) {
            if (k < headScroll) headScroll = k;
            if (k >= headScroll + vis) headScroll = k - vis + 1;
        }
        return headScroll;
    }
    /**
     * Always returns true, so every left click is consumed. A null id means nothing was hovered
     * and only removes search focus. Navigation ids work without any Cubee; the action ids after
     * the null check need a current entry, which is resolved before dispatch.
     */
    private boolean click3d(String id) {
        CubeeInstancesSyncPacket.Entry e = current();
        if (id == null) { searchFocused = false; return true; }
        // Any non-null id other than "search" removes focus from the search field.
        searchFocused = id.equals("search");
        if (id.equals("quit"))       { onClose(); return true; }
        if (id.equals("prev"))       { step(-1); return true; }
        if (id.equals("next"))       { step(1);  return true; }
        if (id.equals("pickcancel")) { picking = false; return true; }
        // The number after "head:" becomes the new selection directly, even if the search hides
        // that Cubee.
        if (id.startsWith("head:"))  { selectedId = Integer.parseInt(id.substring(5));
            picking = false; rebuild(); click(); return true; }
        if (e == null) return true;
        // The number after "pick:" is passed as the third argument of the inscribe action, next to
        // the instance id; send also closes the picker.
        if (id.startsWith("pick:"))  { send("inscribe", e.id(), Integer.parseInt(id.substring(5))); click(); return true; }
        // The text after "slot:" is not read; any open slot opens the same picker.
        if (id.startsWith("slot:"))  { picking = true; click(); return true; }
        // The click sound plays before the client-side checks in tryUpgrade, which may still
        // refuse.
        if (id.equals("upgrade"))    { click(); tryUpgrade(e); return true; }
        // The target slot is chosen at click time from the Cubees summoned near the player.
        if (id.equals("equip"))      { click(); send("equip", e.id(), freeSlot()); return true; }
        // Sends the slot the Cubee is currently summoned in, or 0 when none is found.
        if (id.equals("unequip"))    { click(); send("unequip", e.id(), equippedSlot(e.id())); return true; }
        return true;
    }
    private static void click() {
        Minecraft.getInstance().getSoundManager().play(
                net.minecraft.client.resources.sounds.SimpleSoundInstance.forUI(
                        net.minecraft.sounds.SoundEvents.UI_BUTTON_CLICK, 1.0f));
    }

    /**
     * Display name from CubeeTypes, or the raw id when the type is unknown; used for search
     * matching and tooltips.
     */
    static String nameOf(String cubeeId) {
        com.dornetor.mod.cubees.CubeeTypes.Type t =
                com.dornetor.mod.cubees.CubeeTypes.byId(cubeeId);
        return t == null ? cubeeId : t.name();
    }

    /** Slot où ce Cubee suit le joueur, ou 0 s'il n'est pas invoqué. */
    static int equippedSlot(int instanceId) {
        // Returns the slot key of the first summoned entity carrying this instance id.
        for (Map.Entry<Integer, CubeeEntity> en : equipped().entrySet())
            if (en.getValue().getInstanceId() == instanceId) return en.getKey();
        return 0;
    }

    /** Cubees actuellement invoqués, indexés par leur slot. */
    private static Map<Integer, CubeeEntity> equipped() {
        // Collects the local player's CubeeEntity instances inside the player's bounding box grown
        // by 24 blocks, keyed by their slot; a Cubee outside that box counts as not summoned. With
        // no player the map is empty.
        Map<Integer, CubeeEntity> out = new HashMap<>();
        LocalPlayer p = Minecraft.getInstance().player;
        if (p == null) return out;
        for (CubeeEntity c : p.level().getEntitiesOfClass(CubeeEntity.class,
                p.getBoundingBox().inflate(24), cubee -> cubee.getOwner() == p))
            out.put(c.getSlot(), c);
        return out;
    }

    /** Premier emplacement libre. */
    private static int freeSlot() {
        Map<Integer, CubeeEntity> eq = equipped();
        // Returns the lowest slot from 1 to AltarView.equipSlots() with no summoned Cubee.
        // Example: 3 slots with 1 and 3 taken gives 2.
        for (int s = 1; s <= AltarView.equipSlots(); s++) if (!eq.containsKey(s)) return s;
        return 1;   // aucun libre
    }

    /** Le joueur local est-il en créatif ? */
    static boolean creative() {
        return Minecraft.getInstance().player != null
                && Minecraft.getInstance().player.isCreative();
    }

    /**
     * Scans every inventory slot for a CubeeStoneItem whose targetTier equals the requested tier.
     */
    static boolean hasStone(int target) {
        LocalPlayer p = Minecraft.getInstance().player;
        if (p == null) return false;
        for (int i = 0; i < p.getInventory().getContainerSize(); i++)
            if (p.getInventory().getItem(i).getItem() instanceof com.dornetor.mod.cubees.CubeeStoneItem s
                    && s.targetTier == target) return true;
        return false;
    }

    /**
     * Enchantment ids are the stat keys that start with "ench:", with the prefix removed, in map
     * iteration order.
     */
    static List<String> enchants(CubeeInstancesSyncPacket.Entry e) {
        List<String> out = new ArrayList<>();
        for (String k : e.stats().keySet())
            if (k.startsWith("ench:")) out.add(k.substring(5));
        return out;
    }
    /** Parchemins inscrivables : même famille, pas déjà sur ce Cubee. */
    static List<Integer> compatibleScrolls(CubeeInstancesSyncPacket.Entry e) {
        // Returns inventory slot indices, not enchant ids. A slot qualifies if it holds a scroll
        // of a known type, of the same family as this Cubee, not already on it; several stacks of
        // one type are each listed.
        List<Integer> out = new ArrayList<>();
        LocalPlayer p = Minecraft.getInstance().player;
        if (p == null) return out;
        List<String> has = enchants(e);
        boolean hasProt = has.stream().map(com.dornetor.mod.cubees.CubeeEnchant::byId)
                .anyMatch(x -> x != null && x.isProtection());
        com.dornetor.mod.cubees.CubeeEnchant.Family fam = com.dornetor.mod.cubees.CubeeEnchant.familyOf(e.cubeeId());
        for (int i = 0; i < p.getInventory().getContainerSize(); i++) {
            com.dornetor.mod.cubees.CubeeEnchant t = com.dornetor.mod.cubees.CubeeScrollItem.typeOf(
                    p.getInventory().getItem(i));
            if (t == null || t.family != fam || has.contains(t.id)) continue;
            // Once the Cubee carries any protection enchant, every protection scroll is left out.
            if (hasProt && t.isProtection()) continue;   // une seule Protection par Cubee
            out.add(i);
        }
        return out;
    }

    // ===== Rendu =====
    /** Couleur de la rareté, la même que dans l'onglet Cubees. */
    public static int tierColor(String rarity) {
        return com.dornetor.mod.client.screen.tab.CubeesTabRenderer.rarityColor(rarity);
    }
    static String stoneName(int target) {
        // Targets 2 to 4 have their own names; every other value, 5 included, maps to the last
        // name. Callers pass tier + 1.
        return switch (target) {
            case 2 -> "inhabituelle";
            case 3 -> "rare";
            case 4 -> "épique";
            default -> "légendaire";
        };
    }

    /**
     * Only sends the request; the result reaches this screen through later cache and entity
     * updates, which tick detects. Clearing picking closes the picker after every action.
     */
    private void send(String action, int id, int arg) {
        PacketDistributor.sendToServer(new CubeeAltarPackets.Action(action, id, arg));
        picking = false;
    }

    /** Son de refus et message explicatif. */
    private static void refuse(String why) {
        // The sound needs a player, but the message is always set with ok = false, which
        // renderMessage draws with the refusal colours.
        LocalPlayer p = Minecraft.getInstance().player;
        if (p != null) p.playSound(net.minecraft.sounds.SoundEvents.VILLAGER_NO, 0.8f, 1f);
        AltarView.setMessage(why, false);
    }

    /**
     * Checks run in order and the first failure is reported: maximum tier 5, then a stone for the
     * next tier, then the player's own tier; creative mode skips the last two. Example: a tier 2
     * Cubee in survival needs a stone with targetTier 3 and AltarView.playerTier() of at least 3.
     */
    private void tryUpgrade(CubeeInstancesSyncPacket.Entry e) {
        int tier = com.dornetor.mod.cubees.CubeeEnchant.tierOf(e.rarity());
        if (tier >= 5) {
            refuse("Ce Cubee est déjà au tier maximum");
            return;
        }
        if (!creative() && !hasStone(tier + 1)) {
            refuse("Il te faut une pierre " + stoneName(tier + 1));
            return;
        }
        if (!creative() && AltarView.playerTier() < tier + 1) {
            refuse("Atteins d'abord le tier " + (tier + 1)
                    + " (tu es tier " + AltarView.playerTier() + ")");
            return;
        }
        send("upgrade", e.id(), 0);
    }

    @Override
    protected void init() {
        // Pas de mise à l'échelle.
        uiScale = 1f;
        // HoloAltarMenu is told first, then rebuild shows the selected Cubee in the preview.
        com.dornetor.mod.client.cubees.HoloAltarMenu.opened();
        rebuild();
    }

    /** Vide les widgets et met à jour l'aperçu du Cubee scruté. */
    private void rebuild() {
        // With no owned Cubee it returns before touching AltarView or currentRarity.
        clearWidgets();
        CubeeInstancesSyncPacket.Entry e = current();
        if (e == null) return;
        AltarView.show(e.cubeeId(), e.rarity());
        currentRarity = e.rarity();
    }

    /**
     * At least 3 heads. Example: width 640 gives (640 - 232 - 90) / 26 = 12.
     */
    private int visibleHeads() { return Math.max(3, (width - COL_W - 90) / HEAD); }

    /**
     * Horizontal centre of the area right of the left column; width 640 gives 232 + 204 = 436.
     */
    private int rightCenter() { return COL_W + (width - COL_W) / 2; }

    // L'écran ne dessine aucun fond.
    @Override public void renderBackground(GuiGraphics g, int mx, int my, float pt) {}

    // L'écran transmet seulement la souris au menu holographique.
    @Override
    public void render(GuiGraphics g, int mx, int my, float pt) {
        // super.render is not called, so no widgets are drawn by this screen.
        com.dornetor.mod.client.cubees.HoloAltarMenu.mouse(mx, my, width, height);
    }

    /** Coordonnées souris ramenées à l'échelle de l'interface. */
    @Override public boolean mouseReleased(double mx, double my, int b) { return super.mouseReleased(mx / uiScale, my / uiScale, b); }
    @Override public boolean mouseDragged(double mx, double my, int b, double dx, double dy) { return super.mouseDragged(mx / uiScale, my / uiScale, b, dx / uiScale, dy / uiScale); }
    @Override public void mouseMoved(double mx, double my) { super.mouseMoved(mx / uiScale, my / uiScale); }

    @SuppressWarnings("unused")
    private void renderScaled(GuiGraphics g, int mx, int my, float pt) {
        // Draws the left column, the selector and the message in that order, refilling the
        // hit-test lists as it goes.
        super.render(g, mx, my, pt);
        Font f = font;
        CubeeInstancesSyncPacket.Entry e = current();
        slotRows.clear();

        // Encart en haut à droite : tier + compagnons.
        String info = "TON TIER : T" + AltarView.playerTier()
                + "   ·   CUBEES QUI TE SUIVENT : " + AltarView.equipSlots();
        // The info box is right-aligned with 100 pixels left free at the right edge.
        int iw = f.width(info) + 20, ix = width - 100 - iw;
        g.fill(ix, 8, ix + iw, 26,         0xD00E131E);
        g.renderOutline(ix, 8, iw, 18,         0x40F5BF7A);
        g.fill(ix, 8, ix + iw, 9, 0xA0F5BF7A);
        g.drawString(f, info, ix + 10, 13, 0xFFE6E9EF, false);

        if (e == null) {
            PageStyle.banner(g, f, 12, 22, 208, "AUTEL", 0xFFF5BF7A, "AUTEL DES CUBEES", 1.2f);
            g.drawString(f, "Tu n'as pas encore de Cubee.", 16, 78, 0xFFE6E9EF, false);
            PageStyle.small(g, f, "Ouvre un Cubik pour en obtenir un.", 16, 92, 0xFFA0A8B8);
        } else {
            renderCubee(g, f, e, mx, my);
        }

        renderSelector(g, f, mx, my);
        renderMessage(g, f);
        // The picker comes last so it covers everything else, and only while a Cubee is selected.
        if (picking && e != null) renderPicker(g, f, e, mx, my);
    }

    // ===== Colonne GAUCHE : le Cubee =====
    private int upgradeY() { return 210; }
    /**
     * The companion section sits 70 pixels below the upgrade section.
     */
    private int companionY() { return upgradeY() + 70; }
    /**
     * Section header: a diamond, the title and a one-pixel rule 12 pixels below the title.
     */
    private void section(GuiGraphics g, Font f, String title, int x, int y, int w) {
        PageStyle.diamond(g, x + 3, y + 4, 3, 0xFFF5BF7A);
        g.drawString(f, title, x + 10, y, 0xFFF5BF7A, false);
        g.fill(x, y + 12, x + w, y + 13, 0x40F5BF7A);
    }
    private void renderCubee(GuiGraphics g, Font f, CubeeInstancesSyncPacket.Entry e, int mx, int my) {
        int x = 16, w = COL_W - 32;
        int tier = com.dornetor.mod.cubees.CubeeEnchant.tierOf(e.rarity());
        int col  = tierColor(e.rarity());

        // En-tête : nom sur un bandeau teinté de la rareté.
        String name = nameOf(e.cubeeId()).toUpperCase(java.util.Locale.ROOT);
        // Scales the name so it fits in w - 10 pixels, capped at 1.4; Math.max avoids dividing by
        // zero on an empty name. Example: w 200 and a name 250 pixels wide give 190 / 250 = 0.76.
        float ts = Math.min(1.4f, (float) (w - 10) / Math.max(1, f.width(name)));
        // The banner's returned height places the family line just under it.
        int bh = PageStyle.banner(g, f, 12, 24, COL_W - 24,
                com.dornetor.mod.cubees.CubeeTypes.rarityName(e.rarity()).toUpperCase(java.util.Locale.ROOT)
                        + " · T" + tier, col, name, ts);
        String fam = com.dornetor.mod.cubees.CubeeEnchant.familyOf(e.cubeeId()) ==
                com.dornetor.mod.cubees.CubeeEnchant.Family.COMBAT ? "Cubee de Combat" : "Cubee de Métier";
        if (com.dornetor.mod.cubees.CubeeEnchant.isMythic(e.cubeeId())) fam += "  ·  Mythique";
        PageStyle.smallCentered(g, f, fam, COL_W / 2, 24 + bh + 8, 0xFFA0A8B8);

        // ENCHANTEMENTS — 3 emplacements, débloqués selon le tier
        int ry = 112;
        section(g, f, "ENCHANTEMENTS", x, ry, w);
        List<String> ench = enchants(e);
        int slots = com.dornetor.mod.cubees.CubeeEnchant.slots(tier);
        // Always three rows: filled while s is below the enchant count, open while s is below the
        // slots unlocked for the tier, locked otherwise. A locked row names tier 3 for row 1 and
        // tier 5 for any other row.
        for (int s = 0; s < 3; s++) {
            int rowY = ry + 18 + s * 24, rh = 20;
            boolean hov = !picking && mx >= x && mx < x + w && my >= rowY && my < rowY + rh;
            if (s < ench.size()) {
                com.dornetor.mod.cubees.CubeeEnchant en = com.dornetor.mod.cubees.CubeeEnchant.byId(ench.get(s));
                g.fill(x, rowY, x + w, rowY + rh,         0xC00E131E);
                g.renderOutline(x, rowY, w, rh,         0x40F5BF7A);
                g.fill(x, rowY, x + 2, rowY + rh,         col);
                PageStyle.diamond(g, x + 10, rowY + rh / 2, 3, col);
                // An unknown enchant id is shown raw, without a level.
                String label = en == null ? ench.get(s) : en.title;
                g.drawString(f, label, x + 18, rowY + 6, 0xFFE6E9EF, false);
                String lv = en == null ? "" : com.dornetor.mod.cubees.CubeeEnchant.roman(en.level(tier));
                g.drawString(f, lv, x + w - 6 - f.width(lv), rowY + 6, 0xFFFFD98A, true);
            } else if (s < slots) {
                CustomButton.slot(g, x, rowY, w, rh, hov);
                g.drawString(f, "+  Inscrire un parchemin", x + 8, rowY + 6,
                        hov ? 0xFFFFFFFF : 0xFFC9CFDA, false);
                // Only open rows are recorded for hit-testing.
                slotRows.add(new int[]{x, rowY, w});
            } else {
                g.fill(x, rowY, x + w, rowY + rh,         0x600A0E16);
                g.renderOutline(x, rowY, w, rh,         0x20F5BF7A);
                g.drawString(f, "Verrouillé  ·  s'ouvre au tier " + (s == 1 ? 3 : 5),
                        x + 8, rowY + 6, 0xFF5C6370, false);
            }
        }

        // AMÉLIORATION — pierre requise + tier du joueur
        int uy = upgradeY();
        section(g, f, "AMÉLIORATION", x, uy, w);
        if (tier >= 5) {
            g.drawString(f, "Tier maximum atteint", x, uy + 20, 0xFFFFD98A, false);
        } else {
            // Creative mode counts as meeting both requirements, matching tryUpgrade.
            boolean hs = hasStone(tier + 1) || creative();
            boolean ok = AltarView.playerTier() >= tier + 1 || creative();
            PageStyle.diamond(g, x + 3, uy + 23, 2, hs ? 0xFF8CD05A : 0xFFE06050);
            g.drawString(f, "Pierre " + stoneName(tier + 1), x + 10, uy + 19,
                    hs ? 0xFFE6E9EF : 0xFFA0A8B8, false);
            PageStyle.diamond(g, x + 3, uy + 35, 2, ok ? 0xFF8CD05A : 0xFFE06050);
            g.drawString(f, "Ton tier : T" + AltarView.playerTier() + "  (T" + (tier + 1) + " requis)",
                    x + 10, uy + 31, ok ? 0xFFE6E9EF : 0xFFA0A8B8, false);
        }

        // COMPAGNON — il te suit (équipé) ou attend ici
        int cy = companionY();
        section(g, f, "COMPAGNON", x, cy, w);
        // Based on the same 24-block scan as equippedSlot.
        int slot = equippedSlot(e.id());
        g.drawString(f, slot > 0 ? "Il te suit (emplacement " + slot + ")" : "Il t'attend ici",
                x, cy + 17, slot > 0 ? 0xFF8CD05A : 0xFFA0A8B8, false);
    }

    // ===== Droite : sélecteur =====
    private void renderSelector(GuiGraphics g, Font f, int mx, int my) {
        int sx = rightCenter(), vis = visibleHeads();
        // The head row sits 34 pixels above the bottom edge; the search field sits 8 pixels above
        // the row.
        int rowW = vis * HEAD, by = height - 34;
        searchW = Math.min(260, rowW);
        searchX = sx - searchW / 2;
        searchY = by - SEARCH_H - 8;
        CustomButton.slot(g, searchX, searchY, searchW, SEARCH_H, searchFocused);
        if (search.isEmpty() && !searchFocused) PageStyle.small(g, f, "Rechercher un Cubee…", searchX + 5, searchY + 4, 0xFF5C6370);
        else {
            g.drawString(f, search, searchX + 5, searchY + 3, 0xFFE6E9EF, false);
            // The caret is shown during every other 500 ms period.
            if (searchFocused && System.currentTimeMillis() / 500 % 2 == 0) {
                int cx = searchX + 5 + f.width(search) + 1;
                g.fill(cx, searchY + 3, cx + 1, searchY + SEARCH_H - 3, 0xFFE6E9EF);
            }
        }

        heads.clear();
        List<CubeeInstancesSyncPacket.Entry> l = list();
        // mouseScrolled can move headScroll out of range; it is clamped here before drawing, then
        // shifted to keep the selection visible.
        headScroll = Math.max(0, Math.min(headScroll, Math.max(0, l.size() - vis)));
        for (int k = 0; k < l.size(); k++) if (l.get(k).id() == selectedId) {
            if (k < headScroll) headScroll = k;
            if (k >= headScroll + vis) headScroll = k - vis + 1;
        }
        int x0 = sx - rowW / 2;
        for (int k = 0; k < vis && headScroll + k < l.size(); k++) {
            CubeeInstancesSyncPacket.Entry e = l.get(headScroll + k);
            int hx = x0 + k * HEAD, hy = by;
            boolean sel = e.id() == selectedId;
            // The hover area leaves out the 2-pixel gap between cells.
            boolean hov = !picking && mx >= hx && mx < hx + HEAD - 2
                    && my >= hy && my < hy + HEAD - 2;
            CustomButton.slot(g, hx, hy, HEAD - 2, HEAD - 2, sel || hov);
            if (sel) g.fillGradient(hx + 1, hy + 1, hx + HEAD - 3, hy + HEAD - 3, 0x10F5BF7A, 0x50F5BF7A);
            // With HEAD 26 the icon is 26 - 2 - 8 = 16 pixels.
            int pad = 4, size = HEAD - 2 - 2 * pad;
            com.dornetor.mod.client.screen.tab.CubeesTabRenderer.rarityFrame(g, hx + pad, hy + pad, size, e.rarity());
            com.dornetor.mod.client.screen.tab.CubeesTabRenderer.icon(g, e.cubeeId(), hx + pad, hy + pad, size);
            heads.add(new int[]{hx, hy, e.id()});
            if (hov) g.renderTooltip(f, Component.literal(nameOf(e.cubeeId()) + " · T" +
                    com.dornetor.mod.cubees.CubeeEnchant.tierOf(e.rarity())), mx, my - 6);
        }
        if (l.isEmpty()) PageStyle.smallCentered(g, f, "Aucun Cubee ne correspond",
                sx, by + 8, 0xFFA0A8B8);
    }

    /** Bande de retour ou d'explication centrée sur l'aperçu. */
    private void renderMessage(GuiGraphics g, Font f) {
        // Draws nothing for an empty message; the band is centred on the preview's screen x and
        // its top line shows whether the message is a success.
        String msg = AltarView.message();
        if (msg.isEmpty()) return;
        int cx = AltarView.showcaseScreenX(width, height), w = f.width(msg) + 24;
        int x = cx - w / 2, y = 40;
        g.fill(x, y, x + w, y + 18, 0xD00E131E);
        g.renderOutline(x, y, w, 18, 0x40F5BF7A);
        g.fill(x, y, x + w, y + 1, AltarView.messageOk() ? 0xFF8CD05A : 0xFFE06050);
        g.drawCenteredString(f, msg, cx, y + 5,
                AltarView.messageOk() ? 0xFFDFF5D0 : 0xFFF5D0C8);
    }

    private void renderPicker(GuiGraphics g, Font f, CubeeInstancesSyncPacket.Entry e, int mx, int my) {
        g.fill(0, 0, width, height, 0x90000000);
        List<Integer> scrolls = compatibleScrolls(e);
        // At most 8 scrolls are listed, and at least one row of height is kept for the empty text.
        // Example: 3 scrolls give h = 46 + 3 * 24 = 118.
        int w = 300, rows = Math.max(1, Math.min(8, scrolls.size())), h = 46 + rows * 24;
        int x = (width - w) / 2, y = (height - h) / 2;
        g.fillGradient(x, y, x + w, y + h, 0xE0101622, 0xE0202A3C);
        g.fill(x, y, x + w, y + 1, 0xA0F5BF7A);
        g.fill(x, y + h - 1, x + w, y + h, 0xA0F5BF7A);
        PageStyle.scaledCentered(g, f, "CHOISIS UN PARCHEMIN", x + w / 2, y + 10, 1.1f, 0xFFFFD98A, true);
        pickRows.clear();
        LocalPlayer p = Minecraft.getInstance().player;
        if (scrolls.isEmpty()) {
            PageStyle.smallCentered(g, f, "Aucun parchemin compatible dans ton sac",
                    x + w / 2, y + 30, 0xFFA0A8B8);
            return;
        }
        int tier = com.dornetor.mod.cubees.CubeeEnchant.tierOf(e.rarity());
        for (int i = 0; i < rows; i++) {
            int slot = scrolls.get(i);
            int ry = y + 28 + i * 24, rh = 21;
            // compatibleScrolls returns a non-empty list only when a player exists, so p is set on
            // this path.
            net.minecraft.world.item.ItemStack st = p.getInventory().getItem(slot);
            // compatibleScrolls kept only slots whose scroll type is not null.
            com.dornetor.mod.cubees.CubeeEnchant t = com.dornetor.mod.cubees.CubeeScrollItem.typeOf(st);
            boolean hov = mx >= x + 10 && mx < x + w - 10 && my >= ry && my < ry + rh;
            CustomButton.slot(g, x + 10, ry, w - 20, rh, hov);
            g.renderItem(st, x + 13, ry + 2);
            g.drawString(f, t.title, x + 33, ry + 3, 0xFFE6E9EF, false);
            String lv = com.dornetor.mod.cubees.CubeeEnchant.roman(t.level(tier));
            g.drawString(f, lv, x + w - 16 - f.width(lv), ry + 3, 0xFFFFD98A, true);
            // The effect text is cut to (300 - 50) / 0.75 = 333 pixels of font width before
            // PageStyle.small draws it.
            PageStyle.small(g, f, f.plainSubstrByWidth(t.effect, (int) ((w - 50) / 0.75f)),
                    x + 33, ry + 13, 0xFF5C6370);
            pickRows.add(new int[]{x + 10, ry, w - 20, slot});
        }
    }

    // ===== Input =====
    @Override
    public boolean mouseClicked(double mx, double my, int button) {
        // Other buttons are swallowed without effect. A left click acts on whatever HoloAltarMenu
        // reports as hovered; the hit-test lists are not read here.
        if (button != 0) return true;
        return click3d(com.dornetor.mod.client.cubees.HoloAltarMenu.hovered());
    }

    /** Molette sur la collection : fait défiler les têtes. */
    @Override
    public boolean mouseScrolled(double mx, double my, double dx, double dy) {
        // One head per wheel notch whatever the magnitude, and only over the collection; a
        // positive dy moves toward earlier heads. The event is always consumed.
        if (com.dornetor.mod.client.cubees.HoloAltarMenu.overCollection()) headScroll -= (int) Math.signum(dy);
        return true;
    }

    @Override
    public boolean charTyped(char c, int mods) {
        // Control characters below 32 fall through to the default handler. Over the 24-character
        // cap, characters are consumed but not added; each added character resets the scroll and
        // re-checks the selection.
        if (searchFocused && c >= 32) {
            if (search.length() < 24) { search += c; headScroll = 0; afterSearch(); }
            return true;
        }
        return super.charTyped(c, mods);
    }

    /**
     * When the filtered list is non-empty and lacks the selection, the first match is selected; an
     * empty result keeps the old selection.
     */
    private void afterSearch() {
        List<CubeeInstancesSyncPacket.Entry> l = list();
        if (!l.isEmpty() && l.stream().noneMatch(x -> x.id() == selectedId)) {
            selectedId = l.get(0).id();
            rebuild();
        }
    }

    @Override
    public boolean keyPressed(int key, int scan, int mods) {
        // While picking, key 256 only closes the picker; a second press is needed to leave the
        // search field.
        if (picking && key == 256) { picking = false; return true; }
        if (searchFocused) {
            // Key 259 removes the last character and re-checks the selection; on empty text it is
            // still consumed.
            if (key == 259) { if (!search.isEmpty()) { search = search.substring(0, search.length() - 1); afterSearch(); } return true; }
            if (key == 256 || key == 257) { searchFocused = false; return true; }
            // Keys 263 and 262 fall through so arrow navigation keeps working while typing.
            if (key != 263 && key != 262) return true;   // les autres touches sont avalées par la saisie
        }
        if (key == 263) { step(-1); return true; }   // ←
        if (key == 262) { step(1);  return true; }   // →
        return super.keyPressed(key, scan, mods);
    }

    // ===== Tick : rafraîchir si l'état du Cubee sélectionné change =====
    @Override
    public void tick() {
        // Runs each tick: rebuild happens only when the selected entry's rarity differs from
        // currentRarity or its summoned slot changed, while AltarView.show runs every time so the
        // preview follows selection changes made without a rebuild.
        CubeeInstancesSyncPacket.Entry e = current();
        if (e == null) return;
        int eq = equippedSlot(e.id());
        // Rareté ou invocation changées : on reconstruit.
        if (!e.rarity().equals(currentRarity) || eq != lastEquipState) {
            lastEquipState = eq;
            rebuild();
        }
        AltarView.show(e.cubeeId(), e.rarity());
    }

    @Override
    public void removed() {
        // Ferme l'aperçu en quittant l'écran.
        com.dornetor.mod.client.cubees.AltarView.close();
        super.removed();
    }

    private void equipCubee(CubeeInstancesSyncPacket.Entry e) {
        send("equip", e.id(), freeSlot());
    }

    private void unequipCubee(CubeeInstancesSyncPacket.Entry e, int slot) {
        send("unequip", e.id(), slot);
    }

    private void upgradeCubee(CubeeInstancesSyncPacket.Entry e) {
        tryUpgrade(e);
    }

    private void stepForward() {
        // Cubee suivant (avance circulaire)
        step(1);
    }

    private void stepBack() {
        // Cubee précédent (avance circulaire vers l'arrière)
        step(-1);
    }

    /**
     * Button drawn in the altar style that runs its action on press; style picks a gradient for
     * PRIMARY or a flat fill otherwise, plus a top accent line.
     */
    private static final class AltarButton extends AbstractButton {
        static final int NORMAL = 0;
        static final int PRIMARY = 1;   // action principale
        static final int DANGER = 2;
        private final int style;
        private final Runnable action;

        AltarButton(int x, int y, int w, int h, String label, int style, Runnable action) {
            super(x, y, w, h, Component.literal(label));
            this.style = style;
            this.action = action;
        }

        @Override
        public void onPress() { action.run(); }

        @Override
        protected void renderWidget(GuiGraphics g, int mx, int my, float pt) {
            boolean hov = isHovered();
            int x = getX(), y = getY(), w = getWidth(), h = getHeight();
            int top = style == PRIMARY ? 0xFFF5BF7A : style == DANGER ? 0xFFE06050 : 0x80F5BF7A;
            if (style == PRIMARY) {
                g.fillGradient(x, y, x + w, y + h, hov ? 0xF0806028 : 0xE0664C1E, hov ? 0xF0503A14 : 0xE0402E12);
            } else {
                g.fill(x, y, x + w, y + h, hov ? 0xE0182234 : 0xC00E131E);
            }
            g.renderOutline(x, y, w, h, hov ? 0xC0F5BF7A : 0x40F5BF7A);
            g.fill(x, y, x + w, y + 1, top);
            Font font = Minecraft.getInstance().font;
            int text = style == PRIMARY ? 0xFFFFFFFF : (hov ? 0xFFFFFFFF : 0xFFE6E9EF);
            // The label is cut to w - 6 pixels and centred vertically assuming 8-pixel-high text.
            g.drawCenteredString(font, font.plainSubstrByWidth(getMessage().getString(), w - 6),
                    x + w / 2, y + (h - 8) / 2, text);
        }

        @Override
        protected void updateWidgetNarration(net.minecraft.client.gui.narration.NarrationElementOutput out) {
            defaultButtonNarrationText(out);
        }
    }
}
