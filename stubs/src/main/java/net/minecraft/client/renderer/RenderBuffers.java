// Stand-in for Minecraft (net.minecraft.client.renderer.RenderBuffers): holds only what this mod calls.
package net.minecraft.client.renderer;

/** The client's shared vertex buffers; the mod draws into the immediate buffer source. */
public class RenderBuffers {
    private final MultiBufferSource.BufferSource bufferSource = new MultiBufferSource.BufferSource(
            new com.mojang.blaze3d.vertex.ByteBufferBuilder(786432), new java.util.LinkedHashMap<>());

    public MultiBufferSource.BufferSource bufferSource() {
        return bufferSource;
    }
}
