/*
 * Postpones drawing to a later point in the frame. defer() records a callback along with copies of
 * the current projection, model-view, pose and normal matrices. flush() later replays every
 * recorded callback into the main render target with those matrices set. The static replaying flag
 * links the two: during flush(), defer() returns false, so callbacks draw at once instead of being
 * recorded again. The job list is shared static state with no locking.
 */
package com.dornetor.mod.client.render;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexSorting;
import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

/**
 * Dessins d'interface différés : chaque dessin est mémorisé avec sa
 * projection, sa vue et sa pose, puis rejoué plus tard dans le tampon
 * principal par {@link #flush()}.
 */
@net.neoforged.fml.common.EventBusSubscriber(modid = "foxdeathmod", value = net.neoforged.api.distmarker.Dist.CLIENT)
public final class HoloLate {

    private HoloLate() {}

    /** Les dessins différés sont rejoués une fois le monde dessiné. */
    @net.neoforged.bus.api.SubscribeEvent
    public static void onLevelDrawn(net.neoforged.neoforge.client.event.RenderLevelStageEvent e) {
        if (e.getStage() == net.neoforged.neoforge.client.event.RenderLevelStageEvent.Stage.AFTER_LEVEL) flush();
    }

    /**
     * Matrices are copied when recorded, so later changes to the render state or the caller's
     * PoseStack do not alter the replay.
     */
    private record Job(Matrix4f proj, Matrix4f view, Matrix4f pose, Matrix3f normal,
                       BiConsumer<PoseStack, MultiBufferSource> draw) {}

    private static final List<Job> JOBS = new ArrayList<>();
    private static boolean replaying;

    /** Empile le dessin pour plus tard et renvoie {@code true} (le dessin
     *  immédiat est abandonné). Pendant le rejeu : {@code false}, dessin
     *  normal. */
    public static boolean defer(PoseStack pose, BiConsumer<PoseStack, MultiBufferSource> draw) {
        if (replaying) return false; // rejeu en cours : on dessine directement
        // In a shadow pass the drawing is dropped but true is still returned, so the caller draws
        // nothing there either.
        if (IrisCompat.shadowPass()) return true; // passe d'ombre : on jette, ne se rejoue jamais
        // If more than 512 jobs pile up without a flush, all pending jobs are discarded.
        if (JOBS.size() > 512) JOBS.clear(); // filet anti-fuite
        JOBS.add(new Job(new Matrix4f(RenderSystem.getProjectionMatrix()),
                new Matrix4f(RenderSystem.getModelViewMatrix()),
                new Matrix4f(pose.last().pose()),
                new Matrix3f(pose.last().normal()),
                draw));
        return true;
    }

    /** Rejoue les éléments mémorisés (no-op s'il n'y en a pas). */
    public static void flush() {
        if (JOBS.isEmpty()) return;
        Minecraft mc = Minecraft.getInstance();
        // The list is taken and cleared before replay, so each job runs at most once even if a
        // later step throws.
        List<Job> jobs = new ArrayList<>(JOBS);
        JOBS.clear();

        mc.getMainRenderTarget().bindWrite(true);
        RenderSystem.enableDepthTest();
        RenderSystem.depthMask(true);
        // Projection and model-view are saved here and restored in the finally block, so the
        // frame's own matrices survive the replay.
        RenderSystem.backupProjectionMatrix();
        org.joml.Matrix4fStack view = RenderSystem.getModelViewStack();
        view.pushMatrix();

        MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();
        replaying = true;
        try {
            for (Job j : jobs) {
                RenderSystem.setProjectionMatrix(j.proj(), VertexSorting.DISTANCE_TO_ORIGIN);
                view.set(j.view());
                RenderSystem.applyModelViewMatrix();
                // A fresh PoseStack whose top entry is overwritten with the recorded pose and
                // normal.
                PoseStack pose = new PoseStack();
                pose.last().pose().set(j.pose());
                pose.last().normal().set(j.normal());
                try {
                    // A failing callback is logged, and the remaining jobs still run.
                    j.draw().accept(pose, buffers);
                } catch (Throwable t) {
                    LogUtils.getLogger().warn("[DorneTorMod] interface après shaders : {}", t.toString());
                }
                // Ends the batch after every job, so its geometry is drawn before the next job
                // changes the matrices.
                buffers.endBatch();
            }
        } finally {
            replaying = false;
            view.popMatrix();
            RenderSystem.applyModelViewMatrix();
            RenderSystem.restoreProjectionMatrix();
        }
    }
}
