/*
 * Runs a timed reveal for a loot container: each frame drawContainer stamps the open time once,
 * calls schedule() to give every newly seen non-empty slot a start time after the previous item,
 * then draws a rank-based halo, a spark burst and a one-shot sound per slot. reveal() turns
 * elapsed time into a 0..1 progress that showTint and renderSlot use to hide, pop in or fully draw
 * each item. The per-slot arrays start, rank, sounded and planned are shared by all of these and
 * keyed by slot index. A button under the grid quick-moves every non-empty container slot.
 */
package com.dornetor.mod.client.screen;

import com.dornetor.mod.client.rarity.ItemRarity;
import com.dornetor.mod.client.screen.widget.CustomButton;
import com.dornetor.mod.client.screen.widget.PageStyle;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

/** Coffre de loot — tirage dramatique : chaque item se révèle un par un, drumroll croissant,
 *  suspense, effets de particules selon la rareté. Bouton « Tout prendre » sous la grille. */
public class LootChestScreen extends StorageScreen {

    private static final int BTN_W = 120, BTN_H = 18;
    // Durée du « reveal » + délai avant l'item suivant, indexés par rang + 1.
    private static final int[] DUR  = {110, 120, 220, 300, 400, 550};
    /**
     * The DUR, GAP, GLOW and SPARKS tables are all read at rank + 1, so the clamped ranks -1..4
     * map onto indexes 0..5; every table must keep six entries.
     */
    private static final int[] GAP  = {40,  50,  280, 450, 650, 950};
    private static final int[] GLOW = {2,   3,   6,   9,   12,  16};   // amplitude du halo
    private static final int[] SPARKS = {0, 2,   7,   14,  22,  34};   // particules à la révélation
    private static final int COMMON_WHITE = 0xFFF2F4F8;

    /**
     * Style key passed in by the caller; it picks the accent colour and the subtitle text.
     */
    private final String style;
    /**
     * Stays -1 until the first drawContainer call; until then reveal() reports every slot as fully
     * shown.
     */
    private long openedAt = -1;
    /**
     * Fixed at 64 entries: slots with an index of 64 or more are never scheduled, and reveal()
     * returns 1 for them so they are drawn normally.
     */
    private final long[] start = new long[64];
    private final int[] rank  = new int[64];
    private final boolean[] sounded = new boolean[64];
    private final boolean[] planned = new boolean[64];
    /**
     * Starts at 180 ms, so the earliest reveal begins 180 ms after opening; each scheduled item
     * pushes it past its own reveal and gap.
     */
    private long cursor = 180; // temps (depuis l'ouverture) où le prochain item peut commencer

    public LootChestScreen(AbstractContainerMenu menu, Inventory inv, Component title, String style) {
        super(menu, inv, title, 9);
        this.style = style;
    }

    @Override protected boolean wantsCamera() { return true; }

    /**
     * Unknown style keys fall through to the default warm accent.
     */
    private int accent() { return switch (style) {
        case "crypte"   -> 0xFFB98CF0;
        case "fonderie" -> 0xFFF59A3C;
        case "ruines"   -> 0xFF8CD05A;
        case "cle"      -> 0xFF6FA8F0;
        default         -> 0xFFF5BF7A;
    }; }

    /** Pré-calcule le planning : chaque item a une heure de début. Les semi-légendaires+ sont
     *  différés (gap plus long) → tension ; ils se succèdent. Appelé chaque frame (idempotent). */
    private void schedule() {
        // Milliseconds since the screen was first drawn.
        long now = System.currentTimeMillis() - openedAt;
        for (int i = 0; i < containerSize && i < start.length; i++) {
            if (planned[i]) continue;
            ItemStack st = menu.slots.get(i).getItem();
            // An empty slot is marked with -1 but not planned, so it is checked again on later
            // frames and scheduled if an item arrives.
            if (st.isEmpty()) { start[i] = -1; continue; }
            // Once planned, a slot keeps its start time and rank even if its item later changes or
            // is taken; this is what makes repeated calls harmless.
            planned[i] = true;
            // Clamping keeps rank + 1 inside the six-entry tables whatever ItemRarity returns.
            rank[i] = Math.max(-1, Math.min(4, ItemRarity.of(st).rank())); // borné à -1…4
            int r = rank[i] + 1;
            // Items found after the queue has run dry start 60 ms from now instead of at a cursor
            // already in the past.
            long t = Math.max(cursor, now + 60);            // jamais dans le passé au 1er plan
            // Example: a common item (r = 1) at t = 180 moves the cursor to 180 + 120 + 50 = 350;
            // a following rank-3 item (r = 4) starts at 350 + 650 / 3 = 566 and moves the cursor
            // to 566 + 400 + 650 = 1616.
            if (r >= 3) t += GAP[r] / 3; // « drumroll » : attente avant le semi-légendaire+
            start[i] = t;
            cursor = t + DUR[r] + GAP[r];
        }
    }

    /** Progression 0..1 du reveal de l'item i (0 avant son tour, pleine après coup). */
    private float reveal(int i) {
        // Returns 1 (fully shown) before the first draw and for slots beyond the arrays; returns 0
        // for slots not yet planned.
        if (openedAt < 0 || i >= start.length) return 1f;
        if (!planned[i]) return 0f;
        if (start[i] < 0) return 1f;
        float d = DUR[rank[i] + 1];
        // Example: an epic-duration item (DUR 400) 100 ms past its start gives 0.25; before its
        // start the value clamps to 0, after 400 ms to 1.
        return Math.max(0f, Math.min(1f, (System.currentTimeMillis() - openedAt - start[i]) / d));
    }

    @Override // l'item n'apparaît que quand il « tombe » ; avant, rien sur la case.
    protected boolean showTint(int index) { return index >= containerSize || reveal(index) > 0f; }

    /**
     * Lowest edge of the container grid in screen units (slot y plus 18); it is 0 when the
     * container has no slots.
     */
    private int gridBottom() {
        int b = 0;
        for (int i = 0; i < containerSize; i++) b = Math.max(b, menu.slots.get(i).y + 18);
        return b;
    }

    /**
     * Returns {x, y, width, height}: centred in the left column, 12 units below the grid; both
     * drawing and mouseClicked use it so the hit box matches the drawing.
     */
    private int[] button() { return new int[] { leftW() / 2 - BTN_W / 2, gridBottom() + 12, BTN_W, BTN_H }; }

    @Override
    protected void drawContainer(GuiGraphics g, Font font, int mx, int my, float pt) {
        // Must run before schedule(), which measures its times from openedAt.
        if (openedAt < 0) openedAt = System.currentTimeMillis();
        schedule();
        int acc = accent();

        PageStyle.smallCentered(g, font, style.equals("cle") ? "Coffre commun à toute l'équipe" : "Butin pour toi seul",
                leftW() / 2, 28, 0xFFA0A8B8);

        // Effet de la rareté : halo qui pulse + gerbe de particules à la révélation.
        long now = System.currentTimeMillis() - openedAt;
        // Unplanned and empty slots are skipped, so no effect or sound plays for a slot until
        // schedule() has given it a start time.
        for (int i = 0; i < containerSize && i < start.length; i++) {
            Slot s = menu.slots.get(i);
            ItemStack st = s.getItem();
            if (st.isEmpty() || !planned[i] || start[i] < 0) continue;
            int r = rank[i] + 1;
            int col = color(rank[i], st) & 0xFFFFFF;
            // Negative before the start time, which keeps both the sound and the halo off until
            // then.
            float e = (float) (now - start[i]) / DUR[r];           // 0→1 pendant la révélation
            // Measures the fade-out after the reveal over DUR + GAP; example with r = 1: 170 ms
            // after a 120 ms reveal gives 170 / 170 = 1 and the halo ends.
            float after = (float) (now - start[i] - DUR[r]) / (DUR[r] + GAP[r]); // vie de l'item

            // Note musicale à la révélation : ton selon le rang (commun discret → mythique éclatant).
            if (e >= 0 && !sounded[i]) { sounded[i] = true; sound(rank[i]); }

            if (e >= 0 && after < 1f) {
                // The halo alpha ramps up with e during the reveal, then falls as 1 - after; the
                // halo grows with e and stays at full size while fading.
                float k = e < 1f ? e : 1f - after;
                // Ranks 2 and above (r >= 3) reach alpha 190, lower ranks 130.
                int a = (int) (Math.max(0, k) * (r >= 3 ? 190 : 130));
                int grow = (int) ((e < 1f ? e : 1f) * GLOW[r]);
                g.fill(s.x - 1 - grow, s.y - 1 - grow, s.x + 17 + grow, s.y + 17 + grow, (a << 24) | col);
                // Ranks 3 and 4 (r >= 4) also get an outline 2 units outside the halo, slightly
                // more opaque and capped at 255.
                if (r >= 4) g.renderOutline(s.x - 3 - grow, s.y - 3 - grow, 22 + 2 * grow, 22 + 2 * grow,
                        (Math.min(255, a + 40) << 24) | col);
            }

            // Gerbe d'étincelles qui jaillit puis s'éteint (vie courte dans le temps).
            float life = (float) (now - start[i]) / (DUR[r] + GAP[r] + 300);
            // Rank -1 has no sparks (SPARKS[0] is 0); the burst lasts DUR + GAP + 300 ms, e.g. 550
            // + 950 + 300 = 1800 ms at rank 4.
            if (SPARKS[r] > 0 && life > 0 && life < 1) {
                // Seeded per slot and per opening, so every frame draws the same angles and speeds
                // and the particles move only through life.
                java.util.Random rnd = new java.util.Random((long) i * 7919 + openedAt);
                for (int p = 0; p < SPARKS[r]; p++) {
                    double ang = rnd.nextDouble() * Math.PI * 2;
                    double speed = 18 + rnd.nextDouble() * (14 + 6 * r);
                    double x = s.x + 8 + Math.cos(ang) * speed * life;
                    // The 22 * life² term pulls sparks downward more as they age.
                    double y = s.y + 8 + Math.sin(ang) * speed * life + 22 * life * life; // légère gravité
                    int a = (int) ((1 - life) * 230);
                    // At r >= 4 every third spark is 2 pixels wide instead of 1.
                    int size = r >= 4 && p % 3 == 0 ? 2 : 1;
                    g.fill((int) x, (int) y, (int) x + size, (int) y + size, (a << 24) | col);
                }
            }
        }

        // Bouton « Tout prendre » — actif dès qu'il reste un objet dans le coffre.
        boolean any = false;
        // The button is active while any container slot still holds an item.
        for (int i = 0; i < containerSize; i++)
            if (!menu.slots.get(i).getItem().isEmpty()) { any = true; break; }
        int[] b = button();
        // Hover is only taken into account when the button is active.
        boolean hov = any && mx >= b[0] && mx < b[0] + b[2] && my >= b[1] && my < b[1] + b[3];
        CustomButton.roundedFill(g, b[0], b[1], b[2], b[3], hov ? 0xE0303A4C : 0xC0181C26);
        CustomButton.roundedStroke(g, b[0], b[1], b[2], b[3], any ? (hov ? 0xFFFFFFFF : acc) : 0xFF3A4150);
        PageStyle.smallCentered(g, font, any ? "TOUT PRENDRE" : "COFFRE VIDE", b[0] + b[2] / 2, b[1] + 6,
                any ? (hov ? 0xFFFFFFFF : acc) : 0xFF5C6370);
    }

    /** Ton de révélation selon le rang : commun = discret, mythique = fanfare. */
    private static void sound(int rank) {
        // rank is the clamped slot rank, so only -1..4 reach this switch.
        net.minecraft.sounds.SoundEvent ev; float pitch, vol;
        switch (rank) {
            case 1 -> { ev = net.minecraft.sounds.SoundEvents.NOTE_BLOCK_BELL.value(); pitch = 1.4f; vol = 0.35f; }
            case 2 -> { ev = net.minecraft.sounds.SoundEvents.AMETHYST_BLOCK_CHIME; pitch = 1.2f; vol = 0.9f; }
            case 3 -> { ev = net.minecraft.sounds.SoundEvents.AMETHYST_BLOCK_CHIME; pitch = 0.8f; vol = 1.0f; }
            case 4 -> { ev = net.minecraft.sounds.SoundEvents.UI_TOAST_CHALLENGE_COMPLETE; pitch = 1.3f; vol = 0.5f; }
            // Rank 0 and rank -1 both land here, with a pitch randomised between 1.2 and 1.5.
            default -> { ev = net.minecraft.sounds.SoundEvents.ITEM_PICKUP; pitch = 1.2f + (float) Math.random() * 0.3f; vol = 0.18f; } // commun : léger cliquetis
        }
        net.minecraft.client.Minecraft.getInstance().getSoundManager()
                .play(net.minecraft.client.resources.sounds.SimpleSoundInstance.forUI(ev, pitch, vol));
    }

    @Override
    protected void renderSlot(GuiGraphics g, Slot slot) {
        // Index within menu.slots; container slots come first, so an index below containerSize
        // means a chest slot.
        int idx = menu.slots.indexOf(slot);
        if (idx >= 0 && idx < containerSize && !slot.getItem().isEmpty()) {
            float r = reveal(idx);
            // Returning without calling super leaves the slot visually empty.
            if (r <= 0) return;                               // rien n'est dessiné avant son tour
            if (r >= 1) { super.renderSlot(g, slot); return; }
            // Apparition : l'item grandit depuis le centre de la case en dépassant sa taille,
            // puis se calme (bump élastique).
            float over = 0.10f + 0.05f * Math.max(0, rank[Math.min(idx, rank.length - 1)]);
            // The item grows from 0 to 1 + over by progress 0.7, then shrinks back to 1; with rank
            // 4 over is 0.30, so progress 0.35 gives 0.65 and 0.85 gives 1.15.
            float sc = r < 0.7f ? (r / 0.7f) * (1f + over)
                                : (1f + over) - ((r - 0.7f) / 0.3f) * over;
            // Translate, scale, translate back scales around the slot centre (x + 8, y + 8)
            // instead of its corner.
            g.pose().pushPose();
            g.pose().translate(slot.x + 8, slot.y + 8, 0);
            g.pose().scale(sc, sc, 1f);
            g.pose().translate(-(slot.x + 8), -(slot.y + 8), 0);
            super.renderSlot(g, slot);
            g.pose().popPose();
            return;
        }
        super.renderSlot(g, slot);
    }

    @Override
    public boolean mouseClicked(double mx, double my, int b) {
        // The button rectangle is in the canvas reference space, so the raw mouse position is
        // converted before testing.
        double rx = canvas.toRefX(mx), ry = canvas.toRefY(my);
        int[] bt = button();
        // Only button 0 (left click) triggers the take-all.
        if (b == 0 && rx >= bt[0] && rx < bt[0] + bt[2] && ry >= bt[1] && ry < bt[1] + bt[3]) {
            // Tout prendre : vide chaque case un clic à la fois (réutilise la logique de transfert).
            boolean took = false;
            for (int i = 0; i < containerSize; i++) {
                Slot s = menu.slots.get(i);
                // Each non-empty slot gets a QUICK_MOVE click, so moving items follows the same
                // transfer path as a shift-click; items that do not fit stay in the chest.
                if (!s.getItem().isEmpty()) { slotClicked(s, s.index, 0, ClickType.QUICK_MOVE); took = true; }
            }
            if (took) net.minecraft.client.Minecraft.getInstance().getSoundManager()
                    .play(net.minecraft.client.resources.sounds.SimpleSoundInstance.forUI(
                            net.minecraft.sounds.SoundEvents.ARMOR_EQUIP_LEATHER.value(), 1.1f, 0.8f));
            // A left click on the button is consumed even when nothing was taken.
            return true;
        }
        return super.mouseClicked(mx, my, b);
    }

    // Couleur du « tirage » : rang négatif gris clair, commun blanc, les autres suivent leur rareté.
    private static int color(int rank, ItemStack st) {
        // Rank -1 gets light grey, rank 0 the common white; only positive ranks ask ItemRarity for
        // a colour.
        if (rank < 0) return 0xFFB8BCC6;
        if (rank == 0) return COMMON_WHITE;          // commun
        return ItemRarity.of(st).color();
    }
}
