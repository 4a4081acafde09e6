/*
 * Draws the dungeon wand's menu: a strip of project actions, a line naming the dungeon that saved
 * pieces go into, mode cards grouped by family, and a footer describing what the pointer is over.
 * init sizes cards and panel to the screen and records heading and card positions. render redraws
 * everything each frame from the held wand and rebuilds the strip hit boxes. mouseClicked reads
 * those boxes and card positions, sends the chosen action or mode through StoryClient, then closes
 * or switches screen. The screen itself never writes to the wand item.
 */
package com.dornetor.mod.client.dungeon;

import com.dornetor.mod.FoxItems;
import com.dornetor.mod.client.FoxSounds;
import com.dornetor.mod.client.kit.KitCards;
import com.dornetor.mod.client.kit.KitGui;
import com.dornetor.mod.client.kit.KitPage;
import com.dornetor.mod.client.story.StoryClient;
import com.dornetor.mod.dungeon.atelier.Atelier;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

public final class AtelierMenuScreen extends Screen {
    /**
     * A titled family of modes; the array order is both the card order and the order in which init
     * wraps families onto rows.
     */
    private record Fam(String title, String[] modes) {}
    private static final Fam[] FAMS = {
        new Fam("Construire", new String[] {"coin", "porte", "trappe"}),
        new Fam("Remplir", new String[] {"coffre", "tonneau", "minerai", "monstre", "elite", "boss"}),
        new Fam("Événements", new String[] {"arene", "interrupteur", "recompense", "piege", "mur"}),
        new Fam("Enregistrer dans", new String[] {
            "e_entree", "e_salle", "e_boss", "e_couloir", "e_tresor", "e_porte", "e_prefab"}),
    };
    /**
     * Pixel spacing: GAP between cards of a family, FAM_GAP between families on a row, ROW_GAP
     * between rows, and HEAD for the family heading above its cards.
     */
    private static final int GAP = 6;
    private static final int FAM_GAP = 16;
    private static final int ROW_GAP = 10;
    private static final int HEAD = 16;
    /** Strip sits below the title, inside the panel. */
    private static final int STRIP = 20;
    private static final int INFO = 14;
    private static final int FOOT = 24;
    /**
     * current, projet and projetNom mirror the held wand; the constructor reads them, and render
     * refreshes them while the wand stays in hand.
     */
    private String current;
    private String projet;
    private String projetNom;
    private int px, py, pw, ph, in;
    /** Fitted to the content so every card and section fits the panel. */
    private int cw = 96, ch = 104;
    private int stripY, infoY;
    private final float k = 0.22F;
    private final long opened = System.currentTimeMillis();
    /**
     * placed and heads are filled by init; strip is refilled by each render with hit boxes laid
     * out as {x, y, width, height, action index}.
     */
    private final java.util.List<Placed> placed = new ArrayList<>();
    private final java.util.List<Head> heads = new ArrayList<>();
    private final java.util.List<int[]> strip = new ArrayList<>();
    private record Placed(String mode, int x, int y) {}
    private record Head(String title, int x, int y, int w) {}

    public AtelierMenuScreen() {
        super(Component.literal("Bâton des donjons"));
        ItemStack st = Minecraft.getInstance().player.getMainHandItem();
        current = Atelier.mode(st);
        projet = Atelier.projet(st);
        projetNom = Atelier.projetNom(st);
    }

    @Override public boolean isPauseScreen() { return false; }

    /** Transparent: the world shows through. */
    @Override public void renderBackground(GuiGraphics g, int mouseX, int mouseY, float partial) {}

    /**
     * Width of a family's cards side by side: with cw 96, three modes give 3 × 96 + 2 × 6 = 300
     * pixels.
     */
    private int famW(Fam f) { return f.modes().length * cw + (f.modes().length - 1) * GAP; }

    private String donjonNom() { return projetNom.isEmpty() ? projet : projetNom; }

    @Override protected void init() {
        // Fit WIDTH and HEIGHT: the panel, strip and footer must never run off
        // the screen, whatever the resolution.
        int availW = width - 16;
        int availH = height - 12;
        in = KitGui.inset(k) + 8;
        List<List<Fam>> rows = new ArrayList<>();
        int contentW = 0, fixed = 0;
        // Shrinks cw by 4 from 112 until both the widest row and the per-row card height fit; cw
        // <= 52 forces an exit, so the loop always ends, even on a tiny screen.
        for (cw = 112;; cw -= 4) {
            int maxW = availW - 2 * in;
            rows = new ArrayList<>();
            List<Fam> cur = new ArrayList<>();
            int rw = 0;
            contentW = 0;
            // Greedy wrapping: families join the current row until the next one, with its FAM_GAP,
            // would pass maxW. With cw 112 and maxW 1000, Construire takes 348, and Remplir would
            // bring the row to 348 + 16 + 702 = 1066, so Remplir opens a second row. A family
            // wider than maxW still gets a row alone.
            for (Fam f : FAMS) {
                int fw = famW(f);
                int add = cur.isEmpty() ? fw : FAM_GAP + fw;
                if (!cur.isEmpty() && rw + add > maxW) {
                    rows.add(cur);
                    contentW = Math.max(contentW, rw);
                    cur = new ArrayList<>();
                    rw = 0;
                    add = fw;
                }
                cur.add(f);
                rw += add;
            }
            if (!cur.isEmpty()) {
                rows.add(cur);
                contentW = Math.max(contentW, rw);
            }
            // Panel height: header band, strip inside, info row, families, foot.
            fixed = KitGui.headerH(k) + 6 + STRIP + 4 + INFO + 4
                + rows.size() * HEAD + (rows.size() - 1) * ROW_GAP + FOOT + KitGui.inset(k);
            // Card height: up to 1.6x the width, within the room left per row.
            int room = (availH - fixed) / rows.size();
            // minH keeps the 96 × 104 card proportion: cw 96 gives 104, cw 112 gives 121.
            int minH = Math.round(cw * 104 / 96.0F);
            // Accept this width when the panel fits horizontally and each row has room for a card
            // of minH; otherwise try a narrower card.
            if ((contentW + 2 * in <= availW && room >= minH) || (cw <= 52)) {
                // ch is the larger of two values: the room-limited 1.6 × cw, and minH clamped to
                // the room with a 40-pixel floor. cw 96 with room 200 gives max(154, 104) = 154,
                // and with room 80 gives 80. At the cw 52 fallback with room 20 it gives max(20,
                // min(56, 40)) = 40, more than the room.
                ch = Math.max(Math.min(room, Math.round(cw * 1.6F)),
                              Math.min(minH, Math.max(40, room)));
                break;
            }
        }
        // The panel is at least 360 wide but never wider than availW; when content is narrower,
        // rows are centred in the extra width.
        pw = Math.min(Math.max(contentW + 2 * in, 360), availW);
        ph = Math.min(availH, fixed + rows.size() * ch);
        px = (width - pw) / 2;
        py = Math.max(4, (height - ph) / 2);
        stripY = py + KitGui.headerH(k) + 6;
        infoY = stripY + STRIP + 4;
        // init runs again whenever the screen is resized, so both lists are cleared before the new
        // positions are added.
        placed.clear();
        heads.clear();
        int y = infoY + INFO + 4;
        for (List<Fam> row : rows) {
            int rowW = 0;
            for (int i = 0; i < row.size(); i++) rowW += (i > 0 ? FAM_GAP : 0) + famW(row.get(i));
            // Each row is centred in the panel on its own width, so shorter rows get wider side
            // margins.
            int x = px + (pw - rowW) / 2;
            for (Fam f : row) {
                heads.add(new Head(f.title().toUpperCase(Locale.ROOT), x, y, famW(f)));
                // Cards sit HEAD pixels below their family heading, one cw + GAP step apart.
                for (int i = 0; i < f.modes().length; i++)
                    placed.add(new Placed(f.modes()[i], x + i * (cw + GAP), y + HEAD));
                x += famW(f) + FAM_GAP;
            }
            // Each row advances by its heading, one card height and ROW_GAP, matching the
            // rows.size() terms counted in fixed and in ph.
            y += HEAD + ch + ROW_GAP;
        }
    }

    private Placed at(double mx, double my) {
        for (Placed p : placed)
            if (KitCards.over(mx, my, p.x(), p.y(), cw, ch)) return p;
        return null;
    }

    /** One-line help shown on each card. */
    private static String shortHelp(String m) {
        // Modes that Atelier.catOf maps to a category get help for that category, and any unlisted
        // category shares the décor text. Other modes are matched by name; boss has no case of its
        // own and takes the default.
        String c = Atelier.catOf(m);
        if (c != null) {
            return switch (c) {
                case "entree" -> "Descente depuis le dehors";
                case "salle" -> "Une salle du donjon";
                case "boss" -> "La fin du donjon";
                case "couloir" -> "Passage, escalier";
                case "tresor" -> "Derrière le boss";
                case "porte" -> "Modèle de porte (2 d'épaisseur)";
                default -> "Décor posé au hasard";
            };
        }
        return switch (m) {
            case "coin" -> "Deux angles opposés de la pièce";
            case "porte" -> "Remplis l'ouverture (1 bloc = 3 × 4)";
            case "trappe" -> "Trou au plafond ou au sol";
            case "coffre" -> "1 ou 2 tirés";
            case "tonneau" -> "0 à 3 tirés, butin à part";
            case "minerai" -> "Un filon selon le tier, qui repousse";
            case "monstre" -> "Un monstre du donjon";
            case "elite" -> "Un monstre élite";
            case "arene" -> "Portes fermées, vagues";
            case "interrupteur" -> "Bouton caché, bon ou mauvais";
            case "recompense" -> "Ce que donne l'interrupteur";
            case "piege" -> "Flèches, poison…";
            case "mur" -> "Cède sous les coups";
            default -> "Le boss (salle de boss)";
        };
    }

    private static String cardName(String m) {
        String c = Atelier.catOf(m);
        // Category modes take PiecesScreen's category label; the rest are named here, with the
        // default covering boss.
        if (c != null) return PiecesScreen.catLabel(c);
        return switch (m) {
            case "coin" -> "Coin";
            case "porte" -> "Porte";
            case "trappe" -> "Trappe";
            case "coffre" -> "Coffre";
            case "tonneau" -> "Tonneau";
            case "minerai" -> "Minerai";
            case "monstre" -> "Monstre";
            case "elite" -> "Élite";
            case "arene" -> "Arène";
            case "interrupteur" -> "Interrupteur";
            case "recompense" -> "Récompense";
            case "piege" -> "Dalle piège";
            case "mur" -> "Mur fragile";
            default -> "Boss";
        };
    }

    @Override public void render(GuiGraphics g, int mx, int my, float pt) {
        // Refreshed every frame, so the ACTUEL card and project name follow the wand while the
        // menu is open; if the wand leaves the hand, the last values are kept.
        ItemStack st = minecraft.player.getMainHandItem();
        if (st.is(FoxItems.DUNGEON_WAND.get())) {
            current = Atelier.mode(st);
            projet = Atelier.projet(st);
            projetNom = Atelier.projetNom(st);
        }
        g.fill(0, 0, width, height, 0x99000000);
        KitGui.panel(g, font, px, py, pw, ph, k, "BÂTON DES DONJONS",
            projet.isEmpty() ? "Aucun donjon choisi" : donjonNom());
        // Flushing draws the buffered panel now, before the strip buttons and labels are layered
        // over it.
        g.flush();
        // The strip lives inside the panel, below the header band.
        strip.clear();
        // The hit boxes cleared above are rebuilt below from this frame's pw and project state;
        // mouseClicked uses whatever the last frame left there.
        String[] labels = {
            projet.isEmpty() ? "Choisir un donjon" : "Donjon : " + donjonNom(),
            "Réglages", "Pièces", "Essai devant moi", "Compte rendu", "Effacer l'essai"};
        // Weighted widths; each label shrinks to fit its button below.
        int[] ws = {4, 2, 2, 3, 3, 3};
        int total = 0;
        for (int w : ws) total += w;
        // avail is the inner width less the 4-pixel gaps between six buttons. With avail 340 and
        // weights summing to 17, the widths are 80, 40, 40, 60, 60 and 60; integer division can
        // leave a few pixels unused at the right.
        int x = px + in, avail = pw - 2 * in - (labels.length - 1) * 4;
        for (int i = 0; i < labels.length; i++) {
            int w = avail * ws[i] / total;
            // Without a project only the first button is active; the others are drawn greyed,
            // never hover, and get no hit box, so they cannot be clicked.
            boolean on = i == 0 || !projet.isEmpty();
            boolean h = on && mx >= x && mx < x + w && my >= stripY && my < stripY + STRIP;
            KitGui.button(g, font, x, stripY, w, STRIP, "", i == 0 && projet.isEmpty() ? 1 : 0, h, false);
            // The label shrinks to fit its button instead of bleeding over it.
            float ls = Math.min(1.0F, (w - 8) / (float) Math.max(1, font.width(labels[i])));
            // Example: a 40-pixel button and a 64-pixel label give ls = (40 - 8) / 64 = 0.5; the
            // translation centres the scaled text, and z 300 lifts it above the button.
            g.pose().pushPose();
            g.pose().translate(x + w / 2.0F - font.width(labels[i]) * ls / 2.0F,
                stripY + STRIP / 2.0F - 4 * ls, 300.0F);
            g.pose().scale(ls, ls, 1.0F);
            g.drawString(font, labels[i], 0, 0,
                i == 0 && projet.isEmpty() ? 0xFFFFD98A : on
                    ? (h ? 0xFFFFD98A : 0xFFF3E6CF) : 0xFFA0A8B8, false);
            g.pose().popPose();
            if (on) strip.add(new int[] {x, stripY, w, STRIP, i});
            x += w + 4;
        }
        // Which dungeon saved pieces go to.
        String info = projet.isEmpty()
            ? "Choisis d'abord un donjon : les pièces enregistrées y seront rangées"
            : "Tout ce que tu enregistres va dans « " + donjonNom() + " »";
        small(g, info, px + pw / 2.0F, infoY + 3, pw - 2 * in,
            projet.isEmpty() ? 0xFFF0C050 : 0xFFA0A8B8);
        for (Head h : heads) KitPage.heading(g, font, h.title(), h.x(), h.y() + 1, h.w());
        Placed hov = at(mx, my);
        float t = (System.currentTimeMillis() - opened) / 1000.0F;
        for (Placed p : placed) {
            boolean sel = p.mode().equals(current);
            // Help text appears only when cards are at least 70 wide; narrower cards show the name
            // alone.
            KitCards.card(g, font, p.x(), p.y(), cw, ch,
                AtelierRender.icon(p.mode()), cardName(p.mode()),
                cw >= 70 ? shortHelp(p.mode()) : "", AtelierRender.color(p.mode()),
                p == hov, sel, sel ? "ACTUEL" : null, t);
        }
        // The footer describes the hovered card, or else the current mode with a prefix; with no
        // card hovered, a hovered strip button replaces it with that button's help.
        String m = hov != null ? hov.mode() : current;
        String foot = (hov != null ? "" : "Mode actuel : ") + Atelier.label(m) + "  ·  " + Atelier.help(m);
        if (hov == null) {
            for (int[] z : strip)
                if (mx >= z[0] && mx < z[0] + z[2] && my >= z[1] && my < z[1] + z[3])
                    foot = stripHelp(z[4]);
        }
        // Same shrink-to-fit as the strip labels, measured against the panel width less 24 and
        // never enlarged above 1.
        float s = Math.min(1.0F, (pw - 24) / (float) Math.max(1, font.width(foot)));
        g.pose().pushPose();
        g.pose().translate(px + pw / 2.0F - font.width(foot) * s / 2.0F,
            py + ph - KitGui.inset(k) - 14, 300.0F);
        g.pose().scale(s, s, 1.0F);
        g.drawString(font, foot, 0, 0, hov != null ? 0xFFFFD98A : 0xFFF5BF7A, true);
        g.pose().popPose();
    }

    /** Centred text, scaled down to fit maxW (never above 0.8). */
    private void small(GuiGraphics g, String s, float cx, int y, int maxW, int col) {
        // Example: a 500-pixel string with maxW 300 gets scale 0.6; short strings stay at 0.8.
        float sc = Math.min(0.8F, maxW / (float) Math.max(1, font.width(s)));
        g.pose().pushPose();
        g.pose().translate(cx - font.width(s) * sc / 2.0F, y, 300.0F);
        g.pose().scale(sc, sc, 1.0F);
        g.drawString(font, s, 0, 0, col, false);
        g.pose().popPose();
    }

    /**
     * Help for strip button i, indexed as in the labels array in render; any index past 4 gets the
     * last text.
     */
    private static String stripHelp(int i) {
        return switch (i) {
            case 0 -> "Choisir le donjon à modifier (Crypte, Manoir, Mine…)";
            case 1 -> "Monstres, butin des coffres et tonneaux, salles d'origine, publication dans le monde";
            case 2 -> "Toutes les pièces du donjon, par catégorie";
            case 3 -> "Génère le donjon devant toi, sans monstres ni butin (un nouveau tirage efface le précédent)";
            case 4 -> "Le dernier essai : pièces posées, événements tirés, pièces pas sorties et pourquoi";
            default -> "Efface l'essai : tout revient comme avant";
        };
    }

    @Override public boolean mouseClicked(double mx, double my, int b) {
        // Only the left button is handled here; other buttons go straight to the base class.
        if (b == 0) {
            for (int[] z : strip) {
                // Strip boxes are checked before cards, using the boxes recorded by the last
                // render.
                if (mx < z[0] || mx >= z[0] + z[2] || my < z[1] || my >= z[1] + z[3]) continue;
                FoxSounds.play("ui.dialogue_choice");
                JsonObject o = new JsonObject();
                // Every strip message carries the project id; inactive buttons have no box, so
                // with an empty project only case 0 can be reached.
                o.addProperty("id", projet);
                switch (z[4]) {
                    case 0 -> {
                        // Pick the dungeon before the rest.
                        StoryClient.send("donjon.projets", new JsonObject());
                        // This case switches to the project list instead of closing, so the player
                        // lands on another screen rather than back in the game.
                        minecraft.setScreen(new ProjetsScreen());
                    }
                    case 1 -> {
                        StoryClient.send("donjon.reglages", o);
                        onClose();
                    }
                    case 2 -> {
                        StoryClient.send("donjon.pieces", o);
                        onClose();
                    }
                    case 3 -> {
                        // Generate a test dungeon in front of the player.
                        o.addProperty("action", "generer");
                        StoryClient.send("donjon.essai", o);
                        onClose();
                    }
                    case 4 -> {
                        // Report on the last test.
                        o.addProperty("action", "rapport");
                        StoryClient.send("donjon.essai", o);
                        onClose();
                    }
                    default -> {
                        o.addProperty("action", "effacer");
                        StoryClient.send("donjon.essai", o);
                        onClose();
                    }
                }
                return true;
            }
            Placed p = at(mx, my);
            if (p != null) {
                JsonObject o = new JsonObject();
                o.addProperty("mode", p.mode());
                StoryClient.send("donjon.wand", o);
                FoxSounds.play("ui.dialogue_choice");
                onClose();
                return true;
            }
            // A click that hits no button or card closes the menu only when it lands outside the
            // panel; inside, it falls through to the base class.
            if (mx < px || mx > px + pw || my < py || my > py + ph) {
                onClose();
                return true;
            }
        }
        return super.mouseClicked(mx, my, b);
    }
}
