/*
 * Draws a portal's view texture on the opening of its frame as a quad positioned relative to the
 * camera. There are two paths. The first uses the custom portal_view shader, registered at
 * startup, with the level modelview pushed temporarily. The second is used when a shader pack is
 * active, which is detected through Iris reflection looked up once. It draws through an ordinary
 * entity RenderType and picks one face of a six-face atlas. Both paths read the opening box and
 * orientation from WindowPortals and build vertices as offsets from the camera position.
 */
package com.dornetor.mod.client.portal;

import com.dornetor.mod.world.WindowPortals;

/**
 * Portail-fenêtre : la vue (texture portal_view) est dessinée sur l'ouverture
 * du cadre, en perspective depuis la caméra.
 */
public final class WindowPortalRenderer {

    /**
     * Set by the registration callback; stays null if building the shader throws.
     */
    private static net.minecraft.client.renderer.ShaderInstance shader;

    // Rendu fenêtre désactivé.
    private static final boolean ENABLED = false;

    // API Iris obtenue par réflexion, recherchée une seule fois.
    private static java.lang.reflect.Method irisInUse;
    /**
     * irisApi stays null when Iris is missing or the lookup failed, and irisLooked prevents
     * repeating the lookup.
     */
    private static Object irisApi;
    private static boolean irisLooked;

    private WindowPortalRenderer() {}

    public static void registerShaders(net.neoforged.neoforge.client.event.RegisterShadersEvent e) {
        try {
            e.registerShader(new net.minecraft.client.renderer.ShaderInstance(
                    e.getResourceProvider(),
                    net.minecraft.resources.ResourceLocation.fromNamespaceAndPath("foxdeathmod", "portal_view"),
                    com.mojang.blaze3d.vertex.DefaultVertexFormat.POSITION_TEX),
                    s -> shader = s);
        } catch (Exception ex) {
            System.out.println("[DorneTorMod/WindowPortalRenderer] shader portal_view : " + ex);
        }
    }

    public static void render(net.neoforged.neoforge.client.event.RenderLevelStageEvent event) {
    }

    /** Vrai si Iris est présent et qu'un shaderpack est actif. */
    private static boolean shaderPackInUse() {
        if (!irisLooked) {
            irisLooked = true;
            try {
                Class<?> api = Class.forName("net.irisshaders.iris.api.v0.IrisApi");
                // getInstance is static, so it is invoked with a null receiver.
                irisApi = api.getMethod("getInstance").invoke(null);
                irisInUse = irisApi.getClass().getMethod("isShaderPackInUse");
            } catch (Throwable ignored) {
                // Any failure, including a missing class, leaves irisApi null, so every later call
                // returns false.
                irisApi = null;
            }
        }
        if (irisApi == null) return false;
        try {
            // A failure at call time returns false for this frame only; the lookup is not retried.
            return (Boolean) irisInUse.invoke(irisApi);
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Chemin shaderpack : même quad, dessiné avec un RenderType classique au
     * lieu du shader custom. La texture est un atlas de 6 faces côte à côte ;
     * on prend la face qui dépend du côté d'où la caméra regarde, et l'image
     * garde ses proportions au lieu d'être étirée sur l'ouverture.
     */
    private static void drawForShaderPacks(
            net.neoforged.neoforge.client.event.RenderLevelStageEvent event,
            WindowPortals.Portal p, net.minecraft.world.phys.Vec3 cam) {
        net.minecraft.world.phys.AABB o = p.opening();
        // When planeX is true, the quad sits at a fixed X through the box centre and spans Z.
        // Otherwise it sits at a fixed Z and spans X.
        boolean px = WindowPortals.planeX(p);
        double kx = (o.minX + o.maxX) / 2;
        double kz = (o.minZ + o.maxZ) / 2;
        int face;
        boolean flip; // inverse le sens des u selon le côté vu
        // Example: on a fixed-X portal with the camera at a smaller x than the centre, face 3 is
        // used unflipped; from the other side, face 1 is used mirrored.
        if (px) {
            boolean east = cam.x < kx;
            face = east ? 3 : 1;
            flip = !east;
        } else {
            boolean south = cam.z < kz;
            face = south ? 0 : 2;
            flip = south;
        }
        // w is the horizontal extent along the plane and h the vertical one; they drive an
        // aspect-preserving crop.
        double w = px ? (o.maxZ - o.minZ) : (o.maxX - o.minX);
        double h = o.maxY - o.minY;
        // The longer side keeps the full range. A 2-wide, 3-tall opening gives du = 2/3 and dv =
        // 1, so u runs from (face + 1/6)/6 to (face + 5/6)/6, a centred crop of that face's sixth
        // of the atlas.
        float du = (float) (w >= h ? 1 : w / h);
        float dv = (float) (h >= w ? 1 : h / w);
        float u0 = (face + (1 - du) / 2) / 6f;
        float u1 = (face + (1 + du) / 2) / 6f;
        float v0 = (1 - dv) / 2;
        float v1 = (1 + dv) / 2;
        // Swapping u0 and u1 mirrors the image horizontally for the flipped side.
        if (flip) {
            float t = u0;
            u0 = u1;
            u1 = t;
        }
        net.minecraft.client.renderer.MultiBufferSource.BufferSource buffers =
                net.minecraft.client.Minecraft.getInstance().renderBuffers().bufferSource();
        net.minecraft.client.renderer.RenderType type =
                net.minecraft.client.renderer.RenderType.entityCutoutNoCull(
                        net.minecraft.resources.ResourceLocation.fromNamespaceAndPath("foxdeathmod",
                                "textures/portal_view/" + p.view() + ".png"));
        com.mojang.blaze3d.vertex.VertexConsumer vc = buffers.getBuffer(type);
        // A fresh PoseStack gives an identity pose, so the camera-relative coordinates below are
        // passed in as they are.
        com.mojang.blaze3d.vertex.PoseStack.Pose m = new com.mojang.blaze3d.vertex.PoseStack().last();
        // Full brightness and no overlay keep the view unshaded by world light or damage tint.
        int light = net.minecraft.client.renderer.LightTexture.FULL_BRIGHT;
        int ov = net.minecraft.client.renderer.texture.OverlayTexture.NO_OVERLAY;

        float y0 = (float) (o.minY - cam.y), y1 = (float) (o.maxY - cam.y);
        float a0 = (float) (px ? o.minZ - cam.z : o.minX - cam.x);
        float a1 = (float) (px ? o.maxZ - cam.z : o.maxX - cam.x);
        // k is the plane's fixed coordinate (the box centre on the normal axis), relative to the
        // camera.
        float k = (float) (px ? kx - cam.x : kz - cam.z);
        float nx = px ? 1 : 0, nz = px ? 0 : 1;
        // Corner order is bottom-a0, bottom-a1, top-a1, top-a0, matching uv below, where v1 is the
        // bottom and v0 the top.
        float[][] q = px ? new float[][]{
                {k, y0, a0}, {k, y0, a1}, {k, y1, a1}, {k, y1, a0}
        } : new float[][]{
                {a0, y0, k}, {a1, y0, k}, {a1, y1, k}, {a0, y1, k}
        };
        float[][] uv = {{u0, v1}, {u1, v1}, {u1, v0}, {u0, v0}};
        for (int i = 0; i < 4; i++) {
            vc.addVertex(m, q[i][0], q[i][1], q[i][2]).setColor(255, 255, 255, 255)
                    .setUv(uv[i][0], uv[i][1]).setOverlay(ov).setLight(light)
                    .setNormal(m, nx, 0, nz);
        }
        // Flushing this type at once draws the quad now, within the current stage.
        buffers.endBatch(type);
    }

    /**
     * Custom-shader path: the same camera-relative quad, but the whole texture is stretched over
     * the opening with u and v from 0 to 1, with no atlas face or crop.
     */
    private static void draw(
            net.neoforged.neoforge.client.event.RenderLevelStageEvent event,
            WindowPortals.Portal p, net.minecraft.world.phys.Vec3 cam) {
        net.minecraft.world.phys.AABB o = p.opening();
        boolean px = WindowPortals.planeX(p);

        float y0 = (float) (o.minY - cam.y), y1 = (float) (o.maxY - cam.y);
        float a0 = (float) (px ? o.minZ - cam.z : o.minX - cam.x);
        float a1 = (float) (px ? o.maxZ - cam.z : o.maxX - cam.x);
        float k = (float) (px ? (o.minX + o.maxX) / 2 - cam.x : (o.minZ + o.maxZ) / 2 - cam.z);

        // modelview = celui du niveau, le temps de ce dessin.
        org.joml.Matrix4fStack mv = com.mojang.blaze3d.systems.RenderSystem.getModelViewStack();
        // Pushing, then replacing the modelview with the event's, lets camera-relative vertices
        // land in world position. The pop and re-apply at the end must stay paired with this push.
        mv.pushMatrix();
        mv.set(event.getModelViewMatrix());
        com.mojang.blaze3d.systems.RenderSystem.applyModelViewMatrix();
        com.mojang.blaze3d.systems.RenderSystem.setShader(() -> shader);
        com.mojang.blaze3d.systems.RenderSystem.setShaderTexture(0,
                net.minecraft.resources.ResourceLocation.fromNamespaceAndPath("foxdeathmod",
                        "textures/portal_view/" + p.view() + ".png"));
        com.mojang.blaze3d.systems.RenderSystem.enableDepthTest();
        com.mojang.blaze3d.systems.RenderSystem.depthMask(true);
        // Culling is off so the window shows from both sides. It is re-enabled after the draw.
        com.mojang.blaze3d.systems.RenderSystem.disableCull();
        // Blending is off, so the view is drawn opaque and writes depth.
        com.mojang.blaze3d.systems.RenderSystem.disableBlend();

        com.mojang.blaze3d.vertex.BufferBuilder b = com.mojang.blaze3d.vertex.Tesselator.getInstance()
                .begin(com.mojang.blaze3d.vertex.VertexFormat.Mode.QUADS,
                        com.mojang.blaze3d.vertex.DefaultVertexFormat.POSITION_TEX);
        if (px) {
            b.addVertex(k, y0, a0).setUv(0, 1);
            b.addVertex(k, y0, a1).setUv(1, 1);
            b.addVertex(k, y1, a1).setUv(1, 0);
            b.addVertex(k, y1, a0).setUv(0, 0);
        } else {
            b.addVertex(a0, y0, k).setUv(0, 1);
            b.addVertex(a1, y0, k).setUv(1, 1);
            b.addVertex(a1, y1, k).setUv(1, 0);
            b.addVertex(a0, y1, k).setUv(0, 0);
        }
        // buildOrThrow throws if no vertices were added; the four always added here prevent that.
        com.mojang.blaze3d.vertex.BufferUploader.drawWithShader(b.buildOrThrow());

        com.mojang.blaze3d.systems.RenderSystem.enableCull();
        mv.popMatrix();
        com.mojang.blaze3d.systems.RenderSystem.applyModelViewMatrix();
    }
}
