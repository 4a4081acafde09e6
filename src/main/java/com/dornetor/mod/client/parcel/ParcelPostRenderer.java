/*
 * Draws a parcel post's label as flat text fixed on the post's face, turned by the block's FACING,
 * scaled to fit, and coloured by sale state.
 */
package com.dornetor.mod.client.parcel;

import com.dornetor.mod.world.ParcelPostBlock;
import com.dornetor.mod.world.ParcelPostBlockEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;

/**
 * L'affichage du panneau : le texte est projeté SUR la face du poteau, comme
 * une vraie pancarte de vente. Il ne suit pas le joueur.
 */
public class ParcelPostRenderer implements BlockEntityRenderer<ParcelPostBlockEntity> {

    public ParcelPostRenderer(BlockEntityRendererProvider.Context ctx) { }

    @Override
    public void render(ParcelPostBlockEntity be, float pt, PoseStack pose,
                       MultiBufferSource buf, int light, int overlay) {
        String label = be.label();
        // An empty label draws nothing.
        if (label.isEmpty()) return;

        // Falls back to north when the state lacks FACING. `turn` maps each direction to a Y
        // rotation in degrees.
        Direction face = be.getBlockState().hasProperty(ParcelPostBlock.FACING)
                ? be.getBlockState().getValue(ParcelPostBlock.FACING) : Direction.NORTH;
        float turn = switch (face) { case EAST -> 90f; case SOUTH -> 180f; case WEST -> 270f; default -> 0f; };

        Font font = Minecraft.getInstance().font;
        Component text = Component.literal(label);
        int width = font.width(text);

        pose.pushPose();
        // Rotates about the block centre, so every facing keeps the text within the block.
        pose.translate(0.5, 0.5, 0.5);
        pose.mulPose(Axis.YP.rotationDegrees(-turn));
        pose.translate(-0.5, -0.5, -0.5);

        // On se place contre la face du panneau, puis on retourne le texte.
        pose.translate(1.0, 0.40625, 0.46575);
        pose.mulPose(Axis.YP.rotationDegrees(180)); // un panneau se lit de face
        float s = 1f / 110f;
        // Uses the smaller of 1/110 and a scale fitting the text into 0.71875 block. At width 110,
        // 0.71875/110 ≈ 0.0065 wins. `max(1, width)` avoids dividing by zero, and the negative Y
        // flips the font's downward axis.
        s = Math.min(s, 0.71875f / Math.max(1, width)); // tient dans le cadre, quoi qu'il arrive
        pose.scale(s, -s, s);

        int color = be.sale() ? 0xFF2F6B1E : 0xFF3B2414; // encre selon que la parcelle est en vente
        // The -width/2 offset centres the text. Polygon offset keeps it from z-fighting with the
        // face.
        font.drawInBatch(text, -width / 2f, -4, color, false, pose.last().pose(),
                buf, Font.DisplayMode.POLYGON_OFFSET, 0, light);
        pose.popPose();
    }

    @Override
    public boolean shouldRenderOffScreen(ParcelPostBlockEntity be) { return true; }
}
