/*
 * Draws the waypoint from ClientWaypointState in the world during the AFTER_PARTICLES stage.
 * render draws a vanilla beacon beam column at the waypoint's x/z and flushes the beam buffers.
 * label then draws, facing the camera, the target name and the horizontal distance. Both translate
 * by the waypoint's offset from the camera, since positions at this stage are relative to the
 * camera. Anything thrown is caught and printed, so it never escapes the render event.
 */
package com.dornetor.mod.client.map;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BeaconRenderer;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;

/**
 * Rendu 3D "aller à" : un rayon de beacon vanille au point choisi, avec un
 * texte flottant (nom de la cible + distance) orienté vers la caméra.
 *
 * L'état du waypoint vit dans {@link ClientWaypointState}.
 */
public final class WaypointBeamOverlay {

    /** Couleur du rayon d'un waypoint ordinaire. */
    private static final int COLOR = 0x00E5FF;

    // Bas du rayon.
    private static final int MIN_Y = -64;
    // Haut du rayon.
    private static final int MAX_Y = 320;

    private WaypointBeamOverlay() {
    }

    /**
     * Called only from render, which has already checked that mc.level is not null and has
     * restored the pose stack.
     */
    private static void label(RenderLevelStageEvent event, Minecraft mc, PoseStack pose,
                              MultiBufferSource.BufferSource buffers, double wx, double wz) {
        // Texte placé 3 blocs au-dessus du sol du waypoint (ou près de la
        // caméra si le sol est inconnu), ramené vers la caméra s'il est
        // plus loin que TEXT_CAP pour rester lisible.
        Vec3 cam = event.getCamera().getPosition();
        int ground = mc.level.getHeight(Heightmap.Types.MOTION_BLOCKING,
                (int) Math.floor(wx), (int) Math.floor(wz));
        // A height that is not above the minimum build height is treated as no ground. For
        // example, at min 0 a ground of 0 puts the text at cam.y + 2.
        double gy = ground > mc.level.getMinBuildHeight() ? ground + 3.0 : cam.y + 2.0;
        Vec3 to = new Vec3(wx - cam.x, gy - cam.y, wz - cam.z);
        double len = to.length();
        // distance horizontale affichée au joueur (`len` inclut l'altitude
        // du texte).
        double flat = Math.sqrt((wx - cam.x) * (wx - cam.x) + (wz - cam.z) * (wz - cam.z));
        final double TEXT_CAP = 48.0;
        // Beyond TEXT_CAP, k pulls the text back along the same line. At len 96, k = 0.5, so the
        // text sits 48 blocks from the camera in the same direction; within 48 blocks, k = 1.
        double k = len > TEXT_CAP ? TEXT_CAP / len : 1.0;
        // Échelle croissante avec la distance pour garder une taille lisible.
        float s = (float) (0.025 * Math.max(1.0, len * k / 7.0));
        // Texte : "quete:<nom>" -> nom de la quête, "site" -> "Waypoint (site)",
        // sinon "Waypoint".
        String from = ClientWaypointState.from();
        // substring(6) removes the six-character "quete:" prefix, so "quete:Forge" shows as
        // "Forge".
        String name = from.startsWith("quete:") ? from.substring(6)
                : from.equals("site") ? "Waypoint (site)" : "Waypoint";
        // The displayed distance is flat, rounded to whole blocks, not len; the text's altitude
        // does not count.
        String txt = name + "  ·  " + Math.round(flat) + " m";
        Font font = mc.font;
        pose.pushPose();
        pose.translate(to.x * k, to.y * k, to.z * k);
        pose.mulPose(event.getCamera().rotation());   // orienté vers le joueur
        // Y is negated because font glyphs are laid out with Y pointing down.
        pose.scale(s, -s, s);                         // flip Y + échelle
        Matrix4f m = pose.last().pose();
        // Shifting by half the text width centres the string on the anchor point.
        float x0 = -font.width(txt) / 2.0F;
        // (a) passe atténuée visible à travers les murs, avec fond ;
        // (b) passe normale soumise à la profondeur.
        font.drawInBatch(txt, x0, 0.0F, 0x40FFFFFF, false, m, buffers,
                Font.DisplayMode.SEE_THROUGH, 0x66000000, LightTexture.FULL_BRIGHT);
        font.drawInBatch(txt, x0, 0.0F, 0xFF7FF3FF, false, m, buffers,
                Font.DisplayMode.NORMAL, 0, LightTexture.FULL_BRIGHT);
        pose.popPose();
        // Flushes the pending text from both passes at once.
        buffers.endBatch();
    }

    public static void render(RenderLevelStageEvent event) {
        // Only one stage is handled, so the beam and label are drawn once per frame.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) return;
        if (!ClientWaypointState.isSet()) return;
        // Une exception ici est journalisée au lieu de remonter.
        try {
            Minecraft mc = Minecraft.getInstance();
            if (mc.level == null) return; // pas en jeu
            Vec3 camPos = event.getCamera().getPosition();
            PoseStack pose = event.getPoseStack();
            MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();
            float partialTick = event.getPartialTick().getGameTimeDeltaPartialTick(false);
            double wx = ClientWaypointState.x();
            double wz = ClientWaypointState.z();

            // Rayon : rendu de beacon vanille, de MIN_Y sur MAX_Y - MIN_Y
            // blocs, teinté différemment pour une cible de quête.
            pose.pushPose();
            // The beam starts at Y -64 in world terms. Its height, MAX_Y - MIN_Y = 384 blocks,
            // puts the top at 320.
            pose.translate(wx - camPos.x, -64.0 - camPos.y, wz - camPos.z);
            // Quest targets, detected by the "quete:" prefix on from(), get a different beam color
            // from COLOR.
            BeaconRenderer.renderBeaconBeam(pose, buffers, BeaconRenderer.BEAM_LOCATION,
                    partialTick, 1.0F, mc.level.getGameTime(),
                    0, MAX_Y - MIN_Y, ClientWaypointState.from().startsWith("quete:")
                            ? 16105338 : COLOR, 0.2F, 0.25F);
            pose.popPose();
            // Vide tout de suite les buffers du rayon.
            buffers.endBatch(RenderType.beaconBeam(BeaconRenderer.BEAM_LOCATION, false));
            buffers.endBatch(RenderType.beaconBeam(BeaconRenderer.BEAM_LOCATION, true));

            label(event, mc, pose, buffers, wx, wz);
        } catch (Throwable t) {
            // Catching Throwable covers Errors too; the message goes to standard output rather
            // than a logger.
            System.out.println("[DorneTorMod/WaypointBeamOverlay] "
                    + "render() a levé une exception :");
            t.printStackTrace();
        }
    }
}
