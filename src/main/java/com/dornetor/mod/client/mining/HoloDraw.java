/*
 * Static helpers that draw a holographic panel in world space from kit images, text, items and
 * flat colored quads. A caller first calls begin to set the shared buffer source and fade alpha,
 * then calls widget methods such as frame, slot, button, gem and cursor. These widgets break down
 * into the shape primitives below them, and every shape ends up in quad, which writes to the PANEL
 * render type through src. Text and items use the buffer passed in instead. Every color passes
 * through argb, so the one shared alpha value fades the whole panel.
 */
package com.dornetor.mod.client.mining;

import com.dornetor.mod.client.kit.Kit;
import com.dornetor.mod.mining.HoloPanel;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import org.joml.Matrix4f;

public final class HoloDraw {
    private HoloDraw() {}

    public static final ResourceLocation WYNXUS =
            ResourceLocation.fromNamespaceAndPath("foxdeathmod", "wynxus");
    /**
     * Packed light value given to every vertex, text run and item draw in this class.
     */
    public static final int LIGHT = 0x00F000F0;            // fullbright — не зависит от сцены

    public static final int ORANGE = 0xFE8C01;
    public static final int ORANGE_DARK = 0xD25000;
    public static final int ORANGE_LIGHT = 0xFFAF05;
    public static final int WHITE = 0xF4F4F6;
    public static final int GREY = 0x9A9AA6;
    public static final int GOOD = 0x7BD88F;
    public static final int WARN = 0xFFB35C;

    // глубина плоскостей (больше = ближе к зрителю; курсор +2.6)
    public static final float Z_BG = 0.0f;
    public static final float Z_BOX = 0.25f;
    public static final float Z_HOVER = 0.4f;
    public static final float Z_TEXT = 0.6f;
    public static final float Z_ITEM = 0.25f;   // предмет внутри слота
    public static final float Z_CURSOR = 2.6f;

    /**
     * Fade factor. argb clamps it to 0..1, and text also clamps it to 0.1..1. It stays 1 until
     * begin sets it.
     */
    public static float alpha = 1f;
    /**
     * Buffer source for all quad, image and kit draws. It is null until begin, so a primitive
     * called before begin throws a NullPointerException.
     */
    public static MultiBufferSource src;

    // масштаб кит-рамки и купола
    public static final float FRAME_K = 0.1625f;

    public static void begin(MultiBufferSource buffers, float panelAlpha) {
        src = buffers;
        alpha = panelAlpha;
    }

    // рамка экрана: стекло, плашка контента, кит-рамка и купол шапки
    public static void frame(Matrix4f m, int w, int h, long now) {
        // Glass background inset by 1 with radius 3, drawn with back=true so quad reverses its
        // winding. The content plate below it starts at y=14, under the header.
        roundRect(m, 1f, 1f, w - 1, h - 1, 3f, Z_BG, argb(240, 0x141519), argb(240, 0x0E0F12), true);          // стекло — обратной стороной
        rect(m, 4f, 14f, w - 4, h - 4, Z_BG, argb(242, 0x15161A), argb(244, 0x0E0F12));                          // плашка контента под шапкой
        Kit.nine(m, src, Kit.FRAME, 0, 0, w, h, FRAME_K, Z_BG, argb(255, 0xFFFFFF));
        // купол по центру шапки, в масштабе рамки
        Kit.Piece dome = Kit.DOME;
        // dw is half of the dome's scaled width, so the dome is centered on w/2. For example, a
        // dome width of 200 gives 200*0.1625/2 = 16.25 on each side.
        float dw = dome.w() * FRAME_K / 2f;
        float dy = 0f;
        Kit.image(m, src, dome, w / 2f - dw, dy, w / 2f + dw, dy + dome.h() * FRAME_K, Z_BG, argb(255, 0xFFFFFF));
    }

    // ячейка инвентаря по кит-слоту; поверх — предмет и число
    public static void slot(Matrix4f m, PoseStack pose, MultiBufferSource buf, HoloPanel.El e, ItemStack s, boolean hover) {
        float x0 = e.x(), y0 = e.y(), x1 = x0 + e.w(), y1 = y0 + e.h();
        if (hover) {
            // ореол масштабируем под видимый слот
            float k = (float) e.w() / (Kit.SLOT_SEL.w() - 6);
            float p = 3f * k;
            Kit.image(m, src, Kit.SLOT_SEL, x0 - p, y0 - p, x1 + p, y1 + p, Z_BOX, argb(255, 0xFFFFFF));
        } else {
            Kit.image(m, src, Kit.SLOT, x0, y0, x1, y1, Z_BOX, argb(255, 0xFFFFFF));
        }
        // An empty stack draws only the cell, with no item and no count.
        if (s.isEmpty()) return;
        // The item is inset by 1 on each side, so its size is the cell width minus 2.
        item(pose, buf, s, x0 + 1, y0 + 1, e.w() - 2);
        if (s.getCount() > 1) {
            // The count is shown only when it is above 1. It is right-aligned at scale 0.55 and
            // drawn at z 0.65, just above Z_TEXT, so it covers the item.
            textRight(pose, buf, Component.literal(String.valueOf(s.getCount())), x1 - 0.5f, y1 - 5.5f, 0.55f, 0xFFFFFF, 0.65f);
        }
    }

    // кит-кнопка; стрелки ‹ › — иконками
    public static void button(Matrix4f m, PoseStack pose, MultiBufferSource buf, HoloPanel.El e,
                              String t, boolean hover, boolean primary, float scale) {
        float x0 = e.x(), y0 = e.y(), x1 = x0 + e.w(), y1 = y0 + e.h();
        // The arrow labels are replaced by a square icon with side min(w,h), centered on the
        // element. The early return skips the nine-slice body and the label.
        if ("‹".equals(t) || "›".equals(t)) {
            float s = Math.min(e.w(), e.h());
            float cx = (x0 + x1) / 2f, cy = (y0 + y1) / 2f;
            boolean left = "‹".equals(t);
            Kit.Piece ic = left ? (hover ? Kit.ICON_LEFT_HOVER : Kit.ICON_LEFT)
                                : (hover ? Kit.ICON_RIGHT_HOVER : Kit.ICON_RIGHT);
            Kit.image(m, src, ic, cx - s / 2, cy - s / 2, cx + s / 2, cy + s / 2, Z_HOVER, argb(255, 0xFFFFFF));
            return;
        }
        // Hover takes priority over primary, which selects the pressed piece.
        Kit.Piece kit = hover ? Kit.BTN_HOVER : (primary ? Kit.BTN_PRESSED : Kit.BTN);
        // кусок при наведении с ореолом: расширяем на pad, чтобы тело совпало с кнопкой
        int pad = hover ? 2 : 0;
        // The hover piece has a 2-pixel halo, so its body is kit.h-4 tall. For example, e.h 12 and
        // a hover piece 16 high give k=1 and p=2, so the drawn piece spreads 2 past every edge of
        // the button.
        float k = (float) e.h() / (kit.h() - 2 * pad);
        float p = pad * k;
        Kit.nine(m, src, kit, x0 - p, y0 - p, x1 + p, y1 + p, k, Z_BOX, argb(255, 0xFFFFFF));
        Font f = Minecraft.getInstance().font;
        // Scale 1 or more uses the default font. Anything smaller uses the WYNXUS font through
        // wyn.
        Component c = scale >= 1f ? Component.literal(t) : wyn(t);
        float tw = f.width(c) * scale;
        // Centering subtracts half the scaled width from the middle x and shifts up by 4*scale
        // from the middle y. Hovered and primary buttons get the lighter text color.
        text(pose, buf, c, (x0 + x1) / 2f - tw / 2f, (y0 + y1) / 2f - 4f * scale,
                scale, (hover || primary) ? 0xF3E6CF : 0xE2B062, false, Z_TEXT);
    }

    public static void label(PoseStack pose, MultiBufferSource buf, String t, float x, float y) {
        text(pose, buf, wyn(t), x, y, 0.55f, 0xE2B062, false);
    }

    // самоцвет шкалы
    public static void gem(Matrix4f m, float cx, float cy, float s) {
        // The gem is slightly wider (0.95*s) than tall (0.9*s) around its center.
        Kit.image(m, src, Kit.GEM, cx - s * 0.95f, cy - s * 0.9f, cx + s * 0.95f, cy + s * 0.9f, Z_BOX, argb(255, 0xFFFFFF));
    }

    // курсор: мягкая подсветка + кольцо + ядро
    public static void cursor(Matrix4f m, float x, float y, boolean mine) {
        // сбрасываем накопленное, чтобы курсор лёг поверх
        if (src instanceof MultiBufferSource.BufferSource bs) bs.endBatch();
        int col = mine ? ORANGE : 0xFFFFFF;
        // Three layers: a faint glow disc at z 2.5 and alpha 48, a ring of radius 2.6 and
        // thickness 1.1 at Z_CURSOR, and a white core of radius 0.8 slightly above the ring.
        disc(m, x, y, 5.5f, 2.5f, argb(48, col));
        ringDisc(m, x, y, 2.6f, 1.1f, Z_CURSOR, argb(240, col));
        disc(m, x, y, 0.8f, Z_CURSOR + 0.05f, argb(255, 0xFFFFFF));
    }

    // ===== примитивы (в координатах панели) =====

    public static Component wyn(String s) {
        // Literal text styled with the WYNXUS font resource.
        return Component.literal(s).withStyle(st -> st.withFont(WYNXUS));
    }

    public static void text(PoseStack pose, MultiBufferSource buf, Component c, float x, float y, float scale, int rgb, boolean shadow) {
        text(pose, buf, c, x, y, scale, rgb, shadow, Z_TEXT);
    }

    public static void text(PoseStack pose, MultiBufferSource buf, Component c, float x, float y,
                            float scale, int rgb, boolean shadow, float z) {
        pose.pushPose();
        pose.translate(x, y, z);                // текст — прямо на полигонах стекла
        pose.scale(scale, scale, 1f);
        // The alpha here is scaled once by alpha, clamped to 0.1..1. For example, alpha 0.5 gives
        // 128 in the final color.
        Minecraft.getInstance().font.drawInBatch(c, 0, 0, (Math.round(255 * Mth.clamp(alpha, 0.1f, 1f)) << 24) | (rgb & 0xFFFFFF),
                shadow, pose.last().pose(), HoloRenderType.smoothText(buf), Font.DisplayMode.NORMAL, 0, LIGHT);
        pose.popPose();
    }

    public static void textRight(PoseStack pose, MultiBufferSource buf, Component c, float x, float y, float scale, int rgb) {
        textRight(pose, buf, c, x, y, scale, rgb, Z_TEXT);
    }

    public static void textRight(PoseStack pose, MultiBufferSource buf, Component c, float x, float y,
                                 float scale, int rgb, float z) {
        Font f = Minecraft.getInstance().font;
        // Shifting x left by the scaled width makes the text end at x.
        text(pose, buf, c, x - f.width(c) * scale, y, scale, rgb, false, z);
    }

    public static void textCenter(PoseStack pose, MultiBufferSource buf, Component c, float x, float y, float scale, int rgb) {
        Font f = Minecraft.getInstance().font;
        // Shifting x by half the scaled width centers the text on x.
        text(pose, buf, c, x - f.width(c) * scale / 2f, y, scale, rgb, false);
    }

    public static void item(PoseStack pose, MultiBufferSource buf, ItemStack s, float x, float y, float size) {
        var mc = Minecraft.getInstance();
        // предмет в центре клетки, приплюснутый по глубине
        pose.pushPose();
        // The origin moves to the middle of the cell at Z_ITEM, because the model is drawn around
        // that point.
        pose.translate(x + size / 2f, y + size / 2f, Z_ITEM);
        // The negative Y scale mirrors the model vertically. Depth is scaled to 5% of size, so the
        // model stays nearly flat against the panel.
        pose.scale(size, -size, size * 0.05f);
        mc.getItemRenderer().renderStatic(s, ItemDisplayContext.GUI, LIGHT,
                OverlayTexture.NO_OVERLAY, pose, buf, mc.level, 0);
        pose.popPose();
    }

    // картинка во весь квад ([x,y,u,v]: тл.(0,0) бл.(0,1) бп.(1,1) тп.(1,0))
    public static void image(Matrix4f m, String texture, float x0, float y0, float x1, float y1, float z) {
        // The texture path is parsed on every call. The entityCutoutNoCull render type keeps both
        // faces visible.
        var vc = src.getBuffer(RenderType.entityCutoutNoCull(ResourceLocation.parse(texture)));
        int c = argb(255, 0xFFFFFF);
        // Each row is x, y, u, v for one corner, going around the quad so the UVs map the whole
        // texture once.
        float[][] uv = {{x0, y0, 0f, 0f}, {x0, y1, 0f, 1f}, {x1, y1, 1f, 1f}, {x1, y0, 1f, 0f}};
        for (float[] v : uv) {
            vc.addVertex(m, v[0], v[1], z).setColor(c).setUv(v[2], v[3])
                    .setOverlay(OverlayTexture.NO_OVERLAY).setLight(LIGHT).setNormal(0, 0, 1);
        }
    }

    // ===== квады =====

    public static int argb(int a, int rgb) {
        // Only the low 24 bits of rgb are kept. For example, a=240 with alpha 0.5 gives 120 in the
        // top byte.
        return (Math.round(a * Mth.clamp(alpha, 0f, 1f)) << 24) | (rgb & 0xFFFFFF);
    }

    // один плоский квад с вершинными цветами; back — обратная сторона
    public static void quad(Matrix4f m, float z, float[] xs, float[] ys, int[] cs, boolean back) {
        // порядок обхода выбираем по знаку площади, чтобы грань смотрела в нужную сторону
        double area = 0;
        // The shoelace sum gives twice the signed area. For a square from 0 to 1 listed as
        // (0,0),(0,1),(1,1),(1,0), it is -2, so a front face keeps the given order and back=true
        // reverses it.
        for (int i = 0; i < 4; i++) area += xs[i] * ys[(i + 1) % 4] - xs[(i + 1) % 4] * ys[i];
        boolean flip = (area > 0) != back;
        var vc = src.getBuffer(HoloRenderType.PANEL);
        for (int k = 0; k < 4; k++) {
            // Flipping emits the vertices in the order 3, 2, 1, 0.
            int i = flip ? 3 - k : k;
            vc.addVertex(m, xs[i], ys[i], z).setColor(cs[i]);
        }
    }

    public static void quad(Matrix4f m, float z, float[] xs, float[] ys, int[] cs) {
        quad(m, z, xs, ys, cs, false);
    }

    public static void rect(Matrix4f m, float x0, float y0, float x1, float y1, float z, int top, int bottom) {
        // Vertical gradient: the top color goes on the y0 corners and the bottom color on the y1
        // corners.
        quad(m, z, new float[]{x0, x0, x1, x1}, new float[]{y0, y1, y1, y0}, new int[]{top, bottom, bottom, top});
    }

    public static void hgrad(Matrix4f m, float x0, float y0, float x1, float y1, float z, int left, int right) {
        // Horizontal gradient: the left color goes on the x0 corners and the right color on the x1
        // corners.
        quad(m, z, new float[]{x0, x0, x1, x1}, new float[]{y0, y1, y1, y0}, new int[]{left, left, right, right});
    }

    public static int lerp(int a, int b, float t) {
        int r = 0;
        // Each of the four bytes, alpha included, is interpolated on its own. t is not clamped.
        // For example, lerp(0xFF000000, 0xFF0000FF, 0.5) gives 0xFF000080.
        for (int sh = 0; sh <= 24; sh += 8) {
            int ca = (a >>> sh) & 0xFF, cb = (b >>> sh) & 0xFF;
            r |= Math.round(ca + (cb - ca) * t) << sh;
        }
        return r;
    }

    // прямоугольник со скруглёнными углами: лесенка горизонтальных полос,
    // градиент по высоте
    public static void roundRect(Matrix4f m, float x0, float y0, float x1, float y1, float rad, float z, int top, int bottom) {
        roundRect(m, x0, y0, x1, y1, rad, z, top, bottom, false);
    }

    public static void roundRect(Matrix4f m, float x0, float y0, float x1, float y1, float rad, float z, int top, int bottom, boolean back) {
        // The radius is capped at half the smaller side. For example, radius 3 on a box 4 high
        // becomes 2.
        rad = Math.min(rad, Math.min(x1 - x0, y1 - y0) / 2f);
        final int seg = 5;
        final float h = y1 - y0;
        // верхние скругления
        float prevY = y0, prevIn = rad;
        for (int i = 1; i <= seg; i++) {
            float a = (float) (Math.PI / 2 * i / seg);      // 0° — верхний край, 90° — конец дуги
            // The arc's y drops from y0 to y0+rad while its inset shrinks from rad to 0. With rad
            // 3, step 1 (18°) gives y0+0.147 with inset 2.073.
            float y = y0 + rad - rad * Mth.cos(a);
            float in = rad - rad * Mth.sin(a);              // отступ дуги от края
            // Each band gets the gradient color at its top and bottom y, taken as a fraction of
            // the full height, so the arcs blend into the middle band.
            band(m, x0, x1, prevY, y, prevIn, in, z, lerp(top, bottom, (prevY - y0) / h), lerp(top, bottom, (y - y0) / h), back);
            prevY = y;
            prevIn = in;
        }
        // средняя полоса на всю ширину
        band(m, x0, x1, y0 + rad, y1 - rad, 0, 0, z, lerp(top, bottom, rad / h), lerp(top, bottom, (h - rad) / h), back);
        prevY = y1 - rad;
        prevIn = 0;
        for (int i = 1; i <= seg; i++) {
            float a = (float) (Math.PI / 2 * i / seg);
            // The bottom arcs mirror the top ones, going from inset 0 at y1-rad to inset rad at
            // y1.
            float y = y1 - rad + rad * Mth.sin(a);
            float in = rad - rad * Mth.cos(a);
            band(m, x0, x1, prevY, y, prevIn, in, z, lerp(top, bottom, (prevY - y0) / h), lerp(top, bottom, (y - y0) / h), back);
            prevY = y;
            prevIn = in;
        }
    }

    public static void band(Matrix4f m, float x0, float x1, float ya, float yb, float ina, float inb, float z, int ca, int cb, boolean back) {
        if (yb - ya < 0.001f) return;   // вырожденную полосу пропускаем
        // The band is a trapezoid, inset by ina at ya and by inb at yb on both sides.
        quad(m, z, new float[]{x0 + ina, x0 + inb, x1 - inb, x1 - ina}, new float[]{ya, yb, yb, ya},
                new int[]{ca, cb, cb, ca}, back);
    }

    // полоса-«таблетка»: средний горизонтальный градиент + полукруги
    // по краям цвета своей стороны
    public static void hgradRound(Matrix4f m, float x0, float y0, float x1, float y1, float z, int left, int right) {
        // The radius is half the height, or half the width if that is smaller.
        float rad = Math.min((y1 - y0) / 2f, (x1 - x0) / 2f);
        // The middle section's end colors are sampled at rad/width and 1-rad/width, so they meet
        // the solid caps. Math.max(1, ...) keeps the divisor at least 1.
        hgrad(m, x0 + rad, y0, x1 - rad, y1, z, lerp(left, right, rad / Math.max(1, x1 - x0)), lerp(left, right, 1f - rad / Math.max(1, x1 - x0)));
        halfDisc(m, x0 + rad, (y0 + y1) / 2f, rad, z, left, true);
        halfDisc(m, x1 - rad, (y0 + y1) / 2f, rad, z, right, false);
    }

    public static void halfDisc(Matrix4f m, float cx, float cy, float rad, float z, int col, boolean left) {
        final int seg = 6;
        for (int i = 0; i < seg; i++) {
            // The angles run from 90° to 270°. With s=1 the cosine points left, and s=-1 mirrors
            // the arc to the right. Subtracting the sine turns it to screen y.
            double a0 = Math.PI / 2 + Math.PI * i / seg, a1 = Math.PI / 2 + Math.PI * (i + 1) / seg;
            float s = left ? 1f : -1f;
            fan(m, cx, cy, cx + s * rad * (float) Math.cos(a0), cy - rad * (float) Math.sin(a0),
                    cx + s * rad * (float) Math.cos(a1), cy - rad * (float) Math.sin(a1), z, col);
        }
    }

    public static void fan(Matrix4f m, float cx, float cy, float ax, float ay, float bx, float by, float z, int col) {
        // Repeating (bx, by) turns the quad into a triangle from the center to the arc chord.
        quad(m, z, new float[]{cx, ax, bx, bx}, new float[]{cy, ay, by, by}, new int[]{col, col, col, col});
    }

    // диск = веер клиньев от центра
    public static void disc(Matrix4f m, float cx, float cy, float rad, float z, int col) {
        // Twelve 30° wedges, all in one color.
        final int seg = 12;
        for (int i = 0; i < seg; i++) {
            double a0 = 2 * Math.PI * i / seg, a1 = 2 * Math.PI * (i + 1) / seg;
            fan(m, cx, cy, cx + rad * (float) Math.cos(a0), cy + rad * (float) Math.sin(a0),
                    cx + rad * (float) Math.cos(a1), cy + rad * (float) Math.sin(a1), z, col);
        }
    }

    // кольцо толщиной th — диск с пустой сердцевиной
    public static void ringDisc(Matrix4f m, float cx, float cy, float rad, float th, float z, int col) {
        final int seg = 14;
        for (int i = 0; i < seg; i++) {
            double a0 = 2 * Math.PI * i / seg, a1 = 2 * Math.PI * (i + 1) / seg;
            float c0 = (float) Math.cos(a0), s0 = (float) Math.sin(a0);
            float c1 = (float) Math.cos(a1), s1 = (float) Math.sin(a1);
            float ri = rad - th;
            // Each of the 14 segments is a quad between the outer radius rad and the inner radius
            // rad-th.
            quad(m, z, new float[]{cx + rad * c0, cx + ri * c0, cx + ri * c1, cx + rad * c1},
                    new float[]{cy + rad * s0, cy + ri * s0, cy + ri * s1, cy + rad * s1},
                    new int[]{col, col, col, col});
        }
    }

    // рамка (контур): стены + скруглённые углы
    public static void ring(Matrix4f m, float x0, float y0, float x1, float y1, float rad, float th, float z, int top, int bottom) {
        final float h = y1 - y0;
        // The corner radius is capped at half the smaller side, as in roundRect.
        rad = Math.min(rad, Math.min(x1 - x0, y1 - y0) / 2f);
        // верх/низ — целиком под своим цветом; боковины — по высоте; углы — дуги
        rect(m, x0 + rad, y0, x1 - rad, y0 + th, z, top, top);
        rect(m, x0 + rad, y1 - th, x1 - rad, y1, z, bottom, bottom);
        rect(m, x0, y0 + rad, x0 + th, y1 - rad, z, lerp(top, bottom, rad / h), lerp(top, bottom, 1 - rad / h));
        rect(m, x1 - th, y0 + rad, x1, y1 - rad, z, lerp(top, bottom, rad / h), lerp(top, bottom, 1 - rad / h));
        // Each row holds a corner's center and the start angle of its 90° arc. For the top-left
        // corner, π to 3π/2 sweeps from left to up in y-down space.
        float[][] cs = {{x0 + rad, y0 + rad, (float) Math.PI},
                {x1 - rad, y0 + rad, (float) (3 * Math.PI / 2)},
                {x1 - rad, y1 - rad, 0f}, {x0 + rad, y1 - rad, (float) (Math.PI / 2)}};
        final int seg = 5;
        for (float[] c : cs) {
            for (int i = 0; i < seg; i++) {
                float a0 = c[2] + (float) (Math.PI / 2 * i / seg), a1 = c[2] + (float) (Math.PI / 2 * (i + 1) / seg);
                float ox0 = c[0] + rad * Mth.cos(a0), oy0 = c[1] + rad * Mth.sin(a0);
                float ox1 = c[0] + rad * Mth.cos(a1), oy1 = c[1] + rad * Mth.sin(a1);
                float ri = rad - th;
                float ix0 = c[0] + ri * Mth.cos(a0), iy0 = c[1] + ri * Mth.sin(a0);
                float ix1 = c[0] + ri * Mth.cos(a1), iy1 = c[1] + ri * Mth.sin(a1);
                // Each corner segment takes its gradient color from the height of its outer
                // vertices.
                int col0 = lerp(top, bottom, (oy0 - y0) / h), col1 = lerp(top, bottom, (oy1 - y0) / h);
                quad(m, z, new float[]{ox0, ix0, ix1, ox1}, new float[]{oy0, iy0, iy1, oy1},
                        new int[]{col0, col0, col1, col1});
            }
        }
    }
}
