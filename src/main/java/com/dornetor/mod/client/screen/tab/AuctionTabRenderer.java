/*
 * Draws and drives an auction-house tab that browses listings, shows one listing's details with a
 * buy or withdraw button, and puts an inventory item up for sale. Each frame, render sizes a panel
 * from the screen, then draws a toolbar, a scrollable card grid and a right-hand panel (listing
 * details, or the sell form in SELL mode). While drawing, it records clickable rectangles and
 * tooltip zones. Listings come from AuctionListingCache and are filtered by seller lock, mode,
 * category and search, then sorted. mouseClicked, mouseScrolled, charTyped, keyPressed and
 * renderTooltip all read the rectangles, grid geometry and field state left by the last render, so
 * render must run before input means anything. Buying, withdrawing and selling only send a packet
 * to the server and reset the local selection.
 */
package com.dornetor.mod.client.screen.tab;

import com.dornetor.mod.client.FoxSounds;
import com.dornetor.mod.client.auction.AuctionListingCache;
import com.dornetor.mod.client.hud.PocketHudState;
import com.dornetor.mod.client.kit.Kit;
import com.dornetor.mod.client.kit.KitCards;
import com.dornetor.mod.client.kit.KitGui;
import com.dornetor.mod.client.kit.KitPage;
import com.dornetor.mod.client.rarity.ItemRarity;
import com.dornetor.mod.client.screen.ui.UICanvas;
import com.dornetor.mod.client.screen.widget.KeyHint;
import com.dornetor.mod.client.screen.widget.PageStyle;
import com.dornetor.mod.network.AuctionBuyPacket;
import com.dornetor.mod.network.AuctionCancelPacket;
import com.dornetor.mod.network.AuctionSellPacket;
import com.dornetor.mod.network.AuctionSyncPacket;
import com.dornetor.mod.util.Recherche;
import com.mojang.blaze3d.systems.RenderSystem;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.core.NonNullList;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.neoforge.network.PacketDistributor;
import org.lwjgl.glfw.GLFW;

/**
 * Onglet de l'hôtel des ventes : parcourir les annonces, consulter la fiche
 * d'une annonce, l'acheter ou la retirer, et mettre en vente un objet de
 * l'inventaire.
 *
 * <ul>
 *   <li>le {@link Mode} choisit ce que la grille montre (annonces du serveur,
 *       les tiennes, ou ton inventaire) ;</li>
 *   <li>le panneau de droite affiche la fiche de l'annonce choisie, ou le
 *       formulaire de vente.</li>
 * </ul>
 */
public final class AuctionTabRenderer {

    // ════════════════════════════════════════════════════════════════════
    //  PALETTE
    // ════════════════════════════════════════════════════════════════════

    private static final int GOLD_PRICE = 0xFFFFD76A;
    /**
     * COL_OK and COL_BAD colour the "after purchase" balance: COL_OK when the pocket stays at zero
     * or above, COL_BAD when it would go negative.
     */
    private static final int COL_OK     = 0xFF7BD88F;
    private static final int COL_BAD    = 0xFFE05A4A;
    /**
     * CREAM is the main text and caret colour, KGOLD and KGOLD_DIM serve idle button labels, field
     * labels and the footer help, and MUTED serves placeholders and disabled buttons.
     */
    private static final int CREAM      = 0xFFF3E6CF;
    private static final int KGOLD      = 0xFFE2B062;
    private static final int KGOLD_DIM  = 0xFFA38248;
    private static final int MUTED      = 0xFF7D7466;

    // ════════════════════════════════════════════════════════════════════
    //  MISE EN PAGE
    // ════════════════════════════════════════════════════════════════════

    private static final int GAP = 6;
    private static final int HEAD = 20;

    // Barre de défilement.
    private static final int BAR_W = 5;

    // Largeur d'une carte de la grille, en pixels d'interface : bornes
    // minimale et maximale.
    private static final int CARD_MIN = 80;
    /**
     * CARD_MIN sets how many columns fit, and CARD_MAX then caps the card width. Example: gridW
     * 300 gives (300+6)/(80+6) = 3 columns and min(104, (300-12)/3) = 96 px cards.
     */
    private static final int CARD_MAX = 104;

    /**
     * Drawn by coin() from a 16×16 source region, scaled to the requested size.
     */
    private static final ResourceLocation COIN_TEX =
            ResourceLocation.fromNamespaceAndPath("foxdeathmod", "textures/gui/coin.png");

    // ════════════════════════════════════════════════════════════════════
    //  ÉTAT
    // ════════════════════════════════════════════════════════════════════

    private enum Mode  { BROWSE, MY_LISTINGS, SELL }
    private enum Sort  { NAME, PRICE }
    private enum Category { ALL, BLOCKS, ITEMS }
    /**
     * NONE means no text field holds the keyboard, so charTyped returns false and most keys are
     * not consumed.
     */
    private enum Field { NONE, SEARCH, QTY, PRICE }

    /** Non nul quand l'onglet est limité aux annonces d'un vendeur. */
    private String sellerLockUuid;
    /**
     * Used only for the title and the footer help, and may be null or blank; the UUID alone
     * decides whether the lock is active.
     */
    private String sellerLockName;

    /**
     * Mode, sort, category and the text inputs persist across frames; only the hit and tip lists
     * are rebuilt on each render.
     */
    private Mode     mode     = Mode.BROWSE;
    private Sort     sort     = Sort.NAME;
    private Category category = Category.ALL;
    private Field    focus        = Field.NONE;
    private String   searchQuery  = "";
    private String   priceInput    = "";
    private String   quantityInput = "1";
    /**
     * Holds a listing id, not a grid index, so the selection survives re-sorting and filtering; -1
     * means none. render resets it when the id is no longer in the cache.
     */
    private int      selectedListing = -1;
    /**
     * selectedSlot indexes the player's main items list, and selectedStack is a copy taken when
     * the card was clicked. That copy's count bounds the quantity in the form and in confirmSell.
     */
    private int      selectedSlot    = -1;
    private ItemStack selectedStack  = ItemStack.EMPTY;

    // Géométrie figée au dernier rendu, pour que la souris corresponde
    private float k = 0.22F;
    private int px, py, pw, ph;
    /**
     * Grid rectangle, total content height and scroll offset are written by renderGrid and read
     * back by mouseClicked, mouseScrolled, renderTooltip and the footer.
     */
    private int gridX, gridY, gridW, gridH, contentH, scroll;
    /**
     * Animation clock origin: render turns the time elapsed since construction into the seconds
     * value t used for bobbing and rotation.
     */
    private final long opened = System.currentTimeMillis();

    /**
     * Rebuilt every frame and scanned in insertion order by mouseClicked, so on overlap the
     * rectangle registered first wins.
     */
    private final List<Hit> hits = new ArrayList<>();
    /** Cartes de la grille : ne réagissent qu'à l'intérieur de la zone visible. */
    private final List<Hit> cardHits = new ArrayList<>();
    private final List<Tip> tips = new ArrayList<>();

    /**
     * A click rectangle paired with the action to run when a press lands inside it.
     */
    private record Hit(int x, int y, int w, int h, Runnable action) {}
    /**
     * Tooltip zone. With inGrid set, renderTooltip also requires the pointer inside the grid
     * viewport, so a card scrolled under the grid edge shows no tooltip.
     */
    private record Tip(int x, int y, int w, int h, ItemStack stack, boolean inGrid) {}

    // ════════════════════════════════════════════════════════════════════
    //  MODÈLES
    // ════════════════════════════════════════════════════════════════════

    /** Limite l'onglet aux annonces du vendeur choisi. */
    public void lockToSeller(String uuid, String name) {
        // Does not change mode. counterTools drops the mode buttons while a lock is active, and
        // passing a null uuid removes the lock.
        this.sellerLockUuid = uuid;
        this.sellerLockName = name;
    }

    private boolean isSellerLocked() {
        return sellerLockUuid != null;
    }

    private static String localUuid() {
        Minecraft mc = Minecraft.getInstance();
        // Empty string when no player exists, so ownership checks against it only match a listing
        // whose seller UUID is also empty.
        return mc.player != null ? mc.player.getUUID().toString() : "";
    }

    /**
     * Applies only the seller lock and the MY_LISTINGS ownership filter. Category and search are
     * left out, so the toolbar counts and the empty-state check see every category.
     */
    private List<AuctionSyncPacket.Entry> baseEntries() {
        List<AuctionSyncPacket.Entry> out = new ArrayList<>();
        String me = localUuid();
        for (AuctionSyncPacket.Entry e : AuctionListingCache.getAll()) {
            if (isSellerLocked() && !e.sellerUuid().equals(sellerLockUuid)) continue;
            if (mode == Mode.MY_LISTINGS && !e.sellerUuid().equals(me)) continue;
            out.add(e);
        }
        return out;
    }

    private boolean matchesCategory(AuctionSyncPacket.Entry e, Category c) {
        // Unknown or malformed ids resolve through itemFor, so they are classified by whatever
        // item that returns.
        boolean isBlock = itemFor(e.itemId()) instanceof BlockItem;
        // ALL accepts everything, and otherwise the category must agree with isBlock. Example: a
        // block item under ITEMS gives (false) == true, which is rejected.
        return c == Category.ALL || (c == Category.BLOCKS) == isBlock;
    }

    /** Requête normalisée, ou null si la recherche est vide. */
    private String normQuery() {
        // A query made only of spaces counts as no filter, so every entry passes.
        return searchQuery.isBlank() ? null : Recherche.norm(searchQuery);
    }

    private List<AuctionSyncPacket.Entry> filteredEntries() {
        String q = normQuery();
        List<AuctionSyncPacket.Entry> out = new ArrayList<>();
        for (AuctionSyncPacket.Entry e : baseEntries()) {
            // Category first, then a search match on the display name, using the same normalised
            // query for every entry.
            if (matchesCategory(e, category)
                    && (q == null || Recherche.has(displayName(e), q))) {
                out.add(e);
            }
        }
        // List.sort is stable, so entries with equal names or prices keep the cache's order. Names
        // are lowercased with Locale.ROOT so case does not split the ordering.
        if (sort == Sort.NAME) {
            out.sort(Comparator.comparing(e -> displayName(e).toLowerCase(Locale.ROOT)));
        } else {
            out.sort(Comparator.comparingLong(AuctionSyncPacket.Entry::price));
        }
        return out;
    }

    /** Les offres sur un même objet, de la moins chère à la plus chère. */
    private static List<AuctionSyncPacket.Entry> marketFor(String itemId) {
        List<AuctionSyncPacket.Entry> out = new ArrayList<>();
        for (AuctionSyncPacket.Entry e : AuctionListingCache.getAll()) {
            if (e.itemId().equals(itemId)) out.add(e);
        }
        out.sort(Comparator.comparingLong(AuctionSyncPacket.Entry::price));
        return out;
    }

    /**
     * Linear scan of the cache; returns null once the listing has left it, which callers treat as
     * "no selection".
     */
    private AuctionSyncPacket.Entry entryById(int id) {
        for (AuctionSyncPacket.Entry e : AuctionListingCache.getAll()) {
            if (e.id() == id) return e;
        }
        return null;
    }

    /**
     * Precedence: the transmitted custom name, then the transmitted stack's hover name, then the
     * registry description of the item id.
     */
    private static String displayName(AuctionSyncPacket.Entry e) {
        if (e.displayName() != null) return e.displayName();
        if (e.stack() != null && !e.stack().isEmpty()) return e.stack().getHoverName().getString();
        return itemFor(e.itemId()).getDescription().getString();
    }

    /**
     * ResourceLocation.parse throws on a malformed id, and any exception here yields the barrier
     * item instead of breaking the frame.
     */
    private static Item itemFor(String itemId) {
        try {
            return BuiltInRegistries.ITEM.get(ResourceLocation.parse(itemId));
        } catch (Exception ex) {
            return Items.BARRIER;
        }
    }

    /** Le stack transmis s'il existe, sinon reconstitué depuis l'identifiant. */
    private static ItemStack stackFor(AuctionSyncPacket.Entry e) {
        // A transmitted stack is returned as is. Otherwise a stack is rebuilt with at least one
        // item, so a zero or negative amount still renders, and it carries the custom name if one
        // was sent.
        if (e.stack() != null && !e.stack().isEmpty()) return e.stack();
        ItemStack stack = new ItemStack(itemFor(e.itemId()), Math.max(1, e.amount()));
        if (e.displayName() != null) {
            stack.set(DataComponents.CUSTOM_NAME, Component.literal(e.displayName()));
        }
        return stack;
    }

    /**
     * Returns pairs of slot index and stack for the main items list, skipping empty slots. The
     * index is what AuctionSyncPacket's sell counterpart receives later.
     */
    private static List<Map.Entry<Integer, ItemStack>> inventoryItems() {
        Minecraft mc = Minecraft.getInstance();
        List<Map.Entry<Integer, ItemStack>> out = new ArrayList<>();
        if (mc.player == null) return out;
        NonNullList<ItemStack> items = mc.player.getInventory().items;
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).isEmpty()) out.add(Map.entry(i, items.get(i)));
        }
        return out;
    }

    /**
     * Same search rule as the listings, applied to each stack's hover name; there is no category
     * or sort in sell mode.
     */
    private List<Map.Entry<Integer, ItemStack>> filteredInventory() {
        String q = normQuery();
        List<Map.Entry<Integer, ItemStack>> out = new ArrayList<>();
        for (Map.Entry<Integer, ItemStack> it : inventoryItems()) {
            if (q == null || Recherche.has(it.getValue().getHoverName().getString(), q)) {
                out.add(it);
            }
        }
        return out;
    }

    /** Couleur d'accent de la carte : celle de la rareté de l'objet. */
    private static int rarityRgb(ItemStack st) {
        // Returns RGB only, with the alpha byte stripped. Ordinary items get the same RGB as
        // KGOLD.
        ItemRarity r = ItemRarity.of(st);
        // Les objets ordinaires prennent l'or de la palette.
        return r.isOrdinary() ? 0xE2B062 : (r.color() & 0x00FFFFFF);
    }

    /** Chiffres groupés par milliers : "100 000". */
    private static String fmt(long v) {
        // Digits of the absolute value, with a space before each position whose remaining length
        // is a multiple of three. Example: 1234567 puts spaces before '2' (6 left) and '5' (3
        // left), giving "1 234 567".
        String s = Long.toString(Math.abs(v));
        StringBuilder b = new StringBuilder(v < 0 ? "-" : "");
        for (int i = 0; i < s.length(); i++) {
            if (i > 0 && (s.length() - i) % 3 == 0) b.append(' ');
            b.append(s.charAt(i));
        }
        return b.toString();
    }

    /**
     * Seller-locked tabs show a shop title with the name uppercased, or a bare "BOUTIQUE" when the
     * name is null or blank.
     */
    private String title() {
        if (!isSellerLocked()) return "HÔTEL DES VENTES";
        return sellerLockName != null && !sellerLockName.isBlank()
                ? "BOUTIQUE DE " + sellerLockName.toUpperCase(Locale.ROOT)
                : "BOUTIQUE";
    }

    // ════════════════════════════════════════════════════════════════════
    //  GÉOMÉTRIE
    // ════════════════════════════════════════════════════════════════════

    private void layout(int sw, int sh) {
        // Example on 854×480: margin = round(42.7) = 43, pw = min(768, 960) = 768, ph = min(468,
        // 640) = 468, so the panel sits at (43, 6).
        k = sh < 300 ? 0.18F : 0.22F;
        int margin = Mth.clamp(Math.round(sw * 0.05F), 8, 80);
        pw = Math.min(sw - margin * 2, 960);
        ph = Math.min(sh - 12, 640);
        px = ox + (sw - pw) / 2;
        py = oy + (sh - ph) / 2;
    }

    // ════════════════════════════════════════════════════════════════════
    //  RENDU
    // ════════════════════════════════════════════════════════════════════

    /** Origin of the visible area, set by the canvas form of render (0 for the plain form). */
    private int ox, oy;
    /**
     * Canvas of the caller while the canvas form draws, null otherwise; the grid's scissor goes
     * through it, in reference units under its transform.
     */
    private UICanvas canvas;

    /**
     * Form used by AuctionScreen: the visible part of its canvas is (x, y, w, h) in reference
     * units, and the mouse is in the same units, so hit zones stay in canvas coordinates.
     */
    public void render(GuiGraphics g, int mx, int my, int x, int w, int y, int h, UICanvas canvas) {
        ox = x;
        oy = y;
        this.canvas = canvas;
        render(g, Minecraft.getInstance().font, mx, my, w, h);
        ox = 0;
        oy = 0;
        this.canvas = null;
    }

    public void render(GuiGraphics g, Font font, int mx, int my, int sw, int sh) {
        // Click and tooltip zones describe only the current frame, because anything not redrawn
        // must not stay clickable.
        hits.clear();
        cardHits.clear();
        tips.clear();
        // Drops a selection whose listing has disappeared, for example after a purchase or
        // withdrawal, so the detail panel falls back to its placeholder.
        if (selectedListing >= 0 && entryById(selectedListing) == null) selectedListing = -1;
        float t = (System.currentTimeMillis() - opened) / 1000F;
        layout(sw, sh);

        // Dims the whole screen first. Each flush commits the buffered drawing before the next
        // layer is drawn over it.
        g.fill(ox, oy, ox + sw, oy + sh, 0x99000000);
        g.flush();
        KitGui.panel(g, font, px, py, pw, ph, k, "", null);
        g.flush();

        renderBand(g, font);

        // Content starts 8 px inside the panel's inset; the footer sits 12 px above the bottom
        // inset.
        int in = KitGui.inset(k) + 8;
        int x = px + in;
        int w = pw - in * 2;
        int top = py + KitGui.headerH(k) + 6;
        int footY = py + ph - KitGui.inset(k) - 12;

        // renderToolbar returns its bottom edge, which may be one or two rows down, so everything
        // below is laid out relative to it.
        int y = renderToolbar(g, font, mx, my, x, top, w) + GAP;

        int bodyH = footY - 5 - y;
        // The right panel takes 30% of the width, clamped to 140..236. Example: w = 700 gives 210,
        // and w = 400 gives 120, which is raised to 140.
        int detailW = Mth.clamp(Math.round(w * 0.30F), 140, 236);
        int dx = x + w - detailW;

        // The grid gets everything left of the right panel minus a 10 px gutter.
        renderGrid(g, font, mx, my, x, y, dx - 10 - x, bodyH, t);

        if (mode == Mode.SELL) {
            renderSellForm(g, font, mx, my, dx, y, detailW, bodyH, t);
        } else {
            renderListingDetail(g, font, mx, my, dx, y, detailW, bodyH, t);
        }

        // Drawn last because it reads the contentH and gridH that renderGrid just computed, which
        // decide whether the scroll hint appears.
        renderFooter(g, font, x, footY, w);
    }

    // ─── Bandeau : titre + solde ───────────────────────────────────────

    private void renderBand(GuiGraphics g, Font font) {
        // The band's vertical centre and side margins scale with k, as does the dome's width,
        // which splits the band into a title side and a balance side.
        int bandCy = py + Math.round(80 * k);
        int domeL = px + (pw - Math.round(Kit.DOME.w() * k)) / 2;
        int left = px + Math.round(52 * k);
        int right = px + pw - Math.round(56 * k);

        Component t = PageStyle.wyn(title());
        // The title scale shrinks so the text ends 8 px before the dome, and never grows above 1.
        // Math.max avoids division by zero for an empty width.
        float ts = Math.min(1F, (domeL - 8 - left) / (float) Math.max(1, font.width(t)));
        g.pose().pushPose();
        g.pose().translate(left, bandCy - 4F * ts, 0);
        g.pose().scale(ts, ts, 1F);
        g.drawString(font, t, 0, 0, CREAM, true);
        g.pose().popPose();

        // The pocket balance is right-aligned at the band's right edge with the coin 13 px to its
        // left.
        String coins = fmt(PocketHudState.getAmount());
        int cx = right - font.width(coins);
        g.drawString(font, coins, cx, bandCy - 4, GOLD_PRICE, true);
        coin(g, cx - 13, bandCy - 5, 10);
        float ls = 0.7F;
        String lab = "Ta poche";
        int lx = cx - 17 - Math.round(font.width(lab) * ls);
        // The "Ta poche" label is drawn only if, at 70% scale, it still clears the dome's right
        // side by 8 px.
        if (lx > domeL + Math.round(Kit.DOME.w() * k) + 8) {
            g.pose().pushPose();
            g.pose().translate(lx, bandCy - 2, 0);
            g.pose().scale(ls, ls, 1F);
            g.drawString(font, lab, 0, 0, KGOLD_DIM, false);
            g.pose().popPose();
        }
    }

    // ─── Barre d'outils ────────────────────────────────────────────────

    private record Tool(String label, String count, int style, Runnable action) {}

    /**
     * Counts come from baseEntries, so each category shows its full total regardless of the search
     * text. Picking a category resets scroll to the top.
     */
    private List<Tool> categoryTools() {
        List<Tool> out = new ArrayList<>();
        List<AuctionSyncPacket.Entry> base = baseEntries();
        for (Category c : Category.values()) {
            long n = base.stream().filter(e -> matchesCategory(e, c)).count();
            String label = switch (c) {
                case ALL -> "Tout";
                case BLOCKS -> "Blocs";
                case ITEMS -> "Objets";
            };
            out.add(new Tool(label, String.valueOf(n),
                    category == c ? 1 : 0, () -> { category = c; scroll = 0; }));
        }
        return out;
    }

    /**
     * Changing the sort leaves scroll untouched; renderGrid clamps it on the next frame anyway.
     */
    private List<Tool> sortTools() {
        return List.of(
                new Tool("Par nom", null, sort == Sort.NAME ? 1 : 0, () -> sort = Sort.NAME),
                new Tool("Par prix", null, sort == Sort.PRICE ? 1 : 0, () -> sort = Sort.PRICE));
    }

    /**
     * Returns an empty list while seller-locked, which removes both mode switches from the
     * toolbar.
     */
    private List<Tool> counterTools() {
        List<Tool> out = new ArrayList<>();
        if (isSellerLocked()) return out;
        String me = localUuid();
        long mine = AuctionListingCache.getAll().stream()
                .filter(e -> e.sellerUuid().equals(me)).count();
        out.add(new Tool("Mes ventes", String.valueOf(mine), mode == Mode.MY_LISTINGS ? 1 : 0,
                () -> {
                    // Toggles between BROWSE and MY_LISTINGS. From SELL it goes to MY_LISTINGS,
                    // because SELL is not MY_LISTINGS.
                    mode = mode == Mode.MY_LISTINGS ? Mode.BROWSE : Mode.MY_LISTINGS;
                    selectedListing = -1;
                    scroll = 0;
                }));
        boolean selling = mode == Mode.SELL;
        out.add(new Tool(selling ? "Retour aux annonces" : "Vendre un objet", null,
                selling ? 0 : 1, () -> {
                    if (mode == Mode.SELL) mode = Mode.BROWSE;
                    else {
                        mode = Mode.SELL;
                        // Entering SELL always starts without a chosen item. Leaving SELL keeps
                        // the old stack, but it is cleared again on the next entry.
                        selectedSlot = -1;
                        selectedStack = ItemStack.EMPTY;
                    }
                    focus = Field.NONE;
                    scroll = 0;
                }));
        return out;
    }

    private static int toolW(Font font, Tool t) {
        // Natural width: the label, plus 4 px and the count text when present, plus 22 px of
        // padding.
        return font.width(t.label()) + (t.count() != null ? 4 + font.width(t.count()) : 0) + 22;
    }

    /**
     * Sum of natural widths plus a 3 px gap between neighbours; an empty list gives 0.
     */
    private static int toolsW(Font font, List<Tool> tools) {
        int w = 0;
        for (Tool t : tools) w += toolW(font, t);
        return w + Math.max(0, tools.size() - 1) * 3;
    }

    /**
     * Une ligne si tout tient, sinon les filtres passent sur une seconde
     * ligne. Renvoie le bas de la barre.
     */
    private int renderToolbar(GuiGraphics g, Font font, int mx, int my, int x, int y, int w) {
        // In SELL mode only the search and the counter buttons appear, so filtersW is 0 and the
        // single-row path is nearly always taken.
        boolean selling = mode == Mode.SELL;
        List<Tool> cats  = selling ? List.of() : categoryTools();
        List<Tool> sorts = selling ? List.of() : sortTools();
        List<Tool> right = counterTools();

        int catW = toolsW(font, cats);
        int sortW = toolsW(font, sorts);
        int rightW = toolsW(font, right);
        int filtersW = cats.isEmpty() ? 0 : catW + 10 + sortW;
        int gapF = filtersW > 0 ? 10 : 0;
        int gapR = right.isEmpty() ? 0 : 10;
        int searchMin = 90;
        int searchPref = 190;

        // The single-row test reserves at least 90 px for search plus every group and its 10 px
        // separator.
        if (searchMin + gapF + filtersW + gapR + rightW <= w) {
            // Tout tient sur une ligne.
            int sw = Math.min(searchPref, w - gapF - filtersW - gapR - rightW);
            searchField(g, font, x, y, sw);
            if (filtersW > 0) {
                drawTools(g, font, mx, my, cats, x + sw + gapF, y, catW);
                drawTools(g, font, mx, my, sorts, x + sw + gapF + catW + 10, y, sortW);
            }
            if (!right.isEmpty()) drawTools(g, font, mx, my, right, x + w - rightW, y, rightW);
            return y + TB_H;
        }

        // Une ligne pour la recherche et les compteurs, une pour le filtre.
        int rw = Math.min(rightW, w - searchMin - gapR);
        searchField(g, font, x, y, w - rw - gapR);
        if (!right.isEmpty()) drawTools(g, font, mx, my, right, x + w - rw, y, rw);
        if (filtersW == 0) return y + TB_H;

        int y2 = y + TB_H + 4;
        // Filters that are wider than the row are scaled together, with categories at the left and
        // sorts right-aligned. f never exceeds 1, so nothing stretches beyond its natural width.
        float f = Math.min(1F, w / (float) filtersW);
        int cw = Math.round(catW * f);
        int sw2 = Math.round(sortW * f);
        drawTools(g, font, mx, my, cats, x, y2, cw);
        drawTools(g, font, mx, my, sorts, x + w - sw2, y2, sw2);
        return y2 + TB_H;
    }

    /**
     * Répartit les boutons dans leur espace : les libellés se réduisent au
     * besoin plutôt que de sortir du cadre. Le dernier s'étire jusqu'au bord
     * pour que le reliquat ne laisse pas de trou.
     */
    private void drawTools(GuiGraphics g, Font font, int mx, int my, List<Tool> tools,
                           int x, int y, int w) {
        int n = tools.size();
        if (n == 0) return;
        int gaps = (n - 1) * 3;
        // Only button widths are scaled and the 3 px gaps stay fixed. Example: tools of 60 and 40
        // (toolsW 103) in w = 83 give f = 80/100 = 0.8, so the first is 48 px and the last fills
        // the remaining 32 px.
        float f = Math.min(1F, (w - gaps) / (float) Math.max(1, toolsW(font, tools) - gaps));
        int cx = x;
        for (int i = 0; i < n; i++) {
            Tool t = tools.get(i);
            // The last button spans exactly to x + w, so rounding errors never leave a gap or an
            // overflow.
            int bw = (i == n - 1) ? (x + w - cx) : Math.round(toolW(font, t) * f);
            toolButton(g, font, mx, my, cx, y, bw, 18, t);
            cx += bw + 3;
        }
    }

    private void toolButton(GuiGraphics g, Font font, int mx, int my, int x, int y, int w, int h, Tool t) {
        boolean hov = over(mx, my, x, y, w, h);
        KitGui.button(g, font, x, y, w, h, "", t.style(), hov, false);
        int aw = font.width(t.label());
        int tw = aw + (t.count() != null ? 4 + font.width(t.count()) : 0);
        // Label and count are measured together and shrunk uniformly to fit 12 px inside the
        // button. Drawing happens in the scaled frame, so the count is placed at aw + 4 in
        // unscaled units.
        float sc = Math.min(1F, (w - 12) / (float) Math.max(1, tw));
        g.pose().pushPose();
        g.pose().translate(x + (w - tw * sc) / 2F, y + (h - 8 * sc) / 2F, 0);
        g.pose().scale(sc, sc, 1F);
        g.drawString(font, t.label(), 0, 0,
                hov || t.style() == 1 ? CREAM : KGOLD, true);
        if (t.count() != null) {
            g.drawString(font, t.count(), aw + 4, 0,
                    t.style() == 1 ? 0xFFFFD98A : KGOLD_DIM, true);
        }
        g.pose().popPose();
        // Registered after drawing, in the same rectangle, so what is visible is what is
        // clickable.
        hits.add(new Hit(x, y, w, h, t.action()));
    }

    private void searchField(GuiGraphics g, Font font, int x, int y, int w) {
        boolean f = focus == Field.SEARCH;
        // The nine-slice is drawn at one sixth scale, and the text start and end insets are scaled
        // by the same factor.
        float s = 1F / 6F;
        Kit.nine(g, f ? Kit.SEARCH_ACTIVE : Kit.SEARCH, x, y, w, 18, s);
        int tx = x + Math.round(112 * s) + 2;
        int avail = x + w - Math.round(30 * s) - tx - 2;
        boolean empty = searchQuery.isEmpty();
        String shown = empty
                ? (f ? "" : "Rechercher…")
                : font.plainSubstrByWidth(searchQuery, avail - 2, true);
        g.drawString(font, shown, tx, y + 5, empty ? MUTED : CREAM, false);
        // The caret blinks on a 500 ms half-period and is drawn only while the search field has
        // focus.
        if (f && (System.currentTimeMillis() / 500) % 2 == 0) {
            int caretX = tx + font.width(shown) + 1;
            g.fill(caretX, y + 4, caretX + 1, y + 18 - 4, CREAM);
        }
        // mouseClicked clears focus before running actions, so this click is what gives the field
        // focus again.
        hits.add(new Hit(x, y, w, 18, () -> focus = Field.SEARCH));
    }

    // ─── Grille (annonces, les miennes, ou l'inventaire à vendre) ─────

    private static final int TB_H = 18;

    private void renderGrid(GuiGraphics g, Font font, int mx, int my, int x, int y, int w, int h, float t) {
        boolean selling = mode == Mode.SELL;
        // Exactly one of the two lists is filled, and count always refers to that one.
        List<AuctionSyncPacket.Entry> entries = selling ? List.of() : filteredEntries();
        List<Map.Entry<Integer, ItemStack>> inv = selling ? filteredInventory() : List.of();
        int count = selling ? inv.size() : entries.size();

        String head = selling ? "CHOISIS UN OBJET DE TON INVENTAIRE"
                : (isSellerLocked() ? "EN VENTE"
                : mode == Mode.MY_LISTINGS ? "MES ANNONCES" : "ANNONCES")
                + "  ·  " + count;
        // The long sell heading is swapped for a shorter one when, at the 0.8 scale assumed here,
        // it would not fit in w - 8.
        if (selling && font.width(PageStyle.wyn(head)) * 0.8F > w - 8) {
            head = "TON INVENTAIRE";
        }
        KitPage.heading(g, font, head, x + 4, y + 7, w - 8);

        gridX = x;
        gridY = y + 20;
        gridW = w - BAR_W - 4;
        gridH = h - 20;
        // Columns come from the minimum card width and card width from the space left. Example:
        // gridW 400 gives 406/86 = 4 columns, cw = min(104, 382/4) = 95, ch = max(round(104.5),
        // 92) = 105, and the row is centred 1 px in.
        int cols = Math.max(1, (gridW + 6) / (CARD_MIN + 6));
        int cw = Math.min(CARD_MAX, (gridW - (cols - 1) * 6) / cols);
        int ch = Math.max(Math.round(cw * 1.1F), 92);
        int ox = gridX + (gridW - (cols * cw + (cols - 1) * 6)) / 2;
        int rows = (count + cols - 1) / cols;
        // Each row takes ch + 6, so 10 cards in 4 columns need 3 rows: contentH = 3 × 111 = 333.
        contentH = rows == 0 ? 0 : rows * (ch + 6) - 6 + 6;
        // Clamped every frame so a list that shrinks after filtering never leaves the view
        // scrolled past its end.
        scroll = Math.max(0, Math.min(scroll, Math.max(0, contentH - gridH)));

        g.flush();
        // The clip extends 3 px past each side so card edges and highlights are not cut.
        // Everything drawn until disableScissor is limited to the viewport vertically.
        if (canvas != null) canvas.scissor(g, gridX - 3, gridY, gridX + gridW + 3, gridY + gridH);
        else g.enableScissor(gridX - 3, gridY, gridX + gridW + 3, gridY + gridH);
        boolean inView = over(mx, my, gridX, gridY, gridW, gridH);
        for (int i = 0; i < count; i++) {
            int cx = ox + (i % cols) * (cw + 6);
            int cy = gridY + 3 + (i / cols) * (ch + 6) - scroll;
            // Rows entirely outside the viewport are skipped, which also means they register no
            // click or tooltip zone.
            if (cy + ch < gridY || cy > gridY + gridH) continue;
            // Hover needs the pointer inside the viewport, so a card hidden under the clip edge
            // does not highlight.
            boolean hov = inView && over(mx, my, cx, cy, cw, ch);
            if (selling) {
                Map.Entry<Integer, ItemStack> it = inv.get(i);
                ItemStack st = it.getValue();
                int slot = it.getKey();
                boolean sel = slot == selectedSlot;
                KitCards.card(g, font, cx, cy, cw, ch, st,
                        cardName(font, st.getHoverName().getString(), cw), null,
                        rarityRgb(st), hov, sel,
                        st.getCount() > 1 ? "×" + st.getCount() : null, t);
                // Slot numbers are shown 1-based, and -1 as the price tells cardFooter to skip the
                // coin line.
                cardFooter(g, font, cx, cy, cw, ch, "Emplacement " + (slot + 1), -1);
                // Captures the slot and stack of this frame. The copy fixes the count used as the
                // maximum, quantity defaults to the whole stack, the old price is cleared and
                // typing goes straight to the price field.
                cardHits.add(new Hit(cx, cy, cw, ch, () -> {
                    selectedSlot = slot;
                    selectedStack = st.copy();
                    quantityInput = String.valueOf(st.getCount());
                    priceInput = "";
                    focus = Field.PRICE;
                }));
                // The tooltip covers only the upper 58% of the card, leaving the footer text free
                // of it.
                tips.add(new Tip(cx, cy, cw, Math.round(ch * 0.58F), st, true));
            } else {
                AuctionSyncPacket.Entry e = entries.get(i);
                ItemStack st = stackFor(e);
                boolean sel = e.id() == selectedListing;
                KitCards.card(g, font, cx, cy, cw, ch, st,
                        cardName(font, displayName(e), cw), null, rarityRgb(st), hov, sel,
                        e.amount() > 1 ? "×" + e.amount() : null, t);
                cardFooter(g, font, cx, cy, cw, ch, "par " + e.sellerName(), e.price());
                // Clicking a listing card only selects it; buying needs the button in the detail
                // panel.
                cardHits.add(new Hit(cx, cy, cw, ch, () -> selectedListing = e.id()));
                tips.add(new Tip(cx, cy, cw, Math.round(ch * 0.58F), st, true));
            }
        }
        g.flush();
        g.disableScissor();

        if (count == 0) {
            // Message d'état vide, avec une piste quand il y en a une.
            String msg;
            String sub = null;
            if (selling) {
                msg = searchQuery.isBlank() ? "Ton inventaire est vide."
                        : "Rien ne correspond à « " + searchQuery + " ».";
            } else if (!searchQuery.isBlank() && !baseEntries().isEmpty()) {
                msg = "Rien ne correspond à « " + searchQuery + " ».";
                sub = "Essaie un autre mot ou la catégorie « Tout »";
            } else if (mode == Mode.MY_LISTINGS) {
                msg = "Aucune annonce en cours.";
                sub = "« Vendre un objet » pour en déposer une";
            } else {
                msg = "Aucun objet en vente.";
            }
            // The message sits at mid-grid but no lower than 70 px from the grid top, with a
            // diamond 12 px above it.
            int cy = gridY + Math.min(gridH / 2, 70);
            PageStyle.diamond(g, gridX + gridW / 2, cy - 12, 4, KGOLD_DIM);
            centered(g, font, msg, gridX + gridW / 2, cy, gridW - 10, 1F, CREAM);
            if (sub != null) {
                centered(g, font, sub, gridX + gridW / 2, cy + 12, gridW - 10, 0.8F, 0xFFA0A8B8);
            }
        }

        // Track and thumb appear only when the content is taller than the viewport, and they sit
        // in the BAR_W strip reserved at the grid's right edge.
        if (contentH > gridH) {
            g.flush();
            int bx = x + w - BAR_W;
            Kit.nine(g, Kit.SCROLL_TRACK, bx, gridY, BAR_W, gridH, BAR_W / (float) Kit.SCROLL_TRACK.w());
            // Thumb height is proportional to the visible fraction, with a 14 px minimum. Example:
            // gridH 300 and contentH 600 give th 150, and scroll 150 of a 300 range puts the thumb
            // 75 px down.
            int th = Mth.clamp(gridH * gridH / contentH, 14, gridH);
            int ty = gridY + Math.round((gridH - th) * ((float) scroll / Math.max(1, contentH - gridH)));
            int tw = BAR_W + 2;
            Kit.nine(g, Kit.SCROLL_THUMB, bx - 1, ty, tw, th, tw / (float) Kit.SCROLL_THUMB.w());
        }
    }

    /** Nom tronqué avec « … » s'il dépasse la largeur de la carte. */
    private static String cardName(Font font, String name, int cw) {
        // The limit is in unscaled font pixels because the title is drawn at 75%. Example: cw 96
        // allows round(86 / 0.75) = 115 px before "…" is appended.
        int max = Math.round((cw - 10) / 0.75F);   // titre posé à 75 % dans la carte
        if (font.width(name) <= max) return name;
        return font.plainSubstrByWidth(name, max - font.width("…")) + "…";
    }

    /** Ligne secondaire centrée, puis le prix en bas de carte (aucun si négatif). */
    private void cardFooter(GuiGraphics g, Font font, int x, int y, int w, int h, String sub, long price) {
        // s scales the layout to the card, using the smaller of the card's height/104 and width/96
        // ratios. 30% of any leftover height (h - 104s) is added above, and the secondary line
        // sits 75 scaled units down.
        float s = Math.min(h / 104F, w / 96F);
        int dy = Math.round((h - 104F * s) * 0.30F);
        int sy = y + dy + Math.round(75 * s);
        float ss = 0.7F;
        // Truncated to the card width in unscaled units, because it is drawn at 0.7.
        String sv = font.plainSubstrByWidth(sub, Math.round((w - 10) / ss));
        g.pose().pushPose();
        // A z offset of 300 keeps the footer text in front of what the card drew earlier.
        g.pose().translate(x + w / 2F - font.width(sv) * ss / 2F, sy, 300);
        g.pose().scale(ss, ss, 1F);
        g.drawString(font, sv, 0, 0, 0xFFA0A8B8, false);
        g.pose().popPose();

        // Any negative price (-1 from the sell grid) means no price line.
        if (price < 0) return;

        // Pièce et prix centrés ensemble.
        String p = fmt(price);
        int coinS = 9;
        // Only the number shrinks, so that coin, 2 px gap and text fit within w - 14. The pair is
        // then centred together using the scaled text width.
        float ps = Math.min(1F, (w - 14 - coinS) / (float) Math.max(1, font.width(p)));
        float tw = coinS + 2 + font.width(p) * ps;
        float x0 = x + w / 2F - tw / 2F;
        int y0 = y + h - 14;
        coin(g, Math.round(x0), y0, coinS);
        g.pose().pushPose();
        g.pose().translate(x0 + coinS + 2F, y0 + 1 + (8F - 8F * ps) / 2F, 300);
        g.pose().scale(ps, ps, 1F);
        g.drawString(font, p, 0, 0, GOLD_PRICE, true);
        g.pose().popPose();
    }

    // ─── Panneaux de droite ────────────────────────────────────────────

    private void renderListingDetail(GuiGraphics g, Font font, int mx, int my,
                                     int x, int y, int w, int h, float t) {
        Kit.darkPlate(g, x, y, w, h, 0.20F);
        int pad = 10, inner = w - pad * 2, cx = x + w / 2;
        // The item showcase height is 30% of the panel, clamped to 36..92.
        int zone = Mth.clamp(Math.round(h * 0.30F), 36, 92);

        AuctionSyncPacket.Entry e = selectedListing < 0 ? null : entryById(selectedListing);
        if (e == null) {
            placeholder(g, font, x, y, w, zone,
                    "Choisis une annonce", "pour voir sa fiche et l'acheter");
            return;
        }

        // Le bouton d'action est ancré en bas ; le contenu s'arrête au-dessus.
        int bh = 20;
        // The action button is pinned 10 px above the bottom, and content must end 4 px above it
        // (limit).
        int byy = y + h - pad - bh;
        int limit = byy - 4;

        // Cadre bas : plaque de prix réduite.
        boolean compact = h < 210;
        ItemStack stack = stackFor(e);
        int ty = bigItem(g, font, stack, displayName(e), x, y, w, zone,
                h < 190 ? 1 : 2, t);

        // Le vendeur seulement s'il reste la place pour le prix.
        if (ty + 10 + (compact ? 18 : 34) <= limit) {
            String seller = "Vendu par " + e.sellerName()
                    + (e.amount() > 1 ? "  ·  lot de " + e.amount() : "");
            ty = centered(g, font, seller, cx, ty, inner, 0.8F, 0xFFA0A8B8) + 3;
        }
        // A 2 px tolerance lets the plate touch the button's margin; otherwise it is left out.
        if (ty + (compact ? 18 : 34) <= limit + 2) {
            ty = pricePlate(g, font, x + pad, ty, inner, e.price(), compact) + 6;
        }

        // Ownership decides the button: the owner can only withdraw the listing, and others see
        // the balance lines and a buy button.
        boolean mine = e.sellerUuid().equals(localUuid());
        long pocket = PocketHudState.getAmount();
        if (!mine) {
            ty = infoLine(g, font, "Ta poche", fmt(pocket), CREAM, x + pad, ty, inner, limit);
            // Can go negative. Example: a pocket of 500 and a price of 750 show -250 in COL_BAD,
            // and the button below becomes disabled.
            long after = pocket - e.price();
            ty = infoLine(g, font, "Après achat", fmt(after),
                    after >= 0 ? COL_OK : COL_BAD, x + pad, ty, inner, limit);
        }

        // Comparaison avec les autres offres du même objet.
        List<AuctionSyncPacket.Entry> market = marketFor(e.itemId());
        // The market list includes this listing, so the comparison appears only when at least one
        // other offer exists, and the lowest price may be this one.
        if (market.size() > 1) {
            ty = infoLine(g, font, "Le moins cher", fmt(market.get(0).price()),
                    GOLD_PRICE, x + pad, ty, inner, limit);
            // Last line, so its returned y is not needed. infoLine still skips it when it would
            // cross limit.
            infoLine(g, font, "Annonces pour cet objet", String.valueOf(market.size()),
                    CREAM, x + pad, ty, inner, limit);
        }

        g.flush();
        if (mine) {
            button(g, font, mx, my, x + pad, byy, inner, bh, "Retirer de la vente", 2,
                    () -> {
                        // The selection is cleared right after sending; render also drops any id
                        // that has vanished from the cache.
                        PacketDistributor.sendToServer(new AuctionCancelPacket(e.id()));
                        selectedListing = -1;
                    });
        } else if (pocket < e.price()) {
            disabledButton(g, font, x + pad, byy, inner, bh, "Pas assez d'argent");
        } else {
            button(g, font, mx, my, x + pad, byy, inner, bh, "Acheter", 1,
                    () -> {
                        PacketDistributor.sendToServer(new AuctionBuyPacket(e.id()));
                        selectedListing = -1;
                    });
        }
    }

    private void renderSellForm(GuiGraphics g, Font font, int mx, int my,
                                int x, int y, int w, int h, float t) {
        Kit.darkPlate(g, x, y, w, h, 0.20F);
        int pad = 10, inner = w - pad * 2;

        // Without a chosen item only the placeholder is drawn, so no field or button is clickable.
        if (selectedStack.isEmpty()) {
            placeholder(g, font, x, y, w, Mth.clamp(Math.round(h * 0.30F), 36, 92),
                    "Choisis un objet", "parmi les cartes de ton inventaire");
            return;
        }

        int bh = 20;
        int byy = y + h - pad - bh;
        // Panels under 200 px use one-line names and put quantity and price side by side.
        boolean tight = h < 200;

        int zone = Mth.clamp(Math.round(h * 0.22F), 30, 80);
        int ty = bigItem(g, font, selectedStack, selectedStack.getHoverName().getString(),
                x, y, w, zone, tight ? 1 : 2, t);
        ty += 2;

        // At least 1, matching the clamp confirmSell applies to the typed quantity.
        int max = Math.max(1, selectedStack.getCount());

        // Peu de hauteur : quantité et prix côte à côte.
        if (tight) {
            // Quantity gets 40% and price 60% of the row minus a 6 px gap. Example: inner 200
            // gives qw = round(77.6) = 78 and a price field of 116.
            int qw = Math.round((inner - 6) * 0.40F);
            int pxw = inner - 6 - qw;
            int pxx = x + pad + qw + 6;
            label(g, font, "QTÉ (max " + max + ")", x + pad, ty);
            label(g, font, "PRIX DU LOT", pxx, ty);
            ty += 9;
            field(g, font, x + pad, ty, qw, 16, quantityInput, "1",
                    focus == Field.QTY, false);
            // Each field registers its own click zone; mouseClicked clears focus first, then the
            // action sets it.
            hits.add(new Hit(x + pad, ty, qw, 16, () -> focus = Field.QTY));
            field(g, font, pxx, ty, pxw, 16, priceInput, "Prix…",
                    focus == Field.PRICE, true);
            hits.add(new Hit(pxx, ty, pxw, 16, () -> focus = Field.PRICE));
            ty += 24;
        } else {
            label(g, font, "QUANTITÉ  (max " + max + ")", x + pad, ty);
            ty += 9;
            field(g, font, x + pad, ty, inner, 16, quantityInput, "1",
                    focus == Field.QTY, false);
            hits.add(new Hit(x + pad, ty, inner, 16, () -> focus = Field.QTY));
            ty += 22;
            label(g, font, "PRIX DU LOT", x + pad, ty);
            ty += 9;
            field(g, font, x + pad, ty, inner, 16, priceInput, "Prix…",
                    focus == Field.PRICE, true);
            hits.add(new Hit(x + pad, ty, inner, 16, () -> focus = Field.PRICE));
            ty += 24;
        }

        // Comparaison : les prix déjà affichés, pour calibrer le sien.
        if (ty + 30 <= byy) {
            KitPage.heading(g, font, "DÉJÀ EN VENTE", x + pad + 4, ty + 7, inner - 8);
            ty += 18;
            // The registry key string is compared with listing ids by exact match in marketFor.
            String itemId = BuiltInRegistries.ITEM.getKey(selectedStack.getItem()).toString();
            List<AuctionSyncPacket.Entry> market = marketFor(itemId);
            if (market.isEmpty()) {
                centered(g, font, "Personne ne vend cet objet", x + w / 2, ty, inner, 0.8F, 0xFFA0A8B8);
            } else {
                for (AuctionSyncPacket.Entry e : market) {
                    // Rows stop once the next one would come within 14 px of the buttons, so long
                    // markets are cut rather than overlapping.
                    if (ty > byy - 14) break;
                    String p = fmt(e.price());
                    coin(g, x + pad, ty, 8);
                    g.drawString(font, p, x + pad + 11, ty, GOLD_PRICE, false);
                    String seller = font.plainSubstrByWidth(e.sellerName()
                            + (e.amount() > 1 ? " ×" + e.amount() : ""), inner - font.width(p) - 20);
                    g.drawString(font, seller, x + w - pad - font.width(seller), ty,
                            0xFFA0A8B8, false);
                    ty += 11;
                }
            }
        }

        g.flush();
        // Cancel takes the left half. The confirm button takes the rest, so an odd width gives it
        // the extra pixel.
        int half = (inner - 6) / 2;
        button(g, font, mx, my, x + pad, byy, half, bh, "Annuler", 0,
                () -> { selectedSlot = -1; selectedStack = ItemStack.EMPTY; });
        int bx = x + pad + half + 6;
        int bw = inner - half - 6;
        // Re-parsed every frame. An empty, zero or unparsable price gives a non-positive value and
        // a disabled confirm button with no click zone.
        long price = parsePrice();
        if (price > 0) {
            button(g, font, mx, my, bx, byy, bw, bh, "Mettre en vente", 1, this::confirmSell);
        } else {
            disabledButton(g, font, bx, byy, bw, bh, "Mettre en vente");
        }
    }

    /** Panneau sans sélection : socle vide, titre et explication. */
    private void placeholder(GuiGraphics g, Font font, int x, int y, int w, int zone,
                             String title, String sub) {
        int cx = x + w / 2;
        int floor = y + 8 + zone;
        // The socle radius is the smaller of 30% of the width and 75% of the zone, the same rule
        // bigItem uses, so both panels line up.
        int r = Math.min(Math.round(w * 0.30F), Math.round(zone * 0.75F));
        g.flush();
        KitPage.socle(g, cx, floor, r);
        PageStyle.diamond(g, cx, floor - Math.round(zone * 0.4F), 4, KGOLD_DIM);
        // Text starts just below the socle, offset by 0.373 of its radius plus 8 px.
        int ty = floor + Math.round(r * 0.373F) + 8;
        ty = centered(g, font, title, cx, ty, w - 20, 1F, CREAM) + 2;
        // Wrapped at width / 0.8 because lines are drawn at 0.8 scale. Translating by -width × 0.4
        // centres them, since 0.4 is half of 0.8.
        for (FormattedCharSequence line : font.split(Component.literal(sub), Math.round((w - 20) / 0.8F))) {
            g.pose().pushPose();
            g.pose().translate(cx - font.width(line) * 0.4F, ty, 0);
            g.pose().scale(0.8F, 0.8F, 1F);
            g.drawString(font, line, 0, 0, 0xFFA0A8B8, false);
            g.pose().popPose();
            ty += 9;
        }
    }

    /** L'objet animé sur son socle, puis son nom ; renvoie le y suivant. */
    private int bigItem(GuiGraphics g, Font font, ItemStack stack, String name,
                        int x, int y, int w, int zone, int maxLines, float t) {
        int cx = x + w / 2;
        int floor = y + 8 + zone;
        int r = Math.min(Math.round(w * 0.30F), Math.round(zone * 0.75F));
        // Le socle d'abord, l'objet par-dessus.
        g.flush();
        KitPage.socle(g, cx, floor, r);
        float size = zone * 0.75F;
        // The item floats about 45% of its size above the socle floor, bobbing ±1.2 px on sin(2t)
        // while its angle grows with t.
        float cy = floor - size * 0.45F + (float) Math.sin(t * 2F) * 1.2F;
        KitCards.item3d(g, stack, cx, cy, size, t * 40F);
        int s = Math.round(size);
        // A square tooltip zone around the showcase item, not tied to the grid, so it works even
        // when the grid is scrolled.
        tips.add(new Tip(cx - s / 2, Math.round(cy) - s / 2, s, s, stack, false));

        int ty = floor + Math.round(r * 0.373F) + 5;
        // Au plus maxLines lignes, la dernière tronquée avec « … ».
        List<FormattedCharSequence> lines = font.split(Component.literal(name), w - 20);
        // Lines beyond maxLines are dropped. The last kept line is rebuilt as plain text and cut
        // to fit with "…", which discards any styling.
        if (lines.size() > maxLines) {
            lines = new ArrayList<>(lines.subList(0, maxLines));
            // On garde le morceau de la DERNIÈRE ligne, pas de la première.
            StringBuilder sb = new StringBuilder();
            // Visiting the sequence collects its code points in order, turning the formatted line
            // back into a string.
            lines.get(maxLines - 1).accept((i, st, cp) -> { sb.appendCodePoint(cp); return true; });
            lines.set(maxLines - 1, Component.literal(
                    font.plainSubstrByWidth(sb.toString(), w - 20 - font.width("…")) + "…")
                    .getVisualOrderText());
        }
        for (int i = 0; i < lines.size(); i++) {
            g.pose().pushPose();
            // Raised to z 300 so the name is drawn in front of the 3D item and the socle.
            g.pose().translate(0, 0, 300);
            g.drawString(font, lines.get(i), cx - font.width(lines.get(i)) / 2, ty,
                    0xFFFFD98A, true);
            g.pose().popPose();
            ty += 10;
        }
        // Returns the y 2 px below the last name line, which the caller uses as its layout cursor.
        return ty + 2;
    }

    /** Le prix dans une plaque, réduite en mode compact. */
    private int pricePlate(GuiGraphics g, Font font, int x, int y, int w, long price, boolean compact) {
        String p = fmt(price);
        // Compact plate: label on the left and a 10 px coin plus the price on the right, 18 px
        // tall.
        if (compact) {
            int h = 18;
            Kit.darkPlate(g, x, y, w, h, 0.12F);
            PageStyle.small(g, font, "PRIX", x + 7, y + 6, 0xFFA0A8B8);
            int tx = x + w - 7 - font.width(p);
            coin(g, tx - 12, y + 4, 10);
            g.drawString(font, p, tx, y + 5, GOLD_PRICE, true);
            return y + h;
        }
        int h = 34;
        Kit.darkPlate(g, x, y, w, h, 0.12F);
        PageStyle.smallCentered(g, font, "PRIX", x + w / 2, y + 5, 0xFFA0A8B8);
        // The large plate scales the price up to 1.5×, less if it would not fit w - 34. The coin
        // is placed left of the centred text, and cx is shifted 7 px right to balance it.
        float ps = Math.min(1.5F, (w - 34) / (float) Math.max(1, font.width(p)));
        int tw = Math.round(font.width(p) * ps);
        int cx = x + w / 2 + 7;
        coin(g, cx - tw / 2 - 15, y + 15, 12);
        PageStyle.scaledCentered(g, font, p, cx, y + 15 + Math.round((12 - 8 * ps) / 2F),
                ps, GOLD_PRICE, true);
        return y + h;
    }

    /**
     * Libellé à gauche (réduit ou tronqué au besoin), valeur à droite, filet
     * dessous. Rien n'est dessiné si la ligne dépasse {@code limit}.
     */
    private static int infoLine(GuiGraphics g, Font font, String k, String v, int vCol,
                                int x, int y, int inner, int limit) {
        // Returns y unchanged when the line would cross limit. Every later line is checked against
        // the same limit, so once one is skipped, the rest are skipped too.
        if (y + 11 > limit) return y;
        int vw = font.width(v);
        int room = inner - vw - 6;
        // The label shrinks to leave room for the value plus 6 px. Below 0.75 scale it stays at
        // 0.75 and is truncated instead, to room / 0.75 unscaled pixels.
        float ls = Math.min(1F, room / (float) Math.max(1, font.width(k)));
        String kk = k;
        if (ls < 0.75F) {
            ls = 0.75F;
            kk = font.plainSubstrByWidth(k, Math.round(room / ls));
        }
        g.pose().pushPose();
        g.pose().translate(x, y + (8F - 8F * ls) / 2F, 0);
        g.pose().scale(ls, ls, 1F);
        g.drawString(font, kk, 0, 0, 0xFFA0A8B8, false);
        g.pose().popPose();
        g.drawString(font, v, x + inner - vw, y, vCol, false);
        // A 1 px rule under each line; the returned y leaves 3 px below it.
        g.fill(x, y + 10, x + inner, y + 11, 0x26E2B062);
        return y + 14;
    }

    /**
     * Form captions are drawn at 0.8 scale, so they take about 9 px of height, which matches the y
     * steps in renderSellForm.
     */
    private static void label(GuiGraphics g, Font font, String s, int x, int y) {
        g.pose().pushPose();
        g.pose().translate(x, y, 0);
        g.pose().scale(0.8F, 0.8F, 1F);
        g.drawString(font, s, 0, 0, KGOLD, false);
        g.pose().popPose();
    }

    private void field(GuiGraphics g, Font font, int x, int y, int w, int h,
                       String value, String placeholder, boolean focused, boolean money) {
        g.flush();
        // Focus switches the nine-slice; in money fields the text starts after a 10 px coin.
        Kit.nine(g, focused ? Kit.SLOT_SEL : Kit.SLOT_DEEP, x, y, w, h, 0.18F);
        int tx = x + 5;
        if (money) {
            coin(g, x + 4, y + (h - 10) / 2, 10);
            tx = x + 17;
        }
        boolean empty = value.isEmpty();
        // The placeholder appears only when the field is empty and unfocused. A focused empty
        // field shows just the caret, and an empty value stays MUTED either way.
        g.drawString(font, empty && !focused ? placeholder : value, tx, y + (h - 8) / 2,
                empty ? MUTED : CREAM, false);
        if (focused && (System.currentTimeMillis() / 500) % 2 == 0) {
            // The caret follows the full value width; there is no truncation, unlike the search
            // field.
            int caretX = tx + font.width(value) + 1;
            g.fill(caretX, y + 3, caretX + 1, y + h - 3, CREAM);
        }
    }

    private void button(GuiGraphics g, Font font, int mx, int my, int x, int y, int w, int h,
                        String label, int style, Runnable action) {
        KitGui.button(g, font, x, y, w, h, label, style, over(mx, my, x, y, w, h), false);
        // Registers the click zone for the full button rectangle.
        hits.add(new Hit(x, y, w, h, action));
    }

    /** Bouton grisé, sans zone de clic. */
    private static void disabledButton(GuiGraphics g, Font font, int x, int y, int w, int h, String label) {
        // No click zone is added, so a press on a disabled button falls through to the grid check
        // in mouseClicked and is otherwise not consumed.
        Kit.nine(g, Kit.BTN_DISABLED, x, y, w, h, h / (float) Kit.BTN_DISABLED.h());
        float s = Math.min(1F, (w - 16) / (float) Math.max(1, font.width(label)));
        g.pose().pushPose();
        g.pose().translate(x + (w - font.width(label) * s) / 2F, y + (h - 8 * s) / 2F, 0);
        g.pose().scale(s, s, 1F);
        g.drawString(font, label, 0, 0, MUTED, false);
        g.pose().popPose();
    }

    /** Texte centré, réduit ou tronqué au besoin ; renvoie le y de la ligne suivante. */
    private static int centered(GuiGraphics g, Font font, String s, int cx, int y, int maxW, float sc, int col) {
        // Scale is the smaller of the requested scale and the fit scale. Below 0.6 the text stays
        // at 0.6 and is truncated to maxW / 0.6 unscaled pixels.
        float ss = Math.min(sc, maxW / (float) Math.max(1, font.width(s)));
        String shown = s;
        if (ss < 0.6F) {
            ss = 0.6F;
            shown = font.plainSubstrByWidth(s, Math.round(maxW / ss));
        }
        g.pose().pushPose();
        g.pose().translate(cx - font.width(shown) * ss / 2F, y, 300);
        g.pose().scale(ss, ss, 1F);
        g.drawString(font, shown, 0, 0, col, false);
        g.pose().popPose();
        // The next line comes 10 px × scale below, but never less than 8 px, so small text keeps
        // readable spacing.
        return y + Math.round(10 * Math.max(ss, 0.8F));
    }

    /** Aide contextuelle du pied de page. */
    private String helpText() {
        // The seller lock takes precedence over the mode, which matches the toolbar showing no
        // mode switches while locked.
        if (isSellerLocked()) {
            return "Les annonces de " + (sellerLockName == null ? "ce joueur" : sellerLockName)
                    + " à l'hôtel des ventes : choisis un objet pour voir sa fiche";
        }
        return switch (mode) {
            case MY_LISTINGS -> "Tes annonces en cours : choisis-en une pour la retirer de la vente";
            case SELL -> selectedStack.isEmpty()
                    ? "Choisis l'objet à vendre parmi les cartes de ton inventaire"
                    : "Règle la quantité et le prix du lot, puis « Mettre en vente »";
            default -> "Choisis une annonce pour voir sa fiche, puis « Acheter »";
        };
    }

    private void renderFooter(GuiGraphics g, Font font, int x, int y, int w) {
        // Touches utiles selon le champ actif, calées à droite.
        List<String[]> keys = new ArrayList<>();
        // Tab and Enter hints appear only while quantity or price has focus; otherwise the scroll
        // hint appears when the grid overflows.
        if (focus == Field.QTY || focus == Field.PRICE) {
            keys.add(new String[] {"Champ suivant", "TAB"});
            keys.add(new String[] {"Mettre en vente", "ENTRÉE"});
        } else if (contentH > gridH) {
            keys.add(new String[] {"Défiler", "MOLETTE"});
        }
        // The Escape hint mirrors keyPressed: first leave the field, then leave SELL, and
        // otherwise the key is not handled here.
        keys.add(new String[] {
                focus != Field.NONE ? "Quitter le champ" : (mode == Mode.SELL ? "Retour" : "Fermer"),
                "ÉCHAP"});
        int kw = 0;
        for (String[] kk : keys) kw += KeyHint.width(font, kk[0], kk[1]);
        kw += (keys.size() - 1) * 10;
        // Hints are right-aligned by pre-measuring their total width plus a 10 px gap between each
        // pair.
        int kx = x + w - kw;
        g.flush();
        // Each hint advances by the width KeyHint.draw returns plus 10 px.
        for (String[] kk : keys) kx += KeyHint.draw(g, font, kx, y, kk[0], kk[1]) + 10;

        // Le reste de la ligne : l'aide, réduite ou tronquée au besoin.
        String help = helpText();
        // Help text gets the remaining width minus 14 px. It shrinks to 0.6 and is truncated below
        // that, as in centered.
        int avail = w - kw - 14;
        float sc = Math.min(1F, avail / (float) Math.max(1, font.width(help)));
        if (sc < 0.6F) {
            sc = 0.6F;
            help = font.plainSubstrByWidth(help, Math.round(avail / sc));
        }
        g.pose().pushPose();
        g.pose().translate(x, y + 2 + (8F - 8F * sc) / 2F, 0);
        g.pose().scale(sc, sc, 1F);
        g.drawString(font, help, 0, 0, KGOLD_DIM, false);
        g.pose().popPose();
    }

    private static void coin(GuiGraphics g, int x, int y, int size) {
        // Flushes pending batches, then enables blending so the coin texture's transparency
        // composites, and disables it afterwards.
        g.flush();
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        g.blit(COIN_TEX, x, y, size, size, 0, 0, 16, 16, 16, 16);
        RenderSystem.disableBlend();
    }

    private static boolean over(double mx, double my, int x, int y, int w, int h) {
        // Half-open rectangle: the left and top edges count and the right and bottom edges do not,
        // so adjacent zones never both match.
        return mx >= x && mx < x + w && my >= y && my < y + h;
    }

    // ════════════════════════════════════════════════════════════════════
    //  COMPORTEMENT
    // ════════════════════════════════════════════════════════════════════

    private long parsePrice() {
        try {
            // Trimmed input only. Anything unparsable, including an empty string, gives -1.
            // charTyped allows at most 12 digits, which keeps the value within long range.
            return Long.parseLong(priceInput.trim());
        } catch (NumberFormatException e) {
            return -1L;
        }
    }

    private void confirmSell() {
        long price = parsePrice();
        // Does nothing without a positive price and a chosen slot, so Enter on an incomplete form
        // is ignored.
        if (price > 0 && selectedSlot >= 0) {
            int quantity;
            try {
                quantity = Integer.parseInt(quantityInput.trim());
            } catch (NumberFormatException e) {
                quantity = 1;
            }
            // Clamped to 1..stack count. Example: a 16-stack with "40" sends 16, and "" or "0"
            // sends 1.
            quantity = Math.max(1, Math.min(quantity, Math.max(1, selectedStack.getCount())));
            // Sends the slot index captured at click time, then returns to browsing with the form
            // cleared.
            PacketDistributor.sendToServer(new AuctionSellPacket(selectedSlot, quantity, price));
            mode = Mode.BROWSE;
            selectedSlot = -1;
            selectedStack = ItemStack.EMPTY;
            focus = Field.NONE;
        }
    }

    public boolean mouseClicked(double mx, double my) {
        // Any click first removes text focus; a widget action may set it again.
        focus = Field.NONE;
        // Toolbar, field and button zones are checked before cards, so they win over any card
        // beneath them.
        for (Hit h : hits) {
            if (over(mx, my, h.x(), h.y(), h.w(), h.h())) {
                FoxSounds.play("ui.dialogue_choice");
                h.action().run();
                return true;
            }
        }
        // Card zones count only inside the viewport, so a card scrolled under the grid edge cannot
        // be clicked.
        if (over(mx, my, gridX, gridY, gridW, gridH)) {
            for (Hit h : cardHits) {
                if (over(mx, my, h.x(), h.y(), h.w(), h.h())) {
                    FoxSounds.play("ui.dialogue_choice");
                    h.action().run();
                    return true;
                }
            }
            // A press on empty grid space is still consumed, without a sound.
            return true;
        }
        return false;
    }

    public boolean mouseScrolled(double mx, double my, double delta) {
        // The scroll zone includes the scrollbar strip to the right of the grid.
        if (!over(mx, my, gridX, gridY, gridW + BAR_W + 4, gridH)) return false;
        // 24 px per wheel unit, where a positive delta scrolls up. Clamped to 0..contentH - gridH,
        // so a grid that fits never scrolls.
        scroll = Math.max(0, Math.min(scroll - (int) (delta * 24), Math.max(0, contentH - gridH)));
        return true;
    }

    public boolean charTyped(char c) {
        switch (focus) {
            case SEARCH -> {
                // The search field takes up to 24 characters: letters, digits, space, hyphen and
                // apostrophe. Other characters are swallowed while it has focus.
                if (searchQuery.length() < 24
                        && (Character.isLetterOrDigit(c) || c == ' ' || c == '-' || c == '\'')) {
                    searchQuery += c;
                    scroll = 0;
                }
                return true;
            }
            case QTY -> {
                // At most 6 digits for quantity and 12 for price. Both stay within int and long
                // range for confirmSell and parsePrice.
                if (Character.isDigit(c) && quantityInput.length() < 6) quantityInput += c;
                return true;
            }
            case PRICE -> {
                if (Character.isDigit(c) && priceInput.length() < 12) priceInput += c;
                return true;
            }
            default -> { return false; }
        }
    }

    public boolean keyPressed(int keyCode) {
        // Backspace removes one character from the focused field; with no focus it is not
        // consumed.
        if (keyCode == GLFW.GLFW_KEY_BACKSPACE) {
            switch (focus) {
                case SEARCH -> {
                    if (!searchQuery.isEmpty()) {
                        searchQuery = searchQuery.substring(0, searchQuery.length() - 1);
                        scroll = 0;
                    }
                }
                case QTY -> {
                    if (!quantityInput.isEmpty())
                        quantityInput = quantityInput.substring(0, quantityInput.length() - 1);
                }
                case PRICE -> {
                    if (!priceInput.isEmpty())
                        priceInput = priceInput.substring(0, priceInput.length() - 1);
                }
                default -> { return false; }
            }
            return true;
        }

        // Tab cycles only between quantity and price; from search it falls through.
        if (keyCode == GLFW.GLFW_KEY_TAB && (focus == Field.QTY || focus == Field.PRICE)) {
            focus = focus == Field.QTY ? Field.PRICE : Field.QTY;
            return true;
        }
        if (keyCode == GLFW.GLFW_KEY_ENTER) {
            if (focus == Field.QTY || focus == Field.PRICE) {
                // Enter in a sell field tries to confirm and is consumed even when confirmSell
                // declines.
                confirmSell();
                return true;
            }
            if (focus == Field.SEARCH) {
                focus = Field.NONE;
                return true;
            }
        }
        if (keyCode == GLFW.GLFW_KEY_ESCAPE) {
            // Escape is handled in layers: first leave the field, then leave SELL, and otherwise
            // it is left to the caller.
            if (focus != Field.NONE) {
                focus = Field.NONE;
                return true;
            }
            if (mode == Mode.SELL) {
                mode = Mode.BROWSE;
                selectedSlot = -1;
                selectedStack = ItemStack.EMPTY;
                return true;
            }
            return false;
        }
        // Every other key is reported handled while a field has focus.
        return focus != Field.NONE;
    }

    public void renderTooltip(GuiGraphics g, Font font, int mx, int my) {
        renderTooltip(g, font, mx, my, mx, my);
    }

    /** Zones are tested at (mx, my) in canvas units; the tooltip is drawn at (realMx, realMy). */
    public void renderTooltip(GuiGraphics g, Font font, int mx, int my, int realMx, int realMy) {
        // The first zone containing the pointer wins. Grid zones also need the pointer inside the
        // viewport, and at most one tooltip is drawn.
        for (Tip t : tips) {
            if (!over(mx, my, t.x(), t.y(), t.w(), t.h())) continue;
            if (t.inGrid() && !over(mx, my, gridX, gridY, gridW, gridH)) continue;
            g.renderTooltip(font, t.stack(), realMx, realMy);
            return;
        }
    }
}
