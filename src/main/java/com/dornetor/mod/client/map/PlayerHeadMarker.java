/*
 * Draws a player head mark: a dark outline and a coloured ring in physical pixels, the flat skin
 * face, then a tinted pointer turned by the yaw. The ring and outline are filled through the
 * batched GuiGraphics, while the pointer is uploaded directly with its own shader state. So the
 * batch is flushed first and the shader colour is reset after, and drawSelf is only a wrapper that
 * supplies the local player and a fixed colour.
 */
package com.dornetor.mod.client.map;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.math.Axis;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.PlayerFaceRenderer;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.resources.ResourceLocation;

import org.joml.Matrix4f;

/** Draws a player's skin HEAD for the world map markers. */
public final class PlayerHeadMarker {

    private PlayerHeadMarker() {
    }

    /** Direction pointer texture drawn above the head. */
    private static final ResourceLocation POINTER = ResourceLocation.fromNamespaceAndPath(
            "foxdeathmod", "textures/gui/map/head_pointer.png");

    /** The local player's OWN head at a screen position, in the self colour. */
    public static void drawSelf(GuiGraphics g, int cx, int cy, int size, float yawDeg) {
        LocalPlayer p = Minecraft.getInstance().player;
        // Draws nothing when no local player exists.
        if (p == null) return;
        draw(g, p.getUUID(), p.getGameProfile().getName(), cx, cy, size, 0xFFF5BF7A, yawDeg);
    }

    /** Skin head inside a dark outline and a coloured ring, plus a pointer in
     *  the same colour rotated around the head by {@code yawDeg} (MC yaw).
     *  The face itself is not rotated. */
    public static void draw(GuiGraphics g, UUID uuid, String name, int cx, int cy, int size, int color, float yawDeg) {
        int x = cx - size / 2, y = cy - size / 2;
        float unit = g.pose().last().pose().m00() * (float) Minecraft.getInstance().getWindow().getGuiScale();
        // Example: unit = 2 gives round(0.9) = 1 px, unit = 4 gives 2 px; never below 1 physical
        // px.
        int ring = Math.max(1, Math.round(unit * 0.45f)); // ~0.45 gui px
        // drawn in physical pixels via the pose : 1 px dark outline, then the
        // coloured ring.
        g.pose().pushPose();
        g.pose().translate(x, y, 0);
        g.pose().scale(1f / unit, 1f / unit, 1f);
        int S = Math.round(size * unit);
        // The outline fill is one pixel larger than the ring fill drawn over it, so only a 1 px
        // dark edge stays visible.
        g.fill(-ring - 1, -ring - 1, S + ring + 1, S + ring + 1, 0xFF0B0F18);
        g.fill(-ring, -ring, S + ring, S + ring, color);
        g.pose().popPose();
        PlayerSkin skin = com.dornetor.mod.client.social.SocialSkins.get(uuid, name);
        PlayerFaceRenderer.draw(g, skin, x, y, size);

        // DIRECTIONAL POINTER tinted with the ring colour, just outside the
        // ring, rotated around the head centre with the yaw.
        g.flush();                                    // finish the flat face first
        g.pose().pushPose();
        g.pose().translate(cx, cy, 0);
        // + 180 so the pointer (tip up in the texture) follows the yaw.
        g.pose().mulPose(Axis.ZP.rotationDegrees(yawDeg + 180f));
        // Example: size 5 gives 3.75, raised to a = 4.5; ah ≈ 2.48 and top ≈ -(2.5 + 1.1 + 2.23) =
        // -5.83, just past the ring.
        float a = Math.max(4.5f, size * 0.75f); // pointer width
        float ah = a * 0.55f;                            // pointer height (flat proportion)
        // base sits just outside the coloured ring, tip pointing away from the head
        float top = -(size / 2f + 1.1f + ah * 0.9f), left = -a / 2f;
        AbstractTexture tex = Minecraft.getInstance().getTextureManager().getTexture(POINTER);
        // Linear filtering without mipmaps, so the small rotated pointer is smoothed.
        tex.setFilter(true, false);
        RenderSystem.setShader(GameRenderer::getPositionTexShader);
        RenderSystem.setShaderTexture(0, POINTER);
        // The shader colour multiplies the texture by the ring's RGB; it is reset to white below
        // so later draws are not tinted.
        RenderSystem.setShaderColor(((color >> 16) & 0xFF) / 255f, ((color >> 8) & 0xFF) / 255f, (color & 0xFF) / 255f, 1f);
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        Matrix4f m = g.pose().last().pose();
        BufferBuilder b = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_TEX);
        // v = 0 at the negative-y top, so the texture's upward tip points away from the head
        // centre before the rotation is applied.
        b.addVertex(m, left,     top + ah, 0).setUv(0, 1);   // bottom-left
        b.addVertex(m, left + a, top + ah, 0).setUv(1, 1);   // bottom-right
        b.addVertex(m, left + a, top,      0).setUv(1, 0);   // top-right
        b.addVertex(m, left,     top,      0).setUv(0, 0);   // top-left
        BufferUploader.drawWithShader(b.buildOrThrow());
        RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
        g.pose().popPose();
    }
}
