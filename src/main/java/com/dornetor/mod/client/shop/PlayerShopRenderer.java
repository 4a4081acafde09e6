/*
 * Draws a player shop block as two parts: a tilted sign above the base, and a row of floating
 * items above the block. Both parts turn the pose about the block centre by the block's FACING, so
 * they face the front. The sign shows a title, the owner name when it has one, and the item count
 * when there is at least one, each drawn through line(), which centres a line and shrinks it to
 * fit. The floating row takes its items from showcase() and needs a level for time and light.
 */
package com.dornetor.mod.client.shop;

import com.dornetor.mod.block.PlayerShopBlock;
import com.dornetor.mod.block.PlayerShopBlockEntity;
import com.dornetor.mod.client.screen.widget.WynxusStyle;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

/**
 * Rendu du terminal-vitrine joueur. Tout est orienté par le FACING du bloc : bandeau
 * nom/proprio, nombre d'objets et vitrine flottante de 1..N items tournants.
 */
public class PlayerShopRenderer implements BlockEntityRenderer<PlayerShopBlockEntity> {

    /**
     * The context is ignored; the renderer keeps no state between frames.
     */
    public PlayerShopRenderer(BlockEntityRendererProvider.Context ctx) {}

    /**
     * Returning true keeps the sign and the floating items drawn even when the block's own box is
     * culled, since both reach above it.
     */
    @Override
    public boolean shouldRenderOffScreen(PlayerShopBlockEntity be) { return true; }

    @Override
    public void render(PlayerShopBlockEntity be, float partialTick, PoseStack pose,
                       MultiBufferSource buffer, int light, int overlay) {
        // A state without FACING falls back to NORTH, which gives a rotation of 0.
        Direction facing = be.getBlockState().hasProperty(PlayerShopBlock.FACING)
                ? be.getBlockState().getValue(PlayerShopBlock.FACING) : Direction.NORTH;
        // UP and DOWN take the default of 0; the angle is applied negated below.
        float rot = switch (facing) {
            case NORTH -> 0f; case SOUTH -> 180f;
            case EAST -> 90f; case WEST -> 270f;
            default -> 0f;
        };
        Minecraft mc = Minecraft.getInstance();
        Font font = mc.font;

        // --- Bandeau : enseigne légèrement inclinée ---
        pose.pushPose();
        // The translate, rotate and translate-back sequence turns the frame about the block centre
        // rather than about its corner.
        pose.translate(0.5, 0.5, 0.5);
        pose.mulPose(Axis.YP.rotationDegrees(-rot));
        pose.translate(-0.5, -0.5, -0.5);
        // From the turned origin this moves to the top centre, one sixteenth of a block above the
        // top face.
        pose.translate(0.5, 1.0625, 0.5);          // sommet du socle
        pose.mulPose(Axis.XP.rotationDegrees(22.5F));

        // Each line's y is in pixels down the tilted plane (4.9, 7.7, 10.5), and its width limit
        // narrows line by line.
        line(pose, buffer, font, WynxusStyle.wyn("BOUTIQUE"),
                4.9F, 6.8F, 0xFFFFAF05, light);
        String owner = be.getOwnerName();
        if (!owner.isEmpty()) {
            line(pose, buffer, font, Component.literal(owner),
                    7.7F, 6.6F, 0xFFEEE2C8, light);
        }
        // For n = 1 this reads "1 objet · clic droit"; for n = 3 it reads "3 objets · clic droit".
        int n = be.count();
        if (n > 0) {
            line(pose, buffer, font,
                    Component.literal(n + (n > 1 ? " objets" : " objet") + " · clic droit"),
                    10.5F, 6.4F, 0xFFB8B0A0, light);
        }
        // Popping here keeps the sign's tilt out of the floating items.
        pose.popPose();

        // --- Vitrine flottante : 1..N items au-dessus du bloc (rien s'il est vide) ---
        List<ItemStack> items = be.showcase();
        // The level is needed for both the game time and the light below.
        if (items.isEmpty() || be.getLevel() == null) {
            return;
        }
        // Wrapping the tick count keeps the float small; partialTick smooths motion between ticks.
        float time = (be.getLevel().getGameTime() % 72000L) + partialTick;
        // Light is sampled at the block above, where the items float, not taken from the block's
        // own packed light.
        int l = LevelRenderer.getLightColor(be.getLevel(), be.getBlockPos().above());
        int count = items.size();
        for (int i = 0; i < count; i++) {
            pose.pushPose();
            pose.translate(0.5, 0.5, 0.5);
            pose.mulPose(Axis.YP.rotationDegrees(-rot)); // alignée sur la façade
            // This centres the row on the block: with 3 items, x is -0.36, 0 and +0.36; with 2
            // items, it is ±0.18. Each item bobs ±0.035 around y 1.27, with its phase offset by
            // 1.7 per item.
            pose.translate((i - (count - 1) / 2.0) * 0.36,
                    1.27 + 0.035 * Math.sin(time / 18.0 + i * 1.7), 0);
            // Spin is 2.5 degrees per tick, and each item starts 50 degrees further round than the
            // one before.
            pose.mulPose(Axis.YP.rotationDegrees(time * 2.5F + i * 50));
            pose.scale(0.42F, 0.42F, 0.42F);
            // The seed adds i so that each item in the row gets a distinct value.
            mc.getItemRenderer().renderStatic(items.get(i), ItemDisplayContext.FIXED, l,
                    OverlayTexture.NO_OVERLAY, pose, buffer, be.getLevel(),
                    (int) be.getBlockPos().asLong() + i);
            pose.popPose();
        }
    }

    /** Ligne centrée sur la face avant, auto-réduite si elle dépasse {@code maxW} pixels (1/16 de bloc). */
    private static void line(PoseStack pose, MultiBufferSource buffer, Font font, Component text,
                             float yPixel, float maxW, int color, int light) {
        int w = font.width(text);
        pose.pushPose();
        // Moves down by yPixel sixteenths along the tilted plane and slightly toward -Z, which is
        // the front after the facing turn.
        pose.translate(0, -yPixel / 16.0, -0.054);
        pose.mulPose(Axis.YP.rotationDegrees(180));
        // The scale is the smaller of a fixed cap and the scale that fits maxW: with maxW 6.8 and
        // w 100, (6.8/16)/100 = 0.00425 wins. Math.max(1, w) avoids a division by zero on empty
        // text.
        float s = Math.min(0.0105263158F, (maxW / 16.0F) / Math.max(1, w));
        // The negative y flips the font's downward y axis to point up in world space.
        pose.scale(s, -s, s);
        // x = -w/2 centres the text horizontally; POLYGON_OFFSET keeps the text from z-fighting
        // with the surface behind it.
        font.drawInBatch(text, -w / 2f, -4, color, false, pose.last().pose(), buffer,
                Font.DisplayMode.POLYGON_OFFSET, 0, light);
        pose.popPose();
    }
}
