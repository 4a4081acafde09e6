// Stand-in for Minecraft (net.minecraft.client.renderer.block.BlockModelShaper): holds only what this mod calls.
package net.minecraft.client.renderer.block;

public class BlockModelShaper {
    private final net.minecraft.client.resources.model.ModelManager modelManager;
    private java.util.Map<net.minecraft.world.level.block.state.BlockState, net.minecraft.client.resources.model.BakedModel> modelByStateCache = java.util.Map.of();

    public BlockModelShaper(net.minecraft.client.resources.model.ModelManager modelManager) {
        this.modelManager = modelManager;
    }

    public net.minecraft.client.resources.model.BakedModel getBlockModel(net.minecraft.world.level.block.state.BlockState state) {
        net.minecraft.client.resources.model.BakedModel model = modelByStateCache.get(state);
        // A state missing from the cache is looked up in the model manager by its model location
        // here, whereas the game returns the missing model.
        return model != null ? model : modelManager.getModel(stateToModelLocation(state));
    }

    public static net.minecraft.client.resources.model.ModelResourceLocation stateToModelLocation(
            net.minecraft.world.level.block.state.BlockState state) {
        net.minecraft.resources.ResourceLocation id =
                net.minecraft.core.registries.BuiltInRegistries.BLOCK.getKey(state.getBlock());
        java.util.List<String> parts = new java.util.ArrayList<>();
        for (net.minecraft.world.level.block.state.properties.Property<?> p : state.getProperties()) {
            parts.add(p.getName() + "=" + p.getName((Object) state.getValue(p)));
        }
        java.util.Collections.sort(parts);
        return new net.minecraft.client.resources.model.ModelResourceLocation(id, String.join(",", parts));
    }

    public void replaceCache(java.util.Map<net.minecraft.world.level.block.state.BlockState, net.minecraft.client.resources.model.BakedModel> cache) {
        modelByStateCache = cache;
    }
}
