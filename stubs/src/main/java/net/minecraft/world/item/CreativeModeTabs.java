// Stand-in for Minecraft (net.minecraft.world.item.CreativeModeTabs): holds only what this mod calls.
package net.minecraft.world.item;

public class CreativeModeTabs {
}
