// Stand-in for Minecraft (net.minecraft.client.resources.model.ModelManager): holds only what this mod calls.
// Holds the baked models by location and the texture atlases; no model files are read here.
package net.minecraft.client.resources.model;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.client.model.data.ModelData;

public class ModelManager {
    private final Map<ModelResourceLocation, BakedModel> models = new HashMap<>();
    private final Map<ResourceLocation, TextureAtlas> atlases = new HashMap<>();
    private final BakedModel missingModel = new BakedModel() {
        @Override
        public List<BakedQuad> getQuads(BlockState state, Direction side, RandomSource random) {
            return List.of();
        }

        @Override
        public Iterable<RenderType> getRenderTypes(BlockState state, RandomSource random, ModelData data) {
            return List.of();
        }

        // As in the game, the missing model shows the missing texture of the block atlas.
        @Override
        public TextureAtlasSprite getParticleIcon() {
            return getAtlas(TextureAtlas.LOCATION_BLOCKS).getSprite(
                    net.minecraft.client.renderer.texture.MissingTextureAtlasSprite.getLocation());
        }
    };

    public void putModel(ModelResourceLocation location, BakedModel model) {
        models.put(location, model);
    }

    /** The baked model at that location, or the (empty) missing model. */
    public BakedModel getModel(ModelResourceLocation location) {
        return models.getOrDefault(location, missingModel);
    }

    public BakedModel getMissingModel() {
        return missingModel;
    }

    public TextureAtlas getAtlas(ResourceLocation location) {
        return atlases.computeIfAbsent(location, TextureAtlas::new);
    }
}
