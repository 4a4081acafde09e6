// Stand-in for Minecraft (net.minecraft.client.renderer.block.model.FaceBakery): holds only what this mod calls.
package net.minecraft.client.renderer.block.model;

public class FaceBakery {
    // Builds the four corners of the box face on the given side, with the face's UV (0..16) mapped into the sprite.
    public BakedQuad bakeQuad(org.joml.Vector3f from, org.joml.Vector3f to, BlockElementFace face,
                              net.minecraft.client.renderer.texture.TextureAtlasSprite sprite,
                              net.minecraft.core.Direction direction, net.minecraft.client.resources.model.ModelState transform,
                              BlockElementRotation rotation, boolean shade) {
        // The model state, the element rotation and the face's UV rotation are ignored, though the
        // game applies them while baking, so the quad keeps the unrotated box corners.
        float x0 = from.x() / 16f, y0 = from.y() / 16f, z0 = from.z() / 16f;
        float x1 = to.x() / 16f, y1 = to.y() / 16f, z1 = to.z() / 16f;
        float[][] corners = switch (direction) {
            case DOWN -> new float[][] {{x0, y0, z1}, {x0, y0, z0}, {x1, y0, z0}, {x1, y0, z1}};
            case UP -> new float[][] {{x0, y1, z0}, {x0, y1, z1}, {x1, y1, z1}, {x1, y1, z0}};
            case NORTH -> new float[][] {{x1, y1, z0}, {x1, y0, z0}, {x0, y0, z0}, {x0, y1, z0}};
            case SOUTH -> new float[][] {{x0, y1, z1}, {x0, y0, z1}, {x1, y0, z1}, {x1, y1, z1}};
            case WEST -> new float[][] {{x0, y1, z0}, {x0, y0, z0}, {x0, y0, z1}, {x0, y1, z1}};
            case EAST -> new float[][] {{x1, y1, z1}, {x1, y0, z1}, {x1, y0, z0}, {x1, y1, z0}};
        };
        float[] uv = face.uv().uvs;
        float[][] uvs = {{uv[0], uv[1]}, {uv[0], uv[3]}, {uv[2], uv[3]}, {uv[2], uv[1]}};
        int[] data = new int[32];
        for (int i = 0; i < 4; i++) {
            int o = i * 8;
            data[o] = Float.floatToRawIntBits(corners[i][0]);
            data[o + 1] = Float.floatToRawIntBits(corners[i][1]);
            data[o + 2] = Float.floatToRawIntBits(corners[i][2]);
            data[o + 3] = -1;
            data[o + 4] = Float.floatToRawIntBits(sprite.getU(uvs[i][0] / 16f));
            data[o + 5] = Float.floatToRawIntBits(sprite.getV(uvs[i][1] / 16f));
        }
        return new BakedQuad(data, face.tintIndex(), direction, sprite, shade);
    }
}
