// Stand-in for Minecraft (net.minecraft.client.model.geom.builders.PartDefinition): holds only what this mod calls.
package net.minecraft.client.model.geom.builders;

public class PartDefinition {
    private final java.util.List<CubeListBuilder.CubeDefinition> cubes;
    private final net.minecraft.client.model.geom.PartPose partPose;
    private final java.util.Map<String, PartDefinition> children = new java.util.LinkedHashMap<>();

    PartDefinition(java.util.List<CubeListBuilder.CubeDefinition> cubes, net.minecraft.client.model.geom.PartPose partPose) {
        this.cubes = cubes;
        this.partPose = partPose;
    }

    public PartDefinition addOrReplaceChild(String name, CubeListBuilder cubes, net.minecraft.client.model.geom.PartPose pose) {
        PartDefinition child = new PartDefinition(cubes.getCubes(), pose);
        PartDefinition old = children.put(name, child);
        if (old != null) {
            child.children.putAll(old.children);
        }
        return child;
    }

    public PartDefinition getChild(String name) {
        return children.get(name);
    }

    public net.minecraft.client.model.geom.ModelPart bake(int texWidth, int texHeight) {
        java.util.Map<String, net.minecraft.client.model.geom.ModelPart> baked = new java.util.LinkedHashMap<>();
        children.forEach((name, child) -> baked.put(name, child.bake(texWidth, texHeight)));
        java.util.List<net.minecraft.client.model.geom.ModelPart.Cube> bakedCubes = new java.util.ArrayList<>();
        for (CubeListBuilder.CubeDefinition c : cubes) {
            bakedCubes.add(c.bake(texWidth, texHeight));
        }
        net.minecraft.client.model.geom.ModelPart part = new net.minecraft.client.model.geom.ModelPart(bakedCubes, baked);
        // Only the pose is loaded: the game's bake also stores it as the part's initial pose for a
        // later reset, which this stub's ModelPart has no field for.
        part.loadPose(partPose);
        return part;
    }
}
