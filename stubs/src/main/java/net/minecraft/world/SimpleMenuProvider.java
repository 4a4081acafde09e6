// Stand-in for Minecraft (net.minecraft.world.SimpleMenuProvider): holds only what this mod calls.
package net.minecraft.world;

public class SimpleMenuProvider implements net.minecraft.world.MenuProvider {
}
