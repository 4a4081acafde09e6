// Stand-in for Minecraft (net.minecraft.client.renderer.item.ItemProperties): holds only what this mod calls.
package net.minecraft.client.renderer.item;

public class ItemProperties {
}
