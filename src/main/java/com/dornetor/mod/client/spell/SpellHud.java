/*
 * Draws the spell bar in a scaled HUD space: a socle sized by blockWidth, then one tile per spell.
 * If SpellEngineBridge currently has spells, engineSlot draws those and the DorneTor slots are
 * skipped. Otherwise each filled loadout slot gets its icon, a gold flash when its cooldown ends,
 * a cooldown overlay with remaining seconds, a mana marker and its key label. count drives
 * visibility and width alike, so isVisible, blockWidth and render agree on the tile count, while
 * readyAt and wasCooling carry per-slot state from frame to frame.
 */
package com.dornetor.mod.client.spell;

import com.dornetor.mod.client.hud.HudRenderer;
import com.dornetor.mod.client.hud.HudState;
import com.dornetor.mod.client.hud.HudStyle;
import com.dornetor.mod.client.hud.HudTiles;
import com.mojang.blaze3d.systems.RenderSystem;

import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.neoforged.neoforge.client.event.RenderGuiEvent;

/**
 * Active-spell bar drawn above the stats bar: one square tile per filled
 * slot (up to 5), or Spell Engine's own spells when it drives the bar.
 *
 * Spells blocked by their mana cost get a small diamond marker on the tile.
 */
public final class SpellHud {
    private SpellHud() {}

    // Tile, icon and gap sizes in GUI pixels.
    private static final int SLOT_SIZE = 15;
    private static final int ICON_SIZE = 11;
    private static final int SLOT_GAP = 2;
    /** Horizontal padding of the socle around the tiles. */
    private static final int PAD_X = HudTiles.soclePad(SLOT_SIZE);
    private static final float KEY_SCALE = 0.5f;

    /** Flash shown on a tile when its cooldown ends. */
    private static final long READY_FLASH_MS = 450;
    /**
     * Per slot, the time its cooldown last ended; starting at 0 means no flash appears on the
     * first frame.
     */
    private static final long[] readyAt = new long[5];
    /**
     * Per slot, whether it was cooling on the previous frame, used to detect the moment a cooldown
     * ends.
     */
    private static final boolean[] wasCooling = new boolean[5];

    /** Visible when at least one tile would be drawn. */
    public static boolean isVisible() {
        return count() > 0;
    }

    /** Number of tiles drawn: the engine spells when Spell Engine drives
     *  the bar, else the filled DorneTor slots. */
    public static int count() {
        // Engine spells win whenever the bridge reports any; empty loadout slots are never
        // counted.
        int engine = SpellEngineBridge.current().size();
        if (engine > 0) return engine;
        int n = 0;
        for (int i = 0; i < 5; i++) {
            if (!ClientSpellLoadout.get(i).isEmpty()) n++;
        }
        return n;
    }

    /** Total width of the block, padding included. */
    public static int blockWidth() {
        int n = count();
        // Example: three tiles give 3*15 + 2*2 + 2*PAD_X = 49 + 2*PAD_X pixels.
        return n == 0 ? 0 : n * SLOT_SIZE + (n - 1) * SLOT_GAP + 2 * PAD_X;
    }

    public static void render(RenderGuiEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.screen != null || mc.options.hideGui) return;
        int count = count();
        if (count == 0) return;

        GuiGraphics g = event.getGuiGraphics();
        Font font = mc.font;
        float s = HudStyle.scale(g.guiWidth(), g.guiHeight());
        g.pose().pushPose();
        g.pose().scale(s, s, 1f);
        // vw and vh are the screen size in the scaled units the bar is laid out in.
        int vw = Math.round(g.guiWidth() / s);
        int vh = Math.round(g.guiHeight() / s);

        int w = blockWidth();
        int cx = HudRenderer.centerX(vw);
        // Tiles sit half a tile above the bar row, one pixel higher.
        int y = HudRenderer.barRowY(vh) + 4 - SLOT_SIZE / 2 - 1;
        // Socle centered under the tiles.
        int bx0 = cx - w / 2;
        // The socle is drawn first so the tiles sit on top of it.
        HudTiles.socle(g, bx0, y, w, SLOT_SIZE);
        long now = System.currentTimeMillis();
        int x = bx0 + PAD_X;
        // When Spell Engine drives the bar, draw only its spells.
        var seSpells = SpellEngineBridge.current();
        if (!seSpells.isEmpty()) {
            for (var sp : seSpells) {
                engineSlot(g, font, x, y, sp);
                x += SLOT_SIZE + SLOT_GAP;
            }
            // The engine path returns early, so it pops the pose itself.
            g.pose().popPose();
            return;
        }
        for (int i = 0; i < 5; i++) {
            String spellId = ClientSpellLoadout.get(i);
            // Empty slots take no space; filled slots pack together from the left.
            if (spellId.isEmpty()) {
                continue;
            }
            SpellData spell = SpellData.byId(spellId);
            // A spell id with no SpellData counts as not cooling and gets only a background tile
            // and key label.
            float remaining = spell == null ? 0f : ClientSpellCooldowns.remainingSeconds(i);
            boolean cooling = remaining > 0f;
            // Brief gold flash when the cooldown ends.
            if (wasCooling[i] && !cooling) readyAt[i] = now;
            wasCooling[i] = cooling;
            long ago = now - readyAt[i];
            if (spell != null && ago < READY_FLASH_MS) {
                // Alpha starts at 0x90 and falls linearly; 225 ms after the cooldown ends it is
                // round(144 * 0.5) = 72.
                int flashA = Math.round(0x90 * (1f - ago / (float) READY_FLASH_MS));
                // The flash extends two pixels past each side of the tile.
                g.fill(x - 2, y - 2, x + SLOT_SIZE + 2, y + SLOT_SIZE + 2,
                        (flashA << 24) | 0xF5BF7A);
            }
            // Tile background.
            HudTiles.spellTile(g, x, y, SLOT_SIZE);

            // Icon is always drawn; darkened while cooling.
            boolean ready = spell != null && !cooling;
            if (spell != null) {
                int pad = 2;
                // The icon blit is a direct draw: flush pending batches before
                // changing blend and shader color, and restore them after.
                g.flush();
                RenderSystem.enableBlend();
                RenderSystem.defaultBlendFunc();
                if (cooling) RenderSystem.setShaderColor(0.38f, 0.38f, 0.42f, 1f);
                // The full 32x32 icon texture is shrunk to 11 pixels, inset 2 pixels from the tile
                // edge.
                g.blit(spell.icon(), x + pad, y + pad, ICON_SIZE, ICON_SIZE,
                        0f, 0f, 32, 32, 32, 32);
                // Shader colour and blend are reset so later HUD drawing is not tinted.
                RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
                RenderSystem.disableBlend();
                // Mana marker in the tile corner when ready but blocked by the mana cost.
                if (!cooling && HudState.getMana() < spell.manaCost()) {
                    // The larger dark diamond goes first and the smaller blue one on top, giving a
                    // blue diamond with a dark outline.
                    diamond(g, x + SLOT_SIZE - 4, y + SLOT_SIZE - 4, 2, 0xFF06090F);
                    diamond(g, x + SLOT_SIZE - 4, y + SLOT_SIZE - 4, 1, 0xFF5AB0F5);
                }

                if (cooling) {
                    // Dark overlay covering the remaining fraction of the
                    // cooldown, with a gold top edge.
                    float elapsed = ClientSpellCooldowns.remainingFraction(i, spell.cooldownTicks());
                    // Example: a fraction of 0.5 gives round(5.5) = 6 rows, filled up from the
                    // bottom of the icon area.
                    int fillH = Math.round(ICON_SIZE * elapsed);
                    int top = y + SLOT_SIZE - pad - fillH;
                    g.fill(x + pad, top, x + SLOT_SIZE - pad, y + SLOT_SIZE - pad, 0xB0060A12);
                    if (fillH > 0) {
                        g.fill(x + pad, top, x + SLOT_SIZE - pad, top + 1, 0xC0F5BF7A);
                    }
                    // Remaining seconds over the icon.
                    String label = remaining >= 10f
                            ? String.valueOf(Math.round(remaining))
                            : String.format(Locale.ROOT, "%.1f", remaining);
                    // Scaled to 0.65, centered on the tile.
                    final float MINI = 0.65f;
                    g.pose().pushPose();
                    g.pose().translate(x + SLOT_SIZE / 2f, y + SLOT_SIZE / 2f - 2.5f, 0f);
                    g.pose().scale(MINI, MINI, 1f);
                    // Shifting by half the unscaled width centres the text once scaled; e.g. 12.4
                    // s shows as 12 and 3.46 s as 3.5, with Locale.ROOT keeping a dot as the
                    // separator.
                    g.drawString(font, label, -font.width(label) / 2, 0, 0xFFFFFFFF, true);
                    g.pose().popPose();
                }
            }
            // Key label above the tile.
            HudTiles.key(g, font, SpellKeys.name(i),
                    x + SLOT_SIZE / 2, y - 8 + 1);
            // The next tile starts 17 pixels further right.
            x += SLOT_SIZE + SLOT_GAP;
        }
        g.pose().popPose();
    }

    /** Engine tile: the item or the spell icon texture, a cooldown overlay
     *  and the key label. */
    private static void engineSlot(GuiGraphics g, Font font, int x, int y,
            SpellEngineBridge.Spell s) {
        // A cooldown at or below 0.001 counts as ready.
        boolean cooling = s.cooldown() > 0.001f;
        HudTiles.spellTile(g, x, y, SLOT_SIZE);
        int pad = 2;
        // An item takes priority over the icon texture.
        if (!s.item().isEmpty()) {
            var pose = g.pose();
            pose.pushPose();
            pose.translate(x + pad, y + pad, 0f);
            // Items render at 16 pixels, so scaling by 11/16 fits them in the icon area.
            float scale = ICON_SIZE / 16f;
            pose.scale(scale, scale, 1f);
            g.renderItem(s.item(), 0, 0);
            pose.popPose();
        } else {
            // A null icon draws no image, leaving the bare tile.
            var tex = SpellEngineBridge.texture(s.icon());
            if (tex != null) {
                // Blit direct (non-batched): flush before touching shader
                // color, full restore after — same protocol as the default
                // slot path.
                g.flush();
                RenderSystem.enableBlend();
                RenderSystem.defaultBlendFunc();
                if (cooling) RenderSystem.setShaderColor(0.38f, 0.38f, 0.42f, 1f);
                // Engine icon textures are drawn as a full 16x16 image.
                g.blit(tex, x + pad, y + pad, ICON_SIZE, ICON_SIZE,
                        0f, 0f, 16, 16, 16, 16);
                RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
                RenderSystem.disableBlend();
            }
        }
        if (cooling) {
            // Overlay from the bottom, sized by the remaining cooldown.
            int fillH = Math.round(ICON_SIZE * Math.min(1f, s.cooldown()));
            int top = y + SLOT_SIZE - pad - fillH;
            g.fill(x + pad, top, x + SLOT_SIZE - pad, y + SLOT_SIZE - pad, 0xB0060A12);
            if (fillH > 0) {
                g.fill(x + pad, top, x + SLOT_SIZE - pad, top + 1, 0xC0F5BF7A);
            }
        }
        HudTiles.key(g, font, s.key(), x + SLOT_SIZE / 2, y - 8 + 1);
    }

    /**
     * Fills one row at a time; row dy has half-width r - |dy|, so r = 2 gives rows 1, 3, 5, 3 and
     * 1 pixels wide around (cx, cy).
     */
    private static void diamond(GuiGraphics g, int cx, int cy, int r, int color) {
        for (int dy = -r; dy <= r; dy++) {
            int half = r - Math.abs(dy);
            g.fill(cx - half, cy + dy, cx + half + 1, cy + dy + 1, color);
        }
    }
}
