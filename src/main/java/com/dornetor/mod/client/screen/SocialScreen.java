/*
 * Client screen that shows the player's friends, pending friend requests and team members from the
 * latest SocialSyncPacket held by SocialState, with a detail panel on the right whose buttons send
 * SocialActionPacket actions to the server. rebuild() throws away and recreates every widget from
 * the current snapshot, and runs whenever the tab, the selection, the picker or the snapshot
 * object changes. When a player and level are loaded, the screen switches to a front third-person
 * camera, hides the HUD and paints itself into ImmersivePanels, which are composited in world
 * space. In that mode every mouse event is first mapped back into flat screen coordinates through
 * panels.pick. A picker mode replaces the right panel's content with a filterable player list, and
 * hands the chosen entry to a stored callback.
 */
package com.dornetor.mod.client.screen;

import com.dornetor.mod.client.kit.Kit;
import com.dornetor.mod.client.kit.KitGui;
import com.dornetor.mod.client.screen.widget.WynxusStyle;
import com.dornetor.mod.client.social.SocialSkins;
import com.dornetor.mod.client.social.SocialState;
import com.dornetor.mod.client.story.editor.EditorForm;
import com.dornetor.mod.network.SocialActionPacket;
import com.dornetor.mod.network.SocialSyncPacket;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.PlayerFaceRenderer;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.neoforged.neoforge.network.PacketDistributor;
import org.lwjgl.glfw.GLFW;

/**
 * Menu Amis &amp; Équipe : une <b>recherche</b>, la liste des amis (ou des membres)
 * et la fiche du joueur à droite. Les amis sont les mêmes que sur le site et dans
 * le launcher.
 */
public final class SocialScreen extends Screen {

    /**
     * Height of the top bar; every vertical position below it is measured from this value.
     */
    private static final int TOP_H = 30;
    private static final int LIST_W = 250;
    private static final int BAR_H = 46;       // zone des boutons sous la liste
    /**
     * Row pitch shared by the left list and the picker. Click handlers turn a y offset into a row
     * index by dividing by it, so drawing and hit-testing must keep the same value.
     */
    private static final int ROW_H = 22;
    private static final int HEAD = 16;

    // ── Onglet actif (0 = amis, 1 = équipe) ──
    private int tab;
    /**
     * UUID of the selected row, looked up with find in requests, friends or members. If that entry
     * has left the lists, the detail panel falls back to its default text.
     */
    private UUID selected;
    /** Filtre des listes (demandes, amis et membres). */
    private String search = "";
    /**
     * Pixel scroll of the left list. mouseScrolled only keeps it at or above zero; the upper bound
     * is clamped in renderList.
     */
    private int listScroll;

    /**
     * Snapshot the current widgets were built from. renderFlat compares it by reference with
     * SocialState.get() to know when to rebuild.
     */
    private SocialSyncPacket shown;
    private EditBox searchBox;
    /**
     * Exists only on the team tab when the player has no team and no invite; null otherwise, so
     * every user checks for null.
     */
    private EditBox teamNameBox;

    // Sélecteur « ajouter un ami » / « inviter dans l'équipe » : une liste filtrable
    // des joueurs, pas un champ libre où taper un nom sans savoir s'il existe.
    private String pickerTitle;
    /**
     * Copied when the picker opens and not refreshed when a new snapshot arrives; a non-null
     * pickerTitle is what marks picker mode.
     */
    private List<SocialSyncPacket.Entry> pickerOptions;
    /**
     * Called with the chosen entry only after the picker has been closed (see choose).
     */
    private Consumer<SocialSyncPacket.Entry> pickerCallback;
    /**
     * Never added as a screen widget, so rebuild's clearWidgets does not drop it; it is drawn in
     * renderPickerIn and fed keys and characters by hand.
     */
    private EditBox pickerBox;
    private String pickerFilter = "";
    private int pickerScroll;

    /**
     * Private so that screens are created through open, which reuses a screen that is already
     * showing.
     */
    private SocialScreen(int tab) {
        super(Component.literal("Social"));
        this.tab = tab;
    }

    /**
     * Does nothing without a player. If this screen is already open, it only switches the tab and
     * rebuilds, keeping the selection, the search and the scroll.
     */
    public static void open(int tab) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) return;
        if (mc.screen instanceof SocialScreen existing) {
            existing.tab = tab;
            existing.rebuild();
            return;
        }
        mc.setScreen(new SocialScreen(tab));
    }

    /**
     * Returning false keeps the game running behind the menu.
     */
    @Override public boolean isPauseScreen() { return false; }

    /**
     * Left empty so the world stays visible; in flat mode renderFlat draws its own translucent
     * scrim instead.
     */
    @Override
    public void renderBackground(GuiGraphics g, int mx, int my, float pt) {
        // Vue en direct : le monde reste visible derrière le menu.
    }

    /**
     * init also runs again after a resize. enterFrontView only saves settings on its first call,
     * while rebuild recreates the widgets at the new size.
     */
    @Override
    protected void init() {
        enterFrontView();
        rebuild();
    }

    /** Raccourci de création d'un bouton du kit. */
    private static KitGui.Button btn(int x, int y, int w, int h, EditorForm.Btn b) {
        return new KitGui.Button(x, y, w, h, b, false);
    }

    /** ── Panneaux 3D flottants (mode immersif). */
    private final ImmersivePanels panels = new ImmersivePanels();

    /** ── Vue « par-derrière » (3e personne devant) : rétablie à la sortie. */
    private CameraType savedCamera;
    /**
     * These, with savedCamera, hold the player's view settings from before the menu opened;
     * removed() puts them back.
     */
    private boolean savedHideGui;
    private float savedPitch;

    /**
     * Frame scale that KitGui derives from the panel height (screen height minus the top bar and
     * an 18 px margin); it also drives the header height in computeShift.
     */
    private float panelK() { return KitGui.frameK(height - TOP_H - 18); }

    /**
     * Décalage vertical du contenu interne de la liste et de la fiche, suivant la
     * hauteur de l'en-tête des panneaux.
     */
    private int sy;

    private static final int PANEL_TOP = 14;

    private static final int SEARCH_H = 22;

    /**
     * Mouse position from the last renderFlat, already mapped into panel space; renderPickerIn
     * uses it because it receives no mouse arguments.
     */
    private int lastMx;
    private int lastMy;

    /**
     * sy = headerH + 2; for example, a 20 px header gives sy = 22. It must run before any sy-based
     * position is computed, which is why rebuild and openPicker call it first.
     */
    private void computeShift() {
        sy = 10 + KitGui.headerH(panelK()) - 8;
    }

    /** Retrait du texte dans la bannière de recherche. */
    private static int searchInset() {
        // Rounds to 23 px. The search box then starts at 16 + 23 + 3 = 42 on the left list.
        return Math.round(22.814816f);
    }

    /**
     * In 3D the width is capped at 400 and leaves LIST_W + 60 for the list. Flat mode fills the
     * rest of the screen after the list and a 12 px margin. At width 854: flat gives 854 - 266 -
     * 12 = 576; 3D gives min(400, 544) = 400.
     */
    private int detailW() {
        return use3d() ? Math.min(400, width - LIST_W - 60) : width - (LIST_W + 16) - 12;
    }
    /**
     * In 3D the panel is right-aligned 6 px from the edge (854 - 400 - 6 = 448 in the example
     * above); in flat mode it starts just right of the list, at 266.
     */
    private int detailX() { return use3d() ? width - detailW() - 6 : LIST_W + 16; }

    /** Mode immersif seulement en jeu (joueur et monde chargés). */
    private boolean use3d() {
        return minecraft != null && minecraft.player != null && minecraft.level != null;
    }

    /** Caméra « par-derrière » (face au joueur) tant que le menu est ouvert. */
    private void enterFrontView() {
        Minecraft mc = Minecraft.getInstance();
        // The savedCamera check stops a second init (after a resize) from overwriting the saved
        // settings with the front view that is already set.
        if (!use3d() || savedCamera != null) return;
        savedCamera = mc.options.getCameraType();
        savedHideGui = mc.options.hideGui;
        savedPitch = mc.player.getXRot();
        // The native HUD is hidden because the panels draw their own bars.
        mc.options.setCameraType(CameraType.THIRD_PERSON_FRONT);
        mc.options.hideGui = true;            // pas les deux HUD : les nôtres remplacent
        // xRotO is set together with the pitch so that frame interpolation does not blend in from
        // the old pitch.
        mc.player.setXRot(0f);
        mc.player.xRotO = 0f;
    }

    @Override
    public void removed() {
        Minecraft mc = Minecraft.getInstance();
        // Restores the view only if enterFrontView saved it. The player may already be gone, hence
        // the null check before restoring the pitch. Clearing savedCamera keeps a second removed()
        // from restoring again.
        if (savedCamera != null) {
            mc.options.setCameraType(savedCamera);
            mc.options.hideGui = savedHideGui;
            if (mc.player != null) { mc.player.setXRot(savedPitch); mc.player.xRotO = savedPitch; }
            savedCamera = null;
        }
        panels.close();
        super.removed();
    }

    /** Placement des panneaux en espace monde : la liste amis et la fiche à droite, la barre du haut devant les deux. */
    private void layout3d() {
        // Écartement latéral des panneaux.
        panels.sideFactor = 2.08f;
        // Image légèrement ramenée sous le centre de la vue.
        panels.yCenter = -0.10f;
        // The rectangles are in the same flat screen coordinates that renderFlat draws with, so
        // the list, detail and top-bar areas of the captured texture land on their own panels.
        var top = new ImmersivePanels.Rect(0, 0, width, TOP_H);
        var list = new ImmersivePanels.Rect(4, TOP_H + 2, LIST_W + 4, height - TOP_H - 4);
        var det = new ImmersivePanels.Rect(detailX() - 2, TOP_H + 2, detailW() + 4, height - TOP_H - 4);
        panels.layout(list, det, null, top);
    }

    /** Redirige la souris dans l'espace des panneaux. */
    private double[] map(double mx, double my) {
        // In flat mode the coordinates pass through unchanged. Otherwise the layout is refreshed
        // first, because pick depends on the current width and height.
        if (!use3d()) return new double[] { mx, my };
        layout3d();
        return panels.pick(mx, my, width, height);
    }

    @Override
    public boolean mouseDragged(double mx, double my, int button, double dx, double dy) {
        // Drag, release and move events are all forwarded in panel space, so widgets hit-test
        // against their flat positions.
        double[] p = map(mx, my);
        return super.mouseDragged(p[0], p[1], button, dx, dy);
    }

    @Override
    public boolean mouseReleased(double mx, double my, int button) {
        double[] p = map(mx, my);
        return super.mouseReleased(p[0], p[1], button);
    }

    @Override
    public void mouseMoved(double mx, double my) {
        double[] p = map(mx, my);
        super.mouseMoved(p[0], p[1]);
    }

    private void rebuild() {
        // The search text is taken from the old box when one exists, and the team-name text is
        // kept too, because clearWidgets destroys both boxes.
        String keepSearch = searchBox == null ? search : searchBox.getValue();
        String keepTeamName = teamNameBox == null ? "" : teamNameBox.getValue();
        // Removes every widget, including the search box. teamNameBox is nulled straight after, so
        // keyPressed and createTeam never reach a box that is no longer shown.
        clearWidgets();
        teamNameBox = null;
        SocialSyncPacket state = SocialState.get();
        // Recorded before the widgets are built, so renderFlat does not trigger another rebuild
        // for the same snapshot.
        shown = state;
        computeShift();

        // Onglets, à droite du titre.
        int tx = 12 + font.width("Amis & Équipe") + 24;
        // Each tab button is its label width plus 18, with 4 px between buttons; the last Btn
        // argument is 1 only for the active tab.
        String[] tabs = { "Amis", "Équipe" };
        for (int i = 0; i < tabs.length; i++) {
            int w = font.width(tabs[i]) + 18;
            int target = i;
            addRenderableWidget(btn(tx, 6, w, 18,
                new EditorForm.Btn(tabs[i], () -> switchTab(target), i == tab ? 1 : 0)));
            tx += w + 4;
        }
        addRenderableWidget(btn(width - 70, 6, 60, 18,
                EditorForm.Btn.of("Fermer", this::onClose)));

        // Recherche (filtre les listes).
        searchBox = new EditBox(font, 16 + searchInset() + 3, TOP_H + sy + 14, LIST_W - 22 - searchInset() - 10, 12, Component.literal("Recherche"));
        searchBox.setBordered(false);
        searchBox.setTextColor(0xFFF4F4F6);
        searchBox.setHint(Component.literal("Rechercher…").withStyle(s -> s.withColor(0x5C6370)));
        searchBox.setValue(keepSearch);
        // Every keystroke resets the scroll, so the filtered list always starts at its top.
        searchBox.setResponder(v -> { search = v; listScroll = 0; });
        addRenderableWidget(searchBox);

        // Boutons bas de liste.
        if (tab == 0) {
            addRenderableWidget(btn(16, height - BAR_H + 6, LIST_W - 22, 18,
                    EditorForm.Btn.primary("+ Ajouter un ami", this::openFriendPicker)));
        } else if (state.hasTeam() && isOwner(state)) {
            addRenderableWidget(btn(16, height - BAR_H + 6, LIST_W - 22, 18,
                    EditorForm.Btn.primary("+ Inviter un joueur", this::openTeamPicker)));
        }

        // In picker mode the right panel gets only a back button, and the return skips the normal
        // detail actions.
        if (pickerTitle != null) {
            if (pickerBox != null) {
                pickerBox.setX(detailX() + 10 + searchInset() + 3);
                pickerBox.setY(TOP_H + sy + 14);
                pickerBox.setWidth(detailW() - 20 - searchInset() - 10);
            }
            addRenderableWidget(btn(detailX() + 14, height - BAR_H + 6, 120, 18,
                    EditorForm.Btn.of("Retour", this::closePicker)));
            return;
        }

        buildDetailWidgets(state, keepTeamName);
    }

    /** Actions de la fiche de droite. */
    private void buildDetailWidgets(SocialSyncPacket state, String keepTeamName) {
        // Buttons are chosen from the tab and the snapshot, and placed at the same sy offsets that
        // renderDetail and renderTeamDetail draw their text at.
        int dx = detailX();
        int dw = detailW();
        int cx = dx + 12;
        int by = height - BAR_H + 6;

        if (tab == 1) {
            // No team but a pending invite: only join and decline are offered, on top of the
            // invite banner drawn at sy + 28 to sy + 72.
            if (!state.hasTeam() && !state.inviteFrom().isEmpty()) {
                teamNameBox = null;
                addRenderableWidget(btn(cx, TOP_H + sy + 50, 90, 18,
                        EditorForm.Btn.primary("Rejoindre", () -> send(SocialActionPacket.of("team_accept")))));
                addRenderableWidget(btn(cx + 96, TOP_H + sy + 50, 90, 18,
                        EditorForm.Btn.danger("Refuser", () -> send(SocialActionPacket.of("team_decline")))));
                return;
            } else if (!state.hasTeam()) {
                // The text box sits 4 px inside the 20 px frame that renderTeamDetail draws at sy
                // + 58; its width is capped at 216, or dw - 32 on narrow panels.
                teamNameBox = new EditBox(font, cx + 4, TOP_H + sy + 62, Math.min(216, dw - 32), 12, Component.literal("Nom de l'équipe"));
                teamNameBox.setBordered(false);
                teamNameBox.setTextColor(0xFFF4F4F6);
                teamNameBox.setHint(Component.literal("Nom de l'équipe…").withStyle(s -> s.withColor(0x5C6370)));
                teamNameBox.setMaxLength(24);
                teamNameBox.setValue(keepTeamName);
                addRenderableWidget(teamNameBox);
                addRenderableWidget(btn(cx - 2, TOP_H + sy + 86, 140, 18,
                        EditorForm.Btn.primary("Créer l'équipe", this::createTeam)));
                return;
            }

            // A player who is already in a team can still receive an invite; the same two buttons
            // appear, and detailActionsY pushes the other actions below the banner.
            if (!state.inviteFrom().isEmpty()) {
                addRenderableWidget(btn(cx, TOP_H + sy + 50, 90, 18,
                        EditorForm.Btn.primary("Rejoindre", () -> send(SocialActionPacket.of("team_accept")))));
                addRenderableWidget(btn(cx + 96, TOP_H + sy + 50, 90, 18,
                        EditorForm.Btn.danger("Refuser", () -> send(SocialActionPacket.of("team_decline")))));
            }

            // Owner and member both send team_leave; only the label changes.
            boolean owner = isOwner(state);
            addRenderableWidget(btn(cx - 2, by, 150, 18,
                    EditorForm.Btn.danger(owner ? "Dissoudre l'équipe" : "Quitter l'équipe",
                            () -> send(SocialActionPacket.of("team_leave")))));
            SocialSyncPacket.Entry member = find(state.members(), selected);
            // The kick button appears only when the local player owns the team and the selected
            // member is not the owner.
            if (owner && member != null && !member.isOwner()) {
                addRenderableWidget(btn(cx - 2, detailActionsY(state), 150, 18,
                        EditorForm.Btn.danger("Exclure " + member.name(),
                                () -> send(SocialActionPacket.on("team_kick", member.uuid(), member.name())))));
            }
            return;
        }

        // Requests are checked before friends, so a UUID in both lists is treated as a request.
        SocialSyncPacket.Entry request = find(state.requests(), selected);
        if (request != null) {
            addRenderableWidget(btn(cx - 2, TOP_H + sy + 78, 110, 18,
                    EditorForm.Btn.primary("Accepter", () -> send(SocialActionPacket.on("friend_accept", request.uuid(), request.name())))));
            addRenderableWidget(btn(cx + 114, TOP_H + sy + 78, 110, 18,
                    EditorForm.Btn.danger("Refuser", () -> send(SocialActionPacket.on("friend_decline", request.uuid(), request.name())))));
            return;
        }
        SocialSyncPacket.Entry friend = find(state.friends(), selected);
        if (friend == null) return;

        int bx = cx - 2;
        // The invite button needs team ownership and a friend who is not yet a member. It takes
        // 160 px plus an 8 px gap, hence the 168 shift of the remove button.
        if (state.hasTeam() && isOwner(state) && find(state.members(), friend.uuid()) == null) {
            addRenderableWidget(btn(bx, TOP_H + sy + 78, 160, 18,
                    EditorForm.Btn.of("Inviter dans l'équipe",
                            () -> send(SocialActionPacket.on("team_invite", friend.uuid(), friend.name())))));
            bx += 168;
        }
        addRenderableWidget(btn(bx, TOP_H + sy + 78, 150, 18,
                EditorForm.Btn.danger("Retirer des amis",
                        () -> send(SocialActionPacket.on("friend_remove", friend.uuid(), friend.name())))));
    }

    /**
     * Adds 28 px when an invite banner is shown; with sy = 22 that gives 30 + 22 + 84 = 136
     * without an invite and 164 with one.
     */
    private int detailActionsY(SocialSyncPacket state) {
        return TOP_H + sy + (state.inviteFrom().isEmpty() ? 84 : 112);
    }

    /**
     * The selection belongs to the other tab's list, so it is cleared together with the scroll
     * before the widgets are rebuilt.
     */
    private void switchTab(int target) {
        tab = target;
        selected = null;
        listScroll = 0;
        rebuild();
    }

    @Override
    public void render(GuiGraphics g, int mx, int my, float pt) {
        if (!use3d()) {
            renderFlat(g, mx, my, pt);
            return;
        }
        layout3d();
        // The mouse is mapped once per frame, so hover states in the texture follow the pointer on
        // the floating panels.
        double[] p = panels.pick(mx, my, width, height);
        // Flushing before capture keeps earlier batched draws out of the panel texture. The second
        // flush pushes everything drawn by renderFlat into it before endCapture.
        g.flush();
        panels.beginCapture();
        renderFlat(g, (int) p[0], (int) p[1], pt);
        g.flush();
        panels.endCapture();
        panels.composite(width, height);
    }

    /** Rendu à plat (peint sur une texture quand l'immersif est actif). */
    private void renderFlat(GuiGraphics g, int mx, int my, float pt) {
        lastMx = mx;
        lastMy = my;
        SocialSyncPacket state = SocialState.get();
        // Any new snapshot object, even one with equal contents, causes a full rebuild.
        if (state != shown) rebuild();

        // Only in flat mode; in 3D the texture is composited over the live world.
        if (!use3d()) g.fill(0, 0, width, height, 0xE8070910);   // scrim léger sur le monde

        g.drawString(font, WynxusStyle.wyn("AMIS & ÉQUIPE"), 12, 11, 0xFFF4F4F6, true);

        renderList(g, state, mx, my);
        renderDetail(g, state);
        // Widgets are drawn last, so the buttons and the search box sit above the panels and the
        // list.
        super.render(g, mx, my, pt);            // widgets (boutons + recherche)
    }

    // ── Panneau gauche ────────────────────────────────────────────────

    private void renderList(GuiGraphics g, SocialSyncPacket state, int mx, int my) {
        KitGui.panel(g, font, 6, TOP_H + PANEL_TOP, LIST_W, height - TOP_H - PANEL_TOP - 6, panelK(), tab == 0 ? "AMIS" : "ÉQUIPE", null);
        // Recherche en bannière 9 tranches.
        Kit.nine(g, searchBox != null && searchBox.isFocused() ? Kit.SEARCH_ACTIVE : Kit.SEARCH,
                16, TOP_H + sy + 7, LIST_W - 22, SEARCH_H, 0.2037037f);

        List<Row> rows = rows(state);
        int listTop = TOP_H + sy + 34;
        int listBottom = height - BAR_H - 2;
        int visible = listBottom - listTop;
        // The scroll is clamped to rows × 22 minus the visible height; for example, 10 rows (220
        // px) in a 150 px area allows at most 70.
        listScroll = Math.max(0, Math.min(listScroll, Math.max(0, rows.size() * ROW_H - visible)));
        g.enableScissor(16, listTop, 16 + LIST_W - 22, listBottom);
        int y = listTop - listScroll;
        for (Row row : rows) {
            // Rows entirely outside the visible band are skipped; rows that are partly visible are
            // cut by the scissor.
            if (y + ROW_H >= listTop && y <= listBottom) {
                if (row.header()) {
                    g.drawString(font, WynxusStyle.wyn(row.name().toUpperCase(Locale.FRENCH)), 20, y + 7, 0xFFE2B062, false);
                } else {
                    boolean sel = row.entry().uuid().equals(selected);
                    // The hover test also requires the pointer to be inside the list band, so rows
                    // clipped by the scissor never highlight.
                    boolean hov = mx >= 10 && mx < LIST_W && my >= y && my < y + ROW_H
                        && my >= listTop && my < listBottom;
                    if (sel) g.fill(16, y, 16 + LIST_W - 24, y + ROW_H - 1, 0x55E2B062);
                    else if (hov) g.fill(16, y, 16 + LIST_W - 24, y + ROW_H - 1, 0x20F3E6CF);
                    drawHead(g, row.entry(), 20, y + 3, HEAD, row.dot());
                    // Names are cut to LIST_W - 64 = 186 px so they do not reach the panel edge.
                    g.drawString(font, font.plainSubstrByWidth(row.entry().name(), LIST_W - 64), 42, y + 2,
                            sel ? 0xFFFFFFFF : 0xFFF4F4F6, false);
                    // The subtitle is drawn at 75 % scale under the name.
                    g.pose().pushPose();
                    g.pose().translate(42, y + 12, 0);
                    g.pose().scale(0.75f, 0.75f, 1f);
                    g.drawString(font, row.sub(), 0, 0, 0xFF6E6D78, false);
                    g.pose().popPose();
                }
            }
            y += ROW_H;
        }
        g.disableScissor();
        // Also shown when the search filters out every row.
        if (rows.isEmpty()) {
            g.drawCenteredString(font, tab == 0 ? "Aucun ami" : "Aucun membre", 6 + LIST_W / 2, listTop + 10, 0xFF6E6D78);
        }
    }

    // ── Fiche de droite ───────────────────────────────────────────────

    private void renderDetail(GuiGraphics g, SocialSyncPacket state) {
        int dx = detailX();
        int dw = detailW();
        KitGui.panel(g, font, dx, TOP_H + PANEL_TOP, dw, height - TOP_H - PANEL_TOP - 6, panelK(), detailTitle(state), null);
        if (pickerTitle != null) {
            renderPickerIn(g, dx, dw);
            return;
        }
        if (tab == 1) {
            renderTeamDetail(g, state, dx, dw);
            return;
        }
        // As in buildDetailWidgets, requests are checked first so that the text matches the
        // buttons.
        SocialSyncPacket.Entry entry = find(state.requests(), selected);
        boolean isRequest = entry != null;
        if (entry == null) entry = find(state.friends(), selected);
        if (entry == null) {
            g.drawString(font, WynxusStyle.wyn("Vos amis".toUpperCase(Locale.FRENCH)), dx + 12, TOP_H + sy + 14, 0xFFF4F4F6, true);
            note(g, dx + 12, TOP_H + sy + 34, dw - 24, List.of(
                    "Choisissez quelqu'un dans la liste pour l'inviter ou le retirer.", "",
                    "Ce sont les mêmes amis qu'en jeu, sur le site, dans le launcher",
                    "et sur l'application : une seule liste pour tout Elvania."));
            // The pending count is shown only when nothing is selected, pointing the player to the
            // request rows at the top of the list.
            if (!state.requests().isEmpty()) {
                g.drawString(font, state.requests().size() + " demande(s) en attente, en haut de la liste.",
                        dx + 12, TOP_H + sy + 94, 0xFFFE8C01, false);
            }
            return;
        }
        drawHead(g, entry, dx + 12, TOP_H + sy + 14, 32, true);
        g.drawString(font, entry.name(), dx + 54, TOP_H + sy + 18, 0xFFF4F4F6, true);
        g.drawString(font, isRequest ? "vous a envoyé une demande d'ami" : entry.online() ? "En ligne" : "Hors ligne",
                dx + 54, TOP_H + sy + 32, 0xFF9A9AA6, false);
        if (!isRequest && state.hasTeam() && find(state.members(), entry.uuid()) != null) {
            g.drawString(font, "Déjà dans votre équipe.", dx + 12, TOP_H + sy + 60, 0xFF6E6D78, false);
        }
    }

    /**
     * The picker title takes priority; the friends tab switches between AMI and VOS AMIS depending
     * only on whether selected is non-null.
     */
    private String detailTitle(SocialSyncPacket state) {
        if (pickerTitle != null) return pickerTitle.toUpperCase(Locale.FRENCH);
        if (tab == 1) return state.hasTeam() ? "MON ÉQUIPE" : "ÉQUIPE";
        return selected != null ? "AMI" : "VOS AMIS";
    }

    private void renderTeamDetail(GuiGraphics g, SocialSyncPacket state, int dx, int dw) {
        // The three branches mirror buildDetailWidgets: an invite without a team, no team, and an
        // existing team. The text offsets must keep the buttons placed there inside these areas.
        if (!state.hasTeam() && !state.inviteFrom().isEmpty()) {
            g.drawString(font, WynxusStyle.wyn("Invitation".toUpperCase(Locale.FRENCH)), dx + 12, TOP_H + sy + 14, 0xFFF4F4F6, true);
            g.fill(dx + 8, TOP_H + sy + 28, dx + dw - 8, TOP_H + sy + 72, 0x30FE8C01);
            g.drawString(font, state.inviteFrom() + " vous invite dans son équipe", dx + 14, TOP_H + sy + 34, 0xFFFE8C01, false);
            return;
        }
        // No team: explanatory text, plus a frame at sy + 58 that outlines the team-name box
        // created in buildDetailWidgets.
        if (!state.hasTeam()) {
            g.drawString(font, WynxusStyle.wyn("Créer une équipe".toUpperCase(Locale.FRENCH)), dx + 12, TOP_H + sy + 14, 0xFFF4F4F6, true);
            note(g, dx + 12, TOP_H + sy + 32, dw - 24, List.of(
                    "Une équipe partage le chat vocal, les quêtes de groupe",
                    "et les repères sur la carte."));
            // Cadre du champ « nom de l'équipe ».
            field(g, dx + 10, TOP_H + sy + 58, Math.min(228, dw - 20), 20);
            return;
        }
        g.drawString(font, state.teamName(), dx + 12, TOP_H + sy + 14, 0xFFF4F4F6, true);
        // Adds an s from two members upward.
        String count = state.members().size() + " membre" + (state.members().size() > 1 ? "s" : "");
        g.drawString(font, count, dx + 20 + font.width(state.teamName()), TOP_H + sy + 14, 0xFF6E6D78, false);
        if (!state.inviteFrom().isEmpty()) {
            g.fill(dx + 8, TOP_H + sy + 28, dx + dw - 8, TOP_H + sy + 72, 0x30FE8C01);
            g.drawString(font, state.inviteFrom() + " vous invite dans son équipe", dx + 14, TOP_H + sy + 34, 0xFFFE8C01, false);
        }
        // Places the member card 44 px above the action row; with an action row at 136, the 32 px
        // head spans 92 to 124, and the kick button starts at 136.
        int y = detailActionsY(state) - 44;
        SocialSyncPacket.Entry member = find(state.members(), selected);
        if (member != null) {
            drawHead(g, member, dx + 12, y, 32, true);
            g.drawString(font, member.name(), dx + 54, y + 4, 0xFFF4F4F6, true);
            g.drawString(font, (member.isOwner() ? "Chef d'équipe" : "Membre") + (member.online() ? "" : " · hors ligne"),
                    dx + 54, y + 18, 0xFF9A9AA6, false);
        } else {
            note(g, dx + 12, y, dw - 24, List.of(
                    "Choisissez un membre pour l'exclure,",
                    "ou invitez un joueur depuis le bouton en bas à gauche."));
        }
    }

    private static void field(GuiGraphics g, int x, int y, int w, int h) {
        WynxusStyle.roundRect(g, x, y, x + w, y + h, 4, 0x60000000, 0x50000000);
        WynxusStyle.roundBorder(g, x, y, x + w, y + h, 4, 0x60FFFFFF, 0x30FFFFFF);
    }

    /** Texte d'aide coupé à la largeur ; une ligne vide ajoute un espace. */
    private void note(GuiGraphics g, int x, int y, int w, List<String> lines) {
        // A blank line adds 12 px; each wrapped part adds 11, and each source line adds 1 more.
        // One line that wraps into two therefore advances y by 23.
        for (String line : lines) {
            if (line.isEmpty()) {
                y += 12;
                continue;
            }
            for (FormattedCharSequence part : font.split(Component.literal(line), w)) {
                g.drawString(font, part, x, y, 0xFF9A9AA6, false);
                y += 11;
            }
            y++;
        }
    }

    /** Tête du joueur, avec la pastille en ligne / hors ligne en bas à droite si demandée. */
    private void drawHead(GuiGraphics g, SocialSyncPacket.Entry entry, int x, int y, int size, boolean dot) {
        // The dot is a quarter of the head size but at least 4 px (16 → 4, 32 → 8). It overlaps
        // the bottom-right corner from 1 px inside, with a 1 px dark outline.
        PlayerFaceRenderer.draw(g, SocialSkins.get(entry.uuid(), entry.name()), x, y, size);
        if (!dot) return;
        int d = Math.max(4, size / 4);
        int px = x + size - 1;
        int py = y + size - 1;
        g.fill(px - 1, py - 1, px + d + 1, py + d + 1, 0xFF0A0E16);
        g.fill(px, py, px + d, py + d, entry.online() ? 0xFF6FCF7F : 0x80FFFFFF);
    }

    /**
     * Header rows have no entry; their label is carried in name, and header() tests for the null
     * entry.
     */
    private record Row(SocialSyncPacket.Entry entry, String name, String sub, boolean dot) {
        boolean header() { return entry == null; }
        static Row header(String label) { return new Row(null, label, "", false); }
    }

    /**
     * Row indices here include the section headers, and mouseClicked rebuilds this same list to
     * turn a click into a row. Any change in order or headers affects both places.
     */
    private List<Row> rows(SocialSyncPacket state) {
        List<Row> out = new ArrayList<>();
        // Matching ignores case by lowercasing both sides with the root locale.
        String f = search.toLowerCase(Locale.ROOT);
        if (tab == 0) {
            List<SocialSyncPacket.Entry> reqs = filter(state.requests(), f);
            if (!reqs.isEmpty()) {
                out.add(Row.header("Demandes (" + reqs.size() + ")"));
                for (SocialSyncPacket.Entry e : reqs) out.add(new Row(e, e.name(), "veut vous ajouter", false));
            }
            List<SocialSyncPacket.Entry> friends = filter(state.friends(), f);
            if (!friends.isEmpty()) out.add(Row.header("Amis (" + friends.size() + ")"));
            for (SocialSyncPacket.Entry e : friends)
                out.add(new Row(e, e.name(), e.online() ? "En ligne" : "Hors ligne", true));
        } else {
            for (SocialSyncPacket.Entry m : filter(state.members(), f))
                out.add(new Row(m, m.name(), m.isOwner() ? "Chef" : "Membre", true));
        }
        return out;
    }

    /**
     * An empty filter returns the given list itself, not a copy.
     */
    private List<SocialSyncPacket.Entry> filter(List<SocialSyncPacket.Entry> list, String f) {
        if (f.isEmpty()) return list;
        List<SocialSyncPacket.Entry> out = new ArrayList<>();
        for (SocialSyncPacket.Entry e : list)
            if (e.name().toLowerCase(Locale.ROOT).contains(f)) out.add(e);
        return out;
    }

    /**
     * A null UUID, such as no selection or no player, always yields null; otherwise the first
     * entry with that UUID is returned.
     */
    private static SocialSyncPacket.Entry find(List<SocialSyncPacket.Entry> list, UUID uuid) {
        if (uuid == null) return null;
        for (SocialSyncPacket.Entry e : list) if (e.uuid().equals(uuid)) return e;
        return null;
    }

    /**
     * Ownership is read from the local player's own entry in the member list; without a player or
     * an entry, the result is false.
     */
    private boolean isOwner(SocialSyncPacket state) {
        UUID me = minecraft == null || minecraft.player == null ? null : minecraft.player.getUUID();
        SocialSyncPacket.Entry mine = find(state.members(), me);
        return mine != null && mine.isOwner();
    }

    // ── Éditeur de sélection (liste des joueurs + recherche) ────────────

    private void openFriendPicker() {
        // The options are only the candidates from the snapshot taken when the picker opens.
        openPicker("Ajouter un ami", SocialState.get().candidates(),
                e -> send(SocialActionPacket.on("friend_add", e.uuid(), e.name())));
    }

    private void openTeamPicker() {
        SocialSyncPacket state = SocialState.get();
        // Amis en priorité, puis les autres candidats ; les membres actuels sont retirés.
        List<SocialSyncPacket.Entry> options = new ArrayList<>(state.friends());
        for (SocialSyncPacket.Entry c : state.candidates()) {
            if (find(options, c.uuid()) == null) options.add(c);
        }
        for (SocialSyncPacket.Entry m : state.members()) {
            options.removeIf(e -> e.uuid().equals(m.uuid()));
        }
        openPicker("Inviter dans l'équipe", options,
                e -> send(SocialActionPacket.on("team_invite", e.uuid(), e.name())));
    }

    /**
     * Stores the picker state, builds the filter box against the detail panel's current geometry,
     * focuses it, then rebuilds so only the back button remains on the right.
     */
    private void openPicker(String title, List<SocialSyncPacket.Entry> options, Consumer<SocialSyncPacket.Entry> callback) {
        pickerTitle = title;
        pickerOptions = options;
        pickerCallback = callback;
        pickerFilter = "";
        pickerScroll = 0;
        // sy must be up to date before the box position below is derived from it.
        computeShift();
        int px = detailX() + 10;
        int py = TOP_H + sy;
        int pw = detailW() - 20;
        // Same layout as the left search box: after the 23 px inset, inside the search banner
        // drawn by renderPickerIn.
        pickerBox = new EditBox(font, px + searchInset() + 3, py + 14, pw - searchInset() - 10, 12, Component.literal("Filtre"));
        pickerBox.setBordered(false);
        pickerBox.setTextColor(0xFFF4F4F6);
        pickerBox.setHint(Component.literal("Chercher un joueur…").withStyle(s -> s.withColor(0x5C6370)));
        pickerBox.setResponder(v -> {
            pickerFilter = v;
            pickerScroll = 0;
        });
        // Focus is set on both the screen and the box, so typed characters are accepted and the
        // caret shows.
        setFocused(pickerBox);
        pickerBox.setFocused(true);
        rebuild();
    }

    /**
     * Clearing pickerTitle leaves picker mode; the rebuild then restores the normal detail
     * buttons.
     */
    private void closePicker() {
        pickerTitle = null;
        pickerOptions = null;
        pickerCallback = null;
        pickerBox = null;
        rebuild();
    }

    /** ── (x, haut, largeur, bas) de la liste visible dans le sélecteur. */
    private int[] pickerArea() {
        // The band runs from sy + 34 to BAR_H + 2 above the bottom, the same vertical band as the
        // left list, so rendering and mouseClicked index the same rows.
        int px = detailX() + 10;
        int pw = detailW() - 20;
        return new int[] { px, TOP_H + sy + 34, pw, height - BAR_H - 2 };
    }

    /**
     * Le sélecteur s'affiche DANS la fiche de droite, à la place de son contenu,
     * sans recouvrir la liste de gauche.
     */
    private void renderPickerIn(GuiGraphics g, int dx, int dw) {
        int[] a = pickerArea();
        int px = a[0], pw = a[2], top = a[1], bottom = a[3];

        // Recherche — bannière 9 tranches, comme la liste de gauche.
        Kit.nine(g, Kit.SEARCH_ACTIVE, px, TOP_H + sy + 7, pw, SEARCH_H, 0.2037037f);

        List<SocialSyncPacket.Entry> opts = pickerFiltered();
        // Same clamp as the left list, applied to the filtered options.
        pickerScroll = Math.max(0, Math.min(pickerScroll, Math.max(0, opts.size() * ROW_H - (bottom - top))));
        g.enableScissor(px, top, px + pw, bottom);
        int y = top - pickerScroll;
        for (SocialSyncPacket.Entry o : opts) {
            if (y + ROW_H >= top && y <= bottom) {
                // Hover uses lastMx and lastMy, which renderFlat has already mapped into panel
                // space.
                boolean hov = lastMx >= px && lastMx < px + pw
                        && lastMy >= y && lastMy < y + ROW_H && lastMy >= top && lastMy < bottom;
                if (hov) g.fill(px, y, px + pw, y + ROW_H - 1, 0x40E2B062);
                drawHead(g, o, px + 6, y + 3, 16, true);
                g.drawString(font, font.plainSubstrByWidth(o.name(), pw - 90), px + 6 + 16 + 6, y + 7, 0xFFF3E6CF, false);
                // Online players get the gold add label; the others get a grey offline label.
                String tag = o.online() ? "+ ajouter" : "hors ligne";
                g.drawString(font, tag, px + pw - 8 - font.width(tag), y + 7, o.online() ? 0xFFE2B062 : 0xFF7D7466, false);
            }
            y += ROW_H;
        }
        g.disableScissor();
        if (opts.isEmpty()) {
            note(g, px + 4, top + 6, pw - 8, List.of("Personne à proposer pour l'instant.", "",
                    "Seuls les joueurs connectés (et pas encore amis) apparaissent ici."));
        }
        // The box is not a registered widget, so it is drawn here, and its focus is set again
        // every frame.
        if (pickerBox != null) {
            pickerBox.setFocused(true);
            pickerBox.render(g, lastMx, lastMy, 0f);
        }
    }

    private List<SocialSyncPacket.Entry> pickerFiltered() {
        // Before the picker has options, filtering runs on an empty list instead of null.
        return filter(pickerOptions == null ? List.of() : pickerOptions, pickerFilter.toLowerCase(Locale.ROOT));
    }

    private void renderPicker(GuiGraphics g, int mx, int my, float pt) {
        g.pose().pushPose();
        g.pose().translate(0, 0, 400);
        g.fill(0, 0, width, height, 0xA0000000);

        int pw = Math.min(360, width - 40);
        int ph = Math.min(300, height - 60);
        int px = (width - pw) / 2;
        int py = (height - ph) / 2;
        WynxusStyle.panel(g, px, py, pw, ph);
        g.drawString(font, pickerTitle, px + 12, py + 10, 0xFFF4F4F6, true);
        field(g, px + 8, py + 25, pw - 16, 18);

        List<SocialSyncPacket.Entry> opts = pickerFiltered();
        int top = py + 50;
        int bottom = py + ph - 10;
        pickerScroll = Math.max(0, Math.min(pickerScroll, Math.max(0, opts.size() * ROW_H - (bottom - top))));
        g.enableScissor(px, top, px + pw, bottom);
        int y = top - pickerScroll;
        for (SocialSyncPacket.Entry o : opts) {
            if (y + ROW_H >= top && y <= bottom) {
                boolean hov = mx >= px + 8 && mx < px + pw - 8 && my >= y && my < y + ROW_H && my >= top && my < bottom;
                if (hov) g.fill(px + 8, y, px + pw - 8, y + ROW_H, 0x40FE8C01);
                drawHead(g, o, px + 12, y + 3, 16, true);
                g.drawString(font, font.plainSubstrByWidth(o.name(), pw - 80), px + 12 + 16 + 6, y + 7, 0xFFF4F4F6, false);
                if (!o.online()) {
                    String tag = "hors ligne";
                    g.drawString(font, tag, px + pw - 16 - font.width(tag), y + 7, 0xFF6E6D78, false);
                }
            }
            y += ROW_H;
        }
        g.disableScissor();
        if (opts.isEmpty()) {
            g.drawCenteredString(font, "Personne à proposer", px + pw / 2, top + 10, 0xFF6E6D78);
        }
        if (pickerBox != null) {
            pickerBox.setFocused(true);
            pickerBox.render(g, mx, my, pt);
        }
        g.pose().popPose();
    }

    @Override
    public boolean mouseClicked(double mx0, double my0, int button) {
        // Coordinates are mapped into panel space first; every bound below is in flat layout
        // coordinates.
        double[] p = map(mx0, my0);
        double mx = p[0], my = p[1];
        if (pickerTitle != null) {
            int[] a = pickerArea();
            // The filter box gets the first chance at the click, for caret placement.
            if (pickerBox != null && pickerBox.mouseClicked(mx, my, button)) return true;
            // Le panneau de droite reste cliquable : cliquer ailleurs annule le sélecteur.
            if (mx < detailX() || mx >= detailX() + detailW() || my <= TOP_H) {
                closePicker();
            } else {
                List<SocialSyncPacket.Entry> opts = pickerFiltered();
                // Example: top 86, scroll 30, click at y 120 gives (34 + 30) / 22 = 2, the third
                // option.
                int idx = (int) ((my - a[1] + pickerScroll) / ROW_H);
                if (mx >= a[0] && mx < a[0] + a[2] && my >= a[1] && my < a[3] && idx >= 0 && idx < opts.size()) {
                    choose(opts.get(idx));
                    return true;
                }
                // Other clicks inside the panel go to the widgets, such as the back button.
                return super.mouseClicked(mx, my, button);
            }
        }
        // Clic sur une ligne de la liste gauche → la sélectionne.
        int listTop = TOP_H + sy + 34;
        int listBottom = height - BAR_H - 2;
        if (mx >= 16 && mx < 16 + LIST_W - 22 && my >= listTop && my < listBottom) {
            List<Row> rows = rows(SocialState.get());
            int idx = (int) ((my - listTop + listScroll) / ROW_H);
            if (idx >= 0 && idx < rows.size()) {
                Row row = rows.get(idx);
                // Clicking a header row is consumed without changing the selection.
                if (!row.header()) {
                    selected = row.entry().uuid();
                    rebuild();
                }
                return true;
            }
        }
        return super.mouseClicked(mx, my, button);
    }

    private void choose(SocialSyncPacket.Entry entry) {
        // The callback is kept before closePicker nulls the field, then run with the chosen entry.
        Consumer<SocialSyncPacket.Entry> callback = pickerCallback;
        closePicker();
        if (callback != null) callback.accept(entry);
    }

    @Override
    public boolean mouseScrolled(double mx0, double my0, double scrollX, double scrollY) {
        double[] p = map(mx0, my0);
        double mx = p[0], my = p[1];
        if (pickerTitle != null) {
            // While the picker is open, the wheel always scrolls it, wherever the pointer is; one
            // notch moves one 22 px row, and renderPickerIn clamps the upper end.
            pickerScroll = Math.max(0, pickerScroll - (int) (scrollY * ROW_H));
            return true;
        }
        // Scrolling is taken by the list only to the left of the detail area and below the top
        // bar.
        if (mx < LIST_W + 10 && my > TOP_H) {
            listScroll = Math.max(0, listScroll - (int) (scrollY * ROW_H));
            return true;
        }
        return super.mouseScrolled(mx, my, scrollX, scrollY);
    }

    @Override
    public boolean keyPressed(int key, int scancode, int modifiers) {
        // Escape closes only the picker, not the whole screen.
        if (key == GLFW.GLFW_KEY_ESCAPE && pickerTitle != null) {
            closePicker();
            return true;
        }
        if (pickerTitle != null && pickerBox != null) {
            // Enter picks the first option that matches the current filter; with no match it does
            // nothing but still consumes the key.
            if (key == GLFW.GLFW_KEY_ENTER) {
                List<SocialSyncPacket.Entry> opts = pickerFiltered();
                if (!opts.isEmpty()) choose(opts.get(0));
                return true;
            }
            if (pickerBox.keyPressed(key, scancode, modifiers)) return true;
            // Every key is consumed while the picker is open, so no other widget or shortcut
            // reacts.
            return true;
        }
        // Enter in the team-name box acts like the create button.
        if (teamNameBox != null && teamNameBox.isFocused() && key == GLFW.GLFW_KEY_ENTER) {
            createTeam();
            return true;
        }
        return super.keyPressed(key, scancode, modifiers);
    }

    @Override
    public boolean charTyped(char c, int modifiers) {
        // Characters are routed to the unregistered picker box, since the screen's own dispatch
        // would not reach it.
        if (pickerTitle != null && pickerBox != null) {
            pickerBox.charTyped(c, modifiers);
            return true;
        }
        return super.charTyped(c, modifiers);
    }

    private void createTeam() {
        // The name is trimmed and sent with the NOBODY target even when it is empty; the box is
        // then cleared.
        String name = teamNameBox == null ? "" : teamNameBox.getValue().trim();
        send(new SocialActionPacket("team_create", SocialActionPacket.NOBODY, name));
        if (teamNameBox != null) teamNameBox.setValue("");
    }

    private void send(SocialActionPacket packet) {
        // Every action goes to the server; this screen changes its own lists only when a new
        // snapshot arrives in SocialState.
        PacketDistributor.sendToServer(packet);
    }
}
