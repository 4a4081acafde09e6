// Stand-in for Minecraft (net.minecraft.client.renderer.texture.AbstractTexture): holds only what this mod calls.
package net.minecraft.client.renderer.texture;

public abstract class AbstractTexture {
}
