// Stand-in for Minecraft (net.minecraft.world.item.component.CustomData): holds only what this mod calls.
package net.minecraft.world.item.component;

public class CustomData {
}
