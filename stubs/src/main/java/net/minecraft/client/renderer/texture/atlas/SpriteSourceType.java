// Stand-in for Minecraft (net.minecraft.client.renderer.texture.atlas.SpriteSourceType): holds only what this mod calls.
package net.minecraft.client.renderer.texture.atlas;

public class SpriteSourceType {
}
