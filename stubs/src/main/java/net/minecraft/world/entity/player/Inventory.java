// Stand-in for Minecraft (net.minecraft.world.entity.player.Inventory): holds only what this mod calls.
package net.minecraft.world.entity.player;

public class Inventory implements net.minecraft.world.Container {
}
