/*
 * Builds a custom quad render type with position, colour, texture and lightmap vertices,
 * translucent blending, no face culling and colour-only writes. The private constructor only
 * serves to reach RenderType's protected create method and shard constants from a subclass.
 */
package com.dornetor.mod.client.cartes;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;

/**
 * RenderType maison : position, couleur, texture et lightmap, mélange translucide,
 * sans culling.
 */
final class CarteRenderType extends RenderType {

    private CarteRenderType(String n, VertexFormat f, VertexFormat.Mode m, int s, boolean crum, boolean sort,
                            Runnable setup, Runnable clear) {
        super(n, f, m, s, crum, sort, setup, clear);
    }

    private static final Map<ResourceLocation, RenderType> TYPES = new HashMap<>();

    static RenderType get(ResourceLocation tex) {
        // One per texture, created lazily on its first call, then returned to every later caller
        // with the same texture.
        RenderType type = TYPES.get(tex);
        if (type == null) {
            type = RenderType.create("dornetor_cartes",
                    DefaultVertexFormat.POSITION_COLOR_TEX_LIGHTMAP,
                    VertexFormat.Mode.QUADS, 8192, false, false,
                    RenderType.CompositeState.builder()
                            .setShaderState(POSITION_COLOR_TEX_LIGHTMAP_SHADER)
                            .setLightmapState(LIGHTMAP)
                            .setTextureState(new RenderStateShard.TextureStateShard(tex, false, false))
                            .setTransparencyState(TRANSLUCENT_TRANSPARENCY) // alpha de la carte
                            .setCullState(NO_CULL)
                            .setWriteMaskState(COLOR_WRITE)
                            .createCompositeState(false));
            TYPES.put(tex, type);
        }
        return type;
    }
}
