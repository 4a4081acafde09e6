// Stand-in for Minecraft (net.minecraft.client.resources.model.BakedModel): holds only what this mod calls.
package net.minecraft.client.resources.model;

import java.util.List;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.client.model.data.ModelData;

public interface BakedModel {
    List<BakedQuad> getQuads(BlockState state, Direction side, RandomSource random);

    /** NeoForge's form: the quads of one render type; a plain model has one set for all. */
    default List<BakedQuad> getQuads(BlockState state, Direction side, RandomSource random, ModelData data,
            RenderType renderType) {
        return getQuads(state, side, random);
    }

    /** The render types the model's quads are drawn with. */
    Iterable<RenderType> getRenderTypes(BlockState state, RandomSource random, ModelData data);

    TextureAtlasSprite getParticleIcon();

    /** NeoForge's form: the particle icon for this model data; a plain model has one icon. */
    default TextureAtlasSprite getParticleIcon(ModelData data) {
        return getParticleIcon();
    }

    /** NeoForge's hook to add data from the world before drawing; a plain model adds none. */
    default ModelData getModelData(BlockAndTintGetter level, BlockPos pos, BlockState state, ModelData modelData) {
        return modelData;
    }
}
