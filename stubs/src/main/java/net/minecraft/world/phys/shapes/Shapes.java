// Stand-in for Minecraft (net.minecraft.world.phys.shapes.Shapes): holds only what this mod calls.
package net.minecraft.world.phys.shapes;

public class Shapes {
}
