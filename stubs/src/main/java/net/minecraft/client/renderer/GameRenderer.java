// Stand-in for Minecraft (net.minecraft.client.renderer.GameRenderer): holds only what this mod calls.
package net.minecraft.client.renderer;

public class GameRenderer {
}
