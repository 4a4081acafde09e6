/*
 * Client screen that lists dungeon projects received as JSON, drawn as cards followed by a final
 * "new dungeon" card, so the player can pick one or name a new one. receive() fills the list and
 * the current marker, then opens the screen or rebuilds it. init() computes the panel and the card
 * positions kept in cells, which render() and mouseClicked() both read through at(). Naming mode,
 * set by startNaming() and cleared by cancel or createNew(), draws an edit-box overlay and takes
 * every click and key. Picks and creations go out through StoryClient.send, and picking a project
 * then calls back().
 */
package com.dornetor.mod.client.dungeon;

import com.dornetor.mod.FoxItems;
import com.dornetor.mod.client.FoxSounds;
import com.dornetor.mod.client.kit.Kit;
import com.dornetor.mod.client.kit.KitCards;
import com.dornetor.mod.client.kit.KitGui;
import com.dornetor.mod.client.story.StoryClient;
import com.dornetor.mod.dungeon.atelier.Projets;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * Liste des projets du bâton : on y choisit le donjon sur lequel il
 * enregistre, ou on en crée un nouveau.
 */
public final class ProjetsScreen extends Screen {

    /**
     * One JSON object per project; the code reads its "id", "donjon", "label", "publie", "n",
     * "manque" and "origine" keys.
     */
    private final List<JsonObject> donjons = new ArrayList<>();
    /**
     * An empty string means no project is current, so isCurrent() returns false for every card.
     */
    private String courant = "";
    /**
     * Stays false until receive() runs; it only changes the panel subtitle from the loading text.
     */
    private boolean loaded;
    /**
     * The seconds elapsed since this moment are passed to KitCards.card as its animation time.
     */
    private final long opened = System.currentTimeMillis();

    /**
     * Scale factor passed to every KitGui call, so the inset and header height that the layout
     * uses depend on it.
     */
    private final float k = 0.22F;
    /**
     * Panel bounds, inner inset, card size and the top of the back button, all recomputed by
     * init().
     */
    private int px, py, pw, ph, in, cw = 100, ch = 120, backY;
    /**
     * Top-left [x, y] of each card; index i matches donjons.get(i), and the extra last index is
     * the new-dungeon card.
     */
    private final List<int[]> cells = new ArrayList<>();

    private EditBox nameBox;
    private boolean naming;

    public ProjetsScreen() {
        super(Component.literal("Choisir un donjon"));
    }

    /**
     * Reuses an open instance, so a refresh updates the screen in place instead of stacking a new
     * one.
     */
    public static void receive(JsonObject o) {
        Minecraft mc = Minecraft.getInstance();
        ProjetsScreen s = mc.screen instanceof ProjetsScreen p ? p : new ProjetsScreen();
        s.donjons.clear();
        if (o.has("donjons")) for (JsonElement e : o.getAsJsonArray("donjons")) s.donjons.add(e.getAsJsonObject());
        s.courant = o.has("courant") ? o.get("courant").getAsString() : "";
        s.loaded = true;
        // setScreen runs init() on a new screen; an open one is rebuilt so the layout follows the
        // new card count while init() keeps the typed name.
        if (mc.screen != s) mc.setScreen(s); else s.rebuildWidgets();
    }

    /** Icône de la carte selon le thème. */
    public static ItemStack themeIcon(String t) {
        // Maison keys are tested before the switch, so they always get mossy bricks.
        if (Projets.isMaisonKey(t)) return new ItemStack(Items.MOSSY_STONE_BRICKS);
        return new ItemStack(switch (t) {
            case "catacombes" -> Items.BONE_BLOCK;
            case "temple" -> Items.CHISELED_SANDSTONE;
            case "mine" -> Items.DEEPSLATE_IRON_ORE;
            case "fort" -> Items.STONE_BRICKS;
            case "crystal" -> Items.AMETHYST_BLOCK;
            case "manoir" -> Items.DARK_OAK_LOG;
            default -> Items.SKELETON_SKULL;
        });
    }

    @Override public boolean isPauseScreen() { return false; }

    @Override public void renderBackground(GuiGraphics g, int mx, int my, float pt) {}

    @Override
    protected void init() {
        in = KitGui.inset(k) + 8;
        // Counts the cards, including the new-dungeon card.
        int n = Math.max(1, donjons.size() + 1);
        int maxW = width - 16 - 2 * in;
        // Les cartes rétrécissent avant de passer à deux rangées.
        cw = 100;
        // Shrinks cards 4 px at a time, down to 64, while they fit neither in one row nor in two.
        // With maxW 300 and n 5: at 100, one row is 532 and two rows are 316; at 96, two rows are
        // 304; at 92 they are 292, so cw ends at 92.
        while (cw > 64 && (n * (cw + 8) - 8 > maxW)
                && ((n + 1) / 2) * (cw + 8) - 8 > maxW) cw -= 4;
        int perRow = Math.max(1, Math.min(n, (maxW + 8) / (cw + 8)));
        // Deux rangées égales plutôt qu'une longue et un bout.
        if (perRow < n && perRow * 2 >= n) perRow = (n + 1) / 2;
        int rows = (n + perRow - 1) / perRow;
        // Cards keep a 1.2 height ratio, e.g. 92 wide gives 110 high.
        ch = Math.round(cw * 1.2f);
        // Vertical space outside the card rows: the header, a 12 px gap above the cards, the help
        // and button area and the bottom inset.
        int fixed = KitGui.headerH(k) + 12 + 30 + 26 + KitGui.inset(k);
        // If the rows are too tall for the screen, cards shrink, but never below 70; py is clamped
        // to 4 if the panel still overflows.
        if (fixed + rows * (ch + 8) > height - 16) {
            ch = Math.max(70, (height - 16 - fixed) / rows - 8);
        }
        pw = Math.max(320, perRow * (cw + 8) - 8 + 2 * in);
        ph = fixed + rows * (ch + 8);
        px = (width - pw) / 2;
        py = Math.max(4, (height - ph) / 2);
        cells.clear();
        int rowW = perRow * (cw + 8) - 8;
        int y0 = py + KitGui.headerH(k) + 12;
        // + 1 : la dernière case ouvre un nouveau donjon.
        for (int i = 0; i <= donjons.size(); i++) {
            int r = i / perRow;
            // The last row may be shorter: with 4 projects and perRow 3, row 1 holds min(3, 5 - 3)
            // = 2 cards, and each row is centred on its own width.
            int inRow = Math.min(perRow, donjons.size() + 1 - r * perRow);
            int x0 = px + (pw - (inRow * (cw + 8) - 8)) / 2;
            cells.add(new int[]{x0 + (i % perRow) * (cw + 8), y0 + r * (ch + 8)});
        }
        backY = py + ph - KitGui.inset(k) - 24;
        // Champ de nom du nouveau donjon, recréé avec les widgets.
        String keep = nameBox != null ? nameBox.getValue() : "";
        nameBox = new EditBox(font, width / 2 - 90, height / 2 - 6, 180, 18,
                Component.literal("Nom du donjon"));
        nameBox.setMaxLength(32);
        nameBox.setValue(keep);
        nameBox.setHint(Component.literal("Jungle, Volcan, Tour du mage…"));
        nameBox.setVisible(naming);
        addRenderableWidget(nameBox);
        if (naming) setInitialFocus(nameBox);
    }

    /**
     * Opening the overlay always starts from an empty name and moves focus to the box.
     */
    private void startNaming() {
        naming = true;
        nameBox.setVisible(true);
        nameBox.setValue("");
        setFocused(nameBox);
        nameBox.setFocused(true);
    }

    /**
     * A blank name is ignored and the overlay stays open; otherwise the request is sent and the
     * overlay closes while this screen stays.
     */
    private void createNew() {
        String nom = nameBox.getValue().trim();
        if (nom.isEmpty()) return;
        FoxSounds.play("ui.dialogue_choice");
        JsonObject o = new JsonObject();
        o.addProperty("nom", nom);
        o.addProperty("theme", "nouveau");
        StoryClient.send("donjon.projet.creer", o);
        naming = false;
        nameBox.setVisible(false);
    }

    /** Cadre flottant de la saisie. */
    private int[] namingBox() {
        return new int[]{width / 2 - 110, height / 2 - 40, 220, 82};
    }

    /**
     * Returns the first card under the cursor, or -1; a result equal to donjons.size() means the
     * new-dungeon card.
     */
    private int at(double mx, double my) {
        for (int i = 0; i < cells.size(); i++)
            if (KitCards.over(mx, my, cells.get(i)[0], cells.get(i)[1], cw, ch)) return i;
        return -1;
    }

    /**
     * Sums the values of the "n" object, e.g. {"a":2,"b":1} gives 3; it returns 0 when "n" is
     * absent.
     */
    private static int pieces(JsonObject d) {
        int n = 0;
        if (d.has("n")) for (String k : d.getAsJsonObject("n").keySet())
            n += d.getAsJsonObject("n").get(k).getAsInt();
        return n;
    }

    /** Le projet actuellement choisi, reconnu par son id ou par son donjon. */
    private boolean isCurrent(JsonObject d) {
        // A project counts as current if courant matches either its id or its donjon key.
        String id = d.get("id").getAsString();
        return !courant.isEmpty()
                && (courant.equals(id) || courant.equals(d.get("donjon").getAsString()));
    }

    /**
     * Left edge of the 120 px back button, centred in the panel.
     */
    private int backX() {
        return px + pw / 2 - 60;
    }

    @Override
    public void render(GuiGraphics g, int mx, int my, float pt) {
        // renderBackground is overridden to draw nothing, so this fill is the only dimming behind
        // the panel.
        g.fill(0, 0, width, height, 0x99000000);
        KitGui.panel(g, font, px, py, pw, ph, k, "CHOISIR UN DONJON",
                loaded ? "Le bâton travaillera sur celui-ci" : "Chargement…");
        g.flush();
        float t = (System.currentTimeMillis() - opened) / 1000f;
        int hov = at(mx, my);
        // Bounded by both lists, so a donjons list longer than the laid-out cells never indexes
        // past cells.
        for (int i = 0; i < Math.min(cells.size(), donjons.size()); i++) {
            int[] c = cells.get(i);
            JsonObject d = donjons.get(i);
            int n = pieces(d);
            boolean pub = d.get("publie").getAsBoolean();
            boolean cur = isCurrent(d);
            // For example, 1 gives "1 pièce faite main" and 3 gives "3 pièces faites main".
            String sub = n == 0 ? "Rien de fait main"
                    : n + " pièce" + (n > 1 ? "s" : "") + " faite" + (n > 1 ? "s" : "") + " main"
                    + (pub ? " · publié" : "");
            KitCards.card(g, font, c[0], c[1], cw, ch, themeIcon(d.get("donjon").getAsString()),
                    d.get("label").getAsString(), sub,
                    pub ? 0x8CD05A : 0xF5BF7A, i == hov, cur,
                    cur ? "ACTUEL" : pub ? "PUBLIÉ" : null, t);
        }
        // Dernière case : ouvrir un donjon de zéro.
        if (cells.size() > donjons.size()) {
            int[] c = cells.get(donjons.size());
            KitCards.card(g, font, c[0], c[1], cw, ch,
                    new ItemStack(Items.CRAFTING_TABLE),
                    "+ Nouveau donjon", "Fait main de A à Z", 0x7FD3FF,
                    hov == donjons.size(), false, null, t);
        }
        String help = "Clique sur le donjon à modifier : tout ce que tu enregistres ira dedans";
        int col = 0xFFA0A8B8;
        // Hovering the new-dungeon card or a project replaces the default help with its own line,
        // drawn in the accent colour.
        if (hov == donjons.size()) {
            help = "Un donjon à toi, de A à Z : entrée, salles, salle de boss, salle du trésor ; ses monstres et son butin dans ses réglages";
            col = 0xFFF5BF7A;
        } else if (hov >= 0) {
            JsonObject d = donjons.get(hov);
            // A missing "origine" key counts as true, meaning the original rooms are kept.
            boolean orig = !d.has("origine") || d.get("origine").getAsBoolean();
            JsonArray miss = d.getAsJsonArray("manque");
            help = d.get("label").getAsString() + " · "
                    + (orig ? "salles d'origine gardées, tes pièces s'y ajoutent"
                            : "tes pièces remplacent les salles d'origine")
                    + (d.get("publie").getAsBoolean() ? " · publié"
                            : pieces(d) == 0 ? "" : miss.isEmpty()
                            ? " · prêt à publier (Réglages)"
                            : " · pour publier : " + String.join(", ",
                            miss.asList().stream().map(je -> je.getAsString()).toList()));
            col = 0xFFF5BF7A;
        }
        // Scales the help line down to fit inside the panel's inner width, never up: 600 px of
        // text in 280 px gives about 0.47.
        float s = Math.min(1f, (pw - 2f * in) / Math.max(1, font.width(help)));
        g.pose().pushPose();
        // Raised to z 300 so the text draws above the cards.
        g.pose().translate(px + pw / 2f - font.width(help) * s / 2f, backY - 14, 300);
        g.pose().scale(s, s, 1f);
        g.drawString(font, help, 0, 0, col, false);
        g.pose().popPose();
        boolean hb = mx >= backX() && mx < backX() + 120 && my >= backY && my < backY + 20;
        KitGui.button(g, font, backX(), backY, 120, 20, "Retour", 0, hb, false);
        // La saisie du nom couvre l'écran, par-dessus le reste.
        if (naming) {
            int[] b = namingBox();
            g.pose().pushPose();
            g.pose().translate(0, 0, 400);
            g.fill(0, 0, width, height, 0x88000000);
            Kit.darkPlate(g, b[0], b[1], b[2], b[3], 0.2F);
            g.drawString(font, "NOUVEAU DONJON", width / 2 - font.width("NOUVEAU DONJON") / 2,
                    b[1] + 9, 0xFFF5BF7A, false);
            // This button geometry is repeated in mouseClicked(); the two must match for the
            // clicks to land.
            int by = b[1] + b[3] - 24, half = (b[2] - 24) / 2;
            boolean hc = mx >= b[0] + 8 && mx < b[0] + 8 + half && my >= by && my < by + 18;
            boolean ho = mx >= b[0] + 16 + half && mx < b[0] + 16 + 2 * half && my >= by && my < by + 18;
            KitGui.button(g, font, b[0] + 8, by, half, 18, "Annuler", 0, hc, false);
            KitGui.button(g, font, b[0] + 16 + half, by, half, 18, "Créer",
                    nameBox.getValue().isBlank() ? 0 : 1, ho, false);
            g.pose().popPose();
            g.pose().pushPose();
            g.pose().translate(0, 0, 450);
            nameBox.render(g, mx, my, pt);
            g.pose().popPose();
        }
    }

    /** Retour au menu du donjon si le bâton est toujours en main, sinon fermer. */
    private void back() {
        // The back button, Escape, a click outside the panel and picking a project all end up
        // here.
        Minecraft mc = Minecraft.getInstance();
        if (mc.player != null && mc.player.getMainHandItem()
                .is(FoxItems.DUNGEON_WAND.get()))
            mc.setScreen(new AtelierMenuScreen());
        else onClose();
    }

    @Override
    public boolean mouseClicked(double mx, double my, int b) {
        // While naming, every click is consumed, even outside the overlay, so the cards underneath
        // can't be clicked.
        if (naming) {
            int[] r = namingBox();
            int by = r[1] + r[3] - 24, half = (r[2] - 24) / 2;
            if (b == 0 && my >= by && my < by + 18 && mx >= r[0] + 8 && mx < r[0] + 8 + half) {
                naming = false;
                nameBox.setVisible(false);
                return true;
            }
            if (b == 0 && my >= by && my < by + 18
                    && mx >= r[0] + 16 + half && mx < r[0] + 16 + 2 * half) {
                createNew();
                return true;
            }
            if (nameBox.mouseClicked(mx, my, b)) return true;
            return true;
        }
        if (b == 0 && mx >= backX() && mx < backX() + 120 && my >= backY && my < backY + 20) {
            FoxSounds.play("ui.dialogue_choice");
            back();
            return true;
        }
        int i = at(mx, my);
        if (b == 0 && i == donjons.size()) {
            FoxSounds.play("ui.dialogue_choice");
            startNaming();
            return true;
        }
        if (b == 0 && i >= 0) {
            FoxSounds.play("ui.dialogue_choice");
            JsonObject o = new JsonObject();
            o.addProperty("donjon", donjons.get(i).get("donjon").getAsString());
            StoryClient.send("donjon.projet.choisir", o);
            back();
            return true;
        }
        // A left click outside the panel bounds acts as the back button.
        if (b == 0 && (mx < px || mx > px + pw || my < py || my > py + ph)) {
            back();
            return true;
        }
        return super.mouseClicked(mx, my, b);
    }

    @Override
    public boolean keyPressed(int key, int scan, int mods) {
        if (naming) {
            // GLFW Enter and keypad Enter create the dungeon; Escape (256) only closes the
            // overlay.
            if (key == 257 || key == 335) {
                createNew();
                return true;
            }
            if (key == 256) {
                naming = false;
                nameBox.setVisible(false);
                return true;
            }
            // All other keys are consumed as well, so nothing reaches the base screen while
            // naming.
            if (nameBox.keyPressed(key, scan, mods)) return true;
            return true;
        }
        // Escape goes through back() instead of the default close, so it can return to the
        // workshop menu.
        if (key == 256) {
            back();
            return true;
        }
        return super.keyPressed(key, scan, mods);
    }
}
