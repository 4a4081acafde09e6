/*
 * Client-side story dialogue screen that the server drives with JSON messages: show() feeds each
 * dialogue node to load(), which parses it into fields and moves the previous line and the
 * player's reply into a scrolling history. Every frame render() switches to scaled virtual
 * coordinates through inVirtual(), recomputes geometry with layout(), then draws the box and
 * portrait, the typed text, the choice column, floating item offers and an optional quest card.
 * Mouse and key handlers map input into the same virtual space, then either pick a choice or
 * continue, sending route plus ".choose" through StoryClient. One static instance is reused while
 * it stays on screen, so later nodes update it in place, and removed() sends route plus ".close"
 * unless the server closed it.
 */
package com.dornetor.mod.client.story;

import com.dornetor.mod.client.FoxSounds;
import com.dornetor.mod.client.kit.Kit;
import com.dornetor.mod.client.npc.NpcGeoRenderer;
import com.dornetor.mod.client.npc.NpcSkins;
import com.dornetor.mod.client.screen.widget.KeyHint;
import com.dornetor.mod.client.screen.widget.WynxusStyle;
import com.dornetor.mod.entity.npc.FoxNpcEntity;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.systems.RenderSystem;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.PlayerFaceRenderer;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Ecran de dialogue :
 *  - boite du bas : plaque sombre + portrait (cadre du kit + visage ou modele du locuteur)
 *    + nom + texte tape avec historique defilant ;
 *  - sans choix : "Continuer" (ESPACE) ; avec choix : colonne de boutons numerotes a droite,
 *    offres d'items posees au-dessus, carte de quete en haut a droite.
 * Le joueur se tourne doucement vers le PNJ pendant le dialogue.
 */
public class StoryDialogueScreen extends Screen {

    // ===== palette du kit =====
    private static final int COL_GOLD = -671878;
    private static final int COL_GOLD_BRIGHT = -9846;
    private static final int COL_CREAM = -792881;
    private static final int COL_DIM = -6248264;
    private static final int COL_LOCKED = -10722448;
    private static final int COL_LOCKED_TEXT = -8024936;
    private static final int COL_ACCEPT = -8660849;
    private static final int COL_MAIN = -429290;
    private static final int COL_TITLE = -3561877;

    /**
     * One choice of the current node; index is the server's own id sent back on choose, not the
     * row position. offer() is true when item is non-blank, which moves the choice out of the
     * button column and into renderOffers; input marks a free-text answer row.
     */
    private record Choice(int index, String text, String style, boolean locked, String hint,
                          boolean input, String placeholder, String item, int price, String sub,
                          int color, String label) {
        boolean offer() {
            return !item.isBlank();
        }
    }

    /**
     * Quest reward entry; load defaults amount to 1, and a blank item lets rewardIcon pick an icon
     * from the label.
     */
    private record Reward(String label, String item, int amount) {}

    /**
     * One entry of the scrolling history; player selects the colour of the speaker name in
     * renderText.
     */
    private record Line(String speaker, String text, boolean player) {}

    /**
     * Parsed quest card; mode and category choose the chip text and colour in renderQuestCard.
     */
    private record QuestCard(String name, String category, int level, String summary, String mode,
                             List<String> objectives, List<Reward> rewards) {}

    /**
     * Portrait frame piece; CASE_LIT replaces it while the speaker is still typing after the
     * intro.
     */
    private static final Kit.Piece CASE = new Kit.Piece("v5/case", 105, 105, 0, 0, 0, 0);
    private static final Kit.Piece CASE_LIT = new Kit.Piece("v5/case_survol", 106, 105, 0, 0, 0, 0);
    /**
     * MARGIN is both the gap under the box and the left inset of the portrait and the key hints.
     */
    private static final int MARGIN = 12;
    private static final int GAP = 10;
    private static final int LINE_H = 11;
    private static final int ROW_GAP = 4;
    /**
     * ROW_H is a one-line choice button, ROW_H2 a two-line one; choiceHeight picks between them.
     */
    private static final int ROW_H = 20;
    private static final int ROW_H2 = 30;
    /**
     * Preferred width of the text area, used to size the box before it is clamped to the screen.
     */
    private static final int TEXT_MAX = 430;
    /**
     * Fixed vertical space of the box besides its text lines; boxHeight adds LINE_H per line to
     * it.
     */
    private static final int BOX_CHROME = 50;
    private static final int LINES_MIN = 4;
    private static final int LINES_MAX = 9;
    private static final float PLATE_K = 0.32f;
    private static final int PLATE_FILL = -15592681; // remplissage sombre derriere le portrait
    private static final float ITEM_Z = 120f; // profondeur des items d'offre
    private static final float FRONT_Z = 200f; // touches et cadenas par-dessus les items

    /** Entite du PNJ que le joueur regarde pendant le dialogue. */
    private int npcEntity = -1;

    /** Nom du PNJ source du dialogue. */
    private String npcName = "";
    /** Entite qui parle quand ce n'est pas le PNJ source. */
    private int speakerEntityId = -1;
    /**
     * Prefix of every network message, giving for example "dialogue.choose" and "dialogue.close".
     */
    private String route = "dialogue";

    private String speaker = "";
    private String speakerTitle = "";
    private boolean speakerIsPlayer;
    /**
     * Thought lines are drawn in italics and replace the speaker title with "(pense)".
     */
    private boolean thought;
    private String text = "";
    private final List<Choice> choices = new ArrayList<>();
    /**
     * True only when the node has no choices; it enables the Continuer hint and lets click, space,
     * enter or E send a continue.
     */
    private boolean canContinue;
    /**
     * Null when the node carries no quest object; the card is then neither drawn nor scrollable.
     */
    private QuestCard quest;

    /**
     * Number of revealed characters, kept fractional so tick can add 2.6 per tick; render shows
     * its integer part.
     */
    private float typed;
    /**
     * Start of the current node, used as the phase of the pulsing Continuer hint.
     */
    private long nodeShownAt;
    /**
     * Time typing finished, 0 until renderScaled first sees typingDone; the choice fade-in counts
     * from it.
     */
    private long doneAt;
    /**
     * Set once on the first init only, so a resize does not replay the intro sound or hide the HUD
     * again.
     */
    private long openedAt;
    /**
     * Row under the mouse as found by the last rendered frame, -1 for none; mouseClicked uses it,
     * so a click acts on what was drawn.
     */
    private int hovered = -1;
    private boolean prevHideGui;
    /**
     * Stops removed() from sending a close after the server already closed the dialogue, and stops
     * it from sending twice.
     */
    private boolean closingSent;
    private final List<Line> history = new ArrayList<>();
    /**
     * Text of the player's last pick or answer, moved into history when the next node arrives.
     */
    private String pendingChoice;
    /**
     * textMaxScroll is recomputed by renderText each frame; textScrollUp is clamped against it
     * there and in mouseScrolled.
     */
    private int textScrollUp; // lignes remontees dans l'historique
    private int textMaxScroll;

    /**
     * Card scroll is in pixels; cardX1..cardY2 are the card bounds in virtual coordinates, saved
     * for the hit test in mouseScrolled.
     */
    private int cardScroll;
    private int cardMaxScroll;
    private int cardX1;
    private int cardY1;
    private int cardX2;
    private int cardY2;

    private EditBox answerBox;
    /**
     * Row of the first unlocked input choice, -1 when there is none; only that row gets an answer
     * box.
     */
    private int inputRow = -1;

    // --- geometrie (recalculee par layout()) ---
    private int boxX0;
    private int boxY0;
    private int boxX1;
    private int boxY1;
    private int portraitX;
    private int portraitY;
    private int portraitS;
    private int textX;
    private int textW;
    private int nameY;
    private int textY0;
    private int textY1;
    private int colX;
    private int colW;
    private int uiTop;
    /**
     * Indexed by choice row over all choices; layout fills only the column rows, so offer rows are
     * never read from them.
     */
    private int[] rowY = new int[0];
    private int[] rowH = new int[0];

    /**
     * Cached portrait entity id, Integer.MIN_VALUE while unresolved; portraitTry is the time of
     * the last lookup.
     */
    private int portraitId = Integer.MIN_VALUE;
    private long portraitTry;

    /**
     * The single live dialogue screen, cleared by removed() and closeFromServer().
     */
    private static StoryDialogueScreen current;

    private StoryDialogueScreen() {
        super(Component.literal("Dialogue"));
    }

    // ==== entree depuis le reseau ====
    public static void show(JsonObject o) {
        // If the current screen is still displayed the node loads into it and history carries on;
        // otherwise a fresh screen starts with empty history.
        Minecraft mc = Minecraft.getInstance();
        if (current != null && mc.screen == current) {
            current.load(o);
        } else {
            // load runs before setScreen, so minecraft is still null there and the answer box is
            // only built later by init.
            current = new StoryDialogueScreen();
            current.load(o);
            mc.setScreen(current);
        }
    }

    /**
     * closingSent is set before onClose so removed() does not echo a close back to the server;
     * current is cleared even when the screen is no longer shown.
     */
    public static void closeFromServer() {
        Minecraft mc = Minecraft.getInstance();
        if (current != null && mc.screen == current) {
            current.closingSent = true;
            current.onClose();
        }
        current = null;
    }

    private void load(JsonObject o) {
        // historique : la ligne precedente et la reponse du joueur
        if (!text.isBlank()) {
            history.add(new Line(speaker, text, speakerIsPlayer));
        }
        if (pendingChoice != null) {
            history.add(new Line(minecraft != null && minecraft.player != null
                    ? minecraft.player.getName().getString() : "Toi", pendingChoice, true));
            pendingChoice = null;
        }
        // History keeps at most 40 entries, dropping the oldest first.
        while (history.size() > 40) {
            history.remove(0);
        }
        // A new node always starts scrolled to the bottom of the text and the top of the quest
        // card.
        textScrollUp = 0;
        cardScroll = 0;
        // A missing npc object becomes an empty one, so the entity falls back to -1 and the name
        // to "".
        JsonObject npc = o.has("npc") && o.get("npc").isJsonObject() ? o.getAsJsonObject("npc") : new JsonObject();
        npcEntity = npc.has("entity") ? npc.get("entity").getAsInt() : -1;
        npcName = str(npc, "name");
        speakerEntityId = o.has("speakerEntity") ? o.get("speakerEntity").getAsInt() : -1;
        // The speaker may change between nodes, so the portrait cache is reset and the next frame
        // resolves at once.
        portraitId = Integer.MIN_VALUE;
        portraitTry = 0;
        route = o.has("route") ? o.get("route").getAsString() : "dialogue";
        speaker = str(o, "speaker");
        speakerTitle = str(o, "speakerTitle");
        speakerIsPlayer = o.has("speakerIsPlayer") && o.get("speakerIsPlayer").getAsBoolean();
        text = str(o, "text");
        thought = o.has("thought") && o.get("thought").getAsBoolean();
        choices.clear();
        if (o.has("choices") && o.get("choices").isJsonArray()) {
            for (var e : o.getAsJsonArray("choices")) {
                var c = e.getAsJsonObject();
                // Strings go through str, so absent fields become "" rather than null, and color
                // defaults to 0xF3E6CF without alpha; renderOffers adds full alpha when drawing
                // it.
                choices.add(new Choice(c.get("i").getAsInt(), str(c, "text"), str(c, "style"),
                        c.has("locked") && c.get("locked").getAsBoolean(), str(c, "hint"),
                        c.has("input") && c.get("input").getAsBoolean(), str(c, "placeholder"),
                        str(c, "item"), c.has("price") ? c.get("price").getAsInt() : 0, str(c, "sub"),
                        c.has("color") ? c.get("color").getAsInt() : 0xF3E6CF, str(c, "label")));
            }
        }
        // inputRow must be known before setupInput, which places the answer box on that row.
        inputRow = -1;
        for (int r = 0; r < choices.size(); r++) {
            if (choices.get(r).input() && !choices.get(r).locked()) {
                inputRow = r;
                break;
            }
        }
        // Any choice, offer or column row, disables plain continuing; the player must pick.
        canContinue = choices.isEmpty();
        // minecraft is null before the screen is first opened; init then calls setupInput itself.
        if (minecraft != null) {
            setupInput();
        }
        quest = null;
        if (o.has("quest") && o.get("quest").isJsonObject()) {
            var q = o.getAsJsonObject("quest");
            List<String> objs = new ArrayList<>();
            for (var e : arr(q, "objectives")) {
                objs.add(e.getAsString());
            }
            List<Reward> rewards = new ArrayList<>();
            for (var e : arr(q, "rewards")) {
                var r = e.getAsJsonObject();
                rewards.add(new Reward(str(r, "label"), str(r, "item"),
                        r.has("amount") ? r.get("amount").getAsInt() : 1));
            }
            quest = new QuestCard(str(q, "name"), str(q, "category"),
                    q.has("level") ? q.get("level").getAsInt() : 0, str(q, "summary"),
                    str(q, "mode"), objs, rewards);
        }
        // Typing restarts, and clearing doneAt makes the choices fade in again for every node.
        typed = 0;
        nodeShownAt = System.currentTimeMillis();
        doneAt = 0; // l'apparition des choix se rejoue a chaque noeud
        hovered = -1;
    }

    private void setupInput() {
        // The answer box is built in virtual coordinates so its position matches the scaled
        // rendering.
        inVirtual(this::setupInputScaled);
    }

    private void setupInputScaled() {
        // The old box is always removed first, so at most one answer widget exists across nodes.
        if (answerBox != null) {
            removeWidget(answerBox);
            answerBox = null;
        }
        if (inputRow < 0) {
            return;
        }
        // Fresh geometry is needed here because rowY and rowH may still be sized for the previous
        // node.
        layout(); // geometrie fraiche apres load()
        int x = rowTextX(colX);
        // Centres the 8-pixel text line vertically in the row.
        int y = rowY[inputRow] + (rowH[inputRow] - 8) / 2;
        // The box reaches to 10 pixels before the column's right edge, but never narrower than 30.
        answerBox = new EditBox(font, x, y, Math.max(30, colX + colW - 10 - x), 10, Component.literal("Réponse"));
        answerBox.setBordered(false);
        answerBox.setTextColor(COL_CREAM);
        answerBox.setMaxLength(160);
        String ph = choices.get(inputRow).placeholder();
        answerBox.setHint(Component.literal(ph.isBlank() ? "Écris ta réponse…" : ph)
                .withStyle(ChatFormatting.DARK_GRAY));
        // Hidden until typing ends; renderScaled turns it visible, and keyPressed only routes keys
        // to it while visible.
        answerBox.visible = false;
        addRenderableWidget(answerBox);
        // Focus lets keyPressed send typing to the box and lets renderChoices show the
        // placeholder.
        setFocused(answerBox);
        answerBox.setFocused(true);
    }

    private void submitInput() {
        if (answerBox == null || inputRow < 0) {
            return;
        }
        // The answer is trimmed; an empty or all-space answer sends nothing and leaves the screen
        // as it is.
        String answer = answerBox.getValue().trim();
        if (answer.isEmpty()) {
            return; // pas de reponse vide
        }
        // The screen stays open with the answer kept in pendingChoice until the server replies
        // with a node or a close.
        pendingChoice = answer;
        FoxSounds.play("ui.dialogue_choice");
        var o = new JsonObject();
        o.addProperty("i", choices.get(inputRow).index());
        o.addProperty("answer", answer);
        StoryClient.send(route + ".choose", o);
    }

    @Override
    protected void init() {
        // init runs on the first open and on every resize, so the answer box is rebuilt with the
        // new geometry each time.
        setupInput();
        if (openedAt == 0) {
            openedAt = System.currentTimeMillis();
            FoxSounds.play("ui.dialogue_open");
            prevHideGui = minecraft.options.hideGui; // HUD masque pendant le dialogue
            minecraft.options.hideGui = true;
        }
    }

    @Override
    public void removed() {
        // Restores the HUD state saved by the first init, then tells the server the dialogue
        // closed unless that was already done.
        minecraft.options.hideGui = prevHideGui;
        if (!closingSent) {
            closingSent = true;
            StoryClient.send(route + ".close");
        }
        // Cleared only if this is still the live instance, so a newer screen is not lost.
        if (current == this) {
            current = null;
        }
    }

    @Override
    public boolean isPauseScreen() {
        // The world keeps running behind the dialogue; renderBackground likewise leaves it
        // visible.
        return false;
    }

    @Override
    public void renderBackground(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // volontairement vide : le monde reste visible derriere
    }

    @Override
    public void tick() {
        // A typing tick sounds each time the count crosses a multiple of 7 characters, but not on
        // the step that finishes the text; for example going from 6.5 to 9.1 moves from bucket 0
        // to 1 and plays it.
        boolean wasDone = typingDone();
        int before = (int) (typed / 7f);
        // At 20 ticks per second, 2.6 characters per tick gives 52 characters per second.
        typed += 2.6f; // ~52 car/s
        if (!wasDone && (int) (typed / 7f) != before && !typingDone()) {
            minecraft.getSoundManager().play(SimpleSoundInstance
                    .forUI(SoundEvents.NOTE_BLOCK_HAT.value(), 1.9f, 0.05f)); // tic de frappe
        }
    }

    private boolean typingDone() {
        // Empty text counts as fully typed at once, so choices appear immediately.
        return typed >= text.length();
    }

    // ===== mise a l'echelle : rendu en coordonnees VIRTUELLES (plus grandes que l'ecran reel = l'interface retrecit) =====
    private float uiScale = 1f;

    private static final int CARD_REWARD_CELL = 52; // largeur d'une case de recompense (icone + legende)

    /**
     * Echelle d'interface : l'ensemble boite + portrait + colonne de choix doit tenir dans la moitie basse de
     * l'ecran et dans sa largeur. Bornee entre 0.5 et 1.0 (jamais agrandie).
     */
    private float computeScale(int realW, int realH) {
        // Fits box, raised portrait and choice column into half the screen height and the width;
        // for a 480-high screen with 3 rows the box is 138, the portrait 69 sticks out by 19, need
        // is max(157, 72) + 12 = 169, and 240 / 169 clamps to 1.0.
        int rows = listRows().size();
        int boxH = boxHeight(realH);
        int colH = rows * 24;
        int need = Math.max(boxH + Math.round(portraitSize(boxH) * 0.28f), colH) + MARGIN;
        float sh = (realH * 0.5f) / need;
        // 324 pixels are needed for the box alone and 160 more when there is a choice column; with
        // no rows only the box counts.
        int needW = 324 + (rows > 0 ? 160 : 0);
        float sw = realW / (float) needW;
        return Mth.clamp(Math.min(sh, sw), 0.5f, 1.0f);
    }

    /**
     * Temporarily replaces width and height with the virtual size so layout and widgets work in
     * scaled units; for example 854x480 at scale 0.8 becomes 1068x600, and finally restores the
     * real size even if the task throws.
     */
    private void inVirtual(Runnable r) {
        int realW = this.width;
        int realH = this.height;
        this.uiScale = computeScale(realW, realH);
        this.width = Math.round(realW / this.uiScale);
        this.height = Math.round(realH / this.uiScale);
        try {
            r.run();
        } finally {
            this.width = realW;
            this.height = realH;
        }
    }

    // taille du portrait : moitie de la hauteur de boite, bornee
    private static int portraitSize(int boxH) {
        // Half the box height clamped to 48..76; a 138-pixel box gives 69, a 94-pixel box gives 47
        // raised to 48.
        return Mth.clamp(Math.round(boxH * 0.5f), 48, 76);
    }

    // hauteur de boite : ~30% de l'ecran, entre 4 et 9 lignes de texte
    private static int boxHeight(int screenH) {
        // A 480-high screen gives (144 - 50) / 11 = 8.5, floored to 8 lines and a 138-pixel box;
        // the clamp keeps the box between 94 and 149 pixels.
        int lines = Mth.clamp((int) Math.floor((screenH * 0.3f - BOX_CHROME) / (float) LINE_H), LINES_MIN, LINES_MAX);
        return BOX_CHROME + lines * LINE_H;
    }

    // ===== layout : tout s'ancre en bas ; boite et colonne de choix forment un groupe centre =====
    private void layout() {
        // Arrays are reallocated only when the choice count changes.
        int n = choices.size();
        if (rowY.length != n) {
            rowY = new int[n];
            rowH = new int[n];
        }
        List<Integer> rows = listRows();
        // With no column rows colW is 0, which lets the box take the whole width and skips the
        // column gap below.
        colW = rows.isEmpty() ? 0 : Mth.clamp(Math.round(width * 0.28f), 150, 230);
        int colH = 0;
        for (int r : rows) {
            rowH[r] = choiceHeight(r);
            // The +4 is the row gap; the last row's trailing gap is removed afterwards.
            colH += rowH[r] + 4;
        }
        if (colH > 0) {
            colH -= 4;
        }

        int boxH = boxHeight(height);
        portraitS = portraitSize(boxH);
        // Preferred width is portrait plus padding plus TEXT_MAX, then capped to the screen minus
        // 24 and minus the column and its gap, but never below 200.
        int boxW = 10 + portraitS + 12 + TEXT_MAX + 14;
        boxW = Math.max(200, Math.min(boxW, width - 24 - (colW > 0 ? colW + 10 : 0)));
        // avec choix : colonne a droite — boite + gap + cartes forment le groupe centre
        int groupW = boxW + (colW > 0 ? 10 + colW : 0);
        // The box and the column are centred together as one group; the box is on the left.
        boxX0 = (width - groupW) / 2;
        boxX1 = boxX0 + boxW;
        boxY1 = height - MARGIN;
        boxY0 = boxY1 - boxH;

        colX = boxX1 + GAP;
        // The column is bottom-aligned with the box, so a tall column can rise above the box top.
        int y = boxY1 - colH; // cartes alignees au bord inferieur du cadre
        for (int r : rows) {
            rowY[r] = y;
            y += rowH[r] + ROW_GAP;
        }

        // portrait depasse au-dessus du cadre
        portraitX = boxX0 + MARGIN - 2;
        // The portrait rises 28% of its size above the box top, the same share computeScale
        // reserves.
        portraitY = boxY0 - Math.round(portraitS * 0.28f);
        textX = portraitX + portraitS + 12;
        textW = boxX1 - 14 - textX;
        nameY = boxY0 + 9;
        textY0 = nameY + 21;
        // The bottom 12 pixels are left free for the Continuer key hint.
        textY1 = boxY1 - 8 - 12;

        // le bord haut du fondu suit l'element le plus haut
        uiTop = Math.min(portraitY, colH > 0 ? boxY1 - colH : boxY0);
    }

    // le champ de reponse tient sur une ligne ; un choix textuel sur une ou deux
    private int choiceHeight(int row) {
        // The answer row is always one line high; other rows take two lines only when their text
        // wraps.
        if (row == inputRow) {
            return 20;
        }
        return choiceLines(choices.get(row)).size() > 1 ? ROW_H2 : ROW_H;
    }

    // le texte commence a droite de la touche + de l'icone de style ; le champ texte s'aligne dessus
    private int rowTextX(int x) {
        // Key inset, key width, a 6-pixel gap and 11 pixels for the style icon; renderChoices
        // places the key and icon with the same offsets so text lines up.
        return x + MARGIN - 4 + KeyHint.keyWidth(font, "1") + 6 + 11;
    }

    /** Texte de choix sur 1 ou 2 lignes ; la 2e ligne est tronquee en « … » si elle deborde. */
    private List<String> choiceLines(Choice c) {
        // Room for the text is the column width minus the text offset and a 10-pixel right pad,
        // but at least 40.
        int avail = Math.max(40, colW - rowTextX(0) - 10);
        String t = c.text();
        List<String> out = new ArrayList<>();
        if (font.width(t) <= avail) {
            out.add(t);
            return out;
        }
        String a = font.plainSubstrByWidth(t, avail);
        // Breaks at the last space only if it lies past the first third of the cut; otherwise it
        // cuts mid-word so the first line is not left too short.
        int sp = a.lastIndexOf(' ');
        if (sp > a.length() / 3) {
            a = a.substring(0, sp);
        }
        out.add(a);
        // The rest starts right after the first line, and trim drops the space at the break.
        String rest = t.substring(a.length()).trim();
        if (font.width(rest) > avail) {
            // A second line that is still too long is cut leaving room for the ellipsis, then the
            // ellipsis is appended.
            rest = font.plainSubstrByWidth(rest, avail - font.width("…")).trim() + "…";
        }
        out.add(rest);
        return out;
    }

    // ===== rendu =====

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // Everything is drawn scaled by uiScale, with the mouse mapped into virtual coordinates to
        // match; the pose push and pop keep the scale from leaking.
        g.pose().pushPose();
        inVirtual(() -> {
            g.pose().scale(uiScale, uiScale, 1f); // tout se dessine en coordonnees virtuelles
            renderScaled(g, Math.round(mouseX / uiScale), Math.round(mouseY / uiScale), partialTick);
        });
        g.pose().popPose();
    }

    private void renderScaled(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // The player's turn runs per frame for a smooth motion, and layout runs per frame so
        // geometry follows node and screen changes.
        faceNpc();
        layout();
        Font font = this.font;
        // Tooltip and hover are rebuilt every frame by the choice and offer passes.
        tip = null;
        hovered = -1;
        long now = System.currentTimeMillis();
        // Intro goes from 0 to 1 over 350 ms and ease is its quadratic ease-out; at 175 ms intro
        // is 0.5 and ease 0.75.
        float intro = Mth.clamp((now - openedAt) / 350f, 0f, 1f);
        float ease = 1f - (1f - intro) * (1f - intro); // ease-out

        // The first frame after typing completes records the time that starts the choice fade.
        if (typingDone() && doneAt == 0) {
            doneAt = now;
        }

        // bandeau sombre en haut + fondu en bas, tous deux animes a l'ouverture
        int topH = Math.round(height * 0.085f * ease);
        g.fillGradient(0, 0, width, topH, 0xF0000000, 0xC0000000);
        // The bottom fade starts 34 pixels above uiTop and its alpha grows up to 0xD0 with ease;
        // flush draws it before the plate.
        g.fillGradient(0, Math.max(0, uiTop - 34), width, height, 0x00000000, Math.round(0xD0 * ease) << 24);
        g.flush();

        // boite : glisse depuis le bas a l'ouverture
        int slide = Math.round((1f - ease) * (height - uiTop + 8));
        g.pose().pushPose();
        g.pose().translate(0, slide, 0);
        // The portrait frame is lit only once the intro is over and while text is still typing.
        drawBox(g, font, intro >= 1f && !typingDone());
        g.pose().popPose();
        // During the intro only the band, fade and sliding box are drawn, so hovered stays -1 and
        // clicks cannot pick a choice.
        if (intro < 1f) {
            return; // le reste attend la fin de l'animation d'ouverture
        }

        renderText(g, font);
        if (typingDone() && canContinue) {
            // Alpha pulses between 10% and 100% of 255 with a period of about 1.6 seconds.
            float pulse = 0.55f + 0.45f * Mth.sin((now - nodeShownAt) / 260f);
            int a = Math.round(pulse * 255);
            int hw = KeyHint.width(font, "Continuer", "ESPACE");
            KeyHint.draw(g, font, boxX1 - 14 - hw, boxY1 - 8 - LINE_H, "Continuer", "ESPACE", a);
        }
        // Choices and offers appear only after typing, so before that a click or key completes the
        // text instead of choosing.
        if (typingDone()) {
            renderChoices(g, font, mouseX, mouseY, now);
            renderOffers(g, font, mouseX, mouseY, topH);
        }
        if (quest != null) {
            renderQuestCard(g, font, topH);
        }
        if (answerBox != null) {
            // The answer box shows only once typing is done, matching the other choices.
            answerBox.visible = typingDone();
        }

        // Widgets are drawn after the choices, so the answer field lies over its row.
        super.render(g, mouseX, mouseY, partialTick); // les widgets (champ reponse) dessinent par-dessus
        // The tooltip goes last and 300 units forward, above the frame and the cards.
        if (tip != null) {
            g.pose().pushPose();
            g.pose().translate(0, 0, 300); // au-dessus du cadre et des cartes
            g.renderTooltip(font, tip, tipX, tipY);
            g.pose().popPose();
        }
    }

    /**
     * Only one tooltip per frame: the last tip() call of the frame wins.
     */
    private Component tip;
    private int tipX;
    private int tipY;

    private void tip(Component c, int x, int y) {
        tip = c;
        tipX = x;
        tipY = y;
    }

    // ----- boite de dialogue + portrait -----

    private void drawBox(GuiGraphics g, Font font, boolean speaking) {
        blackPlate(g, boxX0, boxY0, boxX1 - boxX0, boxY1 - boxY0, PLATE_K);

        drawPortrait(g, font, portraitX, portraitY, portraitS, speaking);

        // sous-titre (titre du PNJ ou "(pense)") sous le portrait, en petit, sur 3 lignes au plus
        String sub = thought ? "(pense)" : speakerTitle;
        if (!sub.isBlank()) {
            float ss = 0.75f;
            int cx = portraitX + portraitS / 2;
            int y = portraitY + portraitS + 4;
            Component c = thought
                    ? (Component) Component.literal(sub).withStyle(s -> s.withItalic(true))
                    : Component.literal(sub);
            // The wrap width is divided by the 0.75 scale so each line fits portraitS plus 12 real
            // pixels; at most 3 lines are drawn and none below 6 pixels above the box bottom.
            List<FormattedCharSequence> ls = font.split(c, Math.round((portraitS + 12) / ss));
            for (int i = 0; i < Math.min(3, ls.size()) && y + 7 <= boxY1 - 6; i++, y += 8) {
                g.pose().pushPose();
                g.pose().translate(cx - font.width(ls.get(i)) * ss / 2f, y, 0);
                g.pose().scale(ss, ss, 1f);
                g.drawString(font, ls.get(i), 0, 0, COL_TITLE, false);
                g.pose().popPose();
            }
        }
    }

    /** Plaque sombre du kit. */
    private static void blackPlate(GuiGraphics g, int x, int y, int w, int h, float k) {
        Kit.darkPlate(g, x, y, w, h, k);
    }

    /**
     * Le portrait : cadre du kit + fond sombre, puis le visage (peau de joueur ou de PNJ a peau de joueur),
     * ou le modele 3D de l'entite, ou a defaut l'initiale du locuteur.
     */
    private void drawPortrait(GuiGraphics g, Font font, int x, int y, int s, boolean speaking) {
        // le cadre couvre toute la case ; l'interieur commence a 15/105 du bord
        Kit.image(g, speaking ? CASE_LIT : CASE, x, y, s, s);
        // For a 69-pixel portrait the inset is round(9.86) = 10, leaving a 49-pixel inner square.
        int in = Math.round(s * 15 / 105f);
        int fx = x + in, fy = y + in, fs = s - 2 * in;
        g.fill(fx, fy, fx + fs, fy + fs, PLATE_FILL);
        g.flush(); // le fond doit etre pose avant le visage ou le modele
        Entity e = portraitEntity();
        ResourceLocation face = null;
        LivingEntity model = null; // entite dessinee en modele 3D
        // Fox NPCs whose appearance type is "model" and that can be rendered are drawn in 3D,
        // other Fox NPCs as skin faces; players use their skin; other living entities show a face
        // if their renderer uses a player model, else their 3D model; anything else falls back to
        // an initial.
        if (e instanceof FoxNpcEntity f) {
            JsonObject app = f.clientAppearance();
            String type = app.has("type") ? app.get("type").getAsString() : "player";
            if ("model".equals(type) && NpcGeoRenderer.canRender(f)) {
                model = f;
            } else {
                face = NpcSkins.resolve(app, f.getUUID()).texture();
            }
        } else if (e instanceof AbstractClientPlayer p) {
            face = p.getSkin().texture();
        } else if (e instanceof LivingEntity le) {
            EntityRenderer<? super Entity> r = minecraft.getEntityRenderDispatcher().getRenderer(e);
            if (r instanceof LivingEntityRenderer<?, ?> lr && lr.getModel() instanceof PlayerModel<?>) {
                face = r.getTextureLocation(e); // modele de joueur : on dessine son visage
            } else {
                model = le;
            }
        }
        if (face != null) {
            // While speaking the face bobs by 1 pixel, toggling every 150 ms.
            int bob = speaking && System.currentTimeMillis() / 150 % 2 == 0 ? 1 : 0; // leger sautillement en parlant
            int f = fs - 4;
            g.flush();
            // The scissor keeps the bobbing face inside the inner square.
            Kit.scissor(g, fx, fy, fx + fs, fy + fs);
            PlayerFaceRenderer.draw(g, face, fx + 2, fy + 2 + bob, f);
            g.disableScissor();
        } else if (model != null) {
            renderModel(g, model, fx, fy, fs);
        } else {
            // The fallback letter is the speaker's first character in upper case, or "?" when the
            // name is blank, scaled to fs/14 and centred; a 49-pixel square gives a scale of 3.5.
            String l = speaker.isBlank() ? "?" : speaker.substring(0, 1).toUpperCase(Locale.ROOT);
            Component c = WynxusStyle.wyn(l);
            float ls = fs / 14f;
            g.pose().pushPose();
            g.pose().translate(fx + fs / 2f - font.width(c) * ls / 2f,
                    fy + fs / 2f - 4f * ls, 0);
            g.pose().scale(ls, ls, 1f);
            g.drawString(font, c, 0, 0, COL_GOLD_BRIGHT, true);
            g.pose().popPose();
        }
    }

    /**
     * Le modele 3D de l'entite dans le portrait carre, cadre sur le buste : {@code view} blocs de l'entite
     * tiennent dans {@code s} pixels. Les rotations de l'entite sont tournees vers le joueur le temps du rendu,
     * puis restaurees.
     */
    private void renderModel(GuiGraphics g, LivingEntity e, int x, int y, int s) {
        g.flush();
        Kit.scissor(g, x, y, x + s, y + s);
        // The frame shows view blocks of height: half the entity's bounding box, at least 0.7; the
        // centre is the eye height, capped so the window stays within the top of the box. A
        // 1.8-high entity gives view 0.9 and a centre of at most 1.38, scaled by s / view pixels
        // per block.
        float h = Math.max(0.3f, e.getBbHeight());
        float view = Math.max(0.7f, h * 0.5f);
        float center = Math.min(e.getEyeHeight(), h - view / 2f + 0.03f);
        // All body, head and look rotations and their previous values are saved so the finally
        // block restores the world pose after drawing.
        float yb = e.yBodyRot, ybo = e.yBodyRotO, yr = e.getYRot(), yro = e.yRotO,
                xr = e.getXRot(), xro = e.xRotO, yh = e.yHeadRot, yho = e.yHeadRotO;
        float turn = 200f; // face au joueur, legerement de trois quarts
        try {
            e.yBodyRot = e.yBodyRotO = turn;
            e.setYRot(turn);
            e.yRotO = turn;
            e.setXRot(0);
            e.xRotO = 0;
            e.yHeadRot = e.yHeadRotO = turn;
            // A half-turn about Z is passed as the model pose, and the identity quaternion adds no
            // camera angle.
            Quaternionf pose = new Quaternionf().rotateZ((float) Math.PI);
            InventoryScreen.renderEntityInInventory(g, x + s / 2f, y + s / 2f, s / view,
                    new Vector3f(0, center, 0), pose, new Quaternionf(), e);
        } catch (RuntimeException ignored) {
            // un rendu d'entite qui echoue laisse simplement le portrait vide
        } finally {
            e.yBodyRot = yb;
            e.yBodyRotO = ybo;
            e.setYRot(yr);
            e.yRotO = yro;
            e.setXRot(xr);
            e.xRotO = xro;
            e.yHeadRot = yh;
            e.yHeadRotO = yho;
        }
        g.disableScissor();
    }

    /**
     * L'entite du portrait : le joueur s'il parle, sinon l'entite resolue et mise en cache ; une nouvelle
     * recherche est tentee au plus toutes les 500 ms.
     */
    private Entity portraitEntity() {
        // The speaking player is returned directly without caching; for others the cached id is
        // looked up every frame and a new search runs only when that fails.
        if (minecraft == null || minecraft.level == null) {
            return null;
        }
        if (speakerIsPlayer) {
            return minecraft.player;
        }
        if (portraitId != Integer.MIN_VALUE) {
            Entity e = minecraft.level.getEntity(portraitId);
            if (e != null) {
                return e;
            }
        }
        long now = System.currentTimeMillis();
        // A failed lookup waits 500 ms before searching again; portraitTry starts at 0, so the
        // first frame of a node always searches.
        if (now - portraitTry < 500) {
            return null;
        }
        portraitTry = now;
        Entity e = resolveSpeaker();
        // A failed search caches Integer.MIN_VALUE, so the next attempt is again limited by the
        // 500 ms wait.
        portraitId = e != null ? e.getId() : Integer.MIN_VALUE;
        return e;
    }

    /**
     * Qui parle : l'entite designee par le serveur, sinon le PNJ source s'il porte ce nom, sinon une entite
     * proche dont le nom correspond.
     */
    private Entity resolveSpeaker() {
        // The server's explicit speaker entity wins when it is loaded on the client.
        if (speakerEntityId >= 0) {
            Entity e = minecraft.level.getEntity(speakerEntityId);
            if (e != null) {
                return e;
            }
        }
        // The source NPC is used only when it has no name or its name matches the speaker, so a
        // line spoken by someone else is not drawn with its face.
        if (npcEntity >= 0 && (npcName.isBlank() || npcName.equals(speaker))) {
            Entity e = minecraft.level.getEntity(npcEntity);
            if (e != null) {
                return e;
            }
        }
        if (speaker.isBlank() || minecraft.player == null) {
            return null;
        }
        // PNJ proches dont le libelle porte ce nom
        for (FoxNpcEntity f : minecraft.level.getEntitiesOfClass(FoxNpcEntity.class,
                minecraft.player.getBoundingBox().inflate(48))) {
            JsonObject lab = f.clientLabel();
            if (lab.has("name") && speaker.equals(lab.get("name").getAsString())) {
                return f;
            }
        }
        // autres entites nommees (nom exact ou "Nom, titre" / "Nom titre"), jamais le joueur
        for (LivingEntity le : minecraft.level.getEntitiesOfClass(LivingEntity.class,
                minecraft.player.getBoundingBox().inflate(48),
                x -> !(x instanceof FoxNpcEntity) && x != minecraft.player && x.hasCustomName())) {
            String n = le.getCustomName().getString();
            // The separator after the name is required, so a speaker "Ann" matches "Ann, guard"
            // and "Ann guard" but not "Anna".
            if (n.equals(speaker) || n.startsWith(speaker + ",") || n.startsWith(speaker + " ")) {
                return le;
            }
        }
        return null;
    }

    // ----- texte : nom + corps tape -----

    private void renderText(GuiGraphics g, Font font) {
        // nom du locuteur + ornement dessous
        Component nm = WynxusStyle.wyn(speaker);
        // The name is drawn 1.25 times larger, cream for the player and bright gold for others.
        float ns = 1.25f;
        g.pose().pushPose();
        g.pose().translate(textX, nameY, 0);
        g.pose().scale(ns, ns, 1f);
        g.drawString(font, nm, 0, 0, speakerIsPlayer ? COL_CREAM : COL_GOLD_BRIGHT, true);
        g.pose().popPose();
        // The ornament spans the scaled name plus 44 pixels, but never more than the text area
        // plus 4.
        int nameW = Math.round(font.width(nm) * ns);
        g.flush(); // l'ornement passe apres le texte
        Kit.ornament(g, textX - 4, nameY + 13, Math.min(textW + 4, nameW + 44), 6);

        // Eight pixels are kept for the scrollbar; history lines wrap 6 pixels narrower for their
        // indent.
        int wrap = textW - 8; // marge pour la barre de defilement
        // Only the integer part of typed characters is shown, never past the end of the text.
        String shown = text.substring(0, Math.min(text.length(), (int) typed));
        // historique puis texte tape ; les lignes defilent dans la boite
        List<FormattedCharSequence> all = new ArrayList<>();
        List<Integer> colors = new ArrayList<>();
        for (Line l : history) {
            all.add(Component.literal(l.speaker()).getVisualOrderText());
            colors.add(l.player() ? -7363649 : -4679576);
            for (var fl : font.split(Component.literal(l.text()), wrap - 6)) {
                all.add(fl);
                colors.add(-8616812);
            }
            all.add(FormattedCharSequence.EMPTY);
            colors.add(0);
        }
        // Index of the first line of the current text; everything before it is history.
        int histCount = all.size();
        Component cur = thought
                ? (Component) Component.literal(shown).withStyle(s -> s.withItalic(true))
                : Component.literal(shown);
        for (var fl : font.split(cur, wrap)) {
            all.add(fl);
            colors.add(thought ? -3550237 : COL_CREAM);
        }

        // Lines that fit between textY0 and textY1, at least 2; a 138-pixel box gives 88 / 11 = 8.
        int maxLines = Math.max(2, (textY1 - textY0) / LINE_H);
        int defaultStart = Math.max(histCount, all.size() - maxLines);
        textMaxScroll = defaultStart;
        if (!typingDone()) {
            textScrollUp = 0; // pendant la frappe, toujours en bas
        }
        // Clamped because history or wrapping may have shrunk since the last scroll.
        textScrollUp = Mth.clamp(textScrollUp, 0, textMaxScroll);
        int start = defaultStart - textScrollUp;
        int ty = textY0;
        for (int i = start; i < Math.min(all.size(), start + maxLines); i++, ty += LINE_H) {
            if (colors.get(i) == 0) {
                continue; // ligne vide de l'historique
            }
            // les repliques de l'historique sont en retrait sous le nom
            g.drawString(font, all.get(i), textX + (i < histCount && colors.get(i) == -8616812 ? 6 : 0),
                    ty, colors.get(i), false);
        }

        // The scrollbar appears whenever earlier lines exist; the Relire hint shows only at the
        // bottom once typing is done.
        if (textMaxScroll > 0) {
            kitScrollbar(g, boxX1 - 9, textY0, textY0 + maxLines * LINE_H,
                    all.size(), maxLines, start);
            if (textScrollUp == 0 && typingDone()) {
                int hw = KeyHint.width(font, "Relire", "MOLETTE");
                KeyHint.draw(g, font, boxX1 - 14 - hw, nameY, "Relire", "MOLETTE", 150);
            }
        }
    }

    // ----- choix : boutons du kit en colonne, ou offres d'items -----

    /** Les rangees de la colonne : celles qui ne sont pas une offre d'item. */
    private List<Integer> listRows() {
        // Offer choices are drawn by renderOffers, so only the others become column rows.
        List<Integer> out = new ArrayList<>();
        for (int r = 0; r < choices.size(); r++) {
            if (!choices.get(r).offer()) {
                out.add(r);
            }
        }
        return out;
    }

    /**
     * Boutons de choix du kit : touche numerotee, icone de style, texte sur une ou deux lignes.
     * Les choix verrouilles sont grises et affichent leur indice au survol.
     */
    private void renderChoices(GuiGraphics g, Font font, int mouseX, int mouseY, long now) {
        List<Integer> rows = listRows();
        if (rows.isEmpty()) {
            return;
        }
        // Choices fade from 15% to full opacity over 180 ms after typing ends.
        float fade = Mth.clamp((now - doneAt) / 180f, 0.15f, 1f);
        int alpha = Math.round(255 * fade); // apparition en fondu apres la frappe
        for (int row : rows) {
            Choice c = choices.get(row);
            int x = colX, w = colW, y = rowY[row], h = rowH[row];
            // The hit test uses the unpadded button, even though hovering grows the drawn button.
            boolean over = mouseX >= x && mouseX < x + w && mouseY >= y && mouseY < y + h;
            boolean hover = over && !c.locked();
            if (hover) {
                hovered = row;
            }

            Kit.Piece p = c.locked() ? Kit.BTN_DISABLED : hover ? Kit.BTN_HOVER : Kit.BTN;
            int pad = hover ? 2 : 0;
            // k scales the piece so its unpadded height maps to 20 pixels; pp is the hover padding
            // scaled the same way and is added on every side.
            float k = 20f / (p.h() - 2 * pad); // echelle calee sur une hauteur de 20
            int pp = Math.round(pad * k); // le survol grossit le bouton de chaque cote
            // The shader alpha fades the button; it is reset to opaque so later drawing is not
            // faded.
            RenderSystem.setShaderColor(1, 1, 1, fade);
            Kit.nine(g, p, x - pp, y - pp, w + 2 * pp, h + 2 * pp, k);
            RenderSystem.setShaderColor(1, 1, 1, 1);

            // touche 1-9 + icone de style
            int kx = x + MARGIN - 4;
            // The key label is row plus 1, the same mapping keyPressed uses, so numbers also count
            // offer rows and may skip in the column.
            int kw = KeyHint.key(g, font, kx, y + (h - 11) / 2, String.valueOf(row + 1), alpha);
            int col = styleColor(c);
            drawStyleIcon(g, font, c.style(), kx + kw + 6, y + (h - 8) / 2, withAlpha(col, alpha));

            // texte centre verticalement sur le bouton
            int tx = rowTextX(x);
            if (row == inputRow) {
                // rangee de reponse : le champ se dessine lui-meme ; ici seulement l'indication quand il est vide
                if (answerBox != null && answerBox.isFocused() && answerBox.getValue().isEmpty()) {
                    String ph = c.placeholder().isBlank() ? "Écris ta réponse…" : c.placeholder();
                    g.drawString(font, font.plainSubstrByWidth(ph, x + w - 10 - tx - 7), tx + 7,
                            y + (h - 8) / 2, withAlpha(-9472123, alpha), false);
                }
                continue;
            }
            List<String> lines = choiceLines(c);
            // The text block is centred with 10 pixels per line minus the last 2; two lines in a
            // 30-pixel row start 6 pixels down.
            int ty = y + (h - (lines.size() * 10 - 2)) / 2;
            // Locked text is greyed, hovered text white, the dim style is lifted to cream, and
            // other styles keep their style colour.
            int tc = c.locked() ? COL_LOCKED_TEXT
                    : hover ? 0xFFFFFFFF : (col == COL_DIM ? COL_CREAM : col);
            for (String l : lines) {
                g.drawString(font, l, tx, ty, withAlpha(tc, alpha), true);
                ty += 10;
            }
            // A locked choice explains itself by showing its hint under the mouse.
            if (c.locked() && over && !c.hint().isBlank()) {
                tip(Component.literal(c.hint()), mouseX, mouseY);
            }
        }
    }

    /**
     * Multiplie l'alpha de la couleur par {@code a}/255, avec un plancher de 8 pour que le texte ne soit jamais
     * traite comme totalement opaque par le rendu de police.
     */
    private static int withAlpha(int argb, int a) {
        // With full base alpha and a = 128 the result alpha is 255 * 128 / 255 = 128; with a = 0
        // it becomes the floor of 8.
        int base = argb >>> 24 & 0xFF;
        return (Math.max(8, base * Mth.clamp(a, 0, 255) / 255) << 24) | (argb & 0xFFFFFF);
    }

    // ----- offres : items flottants au-dessus de la boite, a droite -----

    private void renderOffers(GuiGraphics g, Font font, int mouseX, int mouseY, int topH) {
        // Offer rows are collected in choice order, which also sets their left-to-right placement.
        List<Integer> rows = new ArrayList<>();
        for (int r = 0; r < choices.size(); r++) {
            if (choices.get(r).offer()) {
                rows.add(r);
            }
        }
        if (rows.isEmpty()) {
            return;
        }

        // Time in seconds, wrapped every 100 seconds so the float keeps its precision for the
        // bobbing.
        float t = (System.currentTimeMillis() % 100000) / 1000f;
        // Offers use the right 40% of the screen minus a 3% margin.
        int areaX = Math.round(width * 0.6f);
        int areaW = width - areaX - Math.round(width * 0.03f);
        int n = rows.size();
        // au-dela de 3 offres trop serrees : deux lignes
        int cols = n > 3 && areaW / n < 64 ? (n + 1) / 2 : n;
        int lines = (n + cols - 1) / cols;
        boolean compact = lines > 1;
        int pitch = 60; // ecart vertical entre lignes
        int cw = Math.min(110, areaW / cols);
        // centre verticalement entre le bandeau du haut et le haut de l'interface
        int cyTop = topH + (uiTop - topH) / 2 - 6 - (lines - 1) * pitch / 2;
        for (int k = 0; k < n; k++) {
            int row = rows.get(k);
            Choice c = choices.get(row);
            int line = k / cols, col = k % cols;
            // chaque ligne est centree individuellement
            int inLine = Math.min(cols, n - line * cols);
            int x0 = areaX + (areaW - cw * inLine) / 2;
            int cx = x0 + col * cw + cw / 2;
            int cy = cyTop + line * pitch;
            // The hover box is smaller in compact layout, matching the smaller item scale.
            boolean over = mouseX >= cx - cw / 2 + 4 && mouseX < cx + cw / 2 - 4
                    && mouseY >= cy - (compact ? 26 : 34) && mouseY < cy + (compact ? 30 : 46);
            boolean hover = over && !c.locked();
            if (hover) {
                hovered = row;
            }

            // flottement, decale par item ; grossit au survol
            float bob = (float) Math.sin(t * 2.2 + k * 1.3) * (compact ? 2f : 3f);
            // Items are drawn at 2 or 2.8 times size and grow to 2.5 or 3.6 on hover.
            float sc = compact ? (hover ? 2.5f : 2f) : (hover ? 3.6f : 2.8f);
            ResourceLocation rl = ResourceLocation.tryParse(c.item());
            // An unparsable item id gives an empty stack, so only the labels are drawn.
            ItemStack stack = rl != null
                    ? new ItemStack(BuiltInRegistries.ITEM.get(rl))
                    : ItemStack.EMPTY;
            g.pose().pushPose();
            // The depth drops in proportion to the scale, so larger items start deeper and the
            // keys and locks at FRONT_Z stay in front.
            g.pose().translate(cx, cy + bob, ITEM_Z - 150f * sc);
            g.pose().scale(sc, sc, sc);
            g.renderItem(stack, -8, -8);
            g.pose().popPose();

            g.pose().pushPose();
            g.pose().translate(0, 0, FRONT_Z);
            if (c.locked()) {
                // voile rouge sur l'item + cadenas dans le coin
                int r = Math.round(8f * sc) + 2;
                int top = Math.round(cy - r + bob);
                int bottom = Math.round(cy + r + bob);
                g.fill(cx - r, top, cx + r, bottom, 0x58B01818);
                g.flush();
                // The lock is 14 pixels wide and keeps a 92:87 height ratio, round(14.8) = 15
                // pixels high.
                int lw = 14, lh = Math.round(lw * 92 / 87f);
                Kit.image(g, Kit.SLOT_LOCKED, cx + r - lw + 3, bottom - lh + 3, lw, lh);
            }

            // touche de choix au-dessus
            String num = String.valueOf(row + 1);
            KeyHint.key(g, font, cx - KeyHint.keyWidth(font, num) / 2, cy - (compact ? 30 : 46), num, 255);

            g.pose().popPose();
            // nom, prix et sous-titre sous l'item
            String name = c.label().isBlank() ? c.text() : c.label();
            int ny = cy + (compact ? 20 : 30);
            Component nm = WynxusStyle.wyn(name);
            // The server colour is made fully opaque; locked offers use a red tint instead.
            g.drawString(font, nm, cx - font.width(nm) / 2, ny,
                    c.locked() ? -5226432 : (0xFF000000 | c.color()), true);
            if (c.price() > 0) {
                String pr = c.price() + " pièces";
                g.drawString(font, pr, cx - font.width(pr) / 2, ny + 11,
                        c.locked() ? -3125168 : COL_GOLD_BRIGHT, true);
            }
            // The subtitle is drawn under the item in the normal layout; in compact layout it only
            // shows as a hover tooltip.
            if (!c.sub().isBlank() && !compact) {
                g.drawString(font, c.sub(), cx - font.width(c.sub()) / 2, ny + 21,
                        c.locked() ? -5218208 : COL_DIM, true);
            } else if (!c.sub().isBlank() && hover) {
                tip(Component.literal(c.sub()), mouseX, mouseY);
            }
            // Set after the subtitle tooltip, so a locked hint replaces it.
            if (over && c.locked() && !c.hint().isBlank()) {
                tip(Component.literal(c.hint()), mouseX, mouseY);
            }
        }
    }

    private int styleColor(Choice c) {
        // Locked wins over any style; "decline", "leave" and unknown styles all get the dim
        // colour.
        if (c.locked()) {
            return COL_LOCKED;
        }
        return switch (c.style()) {
            case "quest", "turnin" -> COL_GOLD_BRIGHT;
            case "main" -> COL_MAIN;
            case "accept" -> COL_ACCEPT;
            case "decline", "leave" -> COL_DIM;
            default -> COL_DIM;
        };
    }

    /**
     * Icone de style dessinee en primitives : "!" (quete), "?" (rendu), coche (accepter), tiret (refuser/partir),
     * losange sinon.
     *
     * @param col couleur deja munie de son alpha
     */
    private void drawStyleIcon(GuiGraphics g, Font font, String style, int x, int y, int col) {
        // Icons use the given colour, except the default diamond, which is gold but takes the
        // alpha of col.
        switch (style) {
            case "quest", "main" -> g.drawString(font, "!", x + 2, y, col, true);
            case "turnin" -> g.drawString(font, "?", x + 1, y, col, true);
            // Four small rectangles step up to the right to draw a check mark.
            case "accept" -> {
                g.fill(x, y + 3, x + 3, y + 6, col);
                g.fill(x + 2, y + 5, x + 4, y + 7, col);
                g.fill(x + 4, y + 1, x + 6, y + 5, col);
                g.fill(x + 6, y - 1, x + 8, y + 2, col);
            }
            case "decline", "leave" -> g.fill(x + 1, y + 3, x + 7, y + 5, col);
            default -> diamond(g, x + 4, y + 4, 2, withAlpha(COL_GOLD, (col >>> 24) & 0xFF));
        }
    }

    // ----- carte de quete (en haut a droite) -----

    /**
     * Carte de quete : etiquette de mode, titre (2 lignes au plus), niveau conseille, puis un corps defilant
     * avec objectifs, recompenses et resume.
     */
    private void renderQuestCard(GuiGraphics g, Font font, int topH) {
        QuestCard q = quest;
        // The card is 30% of the width, at most 240, kept 3% from the right edge.
        int w = Math.min(240, Math.round(width * 0.3f));
        int x = width - w - Math.round(width * 0.03f);
        int y = topH + 12;
        int inner = w - 28;
        int cx = x + w / 2;
        // "turnin" and "info" modes have fixed labels; other modes depend on whether the category
        // is "main".
        String chip = switch (q.mode()) {
            case "turnin" -> "QUÊTE À RENDRE";
            case "info" -> "QUÊTE EN COURS";
            default -> "main".equals(q.category()) ? "QUÊTE PRINCIPALE" : "NOUVELLE QUÊTE";
        };
        int chipCol = "turnin".equals(q.mode()) ? COL_ACCEPT
                : "main".equals(q.category()) ? COL_MAIN : COL_GOLD;
        float ts = 1.25f;
        // The wrap width is divided by the 1.25 title scale, and only the first two lines are
        // kept.
        List<FormattedCharSequence> title = font.split(
                WynxusStyle.wyn(q.name().toUpperCase(Locale.ROOT)), Math.round((w - 28) / ts));
        if (title.size() > 2) {
            title = title.subList(0, 2);
        }
        int lineH = Math.round(10 * ts);
        // 20 pixels for the chip, 13 per title line, 10 for the level and 12 for the ornament; one
        // title line with a level gives 55.
        int headH = 20 + title.size() * lineH + (q.level() > 0 ? 10 : 0) + 12; // etiquette + titre + niveau
        // A measuring pass with draw set to false returns the body height without drawing.
        int full = cardBody(g, font, 0, 0, inner, false) + 8;
        // The card is as tall as its content but stops 10 pixels above uiTop, never shorter than
        // the header plus 30; any extra body becomes scrollable.
        int h = Math.min(headH + full + 10, Math.max(headH + 30, uiTop - 10 - y));
        int bodyH = h - headH - 10;
        cardMaxScroll = Math.max(0, full - bodyH);
        cardScroll = Mth.clamp(cardScroll, 0, cardMaxScroll);
        // Saved so mouseScrolled can tell whether the wheel is over the card.
        cardX1 = x;
        cardY1 = y;
        cardX2 = x + w;
        cardY2 = y + h;

        blackPlate(g, x, y, w, h, PLATE_K);
        // etiquette de mode precedee d'un losange
        Component cc = WynxusStyle.wyn(chip);
        float cs = 0.8f;
        int chipW = Math.round(font.width(cc) * cs) + 10;
        // A chip-coloured diamond with a dark centre forms a hollow marker before the label.
        diamond(g, cx - chipW / 2 + 2, y + 12, 3, chipCol);
        diamond(g, cx - chipW / 2 + 2, y + 12, 1, -15394008);
        g.pose().pushPose();
        g.pose().translate(cx - chipW / 2f + 9, y + 9, 0);
        g.pose().scale(cs, cs, 1f);
        g.drawString(font, cc, 0, 0, chipCol, false);
        g.pose().popPose();
        int ty = y + 20;
        for (FormattedCharSequence l : title) {
            g.pose().pushPose();
            g.pose().translate(cx - font.width(l) * ts / 2f, ty, 0);
            g.pose().scale(ts, ts, 1f);
            g.drawString(font, l, 0, 0, COL_GOLD_BRIGHT, true);
            g.pose().popPose();
            ty += lineH;
        }
        if (q.level() > 0) {
            String lv = "Niveau conseillé " + q.level();
            g.pose().pushPose();
            g.pose().translate(cx - font.width(lv) * 0.75f / 2f, ty + 1, 0);
            g.pose().scale(0.75f, 0.75f, 1f);
            g.drawString(font, lv, 0, 0, COL_DIM, false);
            g.pose().popPose();
            ty += 10;
        }
        g.flush();
        Kit.ornament(g, x + 18, ty + 2, w - 36, 6);
        // corps defilant, coupe par scissor
        int by = y + headH;
        // The body is clipped to its area and shifted up by cardScroll.
        Kit.scissor(g, x + 6, by, x + w - 6, by + bodyH);
        cardBody(g, font, x + 14, by + 2 - cardScroll, inner, true);
        g.flush();
        g.disableScissor();
        if (cardMaxScroll > 0) {
            kitScrollbar(g, x + w - 11, by, by + bodyH, full, bodyH, cardScroll);
        }
    }

    private static final int CARD_REWARD_SLOT = 28; // cote de la case d'icone de recompense

    /**
     * Objectifs + recompenses + resume. Avec draw=false, ne dessine rien et sert a mesurer la hauteur.
     */
    private int cardBody(GuiGraphics g, Font font, int x, int y, int inner, boolean draw) {
        // Both passes advance y by the same amounts whether or not they draw, so the measured
        // height matches the drawn body.
        int y0 = y;
        if (!quest.objectives().isEmpty()) {
            if (draw) {
                g.drawString(font, WynxusStyle.wyn("OBJECTIFS"), x, y, COL_GOLD, true);
            }
            // Each objective wraps 12 pixels narrower for its bullet and adds 10 pixels per line
            // plus 3 after.
            y += 14;
            for (String o : quest.objectives()) {
                List<FormattedCharSequence> lines = font.split(
                        Component.literal(o), inner - 12);
                if (draw) {
                    // puce en losange creux
                    diamond(g, x + 3, y + 4, 3, COL_CREAM);
                    diamond(g, x + 3, y + 4, 2, -15394268);
                }
                for (FormattedCharSequence l : lines) {
                    if (draw) {
                        g.drawString(font, l, x + 12, y, COL_CREAM, false);
                    }
                    y += 10;
                }
                y += 3;
            }
            y = cardDivider(g, x, y, inner, draw);
        }
        if (!quest.rewards().isEmpty()) {
            if (draw) {
                g.drawString(font, WynxusStyle.wyn("RÉCOMPENSES"), x, y, COL_GOLD, true);
            }
            y += 15;
            // Rewards fill 52-pixel cells; a 212-pixel body fits 4 per row, and always at least 1.
            int perRow = Math.max(1, inner / CARD_REWARD_CELL);
            int i = 0;
            int rowH = 0;
            for (Reward r : quest.rewards()) {
                // Moving to a new row advances by the tallest cell of the row before.
                if (i % perRow == 0 && i > 0) {
                    y += rowH;
                    rowH = 0;
                }
                int cellX = x + (i % perRow) * CARD_REWARD_CELL;
                int sx = cellX + (CARD_REWARD_CELL - CARD_REWARD_SLOT) / 2;
                List<FormattedCharSequence> lbl = font.split(
                        Component.literal(r.label()), 60);
                if (draw) {
                    g.flush();
                    Kit.nine(g, Kit.SLOT, sx, y, CARD_REWARD_SLOT, CARD_REWARD_SLOT, CARD_REWARD_SLOT / 90f);
                    ItemStack icon = rewardIcon(r);
                    g.pose().pushPose();
                    g.pose().translate(sx + 3, y + 3, 0);
                    // The 16-pixel item is scaled to 22 pixels and inset 3 pixels inside the
                    // 28-pixel slot.
                    g.pose().scale(22f / 16f, 22f / 16f, 1f);
                    g.renderItem(icon, 0, 0);
                    // The count is shown only for real items with more than one.
                    if (r.amount() > 1 && !r.item().isBlank()) {
                        g.renderItemDecorations(font, icon, 0, 0, String.valueOf(r.amount()));
                    }
                    g.pose().popPose();
                }
                int ly = y + CARD_REWARD_SLOT + 3;
                // At most two label lines at 0.8 scale; shifting by 0.4 of the width centres the
                // scaled line in the cell.
                for (int k = 0; k < Math.min(2, lbl.size()); k++, ly += 8) {
                    if (draw) {
                        g.pose().pushPose();
                        g.pose().translate(cellX + CARD_REWARD_CELL / 2f - font.width(lbl.get(k)) * 0.4f, ly, 0);
                        g.pose().scale(0.8f, 0.8f, 1f);
                        g.drawString(font, lbl.get(k), 0, 0, COL_CREAM, false);
                        g.pose().popPose();
                    }
                }
                // A cell with two label lines is 28 + 3 + 16 + 4 = 51 pixels high.
                rowH = Math.max(rowH, (ly - y) + 4);
                i++;
            }
            y += rowH;
            // A divider is added only when a summary follows.
            if (!quest.summary().isBlank()) {
                y = cardDivider(g, x, y, inner, draw);
            }
        }
        if (!quest.summary().isBlank()) {
            for (FormattedCharSequence l : font.split(Component.literal(quest.summary()), inner)) {
                if (draw) {
                    g.drawString(font, l, x, y, COL_DIM, false);
                }
                y += 10;
            }
        }
        return y - y0;
    }

    private static int cardDivider(GuiGraphics g, int x, int y, int inner, boolean draw) {
        // A divider takes 3 pixels before the line, 1 for the line and 8 after, 11 pixels in all.
        y += 3;
        if (draw) {
            g.fill(x - 4, y, x + inner + 4, y + 1, 0x40F5BF7A);
        }
        return y + 8;
    }

    /**
     * Losange plein de rayon r, trace ligne par ligne.
     */
    private static void diamond(GuiGraphics g, int cx, int cy, int r, int col) {
        // Row widths shrink with distance from the centre; radius 3 gives 7 rows of 1, 3, 5, 7, 5,
        // 3 and 1 pixels.
        for (int dy = -r; dy <= r; dy++) {
            int w = r - Math.abs(dy);
            g.fill(cx - w, cy + dy, cx + w + 1, cy + dy + 1, col);
        }
    }

    /** Barre de defilement du kit : rail + curseur proportionnel. */
    private static void kitScrollbar(GuiGraphics g, int x, int y1, int y2, int total, int visible, int first) {
        final int bw = 4;
        int track = y2 - y1;
        // total is raised so the first visible line plus the view never exceeds it.
        total = Math.max(total, first + visible);
        // Nothing is drawn for a track of 8 pixels or less or when everything fits.
        if (track <= 8 || total <= visible) {
            return;
        }
        g.flush();
        Kit.nine(g, Kit.SCROLL_TRACK, x, y1, bw, track, (float) bw / Kit.SCROLL_TRACK.w());
        // The thumb is proportional but at least 10 pixels; an 88-pixel track with 8 of 20 lines
        // visible gives 35.
        int thumb = Mth.clamp(Math.round(track * (visible / (float) total)), Math.min(10, track), track);
        // Position is first over the scrollable range, clamped to 0..1; with 20 lines and 8
        // visible, first = 6 puts the thumb halfway.
        float at = Mth.clamp(first / (float) (total - visible), 0f, 1f);
        int ty = Mth.clamp(y1 + Math.round((track - thumb) * at), y1, y2 - thumb);
        int tw = bw + 2; // curseur plus large que la piste
        Kit.nine(g, Kit.SCROLL_THUMB, x - 1, ty, tw, thumb, (float) tw / Kit.SCROLL_THUMB.w());
    }

    private static ItemStack rewardIcon(Reward r) {
        if (!r.item().isBlank()) {
            ResourceLocation rl = ResourceLocation.tryParse(r.item());
            if (rl != null && BuiltInRegistries.ITEM.containsKey(rl)) {
                // Known items show with their amount clamped to 1..64.
                return new ItemStack(BuiltInRegistries.ITEM.get(rl), Math.max(1, Math.min(64, r.amount())));
            }
        }
        // sans item : icone par defaut d'apres le libelle
        String l = r.label().toLowerCase(Locale.ROOT);
        if (l.contains("xp") || l.contains("expérience")) {
            return new ItemStack(Items.EXPERIENCE_BOTTLE);
        }
        if (l.contains("coin") || l.contains("pièce")
                || List.of(l.split("[^\\p{L}\\p{N}]+")).contains("or")) {
            return new ItemStack(Items.GOLD_NUGGET);
        }
        return new ItemStack(Items.PAPER);
    }

    // ===== interaction =====

    private boolean hasOffers() {
        // True when any choice is an item offer, used to pick the larger look offset.
        for (Choice c : choices) {
            if (c.offer()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Le joueur se tourne doucement vers le PNJ ; le regard est decale vers la droite quand des offres ou une
     * carte de quete s'affichent.
     */
    private void faceNpc() {
        // Nothing happens without a player, a world, or a loaded source NPC.
        if (minecraft.player == null || minecraft.level == null || npcEntity < 0) {
            return;
        }
        Entity npc = minecraft.level.getEntity(npcEntity);
        if (npc == null) {
            return;
        }
        LocalPlayer p = minecraft.player;
        double dx = npc.getX() - p.getX();
        // vise pres du haut du corps du PNJ
        double dy = (npc.getY() + npc.getBbHeight() * 0.85) - p.getEyeY();
        double dz = npc.getZ() - p.getZ();
        double dist = Math.sqrt(dx * dx + dz * dz);
        // The look is offset by 18 degrees for offers or 12 for a quest card, and 0 otherwise.
        float shift = hasOffers() ? 18f : quest != null ? 12f : 0f;
        float yaw = (float) Math.toDegrees(Math.atan2(-dx, dz)) + shift;
        // Pitch is the negated elevation angle plus 4 degrees, so the view dips slightly.
        float pitch = (float) -Math.toDegrees(Math.atan2(dy, dist)) + 4f;
        // interpolation douce vers la cible
        float ny = Mth.rotLerp(0.08f, p.getYRot(), yaw);
        float np = Mth.lerp(0.08f, p.getXRot(), pitch);
        p.setYRot(ny);
        p.setXRot(np);
        // Setting the previous rotations too keeps the frame interpolation from blending the old
        // angle back in.
        p.yRotO = ny;
        p.xRotO = np;
        p.setYHeadRot(ny);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        // The wheel moves the quest card 14 pixels per notch when over it, otherwise the text by 2
        // lines per notch; wheel up moves back into history.
        mouseX /= uiScale; // coordonnees virtuelles, comme le rendu
        mouseY /= uiScale;
        if (quest != null && mouseX >= cardX1 && mouseX < cardX2
                && mouseY >= cardY1 && mouseY < cardY2) {
            // Wheel up (positive scrollY) lowers cardScroll, moving toward the top of the card.
            cardScroll = Mth.clamp(cardScroll - (int) Math.round(scrollY * 14), 0, cardMaxScroll);
            return true;
        }
        if (typingDone() && textMaxScroll > 0) {
            textScrollUp = Mth.clamp(textScrollUp + (int) Math.round(scrollY * 2), 0, textMaxScroll);
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        mouseX /= uiScale; // coordonnees virtuelles, comme le rendu
        mouseY /= uiScale;
        // Only the left button drives the dialogue; other buttons pass to the base screen.
        if (button != 0) {
            return super.mouseClicked(mouseX, mouseY, button);
        }
        // A click during typing only completes the text.
        if (!typingDone()) {
            typed = text.length();
            return true;
        }
        // Clicks on the answer field reach it through the base screen so it can place the cursor.
        if (answerBox != null && answerBox.isMouseOver(mouseX, mouseY)) {
            return super.mouseClicked(mouseX, mouseY, button); // le clic va au champ de reponse
        }
        // hovered comes from the last rendered frame and is never a locked choice.
        if (hovered >= 0) {
            choose(hovered);
            return true;
        }
        if (canContinue) {
            advance();
            return true;
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        return super.mouseReleased(mouseX / uiScale, mouseY / uiScale, button);
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dx, double dy) {
        return super.mouseDragged(mouseX / uiScale, mouseY / uiScale, button, dx / uiScale, dy / uiScale);
    }

    @Override
    public boolean keyPressed(int key, int scan, int mods) {
        // reponse en cours de saisie : ENTREE valide, les autres touches vont au champ (sauf ECHAP)
        if (answerBox != null && answerBox.visible && answerBox.isFocused() && key != InputConstants.KEY_ESCAPE) {
            if (key == InputConstants.KEY_RETURN || key == InputConstants.KEY_NUMPADENTER) {
                submitInput();
                return true;
            }
            answerBox.keyPressed(key, scan, mods);
            return true;
        }
        // Space, enter and E complete the typing or continue.
        if (key == InputConstants.KEY_SPACE || key == InputConstants.KEY_RETURN || key == InputConstants.KEY_E) {
            advance();
            return true;
        }
        // touches 1 a 9 : choix correspondant
        if (key >= InputConstants.KEY_1 && key <= InputConstants.KEY_9 && typingDone()) {
            choose(key - InputConstants.KEY_1);
            return true;
        }
        return super.keyPressed(key, scan, mods);
    }

    private void choose(int row) {
        // Out-of-range and locked rows are ignored; the input row submits its typed answer
        // instead.
        if (row < 0 || row >= choices.size() || choices.get(row).locked()) {
            return;
        }
        if (row == inputRow) {
            submitInput();
            return;
        }
        // The choice text is kept for history and only the server's index is sent; the screen
        // waits for the next node.
        pendingChoice = choices.get(row).text();
        FoxSounds.play("ui.dialogue_choice");
        var o = new JsonObject();
        o.addProperty("i", choices.get(row).index());
        StoryClient.send(route + ".choose", o);
    }

    private void advance() {
        // Like a click, continuing first completes the typing.
        if (!typingDone()) {
            typed = text.length();
            return;
        }
        // With choices pending nothing is sent; index -1 means plain continue.
        if (canContinue) {
            var o = new JsonObject();
            o.addProperty("i", -1);
            StoryClient.send(route + ".choose", o);
        }
    }

    // ===== helpers json =====
    private static String str(JsonObject o, String k) {
        // Missing, null and non-primitive values all become "", so records never hold null strings
        // and isBlank calls on them always work.
        return o.has(k) && !o.get(k).isJsonNull() && o.get(k).isJsonPrimitive()
                ? o.get(k).getAsString() : "";
    }

    private static JsonArray arr(JsonObject o, String k) {
        // A missing or non-array field yields an empty array, so loops over it simply do nothing.
        return o.has(k) && o.get(k).isJsonArray() ? o.getAsJsonArray(k) : new JsonArray();
    }
}
