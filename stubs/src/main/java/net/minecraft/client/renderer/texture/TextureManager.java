// Stand-in for Minecraft (net.minecraft.client.renderer.texture.TextureManager): holds only what this mod calls.
package net.minecraft.client.renderer.texture;

public class TextureManager {
}
