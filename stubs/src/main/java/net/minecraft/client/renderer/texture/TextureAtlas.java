// Stand-in for Minecraft (net.minecraft.client.renderer.texture.TextureAtlas): holds only what this mod calls.
package net.minecraft.client.renderer.texture;

public class TextureAtlas extends net.minecraft.client.renderer.texture.AbstractTexture {
}
