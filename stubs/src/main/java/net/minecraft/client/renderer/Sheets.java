// Stand-in for Minecraft (net.minecraft.client.renderer.Sheets): holds only what this mod calls.
package net.minecraft.client.renderer;

public class Sheets {
    /**
     * Uses the block vertex format, unlike the game's translucent-cull entity type, which uses the
     * entity format.
     */
    private static final RenderType TRANSLUCENT_CULL_BLOCK_SHEET = RenderType.create("entity_translucent_cull",
            com.mojang.blaze3d.vertex.DefaultVertexFormat.BLOCK, com.mojang.blaze3d.vertex.VertexFormat.Mode.QUADS,
            1536, true, true, RenderType.CompositeState.builder()
                    .setTextureState(new RenderStateShard.TextureStateShard(
                            net.minecraft.client.renderer.texture.TextureAtlas.LOCATION_BLOCKS, false, false))
                    .setTransparencyState(RenderStateShard.TRANSLUCENT_TRANSPARENCY)
                    .setLightmapState(RenderStateShard.LIGHTMAP).setOverlayState(RenderStateShard.OVERLAY)
                    .createCompositeState(true));

    public static RenderType translucentCullBlockSheet() {
        return TRANSLUCENT_CULL_BLOCK_SHEET;
    }
}
