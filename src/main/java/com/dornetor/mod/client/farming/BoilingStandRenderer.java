/*
 * Draws each non-empty stand slot as a flask at its arm position, turned 120° from the next and
 * hopping slightly while that slot boils. A slot that has stopped boiling gets a pulsing glow disc
 * under it. When the viewer is near, a label over each flask shows either the remaining time or
 * the raw/ready word.
 */
package com.dornetor.mod.client.farming;

import com.dornetor.mod.client.rarity.GroundItemGlow;
import com.dornetor.mod.farming.BoilingStandBlockEntity;
import com.dornetor.mod.potion.ElvaniaPotionItem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;

/** The three flasks on the stand's arms, with a gilded ring under each one that is done. */
public class BoilingStandRenderer implements BlockEntityRenderer<BoilingStandBlockEntity> {

    private static final float FLASK_SCALE = 0.34f;

    public BoilingStandRenderer(BlockEntityRendererProvider.Context ctx) { }

    @Override
    public AABB getRenderBoundingBox(BoilingStandBlockEntity be) {
        // Grown by 1.0 vertically so the flasks and the labels drawn at y 1.2725 stay inside the
        // culling box.
        return new AABB(be.getBlockPos()).inflate(0.2, 1.0, 0.2);
    }

    @Override
    public void render(BoilingStandBlockEntity be, float pt, PoseStack pose, MultiBufferSource buffers, int light, int overlay) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return;
        // Game time wrapped to 0..23999 plus the partial tick, so the sine animations move between
        // ticks and the float stays small.
        float t = (mc.level.getGameTime() % 24000L) + pt;
        boolean near = StationLabel.near(be.getBlockPos());

        for (int i = 0; i < 3; i++) {
            ItemStack s = be.slot(i);
            if (s.isEmpty()) continue;
            // Arm coordinates are block pixels; dividing by 16 gives block units.
            float x = BoilingStandBlockEntity.ARM_X[i] / 16f;
            float z = BoilingStandBlockEntity.ARM_Z[i] / 16f;
            boolean boiling = be.isBoiling(i);
            // Only the positive half of the sine is kept, so the flask rises up to 0.006 blocks
            // and rests half the time; the i * 2.1 phase keeps the three flasks out of step.
            float jitter = boiling ? 0.006f * (float) Math.max(0, Math.sin(t * 1.7f + i * 2.1f)) : 0f;
            float top = 1.2725f;

            // The flask, jittering while it boils.
            pose.pushPose();
            pose.translate(x, 0.9825f + jitter, z);
            // Yaws are 15°, 135° and 255° for slots 0, 1 and 2.
            pose.mulPose(Axis.YP.rotationDegrees(i * 120f + 15f));
            pose.scale(FLASK_SCALE, FLASK_SCALE, FLASK_SCALE);
            mc.getItemRenderer().renderStatic(s, ItemDisplayContext.NONE, light, OverlayTexture.NO_OVERLAY, pose, buffers, mc.level, 0);
            pose.popPose();

            // A pulsing gilded ring under the flask once it is done.
            float ringY = 0.8225f;
            if (!boiling) {
                pose.pushPose();
                pose.translate(x, ringY, z);
                // Radius 0.16, with alpha swinging between 0.38 and 0.62 and shifted per slot by
                // i.
                GroundItemGlow.disc(buffers.getBuffer(GroundItemGlow.glowType(GroundItemGlow.GLOW_TEX)), pose.last().pose(),
                        0.16f, 0xFFF5BF7A, 0.5f + 0.12f * (float) Math.sin(t / 5f + i));
                pose.popPose();
            }

            // A boiling slot shows its remaining ticks as a white clock; a finished one shows
            // "Brute" or "Prête" from ElvaniaPotionItem.isRaw, in green.
            if (near) {
                if (boiling) {
                    StationLabel.draw(pose, buffers, x, top, z,
                            StationLabel.clock(be.remainingTicks(i)), 0xFFFFFFFF, 0.012f);
                } else {
                    StationLabel.draw(pose, buffers, x, top, z,
                            ElvaniaPotionItem.isRaw(s) ? "Brute" : "Prête", 0xFF6EE7A0, 0.012f);
                }
            }
        }
    }
}
