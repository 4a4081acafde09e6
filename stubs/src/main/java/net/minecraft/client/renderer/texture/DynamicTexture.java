// Stand-in for Minecraft (net.minecraft.client.renderer.texture.DynamicTexture): holds only what this mod calls.
package net.minecraft.client.renderer.texture;

public class DynamicTexture extends net.minecraft.client.renderer.texture.AbstractTexture {
}
