// Stand-in for Minecraft (net.minecraft.client.renderer.texture.atlas.SpriteSource): holds only what this mod calls.
package net.minecraft.client.renderer.texture.atlas;

public interface SpriteSource {
    public interface Output {
    }
}
