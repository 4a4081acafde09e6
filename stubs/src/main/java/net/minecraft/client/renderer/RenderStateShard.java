// Stand-in for Minecraft (net.minecraft.client.renderer.RenderStateShard): holds only what this mod calls.
package net.minecraft.client.renderer;

public class RenderStateShard {
    public static class EmptyTextureStateShard extends net.minecraft.client.renderer.RenderStateShard {
    }
}
