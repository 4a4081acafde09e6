/*
 * Client-side rendering hook for the map vision mode of MMOInventoryScreen. While that mode is on,
 * it cancels every GUI layer and the normal first-person hands, and draws both of the player's
 * arms raised into view instead. Each handler re-reads the open screen on every event, so no state
 * is kept between frames.
 */
package com.dornetor.mod.client.screen;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.world.InteractionHand;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderGuiLayerEvent;
import net.neoforged.neoforge.client.event.RenderHandEvent;

@EventBusSubscriber(modid = "foxdeathmod", value = Dist.CLIENT)
public final class MapVisionHud {

    // While map vision is open, replace the normal hand rendering with both arms raised into view.
    @SubscribeEvent
    public static void onHand(RenderHandEvent event) {
        Minecraft mc = Minecraft.getInstance();
        if (!(mc.screen instanceof MMOInventoryScreen screen && screen.mapVision()) || mc.player == null) {
            return;
        }
        // Cancelling before the hand check suppresses the off-hand pass too; only the main-hand
        // pass draws, so both arms appear once per frame.
        event.setCanceled(true);
        if (event.getHand() != InteractionHand.MAIN_HAND || mc.player.isInvisible()) {
            return;
        }
        var pose = event.getPoseStack();
        // With punch at 1.0, the translate's y is 0.04 - 0.5 = -0.46 and the tilt is -85 degrees
        // about X.
        float punch = 1.0F;
        // Push and pop keep these transforms from leaking into later rendering on the event's pose
        // stack.
        pose.pushPose();
        pose.translate(0.0F, 0.04F + punch * -0.5F, -0.72F);
        pose.mulPose(Axis.XP.rotationDegrees(punch * -85.0F));
        pose.mulPose(Axis.YP.rotationDegrees(90.0F));
        arm(mc, pose, event.getMultiBufferSource(), event.getPackedLight(), true);
        arm(mc, pose, event.getMultiBufferSource(), event.getPackedLight(), false);
        pose.popPose();
    }

    private static void arm(Minecraft mc, PoseStack pose,
                             MultiBufferSource buffer, int light, boolean right) {
        PlayerRenderer renderer = (PlayerRenderer) mc.getEntityRenderDispatcher().getRenderer(mc.player);
        pose.pushPose();
        // Flip mirrors the arms: the right arm rolls -41 degrees and shifts +0.3 on X, while the
        // left rolls +41 and shifts -0.3.
        float flip = right ? 1.0F : -1.0F;
        pose.mulPose(Axis.YP.rotationDegrees(92.0F));
        pose.mulPose(Axis.XP.rotationDegrees(45.0F));
        pose.mulPose(Axis.ZP.rotationDegrees(flip * -41.0F));
        pose.translate(flip * 0.3F, -1.1F, 0.45F);
        if (right) {
            renderer.renderRightHand(pose, buffer, light, mc.player);
        } else {
            renderer.renderLeftHand(pose, buffer, light, mc.player);
        }
        pose.popPose();
    }

    // Hide every GUI layer while map vision is open.
    @SubscribeEvent
    public static void onLayer(RenderGuiLayerEvent.Pre event) {
        // This is the same test as in onHand, so layers return as soon as map vision closes.
        if (Minecraft.getInstance().screen instanceof MMOInventoryScreen screen && screen.mapVision()) {
            event.setCanceled(true);
        }
    }
}
