// Stand-in for NeoForge (net.neoforged.neoforge.client.RenderTypeHelper): holds only what this mod calls.
package net.neoforged.neoforge.client;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.Sheets;
import net.minecraft.client.renderer.texture.TextureAtlas;

public final class RenderTypeHelper {
    private RenderTypeHelper() {
    }

    /** The entity render type that draws block-atlas quads of the given chunk layer. */
    public static RenderType getEntityRenderType(RenderType chunkRenderType, boolean cull) {
        if (chunkRenderType == RenderType.translucent())
            return cull ? Sheets.translucentCullBlockSheet() : RenderType.entityTranslucent(TextureAtlas.LOCATION_BLOCKS);
        if (chunkRenderType == RenderType.solid())
            return RenderType.entitySolid(TextureAtlas.LOCATION_BLOCKS);
        return cull ? RenderType.entityCutout(TextureAtlas.LOCATION_BLOCKS)
                : RenderType.entityCutoutNoCull(TextureAtlas.LOCATION_BLOCKS);
    }
}
