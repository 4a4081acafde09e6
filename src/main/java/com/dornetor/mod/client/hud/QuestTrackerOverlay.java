/*
 * Draws a persistent quest panel at the top right, just below the minimap. It gives way entirely
 * to the Faille objective display while that is active, and the intro quest replaces all pinned
 * quests while the intro is shown. render builds one Entry per quest, using introEntry for the
 * intro and entry for pinned quests. It then measures the widest line to size the panel and draws
 * the frame, header, separators, checkboxes, titles, scaled objective lines and an optional
 * guidance line. All layout happens in a virtual space scaled by 0.75. Entry.height must match the
 * y advances of the draw loop, or the background will not fit its content.
 */
package com.dornetor.mod.client.hud;

import com.dornetor.mod.client.faille.FailleObjectiveHud;
import com.dornetor.mod.client.intro.IntroQuestHud;
import com.dornetor.mod.client.kit.Kit;
import com.dornetor.mod.client.map.MinimapHud;
import com.dornetor.mod.client.screen.widget.WynxusStyle;
import com.dornetor.mod.client.story.QuestJournalState;
import com.dornetor.mod.client.story.RouteState;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.RenderGuiEvent;

/**
 * Overlay global de suivi de quêtes (HUD gameplay, persistant). Panneau : en-tête « Quête
 * suivie(s) », séparateur, puis une entrée par quête suivie (case coche, nom, objectif en cours
 * ou « Objectifs remplis », ligne de guidage). Plusieurs quêtes simultanées = plusieurs entrées.
 */
public final class QuestTrackerOverlay {

    private QuestTrackerOverlay() {}

    private static final float  SCALE   = 0.75f;
    private static final int    RIGHT   = 8;
    private static final int    PANEL_W = 176;
    private static final int COL_HEAD  = 0xFFF0C070;
    private static final int COL_TITLE = 0xFFE2B062;
    private static final int COL_OBJ   = 0xFFC9C2B6;
    private static final int COL_DONE  = 0xFF7BD88F;
    private static final int COL_ACCENT = 0xFFFFAF05; // ligne de guidage
    private static final float OBJ_SCALE = 0.85f;

    /**
     * Heights mirror the draw loop: 10 per title line, 9 per objective line, 9 for a guidance
     * line, then a 5-pixel gap. For example, a two-line title, one objective and a GPS line give
     * 20 + 9 + 9 + 5 = 43.
     */
    private record Entry(boolean done, List<FormattedCharSequence> title,
            List<FormattedCharSequence> lines, int lineColor, String gps) {
        int height() {
            return title.size() * 10 + lines.size() * 9 + (gps == null ? 0 : 9) + 5;
        }
    }

    public static void render(RenderGuiEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        // Nothing is drawn without a player, with the GUI hidden, or while any screen is open.
        if (mc.player == null || mc.options.hideGui || mc.screen != null) return;
        // Un objectif de Faille actif remplace le suivi de quêtes.
        if (FailleObjectiveHud.active()) {
            FailleObjectiveHud.render(event.getGuiGraphics());
            return;
        }
        // La quête de l'intro REMPLACE les suivies.
        List<QuestJournalState.Quest> pinned = QuestJournalState.pinned();
        boolean introVisible = IntroQuestHud.active();
        // With the intro shown, pinned quests are dropped, so the early return below fires only
        // when there is neither an intro nor a pinned quest.
        if (introVisible) pinned = List.of();
        if (pinned.isEmpty() && !introVisible) return;
        // The tracked quest is matched by reference in the loop below, and only that entry can
        // receive a guidance line.
        QuestJournalState.Quest trackedQuest = QuestJournalState.tracked();

        GuiGraphics g = event.getGuiGraphics();
        Font font = mc.font;
        // This width leaves room for the 22-pixel checkbox column on the left and padding on the
        // right: 176 - 30 = 146.
        int textW = PANEL_W - 30;

        List<Entry> entries = new ArrayList<>();
        if (introVisible) entries.add(introEntry(font, textW));
        for (QuestJournalState.Quest q : pinned) entries.add(entry(mc, font, q, q == trackedQuest, textW));

        // Repère VIRTUEL (échelle 0.75) : la largeur du panneau suit le contenu le plus large.
        Component head = WynxusStyle.wyn(entries.size() > 1 ? "Quêtes suivies" : "Quête suivie");
        // The header is drawn at x0 + 9, while content starts at x0 + 22, so the header's width
        // minus 13 is what it needs from the content column.
        int content = font.width(head) - 13;
        for (Entry e : entries) {
            for (FormattedCharSequence l : e.title()) content = Math.max(content, font.width(l));
            // Objective and guidance lines are drawn at 0.85 scale, so their measured width is
            // scaled too; a 120-pixel line counts as 102.
            for (FormattedCharSequence l : e.lines()) content = Math.max(content, Math.round(font.width(l) * OBJ_SCALE));
            if (e.gps() != null) content = Math.max(content, Math.round(font.width(e.gps()) * OBJ_SCALE));
        }

        g.pose().pushPose();
        g.pose().scale(SCALE, SCALE, 1f);
        // This is the screen's right edge in virtual units, rounded up so the panel reaches the
        // real edge; a gui width of 427 gives ceil(569.33) = 570.
        int screenRight = (int) Math.ceil(g.guiWidth() / SCALE);
        // Sous la minimap, sans chevauchement (on convertit le bas de minimap réel vers le
        // repère virtuel).
        int top = Math.round((MinimapHud.bottom(g.guiWidth(), g.guiHeight()) + 9) / SCALE);
        // x1 sits 3 past the edge so the panel's right side falls off-screen; panel draws no right
        // border for this reason.
        int x1 = screenRight + 3;
        // The panel width is the 22-pixel left column, plus the widest content, plus 5 pixels of
        // padding.
        int x0 = screenRight - (22 + content + 5);
        // The 22 pixels cover the header and its separator, and the final +1 leaves room for the
        // bottom border.
        int panelH = 22;
        for (Entry e : entries) panelH += e.height();
        panelH += 1;
        panel(g, x0, top, x1, top + panelH);

        g.drawString(font, head, x0 + 9, top + 6, COL_HEAD, true);
        fadeLine(g, x0 + 8, top + 17, x1 - 4, 0xE2B062);
        int y = top + 22;
        boolean first = true;
        for (Entry e : entries) {
            // Separators between quests fall in the 5-pixel gap left by the previous entry.
            if (!first) fadeLine(g, x0 + 8, y - 3, x1 - 4, 0x8A6A44); // séparation entre quêtes
            first = false;
            // Case à cocher (Kit), cochée si remplie.
            Kit.image(g, e.done() ? Kit.HUD_CHECKED : Kit.HUD_CHECK, x0 + 8, y, 9, 9);
            int tx = x0 + 22;
            for (FormattedCharSequence l : e.title()) {
                g.drawString(font, l, tx, y + 1, COL_TITLE, true);
                y += 10;
            }
            // Objectifs/étapes réduits un cran (0,85), alignés à gauche.
            for (FormattedCharSequence l : e.lines()) {
                g.pose().pushPose();
                // Translating before scaling keeps each line's origin at tx while only the glyphs
                // shrink.
                g.pose().translate(tx, y + 1, 0f);
                g.pose().scale(OBJ_SCALE, OBJ_SCALE, 1f);
                g.drawString(font, l, 0, 0, e.lineColor(), true);
                g.pose().popPose();
                y += 9;
            }
            if (e.gps() != null) {
                g.pose().pushPose();
                g.pose().translate(tx, y + 1, 0f);
                g.pose().scale(OBJ_SCALE, OBJ_SCALE, 1f);
                g.drawString(font, e.gps(), 0, 0, COL_ACCENT, true);
                g.pose().popPose();
                y += 9;
            }
            // This gap matches the trailing 5 in Entry.height.
            y += 5;
        }
        g.pose().popPose();
    }

    /** Entrée de la quête de l'intro. */
    private static Entry introEntry(Font font, int textW) {
        // Titles wrap to textW and are cut to at most two lines.
        List<FormattedCharSequence> title = font.split(Component.literal(
                IntroQuestHud.title()), textW);
        if (title.size() > 2) title = title.subList(0, 2);
        List<FormattedCharSequence> lines = new ArrayList<>();
        for (IntroQuestHud.Line l
                : IntroQuestHud.lines()) {
            // The alpha byte is stripped because the style colour carries RGB only. This per-line
            // style colour overrides the entry's lineColor when the line is drawn.
            int c = (l.done() ? COL_DONE : COL_OBJ) & 0xFFFFFF;
            // Wrapping at textW / 0.85 (about 172) makes the lines fill textW once they are drawn
            // at 0.85 scale.
            lines.addAll(font.split(Component.literal((l.done() ? "✔ " : "› ") + l.text())
                    .withStyle(s -> s.withColor(c)), Math.round(textW / OBJ_SCALE)));
        }
        // The intro entry is never checked and never gets a guidance line.
        return new Entry(false, title, lines, COL_OBJ, null);
    }

    /** Construit l'entrée d'une quête : objectif courant (ou « Objectifs remplis »), GPS si besoin. */
    private static Entry entry(Minecraft mc, Font font, QuestJournalState.Quest q,
            boolean isTracked, int textW) {
        List<FormattedCharSequence> title = font.split(Component.literal(q.name()), textW);
        if (title.size() > 2) title = title.subList(0, 2);

        QuestJournalState.Objective cur = null;
        // allDone starts true only when objectives exist, so an empty list sets neither cur nor
        // allDone and falls through to the stage title.
        boolean allDone = !q.objectives().isEmpty();
        String elsewhere = null;          // serveur du premier objectif restant qui en indique un
        for (QuestJournalState.Objective o : q.objectives()) {
            // cur is the first unfinished objective in list order.
            if (!o.done()) { allDone = false; if (cur == null) cur = o; }
            // elsewhere is the first unfinished objective that names a non-blank server, which
            // need not be cur.
            if (!o.done() && o.server() != null && !o.server().isBlank() && elsewhere == null)
                elsewhere = o.server();
        }
        // Tout rempli : « Objectifs remplis » remplace le détail de l'objectif.
        String text;
        int color = COL_OBJ;
        if (cur != null) {
            // A counter is added only when max > 1, and cur is clamped to max; 7 done out of 5
            // shows "(5 / 5)".
            text = cur.label() + (cur.max() > 1 ? " (" + Math.min(cur.cur(), cur.max())
                    + " / " + cur.max() + ")" : "");
        } else if (allDone) {
            text = "Objectifs remplis";
            color = COL_DONE;
        } else {
            text = q.stage().title(); // quête sans objectifs exploitables
        }
        // A null or blank text gives the entry no objective lines; otherwise lines are capped at
        // two.
        List<FormattedCharSequence> lines = text == null || text.isBlank() ? List.of()
                : font.split(Component.literal(text), Math.round(textW / OBJ_SCALE));
        if (lines.size() > 2) lines = lines.subList(0, 2);

        // Guidage : GPS précis si la route est celle de CETTE quête, sinon le serveur du
        // premier objectif restant qui en indique un.
        String gps = null;
        // Precise guidance applies only when this quest is tracked and the active route belongs to
        // it by id.
        if (isTracked && RouteState.active()
                && q.id().equals(RouteState.questId())) {
            Vec3 t = RouteState.target();
            double dx = t.x - mc.player.getX(), dz = t.z - mc.player.getZ();
            // The distance is the full 3D distance, rounded to whole metres.
            int dist = (int) Math.round(Math.sqrt(dx * dx + dz * dz
                    + Math.pow(t.y - mc.player.getY(), 2)));
            // atan2(-dx, dz) gives the target's bearing in the same yaw convention as the player,
            // so subtracting the player's yaw yields the angle relative to the view. Java's %
            // keeps the sign, hence the correction below.
            double rel = (Math.toDegrees(Math.atan2(-dx, dz)) - mc.player.getYRot()) % 360;
            if (rel < 0) rel += 360;
            // Each arrow covers a 45-degree octant: rel 100 rounds to index 2 (→), and rel 350
            // rounds to 8, which wraps to 0 (↑).
            String arrow = ARROWS[(int) Math.round(rel / 45.0) % 8];
            // The guidance string is cut to the same wrap width as the objectives, so it stays on
            // one scaled line.
            gps = font.plainSubstrByWidth(arrow + "  " + dist + " m"
                    + (RouteState.label().isBlank() ? ""
                        : "  ·  " + RouteState.label()),
                    Math.round(textW / OBJ_SCALE));
        } else if (isTracked && elsewhere != null) {
            // Without a route, the tracked quest instead points to the server of its first
            // remaining objective.
            gps = "Rejoins " + cap(elsewhere);
        }
        return new Entry(allDone, title, lines, color, gps);
    }

    /** Flèches par octant, index = arrondi(relatif / 45°) : 0=devant (haut d'écran). */
    private static final String[] ARROWS = {"↑", "↗", "→", "↘", "↓", "↙", "←", "↖"};

    /**
     * Fills the dark background, then the top, bottom and left borders; the right border is left
     * off because x1 lies past the screen edge.
     */
    private static void panel(GuiGraphics g, int x0, int y0, int x1, int y1) {
        int edge = 0x66B07A42;
        g.fill(x0, y0, x1, y1, 0xB00C0D10);
        g.fill(x0, y0, x1, y0 + 1, edge);
        g.fill(x0, y1 - 1, x1, y1, edge);
        g.fill(x0, y0 + 1, x0 + 1, y1 - 1, edge);
    }

    /**
     * Draws the line in 16 segments whose alpha falls from 192 down to 12, so it fades toward x1.
     * Integer division makes the segments tile exactly, with no gaps.
     */
    private static void fadeLine(GuiGraphics g, int x0, int y, int x1, int rgb) {
        final int n = 16;
        for (int i = 0; i < n; i++) {
            int a = Math.round(192 * (1f - i / (float) n));
            int sx = x0 + (x1 - x0) * i / n;
            int ex = x0 + (x1 - x0) * (i + 1) / n;
            g.fill(sx, y, ex, y + 1, (a << 24) | (rgb & 0xFFFFFF));
        }
    }

    private static String cap(String s) {
        // An empty string is returned unchanged; otherwise only the first character is
        // upper-cased.
        return s.isEmpty() ? s : Character.toUpperCase(s.charAt(0)) + s.substring(1);
    }
}
