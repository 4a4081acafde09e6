// Stand-in for NeoForge (net.neoforged.neoforge.client.model.pipeline.QuadBakingVertexConsumer): holds only what this mod calls.
package net.neoforged.neoforge.client.model.pipeline;

import com.mojang.blaze3d.vertex.VertexConsumer;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.Direction;

/**
 * Collects four vertices and bakes them into one quad. Each vertex takes 8 ints, as in the block format:
 * x, y, z (float bits), colour (ABGR), u, v (float bits), light (uv2) and normal (packed bytes).
 */
public class QuadBakingVertexConsumer implements VertexConsumer {
    private static final int STRIDE = 8;

    private final int[] vertices = new int[STRIDE * 4];
    private int vertexIndex = -1;
    private int tintIndex = -1;
    private Direction direction = Direction.DOWN;
    private TextureAtlasSprite sprite;
    private boolean shade;
    private boolean hasAmbientOcclusion;

    private int at(int offset) {
        return vertexIndex * STRIDE + offset;
    }

    @Override
    public VertexConsumer addVertex(float x, float y, float z) {
        if (++vertexIndex == 4) throw new IllegalStateException("A quad takes four vertices");
        vertices[at(0)] = Float.floatToRawIntBits(x);
        vertices[at(1)] = Float.floatToRawIntBits(y);
        vertices[at(2)] = Float.floatToRawIntBits(z);
        return this;
    }

    @Override
    public VertexConsumer setColor(int r, int g, int b, int a) {
        vertices[at(3)] = (a & 255) << 24 | (b & 255) << 16 | (g & 255) << 8 | (r & 255);
        return this;
    }

    @Override
    public VertexConsumer setUv(float u, float v) {
        vertices[at(4)] = Float.floatToRawIntBits(u);
        vertices[at(5)] = Float.floatToRawIntBits(v);
        return this;
    }

    /** The block format has no overlay, so it is not kept. */
    @Override
    public VertexConsumer setUv1(int u, int v) {
        return this;
    }

    @Override
    public VertexConsumer setUv2(int u, int v) {
        vertices[at(6)] = (u & 65535) | (v & 65535) << 16;
        return this;
    }

    @Override
    public VertexConsumer setNormal(float x, float y, float z) {
        vertices[at(7)] = ((int) (x * 127f) & 255) | ((int) (y * 127f) & 255) << 8 | ((int) (z * 127f) & 255) << 16;
        return this;
    }

    public void setTintIndex(int tintIndex) {
        this.tintIndex = tintIndex;
    }

    public void setDirection(Direction direction) {
        this.direction = direction;
    }

    public void setSprite(TextureAtlasSprite sprite) {
        this.sprite = sprite;
    }

    public void setShade(boolean shade) {
        this.shade = shade;
    }

    public void setHasAmbientOcclusion(boolean hasAmbientOcclusion) {
        this.hasAmbientOcclusion = hasAmbientOcclusion;
    }

    /** The quad of the four vertices given so far; the consumer then starts a new quad. */
    public BakedQuad bakeQuad() {
        if (vertexIndex != 3) throw new IllegalStateException("A quad takes four vertices, got " + (vertexIndex + 1));
        BakedQuad quad = new BakedQuad(vertices.clone(), tintIndex, direction, sprite, shade);
        java.util.Arrays.fill(vertices, 0);
        vertexIndex = -1;
        return quad;
    }
}
