// Stand-in for Minecraft (net.minecraft.world.level.material.Fluids): holds only what this mod calls.
package net.minecraft.world.level.material;

public class Fluids {
}
