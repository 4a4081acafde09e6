// Stand-in for Minecraft (net.minecraft.client.renderer.block.model.BakedQuad): holds only what this mod calls.
package net.minecraft.client.renderer.block.model;

public class BakedQuad {
    protected final int[] vertices;
    protected final int tintIndex;
    protected final net.minecraft.core.Direction direction;
    protected final net.minecraft.client.renderer.texture.TextureAtlasSprite sprite;
    private final boolean shade;

    public BakedQuad(int[] vertices, int tintIndex, net.minecraft.core.Direction direction,
                     net.minecraft.client.renderer.texture.TextureAtlasSprite sprite, boolean shade) {
        this.vertices = vertices;
        this.tintIndex = tintIndex;
        this.direction = direction;
        this.sprite = sprite;
        this.shade = shade;
    }

    public int[] getVertices() {
        return vertices;
    }

    public boolean isTinted() {
        return tintIndex != -1;
    }

    public int getTintIndex() {
        return tintIndex;
    }

    public net.minecraft.core.Direction getDirection() {
        return direction;
    }

    public net.minecraft.client.renderer.texture.TextureAtlasSprite getSprite() {
        return sprite;
    }
}
