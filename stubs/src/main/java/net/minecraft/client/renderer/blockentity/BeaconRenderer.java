// Stand-in for Minecraft (net.minecraft.client.renderer.blockentity.BeaconRenderer): holds only what this mod calls.
package net.minecraft.client.renderer.blockentity;

public class BeaconRenderer implements BlockEntityRenderer<net.minecraft.world.level.block.entity.BlockEntity> {
    public static final net.minecraft.resources.ResourceLocation BEAM_LOCATION =
            net.minecraft.resources.ResourceLocation.withDefaultNamespace("textures/entity/beacon_beam.png");

    /**
     * Draws nothing here, whereas the game's beacon renderer draws the beacon's beam sections.
     */
    @Override
    public void render(net.minecraft.world.level.block.entity.BlockEntity blockEntity, float partialTick,
                       com.mojang.blaze3d.vertex.PoseStack pose, net.minecraft.client.renderer.MultiBufferSource buffers,
                       int light, int overlay) {
    }

    public static void renderBeaconBeam(com.mojang.blaze3d.vertex.PoseStack pose,
                                        net.minecraft.client.renderer.MultiBufferSource buffers,
                                        net.minecraft.resources.ResourceLocation texture, float partialTick,
                                        float textureScale, long gameTime, int yOffset, int height, int color,
                                        float beamRadius, float glowRadius) {
        int top = yOffset + height;
        pose.pushPose();
        pose.translate(0.5, 0.0, 0.5);
        // textureScale is ignored and the UVs stay fixed at 0 to 1, so the texture does not scroll
        // with game time as it does in the game.
        float rot = Math.floorMod(gameTime, 40) + partialTick;
        pose.mulPose(com.mojang.math.Axis.YP.rotationDegrees(rot * 2.25f - 45f));
        quadRing(pose, buffers.getBuffer(net.minecraft.client.renderer.RenderType.beaconBeam(texture, false)),
                color, yOffset, top, beamRadius);
        pose.popPose();
        pose.pushPose();
        pose.translate(0.5, 0.0, 0.5);
        quadRing(pose, buffers.getBuffer(net.minecraft.client.renderer.RenderType.beaconBeam(texture, true)),
                color & 0xFFFFFF | 0x20000000, yOffset, top, glowRadius);
        pose.popPose();
    }

    private static void quadRing(com.mojang.blaze3d.vertex.PoseStack pose, com.mojang.blaze3d.vertex.VertexConsumer vc,
                                 int color, int y0, int y1, float r) {
        com.mojang.blaze3d.vertex.PoseStack.Pose p = pose.last();
        float[][] sides = {{-r, -r, r, -r}, {r, -r, r, r}, {r, r, -r, r}, {-r, r, -r, -r}};
        for (float[] s : sides) {
            vc.addVertex(p, s[0], y1, s[1]).setColor(color).setUv(0f, 0f).setOverlay(net.minecraft.client.renderer.texture.OverlayTexture.NO_OVERLAY)
                    .setLight(net.minecraft.client.renderer.LightTexture.FULL_BRIGHT).setNormal(p, 0f, 1f, 0f);
            vc.addVertex(p, s[0], y0, s[1]).setColor(color).setUv(0f, 1f).setOverlay(net.minecraft.client.renderer.texture.OverlayTexture.NO_OVERLAY)
                    .setLight(net.minecraft.client.renderer.LightTexture.FULL_BRIGHT).setNormal(p, 0f, 1f, 0f);
            vc.addVertex(p, s[2], y0, s[3]).setColor(color).setUv(1f, 1f).setOverlay(net.minecraft.client.renderer.texture.OverlayTexture.NO_OVERLAY)
                    .setLight(net.minecraft.client.renderer.LightTexture.FULL_BRIGHT).setNormal(p, 0f, 1f, 0f);
            vc.addVertex(p, s[2], y1, s[3]).setColor(color).setUv(1f, 0f).setOverlay(net.minecraft.client.renderer.texture.OverlayTexture.NO_OVERLAY)
                    .setLight(net.minecraft.client.renderer.LightTexture.FULL_BRIGHT).setNormal(p, 0f, 1f, 0f);
        }
    }
}
