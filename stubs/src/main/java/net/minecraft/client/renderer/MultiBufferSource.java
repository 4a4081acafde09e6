// Stand-in for Minecraft (net.minecraft.client.renderer.MultiBufferSource): holds only what this mod calls.
package net.minecraft.client.renderer;

public interface MultiBufferSource {
    public static class BufferSource implements net.minecraft.client.renderer.MultiBufferSource {
    }
}
