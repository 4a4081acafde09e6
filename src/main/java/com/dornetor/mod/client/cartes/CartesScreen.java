/*
 * Runs the client side of a card game played at a 3D table, as a transparent overlay over that
 * scene. The server pushes JSON snapshots through receive, which stores them in the static st and
 * recu fields and either refreshes or opens the screen. Each render pass reads only st: it draws
 * either the waiting-room panel or the game view, and sends player actions back through op. Every
 * frame clears and rebuilds the list of clickable zones, and mouseClicked tests them newest-first,
 * so whatever was drawn last gets the click. init enters the 3D table view for the table id in st,
 * and removed leaves it again.
 */
package com.dornetor.mod.client.cartes;

import com.dornetor.mod.client.kit.Kit;
import com.dornetor.mod.client.kit.KitGui;
import com.dornetor.mod.client.screen.widget.WynxusStyle;
import com.dornetor.mod.client.story.StoryClient;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.math.Axis;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.FormattedCharSequence;

/**
 * Overlay d'un jeu de Pavillons : les cartes sont dessinées depuis l'atlas de la table 3D et les
 * zones cliquables sont posées par-dessus le rendu.
 */
public final class CartesScreen extends Screen {

    /**
     * ATW and ATH are the atlas size in pixels, passed to blit for UV normalisation; CW by CH is
     * the size of one card cell in that atlas.
     */
    private static final ResourceLocation ATLAS = TableCartes3D.ATLAS;
    private static final int ATW = 640;
    private static final int ATH = 384;
    private static final int CW = 48, CH = 72; // carte 2:3 dans l'atlas

    /**
     * Indexed by family number, which is the card code's high nibble and also the emblem column in
     * the atlas; FAM_TXT is the matching RGB colour, made opaque when drawn.
     */
    private static final String[] FAM = {"Corail", "Lagon", "Varech", "Doublon"};
    private static final int[] FAM_TXT = {0xF08A66, 0x6CC8D2, 0xA4C968, 0xF5D77C};

    static final String ANNONCE = "Dernier pavillon !";

    /**
     * Static, so it outlives any single screen instance and is already filled when receive opens a
     * new one; it stays null until the first packet, and every accessor below checks for that.
     */
    private static JsonObject st; // dernier état serveur
    /**
     * Local clock time of the last packet, which reste uses to count down from the server's
     * remaining-time value between packets.
     */
    private static long recu; // moment de réception du dernier paquet (progression locale)

    /**
     * Clickable rectangle with its callback; in() is half-open, including x0 and y0 but excluding
     * x1 and y1.
     */
    private record Zone(float x0, float y0, float x1, float y1, Runnable action) {
        boolean in(double mx, double my) { return mx >= x0 && mx < x1 && my >= y0 && my < y1; }
    }

    private final List<Zone> zones = new ArrayList<>();
    /**
     * Hand index of a joker that waits for a family choice before being sent; -2 means no choice
     * panel is open for a local joker.
     */
    private int choixPour = -2; // -2 fermé, sinon index de la carte joker à jouer

    private CartesScreen() { super(Component.literal("Pavillons")); }

    /**
     * The state is stored even when no screen opens; the screen only opens from here when the
     * packet carries "ouvrir" = true and a player exists.
     */
    public static void receive(JsonObject o) {
        Minecraft mc = Minecraft.getInstance();
        st = o;
        recu = System.currentTimeMillis();
        if (mc.screen instanceof CartesScreen s) s.onState();
        else if (o.has("ouvrir") && o.get("ouvrir").getAsBoolean() && mc.player != null) {
            mc.setScreen(new CartesScreen());
        }
    }

    /** Fermeture demandée par le serveur. */
    public static void closeFromServer() {
        Minecraft mc = Minecraft.getInstance();
        // Goes through setScreen(null) rather than onClose, so no "fermer" op is sent back;
        // removed() still runs and leaves the 3D view.
        if (mc.screen instanceof CartesScreen) mc.setScreen(null);
    }

    @Override
    protected void init() {
        // Screen.init also runs on resize, so the open timestamp and the frozen button place are
        // reset then as well.
        if (st != null) TableCartes3D.enterView(st.get("t").getAsString());
        ouvertA = System.currentTimeMillis();
        placeFigee = null;
    }

    private void onState() {
        // When the turn has moved to someone else, a pending local joker choice is dropped so it
        // can no longer send a play.
        if (!isMine()) choixPour = -2;
    }

    private static void op(String a) { op(a, -1, -1, -1); }

    /**
     * Builds one action packet tagged with the table id; negative arguments are left out, so -1
     * means "absent". For example, op("jouer", 3, 1, -1) sends {t, a:"jouer", i:3, f:1}. Nothing
     * is sent before the first state arrives.
     */
    private static void op(String a, int i, int f, int n) {
        if (st == null) return;
        JsonObject o = new JsonObject();
        o.addProperty("t", st.get("t").getAsString());
        o.addProperty("a", a);
        if (i >= 0) o.addProperty("i", i);
        if (f >= 0) o.addProperty("f", f);
        if (n >= 0) o.addProperty("n", n);
        StoryClient.send("cartes.op", o);
    }

    /**
     * Played for every zone hit in mouseClicked, before the zone's action runs.
     */
    private static void click() {
        Minecraft.getInstance().getSoundManager().play(
            SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK.value(), 1.0f, 0.6f));
    }

    /**
     * Missing keys give safe defaults: "" for strings, the given d for ints and false for
     * booleans.
     */
    private static String s(String k) { return st != null && st.has(k) ? st.get(k).getAsString() : ""; }
    private static int i(String k, int d) { return st != null && st.has(k) ? st.get(k).getAsInt() : d; }
    private static boolean b(String k) { return st != null && st.has(k) && st.get(k).getAsBoolean(); }
    /**
     * "tour" defaults to -2 and "moi" must be at least 0, so a state missing either key never
     * counts as the local player's turn.
     */
    private static boolean isMine() { return i("moi", -1) >= 0 && i("moi", -1) == i("tour", -2); }

    /**
     * A missing key gives an empty list. "main" holds card codes and "ok" holds indices into that
     * hand, which is why callers test ok.contains(index).
     */
    private static List<Integer> ints(String k) {
        List<Integer> l = new ArrayList<>();
        if (st != null && st.has(k)) for (JsonElement e : st.getAsJsonArray(k)) l.add(e.getAsInt());
        return l;
    }

    private static float reste() {
        // Server's remaining milliseconds minus the time elapsed since reception, as a fraction of
        // "total" (30000 by default, at least 1), clamped to 0..1. Example: reste 15000, 5000 ms
        // elapsed, total 30000 gives 10000/30000 ≈ 0.33.
        long r = i("reste", 0) - (System.currentTimeMillis() - recu);
        return Math.max(0f, Math.min(1f, r / (float) Math.max(1, i("total", 30000))));
    }

    // ---------- Dessin d'une carte depuis l'atlas ----------

    static void card(GuiGraphics g, int code, float x, float y, float w, float h) {
        // uv returns normalised atlas coordinates; they are scaled to pixels, then one CW×CH cell
        // is blitted and the pose scale stretches it to w×h. A 96×144 target gives a scale of 2 on
        // both axes.
        float[] uv = TableCartes3D.uv(code);
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        g.pose().pushPose();
        g.pose().translate(x, y, 0);
        g.pose().scale(w / (float) CW, h / (float) CH, 1f);
        g.blit(ATLAS, 0, 0, uv[0] * ATW, uv[1] * ATH, CW, CH, ATW, ATH);
        g.pose().popPose();
    }

    /** Emblème de famille seul (cellule 24×24 de l'atlas), à l'échelle voulue. */
    private static void emblem(GuiGraphics g, int fam, float x, float y, float size) {
        RenderSystem.enableBlend();
        g.pose().pushPose();
        g.pose().translate(x, y, 0);
        g.pose().scale(size / 24f, size / 24f, 1f);
        // Emblems sit in a row at v=288 starting at u=144, one 24-pixel column per family; family
        // 2 reads from u=192.
        g.blit(ATLAS, 0, 0, 144 + 24 * fam, 288f, 24, 24, ATW, ATH);
        g.pose().popPose();
    }

    /** Description d'une carte en langage clair (info-bulle de la main). */
    static String describe(int c) {
        // Codes 64 and 65 are the two jokers; every other code is family in bits 4 and up and
        // value in the low nibble, with values 10–12 being action cards. Example: 43 = 0x2B gives
        // family 2 "Varech" with value 11, so the text for "Ancre Varech".
        if (c == 64) return "Rose des vents : joker, tu choisis la famille";
        if (c == 65) return "Kraken : joker, le suivant pioche 4 et passe son tour";
        String f = FAM[c >> 4];
        String s;
        switch (c & 15) {
            case 10: s = "Abordage " + f + " : le suivant pioche 2 et passe son tour"; break;
            case 11: s = "Ancre " + f + " : le suivant passe son tour"; break;
            case 12: s = "Contre-courant " + f + " : on change de sens"; break;
            default: s = (c & 15) + " " + f;
        }
        return s;
    }

    @Override
    public boolean isPauseScreen() { return false; }

    @Override
    public void renderBackground(GuiGraphics g, int mouseX, int mouseY, float pt) {
        // Rien : la scène 3D reste visible.
    }

    @Override
    public void render(GuiGraphics g, int mx, int my, float pt) {
        // Cleared before anything else so only areas drawn in this frame can be clicked; with no
        // state yet, nothing is drawn and nothing is clickable.
        zones.clear();
        if (st == null) return;
        // The 3D view may be absent; the later deck, pile and label code all check t for null.
        TableCartes3D.T t = TableCartes3D.viewed();
        if (t != null) TableCartes3D.labels(g, t, width, height);

        // "attente" is the waiting room; every other phase, including "choix" and "fin", goes
        // through renderJeu.
        if ("attente".equals(s("ph"))) {
            renderAttente(g, mx, my);
        } else {
            renderJeu(g, mx, my, t);
        }
    }

    // ---------- Attente ----------

    private void renderAttente(GuiGraphics g, int mx, int my) {
        // Panel width is capped at 380 with an 8-pixel margin on each side, and it is anchored 8
        // pixels above the bottom edge.
        int w = Math.min(width - 16, 380);
        int h = 104;
        int x = (width - w) / 2, y = height - h - 8;
        Kit.darkPlate(g, x, y, w, h, 0.32f);
        int cx = width / 2;
        Component title = WynxusStyle.wyn("Table de Pavillons");
        g.drawString(font, title, cx - font.width(title) / 2, y + 9, 0xFFE2B062, true);

        // "liste" holds the seated players in order, each an object with a name "n".
        JsonArray l = st.getAsJsonArray("liste");
        int cible = i("cible", 2), nPlaces = i("places", 4);

        // Les places : noms, « Matelot » pour les places réservées jusqu'au nombre choisi, « libre » pour le reste.
        StringBuilder sb = new StringBuilder();
        // Example with 4 places, target 3 and one seated player: name · Matelot · Matelot · libre,
        // because places below max(cible, seated) count as reserved.
        for (int p = 0; p < nPlaces; p++) {
            if (p > 0) sb.append("  ·  ");
            if (p < l.size()) sb.append(l.get(p).getAsJsonObject().get("n").getAsString());
            else if (p < Math.max(cible, l.size())) sb.append("§6Matelot§r");
            else sb.append("§8libre§r");
        }
        String places = sb.toString();
        // The scale only shrinks long lines to fit w - 16 and never enlarges them; the y offset
        // keeps a shrunk line vertically centred on the 8-pixel text height.
        float psc = Math.min(1f, (w - 16f) / Math.max(1, font.width(places)));
        g.pose().pushPose();
        g.pose().translate(cx - font.width(places) * psc / 2f, y + 24 + (1f - psc) * 4f, 0);
        g.pose().scale(psc, psc, 1f);
        g.drawString(font, places, 0, 0, 0xFFF3E6CF, false);
        g.pose().popPose();

        // Choix du nombre de joueurs (2 → nombre de places de la table)
        String lab = "Joueurs :";
        int bw = 22, bh = 15, ry = y + 38;
        // One button per player count from 2 to nPlaces, so nPlaces - 1 buttons at bw + 4 each,
        // minus the trailing gap. With 4 places that is 3 × 26 - 4 = 74 pixels after the label.
        int lw = font.width(lab) + 6 + (nPlaces - 1) * (bw + 4) - 4;
        int rx = cx - lw / 2;
        g.drawString(font, lab, rx, ry + 4, 0xFFBFB39A, false);
        rx += font.width(lab) + 6;
        for (int nb = 2; nb <= nPlaces; nb++) {
            // Copy of the loop variable, because the lambda must capture an effectively final
            // value.
            int fnb = nb;
            // Style 3 marks the player count currently chosen.
            button(g, mx, my, rx, ry, bw, bh, String.valueOf(nb), nb == cible ? 3 : 0, () -> op("nombre", -1, -1, fnb));
            rx += bw + 4;
        }

        // Actions
        int by = ry + bh + 6;
        int w1 = 110, h1 = 17;
        // A seated player can launch or stand up, and standing up also closes the screen. A
        // spectator only gets "S'asseoir" while a place is free; otherwise no action button is
        // drawn.
        if (b("assis")) {
            button(g, mx, my, cx - w1 - 3, by, w1, h1, "Lancer la partie", 1, () -> op("lancer"));
            button(g, mx, my, cx + 3, by, w1, h1, "Se lever", 0, () -> { op("lever"); onClose(); });
        } else if (l.size() < nPlaces) {
            button(g, mx, my, cx - w1 / 2, by, w1, h1, "S'asseoir", 1, () -> op("assis"));
        }
        String r = "Même famille ou même valeur · vide ta main le premier · annonce « Dernier pavillon ! » à ta dernière carte";
        small(g, r, cx, by + h1 + 6, 0xFFA38248, w - 16);
    }

    // ---------- Jeu ----------

    private void renderJeu(GuiGraphics g, int mx, int my, TableCartes3D.T t) {
        long now = System.currentTimeMillis();
        String phase = s("ph");
        int me = i("moi", -1), tour = i("tour", 0);
        JsonArray seats = st.getAsJsonArray("seats");
        // The "choix" phase is excluded here on purpose: it gets its own status line and the
        // family panel below.
        boolean mine = isMine() && "jeu".equals(phase);
        // Hand index of the card just drawn from the deck, or -1 when none is waiting to be played
        // or kept.
        int piochee = i("piochee", -1);

        List<Integer> main = ints("main");
        List<Integer> ok = ints("ok");

        // Bandeau d'état
        String status;
        // With pending draws, 4 or more is labelled Kraken and anything less Abordage; pend 2
        // reads "Abordage ! Tu pioches 2 et passes ton tour". Without "tour", the first seat's
        // name is shown.
        if ("fin".equals(phase)) status = "";
        else if (mine) status = i("pend", 0) > 0
            ? ((i("pend", 0) >= 4 ? "Kraken ! " : "Abordage ! ") + "Tu pioches " + i("pend", 0) + " et passes ton tour")
            : piochee >= 0 ? "Pose la carte piochée, ou garde-la" : "À toi de jouer !";
        else if (isMine() && "choix".equals(phase)) status = "Choisis la famille";
        else status = seats.get(tour).getAsJsonObject().get("n").getAsString() + " joue…";
        int logTop = 8;
        if (!status.isEmpty()) {
            // En haut à gauche, bridée pour ne jamais passer sous le bouton « Quitter ».
            int room = width - 92 - 30;
            float sc = Math.min(1f, room / (float) Math.max(1, font.width(status)));
            int sw = Math.round(font.width(status) * sc);
            int sx = 12, sy = 8;
            // logTop only moves down when a status line is shown; in the "fin" phase the log
            // starts at y = 8.
            logTop = sy + 28; // le journal passe toujours sous le bandeau
            g.fill(sx - 8, sy - 4, sx + sw + 8, sy + 14, 0xB0101014);
            g.pose().pushPose();
            g.pose().translate(sx, sy + (1f - sc) * 4f, 0);
            g.pose().scale(sc, sc, 1f);
            g.drawString(font, status, 0, 0, mine ? 0xFFE88A1E : 0xFFF3E6CF, true);
            g.pose().popPose();
            if (mine) Kit.bar(g, Kit.BAR_TRACK, Kit.BAR_ORANGE, sx - 6, sy + 15, sw + 12, 5, reste(), reste());
        }

        // ----- Journal des derniers coups — sous la barre d'état (coin haut-gauche) -----
        // On garde les dernières lignes, sur un fond à deux tons (la plus récente ressort).
        {
            // The log is drawn at 0.75 scale, so it is wrapped at maxW / 0.75 to occupy about maxW
            // on screen. At width 400, maxW is 104 and the wrap width is 139. Only the last 3
            // entries are split, and only the last 6 resulting lines are drawn.
            JsonArray log = st.getAsJsonArray("log");
            int maxW = Math.max(60, Math.round(width * 0.26f));
            List<FormattedCharSequence> lines = new ArrayList<>();
            // Parallel to lines: true for every wrapped line of the newest entry, which gets the
            // darker background and brighter text.
            List<Boolean> lastL = new ArrayList<>();
            for (int k = Math.max(0, log.size() - 3); k < log.size(); k++)
                for (FormattedCharSequence ln : font.split(Component.literal(log.get(k).getAsString()), Math.round(maxW / 0.75f))) {
                    lines.add(ln);
                    lastL.add(k == log.size() - 1);
                }
            int ly = logTop;
            for (int k = Math.max(0, lines.size() - 6); k < lines.size(); k++) {
                boolean last = lastL.get(k);
                int lw = Math.round(font.width(lines.get(k)) * 0.75f);
                g.fill(6, ly - 2, 6 + lw + 6, ly + 8, last ? 0xA0101014 : 0x70101014);
                g.pose().pushPose();
                g.pose().translate(9, ly, 0);
                g.pose().scale(0.75f, 0.75f, 1f);
                g.drawString(font, lines.get(k), 0, 0, last ? 0xFFF3E6CF : 0xFF9A9080, false);
                g.pose().popPose();
                ly += 10;
            }
        }

        // Quitter : toujours atteignable, coin haut-droit
        int qw = 92;
        // Sends "quitter" and then onClose, which sends "fermer" as well.
        button(g, mx, my, width - qw - 6, 6, qw, 15, "Quitter la table", 2, () -> { op("quitter"); onClose(); });
        small(g, "Échap : relever la tête", width - qw / 2 - 6, 24, 0xFF8A8070, 200);

        // Pioche (carré brillant sur le bloc 3D) — seulement si tu peux encore piocher.
        // Le cadre ne se montre qu'au survol, ou tant qu'aucune carte de ta main ne peut partir.
        if (t != null && mine && piochee < 0) {
            float[] r = TableCartes3D.deckRect(t, width, height);
            if (r != null) {
                boolean hov = mx >= r[0] && mx < r[2] && my >= r[1] && my < r[3];
                boolean hint = hov || ok.isEmpty();
                if (hint) {
                    // A hovered frame is fully opaque; otherwise alpha pulses between 110 and 200
                    // over a sine period of about 1.4 seconds.
                    int a = hov ? 0xFF : 110 + Math.round(90f * (0.5f + 0.5f * (float) Math.sin(now / 220.0)));
                    int col = (a << 24) | 0xE2B062;
                    int x0 = Math.round(r[0]) - 2, y0 = Math.round(r[1]) - 2;
                    int x1 = Math.round(r[2]) + 2, y1 = Math.round(r[3]) + 2;
                    g.fill(x0, y0, x1, y0 + 1, col);
                    g.fill(x0, y1 - 1, x1, y1, col);
                    g.fill(x0, y0, x0 + 1, y1, col);
                    g.fill(x1 - 1, y0, x1, y1, col);
                    String lab = i("pend", 0) > 0 ? "Piocher " + i("pend", 0) : "Piocher";
                    int lw = font.width(lab);
                    g.fill((x0 + x1) / 2 - lw / 2 - 3, y1 + 2, (x0 + x1) / 2 + lw / 2 + 3, y1 + 13, 0xC0101014);
                    g.drawString(font, lab, (x0 + x1) / 2 - lw / 2, y1 + 4, 0xFFE2B062, false);
                }
                // The zone is added even when the frame is hidden, so the deck stays clickable
                // whenever drawing is allowed.
                zones.add(new Zone(r[0], r[1], r[2], r[3], () -> op("piocher")));
            }
        }

        // Éventail de tes cartes, en bas au milieu, jouables au clic.
        int hover = -1;
        // Card height is 34% of the screen height clamped to 64..130, and the width keeps the
        // atlas's 2:3 ratio.
        float H = Math.max(64f, Math.min(130f, height * 0.34f));
        float W = H * 2f / 3f;
        int n = main.size();
        // Angle between neighbouring cards: at most 8.5°, and less once the whole fan would exceed
        // 70°. With 11 cards that is 70/10 = 7°; with 5 cards 70/4 = 17.5° is capped to 8.5°.
        float spread = n <= 1 ? 0f : (float) Math.min(Math.toRadians(8.5), Math.toRadians(70) / (n - 1));
        float R = H * 2.6f;
        // The pivot sits below the screen, so card centres lie on an arc of radius R whose top
        // point is 0.52·H above the bottom edge.
        float pivX = width / 2f, pivY = height + R - H * 0.52f;
        float[] cxs = new float[n], cys = new float[n], ths = new float[n];
        for (int c = 0; c < n; c++) {
            ths[c] = (c - (n - 1) / 2f) * spread;
            // Playable cards on the local player's turn sit 7% of H further out along their
            // radius.
            float lift = mine && ok.contains(c) ? H * 0.07f : 0f;
            cxs[c] = pivX + (R + lift) * (float) Math.sin(ths[c]);
            cys[c] = pivY - (R + lift) * (float) Math.cos(ths[c]);
        }
        if (me >= 0) {
            // Survol : la carte du dessus dans le rectangle local (base sur le bord bas)
            for (int c = n - 1; c >= 0; c--) {
                float dx = mx - cxs[c], dy = my - cys[c];
                float cs = (float) Math.cos(ths[c]), sn = (float) Math.sin(ths[c]);
                float lx = dx * cs + dy * sn;
                float lyy = -dx * sn + dy * cs;
                if (Math.abs(lx) <= W / 2f && lyy >= -H / 2f - 4 && lyy <= H / 2f) { hover = c; break; }
            }
            // Dessin : ordre de la main (gauche → droite), la carte survolée en dernier, au-dessus des voisines
            for (int c = 0; c < n; c++) {
                // The hovered card is skipped here and drawn last, raised, so it covers its
                // neighbours.
                if (c == hover) continue;
                handCard(g, main.get(c), cxs[c], cys[c], ths[c], W, H, mine, ok.contains(c), c == piochee, 0f);
            }
            if (hover >= 0) {
                handCard(g, main.get(hover), cxs[hover], cys[hover], ths[hover], W, H, mine,
                    ok.contains(hover), hover == piochee, H * 0.16f);
                // Description en langage clair, au-dessus de la carte pointée
                String d = describe(main.get(hover));
                int tw = font.width(d);
                // The tooltip sits above the raised card, clamped 4 pixels inside the screen sides
                // and no higher than y = 30, and is drawn at z 400 over the cards.
                float top = cys[hover] - H / 2f - H * 0.16f - 16;
                int tx = Math.round(Math.max(4, Math.min(width - 4 - tw, cxs[hover] - tw / 2f)));
                int ty = Math.round(Math.max(30, top));
                g.pose().pushPose();
                g.pose().translate(0, 0, 400);
                g.fill(tx - 3, ty - 2, tx + tw + 3, ty + 9, 0xE0111216);
                g.drawString(font, d, tx, ty, 0xFFF3E6CF, false);
                g.pose().popPose();
                if (mine && ok.contains(hover)) {
                    final int fh = hover, code = main.get(hover);
                    // Full-screen zone, but only added while a playable card is hovered, so the
                    // click lands on that card. Jokers (code 64 and up) open the family panel
                    // through choixPour instead of sending the play.
                    zones.add(new Zone(0, 0, width, height, () -> {
                        if (code >= 64) choixPour = fh; else op("jouer", fh, -1, -1);
                    }));
                }
            }
        } else {
            small(g, "Tu regardes la partie.", width / 2, height - 30, 0xFFBFB39A, 300);
        }

        // Shown either for a local joker waiting for its family or while the server asks this
        // player to choose; renderChoix clears the zones, which makes the panel modal.
        if (choixPour >= 0 || (isMine() && "choix".equals(phase))) renderChoix(g, mx, my, isMine() && "choix".equals(phase));

        // Boutons dans la zone de jeu.
        if (me >= 0 && !"fin".equals(phase)) {
            if (mine && piochee >= 0) {
                int bw = 116;
                // Ancrage sur le vrai bord droit de l'éventail (rayon R autour du pivot), pas sur
                // la carte survolée : l'emplacement ne bouge pas quand le curseur passe d'une carte à l'autre.
                float fanHalf = n == 0 ? 0f : R * (float) Math.sin(Math.abs(ths[n - 1])) + W / 2f;
                // Clamped so the button stays 6 pixels inside the right edge.
                int bx = Math.round(Math.min(width - bw - 6, width / 2f + fanHalf + 12));
                int byy = Math.round(height - H * 0.7f);
                button(g, mx, my, bx, byy, bw, 18, "Garder", 0, () -> op("garder"));
            }
            // Drawn after everything else, so its zone is tested first on a click.
            boutonPavillon(g, mx, my, seats, me, t, now);
        }
        // renderFin clears the zones, so only the end panel's buttons respond once the game is
        // over.
        if ("fin".equals(phase)) renderFin(g, mx, my, me);
    }

    /**
     * Cible d'un contre : null si le serveur n'autorise pas à contrer, sinon le nom du seul
     * adversaire exposé, ou "" s'il n'y en a aucun ou plusieurs.
     */
    private static String contreCible(JsonArray seats, int me) {
        // Example: seats A (me), B exposed and C not exposed give "B"; B and C both exposed give
        // "".
        if (!b("contrer")) return null;
        String nom = null;
        for (int k = 0; k < seats.size(); k++) {
            JsonObject s = seats.get(k).getAsJsonObject();
            if (k == me || !s.has("expose")) continue;
            if (nom != null) return ""; // plusieurs exposés : pas de nom
            // The " (matelot)" suffix is removed from the displayed name.
            nom = s.get("n").getAsString().replace(" (matelot)", "");
        }
        return nom == null ? "" : nom;
    }

    /**
     * Bouton « Dernier pavillon » : sa place change d'une annonce à l'autre parmi {@link #PLACES},
     * selon le compteur serveur « bp ». Deux actions : annoncer ta dernière carte, ou contrer un
     * adversaire exposé. Inactif, il est dessiné grisé.
     */
    private void boutonPavillon(GuiGraphics g, int mx, int my, JsonArray seats, int me,
                                TableCartes3D.T t, long now) {
        // "ann" means the local player may announce; announcing takes priority over countering.
        boolean moi = b("ann");
        String cible = contreCible(seats, me);
        boolean actif = moi || cible != null;
        // floorMod keeps the index within PLACES even for a negative counter.
        int bp = Math.floorMod(i("bp", 0), PLACES.length);
        int[] pos = placesBouton(t)[bp];
        // Tant que le bouton est actif, sa place reste figée pour ce « bp » (sauf juste après l'ouverture de l'écran).
        boolean frais = placeFigee != null && placeFigeeBp == bp;
        if (!actif) placeFigee = null;
        else {
            if (placeFigee == null || !frais || now - ouvertA < 800) {
                placeFigee = pos;
                placeFigeeBp = bp;
            }
            pos = placeFigee;
        }
        if (actif) {
            // Alternates every 300 ms between the highlighted style and the base style: style 0
            // for announcing, style 2 for countering.
            boolean pulse = (now / 300) % 2 == 0;
            String lab = moi ? ANNONCE : cible.isEmpty() ? "Contrer !" : "Contrer " + cible;
            g.pose().pushPose();
            g.pose().translate(0, 0, 550); // au-dessus des panneaux de choix et de fin
            button(g, mx, my, pos[0], pos[1], PB_W, PB_H, lab, pulse ? 1 : (moi ? 0 : 2),
                 moi ? () -> op("annonce") : () -> op("contrer"));
            g.pose().popPose();
        } else {
            boutonGrise(g, pos[0], pos[1], PB_W, PB_H, ANNONCE);
        }
    }

    private static final int PB_W = 116;
    private static final int PB_H = 18;

    /**
     * Desired button centres as fractions of the screen size, alternating left and right sides;
     * earlier entries claim their spot first in calculerPlaces.
     */
    private static final float[][] PLACES = {
        {0.12f, 0.33f}, {0.88f, 0.17f}, {0.08f, 0.56f}, {0.92f, 0.45f}, {0.15f, 0.80f}, {0.85f, 0.66f},
    };
    /**
     * Cached result of calculerPlaces together with the key it was computed for.
     */
    private int[][] places;
    private long placesCle;
    private int[] placeFigee; // {x, y} de la DERNIÈRE apparition du bouton
    private int placeFigeeBp = -1; // le « bp » de cette apparition (une seule par annonce)
    private long ouvertA; // ouverture de l'écran

    /** Bouton inactif, grisé, non cliquable. */
    private void boutonGrise(GuiGraphics g, int x, int y, int w, int h, String label) {
        Kit.Piece p = Kit.BTN_DISABLED;
        // k maps the piece's native height onto h; the 30-pixel native side padding is scaled the
        // same way, and the label shrinks only if it does not fit between the paddings.
        float k = (float) h / p.h();
        Kit.nine(g, p, x, y, w, h, k);
        int tw = font.width(label);
        int padX = Math.round(30 * k);
        float sc = Math.min(1f, (w - 2f * padX) / Math.max(1, tw));
        g.pose().pushPose();
        g.pose().translate(x + (w - tw * sc) / 2f, y + (h - 8f * sc) / 2f, 0);
        g.pose().scale(sc, sc, 1f);
        g.drawString(font, label, 0, 0, 0xFF858C98, false);
        g.pose().popPose();
    }

    /**
     * Emplacements possibles du bouton Pavillon, un par entrée de {@link #PLACES}. Les zones à
     * éviter sont classées en dures, moyennes et douces ; le résultat est mémorisé tant que l'écran
     * et ces zones ne changent pas.
     */
    private int[][] placesBouton(TableCartes3D.T t) {
        // Same card height formula as renderJeu, so the avoided areas match the hand actually
        // drawn.
        float H = Math.max(64f, Math.min(130f, height * 0.34f));
        List<float[]> dur = new ArrayList<>();
        List<float[]> moyen = new ArrayList<>();
        List<float[]> doux = new ArrayList<>();
        // Bandeau d'état
        dur.add(new float[]{0, 0, Math.min(width - 122, 240) + 24, 30});
        // Journal des coups
        dur.add(new float[]{0, 0, Math.max(60, Math.round(width * 0.26f)) + 18, 102});
        // Bouton « Quitter la table »
        dur.add(new float[]{width - 106, 0, width, 36});
        // Bouton « Garder »
        float gy = height - H * 0.7f;
        dur.add(new float[]{width / 2f + H / 3f + 6, gy - 5, width, gy + 23});
        // Centre de l'écran, où s'ouvre le choix de famille
        float cx = width / 2f, cy = height * 0.4f;
        moyen.add(new float[]{cx - 144, cy - 34, cx + 144, cy + 34});
        moyen.add(new float[]{cx - 50, cy - 50, cx + 50, cy + 60});
        if (t != null) {
            // La pioche, avec une marge pour son cadre et son étiquette
            float[] dk = TableCartes3D.deckRect(t, width, height);
            if (dk != null)
                dur.add(new float[]{dk[0] - 26, dk[1] - 24, dk[2] + 26, dk[3] + 20});
            // La pile
            float[] pl = TableCartes3D.pileRect(t, width, height);
            if (pl != null)
                dur.add(new float[]{pl[0] - 6, pl[1] - 6, pl[2] + 6, pl[3] + 6});
            // zoneJeu adds its own soft and medium areas to these lists.
            TableCartes3D.zoneJeu(t, width, height, doux, moyen);
        }
        // Clé de cache : taille de l'écran et zones arrondies à 8 px
        long cle = (long) width * 4099 + height;
        for (List<float[]> l : List.of(dur, moyen, doux)) {
            cle = cle * 31 + l.size();
            for (float[] r : l) for (float v : r) cle = cle * 31 + Math.round(v / 8);
        }
        // The grid search only reruns when the screen size or the rounded zones change.
        if (places == null || cle != placesCle) {
            places = calculerPlaces(H, dur, moyen, doux);
            placesCle = cle;
        }
        return places;
    }

    /**
     * Pour chaque position voulue, cherche sur une grille la case de moindre coût : distance à la
     * position voulue, plus les recouvrements pondérés avec les zones, l'éventail de la main et les
     * places déjà prises.
     */
    private int[][] calculerPlaces(float H, List<float[]> dur, List<float[]> moyen,
                                    List<float[]> doux) {
        final int m = 6, w = PB_W, h = PB_H; // m : marge au bord de l'écran
        float R = H * 2.6f, pivX = width / 2f, pivY = height + R - H * 0.52f;
        // The hand is approximated as a circular sector around the fan pivot, with radius rMain
        // and a half-angle of 46° from vertical.
        float rMain = H * 3.38f + 8; // enveloppe de l'éventail
        double tanMain = Math.tan(Math.toRadians(46));
        // Clamped to at least m, so tiny screens still give a valid grid range.
        int xMax = Math.max(m, width - m - w), yMax = Math.max(m, height - m - h);
        int[][] out = new int[PLACES.length][];
        List<float[]> prises = new ArrayList<>();
        for (int k = 0; k < PLACES.length; k++) {
            // Top-left corner of a button centred on the desired fraction.
            float ax = PLACES[k][0] * width - w / 2f, ay = PLACES[k][1] * height - h / 2f;
            // Grid step is width/120 horizontally and height/90 vertically, with at least 3
            // pixels; a 480-pixel-wide screen gives a 4-pixel step.
            int[] xs = grille(m, xMax, Math.max(3, width / 120), Math.round(ax));
            int[] ys = grille(m, yMax, Math.max(3, height / 90), Math.round(ay));
            double best = Double.MAX_VALUE;
            int bx = xs[0], by = ys[0];
            for (int y : ys)
                for (int x : xs) {
                    double cost = Math.sqrt((x - ax) * (x - ax) + (y - ay) * (y - ay));
                    // Penalties never lower the cost, so a spot whose distance alone already
                    // matches the best is skipped without testing any zones.
                    if (cost >= best) continue;
                    // Weights per square pixel of overlap: hard zones and the hand 100, spots
                    // already taken 20, medium 1.5, soft 0.5. Ten px² over a hard zone costs 1000,
                    // as much as moving 1000 pixels away.
                    for (float[] r : dur) cost += 100.0 * inter(x, y, w, h, r);
                    cost += 100.0 * surMain(x, y, w, h, pivX, pivY, rMain, tanMain);
                    for (float[] r : prises) cost += 20.0 * inter(x, y, w, h, r);
                    for (float[] r : moyen) cost += 1.5 * inter(x, y, w, h, r);
                    for (float[] r : doux) cost += 0.5 * inter(x, y, w, h, r);
                    if (cost < best) { best = cost; bx = x; by = y; }
                }
            out[k] = new int[]{bx, by};
            // The chosen spot is reserved with a 4-pixel margin, so later entries are pushed away
            // from it.
            prises.add(new float[]{bx - 4, by - 4, bx + w + 4, by + h + 4});
        }
        return out;
    }

    /** Grille de positions possibles sur [lo, hi] au pas donné, inclus {@code voulu} clampé. */
    private static int[] grille(int lo, int hi, int pas, int voulu) {
        // a[0] is the wanted position clamped to the range, so it is tried first; a[n+1] = hi
        // makes the far edge reachable. Example lo 6, hi 100, step 10: 100, then 6, 16 … 96, then
        // 100.
        int n = (hi - lo) / pas + 1;
        int[] a = new int[n + 2];
        a[0] = Math.max(lo, Math.min(hi, voulu));
        for (int i = 0; i < n; i++) a[i + 1] = lo + i * pas;
        a[n + 1] = hi;
        return a;
    }

    /** Aire d'intersection du bouton et d'une zone interdite, en pixels. */
    private static double inter(int x, int y, int w, int h, float[] r) {
        double ix = Math.min(x + w, r[2]) - Math.max(x, r[0]);
        double iy = Math.min(y + h, r[3]) - Math.max(y, r[1]);
        // Rectangles that are disjoint or only touch give 0.
        return ix > 0 && iy > 0 ? ix * iy : 0;
    }

    /** Part du bouton recouverte par l'éventail des cartes (52 sondes sur l'enveloppe). */
    private static double surMain(int x, int y, int w, int h, float pivX, float pivY,
                                   float rMain, double tanMain) {
        // Entièrement au-dessus de l'enveloppe : rien à sonder.
        if (y + h < pivY - rMain) return 0;
        int in = 0;
        for (int i = 0; i <= 12; i++)
            for (int j = 0; j <= 3; j++) {
                // 13 columns by 4 rows give 52 sample points. dy is measured upward from the
                // pivot, and a point counts when it is within the radius and inside the cone |dx|
                // ≤ tan·dy.
                float dx = x + w * i / 12f - pivX, dy = pivY - (y + h * j / 3f);
                if (dy > 0 && dx * dx + dy * dy <= rMain * rMain && Math.abs(dx) <= tanMain * dy) in++;
            }
        // The fraction of samples inside is scaled to the button area, so the result is in the
        // same units as inter; a fully covered 116×18 button gives 2088.
        return (double) in * w * h / 52;
    }

    /**
     * Cards are drawn centred on the origin after translating to their centre and rotating by θ. A
     * lift moves the card along its own radial direction (sin θ, -cos θ) and raises it to z 200.
     */
    private void handCard(GuiGraphics g, int code, float cx, float cy, float th, float w, float h,
                          boolean mine, boolean ok, boolean piochee, float lift) {
        g.pose().pushPose();
        // La carte survolée glisse hors de l'éventail, au-dessus des autres
        g.pose().translate(cx + lift * (float) Math.sin(th), cy - lift * (float) Math.cos(th), lift > 0 ? 200 : 0);
        g.pose().mulPose(Axis.ZP.rotation(th));
        float sc = lift > 0 ? 1.06f : 1f;
        g.pose().scale(sc, sc, 1f);
        if (mine && ok) {
            // Playable cards get a pulsing glow frame 1.5 pixels wide, with alpha between 140 and
            // 230.
            int a = 140 + Math.round(90f * (0.5f + 0.5f * (float) Math.sin(System.currentTimeMillis() / 220.0)));
            g.fill(Math.round(-w / 2 - 1.5f), Math.round(-h / 2 - 1.5f), Math.round(w / 2 + 1.5f), Math.round(h / 2 + 1.5f), (a << 24) | 0xE2B062);
        }
        if (piochee) {
            // The drawn card gets a solid orange frame 2.5 pixels wide, which shows around the
            // glow.
            g.fill(Math.round(-w / 2 - 2.5f), Math.round(-h / 2 - 2.5f), Math.round(w / 2 + 2.5f), Math.round(h / 2 + 2.5f), 0xFFE88A1E);
        }
        // Flushes the queued fills before the textured card is drawn, so the card covers them
        // instead of being hidden by them.
        g.flush();
        card(g, code, -w / 2, -h / 2, w, h);
        // Unplayable cards are dimmed only on the local player's turn.
        if (mine && !ok) g.fill(Math.round(-w / 2), Math.round(-h / 2), Math.round(w / 2), Math.round(h / 2), 0x78000000);
        g.pose().popPose();
    }

    private void renderChoix(GuiGraphics g, int mx, int my, boolean serveur) {
        zones.clear();
        g.pose().pushPose();
        g.pose().translate(0, 0, 500);
        int cx = width / 2, cy = Math.round(height * 0.4f);
        // Les quatre familles en médaillons tirés de l'atlas
        int bw = 64, bh = 60, gap = 8, x0 = cx - (4 * bw + 3 * gap) / 2, y0 = cy - bh / 2;
        // When "Annuler" is shown, the backdrop extends 32 pixels below the tiles instead of 10.
        g.fill(x0 - 10, y0 - 22, x0 + 4 * bw + 3 * gap + 10, y0 + bh + (serveur ? 10 : 32), 0xC0080A0C);
        Component t = WynxusStyle.wyn("Quelle famille ?");
        g.drawString(font, t, cx - font.width(t) / 2, y0 - 15, 0xFFE2B062, true);
        for (int f = 0; f < 4; f++) {
            int x = x0 + f * (bw + gap);
            boolean hov = mx >= x && mx < x + bw && my >= y0 && my < y0 + bh;
            if (hov) Kit.nine(g, Kit.PLATE_BRONZE, x, y0, bw, bh, 0.3f);
            else Kit.darkPlate(g, x, y0, bw, bh, 0.3f);
            emblem(g, f, x + bw / 2f - 14, y0 + 8, 28);
            g.drawString(font, FAM[f], x + (bw - font.width(FAM[f])) / 2, y0 + bh - 15, 0xff000000 | FAM_TXT[f], true);
            final int ff = f;
            zones.add(new Zone(x, y0, x + bw, y0 + bh, () -> {
                // In the server "choix" phase the family goes out as "famille"; for a local joker
                // it goes out as "jouer" with the hand index and the family. Both paths close the
                // panel.
                if (serveur) op("famille", -1, ff, -1); else op("jouer", choixPour, ff, -1);
                choixPour = -2;
            }));
        }
        // "Annuler" only exists for a local joker; the server's choice cannot be cancelled here.
        if (!serveur) button(g, mx, my, cx - 40, y0 + bh + 10, 80, 16, "Annuler", 0, () -> choixPour = -2);
        g.pose().popPose();
    }

    private void renderFin(GuiGraphics g, int mx, int my, int me) {
        zones.clear();
        g.pose().pushPose();
        g.pose().translate(0, 0, 500);
        int cx = width / 2, w = 260, h = 84, y = Math.round(height * 0.22f);
        Kit.darkPlate(g, cx - w / 2, y, w, h, 0.4f);
        String gagnant = s("gagnant");
        // The winner is found by comparing the local seat's name with "gagnant"; spectators (me <
        // 0) always see the other player's wording.
        boolean moi = me >= 0 && st.getAsJsonArray("seats").get(me).getAsJsonObject().get("n").getAsString().equals(gagnant);
        Component t = WynxusStyle.wyn(moi ? "Victoire !" : gagnant + " gagne");
        g.pose().pushPose();
        g.pose().translate(cx, y + 10, 0);
        g.pose().scale(1.5f, 1.5f, 1f);
        g.drawString(font, t, -font.width(t) / 2, 0, 0xFFE2B062, true);
        g.pose().popPose();
        Kit.ornament(g, cx - 80, y + 27, 160, 8);
        small(g, moi ? "Tu as vidé ta main le premier." : gagnant + " a vidé sa main le premier.", cx, y + 39, 0xFFF3E6CF, w);
        int bw = 84, by = y + h - 25;
        if (me >= 0) {
            // "Rejouer" sends the same "lancer" op as the waiting-room launch button.
            button(g, mx, my, cx - bw - 4, by, bw, 16, "Rejouer", 1, () -> op("lancer"));
            button(g, mx, my, cx + 4, by, bw, 16, "Quitter", 0, () -> { op("quitter"); onClose(); });
        } else {
            button(g, mx, my, cx - bw / 2, by, bw, 16, "Fermer", 0, this::onClose);
        }
        int vw = w - 24;
        // Shows the remaining time from reste, the same countdown as the turn bar.
        Kit.bar(g, Kit.BAR_TRACK, Kit.BAR_GREEN, cx - w / 2 + 12, y + h - 7, vw, 4, reste(), reste());
        g.pose().popPose();
    }

    // ---------- Primitives ----------

    private void button(GuiGraphics g, int mx, int my, int x, int y, int w, int h, String label, int style, Runnable action) {
        // Uses the same half-open hover test as Zone.in.
        boolean hov = mx >= x && mx < x + w && my >= y && my < y + h;
        // 3 = mis en évidence (nombre de joueurs choisi)
        KitGui.button(g, font, x, y, w, h, label, style == 3 ? 1 : style, hov || style == 3, false);
        // The zone is registered in drawing order, so buttons drawn later take click priority.
        zones.add(new Zone(x, y, x + w, y + h, action));
    }

    private void small(GuiGraphics g, String s, int cx, int y, int col, int maxW) {
        // The text is never drawn above 0.75 scale and shrinks further to fit maxW; it is centred
        // on cx.
        float sc = Math.min(0.75f, maxW / (float) Math.max(1, font.width(s)));
        g.pose().pushPose();
        g.pose().translate(cx - font.width(s) * sc / 2f, y, 0);
        g.pose().scale(sc, sc, 1f);
        g.drawString(font, s, 0, 0, col, false);
        g.pose().popPose();
    }

    @Override
    public boolean mouseClicked(double mx, double my, int button) {
        // Only the left button is handled; the first zone hit plays the click, runs its action and
        // consumes the event.
        if (button == 0) {
            // Dernière zone posée d'abord : elle est dessinée au-dessus des autres
            for (int k = zones.size() - 1; k >= 0; k--) {
                Zone z = zones.get(k);
                if (z.in(mx, my)) { click(); z.action().run(); return true; }
            }
        }
        // No zone was hit, so the click goes to the default Screen handling.
        return super.mouseClicked(mx, my, button);
    }

    @Override
    public void removed() {
        super.removed();
        // Paired with enterView in init; it runs on every close, including the server-requested
        // one.
        TableCartes3D.exitView();
    }

    @Override
    public void onClose() {
        // Prévient le serveur que l'écran se ferme.
        op("fermer");
        super.onClose();
    }
}
