/*
 * Draws HUD text crisply by baking it once into an off-screen texture at SS times the GUI
 * resolution and then drawing that texture as one bilinear-filtered quad. bake renders a string
 * into a new TextureTarget and caches it in an access-ordered map keyed by text, colour and style
 * font; draw looks up or bakes the entry and emits the textured quad in the current pose. Both
 * must run on the render thread, because bake swaps the projection, model-view and bound
 * framebuffer and restores them before returning.
 */
package com.dornetor.mod.client.hud;

import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.blaze3d.vertex.VertexSorting;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.network.chat.Component;

import org.joml.Matrix4f;
import org.lwjgl.opengl.GL11;

/**
 * Texte lisse pour le HUD : dessine la chaine dans une cible hors ecran en haute resolution
 * (SS fois la taille GUI), puis l'affiche en texture filtree bilineaire.
 * Cache LRU des cibles baked.
 */
public final class SmoothText {

    /**
     * Supersampling factor: each GUI pixel gets SS by SS texels, so a 10-unit-high line is baked
     * into a 40-pixel-high texture.
     */
    private static final int SS = 4;

    /**
     * w and h are in GUI units, not texels, so draw can size the quad without knowing SS.
     */
    private record Entry(TextureTarget target, int w, int h) {}

    /**
     * The third constructor argument true makes iteration follow access order, so the eldest entry
     * is the least recently used.
     */
    private static final Map<String, Entry> CACHE = new LinkedHashMap<>(16, 0.75F, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, SmoothText.Entry> e) {
            // Once the 33rd entry is inserted, the least recently used target's GPU buffers are
            // freed before it leaves the map.
            if (size() > 32) {
                e.getValue().target().destroyBuffers();
                return true;
            }
            return false;
        }
    };

    private SmoothText() {}

    private static Entry bake(Font font, Component text, int color) {
        // Shadow is always on and the position comes from draw, so text, colour and the component's
        // styling (including siblings) are all that change the baked pixels.
        String key = text.getString() + '|' + Integer.toHexString(color) + '|' + text.getStyle().getFont()
                + '|' + text;
        Entry e = CACHE.get(key);
        if (e != null) {
            return e;
        }
        // Two extra units give the 1-unit left offset and the shadow room; width() returns the
        // same figure so layout matches the quad.
        int w = font.width(text) + 2;
        int h = 10;
        TextureTarget t = new TextureTarget(w * SS, h * SS, false, Minecraft.ON_OSX);
        t.setFilterMode(GL11.GL_LINEAR);
        t.setClearColor(0, 0, 0, 0);
        // Clearing to transparent black leaves only glyph pixels opaque, so the quad blends over
        // anything behind it.
        t.clear(Minecraft.ON_OSX);
        t.bindWrite(true);

        Matrix4f saved = RenderSystem.getProjectionMatrix();
        VertexSorting savedSort = RenderSystem.getVertexSorting();
        // The ortho maps w by h GUI units onto the w*SS by h*SS target, so glyphs are rasterized
        // at SS times size; a 50-unit string gives w=52 and a 208x40 texture.
        RenderSystem.setProjectionMatrix(new Matrix4f().setOrtho(0, w, h, 0, -1000, 1000),
                VertexSorting.ORTHOGRAPHIC_Z);
        RenderSystem.getModelViewStack().pushMatrix();
        RenderSystem.getModelViewStack().identity();
        RenderSystem.applyModelViewMatrix();

        Minecraft mc = Minecraft.getInstance();
        GuiGraphics g = new GuiGraphics(mc, mc.renderBuffers().bufferSource());
        g.drawString(font, text, 1, 1, color, true);
        // Flushing here sends the batched glyphs into t while it is still bound; deferring it
        // would draw them into the main target.
        g.flush();

        RenderSystem.getModelViewStack().popMatrix();
        RenderSystem.applyModelViewMatrix();
        RenderSystem.setProjectionMatrix(saved, savedSort);
        // Rebinds the main framebuffer so later GUI drawing does not land in the cached texture.
        mc.getMainRenderTarget().bindWrite(true);

        e = new Entry(t, w, h);
        CACHE.put(key, e);
        return e;
    }

    /** Largeur en pixels-GUI du texte lisse. */
    public static int width(Font font, Component text) {
        return font.width(text) + 2;
    }

    /** Dessine le texte lisse en (x,y) haut-gauche, en pixels-GUI. */
    public static void draw(GuiGraphics g, Font font, Component text, int color, float x, float y, float alpha) {
        // Pending GUI batches are drawn first, since the shader, texture and blend state set below
        // would otherwise be applied to them.
        g.flush();
        Entry e = bake(font, text, color);
        Matrix4f m = g.pose().last().pose();
        RenderSystem.setShader(GameRenderer::getPositionTexColorShader);
        RenderSystem.setShaderTexture(0, e.target().getColorTextureId());
        RenderSystem.enableBlend();
        // With source factor ONE, the vertex colour carries alpha in all four channels, so fading
        // scales colour and coverage together.
        RenderSystem.blendFuncSeparate(GlStateManager.SourceFactor.ONE, GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA,
                GlStateManager.SourceFactor.ONE, GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA);
        BufferBuilder b = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_TEX_COLOR);
        float x1 = x + e.w();
        float y1 = y + e.h();
        // V is flipped (bottom edge v=0) because framebuffer textures have their origin at the
        // bottom-left.
        b.addVertex(m, x, y1, 0).setUv(0, 0).setColor(alpha, alpha, alpha, alpha);
        b.addVertex(m, x1, y1, 0).setUv(1, 0).setColor(alpha, alpha, alpha, alpha);
        b.addVertex(m, x1, y, 0).setUv(1, 1).setColor(alpha, alpha, alpha, alpha);
        b.addVertex(m, x, y, 0).setUv(0, 1).setColor(alpha, alpha, alpha, alpha);
        BufferUploader.drawWithShader(b.buildOrThrow());
        // Restores the default blend so later GUI drawing is unaffected.
        RenderSystem.defaultBlendFunc();
    }
}
