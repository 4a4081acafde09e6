// Stand-in for Minecraft (net.minecraft.client.renderer.PanoramaRenderer): holds only what this mod calls.
package net.minecraft.client.renderer;

public class PanoramaRenderer {
}
