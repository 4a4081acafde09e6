/*
 * Client side of the Christmas decorations: registers the renderer of the garland knot entity.
 * The knot itself is invisible; its renderer draws, from the knot's post to each linked post, a
 * sagging strand of fir green with coloured lights along it. Both knots of a garland list each
 * other, so each strand is drawn only from the knot whose post sorts first.
 */
package com.dornetor.mod.client.noel;

import com.dornetor.mod.noel.GarlandKnot;
import com.dornetor.mod.noel.Noel;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;

import org.joml.Matrix4f;

/** Enregistrements client de Noël. */
public final class NoelClient {

    private NoelClient() {}

    public static void registerClient(IEventBus modBus) {
        modBus.addListener(NoelClient::onRegisterRenderers);
    }

    private static void onRegisterRenderers(EntityRenderersEvent.RegisterRenderers event) {
        event.registerEntityRenderer(Noel.NOEUD.get(), GarlandRenderer::new);
    }

    /** Guirlande tendue entre deux barrières, avec ses ampoules. */
    static final class GarlandRenderer extends EntityRenderer<GarlandKnot> {
        /** Segments par guirlande, épaisseur (blocs) et flèche maximale au milieu (blocs). */
        private static final int SEGMENTS = 24;
        private static final float WIDTH = 0.06F;
        private static final float SAG = 0.12F;
        /** Une ampoule tous les 3 segments, couleurs tour à tour. */
        private static final int[] LIGHTS = {0xE03030, 0xF2C230, 0x3070E0, 0xF0F0F0};

        GarlandRenderer(EntityRendererProvider.Context ctx) {
            super(ctx);
        }

        @Override
        public void render(GarlandKnot knot, float yaw, float pt, PoseStack pose, MultiBufferSource buffers,
                           int light) {
            BlockPos own = knot.blockPosition();
            Vec3 from = GarlandKnot.anchorOf(own);
            for (BlockPos other : knot.links()) {
                if (other.asLong() < own.asLong()) continue;
                Vec3 to = GarlandKnot.anchorOf(other);
                // Drawn in the knot's local frame: the pose is at the entity's interpolated position.
                Vec3 base = knot.getPosition(pt);
                strand(pose, buffers, from.subtract(base), to.subtract(base), light);
            }
            super.render(knot, yaw, pt, pose, buffers, light);
        }

        private static void strand(PoseStack pose, MultiBufferSource buffers, Vec3 a, Vec3 b, int light) {
            VertexConsumer buf = buffers.getBuffer(RenderType.leash());
            Matrix4f m = pose.last().pose();
            // The sag grows with the span: 0.12 block per block of length, like a hanging chain.
            float sag = (float) (SAG * a.distanceTo(b));
            // Horizontal direction across the strand; a vertical strand falls back to the X axis.
            double hx = -(b.z - a.z), hz = b.x - a.x, hl = Math.sqrt(hx * hx + hz * hz);
            float px = hl < 1.0E-4 ? WIDTH : (float) (hx / hl) * WIDTH;
            float pz = hl < 1.0E-4 ? 0F : (float) (hz / hl) * WIDTH;
            // Two strips, one upright and one flat across the strand, so it has width from every
            // side.
            for (int strip = 0; strip < 2; strip++) {
                float wx = strip == 0 ? 0F : px, wy = strip == 0 ? WIDTH : 0F, wz = strip == 0 ? 0F : pz;
                for (int i = 0; i <= SEGMENTS; i++) {
                    float t = i / (float) SEGMENTS;
                    float x = (float) (a.x + (b.x - a.x) * t);
                    float y = (float) (a.y + (b.y - a.y) * t) - sag * 4F * t * (1F - t);
                    float z = (float) (a.z + (b.z - a.z) * t);
                    boolean bulb = i % 3 == 1;
                    int c = bulb ? LIGHTS[(i / 3) % LIGHTS.length] : (i % 2 == 0 ? 0x1E5A2A : 0x2E7A36);
                    int l = bulb ? LightTexture.FULL_BRIGHT : light;
                    int r = c >> 16 & 0xFF, g = c >> 8 & 0xFF, bl = c & 0xFF;
                    // Repeated end vertices give degenerate triangles between successive strips.
                    if (i == 0) buf.addVertex(m, x - wx, y - wy, z - wz).setColor(r, g, bl, 255).setLight(l);
                    buf.addVertex(m, x - wx, y - wy, z - wz).setColor(r, g, bl, 255).setLight(l);
                    buf.addVertex(m, x + wx, y + wy, z + wz).setColor(r, g, bl, 255).setLight(l);
                    if (i == SEGMENTS) buf.addVertex(m, x + wx, y + wy, z + wz).setColor(r, g, bl, 255).setLight(l);
                }
            }
        }

        @Override
        public ResourceLocation getTextureLocation(GarlandKnot knot) {
            return TextureAtlas.LOCATION_BLOCKS;
        }
    }
}
