/*
 * Builds the ship's rendered fittings (helm wheel, rope spool and pulley, sheave, cannon) out of
 * three primitives: open or capped cylinders along local +Z, flat rings, and short capped bars.
 * All of them emit quads into one entity cutout no-cull buffer bound to the block atlas. Each
 * primitive reads only the top of the PoseStack, so every public method first pushes a pose, moves
 * to the block centre and yaws it, and then stacks further push/pop frames for rotating or offset
 * sub-parts. Colours are opaque ARGB tints that the entity shader multiplies with the sprite
 * texels. Sprites are looked up by vanilla block path on every call.
 */
package com.dornetor.mod.client.ship;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.inventory.InventoryMenu;

/**
 * Procedural ship part models built from cylinders and rings, textured with block sprites
 * from the block atlas.
 */
public final class ShipParts {

    private ShipParts() {}

    /**
     * WHITE leaves a sprite's own colours unchanged. The other constants darken or recolour a
     * sprite, which is how the iron, brass and rope parts differ from plain textures.
     */
    private static final int WHITE = 0xFFFFFFFF;
    private static final int IRON = 0xFF55585E;
    private static final int BRONZE = 0xFFD9A95A;
    private static final int ROPE = 0xFFD2B27E;
    private static final int BORE = 0xFF141414;

    /**
     * Resolves a path in the default namespace, such as "block/iron_block", to its region in the
     * block atlas. The returned U0..U1 and V0..V1 bounds are what every UV below is built from.
     */
    private static TextureAtlasSprite sprite(String path) {
        return Minecraft.getInstance()
            .getTextureAtlas(InventoryMenu.BLOCK_ATLAS)
            .apply(ResourceLocation.withDefaultNamespace(path));
    }

    /**
     * Because this render type does no back-face culling, quads show from both sides, so the
     * winding order of the emitted corners never hides a face.
     */
    private static VertexConsumer vertexConsumer(MultiBufferSource buffer) {
        return buffer.getBuffer(RenderType.entityCutoutNoCull(InventoryMenu.BLOCK_ATLAS));
    }

    /**
     * Writes the full attribute set the entity vertex format needs. The normal goes through the
     * pose so lighting follows the current rotation, and no hurt or white overlay is applied.
     */
    private static void vertex(VertexConsumer vc,
                               PoseStack.Pose pose,
                               float x,
                               float y,
                               float z,
                               float u,
                               float v,
                               int tint,
                               int light,
                               float nx,
                               float ny,
                               float nz) {
        vc.addVertex(pose, x, y, z)
            .setColor(tint)
            .setUv(u, v)
            .setOverlay(OverlayTexture.NO_OVERLAY)
            .setLight(light)
            .setNormal(pose, nx, ny, nz);
    }

    /**
     * Cylinder drawn along local +Z with separate start/end radii (frustums for barrels).
     * With a non-null {@code cap}, both ends are closed by triangle fans.
     */
    static void cylinder(PoseStack poseStack,
                          VertexConsumer vc,
                          TextureAtlasSprite side,
                          TextureAtlasSprite cap,
                          int tint,
                          int capTint,
                          int light,
                          float zA,
                          float zB,
                          float r0,
                          float r1,
                          int seg) {
        PoseStack.Pose pose = poseStack.last();
        // Width and height of the side sprite in atlas UV space. Scaling by these keeps every UV
        // inside this sprite's region of the atlas.
        float su = side.getU1() - side.getU0();
        float sv = side.getV1() - side.getV0();
        // One quad per segment spanning angles a0..a1. For example, seg = 12 gives 30° facets.
        for (int i = 0; i < seg; i++) {
            float a0 = Mth.TWO_PI * i / seg;
            float a1 = Mth.TWO_PI * (i + 1) / seg;
            float am = (a0 + a1) / 2f;
            float c0 = Mth.cos(a0);
            float s0 = Mth.sin(a0);
            float c1 = Mth.cos(a1);
            float s1 = Mth.sin(a1);
            // The flat facet normal points radially out through the segment's middle angle. Its z
            // part is 0 even on a frustum, so tapered sections are lit as if their sides were
            // straight.
            float nx = Mth.cos(am);
            float ny = Mth.sin(am);
            // Each facet takes one quarter of the sprite's width, so the texture repeats every
            // four segments. For example, i = 5 gives i % 4 = 1, so u0 = U0 + 0.25·su and u1 = U0
            // + 0.5·su.
            float u0 = side.getU0() + su * ((i % 4) / 4f);
            float u1 = u0 + su / 4f;
            float v0 = side.getV0();
            // V grows at 1.6 sprite heights per block of length and is capped at the full sprite.
            // A 0.3-long section uses 0.48 of the sprite; anything 0.625 or longer uses all of it.
            float v1 = side.getV0() + sv * Math.min(1f, Math.abs(zB - zA) * 1.6f);
            // Corners run start-a0, start-a1, end-a1, end-a0, forming one quad between radius r0
            // at zA and r1 at zB.
            vertex(vc, pose, c0 * r0, s0 * r0, zA, u0, v0, tint, light, nx, ny, 0);
            vertex(vc, pose, c1 * r0, s1 * r0, zA, u1, v0, tint, light, nx, ny, 0);
            vertex(vc, pose, c1 * r1, s1 * r1, zB, u1, v1, tint, light, nx, ny, 0);
            vertex(vc, pose, c0 * r1, s0 * r1, zB, u0, v1, tint, light, nx, ny, 0);
        }
        // With no cap sprite the ends stay open and capTint is never read.
        if (cap == null) {
            return;
        }
        // Centre and half-extents of the cap sprite. The disc's rim is mapped onto the ellipse
        // inscribed in the sprite.
        float cu = (cap.getU0() + cap.getU1()) / 2f;
        float cv = (cap.getV0() + cap.getV1()) / 2f;
        float ru = (cap.getU1() - cap.getU0()) / 2f;
        float rv = (cap.getV1() - cap.getV0()) / 2f;
        // End 0 sits at zA with normal -Z and end 1 at zB with normal +Z. Cap normals face outward
        // only when zA < zB, which every call in this class satisfies.
        for (int end = 0; end < 2; end++) {
            float z = end == 0 ? zA : zB;
            float r = end == 0 ? r0 : r1;
            float nz = end == 0 ? -1f : 1f;
            for (int i = 0; i < seg; i++) {
                float a0 = Mth.TWO_PI * i / seg;
                float a1 = Mth.TWO_PI * (i + 1) / seg;
                float c0 = Mth.cos(a0);
                float s0 = Mth.sin(a0);
                float c1 = Mth.cos(a1);
                float s1 = Mth.sin(a1);
                // The buffer takes quads, so each fan wedge is sent as a quad whose fourth vertex
                // repeats the centre. That collapses it into the triangle centre, a0, a1.
                vertex(vc, pose, 0, 0, z, cu, cv, capTint, light, 0, 0, nz);
                vertex(vc, pose, c0 * r, s0 * r, z, cu + c0 * ru, cv + s0 * rv, capTint, light, 0, 0, nz);
                vertex(vc, pose, c1 * r, s1 * r, z, cu + c1 * ru, cv + s1 * rv, capTint, light, 0, 0, nz);
                vertex(vc, pose, 0, 0, z, cu, cv, capTint, light, 0, 0, nz);
            }
        }
    }

    /** Flat ring (washer/rim) of the given thickness, centred on z = 0; a solid disc when {@code rIn} is 0. */
    static void ring(PoseStack poseStack,
                      VertexConsumer vc,
                      TextureAtlasSprite sprite,
                      int tint,
                      int light,
                      float rIn,
                      float rOut,
                      float thickness,
                      int seg) {
        PoseStack.Pose pose = poseStack.last();
        // As in cylinder: the sprite's UV extent, so faces and edges stay inside its atlas region.
        float su = sprite.getU1() - sprite.getU0();
        float sv = sprite.getV1() - sprite.getV0();
        for (int i = 0; i < seg; i++) {
            float a0 = Mth.TWO_PI * i / seg;
            float a1 = Mth.TWO_PI * (i + 1) / seg;
            float am = (a0 + a1) / 2f;
            float c0 = Mth.cos(a0);
            float s0 = Mth.sin(a0);
            float c1 = Mth.cos(a1);
            float s1 = Mth.sin(a1);
            float nx = Mth.cos(am);
            float ny = Mth.sin(am);
            // Same four-segment repeat of the U range as the cylinder sides.
            float u0 = sprite.getU0() + su * ((i % 4) / 4f);
            float u1 = u0 + su / 4f;
            float v0 = sprite.getV0();
            // Faces and edge bands all use the top 30% of the sprite's height, whatever the ring's
            // radii or thickness.
            float v1 = sprite.getV0() + sv * 0.30f;
            // Both flat faces, at -thickness/2 with normal -Z and at +thickness/2 with normal +Z.
            // The whole ring is centred on the current origin.
            for (float z : new float[] {-thickness / 2f, thickness / 2f}) {
                float nz = z < 0 ? -1f : 1f;
                // Face quad from inner to outer radius. With rIn = 0 both inner corners meet at
                // the centre, so each quad becomes a pie wedge and the face is a solid disc.
                vertex(vc, pose, c0 * rIn, s0 * rIn, z, u0, v0, tint, light, 0, 0, nz);
                vertex(vc, pose, c0 * rOut, s0 * rOut, z, u0, v1, tint, light, 0, 0, nz);
                vertex(vc, pose, c1 * rOut, s1 * rOut, z, u1, v1, tint, light, 0, 0, nz);
                vertex(vc, pose, c1 * rIn, s1 * rIn, z, u1, v0, tint, light, 0, 0, nz);
            }
            // The outer edge band is always drawn. The inner band is drawn only when there is a
            // hole, because at rIn = 0 it would collapse onto the axis.
            for (float r : rIn > 0 ? new float[] {rIn, rOut} : new float[] {rOut}) {
                // The inner band's normal points toward the axis (sr = -1) and the outer band's
                // points away from it.
                float sr = r == rIn ? -1f : 1f;
                vertex(vc, pose, c0 * r, s0 * r, -thickness / 2f, u0, v0, tint, light, nx * sr, ny * sr, 0);
                vertex(vc, pose, c1 * r, s1 * r, -thickness / 2f, u1, v0, tint, light, nx * sr, ny * sr, 0);
                vertex(vc, pose, c1 * r, s1 * r, thickness / 2f, u1, v1, tint, light, nx * sr, ny * sr, 0);
                vertex(vc, pose, c0 * r, s0 * r, thickness / 2f, u0, v1, tint, light, nx * sr, ny * sr, 0);
            }
        }
    }

    /**
     * Capped six-sided rod along the current +Y axis. The -90° turn about X carries local +Z onto
     * +Y, so zA..zB are heights along Y, and the push/pop keeps that turn from leaking to the
     * caller.
     */
    private static void bar(PoseStack poseStack,
                             VertexConsumer vc,
                             TextureAtlasSprite sprite,
                             int tint,
                             int light,
                             float zA,
                             float zB,
                             float r0,
                             float r1) {
        poseStack.pushPose();
        poseStack.mulPose(Axis.XP.rotationDegrees(-90f));
        cylinder(poseStack, vc, sprite, sprite, tint, tint, light, zA, zB, r0, r1, 6);
        poseStack.popPose();
    }

    /** Yaw a part that was modelled facing {@code model} so that it faces {@code facing}. */
    private static void face(PoseStack poseStack, Direction facing, Direction model) {
        // Degrees of yaw between the two directions, applied as a rotation of -d about Y. For
        // example, facing NORTH (180) with model EAST (270) gives d = -90, so the part turns +90°.
        float d = facing.toYRot() - model.toYRot();
        poseStack.mulPose(Axis.YP.rotationDegrees(-d));
    }

    // ----- helm -----

    public static void wheel(PoseStack poseStack, MultiBufferSource buffer, int light, float angle) {
        // Every wheel piece goes into this single consumer. The sprites are fetched once per call
        // and shared by all pieces.
        VertexConsumer vc = vertexConsumer(buffer);
        TextureAtlasSprite rim = sprite("block/stripped_dark_oak_log");
        TextureAtlasSprite spoke = sprite("block/stripped_spruce_log");
        TextureAtlasSprite brass = sprite("block/gold_block");
        TextureAtlasSprite iron = sprite("block/iron_block");
        TextureAtlasSprite red = sprite("block/red_wool");
        poseStack.pushPose();
        // The spin angle is in degrees about the wheel axis (local Z). Everything up to the
        // matching pop turns with it; the rear axle does not.
        poseStack.mulPose(Axis.ZP.rotationDegrees(angle));
        // Outer rim, radii 0.40 to 0.475, and the hub ring, 0.15 to 0.19. Both are centred on z =
        // 0.
        ring(poseStack, vc, rim, WHITE, light, 0.400f, 0.475f, 0.075f, 20);
        ring(poseStack, vc, rim, WHITE, light, 0.150f, 0.190f, 0.050f, 14);
        // Eight spokes at 45° steps. In each rotated frame the bar runs along Y from just outside
        // the hub (0.07) to just past the rim (0.48).
        for (int k = 0; k < 8; k++) {
            poseStack.pushPose();
            poseStack.mulPose(Axis.ZP.rotationDegrees(k * 45f));
            bar(poseStack, vc, spoke, WHITE, light, 0.070f, 0.480f, 0.024f, 0.020f);
            // Only spoke 0 carries the brass-and-red marked handle, which reaches 0.665, so the
            // wheel's turn is visible. The other seven end in plain wooden grips at 0.62.
            if (k == 0) {
                bar(poseStack, vc, brass, BRONZE, light, 0.475f, 0.530f, 0.030f, 0.040f);
                bar(poseStack, vc, red, WHITE, light, 0.530f, 0.585f, 0.043f, 0.043f);
                bar(poseStack, vc, brass, BRONZE, light, 0.585f, 0.625f, 0.040f, 0.030f);
                bar(poseStack, vc, brass, BRONZE, light, 0.625f, 0.665f, 0.034f, 0.014f);
            } else {
                bar(poseStack, vc, spoke, WHITE, light, 0.475f, 0.530f, 0.026f, 0.034f);
                bar(poseStack, vc, spoke, WHITE, light, 0.530f, 0.620f, 0.036f, 0.026f);
            }
            poseStack.popPose();
        }
        // Brass hub boss from -0.06 to 0.07, with a small iron cap on its front face.
        cylinder(poseStack, vc, brass, brass, BRONZE, BRONZE, light, -0.060f, 0.070f, 0.085f, 0.075f, 12);
        cylinder(poseStack, vc, iron, iron, IRON, IRON, light, 0.070f, 0.100f, 0.035f, 0.035f, 8);
        poseStack.popPose();
        // Drawn after the pop, so the axle stub behind the hub (z -0.33 to -0.06) stays still
        // while the wheel turns.
        cylinder(poseStack, vc, iron, iron, IRON, IRON, light, -0.330f, -0.060f, 0.035f, 0.035f, 8);
    }

    /** Helm wheel placed at a block position and turned by {@code facing}. */
    public static void helm(PoseStack poseStack,
                             MultiBufferSource buffer,
                             int light,
                             int x,
                             int y,
                             int z,
                             Direction facing,
                             float angle) {
        poseStack.pushPose();
        // Block centre in X/Z, raised 1.06 above the block's base.
        poseStack.translate(x + 0.5, y + 1.060, z + 0.5);
        // Yaws by the negated Y rotation of the opposite of facing.
        poseStack.mulPose(Axis.YP.rotationDegrees(-facing.getOpposite().toYRot()));
        // After the yaw, the wheel is pushed 0.31 along the turned local +Z, away from the block
        // centre.
        poseStack.translate(0, 0, 0.31);
        wheel(poseStack, buffer, light, angle);
        poseStack.popPose();
    }

    // ----- spool -----

    public static void spool(PoseStack poseStack,
                              MultiBufferSource buffer,
                              int light,
                              float angle,
                              float len,
                              float r,
                              float wound) {
        // len is the spool's length along its axis and r is the flange radius. wound sets how
        // thick the rope coil is drawn.
        VertexConsumer vc = vertexConsumer(buffer);
        TextureAtlasSprite wood = sprite("block/dark_oak_planks");
        TextureAtlasSprite rope = sprite("block/stripped_birch_log");
        TextureAtlasSprite iron = sprite("block/iron_block");
        poseStack.pushPose();
        poseStack.mulPose(Axis.ZP.rotationDegrees(angle));
        // Half the length. The flanges sit 0.02 inside each end, the core 0.04 inside, and the
        // rope 0.045 inside, so each layer fits between the flanges.
        float nz = len / 2f;
        for (float z : new float[] {-nz + 0.02f, nz - 0.02f}) {
            poseStack.pushPose();
            poseStack.translate(0, 0, z);
            // The flanges are solid discs (rIn = 0) of the full radius r, each 0.04 thick.
            ring(poseStack, vc, wood, WHITE, light, 0f, r, 0.04f, 14);
            poseStack.popPose();
        }
        // Wooden core at 42% of the flange radius.
        cylinder(poseStack, vc, wood, wood, WHITE, WHITE, light, -nz + 0.04f, nz - 0.04f,
            r * 0.42f, r * 0.42f, 10);
        // The coil radius grows linearly with wound, clamped to 0..1, from 0.48·r empty to 0.86·r
        // full. With the pulley's r = 0.225 that is 0.108 to 0.1935.
        float wr = r * (0.48f + 0.38f * Mth.clamp(wound, 0f, 1f));
        cylinder(poseStack, vc, rope, rope, ROPE, ROPE, light, -nz + 0.045f, nz - 0.045f, wr, wr, 12);
        // Four rope bands, evenly spaced from -nz + 0.07 to nz - 0.07. With len = 0.35 they fall
        // at z = -0.105, -0.035, 0.035 and 0.105.
        for (int k = 0; k < 4; k++) {
            poseStack.pushPose();
            poseStack.translate(0, 0, -nz + 0.070f + k * (len - 0.140f) / 3f);
            // Each band's inner radius sits 0.002 below the coil surface so no gap shows. Its
            // outer radius stands 0.012 proud of the coil.
            ring(poseStack, vc, rope, 0xFFB08E5C, light, wr - 0.002f, wr + 0.012f, 0.018f, 12);
            poseStack.popPose();
        }
        poseStack.popPose();
        // Drawn after the pop, so the iron axle does not spin. It sticks out 0.05 past each end.
        cylinder(poseStack, vc, iron, iron, IRON, IRON, light, -nz - 0.05f, nz + 0.05f, 0.03f, 0.03f, 8);
    }

    /**
     * Places a fixed-size spool (len 0.35, r 0.225) at a block. The spool is modelled lying along
     * the yaw that EAST gives, and face() turns it to the requested facing.
     */
    public static void pulley(PoseStack poseStack,
                               MultiBufferSource buffer,
                               int light,
                               int x,
                               int y,
                               int z,
                               Direction facing,
                               float angle,
                               float wound) {
        poseStack.pushPose();
        poseStack.translate(x + 0.5, y, z + 0.5);
        face(poseStack, facing, Direction.EAST);
        // Raises the spool's axle to 0.46875 above the block's base, after the yaw so the lift
        // stays vertical.
        poseStack.translate(0, 0.46875f, 0);
        spool(poseStack, buffer, light, angle, 0.35f, 0.225f, wound);
        poseStack.popPose();
    }

    /** Rope height in pulley local space. */
    public static float pulleyRopeY() {
        // A fixed height, independent of the facing or of how much rope is wound.
        return 0.63125f;
    }

    // ----- sheave -----

    public static void sheave(PoseStack poseStack, MultiBufferSource buffer, int light, float angle, float r) {
        // The sheave is a pulley wheel of radius r. Only its wheel turns; its axle stays still.
        VertexConsumer vc = vertexConsumer(buffer);
        TextureAtlasSprite wood = sprite("block/dark_oak_planks");
        TextureAtlasSprite iron = sprite("block/iron_block");
        poseStack.pushPose();
        poseStack.mulPose(Axis.ZP.rotationDegrees(angle));
        // Two cheek discs, 0.05 apart, with the core between them.
        for (float z : new float[] {-0.025f, 0.025f}) {
            poseStack.pushPose();
            poseStack.translate(0, 0, z);
            ring(poseStack, vc, wood, WHITE, light, 0f, r, 0.018f, 12);
            poseStack.popPose();
        }
        // Uncapped darker core at 72% of r, filling the gap between the cheeks. capTint 0 is never
        // read because no cap sprite is passed.
        cylinder(poseStack, vc, wood, null, 0xFF8A6A48, 0, light, -0.020f, 0.020f, r * 0.72f, r * 0.72f, 12);
        // Four iron rivets at 90° steps, at 40% of the radius, sitting just in front of the +Z
        // cheek.
        for (int k = 0; k < 4; k++) {
            poseStack.pushPose();
            poseStack.mulPose(Axis.ZP.rotationDegrees(k * 90f));
            poseStack.translate(0, r * 0.40f, 0.030f);
            ring(poseStack, vc, iron, IRON, light, 0f, 0.018f, 0.010f, 6);
            poseStack.popPose();
        }
        poseStack.popPose();
        // Drawn after the pop, so the axle does not turn with the wheel. It runs 0.06 to each side
        // of the centre.
        cylinder(poseStack, vc, iron, iron, IRON, IRON, light, -0.060f, 0.060f, 0.022f, 0.022f, 8);
    }

    // ----- cannon -----

    public static void cannon(PoseStack poseStack,
                               MultiBufferSource buffer,
                               int light,
                               int x,
                               int y,
                               int z,
                               Direction facing,
                               float yaw,
                               float pitch) {
        // Same as the tiered version at tier 1.
        cannon(poseStack, buffer, light, x, y, z, facing, yaw, pitch, 1);
    }

    /**
     * Per-tier scales indexed directly by the clamped tier 1..3: whole-model size, barrel radius
     * (X/Y) and barrel length (Z). Tier 3 gives a carriage 1.2× larger and a barrel 1.18× wider
     * and 1.38× longer.
     */
    private static final float[] CARRIAGE = {1f, 1f, 1.12f, 1.20f};
    private static final float[] BORE_R = {1f, 1f, 1.18f, 1.18f};
    private static final float[] BORE_L = {1f, 1f, 1.12f, 1.38f};

    public static void cannon(PoseStack poseStack,
                               MultiBufferSource buffer,
                               int light,
                               int x,
                               int y,
                               int z,
                               Direction facing,
                               float yaw,
                               float pitch,
                               int tier) {
        // Out-of-range tiers are clamped, so 0 draws as tier 1 and 7 as tier 3. That keeps the
        // table lookups in bounds.
        tier = Math.max(1, Math.min(3, tier));
        VertexConsumer vc = vertexConsumer(buffer);
        TextureAtlasSprite cast = sprite("block/iron_block");
        TextureAtlasSprite brass = sprite("block/gold_block");
        TextureAtlasSprite wheel = sprite("block/stripped_dark_oak_log");
        TextureAtlasSprite dark = sprite("block/black_concrete");
        poseStack.pushPose();
        poseStack.translate(x + 0.5, y, z + 0.5);
        // The cannon is modelled facing NORTH, so a NORTH-facing block needs no turn.
        face(poseStack, facing, Direction.NORTH);

        // Tier scaling about the mount (y stays 0 so mounts keep their base).
        poseStack.scale(CARRIAGE[tier], CARRIAGE[tier], CARRIAGE[tier]);

        // Carriage model, drawn from the block corner.
        poseStack.pushPose();
        poseStack.translate(-0.5f, 0f, -0.5f);
        CapstanModels.carriage(poseStack, buffer, light);
        poseStack.popPose();
        // Four wheels at x = ±0.36, z = -0.30 and 0.32. The 90° yaw lays each disc in the YZ plane
        // with its hub along X, and the 0.15 lift equals the wheel radius, so the wheels touch y =
        // 0.
        for (float wz : new float[] {-0.30f, 0.32f}) {
            for (float wx : new float[] {-0.36f, 0.36f}) {
                poseStack.pushPose();
                poseStack.translate(wx, 0.15f, wz);
                poseStack.mulPose(Axis.YP.rotationDegrees(90f));
                ring(poseStack, vc, wheel, WHITE, light, 0f, 0.15f, 0.07f, 12);
                cylinder(poseStack, vc, cast, cast, IRON, IRON, light, -0.05f, 0.05f, 0.04f, 0.040f, 8);
                poseStack.popPose();
            }
        }

        // Yaw + pitch at the trunnions mounted on the carriage.
        poseStack.mulPose(Axis.YP.rotationDegrees(-yaw));
        // Lifts to the trunnion height 0.6 after the yaw, so the pitch below tips the barrel about
        // the trunnion point and not the block floor.
        poseStack.translate(0, 0.60f, 0.02f);
        // The muzzle points along -Z, so a positive pitch about +X raises it. For example, 10
        // gives a sin 10° upward component.
        poseStack.mulPose(Axis.XP.rotationDegrees(pitch));
        // Applied after the pitch, so the length scale stretches the barrel along its own tilted
        // axis.
        poseStack.scale(BORE_R[tier], BORE_R[tier], BORE_L[tier]);
        // Trunnion pin across the barrel.
        poseStack.pushPose();
        // Turns the pin onto the X axis, where it spans 0.66 across the barrel.
        poseStack.mulPose(Axis.YP.rotationDegrees(90f));
        cylinder(poseStack, vc, cast, cast, IRON, IRON, light, -0.33f, 0.33f, 0.05f, 0.05f, 8);
        poseStack.popPose();
        // Dark grey tint over the iron sprite, used for the barrel and its caps.
        int barrel = 0xFF3E4146;
        // Barrel from the breech end (+Z) to the muzzle (-Z), with brass bands.
        cylinder(poseStack, vc, cast, cast, barrel, barrel, light, 0.46f, 0.50f, 0.07f, 0.045f, 10);
        cylinder(poseStack, vc, cast, cast, barrel, barrel, light, 0.38f, 0.46f, 0.15f, 0.080f, 14);
        cylinder(poseStack, vc, cast, cast, barrel, barrel, light, 0.20f, 0.38f, 0.165f, 0.165f, 14);
        cylinder(poseStack, vc, brass, brass, BRONZE, BRONZE, light, 0.17f, 0.20f, 0.18f, 0.18f, 14);
        // Main chase, then a brass band from -0.50 to -0.45, then the forward taper to -1.20. All
        // segments run with zA < zB so their caps face outward.
        cylinder(poseStack, vc, cast, cast, barrel, barrel, light, -0.45f, 0.17f, 0.15f, 0.158f, 14);
        cylinder(poseStack, vc, brass, brass, BRONZE, BRONZE, light, -0.50f, -0.45f, 0.16f, 0.16f, 14);
        cylinder(poseStack, vc, cast, cast, barrel, barrel, light, -1.12f, -0.50f, 0.12f, 0.145f, 14);
        cylinder(poseStack, vc, cast, cast, barrel, barrel, light, -1.20f, -1.12f, 0.145f, 0.12f, 14);
        // Muzzle lip, left uncapped.
        cylinder(poseStack, vc, cast, null, barrel, 0, light, -1.30f, -1.20f, 0.135f, 0.145f, 14);
        // Open muzzle: dark bore disc inside a ring.
        poseStack.pushPose();
        // The muzzle face plate sits at -1.299, which is 0.001 behind the lip's open front at
        // -1.30.
        poseStack.translate(0, 0, -1.299f);
        // A dark bore disc of radius 0.085, then a barrel-coloured annulus from 0.085 to 0.14
        // around it, which together close the front of the lip.
        ring(poseStack, vc, dark, BORE, light, 0f, 0.085f, 0.002f, 12);
        ring(poseStack, vc, cast, barrel, light, 0.085f, 0.14f, 0.002f, 14);
        poseStack.popPose();
        // Balances the push at the start. Every inner push above has already been popped.
        poseStack.popPose();
    }
}
