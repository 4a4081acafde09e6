/*
 * Restyles another mod's skill-tree screen and moves it below this mod's nav bar, whose height is
 * read fresh on each call from the GUI-scaled window size. The screen's height shrinks by that
 * amount at init, and every incoming mouse Y is reduced by it. The screen's drawing runs under a
 * pose translated down by it; that translation is pushed where the backdrop is drawn and popped at
 * render's return, where the nav bar is drawn. The native tiles, frame pieces, titles and XP
 * sprites are replaced with no-ops; tabs, fill, frame and the points line are redrawn with Kit
 * pieces.
 */
package com.dornetor.mod.mixin;

import com.dornetor.mod.client.kit.Kit;
import com.dornetor.mod.client.kit.KitPage;
import com.dornetor.mod.client.screen.MMOInventoryScreen;
import com.mojang.blaze3d.platform.Window;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Skins the skills tree screen. */
@Pseudo
@Mixin(targets = "net.puffish.skillsmod.client.gui.SkillsScreen", remap = false)
public abstract class SkillsScreenMixin extends Screen {

    /**
     * Padding of the content area inside the screen; the frame and the points line are placed from
     * these values.
     */
    @Shadow(remap = false) private int contentPaddingTop;
    @Shadow(remap = false) private int contentPaddingLeft;
    @Shadow(remap = false) private int contentPaddingRight;
    @Shadow(remap = false) private int contentPaddingBottom;

    protected SkillsScreenMixin(Component title) {
        super(title);
    }

    /** Height of our nav bar, in GUI-scaled pixels. */
    private static int dornetor$nav() {
        // The height depends on the current GUI-scaled size, so it is recomputed on each call and
        // follows window resizes and GUI-scale changes.
        Window w = Minecraft.getInstance().getWindow();
        return MMOInventoryScreen.foreignNavHeight(w.getGuiScaledWidth(), w.getGuiScaledHeight());
    }

    /** Shrink the screen's height by the nav bar so the tree fits below it. */
    @Inject(method = "init", at = @At("HEAD"), remap = false)
    private void dornetor$shrink(CallbackInfo ci) {
        // Set before the rest of init runs, so the screen's layout sees the reduced height and the
        // tree fits in the space under the bar.
        this.height = Minecraft.getInstance().getWindow().getGuiScaledHeight() - dornetor$nav();
    }

    /** Mouse Y shifted into the space of the translated content. */
    @ModifyVariable(method = "render", at = @At("HEAD"), ordinal = 1, argsOnly = true, remap = false)
    private int dornetor$renderY(int my) { return my - dornetor$nav(); }

    /** ordinals 1 = the y double in the handlers' signatures. */
    @ModifyVariable(method = "mouseClicked", at = @At("HEAD"), ordinal = 1, argsOnly = true, remap = false)
    private double dornetor$clickY(double my) { return my - dornetor$nav(); }

    /**
     * Each handler's Y is reduced by the same nav height that render translates by, so hit-testing
     * matches what is drawn.
     */
    @ModifyVariable(method = "mouseReleased", at = @At("HEAD"), ordinal = 1, argsOnly = true, remap = false)
    private double dornetor$releaseY(double my) { return my - dornetor$nav(); }

    @ModifyVariable(method = "mouseDragged", at = @At("HEAD"), ordinal = 1, argsOnly = true, remap = false)
    private double dornetor$dragY(double my) { return my - dornetor$nav(); }

    @ModifyVariable(method = "mouseScrolled", at = @At("HEAD"), ordinal = 1, argsOnly = true, remap = false)
    private double dornetor$scrollY(double my) { return my - dornetor$nav(); }

    /* ── Our backdrop, then the screen's own drawing shifted below the nav bar ── */

    @Redirect(method = "render",
            at = @At(value = "INVOKE",
                    target = "Lnet/puffish/skillsmod/client/gui/SkillsScreen;renderBackground(Lnet/minecraft/client/gui/GuiGraphics;IIF)V"),
            remap = false)
    private void dornetor$background(@Coerce Screen self, GuiGraphics g, int mx, int my, float pt) {
        // The backdrop is drawn before the push, so it covers the whole window unshifted.
        Window w = Minecraft.getInstance().getWindow();
        KitPage.backdrop(g, w.getGuiScaledWidth(), w.getGuiScaledHeight());
        // Every push here must be matched by the pop at render's return; only drawing that follows
        // this call is shifted.
        g.pose().pushPose();
        g.pose().translate(0, dornetor$nav(), 0);
    }

    @Inject(method = "render", at = @At("RETURN"), remap = false)
    private void dornetor$navBar(GuiGraphics g, int mx, int my, float pt, CallbackInfo ci) {
        // Undo the shift first, so the nav bar is drawn in unshifted coordinates at the top of the
        // window.
        g.pose().popPose();
        // Unshifted mouse position, in GUI-scaled pixels.
        Minecraft mc = Minecraft.getInstance();
        // The mouse coordinates passed in were already reduced by the nav height, so the raw
        // cursor is rescaled instead: with a 1920-pixel-wide window and a GUI width of 480, a
        // cursor at 960 gives 960 * 480 / 1920 = 240.
        int rmx = (int) (mc.mouseHandler.xpos() * mc.getWindow().getGuiScaledWidth() / mc.getWindow().getScreenWidth());
        int rmy = (int) (mc.mouseHandler.ypos() * mc.getWindow().getGuiScaledHeight() / mc.getWindow().getScreenHeight());
        MMOInventoryScreen.foreignRenderNav(g, rmx, rmy);
    }

    /** The content area's fill, in our tint. */
    @Redirect(method = "drawContent",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/client/gui/GuiGraphics;fill(IIIII)V"),
            remap = false)
    private void dornetor$contentFill(GuiGraphics g, int x1, int y1, int x2, int y2, int color) {
        // The original colour is ignored; every fill in drawContent uses this tint.
        g.fill(x1, y1, x2, y2, 0xEC121317);
    }

    /** Scissor follows the shifted content. */
    @Redirect(method = "drawContent",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/client/gui/GuiGraphics;enableScissor(IIII)V"),
            remap = false)
    private void dornetor$scissor(GuiGraphics g, int x1, int y1, int x2, int y2) {
        // The clip rectangle is moved down by the same nav height as the drawing translation, so
        // it lines up with the shifted content.
        int nav = dornetor$nav();
        g.enableScissor(x1, y1 + nav, x2, y2 + nav);
    }

    /** The background tiles are dropped. */
    @Redirect(method = "drawBackground",
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/client/gui/GuiGraphics;blit(Lnet/minecraft/resources/ResourceLocation;IIFFIIII)V"),
            remap = false)
    private void dornetor$noTiles(GuiGraphics g, ResourceLocation tex,
            int x, int y, float u, float v, int w, int h, int tw, int th) {}

    /** The native window frame pieces: drop the plain blits… */
    @Redirect(method = "drawWindow",
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/client/gui/GuiGraphics;blit(Lnet/minecraft/resources/ResourceLocation;IIFFIIII)V"),
            remap = false)
    private void dornetor$noFrameA(GuiGraphics g, ResourceLocation tex,
            int x, int y, float u, float v, int w, int h, int tw, int th) {}

    /** …and the scaled ones. */
    @Redirect(method = "drawWindow",
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/client/gui/GuiGraphics;blit(Lnet/minecraft/resources/ResourceLocation;IIIIFFIIII)V"),
            remap = false)
    private void dornetor$noFrameB(GuiGraphics g, ResourceLocation tex,
            int x, int y, int w, int h, float u, float v, int rw, int rh, int tw, int th) {}

    /** Our panel frame around the content area, with the crown centred on top. */
    @Inject(method = "drawWindow", at = @At("HEAD"), remap = false)
    private void dornetor$frame(GuiGraphics g, double mx, double my, CallbackInfo ci) {
        // The content box grows by 5 on the left, right and bottom and by 1 at the top.
        int x1 = this.contentPaddingLeft - 5;
        int y1 = this.contentPaddingTop - 1;
        int x2 = this.width - this.contentPaddingRight + 5;
        int y2 = this.height - this.contentPaddingBottom + 5;
        // Kit pieces are drawn at 0.13 of their size, and the offsets below are scaled to match.
        // For example, the left margin is round(32 * 0.13) = 4, the top margin is round(129 *
        // 0.13) = 17, the extra width is round(64 * 0.13) = 8, and the extra height is round(163 *
        // 0.13) = 21.
        float k = 0.13F;
        Kit.Piece panel = Kit.INV_PANEL;
        int fx = x1 - Math.round(32 * k);
        int fy = y1 - Math.round(129 * k);
        int fw = x2 - x1 + Math.round(64 * k);
        int fh = y2 - y1 + Math.round(163 * k);
        Kit.nine(g, panel, fx, fy, fw, fh, k);
        Kit.Piece crown = Kit.INV_CROWN;
        int cw = Math.round(crown.w() * k);
        int ch = Math.round(crown.h() * k);
        // The crown is scaled the same way and centred across the frame's width, with its top on
        // the frame's top edge.
        Kit.image(g, crown, fx + (fw - cw) / 2, fy, cw, ch);
    }

    /** Counts the header band's labels in draw order. */
    private int dornetor$textIdx;
    /**
     * Filled when label 4 is seen and drawn at label 5. It starts empty, so if label 5 comes
     * before any label 4, an empty value is drawn.
     */
    private String dornetor$points = "";

    /**
     * The counter restarts at each category draw, so the label indices refer to positions within
     * one pass.
     */
    @Inject(method = "drawWindowWithCategory", at = @At("HEAD"), remap = false)
    private void dornetor$bandStart(CallbackInfo ci) { this.dornetor$textIdx = 0; }

    /**
     * The band's native labels are suppressed; label 4 supplies the points value,
     * and on label 5 our own "POINTS" line is drawn right-aligned in the band.
     */
    @Redirect(method = "drawWindowWithCategory",
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/client/gui/GuiGraphics;drawString(Lnet/minecraft/client/gui/Font;Lnet/minecraft/network/chat/Component;IIIZ)I"),
            remap = false)
    private int dornetor$bandText(GuiGraphics g, Font font, Component text,
            int x, int y, int color, boolean shadow) {
        // Post-increment: the first label drawn gets index 0.
        int i = this.dornetor$textIdx++;
        if (i == 4) {   // points label: capture the value, draw nothing
            // Spaces are put around the slash, so "3/10" becomes "3 / 10".
            this.dornetor$points = text.getString().trim().replace("/", " / ");
        }
        // Returning x leaves the caller with the label's start position, not its end position.
        if (i != 5) return x;   // every other label: draw nothing
        float k = 0.13F;
        int x2 = this.width - this.contentPaddingRight + 5;
        int y1 = this.contentPaddingTop - 1;
        // Same frame top as in the frame drawing. The band centre is round(98 * 0.13) = 13 below
        // it, and the right edge is x2 + 4 - 9 = x2 - 5.
        int fy = y1 - Math.round(129 * k);
        int bandCy = fy + Math.round(98 * k);
        int right = x2 + Math.round(32 * k) - Math.round(70 * k);
        String label = "POINTS";
        int vw = font.width(this.dornetor$points), lw = font.width(label);
        int ty = bandCy - 4;
        // The value is right-aligned to the band's right edge, and "POINTS" sits 6 pixels to its
        // left. Both are drawn 4 pixels above the band centre.
        g.drawString(font, this.dornetor$points, right - vw, ty, 0xFFFFE7B0, true);
        g.drawString(font, label, right - vw - 6 - lw, ty, 0xFFF5BF7A, true);
        return x;
    }

    /* ── The XP bar sprites are dropped ── */

    @Redirect(method = "drawWindowWithCategory",
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/client/gui/GuiGraphics;blitSprite(Lnet/minecraft/resources/ResourceLocation;IIII)V"),
            remap = false)
    private void dornetor$noXpTrack(GuiGraphics g, ResourceLocation sprite, int x, int y, int w, int h) {}

    /**
     * Together with the redirect above, this removes both sizes of sprite blit in
     * drawWindowWithCategory, so neither the XP track nor its fill is drawn.
     */
    @Redirect(method = "drawWindowWithCategory",
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/client/gui/GuiGraphics;blitSprite(Lnet/minecraft/resources/ResourceLocation;IIIIIIII)V"),
            remap = false)
    private void dornetor$noXpFill(GuiGraphics g, ResourceLocation sprite, int tw, int th,
            int u, int v, int x, int y, int w, int h) {}

    // Native window title: suppressed.
    @Redirect(method = "drawWindow",
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/client/gui/GuiGraphics;drawString(Lnet/minecraft/client/gui/Font;Lnet/minecraft/network/chat/Component;IIIZ)I"),
            remap = false)
    private int dornetor$noTitle(GuiGraphics g, Font font, Component text, int x, int y, int color, boolean shadow) {
        // No text is drawn; the caller gets x back in place of the width it would have drawn.
        return x;
    }

    /** Category tabs: our slot plates, the selected plate for the active tab. */
    @Redirect(method = "lambda$drawTabs$23",
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/client/gui/GuiGraphics;blitSprite(Lnet/minecraft/resources/ResourceLocation;IIII)V"),
            remap = false)
    private void dornetor$tab(GuiGraphics g, ResourceLocation sprite, int x, int y, int w, int h) {
        // Only the sprite path's wording tells whether the tab is the active one.
        boolean selected = sprite.getPath().contains("selected");
        Kit.Piece p = selected ? Kit.SLOT_SEL : Kit.SLOT;
        // The scale fits the piece's height to the tab's shorter side. For a 28×32 tab and a piece
        // 64 high, the scale is 28 / 64 = 0.4375.
        Kit.nine(g, p, x, y, w, h, Math.min(w, h) / (float) p.h());
    }
}
