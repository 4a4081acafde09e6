/*
 * Draws the local player's skinned model into a GUI rectangle and, when given class armor, draws
 * that armor through ArmorPreviewRenderer using the same pose and buffer. A pair of player models,
 * one wide-armed and one slim-armed, is built on first use, cached in static fields and chosen by
 * the skin's model type. render clips the area, pushes a pose, maps model units to GUI pixels,
 * draws, flushes, then undoes lighting, pose and scissor in reverse order.
 */
package com.dornetor.mod.client.screen;

import com.mojang.blaze3d.platform.Lighting;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.PlayerSkin;

import org.joml.Quaternionf;

/**
 * Renders the LOCAL player's skin (player model, in GUI space) inside the
 * character sheet preview. The class armor renders on top through
 * {@link ArmorPreviewRenderer}.
 */
public final class PlayerPreviewRenderer {

    private static PlayerModel<?> wideModel;
    private static PlayerModel<?> slimModel;

    private PlayerPreviewRenderer() {
    }

    private static PlayerModel<?> getModel(PlayerSkin.Model type) {
        // Both models are built in the same step, so checking only wideModel is enough.
        if (wideModel == null) {
            EntityModelSet models = Minecraft.getInstance().getEntityModels();
            wideModel = new PlayerModel<>(models.bakeLayer(ModelLayers.PLAYER), false);
            slimModel = new PlayerModel<>(models.bakeLayer(ModelLayers.PLAYER_SLIM), true);
            wideModel.young = false;
            slimModel.young = false;
        }
        return type == PlayerSkin.Model.SLIM ? slimModel : wideModel;
    }

    /**
     * Renders the player centered in the zone (x1,y1)-(x2,y2), clipped to the
     * zone extended vertically by {@code scale}.
     */
    public static void render(GuiGraphics g, int x1, int y1, int x2, int y2, int scale,
                              ArmorPreviewRenderer.ClassArmor classArmor) {
        Minecraft mc = Minecraft.getInstance();
        PlayerSkin skin = mc.getSkinManager().getInsecureSkin(mc.getGameProfile());
        PlayerModel<?> model = getModel(skin.model());

        float cx = (x1 + x2) / 2f;
        // Example: y1=20, y2=120, scale=40 gives cy = 70 + 14 = 84.
        float cy = (y1 + y2) / 2f + scale * 0.35f; // shifted below the zone center
        int padY = scale;

        // The clip extends padY (equal to scale) pixels past the zone's top and bottom, e.g. scale
        // 40 clips from y1-40 to y2+40.
        g.enableScissor(x1, y1 - padY, x2, y2 + padY);
        g.pose().pushPose();
        g.pose().translate(cx, cy, 50.0);
        g.pose().scale(scale, scale, -scale);
        // Model units → flip upright and drop the feet below the GUI origin.
        g.pose().translate(0.0, 0.9, 0.0);
        g.pose().mulPose(new Quaternionf().rotateZ((float) Math.PI));
        g.pose().scale(-1.0f, -1.0f, 1.0f);
        g.pose().translate(0.0, -1.501, 0.0);
        Lighting.setupForEntityInInventory();

        MultiBufferSource.BufferSource buffer = g.bufferSource();
        VertexConsumer vertexConsumer = buffer.getBuffer(model.renderType(skin.texture()));
        // 0xFFFFFFFF is an opaque white tint, so the skin keeps its own colors at full brightness.
        model.renderToBuffer(g.pose(), vertexConsumer, LightTexture.FULL_BRIGHT,
                OverlayTexture.NO_OVERLAY, 0xFFFFFFFF);
        // With a null classArmor only the bare skin is drawn.
        if (classArmor != null) {
            ArmorPreviewRenderer.render(g.pose(), buffer, LightTexture.FULL_BRIGHT,
                    classArmor, model);
        }

        // Flushing before switching the lighting back draws the buffered geometry under the entity
        // lighting.
        g.flush();
        Lighting.setupFor3DItems();
        g.pose().popPose();
        g.disableScissor();
    }
}
