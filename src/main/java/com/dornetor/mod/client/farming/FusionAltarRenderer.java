/*
 * Renders the seed-fusion altar block entity in three mutually exclusive states: fusing, holding a
 * result, or idle with zero to two seeds. All motion is driven by the game time plus the partial
 * tick, so the animation is smooth between ticks. The seed helper draws one item with a fixed
 * display context at a position, Y rotation and scale. The disc helper draws a gold glow disc just
 * above the block using GroundItemGlow.
 */
package com.dornetor.mod.client.farming;

import com.dornetor.mod.client.rarity.GroundItemGlow;
import com.dornetor.mod.farming.FusionAltarBlockEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.Direction;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

/** Dessin de l'établi de fusion : les graines posées flottent au-dessus du bloc ; pendant la
 *  fusion elles tournent l'une autour de l'autre en se rapprochant, puis le résultat flotte
 *  seul au-dessus d'un disque doré. */
public class FusionAltarRenderer implements BlockEntityRenderer<FusionAltarBlockEntity> {

    private static final int GOLD = 0xFFA8E07A;

    public FusionAltarRenderer(BlockEntityRendererProvider.Context ctx) {}

    @Override
    public void render(FusionAltarBlockEntity be, float pt, PoseStack pose,
                       MultiBufferSource buffers, int light, int overlay) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return;
        // The game time is wrapped at 24000 before the partial tick is added, which keeps the
        // float small enough for smooth sin and cos inputs.
        float t = (mc.level.getGameTime() % 24000L) + pt;
        // Packed full-bright light value, so the fusing and result items glow regardless of the
        // surrounding light.
        int full = 0x00F000F0;

        if (be.isFusing()) {
            float p = be.clientProgress(pt);
            // Squaring the progress makes the angle grow slowly at first and faster near the end.
            // At p = 1 the angle reaches 14π, which is seven full turns.
            float ease = p * p;
            // La rotation accélère tandis que l'orbite se resserre jusqu'à l'union.
            float angle = ease * 14f * 3.1415927f;
            // The orbit shrinks from 0.32 to 0 while the seeds rise from 1.02 to 1.32. At p = 0.5,
            // the radius is 0.16, the height 1.17 and the angle 3.5π.
            float radius = 0.32f * (1f - p);
            float y = 1.02f + p * 0.30f;
            // The disc grows from radius 0.40 to 0.75 and its alpha from 0.25 to 0.95 as the
            // fusion progresses.
            disc(pose, buffers, 0.40f + 0.35f * p, 0.25f + 0.70f * p);
            seed(pose, buffers, be.seedA(), 0.5f + (float)Math.cos(angle) * radius, y,
                    0.5f + (float)Math.sin(angle) * radius, angle * 2f, 0.34f * (1f - 0.3f * p), full);
            // The second seed uses the negated offsets, so the two always stay on opposite sides
            // of the centre.
            seed(pose, buffers, be.seedB(), 0.5f - (float)Math.cos(angle) * radius, y,
                    0.5f - (float)Math.sin(angle) * radius, angle * 2f, 0.34f * (1f - 0.3f * p), full);
            return;
        }

        if (!be.result().isEmpty()) {
            // The disc alpha pulses between 0.40 and 0.70 while the result bobs 0.05 around 1.12.
            disc(pose, buffers, 0.50f, 0.55f + 0.15f * (float)Math.sin(t / 5f));
            seed(pose, buffers, be.result(), 0.5f, 1.12f + 0.05f * (float)Math.sin(t / 8f), 0.5f,
                    t / 12f, 0.42f, full);
            return;
        }

        // Au repos : les deux graines flottent côte à côte, écartées perpendiculairement à
        // l'orientation du bloc, et le disque apparaît quand les deux sont posées.
        float bob = 0.04f * (float)Math.sin(t / 10f);
        Direction facing = be.getBlockState().hasProperty(com.dornetor.mod.farming.FusionAltarBlock.FACING)
                ? be.getBlockState().getValue(com.dornetor.mod.farming.FusionAltarBlock.FACING)
                : Direction.NORTH;
        // Offsetting along x when the block faces along Z, and along z when it faces along X,
        // places the seeds side by side perpendicular to the facing.
        float ax = facing.getAxis() == Direction.Axis.Z ? 0.18f : 0f;
        float az = facing.getAxis() == Direction.Axis.X ? 0.18f : 0f;
        if (!be.seedA().isEmpty())
            seed(pose, buffers, be.seedA(), 0.5f - ax, 1.10f + bob, 0.5f - az, t / 20f, 0.34f, light);
        if (!be.seedB().isEmpty())
            seed(pose, buffers, be.seedB(), 0.5f + ax, 1.10f - bob, 0.5f + az, -t / 20f, 0.34f, light);
        if (be.seedCount() == 2) disc(pose, buffers, 0.40f, 0.25f + 0.10f * (float)Math.sin(t / 6f));
    }

    private static void seed(PoseStack pose, MultiBufferSource buffers, ItemStack stack,
                             float x, float y, float z, float rot, float scale, int light) {
        // An empty stack is skipped before the pose is pushed, so the push and pop always stay
        // balanced.
        if (stack.isEmpty()) return;
        pose.pushPose();
        pose.translate(x, y, z);
        pose.mulPose(Axis.YP.rotation(rot));
        pose.scale(scale, scale, scale);
        Minecraft.getInstance().getItemRenderer().renderStatic(stack, ItemDisplayContext.FIXED, light,
                OverlayTexture.NO_OVERLAY, pose, buffers, Minecraft.getInstance().level, 0);
        pose.popPose();
    }

    private static void disc(PoseStack pose, MultiBufferSource buffers, float radius, float alpha) {
        pose.pushPose();
        // Centres the disc horizontally at a fixed height just below the seeds.
        pose.translate(0.5, 0.9125, 0.5);
        net.minecraft.client.renderer.RenderType type =
                GroundItemGlow.glowType(GroundItemGlow.GLOW_TEX);
        GroundItemGlow.disc(buffers.getBuffer(type), pose.last().pose(),
                radius, GOLD, alpha);
        pose.popPose();
    }
}
