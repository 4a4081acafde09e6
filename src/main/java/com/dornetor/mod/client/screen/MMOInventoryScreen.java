/*
 * Replaces the survival and creative inventory screens with a tabbed client screen over the
 * player's own inventory menu. computeLayout derives every coordinate in the reference space of a
 * UICanvas scaled to the window, repositionSlots writes those coordinates into the menu's slots,
 * and removed() restores the saved originals. In immersive mode the Inventory and Cubees tabs are
 * captured into ImmersivePanels and composited, and mouse input is remapped through the same
 * panels before conversion to reference units. Static entry points open the screen on a chosen
 * tab. A shared foreign instance serves only the tab bar over another screen, and a framed
 * instance lends its layout to a host screen.
 */
package com.dornetor.mod.client.screen;

import com.dornetor.mod.client.FoxSounds;
import com.dornetor.mod.client.KeyBindings;
import com.dornetor.mod.client.hud.HudStyle;
import com.dornetor.mod.client.hud.PocketHudState;
import com.dornetor.mod.client.kit.Kit;
import com.dornetor.mod.client.kit.KitPage;
import com.dornetor.mod.client.rarity.ItemRarity;
import com.dornetor.mod.client.screen.tab.AdminTabRenderer;
import com.dornetor.mod.client.screen.tab.CatalogTabRenderer;
import com.dornetor.mod.client.screen.tab.CubeesTabRenderer;
import com.dornetor.mod.client.screen.tab.JobsTabRenderer;
import com.dornetor.mod.client.screen.tab.MapTabRenderer;
import com.dornetor.mod.client.screen.tab.MountsTabRenderer;
import com.dornetor.mod.client.screen.tab.QuestsTabRenderer;
import com.dornetor.mod.client.screen.tab.SkillTreeTabRenderer;
import com.dornetor.mod.client.screen.tab.SpellsTabRenderer;
import com.dornetor.mod.client.screen.ui.UICanvas;
import com.dornetor.mod.client.screen.ui.node.FlexNode;
import com.dornetor.mod.client.screen.ui.node.Node;
import com.dornetor.mod.client.screen.ui.node.TabNode;
import com.dornetor.mod.client.screen.widget.CustomButton;
import com.dornetor.mod.client.screen.widget.KeyHint;
import com.dornetor.mod.client.screen.widget.PageStyle;
import com.dornetor.mod.client.screen.widget.WynxusStyle;
import com.dornetor.mod.client.survie.PuffishBridge;
import com.dornetor.mod.entity.CubeeEntity;
import com.dornetor.mod.gear.Gear;
import com.dornetor.mod.gear.GearCombat;
import com.dornetor.mod.gear.GearScore;
import com.dornetor.mod.gear.GearStats;
import com.dornetor.mod.gear.GearTable;
import com.dornetor.mod.gear.PlayerClass;
import com.dornetor.mod.inventory.FoxInventoryMenu;
import com.dornetor.mod.mixin.SlotAccessor;
import com.dornetor.mod.network.EquipmentStatsPacket;
import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.datafixers.util.Pair;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.IntFunction;

import net.minecraft.client.CameraType;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.gui.screens.inventory.CreativeModeInventoryScreen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;
import net.neoforged.neoforge.client.event.ScreenEvent;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Client-only screen. It uses the player's inventoryMenu rather than a server-opened container,
 * and it moves that menu's slots for its own layout, so every path that leaves the screen has to
 * go through removed() to put them back.
 */
@OnlyIn(Dist.CLIENT)
public class MMOInventoryScreen extends AbstractContainerScreen<InventoryMenu> {

    // =========================================================================
    // LAYOUT : [ ÉQUIPEMENT ][ CENTRE ][ INVENTAIRE + CRAFT ]
    // =========================================================================

    private static final int MARGIN_H  = 0;
    /**
     * Horizontal gap in reference units between the equipment column, the centre zone and the
     * inventory column. The hotbar strip, the stat cards and the 3D panel edges reuse it, so
     * changing it shifts all of them together.
     */
    private static final int GAP       = 8;
    // Géométrie des slots : recalculée dans computeLayout()
    private int SLOT;
    /**
     * computeLayout sets this to (18 - 16) / 2 = 1, so a 16 px item sits one unit inside its
     * 18-unit frame; every frame and hover rectangle subtracts it from the slot origin.
     */
    private int SLOT_M;      // marge décor autour d'un slot 16px
    private int SLOT_GAP;    // écart net entre slots adjacents
    /**
     * With SLOT = 18 and SLOT_GAP = 1 this is 19, the distance between the origins of neighbouring
     * cells in every grid, column and hotbar row.
     */
    private int SLOT_STEP;   // pas de placement
    private static final int INV_COLS  = 8;
    /**
     * Number of main inventory slots, menu indices 9 to 35, which repositionSlots places in the
     * first grid cells.
     */
    private static final int REAL_COUNT    = 27;
    private static final int TOTAL_COUNT   = 40;  // 27 base + 13 slots biome
    /**
     * Five rows of eight columns give 40 cells, exactly the 27 base slots plus the 13 biome slots,
     * which gridSlotX and gridSlotY fill in order.
     */
    private static final int DISPLAY_ROWS  = 5;   // 4 rangées inventaire + 1 rangée bonus biome
    private int INV_GRID_W;
    private int DISPLAY_GRID_H;

    // Sacs à dos extensibles : 2 sacs × 3 rangées dans l'UI.
    private static final int BAG_COUNT          = 2;
    /**
     * Each bag owns 3 × 8 = 24 cells, which matches the 24 menu slots per bag that repositionSlots
     * places from index 68 onward.
     */
    private static final int BAG_EXT_ROWS_PER_BAG = 3;                           // 3 rangées UI par sac
    private static final int BAG_SECTION_ROWS  = BAG_COUNT * BAG_EXT_ROWS_PER_BAG; // 6
    /**
     * The gap accumulates per bag through bagSectionGap, so bag 0 is pushed down 5 units and bag 1
     * is pushed down 10.
     */
    private static final int BAG_SECTION_GAP   = 5;                              // px séparation par sac
    private int HOTBAR_SLOT_STEP;
    private static final int HOTBAR_VISIBLE_COUNT = 9;
    private int HOTBAR_W;
    private static final int WEAPON_GROUP_GAP  = 8;
    private int WEAPON_GROUP_W;
    /**
     * computeLayout makes this 18 + 8 + 170 + 8 = 204 units, with HOTBAR_W = 9 × 18 + 8 × 1 = 170.
     * That total width is what gets centred on the real screen.
     */
    private int TOTAL_HOTBAR_GROUP_W;

    /**
     * With INV_GRID_W = 8 × 18 + 7 × 1 = 151, this becomes 167. Adding RIGHT_PANEL_EXTRA_W gives
     * 181 for both side columns.
     */
    private int RIGHT_PANEL_W;
    private int SIDE_PANEL_W;
    private static final int TITLE_H          = 22;                 // bandeau de colonne (texte + filet)
    private static final int RIGHT_PANEL_EXTRA_W = 14;
    /**
     * Zero keeps the right panel top level with the left panel top.
     */
    private static final int RIGHT_PANEL_Y_RAISE = 0;
    private static final int EQ_MAX_ROWS  = 5;
    private static final int SIDE_TOP_GAP     = 10;                 // espace titre → premier slot
    private static final int SIDE_TOP_MARGIN  = 2;                  // marge haute des panneaux
    private static final int SIDE_BOTTOM_PAD  = 14;
    private int EQ_CONTENT_H;
    /**
     * Eleven rows: the five display rows plus six bag rows.
     */
    private static final int RIGHT_GRID_ROWS  = DISPLAY_ROWS + BAG_SECTION_ROWS;   // rangées totales (inv + extension)
    /**
     * computeLayout gives 11 × 18 + 10 + 10 + 2 × 19 + 5 = 261. The 2 × 19 + 5 term is the same
     * space invStartY reserves above the grid for crafting.
     */
    private int RIGHT_GRID_H;
    private int RIGHT_PANEL_H;
    /**
     * Padding above and below the hotbar row. HOTBAR_BOX_H = 2 × 3 + 18 = 24 is the height removed
     * from the panel height.
     */
    private int HOTBAR_TOP_PAD;
    private int HOTBAR_BOX_H;
    private static final int EQ_COL_GAP = 14;
    private static final int BG = -586741488;
    private static final int PANEL_BOR = -1604561074;
    private static final int ACCENT = -429290;
    private static final int ACCENT_DIM = -1996917994;
    private static final int SLOT_BG = -1441129176;
    private static final int LOCKED_SLOT_BG = 1712328980;
    private static final int WHITE = -1;
    private static final int GRAY = -6248264;
    private static final int XP_COL = -12010632;
    private static final int GOLD_COL = -10496;

    // Largeur de la colonne gauche : cosmétique + équipable + libellé
    private int computeLeftColW() {
        Font font = Minecraft.getInstance().font;
        int maxLabelW = 0;
        for (String l : LEFT_LABELS) {
            maxLabelW = Math.max(maxLabelW, Math.round(font.width(l) * EQ_LABEL_SCALE));
        }
        // The left column holds a cosmetic slot, a one-unit gap, the equip slot, a six-unit spacer
        // and the widest label at 0.75 scale, which is the same scale drawEqLabel draws at.
        // CS_SIZE and SLOT_GAP must already be set, which computeLayout does before calling this.
        return CS_SIZE + SLOT_GAP + CS_SIZE + 6 + maxLabelW;
    }

    /**
     * Same measurement for the right column, which has only one slot per row before its label.
     */
    private int computeRightColW() {
        Font font = Minecraft.getInstance().font;
        int maxLabelW = 0;
        for (String l : RIGHT_LABELS) {
            maxLabelW = Math.max(maxLabelW, Math.round(font.width(l) * EQ_LABEL_SCALE));
        }
        return CS_SIZE + 6 + maxLabelW;
    }

    /**
     * Total width of both columns and the gap between them; computeLayout uses it to centre the
     * group inside the left panel.
     */
    private int computeEqGroupW() {
        return computeLeftColW() + EQ_COL_GAP + computeRightColW();
    }

    /**
     * Nine-slice texture used only by renderPlaceholderTab, with the 500-unit source size and the
     * 32-unit border passed alongside it.
     */
    private static final ResourceLocation PANEL_TEX = ResourceLocation.fromNamespaceAndPath("foxdeathmod",
            "textures/gui/panel_bg.png");
    private static final int PANEL_TEX_SIZE = 500;
    private static final int PANEL_TEX_BORDER = 32;
    /**
     * Tab bar height in unscaled nav units. navH is this value multiplied by the canvas scale, in
     * real GUI pixels.
     */
    private static final int BASE_NAV_H = 36;
    private int navH = BASE_NAV_H;
    private static final int TAB_GAP = 2;

    /**
     * Declaration order is both the tab bar order and the order cycleTab steps through. iconW and
     * iconH go to TabNode.icon, and the label is shown on the tab and in the placeholder page.
     * SPELLS has no icon because visibleTabs always removes it.
     */
    private enum Tab {
        INVENTORY("Inventaire", "ico_inventaire", 64, 61),
        CUBEES   ("Cubees",    "ico_cubees",     63, 64),
        MOUNTS   ("Montures",  "ico_montures",   64, 55),
        SPELLS   ("Grimoire", null, 0, 0),
        QUESTS   ("Quêtes",    "ico_quetes",    64, 54),
        JOBS     ("Métiers",   "ico_metiers",   64, 40),
        TALENTS  ("Talents",   "ico_talents",   64, 59),
        MAP      ("Maps",      "ico_carte",     64, 56),
        CATALOG ("Créatif",   "ico_creatif",   61, 64),
        ADMIN   ("Admin",     "ico_admin",     64, 64);

        final String icon;
        final int iconW, iconH;
        final String label;
        Tab(String label, String icon, int iconW, int iconH) {
            this.label = label; this.icon = icon; this.iconW = iconW; this.iconH = iconH;
        }
    }

    /**
     * The static openers assign this before setScreen, so the first init already positions or
     * hides the slots for the chosen tab.
     */
    private Tab activeTab = Tab.INVENTORY;

    // Le grimoire n'a pas d'onglet visible ; Créatif et Admin dépendent du joueur.
    private static List<Tab> visibleTabs() {
        // Rebuilt on every call from the current player, so Créatif and Admin appear or vanish as
        // creative mode or permission level 2 changes. With no player, both are removed.
        List<Tab> out = new ArrayList<>(List.of(Tab.values()));
        out.remove(Tab.SPELLS);
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || !mc.player.isCreative()) out.remove(Tab.CATALOG);
        if (mc.player == null || !mc.player.hasPermissions(2)) out.remove(Tab.ADMIN);
        return out;
    }

    /**
     * Only these two tabs keep the menu slots on screen; every other tab sends them to -10000.
     */
    private boolean showsInventory() { return activeTab == Tab.INVENTORY || activeTab == Tab.CATALOG; }

    /**
     * One renderer per screen instance. Every static opener constructs a new screen, so each
     * opening starts with fresh renderer objects.
     */
    private final SpellsTabRenderer spellsTab = new SpellsTabRenderer();
    private final MapTabRenderer mapTab = new MapTabRenderer();
    private final CubeesTabRenderer cubeesTab = new CubeesTabRenderer();
    private final QuestsTabRenderer questsTab = new QuestsTabRenderer();
    private final SkillTreeTabRenderer talentsTab = new SkillTreeTabRenderer();
    private final MountsTabRenderer mountsTab = new MountsTabRenderer();
    private final JobsTabRenderer jobsTab = new JobsTabRenderer();
    private final CatalogTabRenderer catalogTab = new CatalogTabRenderer();
    private final AdminTabRenderer adminTab = new AdminTabRenderer();

    // Slots toujours masqués (aucun pour l'instant)
    private static final Set<Integer> HIDDEN = Set.of();

    /**
     * Captured only on the first init. init runs again on every resize, after the slots have
     * already been moved, and saving then would record the moved positions instead of the
     * originals.
     */
    private int[] savedX, savedY;

    // La page est dessinée dans un espace de référence (voir {@link UICanvas}),
    // puis mise à l'échelle ; souris et clics sont remappés à l'inverse.
    private final UICanvas canvas = new UICanvas(590, 332, 4.0F);
    // souris réelle (onglets multi-pages : rendu + tooltips)
    private int realMx, realMy;
    /**
     * Page rectangle in reference units. panelH stops HOTBAR_BOX_H above the bottom, and
     * renderPlaceholderTab is the reader of this rectangle.
     */
    private int panelX, panelY, panelW, panelH;
    // positions des 3 colonnes (calculées dans computeLayout)
    private int sidePanelY;                       // haut du panneau gauche
    /**
     * Equal to sidePanelY while RIGHT_PANEL_Y_RAISE is 0.
     */
    private int rightPanelY;                      // haut du panneau droit
    private int eqX;                              // coin gauche panneau [ÉQUIPEMENT]
    private int cenX, cenW;                       // zone centrale — x, largeur
    private int rightX, rightW;                   // panneau [INVENTAIRE] — x, largeur
    private int rightContentY;                    // haut des slots (sous le bandeau titre)
    private int invStartX, invStartY;             // haut-gauche de la grille inventaire
    private int hotY, hotStartX;                  // ligne hotbar / X du premier slot
    /**
     * Indexed by the RIGHT_CS_IDX value (0 to 3), not by row. repositionSlots and frameCells map
     * index 3 to menu slot 116 and the others to 46 + index.
     */
    private final int[] csX = new int[4];
    private final int[] csY = new int[4];
    /**
     * Set to SLOT, 18, in computeLayout; equipment frames and the cosmetic offset both depend on
     * it.
     */
    private int CS_SIZE;

    private static final String[] LEFT_LABELS  = {"Tête", "Torse", "Jambes", "Bottes"};
    private static final String[] RIGHT_LABELS = {"Collier", "Anneau 1", "Anneau 2", "Livre"};
    private static final int LEFT_ROWS  = LEFT_LABELS.length;
    private static final int RIGHT_ROWS = RIGHT_LABELS.length;
    // Slots d'armure du menu : tête=5, torse=6, jambes=7, bottes=8
    private static final int[] LEFT_MENU_IDX    = {5, 6, 7, 8};
    /**
     * Cosmetic row i maps to menu slot 62 + LEFT_COSMETIC_IDX[i], that is 62 to 65, in both
     * repositionSlots and frameCells.
     */
    private static final int[] LEFT_COSMETIC_IDX = {0, 1, 2, 3}; // tête, torse, jambes, bottes
    // Colonne droite : collier=46, anneaux=47/48, livre=116
    private static final int[] RIGHT_CS_IDX    = {0, 1, 2, 3}; // collier, anneau1, anneau2, livre
    private static final int BOOK_CS = 3;

    /**
     * Applied both when measuring labels for column widths and when drawing them, so the computed
     * columns fit the drawn text.
     */
    private static final float EQ_LABEL_SCALE = 0.75F;
    // Slots cosmétiques à gauche des slots équipables (menu indices 62-65).
    private int cosmeticSlotX(int i) { return leftSlotX[i] - CS_SIZE - SLOT_GAP; }
    /**
     * A cosmetic slot sits CS_SIZE + SLOT_GAP = 19 units left of its equip slot, on the same row.
     */
    private int cosmeticSlotY(int i) { return leftSlotY[i]; }

    /**
     * Filled by computeLayout. Slot positioning, frame drawing, hover tests and frameCells all
     * read the same arrays, so they stay consistent.
     */
    private final int[] leftSlotX  = new int[LEFT_ROWS];
    private final int[] leftSlotY  = new int[LEFT_ROWS];
    private final int[] rightSlotX = new int[RIGHT_ROWS];
    private final int[] rightSlotY = new int[RIGHT_ROWS];
    private final int[] bagEqX     = new int[BAG_COUNT];  // slots des sacs équipés
    private final int[] bagEqY     = new int[BAG_COUNT];

    // Barre du bas
    private int offhandX, offhandY, weaponSlotX, weaponSlotY;
    /**
     * Keeps the open sound to the first init, since resizing the window calls init again on the
     * same instance.
     */
    private boolean openSoundPlayed;

    /**
     * Every factory in this class passes mc.player.inventoryMenu, so slot indices 0 to 45 follow
     * the vanilla player inventory menu.
     */
    public MMOInventoryScreen(InventoryMenu menu, Inventory inv, Component title) {
        super(menu, inv, title);
    }

    @Override
    protected void init() {
        // Lets the map tab switch this screen to Quests through selectTab, so the Quests onOpen
        // hook and its sound run.
        mapTab.setOnOpenQuests(() -> selectTab(Tab.QUESTS));
        // Safe to repeat on every init, because enterFrontView returns early once a camera has
        // been saved.
        enterFrontView();
        if (!openSoundPlayed) {
            openSoundPlayed = true;
            FoxSounds.play("ui.menu_open");
        }
        // Deux passes : la hauteur de la barre d'onglets dépend de l'échelle du canevas.
        canvas.resize(0, 0, this.width, this.height);
        // The first resize uses the whole window to get a scale, and navH is derived from that
        // scale.
        navH = Math.round(BASE_NAV_H * canvas.scale());
        canvas.resize(0, navH, this.width, Math.max(1, this.height - navH));
        // The second round recomputes navH from the area below the bar, so the bar height and the
        // canvas under it agree; no further rounds are made.
        navH = Math.round(BASE_NAV_H * canvas.scale());
        canvas.resize(0, navH, this.width, Math.max(1, this.height - navH));
        // Image size is in reference units, floored at 320 × 200 so a tiny canvas still gives a
        // usable layout.
        this.imageWidth  = Math.max(320, canvas.width() - MARGIN_H * 2);
        this.imageHeight = Math.max(200, canvas.height());
        // super.init centres leftPos and topPos; the next two lines override them because this
        // layout spans the whole canvas.
        super.init();
        leftPos = MARGIN_H;
        topPos  = 0;
        // Must follow the leftPos and topPos overrides, because panelX and panelY are copied from
        // them.
        computeLayout();
        if (savedX == null) saveSlotPositions();
        // Moves slots into the layout, or off screen, for whatever tab is active, including a tab
        // preset by a static opener.
        updateSlotVisibility();
    }

    /**
     * Order matters: trash mode is cleared, slot positions go back to the saved originals, both
     * panel sets close, and the camera is restored only if enterFrontView saved one.
     */
    @Override
    public void removed() {
        trashMode = false;
        FoxSounds.play("ui.menu_close");
        restoreSlotPositions();
        panels3d.close();
        mapPanels.close();
        // Restaure la caméra et l'orientation d'avant l'ouverture immersive.
        if (immersive && savedCamera != null) {
            // Restores the camera type, the HUD flag and both current and previous rotations;
            // setting xRotO and yRotO too keeps interpolation from showing a swing from the zeroed
            // pitch.
            Minecraft mc = Minecraft.getInstance();
            mc.options.setCameraType(savedCamera);
            mc.options.hideGui = savedHideGui;
            if (mc.player != null) {
                mc.player.setXRot(savedPitch); mc.player.xRotO = savedPitch;
                mc.player.setYRot(savedYaw);   mc.player.yRotO = savedYaw;
            }
            savedCamera = null;
        }
        super.removed();
    }

    /**
     * Selects the 3D capture, front camera and immersive styling everywhere below.
     */
    private boolean immersive = true;
    /**
     * Non-null means the front view was entered and still has to be restored; it also blocks a
     * second save from overwriting the first.
     */
    private CameraType savedCamera;
    private boolean savedHideGui;
    private float savedPitch;
    private float savedYaw;

    // Passe en vue de face (3e personne) et mémorise l'état pour removed().
    private void enterFrontView() {
        Minecraft mc = Minecraft.getInstance();
        // Skipped for the foreign tab-bar instance, when a camera is already saved, and when there
        // is no player.
        if (!immersive || foreign || savedCamera != null || mc.player == null) return;
        savedCamera = mc.options.getCameraType();
        savedHideGui = mc.options.hideGui;
        savedPitch = mc.player.getXRot();
        savedYaw = mc.player.getYRot();
        // Switches to third-person front, hides the HUD and levels the pitch. Yaw is saved but not
        // changed here.
        mc.options.setCameraType(CameraType.THIRD_PERSON_FRONT);
        mc.options.hideGui = true;
        mc.player.setXRot(0f);
        mc.player.xRotO = 0f;
    }

    /**
     * Opens only when no other screen is showing, so it never replaces an open container.
     */
    public static void openImmersive() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.screen != null) return;
        mc.setScreen(new MMOInventoryScreen(mc.player.inventoryMenu, mc.player.getInventory(),
                mc.player.getDisplayName()));
    }

    /**
     * Every value here is in reference units. Fixed sizes come first, because computeLeftColW and
     * the slot arrays depend on SLOT, SLOT_GAP and CS_SIZE, and column positions are anchored to
     * real window edges through canvas.toRefX.
     */
    private void computeLayout() {
        SLOT = 18;
        SLOT_M = (SLOT - 16) / 2;
        SLOT_GAP = 1;
        SLOT_STEP = SLOT + SLOT_GAP;
        INV_GRID_W = INV_COLS * SLOT + (INV_COLS - 1) * SLOT_GAP;
        DISPLAY_GRID_H = DISPLAY_ROWS * SLOT + (DISPLAY_ROWS - 1) * SLOT_GAP;
        int extra1 = 0;
        HOTBAR_SLOT_STEP = SLOT_STEP + extra1;
        HOTBAR_W = HOTBAR_VISIBLE_COUNT * SLOT + (HOTBAR_VISIBLE_COUNT - 1) * (SLOT_GAP + extra1);
        WEAPON_GROUP_W = SLOT;
        TOTAL_HOTBAR_GROUP_W = WEAPON_GROUP_W + WEAPON_GROUP_GAP + HOTBAR_W + WEAPON_GROUP_GAP;
        RIGHT_PANEL_W = INV_GRID_W + 16;
        SIDE_PANEL_W = RIGHT_PANEL_W;
        EQ_CONTENT_H = 4 * SLOT_STEP + SLOT;
        RIGHT_GRID_H = RIGHT_GRID_ROWS * SLOT + (RIGHT_GRID_ROWS - 1) * SLOT_GAP + 10 + 2 * SLOT_STEP + BAG_SECTION_GAP;
        RIGHT_PANEL_H = TITLE_H + SIDE_TOP_GAP + RIGHT_GRID_H + SIDE_BOTTOM_PAD;
        HOTBAR_TOP_PAD = 3;
        HOTBAR_BOX_H = 2 * HOTBAR_TOP_PAD + SLOT;
        CS_SIZE = SLOT;
        panelX = leftPos;
        panelY = topPos;
        panelW = imageWidth;
        panelH = imageHeight - HOTBAR_BOX_H;
        int eqW = SIDE_PANEL_W + RIGHT_PANEL_EXTRA_W;
        // The left column starts 2 real pixels from the window's left edge, converted to reference
        // units, so it hugs the edge at any scale.
        eqX = (int) Math.round(canvas.toRefX(2.0));
        rightW = SIDE_PANEL_W + RIGHT_PANEL_EXTRA_W;
        // The right column ends 2 real pixels from the right edge. With rightW = 181, rightX is
        // that converted edge minus 181.
        rightX = (int) Math.round(canvas.toRefX(this.width - 2)) - rightW;
        cenX = eqX + eqW + GAP;
        // The centre zone fills what remains between the columns and never drops below 60 units,
        // even when the window is too narrow.
        cenW = Math.max(60, rightX - cenX - GAP);
        sidePanelY = panelY + SIDE_TOP_MARGIN;
        rightPanelY = sidePanelY - RIGHT_PANEL_Y_RAISE;

        // Colonnes d'équipement centrées dans le panneau gauche
        int leftColW = computeLeftColW();
        int eqGroupW = computeEqGroupW();
        int firstSlotY = sidePanelY + TITLE_H + SIDE_TOP_GAP;
        // Centres the two equipment columns in the 181-unit left panel. For example, a group width
        // of 150 gives an offset of (181 - 150) / 2 = 15.
        int groupX = eqX + (eqW - eqGroupW) / 2;
        for (int i = 0; i < LEFT_ROWS; i++) {
            // Leaves CS_SIZE + SLOT_GAP = 19 units at groupX for the cosmetic slot on each row.
            leftSlotX[i] = groupX + CS_SIZE + SLOT_GAP;
            leftSlotY[i] = firstSlotY + i * SLOT_STEP;
        }
        // The right column starts after the whole left column width plus the 14-unit gap.
        int rightColX = groupX + leftColW + EQ_COL_GAP;
        for (int i = 0; i < RIGHT_ROWS; i++) {
            rightSlotX[i] = rightColX;
            rightSlotY[i] = firstSlotY + i * SLOT_STEP;
            int cs = RIGHT_CS_IDX[i];
            // The right-column slot positions are also stored by cosmetic index, because
            // repositionSlots and frameCells look them up there.
            csX[cs] = rightSlotX[i];
            csY[cs] = rightSlotY[i];
        }
        // Sacs équipés sous les deux colonnes
        int bagRowY = firstSlotY + Math.max(LEFT_ROWS, RIGHT_ROWS) * SLOT_STEP;
        // The bag slots go on the row after the four equipment rows, 4 × 19 = 76 units below the
        // first slot. Bag 0 aligns with the equip column and bag 1 with the right column.
        bagEqX[0] = leftSlotX[0];
        bagEqX[1] = rightColX;
        for (int b = 0; b < BAG_COUNT; b++) bagEqY[b] = bagRowY;

        // The first slot row in the right panel sits TITLE_H + SIDE_TOP_GAP = 32 units below its
        // top.
        rightContentY = rightPanelY + TITLE_H + SIDE_TOP_GAP;
        // Centres the 151-unit grid in the 181-unit panel, a 15-unit indent.
        invStartX = rightX + (rightW - INV_GRID_W) / 2;
        // When not framed, the grid starts 2 × 19 + 5 = 43 units lower, leaving room above it for
        // the 2×2 crafting grid, which starts at rightContentY.
        invStartY = rightContentY + (framed ? 0 : 2 * SLOT_STEP + BAG_SECTION_GAP);

        // Barre rapide centrée sur l'écran réel, collée en bas
        float scaleReal = canvas.scaleX();
        // The hotbar group is 204 units wide, converted to real pixels so it can be centred on the
        // real window rather than on the canvas.
        double realGroupW = TOTAL_HOTBAR_GROUP_W * scaleReal;
        double realGroupStartX = this.width / 2.0 - realGroupW / 2.0;
        // The centred real start is converted back to reference units, plus one unit.
        int groupStartX = (int) Math.round(canvas.toRefX(realGroupStartX)) + 1;
        // The hotbar box is measured in real pixels from the window bottom, then converted back to
        // reference units.
        double realHotBoxH = HOTBAR_BOX_H * scaleReal;
        double realHotBoxTop = this.height - realHotBoxH;
        // Adds HOTBAR_TOP_PAD + SLOT_M + 1 = 5 to the converted box top. In immersive mode the
        // next line subtracts 5, so hotY lands exactly on that converted top.
        hotY = (int) Math.round(canvas.toRefY(realHotBoxTop)) + HOTBAR_TOP_PAD + SLOT_M + 1;
        if (immersive) hotY -= 5;
        offhandX = groupStartX;
        offhandY = hotY;
        weaponSlotX = offhandX + SLOT_STEP;
        weaponSlotY = hotY;
        // The hotbar starts after the offhand slot and the 8-unit group gap: offhandX + 18 + 8.
        hotStartX = offhandX + SLOT + WEAPON_GROUP_GAP;
    }

    /**
     * Records the positions the menu's slots had before this screen moved them. removed() puts
     * them back because the menu is the player's shared inventoryMenu.
     */
    private void saveSlotPositions() {
        int n = menu.slots.size();
        savedX = new int[n];
        savedY = new int[n];
        for (int i = 0; i < n; i++) {
            // Slot coordinates are read and written through the SlotAccessor mixin interface
            // because vanilla Slot exposes x and y as final fields.
            SlotAccessor a = (SlotAccessor) (Object) menu.slots.get(i);
            savedX[i] = a.getX();
            savedY[i] = a.getY();
        }
    }

    private void restoreSlotPositions() {
        if (savedX == null) return;
        // Bounded by both lengths, so a menu whose slot count changed since the save is restored
        // only as far as the two agree.
        for (int i = 0; i < Math.min(savedX.length, menu.slots.size()); i++) {
            SlotAccessor a = (SlotAccessor) (Object) menu.slots.get(i);
            a.setX(savedX[i]);
            a.setY(savedY[i]);
        }
    }

    // Hors onglets d'inventaire, tous les slots sont envoyés hors écran.
    private void updateSlotVisibility() {
        // Inventory tabs get their laid-out positions. Every other tab parks all slots at -10000,
        // which the checks against -1000 and -100 in renderRarityTints and renderTooltip then
        // skip.
        if (showsInventory()) repositionSlots();
        else {
            for (int i = 0; i < menu.slots.size(); i++) setSlot(i, -10000, -10000);
        }
    }

    /**
     * Coordinates passed to setSlot are relative to leftPos and topPos, as vanilla slot positions
     * are, hence the subtraction even though both are 0 here.
     */
    private void repositionSlots() {
        for (int i = 0; i < LEFT_ROWS; i++)
            setSlot(LEFT_MENU_IDX[i], leftSlotX[i] - leftPos, leftSlotY[i] - topPos);
        // Main inventory slots 9 to 35 fill grid cells 0 to 26.
        for (int i = 0; i < REAL_COUNT; i++)
            setSlot(9 + i, gridSlotX(i) - leftPos, gridSlotY(i) - topPos);
        // Hotbar slots 36 to 44 share one row; their x comes from hotX.
        for (int i = 0; i < 9; i++)
            setSlot(36 + i, hotX(i) - leftPos, hotY - topPos);
        setSlot(45, offhandX - leftPos, offhandY - topPos);
        for (int i = 0; i < RIGHT_ROWS; i++) {
            int cs = RIGHT_CS_IDX[i];
            // Index 3 maps to menu slot 116; 0 to 2 map to 46, 47 and 48.
            setSlot(cs == 3 ? 116 : 46 + cs, csX[cs] - leftPos, csY[cs] - topPos);
        }
        for (int i = 0; i < LEFT_ROWS; i++) {
            int cosm = LEFT_COSMETIC_IDX[i];
            setSlot(62 + cosm, cosmeticSlotX(i) - leftPos, cosmeticSlotY(i) - topPos);
        }
        // Slots biome 49-61 (13 slots, à la suite de la grille)
        for (int i = 0; i < 13; i++)
            setSlot(49 + i, extSlotX(i) - leftPos, extSlotY(i) - topPos);
        // Sacs à dos : slot du sac (66-67) puis ses 24 cases (68+)
        for (int bagIdx = 0; bagIdx < BAG_COUNT; bagIdx++) {
            // Each bag's own slot is menu index 66 or 67; its cells start at 68 and are numbered
            // across both bags.
            setSlot(66 + bagIdx, bagEqX[bagIdx] - leftPos, bagEqY[bagIdx] - topPos);
            for (int localIdx = 0; localIdx < BAG_EXT_ROWS_PER_BAG * INV_COLS; localIdx++) {
                // For example, bag 1, local cell 10 gives i = 24 + 10 = 34, which is menu slot
                // 102.
                int i = bagIdx * BAG_EXT_ROWS_PER_BAG * INV_COLS + localIdx;
                setSlot(68 + i, bagExtSlotX(localIdx) - leftPos, bagExtSlotY(bagIdx, localIdx) - topPos);
            }
        }
        // Craft 2x2 + résultat, placés dans la colonne droite.
        for (int i = 0; i < 4; i++) setSlot(1 + i, craftSlotX(i) - leftPos, craftSlotY(i) - topPos);
        // Menu slot 0 is the crafting result and 1 to 4 are the 2×2 inputs, matching the vanilla
        // player inventory menu.
        setSlot(0, craftResultX() - leftPos, craftResultY() - topPos);
        // Runs last so a listed index overrides any position assigned above.
        for (int idx : HIDDEN) setSlot(idx, -10000, -10000);
    }

    private void setSlot(int idx, int x, int y) {
        // Indices at or past the menu size are skipped, so the extra slots from 46 upward are
        // placed only when the menu actually has them.
        if (idx < menu.slots.size()) {
            SlotAccessor s = (SlotAccessor)(Object) menu.slots.get(idx);
            s.setX(x); s.setY(y);
        }
    }

    @Override
    public void renderBackground(GuiGraphics guiGraphics, int mouseX, int mouseY, float v) {
        // Pas de fond vanilla : chaque onglet dessine le sien dans renderFlat().
    }

    /**
     * Adds a light gradient behind flat pages; the immersive Inventory and Cubees views leave the
     * world visible behind them.
     */
    private void renderDarkBackground(GuiGraphics g) {
        // En immersif, le monde reste visible derrière l'inventaire et les cubees.
        if (immersive && (activeTab == Tab.INVENTORY || activeTab == Tab.CUBEES)) return;
        if (mapVision()) return;
        g.fillGradient(0, 0, this.width, this.height, 0x30101010, 0x40101010);
    }

    /** Panneaux 3D de la vue immersive (inventaire et cubees). */
    private final ImmersivePanels panels3d = new ImmersivePanels();
    /**
     * The 3D path covers only immersive Inventory and Cubees, and never the foreign tab-bar
     * instance.
     */
    private boolean use3d() {
        return immersive && !foreign
            && (activeTab == Tab.INVENTORY || activeTab == Tab.CUBEES);
    }

    /** Monte les panneaux 3D à partir de la géométrie 2D actuelle. */
    private void layout3d() {
        // Computes, in real GUI pixels, the rectangles handed to panels3d: left and right side
        // panels, an optional bottom band, the nav bar and a centre strip. They are derived from
        // the current 2D layout, so they must be recomputed after any layout change.
        float scrH = this.height;
        float nb = navH;

        // Cubees uses the column edges its renderer recorded in the last frame instead of this
        // screen's inventory columns.
        if (activeTab == Tab.CUBEES) {
            float sL = (float) canvas.toRealX(cubeesTab.lastX0 + cubeesTab.lastColW);
            float sR = (float) canvas.toRealX(cubeesTab.lastX0 + cubeesTab.lastW - cubeesTab.lastColW);
            // Before the Cubees renderer has laid anything out, its column width is 0, so fixed
            // 27% and 73% splits of the window width are used.
            if (cubeesTab.lastColW == 0) {
                // première frame (layout pas encore calculé) : frontières par défaut
                sL = this.width * 0.27f; sR = this.width * 0.73f;
            }
            // Magnification follows the HUD scale divided by the canvas scale; frameLayout3d uses
            // the same formula.
            panels3d.mag = 0.85f * HudStyle.scale(this.width, this.height)
                    / canvas.scale();
            // Cubees has no bottom band, so bottom magnification and the flat bottom areas are
            // cleared.
            panels3d.bottomMag = 0f;
            panels3d.sideFactor = 1.8f;
            panels3d.bottomSolid = List.of();
            panels3d.layout(
                new ImmersivePanels.Rect(0, nb, sL, scrH - nb),
                new ImmersivePanels.Rect(sR, nb, this.width - sR, scrH - nb),
                null,
                new ImmersivePanels.Rect(0, 0, this.width, nb));
            return;
        }

        panels3d.sideFactor = 1.9f;
        // cenX - GAP + 3 equals eqX + eqW + 3, the right edge renderPanels draws for the left
        // column, so the 3D split matches the drawn column.
        float leftW = (float) canvas.toRealX(cenX - GAP + 3);
        // rightX - 3 is where renderPanels starts the right column.
        float rightL = (float) canvas.toRealX(rightX - 3);
        // The centre strip ends 1 + 78 + 3 units below panelY, just under the banner drawn by
        // drawKitBanner.
        float statsPlateY = (float) canvas.toRealY(panelY + 1 + BANNER_H + 3);
        // The bottom band starts 8 + 28 + 38 = 74 units above the hotbar strip top.
        float bottomTop = (float) canvas.toRealY(hotbarStripTop() - GAP - STAT_CARD_H - 38);
        panels3d.mag = 0.85f * HudStyle.scale(this.width, this.height)
                / canvas.scale();
        // Equal to the HUD scale over the canvas scale times 0.965, slightly less than the side
        // panels' 0.85 factor removed.
        panels3d.bottomMag = panels3d.mag / 0.85f * 0.965f;
        panels3d.bottomLiftPx = 0;
        // zone de la barre rapide (main secondaire + hotbar), gardée à plat
        float hx0 = (float) canvas.toRealX(Math.min(offhandX, hotStartX) - SLOT_M - 6);
        // Uses the same bounds as the dark plate in renderHotbarPanel. hotX(8) is hotStartX + 8 ×
        // 19 + 8, the ninth slot with its extra offset.
        float hx1 = (float) canvas.toRealX(hotX(8) + 16 + SLOT_M + 6);
        float hy0 = (float) canvas.toRealY(hotY - SLOT_M - 6);
        // les deux plaques (vie / score) sous l'avatar, gardées à plat
        int platesW = 2 * Math.round(52.727272f) + 5;
        // platesW is 2 × 53 + 5 = 111, the width of the two plates and their 5-unit gap in
        // renderStatCards, centred in the centre zone.
        float colX0 = (float) canvas.toRealX(cenX + (cenW - platesW) / 2);
        float colX1 = (float) canvas.toRealX(cenX + (cenW + platesW) / 2);
        // These rectangles stay flat: the hotbar area down to the window bottom, and the plate
        // column from the bottom band top down to the hotbar.
        panels3d.bottomSolid = List.of(
                new ImmersivePanels.Rect(hx0, hy0, hx1 - hx0, scrH - hy0),
                new ImmersivePanels.Rect(colX0, bottomTop, colX1 - colX0, hy0 - bottomTop));
        // The fifth rectangle is the centre strip between the nav bar and the stats plate.
        panels3d.layout(
            new ImmersivePanels.Rect(0, nb, leftW, scrH - nb),
            new ImmersivePanels.Rect(rightL, nb, this.width - rightL, scrH - nb),
            new ImmersivePanels.Rect(leftW, bottomTop, rightL - leftW, scrH - bottomTop),
            new ImmersivePanels.Rect(0, 0, this.width, nb),
            new ImmersivePanels.Rect(leftW, nb, rightL - leftW, statsPlateY - nb));
    }

    /** Panneaux 3D du mode carte. */
    private final ImmersivePanels mapPanels = new ImmersivePanels();

    public boolean mapVision() {
        return false;
    }

    /**
     * Last map rectangle from layoutMap, reused by drawMapCompass to place the cardinal letters.
     */
    private ImmersivePanels.Rect mapRect = new ImmersivePanels.Rect(0, 0, 1, 1);

    private void layoutMap() {
        // The disc takes 98% of the window width and 92% of the height below the tab bar, centred
        // at 47% of that height.
        int mw = Math.round(this.width * 0.98f), mh = Math.round((this.height - navH) * 0.92f);
        int cx = this.width / 2, cy = navH + Math.round((this.height - navH) * 0.47f);
        this.mapRect = new ImmersivePanels.Rect(cx - mw / 2f, cy - mh / 2f, mw, mh);
        mapPanels.layoutDisc(this.mapRect, 0.97f,
            new ImmersivePanels.Rect(0, 0, this.width, navH));
    }

    /** Points cardinaux autour de la carte. */
    private void drawMapCompass(GuiGraphics g) {
        Font f = Minecraft.getInstance().font;
        // cx and cy are the rectangle's centre. The east and west letters sit midway in the
        // margins left and right of it.
        float cx = mapRect.x() + mapRect.w() / 2f, cy = mapRect.y() + mapRect.h() / 2f;
        float left = mapRect.x() / 2f,
              right = mapRect.x() + mapRect.w() + (this.width - mapRect.x() - mapRect.w()) / 2f;
        String[] l = {"N", "S", "O", "E"};
        // North goes 4 pixels below the nav bar, south 4 below the rectangle, and west and east at
        // the vertical centre raised by 6.
        float[][] at = {{cx, navH + 4}, {cx, mapRect.y() + mapRect.h() + 4f},
                        {left, cy - 6f}, {right, cy - 6f}};
        for (int i = 0; i < 4; i++) {
            g.pose().pushPose();
            g.pose().translate(at[i][0], at[i][1], 0f);
            g.pose().scale(1.6f, 1.6f, 1f);
            g.drawString(f, l[i], -f.width(l[i]) / 2f + 0.5f, 0, 0xFFFFD98A, true);
            g.pose().popPose();
        }
    }

    /** Remet la caméra en vue de face si elle a changé. No-op hors immersion. */
    private void syncCamera() {
        // Runs every frame and forces the front camera again if something else changed it while
        // the screen is open; it does nothing unless enterFrontView saved a camera.
        if (!immersive || foreign || savedCamera == null) return;
        Minecraft mc = Minecraft.getInstance();
        CameraType want = CameraType.THIRD_PERSON_FRONT;
        if (mc.options.getCameraType() != want) mc.options.setCameraType(want);
        mc.options.hideGui = true;
    }

    /** Remappe une souris réelle via le bon picking (carte/panneaux 3D/page). */
    private double[] map3d(double rx, double ry) {
        // Returns real coordinates on the flat capture. Callers still convert them to reference
        // units with canvas.toRefX and toRefY.
        if (mapVision()) { layoutMap(); return mapPanels.pick(rx, ry, this.width, this.height); }
        // Without 3D, the raw mouse is returned unchanged.
        if (!use3d()) return new double[]{rx, ry};
        layout3d();
        return panels3d.pick(rx, ry, this.width, this.height);
    }

    /**
     * Three paths: the map-vision capture, a plain flat render, and the immersive capture. The
     * capture path draws the page into panels3d, composites it, and then draws overlays and
     * tooltips in real space so they are not warped.
     */
    @Override
    public void render(GuiGraphics g, int mx, int my, float delta) {
        // Applied before anything is drawn, so every frame renders with the front camera.
        syncCamera();
        if (mapVision()) {
            layoutMap();
            double[] v = mapPanels.pick(mx, my, this.width, this.height);
            mapTab.vision = true;
            g.flush();
            mapPanels.beginCapture();
            renderFlat(g, (int) v[0], (int) v[1], delta, false);
            g.flush();
            mapPanels.endCapture();
            mapPanels.composite(this.width, this.height);
            drawMapCompass(g);
            mapTab.renderOverlays(g, mx, my);
            return;
        }
        mapTab.vision = false;
        // Flat render with tooltips drawn inside renderFlat.
        if (!use3d()) { renderFlat(g, mx, my, delta, true); return; }
        // Layout must be refreshed before pick so the panel rectangles match the current frame's
        // geometry.
        layout3d();
        // Souris exacte (non tronquée) pour un picking précis des panneaux 3D.
        Window win = Minecraft.getInstance().getWindow();
        // Derived from the window's mouse position scaled to GUI units, which keeps the fraction
        // that render's integer arguments have lost.
        double emx = Minecraft.getInstance().mouseHandler.xpos()
                * win.getGuiScaledWidth() / win.getScreenWidth();
        double emy = Minecraft.getInstance().mouseHandler.ypos()
                * win.getGuiScaledHeight() / win.getScreenHeight();
        // pick maps the real cursor onto the flat page. An x below -9000 means the cursor is
        // outside every panel.
        double[] v = panels3d.pick(emx, emy, this.width, this.height);
        g.flush();
        panels3d.beginCapture();
        // Set only for the duration of renderFlat, so renderFlatInner can take the unrounded
        // position; it is reset to NaN right after.
        exactMx = v[0]; exactMy = v[1];
        renderFlat(g, (int) v[0], (int) v[1], delta, false);
        exactMx = Double.NaN; exactMy = Double.NaN;
        g.flush();
        panels3d.endCapture();
        panels3d.composite(this.width, this.height);
        // Drawn after compositing, so the hints stay flat on top of the 3D panels.
        if (activeTab == Tab.CUBEES) cubeesTab.renderHintsBottom(g, this.width, this.height);
        // renderFlatInner overwrote realMx and realMy with picked coordinates; tooltips need the
        // real cursor again.
        realMx = mx; realMy = my;
        // Tooltips are drawn after compositing, hit-tested with the picked position converted to
        // reference units.
        renderTooltip(g, (int) canvas.toRefX(v[0]), (int) canvas.toRefY(v[1]));
        // Curseur hors des panneaux : l'item porté suit la souris réelle.
        if (v[0] < -9000 && !menu.getCarried().isEmpty()) {
            g.pose().pushPose();
            // Lifts the carried item to z 232 so it draws over the composited panels.
            g.pose().translate(0, 0, 232.0f);
            g.renderItem(menu.getCarried(), mx - 8, my - 8);
            g.renderItemDecorations(Minecraft.getInstance().font, menu.getCarried(), mx - 8, my - 8);
            g.pose().popPose();
        }
    }

    /** Position exacte du curseur pendant la capture 3D ; NaN = position entière passée à render(). */
    private double exactMx = Double.NaN, exactMy = Double.NaN;
    /**
     * Marks the instance that only draws and hit-tests the tab bar over another screen. It never
     * changes the camera, and selectTab reopens a full screen instead of switching.
     */
    private boolean foreign;
    /**
     * Shared between calls and rebuilt only when it is null.
     */
    private static MMOInventoryScreen foreignNav;

    /** Onglets dessinés sur un fond uni. */
    private boolean plainBackdrop() {
        // These tabs get KitPage's plain backdrop, and PageStyle's own backdrop is suppressed
        // while they render.
        return activeTab == Tab.MOUNTS
            || activeTab == Tab.QUESTS || activeTab == Tab.JOBS
            || activeTab == Tab.TALENTS || activeTab == Tab.MAP
            || activeTab == Tab.CATALOG || activeTab == Tab.ADMIN;
    }

    // Onglet plat (ou capturé) : contenu + chrome 2D.
    private void renderFlat(GuiGraphics g, int mx, int my, float delta, boolean tooltip) {
        // PageStyle.suppressBackdrop is static, so the finally block always clears it, even if a
        // tab renderer throws.
        boolean plain = plainBackdrop() && !mapVision();
        PageStyle.suppressBackdrop = plain;
        try {
            renderFlatInner(g, mx, my, delta, tooltip, plain);
        } finally {
            PageStyle.suppressBackdrop = false;
        }
    }

    private void renderFlatInner(GuiGraphics g, int mx, int my, float delta, boolean tooltip, boolean plain) {
        // The plain backdrop or the dark gradient goes first, under everything else.
        if (plain) KitPage.backdrop(g, this.width, this.height);
        else renderDarkBackground(g);
        // La carte plein écran est dessinée en premier, sous la barre d'onglets.
        boolean mapFull = activeTab == Tab.MAP && !mapVision();
        // The full-screen map is drawn in real coordinates before the nav bar, with topInset
        // telling it how much the bar covers.
        if (mapFull) { mapTab.topInset = navH; mapTab.render(g, 0, 0, this.width, 0, this.height); }
        // Tab renderers read these as the real cursor during this render.
        this.realMx = mx; this.realMy = my;
        // Souris en coordonnées de référence (exacte si disponible).
        int refMx = (int)Math.floor(canvas.toRefX(exactMx == exactMx ? exactMx : mx));
        // exactMy == exactMy is false only for NaN, so the exact value is used only while the 3D
        // capture has set it.
        int refMy = (int)Math.floor(canvas.toRefY(exactMy == exactMy ? exactMy : my));
        renderNavBar(g, mx, my);
        // Everything inside is drawn in reference units. The nav bar above and the player and map
        // drawing below use real coordinates.
        canvas.withTransform(g, () -> {
            if (activeTab == Tab.CATALOG) {
                renderPanels(g);
                renderEquipmentPanel(g, refMx, refMy);
                // The catalog centre spans the centre zone from sidePanelY down to 4 units above
                // the hotbar strip.
                catalogTab.renderCenter(g, Minecraft.getInstance().font, refMx, refMy, cenX, sidePanelY, cenW, hotbarStripTop() - sidePanelY - 4, canvas);
                renderRightPanel(g, refMx, refMy);
                renderTrash(g, Minecraft.getInstance().font, refMx, refMy);
                renderHotbarPanel(g, refMx, refMy);
            } else if (activeTab == Tab.INVENTORY) {
                renderPanels(g);
                renderEquipmentPanel(g, refMx, refMy);
                renderCenterPanel(g, refMx, refMy);
                renderRightPanel(g, refMx, refMy);
                renderTrash(g, Minecraft.getInstance().font, refMx, refMy);
                renderHotbarPanel(g, refMx, refMy);
            } else if (activeTab == Tab.SPELLS) {
                // Full-page tabs get a rectangle from real x 0 to the window width, converted to
                // reference units, running from panelY down to the window bottom.
                int sx0 = (int)Math.floor(canvas.toRefX(0));
                int sx1 = (int)Math.ceil(canvas.toRefX(this.width));
                int sy1 = (int)Math.ceil(canvas.toRefY(this.height));
                spellsTab.render(g, refMx, refMy, sx0, sx1 - sx0, panelY, sy1 - panelY, canvas);
            } else if (activeTab == Tab.MAP) {
                // La carte est dessinée hors de la transformation du canevas.
            } else if (activeTab == Tab.QUESTS) {
                int qx0 = (int)Math.floor(canvas.toRefX(0));
                int qx1 = (int)Math.ceil(canvas.toRefX(this.width));
                int qy1 = (int)Math.ceil(canvas.toRefY(this.height));
                questsTab.render(g, refMx, refMy, qx0, qx1 - qx0, panelY, qy1 - panelY, canvas);
            } else if (activeTab == Tab.CUBEES) {
                int cx0 = (int)Math.floor(canvas.toRefX(0));
                int cx1 = (int)Math.ceil(canvas.toRefX(this.width));
                int cy1 = (int)Math.ceil(canvas.toRefY(this.height));
                // Tells the Cubees renderer whether this frame is being captured for the 3D
                // panels.
                cubeesTab.vision3d = use3d();
                cubeesTab.render(g, refMx, refMy, cx0, cx1 - cx0, panelY, cy1 - panelY, canvas);
            } else if (activeTab == Tab.MOUNTS) {
                int mx0 = (int)Math.floor(canvas.toRefX(0));
                int mx1 = (int)Math.ceil(canvas.toRefX(this.width));
                int my1 = (int)Math.ceil(canvas.toRefY(this.height));
                mountsTab.render(g, refMx, refMy, mx0, mx1 - mx0, panelY, my1 - panelY, canvas);
            } else if (activeTab == Tab.JOBS) {
                int jx0 = (int)Math.floor(canvas.toRefX(0));
                int jx1 = (int)Math.ceil(canvas.toRefX(this.width));
                int jy1 = (int)Math.ceil(canvas.toRefY(this.height));
                jobsTab.render(g, refMx, refMy, jx0, jx1 - jx0, panelY, jy1 - panelY, canvas);
            } else if (activeTab == Tab.ADMIN) {
                int ax0 = (int)Math.floor(canvas.toRefX(0));
                int ax1 = (int)Math.ceil(canvas.toRefX(this.width));
                int ay1 = (int)Math.ceil(canvas.toRefY(this.height));
                adminTab.render(g, refMx, refMy, ax0, ax1 - ax0, panelY, ay1 - panelY, canvas);
            } else if (activeTab == Tab.TALENTS) {
                int tx0 = (int)Math.floor(canvas.toRefX(0));
                int tx1 = (int)Math.ceil(canvas.toRefX(this.width));
                int ty1 = (int)Math.ceil(canvas.toRefY(this.height));
                talentsTab.render(g, refMx, refMy, tx0, tx1 - tx0, panelY, ty1 - panelY, canvas);
            } else {
                // Fallback page for a tab without a branch above.
                renderPlaceholderTab(g);
            }
            // Teintes rareté après les panneaux, avant les items.
            if (showsInventory()) renderRarityTints(g);
            // The container screen draws slots, items and the carried stack at the reference
            // mouse. Slots parked at -10000 are simply off canvas.
            super.render(g, refMx, refMy, delta);
        });
        // Drawn outside the canvas transform because renderPlayer converts its own position to
        // real coordinates.
        if (activeTab == Tab.INVENTORY) renderPlayer(g, refMx, refMy);
        if (activeTab == Tab.CUBEES) cubeesTab.renderPreviews3D(g);
        // Carte en mode fenêtré : sous la barre d'onglets.
        if (activeTab == Tab.MAP && !mapFull) { mapTab.topInset = 0; mapTab.render(g, 0, navH, this.width, navH, this.height - navH); }
        // False on the 3D path, where render draws tooltips itself after compositing.
        if (tooltip) renderTooltip(g, refMx, refMy);
    }

    // Teintes rareté sous les items des slots visibles
    private void renderRarityTints(GuiGraphics g) {
        for (Slot slot : menu.slots) {
            // Skips slots parked off screen by updateSlotVisibility.
            if (slot.x < -1000) continue;
            if (!slot.hasItem()) continue;
            // The tint fills the slot's 18-unit frame, one SLOT_M outside the item origin.
            ItemRarity.slotTint(g, leftPos + slot.x - SLOT_M, topPos + slot.y - SLOT_M, SLOT, slot.getItem());
        }
    }

    /**
     * Vanilla hover highlight and background are suppressed; hover frames come from
     * CustomButton.slot and HudStyle.hotbarSlot instead.
     */
    @Override protected void renderSlotHighlight(GuiGraphics g, Slot slot, int x, int y, float z) {}
    @Override
    protected void renderBg(GuiGraphics g, float v, int mx, int my) {}

    /**
     * Construit la barre d'onglets (FlexNode.Direction.ROW) : largeur
     * intrinsèque, clics routés via node.onClick().
     */
    private FlexNode buildNavTabs() {
        // Rebuilt on every draw and every click. Layout and hit-testing always use the current
        // visible tabs and active tab, so no stale row is kept.
        FlexNode row = new FlexNode(FlexNode.Direction.ROW)
                .gap(TAB_GAP);
        for (Tab t : visibleTabs()) {
            // The selected state is read from this instance's activeTab, which the foreign
            // instance pins to TALENTS.
            TabNode node = new TabNode(t.label, () -> t == activeTab);
            if (t.icon != null) {
                node.icon(ResourceLocation.fromNamespaceAndPath(
                                "foxdeathmod", "textures/gui/kit/tabs/" + t.icon + ".png"),
                        t.iconW, t.iconH);
            }
            // Tabs use the unscaled height; the pose or mouse scaling by canvas.scale happens in
            // renderNavBar and the click handlers.
            node.height(BASE_NAV_H);
            // Clicks go through selectTab, so tab hooks, sounds and the foreign redirect all
            // apply.
            node.onClick(() -> selectTab(t));
            row.add(node);
        }
        // width = somme des enfants + gaps
        int totalW = 0;
        for (Node c : row.children()) totalW += c.width();
        if (!row.children().isEmpty()) totalW += (row.children().size() - 1) * TAB_GAP;
        // For example, three tabs of 60 units give 180 + 2 × 2 = 184.
        row.width(totalW);
        return row;
    }

    /**
     * Last window size used for the foreign instance; -1 forces a resize on first use.
     */
    private static int foreignW = -1, foreignH = -1;
    /**
     * Set by frame(). The grid then starts at the panel top, and renderRightPanel stops before the
     * crafting area.
     */
    private boolean framed;
    /**
     * When set, bagStack reads bag items from this function instead of menu slots 66 and 67.
     */
    private IntFunction<ItemStack> frameBags;
    /**
     * When set, frameCell asks it for the host's real slot at a menu index and leaves non-empty
     * ones for the host to draw.
     */
    IntFunction<Slot> frameReal;
    /**
     * Cycle keys are 15 units wide and 11 tall, in nav units.
     */
    private static final int CYCLE_KEY_W = 15;
    private static final int NAV_RIGHT_MARGIN = 30;

    // ── Barre d'onglets affichée sur l'écran d'un autre mod ──

    /** Instance partagée servant uniquement à dessiner et cliquer la barre d'onglets. */
    private static MMOInventoryScreen foreignNav(int w, int h) {
        // Returns null without a player. Otherwise it creates the shared instance once and
        // re-sizes its canvas only when the window size changes.
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) return null;
        if (foreignNav == null) {
            foreignNav = new MMOInventoryScreen(mc.player.inventoryMenu, mc.player.getInventory(),
                    mc.player.getDisplayName());
            // Pinned to TALENTS, so the tab bar over the foreign screen highlights Talents.
            foreignNav.foreign = true;
            foreignNav.activeTab = Tab.TALENTS;
            foreignW = -1;
        }
        // Same two-pass canvas sizing as init; the layout itself is not needed because only the
        // nav bar is used.
        if (w != foreignW || h != foreignH) {
            foreignW = w;
            foreignH = h;
            MMOInventoryScreen s = foreignNav;
            s.width = w;
            s.height = h;
            s.canvas.resize(0, 0, w, h);
            s.navH = Math.round(BASE_NAV_H * s.canvas.scale());
            s.canvas.resize(0, s.navH, w, Math.max(1, h - s.navH));
            s.navH = Math.round(BASE_NAV_H * s.canvas.scale());
            s.canvas.resize(0, s.navH, w, Math.max(1, h - s.navH));
        }
        return foreignNav;
    }

    /** Hauteur de la barre d'onglets pour un écran de taille donnée. */
    public static int foreignNavHeight(int gw, int gh) {
        // Lets a host screen reserve the bar's height; 0 when there is no player.
        MMOInventoryScreen s = foreignNav(gw, gh);
        return s == null ? 0 : s.navH;
    }

    public static void foreignRenderNav(GuiGraphics g, int mx, int my) {
        Window win = Minecraft.getInstance().getWindow();
        MMOInventoryScreen s = foreignNav(win.getGuiScaledWidth(), win.getGuiScaledHeight());
        if (s == null) return;
        // Re-pinned on every draw, since a click may have gone through selectTab on this instance.
        s.activeTab = Tab.TALENTS;
        s.renderNavBar(g, mx, my);
    }

    /** Clic dans la barre d'onglets ; true si le clic tombe dans la barre. */
    public static boolean foreignClick(double mx, double my) {
        Minecraft mc = Minecraft.getInstance();
        Window win = mc.getWindow();
        MMOInventoryScreen s = foreignNav(win.getGuiScaledWidth(), win.getGuiScaledHeight());
        if (s == null) return false;
        // Clicks at or below the bar's real height are left to the host screen.
        if (my >= s.navH) return false;
        // The mouse is divided by the canvas scale into nav units, and the row is laid out exactly
        // as renderNavBar draws it, so hit areas match what is on screen.
        float sc = s.canvas.scale();
        double lmx = mx / sc, lmy = my / sc;
        int navW = Math.round(s.width / sc);
        FlexNode row = s.buildNavTabs();
        row.layout(s.navRowX(navW, row.width()), 0, row.width(), BASE_NAV_H);
        Node hit = row.hitTest(lmx, lmy);
        // Any click inside the bar returns true, including clicks between tabs, so the host screen
        // never receives it.
        if (hit != null) { hit.click(); return true; }
        if (s.isOverCycleKey(s.navPrevKeyX(row), lmx, lmy)) { s.cycleTab(-1); return true; }
        if (s.isOverCycleKey(s.navNextKeyX(row), lmx, lmy)) { s.cycleTab(+1); return true; }
        // Clic dans la barre hors onglets : consommé quand même.
        return true;
    }

    /** Capte les clics sur la barre d'onglets affichée par l'écran de compétences Puffish. */
    public static void onForeignMouse(ScreenEvent.MouseButtonPressed.Pre e) {
        // Only left presses on one third-party skills screen are intercepted; that screen is
        // matched by fully qualified class name, so no compile-time reference to it exists.
        if (e.getButton() != 0) return;
        if (!e.getScreen().getClass().getName()
                .equals("net.puffish.skillsmod.client.gui.SkillsScreen")) return;
        // Cancelling the event keeps the host screen from also handling a click that landed on the
        // bar.
        if (foreignClick(e.getMouseX(), e.getMouseY())) e.setCanceled(true);
    }

    /** Ouvre l'inventaire MMO directement sur un onglet. */
    private static void openOn(Tab t) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) return;
        MMOInventoryScreen s = new MMOInventoryScreen(
                mc.player.inventoryMenu, mc.player.getInventory(), mc.player.getDisplayName());
        // Set before setScreen, so init positions slots for the chosen tab; selectTab afterwards
        // runs that tab's open hook. The sound is skipped because the tab is already active.
        s.activeTab = t;
        mc.setScreen(s);
        s.selectTab(t);
    }

    private ItemStack bagStack(int b) {
        // Bag b (0 or 1) comes from the frame's supplier when framed, otherwise from menu slot 66
        // + b.
        if (frameBags != null) return frameBags.apply(b);
        return menu.slots.get(66 + b).getItem();
    }

    // ── Cadre réutilisable (inventaire dessiné par un autre écran) ──

    Map<Integer, int[]> frameCells() {
        // Maps menu index to reference coordinates for the equipment, cosmetic, right-column and
        // offhand cells, so a host screen can hit-test and draw them.
        Map<Integer, int[]> m = new HashMap<>();
        for (int i = 0; i < LEFT_ROWS; i++) {
            m.put(LEFT_MENU_IDX[i], new int[]{leftSlotX[i], leftSlotY[i]});
            m.put(62 + LEFT_COSMETIC_IDX[i], new int[]{cosmeticSlotX(i), cosmeticSlotY(i)});
        }
        for (int i = 0; i < RIGHT_ROWS; i++) {
            int cs = RIGHT_CS_IDX[i];
            m.put(cs == 3 ? 116 : 46 + cs, new int[]{csX[cs], csY[cs]});
        }
        // Offhand is vanilla menu slot 45.
        m.put(45, new int[]{offhandX, offhandY});
        return m;
    }

    /**
     * Creates an instance that is never opened with setScreen. frameResize must be called before
     * any layout getter, because only it or init runs computeLayout.
     */
    static MMOInventoryScreen frame(IntFunction<ItemStack> bags) {
        Minecraft mc = Minecraft.getInstance();
        MMOInventoryScreen s = new MMOInventoryScreen(mc.player.inventoryMenu, mc.player.getInventory(),
                mc.player.getDisplayName());
        s.framed = true;
        s.frameBags = bags;
        return s;
    }

    /**
     * The same two-pass sizing as init, but without super.init, slot moves or camera changes.
     * leftPos and topPos are 0, so every getter returns absolute reference coordinates.
     */
    void frameResize(int w, int h) {
        this.width = w;
        this.height = h;
        canvas.resize(0, 0, w, h);
        navH = Math.round(BASE_NAV_H * canvas.scale());
        canvas.resize(0, navH, w, Math.max(1, h - navH));
        navH = Math.round(BASE_NAV_H * canvas.scale());
        canvas.resize(0, navH, w, Math.max(1, h - navH));
        this.imageWidth = Math.max(320, canvas.width() - MARGIN_H * 2);
        this.imageHeight = Math.max(200, canvas.height());
        leftPos = 0;
        topPos = 0;
        computeLayout();
    }

    /**
     * These getters expose this instance's layout in reference units to the host screen and are
     * valid only after frameResize.
     */
    int frameNavH() { return navH; }
    int frameInvX(int i) { return gridSlotX(i); }
    int frameInvY(int i) { return gridSlotY(i); }
    int frameBagX(int local) { return bagExtSlotX(local); }
    int frameBagY(int bag, int local) { return bagExtSlotY(bag, local); }
    int frameBagEqX(int b) { return bagEqX[b]; }
    int frameBagEqY(int b) { return bagEqY[b]; }
    int frameHotX(int i) { return hotX(i); }
    int frameHotY() { return hotY; }
    int frameTrashX() { return trashX(); }
    int frameTrashY() { return trashY(); }
    int frameCenterX() { return cenX; }
    int frameCenterW() { return cenW; }
    int frameTop() { return panelY; }
    /**
     * hotY - 1 - 6, the same top edge as the dark hotbar plate.
     */
    int frameHotbarTop() { return hotY - SLOT_M - 6; }
    boolean frameTrashMode() { return trashMode; }
    void frameTrashMode(boolean on) { trashMode = on; }

    /**
     * Like layout3d, but the host supplies the centre rectangle. Only the hotbar area is kept
     * flat, and the bottom band starts 2 pixels above it.
     */
    void frameLayout3d(ImmersivePanels p, ImmersivePanels.Rect center) {
        float nb = navH;
        float leftW = (float) canvas.toRealX(cenX - GAP + 3);
        float rightL = (float) canvas.toRealX(rightX - 3);
        p.sideFactor = 1.9f;
        p.mag = 0.85f * HudStyle.scale(this.width, this.height) / canvas.scale();
        p.bottomMag = p.mag / 0.85f * 0.965f;
        p.bottomLiftPx = 0;
        float hx0 = (float) canvas.toRealX(Math.min(offhandX, hotStartX) - SLOT_M - 6);
        float hx1 = (float) canvas.toRealX(hotX(8) + 16 + SLOT_M + 6);
        float hy0 = (float) canvas.toRealY(hotY - SLOT_M - 6);
        p.bottomSolid = List.of(new ImmersivePanels.Rect(hx0, hy0, hx1 - hx0, this.height - hy0));
        p.center = center;
        float bottomTop = hy0 - 2f;
        p.layout(
            new ImmersivePanels.Rect(0, nb, leftW, this.height - nb),
            new ImmersivePanels.Rect(rightL, nb, this.width - rightL, this.height - nb),
            new ImmersivePanels.Rect(leftW, bottomTop, rightL - leftW, this.height - bottomTop));
    }

    /** Dessine le cadre et les cellules d'équipement ; renvoie l'item survolé. */
    ItemStack frameDraw(GuiGraphics g, int mx, int my) {
        // Draws the chrome first. The flush then submits it before the cells are drawn, so the
        // cell items go on top.
        Font font = Minecraft.getInstance().font;
        renderPanels(g);
        renderEquipmentPanel(g, mx, my);
        renderRightPanel(g, mx, my);
        renderTrash(g, font, mx, my);
        renderHotbarPanel(g, mx, my);
        g.flush();
        // Each hovered non-empty cell replaces the previous one, so the last in drawing order
        // wins: left column, cosmetics, right column, offhand.
        ItemStack hover = ItemStack.EMPTY;
        for (int i = 0; i < LEFT_ROWS; i++) {
            ItemStack h = frameCell(g, font, LEFT_MENU_IDX[i], leftSlotX[i], leftSlotY[i], mx, my);
            if (!h.isEmpty()) hover = h;
            h = frameCell(g, font, 62 + LEFT_COSMETIC_IDX[i], cosmeticSlotX(i), cosmeticSlotY(i), mx, my);
            if (!h.isEmpty()) hover = h;
        }
        for (int i = 0; i < RIGHT_ROWS; i++) {
            int cs = RIGHT_CS_IDX[i];
            ItemStack h = frameCell(g, font, cs == 3 ? 116 : 46 + cs, csX[cs], csY[cs], mx, my);
            if (!h.isEmpty()) hover = h;
        }
        ItemStack h = frameCell(g, font, 45, offhandX, offhandY, mx, my);
        if (!h.isEmpty()) hover = h;
        return hover;
    }

    /**
     * Three cases. If the host's real slot has an item, the host draws it and nothing is drawn
     * here. If the real slot is empty, only the placeholder icon is drawn. With no real slot, this
     * menu's own item is drawn.
     */
    private ItemStack frameCell(GuiGraphics g, Font font, int idx, int x, int y, int mx, int my) {
        if (idx >= menu.slots.size()) return ItemStack.EMPTY;
        Slot s = menu.slots.get(idx);
        Slot real = frameReal != null ? frameReal.apply(idx) : null;
        // Un vrai slot plein se dessine lui-même
        if (real != null && real.hasItem()) return ItemStack.EMPTY;
        // Returns EMPTY early for out-of-range indices so menu.slots.get is never called beyond
        // the list.
        ItemStack st = real != null ? ItemStack.EMPTY : s.getItem();
        if (st.isEmpty()) {
            // An empty cell shows the slot's placeholder sprite, looked up by atlas and sprite
            // name, when it has one.
            Pair<ResourceLocation, ResourceLocation> icon = s.getNoItemIcon();
            if (icon != null) {
                TextureAtlasSprite sprite = Minecraft.getInstance().getTextureAtlas(icon.getFirst())
                        .apply(icon.getSecond());
                g.blit(x, y, 0, 16, 16, sprite);
            }
            return ItemStack.EMPTY;
        }
        ItemRarity.slotTint(g, x - SLOT_M, y - SLOT_M, SLOT, st);
        g.renderItem(st, x, y);
        g.renderItemDecorations(font, st, x, y);
        // The hover test covers the whole 18-unit frame, not only the 16 px item.
        return onFrame(mx, my, x, y, SLOT) ? st : ItemStack.EMPTY;
    }

    /**
     * Switches the active tab, plays the matching sound, re-places or parks the slots, and runs
     * the tab's open hook. updateSlotVisibility has to follow the activeTab change, or the slots
     * would keep the old tab's positions.
     */
    private void selectTab(Tab tab) {
        // The foreign instance cannot switch pages; any tab other than Talents opens a full screen
        // on that tab instead.
        if (foreign) {
            // Depuis un écran tiers : on rouvre l'inventaire MMO sur l'onglet choisi.
            if (tab != Tab.TALENTS) {
                FoxSounds.play("ui.dialogue_choice");
                openOn(tab);
            }
            return;
        }
        // If PuffishBridge.openSkills() returns true, the method returns at once, leaving
        // activeTab, the slots and the sounds unchanged.
        if (tab == Tab.TALENTS && PuffishBridge.openSkills()) return;
        // The sound plays only on a real change. Entering the map and leaving it get their own
        // sounds; every other switch uses the dialogue choice sound.
        if (tab != activeTab) {
            FoxSounds.play(tab == Tab.MAP ? "ui.map_open_tab"
                    : activeTab == Tab.MAP ? "ui.map_close_tab" : "ui.dialogue_choice");
        }
        activeTab = tab;
        updateSlotVisibility();
        if (tab == Tab.MAP) mapTab.reset();
        if (tab == Tab.QUESTS) questsTab.onOpen();
        if (tab == Tab.CATALOG) catalogTab.onOpen();
        if (tab == Tab.ADMIN) adminTab.onOpen();
        if (tab == Tab.MOUNTS) mountsTab.onOpen();
    }

    private void renderNavBar(GuiGraphics g, int mx, int my) {
        float scale = canvas.scale();
        // The bar is drawn in nav units, with real coordinates divided by the canvas scale and the
        // pose scaled back up.
        int navW = Math.round(this.width / scale);
        int lmx = Math.round(mx / scale);
        int lmy = Math.round(my / scale);
        g.pose().pushPose();
        g.pose().scale(scale, scale, 1f);
        // The nine-slice is scaled so the texture's height maps onto the 36-unit bar.
        Kit.nine(g, Kit.TAB_BAR, 0, 0, navW, BASE_NAV_H, (float) BASE_NAV_H / Kit.TAB_BAR.h());
        FlexNode row = buildNavTabs();
        // Uses the same layout call as the click handlers, so drawn tabs and hit areas coincide.
        row.layout(navRowX(navW, row.width()), 0, row.width(), BASE_NAV_H);
        row.draw(g, canvas, lmx, lmy);
        Font font = Minecraft.getInstance().font;
        drawCycleKey(g, navPrevKeyX(row), lmx, lmy, false);
        drawCycleKey(g, navNextKeyX(row), lmx, lmy, true);
        g.pose().popPose();
    }

    /** Touches ‹ › de part et d'autre des onglets. */
    private int navPrevKeyX(FlexNode row) { return row.x() - 4 - CYCLE_KEY_W; }
    /**
     * The next key sits 4 units right of the row; the previous key sits 4 + 15 units left of the
     * row's start.
     */
    private int navNextKeyX(FlexNode row) { return row.x() + row.width() + 4; }
    /**
     * A key is 11 units tall, so it spans rows 12 to 22 of the 36-unit bar.
     */
    private static int navKeyY() { return 12; }

    private void drawCycleKey(GuiGraphics g, int x, int lmx, int lmy, boolean next) {
        int y = navKeyY();
        // Same rectangle as isOverCycleKey.
        boolean hover = lmx >= x && lmx < x + CYCLE_KEY_W && lmy >= y && lmy < y + 11;
        KeyHint.keyBox(g, x, y, CYCLE_KEY_W, hover ? 255 : 200);
        // Chevron dessiné pixel par pixel
        int cx = x + CYCLE_KEY_W / 2, cy = y + 5 - 3, col = 0xFF151B28;
        // Four one-pixel columns shrinking from 7 pixels to 1 form the chevron. For the next key
        // they run left to right, so the point faces right; for the previous key they are
        // mirrored.
        for (int i = 0; i < 4; i++) {
            int px = next ? cx - 2 + i : cx + 1 - i;
            g.fill(px, cy + i, px + 1, cy + 7 - i, col);
        }
    }

    private boolean isOverCycleKey(int x, double lmx, double lmy) {
        int y = navKeyY();
        return lmx >= x && lmx < x + CYCLE_KEY_W && lmy >= y && lmy < y + 11;
    }

    private void cycleTab(int dir) {
        List<Tab> all = visibleTabs();
        // indexOf returns -1 when the active tab is not visible, as with the grimoire. Moving
        // forward then lands on the first tab, and moving back with 8 visible tabs gives
        // floorMod(-2, 8) = 6.
        int i = all.indexOf(activeTab);
        // selectTab et non `activeTab = …` : les onglets ont leurs hooks d'ouverture.
        selectTab(all.get(Math.floorMod(i + dir, all.size())));
    }

    // Position X de la rangée d'onglets (alignée à gauche).
    private int navRowX(int navW, int rowW) {
        // Rows start 34 nav units from the left, which leaves room for the previous key at 34 - 4
        // - 15 = 15.
        return 34;
    }

    private boolean currenciesFit(int navW, FlexNode row) {
        return navNextKeyX(row) + CYCLE_KEY_W + 10 <= navW - NAV_RIGHT_MARGIN - navCurrencyWidth();
    }

    /** Largeur de la pièce + du montant affichés dans la barre. */
    private int navCurrencyWidth() {
        Font font = Minecraft.getInstance().font;
        return 16 + font.width(String.valueOf(PocketHudState.getAmount()));
    }

    private void renderNavCurrencies(GuiGraphics g, Font font, int navW, int yOff) {
        String coins = String.valueOf(PocketHudState.getAmount());
        int textY = 14 + yOff;
        int tx = navW - NAV_RIGHT_MARGIN - font.width(coins);
        if (yOff > 0) {
            g.fill(tx - COIN_SIZE - 9, yOff + 1, navW - NAV_RIGHT_MARGIN + 5, yOff + BASE_NAV_H - 1, -1609560044);
        }
        g.drawString(font, coins, tx, textY, -10390, true);
        int cx = tx - COIN_SIZE - 4;
        int cy = 12 + yOff;
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        g.blit(COIN_TEX, cx, cy, COIN_SIZE, COIN_SIZE, 0f, 0f, 16, 16, 16, 16);
        RenderSystem.disableBlend();
    }

    private static final ResourceLocation COIN_TEX = ResourceLocation.fromNamespaceAndPath("foxdeathmod",
            "textures/gui/coin.png");
    private static final int COIN_SIZE = 12;
    /**
     * renderStatRow advances by this much per row.
     */
    private static final int STAT_ROW_H = 9;
    private static final int STAT_CARD_H = 28;
    /**
     * Written by renderCenterPanel and read later in the same frame by renderPlayer. It is 0 until
     * the centre panel first draws, and renderPlayer then falls back to the panel bottom.
     */
    private int cenFloorY;

    private void renderPanels(GuiGraphics g) {
        // Bounds of the whole window in reference units; x0 is negative when the canvas is offset
        // from the left edge.
        int x0 = (int) Math.floor(canvas.toRefX(0));
        int x1 = (int) Math.ceil(canvas.toRefX(this.width));
        int y1 = (int) Math.ceil(canvas.toRefY(this.height));
        // The immersive inventory draws no page backdrop, so the world stays visible between the
        // panels.
        if (!immersive || activeTab != Tab.INVENTORY) {
            PageStyle.backdrop(g, x0, panelY, x1 - x0, y1 - panelY);
        }
        // eqW is 181 with the default sizes; both column rectangles extend 3 units past the layout
        // edges, matching layout3d's split lines.
        int eqW = cenX - eqX - GAP;
        if (immersive && activeTab == Tab.INVENTORY) {
            Kit.invPanel(g, x0, panelY, eqX + eqW + 3 - x0, y1 - panelY, INV_K);
            Kit.invPanel(g, rightX - 3, panelY, x1 - (rightX - 3), y1 - panelY, INV_K);
        } else {
            PageStyle.column(g, x0, panelY, eqX + eqW + 3 - x0, y1 - panelY, true);
            PageStyle.column(g, rightX - 3, panelY, x1 - (rightX - 3), y1 - panelY, false);
        }
        int stripTop = hotbarStripTop();
        // A separate strip behind the hotbar is drawn only outside immersive mode.
        if (!immersive) {
            g.fill(eqX + eqW + 3, stripTop, rightX - 3, y1, -2147087854);
            g.fill(eqX + eqW + 3, stripTop, rightX - 3, stripTop + 1, 1089847162);
        }
    }

    private int hotbarStripTop() {
        // hotY - 1 - 3 - 3, which puts the strip 7 units above the slot origins.
        return hotY - SLOT_M - HOTBAR_TOP_PAD - 3;
    }

    private void columnTitle(GuiGraphics g, Font font, String title, int x, int w, int y) {
        // In immersive inventory the title is placed at a fixed offset from panelY, round(21.56) -
        // 5 = 17, regardless of y, and drawn without the separator.
        if (immersive && activeTab == Tab.INVENTORY) {
            PageStyle.titleCentered(g, font, title, x + w / 2, panelY + Math.round(21.56f) - 5, 1f, -9846, true);
            return;
        }
        // The flat title sits 5 units below y, with its separator at y + 20, inside the 22-unit
        // TITLE_H band.
        PageStyle.titleCentered(g, font, title, x + w / 2, y + 5, 1.1f, -9846, true);
        CustomButton.separator(g, x + 4, y + 20, w - 8);
    }

    // Couleurs de texte, plus claires en immersif
    private int dim() { return immersive ? -1644049 : -6248264; }
    private int faint() { return immersive ? -3551270 : -10722448; }
    private int gray() { return immersive ? -2235670 : -6248264; }

    /**
     * Only frames, labels and stats are drawn here; items come from super.render at the same slot
     * positions repositionSlots assigned.
     */
    private void renderEquipmentPanel(GuiGraphics g, int mx, int my) {
        Font font = Minecraft.getInstance().font;
        int eqW = cenX - eqX - GAP;
        columnTitle(g, font, "ÉQUIPEMENT", eqX, eqW, sidePanelY);
        for (int i = 0; i < LEFT_ROWS; i++) {
            int sx = leftSlotX[i], sy = leftSlotY[i];
            // Hover uses the 18-unit frame test shared by all cells.
            boolean hov = onFrame(mx, my, sx, sy, CS_SIZE);
            CustomButton.slot(g, sx - SLOT_M, sy - SLOT_M, CS_SIZE, CS_SIZE, hov);
            drawEqLabel(g, font, sx + CS_SIZE + 4, sy, LEFT_LABELS[i]);
            int cx = cosmeticSlotX(i), cy = cosmeticSlotY(i);
            boolean cHov = onFrame(mx, my, cx, cy, CS_SIZE);
            CustomButton.slot(g, cx - SLOT_M, cy - SLOT_M, CS_SIZE, CS_SIZE, cHov);
        }
        for (int i = 0; i < RIGHT_ROWS; i++) {
            int sx = rightSlotX[i], sy = rightSlotY[i];
            boolean hov = onFrame(mx, my, sx, sy, CS_SIZE);
            CustomButton.slot(g, sx - SLOT_M, sy - SLOT_M, CS_SIZE, CS_SIZE, hov);
            drawEqLabel(g, font, sx + CS_SIZE + 4, sy, RIGHT_LABELS[i]);
        }
        for (int b = 0; b < BAG_COUNT; b++) {
            int sx = bagEqX[b], sy = bagEqY[b];
            boolean hov = onFrame(mx, my, sx, sy, CS_SIZE);
            CustomButton.slot(g, sx - SLOT_M, sy - SLOT_M, CS_SIZE, CS_SIZE, hov);
            // A bag label shows +capacity when the equipped bag gives cells, and Sac 1 or Sac 2
            // otherwise.
            int cap = FoxInventoryMenu.bagCapacity(bagStack(b));
            drawEqLabel(g, font, sx + CS_SIZE + 4, sy, cap > 0 ? "+" + cap : "Sac " + (b + 1));
        }
        // Stats start 14 units below the bag row's frame.
        int statsY = bagEqY[0] + SLOT + 14;
        if (activeTab == Tab.CATALOG) {
            int y1 = (int) Math.ceil(canvas.toRefY(this.height));
            int cy = statsY - 8;
            // In the catalog, the category list replaces the stats and runs down to 6 units above
            // the window bottom.
            catalogTab.renderCategories(g, font, mx, my, eqX, cy, eqW, y1 - 6 - cy, canvas);
        } else {
            renderEquipmentStats(g, font, eqX, eqW, statsY);
        }
    }

    // Libellé réduit, centré verticalement sur le slot
    private void drawEqLabel(GuiGraphics g, Font font, int x, int y, String text) {
        g.pose().pushPose();
        g.pose().scale(EQ_LABEL_SCALE, EQ_LABEL_SCALE, 1f);
        // Inside the 0.75 pose, coordinates are divided by 0.75. Vertical centring uses (18 - 9 ×
        // 0.75) / 2 = 5.625 units below the slot top, given the 9-pixel vanilla line height.
        int sx = Math.round(x / EQ_LABEL_SCALE);
        float f = CS_SIZE;
        int sy = Math.round((y + (f - font.lineHeight * EQ_LABEL_SCALE) / 2f) / EQ_LABEL_SCALE);
        g.drawString(font, text, sx, sy, gray(), false);
        g.pose().popPose();
    }

    private void renderEquipmentStats(GuiGraphics g, Font font, int x, int w, int y) {
        LocalPlayer p = Minecraft.getInstance().player;
        if (p == null) return;
        PlayerClass.active(p);
        // Gear totals supply resistance, evasion and the bonus list; armour and toughness come
        // from the player's attributes instead.
        Map<String, Double> totals = equippedTotals(p);
        int cy = y;
        // The score header and max-health row appear only outside immersive mode, where the plates
        // do not already show them.
        if (!immersive) {
            cy = statsHeader(g, font, "SCORE", x, w, cy);
            cy = renderStatRow(g, font, x, w, cy, "GS équipé", String.valueOf(GearScore.equipped(p)), 1);
            cy += 6;
        }
        double armor = p.getAttributeValue(Attributes.ARMOR);
        double tough = p.getAttributeValue(Attributes.ARMOR_TOUGHNESS);
        double rm = totals.getOrDefault("spell_resistance", 0.0);
        // Evasion is capped at 35 for display; a 42.3 total shows as 35 %.
        double evasion = Math.min(35.0, totals.getOrDefault("evasion_pct", 0.0));
        cy = statsHeader(g, font, "DÉFENSE", x, w, cy);
        if (!immersive) {
            cy = renderStatRow(g, font, x, w, cy, "Vie max", String.valueOf(Math.round(p.getMaxHealth())), 0);
        }
        cy = renderStatRow(g, font, x, w, cy, "Armure " + Math.round(armor),
                "-" + trimPercent(100.0 * GearCombat.armorReduction(armor)) + " %", 1);
        cy = renderStatRow(g, font, x, w, cy, "Robustesse " + Math.round(tough),
                "-" + trimPercent(100.0 * GearCombat.toughnessReduction(tough)) + " %", 2);
        cy = renderStatRow(g, font, x, w, cy, "Résist. magique " + Math.round(rm),
                "-" + trimPercent(100.0 * GearCombat.magicReduction(rm)) + " %", 3);
        cy = renderStatRow(g, font, x, w, cy, "Esquive", trimPercent(evasion) + " %", 4);
        cy += 6;
        // Each bonus row advances i, which both alternates the row background and detects an empty
        // list.
        cy = statsHeader(g, font, "BONUS D'ÉQUIPEMENT", x, w, cy);
        int i = 0;
        for (Map.Entry<String, Double> e : totals.entrySet()) {
            String k = e.getKey();
            // les stats défensives sont déjà affichées au-dessus
            if (k.equals("bonus_max_health") || k.equals("armor") || k.equals("armor_toughness")
                    || k.equals("spell_resistance") || k.equals("evasion_pct")) continue;
            // Keys missing from GearStats.STATS are skipped, since they have no label or percent
            // flag.
            GearStats.Stat stat = GearStats.STATS.get(k);
            if (stat == null) continue;
            // Percent stats are signed, as in +3.5 %; flat stats get a leading plus, as in +12.
            String v = stat.pct() ? pct(e.getValue()) : "+" + trimPercent(e.getValue());
            cy = renderStatRow(g, font, x, w, cy, stat.label(), v, i++);
        }
        // Shown when no bonus row was drawn, which includes the case where only defensive stats
        // are present.
        if (i == 0) {
            PageStyle.small(g, font, "Aucun bonus pour l'instant", x + 12, cy + 1, faint());
        }
    }

    // Somme des stats des pièces d'équipement portées (valeurs ~0 retirées)
    private static Map<String, Double> equippedTotals(Player p) {
        // The map is seeded with every STATS key, so its iteration order follows STATS rather than
        // the order pieces were met.
        Map<String, Double> out = new LinkedHashMap<>();
        for (String k : GearStats.STATS.keySet()) out.put(k, 0.0);
        // Sums the stats of each gear piece in GearTable.SLOTS; items that Gear.read cannot
        // resolve into a piece add nothing.
        for (EquipmentSlot slot : GearTable.SLOTS) {
            Gear.Info info = Gear.read(p.getItemBySlot(slot));
            GearTable.Piece piece = info == null ? null : info.piece();
            if (piece == null) continue;
            for (Map.Entry<String, Double> e : piece.stats().entrySet()) {
                // For example, two pieces with 2.5 and 1.0 of the same stat merge to 3.5.
                out.merge(e.getKey(), e.getValue(), Double::sum);
            }
        }
        // Removes near-zero totals, including the 0.0 seeds, so only stats that are actually
        // present remain.
        out.values().removeIf(v -> Math.abs(v) < 0.05);
        return out;
    }

    private int statsHeader(GuiGraphics g, Font font, String title, int x, int w, int y) {
        // Immersive inventory headers come from KitPage.section, which also returns the next y.
        if (immersive && activeTab == Tab.INVENTORY) {
            return KitPage.section(g, font, title, x, w, y);
        }
        PageStyle.diamond(g, x + 12, y + 3, 2, -671878);
        PageStyle.small(g, font, title, x + 18, y, -671878);
        g.fill(x + 10, y + 9, x + w - 10, y + 10, 1089847162);
        // The flat header is 12 units tall: diamond and title on the first line, rule at y + 9.
        return y + 12;
    }

    private record BonusRow(String label, double value, boolean percent) {}

    private static List<BonusRow> allBonusRows(EquipmentStatsPacket stats) {
        return List.of(
                new BonusRow("Dégâts physiques", stats.physicalDamageBonus(), false),
                new BonusRow("Dégâts magiques", stats.magicDamageBonus(), false),
                new BonusRow("Chance de critique", stats.critChancePercent(), true),
                new BonusRow("Dégâts critiques", stats.critDamagePercent(), true),
                new BonusRow("Hâte", stats.hastePercent(), true),
                new BonusRow("Polyvalence", stats.versatilityPercent(), true),
                new BonusRow("Blocage", stats.blockPercent(), true),
                new BonusRow("Vol de vie", stats.lifestealPercent(), true),
                new BonusRow("Vitesse de déplacement", stats.moveSpeedPercent(), true),
                new BonusRow("Pénétration d'armure", stats.armorPenetrationPercent(), true),
                new BonusRow("Esquive", stats.dodgePercent(), true),
                new BonusRow("Double Shot", stats.doubleShotPercent(), true),
                new BonusRow("Régénération de vie", stats.hpRegenPercent(), true));
    }

    private static List<BonusRow> visibleBonusRows(EquipmentStatsPacket stats) {
        return allBonusRows(stats).stream().filter(r -> Math.abs(r.value()) >= 0.05).toList();
    }

    // Ligne libellé / valeur, fond alterné une ligne sur deux
    private int renderStatRow(GuiGraphics g, Font font, int x, int w, int y, String label, String value, int index) {
        // Even rows get a faint band, so the bands alternate with the caller's counter.
        if (index % 2 == 0) {
            g.fill(x + 10, y - 1, x + w - 10, y + STAT_ROW_H - 1, 352321535);
        }
        PageStyle.small(g, font, label, x + 13, y + 1, dim());
        // The value is measured at three quarters of its font width to right-align it 13 units
        // from the column's right edge.
        int valueW = Math.round(font.width(value) * 0.75f);
        PageStyle.small(g, font, value, x + w - 13 - valueW, y + 1, -1644049);
        return y + STAT_ROW_H;
    }

    /**
     * Adds a plus for zero and positive values; negative ones keep their own minus, so -1.0 gives
     * -1 %.
     */
    private static String pct(double value) {
        return (value >= 0.0 ? "+" : "") + trimPercent(value) + " %";
    }

    // Arrondi au dixième, sans décimale si entier
    private static String trimPercent(double value) {
        // Rounds to one decimal: 12.04 becomes 12.0 and prints as 12, while 3.25 becomes 3.3.
        double rounded = Math.round(value * 10.0) / 10.0;
        return rounded == Math.floor(rounded) ? String.valueOf((long) rounded) : String.valueOf(rounded);
    }

    private void renderCenterPanel(GuiGraphics g, int mx, int my) {
        Font font = Minecraft.getInstance().font;
        LocalPlayer p = Minecraft.getInstance().player;
        if (p == null) return;
        drawNameBanner(g, font, p);
        int xpBarWFull = cenW - 40;
        int xpBarW = Math.round(xpBarWFull * 0.7f);
        int xpBarX = cenX + (cenW - xpBarW) / 2;
        int xpBarY = panelY + 40;
        int xpBarH = Math.max(3, Math.round(xpBarW * 30f / 800f));
        int xpFillW = 0;
        if (xpFillW > 0) {
            canvas.scissor(g, xpBarX, xpBarY, xpBarX + xpFillW, xpBarY + xpBarH);
            CustomButton.levelBarFill(g, xpBarX, xpBarY, xpBarW, xpBarH);
            g.disableScissor();
        }
        // The cards end GAP units above the hotbar strip, and the figure's floor sits 12 units
        // above the cards.
        int cardsY = hotbarStripTop() - GAP - STAT_CARD_H;
        cenFloorY = cardsY - 12;
        // The spotlight and pedestal centre on the canvas middle, not on cenX.
        int cx = canvas.width() / 2;
        if (!immersive) {
            PageStyle.spotlight(g, cx, xpBarY + xpBarH + 6, cenFloorY);
            PageStyle.pedestal(g, cx, cenFloorY, 46, 8);
        }
        renderStatCards(g, font, cenX + 6, cenW - 12, cardsY);
    }

    private void renderStatCards(GuiGraphics g, Font font, int x, int w, int y) {
        LocalPlayer p = Minecraft.getInstance().player;
        if (p == null) return;
        int gap = 5;
        // Four cards with three 5-unit gaps, each at most 64 units wide.
        int cw = Math.min(64, (w - 3 * gap) / 4);
        if (immersive) {
            // deux plaques (vie / score) + bourse
            int pw = Math.round(52.727272f);
            // k scales the kit artwork so a plate is 53 units wide; its height scales by the same
            // factor.
            float k = pw / 290f;
            int bottom = y + STAT_CARD_H - 6;
            // Both plates and their gap, 111 units, are centred in the given width.
            int sx2 = x + (w - (2 * pw + gap)) / 2;
            kitPlate(g, font, Kit.INV_PLATE_HP, sx2, bottom, pw, k, String.valueOf(Math.round(p.getMaxHealth())),
                    -34182);
            kitPlate(g, font, Kit.INV_PLATE_GS, sx2 + pw + gap, bottom, pw, k, String.valueOf(GearScore.equipped(p)),
                    -9846);
            // The purse amount goes 3 units below the plates' bottom.
            renderCoins(g, font, x + w / 2, bottom + 3);
            return;
        }
        // Four-card width, centred; with 64-unit cards that is 4 × 64 + 3 × 5 = 271.
        int total = 4 * cw + 3 * gap;
        int sx = x + (w - total) / 2;
        double armor = p.getAttributeValue(Attributes.ARMOR);
        double rm = equippedTotals(p).getOrDefault("spell_resistance", 0.0);
        PageStyle.statCard(g, font, sx, y, cw, STAT_CARD_H, "VIE", String.valueOf(Math.round(p.getMaxHealth())), null, -2074022);
        PageStyle.statCard(g, font, sx + (cw + gap), y, cw, STAT_CARD_H, "GS", String.valueOf(GearScore.equipped(p)), null,
                -671878);
        PageStyle.statCard(g, font, sx + 2 * (cw + gap), y, cw, STAT_CARD_H, "ARMURE", String.valueOf(Math.round(armor)),
                "-" + trimPercent(100.0 * GearCombat.armorReduction(armor)) + " % phys.", -3551270);
        PageStyle.statCard(g, font, sx + 3 * (cw + gap), y, cw, STAT_CARD_H, "RÉSIST.", String.valueOf(Math.round(rm)),
                "-" + trimPercent(100.0 * GearCombat.magicReduction(rm)) + " % magie", -9653008);
        // Outside immersive mode the purse sits 12 units above the cards.
        renderCoins(g, font, x + w / 2, y - 12);
    }

    private static final ResourceLocation BOURSE = ResourceLocation.fromNamespaceAndPath("foxdeathmod",
            "textures/gui/kit/inv/bourse.png");
    private static final int RIBBON_H = 24;
    private static final int RIBBON_TAIL = 14;
    private static final int LEVEL_R = 15;
    /**
     * Scale passed to Kit.invPanel for both immersive side panels.
     */
    private static final float INV_K = 0.22f;
    /**
     * Banner height. Its width follows the artwork's aspect ratio, and layout3d's stats strip is
     * measured from it.
     */
    private static final int BANNER_H = 78;
    private static final int CEN_HEADER_H = 50;
    /** Mode poubelle : chaque clic sur un objet le détruit. */
    private boolean trashMode;
    private static final int BLOCKED_CROSS_COLOR = -3399134;

    // Montant de la bourse (séparateur de milliers français), icône à gauche
    private void renderCoins(GuiGraphics g, Font font, int cx, int y) {
        // French grouping may use a narrow or regular no-break space, and both become plain
        // spaces: 1234567 shows as 1 234 567.
        String n = String.format(Locale.FRANCE, "%,d", PocketHudState.getAmount()).replace('\u202f', ' ')
                .replace('\u00a0', ' ');
        Component t = WynxusStyle.wyn(n);
        int icon = 10;
        int tw = font.width(t);
        // Icon, a 3-unit gap and the text are centred together on cx.
        int total = icon + 3 + tw;
        int x = cx - total / 2;
        // Pending draws are flushed so the blend state set next applies only to the purse icon
        // blit.
        g.flush();
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        g.blit(BOURSE, x, y - 1, icon, icon, 0f, 0f, 32, 32, 32, 32);
        RenderSystem.disableBlend();
        g.drawString(font, t, x + icon + 3, y, -9846, true);
    }

    private static void kitPlate(GuiGraphics g, Font font, Kit.Piece p, int x, int bottom, int w, float k, String value,
            int col) {
        // The plate image is scaled by k and sits with its bottom on the given line; the value is
        // centred on the plate at 1.3 scale.
        int h = Math.round(p.h() * k);
        Kit.image(g, p, x, bottom - h, Math.round(p.w() * k), h);
        float sc = 1.3f;
        g.pose().pushPose();
        g.pose().translate(x + w / 2f - font.width(value) * sc / 2f, bottom - 80f * k - 3.5f * sc, 0f);
        g.pose().scale(sc, sc, 1f);
        g.drawString(font, value, 0, 0, col, true);
        g.pose().popPose();
    }

    // Survol du cadre d'un slot (marge décor comprise)
    private boolean onFrame(int mx, int my, int sx, int sy, int size) {
        // The frame begins SLOT_M before the slot origin. For sx = 100 and size 18, x from 99 up
        // to 116 counts as hover.
        int x0 = sx - SLOT_M;
        int y0 = sy - SLOT_M;
        return mx >= x0 && mx < x0 + size && my >= y0 && my < y0 + size;
    }

    private void drawKitBanner(GuiGraphics g, Font font, LocalPlayer p) {
        Kit.Piece b = Kit.INV_BANNER;
        int h = BANNER_H;
        // Width follows the banner artwork's aspect ratio at a height of 78.
        int w = Math.round((float) (h * b.w()) / b.h());
        int x = cenX + cenW / 2 - w / 2;
        int y = panelY + 1;
        Kit.image(g, b, x, y, w, h);
        String name = p.getName().getString().toUpperCase(Locale.ROOT);
        Component nm = PageStyle.wyn(name);
        // The name scale is the smaller of 1.35 and the scale that fits 52% of the banner width.
        // Max(1, …) keeps an empty name from dividing by zero.
        float ns = Math.min(1.35f, w * 0.52f / Math.max(1, font.width(nm)));
        g.pose().pushPose();
        g.pose().translate(x + w / 2f - font.width(nm) * ns / 2f, y + h * 0.465f - 4f * ns, 0f);
        g.pose().scale(ns, ns, 1f);
        g.drawString(font, nm, 0, 0, -7256, true);
        g.pose().popPose();
        PlayerClass cls = PlayerClass.active(p);
        String c = cls == null ? "SANS CLASSE" : cls.name.toUpperCase(Locale.ROOT);
        // The class line is capped at 0.48 scale and at 30% of the banner width.
        float cs = Math.min(0.48f, w * 0.3f / Math.max(1, font.width(c)));
        g.pose().pushPose();
        g.pose().translate(x + w / 2f - font.width(c) * cs / 2f, y + h * 0.671f - 4.5f * cs, 0f);
        g.pose().scale(cs, cs, 1f);
        g.drawString(font, c, 0, 0, cls == null ? -5195582 : -671878, true);
        g.pose().popPose();
    }

    private void drawNameBanner(GuiGraphics g, Font font, LocalPlayer p) {
        // Immersive inventory uses the kit banner; other cases draw the ribbon with the class name
        // below it.
        if (immersive && activeTab == Tab.INVENTORY) {
            drawKitBanner(g, font, p);
            return;
        }
        drawRibbon(g, font, p);
        PlayerClass cls = PlayerClass.active(p);
        String c = cls == null ? "SANS CLASSE" : cls.name.toUpperCase(Locale.ROOT);
        int cx = cenX + cenW / 2;
        int cyy = panelY + 4 + RIBBON_H + 6;
        g.pose().pushPose();
        g.pose().translate(cx - font.width(c) * 0.9f / 2f, cyy, 0f);
        g.pose().scale(0.9f, 0.9f, 1f);
        g.drawString(font, c, 0, 0, cls == null ? -6641998 : -671878, true);
        g.pose().popPose();
    }

    // Ruban au nom du joueur, avec queues crantées de chaque côté
    private void drawRibbon(GuiGraphics g, Font font, LocalPlayer p) {
        String name = p.getName().getString().toUpperCase(Locale.ROOT);
        float ns = 1.25f;
        int nameW = Math.round(font.width(name) * ns);
        int cx = cenX + cenW / 2;
        // Immersive ribbons fit the name plus 48 units. Flat ribbons add room for the level
        // diamond and stay at least 130 wide; both stay within the centre zone minus 34.
        int w = immersive ? Math.min(cenW - 28 - 6, nameW + 48)
                : Math.max(130, Math.min(cenW - 28 - 6, nameW + 30 + 34));
        int x = cx - w / 2;
        int y = panelY + 4;
        for (int side = 0; side < 2; side++) {
            int ty0 = y + 5;
            int th = RIBBON_H;
            for (int dy = 0; dy < th; dy++) {
                // The notch depth peaks at 6 on the middle row and falls to 0 at the top and
                // bottom rows, cutting a V into each tail.
                int notch = Math.round(6f * (1f - Math.abs(dy - th / 2f) / (th / 2f)));
                // The first and last tail rows use a separate colour, which outlines the tail.
                int edgeCol = dy != 0 && dy != th - 1 ? -15788766 : -1057636486;
                if (side == 0) {
                    g.fill(x - RIBBON_TAIL + notch, ty0 + dy, x + 2, ty0 + dy + 1, edgeCol);
                } else {
                    g.fill(x + w - 2, ty0 + dy, x + w + RIBBON_TAIL - notch, ty0 + dy + 1, edgeCol);
                }
            }
            // Five shrinking rows under each ribbon end draw the small folds.
            for (int i = 0; i < 5; i++) {
                if (side == 0) {
                    g.fill(x, y + RIBBON_H + i - 4, x + 5 - i, y + RIBBON_H + i - 3, -16381681);
                } else {
                    g.fill(x + w - 5 + i, y + RIBBON_H + i - 4, x + w, y + RIBBON_H + i - 3, -16381681);
                }
            }
        }
        g.fillGradient(x, y, x + w, y + RIBBON_H, -14866887, -15656921);
        g.fill(x, y, x + w, y + 1, -671878);
        g.fill(x, y + 2, x + w, y + 3, 1626718074);
        g.fill(x, y + RIBBON_H - 3, x + w, y + RIBBON_H - 2, 1626718074);
        g.fill(x, y + RIBBON_H - 1, x + w, y + RIBBON_H, -671878);
        int lx = x + LEVEL_R - 2;
        int ly = y + 12;
        // The immersive ribbon shows only the centred, truncated name, without the level diamond.
        if (immersive) {
            int maxW = Math.round((w - 16) / ns);
            String shown = font.width(name) > maxW ? font.plainSubstrByWidth(name, maxW) : name;
            g.pose().pushPose();
            g.pose().translate(cx - font.width(shown) * ns / 2f, y + (RIBBON_H - 8f * ns) / 2f + 0.5f, 0f);
            g.pose().scale(ns, ns, 1f);
            g.drawString(font, shown, 0, 0, -9846, true);
            g.pose().popPose();
            return;
        }
        // Concentric diamonds are drawn from largest to smallest, so each one stays visible as a
        // ring around the next.
        bannerDiamond(g, lx, ly, 16, -16381681);
        bannerDiamond(g, lx, ly, 15, -671878);
        bannerDiamond(g, lx, ly, 13, -14015980);
        bannerDiamond(g, lx, ly, 12, -15394008);
        bannerDiamond(g, lx, ly, 3, -671878);
        // The name centres in the space between the diamond's right edge and the ribbon's end, and
        // it is cut to fit 10 units short of that end.
        int textCx = (lx + LEVEL_R + x + w) / 2;
        String shown = name;
        int maxW = Math.round((x + w - (lx + LEVEL_R) - 10) / ns);
        if (font.width(shown) > maxW) shown = font.plainSubstrByWidth(shown, maxW);
        g.pose().pushPose();
        g.pose().translate(textCx - font.width(shown) * ns / 2f, y + (RIBBON_H - 8f * ns) / 2f + 0.5f, 0f);
        g.pose().scale(ns, ns, 1f);
        g.drawString(font, shown, 0, 0, -9846, true);
        g.pose().popPose();
    }

    private static void bannerDiamond(GuiGraphics g, int cx, int cy, int r, int col) {
        for (int dy = -r; dy <= r; dy++) {
            // Each row's half-width shrinks by one away from the centre, so a diamond of radius r
            // is 2r + 1 rows tall.
            int hw = r - Math.abs(dy);
            g.fill(cx - hw, cy + dy, cx + hw + 1, cy + dy + 1, col);
        }
    }

    // Avatar 2D (hors immersif) orienté vers la souris
    private void renderPlayer(GuiGraphics g, int mx, int my) {
        LocalPlayer p = Minecraft.getInstance().player;
        // Returns at once in immersive mode, where the third-person camera already shows the real
        // player.
        if (p == null || immersive) return;
        int areaY0 = panelY + CEN_HEADER_H;
        // The figure area runs from 50 units under panelY down to cenFloorY, or to the panel
        // bottom before the centre panel has set it.
        int areaH = (cenFloorY > areaY0 ? cenFloorY : panelY + panelH) - areaY0;
        int px = canvas.width() / 2;
        // Scale is a quarter of the smaller of area height and centre width, clamped to 35–70.
        int scale = Math.max(35, Math.min(70, Math.min(areaH, cenW) / 4));
        int py = areaY0 + areaH - 2;
        // A figure about 1.9 × scale tall that would cross the area top is shrunk to fit, but
        // never below 30.
        if (py - scale * 1.9f < areaY0) {
            scale = Math.max(30, Math.round((py - areaY0) / 1.9f));
        }
        // Every rotation field is saved here and restored after drawing, so facing the mouse never
        // changes the real player's orientation.
        float savedYRot = p.getYRot();
        float savedXRot = p.getXRot();
        float savedYRotO = p.yRotO;
        float savedXRotO = p.xRotO;
        float savedYHead = p.yHeadRot;
        float savedYBody = p.yBodyRot;
        // For example, a mouse 40 units right of the figure gives atan(1) = 45°, so yaw is 135.
        float yaw = 180f - (float) Math.toDegrees(Math.atan((mx - px) / 40.0));
        // Pitch tracks the mouse against a point 40% down the area and is halved to keep the head
        // movement small.
        float pitch = (float) Math.toDegrees(Math.atan((my - (areaY0 + areaH * 0.4f)) / 40.0)) * 0.5f;
        p.setYRot(yaw);
        p.setXRot(pitch);
        p.yRotO = yaw;
        p.xRotO = pitch;
        p.yHeadRot = yaw;
        p.yBodyRot = yaw;
        // Called outside the canvas transform, so the position and scale are converted to real
        // pixels here.
        int realPx = (int) Math.round(canvas.toRealX(px));
        int realPy = (int) Math.round(canvas.toRealY(py));
        int realScale = Math.round(scale * canvas.scale());
        g.flush();
        RenderSystem.disableDepthTest();
        // Depth testing is off while the entity is drawn and back on afterwards. The Z rotation by
        // π is the usual flip that makes the model stand upright in GUI space.
        InventoryScreen.renderEntityInInventory(g, realPx, realPy, realScale, new Vector3f(0f, 0f, 0f),
                new Quaternionf().rotateZ((float) Math.PI), null, p);
        RenderSystem.enableDepthTest();
        p.setYRot(savedYRot);
        p.setXRot(savedXRot);
        p.yRotO = savedYRotO;
        p.xRotO = savedXRotO;
        p.yHeadRot = savedYHead;
        p.yBodyRot = savedYBody;
        // Cubees are drawn beside the avatar using the same real-space position and scale.
        renderEquippedCubees(g, realPx, realPy, realScale, p);
    }

    // Cubees du joueur dessinés de part et d'autre de l'avatar
    private void renderEquippedCubees(GuiGraphics g, int px, int py, int scale, LocalPlayer p) {
        if (p.level() == null) return;
        // Looks only within 16 blocks of the player's bounding box, and keeps only cubees whose
        // owner is this player.
        AABB area = p.getBoundingBox().inflate(16.0);
        // Cubees are half the avatar scale, but never below 16, and sit 1.1 × scale to the sides
        // and above the origin.
        int cubeeScale = Math.max(16, scale / 2);
        int offsetX = (int) (scale * 1.1f);
        int cy = py - (int) (scale * 1.1f);
        for (CubeeEntity cubee : p.level().getEntitiesOfClass(CubeeEntity.class, area, c -> c.getOwner() == p)) {
            // Slot 1 goes to the left of the avatar; any other slot goes to the right.
            int sideSign = cubee.getSlot() == 1 ? -1 : 1;
            int cx = px + sideSign * offsetX;
            float savedYRot = cubee.getYRot();
            float savedXRot = cubee.getXRot();
            float savedYRotO = cubee.yRotO;
            float savedXRotO = cubee.xRotO;
            float savedYHead = cubee.yHeadRot;
            float savedYBody = cubee.yBodyRot;
            // Forced to face the viewer while drawn; the saved rotations are put back after the
            // render.
            cubee.setYRot(180f);
            cubee.setXRot(0f);
            cubee.yRotO = 180f;
            cubee.xRotO = 0f;
            cubee.yHeadRot = 180f;
            cubee.yBodyRot = 180f;
            g.flush();
            RenderSystem.disableDepthTest();
            InventoryScreen.renderEntityInInventory(g, cx, cy, cubeeScale, new Vector3f(0f, 0f, 0f),
                    new Quaternionf().rotateZ((float) Math.PI), null, cubee);
            RenderSystem.enableDepthTest();
            cubee.setYRot(savedYRot);
            cubee.setXRot(savedXRot);
            cubee.yRotO = savedYRotO;
            cubee.xRotO = savedXRotO;
            cubee.yHeadRot = savedYHead;
            cubee.yBodyRot = savedYBody;
        }
    }

    private void renderRightPanel(GuiGraphics g, int mx, int my) {
        Font font = Minecraft.getInstance().font;
        columnTitle(g, font, "INVENTAIRE", rightX, rightW, rightPanelY);
        // Frames for the 27 base cells come first, followed by the 13 biome cells that continue
        // the same grid.
        for (int i = 0; i < REAL_COUNT; i++) {
            int sx = gridSlotX(i), sy = gridSlotY(i);
            boolean hov = onFrame(mx, my, sx, sy, SLOT);
            CustomButton.slot(g, sx - SLOT_M, sy - SLOT_M, SLOT, SLOT, hov);
        }
        for (int i = 0; i < 13; i++) {
            int sx = extSlotX(i), sy = extSlotY(i);
            boolean hov = onFrame(mx, my, sx, sy, SLOT);
            CustomButton.slot(g, sx - SLOT_M, sy - SLOT_M, SLOT, SLOT, hov);
        }
        // Seules les cases fournies par le sac équipé sont actives ; les autres sont grisées.
        for (int bagIdx = 0; bagIdx < BAG_COUNT; bagIdx++) {
            // Capacity decides how many of a bag's 24 cells get frames. With capacity 10, the
            // first row and two cells of the next are active and the other 14 are dimmed.
            int capacity = FoxInventoryMenu.bagCapacity(bagStack(bagIdx));
            for (int localIdx = 0; localIdx < BAG_EXT_ROWS_PER_BAG * INV_COLS; localIdx++) {
                int sx = bagExtSlotX(localIdx), sy = bagExtSlotY(bagIdx, localIdx);
                if (localIdx < capacity) {
                    boolean hov = onFrame(mx, my, sx, sy, SLOT);
                    CustomButton.slot(g, sx - SLOT_M, sy - SLOT_M, SLOT, SLOT, hov);
                } else {
                    g.fill(sx - SLOT_M, sy - SLOT_M, sx - SLOT_M + SLOT, sy - SLOT_M + SLOT, 0x66101114);
                }
            }
        }
        // Framed hosts have no crafting area, which is why invStartY does not reserve space for
        // it.
        if (framed) return;

        // -- FABRICATION : grille 2x2 + résultat
        for (int i = 0; i < 4; i++) {
            int sx = craftSlotX(i), sy = craftSlotY(i);
            boolean hov = onFrame(mx, my, sx, sy, SLOT);
            CustomButton.slot(g, sx - SLOT_M, sy - SLOT_M, SLOT, SLOT, hov);
        }
        // The result cell also gets a one-unit golden outline just outside its frame.
        int rx = craftResultX(), ry = craftResultY();
        boolean resHov = onFrame(mx, my, rx, ry, SLOT);
        CustomButton.slot(g, rx - SLOT_M, ry - SLOT_M, SLOT, SLOT, resHov);
        // résultat : encadré doré
        g.renderOutline(rx - SLOT_M - 1, ry - SLOT_M - 1, SLOT + 2, SLOT + 2, 0x80F5BF7A);
        // flèche grille → résultat
        int ax0 = craftSlotX(1) + SLOT - SLOT_M + 3, ax1 = rx - SLOT_M - 4, ay = ry + 7;
        g.fill(ax0, ay, ax1 - 3, ay + 2, 0xFFF5BF7A);
        for (int k = 0; k < 4; k++) g.fill(ax1 - 4 + k, ay - 3 + k, ax1 - 3 + k, ay + 5 - k, 0xFFF5BF7A);
        // Libellé de la zone à droite du résultat.
        int lx = rx + SLOT + 5, ly = ry + 1;
        PageStyle.diamond(g, lx + 2, ly + 8, 2, 0xFFF5BF7A);
        PageStyle.small(g, font, "FABRICATION", lx + 8, ly + 5, 0xFFF5BF7A);
    }

    // Inventaire : grille de 8 colonnes (slots 9-35 puis slots biome)
    private int gridSlotX(int idx) { return invStartX + idx % INV_COLS * SLOT_STEP; }
    /**
     * Cell i goes to column i % 8 and row i / 8. For example, the first biome slot, cell 27, lands
     * in column 3 of row 3.
     */
    private int gridSlotY(int idx) { return invStartY + idx / INV_COLS * SLOT_STEP; }
    /** Slot biome idx (0-12), à la suite des 27 slots de base. */
    private int extSlotX(int idx) { return gridSlotX(REAL_COUNT + idx); }
    /**
     * Biome slot 12 is cell 39, the last cell of the fifth row.
     */
    private int extSlotY(int idx) { return gridSlotY(REAL_COUNT + idx); }

    /** POUBELLE : sous la dernière rangée du dernier sac. */
    private int trashX() { return invStartX; }
    /**
     * Sits below the last cell of the last bag: one step down, plus the section gap, plus 2 units.
     */
    private int trashY() { return bagExtSlotY(BAG_COUNT - 1, BAG_EXT_ROWS_PER_BAG * INV_COLS - 1) + SLOT_STEP + BAG_SECTION_GAP + 2; }
    /**
     * Same 18-unit frame test as onFrame, but with double coordinates so the click handlers can
     * pass their reference mouse directly.
     */
    private boolean overTrash(double mx, double my) {
        return mx >= trashX() - SLOT_M && mx < trashX() - SLOT_M + SLOT
            && my >= trashY() - SLOT_M && my < trashY() - SLOT_M + SLOT;
    }

    private void renderTrash(GuiGraphics g, Font font, int mx, int my) {
        int x = trashX() - SLOT_M;
        int y = trashY() - SLOT_M;
        boolean hov = overTrash(mx, my);
        // Highlighted while trash mode is on, or while the cursor is over the bin with a stack in
        // hand, since a click then destroys it.
        boolean armed = trashMode || hov && !menu.getCarried().isEmpty();
        CustomButton.slot(g, x, y, SLOT, SLOT, hov);
        if (armed) {
            g.fill(x + 1, y + 1, x + SLOT - 1, y + SLOT - 1, 1623990818);
        }
        // icône de corbeille
        int c = armed ? -19276 : hov ? -1644049 : dim();
        g.fill(x + 5, y + 4, x + 13, y + 5, c);
        g.fill(x + 8, y + 3, x + 10, y + 4, c);
        g.fill(x + 6, y + 6, x + 12, y + 14, c);
        g.fill(x + 8, y + 7, x + 9, y + 13, armed ? 1623990818 : -15065816);
        g.fill(x + 10, y + 7, x + 11, y + 13, armed ? 1623990818 : -15065816);
        int lx = x + SLOT + 5;
        PageStyle.diamond(g, lx + 2, y + 5, 2, armed ? -2074022 : -12959408);
        PageStyle.small(g, font, "POUBELLE", lx + 8, y + 2, armed ? -2074022 : dim());
        PageStyle.small(g, font,
                trashMode ? "Clique les objets à détruire · reclique ici pour finir"
                : armed ? "Clique pour détruire l'objet" : "Clique pour vider plusieurs objets d'un coup",
                lx + 8, y + 10, faint());
        if (trashMode) {
            // petite corbeille rouge à côté du curseur
            int cx = mx + 7;
            // The cursor icon is offset 7 units and lifted to z 300 so it shows above items.
            int cy = my + 7;
            g.pose().pushPose();
            g.pose().translate(0f, 0f, 300f);
            g.fill(cx, cy + 1, cx + 7, cy + 2, -2074022);
            g.fill(cx + 2, cy, cx + 5, cy + 1, -2074022);
            g.fill(cx + 1, cy + 3, cx + 6, cy + 9, -2074022);
            g.fill(cx + 2, cy + 4, cx + 3, cy + 8, -12972530);
            g.fill(cx + 4, cy + 4, cx + 5, cy + 8, -12972530);
            g.pose().popPose();
        }
    }

    /** Première rangée de grille occupée par le sac donné. */
    private int bagBlockRow(int localBag)            { return 5 + localBag * BAG_EXT_ROWS_PER_BAG; }

    /** Décalage vertical cumulé des sections de sacs. */
    private int bagSectionGap(int localBag) { return BAG_SECTION_GAP * (localBag + 1); }

    /**
     * Bag cells reuse the 8-column grid origin, so they align with the inventory columns.
     */
    private int bagExtSlotX(int localIdx) { return invStartX + localIdx % INV_COLS * SLOT_STEP; }
    /**
     * Bag 0 starts at grid row 5 and bag 1 at row 8, each shifted by its cumulative gap. For
     * example, bag 1, cell 9 is at row 9, so invStartY + 9 × 19 + 10 = invStartY + 181.
     */
    private int bagExtSlotY(int localBag, int localIdx) { return invStartY + (bagBlockRow(localBag) + localIdx / INV_COLS) * SLOT_STEP + bagSectionGap(localBag); }

    /**
     * Inputs occupy columns 0 and 1 of the two rows starting at rightContentY.
     */
    private int craftSlotX(int i) { return invStartX + i % 2 * SLOT_STEP; }
    private int craftSlotY(int i) { return rightContentY + i / 2 * SLOT_STEP; }
    /**
     * The result sits in column 3, leaving column 2 for the arrow.
     */
    private int craftResultX() { return invStartX + 3 * SLOT_STEP; }
    /**
     * It is lowered by half a step, 19 / 2 = 9 units, to sit between the two input rows.
     */
    private int craftResultY() { return craftSlotY(0) + SLOT_STEP / 2; }

    // Le dernier slot de la hotbar est légèrement écarté
    private int hotX(int i) { return hotStartX + i * HOTBAR_SLOT_STEP + (i == 8 ? 8 : 0); }

    /**
     * Slot i sits at hotStartX + i × 19, and slot 8 gets 8 extra units, so the last slot is
     * separated from the others.
     */
    private void renderHotbarPanel(GuiGraphics g, int mx, int my) {
        // With no player, -1 matches no slot, so nothing is drawn as selected.
        int selected = Minecraft.getInstance().player != null ? Minecraft.getInstance().player.getInventory().selected
                : -1;
        if (immersive && activeTab == Tab.INVENTORY) {
            int bx0 = Math.min(offhandX, hotStartX) - SLOT_M - 6;
            int bx1 = hotX(8) + 16 + SLOT_M + 6;
            int by0 = hotY - SLOT_M - 6;
            // The immersive plate extends 12 units past the window bottom so no edge shows there.
            int by1 = (int) Math.ceil(canvas.toRefY(this.height)) + 12;
            Kit.nine(g, Kit.PLATE_DARK, bx0, by0, bx1 - bx0, by1 - by0, 0.2f);
        }
        // Deux passes : le slot sélectionné est dessiné en dernier, par-dessus
        for (int pass = 0; pass < 2; pass++) {
            for (int i = 0; i < 9; i++) {
                // The first pass draws every other slot and the second draws only the selected
                // one, so its highlight overlaps its neighbours.
                if ((selected == i) != (pass == 1)) continue;
                int sx = hotX(i);
                boolean hov = onFrame(mx, my, sx, hotY, SLOT);
                HudStyle.hotbarSlot(g, sx - SLOT_M, hotY - SLOT_M, SLOT, selected == i, hov);
            }
        }
        // The offhand slot is never drawn as selected.
        boolean hovOff = onFrame(mx, my, offhandX, offhandY, SLOT);
        HudStyle.hotbarSlot(g, offhandX - SLOT_M, offhandY - SLOT_M, SLOT, false, hovOff);
    }

    private void drawBlockedCross(GuiGraphics g, int slotX, int slotY) {
        int x0 = slotX;
        int y0 = slotY;
        int x1 = slotX + 16;
        int thickness = 2;
        for (int i = 0; i < 16; i++) {
            g.fill(x0 + i, y0 + i, x0 + i + thickness, y0 + i + thickness, BLOCKED_CROSS_COLOR);
            g.fill(x1 - i, y0 + i, x1 - i + thickness, y0 + i + thickness, BLOCKED_CROSS_COLOR);
        }
    }

    private void renderPlaceholderTab(GuiGraphics g) {
        Font font = Minecraft.getInstance().font;
        CustomButton.texturedPanel(g, PANEL_TEX, panelX, panelY, panelW, panelH, PANEL_TEX_SIZE, PANEL_TEX_BORDER);
        g.drawCenteredString(font, "\u2014 " + activeTab.label + " \u2014", panelX + panelW / 2,
                panelY + panelH / 2 - 4, GRAY);
    }

    @Override
    protected void renderLabels(GuiGraphics g, int mx, int my) {}

    /**
     * Called with reference coordinates; realMx and realMy carry the real cursor, which is where
     * every tooltip is placed, outside the canvas transform.
     */
    @Override
    protected void renderTooltip(GuiGraphics g, int mx, int my) {
        if (activeTab == Tab.SPELLS) {
            spellsTab.renderTooltip(g, font, mx, my, realMx, realMy);
            return;
        }
        if (activeTab == Tab.CUBEES) {
            cubeesTab.renderTooltip(g, font, mx, my, realMx, realMy);
            return;
        }
        if (activeTab == Tab.TALENTS) {
            talentsTab.renderTooltip(g, font, mx, my, realMx, realMy);
            return;
        }
        if (activeTab == Tab.QUESTS) {
            questsTab.renderTooltip(g, font, mx, my, realMx, realMy);
            return;
        }
        if (activeTab == Tab.JOBS) {
            jobsTab.renderTooltip(g, font, mx, my, realMx, realMy);
            return;
        }
        // Catalog items show their tooltip only while nothing is carried; otherwise the normal
        // slot search below runs.
        if (activeTab == Tab.CATALOG && !catalogTab.hoveredStack().isEmpty() && menu.getCarried().isEmpty()) {
            g.renderTooltip(font, catalogTab.hoveredStack(), realMx, realMy);
            return;
        }
        if (!menu.getCarried().isEmpty()) return; // pas d'info-bulle pendant un dépôt
        for (Slot slot : menu.slots) {
            // slots inactifs ou envoyés hors écran : ignorés
            if (!slot.isActive() || slot.x < -100) continue;
            // Slot positions are relative, so leftPos and topPos are added back. The test covers
            // only the 16 px item, not the 18-unit frame.
            int ax = slot.x + leftPos, ay = slot.y + topPos;
            if (mx >= ax && mx < ax + 16 && my >= ay && my < ay + 16 && slot.hasItem()) {
                g.renderTooltip(font, slot.getItem(), realMx, realMy);
                return;
            }
        }
    }

    @Override
    public boolean isPauseScreen() { return false; }

    /**
     * The mouse is first remapped through the 3D panels and then converted to reference units. The
     * nav bar is tested in nav units (real / scale), the map gets real coordinates, and the other
     * tabs and the container get reference coordinates.
     */
    @Override
    public boolean mouseClicked(double rawMx, double rawMy, int button) {
        double[] m = map3d(rawMx, rawMy);
        rawMx = m[0]; rawMy = m[1];
        double mx = canvas.toRefX(rawMx), my = canvas.toRefY(rawMy);
        // Barre d'onglets d'abord, puis les onglets eux-mêmes.
        if (button == 0) {
            // Uses the same scale and layout as renderNavBar, so clicks hit what is drawn.
            float sc = canvas.scale();
            double lmx = rawMx / sc, lmy = rawMy / sc;
            int navW = Math.round(this.width / sc);
            FlexNode row = buildNavTabs();
            row.layout(navRowX(navW, row.width()), 0, row.width(), BASE_NAV_H);
            Node hitTab = row.hitTest(lmx, lmy);
            // A tab whose click() returns false lets the click fall through to the handlers below.
            if (hitTab != null && hitTab.click()) return true;
            if (isOverCycleKey(navPrevKeyX(row), lmx, lmy)) { cycleTab(-1); return true; }
            if (isOverCycleKey(navNextKeyX(row), lmx, lmy)) { cycleTab(+1); return true; }
            // Each tab handler sees the click only when its tab is active, and the first one that
            // accepts it stops the chain.
            if (activeTab == Tab.SPELLS && spellsTab.handleClick(mx, my)) return true;
            // Carte : le menu ouvert prend le clic en premier, puis les surimpressions, puis le glisser.
            if (activeTab == Tab.MAP && mapTab.isMenuOpen() && mapTab.handleMenuClick(rawMx, rawMy)) return true;
            if (activeTab == Tab.MAP && mapTab.handleOverlayClick(rawMx, rawMy)) return true;
            if (activeTab == Tab.MAP && mapTab.startDragIfWithin(rawMx, rawMy)) return true;
            if (activeTab == Tab.CUBEES && cubeesTab.mouseClicked((int)mx, (int)my)) return true;
            if (activeTab == Tab.JOBS && jobsTab.mouseClicked((int)mx, (int)my)) return true;
            if (activeTab == Tab.MOUNTS && mountsTab.mouseClicked((int)mx, (int)my)) return true;
            if (activeTab == Tab.TALENTS && talentsTab.mouseClicked((int)mx, (int)my)) return true;
            if (activeTab == Tab.QUESTS && questsTab.mouseClicked((int)mx, (int)my)) return true;
            if (activeTab == Tab.ADMIN && adminTab.mouseClicked((int)mx, (int)my)) return true;
        }
        // The catalog handles both left and right clicks, before the trash logic runs.
        if ((button == 0 || button == 1) && activeTab == Tab.CATALOG
                && catalogTab.mouseClicked((int)mx, (int)my, button, menu)) return true;
        // Poubelle : détruit l'objet porté, sinon bascule le mode poubelle.
        if (showsInventory() && overTrash(mx, my)) {
            // With a stack in hand, the bin destroys it; with an empty hand, it toggles trash
            // mode.
            if (!menu.getCarried().isEmpty()) CatalogTabRenderer.trashCarried(menu);
            else { trashMode = !trashMode; FoxSounds.play("ui.menu_close"); }
            return true;
        }
        // Mode poubelle : le slot cliqué est ramassé puis détruit.
        if (trashMode && showsInventory() && button == 0 && menu.getCarried().isEmpty()) {
            for (Slot s : menu.slots) {
                // Only active slots with items under the 16 px item area count; parked slots are
                // far off canvas and never match.
                if (s.hasItem() && s.isActive() && isHovering(s.x, s.y, 16, 16, mx, my)) {
                    // A PICKUP click puts the whole stack on the cursor, and trashCarried then
                    // destroys it, so one click removes one slot's content.
                    slotClicked(s, s.index, 0, ClickType.PICKUP);
                    CatalogTabRenderer.trashCarried(menu);
                    return true;
                }
            }
        }
        if (button == 1 && activeTab == Tab.CUBEES && cubeesTab.mouseRightClicked((int)mx, (int)my)) return true;
        if (button == 1 && activeTab == Tab.MAP && mapTab.mouseRightClicked(rawMx, rawMy)) return true;
        // The container receives reference coordinates, the space the slot positions were set in.
        return super.mouseClicked(mx, my, button);
    }

    @Override
    public boolean mouseDragged(double rawMx, double rawMy, int button, double rawDragX, double rawDragY) {
        double[] m = map3d(rawMx, rawMy);
        rawMx = m[0]; rawMy = m[1];
        double mx = canvas.toRefX(rawMx), my = canvas.toRefY(rawMy);
        // Drag deltas are divided by the canvas scale for the container, while the map drag gets
        // the raw real-pixel deltas.
        double dragX = rawDragX / canvas.scale(), dragY = rawDragY / canvas.scale();
        // Carte : glisser pour déplacer la vue.
        if (button == 0 && mapTab.drag(rawDragX, rawDragY)) return true;
        // Reached only when the map drag returns false.
        return super.mouseDragged(mx, my, button, dragX, dragY);
    }

    @Override
    public boolean mouseReleased(double rawMx, double rawMy, int button) {
        double[] m = map3d(rawMx, rawMy);
        rawMx = m[0]; rawMy = m[1];
        double mx = canvas.toRefX(rawMx), my = canvas.toRefY(rawMy);
        // The map drag is released on every left release, whatever the active tab.
        if (button == 0) mapTab.release();
        if (button == 0 && activeTab == Tab.CUBEES) cubeesTab.mouseReleased((int)mx, (int)my);
        // The container also receives the release, in reference coordinates.
        return super.mouseReleased(mx, my, button);
    }

    @Override
    public boolean mouseScrolled(double rawMx, double rawMy, double deltaX, double deltaY) {
        double[] m = map3d(rawMx, rawMy);
        rawMx = m[0]; rawMy = m[1];
        double mx = canvas.toRefX(rawMx), my = canvas.toRefY(rawMy);
        // Carte : roulette = zoom.
        if (activeTab == Tab.MAP && mapTab.scroll(rawMx, rawMy, deltaY)) return true;
        // The map gets real coordinates and the other tabs reference coordinates; the first tab
        // that consumes the scroll wins.
        if (activeTab == Tab.CUBEES && cubeesTab.mouseScrolled(mx, my, deltaY)) return true;
        if (activeTab == Tab.QUESTS && questsTab.mouseScrolled(mx, my, deltaY)) return true;
        if (activeTab == Tab.CATALOG && catalogTab.mouseScrolled(mx, my, deltaY)) return true;
        if (activeTab == Tab.ADMIN && adminTab.mouseScrolled(mx, my, deltaY)) return true;
        if (activeTab == Tab.JOBS && jobsTab.mouseScrolled(mx, my, deltaY)) return true;
        return super.mouseScrolled(mx, my, deltaX, deltaY);
    }

    // Saisie transmise aux champs de recherche avant les raccourcis.
    @Override
    public boolean charTyped(char codePoint, int modifiers) {
        // Search fields receive characters before the container or any shortcut.
        if (activeTab == Tab.CUBEES && cubeesTab.charTyped(codePoint)) return true;
        if (activeTab == Tab.CATALOG && catalogTab.charTyped(codePoint)) return true;
        return super.charTyped(codePoint, modifiers);
    }

    @Override
    public boolean keyPressed(int key, int scanCode, int modifiers) {
        // La touche d'inventaire immersif referme l'écran.
        if (immersive && KeyBindings.IMMERSIVE_INVENTORY.matches(key, scanCode)) { onClose(); return true; }
        // Tab key handlers come first; while a search field is typing, the tab shortcuts below are
        // skipped.
        if (activeTab == Tab.CUBEES && cubeesTab.keyPressed(key)) return true;
        if (activeTab == Tab.CATALOG && catalogTab.keyPressed(key)) return true;
        // Pendant une saisie, les raccourcis d'onglets sont ignorés.
        if (activeTab == Tab.CUBEES && cubeesTab.isTyping()) return super.keyPressed(key, scanCode, modifiers);
        if (activeTab == Tab.CATALOG && catalogTab.isTyping()) return super.keyPressed(key, scanCode, modifiers);
        // TAB / Maj+TAB : onglet suivant / précédent.
        if (key == 258) { cycleTab((modifiers & 1) != 0 ? -1 : +1); return true; }
        // Touches d'onglet : basculent sur l'onglet, ou ferment s'il est déjà actif.
        KeyMapping quests = KeyBindings.OPEN_QUESTS;
        // These key bindings toggle: pressing one for the active tab closes the screen, otherwise
        // it switches to that tab.
        KeyMapping map = KeyBindings.OPEN_MAP;
        KeyMapping jobs = KeyBindings.OPEN_SKILLS;
        if (quests.matches(key, scanCode) || map.matches(key, scanCode) || jobs.matches(key, scanCode)) {
            Tab target = quests.matches(key, scanCode) ? Tab.QUESTS
                    : (map.matches(key, scanCode) ? Tab.MAP : Tab.JOBS);
            if (activeTab == target) onClose();
            else selectTab(target);
            return true;
        }
        // Space recentres the map.
        if (activeTab == Tab.MAP && key == org.lwjgl.glfw.GLFW.GLFW_KEY_SPACE) {
            mapTab.reset(); return true;
        }
        return super.keyPressed(key, scanCode, modifiers);
    }

    /** Remplace l'inventaire vanilla (et l'inventaire créatif) par l'inventaire MMO. */
    public static void onScreenOpening(ScreenEvent.Opening event) {
        // Only acts when a player exists and the screen being opened is the vanilla inventory for
        // the player's current mode; every other screen is left untouched.
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) return;
        // The survival inventory is replaced only outside creative, and the creative screen only
        // inside it.
        boolean survival = event.getScreen() instanceof InventoryScreen && !mc.player.isCreative();
        boolean creative = event.getScreen() instanceof CreativeModeInventoryScreen && mc.player.isCreative();
        if (!survival && !creative) return;
        MMOInventoryScreen screen = new MMOInventoryScreen(mc.player.inventoryMenu, mc.player.getInventory(), mc.player.getDisplayName());
        if (creative) {
            // En créatif, on repasse sur le menu d'inventaire du joueur et on ouvre l'onglet Créatif.
            mc.player.containerMenu = mc.player.inventoryMenu;
            // Creative opens straight on the catalog, and its hook runs before the screen is
            // shown.
            screen.activeTab = Tab.CATALOG;
            screen.catalogTab.onOpen();
        }
        // Swaps the screen in place of the vanilla one.
        event.setNewScreen(screen);
    }

    /** Ouvre l'inventaire sur le grimoire (onglet caché). */
    public static void openSpellsTab() {
        // The grimoire has no visible tab, so this is the only way into it; from there, cycling
        // jumps to the first visible tab.
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) return;
        MMOInventoryScreen screen = new MMOInventoryScreen(mc.player.inventoryMenu, mc.player.getInventory(), mc.player.getDisplayName());
        screen.activeTab = Tab.SPELLS;
        mc.setScreen(screen);
    }

    /** Ouvre l'inventaire sur l'onglet Quêtes. */
    public static void openQuestsTab() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) return;
        MMOInventoryScreen screen = new MMOInventoryScreen(mc.player.inventoryMenu, mc.player.getInventory(), mc.player.getDisplayName());
        screen.activeTab = Tab.QUESTS;
        // The Quests hook runs before the screen is shown.
        screen.questsTab.onOpen();
        mc.setScreen(screen);
    }

    /** Ouvre l'onglet Admin sur une section ; réservé aux joueurs de niveau de permission 2. */
    public static void openAdminTab(String section) {
        Minecraft mc = Minecraft.getInstance();
        // Same permission level 2 that visibleTabs requires for the Admin tab.
        if (mc.player == null || !mc.player.hasPermissions(2)) return;
        MMOInventoryScreen screen = new MMOInventoryScreen(mc.player.inventoryMenu, mc.player.getInventory(), mc.player.getDisplayName());
        screen.activeTab = Tab.ADMIN;
        screen.adminTab.onOpen();
        // The section is selected after onOpen, so onOpen cannot override the choice.
        screen.adminTab.select(section);
        mc.setScreen(screen);
    }

    /** Ouvre l'inventaire sur l'onglet Métiers. */
    public static void openSkillsTab() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) return;
        MMOInventoryScreen screen = new MMOInventoryScreen(mc.player.inventoryMenu, mc.player.getInventory(), mc.player.getDisplayName());
        // Métiers has no open hook in selectTab, so only the tab is set.
        screen.activeTab = Tab.JOBS;
        mc.setScreen(screen);
    }

    /** Ouvre l'inventaire sur l'onglet Carte. */
    public static void openMapTab() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) return;
        MMOInventoryScreen screen = new MMOInventoryScreen(mc.player.inventoryMenu, mc.player.getInventory(), mc.player.getDisplayName());
        // The map tab is set directly, so the mapTab.reset call that selectTab makes is not run
        // here.
        screen.activeTab = Tab.MAP;
        mc.setScreen(screen);
    }
}
