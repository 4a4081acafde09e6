// Stand-in for Minecraft (net.minecraft.client.model.geom.EntityModelSet): holds only what this mod calls.
package net.minecraft.client.model.geom;

public class EntityModelSet {
    private final java.util.Map<ModelLayerLocation, net.minecraft.client.model.geom.builders.LayerDefinition> roots = new java.util.HashMap<>();

    // The vanilla layers this mod bakes, built as the game builds them on resource load.
    public EntityModelSet() {
        net.minecraft.client.model.geom.builders.CubeDeformation outer = new net.minecraft.client.model.geom.builders.CubeDeformation(1.0f);
        net.minecraft.client.model.geom.builders.CubeDeformation inner = new net.minecraft.client.model.geom.builders.CubeDeformation(0.5f);
        roots.put(ModelLayers.PLAYER, net.minecraft.client.model.geom.builders.LayerDefinition.create(
                net.minecraft.client.model.PlayerModel.createMesh(net.minecraft.client.model.geom.builders.CubeDeformation.NONE, false), 64, 64));
        roots.put(ModelLayers.PLAYER_SLIM, net.minecraft.client.model.geom.builders.LayerDefinition.create(
                net.minecraft.client.model.PlayerModel.createMesh(net.minecraft.client.model.geom.builders.CubeDeformation.NONE, true), 64, 64));
        roots.put(ModelLayers.PLAYER_INNER_ARMOR, net.minecraft.client.model.HumanoidArmorModel.createBodyLayer(inner));
        roots.put(ModelLayers.PLAYER_OUTER_ARMOR, net.minecraft.client.model.HumanoidArmorModel.createBodyLayer(outer));
        roots.put(ModelLayers.PLAYER_SLIM_INNER_ARMOR, net.minecraft.client.model.HumanoidArmorModel.createBodyLayer(inner));
        roots.put(ModelLayers.PLAYER_SLIM_OUTER_ARMOR, net.minecraft.client.model.HumanoidArmorModel.createBodyLayer(outer));
    }

    /**
     * Only the six layers put in the constructor are found in this stub, so any other layer throws
     * here, while the game's set holds every vanilla layer once resources load.
     */
    public ModelPart bakeLayer(ModelLayerLocation layer) {
        net.minecraft.client.model.geom.builders.LayerDefinition def = roots.get(layer);
        if (def == null) {
            throw new IllegalArgumentException("No model for layer " + layer);
        }
        return def.bakeRoot();
    }
}
