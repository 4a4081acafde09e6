// Stand-in for Minecraft (net.minecraft.world.MenuProvider): holds only what this mod calls.
package net.minecraft.world;

public interface MenuProvider {
}
