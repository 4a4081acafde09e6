/*
 * Draws a ship's bow in block-local space, where 16 px make one block. render() first draws two
 * keel boxes, then one figurehead list chosen by design id and placed by that design's Fit
 * transform, then a tilted sprit built once from tapering segments. Every box is turned into six
 * textured quads by cube(), which uses span() for the UVs and quad() and v() to emit the vertices.
 * Boxes whose texture is "#skin" take the particle sprite of a block that skinOf() picks from the
 * neighbors the caller looks up. Each part pushes and pops the pose stack, so no part's transform
 * leaks into the next part.
 */
package com.dornetor.mod.client.ship;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.level.EmptyBlockGetter;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.client.model.data.ModelData;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Renders the ship's bow: a keel and a sprit textured from a skin block,
 * plus one of four figureheads picked by design id.
 *
 * Every part is a list of boxes in model px (16 px = 1 block):
 * {@code box(x0,y0,z0, x1,y1,z1, texture)}, or a {@link Box} with a tint.
 */
public final class BowModels {

    /**
     * Holds only static members and is never instantiated.
     */
    private BowModels() {}

    /**
     * Coordinates are in px. The texture is either a sprite path under the default namespace or
     * the "#skin" marker. The color is an ARGB tint passed to setColor on every vertex of the box.
     */
    record Box(float x0, float y0, float z0, float x1, float y1, float z1, String tex, int color) {}

    /**
     * Uses an opaque white tint, so the sprite shows in its own colors.
     */
    static Box box(float x0, float y0, float z0, float x1, float y1, float z1, String tex) {
        return new Box(x0, y0, z0, x1, y1, z1, tex, 0xFFFFFFFF);
    }

    /** Short name of {@link #box} for the other ship renderers. */
    static Box b(float x0, float y0, float z0, float x1, float y1, float z1, String tex) {
        return box(x0, y0, z0, x1, y1, z1, tex);
    }

    /** Figurehead placement per design: scaled about z = 1 block, shifted by dy/dz px. */
    private record Fit(float scale, float dy, float dz) {}
    /**
     * render() looks up FIT only with a key already found in FIGURES, so every FIGURES design
     * needs an entry here; otherwise f is null and f.dy() throws. For example, sirene moves the
     * figure's z = 1 block pivot to (16+12)/16 = 1.75 blocks, lowers it by 12/16 = 0.75 block and
     * enlarges it 1.25 times.
     */
    private static final Map<String, Fit> FIT = Map.of(
            "licorne", new Fit(1.0f, -8f, 0f),
            "sirene", new Fit(1.25f, -12f, 12f),
            "dragon", new Fit(1.30f, -10f, 10f),
            "classique", new Fit(1.30f, -8f, 8f));

    private static final int W = 0xFFFFFFFF;
    private static final int ROPE = 0xFFC9A877; // tan rope tint

    // ==== sprite ids ("#skin" = the skin block's particle sprite) ==========
    private static final String SKIN = "#skin";
    /**
     * Each path is resolved with ResourceLocation.withDefaultNamespace in sprite(), so it must
     * name a sprite on the block atlas. Some constants share one path, for example WAVE and
     * DRAKE2.
     */
    private static final String LOG = "block/dark_oak_log";
    private static final String GOLD = "block/gold_block";
    private static final String FOX = "block/orange_concrete";
    private static final String FLESH = "block/white_terracotta";
    private static final String HAIR = "block/raw_gold_block";
    private static final String SCALE = "block/oxidized_copper";
    private static final String FIN = "block/weathered_copper";
    private static final String WAVE = "block/prismarine_bricks";
    private static final String FOAM = "block/white_concrete_powder";
    private static final String EYE = "block/black_concrete";
    private static final String LIP = "block/pink_terracotta";
    private static final String DRAKE = "block/dark_prismarine";
    private static final String DRAKE2 = "block/prismarine_bricks";
    private static final String BONE = "block/bone_block";
    private static final String GLOW = "block/shroomlight";
    private static final String DARK = "block/dark_oak_planks";
    private static final String IVORY = "block/quartz_block_side";
    private static final String MANE = "block/pink_concrete_powder";
    private static final String GEM = "block/pink_concrete";
    private static final String MANE2 = "block/magenta_concrete_powder";
    private static final String HORN2 = "block/raw_gold_block";

    /**
     * These boxes are drawn in the unscaled block pose and span z 4 to 16 px. They use SKIN, so
     * they follow whatever block skinOf() chose.
     */
    private static final List<Box> KEEL = List.of(
            // the keel, textured with the skin block
            box(5.5f, -8f, 4f, 10.5f, 0f, 16f, SKIN),
            box(6.0f, -13f, 8f, 10.0f, -8f, 16f, SKIN));

    /** Figurehead boxes per design, in px. */
    private static final Map<String, List<Box>> FIGURES = Map.of(
            "licorne", List.of(
                    box(5f, -14f, 13f, 11f, -6f, 19f, MANE),
                    box(5.5f, -18f, 15f, 10.5f, -13f, 20f, MANE2),
                    box(6f, -21f, 17.5f, 10f, -17f, 22f, MANE),
                    box(6.5f, -23f, 21f, 9.5f, -20f, 24f, MANE2),
                    box(3f, -7f, 13f, 13f, 7f, 19f, IVORY),
                    box(2.5f, -8f, 18f, 13.5f, 8f, 32f, IVORY),
                    box(3.5f, 8f, 19f, 12.5f, 9.5f, 31f, IVORY),
                    box(3.5f, -9.5f, 19f, 12.5f, -8f, 30f, IVORY),
                    box(3f, -15f, 23f, 7f, -8f, 29f, IVORY),
                    box(3.2f, -18f, 24f, 6.8f, -15f, 29.5f, IVORY),
                    box(2.8f, -19.5f, 23.6f, 7.2f, -18f, 30f, GOLD),
                    box(9f, -13f, 21f, 13f, -8f, 27f, IVORY),
                    box(9.2f, -16f, 22f, 12.8f, -13f, 27.5f, IVORY),
                    box(8.8f, -17.5f, 21.6f, 13.2f, -16f, 28f, GOLD),
                    box(2.5f, 3f, 30f, 13.5f, 15f, 46f, IVORY),
                    box(3.5f, 15f, 31f, 12.5f, 16.5f, 45f, IVORY),
                    box(3.5f, 1.5f, 32f, 12.5f, 3f, 44f, IVORY),
                    box(3f, 10f, 42f, 13f, 23f, 53f, IVORY),
                    box(4f, 11f, 53f, 12f, 21.5f, 55f, IVORY),
                    box(4f, 23f, 43f, 12f, 24f, 52f, IVORY),
                    box(2.2f, 2.6f, 36f, 13.8f, 15.4f, 38f, GOLD),
                    box(13.6f, 7f, 35.5f, 14.1f, 10f, 38.5f, GOLD),
                    box(1.9f, 7f, 35.5f, 2.4f, 10f, 38.5f, GOLD),
                    box(3.5f, 18f, 49f, 12.5f, 30f, 59f, IVORY),
                    box(4.5f, 19f, 59f, 11.5f, 27f, 60.5f, IVORY),
                    box(4f, 27f, 57f, 12f, 35.5f, 70f, IVORY),
                    box(5f, 35.5f, 58f, 11f, 36.5f, 67f, IVORY),
                    box(3.5f, 28f, 60f, 12.5f, 32.5f, 66f, IVORY),
                    box(5f, 25.5f, 62f, 11f, 27f, 71f, IVORY),
                    box(5f, 26f, 70f, 11f, 32.5f, 76.5f, IVORY),
                    box(5.5f, 26.5f, 76.5f, 10.5f, 31.5f, 78.5f, LIP),
                    box(6.2f, 29.5f, 78.45f, 7.4f, 30.6f, 78.6f, EYE),
                    box(8.6f, 29.5f, 78.45f, 9.8f, 30.6f, 78.6f, EYE),
                    box(5.4f, 27.2f, 74f, 10.6f, 27.6f, 78.6f, "block/gray_concrete"),
                    // eyes
                    box(3.3f, 30.6f, 63.5f, 3.55f, 33f, 67f, GLOW),
                    box(3.2f, 31f, 64.4f, 3.35f, 32.4f, 65.6f, EYE),
                    box(3.15f, 32.2f, 65.8f, 3.3f, 32.8f, 66.4f, "block/white_concrete"),
                    box(12.45f, 30.6f, 63.5f, 12.7f, 33f, 67f, GLOW),
                    box(12.65f, 31f, 64.4f, 12.8f, 32.4f, 65.6f, EYE),
                    box(12.7f, 32.2f, 65.8f, 12.85f, 32.8f, 66.4f, "block/white_concrete"),
                    box(2.4f, 34f, 58f, 4.4f, 36.4f, 60.5f, IVORY),
                    box(11.6f, 34f, 58f, 13.6f, 36.4f, 60.5f, IVORY),
                    box(2.3f, 34.5f, 58.6f, 2.45f, 35.9f, 60f, MANE),
                    box(13.55f, 34.5f, 58.6f, 13.7f, 35.9f, 60f, MANE),
                    box(4f, 32f, 55f, 12f, 35f, 58f, MANE),
                    box(3.5f, 28f, 53f, 12.5f, 32f, 57f, MANE),
                    box(3f, 22f, 48f, 13f, 29.5f, 52f, MANE),
                    box(3.4f, 24f, 47f, 12.6f, 26f, 48.5f, MANE2),
                    box(3f, 16f, 44f, 13f, 24f, 48f, MANE),
                    box(3.2f, 14f, 43f, 12.8f, 16f, 44.5f, MANE2),
                    box(3f, 10f, 40f, 13f, 19f, 44f, MANE),
                    box(3.4f, 6f, 37.5f, 12.6f, 12f, 40f, MANE2),
                    box(2.2f, 18f, 51f, 3.2f, 29f, 58f, MANE),
                    box(12.8f, 18f, 51f, 13.8f, 29f, 58f, MANE),
                    box(1.8f, 14f, 50f, 2.6f, 22f, 54f, MANE2),
                    box(13.4f, 14f, 50f, 14.2f, 22f, 54f, MANE2),
                    box(4.5f, 35f, 62f, 11.5f, 37f, 66.5f, MANE),
                    box(5.5f, 33.5f, 65.5f, 10.5f, 35.2f, 67.5f, MANE2),
                    box(2.9f, 18.5f, 49f, 13.1f, 20.5f, 60.6f, GOLD),
                    box(6f, 14.5f, 60.4f, 10f, 19f, 60.7f, GOLD),
                    box(6.5f, 15f, 60.6f, 9.5f, 18.5f, 61f, GEM),
                    box(3.5f, 12f, 53f, 7f, 18f, 60f, IVORY),
                    box(3.5f, 7f, 58f, 7f, 13f, 62f, IVORY),
                    box(3.6f, 5f, 59.5f, 6.9f, 7f, 63.5f, IVORY),
                    box(3.3f, 3.4f, 59.2f, 7.2f, 5.2f, 64f, GOLD),
                    box(9f, 8f, 51f, 12.5f, 14f, 58f, IVORY),
                    box(9f, 3f, 56f, 12.5f, 9f, 60f, IVORY),
                    box(9.1f, 1f, 57.5f, 12.4f, 3f, 61.5f, IVORY),
                    box(8.8f, -0.6f, 57.2f, 12.7f, 1.2f, 62f, GOLD)),
            "classique", List.of(
                    box(4f, -16f, 10f, 12f, -14f, 26f, GOLD),
                    box(6f, -14f, 16f, 10f, -4f, 22f, DARK),
                    box(6f, -6f, 18f, 10f, 4f, 24f, DARK),
                    // gold frame
                    box(5.5f, 2f, 22f, 10.5f, 4f, 32f, GOLD),
                    box(5.5f, 2f, 30f, 10.5f, 14f, 32f, GOLD),
                    box(5.5f, 12f, 20f, 10.5f, 14f, 32f, GOLD),
                    box(5.5f, 6f, 20f, 10.5f, 14f, 22f, GOLD),
                    box(5.5f, 6f, 22f, 10.5f, 8f, 27f, GOLD),
                    box(5.5f, 8f, 25f, 10.5f, 10f, 27f, GOLD),
                    box(6f, 4f, 24f, 10f, 12f, 30f, LOG)),
            "sirene", List.of(
                    box(4f, -16f, 10f, 12f, -14f, 30f, GOLD),
                    box(4f, -14f, 18f, 12f, -9f, 26f, WAVE),
                    box(4f, -9f, 22f, 12f, -6f, 28f, WAVE),
                    box(4.2f, -6f, 24f, 11.8f, -4f, 29f, FOAM),
                    box(4.2f, -8f, 28f, 11.8f, -5f, 30f, FOAM),
                    box(4f, -13f, 26f, 12f, -10f, 28f, FOAM),
                    box(5.5f, -9f, 15f, 10.5f, -2f, 21f, SCALE),
                    box(4f, -12f, 21f, 12f, -8f, 26f, FIN),
                    box(5f, -11f, 25f, 11f, -8f, 28f, FIN),
                    box(5.5f, -3f, 16f, 10.5f, 3f, 22f, SCALE),
                    box(5.5f, 2f, 17f, 10.5f, 8f, 22.5f, SCALE),
                    box(5.3f, 7.5f, 16.8f, 10.7f, 8.5f, 22.7f, GOLD),
                    box(6f, 8f, 18f, 10f, 14f, 22.5f, FLESH),
                    box(5.8f, 11f, 22f, 10.2f, 12.6f, 22.9f, GOLD),
                    box(4.4f, 9f, 17.5f, 6f, 14f, 20.5f, FLESH),
                    box(10f, 9f, 17.5f, 11.6f, 14f, 20.5f, FLESH),
                    box(4.2f, 10f, 17.3f, 6.2f, 11f, 20.7f, GOLD),
                    box(9.8f, 10f, 17.3f, 11.8f, 11f, 20.7f, GOLD),
                    box(7f, 14f, 19f, 9f, 15f, 21f, FLESH),
                    box(5.5f, 15f, 18.5f, 10.5f, 20f, 23.5f, FLESH),
                    // eyes
                    box(6.4f, 17.6f, 23.5f, 7.6f, 18.1f, 23.6f, EYE),
                    box(8.4f, 17.6f, 23.5f, 9.6f, 18.1f, 23.6f, EYE),
                    // mouth
                    box(7.4f, 16f, 23.5f, 8.6f, 16.5f, 23.6f, LIP),
                    // hair
                    box(5.2f, 19.5f, 18f, 10.8f, 21f, 23.6f, HAIR),
                    box(5f, 12f, 16f, 11f, 21f, 18.6f, HAIR),
                    box(4.4f, 11f, 18f, 5.6f, 20.5f, 22.8f, HAIR),
                    box(10.4f, 11f, 18f, 11.6f, 20.5f, 22.8f, HAIR),
                    box(4.6f, 6f, 15f, 6.2f, 12f, 18f, HAIR),
                    box(9.8f, 6f, 15f, 11.4f, 12f, 18f, HAIR),
                    box(5.8f, 21f, 19f, 10.2f, 22.5f, 22.5f, GOLD),
                    box(6f, 22.5f, 21f, 7f, 23.5f, 22f, GOLD),
                    box(7.5f, 22.5f, 21f, 8.5f, 24.5f, 22f, GOLD),
                    box(9f, 22.5f, 21f, 10f, 23.5f, 22f, GOLD),
                    box(7.6f, 23f, 21.9f, 8.4f, 24f, 22.2f, FOX)),
            "dragon", List.of(
                    box(4f, -16f, 10f, 12f, -14f, 26f, GOLD),
                    box(4f, -14f, 16f, 12f, -10f, 24f, DRAKE2),
                    box(5f, -10f, 15f, 11f, -1f, 21f, DRAKE),
                    box(5.5f, -3f, 17f, 10.5f, 5f, 23f, DRAKE),
                    box(5.5f, 3f, 20f, 10.5f, 11f, 26f, DRAKE),
                    box(4f, 9f, 22f, 12f, 16f, 33f, DRAKE),
                    box(5f, 9f, 32f, 11f, 14f, 40f, DRAKE),
                    box(5f, 6f, 24f, 11f, 9f, 38f, DRAKE2),
                    box(5.2f, 8.6f, 32f, 10.8f, 9.6f, 39f, BONE),
                    box(3.6f, 12f, 28f, 4.2f, 14f, 30.5f, GLOW),
                    box(11.8f, 12f, 28f, 12.4f, 14f, 30.5f, GLOW),
                    box(5f, 15f, 22f, 6.5f, 22f, 25f, BONE),
                    box(9.5f, 15f, 22f, 11f, 22f, 25f, BONE),
                    box(7.4f, 16f, 26f, 8.6f, 19f, 29f, GOLD),
                    box(7.4f, 10f, 19f, 8.6f, 13f, 22f, GOLD),
                    box(7.4f, 3f, 16f, 8.6f, 6f, 19f, GOLD)));

    /** Sprit base point (px), tilt (degrees), length and the half-widths of its five segments. */
    private static final float SPRIT_X = 8f, SPRIT_Y = 9f, SPRIT_Z = 6f;
    /**
     * Used negated as a rotation about +X, which lifts the far end. A 30° tilt sends local +Z to
     * (0, sin 30°, cos 30°) = (0, 0.5, 0.866).
     */
    private static final float SPRIT_TILT = 30f;
    /**
     * sprit() places segments at i·16 px and the tip at the end of the last segment, so editing this value
     * alone moves neither.
     */
    private static final float SPRIT_LEN = 84f;
    /**
     * Gives one half-width per 16 px segment, from base to tip, so the array length sets how many
     * segments there are.
     */
    private static final float[] SPRIT_HALF = {6.8f, 5.5f, 4.25f, 3f, 1.75f};
    /**
     * Static fields are initialized in source order, and sprit() reads SPRIT_HALF, so this line
     * must stay after that array. If it came earlier, the array would still be null when sprit()
     * ran.
     */
    private static final List<Box> SPRIT = sprit();

    /** Five tapering log segments joined by gold rings, capped with a gold tip and a pink lug. */
    private static List<Box> sprit() {
        // Boxes are centered on x = y = 0 because render() moves the origin onto the sprit axis
        // before drawing them.
        List<Box> s = new ArrayList<>();
        for (int i = 0; i < SPRIT_HALF.length; i++) {
            float h = SPRIT_HALF[i];
            // Segment i spans z = 16i to 16i + 16. For example, i = 2 covers z 32 to 48 with
            // half-width 4.25, so it is 8.5 px square.
            float z0 = i * 16f;
            s.add(box(-h, -h, z0, h, h, z0 + 16f, LOG));
            // A ring goes only at each joint between two segments, so the base of the first
            // segment gets none. Each ring is 0.6 px wider per side and 2.4 px long, centered on
            // the joint. For i = 1 it runs from z 14.8 to 17.2 px with half-width 6.1.
            if (i > 0)
                s.add(box(-h - 0.6f, -h - 0.6f, z0 - 1.2f, h + 0.6f, h + 0.6f, z0 + 1.2f, GOLD));
        }
        // The cap spans 3 px from the end of the last segment (z 80 to 83 px for five segments),
        // and the lug spans the next 0.3 px.
        float end = SPRIT_HALF.length * 16f;
        s.add(box(-2.4f, -2.4f, end, 2.4f, 2.4f, end + 3f, GOLD));
        s.add(box(-1f, -1f, end + 3f, 1f, 1f, end + 3.3f, GEM));
        return s;
    }

    /** The first full, model-rendered block among the sampled neighbor offsets,
     *  tried in order; spruce planks if none qualifies. */
    public static BlockState skinOf(Function<int[], BlockState> at) {
        // Offsets are tried in this order and the first match wins. Each one goes to the caller's
        // function as an {x, y, z} triple, and the caller decides what position it is relative to.
        for (int[] s : new int[][] {{0, 0, -1}, {0, -1, 0}, {0, -1, -1}, {-1, 0, 0}, {1, 0, 0}, {0, 0, -2}, {0, -1, -2}, {0, 1, -1}}) {
            BlockState b = at.apply(s);
            // Only a non-null, non-air block that renders through its baked model and whose
            // collision shape is a full cube qualifies. The shape is checked against an empty
            // getter at the origin, so it is judged without any world context.
            if (b != null && !b.isAir() && b.getRenderShape() == RenderShape.MODEL
                    && b.isCollisionShapeFullBlock(EmptyBlockGetter.INSTANCE, BlockPos.ZERO))
                return b;
        }
        // Reached when all eight samples fail, which includes a lookup function that always
        // returns null.
        return Blocks.SPRUCE_PLANKS.defaultBlockState(); // fallback skin
    }

    /** Renders the skin block as a whole block. */
    public static void skin(PoseStack pose, MultiBufferSource buffers, int light, BlockState skin) {
        // Draws the whole block model in the current pose, so the caller must position the pose
        // before calling.
        Minecraft.getInstance().getBlockRenderer().renderSingleBlock(skin, pose, buffers, light,
                OverlayTexture.NO_OVERLAY, ModelData.EMPTY, null);
    }

    public static void render(PoseStack pose, MultiBufferSource buffers, int light,
                              String design, BlockState skin) {
        // All boxes share one buffer on the block atlas, so every sprite id must be a block-atlas
        // sprite. The cutout, no-cull type drops transparent texels and draws both sides of each
        // quad, so a face with reversed winding still shows.
        VertexConsumer vc = buffers.getBuffer(RenderType.entityCutoutNoCull(InventoryMenu.BLOCK_ATLAS));
        // The skin block's particle sprite is used for every "#skin" box in the keel, the
        // figurehead and the sprit.
        TextureAtlasSprite skinSprite = Minecraft.getInstance().getBlockRenderer()
                .getBlockModel(skin).getParticleIcon(ModelData.EMPTY);

        // === THE KEEL (unscaled) ============================================
        for (Box b : KEEL) cube(pose, vc, light, b, skinSprite);

        // === THE FIGUREHEAD by design (unknown designs fall back to classique)
        String hull = design != null && FIGURES.containsKey(design) ? design : "classique";
        // hull is always a FIGURES key here, because unknown or null designs were replaced by
        // classique on the line above.
        Fit f = FIT.get(hull);
        pose.pushPose();
        // These three steps map a model point p, in blocks, to (0.5 + s(px − 0.5), dy/16 + s·py,
        // (16 + dz)/16 + s(pz − 1)). For classique (s = 1.3, dy = −8, dz = 8), a point at pz = 2
        // lands at z = 1.5 + 1.3 = 2.8 blocks.
        pose.translate(0.5f, f.dy() / 16f, (16f + f.dz()) / 16f);
        pose.scale(f.scale(), f.scale(), f.scale());
        // Steps apply to vertices in reverse order, so this shift runs first and makes x = 0.5, y
        // = 0, z = 1 block the fixed point of the scale.
        pose.translate(-0.5f, 0f, -1f); // scale around z = 1 block
        for (Box b : FIGURES.get(hull)) cube(pose, vc, light, b, skinSprite);
        // The horn is drawn inside the same scaled pose, so it grows with the unicorn.
        if (hull.equals("licorne")) horn(pose, vc, light);
        // Popping here keeps the figurehead's scale and offset off the sprit.
        pose.popPose();

        // For 30°, sin is 0.5 and cos is about 0.866.
        double rad = Math.toRadians(SPRIT_TILT);

        // === THE SPRIT (tilted up) ==========================================
        pose.pushPose();
        // The origin moves to x 8 px, the same as SPRIT_X / 16 = 0.5, then to y 9 px and z 6 px,
        // so the centered segment boxes sit around that point.
        pose.translate(0.5f, SPRIT_Y / 16f, SPRIT_Z / 16f);
        // A local point 80 px along the sprit ends up at y = 9 + 40 = 49 px and z = 6 + 69.3 =
        // 75.3 px.
        pose.mulPose(Axis.XP.rotationDegrees(-SPRIT_TILT));
        for (Box b : SPRIT) cube(pose, vc, light, b, skinSprite);
        pose.popPose();

        // A point 82 px along the tilted sprit (not used yet).
        Vector3f spritBase = new Vector3f(SPRIT_X, SPRIT_Y + (float) (Math.sin(rad) * 82f),
                SPRIT_Z + (float) (Math.cos(rad) * 82f));
    }

    // ---- the unicorn horn: a 14-sided gold cone with five tilted raw-gold
    //      rings stepping up around it. ----
    private static void horn(PoseStack pose, VertexConsumer vc, int light) {
        // Both sprites are looked up once per horn, not once per cylinder.
        TextureAtlasSprite goldSprite = sprite(GOLD);
        TextureAtlasSprite darkSprite = sprite(HORN2);
        pose.pushPose();
        // This point is in the figurehead's scaled space, since it is called inside that pose:
        // 36.2 px up and 66.5 px forward.
        pose.translate(0.5f, 2.2625f, 4.15625f);
        // The horn axis is tilted up and forward by the same 30° as the sprit.
        pose.mulPose(Axis.XP.rotationDegrees(-SPRIT_TILT));
        // The values are in blocks: the horn is 17 px long, with radius 2 px at the base narrowing
        // to 0.12 px at the tip.
        float L = 17f / 16f, R0 = 2.0f / 16f, R1 = 0.12f / 16f;
        // Draws the cone body from 0 to L along the tilted axis with 14 sides.
        ShipParts.cylinder(pose, vc, goldSprite, goldSprite, -1, -1, light, 0f, L, R0, R1, 14);
        for (int i = 1; i <= 5; i++) {
            // t = i/6.5 places the rings at 1/6.5 through 5/6.5 of the length, so the last ring
            // sits at about 0.77 L and never at the tip. For i = 1, z ≈ 2.6 px and r ≈ 2 − 1.88 ×
            // 0.154 ≈ 1.71 px.
            float t = i / 6.5f, z = L * t;
            float r = R0 + (R1 - R0) * t;
            pose.pushPose();
            // The 12° tilt pivots at the horn base, so it also pushes each ring off the axis by
            // about z·sin 12°. The i·37° spin then turns that offset to a different side for each
            // ring.
            pose.mulPose(Axis.ZP.rotationDegrees(i * 37f));
            pose.mulPose(Axis.XP.rotationDegrees(12f));
            // Each ring is 0.05 block thick around z, and its radii sit 0.25 and 0.20 px outside
            // the cone's radius at that height.
            ShipParts.cylinder(pose, vc, darkSprite, null, -1, -1, light,
                    z - 0.025f, z + 0.025f,
                    r + 0.25f / 16f, r + 0.20f / 16f, 14);
            pose.popPose();
        }
        pose.popPose();
    }

    /**
     * The path goes under the default namespace and is looked up on the block atlas. cube() calls
     * this once for every box that does not use the skin.
     */
    private static TextureAtlasSprite sprite(String id) {
        return Minecraft.getInstance().getModelManager().getAtlas(InventoryMenu.BLOCK_ATLAS)
                .getSprite(ResourceLocation.withDefaultNamespace(id));
    }

    // ---- a thin tinted beam between two points (px) ----
    private static void rope(PoseStack pose, VertexConsumer vc, int light,
                             Vector3f from, Vector3f to) {
        // from and to must differ, because a zero length would divide by zero in the normalization
        // below.
        Vector3f d = new Vector3f(to).sub(from);
        float len = d.length();
        pose.pushPose();
        // The endpoints are in px, so they are divided by 16 for the translate. The box below
        // stays in px because cube() does its own division.
        pose.translate(from.x / 16f, from.y / 16f, from.z / 16f);
        // This rotation turns local +Z onto the direction from → to, so a box running along z from
        // 0 to len reaches the end point.
        pose.mulPose(new Quaternionf().rotationTo(0, 0, 1,
                d.x / len, d.y / len, d.z / len));
        // The beam is 0.8 px square, and the ROPE tint colors the white wool sprite. Passing null
        // as the skin sprite is fine because this texture is never "#skin".
        cube(pose, vc, light, new Box(-0.4f, -0.4f, 0f, 0.4f, 0.4f, len, "block/white_wool", ROPE), null);
        pose.popPose();
    }

    // ---- a box in px; every face takes the UVs of its own span on the
    //      16 px tile, so textures keep their pixel size. ----
    static void cube(PoseStack pose, VertexConsumer vc, int light, Box b, TextureAtlasSprite skinSprite) {
        // The comparison is by string value, so only a box whose texture is exactly "#skin" uses
        // the passed sprite.
        TextureAtlasSprite s = SKIN.equals(b.tex()) ? skinSprite : sprite(b.tex());
        // addVertex and setNormal take this entry, so positions and normals are transformed by the
        // current pose.
        PoseStack.Pose e = pose.last();
        // Positions are converted to blocks, while the spans below stay in px because v() divides
        // by 16 itself.
        float x0 = b.x0() / 16f, y0 = b.y0() / 16f, z0 = b.z0() / 16f;
        float x1 = b.x1() / 16f, y1 = b.y1() / 16f, z1 = b.z1() / 16f;
        int col = b.color();
        // per-axis UV spans
        float[] sx = span(b.x0(), b.x1());          // x extent
        // v grows downward on the texture while y grows upward, so the y range is flipped. A box
        // from y 0 to 8 gets v 8 to 16, the lower half of the tile, just as it is the lower half
        // of a block.
        float[] sy = span(16f - b.y1(), 16f - b.y0()); // texture down = -Y (v top at TOP-Y)
        float[] sz = span(b.z0(), b.z1());          // z depth extent
        // Seen from +X, increasing z runs to the viewer's left, and seen from −Z, increasing x
        // does too. Mirroring these two spans keeps each texture the right way round from the
        // outside.
        float[] szr = span(16f - b.z1(), 16f - b.z0()); // mirrored z span (+X face)
        float[] sxr = span(16f - b.x1(), 16f - b.x0()); // mirrored x span (-Z face)
        //              nx  ny  nz   ax  ay  az          bx  by  bz          cx  cy  cz          dx  dy  dz          u1  v1  u2  v2  u3  v3  u4  v4
        // up +Y
        quad(vc, e, s, col, light,  0,  1,  0,  x0,y1,z0, x0,y1,z1, x1,y1,z1, x1,y1,z0,  sx[0],sz[0], sx[0],sz[1], sx[1],sz[1], sx[1],sz[0]);
        // down -Y
        quad(vc, e, s, col, light,  0, -1,  0,  x0,y0,z1, x0,y0,z0, x1,y0,z0, x1,y0,z1,  sx[0],sz[1], sx[0],sz[0], sx[1],sz[0], sx[1],sz[1]);
        // front +Z
        quad(vc, e, s, col, light,  0,  0,  1,  x0,y1,z1, x0,y0,z1, x1,y0,z1, x1,y1,z1,  sx[0],sy[0], sx[0],sy[1], sx[1],sy[1], sx[1],sy[0]);
        // back -Z (x span mirrored)
        quad(vc, e, s, col, light,  0,  0, -1,  x1,y1,z0, x1,y0,z0, x0,y0,z0, x0,y1,z0,  sxr[0],sy[0], sxr[0],sy[1], sxr[1],sy[1], sxr[1],sy[0]);
        // right +X (z span mirrored)
        quad(vc, e, s, col, light,  1,  0,  0,  x1,y1,z1, x1,y0,z1, x1,y0,z0, x1,y1,z0,  szr[0],sy[0], szr[0],sy[1], szr[1],sy[1], szr[1],sy[0]);
        // left -X
        quad(vc, e, s, col, light, -1,  0,  0,  x0,y1,z0, x0,y0,z0, x0,y0,z1, x0,y1,z1,  sz[0],sy[0], sz[0],sy[1], sz[1],sy[1], sz[1],sy[0]);
    }

    /** Tile offset and width for one axis in px. The span starts at its
     *  position mod 16, is capped at a full tile, and is slid back when it
     *  would run past the tile's edge. */
    private static float[] span(float p0, float p1) {
        // A box longer than 16 px stretches one full tile over its length instead of repeating it.
        float len = Math.min(16f, p1 - p0);
        // The floor-based modulo also works for negative positions, such as the sprit's. For
        // example, p0 = −8 gives u0 = −8 + 16 = 8.
        float u0 = p0 - (float) Math.floor(p0 / 16f) * 16f;
        // For example, p0 = 10 and p1 = 20 give len = 10 and u0 = 10. Since 20 > 16, u0 moves back
        // to 6, giving the span 6 to 16.
        if (u0 + len > 16f) u0 = 16f - len; // slide a tile-crossing span back inside
        return new float[] {u0, u0 + len};
    }

    private static void quad(VertexConsumer vc, PoseStack.Pose e, TextureAtlasSprite atlas,
                             int col, int light, float nx, float ny, float nz,
                             float ax, float ay, float az, float bx, float by, float bz,
                             float cx, float cy, float cz, float dx, float dy, float dz,
                             float aU, float aV, float bU, float bV,
                             float cU, float cV, float dU, float dV) {
        // Emits corners a, b, c, d in the order given, which cube() lists as one quad per face.
        v(vc, e, atlas, col, light, nx, ny, nz, ax, ay, az, aU, aV);
        v(vc, e, atlas, col, light, nx, ny, nz, bx, by, bz, bU, bV);
        v(vc, e, atlas, col, light, nx, ny, nz, cx, cy, cz, cU, cV);
        v(vc, e, atlas, col, light, nx, ny, nz, dx, dy, dz, dU, dV);
    }

    private static void v(VertexConsumer vc, PoseStack.Pose e, TextureAtlasSprite atlas, int col, int light,
                          float nx, float ny, float nz, float x, float y, float z, float u, float vv) {
        // Dividing u and v by 16 turns tile px into the 0 to 1 fraction that getU and getV map
        // into the sprite's region of the atlas.
        vc.addVertex(e, x, y, z).setColor(col)
                .setUv(atlas.getU(u / 16f), atlas.getV(vv / 16f))
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(light)
                .setNormal(e, nx, ny, nz);
    }
}
