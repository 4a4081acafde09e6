// Stand-in for Minecraft (net.minecraft.client.model.geom.ModelLayers): holds only what this mod calls.
package net.minecraft.client.model.geom;

public class ModelLayers {
    public static final ModelLayerLocation PLAYER = register("player", "main");
    public static final ModelLayerLocation PLAYER_INNER_ARMOR = register("player", "inner_armor");
    public static final ModelLayerLocation PLAYER_OUTER_ARMOR = register("player", "outer_armor");
    public static final ModelLayerLocation PLAYER_SLIM = register("player_slim", "main");
    public static final ModelLayerLocation PLAYER_SLIM_INNER_ARMOR = register("player_slim", "inner_armor");
    public static final ModelLayerLocation PLAYER_SLIM_OUTER_ARMOR = register("player_slim", "outer_armor");

    /**
     * The game also records each layer, throwing on duplicates; here it is only built.
     */
    private static ModelLayerLocation register(String model, String layer) {
        return new ModelLayerLocation(net.minecraft.resources.ResourceLocation.withDefaultNamespace(model), layer);
    }
}
