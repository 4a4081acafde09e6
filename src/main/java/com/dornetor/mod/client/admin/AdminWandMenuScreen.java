/*
 * Menu opened from the admin wand: it lays out mode cards in titled families and sends the chosen
 * mode to the server. The constructor records the held wand's mode and option. init() builds
 * families(), shrinks the card size until the panel fits, and stores card and heading positions in
 * placed and heads, which render(), footer() and at() read. The docks flag switches families()
 * between the mode page and the docking-size page. Each switch calls rebuildWidgets(), which
 * reruns init() so the layout matches the new page.
 */
package com.dornetor.mod.client.admin;

import com.dornetor.mod.FoxItems;
import com.dornetor.mod.admin.AdminWand;
import com.dornetor.mod.client.FoxSounds;
import com.dornetor.mod.client.kit.KitCards;
import com.dornetor.mod.client.kit.KitGui;
import com.dornetor.mod.client.kit.KitPage;
import com.dornetor.mod.client.story.StoryClient;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ItemLike;

/**
 * Menu du bâton d'édition, style page Kit : cartes regroupées par FAMILLES, avec en-têtes.
 * Le mode actuellement tenu en main est marqué ACTUEL ; le bas d'écran explique la carte
 * survolée ou, à défaut, le mode actuel.
 *
 * La carte amarrage ouvre une seconde page : choix de la taille du poste (ou Effacer) ;
 * clic droit ou Retour pour revenir aux modes.
 */
public final class AdminWandMenuScreen extends Screen {

    /**
     * Pixel spacing: GAP separates cards within a family, FAM_GAP separates families in a row,
     * ROW_GAP separates rows, and HEAD is the height reserved for a family heading above its
     * cards.
     */
    private static final int GAP = 8, FAM_GAP = 18, ROW_GAP = 10, HEAD = 16;
    // Teintes de famille (rgb sans alpha).
    private static final int GOLD = 0x00F5BF7A, BLUE = 0x0078C8FF, VIOLET = 0x00BE6EFF,
            TEAL = 0x005AD0C0, GREY = 0x00B0B0B0;

    /** Une carte : un mode (opt<0) ou une taille d'amarrage (opt 0..3, 0 = effacer). */
    private record Card(String mode, int opt, String label, String sub, ItemStack icon, int rgb) {}
    /** Une famille affichée : en-tête + cartes. */
    private record Fam(String title, int rgb, List<Card> cards) {}
    private record Placed(Card c, int x, int y) {}
    private record Head(String title, int x, int y, int w) {}

    /**
     * Start time for the animation clock t that render() passes to KitCards.card.
     */
    private final long opened = System.currentTimeMillis();
    private final float k = 0.22f;
    /** false = page "modes", true = page "tailles d'amarrage" (déclenchée par la fiche amarrage). */
    private boolean docks;
    /**
     * Panel bounds (px, py, pw, ph), inner margin in, and card size cw by ch, all recomputed by
     * init().
     */
    private int px, py, pw, ph, in, cw = 96, ch = 104;
    private final List<Placed> placed = new ArrayList<>();
    private final List<Head> heads = new ArrayList<>();
    private final String curMode;
    private final int curOpt;

    public AdminWandMenuScreen() {
        super(Component.literal("Bâton admin"));
        // The local player is read without a null check, so the screen must only be built while a
        // player exists, as AdminWandClient ensures.
        ItemStack held = Minecraft.getInstance().player.getMainHandItem();
        this.curMode = AdminWand.mode(held);
        this.curOpt = AdminWand.opt(held);
    }

    /** Pile d'icône de carte. */
    private static ItemStack st(ItemLike i) { return new ItemStack(i); }

    /** Carte d'un mode : libellé tiré d'AdminWand. */
    private static Card card(String mode, String sub, ItemStack icon, int rgb) {
        return new Card(mode, -1, AdminWand.label(mode), sub, icon, rgb);
    }

    private static Card byMode(String m) {
        return switch (m) {
            case "parcelles" -> card(m, "Tracer et gérer les parcelles", st(FoxItems.PARCEL_POST.get()), GOLD);
            case "agence" -> card(m, "Poser l'agent immobilier (accroupi : le retirer)", st(FoxItems.DESK_BELL.get()), GOLD);
            case "logements" -> card(m, "2 coins de l'intérieur puis la porte · Maj : supprimer", st(Items.SPRUCE_DOOR), GOLD);
            case "musique" -> card(m, "Points des zones musicales", st(Items.JUKEBOX), BLUE);
            case "protection" -> card(m, "Zones protégées", st(Items.SHIELD), BLUE);
            case "cinematique" -> card(m, "Clic droit : point de caméra · Maj : menu", st(Items.SPYGLASS), VIOLET);
            case "chemins" -> card(m, "Clic droit : point du trajet d'un PNJ · Maj : menu", st(Items.DIRT_PATH), VIOLET);
            case "amarrage" -> card(m, "Taille des bateaux de chaque poste", st(FoxItems.SHIP_DOCK.get()), TEAL);
            // Modes without a dedicated case still get a card, with a blaze rod icon, grey tint
            // and empty subtitle.
            default -> card(m, "", st(Items.BLAZE_ROD), GREY);
        };
    }

    /** Familles de la page courante. Les modes connus servis par leur famille d'abord, puis le
     *  filet Autres ; en page tailles-d'amarrage : les 3 tailles + Effacer + Retour. */
    private List<Fam> families() {
        List<Fam> out = new ArrayList<>();
        // The docking page is a fixed list: opt 1 to 3 are sizes and 0 clears. mouseClicked treats
        // the "retour" card as navigation and never sends it.
        if (docks) {
            String post = " · clic droit sur un poste";
            out.add(new Fam("Postes d'amarrage", TEAL, List.of(
                    new Card("amarrage", 1, "Pêche", "Bateaux de pêche seulement" + post, st(FoxItems.SHIP_PLAN_PECHE.get()), TEAL),
                    new Card("amarrage", 2, "Sloop", "Jusqu'au sloop" + post, st(FoxItems.SHIP_PLAN_SLOOP.get()), TEAL),
                    new Card("amarrage", 3, "Brigantine", "Jusqu'à la brigantine" + post, st(FoxItems.SHIP_PLAN_BRIGANTINE.get()), TEAL),
                    new Card("amarrage", 0, "Effacer", "Le poste redevient « non marqué »" + post, st(Items.BARRIER), 0x00E0645A),
                    new Card("retour", -1, "Retour", "Revenir aux modes", st(Items.ARROW), GREY))));
            return out;
        }
        String[][] fams = {
                { "Quartier", "parcelles", "agence", "logements" },
                { "Zones", "musique", "protection" },
                { "Histoire et PNJ", "cinematique", "chemins" },
                { "Navires", "amarrage" }
        };
        int[] cols = { GOLD, BLUE, VIOLET, TEAL };
        Set<String> seen = new HashSet<>();
        for (int f = 0; f < fams.length; f++) {
            List<Card> cs = new ArrayList<>();
            for (int i = 1; i < fams[f].length; i++)
                if (AdminWand.MODES.containsKey(fams[f][i]) && seen.add(fams[f][i])) cs.add(byMode(fams[f][i]));
            if (!cs.isEmpty()) out.add(new Fam(fams[f][0], cols[f], cs));
        }
        List<Card> rest = new ArrayList<>();
        // Any mode in MODES not listed above goes to "Autres", in MODES iteration order.
        for (String m : AdminWand.MODES.keySet()) if (seen.add(m)) rest.add(byMode(m));
        if (!rest.isEmpty()) out.add(new Fam("Autres", GREY, rest));
        return out;
    }

    @Override public boolean isPauseScreen() { return false; }
    @Override public void renderBackground(GuiGraphics g, int mx, int my, float pt) {}

    @Override
    protected void init() {
        List<Fam> fams = families();
        int availW = width - 16, availH = height - 16;
        in = KitGui.inset(k) + 8;
        // Cartes de 96 px de large par défaut ; réduites de 4 px en 4 px (jusqu'à 64)
        // tant que le panneau ne tient pas à l'écran.
        List<List<Fam>> rows = List.of();
        int contentW = 0, contentH = 0;
        cw = 96;
        while (true) {
            // For example, cw 96 gives ch 104; after one shrink, cw 92 gives round(99.67) = 100.
            ch = Math.round(cw * 104 / 96f); // ratio fixe 96:104
            int maxW = availW - 2 * in;
            // Familles rangées de gauche à droite, retour à la ligne quand la largeur dépasse.
            rows = new ArrayList<>();
            List<Fam> cur = new ArrayList<>();
            int rw = 0;
            contentW = 0;
            for (Fam f : fams) {
                int fw = famW(f);
                int add = cur.isEmpty() ? fw : FAM_GAP + fw;
                // Greedy wrap: a family starts a new row when FAM_GAP plus its width would exceed
                // maxW, but never on an empty row. A family wider than maxW therefore still gets a
                // row of its own.
                if (!cur.isEmpty() && rw + add > maxW) { rows.add(cur); contentW = Math.max(contentW, rw); cur = new ArrayList<>(); rw = 0; add = fw; }
                cur.add(f); rw += add;
            }
            if (!cur.isEmpty()) { rows.add(cur); contentW = Math.max(contentW, rw); }
            // For example, two rows of 104 px cards give 2*(16+104) + 10 = 250.
            contentH = rows.size() * (HEAD + ch) + (rows.size() - 1) * ROW_GAP;
            pw = Math.max(contentW + 2 * in, 300);
            ph = KitGui.headerH(k) + 12 + contentH + 26 + KitGui.inset(k);
            // The loop stops as soon as the panel fits, or at cw 64 regardless, so it runs at most
            // nine passes. pw is clamped below, while ph is left as computed.
            if ((ph <= availH && pw <= availW) || cw <= 64) break;
            cw -= 4;
        }
        pw = Math.min(pw, availW);
        px = (width - pw) / 2;
        // py is kept at 4 or more, even when ph is taller than the screen.
        py = Math.max(4, (height - ph) / 2);
        placed.clear(); heads.clear();
        int y = py + KitGui.headerH(k) + 12;
        for (List<Fam> row : rows) {
            int rowWidth = 0;
            for (int i = 0; i < row.size(); i++) rowWidth += (i > 0 ? FAM_GAP : 0) + famW(row.get(i));
            int x = px + (pw - rowWidth) / 2;
            for (Fam f : row) {
                int fw = famW(f);
                heads.add(new Head(f.title.toUpperCase(Locale.ROOT), x, y, fw));
                for (int i = 0; i < f.cards.size(); i++)
                    placed.add(new Placed(f.cards.get(i), x + i * (cw + GAP), y + HEAD));
                x += fw + FAM_GAP;
            }
            y += HEAD + ch + ROW_GAP;
        }
    }

    /**
     * For example, three cards at cw 96 give 3*96 + 2*8 = 304 px. Families always have at least
     * one card, so the result is never negative.
     */
    private int famW(Fam f) { return f.cards.size() * cw + (f.cards.size() - 1) * GAP; }

    /** Carte active : le mode est tenu en main (et, sur la page amarrage, la taille est égale). */
    private boolean selected(Card c) {
        if (!c.mode.equals(curMode)) return false;
        // On the mode page only the mode must match, so the amarrage card is marked current
        // whatever size is set. On the docking page the size must match too.
        return docks ? c.opt == curOpt : true;
    }

    private Placed at(double mx, double my) {
        // Returns the first card under the cursor, or null; both the hover highlight and clicks
        // use it.
        for (Placed p : placed) if (KitCards.over(mx, my, p.x, p.y, cw, ch)) return p;
        return null;
    }

    @Override
    public void render(GuiGraphics g, int mx, int my, float pt) {
        g.fill(0, 0, width, height, 0x99000000);
        KitGui.panel(g, font, px, py, pw, ph, k, "BÂTON ADMIN",
                docks ? "Postes d'amarrage" : "Choisis un mode");

        for (Head h : heads) KitPage.heading(g, font, h.title, h.x, h.y + 2, h.w);

        Placed hov = at(mx, my);
        float t = (System.currentTimeMillis() - opened) / 1000f;
        for (Placed p : placed) {
            boolean sel = selected(p.c);
            // ACTUEL prime ; sur la page des modes, la carte amarrage annonce ses tailles.
            String badge = sel ? "ACTUEL" : (p.c.mode.equals("amarrage") && !docks ? "4 TAILLES" : null);
            KitCards.card(g, font, p.x, p.y, cw, ch, p.c.icon, p.c.label,
                    cw >= 80 ? p.c.sub : "", p.c.rgb, p == hov, sel, badge, t);
        }
        footer(g, hov == null ? null : hov.c);
    }

    /** Pied de panneau : la carte survolée ou, à défaut, le mode ACTUEL. */
    private void footer(GuiGraphics g, Card hov) {
        // The first selected card supplies the current label. If no such card is placed, the label
        // falls back to AdminWand.label(curMode).
        Card cur = null; for (Placed p : placed) if (selected(p.c)) { cur = p.c; break; }
        String lead = hov != null ? hov.label
                : "Mode actuel : " + (cur != null ? cur.label : AdminWand.label(curMode))
                + (curMode.equals("amarrage") ? " (" + AdminWand.dockLabel(curOpt) + ")" : "");
        Card e = hov != null ? hov : cur;
        String rest = e != null && !e.sub.isEmpty() ? "  ·  " + e.sub : "";
        int w = pw - 2 * in; // tient sur une ligne : réduction d'échelle jusqu'à 0.6
        int full = font.width(lead) + font.width(rest);
        // For example, width 200 and text width 400 give 0.5, which is raised to the 0.6 floor.
        // Text narrower than w stays at scale 1.
        float s = Math.max(0.6f, Math.min(1.0f, (float) w / Math.max(1, full)));
        g.pose().pushPose();
        g.pose().translate(px + pw / 2f - full * s / 2f, py + ph - KitGui.inset(k) - 16, 300f);
        g.pose().scale(s, s, 1f);
        g.drawString(font, lead, 0, 0, hov != null ? 0xFFFFD98A : 0xFFF5BF7A, true);
        g.drawString(font, rest, font.width(lead), 0, hov != null ? 0xFFF3E6CF : 0xFFA0A8B8, false);
        g.pose().popPose();
    }

    @Override
    public boolean mouseClicked(double mx, double my, int button) {
        // A right-click means back only on the docking page; on the mode page it goes to the
        // default handling.
        if (button == 1 && docks) { docks = false; rebuildWidgets(); return true; } // droit = retour
        if (button != 0) return super.mouseClicked(mx, my, button);
        Placed p = at(mx, my);
        if (p != null) {
            FoxSounds.play("ui.dialogue_choice");
            if (p.c.mode.equals("retour")) { docks = false; rebuildWidgets(); return true; }
            if (p.c.mode.equals("amarrage") && !docks) { docks = true; rebuildWidgets(); return true; }
            JsonObject o = new JsonObject();
            o.addProperty("a", "set"); o.addProperty("mode", p.c.mode);
            // Mode cards carry opt -1 and so send no opt; docking cards send 0 to 3.
            if (p.c.opt >= 0) o.addProperty("opt", p.c.opt);
            StoryClient.send("admin.wand", o);
            onClose();
            return true;
        }
        // Clic hors du panneau = fermer.
        if (mx < px || mx > px + pw || my < py || my > py + ph) { onClose(); return true; }
        return super.mouseClicked(mx, my, button);
    }
}
