// Stand-in for Minecraft (net.minecraft.client.renderer.RenderType): holds only what this mod calls.
package net.minecraft.client.renderer;

public class RenderType extends net.minecraft.client.renderer.RenderStateShard {
    public static class CompositeState {
    }
}
