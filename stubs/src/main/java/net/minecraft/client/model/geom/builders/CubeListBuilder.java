// Stand-in for Minecraft (net.minecraft.client.model.geom.builders.CubeListBuilder): holds only what this mod calls.
package net.minecraft.client.model.geom.builders;

public class CubeListBuilder {
    private final java.util.List<CubeDefinition> cubes = new java.util.ArrayList<>();
    private int xTexOffs;
    private int yTexOffs;
    private boolean mirror;

    public static CubeListBuilder create() {
        return new CubeListBuilder();
    }

    public CubeListBuilder texOffs(int x, int y) {
        xTexOffs = x;
        yTexOffs = y;
        return this;
    }

    public CubeListBuilder mirror() {
        return mirror(true);
    }

    public CubeListBuilder mirror(boolean mirror) {
        this.mirror = mirror;
        return this;
    }

    public CubeListBuilder addBox(float x, float y, float z, float w, float h, float d) {
        return addBox(x, y, z, w, h, d, CubeDeformation.NONE);
    }

    public CubeListBuilder addBox(float x, float y, float z, float w, float h, float d, CubeDeformation grow) {
        cubes.add(new CubeDefinition(xTexOffs, yTexOffs, x, y, z, w, h, d, grow, mirror));
        return this;
    }

    public CubeListBuilder addBox(float x, float y, float z, float w, float h, float d, boolean mirror) {
        cubes.add(new CubeDefinition(xTexOffs, yTexOffs, x, y, z, w, h, d, CubeDeformation.NONE, mirror));
        return this;
    }

    public java.util.List<CubeDefinition> getCubes() {
        return java.util.List.copyOf(cubes);
    }

    public record CubeDefinition(int texU, int texV, float x, float y, float z, float w, float h, float d,
                                 CubeDeformation grow, boolean mirror) {
        net.minecraft.client.model.geom.ModelPart.Cube bake(int texWidth, int texHeight) {
            return new net.minecraft.client.model.geom.ModelPart.Cube(texU, texV, x, y, z, w, h, d, grow.growX,
                    grow.growY, grow.growZ, mirror, texWidth, texHeight);
        }
    }
}
