/*
 * Turns a face's neighbour pattern into one number and then turns that number back into four baked
 * quads. code looks at the two in-plane directions of a face, as given by left and up, plus the
 * diagonal, and stores one tile from 0 to 4 per quadrant. bake reads those digits back in reverse,
 * from br to tl, and places an 8x8 quad for each with the sprite chosen by its digit. box maps
 * each face-local rectangle into block space for each of the six faces, and sprites loads the five
 * tile sprites from the block atlas. left, up and box must use the same orientation, or joined
 * neighbours would show mismatched quadrants.
 */
package com.dornetor.mod.client.render;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.block.model.BlockElementFace;
import net.minecraft.client.renderer.block.model.BlockFaceUV;
import net.minecraft.client.renderer.block.model.FaceBakery;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.BlockModelRotation;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;

import org.joml.Vector3f;

/**
 * Quadrant CTM helpers: computes the base-5 quadrant code of a face from its neighbours and bakes the four
 * 8x8 quadrant quads of a face with the matching sprites.
 */
final class CtmQuads {
    private CtmQuads() {}

    private static final FaceBakery BAKERY = new FaceBakery();

    /**
     * The direction that is "left" on face {@code f} as seen from outside the block.
     * Deterministic per facing so that neighbouring blocks agree on the quadrant layout.
     */
    static Direction left(Direction f) {
        // For example, on NORTH the face is seen looking south, so east is on the viewer's left;
        // this matches box, where u grows toward smaller x.
        return switch (f) {
            case UP, DOWN -> Direction.WEST;
            case SOUTH -> Direction.WEST;
            case NORTH -> Direction.EAST;
            case WEST -> Direction.NORTH;
            case EAST -> Direction.SOUTH;
        };
    }

    /** The direction that is "up" on face {@code f} as seen from outside the block. */
    static Direction up(Direction f) {
        return switch (f) {
            case UP -> Direction.NORTH;
            case DOWN -> Direction.SOUTH;
            default -> Direction.UP;
        };
    }

    /**
     * The four quadrants' tiles packed as a base-5 code, most significant digit first in order {@code tl,tr,bl,br}.
     * Digit: 0 plain · 1 both sides and the diagonal join (inner) · 2 horizontal join · 3 vertical join ·
     * 4 both sides join but the diagonal doesn't (corner).
     */
    static int code(BlockPos pos, Direction f, java.util.function.Predicate<BlockPos> joins) {
        Direction left = left(f);
        Direction up = up(f);
        int code = 0;
        // Bit 0 of q picks the horizontal side (0 is left) and bit 1 picks the vertical side (0 is
        // up), so q runs tl, tr, bl, br. With only the left neighbour joined, the tiles are
        // 2,0,2,0 and the code is 2*125+0*25+2*5+0 = 260.
        for (int q = 0; q < 4; q++) {
            Direction h = (q & 1) == 0 ? left : left.getOpposite();
            Direction v = (q & 2) == 0 ? up : up.getOpposite();
            boolean ch = joins.test(pos.relative(h));
            boolean cv = joins.test(pos.relative(v));
            int tile;
            if (!ch && !cv) {
                tile = 0;
            } else if (ch && !cv) {
                tile = 2;
            } else if (!ch) {
                tile = 3;
            } else {
                // The diagonal is checked only when both sides join; it separates a filled inner
                // quadrant (1) from an inside corner (4).
                tile = joins.test(pos.relative(h).relative(v)) ? 1 : 4;
            }
            code = code * 5 + tile;
        }
        return code;
    }

    /** The four quadrant quads of one face for {@code code}. {@code d0/d1} bound the quads along the face's normal axis. */
    static List<BakedQuad> bake(Direction f, int code, TextureAtlasSprite[] sp, float d0, float d1, int tint) {
        List<BakedQuad> out = new ArrayList<>(4);
        // The digits come off with %5 in reverse order, so q counts down to match the order in
        // which code stored them.
        for (int q = 3; q >= 0; q--) { // br,bl,tr,tl (least significant digit first)
            int tile = code % 5;
            code /= 5;
            // Odd q is the right half (u 8..16) and q 2 or 3 is the bottom half (v 8..16); the UV
            // equals the rectangle, so each quadrant samples the matching quarter of its sprite.
            float u0 = (q & 1) * 8F;
            float v0 = (q >> 1) * 8F;
            float u1 = u0 + 8F;
            float v1 = v0 + 8F;
            float[] b = box(f, u0, v0, u1, v1, d0, d1);
            BlockElementFace face = new BlockElementFace(null, tint, "", new BlockFaceUV(new float[]{u0, v0, u1, v1}, 0));
            // The box corners span d0..d1 along the normal, so the quad sits on the side of that
            // box facing f. With 0..16 it lies on the block surface; with 7..9 it lies on the
            // slice.
            out.add(BAKERY.bakeQuad(new Vector3f(b[0], b[1], b[2]), new Vector3f(b[3], b[4], b[5]),
                    face, sp[tile], f, BlockModelRotation.X0_Y0, null, true));
        }
        return out;
    }

    /** The 5 quadrant sprites of a CTM: {@code <name>_0..4} under {@code block/ctm/} on the block atlas. */
    static TextureAtlasSprite[] sprites(String name) {
        // The atlas must already be stitched, so this is called from rendering through quarters
        // and never during onBake.
        TextureAtlas atlas = Minecraft.getInstance().getModelManager().getAtlas(TextureAtlas.LOCATION_BLOCKS);
        TextureAtlasSprite[] s = new TextureAtlasSprite[5];
        for (int i = 0; i < 5; i++) {
            s[i] = atlas.getSprite(ResourceLocation.fromNamespaceAndPath("foxdeathmod", "block/ctm/" + name + "_" + i));
        }
        return s;
    }

    /** Maps the face-local pixel rect [u0..u1]x[v0..v1] (u right, v down, seen from outside) and the depth range
     * {@code d0..d1} to the quad's box corners {@code {x0, y0, z0, x1, y1, z1}}. */
    private static float[] box(Direction f, float u0, float v0, float u1, float v1, float d0, float d1) {
        return switch (f) {
            case UP -> new float[]{u0, d0, v0, u1, d1, v1};             // x right, z down(south)
            // On DOWN the face is seen from below, so v grows toward north and the z range is
            // mirrored from 16.
            case DOWN -> new float[]{u0, d0, 16F - v1, u1, d1, 16F - v0}; // x right, z down(north)
            case SOUTH -> new float[]{u0, 16F - v1, d0, u1, 16F - v0, d1}; // x right, y down
            // Both x and y are mirrored from 16 so that u grows westward, matching left(NORTH) ==
            // EAST.
            case NORTH -> new float[]{16F - u1, 16F - v1, d0, 16F - u0, 16F - v0, d1}; // x left, y down
            case WEST -> new float[]{d0, 16F - v1, u0, d1, 16F - v0, u1}; // z right, y down
            case EAST -> new float[]{d0, 16F - v1, 16F - u1, d1, 16F - v0, 16F - u0}; // z left, y down
        };
    }
}
