// Stand-in for Minecraft (net.minecraft.client.renderer.CubeMap): holds only what this mod calls.
package net.minecraft.client.renderer;

public class CubeMap {
}
