/*
 * Draws a themed hotbar and off-hand slot after the rest of the GUI, only while no screen is open
 * and the GUI is shown. onRenderHud centres a group of TOTAL_W logical pixels and runs two passes
 * over the same slots. The first pass draws plaques, rarity tints and the weapon ghost, then
 * flushes; the second draws items and their decorations, so items always sit over every plaque.
 * renderSlot serves both passes, chosen by its items flag.
 */
package com.dornetor.mod.client.hud;

import com.dornetor.mod.client.rarity.ItemRarity;
import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.item.ItemStack;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderGuiEvent;

/**
 * Themed hotbar + off-hand slot:
 * - off-hand slot on the left, separated from the hotbar by {@link #OFFHAND_GAP};
 * - 9 hotbar cells, the last one (weapon slot) set a few pixels apart and
 *   showing a ghost sword when empty;
 * - the SELECTED slot (hotbar only) gets the selected plaque.
 *
 * Only drawn while no screen is open and the GUI is visible.
 */
@EventBusSubscriber(modid = "foxdeathmod", value = Dist.CLIENT)
public class HotbarOverlay {

    private static final int SLOT = 18;        // cell size
    private static final int SLOT_GAP = 1;     // breathing room between slots
    private static final int SLOT_STEP = SLOT + SLOT_GAP;   // 19 px pitch
    /** Shift applied to the group and the slot row. */
    static final int X_ADJUST = 1;
    // Plaque height, with the slots padded down from its top.
    private static final int HOTBAR_TOP_PAD = 3;
    private static final int HOTBAR_BOX_H = 24;
    /**
     * BOX_H and TOTAL_W are visible to the rest of the package, so other classes there can lay
     * themselves out around the hotbar.
     */
    static final int BOX_H = HOTBAR_BOX_H;
    private static final int HOTBAR_VISIBLE_COUNT = 9;
    private static final int HOTBAR_SLOT_STEP = 19;
    private static final int SLOT_MARGIN = 1;   // item position inside its 18px cell
    private static final int HOTBAR_W = 170;
    private static final int OFFHAND_GAP = 5;       // the room between off-hand and hotbar
    private static final int WEAPON_GROUP_W = 18;  // the off-hand cell width
    static final int TOTAL_W = 198;

    @SubscribeEvent
    public static void onRenderHud(RenderGuiEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer player = mc.player;
        if (player == null || mc.options.hideGui || mc.screen != null) return;

        GuiGraphics g = event.getGuiGraphics();
        Font font = mc.font;
        float sc = HudStyle.scale(g.guiWidth(), g.guiHeight());
        int vw = Math.round(g.guiWidth() / sc);   // logical (gui-scaled) px
        int vh = Math.round(g.guiHeight() / sc);

        g.pose().pushPose();
        g.pose().scale(sc, sc, 1f);

        // Group centered on TOTAL_W, slots placed inside the bottom plaque.
        int groupStartX = vw / 2 - TOTAL_W / 2 + X_ADJUST;
        // With a logical width of 320 the group starts at 160 - 99 + 1 = 62; X_ADJUST is added to
        // y as well, putting the slot row 19 px above the bottom edge.
        int y = vh - BOX_H + HOTBAR_TOP_PAD + 1 + X_ADJUST;

        int selected = player.getInventory().selected;

        // Off-hand at the left, then the hotbar after OFFHAND_GAP.
        int offhandX = groupStartX;
        // The hotbar begins 18 + 5 = 23 px to the right of the off-hand cell.
        int startX = offhandX + WEAPON_GROUP_W + OFFHAND_GAP;

        // Two passes: all the plaques, then one flush, then all the items.
        // An empty weapon slot (the last one) additionally gets a ghost sword
        // silhouette (empty_slot_sword from the block atlas, alpha 45%).
        for (int pass = 0; pass < 2; pass++) {
            boolean items = (pass == 1);
            renderSlot(g, font, offhandX, y, player.getOffhandItem(), false, items);
            for (int i = 0; i < HOTBAR_VISIBLE_COUNT; i++) {
                // Cells step 19 px, and slot 8 gets 5 px more, landing 157 px past startX instead
                // of 152. Only hotbar cells can be highlighted, because the off-hand call always
                // passes false.
                int sx = startX + i * HOTBAR_SLOT_STEP + (i == 8 ? SLOT_MARGIN + 4 : 0);
                ItemStack st = player.getInventory().items.get(i);
                renderSlot(g, font, sx, y, st, i == selected, items);
                // The ghost belongs to the plaque pass, so the flush that ends the pass sends it
                // out before any item is drawn.
                if (!items && i == 8 && st.isEmpty()) weaponGhost(g, sx, y);
            }
            if (!items) g.flush();
        }

        g.pose().popPose();
    }

    /** Translucent sword silhouette in an empty weapon slot. */
    private static void weaponGhost(GuiGraphics g, int sx, int y) {
        g.flush();   // the sprite comes from the block atlas texture
        TextureAtlasSprite sprite = Minecraft.getInstance()
                .getTextureAtlas(InventoryMenu.BLOCK_ATLAS)
                .apply(ResourceLocation.withDefaultNamespace("item/empty_slot_sword"));
        RenderSystem.enableBlend();
        g.setColor(1f, 1f, 1f, 0.45f);
        g.blit(sx, y, 0, 16, 16, sprite);
        // The 45% tint is reset to opaque straight away, or every later draw would also be faded.
        g.setColor(1f, 1f, 1f, 1f);
        RenderSystem.disableBlend();
    }

    /** One cell: the plaque and rarity tint, or the item and its decorations. */
    private static void renderSlot(GuiGraphics g, Font font, int sx, int y, ItemStack stack, boolean selected, boolean items) {
        // The plaque starts one pixel up and left of the item position, so the 18 px cell frames a
        // 16 px item with a 1 px border; empty or null stacks draw nothing in the item pass.
        int x = sx - 1;
        int top = y - 1;   // the cell extends 1px around the item
        if (items) {
            if (stack != null && !stack.isEmpty()) {
                g.renderItem(stack, sx, y);
                g.renderItemDecorations(font, stack, sx, y);
            }
            return;
        }
        HudStyle.hotbarSlot(g, x, top, SLOT, selected, false);
        ItemRarity.slotTint(g, x, top, SLOT, stack);
    }
}
