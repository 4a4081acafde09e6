// Stand-in for Minecraft (net.minecraft.client.model.geom.builders.LayerDefinition): holds only what this mod calls.
package net.minecraft.client.model.geom.builders;

public class LayerDefinition {
    private final MeshDefinition mesh;
    private final int texWidth;
    private final int texHeight;

    private LayerDefinition(MeshDefinition mesh, int texWidth, int texHeight) {
        this.mesh = mesh;
        this.texWidth = texWidth;
        this.texHeight = texHeight;
    }

    public static LayerDefinition create(MeshDefinition mesh, int texWidth, int texHeight) {
        return new LayerDefinition(mesh, texWidth, texHeight);
    }

    public net.minecraft.client.model.geom.ModelPart bakeRoot() {
        return mesh.getRoot().bake(texWidth, texHeight);
    }
}
