package com.dornetor.mod.client.dungeon;

import com.dornetor.mod.FoxItems;
import com.dornetor.mod.client.FoxSounds;
import com.dornetor.mod.client.kit.Kit;
import com.dornetor.mod.client.kit.KitGui;
import com.dornetor.mod.client.story.StoryClient;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

/** Gestion des pièces du donjon : onglets par catégorie, filtres de famille,
 *  réglages par pièce (rareté, actif, Essai, Aller, Suppr). Toutes les actions
 *  passent par le serveur (donjon.piece). */
public final class PiecesScreen extends Screen {
    private static final String[] CATS = {"entree", "salle", "boss", "couloir", "tresor", "porte", "prefab"};

    private String id = "", nom = "";
    private final List<JsonObject> pieces = new ArrayList<>();
    private int tab = 1;
    private static final String SANS = "\u0000"; // valeur de famFilter pour « sans famille »
    private final List<JsonObject> familles = new ArrayList<>();
    private String famFilter = ""; // "" = toutes, SANS = sans famille, sinon nom de famille
    private int listTop, listBottom; // zone de scroll de la liste (remplie au render)
    private String confirm = ""; // pièce dont la suppression attend une 2e pression

    private final float k = 0.22F;
    private int px, py, pw, ph, in;
    private double scroll;
    private final List<int[]> zoneRects = new ArrayList<>();
    private final List<Runnable> zoneActs = new ArrayList<>();

    public PiecesScreen() { super(Component.literal("Pièces du donjon")); }

    public static void receive(JsonObject o) {
        Minecraft mc = Minecraft.getInstance();
        PiecesScreen s = mc.screen instanceof PiecesScreen ps ? ps : new PiecesScreen();
        s.id = o.get("id").getAsString();
        s.nom = o.get("nom").getAsString();
        s.pieces.clear();
        for (JsonElement e : o.getAsJsonArray("pieces")) s.pieces.add(e.getAsJsonObject());
        s.familles.clear();
        if (o.has("familles"))
            for (JsonElement e : o.getAsJsonArray("familles")) s.familles.add(e.getAsJsonObject());
        if (!s.famFilter.isEmpty() && !s.famFilter.equals(SANS)
                && s.famsOfTab().stream().noneMatch(f -> f.get("nom").getAsString().equals(s.famFilter)))
            s.famFilter = ""; // la famille filtrée n'est plus sur l'onglet → retour à « toutes »
        if (mc.screen != s) {
            for (int i = 0; i < CATS.length; i++) if (s.count(CATS[i]) > 0) { s.tab = i; break; }
            mc.setScreen(s);
        }
    }

    private int count(String cat) {
        int n = 0;
        for (JsonObject p : pieces) if (p.get("cat").getAsString().equals(cat)) n++;
        return n;
    }

    private static String famOf(JsonObject p) {
        return p.has("famille") ? p.get("famille").getAsString() : null;
    }

    /** Familles qui ont AU MOINS une pièce dans l'onglet,
     *  chacune avec son compte de pièces sur cet onglet. */
    private List<JsonObject> famsOfTab() {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject f : familles) {
            String fn = f.get("nom").getAsString();
            int n = 0;
            for (JsonObject p : pieces)
                if (p.get("cat").getAsString().equals(CATS[tab]) && fn.equals(famOf(p))) n++;
            if (n > 0) { JsonObject c = f.deepCopy(); c.addProperty("n", n); out.add(c); }
        }
        return out;
    }

    /** Pièces affichées : celles de l'onglet, filtrées par famille ; les pièces
     *  d'une même famille sont regroupées à la position de sa 1re pièce. Le tri
     *  vient du serveur. */
    private List<JsonObject> visible() {
        List<JsonObject> base = new ArrayList<>();
        for (JsonObject p : pieces) if (p.get("cat").getAsString().equals(CATS[tab])) base.add(p);
        List<JsonObject> out = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        for (JsonObject p : base) {
            String f = famOf(p);
            if (f == null) {
                if (famFilter.isEmpty() || famFilter.equals(SANS)) out.add(p);
                continue;
            }
            if (!seen.add(f)) continue;                          // famille déjà listée
            if (!famFilter.isEmpty() && !famFilter.equals(f)) continue; // autre famille filtrée
            for (JsonObject q : base) if (f.equals(famOf(q))) out.add(q); // toutes les pièces de la famille
        }
        return out;
    }

    private String fit(String s, int maxW) {
        if (font.width(s) <= maxW) return s;
        return font.plainSubstrByWidth(s, Math.max(0, maxW - font.width("…"))) + "…";
    }

    static String catLabel(String c) {
        return switch (c) {
            case "entree" -> "Entrée";
            case "salle" -> "Salle";
            case "boss" -> "Salle de boss";
            case "couloir" -> "Couloir";
            case "tresor" -> "Trésor";
            case "porte" -> "Porte";
            case "prefab" -> "Préfab";
            default -> c;
        };
    }

    @Override
    public boolean isPauseScreen() { return false; }

    @Override
    public void renderBackground(GuiGraphics g, int mx, int my, float pt) {}

    @Override
    protected void init() {
        in = KitGui.inset(k) + 8;
        pw = Math.min(width - 16, 560);
        ph = Math.min(height - 16, 330);
        px = (width - pw) / 2;
        py = (height - ph) / 2;
    }

    private void zone(int x, int y, int w, int h, Runnable act) {
        zoneRects.add(new int[]{x, y, w, h});
        zoneActs.add(act);
    }

    private boolean hov(int x, int y, int w, int h, int mx, int my) {
        return mx >= x && mx < x + w && my >= y && my < y + h;
    }

    private void btn(GuiGraphics g, int x, int y, int w, int h, String s, int style, int mx, int my, Runnable act) {
        KitGui.button(g, font, x, y, w, h, s, style, hov(x, y, w, h, mx, my), false);
        zone(x, y, w, h, act);
    }

    private void send(String piece, String action) {
        JsonObject o = new JsonObject();
        o.addProperty("id", id);
        o.addProperty("piece", piece);
        o.addProperty("action", action);
        StoryClient.send("donjon.piece", o);
    }

    @Override
    public void render(GuiGraphics g, int mx, int my, float pt) {
        zoneRects.clear();
        zoneActs.clear();
        g.fill(0, 0, width, height, 0x99000000);
        KitGui.panel(g, font, px, py, pw, ph, k, "PIÈCES DU DONJON", nom);
        g.flush();

        int x = px + in;
        int w = pw - 2 * in;
        int y = py + KitGui.headerH(k) + 8;
        // onglets
        int tw = (w - 3 * (CATS.length - 1)) / CATS.length;
        for (int i = 0; i < CATS.length; i++) {
            final int ti = i;
            String lab = catLabel(CATS[i]) + " " + count(CATS[i]);
            float s = Math.min(1f, (tw - 6f) / font.width(lab));
            boolean h = hov(x + i * (tw + 3), y, tw, 18, mx, my);
            KitGui.button(g, font, x + i * (tw + 3), y, tw, 18, "", i == tab ? 1 : 0, h, false);
            zone(x + i * (tw + 3), y, tw, 18, () -> { tab = ti; scroll = 0; confirm = ""; famFilter = ""; });
            g.pose().pushPose();
            g.pose().translate(x + i * (tw + 3) + tw / 2f - font.width(lab) * s / 2f, y + 6, 300);
            g.pose().scale(s, s, 1f);
            g.drawString(font, lab, 0, 0, i == tab ? 0xFFFFD98A : 0xFFF3E6CF, false);
            g.pose().popPose();
        }
        y += 24;
        // chips de familles de l'onglet → mini panneau de la famille sélectionnée
        List<JsonObject> fams = famsOfTab();
        if (!fams.isEmpty()) {
            List<String[]> chips = new ArrayList<>(); // {label, valeur famFilter}
            chips.add(new String[]{"Toutes", ""});
            JsonObject sel = null;
            for (JsonObject f : fams) {
                String fn = f.get("nom").getAsString();
                chips.add(new String[]{fn + " (" + f.get("n").getAsInt() + ")", fn});
                if (fn.equals(famFilter)) sel = f;
            }
            boolean loose = pieces.stream().anyMatch(p -> p.get("cat").getAsString().equals(CATS[tab])
                    && famOf(p) == null);
            if (loose) chips.add(new String[]{"Sans famille", SANS});
            // largeurs à l'échelle 0.8 ; si dépassement, réduction PROPORTIONNELLE de l'échelle
            int avail = w - (sel != null ? 150 : 0);
            float cs = 0.8f;
            int total = 0;
            for (String[] c : chips) total += Math.round(font.width(c[0]) * cs) + 12 + 3;
            if (total > avail) cs = Math.max(0.45f, cs * avail / total);
            int cx = x;
            for (String[] c : chips) {
                int cw = Math.round(font.width(c[0]) * cs) + 12;
                boolean on = famFilter.equals(c[1]);
                KitGui.button(g, font, cx, y, cw, 16, "", on ? 1 : 0, hov(cx, y, cw, 16, mx, my), false);
                String key = c[1];
                zone(cx, y, cw, 16, () -> { famFilter = key; scroll = 0; confirm = ""; });
                g.pose().pushPose();
                g.pose().translate(cx + 6, y + 8 - 4f * cs, 300);
                g.pose().scale(cs, cs, 1f);
                g.drawString(font, c[0], 0, 0, on ? 0xFFFFD98A : 0xFFF3E6CF, false);
                g.pose().popPose();
                cx += cw + 3;
            }
            if (sel != null) {
                // mini panneau : pièce témoin (1re de la famille) pour régler la rareté
                // de la famille
                String any = null;
                for (JsonObject p : pieces)
                    if (p.get("cat").getAsString().equals(CATS[tab])
                            && famFilter.equals(famOf(p))) { any = p.get("id").getAsString(); break; }
                String pid = any;
                String pl = "rareté famille " + sel.get("poids").getAsInt();
                int fx = x + w - (17 + font.width(pl) + 3 + 14);
                btn(g, fx, y, 14, 16, "−", 0, mx, my, () -> { if (pid != null) send(pid, "fammoins"); });
                g.drawString(font, pl, fx + 17, y + 4, 0xFFFFD98A, false);
                btn(g, fx + 17 + font.width(pl) + 3, y, 14, 16, "+", 0, mx, my, () -> { if (pid != null) send(pid, "famplus"); });
            }
            y += 20;
        }
        // bas : Retour seul (les pièces se créent dans le monde)
        int by = py + ph - KitGui.inset(k) - 22;
        btn(g, px + pw / 2 - 60, by, 120, 20, "Retour", 0, mx, my, this::back);
        // liste — zone de scroll : entre les chips et le bas (mesurée ici
        // pour la molette)
        int top = y, bottom = by - 6;
        listTop = top; listBottom = bottom;
        List<JsonObject> list = visible();
        if (list.isEmpty()) {
            for (FormattedCharSequence line : font.split(Component.literal("Rien dans « "
                    + catLabel(CATS[tab]) + " » pour l'instant : mode « Enregistrer : "
                    + catLabel(CATS[tab]) + " » du bâton, puis clic droit dans la pièce."), w)) {
                g.drawString(font, line, x, y + 4, 0xFFA0A8B8, false);
                y += 10;
            }
            return;
        }
        int rh = 22;
        g.enableScissor(px + in - 2, top, px + pw - in + 2, bottom);
        for (int i = 0; i < list.size(); i++) {
            JsonObject p = list.get(i);
            String cat = p.get("cat").getAsString();
            String fam = famOf(p);
            int ry = top + i * rh - (int) scroll;
            if (ry < top - 2 || ry + rh > bottom + 2) continue;
            boolean on = p.get("actif").getAsBoolean();
            Kit.darkPlate(g, x, ry, w, rh - 2, 0.15f);
            String pid = p.get("id").getAsString();
            String info = p.get("size").getAsString()
                    + (p.has("portes") ? " · portes " + String.join(" ", p.getAsJsonArray("portes").asList()
                            .stream().map(e -> e.getAsString()).toList()) : "")
                    + (p.has("passage") ? " · passage " + p.get("passage").getAsString() : "")
                    + (p.get("perso").getAsBoolean() ? " · réglages à elle" : "");
            boolean essaiOk = !cat.equals("porte") && !cat.equals("prefab");
            int textW = w - (essaiOk ? 302 : 254);
            String nm = fit(p.get("nom").getAsString(), textW);
            g.drawString(font, nm, x + 5, ry + 2, on ? 0xFFF3E6CF : 0xFFA0A8B8, false);
            // badge famille après le nom, s'il reste de la place
            int room = textW - font.width(nm) - 6;
            if (fam != null && room > 24) {
                g.pose().pushPose();
                g.pose().translate(x + 5 + font.width(nm) + 6, ry + 3, 0);
                g.pose().scale(0.75f, 0.75f, 1f);
                g.drawString(font, fit("famille " + fam, Math.round(room / 0.75f)), 0, 0, 0xFFFFD98A, false);
                g.pose().popPose();
            }
            g.pose().pushPose();
            g.pose().translate(x + 5, ry + 12, 0);
            g.pose().scale(0.7f, 0.7f, 1f);
            g.drawString(font, fit(info, Math.round(textW / 0.7f)), 0, 0, 0xFFA0A8B8, false);
            g.pose().popPose();
            int bx = x + w - 246 - (essaiOk ? 48 : 0);
            int poids = p.get("poids").getAsInt();
            btn(g, bx, ry + 2, 14, 16, "−", 0, mx, my, () -> send(pid, "moins"));
            String pl = "rareté " + poids;
            g.drawString(font, pl, bx + 17, ry + 6, 0xFFF5BF7A, false);
            btn(g, bx + 17 + font.width(pl) + 3, ry + 2, 14, 16, "+", 0, mx, my, () -> send(pid, "plus"));
            if (essaiOk) btn(g, x + w - 208, ry + 2, 46, 16, "Essai", 0, mx, my, () -> {
                send(pid, "essai");
                onClose();
            });
            int by2 = x + w - 160;
            btn(g, by2, ry + 2, 56, 16, on ? "Active" : "Inactive", on ? 1 : 0, mx, my, () -> send(pid, "actif"));
            btn(g, by2 + 58, ry + 2, 44, 16, "Aller", 0, mx, my, () -> { send(pid, "aller"); onClose(); });
            boolean sure = confirm.equals(pid);
            btn(g, by2 + 104, ry + 2, 54, 16, sure ? "Sûr ?" : "Suppr.", sure ? 1 : 0, mx, my, () -> {
                if (confirm.equals(pid)) { send(pid, "supprimer"); confirm = ""; }
                else confirm = pid;
            });
        }
        g.disableScissor();
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double sx, double sy) {
        int n = visible().size(), rh = 22;
        int seen = Math.max(rh, listBottom - listTop);
        scroll = Math.max(0, Math.min(Math.max(0, n * rh - seen), scroll - sy * rh));
        return true;
    }

    private void back() {
        Minecraft mc = Minecraft.getInstance();
        // Retour à l'Atelier seulement si le bâton est en main
        if (mc.player != null && mc.player.getMainHandItem().is(
                FoxItems.DUNGEON_WAND.get()))
            mc.setScreen(new AtelierMenuScreen());
        else onClose();
    }

    @Override
    public boolean keyPressed(int key, int scan, int mods) {
        if (key == 256) { back(); return true; }
        return super.keyPressed(key, scan, mods);
    }

    @Override
    public boolean mouseClicked(double mx, double my, int button) {
        if (button == 0) {
            for (int i = zoneRects.size() - 1; i >= 0; i--) {
                int[] z = zoneRects.get(i);
                if (mx >= z[0] && mx < z[0] + z[2] && my >= z[1] && my < z[1] + z[3]) {
                    FoxSounds.play("ui.dialogue_choice");
                    zoneActs.get(i).run();
                    return true;
                }
            }
        }
        if (mx < px || mx > px + pw || my < py || my > py + ph) { back(); return true; }
        return super.mouseClicked(mx, my, button);
    }
}
