// Stand-in for Minecraft (net.minecraft.client.renderer.entity.ItemRenderer): holds only what this mod calls.
package net.minecraft.client.renderer.entity;

public class ItemRenderer {
}
