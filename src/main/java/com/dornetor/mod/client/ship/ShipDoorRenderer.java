/*
 * Draws a ship door as two mirrored leaves whose swing is eased on the client. leaf() builds the
 * entry list for one leaf once into LEAF. render reads the block's FACING and OPEN state and turns
 * the pose about the block centre to face the right way. It then passes an eased angle from
 * angle() to draw, which places LEAF twice on opposite hinges. The swing state is a static map
 * keyed by block position and shared by every door this renderer draws.
 */
package com.dornetor.mod.client.ship;

import com.dornetor.mod.ship.ShipDoorBlock;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.core.Direction;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

/** Two hinged plank-and-dark-oak door leaves, drawn dynamically so they
 *  swing when the door opens. */
public final class ShipDoorRenderer implements BlockEntityRenderer<ShipDoorBlock.DoorBE> {
    /**
     * All of these entries go through the single block-atlas buffer that draw fetches.
     */
    private static final String PLANK = "block/spruce_planks";
    private static final String FRAME = "block/stripped_dark_oak_log";
    private static final String STRAP = "block/dark_oak_planks";
    private static final String NAIL  = "block/iron_block";
    private static final String RING  = "block/anvil";

    /** Leaf in its own frame: width X in [0,24], height Y in [0,48], swings about the Y axis. */
    private static final List<BowModels.Box> LEAF = leaf();

    private static List<BowModels.Box> leaf() {
        List<BowModels.Box> l = new ArrayList<>();
        // Planks, 2px shorter at top and bottom so the frame rails take the corners.
        for (int y = 0; y < 48; y += 16) {
            // There are two plank columns per 16-unit band, split at x=16. Clamping to [2,46]
            // makes the bottom band start at 2 and the top band end at 46; for example, the band
            // starting at y=32 gives 32..46.
            l.add(BowModels.b(2, Math.max(2, y), -1.5f, 16, Math.min(46, y + 16), 1.5f, PLANK));
            l.add(BowModels.b(16, Math.max(2, y), -1.5f, 22, Math.min(46, y + 16), 1.5f, PLANK));
        }
        // Stiles and rails.
        for (int y = 0; y < 48; y += 16) {
            // The stiles run the full height at x 0..2 and 22..24. They are thicker in z (±1.75)
            // than the planks (±1.5), so they stand out of the plank face.
            l.add(BowModels.b(0, y, -1.75f, 2, y + 16, 1.75f, FRAME));
            l.add(BowModels.b(22, y, -1.75f, 24, y + 16, 1.75f, FRAME));
        }
        // The bottom and top rails fill the 2-unit strips the planks leave open between the
        // stiles.
        l.add(BowModels.b(2, 0, -1.75f, 16, 2, 1.75f, FRAME));
        l.add(BowModels.b(16, 0, -1.75f, 22, 2, 1.75f, FRAME));
        l.add(BowModels.b(2, 46, -1.75f, 16, 48, 1.75f, FRAME));
        l.add(BowModels.b(16, 46, -1.75f, 22, 48, 1.75f, FRAME));
        // There are two strap rows, at y 9 and 37. Each strap is split at x=16 like the planks and
        // stops at x=21, short of the outer stile.
        for (float y : new float[]{9.f, 37.f}) {
            // Horizontal strap, proud of the plank face.
            l.add(BowModels.b(0, y, -2.1f, 16, y + 2.5f, 2.1f, STRAP));
            l.add(BowModels.b(16, y, -2.1f, 21, y + 2.5f, 2.1f, STRAP));
            // Rivet row riding on each strap, proud of it.
            for (float x : new float[]{2.5f, 8.f, 13.5f, 19.f})
                l.add(BowModels.b(x, y + 0.75f, -2.35f, x + 1, y + 1.75f, 2.35f, NAIL));
        }
        // Latch plate on the opening edge.
        l.add(BowModels.b(17.5f, 21, -1.9f, 21.5f, 27, 1.9f, STRAP));
        // Ring handle on each face of the leaf.
        for (float side : new float[]{-1, 1}) {
            // Each handle sits just outside the latch plate's ±1.9 face, from 1.9 to 2.9 on one
            // side and mirrored on the other. Four thin entries outline a square ring.
            float z0 = side < 0 ? -2.9f : 1.9f, z1 = side < 0 ? -1.9f : 2.9f;
            l.add(BowModels.b(18.5f, 22, z0, 20.5f, 22.8f, z1, RING));
            l.add(BowModels.b(18.5f, 25.2f, z0, 20.5f, 26, z1, RING));
            l.add(BowModels.b(17.8f, 22.6f, z0, 18.6f, 25.4f, z1, RING));
            l.add(BowModels.b(20.4f, 22.6f, z0, 21.2f, 25.4f, z1, RING));
        }
        return l;
    }

    /**
     * Holds the swing angle in degrees per door, keyed by BlockPos.asLong. It is a one-element
     * array so angle() can update it in place.
     */
    private static final Map<Long, float[]> ANGLE = new HashMap<>();

    /** Eased swing angle — doors glide, they don't snap. */
    static float angle(long key, boolean open) {
        // A door seen for the first time starts at its target, so it appears already open or shut
        // rather than swinging when first drawn.
        float[] a = ANGLE.computeIfAbsent(key, k -> new float[]{open ? 90f : 0f});
        float target = open ? 90f : 0f;
        // Each call closes 18% of the remaining gap. Opening from 0 gives 16.2, then 29.5, and
        // after 29 calls the gap is under 0.3 and snaps to 90. render calls this once per drawn
        // frame, so the swing speed follows the frame rate.
        a[0] += (target - a[0]) * 0.18f;
        if (Math.abs(target - a[0]) < 0.3f) a[0] = target; // settle on the target
        // This bounds the map. Past 512 entries all state is dropped, every door re-enters at its
        // target angle, and any swing in progress ends at once.
        if (ANGLE.size() > 512) ANGLE.clear();
        return a[0];
    }

    public ShipDoorRenderer(BlockEntityRendererProvider.Context ctx) {}

    /** Draws both leaves at the given swing angle in the current pose. */
    public static void draw(PoseStack pose, MultiBufferSource buffers, int light, float deg) {
        // Both leaves go into one cutout, no-cull buffer on the block atlas, so their faces show
        // from either side.
        VertexConsumer vc = buffers.getBuffer(RenderType.entityCutoutNoCull(InventoryMenu.BLOCK_ATLAS));
        pose.pushPose();
        // The hinges at x=-1 and x=2 mirror about x=0.5. At 0 degrees the second leaf is turned
        // 180 so the two face each other. At 90 degrees both get the same rotation, so they swing
        // out to the same side.
        pose.translate(-1, 0, 0.5);
        pose.mulPose(Axis.YP.rotationDegrees(deg));
        for (BowModels.Box b : LEAF) BowModels.cube(pose, vc, light, b, null);
        pose.popPose();
        pose.pushPose();
        pose.translate(2, 0, 0.5);
        pose.mulPose(Axis.YP.rotationDegrees(180 - deg));
        for (BowModels.Box b : LEAF) BowModels.cube(pose, vc, light, b, null);
        pose.popPose();
    }

    @Override
    public void render(ShipDoorBlock.DoorBE be, float pt, PoseStack pose, MultiBufferSource buffers, int light, int overlay) {
        BlockState st = be.getBlockState();
        Direction f = st.getValue(ShipDoorBlock.FACING);
        // The angle is keyed by block position only and eases toward the OPEN state on every
        // frame.
        float deg = angle(be.getBlockPos().asLong(), st.getValue(ShipDoorBlock.OPEN));

        pose.pushPose();
        // The pose turns about the block centre by the facing's yaw and then shifts back, so
        // draw's offsets stay relative to the block corner.
        pose.translate(0.5, 0, 0.5);
        pose.mulPose(Axis.YP.rotationDegrees(-f.toYRot()));
        pose.translate(-0.5, 0, -0.5);
        draw(pose, buffers, light, deg);
        pose.popPose();
    }

    @Override
    public AABB getRenderBoundingBox(ShipDoorBlock.DoorBE be) {
        // The leaves reach past the block, so the culling box grows to 5 by 7 by 5 blocks around
        // it.
        return new AABB(be.getBlockPos()).inflate(2, 3, 2);
    }

    /**
     * Render distance is in chunks, so 12 chunks gives 192 blocks, and 2 chunks falls back to 64.
     */
    @Override
    public int getViewDistance() {
        // Visible to the full render distance, and never closer than 64 blocks.
        return Math.max(64, Minecraft.getInstance().options.getEffectiveRenderDistance() * 16);
    }
}
