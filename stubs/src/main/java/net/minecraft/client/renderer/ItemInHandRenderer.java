// Stand-in for Minecraft (net.minecraft.client.renderer.ItemInHandRenderer): holds only what this mod calls.
package net.minecraft.client.renderer;

public class ItemInHandRenderer {
}
