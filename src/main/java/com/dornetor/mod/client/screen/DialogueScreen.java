/*
 * Client screen that plays a dialogue tree sent in a DialogueOpenPacket: a top bar shows the
 * speaker's name and title, and a bottom bar types out each page of the current node one character
 * per tick. Space skips the typing, turns to the next page, or closes the dialogue. On a node's
 * last page, the choices appear as buttons in the right third of the screen. Picking a choice can
 * notify the server, then loads the next node or closes. The node map, page index and typewriter
 * fields are shared state that loadNode and loadPage reset before tick and render read them.
 */
package com.dornetor.mod.client.screen;

import com.dornetor.mod.client.screen.widget.DialogueChoiceButton;
import com.dornetor.mod.dialogue.DialogueChoice;
import com.dornetor.mod.dialogue.DialogueNode;
import com.dornetor.mod.network.DialogueChoicePacket;
import com.dornetor.mod.network.DialogueOpenPacket;

import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.FormattedCharSequence;
import net.neoforged.neoforge.network.PacketDistributor;
import org.lwjgl.glfw.GLFW;

public class DialogueScreen extends Screen {

    // ── Couleurs ─────────────────────────────────────────────────────────────
    private static final int COL_BG        = 0xF7080A0D;
    /**
     * Colours are ARGB; the background is nearly opaque, while the border's low alpha leaves it
     * translucent over the game.
     */
    private static final int COL_ORANGE    = 0xFFF97316;
    private static final int COL_WHITE     = 0xFFFFFFFF;
    private static final int COL_TEXT      = 0xFFC8D0E0;
    private static final int COL_DIM       = 0xFF3A4455;
    private static final int COL_BORDER    = 0x33F97316;

    // ── Géométrie ─────────────────────────────────────────────────────────────
    private static final int BAR_TOP_H    = 36;
    /**
     * Height of the text area; choice buttons start 16 px below its top edge.
     */
    private static final int BAR_BOTTOM_H = 110;

    // ── Vitesse typing (ticks par caractère) ──────────────────────────────────
    private static final int TEXT_SPEED   = 1;

    // ── État ──────────────────────────────────────────────────────────────────
    private final String npcName;
    private final String npcTitle;
    private final Map<String, DialogueNode> nodes;

    /**
     * Typewriter invariant: displayedText always holds the first charIndex characters of fullText,
     * and textFinished becomes true once the whole page is shown.
     */
    private DialogueNode currentNode;
    private int currentPage;
    private String fullText;
    private StringBuilder displayedText;
    private int charIndex;
    private int tickCounter;
    private boolean textFinished;
    private boolean showChoices;
    /**
     * Set together on every selection, so closeDialogue can report the most recent choice and the
     * node it was made on.
     */
    private String lastChoiceId = null;
    private DialogueNode lastChoiceNode = null;

    private final String startNodeId;

    /**
     * The title is left empty because the screen draws its own header; nothing is loaded until
     * init runs.
     */
    public DialogueScreen(DialogueOpenPacket packet) {
        super(Component.literal(""));
        this.npcName     = packet.npcName();
        this.npcTitle    = packet.npcTitle();
        this.nodes       = packet.nodes();
        this.startNodeId = packet.startNodeId();
    }

    @Override
    protected void init() {
        // Minecraft calls init when the screen opens and again after a resize, and each call
        // starts over from the start node. The start node must exist in the map, or loadPage fails
        // on a null node.
        loadNode(nodes.get(startNodeId));
    }

    // ── Navigation ────────────────────────────────────────────────────────────

    private void loadNode(DialogueNode node) {
        this.currentNode = node;
        this.currentPage = 0;
        this.showChoices = false;
        clearButtons();
        loadPage(0);
    }

    /**
     * pageIndex must be a valid index into the node's pages; the typewriter restarts from an empty
     * string, and any choice buttons are removed.
     */
    private void loadPage(int pageIndex) {
        this.currentPage   = pageIndex;
        this.fullText      = currentNode.getPages().get(pageIndex);
        this.displayedText = new StringBuilder();
        this.charIndex     = 0;
        this.tickCounter   = 0;
        this.textFinished  = false;
        this.showChoices   = false;
        clearButtons();
    }

    private void clearButtons() {
        this.clearWidgets();
    }

    private void showChoiceButtons() {
        showChoices = true;
        // Buttons fill the right third, inset 16 px from the separator. For example, at width 480
        // each button is 128 px wide and starts at x = 336. The 26 px spacing leaves a 6 px gap
        // between 20 px buttons.
        int btnW = this.width / 3 - 32;
        int btnH = 20;
        int startX = this.width * 2 / 3 + 16;
        int startY = this.height - BAR_BOTTOM_H + 16;
        int spacing = 26;

        int i = 0;
        for (var choice : currentNode.getChoices()) {
            // Each button's press callback captures its own choice.
            var c = choice;
            addRenderableWidget(new DialogueChoiceButton(
                startX, startY + i * spacing, btnW, btnH,
                Component.literal(choice.getLabel()),
                choice.getType(),
                btn -> onChoiceSelected(c)
            ));
            i++;
        }
    }

    private void onChoiceSelected(DialogueChoice choice) {
        lastChoiceId = choice.getId();
        lastChoiceNode = currentNode;

        // Server-update choices send the node and choice ids right away, before any navigation.
        if (choice.isServerUpdate()) {
            PacketDistributor.sendToServer(
                new DialogueChoicePacket(currentNode.getId(), choice.getId()));
        }

        // An end choice closes the screen even if it names a next node.
        if (choice.isEnd()) {
            closeDialogue();
            return;
        }

        // A next node id missing from the map also ends the dialogue.
        DialogueNode next = nodes.get(choice.getNextNodeId());
        if (next != null) {
            loadNode(next);
        } else {
            closeDialogue();
        }
    }

    /**
     * Sends a packet for the latest choice if any was made on this screen. Closing before any
     * choice sends nothing.
     */
    private void closeDialogue() {
        if (lastChoiceId != null) {
            PacketDistributor.sendToServer(
                new DialogueChoicePacket(lastChoiceNode.getId(), lastChoiceId));
        }
        onClose();
    }

    // ── Input ─────────────────────────────────────────────────────────────────

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // Space has three roles. While text is typing, it reveals the full page. When typing is
        // done and no choices are shown, it turns to the next page, or closes on a last page with
        // no choices. While choices are shown, it does nothing. It is always consumed.
        if (keyCode == GLFW.GLFW_KEY_SPACE) {
            if (!textFinished) {
                skipText();
            } else if (!showChoices) {
                if (!currentNode.isLastPage(currentPage)) {
                    loadPage(currentPage + 1);
                } else if (!currentNode.hasChoices()) {
                    closeDialogue();
                }
            }
            return true;
        }
        // Other keys, including Escape, go to the base screen; because shouldCloseOnEsc is true,
        // Escape closes through onClose and skips closeDialogue's packet.
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    /**
     * Setting charIndex to the full length also fills the progress bar.
     */
    private void skipText() {
        displayedText = new StringBuilder(fullText);
        charIndex     = fullText.length();
        textFinished  = true;
        onTextFinished();
    }

    /**
     * Buttons appear only after the last page finishes typing; earlier pages just wait for space.
     */
    private void onTextFinished() {
        this.textFinished = true;
        if (currentNode.isLastPage(currentPage) && currentNode.hasChoices()) {
            showChoiceButtons();
        }
    }

    // ── Tick & texte ──────────────────────────────────────────────────────────

    @Override
    public void tick() {
        // Once the page is complete, ticks stop touching the typewriter state, so onTextFinished
        // runs once per page.
        if (textFinished) return;
        tickCounter++;
        // With TEXT_SPEED 1, one character appears per tick. A 60-character page shows its last
        // character on tick 60, and tick 61 takes the else branch to finish.
        if (tickCounter >= TEXT_SPEED) {
            tickCounter = 0;
            if (charIndex < fullText.length()) {
                displayedText.append(fullText.charAt(charIndex));
                charIndex++;
                // A short UI click plays for each revealed character.
                Minecraft.getInstance().getSoundManager().play(
                    SimpleSoundInstance.forUI(SoundEvents.TRIPWIRE_CLICK_OFF, 1.0f, 0.3f));
            } else {
                onTextFinished();
            }
        }
    }

    // ── Rendu ─────────────────────────────────────────────────────────────────

    @Override
    public void render(GuiGraphics g, int mx, int my, float delta) {
        // Ne pas appeler renderBackground() — le jeu reste visible

        // ── Barre du haut ─────────────────────────────────────────────────────
        g.fill(0, 0, width, BAR_TOP_H, COL_BG);
        // One-pixel border along the bottom edge of the top bar.
        g.fill(0, BAR_TOP_H - 1, width, BAR_TOP_H, COL_BORDER);

        // Accent orange
        g.fill(20, 10, 23, 26, COL_ORANGE);

        // Nom et titre PNJ
        g.drawString(font, npcName,  30, 14, COL_WHITE,  false);
        g.drawString(font, npcTitle, 30, 26, COL_ORANGE, false);

        // Hint espace
        g.drawString(font, "ESPACE  Passer", width - 100, 20, COL_DIM, false);

        // ── Barre du bas ──────────────────────────────────────────────────────
        int barY = height - BAR_BOTTOM_H;
        // The bottom bar spans the full width; text uses the left two thirds and choices the right
        // third.
        g.fill(0, barY, width, height, COL_BG);
        g.fill(0, barY, width, barY + 1, COL_BORDER);

        // Texte du dialogue
        drawWrappedText(g, displayedText.toString(), 24, barY + 14, width * 2 / 3 - 32);

        // Ligne séparatrice centrale (zone de choix)
        int separatorX = width * 2 / 3 + 8;
        // The separator sits 8 px into the right third, just left of the buttons at +16.
        g.fill(separatorX, barY + 10, separatorX + 1, height - 10, COL_BORDER);

        // Curseur de frappe au bon endroit
        if (!textFinished) {
            // Splits with the same width and line pitch as drawWrappedText, so the cursor lands at
            // the end of the last drawn line. For example, with three lines, cursorY = barY + 14 +
            // 2 × (lineHeight + 2). It blinks on and off every 400 ms.
            List<net.minecraft.util.FormattedCharSequence> lines = font.split(
                Component.literal(displayedText.toString()), width * 2 / 3 - 32);
            boolean showCursor = (System.currentTimeMillis() / 400) % 2 == 0;
            if (showCursor && !lines.isEmpty()) {
                int cursorY = barY + 14 + (lines.size() - 1) * (font.lineHeight + 2);
                FormattedCharSequence lastLine = lines.get(lines.size() - 1);
                int cursorX = 24 + font.width(lastLine);
                g.fill(cursorX + 1, cursorY, cursorX + 3, cursorY + font.lineHeight, COL_ORANGE);
            }
        }

        // Indicateur de progression du texte de la page
        float progress = fullText.isEmpty() ? 1f : (float) charIndex / fullText.length();
        g.fill(0, barY, (int)(width * progress), barY + 1, 0x88F97316);

        // Draws the added widgets, such as the choice buttons, after the bars so they appear on
        // top.
        super.render(g, mx, my, delta);
    }

    /**
     * Each wrapped line sits lineHeight + 2 px below the previous one.
     */
    private void drawWrappedText(GuiGraphics g, String text, int x, int y, int maxWidth) {
        List<net.minecraft.util.FormattedCharSequence> lines =
            font.split(Component.literal(text), maxWidth);
        int lineY = y;
        for (FormattedCharSequence line : lines) {
            g.drawString(font, line, x, lineY, COL_TEXT, false);
            lineY += font.lineHeight + 2;
        }
    }

    // ── Helpers pour split des FormattedCharSequence ──────────────────────────

    private String getLastLine(String text, int maxWidth) {
        List<FormattedCharSequence> lines = font.split(Component.literal(text), maxWidth);
        if (lines.isEmpty()) return "";
        return font.substrByWidth(Component.literal(text), maxWidth).getString();
    }

    private int countLines(String text, int maxWidth) {
        return Math.max(0, font.split(Component.literal(text), maxWidth).size() - 1);
    }

    // ── Override pour ne pas flouter le jeu en arrière-plan ──────────────────

    @Override
    protected void renderBlurredBackground(float partialTick) {
        // Ne rien faire — pas de flou sur Thaldron
    }

    /**
     * The game keeps running while the dialogue is open.
     */
    @Override
    public boolean isPauseScreen() { return false; }

    @Override
    public boolean shouldCloseOnEsc() { return true; }

    @Override
    public void onClose() {
        super.onClose();
    }
}
