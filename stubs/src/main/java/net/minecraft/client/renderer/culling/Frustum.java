// Stand-in for Minecraft (net.minecraft.client.renderer.culling.Frustum): holds only what this mod calls.
package net.minecraft.client.renderer.culling;

public class Frustum {
}
