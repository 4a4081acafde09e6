// Stand-in for Minecraft (net.minecraft.client.renderer.texture.OverlayTexture): holds only what this mod calls.
package net.minecraft.client.renderer.texture;

public class OverlayTexture {
}
