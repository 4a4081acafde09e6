/*
 * Draws a pulsing translucent sphere around every player who has a ward raised, once per frame
 * during world rendering. onRender picks the players and interpolates each centre and radius. It
 * passes them to drawSphere, which tessellates a latitude-longitude grid and sends each corner
 * through vertex to get its position and rim-weighted colour. All vertices go into one shared
 * buffer of BubbleRenderType.BUBBLE, which is flushed after the loop, so every bubble of the frame
 * is drawn in one batch.
 */
package com.dornetor.mod.client.ward;

import com.dornetor.mod.client.cartes.TableCartes3D;
import com.dornetor.mod.item.MagicWardItem;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;

@EventBusSubscriber(modid = "foxdeathmod", value = Dist.CLIENT)
public final class ClientWardBubble {
    /**
     * Latitude bands and longitude segments of the grid: 14 × 24 gives 336 quads, or 1344 vertices
     * per bubble.
     */
    private static final int LAT = 14;
    private static final int LON = 24;

    private ClientWardBubble() {}

    @SubscribeEvent
    public static void onRender(RenderLevelStageEvent event) {
        // Drawn once per frame, after the particle stage.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) return;
        Minecraft mc = Minecraft.getInstance();
        // Without a loaded level there are no players to draw for.
        if (mc.level == null) return;

        Camera cam = event.getCamera();
        Vec3 cp = cam.getPosition();
        // Fraction of the current tick already elapsed, used to interpolate positions and
        // animation between ticks so the bubble moves smoothly.
        float pt = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();
        boolean drew = false;

        for (Player p : mc.level.players()) {
            MagicWardItem w = MagicWardItem.raised(p);
            if (w == null) continue;
            // Invisible players, and players for whom TableCartes3D.cacher returns true, get no
            // bubble.
            if (p.isInvisible() || TableCartes3D.cacher(p)) continue;
            boolean inside = p == mc.player && !cam.isDetached(); // camera inside the sphere

            // Interpolates from the previous tick position (xo, yo, zo) to the current one, so the
            // bubble stays on the body as it is drawn between ticks.
            double x = Mth.lerp(pt, p.xo, p.getX());
            double y = Mth.lerp(pt, p.yo, p.getY()) + p.getBbHeight() * 0.55; // body centre
            double z = Mth.lerp(pt, p.zo, p.getZ());
            // Grow-in over the first 5 ticks of item use: 0 ticks with pt 0 gives 0, 2.5 ticks
            // gives 0.5, and from 5 ticks on the value stays at 1.
            float grow = Math.min(1f, (p.getTicksUsingItem() + pt) / 5f);
            // Animation phase in radians at 0.12 per tick, so one full pulse takes about 52 ticks.
            float t = (p.tickCount + pt) * 0.12f;
            // Radius is the larger of 1.15 and 72 % of body height, scaled from 35 % up to 100 %
            // by grow, times a ±2.5 % sine pulse. For a player 1.8 high the base is 1.296, so the
            // bubble starts near 0.45 and settles at about 1.296.
            float r = (float) (Math.max(1.15, p.getBbHeight() * 0.72) * (0.35 + 0.65 * grow)
                    * (1.0 + 0.025 * Math.sin(t)));

            // The centre is passed relative to the camera because the pose stack here is
            // camera-relative, and the camera-to-centre vector drives the rim shading.
            drawSphere(event.getPoseStack(), buffers, x - cp.x, y - cp.y, z - cp.z, r, w.color, inside, cp.subtract(x, y, z));
            drew = true;
        }
        // Flush only the bubble's own render type
        if (drew) buffers.endBatch(BubbleRenderType.BUBBLE);
    }

    /** Translucent sphere around the given centre, brighter at the rim when seen from outside. */
    private static void drawSphere(PoseStack pose, MultiBufferSource buffers, double cx, double cy, double cz,
                                   float r, int rgb, boolean inside, Vec3 toCam) {
        // The translation is pushed and popped so that the next bubble starts again from the
        // caller's pose.
        pose.pushPose();
        pose.translate(cx, cy, cz);
        Matrix4f m = pose.last().pose();
        VertexConsumer vc = buffers.getBuffer(BubbleRenderType.BUBBLE);
        // The colour is a packed 0xRRGGBB int split into 0..255 channels; any bits above the low
        // 24 are ignored.
        int cr = (rgb >> 16) & 255, cg = (rgb >> 8) & 255, cb = rgb & 255;
        // Falls back to +Z when the camera sits at the centre, so a zero vector is never
        // normalised.
        Vec3 view = toCam.lengthSqr() > 1.0e-6 ? toCam.normalize() : new Vec3(0, 0, 1);

        for (int i = 0; i < LAT; i++) {
            // Latitudes run from −π/2 at the bottom pole to +π/2 at the top pole, and each band
            // spans π/14.
            double a0 = Math.PI * i / LAT - Math.PI / 2, a1 = Math.PI * (i + 1) / LAT - Math.PI / 2;
            for (int j = 0; j < LON; j++) {
                // Longitudes cover the full circle in 24 steps of 15 degrees; b1 of the last step
                // equals 2π, which closes the seam.
                double b0 = 2 * Math.PI * j / LON, b1 = 2 * Math.PI * (j + 1) / LON;
                // The four corners, in the order (a0,b0), (a1,b0), (a1,b1), (a0,b1), form one quad
                // for the QUADS mode of the render type.
                vertex(vc, m, a0, b0, r, cr, cg, cb, inside, view);
                vertex(vc, m, a1, b0, r, cr, cg, cb, inside, view);
                vertex(vc, m, a1, b1, r, cr, cg, cb, inside, view);
                vertex(vc, m, a0, b1, r, cr, cg, cb, inside, view);
            }
        }
        pose.popPose();
    }

    private static void vertex(VertexConsumer vc, Matrix4f m, double lat, double lon, float r,
                               int cr, int cg, int cb, boolean inside, Vec3 view) {
        // Unit vector from the centre at this latitude and longitude: it is the surface normal,
        // and times r it is the vertex position.
        double nx = Math.cos(lat) * Math.cos(lon), ny = Math.sin(lat), nz = Math.cos(lat) * Math.sin(lon);
        int a;
        if (inside) {
            a = 26; // uniform faint alpha from the inside
        } else {
            // The absolute value gives the far side, seen through the near side, the same rim
            // shading as the near side.
            double facing = Math.abs(nx * view.x + ny * view.y + nz * view.z);
            // Example: facing 0 on the silhouette gives rim 1 and alpha 172; facing 0.5 gives rim
            // ≈ 0.22 and alpha ≈ 54; facing 1 gives alpha 22.
            double rim = Math.pow(1.0 - facing, 2.2);
            a = (int) (22 + 150 * rim); // rim bright, side facing the camera faint
        }
        // From outside, each channel is whitened by 35 % of the alpha, e.g. +60 at alpha 172, and
        // each channel is clamped to 255; from inside the colour is left unchanged.
        int w = inside ? 0 : (int) (a * 0.35);
        // Translucent quad vertex; culling is off in the render type
        vc.addVertex(m, (float) (nx * r), (float) (ny * r), (float) (nz * r))
                .setColor(Math.min(255, cr + w), Math.min(255, cg + w), Math.min(255, cb + w), Math.min(220, a));
    }

    /** Custom render type: positioned colored quads, alpha-blended, no culling, no writing over the scene's
     *  depth (depth-tested only), so the bubble stays transparent and doesn't occlude the world. */
    private static final class BubbleRenderType extends RenderType {
        /**
         * Built once when the class loads, with a 4096-byte buffer, no crumbling overlay and
         * sorting on upload, which orders the translucent quads before they are drawn.
         */
        static final RenderType BUBBLE = create("dornetor_ward_bubble", DefaultVertexFormat.POSITION_COLOR,
                VertexFormat.Mode.QUADS, 4096, false, true,
                CompositeState.builder()
                        .setShaderState(POSITION_COLOR_SHADER)
                        .setTransparencyState(TRANSLUCENT_TRANSPARENCY)
                        .setCullState(NO_CULL)
                        .setDepthTestState(LEQUAL_DEPTH_TEST)
                        .setWriteMaskState(COLOR_WRITE)
                        .createCompositeState(false));

        /**
         * Never called: it exists because a RenderType subclass needs a constructor, and
         * subclassing is what gives access to the protected create method and state constants.
         */
        private BubbleRenderType(String n, VertexFormat f, VertexFormat.Mode m, int s, boolean a, boolean b,
                                 Runnable ss, Runnable cs) {
            super(n, f, m, s, a, b, ss, cs);
        }
    }
}
