// Stand-in for Minecraft's renderer (net.minecraft.client.renderer.texture.atlas.SpriteResourceLoader): holds only what this mod calls.
package net.minecraft.client.renderer.texture.atlas;

public interface SpriteResourceLoader {
}
