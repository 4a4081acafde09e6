/*
 * Draws the road graph in 3D while RouteState reports debug mode, during the after-particles stage
 * only. render filters on the stage and on a loaded level and player, then hands off, printing any
 * throwable instead of letting it escape the frame. renderRoadDebug indexes nodes by id, draws
 * each edge as a cyan line, then a small box per node, and flushes the line batch.
 */
package com.dornetor.mod.client.story;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

/**
 * Rendu 3D du graphe de routes en mode debug ({@link RouteState#roadDebug()}) à l'étape
 * AFTER_PARTICLES. Hors debug, rien n'est dessiné.
 */
public final class RouteRenderer {

    private RouteRenderer() {}

    public static void render(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) return;
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.player == null) return;
        try {
            if (RouteState.roadDebug()) renderRoadDebug(event, mc);
        } catch (Throwable t) {
            System.out.println("[DorneTorMod/RouteRenderer] render() : " + t);
        }
    }

    /** Tronçons et nœuds du graphe de routes à moins de 160 blocs de la caméra ; le nœud
     *  sélectionné est dessiné en ambre. */
    private static void renderRoadDebug(RenderLevelStageEvent event, Minecraft mc) {
        Vec3 cam = event.getCamera().getPosition();
        PoseStack poseStack = event.getPoseStack();
        MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();
        VertexConsumer lines = buffers.getBuffer(RenderType.lines());
        // Edges hold node ids, so nodes are indexed here; with a duplicate id the later node wins.
        Map<Integer, RouteState.RoadNode> byId = new HashMap<>();
        for (RouteState.RoadNode node : RouteState.roadNodes()) byId.put(node.id(), node);
        Integer sel = RouteState.roadSelected();

        poseStack.pushPose();
        // Offsetting by the camera lets raw world coordinates be used as vertex positions below.
        poseStack.translate(-cam.x, -cam.y, -cam.z);
        PoseStack.Pose last = poseStack.last();
        for (int[] edge : RouteState.roadEdges()) {
            RouteState.RoadNode a = byId.get(edge[0]);
            RouteState.RoadNode b = byId.get(edge[1]);
            // Edges naming an unknown id are skipped.
            if (a == null || b == null) continue;
            // Only endpoint a is tested, on X and Z separately, so the area is a square and an
            // edge whose a lies within 160 blocks is drawn even if b is far away.
            if (a.x() - cam.x > 160 || cam.x - a.x() > 160 || a.z() - cam.z > 160 || cam.z - a.z() > 160)
                continue;
            // The lines render type takes the edge direction as a unit normal; zero-length edges
            // are skipped to avoid dividing by zero.
            float nx = (float) (b.x() - a.x()), ny = (float) (b.y() - a.y()), nz = (float) (b.z() - a.z());
            float len = (float) Math.sqrt(nx * nx + ny * ny + nz * nz);
            if (len < 1e-4) continue;
            nx /= len; ny /= len; nz /= len;
            lines.addVertex(last, (float) a.x(), (float) a.y() + 0.3f, (float) a.z())
                    .setColor(0.2f, 0.9f, 1.0f, 1.0f).setNormal(last, nx, ny, nz);
            lines.addVertex(last, (float) b.x(), (float) b.y() + 0.3f, (float) b.z())
                    .setColor(0.2f, 0.9f, 1.0f, 1.0f).setNormal(last, nx, ny, nz);
        }
        for (RouteState.RoadNode node : RouteState.roadNodes()) {
            if (Math.abs(node.x() - cam.x) > 160 || Math.abs(node.z() - cam.z) > 160) continue;
            boolean s = sel != null && sel == node.id();
            // Selected node is amber (1, 0.78, 0.24), others use the edge cyan.
            float r = s ? 1.0f : 0.2f, g = s ? 0.78f : 0.9f, b = s ? 0.24f : 1.0f;
            LevelRenderer.renderLineBox(poseStack, lines,
                    node.x() - 0.25, node.y(), node.z() - 0.25,
                    node.x() + 0.25, node.y() + 0.6, node.z() + 0.25,
                    r, g, b, 1f);
        }
        poseStack.popPose();
        // Flushes the line buffer now, after the pose is restored.
        buffers.endBatch(RenderType.lines());
    }
}
