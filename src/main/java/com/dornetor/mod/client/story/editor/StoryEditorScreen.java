/*
 * Provides a full-screen story editor with four tabs (NPCs, quests, dialogues, GPS roads), a
 * searchable list on the left and a form for the selected entry. Edits go to a deep copy in doc,
 * and changes reach StoryClient only through save and delete. StoryClient feeds results back
 * through onDataUpdated and onResult. Every state change ends in rebuild, which recreates all
 * widgets from the current fields. Everything is laid out in an enlarged logical coordinate space
 * that render shrinks by uiScale, so every mouse handler divides incoming coordinates by the same
 * factor before hit-testing. Switching away from unsaved work takes two clicks, tracked through
 * dirty and pendingSwitch.
 */
package com.dornetor.mod.client.story.editor;

import com.dornetor.mod.client.screen.widget.CustomButton;
import com.dornetor.mod.client.story.StoryClient;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.narration.NarratableEntry;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * Écran de l'éditeur narratif. Mise en page :
 *
 * <pre>
 *   ┌──────────────────────────────────────────────────────────┐
 *   │ Éditeur narratif      [PNJ][Quêtes][Dialogues][Routes]   │  ← barre
 *   ├───────────────┬──────────────────────────────────────────┤
 *   │ liste         │ formulaire de l'élément sélectionné      │
 *   │ + recherche   │ + barre d'action (enregistrer, …)        │
 *   └───────────────┴──────────────────────────────────────────┘
 * </pre>
 *
 * <p>L'édition se fait sur une copie locale : rien n'est envoyé au serveur tant que
 * <i>Enregistrer</i> (ou <i>Supprimer</i>) n'est pas cliqué.
 */
public class StoryEditorScreen extends Screen implements EditorForm.Host {

    /**
     * kind is the key passed to EditorData, Templates and the save and delete messages; label is
     * the text of the tab button, whose width follows the label.
     */
    public enum Tab {
        NPCS("npcs", "PNJ"),
        QUESTS("quests", "Quêtes"),
        DIALOGUES("dialogues", "Dialogues"),
        ROADS("roads", "Routes GPS");

        final String kind, label;

        Tab(String kind, String label) {
            this.kind = kind;
            this.label = label;
        }
    }

    /**
     * Facteur d'échelle de l'interface (0..1). L'éditeur travaille dans un repère logique
     * agrandi puis est réduit d'un facteur uniforme, sans toucher au réglage de zoom du jeu.
     *
     * <p>On vise un gui scale logique de ~70 % du guiScale réel (min 2).
     */
    private float uiScale = 1f;
    /**
     * Layout constants in logical units. BAR_H sets both the bottom action bar and the top of the
     * form and list viewports (BAR_H + 8 and BAR_H + 32).
     */
    private static final int TOP_H = 30, LIST_W = 190, BAR_H = 30, ROW_H = 20;

    /**
     * Computes the shrink factor as target / real GUI scale. Real scale 4 gives round(2.8) = 3, so
     * 0.75; scale 3 gives 2 / 3; scale 2 gives max(2, 1) = 2, so 1.0. Because of the minimum of 2,
     * a real scale of 1 yields 2, which enlarges instead.
     */
    private float uiK() {
        int gs = (int) Math.round(Minecraft.getInstance().getWindow().getGuiScale());
        // Vise ~70 % du guiScale réel, min 2.
        int t = Math.max(2, Math.min(gs, Math.round(gs * 0.7f)));
        return (float) t / Math.max(1, gs);
    }

    /** enableScissor en coordonnées logiques (le repère de la matrice de mise à l'échelle). */
    private void scissor(GuiGraphics g, int x0, int y0, int x1, int y1) {
        // The corners are passed as they are: the clip rectangle goes through the pose, which
        // render has already scaled by uiScale.
        g.enableScissor(x0, y0, x1, y1);
    }

    /** Panneau persistant entre les ré-ouvertures. */
    private static Tab lastTab = Tab.NPCS;
    /**
     * Starts on the tab saved by removed, so reopening the editor returns to the last panel.
     */
    private Tab tab = lastTab;

    /** Élément sélectionné (id) — null = rien ; doc = copie éditable ; isNew = création. */
    private String selectedId;

    /**
     * doc is null when nothing is selected. isNew means the document has never been saved, so
     * there is no server entry for selectedId. dirty is raised by markDirty and cleared by a
     * successful onResult, select or discard.
     */
    private JsonObject doc;
    private boolean isNew;
    private boolean dirty;
    /**
     * Arms the two-click delete. It is reset by markDirty, select and the second click.
     */
    private boolean confirmDelete;
    /** Sélection en attente après un test de changement avec modifs non enregistrées. */
    private String pendingSwitch;

    private String search = "";
    /**
     * formContentH is the total height of all form rows including 2-pixel gaps. rebuild and the
     * scrollbar use it to clamp formScroll.
     */
    private int listScroll, formScroll, formContentH;
    /**
     * Keys of folded form sections. They live as long as this screen instance, so folding survives
     * rebuilds and tab changes.
     */
    private final Set<String> collapsed = new HashSet<>();
    private EditorForm form;
    /**
     * Maps each form row to {offset from form top, height}. Insertion order keeps rows in form
     * order for drawing and hit-testing.
     */
    private final Map<EditorForm.Row, int[]> rowPos = new LinkedHashMap<>();
    /** Modale de sélection : options + recherche. */
    private String pickerTitle;
    /**
     * A non-null pickerTitle means the modal is open. Options and callback are set together by
     * openPicker and cleared together when the modal closes.
     */
    private List<EditorForm.Option> pickerOptions;
    private Consumer<String> pickerCallback;
    private String pickerFilter = "";
    private int pickerScroll;
    private EditBox pickerBox;
    private EditBox searchBox;

    public StoryEditorScreen() {
        super(Component.literal("Éditeur narratif"));
    }

    /** Ouvre l'éditeur s'il n'est pas déjà affiché. */
    public static void open(JsonObject o) {
        // Only opens a fresh editor when another screen is showing, so an open editor keeps its
        // state.
        Minecraft mc = Minecraft.getInstance();
        if (!(mc.screen instanceof StoryEditorScreen)) mc.setScreen(new StoryEditorScreen());
    }

    /**
     * Returning false keeps a singleplayer world running while the editor is open.
     */
    @Override
    public boolean isPauseScreen() {
        return false;
    }

    /**
     * Left empty because renderScaled paints its own full-screen fill first.
     */
    @Override
    public void renderBackground(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // panneau plein écran opaque : pas de fond vanilla
    }

    /**
     * Tells the server the editor closed and stores the tab for the next instance.
     */
    @Override
    public void removed() {
        StoryClient.send("editor.closed");
        lastTab = tab;
    }

    // ── Données (appelé par StoryClient) ─────────────────────────────────────

    /** Les données ont changé : liste rafraîchie ; sélection conservée si pas d'édition. */
    public void onDataUpdated() {
        // Only an existing, unmodified selection is replaced by the server copy. New or dirty
        // documents keep the user's edits.
        if (doc != null && !isNew && !dirty) {
            // Pas d'édition en cours : on aligne le doc sur la version fraîche.
            JsonObject fresh = EditorData.find(tab.kind, selectedId);
            if (fresh != null) doc = fresh.deepCopy();
        }
        rebuild();
    }

    /** Retour d'un enregistrement/suppression. */
    public void onResult(boolean ok) {
        // After a new document is created, its own id becomes the selection, so the list
        // highlights it and the action bar switches to Save.
        if (ok && isNew && doc != null) {
            isNew = false;
            selectedId = EditorForm.str(doc, "id");
        }
        // A failed result keeps dirty set, so the edits are not lost.
        if (ok) dirty = false;
        rebuild();
    }

    // ── Actions ──────────────────────────────────────────────────────────────

    private void select(String id) {
        // A switch while dirty, even to the current id, is only recorded the first time. A second
        // request for the same id passes because it equals pendingSwitch, and the list click
        // handler also clears dirty in that case.
        if (dirty && !Objects.equals(pendingSwitch, id)) {
            pendingSwitch = id; // 2ᵉ clic confirme l'abandon
            return;
        }
        pendingSwitch = null;
        selectedId = id;
        // A null id clears the selection. An id missing from EditorData also leaves doc null.
        JsonObject d = id == null ? null : EditorData.find(tab.kind, id);
        doc = d == null ? null : d.deepCopy();
        isNew = false;
        dirty = false;
        confirmDelete = false;
        formScroll = 0;
        rebuild();
    }

    private void switchTab(Tab t) {
        if (t == tab) return;
        if (dirty && pendingSwitch == null) {
            pendingSwitch = "@tab:" + t.name();
            return;
        }
        tab = t;
        selectedId = null;
        doc = null;
        dirty = false;
        isNew = false;
        pendingSwitch = null;
        listScroll = 0;
        formScroll = 0;
        rebuild();
    }

    /**
     * Templates supplies the starting document. If it returns null, nothing changes.
     */
    private void createNew() {
        doc = Templates.create(tab.kind);
        if (doc == null) return;
        isNew = true;
        dirty = true;
        selectedId = null;
        formScroll = 0;
        rebuild();
    }

    /**
     * Clones the current document as unsaved with a derived id: "guard" becomes "guard_copie", and
     * "Guard" becomes "Guard (copie)". The name changes only if the source had one.
     */
    private void duplicate() {
        if (doc == null) return;
        JsonObject copy = doc.deepCopy();
        copy.addProperty("id", EditorForm.str(doc, "id") + "_copie");
        if (copy.has("name")) copy.addProperty("name", EditorForm.str(doc, "name") + " (copie)");
        doc = copy;
        isNew = true;
        dirty = true;
        selectedId = null;
        rebuild();
    }

    /**
     * Sends kind and the working doc under "data". dirty stays set until onResult reports success.
     */
    private void save() {
        if (doc == null) return;
        JsonObject o = new JsonObject();
        o.addProperty("kind", tab.kind);
        o.add("data", doc);
        StoryClient.send("editor.save", o);
    }

    /**
     * Removing a never-saved document only drops it locally. A saved one needs two clicks: the
     * first arms confirmDelete and relabels the button; the second sends kind and id and clears
     * the selection without waiting for the result.
     */
    private void delete() {
        if (doc == null) return;
        if (isNew) {
            doc = null;
            isNew = false;
            dirty = false;
            rebuild();
            return;
        }
        if (!confirmDelete) {
            confirmDelete = true;
            rebuild();
            return;
        }
        JsonObject o = new JsonObject();
        o.addProperty("kind", tab.kind);
        o.addProperty("id", EditorForm.str(doc, "id"));
        StoryClient.send("editor.delete", o);
        doc = null;
        selectedId = null;
        confirmDelete = false;
        dirty = false;
        rebuild();
    }

    // ── EditorForm.Host ──────────────────────────────────────────────────────

    @Override
    public <T extends GuiEventListener & Renderable & NarratableEntry> T add(T widget) {
        // Form rows register their widgets through this, so clearWidgets in rebuild removes them
        // all.
        return addRenderableWidget(widget);
    }

    @Override
    public Font font() {
        return font;
    }

    /**
     * Any edit also disarms a pending delete confirmation, so a delete must be re-confirmed after
     * changing the document.
     */
    @Override
    public void markDirty() {
        dirty = true;
        confirmDelete = false;
    }

    @Override
    public boolean collapsed(String key) {
        return collapsed.contains(key);
    }

    /**
     * remove returns false when the key was absent, in which case it is added. Each call flips the
     * state.
     */
    @Override
    public void toggleCollapsed(String key) {
        if (!collapsed.remove(key)) collapsed.add(key);
    }

    /**
     * Opens the modal with an empty filter. rebuild then skips form and action-bar widgets and
     * adds the filter box.
     */
    @Override
    public void openPicker(String title, List<EditorForm.Option> options, Consumer<String> onPick) {
        pickerTitle = title;
        pickerOptions = options;
        pickerCallback = onPick;
        pickerFilter = "";
        pickerScroll = 0;
        rebuild();
    }

    private void closePicker() {
        pickerTitle = null;
        pickerOptions = null;
        pickerCallback = null;
        rebuild();
    }

    /**
     * Ouvre l'éditeur directement sur l'élément donné. Avec des changements non
     * enregistrés, seul le changement d'onglet est mis en attente de confirmation.
     */
    public void jumpTo(Tab t, String id) {
        // With unsaved changes only the tab is queued and the id is not kept. Without changes,
        // dirty is already false, so select goes straight through.
        if (dirty) {
            pendingSwitch = "@tab:" + t.name();
            return;
        }
        tab = t;
        dirty = false;
        select(id);
    }

    /** Document courant. */
    public JsonObject doc() {
        return doc;
    }

    public boolean isNewDoc() {
        return isNew;
    }

    // ── Layout / rendu ───────────────────────────────────────────────────────

    @Override
    protected void init() {
        // Sets width and height to the logical size. A scaled width of 480 with uiScale 0.75 gives
        // 640, which every layout and draw method uses.
        uiScale = uiK();
        // Doc-space = dimensions logiques / uiScale.
        width = Math.round(Minecraft.getInstance().getWindow().getGuiScaledWidth() / uiScale);
        height = Math.round(Minecraft.getInstance().getWindow().getGuiScaledHeight() / uiScale);
        rebuild();
    }

    /**
     * Recreates every widget from the current state. It must run after any change to tab, doc,
     * picker or formScroll, because widgets exist only for what is visible.
     */
    @Override
    public void rebuild() {
        // The search value and focus are read before clearWidgets, because a new box replaces the
        // old one.
        String keepSearch = searchBox != null ? searchBox.getValue() : search;
        boolean searchFocused = searchBox != null && searchBox.isFocused();
        clearWidgets();
        rowPos.clear();

        // Barre d'onglets
        int tx = 12 + font.width("Éditeur narratif") + 24;
        // Tab buttons are placed after the title text. Each is as wide as its label plus 18, and
        // the active tab uses style 1.
        for (Tab t : Tab.values()) {
            int bw = font.width(t.label) + 18;
            Tab target = t;
            addRenderableWidget(new EditorForm.StyledButton(tx, 6, bw, 18, new EditorForm.Btn(
                    t.label, () -> switchTab(target), t == tab ? 1 : 0)));
            tx += bw + 4;
        }
        addRenderableWidget(new EditorForm.StyledButton(width - 70, 6, 60, 18,
                EditorForm.Btn.of("Fermer", this::onClose)));

        // Liste : recherche + « Nouveau » (sauf onglet Routes)
        if (tab != Tab.ROADS) {
            searchBox = new EditBox(font, 16, 42, 166, 12, Component.literal("Recherche"));
            searchBox.setBordered(false);
            searchBox.setTextColor(0xFFE6E9EF);
            searchBox.setHint(Component.literal("Rechercher…").withStyle(s -> s.withColor(0x5C6370)));
            searchBox.setValue(keepSearch);
            searchBox.setResponder(v -> {
                search = v;
                listScroll = 0;
            });
            addRenderableWidget(searchBox);
            if (searchFocused) setFocused(searchBox);
            addRenderableWidget(new EditorForm.StyledButton(10, height - BAR_H + 6, LIST_W - 14, 18,
                    EditorForm.Btn.primary("+ Nouveau", this::createNew)));
        } else {
            searchBox = null;
        }

        // Formulaire
        form = new EditorForm(this);
        // The form model is rebuilt each time. RoadsForm ignores doc, and the other tabs build
        // only when something is selected.
        int fx = formX(), fw = formW();
        if (tab == Tab.ROADS) {
            RoadsForm.build(form, this);
        } else if (doc != null) {
            switch (tab) {
                case NPCS -> NpcForm.build(form, doc, this);
                case QUESTS -> QuestForm.build(form, doc, this);
                case DIALOGUES -> DialogueForm.build(form, doc, this);
            }
        }
        // Rows toujours calculées (modèle de formulaire) ; les widgets ne sont créés QUE
        // pour les lignes entièrement visibles.
        int y = 0;
        // Stacks the rows with a 2-pixel gap. Heights 20 and 30 give offsets 0 and 22 and a
        // content height of 54.
        for (EditorForm.Row r : form.rows) {
            int indentPx = r.indent * 14;
            int h = r.height(font, fw - indentPx);
            rowPos.put(r, new int[]{y, h});
            y += h + 2;
        }
        formContentH = y;
        int viewTop = BAR_H + 8, viewBottom = height - BAR_H - 4;
        // Clamps the scroll to [0, content − viewport]. Content of 400 in a 200-pixel viewport
        // allows scrolling up to 200.
        formScroll = Math.max(0, Math.min(formScroll, Math.max(0, formContentH - (viewBottom - viewTop))));
        // While the picker is open, no row widgets are built, so the form cannot take input under
        // the modal.
        if (pickerTitle == null) {
            for (var e : rowPos.entrySet()) {
                int ry = viewTop + e.getValue()[0] - formScroll;
                // Only rows lying entirely inside the viewport get widgets. Partly visible rows
                // are still drawn in renderScaled but are not interactive.
                if (ry >= viewTop && ry + e.getValue()[1] <= viewBottom) {
                    int indentPx = e.getKey().indent * 14;
                    e.getKey().build(this, fx + indentPx, ry, fw - indentPx);
                }
            }
        }

        // Barre d'action
        if (doc != null && tab != Tab.ROADS && pickerTitle == null) {
            // Buttons advance by 114, 94 and 114. The status text position in renderScaled repeats
            // these steps, so the two must change together.
            int bx = formX(), by = height - BAR_H + 6;
            addRenderableWidget(new EditorForm.StyledButton(bx, by, 110, 18,
                    EditorForm.Btn.primary(isNew ? "Créer" : "Enregistrer", this::save)));
            bx += 114;
            // Duplicate and cancel exist only for saved documents, and cancel only when there is
            // something to discard.
            if (!isNew) {
                addRenderableWidget(new EditorForm.StyledButton(bx, by, 90, 18,
                        EditorForm.Btn.of("Dupliquer", this::duplicate)));
                bx += 94;
                // Cancel clears dirty first, so select reloads the saved copy instead of queuing a
                // switch.
                if (dirty) {
                    addRenderableWidget(new EditorForm.StyledButton(bx, by, 110, 18,
                            EditorForm.Btn.of("Annuler les modifs", () -> {
                                dirty = false; // recharge la version enregistrée
                                select(selectedId);
                            })));
                    bx += 114;
                }
            }
            // The delete button's label shows the step: discard for new, then delete, then
            // confirm. It is anchored to the right edge, its width following the label.
            String delLabel = isNew ? "Abandonner" : (confirmDelete ? "Confirmer la suppression" : "Supprimer");
            int dw = font.width(delLabel) + 16;
            addRenderableWidget(new EditorForm.StyledButton(width - dw - 10, by, dw, 18,
                    EditorForm.Btn.danger(delLabel, this::delete)));
        }

        // Modale (dessinée en dernier = au-dessus de tout). Le EditBox du filtre est un
        // widget normal ; ses clics sont aiguillés vers lui dans clickScaled.
        if (pickerTitle != null) {
            // The modal geometry is capped at 360 × 300 and centred. renderPicker and clickScaled
            // compute the same values and must stay consistent.
            int pw = Math.min(360, width - 40), ph = Math.min(300, height - 60);
            int px = (width - pw) / 2, py = (height - ph) / 2;
            pickerBox = new EditBox(font, px + 12, py + 30, pw - 24, 12, Component.literal("Filtre"));
            pickerBox.setBordered(false);
            pickerBox.setTextColor(0xFFE6E9EF);
            pickerBox.setHint(Component.literal("Filtrer…").withStyle(s -> s.withColor(0x5C6370)));
            pickerBox.setValue(pickerFilter);
            pickerBox.setResponder(v -> {
                pickerFilter = v;
                pickerScroll = 0;
            });
            addRenderableWidget(pickerBox);
            // Focus goes to the filter box at every rebuild while the modal is open, so typing
            // always filters.
            setFocused(pickerBox);
            pickerBox.setFocused(true);
        }
    }

    /**
     * The Roads tab hides the list, so its form starts near the left edge and takes the full
     * width.
     */
    private int formX() {
        return tab == Tab.ROADS ? 20 : LIST_W + 20;
    }

    private int formW() {
        return width - formX() - 20;
    }

    /**
     * Keeps entries whose id or name contains the search text, ignoring case. Locale.ROOT keeps
     * lowercasing the same on every system locale. An empty query keeps everything.
     */
    private List<JsonObject> filtered() {
        String q = search.toLowerCase(Locale.ROOT);
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject o : EditorData.list(tab.kind)) {
            String id = EditorForm.str(o, "id");
            String name = EditorForm.str(o, "name");
            if (q.isEmpty() || id.toLowerCase(Locale.ROOT).contains(q)
                    || name.toLowerCase(Locale.ROOT).contains(q)) out.add(o);
        }
        return out;
    }

    /**
     * Draws in the logical space by scaling the pose. Mouse coordinates are divided by uiScale so
     * hover tests match the logical layout.
     */
    @Override
    public void render(GuiGraphics g, int mx, int my, float pt) {
        // Tout est dessiné en coordonnées logiques dans un repère mis à l'échelle par
        // uiScale : la géométrie existante est conservée.
        g.pose().pushPose();
        g.pose().scale(uiScale, uiScale, 1f);
        renderScaled(g, Math.round(mx / uiScale), Math.round(my / uiScale), pt);
        g.pose().popPose();
    }

    /**
     * The input handlers below divide positions and drag deltas by uiScale so widgets placed in
     * logical units are hit correctly. Scroll amounts are not scaled because they are wheel steps,
     * not positions.
     */
    @Override
    public boolean mouseClicked(double mx, double my, int button) {
        return clickScaled(mx / uiScale, my / uiScale, button);
    }

    @Override
    public boolean mouseReleased(double mx, double my, int button) {
        return super.mouseReleased(mx / uiScale, my / uiScale, button);
    }

    @Override
    public boolean mouseDragged(double mx, double my, int button, double dx, double dy) {
        return super.mouseDragged(mx / uiScale, my / uiScale, button, dx / uiScale, dy / uiScale);
    }

    @Override
    public void mouseMoved(double mx, double my) {
        super.mouseMoved(mx / uiScale, my / uiScale);
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double sx, double sy) {
        return scrollScaled(mx / uiScale, my / uiScale, sx, sy);
    }

    /**
     * Draws back to front: backdrop, top bar, list, form panel, clipped rows, status, pending
     * warning, widgets, toast and finally the modal.
     */
    private void renderScaled(GuiGraphics g, int mx, int my, float pt) {
        // Fond plein écran
        g.fill(0, 0, width, height, 0xE8070910);
        // Barre supérieure
        g.fillGradient(0, 0, width, TOP_H, 0xFF151B28, 0xFF0E131E);
        g.fill(0, TOP_H - 1, width, TOP_H, 0x80F5BF7A);
        g.drawString(font, "Éditeur narratif", 12, 11, 0xFFFFD98A, true);
        String srv = "serveur " + EditorData.server();
        g.drawString(font, srv, width - 80 - font.width(srv), 11, 0xFF5C6370, false);

        // Panneau gauche : liste (masqué pour l'onglet Routes qui a la pleine largeur)
        if (tab != Tab.ROADS) renderList(g, mx, my);

        // Panneau formulaire (texture)
        int fx = formX() - 10, fw = formW() + 20;
        // Form panel bounds are widened 10 pixels past the form on each side so rows do not touch
        // the frame.
        CustomButton.texturedPanel(g, null, fx, TOP_H + 4, fw, height - BAR_H - 8, 0, 0);
        int viewTop = BAR_H + 8, viewBottom = height - BAR_H - 4;
        g.fill(fx + 4, height - BAR_H - 1, fx + fw - 4, height - BAR_H, 0x40F5BF7A);

        // Roads always draws its form because it does not depend on a selection.
        if (doc == null && tab != Tab.ROADS) {
            g.drawCenteredString(font, "Sélectionne un élément à gauche, ou crée-en un nouveau.",
                    fx + fw / 2, height / 2 - 4, 0xFFA0A8B8);
        } else {
            // Formulaire rogné au viewport
            scissor(g, fx, viewTop, fx + fw, viewBottom);
            int formLeft = formX(), formWidth = formW();
            // Unlike rebuild, this draws every row overlapping the viewport, and the scissor cuts
            // off the parts outside it.
            for (var e : rowPos.entrySet()) {
                int ry = viewTop + e.getValue()[0] - formScroll;
                if (ry + e.getValue()[1] < viewTop || ry > viewBottom) continue;
                EditorForm.Row r = e.getKey();
                int ind = r.indent * 14;
                // Fil d'indentation : une barre par niveau
                for (int i = 1; i <= r.indent; i++) {
                    // One thin guide per indent level, each sitting 8 pixels into its 14-pixel
                    // step.
                    int lx = formLeft + i * 14 - 8;
                    g.fill(lx, ry - 1, lx + 1, ry + e.getValue()[1] + 1, 0x30F5BF7A);
                }
                r.draw(g, font, formLeft + ind, ry, formWidth - ind, mx, my);
            }
            g.disableScissor();
            // Barre de défilement (affichage seul : la molette défile)
            if (formContentH > viewBottom - viewTop) {
                int trackX = fx + fw - 6, viewH = viewBottom - viewTop;
                g.fill(trackX, viewTop, trackX + 2, viewBottom, 0x30FFFFFF);
                // The thumb height is proportional to the visible share, with a minimum of 16.
                // With a 200-pixel view and 400 of content, it is 100 tall, and formScroll 100 out
                // of a maximum of 200 places it at viewTop + 50.
                int barH = Math.max(16, viewH * viewH / formContentH);
                int barY = viewTop + Math.round((viewH - barH)
                        * (formScroll / (float) Math.max(1, formContentH - viewH)));
                g.fill(trackX, barY, trackX + 2, barY + barH, 0xFFF5BF7A);
            }
        }

        // Barre d'action : état dirty + messages
        if (doc != null && tab != Tab.ROADS) {
            String state = isNew ? "Nouveau — non créé" : (dirty ? "Modifications non enregistrées" : "Enregistré");
            int col = dirty || isNew ? 0xFFFFB35C : 0xFF7BD88F;
            // Starts the text after the buttons added in rebuild: save only for new documents,
            // plus duplicate, plus cancel when dirty, then an 8-pixel margin.
            int sx = formX() + 114 + (isNew ? 0 : 94 + (dirty ? 114 : 0)) + 8;
            g.drawString(font, state, sx, height - BAR_H + 11, col, false);
        }
        // Shown while a switch is queued, covering both a list id and a "@tab:" marker.
        if (pendingSwitch != null) {
            String warn = "Modifications non enregistrées — reclique pour les abandonner.";
            g.fill(formX() - 10, TOP_H + 4, formX() - 10 + font.width(warn) + 16, TOP_H + 20, 0xE0402010);
            g.drawString(font, warn, formX() - 2, TOP_H + 8, 0xFFFFB35C, false);
        }

        // Widgets are drawn after the panels so they appear on top of them.
        super.render(g, mx, my, pt); // widgets

        // Toast
        long age = System.currentTimeMillis() - EditorData.messageAt();
        // The toast lasts 4000 ms and fades over its last 600 ms. At age 3700, alpha is 0.5 × 0xE6
        // = 115.
        if (age < 4000 && !EditorData.message().isBlank()) {
            String m = EditorData.message();
            int w = font.width(m) + 20;
            int alpha = (int) (Math.min(1f, (4000 - age) / 600f) * 0xE6);
            int x = width - w - 12, y = height - BAR_H - 26;
            g.fill(x, y, x + w, y + 18, (alpha << 24) | (EditorData.messageOk() ? 0x14361F : 0x3A1410));
            g.fill(x, y, x + 2, y + 18, (alpha << 24) | (EditorData.messageOk() ? 0x7BD88F : 0xE05A4A));
            // The text alpha is kept at 4 or above, because the font draws colours whose top alpha
            // bits are all zero as fully opaque.
            g.drawString(font, m, x + 10, y + 5, (Math.max(4, alpha) << 24) | 0xFFFFFF, false);
        }

        // Drawn last, above every widget.
        if (pickerTitle != null) renderPicker(g, mx, my, pt);
    }

    // ── Liste ────────────────────────────────────────────────────────────────

    private void renderList(GuiGraphics g, int mx, int my) {
        // The slot under the search box is only decoration. Typing goes to searchBox, which
        // rebuild places over it.
        CustomButton.texturedPanel(g, null, 6, TOP_H + 4, LIST_W, height - BAR_H - 8, 0, 0);
        CustomButton.slot(g, 12, TOP_H + 8, LIST_W - 16, 18, false);

        List<JsonObject> items = filtered();
        int top = BAR_H + 32, bottom = height - BAR_H - 2;
        int viewH = bottom - top;
        // The scroll is clamped here with the current filter, so a shorter result list pulls the
        // scroll back.
        listScroll = Math.max(0, Math.min(listScroll, Math.max(0, items.size() * ROW_H - viewH)));
        scissor(g, 6, top, LIST_W + 6, bottom);
        int y = top - listScroll;
        for (JsonObject o : items) {
            // Rows outside the view still advance y, so later rows stay on their 20-pixel grid.
            if (y + ROW_H < top || y > bottom) {
                y += ROW_H; // hors-vue : on saute le rendu
                continue;
            }
            String id = EditorForm.str(o, "id");
            boolean sel = id.equals(selectedId);
            // Hover also requires the pointer to be inside the clipped view, so rows hidden past
            // the edges do not highlight.
            boolean hov = mx >= 10 && mx < LIST_W && my >= y && my < y + ROW_H && my >= top && my < bottom;
            if (sel) {
                g.fill(10, y, LIST_W + 2, y + ROW_H - 1, 0x60C9A227);
            } else if (hov) {
                g.fill(10, y, LIST_W + 2, y + ROW_H - 1, 0x20FFFFFF);
            }
            String name = EditorForm.str(o, "name");
            // An entry without a name is listed by its id.
            String main = name.isBlank() ? id : name;
            g.drawString(font, font.plainSubstrByWidth(main, LIST_W - 24), 16, y + 2, sel ? 0xFFFFFFFF : 0xFFE6E9EF, false);
            g.pose().pushPose();
            g.pose().translate(16, y + 11, 0);
            // The subtitle is drawn at 0.75 scale, so its width limit is divided by 0.75: 166
            // becomes 221 units, filling the same pixel width.
            g.pose().scale(0.75f, 0.75f, 1f);
            g.drawString(font, font.plainSubstrByWidth(id + subtitle(o), (int) ((LIST_W - 24) / 0.75f)),
                    0, 0, 0xFF5C6370, false);
            g.pose().popPose();
            y += ROW_H;
        }
        g.disableScissor();
        if (items.isEmpty()) {
            g.drawCenteredString(font, "Aucun élément", LIST_W / 2 + 6, top + 10, 0xFF5C6370);
        }
    }

    /** Sous-titre de la liste : résumé utile selon l'onglet. */
    private String subtitle(JsonObject o) {
        // NPCs show their behaviour mode, where a missing mode counts as "static". Quests show
        // their stage count and dialogues their node count, counting 0 when the field has the
        // wrong JSON type. Roads show nothing.
        return switch (tab) {
            case NPCS -> {
                JsonObject b = o.has("behavior") && o.get("behavior").isJsonObject()
                        ? o.getAsJsonObject("behavior") : null;
                String mode = EditorForm.str(b, "mode", "static");
                yield "  ·  " + ("patrol".equals(mode) ? "patrouille" : "wander".equals(mode) ? "déambule" : "fixe");
            }
            case QUESTS -> "  ·  " + (o.has("stages") && o.get("stages").isJsonArray()
                    ? o.getAsJsonArray("stages").size() : 0) + " étape(s)";
            case DIALOGUES -> "  ·  " + (o.has("nodes") && o.get("nodes").isJsonObject()
                    ? o.getAsJsonObject("nodes").size() : 0) + " nœud(s)";
            default -> "";
        };
    }

    // ── Modale picker ────────────────────────────────────────────────────────

    private List<EditorForm.Option> pickerFiltered() {
        // Same case-insensitive match as the list, applied to the option id or label.
        String q = pickerFilter.toLowerCase(Locale.ROOT);
        List<EditorForm.Option> out = new ArrayList<>();
        for (EditorForm.Option o : pickerOptions) {
            if (q.isEmpty() || o.id().toLowerCase(Locale.ROOT).contains(q)
                    || o.label().toLowerCase(Locale.ROOT).contains(q)) out.add(o);
        }
        return out;
    }

    /**
     * Translated to z 400 so the dimming overlay and panel cover the widgets drawn before.
     */
    private void renderPicker(GuiGraphics g, int mx, int my, float pt) {
        g.pose().pushPose();
        g.pose().translate(0, 0, 400); // au-dessus de tout
        g.fill(0, 0, width, height, 0xA0000000);
        int pw = Math.min(360, width - 40), ph = Math.min(300, height - 60);
        int px = (width - pw) / 2, py = (height - ph) / 2;
        CustomButton.texturedPanel(g, null, px, py, pw, ph, 0, 0);
        g.drawString(font, pickerTitle, px + 12, py + 10, 0xFFFFD98A, true);
        CustomButton.slot(g, px + 8, py + 25, pw - 16, 18, false);

        List<EditorForm.Option> opts = pickerFiltered();
        int top = py + 50, bottom = py + ph - 10, viewH = bottom - top;
        // Rows are 16 pixels high. The scroll is clamped to the rows that extend beyond the view.
        pickerScroll = Math.max(0, Math.min(pickerScroll, Math.max(0, opts.size() * 16 - viewH)));
        scissor(g, px, top, px + pw, bottom);
        int y = top - pickerScroll;
        // Starts at the first row that can be visible. With pickerScroll 40, first is 2 and y
        // starts 8 pixels above top, where the scissor clips it.
        int first = Math.max(0, pickerScroll / 16);
        y += first * 16;
        for (int i = first; i < opts.size() && y < bottom; i++, y += 16) {
            EditorForm.Option o = opts.get(i);
            boolean hov = mx >= px + 8 && mx < px + pw - 8 && my >= y && my < y + 16
                    && my >= top && my < bottom;
            if (hov) g.fill(px + 8, y, px + pw - 8, y + 16, 0x40F5BF7A);
            // When the label and id differ, the id follows the label in a dim colour, truncated to
            // the width left after the label.
            String label = o.label().equals(o.id()) || o.id().isEmpty() ? o.label() : o.label() + "  ";
            g.drawString(font, font.plainSubstrByWidth(label, pw - 30), px + 14, y + 4, 0xFFE6E9EF, false);
            if (!o.id().isEmpty() && !o.label().equals(o.id())) {
                int lw = font.width(font.plainSubstrByWidth(label, pw - 30));
                g.drawString(font, font.plainSubstrByWidth(o.id(), Math.max(0, pw - 30 - lw)), px + 14 + lw, y + 4,
                        0xFF5C6370, false);
            }
        }
        g.disableScissor();
        // The filter box is drawn again inside the raised pose so it shows above the overlay.
        if (pickerBox != null) pickerBox.render(g, mx, my, pt);
        g.pose().popPose();
    }

    // ── Entrées ──────────────────────────────────────────────────────────────

    private boolean clickScaled(double mx, double my, int button) {
        // While the modal is open it takes every click: outside cancels, a row picks, and anything
        // else goes to the filter.
        if (pickerTitle != null) {
            int pw = Math.min(360, width - 40), ph = Math.min(300, height - 60);
            int px = (width - pw) / 2, py = (height - ph) / 2;
            if (mx < px || mx > px + pw || my < py || my > py + ph) {
                closePicker(); // clic hors modale = annule
                return true;
            }
            int top = py + 50, bottom = py + ph - 10;
            if (my >= top && my < bottom) {
                // Uses the same row grid as renderPicker. A click 20 pixels below top with scroll
                // 16 gives 36 / 16 = index 2.
                int idx = (int) ((my - top + pickerScroll) / 16);
                List<EditorForm.Option> opts = pickerFiltered();
                if (idx >= 0 && idx < opts.size()) {
                    // The callback is taken before the picker fields are cleared, so a callback
                    // that opens another picker is not overwritten by the clearing.
                    Consumer<String> cb = pickerCallback;
                    String id = opts.get(idx).id();
                    pickerTitle = null;
                    pickerOptions = null;
                    pickerCallback = null;
                    if (cb != null) cb.accept(id);
                    rebuild();
                    return true;
                }
            }
            if (pickerBox != null) {
                // Clic dans la modale mais hors des rangées : le filtre garde le focus et
                // reçoit le clic ; le clic est absorbé.
                setFocused(pickerBox);
                pickerBox.setFocused(true);
                if (!pickerBox.mouseClicked(mx, my, button)) {}
                return true;
            }
            return true;
        }
        // Widgets
        if (super.mouseClicked(mx, my, button)) return true;
        // The list hit area matches renderList's view, from BAR_H + 32 down to height − BAR_H − 2.
        if (tab != Tab.ROADS && mx >= 10 && mx < LIST_W + 6 && my >= BAR_H + 32 && my < height - BAR_H - 2) {
            // With scroll 20, a click 45 pixels below the list top gives 65 / 20 = index 3, the
            // fourth filtered entry.
            int idx = (int) ((my - (BAR_H + 32) + listScroll) / ROW_H);
            List<JsonObject> items = filtered();
            if (idx >= 0 && idx < items.size()) {
                String id = EditorForm.str(items.get(idx), "id");
                // A second click on the queued entry confirms it, so the unsaved edits are dropped
                // before select.
                if (pendingSwitch != null && pendingSwitch.equals(id)) {
                    dirty = false; // confirmé : on jette les modifs
                }
                select(id);
                return true;
            }
        }
        // Clics sur les lignes du formulaire
        int viewTop = BAR_H + 8, viewBottom = height - BAR_H - 4;
        // Rows get the same x, y and width they were built and drawn with, and the first row that
        // handles the click stops the search.
        for (var e : rowPos.entrySet()) {
            int ry = viewTop + e.getValue()[0] - formScroll;
            if (my < ry || my >= ry + e.getValue()[1] || my < viewTop || my >= viewBottom) continue;
            int ind = e.getKey().indent * 14;
            if (e.getKey().click(this, formX() + ind, ry, formW() - ind, mx, my)) return true;
        }
        return false;
    }

    /**
     * Only the lower bound is clamped here. The picker and list upper bounds are clamped when
     * drawn, and the form bound in rebuild.
     */
    private boolean scrollScaled(double mx, double my, double sx, double sy) {
        if (pickerTitle != null) {
            pickerScroll = Math.max(0, pickerScroll - (int) (sy * 32));
            return true;
        }
        // The pointer over the list panel scrolls the list; anywhere else, the form.
        if (tab != Tab.ROADS && mx < LIST_W + 6) {
            listScroll = Math.max(0, listScroll - (int) (sy * 24.0));
            return true;
        }
        formScroll = Math.max(0, formScroll - (int) (sy * 30));
        // Needed because form widgets exist only for rows fully in view.
        rebuild(); // re-clip des widgets entrants/sortants
        return true;
    }

    /**
     * Sends keys to the picker filter even if another widget took focus.
     */
    @Override
    public boolean charTyped(char c, int mods) {
        // La modale capte la frappe elle-même, quel que soit le focus courant.
        if (pickerTitle != null && pickerBox != null) {
            if (getFocused() != pickerBox) setFocused(pickerBox);
            pickerBox.setFocused(true);
            return pickerBox.charTyped(c, mods);
        }
        return super.charTyped(c, mods);
    }

    @Override
    public boolean keyPressed(int key, int scan, int mods) {
        // Escape is used up here, so it closes the modal without closing the editor.
        if (pickerTitle != null && key == 256) { // Échap ferme seulement la modale
            closePicker();
            return true;
        }
        // La modale capte la touche elle-même d'abord (même raison que charTyped).
        if (pickerTitle != null && pickerBox != null) {
            if (getFocused() != pickerBox) setFocused(pickerBox);
            pickerBox.setFocused(true);
            if (pickerBox.keyPressed(key, scan, mods)) return true;
        }
        // Ctrl+S saves from anywhere, including while a text field has focus, unless a focused
        // widget has already handled the key.
        if (key == 83 && (mods & 2) != 0) { // Ctrl+S
            save();
            return true;
        }
        return super.keyPressed(key, scan, mods);
    }

    @Override
    public void onClose() {
        super.onClose();
    }

    /** Applique un changement d'onglet en attente dès qu'il n'y a plus de modifs non enregistrées. */
    public void tick() {
        // A queued tab change waits until dirty is cleared, for example by forceSwitchPending or a
        // successful save, and is then applied. The five-character "@tab:" prefix is stripped to
        // recover the enum name.
        if (pendingSwitch != null && pendingSwitch.startsWith("@tab:") && !dirty) {
            Tab t = Tab.valueOf(pendingSwitch.substring(5));
            pendingSwitch = null;
            switchTab(t);
        }
    }

    /** Abandonne les modifications non enregistrées pour débloquer un changement en attente. */
    public void forceSwitchPending() {
        // Clearing dirty lets a queued tab change go through in tick and lets select proceed
        // without asking again.
        dirty = false;
    }
}
